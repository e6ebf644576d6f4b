import javax.microedition.lcdui.Graphics;

/**
 * A door at the end of a stage that leads on to the mission's next stage. CollisionHandler turns
 * it on while the player touches it.
 */
public class Door extends Ui {

    // Per stage, 5 ints a door: number, x, y, width, height. The last stage of each mission has
    // none.
    static int[][] doorData = new int[24][];
    private boolean on;

    static {
        for (int stage = 0; stage < doorData.length; stage++) {
            doorData[stage] = stage % 3 == 2 ? new int[0] : new int[]{0, stage == 15 ? 860 : 1160, stage == 15 ? 552 : 192, 32, 48};
        }
    }

    void init(int number, int x, int y, int width, int height) {
        id = number;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        on = false;
    }

    void paint(Graphics graphics) {
        graphics.drawImage(GameUtil.loadImage("/sprite/door.png"), x - Stage.screenX, y - Stage.screenY, 20);
    }

    int[] getBox() {
        return new int[]{x, y, width, height};
    }

    void setOn(boolean on) {
        this.on = on;
    }

    boolean isTouched() {
        return on;
    }

    void close() {
        id = -1;
        on = false;
    }
}

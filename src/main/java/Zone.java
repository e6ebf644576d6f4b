import javax.microedition.lcdui.Graphics;

/**
 * A blast, 40 px square above its x and y, for a few ticks. Mode 0 hurts solid enemies and breaks
 * the obstacles it touches, mode 1 hurts the player. value is the damage of each tick.
 */
public class Zone extends Ui {

    int mode;
    private int value;
    private int ticks;
    private boolean used;

    void init(int id, int mode, int x, int y, int value, int ticks) {
        this.id = id;
        this.mode = mode;
        this.x = x;
        this.y = y;
        this.value = value;
        this.ticks = ticks;
        width = 40;
        height = 40;
        used = false;
    }

    int[] getBox() {
        if (id == -1) {
            return null;
        }
        return new int[]{x - (width >> 1), y - height, width, height};
    }

    // set once the blast has reached something
    void setUsed(boolean used) {
        this.used = used;
    }

    int getValue() {
        return value;
    }

    void update() {
        if (--ticks <= 0) {
            id = -1;
        }
    }

    void paint(Graphics graphics) {
        graphics.drawImage(GameUtil.loadImage("/sprite/blast.png"), x - Stage.screenX, y - Stage.screenY, 33);
    }
}

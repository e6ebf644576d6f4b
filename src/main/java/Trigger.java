import javax.microedition.lcdui.Graphics;

/**
 * A trap; x is its centre and y its foot. Kinds 0 and 1 are obstacles whose trigger box stops
 * walking forward until a blast sets state 3, which removes them. Kind 2 is a launcher: a body
 * stands on it, and once its timer has run out it throws the player forward at duration px a
 * tick. Kind 3 is a mine: state 4 once the player comes near, then after timer ticks a blast that
 * lasts duration ticks.
 */
public class Trigger extends Ui {

    // Records of 7: kind, x, y, width, height, timer, duration.
    static short[] data;
    static int recordSize = 7;
    // Per stage, groups of 3: count of mines, base x, and a third value that is not used.
    static int[][] randomTraps = new int[24][];
    // Per kind, an offset pair: x, and the height of the top a body stands on.
    static int[] triggerOffsets = {0, 24, 0, 16, 0, 12, 0, 10};
    int kind;
    int state;
    int timer;
    int duration;

    static {
        for (int stage = 0; stage < randomTraps.length; stage++) {
            randomTraps[stage] = stage == 14 ? new int[0] : new int[]{3, stage == 15 ? 500 : 950, 0};
        }
    }

    void init(int id, int kind, int state, int x, int y, int width, int height, int timer, int duration) {
        this.id = id;
        this.kind = kind;
        this.state = state;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.timer = timer;
        this.duration = duration;
    }

    int[] getBox() {
        return new int[]{x - (width >> 1), y - height, width, height};
    }

    // the launcher stops nobody
    int[] getTriggerBox() {
        return kind == 2 ? null : getBox();
    }

    void setState(int state) {
        this.state = state;
    }

    void update() {
        if (kind == 2 && timer > 0) {
            timer--;
        }
        if (state == 3) {
            id = -1;
        }
        if (state == 4 && --timer < 0) {
            int slot = Stage.findFreeSlot(Stage.zones);
            if (slot >= 0) {
                Stage.zones[slot].init(slot, 1, x, y, 5, duration);
            }
            id = -1;
        }
    }

    void paint(Graphics graphics) {
        if (isActive()) {
            graphics.drawImage(GameUtil.loadImage("/sprite/trap" + kind + ".png"), x - Stage.screenX, y - Stage.screenY, 33);
        }
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * What a beaten enemy drops. It falls to rest and is taken on touch: state 1 is taken, and the
 * slot is freed on the next update.
 */
public class Item extends Ui {

    // Per kind, what CollisionHandler gives for it: 0 shots of the special weapon, 1 to 4 and 7
    // points, 5 health, 8 and 9 the power levels (their values are the levels); 6 gives nothing.
    static int[] itemValues = {20, 100, 200, 500, 1000, 30, 0, 50, 1, 2};
    int kind;
    int state;
    int velX;
    int velY;

    void init(int id, int kind, int x, int y) {
        this.id = id;
        this.kind = kind;
        this.x = x;
        this.y = y;
        width = 16;
        height = 16;
        state = 0;
        velX = 0;
        velY = -6;
    }

    int[] getBox() {
        return new int[]{x - (width >> 1), y - height, width, height};
    }

    void setState(int state) {
        this.state = state;
    }

    void update() {
        if (state == 1) {
            id = -1;
            return;
        }
        velY += 1;
        x += velX;
        y += velY;
        if (y >= Map.getGroundY()) {
            y = Map.getGroundY();
            velX = 0;
            velY = 0;
        }
    }

    void paint(Graphics graphics) {
        if (isActive()) {
            GameUtil.drawClip(graphics, kind * width, 0, width, height, x - (width >> 1) - Stage.screenX, y - height - Stage.screenY, 0,
                    GameUtil.loadImage("/sprite/items.png"));
        }
    }
}

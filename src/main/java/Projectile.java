import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grenade. It flies in an arc toward its facing and bursts on the ground into a Zone: type 0,
 * the player's, into a mode 0 blast that hurts enemies; type 1, an enemy's, into a mode 1 blast
 * that hurts the player. Mode 1 is moved by the intro.
 */
public class Projectile extends Ui {

    private static Image image;
    int mode;
    private int type;
    private int velX;
    private int velY;

    static void loadResources() {
        image = GameUtil.loadImage("/sprite/grenade.png");
    }

    void init(int id, int type, int facing, int x, int y) {
        this.id = id;
        this.type = type;
        this.x = x;
        this.y = y;
        mode = 0;
        velX = facing == 0 ? -6 : 6;
        velY = -12;
    }

    void update() {
        if (mode == 1) {
            return;
        }
        velY += 1;
        x += velX;
        y += velY;
        if (y >= Map.getGroundY()) {
            int slot = Stage.findFreeSlot(Stage.zones);
            if (slot >= 0) {
                Stage.zones[slot].init(slot, type, x, Map.getGroundY(), 10, 6);
            }
            Stage.startShake(3, 0);
            id = -1;
        }
    }

    void paint(Graphics graphics) {
        graphics.drawImage(image, x - Stage.screenX, y - Stage.screenY, 3);
    }
}

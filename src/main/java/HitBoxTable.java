import javax.microedition.lcdui.Image;

/**
 * The frame tables of the bodies and their sheets. update steps every body's frame once a tick,
 * after all objects have moved, so the boxes CollisionHandler reads by frame belong to the frame
 * that is shown.
 */
public class HitBoxTable {

    // Per player frame, the box under the feet: x and y offsets, width, height.
    static int[] standingBoxes;
    // One sheet per body type, the cells of Sprite.actions side by side.
    static Image[] sheets;

    static void init() {
        standingBoxes = new int[Sprite.standBoxes.length];
        for (int i = 0; i < standingBoxes.length; i += 4) {
            standingBoxes[i] = -6;
            standingBoxes[i + 2] = 12;
            standingBoxes[i + 3] = 4;
        }
    }

    static void loadImages() {
        sheets = new Image[Sprite.types.length / 6];
        for (int type = 0; type < sheets.length; type++) {
            sheets[type] = GameUtil.loadImage("/sprite/" + type + ".png");
        }
    }

    static void update() {
        step(Stage.player);
        for (int i = 0; i < Stage.enemies.length; i++) {
            if (Stage.enemies[i].isActive() && Stage.enemies[i].mode == 0) {
                step(Stage.enemies[i]);
            }
        }
    }

    private static void step(Sprite body) {
        if (++body.frame >= body.frames.length) {
            body.frame = 0;
            body.actionDone();
        }
    }
}

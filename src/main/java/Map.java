import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The stage's map: its size, its ground and its look. paint draws the view at Stage.screenX and
 * Stage.screenY in view coordinates, with the buildings and slopes of the stage; paintForeground
 * draws the strip in front of the objects.
 */
public class Map {

    // Per stage: width, height, ground y, look. Stage 14 is the sniper's street, stage 15 is
    // entered from the top and is taller than the view.
    private static final short[] rows = {1200, 248, 240, 0, 1200, 248, 240, 0, 1000, 248, 240, 0, 1200, 248, 240, 1, 1200, 248, 240, 1,
            1000, 248, 240, 1, 1200, 248, 240, 2, 1200, 248, 240, 2, 1200, 248, 240, 2, 1200, 248, 240, 1, 1200, 248, 240, 1, 1000, 248,
            240, 1, 1200, 248, 240, 2, 1200, 248, 240, 2, 700, 248, 240, 2, 900, 620, 600, 1, 1200, 248, 240, 1, 1000, 248, 240, 1,
            1200, 248, 240, 2, 1200, 248, 240, 2, 1000, 248, 240, 2, 1200, 248, 240, 0, 1200, 248, 240, 0, 1000, 248, 240, 0};
    private static int width;
    private static int height;
    private static int groundY;
    private static Image background;
    private static Image foreground;
    private Stage stage;

    public Map(Stage stage) {
        this.stage = stage;
    }

    static void load(int stage) {
        width = rows[stage << 2];
        height = rows[(stage << 2) + 1];
        groundY = rows[(stage << 2) + 2];
        background = GameUtil.loadImage("/map/" + rows[(stage << 2) + 3] + ".png");
        foreground = GameUtil.loadImage("/map/f" + rows[(stage << 2) + 3] + ".png");
    }

    static int getWidth() {
        return width;
    }

    static int getHeight() {
        return height;
    }

    static int getGroundY() {
        return groundY;
    }

    /**
     * Outside training, on the mission's final stage, the mission is done once the view reaches the
     * map's right end. The spawn slots end then, so the stage clears when the enemies still
     * standing are beaten.
     */
    static void update() {
        if (!Stage.trainingMode && Mission.finalStage && Stage.screenX + Stage.viewWidth >= width && Mission.status[Mission.getCurrent()] != 2) {
            Mission.status[Mission.getCurrent()] = 2;
            Stage.clearSpawnSlots();
        }
    }

    void paint(Graphics graphics) {
        // the far layer scrolls at half speed
        int w = background.getWidth();
        for (int x = -(Stage.screenX >> 1) % w; x < Stage.screenWidth; x += w) {
            graphics.drawImage(background, x, 0, 20);
        }
        graphics.setColor(6045747);
        graphics.fillRect(0, groundY - Stage.screenY, Stage.screenWidth, height - groundY);
        for (int i = 0; i < Stage.buildings.length; i++) {
            Hotspot hotspot = Stage.buildings[i];
            if (hotspot != null && hotspot.isActive()) {
                graphics.setColor(hotspot.kind == 2 ? 3364266 : 7368816);
                graphics.fillRect(hotspot.x - Stage.screenX, hotspot.y - Stage.screenY, hotspot.width, hotspot.height);
            }
        }
        graphics.setColor(6045747);
        for (int i = 0; i < Stage.slopes.length; i++) {
            Block block = Stage.slopes[i];
            if (block != null && block.isActive()) {
                int left = block.x - Stage.screenX;
                int bottom = block.y + block.height - Stage.screenY;
                int high = block.shape == 0 ? left + block.width : left;
                graphics.fillTriangle(left, bottom, left + block.width, bottom, high, bottom - block.height);
            }
        }
    }

    static void paintForeground(Graphics graphics) {
        int w = foreground.getWidth();
        for (int x = -Stage.screenX % w; x < Stage.screenWidth; x += w) {
            graphics.drawImage(foreground, x, groundY - Stage.screenY + 4, 36);
        }
    }
}

/**
 * Loads the stage Stage.currentStage on its own thread while the loading screen runs: images,
 * body tables, the map and the stage's data rows. loading turns false when it is done, also after
 * an error.
 */
public class Loader implements Runnable {

    static boolean loading;
    static int targetState;
    // Spawn records (see Sprite.spawnData): enemies from the right, from the left, an endless slot
    // of grenadiers from above and an officer; the final stages add a heavy grenadier and the
    // general, and stage 14 holds the sniper's targets.
    private static final short[] fieldSpawns = {1, 1, 1, 2, 0, 240, 0, 100, -1, 1, 1, 5, 300, 2, 0, 1, 1, 0, 240, 1, 100, -1, 5, 0, 8, 500,
            3, 2, 2, 1, 620, 240, 0, 150, -1, 8, 2, 10, 700, 4, 1, 1, 1, 0, 240, 0, 200, -1, 9, 3, 6, 1000};
    private static final short[] finalSpawns = {1, 1, 1, 2, 0, 240, 0, 100, -1, 1, 1, 5, 300, 2, 0, 1, 1, 0, 240, 1, 100, -1, 5, 0, 8, 500,
            3, 2, 2, 1, 620, 240, 0, 150, -1, 8, 2, 10, 700, 4, 1, 1, 1, 0, 240, 0, 200, -1, 9, 3, 6, 1000, 5, 0, 1, 1, 0, 240, 1, 200, -1,
            7, 2, 10, 600, 6, 1, 1, 1, 0, 240, 0, 1000, -1, 0, 4, 15, 800};
    private static final short[] sniperSpawns = {1, 3, 1, 1, 170, 240, 0, 100, -1, -1, 5, 5, 0, 4, 3, 1, 1, 200, 240, 0, 100, -1, -1, 5, 5, 0,
            1, 3, 1, 1, 460, 240, 0, 100, -1, -1, 5, 5, 480, 4, 3, 1, 1, 520, 240, 0, 100, -1, -1, 5, 5, 480};
    // Traps (see Trigger.data): sandbags, a launcher and barbed wire.
    private static final short[] fieldTraps = {0, 450, 240, 24, 24, 0, 0, 2, 720, 240, 32, 12, 0, 12, 1, 820, 240, 32, 16, 0, 0};
    // Slopes (see Block.data): a hill.
    private static final short[] fieldBlocks = {300, 208, 64, 32, 0, 300, 364, 208, 64, 32, 1, 428};
    // Buildings (see Hotspot.data): a puddle, a house and a balcony.
    private static final short[] fieldHotspots = {120, 236, 60, 4, 2, 540, 200, 40, 40, 0, 600, 170, 60, 8, 1};
    private static final short[] none = {};
    private static final short[][] spawnRows = {fieldSpawns, fieldSpawns, finalSpawns, fieldSpawns, fieldSpawns, finalSpawns, fieldSpawns,
            fieldSpawns, finalSpawns, fieldSpawns, fieldSpawns, finalSpawns, fieldSpawns, fieldSpawns, sniperSpawns, fieldSpawns, fieldSpawns,
            finalSpawns, fieldSpawns, fieldSpawns, finalSpawns, fieldSpawns, fieldSpawns, finalSpawns};
    private Stage stage;

    public Loader(Stage stage) {
        this.stage = stage;
    }

    public void run() {
        try {
            int current = Stage.currentStage;
            // stage 14 is seen through the scope and stage 15 lies far below; neither has the
            // field's objects
            boolean field = current != 14 && current != 15;
            Stage.releaseMenuImages();
            Stage.loadGameImages();
            HitBoxTable.init();
            HitBoxTable.loadImages();
            Projectile.loadResources();
            Map.load(current);
            Sprite.spawnData = spawnRows[current];
            Trigger.data = field ? fieldTraps : none;
            Block.data = field ? fieldBlocks : none;
            Hotspot.data = field ? fieldHotspots : none;
            Stage.player.setVisible(true);
        } catch (Exception err) {
            err.printStackTrace();
        }
        loading = false;
    }
}

/**
 * A building. Kind 0 is solid, kind 1 a platform caught from above, kind 2 only reports contact.
 */
public class Hotspot extends Ui {

    // Records of 5: x, y, width, height, kind.
    static short[] data;
    static int recordSize = 5;
    int kind;

    void init(int id, int kind, int x, int y, int width, int height) {
        this.id = id;
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    int[] getBox() {
        return new int[]{x, y, width, height};
    }
}

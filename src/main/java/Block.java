/**
 * A slope. Its surface rises one pixel for every two across: shape 0 rises to the right from
 * originX, shape 1 rises to the left toward originX.
 */
public class Block extends Ui {

    // Records of 6: x, y, width, height, shape, origin x.
    static short[] data;
    static int recordSize = 6;
    int shape;
    int originX;

    void init(int id, int x, int y, int width, int height, int shape, int originX) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.shape = shape;
        this.originX = originX;
    }

    int[] getBox() {
        return new int[]{x, y, width, height};
    }

    int getHeight() {
        return height;
    }

    /**
     * The height of the surface above the block's bottom at dx from originX, never below 0.
     */
    static short slopeOffset(int shape, int dx) {
        int rise = shape == 0 ? dx : -dx;
        return (short) (rise < 0 ? 0 : rise >> 1);
    }
}

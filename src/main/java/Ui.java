/**
 * Base of every pooled object. An id of -1 marks a free slot that Stage.findFreeSlot may hand
 * out. Positions are map pixels.
 */
public class Ui {

    static Stage canvas;
    public int id = -1;
    public int x;
    public int y;
    public int width;
    public int height;

    static void setCanvas(Stage stage) {
        canvas = stage;
    }

    public boolean isActive() {
        return id != -1;
    }
}

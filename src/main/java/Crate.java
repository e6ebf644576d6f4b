import javax.microedition.lcdui.Graphics;

/**
 * A pool Stage creates and paints; nothing in the game fills it.
 */
public class Crate extends Ui {

    void paint(Graphics graphics) {
        graphics.setColor(9127187);
        graphics.fillRect(x - Stage.screenX, y - Stage.screenY, width, height);
    }
}

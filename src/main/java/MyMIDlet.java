import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the one Stage on the first startApp and shows it. Stage.run calls exit once
 * its loop ends.
 */
public class MyMIDlet extends MIDlet {

    static MyMIDlet instance;
    private Stage stage;

    public MyMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (stage == null) {
            stage = new Stage();
        }
        Display.getDisplay(this).setCurrent(stage);
    }

    protected void pauseApp() {
        stage.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}

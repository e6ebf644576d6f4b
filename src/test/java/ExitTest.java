/*
 * Puts the game in state 5 through its setState method, waits, then presses 2 and 5 to pick the
 * fifth menu item; the running flag must drop, and the MIDlet must stop being current.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void job10FifthMenuItemEndsTheLoopAndTheMidlet() {
        GameDriver.start();
        GameDriver.call("setState", new Class<?>[]{int.class}, new Object[]{5});
        assertTrue(GameDriver.waitFor(() -> GameDriver.getInt("state") == 5, 3000));
        GameDriver.sleep(1500);
        GameDriver.press('2');
        GameDriver.press('5');
        assertTrue(GameDriver.waitFor(() -> !GameDriver.getBool("running"), 2000));
        assertTrue(GameDriver.waitFor(() -> MIDletBridge.getCurrentMIDlet() != MyMIDlet.instance, 3000));
    }
}

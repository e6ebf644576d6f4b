import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A run with no save yet (the record store is in memory, so each JVM starts without one):
 * Continue, then training. Each test goes on from where the one before it left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrainingTest {

    static int records() throws Exception {
        RecordStore store = RecordStore.openRecordStore("save", true);
        int count = store.getNumRecords();
        store.closeRecordStore();
        return count;
    }

    @Test
    public void job22ContinueWithNoSaveDoesNothing() throws Exception {
        GameDriver.start();
        GameDriver.toMenu();
        GameDriver.startItem(1);
        GameDriver.sleep(300);
        assertEquals(5, GameDriver.getInt("state"));
        assertEquals("still the start list", 7, GameDriver.getInt("menuState"));
        assertFalse(Loader.loading);
        assertEquals(0, records());
    }

    @Test
    public void job23TrainingPlaysStageEightUnsavedAndNeverCleared() throws Exception {
        // as left by a game on mission 2, whose final stage is 8
        Mission.setCurrent(2);
        GameDriver.press('8');
        GameDriver.press('5');
        GameDriver.settle(6);
        assertEquals(8, Stage.currentStage);
        assertTrue(Stage.trainingMode);
        assertEquals(0, GameDriver.getInt("playState"));
        assertEquals("not saved", 0, records());
        assertTrue(Mission.finalStage);
        Stage.screenX = Map.getWidth() - Stage.viewWidth;
        GameDriver.sleep(1000);
        assertNotEquals("not cleared at the map's end", 2, Mission.status[2]);
        assertEquals(0, GameDriver.getInt("playState"));
        GameDriver.press(-6);
        for (int i = 0; i < 3; i++) {
            GameDriver.press('8');
        }
        GameDriver.press('5');
        assertEquals("exit question", 6, GameDriver.getInt("pauseState"));
        GameDriver.press('5');
        GameDriver.settle(5);
        assertEquals(0, GameDriver.getInt("menuState"));
        assertFalse(Stage.trainingMode);
        assertEquals(0, records());
    }
}

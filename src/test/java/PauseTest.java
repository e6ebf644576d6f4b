/*
 * Runs as one game in name order: job20 starts a new game, seeds stats that the stage start saves,
 * goes through the pause menu and exits to the main menu; job22 continues from that save; job27
 * closes the continued stage's briefing and checks the frame step. A test run alone misses the
 * state its predecessor leaves. In the pause menu '8' moves down, '2' up, '5' selects, LEFT opens
 * it and RIGHT backs out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause menu, Continue from a save and the frame step, in one run: each test goes on from
 * where the one before it left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    /**
     * Key codes of the soft keys: LEFT opens the pause menu during play, RIGHT backs out of a
     * submenu and, from the list, resumes play.
     */
    static final int LEFT = -6;
    static final int RIGHT = -7;

    /**
     * Values asserted below: 0 the list, 3 options, 4 help, 6 the exit question.
     */
    static int pause() {
        return GameDriver.getInt("pauseState");
    }

    // turns the briefing's pages with fire until it closes
    static void closeBriefing() {
        // Fire presses wait for the walk-in's end; the 40-press cap makes a briefing that never
        // closes fail the assertion instead of hanging.
        assertTrue(GameDriver.waitFor(() -> !Stage.player.introWalking, 10000));
        for (int i = 0; i < 40 && Stage.dialogActive; i++) {
            GameDriver.press('5');
        }
        assertFalse("briefing closed", Stage.dialogActive);
    }

    @Test
    public void job20PauseMenuHelpOptionsAndExitQuestion() {
        GameDriver.start();
        GameDriver.toMenu();
        GameDriver.startItem(0);
        GameDriver.settle(6);
        // lives, stage, kills, grenades and a mission's status put into the stage start's save
        Stage.lives = 4;
        Stage.currentStage = 1;
        Stage.player.setKills(5);
        Stage.player.grenades = 3;
        Mission.status[3] = 2;
        // Leaving the diary with '1' starts the stage, and job22 expects these exact values back
        // through Continue.
        GameDriver.press('1');
        GameDriver.settle(6);
        closeBriefing();
        GameDriver.press(LEFT);
        assertEquals(2, GameDriver.getInt("playState"));
        assertEquals(0, pause());
        GameDriver.press('5');
        assertEquals("back to play", 0, GameDriver.getInt("playState"));
        GameDriver.settle(6);
        // The list order follows from the presses: 0 resume, 1 help, 2 options, 3 exit; one down
        // from 0 is help.
        GameDriver.press(LEFT);
        GameDriver.press('8');
        GameDriver.press('5');
        assertEquals("help", 4, pause());
        GameDriver.press('8');
        assertEquals(1, GameDriver.getInt("helpPage"));
        GameDriver.press('2');
        assertEquals(0, GameDriver.getInt("helpPage"));
        GameDriver.press(RIGHT);
        GameDriver.press('8');
        GameDriver.press('5');
        assertEquals("options", 3, pause());
        // Both music players are replaced by recorders: toggling menu music with '6' records no
        // call, while game music on records start and off ends with stop.
        List<String> menuMusic = GameDriver.recordTrack(0);
        List<String> gameMusic = GameDriver.recordTrack(1);
        boolean menuFlag = Stage.options.enabled[0];
        GameDriver.press('6');
        assertEquals(!menuFlag, Stage.options.enabled[0]);
        assertTrue("menu music is only stored", menuMusic.isEmpty());
        GameDriver.press('8');
        GameDriver.press('6');
        assertTrue(Stage.options.enabled[1]);
        assertTrue(gameMusic.contains("start"));
        GameDriver.press('4');
        assertFalse(Stage.options.enabled[1]);
        assertEquals("stop", gameMusic.get(gameMusic.size() - 1));
        GameDriver.press(RIGHT);
        assertEquals(0, pause());
        GameDriver.press('8');
        GameDriver.press('5');
        assertEquals("exit question", 6, pause());
        GameDriver.press('8');
        GameDriver.press('5');
        assertEquals("no", 0, pause());
        // Fire reopens the question at once, so answering no left the cursor on exit.
        GameDriver.press('5');
        assertEquals(6, pause());
        GameDriver.press(RIGHT);
        assertEquals("right soft key backs out", 0, pause());
        GameDriver.press(RIGHT);
        assertEquals("right soft key resumes", 0, GameDriver.getInt("playState"));
        GameDriver.settle(6);
        GameDriver.press(LEFT);
        assertEquals("opens on its first item", 0, GameDriver.getInt("menuIndex"));
        // Three downs from item 0 reach exit (3); in the question '2' moves up to yes, and fire
        // confirms it.
        for (int i = 0; i < 3; i++) {
            GameDriver.press('8');
        }
        GameDriver.press('5');
        GameDriver.press('2');
        GameDriver.press('5');
        GameDriver.settle(5);
        assertEquals("yes: main menu", 0, GameDriver.getInt("menuState"));
        assertFalse(Stage.dialogActive);
    }

    @Test
    public void job22ContinuePlaysTheSavedStageWithTheSavedStats() {
        // the game as a fresh one would have it
        Stage.resetGame();
        Stage.player.setKills(0);
        Stage.player.grenades = 10;
        // Kills and grenades were just set to 0 and 10, so the 5 and 3 asserted afterwards can
        // only come from what Continue loads; it also goes straight into play without a diary.
        GameDriver.startItem(1);
        GameDriver.settle(6);
        assertEquals(0, GameDriver.getInt("playState"));
        assertEquals(1, Stage.currentStage);
        assertEquals(4, Stage.lives);
        assertEquals(5, Stage.player.getKills());
        assertEquals(3, Stage.player.grenades);
        assertEquals(2, Mission.status[3]);
        assertEquals(1, Mission.status[0]);
        assertEquals(0, Mission.getCurrent());
    }

    // holds 1 and 3 and presses fire
    static void toggleFrameStep() {
        // Holding 1 and 3 while fire is pressed toggles debugPaused; both are released so they are
        // not left held for later keys.
        GameDriver.hold('1');
        GameDriver.hold('3');
        GameDriver.press('5');
        GameDriver.release('1');
        GameDriver.release('3');
    }

    @Test
    public void job27FrameStepHoldsTheGameAndAKeyStepsOneFrame() {
        closeBriefing();
        // the shot timer of the press that closed it runs out
        GameDriver.sleep(600);
        toggleFrameStep();
        assertTrue(GameDriver.getBool("debugPaused"));
        int frame = GameDriver.getInt("frameCounter");
        int x = Stage.player.x;
        GameDriver.sleep(500);
        assertEquals("held", frame, GameDriver.getInt("frameCounter"));
        // one press of walk right, held half a second, is one frame: one step
        GameDriver.hold('6');
        GameDriver.sleep(500);
        GameDriver.release('6');
        // Frames advance only on a new key press: half a second of holding still counts one.
        assertEquals("one frame", frame + 1, GameDriver.getInt("frameCounter"));
        assertTrue(Stage.player.x > x);
        x = Stage.player.x;
        GameDriver.sleep(300);
        assertEquals(x, Stage.player.x);
        // fire held through one step is one shot
        Stage.player.weapon = 2;
        Stage.player.ammo[2] = 30;
        GameDriver.hold('5');
        GameDriver.sleep(500);
        GameDriver.release('5');
        assertEquals(29, Stage.player.ammo[2]);
        toggleFrameStep();
        assertFalse(GameDriver.getBool("debugPaused"));
        GameDriver.sleep(300);
        // More than three frames past the held count means the loop is running on its own again.
        assertTrue("runs again", GameDriver.getInt("frameCounter") > frame + 3);
    }
}

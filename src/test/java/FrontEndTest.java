/*
 * Walks the front end from the logos through the sound prompt, intro, any-key picture and hints
 * into the main menu and each of its lists. Game fields are read by name through GameDriver, and
 * music is checked through recorded start and stop events. Test names sort in job order, and most
 * tests end with a settle call or a key that returns to menu state 0, so the next one starts from
 * there. The last test starts the game again to check hiding and pausing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The front end as a player meets it, in one run from the start: each test goes on from where the
 * one before it left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {

    /**
     * Key codes these tests use for the left and right soft keys.
     */
    static final int LEFT = -6;
    static final int RIGHT = -7;

    static int state() {
        return GameDriver.getInt("state");
    }

    @Test
    public void job01StartShowsTheLogosThenTheSoundPrompt() {
        GameDriver.start();
        assertEquals(0, state());
        // Three seconds in, the first logo must still be showing.
        GameDriver.sleep(3000);
        assertEquals("first logo still up", 0, state());
        GameDriver.settle(1);
    }

    @Test
    public void job02LeftSoftKeyTurnsMusicOnAndPlaysMenuMusic() {
        // recordTrack gives a list that fills with the events of one music track; here track 0 is
        // the menu music and track 1 the game music.
        List<String> menuMusic = GameDriver.recordTrack(0);
        // Both sound flags start off; the left soft key at the prompt turns both on.
        assertFalse(Stage.options.enabled[0] || Stage.options.enabled[1]);
        GameDriver.press(LEFT);
        assertTrue(Stage.options.enabled[0] && Stage.options.enabled[1]);
        assertTrue(menuMusic.contains("start"));
        GameDriver.settle(2);
    }

    @Test
    public void job03IntroMovesItsActorsAndRightSoftKeySkips() {
        // each actor, projectiles 0 and 1 and enemies 0 to 2, is seen at three places along its path
        Ui[] actors = {Stage.projectiles[0], Stage.projectiles[1], Stage.enemies[0], Stage.enemies[1], Stage.enemies[2]};
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        assertTrue(GameDriver.waitFor(() -> {
            int moved = 0;
            for (int i = 0; i < actors.length; i++) {
                if (actors[i].isActive()) {
                    // Each sighting is keyed as the actor index times 10000 plus x, so each
                    // distinct place adds a distinct key.
                    seen.add(i * 10000 + actors[i].x);
                }
            }
            for (int i = 0; i < actors.length; i++) {
                int actor = i;
                // Adding 5000 before dividing recovers the index for any x from -5000 to 4999; for
                // example, actor 2 at x -30 gives the key 19970, then 24970, then 2.
                moved += seen.stream().filter(key -> (key + 5000) / 10000 == actor).count() >= 3 ? 1 : 0;
            }
            // All five actors must have been seen at three or more places.
            return moved == actors.length;
        }, 20000));
        GameDriver.press(RIGHT);
        GameDriver.settle(3);
    }

    @Test
    public void job04AnyKeyWaitsForThePictureToRest() {
        // The picture counts as at rest once its speed is no longer positive; it must then sit
        // below 150 and stay put for 300 ms.
        assertTrue(GameDriver.waitFor(() -> GameDriver.getInt("anyKeySpeed") <= 0, 5000));
        int restY = GameDriver.getInt("anyKeyY");
        assertTrue("dropped", restY > 150);
        GameDriver.sleep(300);
        assertEquals("rests", restY, GameDriver.getInt("anyKeyY"));
        GameDriver.press('7');
        GameDriver.settle(4);
    }

    @Test
    public void job05HintsFadeInHoldAndGoOn() {
        // glowLevel 30 marks the hint as fully lit; the next hint must come no sooner than 5 s
        // after that, with 200 ms of slack.
        assertTrue(GameDriver.waitFor(() -> GameDriver.getInt("glowLevel") == 30, 5000));
        long lit = System.currentTimeMillis();
        assertEquals(0, GameDriver.getInt("hintIndex"));
        assertTrue(GameDriver.waitFor(() -> GameDriver.getInt("hintIndex") == 1, 7000));
        assertTrue("held 5 s once lit", System.currentTimeMillis() - lit >= 4800);
        GameDriver.press(RIGHT);
        GameDriver.settle(5);
        assertEquals(0, GameDriver.getInt("menuState"));
    }

    @Test
    public void job06MainMenuWrapsOverFiveItems() {
        // From item 0, 2 wraps to item 4 and 8 wraps back to item 0, which shows there are five
        // items.
        GameDriver.press('2');
        assertEquals(4, GameDriver.getInt("menuIndex"));
        GameDriver.press('8');
        assertEquals(0, GameDriver.getInt("menuIndex"));
        GameDriver.press('5');
        assertEquals("start list", 7, GameDriver.getInt("menuState"));
        // 2 and then the left soft key must leave the start list for the main menu.
        GameDriver.press('2');
        GameDriver.press(LEFT);
        assertEquals("back", 0, GameDriver.getInt("menuState"));
    }

    @Test
    public void job07OptionsToggleTheFlagsAndMenuMusicAtOnce() {
        GameDriver.press('8');
        GameDriver.press(LEFT);
        assertEquals(3, GameDriver.getInt("menuState"));
        List<String> menuMusic = GameDriver.recordTrack(0);
        List<String> gameMusic = GameDriver.recordTrack(1);
        // Each toggle acts on the music at once: turning it off stops the menu track, and turning
        // it on starts it again.
        GameDriver.press('6');
        assertFalse(Stage.options.enabled[0]);
        assertTrue(menuMusic.contains("stop"));
        GameDriver.press('4');
        assertTrue(Stage.options.enabled[0]);
        assertTrue(menuMusic.contains("start"));
        GameDriver.press('8');
        // The second flag, game music, records no event while the menu is showing.
        GameDriver.press('6');
        assertFalse(Stage.options.enabled[1]);
        assertTrue("game music is only stored", gameMusic.isEmpty());
        // Turned back on before leaving, so later tests keep both flags on.
        GameDriver.press('4');
        GameDriver.press(RIGHT);
        assertEquals(0, GameDriver.getInt("menuState"));
    }

    @Test
    public void job08HelpPagesFiveLinesAPage() {
        GameDriver.press('8');
        GameDriver.press('8');
        GameDriver.press('5');
        assertEquals(4, GameDriver.getInt("menuState"));
        int pages = GameDriver.getInt("helpPageCount");
        assertTrue(pages > 1);
        // One press past the page count checks that paging stops at the last page; 2 then goes
        // back one page.
        for (int i = 0; i < pages + 1; i++) {
            GameDriver.press('8');
        }
        assertEquals("stops at the last page", pages - 1, GameDriver.getInt("helpPage"));
        GameDriver.press('2');
        assertEquals(pages - 2, GameDriver.getInt("helpPage"));
        GameDriver.press(RIGHT);
        assertEquals(0, GameDriver.getInt("menuState"));
    }

    @Test
    public void job09AboutShowsItsText() {
        GameDriver.press('2');
        GameDriver.press('2');
        GameDriver.press('5');
        assertEquals(5, GameDriver.getInt("menuState"));
        assertTrue(((String[]) GameDriver.get("aboutLines")).length > 3);
        GameDriver.press(RIGHT);
        assertEquals(0, GameDriver.getInt("menuState"));
    }

    @Test
    public void job26HiddenCanvasStopsMusicAndAKeyResumes() throws Exception {
        List<String> menuMusic = GameDriver.recordTrack(0);
        // start gives the Stage canvas; a Form made current hides it, and the menu music must
        // stop.
        Stage stage = GameDriver.start();
        Display.getDisplay(MyMIDlet.instance).setCurrent(new Form("x"));
        GameDriver.settle(8);
        assertTrue(menuMusic.contains("stop"));
        Display.getDisplay(MyMIDlet.instance).setCurrent(stage);
        GameDriver.waitFor(stage::isShown, 3000);
        // Once the canvas shows again, key 1 must leave the game in state 5 with the menu music
        // started.
        GameDriver.press('1');
        assertEquals(5, state());
        assertTrue(menuMusic.contains("start"));
        // the host pauses the MIDlet when its window is minimised; the key that resumes does nothing else
        MIDletAccess host = MIDletBridge.getMIDletAccess(MyMIDlet.instance);
        // pauseApp and startApp are called through the host, as happens when its window is
        // minimised and restored.
        host.pauseApp();
        GameDriver.settle(8);
        host.startApp();
        GameDriver.waitFor(stage::isShown, 3000);
        // 5 would otherwise pick a menu item; menuState must stay 0, so the first key after
        // resuming does nothing but resume.
        GameDriver.press('5');
        assertEquals(5, state());
        assertEquals("the resume key only resumes", 0, GameDriver.getInt("menuState"));
    }
}

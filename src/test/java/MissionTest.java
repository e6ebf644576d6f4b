/*
 * Drives the mission flow through GameDriver against the one shared Stage: the briefing dialog,
 * the doors at the map end, the finish screen of a finished mission and the epilogue. Each test
 * calls newGame to reach a new game's diary, then either plays on from it or jumps to a chosen
 * stage with playStage, which reloads through Stage's setState rather than changeStage. clearStage
 * kills the remaining enemies on every poll until the finish screen shows. Stage fields are read
 * by name through reflection, so renaming one fails only when the test runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The briefing, the doors to the next stage, a finished mission and the epilogue. Each test starts
 * a new game from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {

    /**
     * Key code pressed on the finish screen: the first press skips the score count, the next one
     * leads on to the next mission or the epilogue.
     */
    static final int LEFT = -6;

    static int num(String field) {
        return GameDriver.getInt(field);
    }

    // a new game from the main menu, left on its diary
    static void newGame() {
        GameDriver.start();
        GameDriver.toMenu();
        // menuState is reset to 0, the value the other tests read as the main menu, so startItem's
        // keys start from the same menu whatever an earlier test left behind.
        GameDriver.call("setMenuState", new Class<?>[] {int.class}, new Object[] {0});
        GameDriver.startItem(0);
        GameDriver.settle(6);
        assertEquals(1, num("playState"));
    }

    // loads a stage of a mission as changeStage does, with no diary and no briefing
    static void playStage(int mission, int stage) {
        Stage.mission.start(mission, stage);
        // playState 0 is play itself, so entering state 6 next goes straight into the stage
        // instead of a new game's diary (playState 1).
        Stage.setPlayState(0);
        GameDriver.call("setState", new Class<?>[] {int.class}, new Object[] {6});
        GameDriver.settle(6);
        assertEquals(stage, Stage.currentStage);
        assertTrue(GameDriver.waitFor(() -> !Stage.player.introWalking, 5000));
    }

    // beats the enemies still standing through their own die(), then waits for the finish screen
    static void clearStage() {
        // Each 50 ms poll walks the whole enemies array again, so enemies that spawn after the
        // first pass are killed too; playState 6 is the finish screen.
        assertTrue("finish screen", GameDriver.waitFor(() -> {
            for (Sprite enemy : Stage.enemies) {
                if (enemy.isActive()) {
                    enemy.die();
                }
            }
            return num("playState") == 6;
        }, 10000));
    }

    @Test
    public void job16BriefingTypesPagesSwitchesPortraitAndCloses() {
        newGame();
        GameDriver.press('1');
        assertTrue("briefing opens", Stage.dialogActive);
        assertTrue("walk-in runs under it", Stage.player.introWalking);
        // The typing checks start only once the walk-in has ended and dialogReady is set, so the
        // growth of dialogChars is measured from a dialog already showing.
        assertTrue(GameDriver.waitFor(() -> !Stage.player.introWalking && GameDriver.getBool("dialogReady"), 5000));
        assertTrue(Stage.dialogActive);
        assertEquals(0, num("dialogPortrait"));
        int chars = num("dialogChars");
        assertTrue("types out", GameDriver.waitFor(() -> num("dialogChars") > chars, 1000));
        assertFalse(GameDriver.getBool("dialogPageDone"));
        // The first fire only completes the typed page (dialogPage stays 0); the second one turns
        // it and clears dialogPageDone for the new page.
        GameDriver.press('5');
        assertTrue("fire completes the page", GameDriver.getBool("dialogPageDone"));
        assertEquals(0, num("dialogPage"));
        GameDriver.press('5');
        assertEquals("fire turns it", 1, num("dialogPage"));
        assertFalse(GameDriver.getBool("dialogPageDone"));
        // enemies still come and move: the view is put where a spawn record is claimed
        Stage.screenX = 300;
        assertTrue("enemy walks in", GameDriver.waitFor(() -> Stage.enemies[0].isActive() && Stage.enemies[0].x < 540, 3000));
        assertTrue(Stage.dialogActive);
        // Fire is pressed at most 30 times, stopping as soon as the portrait changes, so a dialog
        // that never advances fails the assertion instead of looping; dialogPage 0 then shows the
        // new segment starts on its first page.
        for (int i = 0; i < 30 && num("dialogPortrait") == 0; i++) {
            GameDriver.press('5');
        }
        assertEquals("next segment's portrait", 1, num("dialogPortrait"));
        assertEquals(0, num("dialogPage"));
        for (int i = 0; i < 30 && num("dialogPortrait") == 1; i++) {
            GameDriver.press('5');
        }
        assertEquals(0, num("dialogPortrait"));
        for (int i = 0; i < 30 && Stage.dialogActive; i++) {
            GameDriver.press('5');
        }
        assertFalse("closes", Stage.dialogActive);
        assertEquals(0, num("playState"));
        // a segment led by 4 has its portrait too
        Stage.initDialog(0, "4Вперёд.");
        assertTrue("portrait 4 opens", GameDriver.waitFor(() -> num("dialogFrame") == 13, 3000));
        for (int i = 0; i < 30 && Stage.dialogActive; i++) {
            GameDriver.press('5');
        }
        assertFalse(Stage.dialogActive);
    }

    @Test
    public void job17DoorAtTheMapEndLoadsTheNextStage() {
        newGame();
        playStage(0, 0);
        assertFalse(Stage.doors[0].isActive());
        // The view's largest x, where its right edge meets the map end; the player is put 100 px
        // into that view.
        Stage.screenX = Map.getWidth() - Stage.viewWidth;
        Stage.player.x = Stage.screenX + 100;
        assertTrue("doors appear", GameDriver.waitFor(() -> Stage.doors[0].isActive(), 2000));
        // Walking right is held until state 9, the loading screen, so reaching it shows the doors
        // were touched; the stage index goes from 0 to 1.
        GameDriver.hold('6');
        assertTrue("touching loads", GameDriver.waitFor(() -> num("state") == 9, 5000));
        GameDriver.release('6');
        assertEquals(1, Stage.currentStage);
        GameDriver.settle(6);
        assertEquals(0, num("playState"));
    }

    @Test
    public void job18MissionDoneCountsTheScoreAndContinuesWithTheNextMission() {
        newGame();
        // Status 1 while the mission runs; bringing the view to the map end on stage 2 turns it to
        // 2 and leaves no active spawn slot, so clearStage only has the enemies still standing to
        // beat.
        playStage(0, 2);
        assertEquals(1, Mission.status[0]);
        Stage.screenX = Map.getWidth() - Stage.viewWidth;
        assertTrue("mission done", GameDriver.waitFor(() -> Mission.status[0] == 2, 2000));
        assertFalse((Boolean) GameDriver.call("hasActiveSpawnSlot", new Class<?>[0], new Object[0]));
        clearStage();
        int score = Stage.score;
        assertTrue(score > 0);
        assertTrue("counts up", GameDriver.waitFor(() -> num("scoreShown") > 0, 2000));
        assertTrue(num("scoreShown") < score);
        GameDriver.press(LEFT);
        assertEquals("Continue skips the count only", 6, num("playState"));
        assertEquals(score, num("scoreShown"));
        assertTrue(GameDriver.waitFor(() -> num("finishStep") >= 5, 2000));
        assertTrue(num("rank") >= 0 && num("rank") < 3);
        GameDriver.press(LEFT);
        // Mission 1 starts on stage 3, the same stage / 3 relation GameDriver.playStage relies on,
        // and opens on its diary.
        assertEquals(1, Mission.getCurrent());
        assertEquals(3, Stage.currentStage);
        GameDriver.settle(6);
        assertEquals("diary", 1, num("playState"));
        assertTrue(((String[]) GameDriver.get("diaryLines"))[0].startsWith("6 мая"));
    }

    @Test
    public void job19EpilogueScrollsThenTheMainMenu() {
        newGame();
        // Stage 23 is in mission 7; its status is set to 2 directly, so the finish counts as a
        // mission done without reaching the map end and leads to the epilogue.
        playStage(7, 23);
        Mission.status[7] = 2;
        clearStage();
        assertTrue(GameDriver.waitFor(() -> num("finishStep") >= 5, 2000));
        GameDriver.press(LEFT);
        assertEquals("epilogue", 3, num("playState"));
        long start = System.currentTimeMillis();
        int y = num("creditsY");
        assertTrue("scrolls", GameDriver.waitFor(() -> num("creditsY") < y, 1000));
        int lines = text(GameDriver.frame());
        GameDriver.sleep(3000);
        assertTrue("its lines come up", text(GameDriver.frame()) > lines);
        assertTrue("main menu after the scroll", GameDriver.waitFor(() -> num("state") == 5, 40000));
        // 9500 rather than 10000 ms leaves room for the time already spent before start was taken;
        // the credits must also have moved by at least their full height.
        assertTrue("not before 10 s", System.currentTimeMillis() - start >= 9500);
        assertTrue(num("creditsStartY") - num("creditsY") >= num("creditsHeight"));
        assertEquals(0, num("menuState"));
    }

    // white text pixels below the greeting
    static int text(int[] rgb) {
        int count = 0;
        // Indexes run y * 240 + x, so rows 200 to 289 are 48000 up to 69600; alpha is masked off
        // before the white test.
        for (int i = 200 * 240; i < 290 * 240; i++) {
            count += (rgb[i] & 0xffffff) == 0xffffff ? 1 : 0;
        }
        return count;
    }
}

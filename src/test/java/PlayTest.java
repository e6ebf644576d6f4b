/*
 * Plays a new game and stages through GameDriver: job11 follows a new game from the loading screen
 * to stage 0's briefing, job12 checks walking, the camera, jump, crouch, shots, a grenade and the
 * status bar on a reloaded stage 0, and job25 checks stage 15's drop entry and the grenade rule on
 * stages 9 and 11. The status bar and the grenade are checked by counting pixels of exact colours
 * in a painted 240 x 320 frame. Each test reaches the main menu itself, through toMenu or
 * GameDriver.playStage, so the order they run in does not matter here.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new game from the main menu, and play on its first stage.
 */
public class PlayTest {

    @Test
    public void job11NewGameLoadsShowsTheDiaryAndPlaysStageZero() {
        GameDriver.start();
        GameDriver.toMenu();
        GameDriver.startItem(0);
        // Read right after startItem's last fire: state 9 is the loading screen, and its tipIndex
        // must pick a non-null tip.
        assertEquals("loading screen", 9, GameDriver.getInt("state"));
        assertNotNull(GameUtil.tips[GameDriver.getInt("tipIndex")]);
        assertTrue("bar grows", GameDriver.waitFor(() -> GameDriver.getInt("loadProgress") > 50, 3000));
        GameDriver.settle(6);
        assertEquals("diary", 1, GameDriver.getInt("playState"));
        assertTrue(((String[]) GameDriver.get("diaryLines")).length > 2);
        GameDriver.press('1');
        assertEquals(0, GameDriver.getInt("playState"));
        assertEquals(0, Stage.currentStage);
        assertTrue("briefing", Stage.dialogActive);
        assertTrue(GameDriver.waitFor(() -> !Stage.player.introWalking, 5000));
        assertTrue(Stage.player.x > 0);
    }

    @Test
    public void job12ControlsCameraAndStatusBar() {
        Player player = GameDriver.playStage(0);
        int x = player.x;
        GameDriver.hold('6');
        GameDriver.sleep(3000);
        GameDriver.release('6');
        // Three seconds of walking must cover more than 80 px and move the camera off 0; a jump
        // must rise more than 20 px above the ground and land exactly on it.
        assertTrue("walks", player.x > x + 80);
        assertTrue("camera follows", Stage.screenX > 0);
        GameDriver.press('0');
        assertTrue("jumps", player.y < Map.getGroundY() - 20);
        assertTrue("lands", GameDriver.waitFor(() -> player.y == Map.getGroundY(), 3000));
        GameDriver.hold('8');
        GameDriver.sleep(200);
        assertEquals("crouches", 1, player.posture);
        GameDriver.release('8');
        // The lambdas cannot assign captured locals, so one-element cells record what was seen;
        // the waitFor results are ignored and the assertion below checks both.
        boolean[] shots = new boolean[2];
        GameDriver.hold('5');
        GameDriver.waitFor(() -> (shots[0] = player.getAttackBox() != null), 2000);
        GameDriver.hold('2');
        GameDriver.waitFor(() -> {
            int[] box = player.getAttackBox();
            // With up held as well, the test looks for an attack box whose element 3 exceeds
            // element 2, which its message names the upward shot.
            return shots[1] = box != null && box[3] > box[2];
        }, 2000);
        GameDriver.release('2');
        GameDriver.release('5');
        assertTrue("fires forward, then up", shots[0] && shots[1]);
        GameDriver.press('#');
        // One grenade of the new game's 10 is spent; a pixel of exactly 0x1e3c1e, with alpha
        // masked off, counts as the grenade in flight.
        assertEquals("grenade thrown", 9, player.grenades);
        assertTrue("seen in flight", java.util.Arrays.stream(GameDriver.frame()).anyMatch(pixel -> (pixel & 0xffffff) == 0x1e3c1e));
        assertTrue("it bursts", GameDriver.waitFor(() -> Stage.zones[0].isActive(), 3000));
        int[] bar = statusBar();
        player.setHealth(30);
        assertTrue("health bars shrink", statusBar()[0] < bar[0]);
        player.setPoints(player.getPoints() + 1000);
        assertTrue("points grow", statusBar()[1] > bar[1]);
    }

    // painted pixels of the health bars and of the points
    static int[] statusBar() {
        int[] counts = new int[2];
        int[] rgb = GameDriver.frame();
        for (int i = 0; i < rgb.length; i++) {
            // Frame indexes run row by row: for example i = 241 is x 1, y 1.
            int x = i % 240;
            int y = i / 240;
            if ((rgb[i] & 0xffffff) == 0xc82828 && y < 36) {
                counts[0]++;
            } else if ((rgb[i] & 0xffffff) == 0xe6e6e6 && y > 290 && x >= 70 && x < 110) {
                counts[1]++;
            }
        }
        return counts;
    }

    @Test
    public void job25DropOnStage15WithTheVerticalScrollAndRestrictionOn9And10() {
        // This is GameDriver.playStage without its wait for the entry, so the drop is still
        // running when the checks below start.
        GameDriver.toMenu();
        Stage.resetGame();
        Stage.mission.start(5, 15);
        GameDriver.call("changeStage", new Class<?>[] {int.class}, new Object[] {3});
        GameDriver.settle(6);
        Player player = Stage.player;
        assertTrue("drops from the top", player.introSpecial && player.y < 300);
        assertTrue(GameDriver.waitFor(() -> !player.introSpecial, 10000));
        assertEquals(Map.getGroundY(), player.y);
        assertTrue("the view scrolled down", GameDriver.waitFor(() -> Stage.screenY == Map.getHeight() - Stage.viewHeight, 5000));
        // The player variable is read after these reloads, so the checks rely on Stage.player
        // staying the same object; each playStage starts with resetGame, and both stages are
        // expected to begin with 10 grenades.
        GameDriver.playStage(9);
        GameDriver.press('#');
        assertEquals("no grenades on stage 9", 10, player.grenades);
        GameDriver.playStage(11);
        GameDriver.press('#');
        assertEquals(9, player.grenades);
    }
}

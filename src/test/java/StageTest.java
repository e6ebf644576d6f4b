/*
 * Checks stage 0's objects, its items and the player's death through the running game loop. Each
 * test reloads stage 0 with GameDriver.playStage, moves the player by setting x and y directly
 * through place, then holds keys and waits for the loop to react. job15 meets the obstacle, slope,
 * house, balcony and launcher at fixed stage 0 x positions, job14 makes an enemy drop an item and
 * spawns items of chosen kinds, and job21 follows a revive, the fail screen's retry and its way to
 * the menu. The positions and heights asserted are stage 0's own, so changing its map changes
 * these tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 0's objects, its items and the player's death, played through the game loop.
 */
public class StageTest {

    // puts the player at x on the ground with the view centred on it
    static void place(Player player, int x) {
        // The view's left edge is half a view width left of x, clamped at 0, so a player near the
        // map start, say at x 50 with a view wider than 100, leaves screenX at 0.
        Stage.screenX = Math.max(0, x - (Stage.viewWidth >> 1));
        player.x = x;
        player.y = Map.getGroundY();
    }

    /**
     * Returns the first active trap of that kind in array order, or null; callers use the result
     * without a check, so a missing trap fails with a NullPointerException.
     */
    static Trigger trap(int kind) {
        for (int i = 0; i < Stage.traps.length; i++) {
            if (Stage.traps[i].isActive() && Stage.traps[i].kind == kind) {
                return Stage.traps[i];
            }
        }
        return null;
    }

    @Test
    public void job15ObstacleSlopeBuildingPlatformAndLauncher() {
        Player player = GameDriver.playStage(0);
        Trigger obstacle = trap(0);
        place(player, 400);
        GameDriver.hold('6');
        GameDriver.sleep(1500);
        GameDriver.release('6');
        // Walking 1.5 s from 400 must leave the player more than 10 px short of the obstacle's x.
        assertTrue("the obstacle stops walking", player.x < obstacle.x - 10);
        place(player, 280);
        GameDriver.press('#');
        assertTrue("a grenade breaks it", GameDriver.waitFor(() -> !obstacle.isActive(), 4000));
        place(player, 300);
        // top keeps the smallest y seen, the highest point reached; the wait ends once that is
        // more than 25 px above the ground and x has passed 364.
        int[] top = {Map.getGroundY()};
        GameDriver.hold('6');
        GameDriver.waitFor(() -> (top[0] = Math.min(top[0], player.y)) < Map.getGroundY() - 25 && player.x > 364, 4000);
        GameDriver.release('6');
        assertTrue("climbs the slope", top[0] < Map.getGroundY() - 25);
        place(player, 500);
        GameDriver.hold('6');
        GameDriver.sleep(1500);
        // The house holds the player below x 540; jumping with walk still held must then land on
        // the roof at y 200.
        assertTrue("the house stops it", player.x < 540);
        GameDriver.press('0');
        GameDriver.sleep(1000);
        GameDriver.release('6');
        assertTrue("it lands on the roof", GameDriver.waitFor(() -> player.y == 200, 2000));
        place(player, 630);
        // a crouching jump on the ground drops through nothing, and the balcony still catches
        GameDriver.hold('8');
        GameDriver.press('0');
        GameDriver.release('8');
        // Put at y 120, above the balcony, the player must stop at 170 with no vertical speed.
        player.y = 120;
        assertTrue("the balcony catches it", GameDriver.waitFor(() -> player.y == 170 && player.velY == 0, 2000));
        GameDriver.hold('8');
        GameDriver.press('0');
        GameDriver.release('8');
        assertTrue("drops through", GameDriver.waitFor(() -> player.y == Map.getGroundY(), 2000));
        place(player, 680);
        boolean[] thrown = new boolean[1];
        GameDriver.hold('6');
        // The throw is detected as the player's moveSpeed equalling the launcher trap's duration.
        GameDriver.waitFor(() -> thrown[0] = player.moveSpeed == trap(2).duration, 3000);
        GameDriver.release('6');
        assertTrue("the launcher throws it", thrown[0]);
    }

    @Test
    public void job14ItemsDropAndApplyTheirKind() {
        Player player = GameDriver.playStage(0);
        place(player, 200);
        assertTrue(GameDriver.waitFor(() -> Stage.enemies[0].isActive(), 5000));
        Sprite enemy = Stage.enemies[0];
        // The enemy is moved to 260 with 1 health, so the first shot from 200 kills it and adds
        // its reward.
        enemy.x = 260;
        enemy.setHealth(1);
        int points = player.getPoints();
        GameDriver.hold('5');
        GameDriver.waitFor(() -> enemy.isDead(), 2000);
        GameDriver.release('5');
        assertEquals("the kill's points", points + enemy.reward, player.getPoints());
        assertTrue("it drops its item", GameDriver.waitFor(() -> Stage.items[0].isActive(), 3000));
        Item item = Stage.items[0];
        assertTrue("which comes to rest", GameDriver.waitFor(() -> item.y == Map.getGroundY(), 3000));
        GameDriver.hold('6');
        assertTrue("taken", GameDriver.waitFor(() -> !item.isActive(), 3000));
        GameDriver.release('6');
        // Taking the item adds itemValues[1] on top of the kill's points.
        assertEquals(points + enemy.reward + Item.itemValues[1], player.getPoints());
        // health up to the maximum, the power levels' weapons with ammo, the special weapon
        player.setHealth(50);
        int[] kinds = {5, 8, 9, 0};
        for (int i = 0; i < kinds.length; i++) {
            // Four items are made in slots 0 to 3, 40 px above the player; the wait ends when the
            // last one is taken.
            Stage.items[i].init(i, kinds[i], player.x, player.y - 40);
        }
        GameDriver.waitFor(() -> !Stage.items[3].isActive(), 2000);
        assertEquals(80, player.getHealth());
        assertTrue(player.weapon == 2 && player.ammo[1] == 30 && player.ammo[2] == 30);
        assertTrue(player.hasSpecialWeapon());
    }

    @Test
    public void job21DeathRevivesThenFailsWithRetryAndMenu() {
        Player player = GameDriver.playStage(0);
        // At x 900 enemies come, and walking right with 5 health runs into the mine.
        place(player, 900);
        assertTrue("enemies come", GameDriver.waitFor(() -> Stage.enemies[0].isActive(), 5000));
        player.setHealth(5);
        GameDriver.hold('6');
        assertTrue("a mine kills it", GameDriver.waitFor(() -> !player.isAlive(), 5000));
        GameDriver.release('6');
        assertTrue("comes back", GameDriver.waitFor(() -> player.isAlive(), 3000));
        // After the revive one life is left and health is back to full.
        assertEquals(1, Stage.lives);
        assertEquals(player.getMaxHealth(), player.getHealth());
        assertTrue("the enemies flee", Stage.enemies[0].fleeing || !Stage.enemies[0].isActive());
        Stage.lives = 0;
        // With no lives left, a zone at the player kills it again; the fail screen is playState 4,
        // and lives go below 0.
        Stage.zones[0].init(0, 1, player.x, player.y, 200, 5);
        assertTrue("fail screen", GameDriver.waitFor(() -> GameDriver.getInt("playState") == 4, 5000));
        assertTrue(Stage.lives < 0);
        GameDriver.press(-6);
        GameDriver.settle(6);
        assertEquals("retry", 0, GameDriver.getInt("playState"));
        // Retry (-6) restarts the stage with 2 lives; the second fail screen's -7 goes to the main
        // menu, state 5.
        assertEquals(2, Stage.lives);
        assertTrue(player.isAlive());
        Stage.lives = 0;
        // This wait's result is ignored; it only gives enemies time to alert the player before the
        // zone is made.
        GameDriver.waitFor(() -> player.isAlerted(), 5000);
        Stage.zones[0].init(0, 1, player.x, player.y, 200, 5);
        assertTrue(GameDriver.waitFor(() -> GameDriver.getInt("playState") == 4, 5000));
        GameDriver.press(-7);
        GameDriver.settle(5);
        assertEquals(0, GameDriver.getInt("menuState"));
        assertFalse(Stage.dialogActive);
    }
}

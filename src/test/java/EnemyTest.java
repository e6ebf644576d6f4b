/*
 * Checks enemy behaviour by driving real stages through GameDriver and reading the static pools in
 * Stage. The helpers below scan Stage.enemies and Stage.zones slot by slot. Each test starts its
 * stage with playStage, moves the player with StageTest.place, then polls game state with
 * GameDriver.waitFor under a time limit. Where waiting would be slow or chancy, the tests write
 * game fields directly, such as facing, positions, health or a zone, to set up the case they
 * check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The enemies of stage 0 and the sniper stage 14, played through the game loop.
 */
public class EnemyTest {

    /**
     * Returns the first living enemy of the given type in slot order, or null. A body that has
     * died keeps its slot until its death frames end, and the isDead check skips it meanwhile.
     */
    static Sprite enemy(int type) {
        for (int i = 0; i < Stage.enemies.length; i++) {
            if (Stage.enemies[i].isActive() && Stage.enemies[i].type == type && !Stage.enemies[i].isDead()) {
                return Stage.enemies[i];
            }
        }
        return null;
    }

    /**
     * Counts occupied slots, dying bodies included, since isActive only looks at id.
     */
    static int live() {
        int count = 0;
        for (int i = 0; i < Stage.enemies.length; i++) {
            count += Stage.enemies[i].isActive() ? 1 : 0;
        }
        return count;
    }

    // a blast that hurts the player lies over its body
    static boolean blastOn(Player player) {
        int[] body = player.getHitBox();
        for (int i = 0; i < Stage.zones.length; i++) {
            int[] box = Stage.zones[i].getBox();
            // Only the horizontal spans are compared; a freed zone gives a null box and is passed
            // over.
            if (box != null && Stage.zones[i].mode == 1 && box[0] < body[0] + body[2] && body[0] < box[0] + box[2]) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void job13EnemiesSpawnCloseInAttackAndFallToShotsAndBlasts() {
        Player player = GameDriver.playStage(0);
        StageTest.place(player, 200);
        assertTrue(GameDriver.waitFor(() -> enemy(1) != null, 3000));
        Sprite rifleman = enemy(1);
        assertTrue("enters from the right", rifleman.x > Stage.screenX + Stage.viewWidth);
        int health = player.getHealth();
        assertTrue("closes in and shoots", GameDriver.waitFor(() -> player.getHealth() < health, 10000));
        // Type 1 attacks by shot, with a 90 px reach in Sprite.attacks; the 130 px bound leaves
        // room for the steps both bodies take meanwhile.
        assertTrue(rifleman.isAlerted() && Math.abs(rifleman.x - player.x) <= 130);
        assertTrue("from inside the view", rifleman.x < Stage.screenX + Stage.viewWidth);
        // Facing 1 is to the right, so this turns the player toward the rifleman before firing.
        player.facing = rifleman.x > player.x ? 1 : 0;
        int before = rifleman.getHealth();
        GameDriver.hold('5');
        assertTrue("shots hurt it", GameDriver.waitFor(() -> rifleman.getHealth() < before, 2000));
        // Death runs the eight frames of action 2 before actionDone frees the slot.
        assertTrue(GameDriver.waitFor(() -> !rifleman.isActive(), 5000));
        GameDriver.release('5');
        assertTrue("its slot sends the second one", GameDriver.waitFor(() -> enemy(1) != null, 3000));
        Sprite second = enemy(1);
        // A mode 0 zone at its feet covers the 20 by 40 body; 20 is type 1's health in
        // Sprite.types, so a single tick of 10 shows.
        Stage.zones[0].init(0, 0, second.x, second.y, 10, 6);
        assertTrue("a blast hurts it", GameDriver.waitFor(() -> second.getHealth() < 20, 1000));
        assertTrue("hurt only while the blast lasts", GameDriver.waitFor(() -> !second.isHurt(), 2000));
        StageTest.place(player, 700);
        assertTrue(GameDriver.waitFor(() -> enemy(2) != null && enemy(3) != null, 3000));
        assertTrue("enters from the left", enemy(2).x < Stage.screenX);
        Sprite grenadier = enemy(3);
        assertTrue("drops from above", grenadier.y < 0);
        assertTrue("into the view", grenadier.x > Stage.screenX && grenadier.x < Stage.screenX + Stage.viewWidth);
        // 250 px in front of the standing player, it walks up to its reach and throws
        enemy(2).die();
        StageTest.place(player, 680);
        // Type 3 throws from within 155 px. Once alerted, it walks in 2 px steps, 250, 248 and so
        // on down to 154, then throws at once. The grenade leaves at height 40 with velY -12 and
        // moves 6 px a tick. It is back at that height after 23 ticks and reaches the ground on
        // the 27th, 162 px out. The 40 px mode 1 blast centred there overlaps the player's 20 px
        // body.
        grenadier.x = player.x + 250;
        grenadier.y = Map.getGroundY();
        assertTrue("its blast lands on the player", GameDriver.waitFor(() -> blastOn(player), 10000));
        grenadier.die();
        // enemy(3) skips the dying grenadier, and the check that the object differs only holds for
        // a grenadier that arrives in another slot.
        assertTrue("the endless slot sends another", GameDriver.waitFor(() -> enemy(3) != null && enemy(3) != grenadier, 5000));
    }

    @Test
    public void job24SniperScopeShootsOneEnemyAtATime() {
        Player player = GameDriver.playStage(14);
        // sniperX and sniperY are read by name; keys 6 and 8 must raise both, and 4 and 2 must
        // bring them back to within 8 px.
        int x = GameDriver.getInt("sniperX");
        int y = GameDriver.getInt("sniperY");
        GameDriver.press('6');
        GameDriver.press('8');
        assertTrue(GameDriver.getInt("sniperX") > x && GameDriver.getInt("sniperY") > y);
        GameDriver.press('4');
        GameDriver.press('2');
        assertTrue(GameDriver.getInt("sniperX") < x + 8 && GameDriver.getInt("sniperY") < y + 8);
        int lives = Stage.lives;
        // hurt is set on every poll, so it is up whenever the frame is read; the condition looks
        // at one pixel of the frame for pure red.
        assertTrue("the mask turns red", GameDriver.waitFor(() -> {
            player.setHurt(true);
            return (GameDriver.frame()[40 * 240 + 12] & 0xffffff) == 0xff0000;
        }, 2000));
        // With lives left, zero health costs one life and the player plays on.
        player.setHealth(0);
        assertTrue("a life is lost", GameDriver.waitFor(() -> Stage.lives == lives - 1 && player.isAlive(), 3000));
        Stage.lives = 0;
        player.setHealth(0);
        assertTrue("fail screen", GameDriver.waitFor(() -> GameDriver.getInt("playState") == 4, 3000));
        // the stage start was saved: Continue plays it again, with no briefing, to the finish screen
        GameDriver.settle(6);
        GameDriver.press(-7);
        GameDriver.settle(5);
        GameDriver.startItem(1);
        GameDriver.settle(6);
        assertEquals(14, Stage.currentStage);
        assertFalse("no briefing", Stage.dialogActive);
        for (int shot = 0; shot < 4; shot++) {
            // Each round waits for slot 0 to hold a living enemy and checks that it is the only
            // occupied slot.
            assertTrue(GameDriver.waitFor(() -> Stage.enemies[0].isActive() && !Stage.enemies[0].isDead(), 8000));
            assertEquals("one at a time", 1, live());
            int[] bounds = Stage.enemies[0].getBounds();
            // The scope goes to the centre of the bounds. x minus half the width, plus half the
            // width, gives x; y minus the height, plus half the height, gives the body's middle.
            GameDriver.set("sniperX", bounds[0] + (bounds[2] >> 1));
            GameDriver.set("sniperY", bounds[1] + (bounds[3] >> 1));
            GameDriver.press('5');
            assertTrue("shot", Stage.enemies[0].isDead() || !Stage.enemies[0].isActive());
            assertTrue("kick", GameDriver.getInt("sniperRecoil") > 0);
            // After the second kill, the view must scroll more than 100 px before the next target.
            if (shot == 1) {
                int screenX = Stage.screenX;
                assertTrue("the view moves on", GameDriver.waitFor(() -> Stage.screenX > screenX + 100, 8000));
            }
        }
        assertTrue("finish screen", GameDriver.waitFor(() -> GameDriver.getInt("playState") == 6, 10000));
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * A body on the map: the enemies, and through Player the hero. x is the centre and y the feet.
 * frame is the step within the current action's frames; HitBoxTable.update steps it every tick
 * and calls actionDone when the action's frames run out.
 */
public class Sprite extends Ui {

    /**
     * Spawn records, recordSize shorts each: 0 type, 1 entry side (0 left of the view, 1 right of
     * it, 2 from above, any other value keeps x and y), 2 slot kind, 3 count, 4 x, 5 y, 6 facing,
     * 7 reward (the points for the kill), 8 health (-1 the type's own), 9 item kind dropped (-1
     * none), 10 sense kind, 11 attack power, 12 the x the view must reach to claim the record.
     */
    static short[] spawnData;
    static int recordSize = 13;
    // Per frame, the box under the feet: x and y offsets, width, height.
    static int[] standBoxes = {-8, 0, 16, 4, -8, 0, 16, 4, -8, 0, 16, 4, -8, 0, 16, 4, -8, 0, 16, 4, -8, 0, 16, 4,
            -8, 0, 16, 4, -8, 0, 16, 4};
    // Per sense kind, the box in which the player is seen, reaching forward from 100 px behind.
    static int[] senseBoxes = {-100, -80, 220, 100, -100, -80, 260, 100, -100, -80, 300, 100, -100, -80, 340, 100,
            -100, -80, 380, 100, -100, -80, 500, 100};
    // Per type: width, height, health, speed, attack (0 close, 1 shot, 2 grenade), special. Type 0
    // is the player.
    static final int[] types = {20, 40, 100, 4, 1, 0, 20, 40, 20, 2, 1, 0, 20, 40, 15, 3, 0, 0, 20, 40, 20, 2, 2, 0,
            20, 40, 40, 2, 1, 0, 24, 40, 30, 1, 2, 0, 32, 48, 200, 1, 1, 1};
    // Per attack kind: the distance to the target at which it attacks, and the ticks between attacks.
    private static final int[] attacks = {20, 8, 90, 20, 155, 40};
    // Sheet cells of each action: 0 stand, 1 walk, 2 die, 3 attack, 4 flee, 5 crouch, 6 jump. Action
    // 17, stage 15's drop, shows the jump.
    static final short[][] actions = {{0}, {1, 1, 2, 2}, {3, 3, 3, 3, 3, 3, 3, 3}, {4, 4}, {1, 2}, {5}, {6}};
    static final int GRAVITY = 2;
    int type;
    int action;
    short[] frames;
    int frame;
    int facing;
    int mode;
    int velX;
    int velY;
    int hitPoints;
    int senseKind;
    int bottomOffset;
    int power;
    int reward;
    int drop;
    int targetX;
    int targetY;
    int attackTimer;
    boolean striking;
    boolean standing;
    boolean onGround;
    boolean onBlock;
    boolean onSprite;
    boolean wallContact;
    boolean touchingWall;
    boolean falling;
    boolean hurt;
    boolean attacking;
    boolean alerted;
    boolean fleeing;

    void init(int id, int type, int action, int x, int y, int facing, int reward, int health, int drop, int senseKind, int power) {
        init(id, type, action, x, y, facing);
        this.reward = reward;
        this.drop = drop;
        this.senseKind = senseKind;
        this.power = power;
        hitPoints = health == -1 ? types[type * 6 + 2] : health;
        mode = 0;
        attackTimer = 0;
        striking = false;
        alerted = false;
        fleeing = false;
    }

    /**
     * Puts the body on the map at the first frame of the action, standing still.
     */
    void init(int id, int type, int action, int x, int y, int facing) {
        this.id = id;
        this.type = type;
        this.x = x;
        this.y = y;
        this.facing = facing;
        width = types[type * 6];
        height = types[type * 6 + 1];
        bottomOffset = height;
        velX = 0;
        velY = 0;
        this.action = -1;
        setAction(action);
    }

    /**
     * A new action starts at its first frame; asking for the running one changes nothing.
     */
    void setAction(int newAction) {
        if (newAction != action) {
            action = newAction;
            frames = actions[newAction == 17 ? 6 : newAction];
            frame = 0;
        }
    }

    /**
     * Called when the action's frames run out. A finished death drops the item and frees the slot.
     */
    void actionDone() {
        if (action == 2) {
            int slot;
            if (drop >= 0 && (slot = Stage.findFreeSlot(Stage.items)) >= 0) {
                Stage.items[slot].init(slot, drop, x, y - 20);
            }
            id = -1;
        }
    }

    /**
     * Enemies: follow the target once alerted and attack within reach, or walk into the view and
     * wait; fleeing ones run from the target and are freed off the view. Mode 1 is moved by the
     * intro.
     */
    void update() {
        if (mode == 1) {
            return;
        }
        striking = false;
        int speed = types[type * 6 + 3];
        int attack = types[type * 6 + 4];
        velX = 0;
        if (action == 2) {
            // dying: it only falls
        } else if (fleeing) {
            facing = x < targetX ? 0 : 1;
            velX = facing == 0 ? -speed * 2 : speed * 2;
            if (x < Stage.screenX - width || x > Stage.screenX + Stage.viewWidth + width) {
                id = -1;
            }
        } else if (alerted) {
            facing = targetX < x ? 0 : 1;
            if (Math.abs(targetX - x) > attacks[attack << 1]) {
                velX = facing == 0 ? -speed : speed;
                setAction(1);
            } else {
                setAction(3);
                if (--attackTimer <= 0) {
                    attackTimer = attacks[(attack << 1) + 1];
                    strike(attack);
                }
            }
        } else if (Math.abs(x - Stage.screenX - (Stage.viewWidth >> 1)) > 40) {
            // not alerted: walks toward the middle of the view and waits there
            facing = x < Stage.screenX + (Stage.viewWidth >> 1) ? 1 : 0;
            velX = facing == 0 ? -speed : speed;
            setAction(1);
        } else {
            setAction(0);
        }
        x += velX;
        fall();
    }

    private void strike(int attack) {
        int slot;
        if (attack != 2) {
            striking = true;
        } else if ((slot = Stage.findFreeSlot(Stage.projectiles)) >= 0) {
            Stage.projectiles[slot].init(slot, 1, facing, x, y - height);
        }
    }

    /**
     * Gravity, unless something holds the body up, and the map's ground.
     */
    void fall() {
        standing = onGround || onBlock || onSprite || touchingWall || y >= Map.getGroundY();
        if (standing && velY >= 0) {
            velY = 0;
        } else {
            velY += GRAVITY;
        }
        y += velY;
        if (y >= Map.getGroundY()) {
            y = Map.getGroundY();
            velY = 0;
        }
    }

    void paintFrame(Graphics graphics) {
        GameUtil.drawClip(graphics, frames[frame] * width, 0, width, height, x - (width >> 1) - Stage.screenX, y - height - Stage.screenY,
                facing == 0 ? 1 : 0, HitBoxTable.sheets[type]);
    }

    void paint(Graphics graphics) {
        paintFrame(graphics);
    }

    int[] getHitBox() {
        return new int[]{x - (width >> 1), y - height, width, height};
    }

    int[] getBounds() {
        return getHitBox();
    }

    /**
     * The feet and the head are a line at the centre: CollisionHandler pushes a body out of a
     * building to its speed's margin from the wall, which a wider box would still reach into and
     * be put on the roof or under the building.
     */
    int[] getFeetBox() {
        return new int[]{x, y - 2, 0, 2};
    }

    int[] getTopBox() {
        return new int[]{x, y - height, 0, 2};
    }

    int[] getLeftBox() {
        return new int[]{x - (width >> 1), y - height + 4, 2, height - 12};
    }

    int[] getRightBox() {
        return new int[]{x + (width >> 1) - 2, y - height + 4, 2, height - 12};
    }

    /**
     * Only on a tick it strikes: a close blow in front, or a shot at the target's chest height.
     */
    int[] getAttackBox() {
        if (!striking) {
            return null;
        }
        if (types[type * 6 + 4] == 0) {
            return new int[]{facing == 0 ? x - (width >> 1) - 20 : x + (width >> 1), y - height + 8, 20, 16};
        }
        return new int[]{facing == 0 ? x - 140 : x, targetY - 28, 140, 4};
    }

    int getAttackPower() {
        return power;
    }

    void takeHit(int damage) {
        if (action != 2) {
            hitPoints -= damage;
            if (hitPoints <= 0) {
                die();
            }
        }
    }

    /**
     * The player gets the reward's points and the kill.
     */
    void die() {
        if (action != 2) {
            hitPoints = 0;
            setAction(2);
            Player player = Stage.player;
            player.setPoints(player.getPoints() + reward);
            player.setKills(player.getKills() + 1);
        }
    }

    /**
     * An order: the point in order[0] and order[1] becomes the target, and a pending attack starts
     * over.
     */
    void command(int[] order) {
        setTarget(order);
        attackTimer = attacks[(types[type * 6 + 4] << 1) + 1];
    }

    void setTarget(int[] point) {
        targetX = point[0];
        targetY = point[1];
    }

    boolean isDead() {
        return hitPoints <= 0;
    }

    boolean isSpecial() {
        return types[type * 6 + 5] == 1;
    }

    boolean isAwake() {
        return mode == 0 && action != 2 && !fleeing;
    }

    boolean isSolid() {
        return mode == 0 && action != 2;
    }

    boolean isAlerted() {
        return alerted;
    }

    boolean isAirborne() {
        return falling;
    }

    boolean isHurt() {
        return hurt;
    }

    int getHealth() {
        return hitPoints;
    }

    void setHealth(int health) {
        hitPoints = health;
    }

    void snapToBlock(int surfaceY) {
        if (velY >= 0) {
            y = surfaceY;
            velY = 0;
        }
    }

    void setVelocity(int velX, int velY) {
        this.velX = velX;
        this.velY = velY;
    }

    void setFleeing(boolean fleeing) {
        this.fleeing = fleeing;
    }

    void setAlerted(boolean alerted) {
        this.alerted = alerted;
    }

    void setHurt(boolean hurt) {
        this.hurt = hurt;
    }

    void setAttacking(boolean attacking) {
        this.attacking = attacking;
    }

    void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    void setOnBlock(boolean onBlock) {
        this.onBlock = onBlock;
    }

    void setOnSprite(boolean onSprite) {
        this.onSprite = onSprite;
    }

    void setWallContact(boolean wallContact) {
        this.wallContact = wallContact;
    }

    void setTouchingWall(boolean touchingWall) {
        this.touchingWall = touchingWall;
    }

    void setFalling(boolean falling) {
        this.falling = falling;
    }
}

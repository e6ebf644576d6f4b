import javax.microedition.lcdui.Graphics;

/**
 * The hero, a Sprite of type 0. Keys as the help text gives them: 4 and 6 walk, 5 fires, 0 jumps
 * (with 8 held it drops through a platform), # throws a grenade, 8 crouches, 2 aims up. Weapon 0
 * never runs out; weapons 1 and 2 use ammo and fall back to 0 when it is gone. heldItem counts
 * the shots of the special weapon, which fires before any other.
 */
public class Player extends Sprite {

    // Per weapon: power of a shot and ticks between shots. The special weapon is the last pair.
    private static final int[] weapons = {5, 5, 10, 6, 6, 2, 25, 3};
    int moveSpeed;
    int direction;
    int posture;
    int weapon;
    int weaponKind;
    int[] ammo = new int[3];
    int grenades;
    int heldItem;
    int powerLevel;
    int points;
    boolean introWalking;
    boolean introSpecial;
    private boolean restricted;
    private boolean visible = true;
    private boolean firing;
    private int fireTimer;
    private int recoil;
    private int maxHealth;
    private int stamina;
    private int maxStamina;
    private int kills;
    private int combo;
    private int experience;

    /**
     * Puts the player on the map; health and the other stats stay as they are, but a dead player
     * (the fail screen's retry) comes back with full health.
     */
    void init(int id, int type, int action, int x, int y, int facing) {
        if (!isAlive()) {
            hitPoints = maxHealth;
        }
        super.init(id, type, action, x, y, facing);
        moveSpeed = 0;
        recoil = 0;
        posture = 0;
        firing = false;
        introWalking = false;
        introSpecial = false;
        restricted = false;
    }

    void handleInput() {
        firing = false;
        if (!isAlive()) {
            return;
        }
        velX = 0;
        posture = Stage.isHeld(2) && standing ? 1 : 0;
        if (Stage.isHeld(4)) {
            facing = 0;
            velX = -types[3];
        } else if (Stage.isHeld(8)) {
            facing = 1;
            velX = types[3];
        }
        if (posture == 1) {
            velX = 0;
        }
        // a drop through a platform ends once the player stands again
        if (standing) {
            falling = false;
        }
        if (Stage.wasPressed(32) && standing) {
            if (posture == 1) {
                falling = true;
            } else {
                velY = -GameUtil.jumpSpeed(GRAVITY, 60);
            }
        }
        // The restriction of stages 9 and 10: no grenades.
        int slot;
        if (Stage.wasPressed(2048) && grenades > 0 && !restricted && (slot = Stage.findFreeSlot(Stage.projectiles)) >= 0) {
            Stage.projectiles[slot].init(slot, 0, facing, x, y - height);
            grenades--;
        }
        if (fireTimer > 0) {
            fireTimer--;
        }
        if (Stage.isHeld(16) && fireTimer == 0) {
            firing = true;
            int kind = heldItem > 0 ? 3 : weapon;
            power = weapons[kind << 1];
            fireTimer = weapons[(kind << 1) + 1];
            if (heldItem > 0) {
                heldItem--;
            } else if (weapon > 0 && --ammo[weapon] <= 0) {
                selectWeapon(0);
            }
        }
        if (posture == 1) {
            setAction(5);
        } else if (!standing) {
            setAction(6);
        } else if (firing) {
            setAction(3);
        } else {
            setAction(velX != 0 ? 1 : 0);
        }
    }

    /**
     * Moves by this tick's speed within Stage.canMove, or is knocked back while recoiling.
     */
    void update() {
        if (recoil > 0) {
            recoil--;
            velX = direction == 0 ? -4 : 4;
        }
        if (!isAlive() || !Stage.canMove(x, velX)) {
            velX = 0;
        }
        x += velX;
        moveSpeed = velX;
        fall();
    }

    // walks in from the left until 40 px inside the view
    void updateIntroWalk() {
        setAction(1);
        enter();
    }

    // stage 15: drops from the top while walking in, until it stands
    void updateIntroSpecial() {
        enter();
        if (standing) {
            introSpecial = false;
            setAction(0);
        }
    }

    private void enter() {
        if (x < Stage.screenX + 40) {
            x += types[3];
        } else if (introWalking) {
            introWalking = false;
            setAction(0);
        }
    }

    /**
     * Loses health and is knocked back away from its facing. At 0 health the dying action starts.
     */
    void takeHit(int damage) {
        if (isAlive()) {
            hitPoints -= damage;
            if (recoil == 0) {
                direction = 1 - facing;
                recoil = 4;
            }
            if (hitPoints <= 0) {
                hitPoints = 0;
                setAction(2);
            }
        }
    }

    /**
     * When the dying action ends the player comes back while lives last; otherwise lives go below 0
     * and Stage shows the fail screen.
     */
    void actionDone() {
        if (action == 2) {
            if (Stage.lives > 0) {
                Stage.revivePlayer(x, y);
            } else {
                Stage.lives--;
            }
        }
    }

    void paint(Graphics graphics) {
        if (visible) {
            paintFrame(graphics);
            int[] shot = getAttackBox();
            if (shot != null) {
                graphics.setColor(16776960);
                graphics.fillRect(shot[0] - Stage.screenX, shot[1] - Stage.screenY, shot[2], shot[3]);
            }
        }
    }

    int[] getHitBox() {
        int h = posture == 1 ? height >> 1 : height;
        return new int[]{x - (width >> 1), y - h, width, h};
    }

    /**
     * Only on a tick it fires: 160 px forward at chest height, lower while crouching, or straight up
     * with 2 held.
     */
    int[] getAttackBox() {
        if (!firing) {
            return null;
        }
        if (Stage.isHeld(1)) {
            return new int[]{x - 2, y - height - 160, 4, 160};
        }
        return new int[]{facing == 0 ? x - 160 : x, y - (posture == 1 ? 16 : 28), 160, 4};
    }

    int[] getTrackPoint() {
        return new int[]{x, y};
    }

    boolean isAlive() {
        return hitPoints > 0;
    }

    /**
     * Can be hurt now: alive and done entering.
     */
    boolean isAlerted() {
        return isAlive() && !introWalking && !introSpecial;
    }

    boolean isRecoiling() {
        return recoil > 0;
    }

    boolean hasSpecialWeapon() {
        return heldItem > 0;
    }

    void selectWeapon(int weapon) {
        this.weapon = weapon;
        weaponKind = weapon;
    }

    /**
     * Power levels 1 and 2 are weapons 1 and 2; each level taken adds 30 shots.
     */
    void setPowerLevel(int level) {
        selectWeapon(level);
        ammo[level] += 30;
    }

    /**
     * Points gained also count for the mission's score.
     */
    void setPoints(int value) {
        Stage.score += value - points;
        points = value;
    }

    int getPoints() {
        return points;
    }

    void setHealth(int health) {
        hitPoints = Math.min(health, maxHealth);
    }

    int getMaxHealth() {
        return maxHealth;
    }

    void setMaxHealth(int maxHealth) {
        this.maxHealth = maxHealth;
    }

    int getStamina() {
        return stamina;
    }

    void setStamina(int stamina) {
        this.stamina = stamina;
    }

    int getMaxStamina() {
        return maxStamina;
    }

    void setMaxStamina(int maxStamina) {
        this.maxStamina = maxStamina;
    }

    int getKills() {
        return kills;
    }

    void setKills(int kills) {
        this.kills = kills;
    }

    int getCombo() {
        return combo;
    }

    void setCombo(int combo) {
        this.combo = combo;
    }

    int getExperience() {
        return experience;
    }

    void setExperience(int experience) {
        this.experience = experience;
    }

    void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    void setVisible(boolean visible) {
        this.visible = visible;
    }
}

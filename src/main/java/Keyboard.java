/*
 * Save and load write and read the same fixed sequence of ints: the stage, the lives, one status
 * per mission, the current mission, then fourteen player stats. load depends on that order and on
 * Stage.player and Stage.mission already existing. onKey and paint do nothing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The canvas hands it every key and every frame. It also keeps the save behind Continue: one
 * record in the record store "save" with the stage, the lives, the mission tables and the
 * player's stats.
 */
public class Keyboard {

    private static final String STORE = "save";
    private Stage stage;

    public Keyboard(Stage stage) {
        this.stage = stage;
    }

    // the canvas calls this on every key; the save needs nothing from it
    void onKey(int key) {
    }

    // the canvas calls this after every frame; nothing is drawn
    void paint(Graphics graphics) {
    }

    /**
     * Adding a stored value means writing it here and reading it in load at the same position.
     */
    static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Player player = Stage.player;
            out.writeInt(Stage.currentStage);
            out.writeInt(Stage.lives);
            for (int m = 0; m < Mission.status.length; m++) {
                out.writeInt(Mission.status[m]);
            }
            out.writeInt(Mission.getCurrent());
            // The order of this array is the order on storage; load reads these fourteen values
            // back one by one in the same order.
            int[] stats = {player.getMaxHealth(), player.getHealth(), player.getMaxStamina(), player.getStamina(), player.getKills(),
                    player.getCombo(), player.getExperience(), player.grenades, player.weapon, player.ammo[1], player.ammo[2],
                    player.getPoints(), player.powerLevel, player.heldItem};
            for (int i = 0; i < stats.length; i++) {
                out.writeInt(stats[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // The store keeps a single record. In the record store the first record added gets id
            // 1, so later saves overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception err) {
            // A failed save is only printed and is not retried.
            err.printStackTrace();
        }
    }

    /**
     * Restores everything save wrote. False when there is no save.
     */
    static boolean load() {
        try {
            // Opening with create set to true means a first call makes an empty store, which
            // counts as no save.
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            Player player = Stage.player;
            Stage.currentStage = in.readInt();
            Stage.lives = in.readInt();
            // resetAll runs init, which makes status eight entries long again, so the loop below
            // reads exactly as many values as save wrote.
            Stage.mission.resetAll();
            for (int m = 0; m < Mission.status.length; m++) {
                Mission.status[m] = in.readInt();
            }
            // The saved stage is passed, so Stage.currentStage keeps the value just read instead
            // of going to the mission's first stage.
            Stage.mission.start(in.readInt(), Stage.currentStage);
            player.setMaxHealth(in.readInt());
            // setHealth caps health at maxHealth, so maxHealth has to be restored on the line
            // before.
            player.setHealth(in.readInt());
            player.setMaxStamina(in.readInt());
            player.setStamina(in.readInt());
            player.setKills(in.readInt());
            player.setCombo(in.readInt());
            player.setExperience(in.readInt());
            player.grenades = in.readInt();
            player.weapon = in.readInt();
            player.ammo[1] = in.readInt();
            player.ammo[2] = in.readInt();
            player.points = in.readInt();
            player.powerLevel = in.readInt();
            player.heldItem = in.readInt();
            // weaponKind is not stored; selectWeapon sets it again from the restored weapon.
            player.selectWeapon(player.weapon);
            return true;
        } catch (Exception err) {
            // A short or broken record ends up here and counts as no save, but any values read
            // before the error stay changed.
            err.printStackTrace();
            return false;
        }
    }
}

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the game in this JVM under MicroEmulator's Headless and drives its one Stage.
 * Call start() before touching Stage: its static initializer needs the emulator's device.
 */
public final class GameDriver {

    private static Stage stage;

    private GameDriver() {
    }

    /** Starts the MIDlet once per JVM and returns its Stage, waiting up to 10 s for it. */
    public static synchronized Stage start() {
        if (stage == null) {
            System.setProperty("java.awt.headless", "true");
            Thread t = new Thread(() -> Headless.main(new String[] {"--resizableDevice", "240", "320",
                "--rms", "memory", "--appclassloader", "system", "MyMIDlet"}));
            t.setDaemon(true);
            t.start();
            // Not Display.getDisplay(): called before the MIDlet's own first call, it may make a second Display.
            if (!waitFor(() -> current() instanceof Stage, 10000)) {
                throw new IllegalStateException("game did not start");
            }
            stage = (Stage) current();
        }
        return stage;
    }

    /** Skips the logos through Stage's own setState and waits for the main menu to take keys. */
    public static void toMenu() {
        call("setState", new Class<?>[] {int.class}, new Object[] {5});
        settle(5);
    }

    /** From the main menu, picks item of the start list (0 new game, 1 continue, 2 training). */
    public static void startItem(int item) {
        press('5');
        for (int i = 0; i < item; i++) {
            press('8');
        }
        press('5');
    }

    /**
     * A new game put on the given stage, played from its start through Stage's own reload
     * (changeStage 3, as the fail screen's retry does); returns once the player has entered.
     */
    public static Player playStage(int stage) {
        toMenu();
        Stage.resetGame();
        Stage.mission.start(stage / 3, stage);
        call("changeStage", new Class<?>[] {int.class}, new Object[] {3});
        settle(6);
        if (!waitFor(() -> !Stage.player.introWalking && !Stage.player.introSpecial, 15000)) {
            throw new AssertionError("the player did not enter");
        }
        return Stage.player;
    }

    /** Waits for the state with no fade running, as keys are not read during a fade. */
    public static void settle(int state) {
        // enterState sets the state before it starts the fade, so the check must hold twice
        BooleanSupplier settled = () -> getInt("state") == state && !getBool("fadingIn") && !getBool("fadingOut");
        if (!waitFor(() -> {
            if (!settled.getAsBoolean()) {
                return false;
            }
            sleep(200);
            return settled.getAsBoolean();
        }, 15000)) {
            throw new AssertionError("state " + state + " not reached, state is " + getInt("state"));
        }
    }

    public static void press(int keyCode) {
        hold(keyCode);
        sleep(250);
        release(keyCode);
        sleep(100);
    }

    public static void hold(int keyCode) {
        start().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        start().keyReleased(keyCode);
    }

    public static Object get(String name) {
        try {
            return field(name).get(stage);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(String name, Object value) {
        try {
            field(name).set(stage, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    public static boolean getBool(String name) {
        return (Boolean) get(name);
    }

    /** Calls a method of Stage, static or not, on the one Stage; rethrows what it throws. */
    public static Object call(String name, Class<?>[] types, Object[] args) {
        try {
            Method m = Stage.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(start(), args);
        } catch (InvocationTargetException e) {
            Throwable c = e.getCause();
            if (c instanceof Error) {
                throw (Error) c;
            }
            throw c instanceof RuntimeException ? (RuntimeException) c : new IllegalStateException(c);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean waitFor(BooleanSupplier cond, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(50);
        }
        return true;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The pixels of one frame as the game paints it, 240 x 320, row by row. */
    public static int[] frame() {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        start().paint(image.getGraphics());
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    /** Puts a player into Options' slot for the track that records the names of the calls made on it. */
    public static java.util.List<String> recordTrack(int track) {
        java.util.List<String> calls = new java.util.Vector<>();
        Object player = java.lang.reflect.Proxy.newProxyInstance(GameDriver.class.getClassLoader(),
                new Class<?>[] {javax.microedition.media.Player.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getReturnType() == long.class ? (Object) 0L : method.getReturnType() == int.class ? (Object) 0 : null;
                });
        try {
            Field players = Options.class.getDeclaredField("players");
            players.setAccessible(true);
            ((Object[]) players.get(Stage.options))[track] = player;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return calls;
    }

    private static Object current() {
        try {
            return MIDletBridge.getMIDletAccess(MyMIDlet.instance).getDisplayAccess().getCurrent();
        } catch (NullPointerException e) {
            return null;
        }
    }

    private static Field field(String name) {
        start();
        try {
            Field f = Stage.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(name, e);
        }
    }
}

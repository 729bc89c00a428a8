import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/**
 * Starts the game's MIDlet headless in MicroEmulator, as the phone would, and drives it. The
 * emulator loads the MIDlet through its own class loader (the one that finds the data packs), so
 * the game's classes are reached by reflection.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static ClassLoader loader;
    static Object canvas;

    /** Starts (or restarts) the MIDlet; record stores stay in memory for this JVM. */
    static void start() throws Exception {
        start("memory");
    }

    /** Starts (or restarts) the MIDlet with the emulator's record stores of the given kind ("memory", "file"). */
    static void start(String rms) throws Exception {
        start(rms, "");
    }

    /** As start(rms), with further descriptor lines ("Name: value\n") in the JAD. */
    static void start(String rms, String jadLines) throws Exception {
        stop();
        File jad = new File("target/test-GloftDEHO.jad");
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: GloftDEHO, , GloftDEHO\nMIDlet-Name: GloftDEHO\nMIDlet-Version: 1.0.0\n" + jadLines);
        w.close();
        Headless.main(new String[] {"--rms", rms, "--appclasspath", System.getProperty("phone.classes", "target/classes"),
                "--resizableDevice", "240", "320", "GloftDEHO", "--propertiesjad", jad.getPath()});
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        canvas = null;
        waitFor(10000, new Check() {
            public boolean ok() throws Exception {
                canvas = get("GloftDEHO", "gameCanvas");
                return canvas != null;
            }
        });
    }

    /**
     * Starts the MIDlet and waits for the sound question (48/103); one left running by an earlier
     * test is first closed as the phone's exit does.
     */
    static void startToSoundQuestion() throws Exception {
        startToSoundQuestion("");
    }

    /** As startToSoundQuestion(), with further descriptor lines in the JAD (see start). */
    static void startToSoundQuestion(String jadLines) throws Exception {
        for (int attempt = 0; ; attempt++) {
            if (loader != null) {
                Object app = get("GloftDEHO", "app");
                app.getClass().getMethod("destroyApp", boolean.class).invoke(app, Boolean.TRUE);
                Thread.sleep(3000);
            }
            start("memory", jadLines);
            // The emulator may still be tearing the old MIDlet down and stop the new one with it:
            // the phone is then started again.
            try {
                waitScreen(48, 103, 30000);
                return;
            } catch (AssertionError e) {
                if (attempt == 2) {
                    throw e;
                }
            }
        }
    }

    /** Ends a MIDlet started earlier in this JVM as the phone does (destroyApp), and waits for its loop to end. */
    static void stop() throws Exception {
        if (canvas == null || screen() < 0) {
            canvas = null;
            return;
        }
        Object app = get("GloftDEHO", "app");
        app.getClass().getMethod("destroyApp", boolean.class).invoke(app, Boolean.TRUE);
        waitFor(10000, new Check() {
            public boolean ok() throws Exception {
                return screen() < 0;
            }
        });
        canvas = null;
    }

    static Object get(String cls, String name) throws Exception {
        Field f = Class.forName(cls, true, loader).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String cls, String name, Object value) throws Exception {
        Field f = Class.forName(cls, true, loader).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** An int field (or a byte or short one) of GameCanvas. */
    static int intField(String name) throws Exception {
        return ((Number) get("GameCanvas", name)).intValue();
    }

    /** A boolean field of GameCanvas. */
    static boolean flag(String name) throws Exception {
        return ((Boolean) get("GameCanvas", name)).booleanValue();
    }

    static void set(String name, Object value) throws Exception {
        set("GameCanvas", name, value);
    }

    /** A field of GameCanvas.units[index]. */
    static Object unitField(int index, String name) throws Exception {
        Object u = ((Object[]) get("GameCanvas", "units"))[index];
        Field f = u.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(u);
    }

    static void setUnit(int index, String name, Object value) throws Exception {
        Object u = ((Object[]) get("GameCanvas", "units"))[index];
        Field f = u.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(u, value);
    }

    /** The colour (0xRRGGBB) of a pixel of the phone's screen as last drawn. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((MutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static int screen() throws Exception {
        return ((Integer) get("GameCanvas", "screenId")).intValue();
    }

    static int sub() throws Exception {
        return ((Integer) get("GameCanvas", "subState")).intValue();
    }

    /** Presses and releases a key with a few frames between, as a player does. */
    static void press(int code) throws Exception {
        key("keyPressed", code);
        Thread.sleep(150);
        key("keyReleased", code);
        Thread.sleep(150);
    }

    static void key(String method, int code) throws Exception {
        Method m = Class.forName("javax.microedition.lcdui.Canvas", true, loader).getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(canvas, code);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen " + screen() + "/" + sub());
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the game shows the given screen and sub-state. */
    static void waitScreen(final int screen, final int sub, long millis) throws Exception {
        waitFor(millis, new Check() {
            public boolean ok() throws Exception {
                return screen() == screen && (sub < 0 || sub() == sub);
            }
        });
    }
}

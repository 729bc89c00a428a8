import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/**
 * Job: the 120-byte RecordStore record (settings, ratings, unlocks and the match in progress) is
 * written and read back by a new start of the MIDlet. MicroEmulator's memory record stores belong
 * to one emulator start, so these starts use its file record stores in a private folder (the
 * emulator's home, Config.meHome), which a second start in the same folder finds again.
 */
public class SaveTest {

    /** Points the emulator's home (where file record stores live) at a new empty folder. */
    static void freshStore() throws Exception {
        File home = File.createTempFile("savetest", "");
        home.delete();
        home.mkdirs();
        Field f = Class.forName("org.microemu.app.Config").getDeclaredField("meHome");
        f.setAccessible(true);
        f.set(null, home);
    }

    /** Phone.start() with file record stores, so the store outlives the MIDlet. */
    static void start() throws Exception {
        Phone.start("file");
    }

    static Object call(String cls, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = Class.forName(cls, true, Phone.loader).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** Pause (LSK), its exit item (the last, UP from the first), yes: the MIDlet ends. */
    static void exitFromPause() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(49, 113, 3000);
        Phone.press(Phone.UP);
        assertEquals(3, PauseTest.cursor());
        Phone.press(Phone.FIRE);
        Phone.waitScreen(49, 168, 3000);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        waitEnded();
    }

    static void waitEnded() throws Exception {
        Phone.waitFor(5000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.screen() == -1;
            }
        });
    }

    /** LEFT/RIGHT move the yes/no cursor (0 yes, 1 no). */
    static void choose(int item) throws Exception {
        for (int i = 0; i < 3 && PauseTest.intOf("GameCanvas", "menuCursor") != item; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(item, PauseTest.intOf("GameCanvas", "menuCursor"));
    }

    @After
    public void end() throws Exception {
        if (Phone.loader != null && Phone.screen() != -1) {
            // The unload before a level load (6) sets the load's screen (7) after a stop that comes
            // during its frame, so the MIDlet is ended once the load is over.
            Phone.waitFor(60000, new Phone.Check() {
                public boolean ok() throws Exception {
                    return Phone.screen() != 6 && Phone.screen() != 7;
                }
            });
            call("GloftDEHO", "releaseAll", new Class<?>[0]);
            Object app = Phone.get("GloftDEHO", "app");
            app.getClass().getMethod("destroyApp", boolean.class).invoke(app, Boolean.TRUE);
            waitEnded();
        }
        Thread.sleep(500);
    }

    @Test
    public void progressAndTheMatchComeBackAfterARestart() throws Exception {
        freshStore();
        start();
        PauseTest.toMainMenu(true);
        // First start: no record, so the defaults (level 1 open, the first row unlocked, volume 1)
        // are written at once as a full record.
        byte[] levels = (byte[]) Phone.get("GameCanvas", "cellLevels");
        byte[] defaults = new byte[24];
        defaults[0] = 1;
        assertArrayEquals(defaults, levels);
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0}, (byte[]) Phone.get("GameCanvas", "lockFlags"));
        assertEquals(1, PauseTest.intOf("GameCanvas", "volume"));
        assertEquals("no match to resume", Boolean.FALSE, call("GameCanvas", "hasSavedMatch", new Class<?>[0]));

        toggleTips();
        // A rating (as setCellLevel gives at the end of a level) and a row unlock; the level load
        // writes the settings block.
        levels[5] = 3;
        ((byte[]) Phone.get("GameCanvas", "lockFlags"))[1] = 1;

        PauseTest.newGameToDicePrompt();
        int me = PauseTest.intOf("GameCanvas", "activeUnitIndex");
        int other = PauseTest.intOf("GameCanvas", "otherUnitIndex");
        Phone.setUnit(me, "money", Integer.valueOf(123));
        Phone.setUnit(other, "money", Integer.valueOf(45));
        int energy = ((Integer) Phone.unitField(me, "energy")).intValue();
        int level = PauseTest.intOf("LevelBuilder", "currentLevel");
        // The briefing asked the tips question once (option 0 = 2 means answered) and saved it.
        int[] answered = ((int[]) Phone.get("GameCanvas", "optionValues")).clone();
        assertEquals(2, answered[0]);

        // Leave the match in progress: pause, exit, yes.
        exitFromPause();
        call("GloftDEHO", "releaseAll", new Class<?>[0]);
        Thread.sleep(500);

        // Second start in the same store.
        start();
        PauseTest.toMainMenu(true);
        levels = (byte[]) Phone.get("GameCanvas", "cellLevels");
        assertEquals("the rating is back", 3, levels[5]);
        assertEquals("the unlock is back", 1, ((byte[]) Phone.get("GameCanvas", "lockFlags"))[1]);
        int[] options = (int[]) Phone.get("GameCanvas", "optionValues");
        assertEquals("the tips question stays answered", 2, options[0]);
        assertEquals("the tips option is back", answered[1], options[1]);
        // Play offers to resume the match (172); LEFT chooses resume.
        while (PauseTest.cursor() != 0) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE);
        Phone.waitScreen(48, 172, 3000);
        Thread.sleep(300);
        choose(0);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(8, -1, 60000);
        assertEquals(level, PauseTest.intOf("LevelBuilder", "currentLevel"));
        me = PauseTest.intOf("GameCanvas", "activeUnitIndex");
        other = PauseTest.intOf("GameCanvas", "otherUnitIndex");
        assertEquals("the player's gold", 123, ((Integer) Phone.unitField(me, "money")).intValue());
        assertEquals("the opponent's gold", 45, ((Integer) Phone.unitField(other, "money")).intValue());
        assertEquals(energy, ((Integer) Phone.unitField(me, "energy")).intValue());
    }

    /** Main menu options (48/112): the tips option flips; back to the menu. Returns its value. */
    static int toggleTips() throws Exception {
        while (PauseTest.cursor() != 4) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitScreen(48, 112, 5000);
        int[] options = (int[]) Phone.get("GameCanvas", "optionValues");
        int tips = options[1];
        for (int i = 0; i < 3 && PauseTest.intOf("GameCanvas", "cursorRow") != 1; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.RIGHT);
        assertEquals((tips + 1) % 2, options[1]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(48, 106, 5000);
        return options[1];
    }

    @Test
    public void exitFromTheMenuLeavesNoMatchAndDecliningDeletesIt() throws Exception {
        freshStore();
        start();
        PauseTest.toMainMenu(false);
        // An option changed just before the exit is saved by it.
        int tips = toggleTips();
        // Exit from the main menu (165, yes): nothing to resume afterwards.
        while (PauseTest.cursor() != 6) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitScreen(48, 165, 5000);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        waitEnded();
        Thread.sleep(500);

        start();
        PauseTest.toMainMenu(false);
        assertEquals("the option is back", tips, ((int[]) Phone.get("GameCanvas", "optionValues"))[1]);
        assertEquals("no bogus resume offer", Boolean.FALSE, call("GameCanvas", "hasSavedMatch", new Class<?>[0]));
        PauseTest.newGameToDicePrompt();
        exitFromPause();
        Thread.sleep(500);

        // Declining the offer (172, "no") deletes the saved match and starts level 0.
        start();
        PauseTest.toMainMenu(false);
        assertEquals(Boolean.TRUE, call("GameCanvas", "hasSavedMatch", new Class<?>[0]));
        Phone.press(Phone.FIRE);
        Phone.waitScreen(48, 172, 3000);
        Thread.sleep(300);
        choose(1);
        Phone.press(Phone.FIRE);
        Phone.waitFor(10000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.screen() != 48;
            }
        });
        assertEquals("the saved match is deleted", Boolean.FALSE, call("GameCanvas", "hasSavedMatch", new Class<?>[0]));
        assertTrue(Phone.screen() == 6 || Phone.screen() == 7 || Phone.screen() == 33);
    }
}

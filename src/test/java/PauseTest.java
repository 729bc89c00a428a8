import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Job: pause and resume (49/113 from the left soft key or an interruption), the pause options and
 * the sound flag's effect on the players.
 */
public class PauseTest {

    static int intOf(String cls, String name) throws Exception {
        return ((Number) Phone.get(cls, name)).intValue();
    }

    static int cursor() throws Exception {
        return Phone.intField("cursorGroup");
    }

    /** Boots, answers the sound question (LEFT is "yes") and waits for the main menu. */
    static void toMainMenu(boolean sound) throws Exception {
        Phone.waitScreen(48, 103, 30000);
        if (sound != (cursor() == 0)) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.FIRE);
        Phone.waitScreen(48, 104, 5000);
        assertEquals("the sound answer sets the sound flag", sound, Phone.flag("soundEnabled"));
        Phone.press(Phone.FIRE);
        Phone.waitScreen(48, 106, 10000);
    }

    /** From the main menu, starts the first level and confirms through the briefing to the dice prompt (8/6). */
    static void newGameToDicePrompt() throws Exception {
        while (cursor() != 0) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE);
        toDicePrompt();
    }

    /** Presses 5 through the level load, briefing, cut-scene and goal card until the dice prompt. */
    static void toDicePrompt() throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (!(Phone.screen() == 8 && Phone.sub() == 6)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no dice prompt; screen " + Phone.screen() + "/" + Phone.sub());
            }
            int s = Phone.screen();
            if (s == 33 || s == 35 || s == 47 || (s == 8 && Phone.sub() != 6)) {
                Phone.press(Phone.FIRE);
            }
            Thread.sleep(200);
        }
        // The prompt waits for the roll.
        Thread.sleep(500);
        Phone.waitScreen(8, 6, 100);
    }

    /** Ends the MIDlet as the host would (sound players closed first), so the next start runs alone. */
    @After
    public void end() throws Exception {
        java.lang.reflect.Method release = Class.forName("GloftDEHO", true, Phone.loader).getDeclaredMethod("releaseAll");
        release.setAccessible(true);
        release.invoke(null);
        Object app = Phone.get("GloftDEHO", "app");
        app.getClass().getMethod("destroyApp", boolean.class).invoke(app, Boolean.TRUE);
        // The game loop ends on its own (screen -1) before the next start.
        Phone.waitFor(5000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.screen() == -1;
            }
        });
        Thread.sleep(500);
    }

    static void invoke(String method) throws Exception {
        Phone.canvas.getClass().getMethod(method).invoke(Phone.canvas);
    }

    @Test
    public void pauseDuringPlayResumesTheSameScreenAndMovesTheTimers() throws Exception {
        Phone.start();
        toMainMenu(true);
        newGameToDicePrompt();
        boolean bonus = Phone.flag("stateInitialized");
        int pipeStart = Phone.intField("unlockedLevel");
        int minigameStart = Phone.intField("quizStepStartTime");

        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(49, 113, 3000);
        int[] store = (int[]) Phone.get("GameCanvas", "pauseArgs");
        assertEquals("the pause keeps the screen", 8, store[0]);
        assertEquals("the pause keeps the sub-state", 6, store[1]);
        // The effect slots are not the pause store.
        int[] effects = (int[]) Phone.get("GameCanvas", "sparkSlots");
        assertTrue(effects == null || effects != store);

        // UP and DOWN wrap around the four items.
        Phone.press(Phone.UP);
        assertEquals(3, cursor());
        Phone.press(Phone.DOWN);
        assertEquals(0, cursor());
        Thread.sleep(1500);
        int pauseStart = Phone.intField("pauseStartTime");
        Phone.press(Phone.FIRE);
        Phone.waitScreen(8, 6, 3000);
        assertEquals("stateInitialized comes back", bonus, Phone.flag("stateInitialized"));
        // Resume stamps the clock and moves the start times on by the pause length.
        int resumedAt = Phone.intField("pauseTime");
        int pauseLength = resumedAt - pauseStart;
        assertTrue("pause length " + pauseLength, pauseLength >= 1000);
        assertEquals(pipeStart + pauseLength, Phone.intField("unlockedLevel"));
        assertEquals(minigameStart + pauseLength, Phone.intField("quizStepStartTime"));

        // Pause options (167): sound off stops the player, item 2 goes back into the game.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(49, 113, 3000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(49, 167, 3000);
        assertTrue(Phone.flag("soundEnabled"));
        Phone.press(Phone.LEFT);
        assertEquals("options turn the sound off", false, Phone.flag("soundEnabled"));
        assertEquals("the player is stopped", -1, intOf("GloftDEHO", "playingSoundIndex"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(8, 6, 3000);
        // With the sound off, nothing starts playing in the game.
        Thread.sleep(1000);
        assertEquals(-1, intOf("GloftDEHO", "playingSoundIndex"));

        quitToMainMenu();
        assertEquals("the level is unloaded", null, Phone.get("GameCanvas", "units"));
    }

    /** Pause, main menu, "yes" (168): the level unloads and the front end reloads at 106. */
    static void quitToMainMenu() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(49, 113, 3000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(49, 168, 3000);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(48, 106, 20000);
    }

    @Test
    public void interruptionPausesAndSoundFollowsTheFlag() throws Exception {
        Phone.start();
        // Sound off: the menu sound is not played.
        toMainMenu(false);
        assertEquals(-1, intOf("GloftDEHO", "playingSoundIndex"));
        // Main menu options (112): sound on plays sound 0 at once.
        while (cursor() != 4) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitScreen(48, 112, 5000);
        // The row is shared with other screens' counters, so go up to the sound row first.
        for (int i = 0; i < 3 && Phone.intField("cursorRow") != 0; i++) {
            Phone.press(Phone.UP);
        }
        assertEquals("sound row", 0, Phone.intField("cursorRow"));
        Phone.press(Phone.LEFT);
        assertTrue(Phone.flag("soundEnabled"));
        assertEquals("sound on plays", 0, intOf("GloftDEHO", "playingSoundIndex"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(48, 106, 5000);

        newGameToDicePrompt();
        // The host hides the canvas (a call comes in), then shows it again.
        invoke("hideNotify");
        assertTrue("hidden", Phone.flag("isPaused"));
        invoke("showNotify");
        Phone.waitScreen(49, 113, 3000);
        assertEquals(false, Phone.flag("isPaused"));
        int[] store = (int[]) Phone.get("GameCanvas", "pauseArgs");
        assertEquals(8, store[0]);
        assertEquals(6, store[1]);
        // A second interruption while paused stays on the pause menu.
        invoke("hideNotify");
        invoke("showNotify");
        Thread.sleep(500);
        Phone.waitScreen(49, 113, 100);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(8, 6, 3000);
    }

    @Test
    public void pauseInTheBriefingAndTheCutsceneResumesThere() throws Exception {
        Phone.start();
        toMainMenu(false);
        Phone.press(Phone.FIRE);
        // The briefing's first question (33/39) is answered, then the briefing pages (33/40..) show.
        long end = System.currentTimeMillis() + 60000;
        while (!(Phone.screen() == 33 && Phone.sub() >= 40)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no briefing; screen " + Phone.screen() + "/" + Phone.sub());
            }
            if (Phone.screen() == 33 && Phone.sub() == 39) {
                Phone.press(Phone.FIRE);
            }
            Thread.sleep(200);
        }
        Thread.sleep(300);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(49, 113, 3000);
        int[] store = (int[]) Phone.get("GameCanvas", "pauseArgs");
        assertEquals(33, store[0]);
        int sub = store[1];
        assertTrue("a briefing sub-state: " + sub, sub >= 40);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(33, sub, 3000);

        // The cut-scene: resuming restarts it at step 91.
        end = System.currentTimeMillis() + 30000;
        while (Phone.screen() != 35) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no cut-scene; screen " + Phone.screen() + "/" + Phone.sub());
            }
            Phone.press(Phone.FIRE);
            Thread.sleep(200);
        }
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(49, 113, 3000);
        assertEquals(35, ((int[]) Phone.get("GameCanvas", "pauseArgs"))[0]);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(35, -1, 3000);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Job: the minigames between levels (issue 13): pipe puzzle (screens 9-14), runner (21-23) and
 * balance meter (58-60). Each test starts a game from the menu, waits for the loaded level (screen
 * 33), then ends the level as won the way the results screen does before its routing step 34/146:
 * its prompt queued, stateInitialized cleared, the unload counter unloadStep at 0, the outcome
 * shakeDuration 0 (won), and LevelBuilder.currentLevel on a level whose entry in
 * LevelBuilder.minigameUnlocks unlocks the minigame
 * (0x83: level 3, runner; 0xC7: level 7, pipe; 0x49: level 9, balance). Step 146 itself unloads
 * the level (unloadStage(true)), plays the unlock animation, sets unlockedMinigameState to 21, 9 or 58 and goes
 * there on 5. Each minigame is played to a win or a loss, or quit with the right soft key, and must
 * unload through 5 back to the menu (48).
 */
public class InterLevelMinigamesTest {

    /** The screens the game passes through, sampled by a background thread (cleared per test). */
    static final java.util.List<Integer> trail = new java.util.ArrayList<Integer>();
    static Thread sampler;

    static void startSampler() {
        synchronized (trail) {
            trail.clear();
        }
        if (sampler != null) {
            return;
        }
        sampler = new Thread() {
            public void run() {
                int last = -2;
                while (true) {
                    try {
                        int now = Phone.screen();
                        if (now != last) {
                            synchronized (trail) {
                                trail.add(Integer.valueOf(now));
                            }
                            last = now;
                        }
                        Thread.sleep(2);
                    } catch (Exception e) {
                        last = -2;
                    }
                }
            }
        };
        sampler.setDaemon(true);
        sampler.start();
    }

    /**
     * True when the trail shows the screens in this order (others may come between). Screen 5
     * (the unload after a minigame) runs within one frame and is often not sampled, so the tests
     * look for the minigame's own unload screen followed by the menu (48), which only 5 opens here.
     */
    static boolean passed(int... screens) {
        synchronized (trail) {
            int k = 0;
            for (int n = 0; n < trail.size() && k < screens.length; n++) {
                if (trail.get(n).intValue() == screens[k]) {
                    k++;
                }
            }
            return k == screens.length;
        }
    }

    static String trailText() {
        synchronized (trail) {
            return trail.toString();
        }
    }

    static Field field(String cls, String name) throws Exception {
        Field f = Class.forName(cls, true, Phone.loader).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void set(String cls, String name, int value) throws Exception {
        Field f = field(cls, name);
        if (f.getType() == byte.class) {
            f.setByte(null, (byte) value);
        } else {
            f.setInt(null, value);
        }
    }

    /** Presses a key and waits out the 300 ms input lock the pipe puzzle sets after each action. */
    static void tap(int code) throws Exception {
        Phone.key("keyPressed", code);
        Thread.sleep(120);
        Phone.key("keyReleased", code);
        Thread.sleep(400);
    }

    static void hold(int code, long millis) throws Exception {
        Phone.key("keyPressed", code);
        Thread.sleep(millis);
        Phone.key("keyReleased", code);
        Thread.sleep(100);
    }

    /** Presses 5 until the game leaves the given screen. */
    static void fireUntilLeaving(int screen, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (Phone.screen() == screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("still on screen " + Phone.screen() + "/" + Phone.sub());
            }
            Phone.press(Phone.FIRE);
            Thread.sleep(200);
        }
    }

    /**
     * Starts the MIDlet; one left running by an earlier test is first closed as the phone's exit
     * does (as LevelLoadTest does), then goes through the front end to the main menu.
     */
    static void toMainMenu() throws Exception {
        if (Phone.loader != null) {
            Object app = Phone.get("GloftDEHO", "app");
            app.getClass().getMethod("destroyApp", boolean.class).invoke(app, Boolean.TRUE);
            Thread.sleep(1500);
        }
        // The emulator may still be tearing the old MIDlet down and stop the new one with it
        // (screen -1): the phone is then started again.
        for (int attempt = 0; attempt < 3; attempt++) {
            Phone.start();
            Thread.sleep(2000);
            if (Phone.screen() != -1) {
                break;
            }
        }
        Phone.waitScreen(48, 103, 30000);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(48, 104, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(48, 106, 10000);
    }

    /** New game from the menu, level loaded, level end routed to the minigame of the given level. */
    static void enterMinigame(int level, int screen) throws Exception {
        toMainMenu();
        playToMinigame(level, screen);
    }

    /** From the main menu (48/106): a new game, its level loaded and ended as the given level, on to its minigame. */
    static void playToMinigame(int level, int screen) throws Exception {
        Phone.press(Phone.FIRE);
        // The level opens on its briefing (33), which goes on to the board (8) by itself or on 5;
        // the level end is set once the board waits for the human's roll (8/1 or 8/6).
        Phone.waitFor(60000, new Phone.Check() {
            public boolean ok() throws Exception {
                if (Phone.screen() == 8 && (Phone.sub() == 1 || Phone.sub() == 6)) {
                    return true;
                }
                if (Phone.screen() == 33 || Phone.screen() == 35 || Phone.screen() == 47) {
                    Phone.press(Phone.FIRE);
                }
                return false;
            }
        });
        set("LevelBuilder", "currentLevel", level - 1);
        // The results screen 34/84 leaves its prompt in the soft-key queue (resetCursor(true),
        // selectItem(0, 15)).
        Class<?> gc = Class.forName("GameCanvas", true, Phone.loader);
        java.lang.reflect.Method reset = gc.getDeclaredMethod("resetCursor", boolean.class);
        java.lang.reflect.Method select = gc.getDeclaredMethod("selectItem", int.class, int.class);
        reset.setAccessible(true);
        select.setAccessible(true);
        reset.invoke(null, Boolean.TRUE);
        select.invoke(null, 0, 15);
        set("GameCanvas", "shakeDuration", 0);
        field("GameCanvas", "stateInitialized").setBoolean(null, false);
        set("GameCanvas", "unloadStep", 0);
        set("GameCanvas", "subState", 146);
        set("GameCanvas", "screenId", 34);
        startSampler();
        // The unload runs one step a frame (0..7, then -1); -2 is the unlock animation.
        Phone.waitFor(20000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.intField("unloadStep") == -2;
            }
        });
        assertEquals("the level end picks the minigame", screen, Phone.intField("unlockedMinigameState"));
        fireUntilLeaving(34, 20000);
        assertEquals(screen, Phone.screen());
    }

    /** After the minigame's own unload: 5 unloads again and the menu loads (48/102, then 169). */
    static void waitForMenu() throws Exception {
        Phone.waitScreen(48, 169, 30000);
        assertEquals("won level: the menu opens on the level-complete screen", 0, Phone.intField("shakeDuration"));
    }

    // ---- pipe puzzle

    static byte rotate(int bits) {
        int r = bits << 1;
        return (byte) (r & 0xf | r >> 4 & 0xf);
    }

    static final int[] DX = new int[16], DY = new int[16];
    static {
        DY[1] = 1; // down
        DX[2] = -1; // left
        DY[4] = -1; // up
        DX[8] = 1; // right
    }

    static int opposite(int side) {
        return rotate(rotate(side));
    }

    static int[] bestTiles;
    static int bestCost;

    /**
     * Depth-first search for the rotations that connect the board the way state 10 tests it
     * (walkPath(6, 3, 1, 0, 0, 4)): water enters the bottom-right cell from below and must leave
     * the top-left cell upward. Keeps the set of target tiles with the fewest key presses.
     */
    static void search(byte[] tiles, int[] target, boolean[] used, int x, int y, int entry, int cost, int[] nodes) {
        if (cost >= bestCost || ++nodes[0] > 200000) {
            return;
        }
        int cell = y * 7 + x;
        if (used[cell]) {
            return;
        }
        used[cell] = true;
        int t = tiles[cell];
        for (int k = 0; k < 4; k++) {
            if ((t & entry) != 0) {
                int exit = t & ~entry;
                int nx = x + DX[exit], ny = y + DY[exit];
                target[cell] = t;
                if (x == 0 && y == 0 && exit == 4) {
                    bestCost = cost + k;
                    bestTiles = (int[]) target.clone();
                } else if (nx >= 0 && nx < 7 && ny >= 0 && ny < 4) {
                    search(tiles, target, used, nx, ny, opposite(exit), cost + k + 1, nodes);
                }
                target[cell] = -1;
            }
            t = rotate(t);
        }
        used[cell] = false;
    }

    static void moveCursor(int row, int col) throws Exception {
        for (int n = 0; n < 40 && (Phone.intField("loadStep") != row || Phone.intField("cursorIndex") != col); n++) {
            if (Phone.screen() != 10) {
                return;
            }
            if (Phone.intField("cursorIndex") < col) {
                tap(Phone.RIGHT);
            } else if (Phone.intField("cursorIndex") > col) {
                tap(Phone.LEFT);
            } else if (Phone.intField("loadStep") < row) {
                tap(Phone.DOWN);
            } else {
                tap(Phone.UP);
            }
        }
    }

    @Test
    public void pipePuzzleSolvedReturnsToTheMenu() throws Exception {
        enterMinigame(7, 9);
        // Intro box, then 5 starts the 50 s round with the cursor on the bottom-right cell.
        fireUntilLeaving(9, 20000);
        assertEquals(10, Phone.screen());
        // The round's time shows as a green bar below the board, after the timer strip is drawn.
        Phone.waitFor(3000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.pixel(100, 243) == 0x29ff00;
            }
        });
        assertEquals(3, Phone.intField("loadStep"));
        assertEquals(6, Phone.intField("cursorIndex"));
        byte[] tiles = (byte[]) Phone.get("GameCanvas", "pipeTiles");
        int[] target = new int[28];
        java.util.Arrays.fill(target, -1);
        bestCost = Integer.MAX_VALUE;
        search(tiles.clone(), target, new boolean[28], 6, 3, 1, 0, new int[1]);
        assertTrue("the generated board has a connection", bestTiles != null);
        // Rotate the cells of the connection (5 turns the piece under the cursor a quarter turn).
        for (int y = 3; y >= 0 && Phone.screen() == 10; y--) {
            for (int n = 0; n < 7 && Phone.screen() == 10; n++) {
                int x = (y % 2 == 1) ? 6 - n : n;
                int cell = y * 7 + x;
                if (bestTiles[cell] == -1 || tiles[cell] == bestTiles[cell]) {
                    continue;
                }
                moveCursor(y, x);
                for (int k = 0; k < 6 && Phone.screen() == 10 && tiles[cell] != bestTiles[cell]; k++) {
                    tap(Phone.FIRE);
                    tiles = (byte[]) Phone.get("GameCanvas", "pipeTiles");
                }
            }
        }
        // A connection ends the round as won (12), the walker animation plays (13), then the result (11).
        Phone.waitScreen(11, -1, 30000);
        assertTrue("the puzzle counts as solved", Phone.flag("pipeRoundWon"));
        fireUntilLeaving(11, 10000);
        waitForMenu();
        assertTrue("pipe round, result, unload (14), then the menu: " + trailText(), passed(9, 10, 12, 13, 11, 14, 48));
    }

    @Test
    public void pipePuzzlePausesWithTheLeftSoftKeyAndQuitsWithTheRight() throws Exception {
        enterMinigame(7, 9);
        fireUntilLeaving(9, 20000);
        assertEquals(10, Phone.screen());
        // The pause hook runs after a round's frame has run to its end.
        tap(Phone.LEFT_SOFT);
        Phone.waitScreen(49, 113, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(10, -1, 3000);
        // 25 s into the round (the pause not counted) the first hurry message, text 143, opens.
        Phone.waitFor(40000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.flag("bonusPending") && Phone.intField("savedState") == 143;
            }
        });
        tap(Phone.RIGHT_SOFT);
        waitForMenu();
        assertTrue("right soft key: unload (14), then the menu: " + trailText(), passed(9, 10, 14, 48));
        // The next pipe round shows its hurry messages again: with its start moved 25 s back,
        // text 143 opens.
        nextMinigame(7, 9);
        fireUntilLeaving(9, 20000);
        set("GameCanvas", "unlockedLevel", Phone.intField("unlockedLevel") - 25000);
        Phone.waitFor(10000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.flag("bonusPending") && Phone.intField("savedState") == 143;
            }
        });
    }

    // ---- runner (10 frames a second)

    @Test
    public void runnerLostReturnsToTheMenu() throws Exception {
        enterMinigame(3, 21);
        fireUntilLeaving(21, 20000);
        assertEquals(22, Phone.screen());
        assertEquals("the runner runs at 10 frames a second", 10, Phone.intField("frameLimit"));
        assertEquals(3, Phone.intField("livesLeft"));
        // Standing still: obstacles take the three lives (or the 30 s run out): phase 2, lost.
        Phone.waitFor(45000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.intField("phase2") != 0;
            }
        });
        assertEquals("lost", 2, Phone.intField("phase2"));
        fireUntilLeaving(22, 30000);
        waitForMenu();
        assertTrue("runner result, its unload, then the menu: " + trailText(), passed(21, 22, 23, 48));
    }

    @Test
    public void runnerQuitsWithTheRightSoftKey() throws Exception {
        enterMinigame(3, 21);
        fireUntilLeaving(21, 20000);
        assertEquals(22, Phone.screen());
        hold(Phone.RIGHT, 1000);
        assertTrue("RIGHT held runs forward", Phone.intField("levelCountEx") > 48 || Phone.intField("livesLeft") < 3);
        Phone.press(Phone.RIGHT_SOFT);
        waitForMenu();
        assertTrue("right soft key: the unload of state 14, then the menu: " + trailText(), passed(21, 22, 14, 48));
        assertEquals("the menu runs at the normal frame time", -1, Phone.intField("frameLimit"));
    }

    @Test
    public void runnerQuitFromThePauseMenuThenRunnerAgain() throws Exception {
        enterMinigame(3, 21);
        fireUntilLeaving(21, 20000);
        assertEquals(22, Phone.screen());
        PauseTest.quitToMainMenu();
        assertEquals("the menu runs at the normal frame time", -1, Phone.intField("frameLimit"));
        // The next runner loads its sprites again, so its frames reach the right soft key.
        playToMinigame(3, 21);
        fireUntilLeaving(21, 20000);
        assertEquals(22, Phone.screen());
        Phone.press(Phone.RIGHT_SOFT);
        waitForMenu();
    }

    /**
     * From the level-complete screen (48/169) that a minigame returns to: 5 opens level select
     * (48/109), 5 there loads a level, which is ended and routed like the first one.
     */
    static void nextMinigame(int level, int screen) throws Exception {
        Thread.sleep(1500);
        // 169 takes 5 once its rating display has set retryFlag; the tally that rates the level
        // was skipped here, so the flag is set as that display does.
        field("GameCanvas", "retryFlag").setBoolean(null, true);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(48, 109, 5000);
        playToMinigame(level, screen);
    }

    @Test
    public void runnerBalanceAndRunnerAgainInOneSession() throws Exception {
        enterMinigame(3, 21);
        fireUntilLeaving(21, 20000);
        assertEquals(22, Phone.screen());
        Phone.press(Phone.RIGHT_SOFT);
        waitForMenu();
        // The balance game loads its scene again and starts its intro (step 147).
        nextMinigame(9, 58);
        fireUntilLeaving(58, 20000);
        assertEquals(59, Phone.screen());
        assertEquals(147, Phone.sub());
        Phone.press(Phone.RIGHT_SOFT);
        waitForMenu();
        // A second runner loads its sprites again, so its frames reach the right soft key.
        nextMinigame(3, 21);
        fireUntilLeaving(21, 20000);
        assertEquals(22, Phone.screen());
        Phone.press(Phone.RIGHT_SOFT);
        waitForMenu();
    }

    // ---- balance meter (scene 24 of the level data)

    @Test
    public void balanceMeterLostReturnsToTheMenu() throws Exception {
        enterMinigame(9, 58);
        // Intro box, then 5: the scene is built, three hints show and the meter starts (59/150).
        fireUntilLeaving(58, 20000);
        assertEquals(59, Phone.screen());
        Phone.waitFor(20000, new Phone.Check() {
            public boolean ok() throws Exception {
                // balanceState[6] 2: the intro waits for 5 on message 220.
                if (Phone.sub() == 147 && ((int[]) Phone.get("GameCanvas", "balanceState"))[6] == 2) {
                    Phone.press(Phone.FIRE);
                }
                return Phone.sub() != 147;
            }
        });
        // Left alone, the meter drifts out of the safe range; a second outside loses (149).
        Phone.waitScreen(59, 149, 30000);
        fireUntilLeaving(59, 10000);
        waitForMenu();
        assertTrue("balance result, its unload (60), then the menu: " + trailText(), passed(58, 59, 60, 48));
    }

    @Test
    public void balanceMeterQuitsWithTheRightSoftKey() throws Exception {
        enterMinigame(9, 58);
        fireUntilLeaving(58, 20000);
        assertEquals(59, Phone.screen());
        Phone.press(Phone.RIGHT_SOFT);
        waitForMenu();
        assertTrue("right soft key: unload (14), then the menu: " + trailText(), passed(58, 59, 14, 48));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Job: play the board game on screen 8 of the placeholder level 0: a human turn, a CPU turn, the
 * shop (45) and the level end (34).
 *
 * The placeholder route starts at cell (4, 4) and runs along +x; the coin slot (kind 0) is at
 * (6, 4), one die step (two cells) away, and the goal slot (kind 5) at (8, 4).
 */
public class BoardPlayTest {

    static int loop() throws Exception {
        return Phone.sub();
    }

    static Object unitField(int index, String name) throws Exception {
        Object u = ((Object[]) Phone.get("GameCanvas", "units"))[index];
        Field f = u.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(u);
    }

    static void setUnit(int index, String name, Object value) throws Exception {
        Object u = ((Object[]) Phone.get("GameCanvas", "units"))[index];
        Field f = u.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(u, value);
    }

    static int money(int index) throws Exception {
        return ((Integer) unitField(index, "money")).intValue();
    }

    static int cellX(int index) throws Exception {
        return ((int[]) unitField(index, "pos"))[0] >> 6;
    }

    static void set(String name, Object value) throws Exception {
        Field f = Class.forName("GameCanvas", true, Phone.loader).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static int intField(String name) throws Exception {
        return ((Integer) Phone.get("GameCanvas", name)).intValue();
    }

    static boolean flag(String name) throws Exception {
        return ((Boolean) Phone.get("GameCanvas", name)).booleanValue();
    }

    /** From boot to the dice prompt of the first (human) turn, screen 8 sub-state 6, as a player does. */
    static void toDicePrompt() throws Exception {
        // A MIDlet left running by an earlier test is closed first, as the phone closes it, so its
        // game thread is gone before the new one starts (the classes, and so their statics, are
        // shared).
        if (Phone.loader != null) {
            Object app = Phone.get("GloftDEHO", "app");
            if (app != null) {
                app.getClass().getMethod("destroyApp", boolean.class).invoke(app, Boolean.TRUE);
                Thread.sleep(500);
            }
        }
        FrontEndTest.toMainMenu();
        Phone.press(Phone.FIRE);
        // New game (48/172 "resume saved match?" answers with its default, which deletes the
        // save), the level briefing, the cut-scene, the goal card and the play transition.
        Phone.waitFor(60000, new Phone.Check() {
            public boolean ok() throws Exception {
                int s = Phone.screen();
                if (s == 8 && loop() == 6) {
                    return true;
                }
                if (s == 33 || s == 35 || s == 47 || s == 8 || s == 48) {
                    Phone.press(Phone.FIRE);
                }
                return false;
            }
        });
        assertEquals("player 1 is the human", 1, intField("playerIndex"));
    }

    /** Ends the current turn's stand-ins for the lost banner and cheer updater (see the human turn). */
    static void standInForBanner() throws Exception {
        if (loop() == 53 && flag("bannerActive")) {
            set("rollRequested", Boolean.FALSE);
        }
        if (loop() == 14 && flag("turnSwitched")) {
            set("bannerDone", Boolean.TRUE);
        }
    }

    /**
     * One boot plays a human turn, the CPU turn that follows, the shop and the level end (separate
     * boots in one JVM share the game's statics, and a later boot could stall in the briefing).
     */
    @Test
    public void boardPlay() throws Exception {
        toDicePrompt();

        // ---- A human turn: roll, walk, land, next player.
        // The play code's own debug key '9' picks the die face, so the walk ends on the coin slot.
        set("debugMode", Boolean.TRUE);
        Phone.press('9');
        assertEquals(1, intField("debugDiceValue"));
        Phone.press(Phone.FIRE);
        // 8: the roll shows, then 10/9: the walk of 2 half-steps (two cells) along the route.
        Phone.waitScreen(8, 9, 5000);
        assertTrue("walking", ((Boolean) unitField(1, "moving")).booleanValue());
        Phone.waitScreen(8, 55, 10000);
        assertEquals("landed two cells on", 6, cellX(1));
        assertEquals("on the coin slot", 0, intField("tileKind"));
        // 55: the coin tip (tips are on) is dismissed with 5, the coins are credited and the turn
        // ends through 53.
        Phone.waitFor(10000, new Phone.Check() {
            public boolean ok() throws Exception {
                if (loop() == 55) {
                    Phone.press(Phone.FIRE);
                }
                return loop() == 53;
            }
        });
        Phone.waitFor(5000, new Phone.Check() {
            public boolean ok() throws Exception {
                return money(1) == 5;
            }
        });
        // Two pieces that end a turn are lost (decisions.tsv, boardplay): the per-frame caller of
        // GC.3 fillRow, which ends the cheer animation that startPath began (bonusPending), and
        // the turn banner (gsl3 stubs showTurnBanner/drawTurnBanner), which clears rollRequested
        // and sets bannerDone. The test does what they would do.
        set("bonusPending", Boolean.FALSE);
        Phone.waitFor(10000, new Phone.Check() {
            public boolean ok() throws Exception {
                standInForBanner();
                return intField("playerIndex") == 2 && loop() == 1;
            }
        });
        assertTrue("the next player is a CPU", ((boolean[]) Phone.get("GameCanvas", "unitFlags"))[1]);

        // ---- The CPU turn runs by itself: planMove, the roll (6), the walk (10/9), the landing.
        // The debug face 1 (state 14 reset it) keeps the CPU off the goal slot, whose CPU bonus
        // dialogue (33/88) does not come back yet.
        Phone.press('9');
        final int startX = ((int[]) unitField(2, "pos"))[0];
        Phone.waitScreen(8, 9, 10000);
        assertEquals("the CPU rolled", 2, intField("resultDelay"));
        Phone.waitFor(15000, new Phone.Check() {
            public boolean ok() throws Exception {
                standInForBanner();
                return loop() == 14 && flag("turnSwitched");
            }
        });
        assertTrue("the CPU walked", ((int[]) unitField(2, "pos"))[0] > startX);
        assertEquals("the CPU got the coins", 5, money(2));

        // ---- The shop, entered as landing on a kind-8 slot does (GSL.3 state 9), for player 1.
        set("playerIndex", Integer.valueOf(1));
        setUnit(1, "money", Integer.valueOf(100));
        set("bonusFlag", Boolean.FALSE);
        set("menuSelection", Integer.valueOf(-1));
        set("value111", Integer.valueOf(-1));
        set("loopCount", Integer.valueOf(156));
        set("screenId", Integer.valueOf(45));
        Thread.sleep(500);
        assertEquals(0, intField("menuCursor"));
        Phone.press(Phone.FIRE);
        // Entry 0 costs 10 (affordableCost) and goes on to the coin reward of state 55.
        Phone.waitScreen(8, 55, 5000);
        assertEquals(90, money(1));
        // Its tip is dismissed with 5 and the turn ends through 53.
        Phone.waitFor(10000, new Phone.Check() {
            public boolean ok() throws Exception {
                if (loop() == 55) {
                    Phone.press(Phone.FIRE);
                }
                return loop() == 53;
            }
        });
        // Too little money: the purchase is refused and the menu stays.
        setUnit(1, "money", Integer.valueOf(5));
        set("bonusFlag", Boolean.FALSE);
        set("value111", Integer.valueOf(-1));
        set("loopCount", Integer.valueOf(156));
        set("screenId", Integer.valueOf(45));
        Thread.sleep(500);
        Phone.press(Phone.FIRE);
        Thread.sleep(500);
        assertEquals("refused: the menu stays", 45, Phone.screen());
        assertEquals(156, loop());
        assertTrue("the refusal message is up", flag("waiting"));
        assertEquals("nothing spent", 5, money(1));
        // RSK cancels: 157 closes the menu and returns to the end of the turn.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(8, 53, 5000);

        // ---- The level end: the play code's debug key '*' ends the level (34 at 80) as reaching
        // the goal does; 85 tallies and saves the rating, 86 the score, 146 routes to 5 and 48/169.
        assertEquals("level 0 starts unrated", 1, ((byte[]) Phone.get("GameCanvas", "cellLevels"))[0]);
        Phone.press('*');
        Phone.waitScreen(34, -1, 5000);
        final boolean[] tally = {false};
        Phone.waitFor(30000, new Phone.Check() {
            public boolean ok() throws Exception {
                int s = Phone.screen();
                if (s == 34 && loop() == 85) {
                    tally[0] = true;
                }
                if (s == 34) {
                    Phone.press(Phone.FIRE);
                }
                return s == 48 && loop() == 169;
            }
        });
        assertTrue("the results tally was shown", tally[0]);
        assertEquals("won", 0, intField("shakeDuration"));
        Phone.waitFor(5000, new Phone.Check() {
            public boolean ok() throws Exception {
                return ((byte[]) Phone.get("GameCanvas", "cellLevels"))[0] == 2;
            }
        });
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Job: new game, continue and level select (48/109), the start-over question (48/165) and the
 * hidden level list (50), driven from the main menu as a player does.
 */
public class LevelSelectTest {

    /** Boots to the main menu (48/106), answering the sound question. */
    static void toMainMenu() throws Exception {
        Phone.startToSoundQuestion();
        Phone.press(Phone.FIRE);
        Phone.waitScreen(48, 104, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(48, 106, 10000);
    }

    /**
     * Rates a level as the results tally (34/85) does when a level is won: setCellLevel raises the
     * rating (a score below 75 gives 2) and saves it.
     */
    static void rateLevel(int level, int score) throws Exception {
        Method m = Class.forName("GameCanvas", true, Phone.loader).getDeclaredMethod("setCellLevel", int.class, int.class, boolean.class);
        m.setAccessible(true);
        m.invoke(null, level, score, true);
    }

    static int cellLevel(int level) throws Exception {
        return ((byte[]) Phone.get("GameCanvas", "cellLevels"))[level - 1];
    }

    static int menuCursor() throws Exception {
        return ((Byte) Phone.get("GameCanvas", "cursorGroup")).intValue();
    }

    /** Waits (up to 3 s) until a GameCanvas int or byte field holds the value a key press leads to. */
    static void waitField(final String name, final int value) throws Exception {
        Phone.waitFor(3000, new Phone.Check() {
            public boolean ok() throws Exception {
                return ((Number) Phone.get("GameCanvas", name)).intValue() == value;
            }
        });
    }

    static int activeLevel() throws Exception {
        return ((Integer) Phone.get("LevelBuilder", "currentLevel")).intValue();
    }

    /** Waits for the level load (6/7) to end in the level's first screen, the briefing (33). */
    static void waitLevelStart(int level) throws Exception {
        Phone.waitFor(30000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.screen() == 33 || Phone.screen() == 8;
            }
        });
        assertEquals("the level loaded", level - 1, activeLevel());
    }

    @Test
    public void levelSelectPicksAnUnlockedLevelAndRefusesALockedOne() throws Exception {
        toMainMenu();
        rateLevel(1, 50);
        assertEquals(2, cellLevel(1));
        // With level 1 rated, item 1 (continue) shows; with no saved match it opens level select.
        Phone.press(Phone.DOWN);
        waitField("cursorGroup", 1);
        Phone.press(Phone.FIRE);
        Thread.sleep(300);
        if (Phone.sub() == 172) {
            // An earlier test left a match in progress: "resume?" is answered no, which deletes
            // it and goes on to level select.
            while (((Integer) Phone.get("GameCanvas", "menuCursor")).intValue() != 1) {
                Phone.press(Phone.RIGHT);
            }
            Phone.press(Phone.FIRE);
        }
        Phone.waitScreen(48, 109, 5000);
        // Entering level select unlocked level 2 (its prerequisite, level 1, is rated 2 or more)
        // and put the cursor on it: group 1, cell 0.
        assertEquals("level 2 unlocked", 1, cellLevel(2));
        assertEquals(1, menuCursor());
        assertEquals(0, ((Integer) Phone.get("GameCanvas", "cursorCell")).intValue());
        // The next cell of that row is level 6, still locked: 5 does nothing.
        Phone.press(Phone.RIGHT);
        waitField("cursorCell", 1);
        assertEquals(0, cellLevel(6));
        Phone.press(Phone.FIRE);
        Thread.sleep(500);
        assertEquals("a locked level is not started", 48, Phone.screen());
        assertEquals(109, Phone.sub());
        // UP scrolls to group 0 (level 1 on cell 0), DOWN back to group 1; LEFT returns to level 2.
        Phone.press(Phone.UP);
        Phone.waitFor(3000, new Phone.Check() {
            public boolean ok() throws Exception {
                return menuCursor() == 0 && !((Boolean) Phone.get("GameCanvas", "scrolling")).booleanValue();
            }
        });
        Phone.press(Phone.DOWN);
        Phone.waitFor(3000, new Phone.Check() {
            public boolean ok() throws Exception {
                return menuCursor() == 1 && !((Boolean) Phone.get("GameCanvas", "scrolling")).booleanValue();
            }
        });
        Phone.press(Phone.LEFT);
        waitField("cursorCell", 0);
        Phone.press(Phone.FIRE);
        waitLevelStart(2);
    }

    @Test
    public void startOverResetsProgressAndStartsLevelOne() throws Exception {
        toMainMenu();
        rateLevel(1, 95);
        assertEquals(4, cellLevel(1));
        // With progress, play asks "start over?" first; the answer "no" returns to the menu.
        assertEquals(0, menuCursor());
        Phone.press(Phone.FIRE);
        Phone.waitScreen(48, 165, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(48, 106, 5000);
        assertEquals("no keeps the progress", 4, cellLevel(1));
        // Asked again, LEFT chooses "yes": progress is reset and level 1 loads.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(48, 165, 5000);
        Phone.press(Phone.LEFT);
        waitField("menuCursor", 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor(5000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.screen() != 48;
            }
        });
        assertEquals("start over resets the ratings", 1, cellLevel(1));
        waitLevelStart(1);
    }

    @Test
    public void hiddenKeySequenceOpensTheLevelList() throws Exception {
        toMainMenu();
        int[] keys = {Phone.UP, 48, 48, Phone.RIGHT, Phone.DOWN, 48, Phone.LEFT};
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
        }
        Phone.waitScreen(50, -1, 3000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        waitField("selectedLevel", 2);
        Phone.press(Phone.FIRE);
        waitLevelStart(3);
        assertTrue(Phone.screen() == 33 || Phone.screen() == 8);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Job: a level load (6/7) that ends in the briefing (33), the briefing's keys through the
 * cut-scene (35) and goal card (47) to play (8), the `0` skip, and a pause during loading.
 */
public class LevelLoadTest {

    /** Boots to the main menu and starts level 1 with "play" (no progress: no question first). */
    static void startLevelOne() throws Exception {
        LevelSelectTest.toMainMenu();
        Phone.press(Phone.FIRE);
        Phone.waitFor(5000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.screen() == 6 || Phone.screen() == 7;
            }
        });
    }

    static int loadingStep() throws Exception {
        return ((Integer) Phone.get("GameCanvas", "loadingStep")).intValue();
    }

    static int[] options() throws Exception {
        return (int[]) Phone.get("GameCanvas", "optionValues");
    }

    /** Waits for the end of the load: the briefing's first phase (33/39). */
    static void waitBriefing() throws Exception {
        Phone.waitScreen(33, 39, 30000);
        // Load step 9 sets screen 33 first; the load ends when loadingStep is back at 0.
        Phone.waitFor(30000, new Phone.Check() {
            public boolean ok() throws Exception {
                return loadingStep() == 0;
            }
        });
    }

    static int menuCursor() throws Exception {
        return ((Integer) Phone.get("GameCanvas", "menuCursor")).intValue();
    }

    static void waitMenuCursor(final int value) throws Exception {
        Phone.waitFor(3000, new Phone.Check() {
            public boolean ok() throws Exception {
                return menuCursor() == value;
            }
        });
    }

    /** Answers the one-time tips question of 33/39 with "yes" (cursor 0). */
    static void answerTipsQuestion() throws Exception {
        Phone.waitFor(5000, new Phone.Check() {
            public boolean ok() throws Exception {
                return options()[0] == 1;
            }
        });
        assertEquals("the question starts on yes", 0, menuCursor());
        Phone.press(Phone.DOWN);
        waitMenuCursor(1);
        Phone.press(Phone.UP);
        waitMenuCursor(0);
        Phone.press(Phone.FIRE);
        Phone.waitFor(3000, new Phone.Check() {
            public boolean ok() throws Exception {
                return options()[0] == 2;
            }
        });
        assertEquals("yes turns tips on", 1, options()[1]);
        Phone.waitScreen(33, 40, 5000);
    }

    @Test
    public void levelLoadEndsInTheBriefingAndItsKeysLeadToPlay() throws Exception {
        startLevelOne();
        waitBriefing();
        answerTipsQuestion();
        // 5 pages through the title and intro (40), the dialogue records (41-46), which start a
        // cut-scene (35), the goal card (47) and the camera re-centring (39), then play (8).
        List<Integer> seen = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 60000;
        while (Phone.screen() != 8 && System.currentTimeMillis() < end) {
            if (seen.isEmpty() || seen.get(seen.size() - 1).intValue() != Phone.screen()) {
                seen.add(Integer.valueOf(Phone.screen()));
            }
            Phone.press(Phone.FIRE);
            Thread.sleep(300);
        }
        assertEquals("screens seen " + seen, 8, Phone.screen());
        assertTrue("a cut-scene played: " + seen, seen.contains(Integer.valueOf(35)));
        assertTrue("the goal card showed: " + seen, seen.contains(Integer.valueOf(47)));
    }

    @Test
    public void zeroSkipsTheBriefingToPlay() throws Exception {
        startLevelOne();
        waitBriefing();
        answerTipsQuestion();
        Phone.press(48);
        Phone.waitScreen(8, 1, 5000);
    }

    @Test
    public void aPauseDuringLoadingRestartsTheLoad() throws Exception {
        startLevelOne();
        Phone.waitFor(10000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.screen() == 7 && loadingStep() >= 4;
            }
        });
        Method hide = Class.forName("javax.microedition.lcdui.Canvas", true, Phone.loader).getDeclaredMethod("hideNotify");
        Method show = Class.forName("javax.microedition.lcdui.Canvas", true, Phone.loader).getDeclaredMethod("showNotify");
        hide.setAccessible(true);
        show.setAccessible(true);
        hide.invoke(Phone.canvas);
        Thread.sleep(200);
        show.invoke(Phone.canvas);
        // The load goes back to 6 and runs its steps again from 0.
        Phone.waitFor(3000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.screen() == 7 && loadingStep() <= 2 || Phone.screen() == 6;
            }
        });
        waitBriefing();
    }
}

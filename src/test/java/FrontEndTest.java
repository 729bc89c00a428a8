import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job: start the game and use the front end (splash, sound question, title, main menu, help, options, about, exit). */
public class FrontEndTest {

    /** Boots to the main menu as a player does and returns with the cursor on item 0. */
    static void toMainMenu() throws Exception {
        toMainMenu("");
    }

    /** As toMainMenu(), with further lines in the descriptor. */
    static void toMainMenu(String jadLines) throws Exception {
        Phone.startToSoundQuestion(jadLines);
        Phone.press(Phone.RIGHT);
        int choice = ((Byte) Phone.get("GameCanvas", "cursorGroup")).intValue();
        Phone.press(Phone.FIRE);
        Phone.waitScreen(48, 104, 5000);
        assertEquals("the sound answer sets the sound flag", choice == 0, Phone.get("GameCanvas", "soundEnabled"));
        Phone.press(Phone.FIRE);
        Phone.waitScreen(48, 106, 10000);
    }

    static int cursor() throws Exception {
        return ((Byte) Phone.get("GameCanvas", "cursorGroup")).intValue();
    }

    @Test
    public void startGoesToTheMainMenuAndItsScreens() throws Exception {
        toMainMenu();
        // Without progress and without the extra screen, DOWN skips items 1 and 2.
        Phone.press(Phone.DOWN);
        assertEquals(3, cursor());
        Phone.press(Phone.FIRE);
        Phone.waitScreen(48, 110, 5000);
        int page = ((Integer) Phone.get("GameCanvas", "cursorRow")).intValue();
        Phone.press(Phone.RIGHT);
        assertEquals("help turns the page", page + 1, ((Integer) Phone.get("GameCanvas", "cursorRow")).intValue());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(48, 106, 5000);

        while (cursor() != 4) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitScreen(48, 112, 5000);
        // The row is shared with the help page number, so go up to the sound row first.
        Phone.press(Phone.UP);
        boolean sound = ((Boolean) Phone.get("GameCanvas", "soundEnabled")).booleanValue();
        Phone.press(Phone.LEFT);
        assertEquals("options toggles sound", !sound, Phone.get("GameCanvas", "soundEnabled"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(48, 106, 5000);

        while (cursor() != 5) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitScreen(48, 111, 5000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(48, 106, 5000);
    }

    @Test
    public void extraScreenReturnsToAWorkingMainMenu() throws Exception {
        // MIDlet-Info-URL in the descriptor shows item 2, the extra screen.
        toMainMenu("MIDlet-Info-URL: http://example.invalid/\n");
        Phone.press(Phone.DOWN);
        assertEquals(2, cursor());
        // The right soft key leaves it; 5 hands the URL to platformRequest and leaves it too.
        for (int key : new int[] {Phone.RIGHT_SOFT, Phone.FIRE}) {
            while (cursor() != 2) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            Phone.waitScreen(48, 158, 5000);
            Phone.press(key);
            Phone.waitScreen(48, 106, 10000);
        }
        // The menu's items work afterwards: help opens.
        while (cursor() != 3) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitScreen(48, 110, 5000);
    }

    @Test
    public void exitConfirmedEndsTheMidlet() throws Exception {
        toMainMenu();
        while (cursor() != 6) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitScreen(48, 165, 5000);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        // destroyApp stops the canvas loop (screen -1) and the MIDlet ends.
        Phone.waitFor(5000, new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.screen() == -1;
            }
        });
    }
}

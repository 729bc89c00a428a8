import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {


    static Tile[] units;

    static int cursorIndex;
    static boolean overlayVisible = false;
    static int menuIndex = 0;

    static byte[] keyStates;
    static byte[] keyHeld;

    /**
     * Maps a key code to a slot 0..14 of keyStates and keyHeld; 0 means unmapped. Digits 2, 4, 5,
     * 6 and 8 share the direction and fire slots.
     */
    final int keyIndex( int keyCode ) {
        if( keyCode == -6 ) {
            return 14;
        }
        if( keyCode == -7 ) {
            return 13;
        }
        // getGameAction may throw for codes it does not know; the exception is swallowed so the
        // digit table below still runs.
        try {
            switch( getGameAction( keyCode ) ) {
                case UP:
                    return 1;
                case DOWN:
                    return 2;
                case RIGHT:
                    return 4;
                case LEFT:
                    return 3;
                case FIRE:
                    return 5;
            }
        }
        catch( Exception e ) {
        }
        // Negative codes match by magnitude, and 1, 6, 5, 2 equal the Canvas UP, DOWN, RIGHT and
        // LEFT constants.
        switch( Math.abs( keyCode ) ) {
            case 42: // '*'
                return 11;

            case 48: // '0'
                return 6;

            case 49: // '1'
                return 7;

            case 50: // '2'
                return 1;

            case 51: // '3'
                return 8;

            case 52: // '4'
                return 3;

            case 53: // '5'
                return 5;

            case 54: // '6'
                return 4;

            case 55: // '7'
                return 9;

            case 56: // '8'
                return 2;

            case 57: // '9'
                return 10;

            case 35: // '#'
                return 12;

            case 1: // '\001'
                return 1;

            case 6: // '\006'
                return 2;

            case 5: // '\005'
                return 4;

            case 2: // '\002'
                return 3;

        }
        return 0;
    }

    /**
     * Snapshots keyHeld into keyStates, then ages each count: a positive count grows by one per
     * call and stops at 126, within byte range, and a negative count is cleared on the next call.
     * Both arrays need at least 15 entries.
     */
    final void advanceState() {
        int i;
        for( i = 0; i < 15; i++ ) {
            keyStates[i] = keyHeld[i];
            if( keyHeld[i] == 0 ) {
                continue;
            }
            if( keyHeld[i] < 0 ) {
                keyHeld[i] = 0;
                continue;
            }
            if( keyHeld[i] < 126 ) {
                keyHeld[i]++;
                if( i >= 13 ) {
                    // soft keys: negated so the count is cleared on the next pass
                    keyHeld[i] *= -1;
                }
            }
        }
    }

    static final void clearState() {
        for( int i = 0; i < 15; i++ ) {
            keyStates[i] = 0;
            keyHeld[i] = 0;
        }
    }
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static int gameState;
    static int[] entryOffsets;
    static byte[][] tileData;
    static int screenId;
    static int subState;
    static boolean soundEnabled;
    static Unit[] units;
    static AnimatedSprite[] effectSprites;
    static boolean vibrationEnabled;
    static int lastKey = -1;
    static int currentSceneId = -1;
    static int frameCount = 0;
    static int menuIndex;
    static boolean repaintPending;
    static int score;
    static FontSprite[] menuFonts;
    static FontSprite[] titleFonts;
    static FontSprite[] hudFonts;
    static FontSprite[] smallFonts;
    static FontSprite[] largeFonts;
    static FontSprite[] dialogFonts;
    static AnimatedSprite[] backgroundSprites;
    static AnimatedSprite[] buttonSprites;
    static FontSprite[] labelSprites;
    static boolean dirty;
    static int selectedUnit;
    static int levelNumber;
    static boolean keyLocked;
    static boolean inputEnabled;
    static int panelX;
    static int panelY;
    static boolean gameOver;
    static int difficulty;
    static boolean musicEnabled;
    static boolean resourcesLoaded;
    static boolean levelComplete;
    static boolean hintVisible;
    static int hintTimer;
    static short[] scoreTable;
    static boolean tutorialDone;
    static int cursorRow;
    static int cursorColumn;
    static boolean confirmPending;
    static int menuOffset;
    static boolean exitRequested;
    static int scrollX;
    static int scrollY;
    static int targetX;
    static int targetY;
    static int timerStart;
    static int timerLength;
    static boolean initialized = false;
    static boolean actionQueued;
    static int selectedOption;
    static int scriptPosition;
    static int timeLeft;
    static int unlockedLevel;
    static int[] bubbles;
    static int bestScore;
    static boolean messageShown;
    static boolean messageActive;
    static int messageId;
    static boolean bonus;
    static boolean hoverActive;
    static int hoverOffset;
    static Graphics graphics;
    static long clockMillis;
    /**
     * Value at x = i4 on the line through (i, i1) and (i2, i3); e.g. (0, 10) and (10, 30) at 5
     * give 20. Equal x coordinates return 0 instead of dividing by zero, and the division
     * truncates toward zero.
     */
    static final int interpolate(int i, int i1, int i2, int i3, int i4) {
        if (i == i2) {
            return 0;
        } else {
            return ((i1 - i3) * i4 + (i * i3 - i2 * i1)) / (i - i2);
        }
    }

    static final void drawFooter() throws Exception {
        drawSprite(graphics, 13, 0, 120, 280, buttonSprites, true);
        if (actionQueued && blinkDue(500)) {
            labelSprites[0].drawString(graphics, GloftDEHO.getText(149), 120 + 6, 280 + 6, 20, 0, true);
            labelSprites[0].drawString(graphics, GloftDEHO.getText(149), 120 + 5, 280 + 5, 20, 1, true);
        }
    }

    /**
     * Places the view so the selected unit and its target offset fit between 40-pixel margins,
     * centred in 240 by 280, with a further 20 taken off vertically.
     */
    static final void centerView(int i, boolean z) {
        int[] origin = {0, 0};
        Camera.toScreen(units[selectedUnit].position[0], units[selectedUnit].position[1], origin);
        origin[0] += Camera.offsetX;
        origin[1] += Camera.offsetY + 20;
        int[] size1 = {0, 0};
        int[] size2 = {0, 0};
        int[] target;
        if (!z) {
            target = units[selectedUnit].targetOffset(2 * i, false);
        } else {
            // With z set, the target is the midpoint of the two part offsets.
            target = units[selectedUnit].partTargetOffset(2 * i, false, 0);
            int[] target2 = units[selectedUnit].partTargetOffset(2 * i, false, 1);
            target[0] = (target[0] + target2[0]) / 2;
            target[1] = (target[1] + target2[1]) / 2;
        }

        if (target[0] >= 0) {
            int half;
            // Spare width is split on both sides; e.g. a target 100 to the right gives half = 30,
            // so the unit lands at x 70 and the target at 170. When the span is too wide, the unit
            // is pinned 40 pixels from the left edge.
            if ((half = (240 - target[0] - 80) / 2) >= 0) {
                panelX = origin[0] - half - 40;
            } else {
                panelX = origin[0] - 40;
            }
        } else {
            int half;
            // With the target to the left, the target takes the left margin and the unit ends up
            // on the right; if the span is too wide, the unit sits 40 pixels from the right edge.
            if ((half = (240 + target[0] - 80) / 2) >= 0) {
                panelX = origin[0] + target[0] - half - 40;
            } else {
                panelX = origin[0] + 40 - 240;
            }
        }

        if (target[1] >= 0) {
            int half;
            if ((half = (280 - target[1] - 80) / 2) >= 0) {
                panelY = origin[1] - half - 40 - 20;
            } else {
                panelY = origin[1] - 40 - 20;
            }
        } else {
            int half;
            if ((half = (280 + target[1] - 80) / 2) >= 0) {
                panelY = origin[1] + target[1] - half - 40 - 20;
            } else {
                panelY = origin[1] + 40 - 280 - 20;
            }
        }

        // lastKey and currentSceneId receive a copy of the computed panel position.
        lastKey = panelX;
        currentSceneId = panelY;
        dirty = false;
        Camera.centered = true;
    }

    static int gridSize;
    static int activeDamage;
    static int killGoal;
    static int bitLimit;
    static int endCell;

    /**
     * Resource "/1" holds level blocks, each opened by 254 followed by 0. Block i (0-based) starts
     * with a length byte, and that length minus 2 is the number of byte pairs read into
     * levelScript. The scan goes on to the 255 end marker even after the block is read.
     */
    static final void loadLevel(int i) throws Exception {
        gridSize = 0;
        GloftDEHO.openResource("/1");
        scriptPosition = 0;
        int i1 = 0;
        int i2 = 0;
        boolean flag = false;
        GloftDEHO.seekResource(0);
        while (i2 != 255) {
            i2 = readByte();
            if (flag && i2 == 0) {
                if (i1 == i) {
                    int d1 = readByte();
                    d1 -= 2;
                    levelScript = null;
                    if (levelScript != null) {
                        levelScript = null;
                    }
                    levelScript = new byte[d1][2];
                    for (int i3 = 0; i3 < d1; i3++) {
                        levelScript[i3][0] = (byte) (readByte() & 0xff);
                        levelScript[i3][1] = (byte) (readByte() & 0xff);
                    }
                }
                i1++;
            }
            flag = i2 == 254;
        }
        GloftDEHO.closeResource();
        // seekRecord must come first, because advanceRecord moves one row past the tag before
        // reading.
        seekRecord(0, 9);
        advanceRecord();
        activeDamage = listStart;
        killGoal = activeDamage;
        // E.g. a value of 5 gives activeDamage and killGoal 5 and bitLimit 4.
        bitLimit = activeDamage - 1;
        seekRecord(0, 16);
        advanceRecord();
        endCell = listStart;
    }

    static byte[] path;
    static byte[][] levelScript;
    static boolean[] visited;
    static int listStart;
    static int levelCountEx;
    static int recordArg;

    // Scans the script byte by byte; a value of 254 marks the byte after it as a record tag.
    static final boolean seekRecord(int i, int i1) {
        int i2 = 0;
        int i3 = 0;
        int row = 0;
        boolean flag = false;
        int recordIndex1 = 0;
        // The i-th (0-based) match wins, and recordIndex is set to the row holding the tag. Rows
        // are read as one stream, column 0 then column 1. A 255 must end the script or the scan
        // runs past the array. With no match the result is false and recordIndex is left
        // unchanged.
        while (i3 != 255) {
            i3 = levelScript[row][recordIndex1] & 0xff;
            if (flag && i3 == i1) {
                if (i2 == i) {
                    recordIndex = row;
                    return true;
                }
                i2++;
            }
            flag = i3 == 254;
            if (recordIndex1 == 0) {
                recordIndex1 = 1;
            } else {
                row++;
                recordIndex1 = 0;
            }
        }
        return false;
    }

    static int recordIndex;

    /**
     * Steps one row on. The second byte goes to listStart, and the first byte is decoded by range:
     * 100 or more sets recordArg (105 gives 5) and leaves levelCountEx alone; 99 is kept as 99; 20
     * to 98 lose 20 (25 gives 5); below 20 gain 19 (3 gives 22). Returns true when the following
     * row starts with 254, which needs that row to exist.
     */
    static final boolean advanceRecord() {
        recordIndex++;
        listStart = levelScript[recordIndex][1] & 0xff;
        recordArg = -1;
        if ((levelScript[recordIndex][0] & 0xff) >= 100) {
            recordArg = (levelScript[recordIndex][0] & 0xff) - 100;
        } else if ((levelScript[recordIndex][0] & 0xff) == 99) {
            levelCountEx = levelScript[recordIndex][0] & 0xff;
        } else if ((levelScript[recordIndex][0] & 0xff) >= 20) {
            levelCountEx = (levelScript[recordIndex][0] & 0xff) - 20;
        } else {
            levelCountEx = 19 + (levelScript[recordIndex][0] & 0xff);
        }
        return (levelScript[recordIndex + 1][0] & 0xff) == 254;
    }

    static int boardCols;
    static boolean playing;
    static boolean paused22;

    final static void enterPlayState() throws Exception {
        playing = true;
        paused22 = false;
        messageActive = false;
        hoverActive = true;
        drawPanel(false, false);
        drawGrid(0, false);
        drawCells(false);
        drawBoard(0);
        // The full-screen clip is restored after the board draws and before updateSelection. In
        // mode 1 the next tile is previewed in the cell above the second column.
        graphics.setClip(0, 0, 240, 320);
        updateSelection();
        drawTimerBar(0);
        if (boardCols == 1) {
            drawCell(-1, 1, false);
            drawTileIcon(-1, 1, currentBits);
        }
        GameStateLoader.setGameState(12);
    }

    static int currentBits;

    /**
     * Two distinct bits out of four, so the result is always 3, 5, 6, 9, 10 or 12, the six values
     * tileRotation maps to a frame.
     */
    static final byte randomPipeBits() {
        int a1 = GloftDEHO.random(0, 4);
        int a2 = GloftDEHO.random(0, 4);
        if (a1 == a2) {
            a2 = (a2 + 1) % 4;
        }
        return (byte) (1 << a1 | 1 << a2);
    }

    static byte[] tiles;

    final static void generateBoard() {
        if (tiles != null) {
            tiles = null;
        }
        tiles = new byte[28];
        if (visited != null) {
            visited = null;
        }
        visited = new boolean[28];
        if (path != null) {
            path = null;
        }
        path = new byte[21];
        if (boardCols == 0) {
            // Fills all 28 cells (4 rows of 7, index row * 7 + column) with random tiles before
            // the route overwrites its own cells.
            for (int i = 0; i < 4; i++) {
                for (int i1 = 0; i1 < 7; i1++) {
                    tiles[i * 7 + i1] = randomPipeBits();
                }

            }

            int exitX = 6, exitY = 3;
            walkIndex = 0;
            int endX = 0, endY = 0;
            // path[0] = 1 means the route enters the top-left cell moving down, so that cell opens
            // upward. The trailing 1 makes the bottom-right cell open downward.
            path[walkIndex++] = 1;
            setTileWalk(endX, endY, walkIndex, exitX, exitY);
            path[walkIndex++] = 1;
            int x = endX;
            int y = endY;
            for (int i = 1; i < walkIndex; i++) {
                // Opening on the side entered from (the previous move turned half round) plus the
                // side left through. E.g. a previous move right (8) and a next move down (1) give
                // 2 | 1 = 3. A route never doubles back, so the two bits always differ.
                int i4 = rotateBits(path[i - 1], 2) | path[i];
                tiles[(y) * 7 + x] = (byte) i4;
                if (path[i] == 2) {
                    x--;
                } else if (path[i] == 8) {
                    x++;
                } else if (path[i] == 4) {
                    y--;
                } else if (path[i] == 1) {
                    y++;
                }

            }

            // Clears the route marks left by setTileWalk; random rotations then hide the route,
            // and rotating keeps every tile at two openings.
            clearVisited();
            scrambleTiles();
        } else if (boardCols == 1) {
            pickTileType();
        }

    }

    static int walkIndex;

    /**
     * Randomized depth-first search from column i, row i1 to column i2, row i3. On success,
     * path[depth] holds the direction taken out of each cell and walkIndex the depth reached at
     * the target. The depth limit of 20 keeps the route inside path's 21 bytes. The route's cells
     * stay marked in visited, while failed branches are unmarked again, so every route within the
     * limit is tried.
     */
    static final boolean setTileWalk(int i, int i1, int depth, int i2, int i3) {
        if (depth >= 20) {
            return false;
        }
        if (i < 0 || i >= 7 || i1 < 0 || i1 >= 4) {
            return false;
        }
        if (visited[i1 * 7 + i]) {
            return false;
        }
        if (i == i2 && i1 == i3) {
            walkIndex = depth;
            return true;
        }
        // A random first direction; the rotation at the end of the loop then tries the other three
        // in turn.
        byte b2 = (byte) (1 << GloftDEHO.random(0, 4));
        visited[i1 * 7 + i] = true;
        for (int i4 = 0; i4 < 4; i4++) {
            switch (b2) {
                case 1: // '\001'
                    if (setTileWalk(i, i1 + 1, depth + 1, i2, i3)) {
                        path[depth] = b2;
                        return true;
                    }
                    break;
                case 2: // '\002'
                    if (setTileWalk(i - 1, i1, depth + 1, i2, i3)) {
                        path[depth] = b2;
                        return true;
                    }
                    break;
                case 4: // '\004'
                    if (setTileWalk(i, i1 - 1, depth + 1, i2, i3)) {
                        path[depth] = b2;
                        return true;
                    }
                    break;
                case 8: // '\b'
                    if (setTileWalk(i + 1, i1, depth + 1, i2, i3)) {
                        path[depth] = b2;
                        return true;
                    }
                    break;
            }
            b2 = rotateBits(b2, 1);
        }

        visited[i1 * 7 + i] = false;
        return false;
    }

    /**
     * Each two-opening tile maps to a sprite frame, four frames apart; any other value gives -1
     * and drawTileIcon draws nothing.
     */
    static final int tileRotation(int i) {
        int i1 = -1;
        if (i == 5) {
            i1 = 0;
        } else if (i == 10) {
            i1 = 4;
        } else if (i == 3) {
            i1 = 8;
        } else if (i == 9) {
            i1 = 12;
        } else if (i == 12) {
            i1 = 16;
        } else if (i == 6) {
            i1 = 20;
        }
        return i1;
    }

    /**
     * Arguments are column then row, the reverse of drawCell.
     */
    static final void setTile(int i, int i1) {
        tiles[i1 * 7 + i] = (byte) currentBits;
    }

    static final void pickTileType() {
        currentBits = randomPipeBits();
    }

    static final void drawPanel(boolean z, boolean z1) throws Exception {
        if (z) {
            graphics.setClip(0, 59, 240, 59);
        } else {
            graphics.setClip(0, 0, 240, 320);
        }
        fillRectColor(0, 0, 240, 59, 11131647);
        fillRectColor(0, 59, 240, 261, 15850714);
        drawLineColor(0, 59, 240, 59, 7693410);
        drawLineColor(0, 59 + 59, 240, 59 + 59, 16710392);
        if (messageActive && z1) {
            graphics.setClip(0, 59, 240, 64);
        }

        drawSprite(graphics, 4, 0, 32, 60, buttonSprites, true);
        if (screenId == 11 && bonus) {
            graphics.setClip(240 / 2, 59, 240 / 2, 64);
            drawSprite(graphics, 4, 0, 32, 60, buttonSprites, true);
        }
        if (messageActive && z1) {
            drawMessage();
        }
        if (!z) {
            labelSprites[0].drawString(graphics, GloftDEHO.getText(100), 120, 31, 3, 0, true);
            drawLineColor(0, 60 + 63, 240, 60 + 63, 8418933);
            drawLineColor(0, 60 + 170, 240, 60 + 170, 8418933);
            fillRectColor(0, 60 + 64, 240, 106, 13033946);
            fillRectColor(34, 60 + 67, 172, 100, 15850714);
            fillRectColor(35, 60 + 68, 170, 98, 0);
            fillRectColor(0, 170 + 61, 184, 2, 12951232);
            if (unlockedLevel > -1) {
                labelSprites[0].drawString(graphics, GloftDEHO.getText(142), 35, 60 + 179, 20, 0, true);
            }
            drawTopBar(false, 18);
        }
    }

    final static void drawGrid(int i, boolean z) {
        if (!z) {
            graphics.setColor(16112053);
        } else {
            graphics.setColor(13978633);
        }
        graphics.fillRect(36, 60 + 69, 168, 96);
        for (int i2 = 0; i2 < 4; i2++) {
            drawLineColor(37, 59 + 69 + (i2 + 1) * 24, 203, 59 + 69 + (i2 + 1) * 24, 16102297);
        }

        for (int i2 = 0; i2 < 6; i2++) {
            drawLineColor(35 + (i2 + 1) * 24, 60 + 70, 35 + (i2 + 1) * 24, 60 + 70 + 94, 15787728);
        }

    }

    /**
     * Cells sit 24 pixels apart from (36, 129), by row i and column i1. A visited cell is drawn
     * inset as a 22-pixel highlight.
     */
    final static void drawCell(int i, int i1, boolean z) {
        int i3 = 36 + i1 * 24;
        int i4 = 60 + 69 + i * 24;
        if (z) {
            graphics.setColor(6998697);
            graphics.fillRect(i3, i4 + 1, 22, 22);
            graphics.setColor(4887612);
            graphics.drawRect(i3, i4 + 1, 22, 22);
            graphics.setColor(12910438);
            graphics.drawRect(i3 + 1, i4, 22, 22);
        } else {
            graphics.setColor(16112053);
            graphics.fillRect(i3, i4, 24, 24);
            graphics.setColor(16102297);
            graphics.drawLine(i3, i4 + 24 - 1, i3 + 24, i4 + 24 - 1);
            graphics.setColor(15787728);
            graphics.drawLine(i3 + 24 - 1, i4, i3 + 24 - 1, i4 + 24);
        }
    }

    final static void drawCells(boolean z) {
        for (int i = 0; i < 4; i++) {
            for (int i1 = 0; i1 < 7; i1++) {
                if (visited[i * 7 + i1]) {
                    drawCell(i, i1, true);
                } else if (z) {
                    drawCell(i, i1, false);
                }
            }

        }

    }

    final static void drawTileSprite(int i, int i1) {
        int i2 = 0;
        drawSprite(graphics, 0, 28, 36 + i1 * 24, 69 + 60 + i * 24, buttonSprites, true);
    }

    final static void drawBoard(int i) {
        int i1 = 0;
        for (int i2 = 0; i2 < 4; i2++) {
            for (int i3 = 0; i3 < 7; i3++) {
                drawTileIcon(i2, i3, tiles[i1]);
                i1++;
            }

        }

    }

    /**
     * The bar is i * 29 / 50000 pixels of a 29-pixel slot and is full at 50000; e.g. 25000 fills
     * 14 pixels, from y 240 to 254. From 12500 on, the bar and its sprite shift sideways by a
     * random pixel offset.
     */
    final static void drawTimerBar(int i) {
        graphics.setColor(12951232);
        graphics.fillRect(240 - 56, 225, 16, 29);
        int i1;
        if (i < 12500) {
            i1 = 0;
        } else {
            i1 = GloftDEHO.random(0, 3) - 1;
        }
        drawSprite(graphics, 47, 24, 32, 50, buttonSprites, true);
        drawSprite(graphics, 46, 27, i1 + 32, 50, buttonSprites, true);
        graphics.setClip(240 - 56, 225, 16, 29);
        graphics.setColor(6336728);
        graphics.fillRect(240 - 56 + i1 + 5, 254 - i * 29 / 50000, 6, 29);
        graphics.setColor(11591928);
        graphics.fillRect(240 - 56 + i1 + 5 + 1, 254 - i * 29 / 50000, 6 - 2, 29);
        drawSprite(graphics, 1, 29, 240 - 56 + i1 + 5, 254 - i * 29 / 50000, buttonSprites, true);

    }

    // Rotates the four direction bits of a tile by the given number of quarter turns.
    final static byte rotateBits(int i, int i1) {
        // E.g. 8 turned one step becomes 16, which wraps to 1; 3 turned two steps gives 12.
        int i3;
        return (byte) ((i3 = i << i1 % 4) & 0xf | i3 >> 4 & 0xf);
    }

    final static void scrambleTiles() {
        for (int i1 = 0; i1 < 28; i1++) {
            tiles[i1] = rotateBits(tiles[i1], GloftDEHO.random(0, 4));
        }

    }

    final static void clearVisited() {
        for (int i = 0; i < 4; i++) {
            for (int i1 = 0; i1 < 7; i1++) {
                visited[i * 7 + i1] = false;
            }

        }

    }

    static int cursorX2;
    static int cursorY2;
    static int cursorZ;

    /**
     * Follows the connected pipes from column i, row i1, entering through side i2, and reports
     * whether the walk stops at column i3, row i4 with i5 as the last side. At the board edge
     * stepWalker stops without moving, so i5 there is the opening that points off the board. Cells
     * already marked in visited end the walk, so the marks are cleared before the call.
     */
    final static boolean walkPath(int i, int i1, int i2, int i3, int i4, int i5) {
        setCursor(i, i1, i2);
        while (stepWalker()) {
        }
        return cursorX2 == i3 && cursorY2 == i4 && cursorZ == i5;
    }

    final static void setCursor(int x, int i1, int i2) {
        cursorX2 = x;
        cursorY2 = i1;
        cursorZ = i2;
    }

    /**
     * Side bits are 1 down, 2 left, 4 up and 8 right, and cursorZ holds the side the cursor
     * entered through. A tile without that side, a cell already visited, or a move off the 7 by 4
     * board returns false. At the edge the cursor stays put and cursorZ keeps the outward side. On
     * a tile that does not match, the cursor has already moved onto it. Marking each cell means a
     * closed loop still ends the loop in walkPath.
     */
    final static boolean stepWalker() {
        int i = cursorY2 * 7 + cursorX2;
        if ((tiles[i] & cursorZ) != 0) {
            // With exactly two bits per tile this leaves the single exit side; e.g. tile 5 entered
            // through 1 exits through 4.
            cursorZ = tiles[i] & ~cursorZ;
            if (visited[i]) {
                return false;
            }
            visited[i] = true;
            switch (cursorZ) {
                case 1: // '\001'
                    if (cursorY2 < 3) {
                        cursorY2++;
                    } else {
                        return false;
                    }
                    break;

                case 2: // '\002'
                    if (cursorX2 > 0) {
                        cursorX2--;
                    } else {
                        return false;
                    }
                    break;

                case 4: // '\004'
                    if (cursorY2 > 0) {
                        cursorY2--;
                    } else {
                        return false;
                    }
                    break;

                case 8: // '\b'
                    if (cursorX2 < 6) {
                        cursorX2++;
                    } else {
                        return false;
                    }
                    break;
            }
            // Turns the exit side into the side the next cell is entered from; e.g. leaving right
            // (8) means entering the next cell through its left (2).
            cursorZ = rotateBits(cursorZ, 2);
            return true;
        } else {
            return false;
        }
    }

    final static void drawFinalLine() {
        fillRectColor(0, 59, 32, 261, 11131647);
        fillRectColor(208, 59, 32, 261, 11131647);
        fillRectColor(0, 254, 240, 66, 11131647);

        graphics.setColor(0);
        graphics.drawRect(31, 58, 177, 196);
    }

    final static void drawProgressBack() {
        fillRectColor(63, 236, 118, 13, 15850714);
        fillRectColor(0, 236, 120, 13, 15850714);
    }

    /**
     * The green part shrinks as i rises: 110 - 110 * i / 50000, so 25000 leaves 55 pixels. h moves
     * the bar down and thins it by 2 * h.
     */
    final static void drawProgress(int i) throws Exception {
        int h = GloftDEHO.fromFixed(1 * GloftDEHO.sin(128 * i / 500));
        fillRectColor(63, 237, 118, 13, 15850714);
        fillRectColor(63 + 3, 237 + 2 + h + 1, 112, 7 - 2 * h, 0);
        fillRectColor(63 + 4, 237 + 3 + h + 1, 110, 5 - 2 * h, 10375710);
        fillRectColor(63 + 4, 237 + 3 + h + 1, 110 - 110 * i / 50000, 5 - 2 * h, 2752256);
    }

    final static void redrawCell(int i, int i1) {
        drawCell(i, i1, visited[i * 7 + i1]);
        drawTileIcon(i, i1, tiles[i * 7 + i1]);
    }

    final static void drawTileIcon(int i, int i1, int i2) {
        int i4;
        if ((i4 = tileRotation(i2)) >= 0) {
            drawSprite(graphics, 2, i4, 36 + i1 * 24, 69 + 60 + i * 24, buttonSprites, false);
        }
    }

    static int milestoneStep;
    static boolean messageFlag;


    /**
     * milestoneStep keeps each message to one showing, in order. An unlockedLevel of -1 jumps
     * straight to step 3, after which no threshold message shows. If timeLeft already exceeds
     * 37500 at step 0, both messages fire in one call and 144 replaces 143.
     */
    final static void checkMilestones() {
        if (unlockedLevel == -1 && milestoneStep != 3) {
            showMessage(147, false);
            milestoneStep = 3;
        } else {
            if (timeLeft > 25000 && milestoneStep == 0) {
                showMessage(143, false);
                milestoneStep++;
            }
            if (timeLeft > 37500 && milestoneStep == 1) {
                showMessage(144, false);
                milestoneStep++;
            }
        }
    }

    /**
     * Clearing messageShown restarts from the opening phase even while a message is on screen.
     */
    final static void showMessage(int textId, boolean persistent) {
        messageShown = false;
        openMenu(31);
        messageActive = true;
        messageFlag = persistent;
        messageId = textId;
    }

    /**
     * Three phases. The opening animation runs until sprite 31 finishes, then the text stays for
     * 2000 ms, or indefinitely while messageFlag is set. The closing animation then clears
     * messageActive. bestScore holds the time the opening finished.
     */
    final static void drawMessage() throws Exception {
        graphics.setClip(0, 59, 240, 64);
        if (!messageShown) {
            drawSprite(graphics, 31, 11, 198, 138, buttonSprites, true);
            if (spriteDone(31)) {
                openMenu(31);
                messageShown = true;
                bestScore = (int) clockMillis;
            }
        } else if (elapsedSince(bestScore) < 2000 || messageFlag) {
            drawSprite(graphics, 31, 13, 198, 138, buttonSprites, true);
            int textHeight = wrappedTextHeight(0, GloftDEHO.getText(messageId), 121, false);
            fillRectColor(33, 62, 127, textHeight + 4, 16777215);
            drawTriangleColor(160, 62 + textHeight + 4, 153, 62 + textHeight + 4, 162, 62 + textHeight + 4 + 5, 16777215);
            labelSprites[0].drawWrapped(graphics, wrapText(0, GloftDEHO.getText(messageId), 121, false), 36, 65, 20, 0);
        } else {
            drawSprite(graphics, 31, 12, 208, 138, buttonSprites, true);
            if (spriteDone(31)) {
                openMenu(31);
                messageActive = false;
            }
        }
        // Leaves the clip on the strip that drawPanel(true, ...) uses.
        graphics.setClip(0, 59, 240, 59);
    }

    static int rainPhase;
    static int waveAngle;
    static int rainSeed;
    static int rainY;
    static boolean rainDone;
    static int finalOffset;

    final static void initRain() {
        rainPhase = GloftDEHO.random(0, 180);
        rainY = 320;
        rainDone = false;
        finalOffset = 0;
        bubbleScore = 0;
        bubbleTime = 0;
    }

    /**
     * The water surface rises 15 pixels per frame from the bottom. Once it passes the top,
     * rainDone is set and persistent message 146 starts, and later frames only fill the
     * background. Columns are 5 pixels wide, 48 across.
     */
    final static void drawRain() throws Exception {
        int logoY = GloftDEHO.fromFixed(GloftDEHO.cos(rainSeed) * 6);

        graphics.setClip(0, 0, 240, 320);
        if (!rainDone) {
            rainSeed += 5;
            waveAngle = rainPhase;
            for (int i = 0; i < 240; i++) {
                if (i % 5 == 0) {
                    int logoRainY = GloftDEHO.fromFixed(GloftDEHO.sin(waveAngle) * logoY);
                    fillRectColor(i, rainY + logoRainY, 5, 320 - (rainY + logoRainY), 0x00A4BAF3);
                    drawLineColor(i, rainY + logoRainY, i + 5, rainY + logoRainY, 0x00FFFFFF);
                    waveAngle += 12;
                    if (waveAngle > 180) {
                        rainSeed++;
                        logoY = GloftDEHO.fromFixed(GloftDEHO.cos(rainSeed) * 5 + 1);
                        waveAngle = waveAngle % 180;
                    }

                    int nobCount = GloftDEHO.random(1, 5);
                    for (int k = 0; k < nobCount; k++) {
                        int radius = GloftDEHO.random(4, 8);
                        drawArcColor(GloftDEHO.random(i - radius, i + 5 - radius),
                                rainY + logoRainY + k * 3,
                                radius, radius, 0, 360, 0x00FFFFFF);
                    }
                }
            }
            rainPhase += 10;
            rainPhase %= 256;

            rainY -= (20 - 5);
            if (rainY < 0) {
                rainDone = true;
                showMessage(146, true);
            }
        } else {
            fillRectColor(0, 0, 240, 320, 0x00A4BAF3);
        }
        // bubbleScore is the delay in ms until the next spawn, a new multiple of 100 each time;
        // bubbleTime is the last spawn time.
        if (elapsedSince(bubbleTime) > bubbleScore) {
            bubbleScore = GloftDEHO.random(3, 10) * 100;
            bubbleTime = (int) clockMillis;
            spawnBubble();
        }
        updateBubbles();
        if (rainDone) {
            drawFinalLine2();
        }
        if (messageActive) {
            drawMessage();
        }
    }

    static int bubbleScore;
    static int bubbleTime;

    // Each bubble is packed as column << 24 | phase << 16 | height << 8 | size; 0 marks a free slot.
    static final void spawnBubble()
    {
        // Only the first free slot is used; when every slot is busy, no bubble is added.
        for(int i=0;i<bubbles.length;i++)
        {
            if(bubbles[i]==0)
            {
                bubbles[i]=((GloftDEHO.random(0,11)&0xff)<<24 |(GloftDEHO.random(0,256)&0xff)<<16|(0)<<8|GloftDEHO.random(0, 5)&0xff);
                return;
            }
        }
    }
    /**
     * Height runs 0 to 100 as a percentage of 320 pixels and grows by 4 + size per frame; a size-2
     * bubble rises 6 per frame and is freed after 17 frames. The column times 24 gives x, and the
     * phase advances 30 out of 256 per frame for the sway.
     */
    static final void updateBubbles() throws Exception
    {

        graphics.setClip(0,0,240,320);
        for(int i=0;i<bubbles.length;i++)
        {
            if(bubbles[i]==0)
                continue;
            int x=(bubbles[i]>>24)&0xff;
            int angle=(bubbles[i]>>16)&0xff;
            int y=(bubbles[i]>>8)&0xff;
            int size=(bubbles[i])&0xff;
            drawArcColor(x*240/10+GloftDEHO.fromFixed(GloftDEHO.cos(angle)*(5+size)), 320-y*320/100, 4+size*2, 4+size*2, 0, 360, 0x00FFFFFF);
            y=y+(4+size*1);
            angle=(angle+30)%256;
           if(y>100)
           {
               bubbles[i]=0;
           }
           else
          {
               bubbles[i]=((x&0xff)<<24 |(angle&0xff)<<16|(y&0xff)<<8|size&0xff);
         }
        }
    }
    /**
     * The text rises one pixel per frame inside the top half, and sparkles show only for the first
     * 20 frames.
     */
    static final void drawFinalLine2() throws Exception {
        graphics.setClip(0, 0, 240, 160);
        labelSprites[0].drawString(graphics, GloftDEHO.getText(139), 120, 160 - finalOffset, 17, 1, true);
        finalOffset++;
        graphics.setClip(0, 0, 240, 320);
        if (finalOffset < 20) {
            for (int i = 0; i < 15; i++) {
                drawArcColor(120 + GloftDEHO.random(-20, 20) - 3, 160 + GloftDEHO.random(-1, 2) - 3, 6, 6, 0, 360, 0x00FFFFFF);

            }
        }
    }

    final static void drawWinAnimation() throws Exception {
        graphics.setClip(0, 120 / 2, 240, 29);
        labelSprites[0].drawString(graphics, GloftDEHO.getText(141), 120, 176 / 2 - finalOffset, 17, 0, true);

        finalOffset++;

        // finalOffset is held at 15 once it is exceeded, and the closing message depends on
        // unlockedLevel.
        if (finalOffset > 15) {
            finalOffset = 15;
            messageShown = false;
            if (unlockedLevel <= -1) {
                showMessage(148, true);

            } else {
                showMessage(145, true);
            }
        }
    }

    final static void resetBoard() {
        for (int i = 0; i < 4; i++) {
            for (int i1 = 0; i1 < 7; i1++) {
                visited[i * 7 + i1] = false;
            }

        }

        clearVisited();
        // The walk restarts from the bottom-right cell, entered through the lower side the route
        // leaves by.
        setCursor(6, 3, 1);
        hoverOffset = computeState(cursorX2,cursorY2, cursorZ);
        hoverActive = false;
        buttonSprites[3].setAnimation(1);
    }

}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    static int auxCount;
    static byte[][] tileData;
    static boolean gameOverFlag;
    static boolean paused2;
    static Tile[] units;
    static boolean paused3;
    static int loopCount;
    static int frameCount = 0;
    static int frameCounter2;
    static boolean soundOn2;
    static Sprite[] menuItems;
    static Sprite[] helpItems;
    static Sprite2[] buttonSprites;
    static Sprite[] labelSprites;
    static boolean busy;
    static int forcedDirection;
    static int resultDelay;
    static boolean highlighted;
    static boolean dirty;
    static boolean canRecover;
    static boolean exiting;
    static boolean dragActive;
    static int cellChanged;
    static int auxIndex;
    static int enemyIndex;
    static int unitCount;
    static int fadeStep;
    static int lastEventTime;
    static boolean blinkState = false;
    static boolean logEnabled;
    static int cursorRow;
    static byte[][] levelGroups = {
            {3, 18, 17, 99},
            {3, 13, 15, 13},
            {4, 16, 15, 13, 16},
            {3, 98, 97, 13}
    };
    static int selectedLevel;
    static int pendingUnlock;
    static byte[] unlockedIds = {0, 0, 0, 0, 0};
    static int lastCellLevel;
    static int levelLimit;
    static boolean levelReady;
    static boolean buttonPressed;
    static byte[][] cellGroups;
    static int progressPercent;
    static boolean hintShown;
    static boolean hintAvailable;
    static int[] optionValues;
    static int lastInputTime;
    static int pageNumber;
    static byte cursorGroup;
    static int cursorCell;
    static int cursorOffset;
    static boolean atEnd;
    static boolean clipFull;
    static byte[] cellLevels;
    static byte[] lockFlags;
    static byte[][] cellIds;
    static byte[][] cellInfo;
    static int[] effectSlots;
    static int activeEffects;
    static int[] effectTable;
    static boolean gameStarted;
    static boolean gameOver3;
    static boolean effectsActive;
    static boolean effectsEnabled;
    static Graphics graphics;
    static byte[] keyStates;
    static long clockMillis;

    static final void drawCardRow(int group, boolean focused, int selCell, int yOffset, boolean lit) throws Exception {
        if (!atEnd) {
            // lastInputTime restarts only on the first draw after atEnd is cleared, which starts
            // the slide-in.
            atEnd = true;
            lastInputTime = (int) clockMillis;
        }
        // 1 while the row's lockFlags entry is still 0; markUnlockedRow sets the entry to 1.
        int locked = (lockFlags[group + cursorOffset] == 0) ? 1 : 0;
        byte cardType = cellInfo[group + cursorOffset][0];
        byte cellCount = cellInfo[group + cursorOffset][1];
        // Rows sit 78 px apart from y 70, shifted by yOffset. Example: group 1 with no offset
        // gives top 148.
        int top = 70 + (group * 78) + yOffset;
        // The list window runs from y 70 to 198; every branch below restores this clip after
        // widening it.
        graphics.setClip(0, 70, 240, 128);
        fillRectColor(0, top, 240, 37, 16777215);
        fillRectColor(0, top + 37, 240, focused ? 4 : 1, 0);
        fillRectColor(0, top + 15, 240, 18, focused ? 16092595 : 8703487);
        if (focused) {
            fillRectColor(0, top - 1, 240, 15, 16113664);
            fillRectColor(0, ((top + 37) - 4) + 1, 240, 3, 16113664);
            drawLineColor(0, top + 37, 240, top + 37, 6328552);
        }
        if (rowHasSelected(group + cursorOffset)) {
            drawSprite(graphics, 68, 10, 203, (top - 8) - 2, buttonSprites, true);
        }
        if (!focused) {
            setLayerFrame(4, 0, helpItems);
            drawSprite(graphics, 53, 5, 0, top + 15, buttonSprites, true);
            if (locked == 0) {
                int x = 0;
                int clipH = (top + 37 - 29);
                // The clip starts at y 29, so the height is capped at 169 to end at the window's
                // bottom edge, 198.
                if (top + 37 > 198) {
                    clipH = 169;
                }
                graphics.setClip(0, 29, 240, clipH);
                drawSprite(graphics, cardType, 0, x - 8, (top + 37) + 12, buttonSprites, true);
                graphics.setClip(0, 70, 240, 128);
            }
        } else {
            int barW;
            // The focus bar slides in 20 px over 150 ms after lastInputTime. Example: 75 ms gives
            // 10 px.
            if ((barW = (20 * elapsedSince(lastInputTime)) / 150) > 20) {
                barW = 20;
            }
            fillRectColor((0 + barW) - 21, top + 15, 21, 21, 15816848);
            setLayerFrame(4, 1, helpItems);
            drawSprite(graphics, 53, 5, 0 + barW, top + 15, buttonSprites, true);
            if (locked == 0) {
                graphics.setClip(0, 29, 240, (top + 37 - 29) + 1);
                drawSprite(graphics, cardType, 0, -9, (top + 37) + 12, buttonSprites, true);
                graphics.setClip(0, 70, 240, 128);
            }
        }
        if (locked != 0) {
            drawSprite(graphics, 68, 3, 120, ((top + 9) + 15) + 1, buttonSprites, true);
            graphics.setClip(0, 70, 240, 128);
        }
        labelSprites[0].drawText(graphics, GloftDEHO.getText(16 + (group + cursorOffset), 1), 148, (top + 1) + 2, 17, 0, focused);
        if (locked == 0) {
            int row = cellCount - 1;
            while (row >= 0) {
                int level = getCellLevel(cellIds[group + cursorOffset][row]);
                int isCursor;
                // While the row is focused the cursor cell is skipped here and drawn last below,
                // so its larger frame overlaps its neighbours.
                if (((isCursor = ((row == cursorCell && group + cursorOffset == cursorGroup && level != 0) ? 1 : 0)) == 0) || !focused) {
                    drawCell(row, group + cursorOffset, top, level, focused, isCursor != 0 && selCell == -1, selCell == row);
                }
                row--;
            }
            if (focused && getCellLevel(cellIds[group + cursorOffset][cursorCell]) >= 1) {
                drawCell(cursorCell, group + cursorOffset, top, getCellLevel(cellIds[group + cursorOffset][cursorCell]), true, selCell == -1, selCell == cursorCell);
            }
        }
        setLayerFrame(4, 0, helpItems);
        if (!clipFull) {
            graphics.setClip(0, 0, 240, 320);
        }
    }

    static final void setCellLevel(int cell, int score, boolean updateLimit) {
        int level = getCellLevel(cell);
        if (updateLimit) {
            levelLimit = level;
        }
        // Levels only ever rise: below 75 gives 2, 75 to 89 gives 3, 90 and up gives 4, each only
        // if the current level is not already higher. Example: a cell at 3 scored 60 stays 3.
        if (score < 75 && level <= 2) {
            cellLevels[cell - 1] = 2;
        } else if (score >= 75 && score < 90 && level <= 3) {
            cellLevels[cell - 1] = 3;
        } else if (score >= 90 && level <= 4) {
            cellLevels[cell - 1] = 4;
        }
        hintAvailable = false;
        hintShown = false;
        saveSlot(true, true);
        // Read back after saving so it reflects the raised level.
        lastCellLevel = getCellLevel(cell);
    }

    static final void markCellOne(int cell) {
        cellLevels[cell - 1] = 1;
        saveProgress(true);
    }

    /**
     * Cell ids are 1-based, so id 0 would index -1 and throw.
     */
    static final int getCellLevel(int cell) {
        return cellLevels[cell - 1];
    }


    static final void drawCell(int col, int group, int y, int mode, boolean selected, boolean lit, boolean pulse) throws Exception {
        if (pulse) {
            // The interval passed depends on the current blink phase; while the pulsing cell is in
            // its off phase it is not drawn at all.
            blinkDue(blinkState ? 750 : 500);
        }
        if (!pulse || blinkState) {
            // Cells are 21 px apart from x 93. Example: col 2 starts at 135 and its white backing
            // at 133.
            fillRectColor(93 + (col * 21) - 2, y + 15, 23, 21, 16777215);
            int pad = 0;
            int gap = 0;
            int color = 12040119;
            int shift = 0;
            if (getCellLevel(cellIds[group][col]) != 0) {
                if (!selected) {
                    if (lit) {
                        color = 16777215;
                    } else {
                        color = 8703487;
                    }
                } else if (lit) {
                    color = 16777215;
                } else {
                    color = 16092595;
                }
            }
            fillRectColor(93 + (col * 21), (y + 15) + 1, 19, 19, color);
            if (getCellLevel(cellIds[group][col]) >= 1) {
                int offset;
                if (lit) {
                    offset = 0;
                } else {
                    offset = 1;
                }
                if (getCellLevel(cellIds[group][col]) == 1) {
                    drawRectColor(93 + (col * 21) - 2, (y + 15) - 1, 23, 23, 0);
                    fillRectColor(93 + (col * 21) - 2, (y + 15) - 1, 23, 23, 16777215);
                    drawRectColor((93 + (col * 21) - 2) + offset, ((y + 15) - 1) + offset, ((23 - (2 * offset)) - 1), ((23 - (2 * offset)) - 1), 16113664);
                } else if (lit) {
                    drawRectColor(93 + (col * 21) - 1, y + 15, 20, 20, 16113664);
                }
            }
            // mode 0 draws the lock icon and stops; mode 1 animates until done; modes 2 and up
            // select frame mode - 2.
            if (mode == 0) {
                drawSprite(graphics, 68, 3, (93 + (col * 21)) + 9, ((y + 15) - 1) + 9 + 3, buttonSprites, true);
                return;
            } else if (mode == 1) {
                drawSprite(graphics, lit ? 70 : 68, lit ? 2 : 1, (93 + (col * 21)) + 9, ((y + 15) - 1) + 9, buttonSprites, true);
                if (spriteDone(lit ? 70 : 68)) {
                    levelReady = true;
                    // buttonPressed is consumed once, drawing a single white flash circle.
                    if (buttonPressed) {
                        buttonPressed = false;
                        fillArcColor(((93 + (col * 21)) + 9) - 15, (((y + 15) - 1) + 9) - 15, 30, 30, 0, 360, 16777215);
                        return;
                    }
                }
            } else {
                setLayerFrame(13, mode - 2, helpItems);
                drawSprite(graphics, 74, 1, (93 + (col * 21)) + 9, (y + 15) + 9 + 2, buttonSprites, true);
                if (buttonPressed) {
                    levelReady = true;
                    buttonPressed = false;
                    fillArcColor(((93 + (col * 21)) + 9) - 15, (((y + 15) - 1) + 9) - 15, 30, 30, 0, 360, 16777215);
                }
            }
        }
    }

    static final void unusedLevelCheck() throws Exception {
        int dir = 0;
        int unused = 0;
        if (keyStates[1] < 0) {
            dir = -1;
        } else if (keyStates[2] < 0) {
            dir = 1;
        }
        cursorRow = clampStep(cursorRow, dir, 0, 1, false);
        // Row 0 toggles logEnabled and starts or stops sound to match; row 1 flips
        // optionValues[1].
        if (keyStates[4] < 0 || keyStates[3] < 0) {
            if (cursorRow == 0) {
                logEnabled = !logEnabled;
                if (logEnabled) {
                    playIfVisible(0, 0, 1);
                } else {
                    GloftDEHO.stopSound();
                }
            } else {
                // Toggles between 0 and 1; any other stored value becomes 0 or 1.
                optionValues[1] = (optionValues[1] + 1) % 2;
            }
        }
        drawPanelHeader(true, 11);
        drawRoundedPanel(160, 106, 2);
        // This 16 px shift must be undone before drawBottomBar.
        graphics.translate(0, 16);
        fillRectColor(0, ((133 + (cursorRow * 26)) - 5) - 3, 240, 13, 16092595);
        drawSprite(graphics, 68, 5, 122, (133 + (cursorRow * 26)) - 2, buttonSprites, true);
        drawSprite(graphics, 68, 6, 164, (133 + (cursorRow * 26)) - 2, buttonSprites, true);
        labelSprites[0].drawText(graphics, GloftDEHO.getString(289), 108, 133, 10, cursorRow == 0 ? 1 : 0, cursorRow == 0);
        labelSprites[0].drawText(graphics, GloftDEHO.getString(logEnabled ? 156 : 157), 130 + (cursorRow == 0 ? 10 : 0) + 3, 133, 3, cursorRow == 0 ? 1 : 0, cursorRow != 0);
        labelSprites[0].drawText(graphics, GloftDEHO.getString(290), 108, 160, 10, cursorRow == 1 ? 1 : 0, cursorRow == 1);
        labelSprites[0].drawText(graphics, GloftDEHO.getString(optionValues[1] == 1 ? 156 : 157), 130 + (cursorRow == 1 ? 10 : 0) + 3, 160, 3, cursorRow == 1 ? 1 : 0, cursorRow != 1);
        graphics.translate(0, -16);
        drawBottomBar(true);
    }

    static final void drawPrompt() throws Exception {
        switch (loopCount) {
            case 106:
                labelSprites[0].drawText(graphics, GloftDEHO.getString(303), 1, 319, 36, 1, true);
                return;
            default:
                return;
        }
    }

    static final void drawLevelSelect() throws Exception {
        if (gameOverFlag || paused2) {
            paused3 = true;
        }
        int dir = 0;
        if (keyStates[3] < 0) {
            dir = -1;
            paused3 = true;
        } else if (keyStates[4] < 0) {
            dir = 1;
            paused3 = true;
        }
        cursorRow = clampStep(cursorRow, dir, 0, levelGroups.length - 1, true);
        int col;
        // The first byte of a levelGroups row is its entry count; codes 97, 98 and 99 are drawn
        // specially, and any other code is a frame of sprite 36.
        byte count = levelGroups[cursorRow][0];
        int totalWidth = 0;
        // Each group uses count + 1 string ids, a title followed by one per entry. Example:
        // cursorRow 2 skips (3+1)+(3+1) ids, giving 280.
        for (col = 0; col < cursorRow; col++) {
            totalWidth += levelGroups[col][0] + 1;
        }
        int textId = 272 + totalWidth;
        int unused1 = 0;
        int unused2 = 0;
        // When nothing changed, only the 66 px header is redrawn; paused3 forces a full redraw and
        // is cleared at the end.
        if (!paused3) {
            graphics.setClip(0, 0, 240, 66);
        }
        drawPanel(true, 81, 0);
        graphics.setClip(0, 0, 240, 320);
        int phase;
        // phase runs 0 to 254 and repeats every second.
        int shift = GloftDEHO.scaleWave(GloftDEHO.wave((phase = ((255 * elapsedSince(lastInputTime)) / 1000) % 255) * 3));
        if (cursorRow > 0) {
            drawSprite(graphics, 68, 5, 30 + shift, 46, buttonSprites, true);
        }
        if (cursorRow < levelGroups.length - 1) {
            drawSprite(graphics, 68, 6, 210 - shift, 46, buttonSprites, true);
        }
        labelSprites[0].drawText(graphics, GloftDEHO.getString(textId), 120, 48, 3, 0, true);
        if (paused3) {
            drawRoundedPanel(166, 200, 2);
            // Entries share 220 px evenly. Example: 3 entries give 55 px steps.
            int cellH = 220 / (count + 1);
            for (col = 0; col < count; col = col + 1) {
                if (levelGroups[cursorRow][col + 1] != 0) {
                    switch (levelGroups[cursorRow][col + 1]) {
                        case 97:
                            drawButton(false, 25, 70, (66 + ((col + 1) * cellH)) - 6 - 10, true);
                            break;
                        case 98:
                            drawButton(false, 304, 62, (66 + ((col + 1) * cellH)) - 6 - 10, true);
                            break;
                        case 99:
                            setLayerFrame(13, 2, helpItems);
                            drawSprite(graphics, 73, 0, 40, (66 + ((col + 1) * cellH)) - 10, buttonSprites, true);
                            break;
                        default:
                            drawSprite(graphics, 36, levelGroups[cursorRow][col + 1], 40, (66 + ((col + 1) * cellH)) - 10, buttonSprites, true);
                            break;
                    }
                }
                labelSprites[0].drawTextLines(graphics, drawCenteredText(0, GloftDEHO.getString(textId + (col + 1)), 155, false), 80, (66 + ((col + 1) * cellH)) - 10, 6, 0);
            }
        }
        paused3 = false;
        drawBottomBar(true);
    }

    static final void drawVersionScreen() throws Exception {
        drawPanelHeader(true, 13);
        drawRoundedPanel(160, 106, 2);
        String text = GloftDEHO.getText(pageNumber, 1);
        // Page 48 also shows the MIDlet-Version attribute of the application descriptor.
        if (pageNumber == 48) {
            text = new StringBuffer().append(text).append("\n").append(((MIDlet) GloftDEHO.instance).getAppProperty("MIDlet-Version")).toString();
        }
        labelSprites[0].drawTextStyled(graphics, text, 120, 160, 3, 0, 1);
        labelSprites[0].prepareText(text);
        // Each page stays 2000 ms plus 100/3 ms per pixel of text height, read after prepareText.
        // Example: 60 px gives 4000 ms.
        if (elapsedSince(lastInputTime) > 2000 + ((100 * Sprite.textHeight) / 3)) {
            if (!atEnd) {
                lastEventTime = (int) clockMillis;
                atEnd = true;
            }
            if (drawTimedBar(0, 160 - (Sprite.textHeight / 2), 240, Sprite.textHeight, 8, lastEventTime, -1, 16316664, true, 2, false)) {
                atEnd = false;
                lastInputTime = (int) clockMillis;
                pageNumber++;
                // Pages cycle from 47 to 76 and then back to 47.
                if (pageNumber == 77) {
                    pageNumber = 47;
                }
            }
        }
        drawBottomBar(true);
    }

    /**
     * Cell id r+1 has its prerequisite ids in cellGroups[r], where -1 is an empty slot. A locked
     * cell (level 0) whose prerequisites are all at level 2 or more becomes level 1. A row with no
     * real prerequisites unlocks at once.
     */
    static final void rebuildUnlocked() {
        fillBytes(unlockedIds, 0);
        int count = 0;
        for (int row = 0; row < cellGroups.length; row++) {
            if (getCellLevel(row + 1) == 0) {
                int col;
                int ok = 1;
                for (col = 0; col < cellGroups[row].length; col++) {
                    // Cells unlocked earlier in this same pass are only at level 1, so they never
                    // satisfy a later cell's prerequisite here.
                    if (cellGroups[row][col] != -1 && getCellLevel(cellGroups[row][col]) < 2) {
                        ok = 0;
                        break;
                    }
                }
                if (ok != 0) {
                    markUnlockedRow(row + 1);
                    markCellOne(row + 1);
                    // Only the first cell unlocked in a pass becomes the selection, and only when
                    // none is set (-1).
                    if (selectedLevel == -1) {
                        selectedLevel = row + 1;
                        locateCell(selectedLevel);
                    }
                    // unlockedIds holds five ids, so a sixth unlock in one pass would throw
                    // ArrayIndexOutOfBoundsException.
                    unlockedIds[count] = (byte) (row + 1);
                    count++;
                }
            }
        }
        pendingUnlock = 0;
    }

    static final void markUnlockedRow(int id) {
        int row;
        int uii;
        for (row = 0; row < cellIds.length; row = row + 1) {
            // Only the first matching row that is not yet flagged is marked; the search stops
            // there.
            if (lockFlags[row] != 1) {
                uii = 0;
                while (uii < cellIds[row].length) {
                    if (cellIds[row][uii] == id) {
                        lockFlags[row] = 1;
                        return;
                    }
                    uii++;
                }
            }
        }
    }

    static final void locateCell(int id) {
        for (int row = 0; row < cellIds.length; row++) {
            for (int col = 0; col < cellIds[row].length; col++) {
                if (cellIds[row][col] == id) {
                    cursorGroup = (byte) row;
                    cursorCell = col;
                    return;
                }
            }
        }
    }

    /**
     * True when the row holds an id unlocked by the last rebuild; drawCardRow then shows a badge
     * for it.
     */
    static final boolean rowHasSelected(int row) {
        for (int col = 0; col < cellIds[row].length; col++) {
            if (isInSelection(cellIds[row][col])) {
                return true;
            }
        }
        return false;
    }

    static final boolean isInSelection(int id) {
        for (int idx = 0; idx < unlockedIds.length; idx++) {
            if (unlockedIds[idx] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the cursor to the first level-1 cell. The offset follows the group but is capped at 3,
     * so group 4 shows in the second visible slot.
     */
    static final void resetCursor() {
        for (int row = 0; row < cellIds.length; row++) {
            for (int col = 0; col < cellIds[row].length; col++) {
                if (getCellLevel(cellIds[row][col]) == 1) {
                    cursorGroup = (byte) row;
                    cursorCell = col;
                    cursorOffset = 0;
                    if (cursorGroup == 4) {
                        cursorOffset = cursorGroup - 1;
                        return;
                    } else if (cursorGroup > 0) {
                        cursorOffset = cursorGroup;
                        return;
                    } else {
                        return;
                    }
                }
            }
        }
        // With no level-1 cell anywhere, the cursor falls back to group 0, cell 0.
        cursorOffset = 0;
        cursorGroup = 0;
        cursorCell = 0;
    }

    static final int findSelectedIndex(int row) {
        for (int col = 0; col < cellIds[row].length; col++) {
            if (getCellLevel(cellIds[row][col]) == 1) {
                return col;
            }
        }
        // Also returns 0 when the row has no level-1 cell, so that case looks like a match in
        // column 0.
        return 0;
    }

    static final void drawTabMarkers() {
        // The tab markers assume exactly five groups.
        for (int tab = 0; tab < 5; tab++) {
            if (tab == cursorGroup) {
                fillRectColor(3 + (tab * 7), 19, 5, 5, 0);
                fillRectColor((3 + (tab * 7)) - 1, 18, 5, 5, 16113664);
            } else {
                drawRectColor(3 + (tab * 7), 19, 3, 3, 12040119);
                fillRectColor(3 + (tab * 7), 19, 3, 3, 8703487);
            }
        }
    }

    static final void computeProgress() {
        int count = 0;
        for (int idx = 0; idx < cellLevels.length; idx++) {
            if (getCellLevel(idx + 1) >= 2) {
                count++;
            }
        }
        // Progress is taken out of 24 cells with integer division. Example: 7 cleared cells give
        // 29.
        progressPercent = (count * 100) / 24;
    }

    static final void updateParticles() {
        int unused = 0;
        if (!gameOver3) {
            for (int k = 0; k < 2; k++) {
                makeRandomParticle();
            }
        }
        // each entry packs x, y, kind and frame into one int, a byte each
        for (int idx = 0; idx < effectTable.length; idx++) {
            if (effectTable[idx] != 0 && effectTable[idx] != 0) {
                int x = (effectTable[idx] >> 24) & 255;
                int y = (effectTable[idx] >> 16) & 255;
                int kind = (effectTable[idx] >> 8) & 255;
                int life = effectTable[idx] & 255;
                switch (kind) {
                    case 0:
                        drawSprite(graphics, 15, 0 + life, x, y, buttonSprites, true);
                        break;
                    case 1:
                        drawSprite(graphics, 15, 5 + life, x, y, buttonSprites, true);
                        break;
                    case 2:
                        drawArcColor(x - ((2 * life) / 2), y - ((1 * life) / 2), 2 * life, 1 * life, 0, 360, 13032425);
                        break;
                }
                // Frames 0 to 4 are drawn, then the slot is freed.
                if (++life >= 5) {
                    effectTable[idx] = 0;
                } else {
                    effectTable[idx] = ((x & 255) << 24) | ((y & 255) << 16) | ((kind & 255) << 8) | (life & 255);
                }
            }
        }
    }

    static final void makeRandomParticle() {
        // 99 marks that no slot was found, which assumes the table has fewer than 99 entries.
        int slot = 99;
        for (int k = 0; k < effectTable.length; k++) {
            if (effectTable[k] == 0) {
                slot = k;
                break;
            }
        }
        if (slot != 99) {
            short[] ss;
            Object o = null;
            Object o1 = null;
            int blocked = 0;
            int packed = 0;
            int px = GloftDEHO.random(0, 240);
            int py = GloftDEHO.random(20, 280);
            for (int idx = 0; idx < Camera.entities.length; idx++) {
                // No particle spawns inside the screen bounds of entities whose first data value
                // is 2. Bounds are shifted by the scroll and by 20 px down; a blocked spot leaves
                // the slot at 0.
                if ((ss = Camera.entityData[idx])[0] + 1 == 3 && px >= Camera.entityBounds[idx][0] - Camera.scrollX && px <= Camera.entityBounds[idx][2] - Camera.scrollX && py >= (Camera.entityBounds[idx][1] - Camera.scrollY) + 20 && py <= (Camera.entityBounds[idx][3] - Camera.scrollY) + 20) {
                    blocked = 1;
                    break;
                }
            }
            if (blocked == 0) {
                packed = (((px & 255) << 24) | ((py & 255) << 16) | ((GloftDEHO.random(0, 3) & 255) << 8)) | 0;
            }
            effectTable[slot] = packed;
        }
    }

    static final int computeRandomKind(int base) throws Exception {
        int roll;
        int rnd;
        int type;
        // Rolls 0..3 pick the top edge (type 3) and roll 4 the right edge (type 4).
        if ((roll = GloftDEHO.random(0, 5)) <= 3) {
            rnd = GloftDEHO.random(0, 121);
            type = 3;
        } else {
            rnd = GloftDEHO.random(0, 161);
            type = 4;
        }
        // The low byte packs side and lane as base + 3 * side, and updateSparks splits it with /3
        // and %3, so base must stay within 0..2. The top byte is a position that updateSparks
        // doubles: along the top edge for type 3, down the right edge for type 4.
        return (((rnd & 255) << 24) | ((GloftDEHO.random(-10, 11) & 255) << 16) | 0) | ((base + (3 * (type - 3))) & 255);
    }

    static final void addParticle(int type) throws Exception {
        // activeEffects must always match the number of non-zero slots; clearSparks resets both
        // together. This cap is 40, and ambient sparks stop at 25.
        if (activeEffects < 40 && !gameOver3) {
            int j;
            int entry = computeRandomKind(type);
            for (j = 0; j < effectSlots.length; j++) {
                if (effectSlots[j] == 0) {
                    effectSlots[j] = entry;
                    activeEffects++;
                    return;
                }
            }
        }
    }

    static final void updateSparks() throws Exception {
        for (int idx = 0; idx < effectSlots.length; idx++) {
            if (effectSlots[idx] != 0) {
                int kind = (effectSlots[idx] >> 24) & 255;
                int startX = (effectSlots[idx] >> 16) & 255;
                int baseY = 30 + startX;
                int progress = (effectSlots[idx] >> 8) & 255;
                int side = (effectSlots[idx] & 255) / 3;
                int lane = (effectSlots[idx] & 255) % 3;
                int x0;
                int y0;
                int x1;
                int y1;
                if (side == 0) {
                    x0 = kind * 2;
                    y0 = 0;
                    x1 = x0 - baseY;
                    y1 = 320;
                } else {
                    x0 = 240;
                    y0 = kind * 2;
                    x1 = 240 - baseY;
                    y1 = y0 + 320;
                }
                int scale;
                // Each streak is 30, 40 or 50 px long by lane, laid along the path direction
                // (baseY, 320); 102400 is 320 squared. Example: baseY 30, lane 0 gives a root of
                // 321, scale 9, w 2 and h 28.
                int w = (scale = ((30 + (10 * lane)) * 100) / GloftDEHO.sqrt((long) ((baseY * baseY) + 102400))) * baseY / 100;
                int h = (scale * 320) / 100;
                int px = x0 - ((progress * (x0 - x1)) / 100);
                int py = y0 - ((progress * (y0 - y1)) / 100);
                switch (lane) {
                    case 0:
                        drawLineColor(px, py, px + w, py - h, 7116726);
                        break;
                    case 1:
                        drawLineColor(px, py, px + w, py - h, 8893136);
                        break;
                    case 2:
                        drawLineColor(px, py, px + w, py - h, 13032425);
                        break;
                }
                int nextProgress;
                // Lanes advance 7, 9 or 11 percent per frame; past 100 the slot is freed and the
                // count drops.
                if ((nextProgress = progress + (7 + (2 * lane))) > 100) {
                    activeEffects--;
                    effectSlots[idx] = 0;
                } else {
                    effectSlots[idx] = ((((kind & 255) << 24) | ((startX & 255) << 16)) | ((nextProgress & 255) << 8)) | ((lane + (3 * side)) & 255);
                }
            }
        }
        // After game over, gameStarted stays true until every spark has left the screen.
        if (gameOver3) {
            gameStarted = false;
            for (int idx = 0; idx < effectSlots.length; idx++) {
                if (effectSlots[idx] != 0) {
                    gameStarted = true;
                    return;
                }
            }
        }
    }

    static final void maybeSpawnSpark() throws Exception {
        if (activeEffects < 25 && !effectsEnabled) {
            int entry = computeRandomKind(GloftDEHO.random(0, 3));
            for (int idx = 0; idx < effectSlots.length; idx++) {
                if (effectSlots[idx] == 0) {
                    effectSlots[idx] = entry;
                    activeEffects++;
                    return;
                }
            }
        }
    }

    static final void clearSparks() {
        for (int idx = 0; idx < effectSlots.length; idx++) {
            effectSlots[idx] = 0;
        }
        effectsActive = false;
        activeEffects = 0;
    }

}

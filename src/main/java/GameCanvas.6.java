import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static String archiveName;
    static int baseValue;
    static byte[][] tileData;
    static int screenId;
    static boolean gameOverFlag;
    static boolean paused2;
    static Unit[] units;
    static Sprite[] sprites;
    static boolean paused3;
    static int loopCount;
    static int frameCount = 0;
    static int frameCounter2;
    static boolean requestFlag;
    static int elapsedTicks;
    static BitmapFont[] menuFonts;
    static BitmapFont[] auxFonts;
    static Sprite[] buttonSprites;
    static BitmapFont[] labelSprites;
    static Image[] hudImages;
    static Image[] images;
    static boolean overlayShown;
    static int forcedDirection;
    static boolean highlighted;
    static boolean extraMode;
    static boolean menuActive;
    static int playerIndex;
    static int enemyIndex;
    static int unitCount;
    static int enemyCount;
    static boolean toggleState;
    static int cursorIndex;
    static boolean overlayBlocked;
    static boolean inDialog;
    static int lastEventTime;
    static byte[] actionWeights;
    static boolean logEnabled;
    static int startTime;
    static boolean waiting;
    static boolean newMarkerSeen = false;
    static int helpPage = 0;
    static boolean promptShown;
    static int lastCellLevel;
    static int levelLimit;
    static boolean levelReady;
    static boolean buttonPressed;
    static boolean dirty2;
    static int completionPercent;
    static int[] costTable = {10, 15, 20, 25, 30, 0};
    static byte[] unitFlags;
    static int[] optionValues;
    static int animStart;
    static int currentAnim;
    static int[] animQueue;
    static int animIndex;
    static boolean animReset;
    static int itemGap;
    static int animCount;
    static int clipTop;
    static boolean locked;
    static int menuCursor;
    static int lastTime;
    static byte cursorGroup;
    static byte prevRow;
    static int cursorCell;
    static int cursorOffset;
    static int scrollDir;
    static boolean needsRedraw;
    static boolean clipFull;
    static boolean scrollStarted;
    static boolean scrolling;
    static byte[] cellLevels;
    static byte[] lockFlags;
    static byte[][] cellIds;
    static int[] pendingArgs;
    static boolean hudSuppressed;
    static byte inputDelay;
    static int boardCols;
    static Graphics graphics;
    static byte[] keyStates;
    static long clockMillis;

    static final void updateShopMenu(boolean skipFundsCheck) throws Exception {
        // This works on a copy, so the -1 marks below leave costTable unchanged for later calls.
        int[] costs = new int[costTable.length];
        for (int n = 0; n < costs.length; n++) {
            costs[n] = costTable[n];
        }
        // A nonzero enemy status marks options 2 and 4 as -1.
        if (units[enemyIndex].status != 0) {
            costs[2] = -1;
            costs[4] = -1;
        }
        if (!waiting) {
            // If even costs[0] is out of reach, the cursor is forced to entry 5, which costs 0,
            // and menu 256 opens instead of 248.
            if (units[playerIndex].money < costs[0] && !skipFundsCheck) {
                menuCursor = 5;
                openMenu(256, true, 249, 6, menuCursor, -1, 0, 90, 240, true, 0, true, costs, false, true);
                return;
            }
            openMenu(248, true, 249, 6, menuCursor, -1, 0, 90, 240, true, 0, true, costs);
            return;
        }
        // While waiting, message 255 shows for two seconds from startTime. After that, waiting
        // clears and nothing opens on this call.
        if ((int) (clockMillis - startTime) <= 2000) {
            showMessage(255, 0);
            return;
        }
        waiting = false;
    }

    // Returns the cost of the option, or -1 when the unit cannot afford it.
    static final int affordableCost(int unit, int option) {
        // option must be 0..5. Option 5 costs 0, so it is refused only with negative money.
        int[] costs = {10, 15, 20, 25, 30, 0};
        if (units[unit].money < costs[option]) {
            return -1;
        }
        return costs[option];
    }

    static final void drawCentered(int value, int x, int y, boolean flag) {
        drawNumberAt(x + drawNumber(value, 0, 5, 52, -1) / 2, y, value, 0, 5, 52, -1, flag);
    }

    static final void drawFooterBar(int color) {
        // Later fills overlap earlier ones. The white band from y 283 shows as 2 px edges around
        // the 18 px color strip, with a 3 px black line at 305.
        fillColorRect(0, 283, 240, 22, 16777215);
        fillColorRect(0, 285, 240, 18, color);
        fillColorRect(0, 305, 240, 3, 0);
    }

    static final void drawItemCounter(int count) {
        // Nothing is drawn for a zero or negative count, or while the HUD is suppressed or
        // blocked.
        if (count > 0 && !hudSuppressed && !overlayBlocked) {
            drawPanel(182, 256, 40, 31, false, false, 0, 1);
            drawSpriteFrame(graphics, 37, 11, 222, 287, buttonSprites, true);
            int padLeft = 0;
            int padTop = 0;
            int padRight = 0;
            int padBottom = 0;
            fillColorRect(188, 262, 11, 16, 16777215);
            drawColorLine(189, 262, 197, 262, 12695729);
            drawColorLine(188, 263, 188, 277, 12695729);
            drawColorLine(188, 277, 198, 277, 12695729);
            drawColorLine(189, 277, 197, 277, 5832774);
            drawColorLine(198, 263, 198, 276, 7696750);
            labelSprites[0].drawString(graphics, "?", 193, 271, 3, 0, true);
            labelSprites[0].drawString(graphics, new StringBuffer().append("X").append(count).toString(), 201, 266, 20, 0, true);
        }
    }

    static final void drawAnimations() throws Exception {
        // A clip height of 320 - 2*clipTop keeps equal margins; clipTop 20 clips to y 20..300.
        graphics.setClip(0, clipTop, 240, 320 - 2 * clipTop);
        int found = 0;
        // Slots hold the unit index plus one for the first two units whose unitFlags bit is clear.
        // An unfilled slot stays 0 and so refers to units[0].
        byte[] slots = {0, 0};
        for (int k = 0; k < unitCount; k++) {
            if (!isBitSet(unitFlags, k) && found <= 1) {
                slots[found] = (byte) (k + 1);
                found++;
            }
        }
        Sprite spriteA = sprites[units[slots[0]].spriteIds[0]];
        Sprite spriteB = sprites[units[slots[1]].spriteIds[0]];
        int[] pos = {0, 0};
        Camera.worldToScreen(units[slots[0]].position[0], units[slots[0]].position[1], pos);
        // The shift binds looser than the plus, so the position is stored times 256; y sits 20 px
        // below the mapped point.
        spriteA.x = pos[0] + 0 << 8;
        spriteA.y = pos[1] + 20 + 0 << 8;
        Camera.worldToScreen(units[slots[1]].position[0], units[slots[1]].position[1], pos);
        spriteB.x = pos[0] + 0 << 8;
        spriteB.y = pos[1] + 20 + 0 << 8;
        graphics.setClip(0, clipTop, 240, 320 - 2 * clipTop);
        // Draw the lower sprite last so it overlaps the upper one.
        if (spriteB.y < spriteA.y) {
            // A unit with nonzero status is not drawn, but its y still decides the order.
            if (units[slots[1]].status == 0) {
                spriteB.draw(graphics);
            }
            if (units[slots[0]].status == 0) {
                spriteA.draw(graphics);
            }
        } else {
            if (units[slots[0]].status == 0) {
                spriteA.draw(graphics);
            }
            if (units[slots[1]].status == 0) {
                spriteB.draw(graphics);
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }

    static final void drawDetails(boolean drawHeader) throws Exception {
        if (drawHeader) {
            graphics.setColor(4659743);
            graphics.fillRect(0, 13, 240, 61);
            drawSpriteFrame(graphics, 69, 0, 120, 45, buttonSprites, true);
        }
        int reached;
        // With cellLevels[0] below 2, item 1 is hidden and the panel shrinks by one text line plus
        // 17 px.
        int barY = (reached = cellLevels[0] >= 2 ? 1 : 0) != 0 ? 215 : 215 - (BitmapFont.lineHeight + 4) - 13;
        fillColorRect(35, 85, 170, barY, 4659743);
        drawColorRect(35, 85, 170, barY, 13571840);
        // Of the seven items, item 1 hides when the first level is below 2 and item 2 hides when
        // the extra menu is off. Later rows move up one for each hidden item; with both hidden,
        // item 3 lands in row 1 at y 135.
        for (int index = 0; index < 7; index++) {
            int row = index;
            if (reached == 0) {
                if (index == 1) {
                    continue;
                }
                if (index > 1) {
                    row--;
                }
            }
            if (!GloftDEHO.extraMenuEnabled) {
                if (index == 2) {
                    continue;
                }
                if (index > 2) {
                    row--;
                }
            }
            BitmapFont.boldStyle = true;
            labelSprites[0].measure(GloftDEHO.getText(8 + index, 1));
            BitmapFont.boldStyle = false;
            int x1 = 0;
            int textH = BitmapFont.lineHeight;
            int unused6 = 0;
            int y = 95 + row * 30 + 10;
            if (index == cursorGroup) {
                int unused8 = 0;
                int bandY = y - 4 - textH / 2;
                int unused10 = 0;
                fillColorRect(35, bandY, 170, textH + 4, 13571840);
            }
            int msg = 8 + index;
            boolean selected = index == cursorGroup;
            int align = 1;
            if (index == 2) {
                align = 2;
            }
            if (cellLevels[0] < 2 && index == 1) {
                fillColorRect(36, y - 4 - textH / 2 + 10, 169, textH + 4, 0);
            }
            labelSprites[0].drawString(graphics, GloftDEHO.getText(msg, 1), 120, y, 3, align, selected);
        }
        if (!newMarkerSeen && GloftDEHO.extraMenuEnabled && blinkDue(500)) {
            // The marker tracks item 2's row, 2 px above its text: y 163 when item 1 shows, 133
            // when it is hidden.
            drawSpriteFrame(graphics, 68, 9, 182, 95 + (2 - (reached == 0 ? 1 : 0)) * 30 - 2 + 10, buttonSprites, true);
        }
    }

    static final void drawDefaultPrompt() throws Exception {
        drawPrompt(300);
    }

    static final void drawPrompt(int msg) throws Exception {
        // The background is painted once per needsRedraw and never on screen 49, which gets a
        // black box below instead.
        if (screenId != 49 && needsRedraw) {
            needsRedraw = false;
            loadResource(2, 0, auxFonts);
            drawSpriteFrame(graphics, 71, 0, 0, 0, buttonSprites, true);
            loadResource(3, 0, auxFonts);
            drawSpriteFrame(graphics, 72, 0, 0, 160, buttonSprites, true);
            graphics.setColor(4659743);
            graphics.fillRect(0, 13, 240, 61);
            drawSpriteFrame(graphics, 69, 0, 120, 45, buttonSprites, true);
        }
        int width = 170;
        BitmapFont.boldStyle = true;
        labelSprites[0].measure(GloftDEHO.getString(msg));
        BitmapFont.boldStyle = false;
        // The box is at least 170 px wide and grows to text width plus 4, centered on x 120.
        // Example: text 200 px wide gives width 204 starting at x 18.
        if (BitmapFont.textWidth + 4 > 170) {
            width = BitmapFont.textWidth + 4;
        }
        if (screenId != 49) {
            graphics.setColor(4659743);
        } else {
            graphics.setColor(0);
        }
        graphics.fillRect(120 - width / 2, 144, width, 32);
        graphics.setColor(13571840);
        graphics.drawRect(120 - width / 2, 144, width - 1, 31);
        labelSprites[0].drawString(graphics, GloftDEHO.getString(msg), 120, 148, 17, 1, true);
        labelSprites[0].drawString(graphics, GloftDEHO.getString(301), 47, 175, 36, 1, menuCursor == 0);
        labelSprites[0].drawString(graphics, GloftDEHO.getString(302), 192, 175, 40, 1, menuCursor == 1);
        BitmapFont.boldStyle = true;
        labelSprites[0].measure(GloftDEHO.getString(menuCursor == 0 ? 301 : 302));
        BitmapFont.boldStyle = false;
        // Option 0 is placed by its left edge at 47 and option 1 by its right edge at 192, so the
        // arrow start is computed differently for each.
        int arrowX = menuCursor == 0 ? 47 : 192 - BitmapFont.textWidth;
        GloftDEHO.drawArrow(graphics, arrowX - 8, 174 - labelSprites[0].charHeights[0] + 4 + 1, 8, 16777215, false, true);
        GloftDEHO.drawArrow(graphics, arrowX + BitmapFont.textWidth - 1 + 8, 174 - labelSprites[0].charHeights[0] + 4 + 1, 8, 16777215, false, false);
        // Left wraps 0 to 1; right wraps 1 to 0.
        if (keyStates[3] < 0) {
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = 1;
                return;
            }
        } else if (keyStates[4] < 0) {
            menuCursor++;
            menuCursor %= 2;
        }
    }

    static final void drawOptionsMenu() throws Exception {
        graphics.setClip(0, 90, 240, 140);
        int firstText = 77;
        int itemCount = 4;
        // Loop state 167 swaps in a three-item menu starting at text 289. In it, row 2 uses text
        // 25 and rows 0 and 1 show on/off values.
        if (loopCount == 167) {
            firstText = 289;
            itemCount = 3;
        }
        if (gameOverFlag) {
            fillColorRect(0, 90, 240, 140, 0);
            drawColorLine(0, 90, 240, 90, 13571840);
            drawColorLine(0, 229, 240, 229, 13571840);
        }
        for (int row = 0; row < itemCount; row++) {
            int textId = firstText + row;
            int valueId = -1;
            if (loopCount == 167) {
                if (row == 2) {
                    textId = 25;
                }
                if (row == 0) {
                    if ((keyStates[4] < 0 || keyStates[3] < 0) && row == cursorGroup) {
                        // prevRow -1 matches no row, which forces the toggled row to repaint this
                        // frame.
                        prevRow = -1;
                        logEnabled = !logEnabled;
                        if (!logEnabled) {
                            GloftDEHO.stopSound();
                        } else {
                            GloftDEHO.playSound(2, 0, 1);
                        }
                    }
                    valueId = logEnabled ? 156 : 157;
                }
                if (row == 1) {
                    if ((keyStates[4] < 0 || keyStates[3] < 0) && row == cursorGroup) {
                        prevRow = -1;
                        optionValues[1] = (optionValues[1] + 1) % 2;
                    }
                    valueId = optionValues[1] == 1 ? 156 : 157;
                }
            }
            String s = GloftDEHO.getString(textId);
            BitmapFont.boldStyle = row == cursorGroup;
            // The label is measured with the fifteen-space pad, so labelWidth marks where the
            // value starts in the combined string.
            labelSprites[0].measure(new StringBuffer().append(s).append("               ").toString());
            int labelWidth = BitmapFont.textWidth;
            if (valueId != -1) {
                s = new StringBuffer().append(s).append("               ").append(GloftDEHO.getString(valueId)).toString();
            }
            labelSprites[0].measure(s);
            // Rows are 140/5 = 28 px apart, at y 118, 146, 174 and 202.
            int y = 90 + (row + 1) * 140 / 5;
            BitmapFont.boldStyle = false;
            int changed = prevRow != cursorGroup ? 1 : 0;
            // Only rows whose highlight changed are repainted, unless gameOverFlag repaints the
            // whole panel. The old row's band is cleared to black.
            if (row == cursorGroup && (gameOverFlag || changed != 0)) {
                fillColorRect(0, y - BitmapFont.lineHeight / 2 - 2 - 1, 240, BitmapFont.lineHeight + 1 + 1, 13571840);
            }
            if (changed != 0 && row == prevRow) {
                fillColorRect(0, 90 + (prevRow + 1) * 140 / 5 - BitmapFont.lineHeight / 2 - 2 - 1, 240, BitmapFont.lineHeight + 1 + 1, 0);
            }
            if (gameOverFlag || changed != 0 && (row == prevRow || row == cursorGroup)) {
                labelSprites[0].drawString(graphics, s, 180, y, 10, 1, row == cursorGroup);
            }
            if (loopCount == 167 && row != 2 && (gameOverFlag || changed != 0)) {
                // The arrows bracket the value. The left one sits 6 px before the value start; the
                // right one lands at x 186, since the width terms cancel to 180 + 6.
                GloftDEHO.drawArrow(graphics, 180 - BitmapFont.textWidth + labelWidth - 4 - 2, y + 2 - 4, 8, 16777215, false, true);
                GloftDEHO.drawArrow(graphics, 180 - BitmapFont.textWidth + labelWidth + (BitmapFont.textWidth - labelWidth) + 4 + 2, y + 2 - 4, 8, 16777215, false, false);
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }

    static final boolean canInterrupt() {
        // Pausing is refused in these loop and screen states, during dialogs or while locked, and
        // until sprite 39's frames are loaded.
        if (loopCount != 46 && loopCount != 173 && loopCount != 47 && loopCount != 48 && screenId != 9 && screenId != 21 && screenId != 58 && screenId != 49 && !inDialog && !locked
                && buttonSprites != null && buttonSprites[39] != null && buttonSprites[39].animData != null && buttonSprites[39].animData.frames != null) {
            return true;
        }
        return false;
    }

    static final void enterPauseScreen(int first, int second) throws Exception {
        if (!canInterrupt()) {
            return;
        }
        // The arguments, toggle and cursor group are kept in pendingArgs[0..3] before being reset
        // below, so pendingArgs needs at least four slots.
        pendingArgs[0] = first;
        pendingArgs[1] = second;
        pendingArgs[2] = toggleState ? 1 : 0;
        pendingArgs[3] = cursorGroup;
        inputDelay = -100;
        // Screen 49 makes canInterrupt refuse, so repeated calls do nothing while this screen is
        // up.
        screenId = 49;
        toggleState = false;
        cursorGroup = 0;
        loopCount = 113;
        GloftDEHO.pauseAudio(0);
    }

    static final boolean isAvailable(boolean flag) {
        return true;
    }

    // Reveals or hides the content in ten horizontal slices over time; true once finished.
    static final boolean drawBlindsTransition(int x, int y, int width, int height, int slices, int start, int frame, int style, boolean closing, int mode, boolean centered) {
        // Each slice starts changing step*50 ms after start and takes 300 ms. With closing false,
        // slices start fully shown and shrink in order 0 to 9. With closing true, they start empty
        // and grow in reverse, so slice 0 begins at 500 ms and ends at 800 ms, which is when the
        // method returns true.
        int sliceHeight = height / slices;
        for (int slice = 0; slice < 10; slice++) {
            int step;
            if (!closing) {
                graphics.setClip(0, y - (centered ? height / 2 : 0) + slice * sliceHeight, 240, sliceHeight);
                step = slice;
            } else {
                graphics.setClip(0, y - (centered ? height / 2 : 0) + slice * sliceHeight, 240, 0);
                step = 10 - slice;
            }
            if (elapsedSince(start) > step * 50) {
                int visible;
                if (!closing) {
                    // Example: a 20 px slice 150 ms past its step time shows 20 - 20*150/300 = 10
                    // px.
                    visible = sliceHeight - sliceHeight * (elapsedSince(start) - step * 50) / 300;
                } else {
                    visible = sliceHeight * (elapsedSince(start) - step * 50) / 300;
                }
                graphics.setClip(0, y - (centered ? height / 2 : 0) + (slice + 1) * sliceHeight - visible, 240, visible);
            }
            if (mode == 0) {
                graphics.drawImage(hudImages[frame], x, y, style);
            } else if (mode == 1) {
                drawSpriteFrame(graphics, style, frame, x, y, buttonSprites, true);
            } else if (mode == 2) {
                fillColorRect(x, y, width, height, style);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        if (elapsedSince(start) > 800) {
            return true;
        }
        return false;
    }

    static final void drawScreenFrame(boolean withTitle, int titleId, int textGroup) throws Exception {
        // The overloads default headerHeight to 26, the footer to on and the text group to 1.
        drawScreenFrame(withTitle, titleId, 26, true, textGroup);
    }

    static final void drawScreenFrame(boolean withTitle, int titleId) throws Exception {
        drawScreenFrame(withTitle, titleId, 26, true, 1);
    }

    static final void drawScreenFrame(boolean withTitle, int titleId, int headerHeight, boolean withFooter) throws Exception {
        drawScreenFrame(withTitle, titleId, headerHeight, withFooter, 1);
    }

    static final void drawScreenFrame(boolean withTitle, int titleId, int headerHeight, boolean withFooter, int textGroup) throws Exception {
        // Draw order matters: the stripe at y 14 goes over the header, and the footer goes over
        // the bottom of the 292 px body.
        fillColorRect(0, 0, 240, headerHeight, 16777215);
        fillColorRect(0, headerHeight, 240, 2, 0);
        fillColorRect(0, headerHeight + 2, 240, 292, 11131647);
        fillColorRect(0, 14, 240, 3, 8703487);
        if (withFooter) {
            fillColorRect(0, 294, 240, 17, 16777215);
            fillColorRect(0, 296, 240, 13, 6328552);
            fillColorRect(0, 311, 240, 2, 0);
        }
        if (withTitle) {
            if (withFooter) {
                drawSpriteFrame(graphics, 53, 3, 0, 296, buttonSprites, true);
            }
            if (titleId != -1) {
                labelSprites[0].drawString(graphics, GloftDEHO.getText(titleId, textGroup), 120, headerHeight / 2 - 4, 3, 0, true);
            }
        }
    }

    // Cycles through the queued hints, two seconds each.
    static final void drawHintTicker() throws Exception {
        // Each queue entry packs three bytes. Bits 0-7 hold the first icon, bits 8-15 the second
        // icon (99 means none) and bits 16-23 the text id. Example: 0x0A6305 gives icon 5, no
        // second icon and text 10. A zero entry draws nothing and leaves the index where it is.
        if (animReset) {
            animReset = false;
            animStart = (int) clockMillis;
        }
        currentAnim = animQueue[animIndex];
        if (currentAnim != 0) {
            int firstIcon = currentAnim & 0xff;
            int secondIcon = currentAnim >> 8 & 0xff;
            int textId = currentAnim >> 16 & 0xff;
            // Two icons sit 10 px either side of x 21, at 11 and 31; a single icon sits at 21.
            itemGap = secondIcon != 99 ? 10 : 0;
            drawSpriteFrame(graphics, 36, firstIcon, 21 - itemGap, 301, buttonSprites, true);
            if (secondIcon != 99) {
                drawSpriteFrame(graphics, 36, secondIcon, 21 + itemGap, 301, buttonSprites, true);
            }
            labelSprites[0].drawString(graphics, GloftDEHO.getText(textId, 1), 46, 301, 6, 0);
            if (elapsedSince(animStart) > 2000) {
                animIndex++;
                // The queue wraps at animCount, not at the array length.
                if (animIndex == animCount) {
                    animIndex = 0;
                }
                animReset = true;
            }
        }
    }

    static final boolean drawLevelSelect(boolean active, int level, boolean showResult) throws Exception {
        if (active && !scrolling && level == -1) {
            if (keyStates[1] < 0) {
                scrollDir = -1;
                scrollStarted = false;
                playCursorSound(true);
                // At group 4 with offset 3, moving up switches the group at once with no
                // animation. Otherwise only the offset drops, and it never goes below 0.
                if (cursorGroup == 4 && cursorOffset == 3) {
                    scrollDir = 0;
                    cursorGroup--;
                    cursorCell = defaultCellOf(cursorGroup);
                    clipFull = false;
                    scrollStarted = true;
                } else {
                    cursorOffset--;
                    if (cursorOffset < 0) {
                        cursorOffset = 0;
                    }
                }
            } else if (keyStates[2] < 0) {
                scrollDir = 1;
                scrollStarted = false;
                playCursorSound(true);
                // Moving down from offset 3 likewise switches the group without animation. In
                // other cases scrollDir stays 1 and the animation starts below.
                if (cursorGroup < 4 && cursorOffset == 3) {
                    scrollDir = 0;
                    cursorGroup++;
                    cursorCell = defaultCellOf(cursorGroup);
                    clipFull = false;
                    scrollStarted = true;
                }
            }
            if (keyStates[3] < 0 && lockFlags[cursorGroup] != 0) {
                cursorCell--;
                playCursorSound(true);
            } else if (keyStates[4] < 0 && lockFlags[cursorGroup] != 0) {
                cursorCell++;
                playCursorSound(true);
            }
            // A scroll that would leave groups 0..4 is cancelled.
            if (cursorGroup + scrollDir < 0 || cursorGroup + scrollDir > 4) {
                clipFull = true;
                scrollStarted = true;
                scrollDir = 0;
            }
            // Left and right can push cursorCell past either end of the group's cells, so it is
            // clamped back.
            if (cursorCell < 0 || cursorCell > cellIds[cursorGroup].length - 1) {
                cursorCell = cursorCell < 0 ? 0 : cellIds[cursorGroup].length - 1;
            }
            // Only levels with nonzero progress can be chosen. cursorCell is replaced by the level
            // id and selectedLevel gets that id minus one. This is the only path that returns
            // true.
            if (keyStates[5] < 0 && levelProgress(cellIds[cursorGroup][cursorCell]) != 0) {
                cursorCell = cellIds[cursorGroup][cursorCell];
                Camera.selectedLevel = cursorCell - 1;
                return true;
            }
            if (!scrollStarted) {
                scrolling = true;
                scrollStarted = true;
                lastTime = (int) clockMillis;
            }
        }
        if (scrolling) {
            graphics.setClip(0, 29, 240, 169);
        } else {
            graphics.setClip(0, 0, 240, 320);
        }
        if (level == -1) {
            drawScreenFrame(true, 15);
        } else {
            drawScreenFrame(true, -1);
        }
        if (level == -1) {
            fillColorRect(216, 0, 24, 14, 1599728);
            drawSpriteFrame(graphics, 53, 6, 228, 0, buttonSprites, true);
            drawColorLine(0, 14, 240, 14, 8703487);
            labelSprites[0].drawString(graphics, new StringBuffer().append("").append(completionPercent).toString(), 231, 3, 24, 1, true);
            labelSprites[0].drawString(graphics, "%", 232, 4, 20, 1, false);
        }
        if (active) {
            if (level == -1) {
                int scrollOffset = 0;
                // Each group row is 78 px and a scroll lasts 300 ms. Moving down, the offset runs
                // from 0 to -78; moving up, it runs from -78 to 0. Example: 150 ms into a down
                // scroll gives -39.
                if (scrollDir != 0) {
                    if (scrollDir == 1) {
                        scrollOffset = -1 * scrollDir * 78 * elapsedSince(lastTime) / 300;
                    } else {
                        scrollOffset = -78 + -1 * scrollDir * 78 * elapsedSince(lastTime) / 300;
                    }
                    // The scroll is committed only after a full row, or after the offset passes
                    // zero when going up. Only then do cursorGroup and its default cell change.
                    if (Math.abs(scrollOffset) > 78 || scrollDir == -1 && scrollOffset > 0) {
                        scrollOffset = 0;
                        cursorGroup += scrollDir;
                        cursorCell = defaultCellOf(cursorGroup);
                        clipFull = false;
                        scrolling = false;
                        if (scrollDir == 1) {
                            if (cursorGroup < 3) {
                                cursorOffset = cursorGroup;
                            } else {
                                cursorOffset = 3;
                            }
                        }
                        scrollDir = 0;
                    }
                }
                // The third row is drawn only while scrolling, as it slides into view; at rest two
                // rows show.
                for (int row = 0; row < 3; row++) {
                    if (scrolling || row < 2) {
                        drawLevelRow(row, row + cursorOffset == cursorGroup, -1, scrollOffset, false);
                    }
                }
            } else {
                // selectLevel changes cursorGroup and cursorCell, so both are saved and restored
                // around the result view.
                byte savedGroup = cursorGroup;
                int savedCell = cursorCell;
                selectLevel(level);
                cursorOffset = cursorGroup - 1;
                if (!showResult) {
                    drawLevelRow(1, true, cursorCell, 0, false);
                } else {
                    // With a limit of 1, the new value shows once levelReady is set; with a larger
                    // limit it shows after one second. The effect fires only once, and only if the
                    // value changed.
                    if (levelLimit == 1 && levelReady || levelLimit > 1 && elapsedSince(lastEventTime) > 1000) {
                        if (!promptShown && lastCellLevel != levelLimit) {
                            promptShown = true;
                            triggerEffect(6, 0, 1);
                            buttonPressed = true;
                        }
                        // level is 1-based here, so level 3 writes cellLevels[2].
                        cellLevels[level - 1] = (byte) lastCellLevel;
                        dirty2 = true;
                    } else {
                        cellLevels[level - 1] = (byte) levelLimit;
                        buttonPressed = false;
                    }
                    drawLevelRow(1, true, -1, 0, true);
                }
                cursorGroup = (byte) savedGroup;
                cursorCell = (byte) savedCell;
            }
        }
        if (active && level == -1 && !scrolling) {
            // Example: cell 2 in visible row 1 puts the marker at x 154, y 177.
            drawSpriteFrame(graphics, 68, 4, 93 + cursorCell * 21 + 19, 70 + (cursorGroup - cursorOffset) * 78 + 19 + 10, buttonSprites, true);
        }
        if (!scrolling) {
            drawSoftkeyBar(248, 36, 2);
        }
        if (active && !scrolling) {
            if (lockFlags[cursorGroup] == 1) {
                byte prevGroup = 0;
                int prevCell = 0;
                if (level != -1) {
                    prevGroup = cursorGroup;
                    prevCell = cursorCell;
                }
                selectLevel(level);
                if (level == -1) {
                    labelSprites[0].drawString(graphics, new StringBuffer().append("#").append(cellIds[cursorGroup][cursorCell]).toString(), 2, 243, 20, 0, false);
                } else {
                    labelSprites[0].drawString(graphics, new StringBuffer().append("#").append(level).toString(), 2, 243, 20, 0, false);
                }
                if (isLevelCompleted(cellIds[cursorGroup][cursorCell])) {
                    drawSpriteFrame(graphics, 68, 10, 2, 254, buttonSprites, true);
                }
                if (levelProgress(cellIds[cursorGroup][cursorCell]) != 0) {
                    if (level == -1) {
                        // Level names start at text 21, so level id 1 reads text 21.
                        labelSprites[0].drawString(graphics, fitText(0, GloftDEHO.getText(21 + cellIds[cursorGroup][cursorCell] - 1, 1), 120, false), 130, 249, 3, 0, true);
                    } else {
                        labelSprites[0].drawString(graphics, fitText(0, GloftDEHO.getText(21 + level - 1, 1), 120, false), 130, 249, 3, 0, true);
                    }
                } else {
                    labelSprites[0].drawString(graphics, GloftDEHO.getText(6, 1), 130, 249, 3, 0, false);
                }
                if (level != -1) {
                    cursorGroup = (byte) prevGroup;
                    cursorCell = (byte) prevCell;
                }
            } else {
                labelSprites[0].drawString(graphics, GloftDEHO.getText(6, 1), 120, 249, 3, 0, false);
            }
        }
        if (!scrolling) {
            if (level == -1) {
                labelSprites[0].drawString(graphics, GloftDEHO.getText(45, 1), 59, 298, 24, 0, false);
                labelSprites[0].drawString(graphics, GloftDEHO.getString(266 + helpPage), 61, 298, 20, 1, false);
            } else {
                labelSprites[0].drawString(graphics, GloftDEHO.getString(303), 1, 298, 20, 1, true);
            }
        }
        if (!scrolling) {
            drawHintTicker();
        }
        if (!scrolling && level == -1) {
            drawSoftkeys(true);
        }
        // The arrows are drawn after the clip reset so they stay visible outside the scroll clip.
        graphics.setClip(0, 0, 240, 320);
        if (level == -1) {
            if (cursorGroup < 4) {
                drawSpriteFrame(graphics, 68, 7, 120, 210, buttonSprites, true);
            }
            if (cursorGroup > 0) {
                drawSpriteFrame(graphics, 68, 8, 120, 44, buttonSprites, true);
            }
            finishFrame();
        }
        return false;
    }
}

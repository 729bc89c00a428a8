import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static int stateValue;
    static byte[][] dataTables;
    static int counterValue;
    static boolean pendingFlag;
    static Level[] levels;
    static boolean activeFlag;
    static int vibrateFlag;
    static int pendingIndex = -1;
    static int requestedIndex = -1;
    static int tickCount;
    static boolean redrawFlag;
    static Sprite[] menuSprites;
    static Sprite[] hudSprites;
    static Sprite[] iconSprites;
    static Sprite[] itemSprites;
    static Sprite[] effectSprites;
    static Sprite[] backgroundSprites;
    static Sprite[] extraSprites;
    static Animation[] animations;
    static Animation[] buttonSprites;
    static Sprite[] gamelbs;
    static boolean hudHidden;
    static int currentLevel;
    static int levelScore;
    static int auxCounter;
    static boolean pausedFlag;
    static int confirmTime;
    static boolean showFlag = false;
    static boolean popupActive = false;
    static boolean clearBottomBar;
    static boolean popupShown;
    static boolean popupClosing;
    static boolean popupBusy;
    static int popupStartTime;
    static int popupPage;
    static boolean popupHasIcon;
    static int popupIcon;
    static int popupPageCount;
    static int popupTextId;
    static int popupTitleId;
    static int popupWidth;
    static int popupHeight;
    static int popupMode;
    static int displayedScore = 0;
    static int targetIndex = 0;
    static int[] scoreTargets = {1500, 4500, 9300, 16300};
    /**
     * Indexed by GameData.levelIndex. Values 0 to 4 are added to sprite 19 and text 26.
     */
    static byte[] lvlM = {4, 0, 2, 1, 0, 0, 0, 1, 3, 1, 1, 2, 3, 4, 4, 1, 2, 0, 2, 2, 3, 3, 3, 2};
    static boolean listDirty;
    static int[] options;
    static boolean focusChanged;
    static int focusRow;
    static boolean focusFlag;
    static boolean timerRunning;
    static int buttonWidth;
    static int fadeHeight;
    static boolean listMeasured;
    static int listHeight;
    static int listTitleHeight;
    static int listOffset;
    static int wipeHeight;
    static int wipeTop;
    static int wavePhase;
    static int waveAmplitude;
    static int slotX;
    static int slotY;
    static int wipeStartTime;
    static int loadProgress;
    static int loadingTipId;
    static boolean loadingHeaderDrawn;
    static boolean dialogPending;
    static int dialogTextId;
    static int dialogValue;
    static boolean dialogForce;
    static int pageTextHeight;
    static int pageFirstText;
    static int pageCount;
    static int pageCursor;
    static int pageSelected;
    static int pageScroll;
    static boolean dialogYes;
    static int focusSlot;
    static int itemSelection;
    static int timerFrame;
    static int recordStart;
    static int recordCount;
    static int slotCount;
    static int patternX;
    static int patternY;
    static Graphics g;
    static byte[] bPress;
    static long clockMillis;

    static final void drawPanel(int x, int y, int w, int h, boolean centered, boolean dragging, int shakeOffset, int style) {
        if (centered) {
            x -= w / 2;
            y -= h / 2;
        }

        // Every later coordinate uses this narrowed width, so the right-hand corner sprites at x +
        // w stay inside the requested box. For example, a width of 140 is laid out as 137.
        w -= 3;

        // The shadow is offset 2 right and 3 down and is drawn first, so the border and fill cover
        // all of it except the offset edge.
        fillRectColor(x + 3 + 2, y + 3, w - 6 + 1, h + 1, 0);
        fillRectColor(x + 2, y + 3 + 3, w + 1, h - 6 + 1, 0);

        // This tests the narrowed width, so shadow corners appear only when the original width is
        // above 9.
        if (w > 6 && vibrateFlag != 165) {
            drawSprite(g, 11, 30, x + w + 2, y + 3, buttonSprites, true);
            drawSprite(g, 11, 31, x + 2, y + h + 3, buttonSprites, true);
            drawSprite(g, 11, 32, x + w + 2, y + h + 3, buttonSprites, true);
        }

        int border = 6328552;

        if (style == 3 || style == 1) {
            border = 15681137;
        } else if (style == 4 || style == 2) {
            border = 3385933;
        }

        drawRectColor(x + 3, y, w - 6, h, 16777215);
        drawRectColor(x + 3, y + 1, w - 6, h - 2, border);
        drawRectColor(x, y + 3, w, h - 6, 16777215);
        drawRectColor(x + 1, y + 3, w - 2, h - 6, border);

        if (style == 2 || style == 1) {
            fillRectColor(x + 2, y + 2, w - 4 + 1, h - 4 + 1,
                    style == 2 ? 15004898 : 16763337);
        } else {
            fillRectColor(x + 2, y + 2, w - 4 + 1, h - 4 + 1, 16777215);
        }

        if (w > 6 && vibrateFlag != 165) {
            int s = style;
            // Styles 3 and 4 reuse the corner frames of styles 1 and 2. Style 3, for example,
            // draws frames 18, 21, 24 and 27.
            if (style == 3 || style == 4) {
                s -= 2;
            }

            drawSprite(g, 11, 17 + s, x, y, buttonSprites, true);
            drawSprite(g, 11, 20 + s, x + w, y, buttonSprites, true);
            drawSprite(g, 11, 23 + s, x, y + h, buttonSprites, true);
            drawSprite(g, 11, 26 + s, x + w, y + h, buttonSprites, true);
        }

        // The drag marker needs a narrowed width above 14 so that it fits between the corners.
        if (dragging && w > 14) {
            drawSprite(g, 11, 29, x + 14 - shakeOffset, y + h, buttonSprites, true);
        }
    }

    static final void drawOptionList(int titleId, boolean hasTitle, int firstOptionId, int count, int cursor, int selectedIndex, int x, int y, int width, boolean alternate, int style) throws Exception {
        drawOptionListWithData(titleId, hasTitle, firstOptionId, count, cursor, selectedIndex, x, y, width, alternate, style, false, null);
    }

    static final void drawOptionListWithData(int titleId, boolean hasTitle, int firstOptionId, int count, int cursor, int selectedIndex, int x, int y, int width, boolean alternate, int style, boolean hasData, int[] data) throws Exception {
        drawSelectableList(titleId, hasTitle, firstOptionId, count, cursor, selectedIndex, x, y, width, alternate, style, hasData, data, false, false);
    }

    static final void drawSelectableList(int titleId, boolean hasTitle, int firstOptionId, int count, int cursor, int selectedIndex, int x, int y, int width, boolean alternate, int style, boolean hasData, int[] data, boolean customFont, boolean blink) throws Exception {
        // Panel height is measured once and cached until listMeasured is cleared
        if (!listMeasured) {
            listOffset = 0;
            listTitleHeight = 0;

            if (titleId != -1) {
                listTitleHeight = measureText(0, GloftDEHO.getText(titleId), width - 10, customFont);
            }

            // 10 is 5 pixels of padding above and below. Each option then adds a 5-pixel gap plus
            // its wrapped height.
            listHeight = 10 + listTitleHeight;

            if (hasTitle) {
                for (int i = 0; i < count; i++) {
                    listHeight += 5 + measureText(0, GloftDEHO.getText(firstOptionId + i), width - 10, true);
                }
            }

            listMeasured = true;
        }

        drawPanel(x, y, width, listHeight, false, false, 0, style);
        blinkDue(500);

        if (titleId != -1 && (!blink || (blink && showFlag))) {
            gamelbs[0].drawString(g, wrapText(0, GloftDEHO.getText(titleId), width - 10, customFont), x + 5, y + 5, 20, customFont ? 1 : 0);
        }

        if (hasTitle) {
            for (int i = 0; i < count; i++) {
                // Non-cursor rows are always drawn. The cursor row is drawn only when alternate is
                // true, so a caller can hide it on some frames.
                if ((i == cursor && alternate) || i != cursor) {
                    gamelbs[0].drawString(g, GloftDEHO.getText(firstOptionId + i),
                            x + 5 + (titleId != -1 ? 20 : 0),
                            y + 5 + listTitleHeight + (i + 1) * 5 + i * 9 + 2,
                            20,
                            i == cursor ? 1 : 0);
                }

                // With a null data array every row passes this test, so hasData must be false
                // whenever data is null. When hasData is set, data needs at least count entries: 0
                // draws nothing and -1 draws "X".
                if (data == null || data[i] != 0) {
                    if (hasData) {
                        if (data[i] != -1) {
                            drawNumberBadge(
                                    x + width - 25,
                                    y + 5 + listTitleHeight + (i + 1) * 5 + i * 9,
                                    data[i]
                            );
                        } else {
                            gamelbs[0].drawString(g, "X",
                                    x + width - 25,
                                    y + 5 + listTitleHeight + (i + 1) * 5 + i * 9 + 2,
                                    20, 0, true);
                        }
                    } else if (i == selectedIndex) {
                        // Without data, only the row at selectedIndex gets a badge, and it always
                        // shows 30.
                        drawNumberBadge(
                                x + width - 25,
                                y + 5 + listTitleHeight + (i + 1) * 5 + i * 9,
                                30
                        );
                    }
                }
            }

            if (vibrateFlag != 165) {
                drawSprite(g, 11, 16,
                        x + 5 + (titleId != -1 ? 20 : 0),
                        y + 5 + listTitleHeight + (cursor + 1) * 5 + cursor * 9,
                        buttonSprites, true);
            }
        }
    }

    static final void drawNumberBadge(int x, int y, int number) {
        gamelbs[0].drawString(g, new StringBuffer().append("").append(number).toString(), x, y + 2, 24, 0, true);
        drawSprite(g, 52, 2, x + 8, y + 1, buttonSprites, true);
    }

    static final void drawSlotRow(int itemCount, boolean onlyCursor, int draggingIndex, int dragOffsetX, boolean highlightDropTarget) throws Exception {
        int slotSize = 38;
        int rowCount = 1;

        // This centres the row on x 120. With 3 items, startX is 120 - 2*38/2 = 82, giving slots
        // at 82, 120 and 158.
        int startX = 120 - (itemCount - 1) * slotSize / 2;

        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < itemCount; col++) {
                if (highlightDropTarget) {
                    drawSprite(g, GameData.spriteBase + 4, 14,
                            startX + col * slotSize + dragOffsetX,
                            160 + row * 46,
                            GameData.sprites, true);
                }

                // draggingIndex selects what is drawn: -1 draws every slot, -2 draws only the
                // slots below starCount, and 0 or more skips that slot here so the onlyCursor pass
                // can draw it alone.
                if ((!onlyCursor && draggingIndex == -1)
                        || (!onlyCursor && draggingIndex == -2 && col < levels[currentLevel].starCount)
                        || (!onlyCursor && draggingIndex >= 0 && draggingIndex != col)
                        || (onlyCursor && draggingIndex == col)) {
                    drawItemIcon(
                            startX + col * slotSize + dragOffsetX, 160 + row * 46,
                            true, 7, false
                    );
                }

                // slotX and slotY record either the dragged slot or, with -2, the first slot past
                // starCount.
                if ((onlyCursor && col == draggingIndex)
                        || (!onlyCursor && draggingIndex == -2 && col == levels[currentLevel].starCount)) {
                    slotX = startX + col * slotSize + dragOffsetX;
                    slotY = 160 + row * 46;
                }
            }
        }

        wipeHeight = 46;
        wipeTop = 114;
    }

    static final boolean updateWipe(int draggingIndex) throws Exception {
        int diff = 0;

        // Redraws the row in 3-pixel strips, each with its own wave offset
        for (int y = wipeTop; y < wipeTop + wipeHeight; y++) {
            if (y % 3 == 0) {
                g.setClip(0, y, 240, 3);
                drawSlotRow(
                        slotCount,
                        false,
                        draggingIndex,
                        GloftDEHO.fixedToInt(GloftDEHO.sin(wavePhase) * waveAmplitude / 2),
                        false
                );

                wavePhase = (wavePhase + 15) % 255;
                // The full 240x320 clip must be restored before the black band is filled, or the
                // band would be cut to the 3-pixel strip.
                g.setClip(0, 0, 240, 320);

                // The band grows from 0 to 4 pixels over 800 ms and is centred on y. At 400 ms it
                // is 2 pixels tall.
                diff = 4 * elapsedSince(wipeStartTime) / 800;

                fillRectColor(0, y - diff / 2, 240, diff, 0);
            }
        }

        // The dragged slot is redrawn last without a clip or offset, so it stays steady on top of
        // the waving row.
        drawSlotRow(slotCount, true, draggingIndex, 0, false);

        // The amplitude ramps from 0 to 12 over 800 ms. It is clamped and completion is reported
        // once more than 800 ms have passed, so callers repeat the call until it returns true.
        waveAmplitude = 12 * elapsedSince(wipeStartTime) / 800;

        if (elapsedSince(wipeStartTime) > 800) {
            waveAmplitude = 12;
            return true;
        }

        return false;
    }

    static final void drawItemIcon(int x, int y, boolean special, int frame, boolean isPlayer) throws Exception {
        // This reduces to special || frame != -1. With special false and frame -1, the shared
        // sprite keeps whatever frame it had last.
        if (special || (!special && frame != -1)) {
            GameData.sprites[GameData.spriteBase + 3].frame = frame;
        }

        drawSprite(g, GameData.spriteBase + 3, 17, x, y, GameData.sprites, true);
    }

    static final void startPopup(int count, int firstId, int title, int kind, int mode) throws Exception {
        // With options[1] at 0, a key-driven popup is not shown and goes straight into closing.
        if (options[1] == 0 && mode == 1) {
            dismissPopup();
            return;
        }

        popupActive = true;
        popupClosing = false;
        popupShown = false;
        popupPage = 0;
        popupBusy = true;
        popupStartTime = (int) clockMillis;

        popupPageCount = count;
        popupTextId = firstId;
        popupIcon = kind;
        // Kind 99 means there is no icon. With an icon, page 0 shows the icon, so text pages are
        // numbered one lower, which is the "- 1" used in the text ids.
        popupHasIcon = kind != 99;
        popupMode = mode;
        popupTitleId = title;

        // Any other mode keeps the width and height of the previous popup.
        if (mode == 1) {
            popupWidth = 160;
            popupHeight = 130;
        } else if (mode == 2 || mode == 4 || mode == 5) {
            popupWidth = 140;
            popupHeight = measureText(0, GloftDEHO.getText(popupTextId + popupPage - (popupHasIcon ? 1 : 0)), 124, false) + 16;
        } else if (mode == 3) {
            popupWidth = 100;
            // The text wraps at 48 pixels to leave room for the badge on the right, and the height
            // never drops below 44.
            popupHeight = measureText(0, GloftDEHO.getText(popupTextId), 48, false) + 16;

            if (popupHeight < 44) {
                popupHeight = 44;
            }
        }
    }

    static final void dismissPopup() {
        resetCursor(true);
        popupStartTime = (int) clockMillis;
        popupClosing = true;
    }

    static final boolean updatePopup() {
        if (popupActive) {
            // Mode 1 pages on a key press. Modes 2, 4 and 5 page after 2500 ms and mode 3 after
            // 2000 ms, measured from popupStartTime.
            if ((popupMode == 1 && (bPress[5] < 0 || bPress[2] < 0))
                    || (popupMode == 2 && elapsedSince(popupStartTime) > 2500)
                    || (popupMode == 4 && elapsedSince(popupStartTime) > 2500)
                    || (popupMode == 5 && elapsedSince(popupStartTime) > 2500)
                    || (popupMode == 3 && elapsedSince(popupStartTime) > 2000)) {
                popupPage++;
            }

            // This returns false while a popup is up. It returns true, and clears popupBusy, only
            // after drawing has ended the popup.
            return false;
        }

        popupBusy = false;
        return true;
    }

    static final void drawPopup() throws Exception {
        // Past the last page, closing starts once. resetPopupState then clears popupActive in the
        // same call.
        if ((popupPage > popupPageCount - 1) && !popupClosing) {
            dismissPopup();
        }

        resetPopupState();

        if (popupShown && !popupClosing) {
            if (popupTitleId != -1) {
                gamelbs[0].drawString(g, GloftDEHO.getText(popupTitleId), 120, 105, 17, 1);
            }

            if (popupPage == 0 && popupHasIcon) {
                blinkDue(500);
                if (showFlag) {
                    drawSprite(g, GameData.spriteBase + 2, popupIcon, 120, 160, GameData.sprites, false);
                }
            } else if (popupMode == 1) {
                gamelbs[0].drawString(g,
                        wrapText(0, GloftDEHO.getText(popupTextId + popupPage - (popupHasIcon ? 1 : 0)), popupWidth - 16, false),
                        (120 - popupWidth / 2) + 8, 160, 6, 0);
            } else if (popupMode == 2 || popupMode == 4 || popupMode == 5) {
                gamelbs[0].drawString(g,
                        wrapText(0, GloftDEHO.getText(popupTextId + popupPage - (popupHasIcon ? 1 : 0)), popupWidth - 16, false),
                        (120 - popupWidth / 2) + 8, 160, 6, 0);
            } else if (popupMode == 3) {
                gamelbs[0].drawString(g,
                        wrapText(0, GloftDEHO.getText(popupTextId + popupPage - (popupHasIcon ? 1 : 0)), 48, false),
                        (120 - popupWidth / 2) + 8, 160, 6, 0);

                drawBadge(levels[currentLevel].badgeValue, (120 + popupWidth / 2 - 8) - 14, 160);
            }

            // The "more" arrow is shown only while pages remain after the current one.
            if (popupPageCount > 1 && popupPage < popupPageCount - 1) {
                drawSprite(g, 39, 20, 120, 215, buttonSprites, true);
            }
        }
    }

    static final void resetPopupState() {
        if (!popupShown) {
            popupShown = true;
            setBlink(true);
        }

        if (!popupClosing) {
            int style = 0;
            // Mode 2 uses panel style 0, mode 4 uses style 4 and every other mode uses style 3.
            if (popupMode != 2) {
                style = popupMode == 4 ? 4 : 3;
            }

            drawPanel(120, 160, popupWidth, popupHeight, true, false, 0, style);
        } else {
            popupActive = false;
        }
    }

    static final void drawHeader(boolean goalMode, boolean smallVersion) throws Exception {
        // Static header parts are drawn only once, so loadingHeaderDrawn must be cleared before
        // the next load screen.
        if (!loadingHeaderDrawn) {
            drawPanelHeader(false, -1);

            fillRectColor(0, 0, 240, 96, 16777215);
            fillRectColor(0, 86, 240, 2, 8899839);
            drawLineColor(0, 96, 240, 96, 6328552);
            drawLineColor(0, 97, 240, 97, 0);

            if (!goalMode && !smallVersion) {
                gamelbs[0].drawString(g, GloftDEHO.getText(96), 120, 76, 17, 0, true);
            } else {
                gamelbs[0].drawString(g, GloftDEHO.getText(96), 240 - 4, 76, 24, 0, true);
            }

            if (goalMode) {
                // This indexes buttonSprites by lvlM, so GameData.levelIndex must be below 24.
                if (buttonSprites[19 + lvlM[GameData.levelIndex]] != null) {
                    drawSprite(g, 19 + lvlM[GameData.levelIndex], 0, 0, 86, buttonSprites, true);
                }
            }

            loadingHeaderDrawn = true;
        }

        fillRectColor(8, 300, 224, 6, 16777215);

        // A loadProgress of 0 to 10 maps to 0 to 222 pixels, so 5 gives 111. Larger values are
        // clamped so the bar stays inside the 1-pixel frame.
        int barWidth = loadProgress * 222 / 10;
        if (barWidth > 224 - 2) {
            barWidth = 224 - 2;
        }

        fillRectColor(8 + 1, 300 + 1, barWidth, 4, 13373970);

        // A loadProgress that is a multiple of 11, including 0, clears the tip, and it is then
        // reselected from the level index.
        if (loadProgress % 11 == 0) {
            loadingTipId = -1;
        }

        if (loadingTipId == -1) {
            loadingTipId = 115 + GameData.levelIndex;
        }

        String tip = null;
        int tw = 0;
        int th = 0;

        if (goalMode) {
            tip = wrapText(0, GloftDEHO.getText(loadingTipId), 210, false);
            tw = measureText(0, GloftDEHO.getText(loadingTipId), 210, false);
            th = gamelbs[0].getHeight() + (gamelbs[0].metrics[0] & 255) + 1;
        }

        if (goalMode) {
            drawRoundedPanel(195, 140, 1);
        }

        if (goalMode) {
            if (loadingTipId != -1) {
                gamelbs[0].drawString(g, tip, 120, 195 - th / 2, 3, 0);
                gamelbs[0].drawString(g, GloftDEHO.getText(26 + lvlM[GameData.levelIndex]), 200, 195 + tw / 2 - th / 2, 24, 1);
            }
        }
    }

    static final void setDialog(int r, int tropicalRank, int stringId, int value, boolean enabled, boolean force) {
        dialogTextId = stringId;
        dialogValue = value;
        dialogForce = force;
        dialogPending = true;
    }

    static final void drawFrame2(boolean hud) throws Exception {
        drawRectColor(3 + 1, 21 + 3, 231, 271, 16777215);
        if (!hud) {
            {
                g.setColor(0);
                g.drawLine(1 + 1, 161 + 3, 10 + 1, 161 + 3);
                g.drawLine(228 + 1, 161 + 3, 236 + 1, 161 + 3);
                g.drawLine(115 + 1, 30 + 3, 123 + 1, 30 + 3);
                g.drawLine(115 + 1, 294 + 3, 123 + 1, 294 + 3);
            }

            g.setColor(16270370);
            g.fillRect(1 + 1, 150 + 3, 10, 11);
            g.fillRect(228 + 1, 150 + 3, 9, 11);
            g.fillRect(115 + 1, 19 + 3, 9, 11);
            g.fillRect(115 + 1, 283 + 3, 9, 11);

            gamelbs[0].drawString(g, "4", 1 + 1 + 3, 158 + 3, 6, 0, true);
            gamelbs[0].drawString(g, "6", 236 + 1, 158 + 3, 10, 0, true);
            gamelbs[0].drawString(g, "2", 120 + 1, 22 + 3, 17, 0, true);
            gamelbs[0].drawString(g, "8", 120 + 1, 296 + 3, 33, 0, true);

            gamelbs[0].drawString(g, "4", 4, 158 + 2, 6, 1, true);
            gamelbs[0].drawString(g, "6", 234 + 2, 158 + 2, 10, 1, true);
            gamelbs[0].drawString(g, "2", 119 + 1, 24, 17, 1, true);
            gamelbs[0].drawString(g, "8", 119 + 1, 298, 33, 1, true);
        }

        g.setClip(0, 0, 240, 320);

        // The bottom bar is cleared once per request, and only after the full-screen clip is
        // restored.
        if (clearBottomBar) {
            clearBottomBar = false;
            fillRectColor(0, 300, 240, 20, 0);
        }
    }

    static final void drawBottomBar(boolean safe) throws Exception {
        drawTopBar(safe, 25);
    }

    static final void drawTopBar(boolean safe, int labelId) throws Exception {
        drawButton(safe, labelId, 240 - 3, 320 - 17, false);
    }

    static final void drawButton(boolean safe, int labelId, int x, int y, boolean dragging) throws Exception {
        if (safe) {
            gamelbs[0].drawString(g, GloftDEHO.getText(labelId), 240 - 1, 320 - 16, 10, 1, true);
        } else {
            // measureFlag is set before measuring so that Sprite.textWidth holds this label's
            // width.
            Sprite.measureFlag = true;
            gamelbs[0].measureString(GloftDEHO.getText(labelId));
            buttonWidth = Sprite.textWidth + 4;

            int s = 0;
            if (dragging) {
                // While dragging, the button shifts left by half its width. It is otherwise
                // right-aligned at x.
                s = buttonWidth / 2;
            }

            {
                drawRectColor(x + 1 - s - buttonWidth, y, buttonWidth - 3, 12, 0);
                fillRectColor(x - s - buttonWidth, y, buttonWidth, 12, 15677029);
                gamelbs[0].drawString(g, GloftDEHO.getText(labelId), x + 2 - s - buttonWidth, y + 2, 20, 1, true);
            }
        }
    }

    static final void drawTimer() {
        if (hudHidden) {
            return;
        }

        if (levels[currentLevel].timeLimit > 0) {
            {
                fillArcColor(195, 262, 36, 36, 0, 360, 16777215);
                fillArcColor(196, 263, 34, 34, 0, 360, 1089535);
                fillArcColor(199, 266, 28, 28, 0, 360, 16777215);
                // timerFrame is expected to be 1 or more. Frame 1 maps to sprite frame 7.
                drawSprite(g, 13, 7 + (timerFrame - 1), 212, 277, buttonSprites, true);
            }
        } else {
            // A level without a time limit opens menu 13 and stops the timer instead of drawing
            // the dial.
            openMenu(13);
            timerRunning = false;
        }
    }

    static final void drawBanner(int iconId) {
        drawBannerOffset(iconId, 0);
    }

    static final void drawBannerOffset(int iconId, int offset) {
        drawBannerBar(iconId, offset, 24);
    }

    static final void drawBannerBar(int iconId, int offset, int barHeight) {
        fillRectColor(0, 264 - offset, 240, 4, 16777215);
        fillRectColor(0, 268 - offset, 240, 32, 0);
        // The bar is centred on y 284 - offset. A height of 24 puts its top at 272.
        fillRectColor(0, 284 - barHeight / 2 - offset, 240, barHeight, 11450620);

        drawSprite(g, 35, iconId, -5, 296 - offset, buttonSprites, true);
    }

    static final void drawScrollingPanel(int height, int speed, int color, boolean horizontal) throws Exception {
        boolean completed = false;

        patternX = 0;
        patternY = (320 - height) / 2;

        fillRectColor(0, (320 - height) / 2, 240, height, color);

        // Sweeps a column of tiles across the band until it leaves the screen
        while (!completed) {
            int x = patternX;
            for (int y = patternY; y <= (320 - height) / 2 + height; y += 8) {
                // With horizontal set, tiles inside the central area are skipped, so only the
                // edges get the pattern.
                if (!horizontal || x <= 24 || x >= 216 || y <= 40 || y >= 216) {
                    drawSprite(g, 65, 0, x, y, buttonSprites, true);
                }
            }

            patternX += 5;
            patternY++;

            if (patternY - (320 - height) / 2 >= 8) {
                patternY = (320 - height) / 2;
            }

            if (patternX > 240) {
                completed = true;
            }
        }
    }

    static final void computePageWidth(int pageId) throws Exception {
        pageTextHeight = 0;
        seekRecord(pageId, 19);
        advanceRecord();

        pageFirstText = recordStart;
        pageCount = recordCount;

        for (int i = 0; i < pageCount; i++) {
            pageTextHeight += measureText(0, GloftDEHO.getPackText(pageFirstText + i, 2), 208, false);
        }

        // This sums page heights at a wrap width of 208, plus a 30-pixel gap between pages and 16
        // of padding. Three pages add 76.
        pageTextHeight += (recordCount - 1) * 30 + 16;
    }

    static final boolean handleListInput(boolean dryRun) throws Exception {
        // Movement is ignored once a choice is confirmed or in dry runs. listDirty is set only
        // when the cursor actually moves.
        if (bPress[1] < 0 && !dialogYes && !dryRun) {
            pageCursor--;

            if (pageCursor < 0) {
                pageCursor = 0;
            } else {
                listDirty = true;
            }
        } else if (bPress[2] < 0 && !dialogYes && !dryRun) {
            pageCursor++;

            if (pageCursor > pageCount - 1) {
                pageCursor = pageCount - 1;
            } else {
                listDirty = true;
            }
        } else if (bPress[5] < 0) {
            // A dry run reports the key press at once. Otherwise a 1050 ms blinking confirmation
            // runs before true is returned.
            if (dryRun) {
                return true;
            } else {
                resetCursor(true);
                dialogYes = true;
                setBlink(true);
                confirmTime = (int) clockMillis;
            }
        }

        if (dialogYes && !dryRun) {
            blinkDue(200);

            if (elapsedSince(confirmTime) > 1050) {
                return true;
            }
        }

        int h = 188;
        if (pageCount == 2) {
            h = 146;
        }

        if (dryRun) {
            drawRoundedPanel(120 + 40, 73, 1 + 1);
        } else if (listDirty || dialogYes) {
            drawRoundedPanel(120 + 40, h, 1 + 1);

            if (pageCount == 2) {
                drawLineColor(24, 160, 232, 160, 13025986);
            } else {
                // The dividers sit (h - 4)/6 above and below the centre. With h at 188 they fall
                // at 130 and 190.
                drawLineColor(24,
                        160 - (h - 4) / 3 / 2,
                        232,
                        160 - (h - 4) / 3 / 2,
                        13025986);

                drawLineColor(24,
                        160 + (h - 4) / 3 / 2,
                        232,
                        160 + (h - 4) / 3 / 2,
                        13025986);
            }
        }

        if (dryRun) {
            drawSprite(g, 5, 40 + pageSelected, 10, 160, buttonSprites, true);

            gamelbs[0].drawString(g,
                    wrapText(0, GloftDEHO.getPackText(pageFirstText + pageSelected, 2), 208, false),
                    24, 160, 6, 0);
        } else if (listDirty || dialogYes) {
            for (int i = 0; i < pageCount; i++) {
                // Rows split h - 4 evenly. With h at 188 and 3 pages the step is 61, and the first
                // row is centred at 98.
                int pageY = 160 - (h - 4) / 2 + i * ((h - 4) / pageCount) + ((h - 4) / pageCount) / 2;

                if (i == pageCursor - pageScroll && (!dialogYes || (dialogYes && showFlag))) {
                    fillRectColor(0, pageY - 22, 240, 44, 11131647);
                }

                drawSprite(g, 5, 40 + i, 10, pageY + 3, buttonSprites, true);

                gamelbs[0].drawString(g,
                        wrapText(0, GloftDEHO.getPackText(pageFirstText + pageScroll + i, 2), 208, false),
                        24, pageY + 2, 6, 0);
            }
        }

        if (dialogYes) {
            fillRectColor(0, 320 - fadeHeight, 240, fadeHeight, 0);
        }

        // This is cleared on every call, so the list is repainted only after a move or during
        // confirmation.
        listDirty = false;

        return false;
    }

    static final void setFocusItem(int slot, int inventoryRow) {
        focusChanged = true;

        focusSlot = slot;
        focusRow = inventoryRow;
        focusFlag = false;
    }

    static final void clearSelection() {
        focusChanged = true;

        focusSlot = -1;
        focusRow = -1;
    }

    static final void drawRow(boolean selected, boolean green, int rowIndex) throws Exception {
        int rowY = 97 + rowIndex * 41;

        if (selected) {
            fillRectColor(0, rowY - 4, 240, 21, 7383280);
            gamelbs[0].drawString(g, GloftDEHO.getText(244 + rowIndex), 7, rowY + 2, 20, 1, true);
        }
    }

    static final void drawInfoBar(int c0, boolean drawLevel, boolean transition, boolean ready, boolean bonus, int screenAddId, int screenAdd) throws Exception {
        fillRectColor(0, 270, 240, 13, 11131647);

        // targetIndex must stay below 4, the length of scoreTargets.
        if (drawLevel && targetIndex < 4) {
            gamelbs[0].measureString(GloftDEHO.getText(265) + " " + scoreTargets[targetIndex]);

            // The white box is sized from the measured text plus 2, so it must be measured with
            // the same string that is drawn below.
            fillRectColor(0, 270, Sprite.textWidth + 2, 14, 16777215);

            gamelbs[0].drawString(g, GloftDEHO.getText(265) + " " + scoreTargets[targetIndex], 1, 271, 20, 0);
        }

        // The bonus line is skipped only when both the id and the value are -1.
        if (!(screenAddId == -1 && screenAdd == -1)) {
            gamelbs[0].drawString(g, GloftDEHO.getText(screenAddId) + ": +" + screenAdd, 140, 271, 20, 0);
        }

        if (!ready) {
            gamelbs[0].drawString(g, GloftDEHO.getText(259), 10, 296, 6, 1);
        } else if (blinkDue(500)) {
            gamelbs[0].drawString(g, GloftDEHO.getText(9), 10, 296, 6, 1, true);
        }

        if (bonus) {
            drawCentered(displayedScore, 180, 288, transition);
        }
    }

    static final void drawHintBar() throws Exception {
        drawOptionRow(0);
    }

    static final void drawOptionRow(int spare) throws Exception {
        int shift = 19;
        gamelbs[0].drawString(g, GloftDEHO.getText(257), 120, 213 - spare, 17, 1, false);

        int x = 120;
        int y = 235 - spare;
        // This equals 20 * slotCount - 1. Three slots give 59, and the first is centred at 100.
        int tw = slotCount * shift + (slotCount - 1) * (20 - shift);

        if (elapsedSince(wipeStartTime) < 2000) {
            blinkDue(200);
        }

        // The first slot past the earned ones blinks during the first two seconds
        for (int i = 0; i < slotCount; i++) {
            // Slots below starCount use frame 17 and later slots use frame 18. The slot at
            // starCount alternates with showFlag before 2000 ms, shows frame 18 at exactly 2000 ms
            // and frame 17 after that.
            if (i >= levels[currentLevel].starCount
                    && (i != levels[currentLevel].starCount
                    || (elapsedSince(wipeStartTime) >= 2000 || !showFlag) && elapsedSince(wipeStartTime) <= 2000)) {
                drawSprite(g, 39, 18, x - tw / 2 + i * 20 + 9, y, buttonSprites, true);
            } else {
                drawSprite(g, 39, 17, x - tw / 2 + i * 20 + 9, y, buttonSprites, true);
            }
        }
    }
}

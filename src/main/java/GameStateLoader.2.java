final class GameStateLoader {

    /**
     * Per-frame driver for screens 39, 40, 41 and 47. keyX and keyY start at 0 every call, so
     * scrolling only happens in frames where a direction key is held.
     */
    static final void updateGameState2() throws Exception {
        int keyX = 0;
        int keyY = 0;
        switch (GameCanvas.screenId) {
            case 39:
                if (GameCanvas.resetRequested) {
                    GameCanvas.centerView(4, false);
                    GameCanvas.restoreCamera();
                } else {
                    if (GameCanvas.finished) {
                        GameCanvas.centerView(4, false);
                        GameCanvas.restoreCamera();
                        GameCanvas.animating = false;
                    } else {
                        GameCanvas.centerOnSprite(GameCanvas.selectedIndex);
                    }
                }
                setGameState(GameCanvas.transitionType);
                GameCanvas.startTransition(false, 0);
                // 56 stands only when skipIntro is set. Otherwise the transition to 2 is queued
                // and returnLoop replaces it.
                GameCanvas.loopCount = 56; //nextState
                if (!GameCanvas.skipIntro) {
                    GameCanvas.setNextState(2);
                    GameCanvas.startTransition(true, 8);
                    GameCanvas.loopCount = GameCanvas.returnLoop; //nextState
                }
                break;
            case 40:
                GameCanvas.overlayVisible2 = true;
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                GameCanvas.fillRectColor(0, 0, 240, 20, 0x000000);
                GameCanvas.fillRectColor(0, 300, 240, 20, 0x000000);
                // With buttonState 0 the label sits at y 11, inside the 20 px top bar.
                GameCanvas.labelSprites[0].draw(GameCanvas.graphics, GloftDEHO.getString(2), 120, (20 + GameCanvas.buttonState) / 2 + 1, 3, 1, true);
                GameCanvas.resetCursor(true);
                if (GameCanvas.musicOn) {
                    GameCanvas.startPopup(2, 86, 85, 99, 1);
                } else {
                    GameCanvas.setItem(0, 0, 99, 24, 1);
                }
                setGameState(41);
                break;
            case 41:
                // Only screenId changes here. This frame still runs the rest of case 41, and setup
                // on 40 reruns next frame.
                if (GameCanvas.gameOverFlag || GameCanvas.paused2) {
                    GameCanvas.screenId = 40;
                }
                if (GameCanvas.musicOn) {
                    if (GameCanvas.updatePopup()) {
                        GameCanvas.resetCursor(true);
                        GameCanvas.setItem(0, 0, 99, 24, 0);
                        GameCanvas.musicOn = false;
                        GameCanvas.overlayVisible2 = true;
                    }
                } else {
                    if (GameCanvas.keyStates[13] < 0) {
                        GameCanvas.resetCursor(true);
                        // A returnLoop of 3 is the one case that does not request a redraw.
                        if (GameCanvas.returnLoop != 3) {
                            GameCanvas.redrawNeeded = true;
                        }
                        GameCanvas.bonusFlag = false;
                        GameCanvas.loopCount = GameCanvas.returnLoop; //nextState
                        setGameState(8);
                        if (GameCanvas.hasSavedGame) {
                            GameCanvas.centerView(2, true);
                        } else {
                            GameCanvas.centerView(4, false);
                        }
                    } 
                    boolean keyX2 = false;
                    if (GameCanvas.keyStates[3] > 0) {
                        keyX = -16;
                        keyX2 = true;
                        LevelBuilder.followLocked = false;
                    }
                    if (GameCanvas.keyStates[4] > 0) {
                        keyX = 16;
                        keyX2 = true;
                        LevelBuilder.followLocked = false;
                    }
                    if (GameCanvas.keyStates[1] > 0) {
                        keyY = -8;
                        keyX2 = true;
                        LevelBuilder.followLocked = false;
                    }
                    if (GameCanvas.keyStates[2] > 0) {
                        keyY = 8;
                        keyX2 = true;
                        LevelBuilder.followLocked = false;
                    }
                    // diagonal keys
                    if (GameCanvas.keyStates[7] > 0) {
                        keyX = -8;
                        keyY = -4;
                        keyX2 = true;
                        LevelBuilder.followLocked = false;
                    }
                    if (GameCanvas.keyStates[8] > 0) {
                        keyX = 8;
                        keyY = -4;
                        keyX2 = true;
                        LevelBuilder.followLocked = false;
                    }
                    if (GameCanvas.keyStates[9] > 0) {
                        keyX = -8;
                        keyY = 4;
                        keyX2 = true;
                        LevelBuilder.followLocked = false;
                    }
                    if (GameCanvas.keyStates[10] > 0) {
                        keyX = 8;
                        keyY = 4;
                        keyX2 = true;
                        LevelBuilder.followLocked = false;
                    } else if (GameCanvas.keyStates[5] < 0) {
                        if (!LevelBuilder.followLocked) {
                            GameCanvas.setViewMode(5, 0);
                            LevelBuilder.followLocked = true;
                        } else {
                            GameCanvas.centerOnSprite(GameCanvas.selectedIndex);
                            LevelBuilder.followLocked = false;
                        }
                    }
                    // frameReady is only raised on a frame with no scroll key held.
                    if (!keyX2 && !GameCanvas.frameReady) {
                        GameCanvas.frameReady = true;
                    }
                }
                LevelBuilder.offsetX += keyX;
                LevelBuilder.offsetY += keyY;
                LevelBuilder.render(GameCanvas.graphics);
                //overlay
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 20, 240, 1);
                GameCanvas.drawFrame2(keyY != 0 || keyX != 0);
                // While scrolling, the panel area is blanked instead of drawn, so the panel and
                // bottom bar appear only when the view is still.
                if (keyY != 0 || keyX != 0) {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(80, 300, 120, 20);
                } else {
                    if (GameCanvas.busy2) {
                        GameCanvas.drawPopup();
                    }
                    GameCanvas.itemOffset = 0;
                    GameCanvas.drawPanel(true, true, 60);
                    if (!GameCanvas.musicOn) {
                        GameCanvas.drawBottomBar(false);
                    }
                }
                GameCanvas.drawHud();
                // The grid overlay is drawn only on a frame where keyStates[14] is negative.
                if (GameCanvas.keyStates[14] < 0 ) {
                    GameCanvas.drawGrid(GameCanvas.screenId, GameCanvas.loopCount);
                }
                break;
            case 47:
                // Sub-state machine on loopCount. 94 leads to 95, then 96, which hands off to
                // state 33. 97 leads to 98, which hands off to state 8. Each inner break leaves
                // only this switch, so updateAttack still runs on every frame of screen 47.
                switch (GameCanvas.loopCount) { //nextState
                    case 94:
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.fillRectColor(0, 0, 240, 320, 0x000000);
                        GameCanvas.drawSlotRow(GameCanvas.activeDamage, false, -1, 0, false);
                        // In 94, 95 and 98, bonusFlag false means the sub-state's one-time setup
                        // has not run yet. It is cleared again before moving on, so the next
                        // sub-state does its own setup.
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.resetCursor(true);
                            GameCanvas.openMenu(35);
                            GameCanvas.startSelection(0);
                            GameCanvas.bonusFlag = true;
                            GameCanvas.actionDone = false;
                            for (int i = 0; i < GameCanvas.unitCount; i++) {
                                // Entry i pairs with units[i + 1], so units needs at least
                                // unitCount + 1 elements.
                                if (!GameCanvas.readEntry(GameCanvas.dataEd, i)) {
                                    AnimatedSprite currentAnimation;
                                    (currentAnimation = GameCanvas.sprites[GameCanvas.units[i + 1].spriteIds[0]]).setAnimation(0);
                                }
                            }
                        } else if (GameCanvas.keyStates[5] < 0) {
                            GameCanvas.resetCursor(true);
                            GameCanvas.animPhase2 = 0;
                            GameCanvas.timerStart = (int) GameCanvas.clockMillis;
                            GameCanvas.bonusFlag = false;
                            GameCanvas.loopCount = 95; //nextState2
                        }
                        if (LevelBuilder.extraB) {
                            GameCanvas.drawBox(0, 6, 240, 22, 0x2CC096);
                            GameCanvas.labelSprites[0].draw(GameCanvas.graphics, GloftDEHO.getString(313), 120, 20, 3, 1, true);
                        }
                        GameCanvas.drawBanner(0);
                        GameCanvas.drawTextAuto(1, 2, 0, true);
                        GameCanvas.drawHud2();
                        break;
                    case 95:
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.fillRectColor(0, 0, 240, 320, 0x000000);
                        if (!GameCanvas.bonusFlag) {
                            if (!GameCanvas.spriteDone(35)) {
                                GameCanvas.drawBanner(0);
                            }
                            if (GameCanvas.updateWipe(GameCanvas.units[GameCanvas.selectedIndex].spriteIndex)) {
                                GameCanvas.openMenu(35);
                                // The shift drops the low 8 bits, so a stored 10240 becomes target
                                // 40.
                                GameCanvas.targetX = LevelBuilder.tiles[LevelBuilder.currentIndex].archiveName>>8;
                                GameCanvas.targetY = LevelBuilder.tiles[LevelBuilder.currentIndex].anchorY>>8;
                                GameCanvas.timerStart = (int) GameCanvas.clockMillis;
                                GameCanvas.bonusFlag = true;
                            }
                            break;
                        } else {
                            // Linear glide over 2000 ms. Multiplying before dividing keeps integer
                            // precision: from cursorX 40 to targetX 140 at 500 ms gives 40 + 100 *
                            // 500 / 2000 = 65. A negative keyStates[5] ends the glide at once.
                            if (GameCanvas.elapsedSince(GameCanvas.timerStart) <= 2000 && GameCanvas.keyStates[5] >= 0) {
                                GameCanvas.drawItemIcon(GameCanvas.cursorX + (GameCanvas.targetX - GameCanvas.cursorX) * GameCanvas.elapsedSince(GameCanvas.timerStart) / 2000, GameCanvas.cursorY + (GameCanvas.targetY - GameCanvas.cursorY) * GameCanvas.elapsedSince(GameCanvas.timerStart) / 2000, false, -1, false);
                                break;
                            }
                            GameCanvas.cursorX = GameCanvas.targetX;
                            GameCanvas.cursorY = GameCanvas.targetY;
                            GameCanvas.drawItemIcon(GameCanvas.cursorX, GameCanvas.cursorY, false, -1, false);
                            GameCanvas.timerStart = (int) GameCanvas.clockMillis;
                            GameCanvas.loopCount = 96; //nextState2
                            // Backdating by 1000 ms puts the 500 ms wipe in 96 already past, so
                            // the next frame goes straight to state 33.
                            if (GameCanvas.keyStates[5] < 0) {
                                GameCanvas.timerStart -= 1000;
                            }
                            break;
                        }
                    case 96:
                        LevelBuilder.render(GameCanvas.graphics);
                        GameCanvas.drawFooter(GameCanvas.clipTop, 0, 0, false);
                        if (GameCanvas.elapsedSince(GameCanvas.timerStart) < 500) {
                            GameCanvas.graphics.setClip(0, 0, 240, 320);
                            // The black band's left edge moves right over 500 ms while its width
                            // shrinks over 800 ms. At 250 ms x is 120 and the width is 165; the
                            // part past 240 is clipped.
                            GameCanvas.fillRectColor(240 * GameCanvas.elapsedSince(GameCanvas.timerStart) / 500, 0, 240 - 240 * GameCanvas.elapsedSince(GameCanvas.timerStart) / 800, 320, 0x000000);
                            GameCanvas.drawItemIcon(GameCanvas.cursorX, GameCanvas.cursorY, false, LevelBuilder.tiles[LevelBuilder.currentIndex].frameIndex-1, false);
                            break;
                        }
                        setGameState(33);
                        GameCanvas.loopCount = 100; //nextState2
                        break;
                    case 97:
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.fillRectColor(0, 0, 240, 320, 0x000000);
                        if (GameCanvas.blinkDue(750)) {
                            GameCanvas.labelSprites[0].draw(GameCanvas.graphics, GloftDEHO.getString(48), 120, 14, 17, 1, true);
                        }
                        GameCanvas.drawSlotRow(GameCanvas.activeDamage, false, -2, 0, true);
                        if (GameCanvas.keyStates[5] < 0) {
                            GameCanvas.bonusFlag = true;
                        }
                        // In 97 the flag's meaning flips: true means the drop is over or was
                        // skipped by keyStates[5].
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.clearSparks();
                            GameCanvas.effectsEnabled = false;
                            if (GameCanvas.elapsedSince(GameCanvas.timerStart) < 1200) {
                                // The icon drops from y 0 to cursorY over 1200 ms. At 600 ms with
                                // cursorY 200 it is drawn at y 100.
                                GameCanvas.drawItemIcon(GameCanvas.cursorX, GameCanvas.cursorY * GameCanvas.elapsedSince(GameCanvas.timerStart) / 1200, false, -1, true);
                                break;
                            } else {
                                GameCanvas.bonusFlag = true;
                                break;
                            }
                        } else {
                            GameCanvas.maybeSpawnSpark();
                            GameCanvas.drawSparks(false, 320, true);
                            GameCanvas.drawItemIcon(GameCanvas.cursorX, GameCanvas.cursorY, true, 7, true);
                            GameCanvas.bonusFlag = false;
                            GameCanvas.timerStart = (int) GameCanvas.clockMillis;
                            GameCanvas.setBlink(false);
                            GameCanvas.loopCount = 98; //nextState2
                            GameCanvas.promptShown = false;
                            break;
                        }
                    case 98:
                        GameCanvas.graphics.setClip(0, 0, 240, 320);
                        GameCanvas.fillRectColor(0, 0, 240, 320, 0x000000);
                        if (GameCanvas.blinkDue(750)) {
                            GameCanvas.labelSprites[0].draw(GameCanvas.graphics, GloftDEHO.getString(48), 120, 14, 17, 1, true);
                        }
                        GameCanvas.drawSlotRow(GameCanvas.activeDamage, false, -2, 0, true);
                        GameCanvas.maybeSpawnSpark();
                        GameCanvas.drawSparks(false, 320, true);
                        GameCanvas.drawItemIcon(GameCanvas.cursorX, GameCanvas.cursorY, true, 7, true);
                        GameCanvas.drawHintBar();
                        if (!GameCanvas.bonusFlag) {
                            GameCanvas.resetCursor(true);
                            GameCanvas.openMenu(35);
                            GameCanvas.startSelection(0);
                            GameCanvas.bonusFlag = true;
                            GameCanvas.actionDone = false;
                        } else {
                            // promptShown makes the sound play once per visit to 98. It is reset
                            // when 97 hands over.
                            if (!GameCanvas.promptShown) {
                                GameCanvas.promptShown = true;
                                GameCanvas.playIfVisible(2, 0, 1);
                            }
                            if (GameCanvas.keyStates[5] < 0) {
                                GameCanvas.resetCursor(true);
                                GameCanvas.phaseStartTime = (int) GameCanvas.clockMillis;
                                setGameState(8);
                                GameCanvas.bonusFlag = false;
                            }
                        }
                        GameCanvas.drawHud2();
                        break;
                }
                GameCanvas.updateAttack();
                break;
        }
    }
}

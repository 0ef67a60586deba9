import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Handles key input, cursor movement with grid snapping, view scrolling and the bottom card bar.
 * Most state here is static and shared.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static boolean lockDefault = true;
    public static boolean ROW_START = false;
    public static boolean keepPlaying = true;
    public static int menuIndex = 0;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int[] palette;
    public static Font[] fonts;
    public static int x = 0;
    public static int mouseY = -1;
    public int cacheTime = 0;
    public static byte[] lands = new byte[20];
    public static short[] yAxis = new short[90];
    public static int gameState; // 游戏状态
    public static int hitCount;
    public static int offsetY;
    public static int currentLevel, comboCount, minScrollY, lifeCount;
    public static int frameCount;
    public static int level;
    private Vector dialog;
    private boolean ready = false;
    public short cursor;
    public static int gridWidth;
    public static int gridSize;
    public static int bonusFlag;
    public static int cursorOffsetX;
    public static int currentStage;
    public int menuState = 0; // 菜单状态
    /**
     * Per-card parallel arrays indexed by menuPage, with cardCount entries in use. animStates
     * holds the card kind and animTimers the object index into Npc.list.
     */
    public short[] animX = new short[64];
    public short[] animY = new short[64];
    public byte[] animStates = new byte[64];
    public short[] animTimers = new short[64];
    public int cardCount = 0;
    public int menuPage = 0;
    public int offsetX = 0;
    public int currentState = 0;
    public int returnState = 0;
    public int currentHeight = 0;
    public int cursorX = 120;
    public int cursorY = 120;
    public int selectedIndex = -1;
    public short value1 = 0;
    public short value2 = 0;
    public int scrollSpeedX = 0;
    public int scrollSpeedY = 0;
    public int moveCounter = 0;
    public int lifeLost = 0;
    public boolean horizontalHeld = false;
    public boolean verticalHeld = false;
    public boolean menuKeyEnabled = true;
    public boolean touchState = true;
    public boolean highlighted = false;
    public Object[] bottomLabels;
    public int bottomBarHeight;
    public int factoryScrollX = 0;
    public boolean confirmed = false;
    public int restartCount = 0;
    public static int barTop;
    public static int barY;
    public String saveName = null;
    public int retryCount = 0;
    public int lastChangeTick = 0;
    public int bonusTicks = 0;
    public int menuScroll = 0;
    public boolean sfxEnabled = false;
    public int coinTotal = 0;
    public static int animTicks;
    public static int difficulty;

    public final void handleInput() {
        if (!touchState) {
            return;
        }
        switch (currentState) {
            case 0:
                if (isKeyGroupActive(2)) {
                    hitCount -= 15;
                }
                if (isKeyGroupActive(3)) {
                    hitCount += 15;
                }
                if (gameState == 2 && isKeyGroupActive(10)) {
                    MovingRow.selectNext();
                }
                if (isKeyGroupActive(1)) {
                    offsetY -= 15;
                }
                if (isKeyGroupActive(0)) {
                    offsetY += 15;
                }
                // Scroll offsets stay within [currentLevel, comboCount] horizontally and
                // [minScrollY, lifeCount] vertically.
                hitCount = clamp(hitCount, currentLevel, comboCount);
                offsetY = clamp(offsetY, minScrollY, lifeCount);
                return;
            case 1:
                if (!touchState) {
                    return;
                }
                if (menuKeyEnabled && isKeyGroupActive(9)) {
                    setScreenState(6);
                }
                if (isKeyGroupActive(10)) {
                    setMenuType(1);
                    setScreenState(2);
                }
                if (isKeyGroupActive(0)) {
                    cursorY = barTop - 1;
                    setMenuType(1);
                    setScreenState(2);
                }
                // 首个不能往左移动
                if (isKeyGroupActive(5) && menuPage > 0) {
                    // offsetX and bonusTicks move in opposite directions by one 75 px card width.
                    // lastChangeTick restarts the ticker delay.
                    offsetX -= 75;
                    bonusTicks += 75;
                    menuPage--;
                    lastChangeTick = animTicks;
                }
                // 最后1个不往右移动
                if (isKeyGroupActive(6) && menuPage < cardCount - 1) {
                    offsetX += 75;
                    bonusTicks -= 75;
                    menuPage++;
                    lastChangeTick = animTicks;
                }
                // cardCount > 0 keeps menuPage a valid card index.
                if (isKeyGroupActive(4) && cardCount > 0) {
                    switch (animStates[menuPage]) {
                        case -3:
                        case -2:
                            selectedIndex = animTimers[menuPage];
                            setScreenState(3);
                            setMenuType(1);
                            if (menuScroll == 52) {
                                menuScroll = 0;
                            }
                            break;
                        case -1:
                            setScreenState(3);
                            selectedIndex = animTimers[menuPage];
                            if (menuScroll == 50) {
                                menuScroll = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Only cards from index 2 on can cycle through objects of the same group.
                if (menuPage >= 2) {
                    if (isKeyGroupActive(7)) {
                        animTimers[menuPage] = (short) Npc.findNextSameGroup(animTimers[menuPage], true);
                        // animX and animY cache Npc.list columns 1 and 3, floored at 0. animX is
                        // later multiplied into a layoutValues index, so it must never be
                        // negative.
                        animX[menuPage] = (short) Math.max(0, Npc.list[animTimers[menuPage]][1]);
                        animY[menuPage] = (short) Math.max(0, Npc.list[animTimers[menuPage]][3]);
                        return;
                    }
                    if (isKeyGroupActive(8)) {
                        animTimers[menuPage] = (short) Npc.findNextSameGroup(animTimers[menuPage], false);
                        animX[menuPage] = (short) Math.max(0, Npc.list[animTimers[menuPage]][1]);
                        animY[menuPage] = (short) Math.max(0, Npc.list[animTimers[menuPage]][3]);
                        return;
                    }
                }
                break;
            case 2:
                if (!touchState) {
                    return;
                }
                if (menuKeyEnabled && isKeyGroupActive(9)) {
                    setScreenState(6);
                }
                if (isKeyGroupActive(10)) {
                    applyPendingAction();
                }
                readDirectionKeys();
                if (isKeyGroupActive(4) && cardCount > 0) {
                    setScreenState(1);
                }
                break;
            case 3:
                if (!touchState) {
                    return;
                }
                if (menuKeyEnabled && isKeyGroupActive(9)) {
                    setScreenState(6);
                }
                if (isKeyGroupActive(10)) {
                    setMenuType(1);
                    setScreenState(2);
                }
                if (selectedIndex >= 0) {
                    if (isKeyGroupActive(7)) { // 下一个
                        selectedIndex = Npc.findNextSameGroup(selectedIndex, true);
                        animTimers[menuPage] = (short) selectedIndex;
                        animX[menuPage] = (short) Math.max(0, Npc.list[selectedIndex][1]);
                        animY[menuPage] = (short) Math.max(0, Npc.list[selectedIndex][3]);
                    } else if (isKeyGroupActive(8)) { // 上一个
                        selectedIndex = Npc.findNextSameGroup(selectedIndex, false);
                        animTimers[menuPage] = (short) selectedIndex;
                        animX[menuPage] = (short) Math.max(0, Npc.list[selectedIndex][1]);
                        animY[menuPage] = (short) Math.max(0, Npc.list[selectedIndex][3]);
                    }
                }
                readDirectionKeys();
                if (isKeyGroupActive(4)) {
                    switch (selectedIndex) {
                        case -3:
                            // On difficulty 1 the coin check is skipped but the cost is still
                            // subtracted, so coinTotal can go below zero. The same holds for the
                            // 20 coin and per-object costs below.
                            if (coinTotal < 35 && difficulty != 1) {
                                break;
                            }
                            setPendingAction(3);
                            // Links are rebuilt before the node is cleared, and paths are
                            // recalculated only after the coins and menu type are updated.
                            Npc.rebuildLinks();
                            PathNode.clearAt(cursorX + hitCount, cursorY - offsetY, true);
                            setScreenState(2);
                            if (menuScroll == 53) {
                                menuScroll = 0;
                            }
                            coinTotal -= 35;
                            setMenuType(-currentHeight);
                            PathNode.recalculate(); // 寻路
                            if (HG.hasFlag(2)) {
                                HG.switchScreen(12);
                                return;
                            }
                            break;
                        case -2:
                            // highlighted is assigned before the coin check, so it reflects the
                            // occupied test even when there are not enough coins.
                            if ((highlighted = PathNode.isOccupied(cursorX + hitCount, cursorY - offsetY))
                                    && (coinTotal >= 20 || difficulty == 1)) {
                                setPendingAction(2);
                                PathNode.clearAt(cursorX + hitCount, cursorY - offsetY, false);
                                setScreenState(2);
                                if (menuScroll == 53) {
                                    menuScroll = 0;
                                }
                                coinTotal -= 20;
                                setMenuType(-currentHeight);
                                PathNode.recalculate(); // 寻路
                                if (HG.hasFlag(2)) {
                                    HG.switchScreen(12);
                                    return;
                                }
                            }
                            break;
                        default:
                            if ((highlighted = Npc.canPlace(selectedIndex, cursorX + hitCount,
                                    cursorY - offsetY - (barTop - gridSize * 24)))
                                    && (coinTotal >= (Npc.list[selectedIndex][8] >= 0
                                            ? Npc.scriptValues[Npc.list[selectedIndex][8]][0] : (short) 20)
                                            || difficulty == 1)) {
                                setPendingAction(1);
                                Npc npc = new Npc(selectedIndex, cursorX + hitCount,
                                        cursorY - offsetY - (barTop - gridSize * 24), true);
                                npc.attach(); // 放置新物体
                                // After a normal placement input returns to the card bar (state
                                // 1). The -2 and -3 actions return to free cursor mode (state 2).
                                setScreenState(1);
                                if (menuScroll == 51) {
                                    menuScroll = 0;
                                }
                                coinTotal -= Npc.list[selectedIndex][8] >= 0
                                        ? Npc.scriptValues[Npc.list[selectedIndex][8]][0] : (short) 20;
                                setMenuType(-currentHeight);
                                PathNode.recalculate(); // 寻路
                                npc.showTip();
                                return;
                            }
                            break;
                    }
                }
                break;
            case 4:
                if (isKeyGroupActive(10) || isKeyGroupActive(4)) {
                    if (menuScroll == 55) {
                        menuScroll = 0;
                    }
                    confirmed = true;
                    // A non-negative factoryScrollX overrides returnState as the state to go back
                    // to. The outcome of the dialog is left in confirmed.
                    if (factoryScrollX >= 0) {
                        setScreenState(factoryScrollX);
                    } else {
                        setScreenState(returnState);
                    }
                }
                if (isKeyGroupActive(11)) {
                    if (menuScroll == 55) {
                        menuScroll = 0;
                    }
                    confirmed = false;
                    if (factoryScrollX >= 0) {
                        setScreenState(factoryScrollX);
                    } else {
                        setScreenState(returnState);
                    }
                }
                if (isKeyGroupActive(1)) {
                    setScrollState(bottomLabels, 0, 4);
                    return;
                }
                if (isKeyGroupActive(0)) {
                    setScrollState(bottomLabels, 0, -4);
                    return;
                }
                // With no scroll key held the speed is set back to 0, so scrolling stops on
                // release.
                setScrollState(bottomLabels, 0, 0);
                return;
            case 5:
                if (isKeyGroupActive(4)) {
                    setScreenState(6);
                }
                if (isKeyGroupActive(1)) {
                    setScreenState(2);
                    cursorX = HG.layoutValues[1954]
                            + (screenWidth - HG.layoutValues[1954] - HG.layoutValues[1904] - HG.layoutValues[1974] >> 1)
                            + 24 - cursorOffsetX;
                    cursorY = 48 + HG.layoutValues[1975] * 2 / 3;
                    snapToGrid();
                }
                if (isKeyGroupActive(3)) {
                    setScreenState(2);
                    cursorX = HG.layoutValues[1954]
                            + (screenWidth - HG.layoutValues[1954] - HG.layoutValues[1904] - HG.layoutValues[1974] >> 1)
                            + HG.layoutValues[1974] + 12 + 1 - cursorOffsetX;
                    cursorY = 24;
                    snapToGrid();
                }
                if (isKeyGroupActive(2)) {
                    setScreenState(2);
                    cursorX = HG.layoutValues[1954]
                            + (screenWidth - HG.layoutValues[1954] - HG.layoutValues[1904] - HG.layoutValues[1974] >> 1)
                            - 12 - 1 - cursorOffsetX;
                    cursorY = 24;
                    snapToGrid();
                    return;
                }
                break;
            case 6:
                if (isKeyGroupActive(10) || isKeyGroupActive(4)) {
                    HG.startStage(currentStage);
                    // Progress is not saved on difficulty 3.
                    if (difficulty != 3) {
                        saveProgress2();
                    }
                    MovingRow.active = true;
                    level = 0;
                    if (HG.hasFlag(1)) {
                        HG.stopSounds();
                        HG.switchScreen(5);
                    }
                }
                if (isKeyGroupActive(11)) {
                    // Cancelling clears both values and puts the cursor back at the centre of the
                    // screen, snapped to the grid.
                    value1 = -1;
                    value2 = -1;
                    setScreenState(2);
                    cursorY = screenHeight / 2;
                    cursorX = screenWidth / 2;
                    snapToGrid();
                }
                if (isKeyGroupActive(1)) {
                    setScrollState(bottomLabels, 0, 4);
                    return;
                }
                if (isKeyGroupActive(0)) {
                    setScrollState(bottomLabels, 0, -4);
                    return;
                }
                setScrollState(bottomLabels, 0, 0);
                return;
            case 7:
                if (bottomLabels != null) {
                    if (isKeyGroupActive(1)) {
                        setScrollState(bottomLabels, 0, 4);
                        return;
                    }
                    if (isKeyGroupActive(0)) {
                        setScrollState(bottomLabels, 0, -4);
                        return;
                    }
                    setScrollState(bottomLabels, 0, 0);
                    return;
                }
                if (bottomBarHeight > screenHeight - HG.layoutValues[1625]) {
                    if (isKeyGroupActive(1)) {
                        restartCount -= 4;
                    } else if (isKeyGroupActive(0)) {
                        restartCount += 4;
                    }
                    // The panel scrolls only when it is taller than the visible area, within
                    // [-(overflow), 0]. For example, height 400 with 300 visible allows -100..0.
                    restartCount = clamp(restartCount, -(bottomBarHeight - (screenHeight - HG.layoutValues[1625])), 0);
                }
                return;
            case 8:
                if (isKeyGroupActive(5) && menuPage > 0) {
                    offsetX -= 75;
                    menuPage--;
                    lastChangeTick = animTicks;
                }
                if (isKeyGroupActive(6) && menuPage < cardCount - 1) {
                    offsetX += 75;
                    menuPage++;
                    lastChangeTick = animTicks;
                }
                if (isKeyGroupActive(0)) {
                    cursorY = barTop - 1;
                    setMenuType(2);
                    setScreenState(9);
                }
                if (isKeyGroupActive(4)) {
                    menuState = animStates[menuPage];
                    switch (animStates[menuPage]) {
                        case 1:
                            HG.playSound(37);
                            break;
                        case 4:
                        case 5:
                            selectedIndex = animTimers[menuPage];
                            setScreenState(9);
                            break;
                        case 7:
                            if (sfxEnabled) {
                                keepPlaying = true;
                                HG.playSound(7);
                                break;
                            }
                            keepPlaying = false;
                            HG.menuItems.removeAllElements();
                            HG.setLevelEntry(28);
                            HG.restartRequested = true;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 9:
                if (isKeyGroupActive(2)) {
                    hitCount -= 15;
                }
                if (isKeyGroupActive(3)) {
                    hitCount += 15;
                }
                if (isKeyGroupActive(1)) {
                    offsetY -= 15;
                }
                if (isKeyGroupActive(0)) {
                    offsetY += 15;
                }
                if (isKeyGroupActive(4) && cardCount > 0) {
                    setScreenState(8);
                }
                hitCount = clamp(hitCount, currentLevel, comboCount);
                return;
            default:
                break;
        }
    }

    // 读取方向键，按住时累计步数（换向时先反号）
    private final void readDirectionKeys() {
        verticalHeld = false;
        horizontalHeld = false;
        if (isKeyGroupActive(2)) {
            if (moveCounter > 0) {
                moveCounter *= -1;
            }
            moveCounter--;
            horizontalHeld = true;
        }
        if (isKeyGroupActive(3)) {
            if (moveCounter < 0) {
                moveCounter *= -1;
            }
            moveCounter++;
            horizontalHeld = true;
        }
        if (isKeyGroupActive(0)) {
            if (lifeLost > 0) {
                lifeLost *= -1;
            }
            lifeLost--;
            verticalHeld = true;
        }
        if (isKeyGroupActive(1)) {
            if (lifeLost < 0) {
                lifeLost *= -1;
            }
            lifeLost++;
            verticalHeld = true;
        }
    }

    // 移动光标：短按走一格，长按加速，松开后对齐到 24 像素网格
    private final void updateCursor() {
        if (!horizontalHeld) {
            if (moveCounter <= 4 && moveCounter > 0) {
                // A tap of 1 to 4 frames moves exactly one cell. Adding hitCount % 24 lines the
                // cursor up with the world grid rather than the screen. For example, with hitCount
                // 30 and cursorX 100, 106 / 24 * 24 = 96, and 96 - 6 + 24 = 114, so the world x is
                // 114 + 30 = 144, which is a multiple of 24.
                cursorX = (cursorX + hitCount % 24) / 24 * 24 - hitCount % 24 + 24;
                moveCounter = 0;
            } else if (moveCounter >= -4 && moveCounter < 0) {
                cursorX = (cursorX + hitCount % 24) / 24 * 24 - hitCount % 24 - 24;
                moveCounter = 0;
            } else {
                moveCounter = 0;
                int gridX;
                // Otherwise the cursor settles on the nearest cell, rounding up when the remainder
                // is over 12. For example, hitCount 30 and cursorX 100 give world 130, remainder
                // 10, target 120 - 30 = 90.
                if ((gridX = hitCount + cursorX) % 24 > 12) {
                    gridX += 24;
                }
                int targetX = gridX / 24 * 24 - hitCount;
                if (cursorX != targetX) {
                    if (scrollSpeedX == 0) {
                        cursorX = targetX;
                    } else if (cursorX < targetX) {
                        cursorX += scrollSpeedX;
                        if (scrollSpeedX > 0) {
                            if (cursorX > targetX) {
                                cursorX = targetX;
                            }
                        } else {
                            // The glide is heading away from the nearest cell, so the target
                            // becomes the next cell in the direction of travel. This avoids
                            // reversing. The speed is only cleared once the cursor rests on the
                            // grid.
                            targetX -= 24;
                            if (cursorX < targetX) {
                                cursorX = targetX;
                            }
                        }
                    } else {
                        cursorX += scrollSpeedX;
                        if (scrollSpeedX > 0) {
                            targetX += 24;
                            if (cursorX > targetX) {
                                cursorX = targetX;
                            }
                        } else if (cursorX < targetX) {
                            cursorX = targetX;
                        }
                    }
                } else {
                    scrollSpeedX = 0;
                }
            }
        } else {
            // While a key is held, speed only becomes ±8 after more than 4 frames. Until then
            // scrollSpeedX keeps its old value, often 0, so a short tap does not move the cursor
            // until release.
            if (moveCounter > 4) {
                scrollSpeedX = 8;
            }
            if (moveCounter < -4) {
                scrollSpeedX = -8;
            }
            cursorX += scrollSpeedX;
        }
        if (!verticalHeld) {
            int gridY;
            // Vertical cells are counted up from offsetY + screenHeight - 80, the top edge of the
            // 80 px bottom bar, not from the top of the screen.
            if ((gridY = offsetY + screenHeight - 80 - cursorY) % 24 > 12) {
                gridY += 24;
            }
            int targetY = offsetY + screenHeight - 80 - gridY / 24 * 24;
            // A positive count (key group 1) lands one cell lower on screen and a negative count
            // one cell higher. This snap is taken from the rounded target, not from the current
            // position.
            if (lifeLost <= 4 && lifeLost > 0) {
                cursorY = targetY + 24;
                lifeLost = 0;
            } else if (lifeLost >= -4 && lifeLost < 0) {
                cursorY = targetY - 24;
                lifeLost = 0;
            } else {
                lifeLost = 0;
                if (cursorY != targetY) {
                    if (scrollSpeedY == 0) {
                        cursorY = targetY;
                    } else if (cursorY < targetY) {
                        cursorY += scrollSpeedY;
                        if (scrollSpeedY > 0) {
                            if (cursorY > targetY) {
                                cursorY = targetY;
                            }
                        } else {
                            targetY -= 24;
                            if (cursorY < targetY) {
                                cursorY = targetY;
                            }
                        }
                    } else {
                        cursorY += scrollSpeedY;
                        if (scrollSpeedY > 0) {
                            targetY += 24;
                            if (cursorY > targetY) {
                                cursorY = targetY;
                            }
                        } else if (cursorY < targetY) {
                            cursorY = targetY;
                        }
                    }
                } else {
                    scrollSpeedY = 0;
                }
            }
        } else {
            if (lifeLost > 4) {
                scrollSpeedY = 8;
            }
            if (lifeLost < -4) {
                scrollSpeedY = -8;
            }
            cursorY += scrollSpeedY;
        }
        cursorX = clamp(cursorX, 0, screenWidth);
        cursorY = clamp(cursorY, 0, screenHeight);
        // In the placement state, highlighted is recomputed every frame. -2 needs an occupied
        // node, -3 is always allowed, and anything else asks Npc.canPlace with y shifted by barTop
        // - gridSize * 24, the same shift used when the object is placed.
        if (currentState == 3) {
            if (selectedIndex == -2) {
                highlighted = PathNode.isOccupied(cursorX + hitCount, cursorY - offsetY);
                return;
            }
            if (selectedIndex != -3) {
                highlighted = Npc.canPlace(selectedIndex, cursorX + hitCount, cursorY - offsetY - (barTop - gridSize * 24));
                return;
            }
            highlighted = true;
        }
    }

    // 光标靠近屏幕边缘时滚动视图
    private final void followCursor() {
        if (gameState == 0) {
            if (hitCount > currentLevel && cursorX < 50) {
                int step = limitStep((50 - cursorX) / 2, 5);
                // The view and the cursor move by the same step, so the world point under the
                // cursor (cursorX + hitCount, cursorY - offsetY) does not change while the view
                // scrolls.
                hitCount -= step;
                cursorX += step;
            }
            if (hitCount < comboCount) {
                int width = 0;
                if (currentState == 3) {
                    // While placing, the right and top margins include the selected object's size
                    // taken from layoutValues, so the whole object stays at least 50 px from the
                    // edge.
                    width = HG.layoutValues[animX[menuPage] * 10 + 4];
                }
                if (cursorX + width > screenWidth - 50) {
                    int step = limitStep((screenWidth - 50 - (cursorX + width)) / 2, 5);
                    hitCount -= step;
                    cursorX += step;
                }
            }
            if (offsetY < lifeCount) {
                int height = 0;
                if (currentState == 3) {
                    height = -HG.layoutValues[animX[menuPage] * 10 + 5];
                }
                if (cursorY + height < 50) {
                    int step = limitStep((50 - (cursorY + height)) / 2, 5);
                    offsetY += step;
                    cursorY += step;
                }
            }
            // The bottom margin is measured from the top of the 80 px bar, not from the screen
            // edge.
            if (offsetY > minScrollY && cursorY > screenHeight - 80 - 50) {
                int step = limitStep((screenHeight - 80 - 50 - cursorY) / 2, 5);
                offsetY += step;
                cursorY += step;
            }
            hitCount = clamp(hitCount, currentLevel, comboCount);
            offsetY = clamp(offsetY, minScrollY, lifeCount);
        }
    }

    // 底栏动画，以及光标进入底栏或暂停按钮区域时切换状态
    private final void checkCursorZones() {
        if (currentState != 0 && currentState != 7) {
            if (currentState == 8) {
                int target = screenHeight - (HG.layoutValues[2034] + 15);
                if (barY > target) {
                    int gap = barY - target;
                    // The bar eases toward its target by 20% of the gap plus 1 px, so it always
                    // moves and finishes. For example, a gap of 50 moves 11. The clamp stops any
                    // overshoot.
                    barY -= gap * 2 / 10 + 1;
                    if (barY < target) {
                        barY = target;
                    }
                }
            }
            if (currentState == 9 && barY < screenHeight) {
                int gap = screenHeight - barY;
                barY += gap * 2 / 10 + 1;
                if (barY > screenHeight) {
                    barY = screenHeight;
                }
            }
            if (currentState != 1 && currentState != 8 && cursorY > barTop) {
                if (cardCount > 0) {
                    if (mouseY == 102) {
                        setScreenState(8);
                    } else {
                        setScreenState(1);
                    }
                    int dx = screenWidth / 2 - cursorX;
                    // This picks the card under the cursor, 75 px per card with a 32 px bias,
                    // truncated toward zero. For example, dx = -50 gives -82 / 75 = -1, one card
                    // to the right, while dx = 40 gives 72 / 75 = 0. The result is clamped to
                    // 0..cardCount-1.
                    int pages = (dx + sign(dx) * 32) / 75;
                    int page;
                    if ((page = clamp(menuPage - pages, 0, cardCount - 1)) != menuPage) {
                        offsetX -= pages * 75;
                        bonusTicks = -page * 75;
                    }
                    menuPage = page;
                    // Cleared so that no tap count or glide carries over into the bar.
                    lifeLost = 0;
                    moveCounter = 0;
                    scrollSpeedY = 0;
                    scrollSpeedX = 0;
                } else {
                    // With no cards the bar cannot be entered, so the cursor is held at its top
                    // edge.
                    cursorY = barTop;
                }
            }
            // The cursor is inside the rectangle computed from layoutValues near the top of the
            // screen, the same one state 5 places the cursor around. Keys and pointer are cleared
            // first, so the press that got here is not handled again in state 5.
            if (currentState == 2 && menuKeyEnabled
                    && HG.layoutValues[1954]
                            + (screenWidth - HG.layoutValues[1954] - HG.layoutValues[1904] - HG.layoutValues[1974] >> 1)
                            - cursorOffsetX < cursorX
                    && HG.layoutValues[1954]
                            + (screenWidth - HG.layoutValues[1954] - HG.layoutValues[1904] - HG.layoutValues[1974] >> 1)
                            - cursorOffsetX + HG.layoutValues[1974] > cursorX
                    && 0 <= cursorY && HG.layoutValues[1975] * 2 / 3 > cursorY) {
                resetKeys();
                resetPointer();
                resetSoftKeys();
                setScreenState(5);
                lifeLost = 0;
                moveCounter = 0;
                scrollSpeedY = 0;
                scrollSpeedX = 0;
            }
        }
    }

    public final void enterBuildMenu() {
        menuState = 6;
        setMenuType(-2);
        setScreenState(8);
        MovingRow.active = false;
    }

    // 底部滚动提示文字
    private final void drawTicker(Graphics graphics) {
        if (animX.length == 0) {
            return;
        }
        // The text waits 1000 ticks after the last card change. Until then retryCount stays reset
        // to the start position at 3/4 of the width.
        if (animTicks - lastChangeTick > 1000) {
            switch (currentHeight) {
                case 1:
                    {
                        // The first two cards show fixed texts. Other cards show the object's
                        // name, or text 207 when it has no script entry.
                        if (menuPage < 2) {
                            if (animX.length > 0) {
                                if (menuPage == 0) {
                                    saveName = HG.getText(189);
                                    break;
                                }
                                saveName = HG.getText(188);
                            }
                            break;
                        }
                        short npcId = animTimers[menuPage];
                        if (Npc.list[npcId][8] >= 0) {
                            saveName = HG.getText(Npc.nameIds[Npc.list[npcId][8]]);
                            break;
                        }
                        saveName = HG.getText(207);
                        break;
                    }
                default:
                    break;
            }
            Font font = fonts[3];
            int lineHeight = HG.getFontHeight(3);
            // The text moves left 3 px per frame inside the middle half of the screen and stops
            // once its right edge has passed the left clip edge. For example, with width 240 and
            // text width 100 it starts at 180 and stops at -40.
            if (retryCount > screenWidth / 4 - font.stringWidth(saveName)) {
                graphics.setColor(palette[5]);
                graphics.drawLine(screenWidth / 4 - 1, screenHeight - lineHeight - 2, screenWidth / 4 - 1, screenHeight);
                graphics.drawLine(screenWidth / 4 * 3, screenHeight - lineHeight - 2, screenWidth / 4 * 3, screenHeight);
                graphics.setClip(screenWidth / 4, 0, screenWidth - 2 * (screenWidth / 4), screenHeight);
                graphics.setFont(font);
                graphics.setColor(palette[3]);
                // Anchor 36 is BOTTOM | LEFT. The copy one pixel lower and to the right in
                // palette[3] acts as a shadow under the main text.
                graphics.drawString(saveName, retryCount + 1, screenHeight, 36);
                graphics.setColor(palette[12]);
                graphics.drawString(saveName, retryCount, screenHeight - 1, 36);
                retryCount -= 3;
                // The full clip is restored so later drawing is not cut to the ticker area.
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        } else {
            retryCount = screenWidth / 4 * 3;
        }
    }
}

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {
    public static MainCanvas instance = null;
    public static boolean active = true;
    public static boolean loaded = false;
    public static boolean active2 = true;
    public static long frameTime;
    public static Thread gameThread = null;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int[] palette;
    public static Font[] fonts;
    public static Image backgroundImage = null;
    public static int lastKeyCode = -1;
    public int cursorState = 0;
    public static byte[] buffer = new byte[20];
    public static short[] itemData = new short[90];
    public static int hitCount;
    public static int frameCount;
    private Vector dialog;
    private boolean dirty2 = false;
    public static byte[][] backdrop;
    public static byte[][] textTable;
    public static byte[][] dialogTable;
    public static byte[][] itemTable;
    public static Npc[][] cellGrid;
    public short cursor;
    public static short[] actorTypes;
    public static int[] actorX;
    public static int[] actorOffsetY;
    public static byte[] actorState;
    public static short backdropTile;
    public static int highScore;
    public static int bonusCount;
    public static int baseRow;
    public static int gridWidth;
    public static int bonusFlag;
    public static int comboMultiplier;
    public static Vector effects;
    public static Vector eventQueue;
    public int menuState2 = 0;
    public boolean dirty4 = false;
    public short[] animX = new short[64];
    public short[] animY = new short[64];
    public byte[] animStates = new byte[64];
    public short[] animTimers = new short[64];
    public short[] animFrames = new short[64];
    public int cardCount = 0;
    public int menuPage = 0;
    public int backMenuPage = 0;
    public int dragOffset = 0;
    public int delayTicks = 0;
    public int cursorIndex = 0;
    public int flashTicks = 0;
    public int centerX = 120;
    public int cursorY = 120;
    public int iconOffset = 0;
    public short focusIndex2 = 0;
    public int moveTicks = 0;
    public short hoverIndex = 0;
    public short animFrame = 0;
    public short cardIcon = 0;
    public boolean drawEnabled = true;
    public boolean drawHud = true;
    public boolean highlighted = false;
    public short leftButtonIcon = -1;
    public short nextScreen = -1;
    /**
     * A static field read through a cast null does not throw, so this copies screenHeight as it
     * stands when the canvas is built. It is 0 if screenHeight has not been set yet.
     */
    public int menuState = ((MainCanvas) null).screenHeight;
    public static int barTop;
    public static int currentWorld;
    public static int barY;
    public int lastChangeTick = 0;
    public int pendingAction = 0;
    public static Vector actionQueue;
    public byte[][] dataChunks = (byte[][]) null;
    public int menuScroll = 0;
    public int focusIndex = -1;
    public static int bottomInset;
    public int coinCount = 0;
    public int bestTime = 0;
    public int coinTotal = 0;
    public static int animTicks;
    public static int frameCounter;
    public static int difficulty;

    // Run-length encoded layer: a value <= 1 is a single cell, a larger value is a run length followed by the cell value.
    private final byte[][] readTileLayer(DataInputStream stream, int width, int height) throws IOException {
        Object none = null;
        byte readByte;
        // The layer must begin with marker byte 5. Any other value yields null after consuming
        // just that byte.
        if ((readByte = stream.readByte()) != 5) {
            return (byte[][]) null;
        }
        // The depth is the height minus a byte from the stream. The layer is indexed
        // [column][row].
        int depth = height - stream.readByte();
        byte[][] layer = new byte[width][depth];
        for (int row = 0; row < depth; row++) {
            for (int col = 0; col < width; col++) {
                byte readByte1;
                if ((readByte1 = stream.readByte()) <= 1) {
                    // Single cells are stored negated, so 1 becomes -1 and 0 stays 0. Negative
                    // bytes also take this branch.
                    layer[col][row] = (byte) -readByte1;
                } else {
                    byte readByte2 = stream.readByte();
                    int rowNext = row;
                    int colNext = col;
                    // A run may wrap past the row end. With width 10, a run of 5 starting at
                    // column 8 fills columns 8 and 9 of this row and 0 to 2 of the next.
                    for (int k = 0; k < readByte1; k++) {
                        rowNext = row + (col + k) / width;
                        colNext = (col + k) % width;
                        layer[colNext][rowNext] = readByte2;
                    }
                    // Resume at the last cell written. The inner loop's col++ then moves past it,
                    // so the run's cells are not read again.
                    row = rowNext;
                    col = colNext;
                }
            }
        }
        return layer;
    }

    private final void readEntries(DataInputStream stream) throws IOException {
        short readShort = stream.readShort();
        for (int index = 0; index < readShort; index++) {
            byte readByte = stream.readByte();
            byte readByte1 = stream.readByte();
            byte readByte2 = stream.readByte();
            Npc npc;
            (npc = new Npc(readByte, readByte1 * 24, readByte2 * 24, false)).attach();
            // Items whose low three flag bits equal 5 form locked rows, which fillEmptyCells keeps
            // filled.
            if ((Npc.itemData[readByte][0] & 7) == 5) {
                int slot = -1;
                // Slots are claimed in order, so the first -1 ends the search. A row reuses its
                // slot if already seen, otherwise it takes the first free one. This relies on
                // allocateTiles having reset every slot to -1.
                for (int slotIndex = 0; slotIndex < Npc.blockedColumns.length; slotIndex++) {
                    if (readByte2 == Npc.blockedColumns[slotIndex]) {
                        slot = slotIndex;
                        break;
                    }
                    if (Npc.blockedColumns[slotIndex] == -1) {
                        Npc.blockedColumns[slotIndex] = readByte2;
                        slot = slotIndex;
                        break;
                    }
                }
                Npc.lockedTypes[slot] = readByte;
                Npc.blockedColumns[slot] = readByte2;
                // Indexed by slot, then by column, so cellGrid must already be sized by
                // allocateTiles.
                cellGrid[slot][readByte1] = npc;
            }
        }
    }

    private final void readChunks(DataInputStream stream) throws IOException {
        byte readByte;
        if ((readByte = stream.readByte()) > 0) {
            // A count of zero or less leaves dataChunks null rather than an empty array.
            dataChunks = new byte[readByte][];
            for (int index = 0; index < readByte; index++) {
                short readShort = stream.readShort();
                dataChunks[index] = new byte[readShort];
                stream.read(dataChunks[index]);
            }
        } else {
            dataChunks = (byte[][]) null;
        }
    }

    /**
     * Drops all level tables and queued work. actionQueue, effects and eventQueue must already
     * exist.
     */
    public final void clearLevel() {
        backdrop = (byte[][]) null;
        textTable = (byte[][]) null;
        dialogTable = (byte[][]) null;
        itemTable = (byte[][]) null;
        cellGrid = (Npc[][]) null;
        Npc.reset();
        PathNode.clearAll();
        pendingAction = 0;
        actionQueue.removeAllElements();
        MovingRow.reset();
        effects.removeAllElements();
        eventQueue.removeAllElements();
    }

    public final void allocateTiles(int count) {
        Npc.lockedTypes = new int[count];
        Npc.blockedColumns = new int[count];
        for (int index = 0; index < count; index++) {
            // -1 marks a free slot, and readEntries stops its search at the first one.
            Npc.blockedColumns[index] = -1;
            Npc.lockedTypes[index] = -1;
        }
        // Needs itemTable loaded first. fillEmptyCells reads lockedTypes for every row below
        // comboMultiplier, so count must be at least comboMultiplier.
        cellGrid = new Npc[comboMultiplier][itemTable.length];
    }

    public final void generateObstacles() {
        if (focusIndex != -1) {
            return;
        }
        int span;
        int count;
        // Worked example: with gridWidth - baseRow = 10, spriteInfo[backdropTile * 10 + 5] at most
        // 48 and spriteInfo[1465] = 48, span is 240 - 48 = 192 and count is 192 / 48 = 4. The four
        // extra slots hold the second group.
        actorTypes = new short[(count = (span = (gridWidth - baseRow) * 24 - Math.max(48, HG.spriteInfo[backdropTile * 10 + 5])) / HG.spriteInfo[1465]) + 4];
        actorX = new int[count + 4];
        actorOffsetY = new int[count + 4];
        actorState = new byte[count + 4];
        // The shared speed bias is forced nonzero, so sign(cursor) gives every drifter in the
        // first group one direction.
        this.cursor = (short) HG.randomBetween(-20, 20, false);
        if (this.cursor == 0) {
            this.cursor = 1;
        }
        int start = 0;
        if (bonusFlag == 1 && HG.randomBelow(100, true) <= 100) {
            actorTypes[0] = 145;
            actorState[0] = 0;
            actorX[0] = HG.randomBetween(HG.spriteInfo[1454], bonusCount * 30 / 100 * 24 - HG.spriteInfo[1454], false);
            actorOffsetY[0] = span - HG.spriteInfo[1455] - HG.randomBelow(48, false);
            // With the bonus actor in slot 0, the drifters shift up by one and the second group
            // gets three slots instead of four.
            start++;
        }
        for (int index = start; index < count + start; index++) {
            actorTypes[index] = (short) (146 + HG.randomBelow(3, false));
            actorState[index] = (byte) (HG.randomBetween(-30, 30, false) + this.cursor);
            if (actorState[index] == 0) {
                actorState[index] = (byte) this.cursor;
            }
            // Keeps the random magnitude but takes the sign of cursor. Cursor within ±20 plus ±30
            // stays inside byte range.
            actorState[index] = (byte) (Math.abs(actorState[index]) * sign(this.cursor));
            // X positions are kept in hundredths of a pixel. updateObjects divides by 100 to
            // compare them with sprite widths.
            actorX[index] = HG.randomBelow(bonusCount * 24, false) * 100;
            // Drifters sit one 24-pixel band per index, jittered by up to half the leftover
            // height.
            actorOffsetY[index] = index * 24 + HG.randomBelow(HG.spriteInfo[1465] - HG.spriteInfo[actorTypes[index] * 10 + 5] >> 1, false);
        }
        int limitY = (gridWidth - baseRow) * 24 - 72;
        for (int index = count + start; index < actorTypes.length; index++) {
            actorTypes[index] = (short) (149 + HG.randomBelow(3, false));
            switch (actorTypes[index]) {
                case 149:
                case 150:
                    // Speeds up to 120 still fit in a byte. actorState doubles as a signed
                    // velocity in hundredths of a pixel per tick.
                    actorState[index] = (byte) HG.randomBetween(70, 120, false);
                    break;
                case 151:
                    actorState[index] = (byte) HG.randomBetween(30, 50, false);
                    break;
                default:
                    break;
            }
            if (HG.randomBelow(2, false) == 1) {
                actorState[index] *= -1;
            }
            actorX[index] = HG.randomBelow(bonusCount * 24, false) * 100;
            actorOffsetY[index] = HG.randomBelow(limitY - HG.spriteInfo[actorTypes[index] * 10 + 5], false);
        }
    }

    public final void updateObjects() {
        for (int index = 0; index < actorTypes.length; index++) {
            actorX[index] += actorState[index];
            // An actor is recycled once it is wholly past either edge, measured by the sprite
            // width at spriteInfo[type * 10 + 4].
            if (actorX[index] / 100 < -HG.spriteInfo[actorTypes[index] * 10 + 4] || actorX[index] / 100 > bonusCount * 24 + HG.spriteInfo[actorTypes[index] * 10 + 4]) {
                // Each actor is redrawn from its own group of three types. Type 145 matches no
                // case and is only moved back to the edge with its old speed.
                switch (actorTypes[index]) {
                    case 146:
                    case 147:
                    case 148:
                        {
                            Math.max(48, HG.spriteInfo[backdropTile * 10 + 5]);
                            int ignored = 0;
                            actorTypes[index] = (short) (146 + HG.randomBelow(3, true));
                            actorState[index] = (byte) (HG.randomBetween(-30, 30, true) + this.cursor);
                            if (actorState[index] == 0) {
                                actorState[index] = (byte) this.cursor;
                            }
                            actorState[index] = (byte) (Math.abs(actorState[index]) * sign(this.cursor));
                            actorOffsetY[index] = index * 24 + HG.randomBelow(HG.spriteInfo[1465] - HG.spriteInfo[actorTypes[index] * 10 + 5] >> 1, false);
                            break;
                        }
                    case 149:
                    case 150:
                    case 151:
                        {
                            int limitY = (gridWidth - baseRow) * 24 - 72;
                            actorTypes[index] = (short) (149 + HG.randomBelow(3, true));
                            switch (actorTypes[index]) {
                                case 149:
                                case 150:
                                    actorState[index] = (byte) HG.randomBetween(70, 120, true);
                                    break;
                                case 151:
                                    actorState[index] = (byte) HG.randomBetween(30, 50, true);
                                    break;
                                default:
                                    break;
                            }
                            if (HG.randomBelow(2, true) == 1) {
                                actorState[index] *= -1;
                            }
                            actorOffsetY[index] = HG.randomBelow(limitY - HG.spriteInfo[actorTypes[index] * 10 + 5], true);
                            break;
                        }
                    default:
                        break;
                }
                // Re-enters from the side it moves away from: a positive speed starts just left of
                // the area, a negative one just right.
                if (actorState[index] > 0) {
                    actorX[index] = -HG.spriteInfo[actorTypes[index] * 10 + 4] * 100;
                } else {
                    actorX[index] = (bonusCount * 24 + HG.spriteInfo[actorTypes[index] * 10 + 4]) * 100;
                }
            }
        }
    }

    public final boolean fillEmptyCells() {
        if (Npc.lockedTypes == null) {
            return false;
        }
        // Returns true only when no cell was filled. It also returns false when no locked rows
        // have been allocated.
        boolean unchanged = true;
        for (int index = 0; index < comboMultiplier; index++) {
            int column;
            // Each pass fills at most the first gap from the left and the last gap to its right,
            // so a row with more gaps needs further calls.
            for (column = 0; column < cellGrid[index].length; column++) {
                if (cellGrid[index][column] == null) {
                    cellGrid[index][column] = new Npc(Npc.lockedTypes[index], column * 24, Npc.blockedColumns[index] * 24, false);
                    cellGrid[index][column].attach();
                    unchanged = false;
                    break;
                }
            }
            for (int right = cellGrid[index].length - 1; right > column; right--) {
                if (cellGrid[index][right] == null) {
                    cellGrid[index][right] = new Npc(Npc.lockedTypes[index], right * 24, Npc.blockedColumns[index] * 24, false);
                    cellGrid[index][right].attach();
                    unchanged = false;
                    break;
                }
            }
        }
        // Path links are rebuilt only when a cell was added.
        if (!unchanged) {
            PathNode.rebuild();
        }
        return unchanged;
    }

    public final void paintByState(Graphics graphics) {
        switch (delayTicks) {
            case 0:
                {
                    graphics.setColor(palette[3]);
                    // Half the height left over by the grid, plus one. With screenHeight 320 and
                    // gridWidth 10, ((320 - 240) >> 1) + 1 = 41.
                    int top = (screenHeight - Math.min(screenHeight, gridWidth * 24) >> 1) + 1;
                    graphics.fillRect(0, barTop + top - screenHeight, screenWidth, top + bottomInset);
                    graphics.fillRect(0, Math.max(screenHeight - top + bottomInset, screenHeight - 80 + bottomInset), screenWidth, top + bottomInset);
                    setAreaSize(screenWidth, 70);
                    paintMainArea(graphics);
                    if (MovingRow.countActive() > 1) {
                        paintSideButtons(graphics, true);
                        return;
                    }
                    if (lastKeyCode != 103) {
                        HG.drawSprite(graphics, screenWidth - 3 - HG.spriteInfo[1854], screenHeight, 185, 16389);
                        return;
                    }
                    break;
                }
            case 7:
                setAreaSize(screenWidth, screenHeight);
                drawTiled(graphics, 162, 0, menuState, screenWidth, menuState + 1);
                graphics.setColor(palette[26]);
                graphics.fillRect(0, menuState + HG.spriteInfo[1625], screenWidth, screenHeight - menuState);
                drawTiled(graphics, 163, 0, menuState + screenHeight - HG.spriteInfo[1625] - HG.spriteInfo[1635], screenWidth, HG.spriteInfo[1635]);
                drawParticles(graphics, 0, menuState + 10);
                drawTiled(graphics, 162, 0, screenHeight - HG.spriteInfo[1625], screenWidth, screenHeight);
                // Soft-key icons are hidden while lastKeyCode is 110 or 104, until more than 1000
                // animTicks have passed since cursorState.
                if (lastKeyCode != 110 && lastKeyCode != 104 || animTicks - cursorState > 1000) {
                    if (leftButtonIcon != -1) {
                        HG.drawSprite(graphics, HG.spriteInfo[1604] + 0, screenHeight, 160, leftButtonIcon);
                    }
                    if (nextScreen != -1) {
                        HG.drawSprite(graphics, screenWidth - HG.spriteInfo[1604] * 2 - 0, screenHeight, 160, nextScreen);
                        return;
                    }
                }
                break;
            case 8:
            case 9:
                {
                    graphics.setColor(palette[3]);
                    int top = (screenHeight - Math.min(screenHeight, gridWidth * 24) >> 1) + 1;
                    graphics.fillRect(0, 0, screenWidth, top + bottomInset);
                    graphics.fillRect(0, screenHeight - top, screenWidth, top + bottomInset);
                    if (barY < screenHeight) {
                        paintMainArea(graphics);
                    }
                    HG.drawSprite(graphics, screenWidth, 0, 201, 0);
                    if (delayTicks == 9) {
                        HG.drawSprite(graphics, screenWidth - HG.spriteInfo[2014] + HG.spriteInfo[2016], 0, 202, 0);
                    }
                    HG.drawSprite(graphics, screenWidth - 3 - HG.spriteInfo[1854], screenHeight, 185, 16389);
                    return;
                }
            default:
                {
                    int overflow;
                    // Fills the band above when the screen is taller than the grid plus 80 pixels.
                    if ((overflow = screenHeight - (80 + gridWidth * 24)) > 0) {
                        graphics.setColor(palette[3]);
                        graphics.fillRect(0, 0, screenWidth, overflow + bottomInset + 1);
                    }
                    setAreaSize(screenWidth, 70);
                    paintMainArea(graphics);
                    paintSideButtons(graphics, delayTicks != 4 && delayTicks != 6);
                    if (difficulty == 0 || difficulty == 3) {
                        paintScore(graphics);
                    }
                    paintTimer(graphics);
                    if (drawHud) {
                        if (delayTicks == 6) {
                            HG.drawSprite(graphics, HG.spriteInfo[1954] + (screenWidth - HG.spriteInfo[1954] - HG.spriteInfo[1904] - HG.spriteInfo[1974] >> 1), 0,
                                    197, 1);
                        } else {
                            HG.drawSprite(graphics, HG.spriteInfo[1954] + (screenWidth - HG.spriteInfo[1954] - HG.spriteInfo[1904] - HG.spriteInfo[1974] >> 1), 0,
                                    197, 0);
                        }
                    }
                    if (delayTicks != 4) {
                        paintCursor(graphics);
                    }
                    break;
                }
        }
    }

    public final void updateTransition() {
        // Uses half of this tick's decrease in dragOffset, so it must run before dragOffset is
        // reduced. From 100 the decrease is 20, and particles move by -10.
        moveParticles(-(dragOffset - dragOffset * 80 / 100) / 2, 0);
        spawnParticles();
        // These offsets ease toward zero by keeping 80% each tick: 100, 80, 64, 51 and so on.
        dragOffset = dragOffset * 80 / 100;
        iconOffset = iconOffset * 8 / 10;
        moveTicks = moveTicks * 8 / 10;
        menuState = menuState * 80 / 100;
        int diff;
        if ((diff = coinTotal - coinCount) != 0) {
            if (frameCounter % 4 == 0) {
                animFrame++;
                animFrame %= 4;
            }
            // The gap to coinTotal shrinks to 95% each tick. Truncation turns a gap of 1 into step
            // 0, so coinCount lands exactly on coinTotal from either side.
            int step = diff * 95 / 100;
            coinCount = coinTotal - step;
        } else if (animFrame != 0 && frameCounter % 4 == 0) {
            animFrame++;
            animFrame %= 4;
        }
        // A negative bestTime turns this counter off.
        if (bestTime >= 0) {
            int diff1;
            if ((diff1 = queryValue(0) - bestTime) != 0) {
                if (frameCounter % 4 == 0) {
                    cardIcon++;
                    cardIcon %= 4;
                }
                int step = diff1 * 95 / 100;
                bestTime = queryValue(0) - step;
            } else if (cardIcon != 0 && frameCounter % 4 == 0) {
                cardIcon++;
                cardIcon %= 4;
            }
        }
        if (delayTicks != 0) {
            stepScroll();
            stepCursor();
        }
        if (MovingRow.active) {
            int top = (screenHeight - Math.min(screenHeight, gridWidth * 24) >> 1) + 1;
            currentWorld = 0;
            if (barTop < screenHeight - top) {
                int divisor;
                // (screenHeight - (screenHeight - 80)) is always 80, so divisor is 4 and delta is
                // 3 pixels per tick.
                int delta = (divisor = (screenHeight - (screenHeight - 80)) / 20) * 80 / 100;
                int previousBarTop = barTop;
                barTop += delta;
                barTop = clamp(barTop, screenHeight - (screenHeight - 80), screenHeight - top);
                // currentWorld holds how far the bar moved this tick, or 0 when it did not move.
                currentWorld = barTop - previousBarTop;
                clampScrollY();
            }
        }
    }

    public final void setPendingAction(int pendingAction) {
        // Clearing first keeps Npcs queued for an earlier action from being applied under the new
        // one.
        actionQueue.removeAllElements();
        this.pendingAction = pendingAction;
    }

    public final void applyPendingAction() {
        if (pendingAction != 0) {
            for (int index = 0; index < actionQueue.size(); index++) {
                Npc npc = (Npc) actionQueue.elementAt(index);
                if (pendingAction == 1) {
                    if (index == 0) {
                        // Coins are credited once per batch, on the first queued Npc. A negative
                        // attribute index counts as 20.
                        coinTotal += Npc.itemData[npc.typeIndex][8] >= 0 ? Npc.attrTable[Npc.itemData[npc.typeIndex][8]][0] : (short) 20;
                    }
                    npc.setAttached(false);
                } else if (pendingAction == 2) {
                    if (index == 0) {
                        coinTotal += 20;
                    }
                    npc.setAttached(true);
                } else if (pendingAction == 3) {
                    if (index == 0) {
                        coinTotal += 35;
                    }
                    npc.setAttached(true);
                }
            }
            // An empty queue still clears the action and refreshes the menu.
            actionQueue.removeAllElements();
            pendingAction = 0;
            // The negated type refreshes card states in place without swapping pages. When
            // flashTicks is 0, the call returns at once.
            setMenuType(-flashTicks);
            setCommand(-1);
            if (menuScroll == 56) {
                menuScroll = 0;
            }
        }
    }

    public final void setMenuType(int type) {
        // The same type is a no-op. -flashTicks recomputes card availability without changing the
        // type, swapping pages or moving item cards.
        if (type == flashTicks) {
            return;
        }
        if (type != -flashTicks) {
            flashTicks = type;
            // Swapping keeps each menu's page, so switching back restores where it was.
            int swap = menuPage;
            menuPage = backMenuPage;
            backMenuPage = swap;
        }
        switch (flashTicks) {
            case 1:
                cardCount = 0;
                animX[cardCount] = 188;
                animY[cardCount] = 0;
                // State 0 shows a card as unaffordable. Difficulty 1 makes every price affordable.
                animStates[cardCount] = (byte) (coinTotal < 20 && difficulty != 1 ? 0 : -2);
                animTimers[cardCount] = -2;
                animFrames[cardCount] = 20;
                cardCount++;
                animX[cardCount] = 189;
                animY[cardCount] = 0;
                animStates[cardCount] = (byte) (coinTotal < 35 && difficulty != 1 ? 0 : -3);
                animTimers[cardCount] = -3;
                animFrames[cardCount] = 35;
                cardCount++;
                for (int index = 0; index < Npc.itemData.length; index++) {
                    // Only items with both 0xc00 bits set get a card. The two fixed cards come
                    // first, so more than 62 such items would overrun the 64-slot arrays.
                    if ((Npc.itemData[index][0] & 0xc00) == 3072) {
                        if (type != -flashTicks) {
                            animX[cardCount] = Npc.itemData[index][1];
                            animY[cardCount] = (short) Math.max(0, Npc.itemData[index][3]);
                            animTimers[cardCount] = (short) index;
                        }
                        animFrames[cardCount] = Npc.itemData[index][8] >= 0 ? Npc.attrTable[Npc.itemData[index][8]][0] : (short) 20;
                        // A card is enabled only with bit 0x1000 clear, its price met (or
                        // difficulty 1) and a nonzero tenth field.
                        if ((Npc.itemData[index][0] & 0x1000) == 0 && (coinTotal >= animFrames[cardCount] || difficulty == 1) && Npc.itemData[index][10] != 0) {
                            animStates[cardCount] = -1;
                        } else {
                            animStates[cardCount] = 0;
                        }
                        cardCount++;
                    }
                }
                break;
            case 2:
                cardCount = 0;
                animX[cardCount] = 203;
                animY[cardCount] = 16384;
                animStates[cardCount] = 1;
                animTimers[cardCount] = 0;
                animFrames[cardCount] = 0;
                cardCount++;
                animX[cardCount] = 203;
                animY[cardCount] = 16388;
                animStates[cardCount] = 7;
                animTimers[cardCount] = 0;
                animFrames[cardCount] = 0;
                cardCount++;
                animX[cardCount] = 203;
                animY[cardCount] = 16389;
                // In menuState2 6 the last four entries are shown disabled.
                animStates[cardCount] = (byte) (menuState2 == 6 ? 0 : 2);
                animTimers[cardCount] = 0;
                animFrames[cardCount] = 0;
                cardCount++;
                animX[cardCount] = 203;
                animY[cardCount] = 16390;
                animStates[cardCount] = (byte) (menuState2 == 6 ? 0 : 3);
                animTimers[cardCount] = 0;
                animFrames[cardCount] = 0;
                cardCount++;
                animX[cardCount] = 203;
                animY[cardCount] = 16391;
                animStates[cardCount] = (byte) (menuState2 == 6 ? 0 : 4);
                animTimers[cardCount] = 0;
                animFrames[cardCount] = 0;
                cardCount++;
                animX[cardCount] = 203;
                animY[cardCount] = 16392;
                animStates[cardCount] = (byte) (menuState2 == 6 ? 0 : 5);
                animTimers[cardCount] = 0;
                animFrames[cardCount] = 0;
                cardCount++;
                break;
            default:
                break;
        }
        // An empty card list resets the page, so no stale page index remains.
        if (cardCount == 0) {
            this.menuPage = 0;
        }
    }

    private final void setCommand(int command) {
        // Setting the current command again does not restart the slide.
        if (focusIndex2 == command) {
            return;
        }
        hoverIndex = focusIndex2;
        // Starts a slide: hoverIndex keeps the outgoing command while iconOffset and moveTicks
        // decay in updateTransition.
        moveTicks = HG.spriteInfo[1855];
        focusIndex2 = (short) command;
        iconOffset = HG.spriteInfo[1854] + 3;
    }

    public final void setScreenState(int state) {
        lastChangeTick = animTicks;
        switch (state) {
            case 0:
                setCommand(16390);
                break;
            // Falls through to case 1 after relinking.
            case 3:
                Npc.rebuildLinks();
            case 1:
                setCommand(16388);
                break;
            case 2:
                if (pendingAction != 0) {
                    setCommand(16384);
                    break;
                }
                setCommand(-1);
                break;
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
                setCommand(-1);
                break;
            default:
                break;
        }
        // cursorIndex keeps the state being left. The command above was picked from the new state
        // before it is stored.
        cursorIndex = delayTicks;
        delayTicks = state;
        switch (delayTicks) {
            case 1:
            case 8:
                if (menuScroll == 49) {
                    menuScroll = 0;
                }
                break;
            // Falls through, so state 9 also gets the cursor step of states 2 and 3.
            case 9:
                frameCount = hitCount;
            case 2:
            case 3:
                // While the cursor lies below barTop, it is recentred horizontally and moved up
                // one 24-pixel cell.
                if (cursorY > barTop) {
                    centerX = screenWidth / 2 + dragOffset;
                    cursorY -= 24;
                    snapToGrid();
                    return;
                }
                break;
            case 4:
                leftButtonIcon = 16388;
                nextScreen = -1;
                return;
            case 6:
                fitMenuTop(8);
                leftButtonIcon = 16388;
                nextScreen = 16384;
                snapToGrid();
                return;
            case 7:
                // Starts the panel a full screen down, and updateTransition eases menuState toward
                // 0.
                menuState = screenHeight;
                leftButtonIcon = 16388;
                nextScreen = -1;
                return;
            default:
                break;
        }
    }
}

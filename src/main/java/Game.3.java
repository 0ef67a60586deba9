import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable {

    public static final int TILE_SIZE = 24;

    public static Game instance = null;

    public static boolean active = true;
    public static boolean paused = false;
    public static boolean loaded = false;

    public static long frameTime;
    public static int menuIndex = 0;
    public static Thread gameThread = null;

    public static int screenWidth = 0;
    public static int screenHeight = 0;

    public static int[] palette;
    public static Font[] fonts;
    public int cursorState = 0;

    public static byte[] buffer = new byte['\024'];

    public static int gameState;
    public static int hitCount;
    public static int offsetY;
    public static int currentLevel;
    public static int comboCount;
    public static int minScrollY;
    public static int lifeCount;

    public static int frameCount;
    public static int level;
    public static int maxPages;

    private Vector dialog;
    private int exitDelay;
    private int elapsed;
    private int fadeStep;
    private int mapIndex;

    public static byte[][] backdrop;
    public static byte[][] textTable;
    public static byte[][] dialogTable;
    public static byte[][] itemTable;

    public short scrollSpeed;
    public static short[] actorTypes;
    public static int[] actorX;
    public static int[] actorOffsetY;
    public static byte[] actorState;

    public static short backdropTile;
    public static short tileSprite;
    public static short objectTile;
    public static short targetY;

    public static int backdropCols;
    public static int totalScore;
    public static int highScore;
    public static int bonusCount;
    public static int backdropRows;
    public static int baseRow;
    public static int objectRows;
    public static int columnCount;
    public static int gridWidth;

    public static int bonusFlag;
    public static int comboMultiplier;

    public static int cursorOffsetX;

    public static Vector effects;
    public static Vector eventQueue;

    public static int[][] itemPairs;
    public static int[][] swapPairs;
    public static int[][] actorMapTable;
    public static int[][] altKeyMap;
    public static int[][] shortcutMap;
    public static int[][] animTable;
    public static int[][] penaltyTable;
    public static int animOffset;
    public static int[] counters;
    public static int playerScore;
    public static int currentStage;
    public static DataInputStream dataStream;
    public boolean dirty4 = false;
    public int cursorIndex = 0;

    public static int barTop;
    public static int currentWorld;
    public int menuScroll = 0;
    public static int maxEffectLayer;
    public static int shakeX;

    public static int bottomInset;
    public int maxSteps = 0;
    public int lastLimit = 0;
    public int coinGoal = 0;
    public static long achievementMask;

    public static int animTicks;

    public static int frameCounter;
    public boolean levelLoading = false;
    public static int difficulty;

    public static final int clamp(int value, int min, int max) {
        // An empty or degenerate range returns min. For example, clamp(5, 10, 10) is 10.
        return (min < max) ? ((value < min) ? min : ((value > max) ? max : value)) : min;
    }

    public static final int sign(int value) {
        return (value < 0) ? -1 : ((value > 0) ? 1 : 0);
    }

    // Eases the horizontal and vertical scroll positions toward their targets.
    private final synchronized void updateScroll() {
        int temp;
        switch (gameState) {
            case 0:
                resetMenu();
                break;
            case 1:
            case 4:
                // The step is one twentieth of the remaining distance, limited to 3 to 15 pixels.
                // A distance of 100 moves 5, and a distance of 400 moves 15.
                if ((temp = frameCount - hitCount) > 0) {
                    temp = clamp(temp / 20, 3, 15);
                }

                if (temp < 0) {
                    temp = clamp(temp / 20, -15, -3);
                }

                // The step is never longer than the remaining distance, so a distance of 2 moves
                // exactly 2 instead of 3.
                if (Math.abs(temp) > Math.abs(frameCount - hitCount)) {
                    temp = frameCount - hitCount;
                }

                hitCount += temp;

                // A zero step means the target has been reached, so the state returns to idle.
                if (temp == 0) {
                    gameState = 0;

                    if (menuScroll == 48) {
                        menuScroll = 0;
                    }
                }
                break;

            case 2:
                MovingRow.scrollCamera();
                break;
            case 3:
                hitCount += maxPages;
                // The step is already applied before the direction flips, so the position can
                // leave the range for one update, and the final clamp pulls it back.
                if (hitCount <= comboCount && hitCount >= 0) {break;}
                maxPages *= -1;
                break;
            case 5:
                break;
        }

        switch (gameState) {
            case 1:
            case 2:
            case 3:
            case 4:
                if ((temp = level - offsetY) > 0) {
                    temp = clamp(temp / 20, 3, 15);
                }

                if (temp < 0) {
                    temp = clamp(temp / 20, -15, -3);
                }

                // After the clamps above, the step is only below 3 when the distance is zero.
                if (Math.abs(temp) < Math.abs(3)) {
                    temp = level - offsetY;
                }

                offsetY += temp;
                break;
            case 0:
        }

        // Every state ends inside the scroll limits.
        hitCount = clamp(hitCount, currentLevel, comboCount);
        offsetY = clamp(offsetY, minScrollY, lifeCount);
    }

    private final synchronized void updateTimer() {
        if (elapsed < exitDelay) {
            // Each call counts 50 ms toward exitDelay. Reaching it zeroes both values, so a delay
            // of 0 resets on the first call.
            elapsed += 50;
        } else {
            elapsed = 0;
            exitDelay = 0;
        }
    }

    private final synchronized void showPage(int page, int fade, int seconds) {
        fadeStep = fade;
        dialog = MathUtil.wrapText(MathUtil.textOf(page), fonts[8], screenWidth, null);
        elapsed = 0;

        if (seconds >= 0) {
            // Delays are kept in milliseconds. A negative seconds value falls back to 3000 ms, and
            // 0 gives no delay.
            exitDelay = 1000 * seconds;
        } else {
            exitDelay = 3000;
        }
    }

    private final synchronized void initLevelView() {
        currentLevel = 0 + TILE_SIZE / 2;
        // The horizontal scroll range starts half a tile in. With 20 columns and a 240-pixel
        // screen, the range is 12 to 480 - 240 - 1 - 12 = 227, and the start point is 120.
        comboCount = Math.max(dialogTable.length * TILE_SIZE - screenWidth - 1 - TILE_SIZE / 2, currentLevel);
        frameCount = hitCount = dialogTable.length * TILE_SIZE / 2 - screenWidth / 2;
        gameState = 0;
        hitCount = clamp(hitCount, currentLevel, comboCount);
        // Levels narrower than the screen are centred horizontally.
        cursorOffsetX = (dialogTable.length * TILE_SIZE - screenWidth - 1 - TILE_SIZE) >> 1;

        // With 8 columns on a 240-pixel screen, (192 - 265) >> 1 is -37, which gives a margin of
        // 37 on each side.
        if (cursorOffsetX < 0) {
            cursorOffsetX *= -1;
        } else {
            cursorOffsetX = 0;
        }

        maxPages = 3;
        minScrollY = 0;
        // gridWidth is the tallest layer, so with 10 rows and barTop 200 the view can scroll 40
        // pixels vertically.
        lifeCount = Math.max(gridWidth * TILE_SIZE - barTop, minScrollY);
        offsetY = level = minScrollY;
        mapIndex = 0;
        maxEffectLayer = 0;
        bottomInset = 0;
        shakeX = 0;
    }

    private final synchronized void clampScrollY() {
        minScrollY = 0;
        lifeCount = Math.max(gridWidth * TILE_SIZE - barTop, minScrollY);
        offsetY = clamp(offsetY, minScrollY, lifeCount);
    }

    public final void updateShake() {
        if (maxEffectLayer > 0) {
            shakeX = MathUtil.randomInRange(-maxEffectLayer, maxEffectLayer, false);
            bottomInset = MathUtil.randomInRange(-maxEffectLayer, maxEffectLayer, false);
            // The amplitude drops by one on every call where frameCounter is even.
            if (frameCounter % 2 == 0) {
                maxEffectLayer -= 1;
            }
        } else {
            bottomInset = 0;
            shakeX = 0;
        }
    }

    public final void drawBackground(Graphics graphics) {
        int colorIndex = 0;
        int altColorIndex = 0;
        int tileSet = 0;

        switch (bonusFlag) {
            case 0:
                colorIndex = 41;
                altColorIndex = 42;
                tileSet = 0;
                break;
            case 1:
                colorIndex = 43;
                tileSet = 14;
                break;
            case 2:
                colorIndex = 44;
                tileSet = 7;
                break;
        }

        graphics.setColor(palette[colorIndex]);
        graphics.fillRect(-(TILE_SIZE >> 1), barTop - gridWidth * TILE_SIZE, screenWidth + TILE_SIZE, gridWidth * TILE_SIZE);

        // tileInfo holds 10 shorts per tile set. Slot 4 is used as the horizontal step, slot 5 as
        // the height and slot 7 as the fill height.
        short tileStep = MathUtil.tileInfo[tileSet * 10 + 4];
        int baseY = (barTop - MathUtil.tileInfo[tileSet * 10 + 5] - TILE_SIZE * baseRow + offsetY);

        short fillHeight;
        if ((fillHeight = MathUtil.tileInfo[tileSet * 10 + 7]) != 0) {
            graphics.setColor(palette[altColorIndex]);
            graphics.fillRect(-(TILE_SIZE / 2), baseY + (MathUtil.tileInfo[tileSet * 10 + 5]) + fillHeight, screenWidth + TILE_SIZE, barTop - (baseY + (MathUtil.tileInfo[tileSet * 10 + 5]) + fillHeight));
        }

        // The clip is saved and restored so that the layers drawn after this one are not limited
        // to this band.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        graphics.setClip(-(TILE_SIZE / 2), bottomInset, screenWidth + TILE_SIZE, screenHeight - bottomInset);
        // tileStep must be positive or this loop never ends.
        for (int x = -(TILE_SIZE >> 1); x < screenWidth + TILE_SIZE; x += tileStep) {
            MathUtil.drawFrame(graphics, x, baseY, tileSet, 0);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void drawBackdrop(Graphics graphics) {
        int index = 0;

        for (int column = 0; column < backdrop.length; column++) {
            // Columns are culled only on the right.
            if (column * TILE_SIZE < hitCount + screenWidth) {
                MathUtil.drawFrame(graphics, column * TILE_SIZE, barTop - TILE_SIZE * baseRow, backdropTile, backdrop[column][0]);
            }
        }
    }

    public final void drawPlayer(Graphics graphics) {
        if (actorState[0] == 0) {
            MathUtil.drawFrame(graphics, actorX[0], (barTop - gridWidth * TILE_SIZE + actorOffsetY[0]) + 10, actorTypes[0], 0);
        }
    }

    public final void drawActors(Graphics graphics, boolean front) {
        int split;

        // The last four actors form the front layer. When actor 0 is in state 0 it is drawn by
        // drawPlayer, and only the last three count as front.
        split = actorTypes.length - 4;

        if (actorState[0] == 0) {
            split += 1;
        }

        for (int index = 0; index < actorTypes.length; index++) {
            boolean inFront;
            if ((inFront = index >= split) == front && actorState[index] != 0) {
                int frame = 0;
                int flip = 0;

                if (MathUtil.tileInfo[actorTypes[index] * 10 + 2] > 1 && actorState[index] > 0) {
                    flip = 1;
                }

                if (MathUtil.tileInfo[actorTypes[index] * 10 + 1] > 1) {
                    // Each frame lasts 8 ticks. For example, 3 frames give a 24-tick cycle, and
                    // actorOffsetY shifts the phase so that actors do not animate in step.
                    frame = ((frameCounter + actorOffsetY[index]) % (MathUtil.tileInfo[actorTypes[index] * 10 + 1] * 8) / 8);
                }

                // actorX holds hundredths of a pixel, so 12345 is drawn at x 123. The frame index
                // sits in the low bits and the flip flag in bit 4.
                MathUtil.drawFrame(graphics, actorX[index] / 100, (barTop - gridWidth * TILE_SIZE + actorOffsetY[index]) + 10, actorTypes[index], frame << 0 | flip << 4);
            }
        }
    }

    public final void drawWalls(Graphics graphics) {
        switch (bonusFlag) {
            case 2:
                for (int column = hitCount / TILE_SIZE; column <= (hitCount + screenWidth) / TILE_SIZE; column++) {
                    if (column >= textTable.length) {break;}

                    for (int row = baseRow - 1; row >= 0; row--) {
                        if (textTable[column][row] != -1) {
                            // The sheet column is the row, and the sheet row cycles through 0 to
                            // 2. With a divisor of 50 * (8 + row), row 0 advances every 400 ticks
                            // and row 2 every 500.
                            MathUtil.drawFrame(graphics, column * TILE_SIZE, barTop - TILE_SIZE * (baseRow - row), tileSprite, row + (column + (animTicks / ((TILE_SIZE * 2 + 2) * (8 + row)))) % 3 * 16);
                        }
                    }
                }
                break;
            case 1:
                for (int column = hitCount / TILE_SIZE; column <= (hitCount + screenWidth) / TILE_SIZE; column++) {
                    if (column >= textTable.length) {break;}

                    for (int row = baseRow - 1; row >= 0; row--) {
                        if (textTable[column][row] != -1) {
                            MathUtil.drawFrame(graphics, column * TILE_SIZE, barTop - TILE_SIZE * (baseRow - row), tileSprite, row + (column + (animTicks / ((TILE_SIZE * 2 + 2) * (8 + row)))) % 3 * 16);
                        }
                    }
                }
                break;
            case 0:
                // This layer is drawn in full with no culling, and it sits one tile lower than in
                // the other modes.
                for (int column = 0; column < textTable.length; column++) {
                    for (int row = baseRow - 1; row >= 0; row--) {
                        if (textTable[column][row] != -1) {
                            MathUtil.drawFrame(graphics, column * TILE_SIZE, barTop - TILE_SIZE * (baseRow - row) + TILE_SIZE, tileSprite, textTable[column][row]);
                        }
                    }
                }
                break;
        }
    }

    // Negative cells below -1 refer to animated effects stored in the effect vector.
    public final void drawObjects(Graphics graphics) {
        for (int column = (hitCount - TILE_SIZE / 2) / TILE_SIZE; column <= (hitCount + TILE_SIZE + screenWidth) / TILE_SIZE; column++) {
            if (column >= dialogTable.length) {break;}

            for (int row = 0; row < objectRows; row++) {
                short cell;
                if ((cell = (short)dialogTable[column][objectRows - 1 - row]) >= 0) {
                    MathUtil.drawFrame(graphics, column * TILE_SIZE, barTop - TILE_SIZE * (row + 1), objectTile, cell);
                }

                if (cell < -1) {
                    short[] effect;
                    // Cell -2 maps to effect 0, and cell -5 to effect 3. Slot 3 is modified
                    // temporarily for drawing and is restored after the draw.
                    short saved = (effect = (short[])effects.elementAt((cell + 2) * -1))[3];

                    // A negative slot 3 selects the base sheet and keeps only its low 8 bits after
                    // negation. Otherwise the sheet is offset by animOffset and truncated to a
                    // byte.
                    if (effect[3] < 0) {
                        effect[3] *= -1;
                        effect[2] = objectTile;
                        effect[3] &= 0xFF;
                    } else {
                        effect[2] = (short)((byte)(objectTile + animOffset));
                    }

                    MathUtil.drawEffect(graphics, effect, column * TILE_SIZE, barTop - TILE_SIZE * (row + 1));
                    effect[3] = saved;
                }
            }
        }
    }

    public final void drawTopLayer(Graphics graphics) {
        for (int column = (hitCount - TILE_SIZE / 2) / TILE_SIZE; column <= (hitCount + TILE_SIZE + screenWidth) / TILE_SIZE; column++) {
            if (column >= itemTable.length) {break;}

            for (int row = 0; row < itemTable[column].length; row++) {
                byte cell;
                if ((cell = itemTable[column][row]) >= 0) {
                    MathUtil.drawFrame(graphics, column * TILE_SIZE, barTop - (itemTable[column].length - row - 1) * TILE_SIZE, targetY, cell);
                }

                if (cell < -1) {
                    short[] effect;
                    short saved = (effect = (short[])eventQueue.elementAt((cell + 2) * -1))[3];

                    if (effect[3] < 0) {
                        effect[3] *= -1;
                        effect[2] = targetY;
                        effect[3] &= 0xFF;
                    } else {
                        effect[2] = (short)((byte)(targetY + animOffset));
                    }

                    MathUtil.drawEffect(graphics, effect, column * TILE_SIZE, barTop - (itemTable[column].length - row - 1) * TILE_SIZE);
                    effect[3] = saved;

                }
            }
        }
    }

    // Draws all layers back to front, with parallax offsets for the background layers.
    public final void drawWorld(Graphics graphics) {
        graphics.setColor(palette[3]);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.translate(shakeX + cursorOffsetX, bottomInset);
        drawBackground(graphics);

        if (bonusFlag != 0) {
            graphics.translate(-hitCount, offsetY);
            drawWalls(graphics);
            graphics.translate(hitCount, -offsetY);
        }

        // Each layer scrolls at its own fraction of hitCount to create parallax. Java division
        // truncates toward zero, so each pair of translates cancels exactly.
        graphics.translate(-hitCount * 50 / 100, offsetY);
        drawBackdrop(graphics);
        graphics.translate(hitCount * 50 / 100, -offsetY);

        if (bonusFlag == 0) {
            graphics.translate(-hitCount * 75 / 100, offsetY);
            drawWalls(graphics);
            graphics.translate(hitCount * 75 / 100, -offsetY);
        }

        if (bonusFlag == 1) {
            graphics.translate(-hitCount * 30 / 100, offsetY * 5 / 6);
            drawPlayer(graphics);
            graphics.translate(hitCount * 30 / 100, -offsetY * 5 / 6);
        }

        graphics.translate(-hitCount * 40 / 100, offsetY * 5 / 6);
        drawActors(graphics, false);
        graphics.translate(hitCount * 40 / 100, -offsetY * 5 / 6);
        graphics.translate(-hitCount * 75 / 100, offsetY * 5 / 6);
        drawActors(graphics, true);
        graphics.translate(hitCount * 75 / 100, -offsetY * 5 / 6);
        graphics.translate(-hitCount, offsetY);
        drawObjects(graphics);
        Npc.paintRange(graphics, hitCount, hitCount + screenWidth);

        int untilIndex;
        // The index returned here is passed on, so the NPC drawing is split around the moving rows
        // or markers and the top layer.
        untilIndex = Npc.paintUntil(graphics, hitCount, hitCount + screenWidth);

        if (MovingRow.anyInitialized()) {
            MovingRow.drawAll(graphics);
            drawEffects(graphics, false);
        } else {
            drawMarkers(graphics);
        }

        int fromIndex;

        fromIndex = Npc.paintFrom(graphics, hitCount, hitCount + screenWidth, untilIndex);
        drawTopLayer(graphics);

        Npc.paintRangeFrom(graphics, hitCount, hitCount + screenWidth, fromIndex);

        drawEffects(graphics, true);
        drawPillars(graphics);
        // This resets the origin to zero whatever shake and scroll translates have built up.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());

        if (cursorOffsetX > 0) {
            graphics.setColor(palette[3]);
            graphics.fillRect(0, 0, cursorOffsetX, screenHeight);
            // The right bar is half a tile wider, to cover the background that is drawn past
            // screenWidth.
            graphics.fillRect(screenWidth - cursorOffsetX, 0, cursorOffsetX + TILE_SIZE / 2, screenHeight);
        }

        MovingRow.drawAllReversed(graphics);
        paintByState(graphics);
        drawMessage(graphics);
    }

    public static final void drawTiled(Graphics graphics, int tileSet, int startX, int startY, int endX, int endY) {
        for (int y = startY; y < endY; y += MathUtil.tileInfo[tileSet * 10 + 5]) {
            for (int x = startX; x < endX; x += MathUtil.tileInfo[tileSet * 10 + 4]) {
                MathUtil.drawFrame(graphics, x, y, tileSet, 0);
            }
        }
    }

    /**
     * Each effect is released, but the vectors themselves are not emptied here.
     */
    public static final void freeAnimations() {
        if (eventQueue != null) {
            for (int index = 0; index < eventQueue.size(); index++) {
                short[] effect;
                MathUtil.releaseEffect((effect = (short[])eventQueue.elementAt(index)));
            }
        }
        if (eventQueue != null) {
            for (int index = 0; index < effects.size(); index++) {
                short[] effect;
                MathUtil.releaseEffect((effect = (short[])effects.elementAt(index)));
            }
        }
    }

    public final void loadUnlockTable() {
        // Any failure leaves counters null or partly filled, with no error reported.
        try {
            dataStream = new DataInputStream(this.getClass().getResourceAsStream("/data"));
            byte count;
            counters = new int[count = dataStream.readByte()];
            for (int index = 0; index < count; index++) {
                counters[index] = dataStream.readByte();
            }
        } catch (Exception e) {
        } finally {
            try {
                dataStream.close();
            } catch (Exception ignored) {
            }
            dataStream = null;
        }
    }

    // Reads the shared tables if not yet loaded, skips to the requested level and reads its data.
    private final void loadLevel(int levelIndex, boolean keepSeed) {
        levelLoading = true;

        // Only fresh seeds are drawn here. Keeping them lets a level be reloaded with the same
        // random sequence, because playerScore is applied as the seed right after.
        if (!keepSeed) {
            playerScore = MathUtil.randomSeed(false);
            currentStage = MathUtil.randomSeed(false);
        }

        MathUtil.applySeed(playerScore);
        clearLevel();

        try {
            dataStream = new DataInputStream(this.getClass().getResourceAsStream("/data"));
            byte headerSize = dataStream.readByte();
            // The first byte of the resource gives the length of a leading block, the same block
            // loadUnlockTable reads as its counter table.
            dataStream.skip(headerSize);

            if (Npc.itemData == null) {
                readTypeTable(dataStream);
            } else {
                // Each chunk begins with its length as a signed short. readTypeTable reads and
                // ignores that short, so skipping it here keeps both paths at the same position. A
                // chunk can be at most 32767 bytes.
                short chunkSize = dataStream.readShort();
                dataStream.skip(chunkSize);
            }

            if (Npc.attrTable == null) {
                readAnimationTable(dataStream);
            } else {
                short chunkSize = dataStream.readShort();
                dataStream.skip(chunkSize);
            }

            dataStream.readShort();

            short levelCount;

            // Valid indices run from 0 to levelCount - 1. Anything else ends the load through the
            // catch below.
            if ((levelCount = dataStream.readShort()) - 1 < levelIndex) {
                throw new Exception("Invalid Level Selected!");
            }

            // Earlier levels are skipped by their length prefixes, because the levels are stored
            // back to back with no index.
            for (int levelNo = 0; levelNo < levelIndex; levelNo++) {
                short chunk = dataStream.readShort();
                dataStream.skip(chunk);
            }

            readLevelHeader(dataStream);
            readLayers(dataStream);
            readEntries(dataStream);
            readEffects(dataStream);
            readChunks(dataStream);
            dataStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void readTypeTable(DataInputStream stream) throws IOException {
        stream.readShort();

        short count;

        Npc.itemData = new short[count = stream.readShort()][];
        Npc.nodeOffsets = new byte[count][];
        Npc.nodeLinks = new byte[count][];
        for (int index = 0; index < count; index++) {
            Npc.itemData[index] = new short[11];
            Npc.itemData[index][0] = stream.readShort();
            Npc.itemData[index][1] = stream.readShort();
            Npc.itemData[index][2] = stream.readShort();
            Npc.itemData[index][3] = stream.readShort();
            Npc.itemData[index][5] = (short)(stream.readShort() * 1);
            Npc.itemData[index][6] = (short)(stream.readShort() * 1);
            Npc.itemData[index][7] = stream.readShort();
            Npc.itemData[index][8] = stream.readShort();
            Npc.itemData[index][9] = stream.readShort();
            byte dataLength = stream.readByte();
            // The lengths are pair counts, so each array holds two bytes per entry.
            Npc.nodeOffsets[index] = new byte[dataLength * 2];
            stream.read(Npc.nodeOffsets[index]);
            byte linkLength = stream.readByte();
            Npc.nodeLinks[index] = new byte[linkLength * 2];
            stream.read(Npc.nodeLinks[index]);
        }
    }

    private final void readAnimationTable(DataInputStream stream) throws IOException {
        stream.readShort();

        short count;

        Npc.attrTable = new short[count = stream.readShort()][];
        Npc.spawnCounts = new int[count];

        for (int index = 0; index < count; index++) {
            Npc.attrTable[index] = new short[14];
            Npc.attrTable[index][0] = stream.readShort();
            Npc.attrTable[index][1] = stream.readShort();
            Npc.attrTable[index][2] = stream.readShort();
            Npc.attrTable[index][3] = stream.readShort();
            Npc.attrTable[index][4] = stream.readShort();
            Npc.attrTable[index][5] = stream.readShort();
            Npc.attrTable[index][6] = stream.readShort();
            Npc.attrTable[index][7] = stream.readShort();
            Npc.attrTable[index][8] = stream.readShort();
            Npc.attrTable[index][9] = stream.readShort();
            Npc.attrTable[index][10] = stream.readShort();
            Npc.attrTable[index][11] = stream.readShort();
            Npc.attrTable[index][12] = stream.readShort();

            // Slot 13 is stored as the file value plus one.
            Npc.attrTable[index][13] = (short)(stream.readShort() + 1);
            Npc.spawnCounts[index] = stream.readInt();
        }
    }

    private final void readLevelHeader(DataInputStream stream) throws IOException {
        stream.readShort();
        bonusFlag = stream.readByte();
        comboMultiplier = stream.readByte();
        coinGoal = stream.readShort();
        lastLimit = stream.readShort();
        lastLimit *= 1;
        maxSteps = stream.readShort();

        // The pair tables chosen here drive effect substitution in readLayers, so the level header
        // must be read before the layers.
        switch (bonusFlag) {
            case 0:
                penaltyTable = itemPairs;
                animTable = swapPairs;
                animOffset = 2;
                break;
            case 1:
                penaltyTable = actorMapTable;
                animTable = null;
                animOffset = 1;
                break;
            case 2:
                penaltyTable = altKeyMap;
                animTable = shortcutMap;
                animOffset = 2;
                break;
        }

        // The level flags are cleared on every type first, so flags from a previously loaded level
        // do not carry over.
        for (int index = 0; index < Npc.itemData.length; index++) {
            Npc.itemData[index][0] &= ~0x400;
            Npc.itemData[index][0] &= ~0x1000;
            // Slot 10 holds the flag value set by the entries below.
            Npc.itemData[index][10] = 0;
        }

        byte count = stream.readByte();

        // Each entry is 5 bytes (two shorts and a byte), which is why case 1 skips count * 5. The
        // entries are consumed only for difficulty 0 to 3, and the reads that follow depend on
        // that.
        switch (difficulty) {
            case 0:
            case 2:
            case 3:
                // Each entry marks a range of type ids with a flag value.
                for (int index = 0; index < count; index++) {
                    short firstId = stream.readShort();
                    short lastId = stream.readShort();
                    byte flag = stream.readByte();

                    // The id range is inclusive at both ends. A zero flag clears the marker
                    // instead of setting it.
                    for (int id = firstId; id <= lastId; id++) {
                        for (int item = 0; item < Npc.itemData.length; item++) {
                            if (Npc.itemData[item][9] == id) {
                                if (flag != 0) {
                                    Npc.itemData[item][0] |= 0x400;
                                    Npc.itemData[item][10] = (short)flag;
                                } else {
                                    Npc.itemData[item][0] &= ~0x400;
                                }
                            }
                        }
                    }
                }
                break;
            case 1:
                stream.skip(count * 5);
                for (int index = 0; index < Npc.itemData.length; index++) {

                    // There is one mask bit per type id. Java uses only the low 6 bits of a long
                    // shift count, so ids are meaningful only in the range 0 to 63.
                    if ((achievementMask >> Npc.itemData[index][9] & 1) == 1) {
                        Npc.itemData[index][0] |= 0x400;
                        Npc.itemData[index][10] = -1;
                    }
                }
                break;
        }

        setMenuType(1);
    }

    private final void readEffects(DataInputStream stream) throws IOException {
        MovingRow.reset();

        byte count = stream.readByte();

        for (int index = 0; index < count; index++) {
            // Java evaluates arguments left to right, so the fields are read in parameter order.
            // Each entry is 9 bytes.
            MovingRow.spawn(stream.readShort(), stream.readByte(), stream.readByte(), stream.readByte(), stream.readShort(), stream.readByte(), stream.readByte());
        }
    }

    // Reads the four tile layers; animated cells are replaced by negative effect indices,
    // other cells are packed as column | row << 4 within their tile sheet.
    private final void readLayers(DataInputStream stream) throws IOException {
        stream.readByte();
        backdropCols = stream.readShort();
        backdropRows = stream.readShort();
        gridWidth = backdropRows;
        backdropTile = stream.readShort();
        backdrop = readTileLayer(stream, backdropCols, backdropRows);
        // Row counts are taken from the arrays actually returned, not from the header values.
        backdropRows = backdrop[0].length;
        totalScore = stream.readShort();
        baseRow = stream.readShort();

        // gridWidth ends up as the row count of the tallest layer.
        if (baseRow > gridWidth) {
            gridWidth = baseRow;
        }

        tileSprite = stream.readShort();
        textTable = readTileLayer(stream, totalScore, baseRow);
        baseRow = textTable[0].length;
        highScore = stream.readShort();
        objectRows = stream.readShort();

        if (objectRows > gridWidth) {
            gridWidth = objectRows;
        }

        objectTile = stream.readShort();
        dialogTable = readTileLayer(stream, highScore, objectRows);
        objectRows = dialogTable[0].length;

        short objectSpan = MathUtil.tileInfo[objectTile * 10 + 1];

        int effectCount;
        int i;
        int j;
        int k;

        // The effect counter starts at 0 and new effects are appended, so the effects vector must
        // be empty on entry for cell index n to match vector element n.
        for (i = 0, effectCount = 0; i < dialogTable.length; i++) {
            for (j = 0; j < dialogTable[i].length; j++) {
                if (animTable != null) {
                    for (k = 0; k < animTable.length; k++) {
                        // Lookup keys are compared against the raw cell values, so the match has
                        // to happen before the packing below rewrites the cell.
                        if (animTable[k][0] == dialogTable[i][j]) {
                            short[] effect;
                            MathUtil.initEffect((effect = MathUtil.newEffect(-1)), animTable[k][1]);
                            effects.addElement(effect);
                            // Effect cells are stored as -(n + 2) so that -1 still means an empty
                            // cell and the first effect becomes -2. Because the result is cast to
                            // a byte, only effect indices up to 126 fit without wrapping.
                            dialogTable[i][j] = (byte)(-(effectCount + 2));
                            effectCount++;
                            break;
                        }
                    }
                }

                if (dialogTable[i][j] >= 0) {
                    // The cell number is split into a column (low nibble) and a row (high nibble)
                    // within the sheet. For example, with 8 frames per sheet row, cell 19 becomes
                    // 3 | 2 << 4 = 35. Effect cells are already negative here and are left alone.
                    dialogTable[i][j] = (byte)(dialogTable[i][j] % objectSpan << 0 | dialogTable[i][j] / objectSpan << 4);
                }
            }
        }

        bonusCount = stream.readShort();
        columnCount = stream.readShort();

        if (columnCount > gridWidth) {
            gridWidth = columnCount;
        }

        targetY = stream.readShort();
        itemTable = readTileLayer(stream, bonusCount, columnCount);
        columnCount = itemTable[0].length;

        short itemSpan = MathUtil.tileInfo[targetY * 10 + 1];

        int itemEffectCount;

        for (i = 0, itemEffectCount = 0; i < itemTable.length; i++) {
            for (j = 0; j < itemTable[i].length; j++) {
                if (penaltyTable != null) {
                    for (k = 0; k < penaltyTable.length; k++) {
                        if (penaltyTable[k][0] == itemTable[i][j]) {
                            short[] effect;

                            MathUtil.initEffect((effect = MathUtil.newEffect(-1)), penaltyTable[k][1]);
                            eventQueue.addElement(effect);
                            itemTable[i][j] = (byte)(-(itemEffectCount + 2));
                            itemEffectCount++;
                            break;
                        }
                    }
                }

                if (itemTable[i][j] >= 0) {
                    itemTable[i][j] = (byte)(itemTable[i][j] % itemSpan << 0 | itemTable[i][j] / itemSpan << 4);
                }
            }
        }

        allocateTiles(comboMultiplier);
        // The path grid is sized 64 by the tallest layer.
        PathNode.grid = new PathNode[64][gridWidth];
    }
}

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Game canvas holding the board state, the effect and marker ring buffers, background particles
 * and pillars, and record-store save and load.
 */
public final class Game extends Canvas implements Runnable {
	public static boolean paused = false;
	public static boolean running = false;
	public static long frameStart;
	public static int screenHeight = 0;
	public static int[] keyStates;
	public static int lastKeyCode = -1;
	public static byte[] keyBuffer = new byte[20];
	public static byte[] keyBufferCopy = new byte[20];
	public static int gameState;
	public static int scrollX;
	public static int viewHeight;
	public static int layoutMode;
	public static int dropSpeed;
	private Vector pendingEvents;
	private boolean needsRepaint = false;
	private boolean started = false;
	public static byte[][] tileMap;
	public static Npc[][] cellObjects;
	public short moveCount;
	public static short[] pieceTypes;
	public static int[] pieceX;
	public static int[] pieceY;
	public static byte[] pieceFlags;
	public static short tileCount;
	public static int anchorX;
	public static int moveDelay;
	public static int gridRows;
	public static int theme;
	public static int groupCount;
	public static int[][] rowTable;
	public static int[] columnHeights;
	public static int score;
	public static int stage;
	public int transitionMode = 0;
	public boolean soundOn = false;
	public short[] coolDowns = new short[64];
	public int screenState = 0;
	public int hintTimer = 0;
	public int selectedItem = -1;
	public short selectedColumn = 0;
	public short selectedRow = 0;
	public int gameTimer = 0;
	public static int boardBottom;
	public static int scrollOffsetY;
	public static int keyFlags;
	public byte[][] levelScript = (byte[][]) null;
	public int[] scriptState = new int[20];
	public int eventCount = 0;
	public int levelIndex = -1;
	public static int saveHandle;
	public boolean gameSaved = false;

	/**
	 * Parallel arrays indexed by slot; an effectTypes entry of 0 marks the slot free, and
	 * effectIndex is the next slot to overwrite.
	 */
	public static short[][] effectAnims;
	public static short[] effectX;
	public static short[] effectY;
	public static byte[] effectTypes;
	public static byte[] effectVx;
	public static byte[] effectVy;
	public static short[] effectLife;
	public static int effectIndex;
	public static int shakeAmount;

	/**
	 * Parallel arrays like the effect buffers, but a markerTypes entry of -1 marks the slot free.
	 */
	public static byte[] markerTypes;
	public static short[][] markerAnims;
	public static short[] markerColumns;
	public static byte[] markerGroups;
	public static int markerIndex;

	public short[] particleSprites = new short[5];
	public short[] particleX = new short[5];
	public short[] particleY = new short[5];
	public short areaWidth;
	public short areaHeight;

	public short[] pillarSprites = new short[3];
	public short[] pillarX = new short[3];

	public int elapsedTime = 0;
	public int bonusCount = 0;
	public int comboCount = 0;
	public int chainCount = 0;
	public int pointsGained = 0;
	public int targetAtStart = 0;
	public int hoverIndex = 0;
	public int currentLevel = 0;
	public int startLevel = 0;
	public static boolean comboActive;
	public int levelTarget = 0;
	public int initialTarget = 0;
	public byte[] levelRatings = new byte[30];
	public byte[] slotLevels = new byte[5];
	public int totalScore = 0;
	public int bestScore = 0;
	public static int itemsCollected;
	public static int blocksCleared;
	public static int bestCombo;
	public static int playMinutes;
	public int gamesPlayed = 0;
	public int sessionScore = 0;
	public static int highestLevel;
	public static long achievements;
	public static long discoveredItems;
	public static int frameCount;
	public static int gameMode;

	/**
	 * Reads are sequential stream reads, so their order and widths must match the writer exactly.
	 * With no record present the method returns before touching any state.
	 */
	public final void loadGame (int slot) {
		if (!MathUtil.hasRecord(slot)) {
			return;
		}
		
		try {
			MathUtil.openRecord(slot);
			score = MathUtil.dataIn.readInt();
			stage = MathUtil.dataIn.readInt();
			currentLevel = MathUtil.dataIn.readInt();
			startLevel = currentLevel;
			loadLevel(currentLevel, true);
			
			// Drops objects whose group is not among the first groupCount active groups.
			for (int i = 0; i < Npc.instances.size(); i++) {
				Npc na = (Npc)Npc.instances.elementAt(i);
				
				boolean canUpdate = false;
				for (int j = 0; j < groupCount; j++) {
					if (na.groupId == Npc.activeGroups[j]) {
						canUpdate = true;
					}
				}

				if (!canUpdate) {
					na.removeFromList();
					na.removeMinions();
					// Steps back so the element that moves into slot i after the removal is not
					// skipped.
					i--;
				}
			}
							
			int items = MathUtil.dataIn.readInt();
			for (int i = 0; i < items; i++) {
				int itemType = MathUtil.dataIn.readInt();
				// An entry of -1 has no position after it, so the loop skips the two coordinate
				// reads.
				if (itemType == -1) continue;
				int posX = MathUtil.dataIn.readInt();
				int posY = MathUtil.dataIn.readInt();
				Npc na = new Npc(itemType, posX, posY, false);
				
				na.loadGame();
				}
				
			Npc.spawnCounter = MathUtil.dataIn.readShort();
			Npc.spawnTimer = MathUtil.dataIn.readShort();
			levelTarget = MathUtil.dataIn.readInt();
			elapsedTime = MathUtil.dataIn.readInt();
			
			this.moveCount = MathUtil.dataIn.readShort();
			
			// A negative count throws while sizing the arrays, and the catch below ends the load
			// there.
			short fCount = MathUtil.dataIn.readShort();
			pieceTypes = new short[fCount];
			pieceX = new int[fCount];
			pieceY = new int[fCount];
			pieceFlags = new byte[fCount];

			for (int i = 0; i < pieceTypes.length; i++) {
				pieceTypes[i] = MathUtil.dataIn.readShort();
				pieceX[i] = MathUtil.dataIn.readInt();
				pieceY[i] = MathUtil.dataIn.readInt();
				pieceFlags[i] = MathUtil.dataIn.readByte();
			}
			
			Npc.settled = false;
			// Repeats until fillEmptyCells reports true, after settled has been cleared.
			while (!getInstance().fillEmptyCells()) {}
			
		} 
		catch (Exception e) {e.printStackTrace();}
		
		// Runs whether or not the load succeeded.
		MathUtil.byteOut = null;
		MathUtil.dataOut = null;
		MathUtil.byteIn = null;
		MathUtil.dataIn = null;

	}

	public final void saveGame (int slot) {
		MathUtil.prepareRecord(slot);

		// Save slots begin at record 4
		slotLevels[slot - 4] = (byte)currentLevel;

		saveProgress();
		
		MathUtil.storeRecord(slot, MathUtil.encodeState(saveHandle));
		gameSaved = true;
		} 

	/**
	 * Type 0 is the free-slot marker, so it is never stored. When every slot is busy the oldest is
	 * overwritten. The animation array is created once per slot and reused.
	 */
	public static final void addEffect (int type, int x, int y) {
		
		
		if (type == 0) return;
		
		synchronized (effectTypes) {
			effectTypes[effectIndex] = (byte)type;
			effectX[effectIndex] = (short)x;
			effectY[effectIndex] = (short)y;
			
			if (effectAnims[effectIndex] == null) {
				effectAnims[effectIndex] = MathUtil.createAnimation(-1);
			}			
			
			switch (type) {
			case 6: {
				MathUtil.setAnimation(effectAnims[effectIndex], 76);
				// A life of 500 lasts 11 updates at 50 per update: the 11th takes it to -50 and
				// frees the slot.
				effectLife[effectIndex] = 500;
				break;
				}
			case 7: {
				MathUtil.setAnimation(effectAnims[effectIndex], 79);
				effectLife[effectIndex] = 500;
				break;
			}
			case 11: {
				MathUtil.setAnimation(effectAnims[effectIndex], 77);
				effectLife[effectIndex] = 500;
				break;
			}
					
			case 12: {
				MathUtil.setAnimation(effectAnims[effectIndex], 78);
				effectLife[effectIndex] = 500;
				break;
			}
			
			case 13: {
				MathUtil.setAnimation(effectAnims[effectIndex], 80);
				effectLife[effectIndex] = 500;
				break;
			}

			case 14: {
				if (lastKeyCode != 102) {
					MathUtil.playSound(20);
				}

				MathUtil.setAnimation(effectAnims[effectIndex], 77);
				effectLife[effectIndex] = 500;
				break;
			}

			}			
			
			effectIndex = (effectIndex + 1) % effectTypes.length;			
		}
	}
	
/**
 * Only the first use of a slot builds its animation from img0; indices 2 and 3 are overwritten
 * anyway for types 8, 10 and 15.
 */
public static final void spawnEffect (int type, int x, int y, short img0, short img1, int flag) {
	
	
	if (type == 0) return;
	
	synchronized (effectTypes) {
		effectTypes[effectIndex] = (byte)type;
		effectX[effectIndex] = (short)x;
		effectY[effectIndex] = (short)y;
		
		if (effectAnims[effectIndex] == null) {
			effectAnims[effectIndex] = MathUtil.createAnimation(img0);
		}

		
		
		switch (type) {
		case 8: {
			// Stored as 9; updateEffects moves 8 and 9 the same way.
			effectTypes[effectIndex] = 9;				
			MathUtil.setAnimation(effectAnims[effectIndex], 75);
			effectAnims[effectIndex][2] = img0;
			effectAnims[effectIndex][3] = img1;
			// The largest short value, so these effects end by leaving the screen or landing, not
			// by running out of life.
			effectLife[effectIndex] = 32767;
			effectVx[effectIndex] = (byte)MathUtil.randomBetween(-5, 5, true);
			effectVy[effectIndex] = (byte)-MathUtil.random(10, true);
			break;
		}
				
		case 10: 
		case 15: {
			
			effectAnims[effectIndex][2] = img0;
			effectAnims[effectIndex][3] = img1;
			MathUtil.setAnimation(effectAnims[effectIndex], -1);			
			effectLife[effectIndex] = 32767;
			effectVx[effectIndex] = (byte)flag;
			effectVy[effectIndex] = (byte)MathUtil.randomBetween(-2, 0, true);
			// Raises the shake to at least 4 and never lowers it.
			shakeAmount = Math.max (shakeAmount, 4);
			break;
		}

		}			
		effectIndex = (effectIndex + 1) % effectTypes.length;
		}
	}

public static final void updateEffects () {
	synchronized (effectTypes) {
		for (int i = 0; i < effectTypes.length; i++) {
			if (effectTypes[i] == 0) continue;			
			effectLife[i] -= 50;
			
			if (effectLife[i] < 0) {
				effectLife[i] = 0;
				effectTypes[i] = 0;
			} else {
			
			// Keeps effects aligned with the board when it scrolls vertically.
			if (scrollOffsetY != 0) effectY[i] += scrollOffsetY;
			MathUtil.animate(effectAnims[i]);
			
			switch (effectTypes[i]) {
				case 8: 
				case 9:
				 {
					effectX[i] += effectVx[i];
					effectY[i] += effectVy[i];
					// Gravity adds 1 every update while rising and every third frame while
					// falling.
					if (frameCount % 3 == 0 || effectVy[i] < 0) effectVy[i]++;
					if (effectY[i] > screenHeight || Npc.tryDropAt(effectX[i] + 12, effectY[i], false)) {
						effectTypes[i] = 0;
					}
				break;
				}

			
				case 10: {
					effectX[i] += effectVx[i];
					effectY[i] += effectVy[i];
					if (frameCount % 3 == 0 || effectVy[i] < 0) effectVy[i]++;
					if (effectY[i] > screenHeight || Npc.tryDropAt(effectX[i] + MathUtil.spriteInfo[954] / 2, effectY[i], true)) {
						effectTypes[i] = 0;
					}
				break;
				}

				case 15: {
					effectY[i] += effectVy[i];
					if (frameCount % 3 == 0 || effectVy[i] < 0) effectVy[i]++;
					// Life drops by 50 per update, so this holds every 4th update: after k updates
					// 32767 - life is 50k, divisible by 200 when k is a multiple of 4.
					if ((32767 - effectLife[i]) % 200 == 0) {
						effectX[i] += effectVx[i];
					}
					if (effectY[i] > screenHeight || Npc.tryDropAt(effectX[i] + MathUtil.spriteInfo[954] / 2, effectY[i], true)) {
						effectTypes[i] = 0;
					}
				break;
				}
			
		}
		}
		}
	}	
}

public final void drawEffects (Graphics g, boolean under) {
	synchronized (effectTypes) {
		for (int i = 0; i < effectTypes.length; i++) {
			
			// The under pass draws every live type except 10, 14 and 15, which only the second
			// pass draws, so each effect is drawn once per frame.
			if (under) {
				switch (effectTypes[i]) {
				case 10:
				case 14:
				case 15: 
				case 0: {
					continue;
				}
					
				default:
					MathUtil.drawAnimation(g, effectAnims[i], effectX[i], effectY[i]);
				}
			} else {
				switch (effectTypes[i]) {
				case 10:
				case 14:
				case 15: {
					MathUtil.drawAnimation(g, effectAnims[i], effectX[i], effectY[i]);
					continue;
					
				}
				}
				}
			}
}
}

	/**
	 * If the column already holds a marker, the call removes it and places nothing.
	 */
	public static final void addMarker (int type, int x, int y) {
		if (type <= -1) return;
		synchronized (markerTypes) {
			
			if (clearMarkersAt(x)) return;
			
			markerTypes[markerIndex] = (byte)type;
			markerColumns[markerIndex] = (short)x;
			markerGroups[markerIndex] = (byte)y;
			
			if (markerAnims[markerIndex] == null) {
				markerAnims[markerIndex] = MathUtil.createAnimation(-1);
			}

			MathUtil.setAnimation(markerAnims[markerIndex], 87 + type);
			// x * 24 and gridRows * 24 convert cells to pixels; boardBottom - gridRows * 24 is the
			// top of the board.
			addEffect(6, x * 24, boardBottom - gridRows * 24 + Npc.rowOffsets[y] * 24 + MathUtil.spriteInfo[MathUtil.animationFrames[87 + type][0] * 10 + 7]);		
			MathUtil.playSound(22);

			markerIndex = (markerIndex + 1) % markerTypes.length;
			
			}


	}

	public static final boolean clearMarkersAt (int x) {
		boolean cleared = false;
		for (int i = 0; i < markerTypes.length; i++) {

			if (markerTypes[i] != -1 && markerColumns[i] == x) {
				addEffect(6, x * 24, boardBottom - gridRows * 24 + Npc.rowOffsets[markerGroups[i]] * 24 + MathUtil.spriteInfo[MathUtil.animationFrames[87 + markerTypes[i]][0] * 10 + 7]);			
				MathUtil.playSound(22);
				markerTypes[i] = -1;
				cleared = true;
			}
		}	
		
		return cleared;
	}
	
	public static final void clearAllMarkers () {
		for (int i = 0; i < markerTypes.length; i++) {
			if (markerTypes[i] != -1) {
				addEffect(6, markerColumns[i] * 24, boardBottom - gridRows * 24 + Npc.rowOffsets[markerGroups[i]] * 24 + MathUtil.spriteInfo[MathUtil.animationFrames[87 + markerTypes[i]][0] * 10 + 7]);						
				markerTypes[i] = -1;
				MathUtil.playSound(22);				
			}
		}


	}
	
	public final void updateMarkers () {
		if (gameState == 4 || gameState == 2) {
			clearAllMarkers();
			return;
		} 

		if (screenState == 3 && (selectedItem == -2 || selectedItem == -3)) {
			clearAllMarkers();
			return;
		}
		
		if (screenState == 6) {
			clearAllMarkers();
			return;
		} 
		
		if (Popup.active) {			
			clearAllMarkers();
			return;
		}
		
		for (int i = 0; i < markerTypes.length; i++) {
			if (markerTypes[i] != -1) {
				MathUtil.animate(markerAnims[i]);
			}
		}
		
		// Spawns at most one marker every 70 frames.
		if ((frameCount) % 70 != 0) return;
		int targetX = MathUtil.random(tileMap.length, false);
		int targetY = MathUtil.random(groupCount, false);
		
		// cellObjects is indexed [group][column] and tileMap [column][row]. A marker is added only
		// where the group has an object and the tile checked above it is empty.
		if (cellObjects[targetY][targetX] != null && tileMap[targetX][gridRows - Npc.rowOffsets[targetY] - 2] == -1) {			
			addMarker (MathUtil.random(5, false), targetX, targetY);		
		}

	}
	
	public final void drawMarkers (Graphics g) {
		synchronized (markerTypes) {				
			for (int i = 0; i < markerTypes.length; i++) {
				if (markerTypes[i] != -1) {
					MathUtil.drawAnimation(g, markerAnims[i], markerColumns[i] * 24, boardBottom - gridRows * 24 + Npc.rowOffsets[markerGroups[i]] * 24);
				}
			}
		}
	}

	public final void moveParticles (int x, int y) {
		for (int i = 0; i < 5; i++) {
			if (particleSprites[i] != -1) {
				particleX[i] += x;
				particleY[i] += y;
				
				// Entry 4 of a sprite's 10-entry spriteInfo record serves as its width here, so a
				// particle is retired only once fully past the left edge.
				if (particleX[i] < -MathUtil.spriteInfo[particleSprites[i] * 10 + 4]) {
					particleSprites[i] = -1;
				} else
					if (particleX[i] > areaWidth) {
						particleSprites[i] = -1;
					}
			}
		}
	}

	public final void drawParticles (Graphics g, int cox, int coy) {

		// The clip is saved and restored so the particle clip does not limit later drawing.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		
		g.setClip(cox, coy, areaWidth, areaHeight);
		
		for (int i = 0; i < 5; i++) {
			if (particleSprites[i] != -1) {
				MathUtil.drawSprite(g, particleX[i] + cox, particleY[i] + coy, particleSprites[i], 0);
			}
		}

		g.setClip(clipX, clipY, clipW, clipH);

	}


	public final void spawnParticles  () {
		for (int i = 0; i < 5; i++) {
			if (particleSprites[i] == -1) {
				// Picks one of sprites 170 to 174 and enters from just off the left edge or at the
				// right edge.
				particleSprites[i] = (short)(170 + MathUtil.random(5, false));
				particleX[i] = (short)(MathUtil.randomBoolean(false) ? -MathUtil.spriteInfo[particleSprites[i] * 10 + 4] : areaWidth);
				particleY[i] = (short)MathUtil.randomBetween(-MathUtil.spriteInfo[particleSprites[i] * 10 + 5], areaHeight, false);
			}
		}
	}
	
	
	public final void setAreaSize (int w, int h) {
		// Particles are reseeded across the whole area only when its size changes.
		if (areaWidth == w && areaHeight == h) return;
		
		areaWidth = (short)w;
		areaHeight = (short)h;
		
		for (int i = 0; i < 5; i++) {
			particleSprites[i] = (short)(170 + MathUtil.random(5, false));
			particleX[i] = (short)MathUtil.randomBetween(-MathUtil.spriteInfo[particleSprites[i] * 10 + 4], areaWidth, false);
			particleY[i] = (short)MathUtil.randomBetween(0, areaHeight - MathUtil.spriteInfo[particleSprites[i] * 10 + 5], false);
		
		}
	}
	
	public final void drawPillars (Graphics g) {
		for (int i = 0; i < 3; i++) {
			// Pillars scroll at 1.5 times scrollX for parallax, e.g. scrollX 10 shifts them 15
			// pixels. Multiplying first keeps integer precision.
			MathUtil.drawSprite(g, pillarX[i] - scrollX * 150 / 100, boardBottom + viewHeight / 2, pillarSprites[i], 0);
		}

	}

	
	public final void initPillars (int w) {
		int offset = MathUtil.randomInt(true);
		for (int i = 0; i < 3; i++) {
			switch (theme) {
			case 0:
				// Math.abs is needed because a negative offset gives a negative remainder, e.g. -5
				// % 4 is -1, used as 1. Themes other than 0 to 2 leave the sprites unchanged.
				pillarSprites[i] = (short)(106 + Math.abs((offset + i) % 4)); break;
			case 1:
				pillarSprites[i] = (short)(124 + Math.abs((offset + i) % 3)); break;
			case 2:
				pillarSprites[i] = (short)(114 + Math.abs((offset + i) % 3)); break;
			}
			// Each pillar is placed within its own third of w.
			pillarX[i] = (short)MathUtil.randomBetween(i * w / 3, (i + 1) * w / 3, true);					
		}
	}


	/**
	 * Effects reset to 0 and markers to -1, their free-slot values.
	 */
	private final void clearBuffers () {
		for (int i = 0; i < effectTypes.length; i++) {
			effectTypes[i] = 0;
		}

		for (int i = 0; i < markerTypes.length; i++) {
			markerTypes[i] = -1;
		}
		
	}
	
	public final void resetCounters () {

		
		comboCount = 0;
		chainCount = 0;
		pointsGained = 0;
		bonusCount = 0;
		comboActive = false;
}
	

    public final void resetStage() {


        // levelIndex -1 restarts the clock and target; otherwise the current target is kept as the
        // stage's starting point.
        if (levelIndex == -1) {
            elapsedTime = 0;
            levelTarget = initialTarget;
            targetAtStart = 0;
        } else {
            targetAtStart = levelTarget;
        }

        Dialog.progressObtained = true;
        comboCount = 0;
        chainCount = 0;
        pointsGained = 0;
        bonusCount = 0;
        hoverIndex = -1;
        reset();
        clearBuffers();
        clearLevelData();
        // The script runs at once only for levelIndex -1 outside gameMode 1. Otherwise its state
        // is set to -1 without running it.
        if (levelScript != null) {
            if (levelIndex == -1 && gameMode != 1) {
                initState(scriptState, 0);
                runScript(scriptState);
            } else {
                initState(scriptState, -1);
            }
        }
        setMenuType(1);
        if (levelIndex != -1 || gameMode == 1) {
            setScreenState(2);
        }
        selectedColumn = -1;
        selectedRow = -1;
        initPillars(tileMap.length * 24 * 3 / 2);
        resetKeyStates();
        clearKeyGroups();
    }

	
	public final void startLevelTransition () {

		reset();
		
		// h is half the unused vertical space plus one. For example, screenHeight 320 and 10 rows
		// give 240 pixels of board, 80 left over, h 41 and boardBottom 279. A board taller than
		// the screen gives h 1.
		int h = ((screenHeight - Math.min(screenHeight, gridRows * 24)) >> 1) + 1;
		boardBottom = screenHeight - h;

		
        clearBuffers();
        clearLevelData();

        gameState = 5;
        transitionMode = 2;
        setMenuType(2);
        setScreenState(8);

        initPillars(tileMap.length * 24 * 3 / 2);
        Dialog.recalculate();
        resetKeyStates();
        clearKeyGroups();
        
	}
	
	private final void advanceTimer () {
		if (gameState == 0) {
			// Counts only while gameState is 0, in the same steps of 50 that effect life uses.
			elapsedTime += 50;
		}
	}

		
    public final void loadProgress() {
        try {
            // The read order must match saveProgress: one int, two longs, seven ints, 30 rating
            // bytes, 5 slot bytes and one sound byte, 84 bytes in all. Changing either array
            // length breaks existing records.
            if (MathUtil.hasRecord(1)) {
                MathUtil.openRecord(1);
                highestLevel = MathUtil.dataIn.readInt();
                achievements = MathUtil.dataIn.readLong();
                discoveredItems = MathUtil.dataIn.readLong();
                gamesPlayed = MathUtil.dataIn.readInt();
                totalScore = MathUtil.dataIn.readInt();
                bestScore = MathUtil.dataIn.readInt();
                itemsCollected = MathUtil.dataIn.readInt();
                blocksCleared = MathUtil.dataIn.readInt();
                bestCombo = MathUtil.dataIn.readInt();
                playMinutes = MathUtil.dataIn.readInt();

                for (int i = 0; i < levelRatings.length; i++) {
                    levelRatings[i] = MathUtil.dataIn.readByte();
                }
                for (int i = 0; i < slotLevels.length; i++) {
                    slotLevels[i] = MathUtil.dataIn.readByte();
                }

                soundOn = false;
                // Any value other than 1 leaves sound off.
                if (MathUtil.dataIn.readByte() == 1) soundOn = true;

                MathUtil.byteOut = null;
                MathUtil.dataOut = null;
                MathUtil.byteIn = null;
                MathUtil.dataIn = null;
            } else {
                // With no record, ratings default to 3 and counters to zero, and the record is
                // written immediately. highestLevel, achievements and discoveredItems are not
                // reset here.
                for (int i = 0; i < levelRatings.length; i++) {
                    levelRatings[i] = 3;
                }

                gamesPlayed = 0;
                sessionScore = 0;
                totalScore = 0;
                bestScore = 0;
                itemsCollected = 0;
                blocksCleared = 0;
                bestCombo = 0;
                playMinutes = 0;
                MathUtil.sessionCounter = 0;

                saveProgress();
            }
        } catch (Exception e) {
        }
    }
public final void saveProgress () {
	
	// Nothing is written beyond level 30.
	if (currentLevel > 30) return;
	
	try {
		MathUtil.beginWrite();		
		MathUtil.dataOut.writeInt(highestLevel);
		MathUtil.dataOut.writeLong(achievements);
		MathUtil.dataOut.writeLong(discoveredItems);
		MathUtil.dataOut.writeInt(gamesPlayed);
		MathUtil.dataOut.writeInt(totalScore);
		MathUtil.dataOut.writeInt(bestScore);
		MathUtil.dataOut.writeInt(itemsCollected);
		MathUtil.dataOut.writeInt(blocksCleared);
		MathUtil.dataOut.writeInt(bestCombo);
		MathUtil.dataOut.writeInt(playMinutes);
		
		for (int i = 0; i < levelRatings.length; i++) {
			MathUtil.dataOut.writeByte(levelRatings[i]);
		}

		for (int i = 0; i < slotLevels.length; i++) {
			MathUtil.dataOut.writeByte(slotLevels[i]);
		}
		
		if (soundOn) {
			MathUtil.dataOut.writeByte (1);
		} else {
			MathUtil.dataOut.writeByte (0);
		}
			
		MathUtil.writeRecord(1);
		MathUtil.byteOut = null;
		MathUtil.dataOut = null;
		MathUtil.byteIn = null;
		MathUtil.dataIn = null;

	} catch (Exception e) {
		return;	
	}

}
	


    // With -1 only reports whether any flagged item is not yet recorded
    public static final boolean unlockAchievement(int idx) {
        if (idx == -1) {
            long buffer = discoveredItems;
            for (int i = 0; i < Npc.itemData.length; i++) {
                if ((Npc.itemData[i][0] & 0x400) == 0) continue;
                // 1L keeps the shift in long width; an int shift would wrap at 32 bits. A long
                // shift uses only the low 6 bits of the index.
                buffer |= 1L << Npc.itemData[i][9];
            }
            if (buffer != discoveredItems) {
                return true;
            }
            return false;
        }

        achievements |= 1L << idx;

        // Any unlock also records every item flagged 0x400 as discovered. This path always returns
        // false.
        for (int i = 0; i < Npc.itemData.length; i++) {
            if ((Npc.itemData[i][0] & 0x400) == 0) continue;
            discoveredItems |= 1L << Npc.itemData[i][9];
        }

        return false;
    }


}

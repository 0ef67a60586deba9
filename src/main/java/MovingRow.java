/*
 * Keeps a shared list of rows, each a head slot with optional followers, that wait on a countdown
 * and then cross one road row of the map, with positions in hundredths of a pixel. Rows are added
 * with spawn, laid out by prepareAll, then advanced once per frame by update, which calls each
 * row's tick. tick moves and animates the slots, spreads the row's load onto the road cells under
 * them, and removes any slot whose centre is over a missing cell, recording the loss. When every
 * row has passed or lost all its slots, update ends the level or, in screen state 102, runs a
 * countdown before endReplay. The static flags, currentIndex and pendingSoundId are shared by all
 * rows, drive the camera and sounds, and are cleared by reset.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MovingRow {
	/**
	 * All spawned rows in spawn order; index 0 carries the end countdown and currentIndex points
	 * into it.
	 */
	public static Vector rows;
	
	/**
	 * Left edge in pixels of the tile column where the first slot was lost; used instead of posX
	 * once landed is 1.
	 */
	private int hitX;
	/**
	 * Live slots left; stays 0 until the first tick, so countActive and selectNext skip rows that
	 * have not started.
	 */
	private int remaining;
	// positions are kept in hundredths of a pixel
	private int targetX;
	private int load;
	private int followerCount;
	/**
	 * Index into Npc.roadTileRows and Game.roadCells for the road row this row travels on.
	 */
	private int roadRow;
	/**
	 * setup negates this for direction 1, so setup must run only once per row.
	 */
	private int speed;
	/**
	 * Counts down by 30 per tick; while positive the row waits, and afterwards updateSlots reuses
	 * it to pace movement and animation.
	 */
	private int timer;
	private int kind;
	/**
	 * 0 moves left to right with followers trailing to the left; 1 is the mirror image.
	 */
	private int direction;
	/**
	 * Becomes 1 when the first slot is lost; only setup puts it back to 0.
	 */
	private int landed;
	private int posX;
	// each slot packs the animation frame in bits 0-3 and the variant in bits 4-7; -1 marks an emptied slot
	private short[] slots;
	private int spriteId;
	private boolean initialized = false;
	private boolean alerted = false;
	private boolean expired = false;
	/**
	 * Row followed by scrollCamera and by the sound handling in update; changed only by selectNext
	 * and reset.
	 */
	private static int currentIndex = 0;
	/**
	 * Set once every row has finished in state 102; it halts updateSlots so the first row's timer
	 * only counts down.
	 */
	private static boolean countdownStarted = false;

	public static boolean active = false;
	public static boolean pathsUpdated = false;
	public static boolean delaysFrozen = false;
	public static boolean screenReady = false;
	/**
	 * Stays -1 until the first row raises its alert, which sets 18 or 19 by that row's kind and
	 * turns on the sound handling in update.
	 */
	public static int pendingSoundId = -1;

	/**
	 * The only way to create a row; prepareAll must run afterwards, because tick does nothing
	 * while slots is null.
	 */
	public static final void spawn(int load, int followerCount, int roadRow, int speed,
			int timerDelay, int kind, int direction) {
		rows.addElement(new MovingRow(load, followerCount, roadRow, speed, timerDelay, kind, direction));
	}

	public static final void drawAll(Graphics g) {
		for (int i = 0; i < rows.size(); i++) {
			((MovingRow) rows.elementAt(i)).drawSlots(g);
		}
	}

	public static final void drawAllWarnings(Graphics g) {
		// Walks backwards, so markers of lower-index rows are drawn last and end up on top.
		for (int i = rows.size() - 1; i >= 0; i--) {
			((MovingRow) rows.elementAt(i)).drawWarning(g);
		}
	}

	public static final void update() {
		if (!active) {
			// With no rows active, Npc.state is reset and nothing ticks.
			Npc.state = 0;
			return;
		}
		// Outside state 102 the screen must report ready before rows tick; screenReady keeps this
		// check to the first ready frame.
		if (Game.screenState != 102 && !screenReady) {
			Game.getInstance().prepare(0);
			if (!Game.getInstance().isReady()) {
				return;
			}
			screenReady = true;
		}
		// Cleared each frame so the first row that ticks runs PathNode.periodicUpdate once for the
		// whole pass.
		pathsUpdated = false;
		boolean allFinished = true;
		boolean noneHit = true;
		int i = 0;
		// Every row is ticked even after one is found unfinished, so all rows advance in the same
		// frame.
		do {
			if (i >= rows.size()) {
				break;
			}
			MovingRow row;
			if (!(row = (MovingRow) rows.elementAt(i)).tick()) {
				allFinished = false;
			}
			if (row.landed == 1) {
				noneHit = false;
			}
			i++;
		} while (true);
		if (allFinished) {
			HG.playSound(18);
			HG.playSound(19);
			if (Game.screenState != 102) {
				// The level is passed only if no row landed a slot and no road part was lost.
				Game.levelPassed = noneHit && PathNode.roadIntact;
				Game.getInstance().setState(103);
			} else {
				MovingRow firstRow = (MovingRow) rows.elementAt(0);
				// Only the first finished pass sets 3000; tick then lowers it by 30 a frame, so
				// endReplay runs about 100 frames later.
				if (!countdownStarted) {
					countdownStarted = true;
					firstRow.timer = 3000;
				}
				if (firstRow.timer <= 0) {
					Game.getInstance().endReplay();
				}
			}
		} else if (pendingSoundId >= 0) {
			// Once an alert has picked a sound, the current row decides: a passed row restarts any
			// stopped sound, while a live row with no loss stops 19 for kind 3 or 18 for kinds 0
			// to 2.
			MovingRow currentRow = (MovingRow) rows.elementAt(currentIndex);
			if (currentRow.isPassed()) {
				if (!HG.isSoundPlaying(18)) {
					HG.playSound(18);
				}
				if (!HG.isSoundPlaying(19)) {
					HG.playSound(19);
				}
			} else if (currentRow.landed != 1 && currentRow.remaining > 0) {
				if (currentRow.kind == 3) {
					if (HG.isSoundPlaying(19)) {
						HG.stopSound(19);
					}
				} else if (currentRow.kind == 1 || currentRow.kind == 2 || currentRow.kind == 0) {
					if (HG.isSoundPlaying(18)) {
						HG.stopSound(18);
					}
				}
			}
		}
	}

	public static final void reset() {
		active = false;
		delaysFrozen = false;
		screenReady = false;
		countdownStarted = false;
		pendingSoundId = -1;
		currentIndex = 0;
		rows.removeAllElements();
	}

	public static final boolean anyInitialized() {
		for (int i = 0; i < rows.size(); i++) {
			if (((MovingRow) rows.elementAt(i)).initialized) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds delay*50/30 to each timer, e.g. delay = 30 adds 50, delaying spawns until the alert
	 * freezes them.
	 */
	public static final void delayAll(int delay) {
		// After any row has alerted, delaysFrozen makes this do nothing until reset.
		if (!delaysFrozen) {
			for (int i = 0; i < rows.size(); i++) {
				((MovingRow) rows.elementAt(i)).timer += delay * 50 / 30;
			}
		}
	}

	public static final void prepareAll() {
		MovingRow row;
		for (int i = 0; i < rows.size(); i++) {
			row = (MovingRow) rows.elementAt(i);
			// setup runs first because it may zero followerCount, which createSlots uses to size
			// the slot array.
			row.setup();
			row.createSlots();
		}
	}

	public static final void scrollCamera() {
		MovingRow row = (MovingRow) rows.elementAt(currentIndex);
		int dx;
		// While moving, the target centres the head and is clamped to the scroll range; after a
		// loss it centres hitX.
		if (row.landed == 0) {
			dx = Game.clamp(row.posX / 100 - Game.screenWidth / 2, Game.minScrollX, Game.maxScrollX) - Game.scrollX;
		} else {
			dx = row.hitX - Game.screenWidth / 2 - Game.scrollX;
		}
		// Larger offsets move a twentieth per frame, held between 3 and 15 pixels: dx = 100 gives
		// 5, dx = 400 gives 15, dx = 40 gives 3; offsets of 3 or less are applied whole.
		if (Math.abs(dx) > 3) {
			if (dx > 0) {
				dx = Game.clamp(dx / 20, 3, 15);
			}
			if (dx < 0) {
				dx = Game.clamp(dx / 20, -15, -3);
			}
		}
		Game.scrollX += dx;
		// Screen height rounded down to whole tiles, e.g. 250 with 16-pixel tiles gives 240.
		int viewHeight = Game.screenHeight / Game.TILE_SIZE * Game.TILE_SIZE;
		// Offset that would centre the row's road tile row in that view, eased the same way as dx.
		int dy = (Game.gridRows - Npc.roadTileRows[row.roadRow]) * Game.TILE_SIZE - (viewHeight >> 1);
		if (Math.abs(dy) > 3) {
			if (dy > 0) {
				dy = Game.clamp(dy / 20, 3, 15);
			} else if (dy < 0) {
				dy = Game.clamp(dy / 20, -15, -3);
			}
		}
		Game.scrollY += dy;
		// Final clamps keep the view in bounds whatever the eased steps did.
		Game.scrollX = Game.clamp(Game.scrollX, Game.minScrollX, Game.maxScrollX);
		Game.scrollY = Game.clamp(Game.scrollY, Game.minScrollY, Game.maxScrollY);
	}

	public static final void selectNext() {
		if (rows.size() == 1) {
			return;
		}
		MovingRow nextRow;
		// Searches forward from the current row, then wraps to the rows before it; if no other row
		// is live, currentIndex is unchanged.
		for (int i = currentIndex + 1; i < rows.size(); i++) {
			if (!(nextRow = (MovingRow) rows.elementAt(i)).isPassed() && nextRow.remaining > 0) {
				// Switching between kind 3 and any other kind restarts both sounds.
				if ((nextRow.kind == 3 && ((MovingRow) rows.elementAt(currentIndex)).kind != 3)
						|| (nextRow.kind != 3 && ((MovingRow) rows.elementAt(currentIndex)).kind == 3)) {
					HG.playSound(18);
					HG.playSound(19);
				}
				currentIndex = i;
				return;
			}
		}
		if (currentIndex > 0) {
			for (int i = 0; i < currentIndex; i++) {
				if (!(nextRow = (MovingRow) rows.elementAt(i)).isPassed() && nextRow.remaining > 0) {
					if ((nextRow.kind == 3 && ((MovingRow) rows.elementAt(currentIndex)).kind != 3)
							|| (nextRow.kind != 3 && ((MovingRow) rows.elementAt(currentIndex)).kind == 3)) {
						HG.playSound(18);
						HG.playSound(19);
					}
					currentIndex = i;
					return;
				}
			}
		}
	}

	public static final int countActive() {
		int activeCount = 0;
		for (int i = 0; i < rows.size(); i++) {
			MovingRow row;
			// Counts rows that have started, have not passed and still hold slots.
			if (!(row = (MovingRow) rows.elementAt(i)).isPassed() && row.remaining > 0) {
				activeCount++;
			}
		}
		return activeCount;
	}

	private MovingRow(int load, int followerCount, int roadRow, int speed, int timerDelay, int kind,
			int direction) {
		this.load = load;
		this.followerCount = followerCount;
		this.roadRow = roadRow;
		this.speed = speed;
		// Example: speed 3 gives step 500 and, with timerDelay 0, timer = 1500 * 300 / 500 = 900;
		// the speed factors cancel to about (1500 + timerDelay) * 3 / 5.
		int step = this.speed * 100 * 50 / 30;
		timer = (1500 + timerDelay) * (this.speed * 100) / step;
		this.kind = kind;
		this.direction = direction;
	}

	private final boolean tick() {
		int centerX;
		int tileCol;
		// Rows not yet prepared count as finished.
		if (slots == null) {
			return true;
		}
		if (!initialized) {
			initialized = true;
			// First tick only: all slots start live and the alert is armed.
			remaining = slots.length;
			alerted = false;
			if (Game.screenState != 102) {
				Game.shakeAmount = 4;
			}
			if (Game.getInstance().scriptWait == 54) {
				Game.getInstance().scriptWait = 0;
			}
		}
		if (!pathsUpdated) {
			PathNode.periodicUpdate();
			pathsUpdated = true;
		}
		int rowY = Game.barTop - Game.gridRows * Game.TILE_SIZE + Npc.roadTileRows[roadRow]
				* Game.TILE_SIZE;
		if (timer > 0) {
			timer -= 30;
		}
		// Below 1000 ms the row raises the alert once; delaysFrozen stops delayAll from delaying
		// timers any further.
		if (timer < 1000 && Game.screenState != 102) {
			Game.shakeAmount = 2;
			if (!alerted) {
				if (pendingSoundId == -1) {
					HG.stopSound(17);
					if (kind == 3) {
						pendingSoundId = 19;
					} else if (kind == 1 || kind == 2 || kind == 0) {
						pendingSoundId = 18;
					}
				}
				alerted = true;
				delaysFrozen = true;
			}
		}
		if (timer <= 0 && !expired) {
			expired = true;
		}
		updateSlots();
		// Returns true, meaning finished, once the row has passed its target or lost every slot.
		if (!isPassed() && remaining > 0) {
			int offset;
			for (int slotIndex = 0; slotIndex < slots.length; slotIndex++) {
				if (slots[slotIndex] != -1) {
					offset = slotIndex;
					// For direction 1 followers lie to the right, so the offset changes sign.
					if (this.direction == 1) {
						offset *= -1;
					}
					// Slot centre: where drawSlots places the slot, plus half the spacing from
					// entry 4 of the sprite's record.
					centerX = posX / 100
							- offset
									* HG.spriteTable[spriteId * 10 + 4]
							+ HG.spriteTable[spriteId * 10 + 4] / 2;
					// Rounded down, so a centre just left of the map gives column -1, not 0.
					tileCol = (centerX + Game.TILE_SIZE) / Game.TILE_SIZE - 1;
					if (tileCol >= 0 && tileCol < Game.roadCells[roadRow].length) {
						// No road cell under the slot: it is removed and an effect spawned where
						// it was drawn, 15 for kinds 3 and 4, otherwise 10.
						if (Game.roadCells[roadRow][tileCol] == null) {
							if (kind == 3 || kind == 4) {
								Game.spawnEffect(15,
										posX / 100
												- offset
														* HG.spriteTable[spriteId * 10
																+ 4],
										rowY, (short) spriteId, slots[slotIndex], speed);
							} else {
								Game.spawnEffect(10,
										posX / 100
												- offset
														* HG.spriteTable[spriteId * 10
																+ 4],
										rowY, (short) spriteId, slots[slotIndex], speed);
							}
							// Only the first lost slot sets hitX and adds to the loss counter for
							// its kind, and only outside state 102 in game mode 0.
							if (landed != 1) {
								landed = 1;
								hitX = tileCol * Game.TILE_SIZE;
								if (Game.screenState != 102
										&& Game.gameMode == 0) {
									if (kind == 3) {
										Game.singlesLost++;
									} else if (kind == 1 || kind == 2 || kind == 0) {
										Game.convoysLost++;
									} else if (kind == 4) {
										Game.heavyTrucksLost++;
									}
								}
							}
							slots[slotIndex] = -1;
							remaining--;
							HG.playSound(18);
							HG.playSound(19);
						} else {
							// Divides by the slots from this index to the array end, so with three
							// slots and load 90, slot 0 gives 30, slot 1 gives 45 and slot 2 gives
							// 90; emptied slots still count in the length.
							Game.roadCells[roadRow][tileCol].spreadAmount(
									load / (slots.length - slotIndex));
						}
					}
				}
			}
		} else {
			return true;
		}
		return false;
	}

	private final void drawWarning(Graphics g) {
		// Markers show only after the countdown has run out and the alert fired, while the row is
		// out of view and not yet passed.
		if (expired && alerted && !isOnScreen() && !isPassed()) {
			int leftCam = Game.scrollX;
			int rightCam = leftCam + Game.screenWidth;
			int markerSpriteId = 204;
			if (kind == 3 || kind == 4) {
				markerSpriteId = 205;
			}
			int markerY = Game.barTop - Game.gridRows * Game.TILE_SIZE + Npc.roadTileRows[roadRow]
					* Game.TILE_SIZE + Game.scrollY;
			// Clamped so half the marker's height, entry 5 of its record, stays on screen.
			markerY = Game.clamp(markerY,
					HG.spriteTable[markerSpriteId * 10 + 5] >> 1, Game.screenHeight
							- (HG.spriteTable[markerSpriteId * 10 + 5] >> 1));
			if (direction == 0) {
				boolean blink = false;
				int rightEnd = 0;
				int leftEnd = 0;
				// After a loss both ends sit at hitX and the marker blinks, using frame 1 on
				// frames 6 to 9 of every ten.
				if (landed == 1) {
					rightEnd = hitX;
					leftEnd = hitX;
					blink = Game.frameCounter % 10 > 5;
				} else {
					rightEnd = posX / 100 + HG.spriteTable[spriteId * 10 + 4];
					leftEnd = posX / 100 - slots.length
							* HG.spriteTable[spriteId * 10 + 4];
				}
				// No marker when the row lies wholly outside the map.
				if (rightEnd <= Game.minScrollX || leftEnd >= Game.terrainCols * Game.TILE_SIZE) {
					return;
				}
				// A row left of the view gets the marker at the left edge; right of it, at the
				// right edge with flag 0x10 added.
				if (rightEnd < leftCam) {
					HG.drawSprite(g, 0, markerY, markerSpriteId,
							(blink ? 1 : 0));
				} else if (leftEnd > rightCam) {
					HG.drawSprite(
							g,
							Game.screenWidth
									- HG.spriteTable[markerSpriteId * 10 + 4],
							markerY,
							markerSpriteId,
							(blink ? 1 : 0) | 0x10);
				}
			} else if (direction == 1) {
				boolean blink = false;
				int rightEnd = 0;
				int leftEnd = 0;
				if (landed == 1) {
					rightEnd = hitX;
					leftEnd = hitX;
					blink = Game.frameCounter % 10 > 5;
				} else {
					rightEnd = posX / 100 + slots.length
							* HG.spriteTable[spriteId * 10 + 4];
					leftEnd = posX / 100;
				}
				// Here the trailing slots lie right of posX, so rightEnd includes them.
				if (rightEnd <= Game.minScrollX || leftEnd >= Game.terrainCols * Game.TILE_SIZE) {
					return;
				}
				if (rightEnd > rightCam) {
					HG.drawSprite(
							g,
							Game.screenWidth
									- HG.spriteTable[markerSpriteId * 10 + 4],
							markerY,
							markerSpriteId,
							(blink ? 1 : 0) | 0x10);
				} else if (leftEnd < leftCam) {
					HG.drawSprite(g, 0, markerY, markerSpriteId,
							(blink ? 1 : 0));
				}
			}
		}
	}

	private final void drawSlots(Graphics g) {
		if (slots == null) {
			return;
		}
		int rowY = Game.barTop - Game.gridRows * Game.TILE_SIZE + Npc.roadTileRows[roadRow]
				* Game.TILE_SIZE;
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != -1) {
				// Slot i is drawn i spacings behind the head, to the left for direction 0 and to
				// the right for direction 1.
				if (direction == 0) {
					HG.drawSprite(
							g,
							posX / 100 - i
									* HG.spriteTable[spriteId * 10 + 4], rowY,
							spriteId, slots[i]);
				} else if (direction == 1) {
					HG.drawSprite(
							g,
							posX / 100 + i
									* HG.spriteTable[spriteId * 10 + 4], rowY,
							spriteId, slots[i]);
				}
			}
		}
	}

	private final void setup() {
		// Kinds 3 and 4 always travel alone.
		if ((kind == 3 || kind == 4) && followerCount > 0) {
			followerCount = 0;
		}
		if (kind == 3) {
			spriteId = HG.randomBetween(97,
					98, true);
		} else if (kind == 1 || kind == 2 || kind == 0) {
			if (direction == 1) {
				spriteId = 96;
			} else {
				spriteId = 95;
			}
		} else if (kind == 4) {
			spriteId = 99;
		}
		landed = 0;
		// Starts one spacing left of the map and is passed once the head is followerCount spacings
		// past its right end; e.g. spacing 20, two followers and 30 columns of 16 pixels give posX
		// -2000 and targetX (40 + 480) * 100 = 52000.
		posX = -HG.spriteTable[spriteId * 10 + 4] * 100;
		targetX = (followerCount * HG.spriteTable[spriteId * 10 + 4] + Game.terrainCols
				* Game.TILE_SIZE) * 100;
		initialized = false;
		// Direction 1 mirrors this: it starts at the right end, aims one spacing plus its
		// followers left of zero, and moves with negative speed.
		if (direction == 1) {
			posX = Game.terrainCols * Game.TILE_SIZE * 100;
			targetX = (1 + followerCount) * -HG.spriteTable[spriteId * 10 + 4] * 100;
			speed *= -1;
		}
	}

	private final boolean isOnScreen() {
		int leftCam = Game.scrollX;
		int rightCam = leftCam + Game.screenWidth;
		// Uses the same span as drawWarning; any overlap with the camera, edges included, counts
		// as on screen.
		if (direction == 0) {
			int rightEnd = 0;
			int leftEnd = 0;
			if (landed == 1) {
				rightEnd = hitX;
				leftEnd = hitX;
			} else {
				rightEnd = posX / 100 + HG.spriteTable[spriteId * 10 + 4];
				leftEnd = posX / 100 - slots.length
						* HG.spriteTable[spriteId * 10 + 4];
			}
			if (rightEnd < leftCam || leftEnd > rightCam) {
				return false;
			}
			return true;
		}
		if (direction == 1) {
			int rightEnd = 0;
			int leftEnd = 0;
			if (landed == 1) {
				rightEnd = hitX;
				leftEnd = hitX;
			} else {
				rightEnd = posX / 100 + slots.length
						* HG.spriteTable[spriteId * 10 + 4];
				leftEnd = posX / 100;
			}
			if (leftEnd > rightCam || rightEnd < leftCam) {
				return false;
			}
			return true;
		}
		return false;
	}

	private final boolean isPassed() {
		if (direction == 0) {
			// Only strictly past targetX counts, so a head resting exactly on it is still live.
			if (posX > targetX) {
				return true;
			}
			return false;
		}
		if (direction == 1) {
			if (posX < targetX) {
				return true;
			}
			return false;
		}
		return false;
	}

	private final void createSlots() {
		// Always at least one slot; followerCount extra slots follow the head in slot 0.
		slots = new short[1 + followerCount];
		int i = 0;
		switch (kind) {
		case 3:
			if (direction == 0) {
				// Kind 3 moving right starts at variant 1; other single rows start at variant 0.
				slots[0] = 16;
				break;
			}
			slots[0] = 0;
			break;
		case 4:
			slots[0] = 0;
			break;
		case 0:
		case 1:
		case 2:
			// The kind 0 to 2 head and kind 1 followers (16385 is 0x4001) also carry bit 14, which
			// updateSlots drops when it repacks a slot.
			slots[0] = 0x4000;
			switch (kind) {
			case 1:
				for (i = 1; i < slots.length; i++) {
					slots[i] = 16385;
				}
				break;
			case 0:
				for (i = 1; i < slots.length; i++) {
					// Kind 0 followers take their variant from HG.randomBetween(1, 3, true) and
					// kind 2 followers from (2, 3, true), each at frame 0.
					int variant = HG.randomBetween(1, 3, true);
					slots[i] = (short) (variant << 4);
				}
				break;
			case 2:
				for (i = 1; i < slots.length; i++) {
					int variant = HG.randomBetween(2, 3, true);
					slots[i] = (short) (variant << 4);
				}
				break;
			}
		}
	}

	private final void updateSlots() {
		int i;
		short frameCount;
		int frame;
		int variant;
		// After the end countdown starts, rows neither move nor animate.
		if (countdownStarted) {
			return;
		}
		if (timer <= 0) {
			// Example: speed 3 adds 500 to posX, five pixels.
			posX += speed * 100 * 50 / 30;
		}
		frameCount = HG.spriteTable[(spriteId * 10) + 1];
		if (frameCount > 1) {
			for (i = 0; i < slots.length; i++) {
				if (slots[i] != -1 && timer <= 0) {
					// Unpack per the slot layout; frame wraps to 0 at the sprite's frame count
					// read from HG.spriteTable.
					frame = slots[i] & 0xf;
					variant = slots[i] >> 4 & 0xf;
					if ((frame += 1) >= frameCount) {
						frame = 0;
					}
					slots[i] = (short) (frame | variant << 4);
					// Resetting to 120 makes the next move and frame step wait until tick lowers
					// it to zero again, four ticks later; later slots in this pass see a positive
					// timer and keep their frame.
					timer = 120;
				}
			}
		}
	}

	static {
		// Created once when the class loads; reset empties it but never replaces it.
		rows = new Vector(2);
	}
}

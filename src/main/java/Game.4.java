import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws every screen of the game from shared static state and per-instance layout
 * fields; delayTicks picks the layout.
 */
public final class Game extends Canvas implements Runnable {
    public static boolean active = true;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int[] palette;
    public static Font[] fonts;
    public static Image backgroundImage = null;
    public int gameState = 0;
    public static byte[] buffer = new byte[20];
    /**
     * Nine shorts per entry, ten entries to match itemLines. Offset 1 is added to the y cursor
     * after an entry is drawn, and offset 3 picks its font. Entry 2 uses itemData[19], entry 1
     * uses itemData[10] and itemData[12].
     */
    public static short[] itemData = new short[90];
    public static Vector[] itemLines = new Vector[10];
    public static int hitCount;
    public static int offsetY;
    private Vector dialog;
    private int exitDelay;
    private int dialogElapsed;
    private int fadeStep;
    private int mapIndex;
    private boolean dirty2 = false;
    public short cursor;
    public static int gridWidth;
    public static int cursorOffsetX;
    public static int[][] altKeyMap;
    public short[] animX = new short[64];
    public short[] animY = new short[64];
    public byte[] animStates = new byte[64];
    public short[] animTimers = new short[64];
    public short[] animFrames = new short[64];
    public int cardCount = 0;
    public int menuPage = 0;
    public int dragOffset = 0;
    public int delayTicks = 0;
    public int centerX = 120;
    public int cursorY = 120;
    public int cursorItem = -1;
    public int iconOffset = 0;
    public short focusIndex2 = 0;
    public short hoverIndex = 0;
    public int barValue = 0;
    public int barMax = 0;
    public int moveCounter = 0;
    public int lifeLost = 0;
    public short animFrame = 0;
    public short cardIcon = 0; //best time icon
    public boolean drawEnabled = true;
    public boolean drawBackground = true;
    public boolean drawForeground = true;
    public boolean highlighted = false;
    public Object[] bottomLabels;
    public int bottomBarHeight;
    public short leftButtonIcon = -1;
    public short nextScreen = -1;
    /**
     * Takes screenHeight as it stands when the instance is built, which is 0 if it has not been
     * assigned yet.
     */
    public int menuState = this.screenHeight;
    public int restartCount = 0;
    public static int barTop;
    public static int barY;
    public int bonusTicks = 0;
    public int menuScroll = 0;
    public int coinCount = 0;
    public int bestTime = 0;
    public int currentLevel2 = 0;
    public int coinTotal = 0;
    public byte[] cardProgress = new byte[30];
    public int lastLimit = 0;
    public int coinGoal = 0;
    public static long startMillis;
    public static int frameCounter;
    public static int difficulty;

    /**
     * Layout 0 shares the band drawing of layouts 1, 2, 3 and 5 unless the bar has sunk too far.
     * Layouts 8 and 9 draw a framed panel instead.
     */
    private final void paintMainArea(Graphics graphics) {
        switch (this.delayTicks) {
            case 0:
                {
                    // margin is half the unused height, plus 1. With screenHeight 320 and
                    // gridWidth 10 the grid takes 240, so margin is 41 and the method returns once
                    // barTop reaches 279.
                    int margin = (this.screenHeight - Math.min(this.screenHeight, this.gridWidth * 24) >> 1) + 1;
                    if (this.barTop >= this.screenHeight - margin) {
                        return;
                    }
                }
                // falls through
            case 1:
            case 2:
            case 3:
            case 5:
                graphics.setColor(this.palette[26]);
                graphics.fillRect(0, this.barTop, this.screenWidth, 80);
                drawTiled(graphics, 162, 0, this.barTop, this.screenWidth, this.barTop + 1);
                // This simplifies to barTop + 80 - values[1635], so the second tile row ends on
                // the bottom edge of the 80-pixel band.
                drawTiled(graphics, 163, 0, (this.screenHeight - MathUtil.values[1635]) - (this.screenHeight - 80 - this.barTop), this.screenWidth, this.screenHeight);
                drawParticles(graphics, 0, this.barTop + 10);
                break;
            case 8:
            case 9:
                // Panel width is the product of two table entries plus 15. The panel is centred:
                // with screenWidth 240 and n 175 it spans x 32 to 207.
                int n = MathUtil.values[2034] * MathUtil.values[2031] + 15;
                int n2 = this.barY;
                MathUtil.drawSprite(graphics, this.screenWidth - n >> 1, n2 + MathUtil.values[2034] + 15, 199, 0);
                MathUtil.drawSprite(graphics, this.screenWidth + n >> 1, n2 + MathUtil.values[2034] + 15, 200, 0);
                int n3 = this.screenWidth - n >> 1;
                graphics.setColor(this.palette[36]);
                graphics.fillRect(n3 + MathUtil.values[1674], n2, n - 2 * MathUtil.values[1674], MathUtil.values[2034] + 15);
                // Middle tiles stop one tile width short of the right edge, which leaves room for
                // the right cap drawn below.
                for (int j = n3 + MathUtil.values[1674]; j < (this.screenWidth + n >> 1) - MathUtil.values[1674]; j += MathUtil.values[1674]) {
                    MathUtil.drawSprite(graphics, j, n2, 167, 1);
                }
                MathUtil.drawSprite(graphics, n3, n2, 167, 0);
                MathUtil.drawSprite(graphics, (this.screenWidth + n >> 1) - MathUtil.values[1674], n2, 167, 2);
                if (this.delayTicks == 8) {
                    MathUtil.drawSprite(graphics, this.screenWidth - MathUtil.values[1604] >> 1, n2 + (MathUtil.values[1605] << 1) / 3, 160, 16392);
                }
                // The side columns repeat down to the bottom of the screen.
                for (int j = n2 + MathUtil.values[1675]; j < this.screenHeight; j += MathUtil.values[1675]) {
                    MathUtil.drawSprite(graphics, n3, j, 167, 16);
                    MathUtil.drawSprite(graphics, (this.screenWidth + n >> 1) - MathUtil.values[1674], j, 167, 18);
                }
                break;
            default:
                break;
        }
        graphics.setColor(this.palette[5]);
        // This reduces to barTop + 11, so the card row tracks the bar.
        int y = this.screenHeight - 65 - 4 - (this.screenHeight - 80 - this.barTop);
        switch (this.delayTicks) {
            case 1:
                if (this.cardCount > 0) {
                    // Fills the inside of the focused card's 64x64 frame, 2 pixels in from its
                    // top-left corner.
                    graphics.fillRect(this.screenWidth / 2 + -32 + this.dragOffset + 0 + this.bonusTicks + this.menuPage * 75 + 2, y + 2, 61, 61);
                }
                // falls through
            default:
	        // Card i sits at screenWidth/2 - 32 + dragOffset + bonusTicks + i*75, because the
	        // menuPage terms cancel. The pitch is 75 for a 64-pixel frame. Drawing runs right from
	        // the focused card and stops at the first card that starts past the right edge.
	        for(int i2 = this.menuPage; i2 < this.cardCount; i2++) {
	            int n5;
	            if ((n5 = this.screenWidth / 2 + -32 + this.dragOffset + (i2 - this.menuPage) * 75 + this.bonusTicks + this.menuPage * 75) > this.screenWidth) {
	                break;
	            }
	            graphics.drawRect(n5, y, 64, 64);
	            // Entries id*10+4 and id*10+5 are used as width and height to centre the sprite in
	            // the 65-pixel cell.
	            MathUtil.drawSprite(graphics, n5 + ((65 - MathUtil.values[this.animX[i2] * 10 + 4]) / 2), y + ((65 - MathUtil.values[this.animX[i2] * 10 + 5]) / 2), this.animX[i2], this.animY[i2]);
	
				// State 0 adds two overlay sprites at the top-left and bottom-right corners.
				if (this.animStates[i2] == 0) {
			        MathUtil.drawSprite(graphics, n5, y, 186, 0);
			        MathUtil.drawSprite(graphics, n5 + 65, y + 65, 187, 0);
				}
	        }
				
	        // Cards left of the focused one are drawn until one lies wholly beyond the left edge,
	        // past -65.
	        for(int i2 = this.menuPage - 1; i2 >= 0; i2--) {
	            int n6;
	            if ((n6 = this.screenWidth / 2 + -32 + this.dragOffset + (-(this.menuPage - i2)) * 75 +  this.bonusTicks + this.menuPage * 75) < -65) {
	                break;
	            }
	            graphics.drawRect(n6, y, 64, 64);
				MathUtil.drawSprite(graphics, n6 + ((65 - MathUtil.values[this.animX[i2] * 10 + 4]) / 2), y + ((65 - MathUtil.values[this.animX[i2] * 10 + 5]) / 2), this.animX[i2], this.animY[i2]);

	            if (this.animStates[i2] == 0) {
			        MathUtil.drawSprite(graphics, n6, y, 186, 0);
			        MathUtil.drawSprite(graphics, n6 + 65, y + 65, 187, 0);
				}
	        }
                break;
            case 4:
            case 6:
                paintBottomBar(graphics);
                break;
			case 8:
			case 9:
				int n7 = MathUtil.values[2034] * MathUtil.values[2031] + 15;
				int n8 = MathUtil.values[2034] + 15;
				int n9 = this.barY;
				// The indicator row is centred on the panel width less 15.
				int n10 = this.screenWidth - n7 + 15 >> 1;
				for(int i3 = 0; i3 < MathUtil.values[2031]; i3++) {
					// The current page passes its index with bit 0x10 set; the others pass the
					// index alone.
					if (i3 == this.menuPage) {
						MathUtil.drawSprite(graphics, n10 + i3 * MathUtil.values[2034], n9 + n8, 203, i3 << 0 | 0x10);
					} else {
						MathUtil.drawSprite(graphics, n10 + i3 * MathUtil.values[2034], n9 + n8, 203, i3 << 0 | 0x0);
					}
				}
				break;
		}
		
        if (this.delayTicks == 1) {
            // Arrows appear only when a neighbour exists on that side. Each switches frame once
            // the drag passes 10 pixels toward it.
            if (this.menuPage > 0) {
                // The left edge of the focused card; the matching right-edge value below uses +32.
                int n13 = this.screenWidth / 2 + this.dragOffset - 32 + this.bonusTicks + this.menuPage * 75;
                if (this.dragOffset < -10) {
                    MathUtil.drawSprite(graphics, n13, y + 32, 161, 16389);
                } else {
                    MathUtil.drawSprite(graphics, n13, y + 32, 161, 16384);
                }
            }
            if (this.menuPage < this.cardCount - 1) {
				int n13 = this.screenWidth / 2 + this.dragOffset + 32 + this.bonusTicks + this.menuPage * 75;
				if (this.dragOffset > 10) {
					MathUtil.drawSprite(graphics, n13, y + 32, 161, 16394);
				} else
					MathUtil.drawSprite(graphics, n13, y + 32, 161, 16393);
			}

            paintInfo(graphics);
            // The price tag is shown only for difficulty 0 or 3.
            if(difficulty == 0 || difficulty == 3) paintPriceTag(graphics);
        }
    }

    private final void paintSideButtons(Graphics graphics, boolean showBest) {
		if (this.hoverIndex != -1) MathUtil.drawSprite(graphics, 3 + MathUtil.values[1854] - this.iconOffset, this.screenHeight + MathUtil.values[1855] * 2, 185, this.hoverIndex);
        // focusIndex2 is hidden only while it equals 16384, menuScroll is 56 and dirty2 is set. A
        // value of -1 always hides it.
        if (this.focusIndex2 != -1 && (this.focusIndex2 != 16384 || this.menuScroll != 56 || !this.dirty2)) {
			MathUtil.drawSprite(graphics, 3 - this.iconOffset, this.screenHeight + this.iconOffset, 185, this.focusIndex2);
        }
        if(showBest)
        	MathUtil.drawSprite(graphics, this.screenWidth - 3 - MathUtil.values[1854], this.screenHeight, 185, 16389);
    }

    /**
     * In layout 3, n and offY place the marker relative to the cursor. Items -3 and -2 are centred
     * by half their sprite size; other items use their own data.
     */
    private final void paintCursor(Graphics graphics) {
        if (!this.drawEnabled) {
            return;
        }
        int n = 0, offY = 0;
        if (this.delayTicks == 3) {
            switch (this.cursorItem) {
                case -3:
					MathUtil.drawSprite(graphics, this.centerX - (n = MathUtil.values[1894] / 2) + this.cursorOffsetX, this.cursorY - (offY  = MathUtil.values[1895] / 2), 189, 0);
					break;
				case -2:
                    MathUtil.drawSprite(graphics, this.centerX - (n = MathUtil.values[1884] / 2) + this.cursorOffsetX, this.cursorY - (offY  = MathUtil.values[1885] / 2), 188, 0);
                    break;
				default:
					short l1 = Npc.itemData[this.cursorItem][5];
					short unk6 = Npc.itemData[this.cursorItem][6];
					short h10 = Npc.itemData[this.cursorItem][3];
					// -32768 (Short.MIN_VALUE) here means no frame is given, so frame 0 is drawn.
					if (h10 != -32768)
						MathUtil.drawSprite(graphics, this.centerX - l1 + this.cursorOffsetX, this.cursorY - unk6, Npc.itemData[this.cursorItem][1], h10);
					else
						MathUtil.drawSprite(graphics, this.centerX - l1 + this.cursorOffsetX, this.cursorY - unk6, Npc.itemData[this.cursorItem][1], 0);
					if (this.highlighted) {
						// Blinks white for 3 of every 20 frames.
						Npc.paintCells(graphics, this.cursorItem, this.centerX + this.cursorOffsetX, this.cursorY, (frameCounter % 20) < 3 ? 0xFFFFFF : 0x900000);
					}
					int i = 0;
					// Pairs in nodeOffsets are read as (column, row). The pair with the largest
					// row wins, and ties go to the largest column. With pairs (0,1), (2,1), (1,0)
					// this gives column 2, so n is 48. An empty array leaves n at 0.
					for(int k = Integer.MIN_VALUE, h11 = 0; h11 < Npc.nodeOffsets[this.cursorItem].length; h11 += 2) {
						if (k < Npc.nodeOffsets[this.cursorItem][h11 + 1]) {
							i = Npc.nodeOffsets[this.cursorItem][h11 + 0];
							k = Npc.nodeOffsets[this.cursorItem][h11 + 1];
						} else if (k == Npc.nodeOffsets[this.cursorItem][h11 + 1]) i = Math.max(i, Npc.nodeOffsets[this.cursorItem][h11 + 0]);
					}
					n = i * 24;
					offY = 0;
					break;
            }
        }

        switch (this.delayTicks) {
            case 2:
                MathUtil.drawSprite(graphics, this.centerX + this.cursorOffsetX, this.cursorY, 184, 16395);
                return;
            case 3:
                if (this.highlighted) {
                    MathUtil.drawSprite(graphics, this.centerX + n + this.cursorOffsetX, this.cursorY + offY, 184, 16396);
                } else {
                    MathUtil.drawSprite(graphics, this.centerX + n + this.cursorOffsetX, this.cursorY + offY, 184, 16397);
                }
                return;
            case 5:
            case 6:
                MathUtil.drawSprite(graphics, MathUtil.values[1954] + (this.screenWidth - MathUtil.values[1954] - MathUtil.values[1904] - MathUtil.values[1974] >> 1) + 11, 18, 184, 16396);
	            return;
        }
    }

    /**
     * Rounds centerX, shifted by hitCount, to the nearest multiple of 24; a remainder of exactly
     * 12 rounds down. With hitCount 10 and centerX 30, the sum 40 rounds to 48, giving centerX 38.
     * cursorY is rounded the same way but measured up from the top of the 80-pixel band.
     */
    private final void snapToGrid() {
        int n;
        if ((n = this.hitCount + this.centerX) % 24 > 12) {
            n += 24;
        }
        this.centerX = n / 24 * 24 - this.hitCount;
        if ((n = this.offsetY + this.screenHeight - 80 - this.cursorY) % 24 > 12) {
            n += 24;
        }
        this.cursorY = this.offsetY + this.screenHeight - 80 - n / 24 * 24;
        // Movement counters are cleared so the snapped position starts at rest.
        this.lifeLost = 0;
        this.moveCounter = 0;
        this.barMax = 0;
        this.barValue = 0;
    }

    public final void paintBottomBar(Graphics graphics) {
        // h is the top of the bar's tile strip; the strip sits above a panel bottomBarHeight tall.
        int h = this.screenHeight - MathUtil.values[1625] - this.bottomBarHeight - 10 - 4;
        graphics.setColor(this.palette[26]);
		graphics.fillRect(0, h + MathUtil.values[1625], this.screenWidth, this.bottomBarHeight - MathUtil.values[1625]);
		drawTiled(graphics, 162, 0, h, this.screenWidth, h + MathUtil.values[1625]);
		drawTiled(graphics, 163, 0, (this.screenHeight - MathUtil.values[1625] - MathUtil.values[1635]), this.screenWidth, this.screenHeight - MathUtil.values[1625]);
		drawTiled(graphics, 162, 0, this.screenHeight - MathUtil.values[1625], this.screenWidth, this.screenHeight);
		if (this.leftButtonIcon != -1) {
			MathUtil.drawSprite(graphics, MathUtil.values[1604] + 0, this.screenHeight, 160, this.leftButtonIcon);
        }
        if (this.nextScreen != -1) {
            MathUtil.drawSprite(graphics, this.screenWidth - MathUtil.values[1604] * 2 - 0, this.screenHeight, 160, this.nextScreen);
        }
        drawLayout(graphics, this.bottomLabels, 5, this.screenHeight - MathUtil.values[1625] - this.bottomBarHeight - 4, 20);
	}

	// Returns the drawn width; with a null graphics it only measures.
	private final int drawDigits(final Graphics graphics, int n, final int y, int n2) {
		// Negative values draw nothing and measure 0.
		if (n2 < 0) {
			return 0;
		}
		int n3 = 0;
		int rest = n2;
		// do-while so that 0 still counts as one digit.
		do {
			++n3;
		} while ((rest /= 10) > 0);
		final int n4 = MathUtil.values[1924] + 1;
		if (graphics != null) {
			// Digits are drawn right to left from the last slot. For 305 with digit width w, the 5
			// lands at n+3w, the 0 at n+2w and the 3 at n+w.
			n += n3 * n4;
			do {
				MathUtil.drawSprite(graphics, n, y, 192, n2 % 10);
				n2 /= 10;
				n -= n4;
			} while (n2 > 0);
		}
		return n3 * n4;
	}
    
    
    private final void paintScore(final Graphics graphics) {
        if (!this.drawBackground) {
            return;
        }
        if (this.delayTicks != 7) {
	        MathUtil.drawSprite(graphics, this.screenWidth, 0, 190, 0);
	        // Measures first with a null graphics so the count ends 32 pixels from the right edge.
	        this.drawDigits(graphics, this.screenWidth - 32 - this.drawDigits(null, 0, 0, this.coinCount), 4, this.coinCount);
	    } else {
		    int h = this.screenWidth;
		    int h2 = this.screenHeight;
	        MathUtil.drawSprite(graphics, h / 2 + MathUtil.values[1904] / 2, h2 / 2 + 6, 191, this.animFrame);
			this.drawDigits(graphics, h / 2 + MathUtil.values[1904] / 2 - MathUtil.values[1914] - this.drawDigits(null, 0, 0, this.coinCount), h2 / 2 + 6, this.coinCount);
		}
    }

    private final void paintPriceTag(final Graphics graphics) {
        // The tag is hidden while a card is being dragged.
        if (this.dragOffset != 0) {
            return;
        }
        int n = this.drawDigits(null, 0, 0, this.animFrames[this.menuPage]) + 12 + MathUtil.values[1914];
	    final short h = this.animTimers[this.menuPage];
	    int n2;
	    // No secondary amount is shown when there is no item or its value at offset 10 is
	    // negative.
	    if (h < 0 || Npc.itemData[h][10] < 0) {
	        n2 = 0;
	    } else {
	        n2 = this.drawDigits(null, 0, 0, Npc.itemData[h][10]) + MathUtil.values[1944] + 10;
	    }
		int v1 = (this.screenWidth >> 1) - MathUtil.values[1674];
		int w = MathUtil.values[1674];
		// The tag needs ceil((n + n2 - 2w) / w) middle tiles between two caps, and is shifted left
		// by half of them. With n + n2 = 70 and w = 16, that is 3 tiles and a 24-pixel shift.
		// Content narrower than two caps gives zero or fewer tiles, so there is no loop and no
		// shift.
		final int n4 = n + n2 - (w << 1);
		int n5 = n4 / w;
	    if (n4 % w > 0) {
	        ++n5;
	    }
		if(n5 > 0)
			v1 -= (n5 * w >> 1);
		final int n6 = v1;
	    MathUtil.drawSprite(graphics, n6, barTop - MathUtil.values[1675], 167, 0);
		MathUtil.drawSprite(graphics, n6, barTop, 167, 32);
		int n7 = n6 + w;
		for (int k = 0; k < n5; ++k) {
			MathUtil.drawSprite(graphics, n7, barTop - MathUtil.values[1675], 167, 1);
			MathUtil.drawSprite(graphics, n7, barTop, 167, 33);
			n7 += w;
		}
		MathUtil.drawSprite(graphics, n7, barTop - MathUtil.values[1675], 167, 2);
		MathUtil.drawSprite(graphics, n7, barTop, 167, 34);
		// Right-aligns the price inside the last cap, 6 pixels from its edge.
		n7 = n7 + (w - this.drawDigits(null, 0, 0, this.animFrames[this.menuPage]) - 6);
		final int n11 = barTop - (MathUtil.values[1915] >> 1) + MathUtil.values[1677];
		MathUtil.drawSprite(graphics, n7, barTop - (MathUtil.values[1915] >> 1) + MathUtil.values[1677], 191, 0);
		final int n12 = n11 + (MathUtil.values[1915] - MathUtil.values[1925] >> 1);
		this.drawDigits(graphics, n7, n12, this.animFrames[this.menuPage]);
	    if (n2 > 0) {
	        final int n17 = n6 + 6;
	        MathUtil.drawSprite(graphics, n17, n12, 194, 0);
			this.drawDigits(graphics, n17 + MathUtil.values[1944], n12, Npc.itemData[h][10]);
		}
	}

	private final void paintTimer(final Graphics graphics) {
		if (!this.drawForeground) {
			return;
        }

		MathUtil.drawSprite(graphics, 0, 0, 195, 0);
		this.drawTime(graphics, 44, 4, this.queryValue(0), false);
	}

	/**
	 * Splits n2 by 60 into two fields, each padded to two digits: 125 shows as 02 and 05. The
	 * separator is drawn only when the second field is even, so it blinks unless b forces it on.
	 */
	private final void drawTime(final Graphics graphics, int n, final int y, final int n2, final boolean b) {
		int n3 = n2 / 60;
		int n4 = n2 % 60;
		if (n3 < 10) {
			n += this.drawDigits(graphics, n, y, 0);
		}
		n += this.drawDigits(graphics, n, y, n3);
		if ((n4 & 0x1) == 0x0 || b) {
			MathUtil.drawSprite(graphics, n, y, 193, 0);
		}
		if (n4 < 10) {
			n += MathUtil.values[1934] + this.drawDigits(graphics, n + MathUtil.values[1934], y, 0);
		} else {
			n += MathUtil.values[1934];
		}
		this.drawDigits(graphics, n, y, n4);
	}

	public final void paintOverlay(final Graphics graphics) {
		int n = 0;
		// restartCount shifts the whole list vertically, acting as the scroll offset.
		int n2 = MathUtil.values[1625] * 2 + this.restartCount;
		if (this.menuState != 0) return;
		graphics.setFont(Game.fonts[1]);
		graphics.setColor(0xFFFFFF);
		// Clips off a top band two strip-heights tall and a bottom band one strip-height tall.
		graphics.setClip(0, MathUtil.values[1625] * 2, this.screenWidth, this.screenHeight - MathUtil.values[1625] - MathUtil.values[1625] * 2);
		
		drawScrollingItem(2, 5, n2, palette[19], this.palette[14], graphics);
		n2 += this.itemData[19] + 2;
		drawScrollingItem(0, 5, n2, palette[18], this.palette[14], graphics);
		n2 += this.itemData[1] + 2;

		n = drawDigits(null, 0, 0, this.coinTotal);
		// If the number, its icon and the label fit on one line with 15 pixels to spare, the
		// number sits beside the label. Otherwise it goes on its own line and n2 advances.
		if (n + MathUtil.values[1914] + MathUtil.textWidth((String) Game.itemLines[0].lastElement(), Game.fonts[this.itemData[3]]) + 15 < this.screenWidth) {
			int n6 = Math.max(MathUtil.values[1915], MathUtil.fontHeight(this.itemData[3]));
			MathUtil.drawSprite(graphics, this.screenWidth - n - 5, n2 -2 - n6 + (n6 - MathUtil.values[1915] >> 1), 191, this.animFrame);
			this.drawDigits(graphics, this.screenWidth - n - 5, n2 -2 - n6 + (n6 - MathUtil.values[1925] >> 1), this.coinCount);
		} else {
			MathUtil.drawSprite(graphics, this.screenWidth - n - 5, n2, 191, this.animFrame);
			this.drawDigits(graphics, this.screenWidth - n - 5, n2 + (MathUtil.values[1915] - MathUtil.values[1925] >> 1), this.coinCount);
			n2 += MathUtil.values[1915];
		}
		drawScrollingItem(1, 5, n2, this.palette[18], this.palette[14], graphics);
		n2 += this.itemData[10] + 10;
		
		// Width of four digits plus the separator.
		n = (MathUtil.values[1924] + 1 << 2) + MathUtil.values[1934];
		if (n + MathUtil.values[1964] + MathUtil.textWidth((String) Game.itemLines[1].lastElement(), Game.fonts[this.itemData[12]]) + 15 < this.screenWidth) {
			int n7 = Math.max(MathUtil.values[1965], MathUtil.fontHeight(this.itemData[12]));
			MathUtil.drawSprite(graphics, this.screenWidth - n + 0 - 5, n2 -10 - n7 + (n7 - MathUtil.values[1965] >> 1), 196, this.cardIcon);
			this.drawTime(graphics, this.screenWidth - n - 5, n2 -10 - n7 + (n7 - MathUtil.values[1925] >> 1), this.bestTime, true);
		} else {
			MathUtil.drawSprite(graphics, this.screenWidth - n - 5, n2, 196, this.cardIcon);
			this.drawTime(graphics, this.screenWidth - n - 5, n2 + (MathUtil.values[1965] - MathUtil.values[1925] >> 1), this.bestTime, true);
			n2 += MathUtil.values[1965];
		}
		if (this.coinCount == this.coinTotal) {
			// n8 starts at 2 and drops by one for each target met: coins within coinGoal and time
			// within lastLimit.
			int n8 = 2;
			if (this.coinTotal <= this.coinGoal) {
				--n8;
			}
			if (this.queryValue(0) <= this.lastLimit) {
				--n8;
			}
			drawScrollingItem(3, 5, n2, this.palette[19], this.palette[14], graphics);
			n2 += Game.itemData[28] + 2;

			if (this.cardProgress[this.currentLevel2] > n8) {
				// Each animation frame is held for 5 ticks.
				int n9 = Game.frameCounter % (MathUtil.values[1641] * 5) / 5;
				MathUtil.drawSprite(graphics, this.screenWidth / 2, n2, 164, n9 << 0 | n8 << 4);
				n2 += MathUtil.values[1645];
			}
			n2 += 10;
			drawScrollingItem(5, 5, n2, this.palette[18], this.palette[14], graphics);
			n2 += Game.itemData[46] + 2;
			
			drawScrollingItem(0, 5, n2, this.palette[18], this.palette[14], graphics);
			n2 += Game.itemData[1] + 2;

			n = drawDigits(null, 0, 0, this.coinGoal);
			if (n + MathUtil.values[1914] + MathUtil.textWidth((String) Game.itemLines[0].lastElement(), Game.fonts[this.itemData[3]]) + 15 < this.screenWidth) {
				int n13 = Math.max(MathUtil.values[1915], MathUtil.fontHeight(this.itemData[3]));
				MathUtil.drawSprite(graphics, this.screenWidth - n - 5, n2 - 2 - n13 + (n13 - MathUtil.values[1915] >> 1), 191, 0);
				this.drawDigits(graphics, this.screenWidth - n - 5, n2 -2 - n13 + (n13 - MathUtil.values[1925] >> 1), this.coinGoal);
			} else {
				MathUtil.drawSprite(graphics, this.screenWidth - n - 5, n2, 191, 0);
				this.drawDigits(graphics, this.screenWidth - n - 5, n2 + (MathUtil.values[1915] - MathUtil.values[1925] >> 1), this.coinGoal);
				n2 += MathUtil.values[1915];
			}

			drawScrollingItem(1, 5, n2, this.palette[18], this.palette[14], graphics);
			n2 += Game.itemData[10] + 2;
			n = (MathUtil.values[1924] + 1 << 2) + MathUtil.values[1934];
			if (n + MathUtil.values[1964] + MathUtil.textWidth((String) Game.itemLines[1].lastElement(), Game.fonts[this.itemData[12]]) + 15 < this.screenWidth) {
				int n16 = Math.max(MathUtil.values[1965], MathUtil.fontHeight(this.itemData[12]));
				MathUtil.drawSprite(graphics, this.screenWidth - n + 0 - 5, n2 - 2 - n16 + (n16 - MathUtil.values[1965] >> 1), 196, 0);
				this.drawTime(graphics, this.screenWidth - n - 5, n2 -2 - n16 + (n16 - MathUtil.values[1925] >> 1), this.lastLimit, true);
			} else {
				MathUtil.drawSprite(graphics, this.screenWidth - n - 5, n2, 196, 0);
				this.drawTime(graphics, this.screenWidth - n - 5, n2 + (MathUtil.values[1965] - MathUtil.values[1925] >> 1), this.lastLimit, true);
				n2 += MathUtil.values[1965];
			}
			
			if (Game.startMillis == 0L || unlockAchievement(-1)) {
				n2 += 10;
				drawScrollingItem(6, 5, n2, palette[18], palette[14], graphics);
				n2 += itemData[55] + 2;
			}
			
			// Only the current level has progress and both targets were beaten
			boolean onlyCurrentLevel = false;
			if (this.cardProgress[this.currentLevel2] != 0 && n8 == 0) {
				onlyCurrentLevel = true;
				for (int n17 = 0; n17 < this.cardProgress.length; ++n17) {
					if (this.cardProgress[n17] != 0 && n17 != this.currentLevel2) {
						onlyCurrentLevel = false;
					}
				}
			}
			if (onlyCurrentLevel) {
				n2 += 10;
				drawScrollingItem(7, 5, n2, this.palette[19], this.palette[14], graphics);
				n2 += Game.itemData[64] + 2 + 10;
			}
		}
		// Stores the content height without the scroll offset.
		this.bottomBarHeight = n2 - this.restartCount;
		graphics.setClip(0, this.screenHeight - MathUtil.values[1625], this.screenWidth, MathUtil.values[1625]);
		// The lower arrow shows when content runs past the visible area; the upper arrow shows
		// when the list is scrolled up.
		if (n2 > this.screenHeight - MathUtil.values[1625]) {
			MathUtil.drawSprite(graphics, (this.screenWidth >> 1) - MathUtil.values[1604], this.screenHeight, 160, 16391);
		}
		if (this.restartCount < 0) {
			MathUtil.drawSprite(graphics, (this.screenWidth >> 1) + MathUtil.values[1604], this.screenHeight, 160, 16392);
		}
	}
	
	private final void drawMessage(final Graphics graphics) {
        // Shown only while dialogElapsed is below exitDelay.
        if (this.dialog == null || this.dialogElapsed >= this.exitDelay) {
            return;
        }
		if (this.dialog.size() == 1) {
			MathUtil.drawText(graphics, this.screenWidth / 2, this.screenHeight / 2 + this.mapIndex, (String)this.dialog.elementAt(0), 8, 33, 3, this.fadeStep, 0);
        } else {
            for (int i = 0; i < this.dialog.size(); ++i) {
                // Lines stack upward so the last one sits at the centre plus mapIndex. With 3
                // lines the offsets are -2, -1 and 0 font heights.
                MathUtil.drawText(graphics, this.screenWidth / 2, this.screenHeight / 2 + this.mapIndex + (i - (this.dialog.size() - 1)) * MathUtil.fontHeight(8), (String)this.dialog.elementAt(i), 8, 33, 3, this.fadeStep, 0);
            }
        }
    }
}

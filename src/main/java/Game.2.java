import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable
{
    public static boolean paused        = false;
    public static boolean loaded        = false;
    public static boolean active2      = true;
    public static long    frameTime;
    public static int                   bufferedY = 0;

    public static int[]                 palette;
    public static Font[]                fonts;
    public static int lastLoadTime = (int) Integer.MIN_VALUE;
    public static Image image = null;
    public static LoadProgress loaderThread;
    public static int lastKeyCode = -1;
    public int cursorState = 0;

    public static byte[]                buffer = new byte[20];

    /**
     * Nine shorts per item, up to 10 items: width, height, flags, font, visible, then rectangle x,
     * y, w, h.
     */
    public static short[]         itemData    = new short[10 * 9];
    /**
     * Five shorts per item: x speed, y speed, scroll position, countdown length, countdown
     * remaining.
     */
    public static short[]         scrollData   = new short[5 * 10];
    /**
     * One entry per item: 1 after the vertical position was held at the bottom end, 2 at the top,
     * 0 otherwise.
     */
    public static short[]         scrollState   = new short[1 * 10];
    public static Vector[]       itemLines  = new Vector[10];
    public static final int             ATTR_LEFT   = 0x01;
    public static final int             ATTR_RIGHT  = 0x02;
    public static final int             ATTR_CENTER = 0x04;
    public static int        frameCount;
    public static int        level;
    private int           exitDelay;
    private int           waitTicks;
    public short        cursor;
    public static short[]               currentQuiz;
    public static short       dirty;
    public static int          columnCount;
    public static int             bonusFlag;
    public static int[][]           actorMapTable;
    public static int[][]             altKeyMap;
    public static int[]               counters;
    public int                 menuState2 = 0;

    public int stepCount = 0;
    public boolean dirty4 = false;
    public int delayTicks = 0;
    public int moveCounter2 = 0;
    public int frameIndex = 0;
    public int focusIndex = -1;
    public static int exitCode;
    public short[] buttonStates = new short[5];
    public int coinCount = 0;
    public int bestTime = 0;
    public int currentLevel2 = 0;
    public int levelScore = 0;
    public static boolean confirming;
    public int coinTotal = 0;
    public byte[] cardProgress = new byte[30];
    public int exitCode2 = 0;
    public static int frameCounter2;
    public int lastLimit = 0;
    public int coinGoal = 0;
    public static int         difficulty;
    public short idleTicks = 0;
    /**
     * Every path ends with updateKeyGroups, after all branches have read the key groups.
     */
    public final void update2()
    {        
        // While paused, only group 19 is handled.
        if(Game.paused)
        {
            if(isKeyGroupActive(19))
                resumeGame();
        }
        else
        if(HG.dialogActive)
        {
            if(isKeyGroupActive(19))
            {
                paused = true;
                pauseGame();
            }  
            if(isKeyGroupActive(13))
                HG.scrollUp();
            if(isKeyGroupActive(12))
                HG.scrollDown();
            if(isKeyGroupActive(17))
            {
                // A non-negative backTarget overrides the default back step; group 16 always steps
                // back.
                if(HG.backTarget >= 0)
                    HG.gotoDialog(HG.backTarget);
                else
                    HG.dialogBack();
            }
            if(isKeyGroupActive(16))
                HG.dialogBack();
            if(isKeyGroupActive(18))
            {
                if(HG.nextTarget >= 0)
                    HG.gotoDialog(HG.nextTarget);
                else
                    HG.dialogNext();
            }                
            if(HG.dialogType == 13)
            {                              
                if(isKeyGroupActive(14))
                    HG.selectLeft();            
                if(isKeyGroupActive(15))
                    HG.selectRight();                
            }  
            // idleTicks counts every update in this state and jumps to dialog 15 only at exactly
            // 10. This method never resets it.
            if(HG.dialogType == 8)
                if(buffer[16] == 2)
                    if(++idleTicks == 10)
                        HG.gotoDialog(15);
        }
        else
        {           
            // A lastKeyCode of -2 skips all handling; 3 skips the pause key and group 11.
            if(Game.lastKeyCode != -2)
            {
                if(Game.lastKeyCode != 3)
                {
                    if(isKeyGroupActive(19))
                    {
                        paused = true;
                        pauseGame();
                    }          
                    // delayTicks 6 disables group 11 entirely, and 7 only on screen 110.
                    switch(delayTicks)
                    {
                    case 6:
                        break;

                    case 7:
                        if(Game.lastKeyCode != 110 && isKeyGroupActive(11))
                        {
                            loaded = true;
                            active2 = false;
                            pauseGame();
                            clearKeyGroups();
                            resetKeyStates();
                        }
                        break;

                    default:
                        if(isKeyGroupActive(11))
                        {
                            loaded = true;
                            active2 = false;
                            pauseGame();
                            clearKeyGroups();
                            resetKeyStates();
                        }
                        break;
                    }
                }             
                switch(Game.lastKeyCode)
                {
                case 3:
                    if(isKeyGroupActive(4))
                        Game.lastLoadTime = 0x80000000;
                    break;

                case 101:
                case 102:
                    tickScreen();
                    break;

                case 103:
                    if(isKeyGroupActive(10) || isKeyGroupActive(11) || isKeyGroupActive(4))
                    {
                        waitTicks = 0;
                        exitDelay = 1;
                    }
                    break;

                default:
                    // Screens 120 to 122 move to the next code, so 122 leads to 123.
                    if(Game.lastKeyCode >= 120 && Game.lastKeyCode <= 122)
                    {
                        tickScreen();
                        if(isKeyGroupActive(10) || isKeyGroupActive(4))
                            setState(Game.lastKeyCode + 1);
                    }
                    else
                    if(Game.lastKeyCode == 110)
                    {
                        tickScreen();
                        if(isKeyGroupActive(10) || isKeyGroupActive(4))
                        {
                            if(confirming)
                            {
                                // A press while the counters still differ only snaps coinCount and
                                // bestTime to coinTotal and queryValue(0). The result is committed
                                // by a later press, once they match.
                                if(coinCount == coinTotal && bestTime == queryValue(0))
                                {
                                    int perfect = 0;
                                    // perfect is decided before the cap at 206, which lowers any
                                    // entry of 3 or more to at most 2; running the cap first would
                                    // leave perfect always 0. It is 1 only when this level is the
                                    // sole entry of cardProgress at 3 or above.
                                    if(cardProgress[currentLevel2] >= 3)
                                    {
                                        perfect = 1;
                                        for(int j = 0; j < cardProgress.length; j++)
                                            if(cardProgress[j] >= 3 && j != currentLevel2)
                                                perfect = 0;                                                

                                    }
                                    // Start from two and drop one for each target not beaten. A
                                    // coinTotal of 12 against a coinGoal of 10 and a time of 50
                                    // against a lastLimit of 40 keep 2; missing both leaves 0.
                                    int maxStars = 2;
                                    if(coinTotal <= coinGoal)
                                        maxStars--;
                                    if(queryValue(0) <= lastLimit)
                                        maxStars--;
                                    if(cardProgress[currentLevel2] > maxStars)
                                        cardProgress[currentLevel2] = (byte) maxStars;
                                    levelScore = currentLevel2 + 1;
                                    int completed = 0;
                                    // The clamp keeps the scan below inside the 30 entries of
                                    // cardProgress.
                                    frameCounter2 = clampRange(frameCounter2, 0, 29);
                                    for(int idx = 0; idx <= frameCounter2; idx++)
                                        if(cardProgress[idx] >= 3)
                                            completed++;

                                    // With no entry at 3 or above, both branches run and
                                    // frameCounter2 moves two steps: 5 becomes 7, while 28 stops
                                    // at 29.
                                    if(completed == 0)
                                        if(frameCounter2 < 29)
                                        {
                                            completed++;
                                            frameCounter2++;
                                        }
                                    if(completed == 1)
                                        if(frameCounter2 < 29)
                                            frameCounter2++;
                                    unlockAchievement(currentLevel2);
                                    saveProgress();
                                    if(exitCode2 != 0)
                                    {
                                        active2 = false;
                                        // The queue is emptied so the chosen dialog is the only
                                        // one pending.
                                        HG.dialogQueue.removeAllElements();
                                        if(perfect != 0)
                                            HG.startDialog(29);
                                        else
                                            HG.startDialog(32);
                                        HG.dialogActive = true;
                                    }
                                    else
                                    {
                                        if(currentLevel2 < 30)
                                        {
                                            active2 = false;
                                            HG.dialogQueue.removeAllElements();
                                            if(perfect != 0)
                                                HG.startDialog(29);
                                            else
                                                HG.startDialog(28);
                                            HG.dialogActive = true;
                                        }
                                        else
                                        {
                                            startLoader(5);
                                        }
                                    }
                                }
                                else
                                {
                                    coinCount = coinTotal;
                                    bestTime = queryValue(0);
                                }
                            }
                            else
                            {
                                focusIndex = exitCode;
                                startLoader(101);
                            }
                        }
                    }
                    else
                    if(Game.lastKeyCode == 123)
                    {
                        tickScreen();
                        if(isKeyGroupActive(10) || isKeyGroupActive(4))
                        {
                            if(HG.returnToMenu)
                            {
                                HG.dialogQueue.removeAllElements();
                                HG.dialogActive = false;
                                active2 = true;
                                startLoader(5);
                            }
                            else
                            {
                                // Starting over resets level and difficulty before loading screen
                                // 101 with exitCode 2.
                                currentLevel2 = 0;
                                levelScore = 0;
                                difficulty = 0;
                                exitCode = 2;
                                startLoader(101);
                            }
                        }
                    }
                    else
                    if(Game.lastKeyCode == 150)
                    {
                        tickScreen();
                        if(isKeyGroupActive(10) || isKeyGroupActive(4))
                        {
                            // Six presses step through fitMenuIcon(267..272, 203, 0..5). The
                            // seventh saves and moves to screen 102 with state 8.
                            stepCount++;
                            if(stepCount >= 7)
                            {
                                dirty4 = true;
                                saveProgress();
                                lastKeyCode = 102;
                                setScreenState(8);
                            }
                            else
                            {
                                fitMenuIcon(266 + stepCount, 203, stepCount - 1);
                                setScreenState(4);
                            }
                        }
                    } 
                    break;
                }
            }
        }
        updateKeyGroups();
        
    }

    public static final int ATTR_JOY   = 1024;
    public static final int ATTR_DOWN  = 512;
    public static final int ATTR_UP    = 256;
    public static final int ATTR_DIR   = 128;

    /**
     * Draws one line clipped to boxX, boxY and the item's size from itemData[attr]. 0x100 also
     * limits it to the item's rectangle, and 0x400 to the current clip, which is put back
     * afterwards; otherwise the clip stays changed.
     */
    public static final void drawStyledText(String text, int x, int y, int boxX, int boxY,
        int attr, int fgColor, int bgColor, Graphics graphics)
    {
        short flags = itemData[attr * 9 + 2];
        int   width = itemData[attr * 9 + 0];
        int   height = itemData[attr * 9 + 1];
        int saveX = 0, saveY = 0, saveW = 0, saveH = 0;
        int useRect = (flags & ATTR_UP) == ATTR_UP ? 1 : 0;
        int outline = (flags & ATTR_DIR) == ATTR_DIR ? 1 : 0;
        int shadow = (flags & ATTR_DOWN) == ATTR_DOWN ? 1 : 0;
        int restoreClip = (flags & ATTR_JOY) == ATTR_JOY ? 1 : 0;

        if(useRect != 0 || restoreClip != 0)
        {
            int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
            if(useRect != 0)
            {
                x1 = itemData[attr * 9 + 5];
                y1 = itemData[attr * 9 + 6];
                x2 = x1 + itemData[attr * 9 + 7];
                y2 = y1 + itemData[attr * 9 + 8];
            }
            else
            {
                x1 = saveX = graphics.getClipX(); y1 = saveY = graphics.getClipY();
                saveW = graphics.getClipWidth();
                saveH = graphics.getClipHeight();
                x2 = x1 + saveW;
                y2 = y1 + saveH; 
            }

            int ex = boxX + width;
            int ey = boxY + height;
            if(boxX < x1) boxX = x1;
            if(boxY < y1) boxY = y1;
            if(ex > x2)   width -= ex - x2;
            if(ey > y2)   height -= ey - y2;
        }

        // A box left with no width or height ends here without touching the clip.
        if(width <= 0 || height <= 0)
            return;

        graphics.setClip(boxX, boxY, width, height);

        int textColor = fgColor;
        int shadowColor = bgColor;
        // Flag 0x200 ignores bgColor and takes the shadow from palette entry 15.
        if(shadow != 0) shadowColor = Game.palette[15];

        if(outline != 0)
        {
            graphics.setColor(shadowColor);
            graphics.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(text, x + 1, y - 1, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(text, x, y + 1, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(text, x, y - 1, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(text, x - 1, y + 1, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(text, x - 1, y, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(text, x - 1, y - 1, Graphics.LEFT | Graphics.TOP);
            graphics.setColor(textColor);
            graphics.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
        }
        else if(shadow != 0)
        {
            graphics.setColor(shadowColor);
            graphics.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
            graphics.setColor(textColor);
            graphics.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
        }
        else
        {
            graphics.setColor(textColor);
            graphics.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
        }

        if(restoreClip != 0)
            graphics.setClip(saveX, saveY, saveW, saveH);
    }
    
    public static final void setVisible(int index, int visible)
    {
        itemData[index * 9 + 4] = (short) visible;
    }
    public static final void setBounds(int index, int x, int y, int w, int h)
    {
        itemData[index * 9 + 5] = (short) x;
        itemData[index * 9 + 6] = (short) y;
        itemData[index * 9 + 7] = (short) w;
        itemData[index * 9 + 8] = (short) h;
    }
    /* flags =
                0x001 - align left
                0x002 - align right
                0x004 - align center
                0x008 - center vertically
                0x010 - scrolling
                0x020 - wrap into several lines
                0x040 - scrolling stops at the ends
                0x080 - outline
                0x100 - clip to the item bounds
                0x200 - drop shadow
                0x400 - clip to the current clip and restore it afterwards
    */
    public static final void setItemText(String text, int id, int width, int height, int fontNum, int flags)
    {  
        itemLines[id] = null;
        itemData[id * 9 + 0] = (short) width;
        itemData[id * 9 + 1] = (short) height;
        itemData[id * 9 + 2] = (short) flags;
        itemData[id * 9 + 3] = (short) fontNum;
        
        if(text != null)
        {
            boolean multiLine = (flags & 32) == 32;
            if(multiLine)
                itemLines[id] = HG.wrapText(text, fonts[fontNum], width, null);
            else
            {
                itemLines[id] = new Vector(1);
                itemLines[id].addElement(text);
            }
            // A height of -1 takes the line count times the font height, e.g. 3 lines of 14 give
            // 42.
            if(height == -1)
            {
                int txtHeight = itemLines[id].size() * HG.getFontHeight(fontNum);
                itemData[id * 9 + 1] = (short) txtHeight;
            }
        }
        // Setting text always makes the item visible again.
        setVisible(id, 1);
    }
    public static final void setScrollParams(int id, int xSpeed, int ySpeed)
    {
        scrollData[id * 5 + 0] = (short) xSpeed;
        scrollData[id * 5 + 1] = (short) ySpeed;
        // New speeds restart from position 0.
        scrollData[id * 5 + 2] = 0;
    }
    public static final void setScrollLimits(int id, int limitFrameCount)
    {
        // Slot 3 keeps the configured count; slot 4 is the running countdown that
        // drawScrollingItem decrements.
        scrollData[id * 5 + 3] = (short) limitFrameCount;
        scrollData[id * 5 + 4] = (short) limitFrameCount;
    }
    /**
     * Draws an item only when its visible slot is 1. A non-zero x speed shifts lines left by the
     * scroll position; otherwise the position is added to y.
     */
    public static final void drawScrollingItem(int id, int x, int y, int fgColor, int bgColor, Graphics graphics)
    {
        if(itemData[id * 9 + 4] != 1)
            return;
        Vector lines = itemLines[id];
        short font = itemData[id * 9 + 3];
        short flags = itemData[id * 9 + 2];
        int   clipX = x;
        int   clipY = y;
        short w = itemData[id * 9 + 0];
        short h = itemData[id * 9 + 1];  
        Font _font = fonts[font];
        int lineHeight = HG.getFontHeight(font);
        // Flag 8 centers one line in the item: a height of 40 with a 14-pixel font moves text down
        // 13.
        if((flags & 8) == 8)
            clipY += (h - lineHeight) / 2;
        Vector fixedLines = lines;
        int  totalTextHeight = lines.size() * lineHeight;
        int firstLineWidth = HG.stringWidth((String)fixedLines.elementAt(0), _font);
        boolean anchoredLeft = (flags & ATTR_LEFT) == ATTR_LEFT;
        boolean anchoredRight = (flags & ATTR_RIGHT) == ATTR_RIGHT;
        boolean anchoredCenter = (flags & ATTR_CENTER) == ATTR_CENTER;
        boolean xScroll = (flags & 16) == 16;
        boolean yScroll = (flags & 64) == 64;
        boolean shouldRefit = false;
        int lineX = 0, xOffset = 0, wrapOffset = -1;
        
        boolean animated = scrollData[id * 5 + 0] != 0;
        
        short target = scrollData[id * 5 + 0];
        short accel = scrollData[id * 5 + 1];
        
        if(!yScroll)
        {
            if(xScroll)
            {
                // Once the first line has scrolled by its overflow plus 20, a second copy is drawn
                // firstLineWidth + 20 to the right so the text loops. A 150-wide line in a
                // 100-wide item starts the copy at a scroll of 70, 170 pixels after the first.
                int endX = firstLineWidth - w + 20;
                int scroll = scrollData[id * 5 + 2];
                if(scroll < 0)
                    scroll = -scroll;
                if(firstLineWidth > w)
                {
                    shouldRefit = true;
                    // Each overflowing direction decrements the countdown, so text both too wide
                    // and too tall counts down twice per draw. It stops at -1.
                    if(scrollData[id * 5 + 3] > 0)
                        if(scrollData[id * 5 + 4] >= 0)
                            scrollData[id * 5 + 4]--;
                    if(scroll >= endX)
                        wrapOffset = firstLineWidth + 20;
                }
                else
                    if(accel == 0)
                        scrollData[id * 5 + 2] = 0;
                
                if(totalTextHeight > h)
                {
                    shouldRefit = true;
                    if(scrollData[id * 5 + 3] > 0)
                        if(scrollData[id * 5 + 4] >= 0)
                            scrollData[id * 5 + 4]--;
                    if(totalTextHeight <= scroll)
                        scrollData[id * 5 + 2] = (short) h;

                }                
                else
                    if(target == 0)
                        scrollData[id * 5 + 2] = 0;                
                                
            }
        }
        else
        if(xScroll)
        {
            if(firstLineWidth > w)
                shouldRefit = true;
            else
                if(accel == 0)
                    scrollData[id * 5 + 2] = 0;
            if(totalTextHeight > h)
                shouldRefit = true;
            else
                if(target == 0)
                    scrollData[id * 5 + 2] = 0;
        }
        // An item 40 high with 100 pixels of text keeps the position within -60..0.
        if(yScroll && shouldRefit)
        {
            // Keep the scroll position inside the text and remember which end was hit
            short s = scrollData[id * 5 + 2];
            int hDelta = h - totalTextHeight;
            scrollState[id * 1 + 0] = 0;
            if(s < hDelta)
            {
                scrollData[id * 5 + 2] = (short) hDelta;
                scrollState[id * 1 + 0] = 1;
            }
            if(s > 0)
            {
                scrollData[id * 5 + 2] = 0;
                scrollState[id * 1 + 0] = 2;
            }
        }

        graphics.setFont(_font);
        
        for(int l = 0; l < lines.size(); l++)
        {
            int tmp = HG.stringWidth((String)lines.elementAt(l), _font);
            
            if(anchoredLeft)
                lineX = clipX + 1;
            else
            if(anchoredRight)
                lineX = clipX + (w - tmp);
            else
            if(anchoredCenter)
                if((lineX = clipX + (w - tmp >> 1)) < x)
                    lineX = x;
            int lineY = clipY;
    
            if(animated)
            {
                if((target = scrollData[id * 5 + 0]) != 0)
                {
                    lineX -= scrollData[id * 5 + 2];
                    // When the trailing copy reaches the item's left edge, the position returns to
                    // 0, where both copies look the same, so the loop shows no jump.
                    if(tmp > w)
                        if(lineX + wrapOffset <= x)
                            if(wrapOffset != -1)
                                scrollData[id * 5 + 2] = 0;
                }
            }
            else
                lineY += scrollData[id * 5 + 2];
            
            lineX += xOffset;
            lineY += 0;
            
            drawStyledText((String) lines.elementAt(l), lineX, lineY + (l * lineHeight), x, y, id, fgColor, bgColor, graphics);
            if(wrapOffset > 0)
                drawStyledText((String) lines.elementAt(l), lineX + wrapOffset, lineY + (l * lineHeight), x, y, id, fgColor, bgColor, graphics);
            
        }
        
        if(shouldRefit)
        {
            HG.stringWidth((String)lines.elementAt(0), _font);
            lines.size();
            // Only the horizontal mode advances here, and only after the countdown from
            // setScrollLimits has run out. A non-zero x speed is used alone and returns; otherwise
            // the y speed is added.
            if(!yScroll && scrollData[id * 5 + 4] <= 0)
            {
                if(target != 0)
                {
                    scrollData[id * 5 + 2] += target;
                    return;
                }
                scrollData[id * 5 + 2] += accel;
            }
        }
    }
    
    /**
     * Returns the three-part layout the other layout methods expect. Scroll position, speed and
     * content size start at 0.
     */
    public final Object[] createTextLayout(int width, int height, int flags, int arrowIcon)
    {
        Object[] body = new Object[3];
        int[] data = new int[10];
        /* 
                0 flags, 1 scroll arrow icon, 2 width, 3 height,
                4/5 scroll x/y, 6/7 scroll speed x/y, 8/9 content width/height
        */

        data[0] = flags;
        data[2] = width;
        data[3] = height;
        data[1] = arrowIcon;
        
        Vector lines = new Vector();
        Vector attrs = new Vector();
        body[0] = data;        
        body[1] = lines;    
        body[2] = attrs;    
        return body;    
    }
    
    /**
     * attr is stored by reference for every line it produces. attr[1] and attr[2] are overwritten
     * and attr[8] is added to, so passing one array to two calls changes the earlier lines and
     * shifts the icon twice.
     */
    public final void addLayoutText(Object[] layout, Object line, int[] attr)
    {
        // Locking on the layout keeps appends and drawLayout from seeing the Vectors and data
        // half-updated when called from different threads.
        synchronized(layout)
        {
            int[] data = (int[])layout[0];
            Vector lines = (Vector)layout[1];
            Vector attrs = (Vector)layout[2];
            if(line instanceof String)
            {
                int fontHeight = HG.getFontHeight(attr[3]);
                // Flag 1 stores each string as one unwrapped line. With flag 4 as well, content
                // width adds up each width and height keeps the tallest; otherwise width keeps the
                // widest and heights add up.
                if((data[0] & 1) == 1)
                {
                    lines.addElement(line);
                    attrs.addElement(attr);
                    
                    int w = HG.stringWidth((String)line, fonts[attr[3]]);
                    attr[1] = w;
                    attr[2] = fontHeight;
                        
                    if((data[0] & 5) == 5)  // Expand horizontally => add width
                    {
                        data[8] += w;
                        data[9] = Math.max(data[9], fontHeight);
                    }    
                    else // Expand vertically
                    {
                        data[8] = Math.max(data[8], w);
                        data[9] += fontHeight;
                    }
                }
                else
                {
                    // Wrapped text keeps clear of the scroll-arrow icon; entry 4 of an iconTable
                    // row is used as a width and entry 5 as a height.
                    short imojiWidth = HG.iconTable[(data[1] * 10) + 4];
                    int[]  iconIndex    = null;
                    if(attr.length == 10)
                        if(attr[7] != -1)
                        {
                            // One narrowed width per line the icon spans: an icon 20 high with a
                            // 12-pixel font gives 20 / 12 + 1 = 2 lines, each narrowed by the
                            // arrow width, the icon width and 5.
                            iconIndex    = new int[(HG.iconTable[(attr[7] * 10) + 5] / HG.getFontHeight(attr[3])) + 1];
                            for(int l = 0; l < iconIndex.length; l++)
                                iconIndex[l] = data[2] - imojiWidth - HG.iconTable[(attr[7] * 10) + 4] - 5;
                        }
                    Vector fixedLines = HG.wrapText((String)line, fonts[attr[3]], data[2] - imojiWidth, iconIndex); 
                                          
                    if(attr.length == 10)
                        if(attr[7] != -1) // align imoji to vertical middle position
                        {
                            if(fixedLines.size() > 1)
                            {
                                int numLines = (HG.iconTable[(attr[7] * 10) + 5] / HG.getFontHeight(attr[3])) + 1;
                                // Two lines of 12 around an icon of 20 give an offset of (24 - 20)
                                // >> 1 = 2.
                                attr[8] += (((numLines * HG.getFontHeight(attr[3])) - HG.iconTable[(attr[7] * 10) + 5]) >> 1);
                            }
                            else
                                attr[8] += ((HG.getFontHeight(attr[3]) - HG.iconTable[(attr[7] * 10) + 5]) >> 1);
                        }    
                    attr[1] = data[2];
                    attr[2] = fontHeight;     
                    for(int l = 0; l < fixedLines.size(); l++)
                    {
                        lines.addElement(fixedLines.elementAt(l));
                        attrs.addElement(attr);
                        data[9] += fontHeight;
                    }
                    
                    data[8] = Math.max(data[8], attr[1]);                  
                }
            }
        }
    }    
    public final void drawLayout(Graphics g, Object[] layout, int x, int y, int anchor)
    {
        synchronized(layout)
        {
            int[] data;
            // Returning on an empty content width or height also keeps the modulo below from
            // dividing by zero.
            if((data = (int[])layout[0])[8] == 0 || data[9] == 0)
                return;
            Vector lines = (Vector)layout[1];
            Vector attrs = (Vector)layout[2];
            if(anchor != 0)
            {
                // Anchor bits follow Graphics: 1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM. They move
                // x, y to the top-left corner of the data[2] by data[3] view.
                if((anchor & 1) == 1)
                    x -= data[2] / 2;
                else  
                if((anchor & 8) == 8)
                    x -= data[2];
                if((anchor & 2) == 2)
                    y -= data[3] / 2;
                else
                if((anchor & 32) == 32)
                    y -= data[3];
            }
            // This is what defines scrolling
            data[4] += data[6];
            data[5] += data[7];
            // Flag 2: scrolling wraps around
            if((data[0] & 2) == 2)
            {
                data[4] %= data[8];
                data[5] %= data[9];
                if(data[4] < 0)
                    data[4] += data[8];
                if(data[5] < 0)
                    data[5] += data[9];
            }
            else 
            {
                data[4] = clampRange(data[4], 0, data[8] - data[2]);
                data[5] = clampRange(data[5], 0, data[9] - data[3]);
            }
            // Intersect the clip area
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipH = g.getClipHeight();
            int clipW = g.getClipWidth();
            int _x = Math.max(clipX, x);
            int _y = Math.max(clipY, y);
            // (clipX - x) + clipW is the distance from the layout's left edge to the clip's right
            // edge. With clipX 0, clipW 240 and x 200, a 100-wide layout is cut to 40.
            int _w = Math.min((clipX - x) + clipW, data[2]);
            int _h = Math.min((clipY - y) + clipH, data[3]);
            // Ignore invalid clip areas
            if(_w <= 0 || _h <= 0)
                return;
            g.setClip(_x, _y, _w, _h);
            
            int top = data[5];
            int m = top + data[3];
            // h is a line's top relative to _y, starting above the view by the scroll offset plus
            // 2 pixels. Lines whose bottom is still above 0 only advance h.
            int h = -top - 2; 
            int imojiWidth = HG.iconTable[(data[1] * 10) + 4];
            int lineOffset = HG.iconTable[(data[1] * 10) + 5];
            for(int l = 0; l < lines.size(); l++)
            {
                Object line = lines.elementAt(l);
                int[] attr = (int[])attrs.elementAt(l);
                int k = 0;
                if(attr.length == 10)
                    if(attr[7] != -1)
                        k = (HG.iconTable[(attr[7] * 10) + 5] / HG.getFontHeight(attr[3])) + 1;
                if(h + attr[2] < 0)
                    h += attr[2];
                else
                {
                    int _y1 = h + _y;
                    if(line instanceof String)
                    {
                        int _x1;
                        int j1;
                        // Only bits 1, 4 and 8 are read. 1 centers, 8 right-aligns, and anything
                        // else, including 5, is left-aligned. The anchors 17, 24 and 20 are
                        // Graphics.HCENTER, RIGHT and LEFT, each combined with TOP.
                        switch(attr[0] & 0xd)
                        {
                        case 1:
                            // This holds exactly when neither scroll arrow is drawn at the end.
                            // Centered and right-aligned text then use the full width, and
                            // otherwise leave room for the arrow icon.
                            if(data[5] <= 0 && data[3] >= data[9] - data[5])
                                _x1 = _x + _w / 2;
                            else
                                _x1 = _x + (_w - imojiWidth) / 2;
                            j1 = 17;
                            break;

                        case 8:
                            if(data[5] <= 0 && data[3] >= data[9] - data[5])
                                _x1 = _x + _w;
                            else
                                _x1 = _x + _w - imojiWidth;
                            j1 = 24;
                            break;

                        default:
                            _x1 = _x;
                            j1 = 20;
                            break;
                        }
                        // The first k lines sit beside the icon. It is drawn once with the first
                        // line, and those lines start its width plus 5 pixels further right,
                        // matching the narrower widths given to wrapText in addLayoutText.
                        if(l < k)
                        {
                            if(l == 0)
                                HG.drawIcon(g, _x1, _y1 + attr[8], attr[7], attr[9]);
                            _x1 += HG.iconTable[(attr[7] * 10) + 4] + 5;
                        }
                        HG.drawText(g, _x1, _y1, (String)line, attr[3], j1, attr[4], attr[5], attr[6]);
                    }
                    // Stop once a line's bottom passes the end of the view.
                    if((h += attr[2]) > m)
                        break;
                }
            }

            if(data[5] > 0) // There is something out of view above
                HG.drawIcon(g, (_x + _w) - imojiWidth, _y + lineOffset, data[1], 16392);
            if(data[3] < data[9] - data[5]) // There is something out of view below
                HG.drawIcon(g, (_x + _w) - imojiWidth, _y + _h, data[1], 16391);
            // Restore the clip
            g.setClip(clipX, clipY, clipW, clipH);              
        }
    }    
    /**
     * Speeds are in pixels per drawLayout call; the position itself is unchanged here.
     */
    public final void setLayoutScroll(Object[] layout, int x, int y)
    {
        synchronized(layout)
        {
            int[] data;
            (data = (int[])layout[0])[6] = x;
            data[7] = y;
        }
    }
    /**
     * Limits i to -c..c; expects c >= 0.
     */
    public static final int clamp(int i, int c)
    {
        if(i < -c)
            return -c;
        if(i > c)
            return c;
        else
            return i;
    }

    
}

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {

    public static HG gameHost;
    public static Game instance = null;
    public static boolean active = true;
    public static boolean paused = false;
    public static boolean loaded = false;
    public static boolean active2 = true;

    public static long frameTime;
    public static long startTime;
    
    public static int menuIndex = 0;
    public static Thread gameThread = null;
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    public static int[] palette;
    public static Font[] fonts;
    /**
     * Starts at Integer.MIN_VALUE so the first image loads without waiting.
     */
    public static int lastLoadTime = (Integer.MIN_VALUE);
    public static Image backgroundImage = null;
    public static int imageIndex = 0;
    public static int imageCounter = 0;
    public static LoadProgress loaderThread;
    public static int lastKeyCode = -1;
    public int cursorState = 0;
    // First entry is 15 when the group also counts while its keys are held; the rest are key slots
    public static final byte[][] keyGroups = {
        { 15, 0, 7 },
        { 15, 3, 13 },
        { 15, 1, 9 },
        { 15, 2, 11 },
        { 0, 4, 10 },
        { 0, 1, 9 },
        { 0, 2, 11 },
        { 0, 8 },
        { 0, 6 },
        { 0, 15, 16 },
        { 0, 18 },
        { 0, 17 },
        { 15, 0, 7 },
        { 15, 3, 13 },
        { 0, 1, 9 },
        { 0, 2, 11 },
        { 0, 4, 10 },
        { 0, 18 },
        { 0, 17 },
        { 0, 5 },
        { 0, 12 }
    };
    public static int keyGroupCount = keyGroups.length;
    /**
     * One state per keyGroups row (21 rows): 1 just pressed, 2 held, 0 idle.
     */
    public static byte[] groupStates = new byte[keyGroupCount];

    // Key slot states: 2 just pressed, 3 held, 1 released
    public static byte[] buffer = new byte[20];
    /**
     * Pending releases from the key callbacks. 1 is a release to apply at the next updateKeyGroups
     * and 0 means none; 4 is treated like 1.
     */
    public static byte[] dataBuffer = new byte[20];
    public static short[] itemData = new short[90];
    public static short[] scrollData = new short[50];
    public static short[] scrollState = new short[10];

    public static Vector[] itemLines = new Vector[10];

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
    private int exitTimer;

    private int fadeStep;
    private int mapIndex;

    private boolean inited = false;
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

    public static short backdropTile = -1;
    public static short dirty = -1;
    
    public static short objectTile = -1;
    
    public static short targetY = -1;
    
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

    public static Vector effects = new Vector(10);
    
    public static Vector eventQueue = new Vector(10);
    
    public static int[][] itemPairs = {
       {3,18}, {7,19}, {8,13},{10,17}
    }; 
    
    public static int[][] swapPairs = {
       {4,1}, {7,5}
    }; 
    
    public static int[][] actorMapTable = {
        {0,54}, {1,55}, {2,56}, {3,57}, {4,58},
        {5,59}, {6,60}, {7,61}, {8,62}, {9,63},
        {10,64},{11,65},{12,66},{13,67},{26,68},
        {27,69},{30,70},{32,71},{34,72},{36,73}
    };
    
    public static int[][] altKeyMap = {
        {1,28}, {3,29}, {7,33}, {8,34}, {16,38},
        {18,42},{19,43},{20,44},{22,45}, {23,46},
        {26,47},{27,48},{28,49},{32,50}, {33,51},
        {34,52},{35,53}
    };
    
    public static int[][] shortcutMap = {
        {0,22}, {1,23}, {2,24}, {5,25}, {6,26}, 
        {7,27}
    };

    public static int[][] animTable = null;

    public static int[][] penaltyTable = null;
    public static int animOffset = 0;

    public static int barTop = 0;

    public static int currentWorld = 0;
    
    public static int barY = 0;

    public static int[] stageValues;
    public static int currentStage;
    public static DataInputStream dataStream;

    /**
     * lastKeyCode is -1 while the new screen is set up and takes the new state only afterwards.
     * cursorState records the animTicks value at entry.
     */
    public final void setState(int state) {
        lastKeyCode = -1;

        cursorState = animTicks;

        
        setScreenState(state);

    
        lastKeyCode = state;
    }

    public int lastLimit = 0;
    public int coinGoal = 0;

    

    

    /**
     * Each call creates and starts a new LoadProgress thread, and loaderThread refers only to the
     * latest one.
     */
    public final void startLoader(int mode) {
        loaderThread = new LoadProgress(this, mode);
        loaderThread.start();
    }

    public final void setScreenState(int screen1) {

    	switch (screen1) {
        case -2:
            dialog = null;
            return;
        
        case 2:
            HG.openMenu(11);
            HG.menuOpen = true;
            break;

        case 3:
            clearKeyGroups();
            resetKeyStates();
            backgroundImage = null;
            // With Integer.MIN_VALUE here, the 3000-tick check in update passes on the first tick,
            // because any animTicks at or above MIN_VALUE + 3000 qualifies. The first image
            // therefore loads at once.
            lastLoadTime = (Integer.MIN_VALUE);
            HG.menuOpen = false;
            
            return;
            
        case 5:
            // Pushes 0, then menuValue(0), then menuCursor onto HG.menuStack before opening menu
            // 1. resumePending is then cleared so this happens only once.
            if (HG.resumePending) {
                HG.menuStack.push(new Integer(0));
                HG.menuStack.push(new Integer(HG.menuValue(0)));
                HG.menuStack.push(new Integer(HG.menuCursor));
                HG.openMenu(1);
                HG.menuOpen = true;
                HG.resumePending = false;

                return;
            } else {
                HG.openMenu(0);
                HG.menuOpen = true;
                // States 101 and 102 set needsInit, so the first return to menu 0 after play
                // restarts the music. Sound mode 1 plays 0, mode 2 plays 9, and other modes play
                // nothing. needsInit is cleared only here.
                if (needsInit) {
                    HG.stopSound();
                    HG.resetSound();

                    if (HG.isSoundMode(1)) {
                        HG.playSound(0);
                    } else if (HG.isSoundMode(2)) {
                        HG.playSound(9);
                    }

                    needsInit = false;
                    return;
                }
                break;
            }
        
        case 101:
            HG.stopSound();
            resetStage();
            needsInit = true;
            focusIndex = -1;

            if (HG.isSoundMode(1)) {
                // The sound depends on bonusFlag: 0 picks via randomInt(1, 2, false), 1 plays 4
                // and 2 plays 3, while other values play nothing. This applies only in sound mode
                // 1; every other mode plays 8.
                switch (bonusFlag) {
                    case 0:
                        HG.playSound(HG.randomInt(1, 2, false));
                        break;
                    case 1:
                        HG.playSound(4);
                        break;
                    case 2:
                        HG.playSound(3);
                }
            } else {
                HG.playSound(8);
            }

            return;
        
        case 102:
            HG.stopSound();
            startLevelTransition();
            focusIndex = -1;
            needsInit = true;
            return;
        
        case 103:
            // Level 31 only sets exitDelay here and leaves gameState and the sound unchanged.
            // Update compares exitTimer with this value.
            if (currentLevel2 == 31) {
                exitDelay = 1000;
                return;
            } else {
                gameState = 3;

                if (confirming) {
                	HG.stopSound();
                	HG.playSound(9);
                    showPage(64, palette[10], 3);

                    // The script runs only when dataChunks has at least two entries. Otherwise the
                    // page shown above is all that appears.
                    if (dataChunks != null && dataChunks.length > 1) {
                        initState(rankValues, 1);
                        runScript(rankValues);
                        return;
                    }
                    break;
                } else {
                	HG.stopSound();
                    HG.playSound(10);
                    showPage(61, palette[11], 3);
                    return;
                }
            }
            
        case 104:
            // menuState starts at screenHeight here. Update for state 104 acts only once it
            // reaches 0.
            menuState = screenHeight;
            delayTicks = 7;
            return;
        
        case 110:
            menuState = 0;
            restartCount = 0;
            delayTicks = 7;
            bottomLabels = null;

            if (confirming) {
                leftButtonIcon = 16388;
                nextScreen = -1;
                
                // Replaces coinTotal with maxSteps minus coinTotal. Update passes this same value
                // to tryEnterLevel on the non-confirming path. Example: maxSteps 40 and coinTotal
                // 25 give 15. Entering this state again without resetting coinTotal flips it back
                // to 25.
                coinTotal = maxSteps - coinTotal;
                
                int rightX = screenWidth - 10;

                HG.setFontStyle(1);
                // buttonCount starts at 2 and loses one for each goal not beaten (coinTotal not
                // above coinGoal, queryValue(0) not above lastLimit). It ends as 0, 1 or 2 and
                // picks text 293, 294 or 295.
                int buttonCount = 2;

                if (coinTotal <= coinGoal) {
                    buttonCount--;
                }

                if (queryValue(0) <= lastLimit) {
                    buttonCount--;
                }
                
                HG.setTextWrap(true);
                setItemText(HG.getText(65), 2, rightX, -1, 1, 1188);
                setItemText(HG.getText(169), 0, rightX, -1, 3, 1057);
                setItemText(HG.getText(170), 1, rightX, -1, 3, 1057);

                // cardProgress has 30 entries, so currentLevel2 must be 0 to 29 on this path. When
                // the stored progress is at most buttonCount, text 292 is shown instead.
                if (cardProgress[currentLevel2] <= buttonCount) {
                    setItemText(HG.getText(292), 3, rightX, -1, 1, 1188);
                } else {
                    setItemText(HG.getText(293 + buttonCount), 3, rightX, -1, 1, 1188);
                }

                setItemText(HG.getText(261), 5, rightX, -1, 3, 1057);

                // A startMillis of 0 selects text 283. Otherwise text 282 appears only when
                // unlockAchievement(-1) returns true, and item 6 is left unset.
                if (startMillis == 0L) {
                    setItemText(HG.getText(283), 6, rightX, -1, 1, 1188);
                } else if (unlockAchievement(-1)) {
                    setItemText(HG.getText(282), 6, rightX, -1, 1, 1188);
                }

                setItemText(HG.getText(5), 7, rightX, -1, 1, 1188);
                tryEnterLevel(currentLevel2, queryValue(0), coinTotal, buttonCount, true, true);

                coinCount = 0;
                bestTime = 0;
            } else {
                showPage(62, palette[11], 1);
                fitMenuTop(63);
                mapIndex = 0;
                leftButtonIcon = 16388;
                nextScreen = 16384;
            }

            return;
        
        case 120:
            needsRedraw = true;
            fitMenuTop(106);
            setDelay(4);
            
            if (confirming) {
                showPage(64, palette[10], 3);
                HG.playSound(9);
            } else {
                showPage(61, palette[11], 3);
                HG.playSound(10);
            }

            mapIndex = 0;
            leftButtonIcon = 16388;
            nextScreen = 16389;
            
            return;
        
        case 121:
            needsRedraw = true;
            fitMenuTop(107);
            setDelay(4);
            mapIndex = 0;
            leftButtonIcon = 16388;
            nextScreen = 16389;
            return;
        
        case 122:
            needsRedraw = true;
            fitMenuTop(108);
            setDelay(4);
            mapIndex = 0;
            leftButtonIcon = 16388;
            nextScreen = 16389;
            return;
        
        case 123:
            showPage(65, palette[10], 3);
            fitMenuTop(109);
            setDelay(4);
            mapIndex = 0;
            leftButtonIcon = 16388;
            nextScreen = 16389;
            return;
        
        case 150:
            needsRedraw = true;
            fitMenuIcon(266 + stepCount, -1, 0);
            setDelay(4);
            leftButtonIcon = 16388;
            return;
        
        default:
            break;
        }
    }

    

    public final void update() {
        // animTicks counts 50 per update. States 102 and 150 take that step back on ticks that do
        // not advance, which freezes the clock.
        animTicks += 50;
        frameCounter++;
        
        
        switch (lastKeyCode) {
        case 1:
            // The image sequence restarts from "/s00.png" the next time state 3 runs.
            imageCounter = 0;
            setState(2);
            return;
            
        case 3:
            // Loads the next image every 3000 animTicks, which is every 60 updates at 50 per
            // update. The name is "/s" plus imageCounter as two digits: 7 gives "/s07.png" and 12
            // gives "/s12.png". imageCounter advances only on success. Any exception, such as a
            // missing file, hands over to loader mode 1.
            if (animTicks >= lastLoadTime + 3000) {
                lastLoadTime = animTicks;

                try {
                    backgroundImage = Image.createImage(
                            String.valueOf(String.valueOf(
                            new StringBuffer().append("/s").append(imageCounter / 10).append(imageCounter % 10).append(".").append("png")
                            )));
                    imageIndex = palette[45];
                    imageCounter++;
                    return;
                } catch (Exception ex) {
                    startLoader(1);
                    return;
                }
            }
            break;
            
        case 4:
            HG.midlet.destroyApp(false);
            break;
            
        case 101:
                restoreState();

                // New cells spawn only while no MovingRow is initialized, and even then at most on
                // every tenth update.
                if (!MovingRow.anyInitialized() && (frameCounter % 10) == 0) {
                    spawnCells();
                }

                PathNode.resetPenalties();
                MovingRow.update();
                updateTimer();
                updateScroll();

                if (!isRunning()) {
                    advanceTimer();
                }

                updateEffects();
                updateMarkers();
                freeAnimations();
                updateTransition();
                updateObjects();
                updateShake();
                Npc.updateFalling();
                levelLoading = false;
                return;
            
            
        case 102: 
        case 150: {
                // Switching to 150 resets lastKeyCode and cursorState through setState, but this
                // pass still finishes the shared 102/150 body below.
                if (lastKeyCode == 102 && !dirty4) {
                    setState(150);
                }

                int advance = 0;

                // The game advances on a loading tick, in menuState2 5 or 3, or in 4 once
                // phaseTicks reaches 10. In state 4 that gives one advancing tick in eleven: ten
                // ticks count phaseTicks from 0 up to 10, and the eleventh advances and resets it.
                // Scroll and transition run on every tick regardless.
                if (levelLoading
                        || ((menuState2 == 5) || (menuState2 == 3) || ((menuState2 == 4) && (phaseTicks == 10)))) {
                    advance = 1;
                    phaseTicks = 0;
                } else if (menuState2 == 4) {
                    phaseTicks++;
                }

                if (advance != 0) {
                    PathNode.resetPenalties();
                    MovingRow.update();
                } else {
                    animTicks -= 50;
                    frameCounter--;
                }

                updateScroll();

                if (advance != 0) {
                    advanceTimer();
                    updateEffects();
                    freeAnimations();
                }

                updateTransition();

                if (advance != 0) {
                    updateObjects();
                    updateShake();
                    Npc.updateFalling();
                }

                // The stage loads after this tick's updates, and levelLoading is then cleared so
                // the load happens only once.
                if (levelLoading) {
                    HG.loadStage(currentStage);
                    MovingRow.active = true;
                }

                levelLoading = false;

                // State 3 advances exactly one tick, then drops to 2.
                if (menuState2 == 3) {
                    menuState2 = 2;
                    return;
                }
            }
            break;
            
        case 103:
            if (exitTimer == exitDelay) {
                // When level 30 is not cleared, it leaves through the loader: settings are saved
                // with exitCode, menus are closed and loader mode 5 starts. Level 31 goes to state
                // 120, and all other levels go to 104 after a delay of 7.
                if ((currentLevel2 != 30) || isLevelClear()) {
                    if (currentLevel2 == 31) {
                        setState(120);

                    } else {
                        setDelay(7);
                        setState(104);

                    }
                } else {
                    HG.saveSettings(exitCode);
                    HG.menuStack.removeAllElements();
                    HG.menuOpen = false;
                    active2 = true;
                    (currentGame()).startLoader(5);

                }
            }

            restoreState();
            updateTimer();
            updateScroll();
            updateEffects();
            updateTransition();
            updateObjects();
            updateShake();
            Npc.updateFalling();
            levelLoading = false;
            return;

        case 104:
                updateTransition();
                updateShake();

                if (menuState == 0) {
                    // difficulty starts at -1, so this branch is taken unless difficulty has been
                    // set to 0.
                    if (lastKeyCode == 102 || difficulty != 0) {
                        active2 = false;
                        HG.menuStack.removeAllElements();
                        
                            HG.openMenu(28);

                        
                        HG.menuOpen = true;
                        return;
                        
                    } else if (currentLevel2 == 30) {
                        HG.saveSettings(exitCode);
                        // lastKeyCode is set directly rather than through setState, so no screen
                        // setup runs before showScreen(7).
                        lastKeyCode = -1;
                        HG.showScreen(7);

                    } else if (confirming) {
                        setState(110);

                    } else {
                        active2 = false;
                        lastKeyCode = -1;
                        HG.menuStack.removeAllElements();

                        // maxSteps - coinTotal matches what state 110 would store in coinTotal.
                        // Here coinTotal itself is left unchanged.
                        if (tryEnterLevel(currentLevel2, queryValue(0), maxSteps - coinTotal, 4, false, true)) {
                                HG.openMenu(32);

                        } else {
                            HG.openMenu(28);

                        }

                        HG.menuOpen = true;
                    }
                }

		        
                return;
            
        case 110:
                updateTransition();
                return;
            
        case 120: 
        case 121: 
        case 122: 
        case 123:
                updateEffects();
                updateObjects();
                updateShake();
                updateTimer();
                return;
            
        default:
            break;
            
        }
    }

    /**
     * Maps a key code to one of the 20 slots in buffer and marks that slot just pressed. Codes 48
     * to 57 are the digit keys '0' to '9', 42 is '*' and 35 is '#', as in Canvas. Codes not listed
     * are ignored. The slot numbers must match keyReleased and the slot lists in keyGroups.
     */
    public final void keyPressed(int keyCode) {
        // Marks every slot as released before recording this press, so after the next
        // updateKeyGroups only the newly pressed key stays down, and pressing a second key drops
        // the first. The press below must come after this reset, or its own release mark would
        // survive.
        resetKeyStates();


        int slot = -1;
        switch (keyCode) {
            case -7:
                slot = 17;
                break;
            case -6:
                slot = 18;
                break;
            case -5:
                slot = 4;
                break;
            case -4:
                slot = 2;
                break;
            case -3:
                slot = 1;
                break;
            case -2:
                slot = 3;
                break;
            case -1:
                slot = 0;
                break;
            case 35:
                slot = 15;
                break;
            case 42:
                slot = 16;
                break;
            case 48:
                slot = 5;
                break;
            case 49:
                slot = 6;
                break;
            case 50:
                slot = 7;
                break;
            case 51:
                slot = 8;
                break;
            case 52:
                slot = 9;
                break;
            case 53:
                slot = 10;
                break;
            case 54:
                slot = 11;
                break;
            case 55:
                slot = 12;
                break;
            case 56:
                slot = 13;
                break;
            case 57:
                slot = 14;
        }

        if (slot >= 0) {
            buffer[slot] = 2;
            dataBuffer[slot] = 0;
        }
    }

    /**
     * Repeats are ignored, because a held key already reads as 3 in buffer until its release is
     * applied.
     */
    public final void keyRepeated(int keyCode) {
    }

    /**
     * Marks the matching slot's release for the next updateKeyGroups. The mapping must match
     * keyPressed, and codes not listed are ignored.
     */
    public final void keyReleased(int keyCode) {
        switch (keyCode) {
            case -7:
                dataBuffer[17] = 1;
                return;
            case -6:
                dataBuffer[18] = 1;
                break;
            case -5:
                dataBuffer[4] = 1;
                return;
            case -4:
                dataBuffer[2] = 1;
                return;
            case -3:
                dataBuffer[1] = 1;
                return;
            case -2:
                dataBuffer[3] = 1;
                return;
            case -1:
                dataBuffer[0] = 1;
                return;
            case 35:
                dataBuffer[15] = 1;
                return;
            case 42:
                dataBuffer[16] = 1;
                return;
            case 48:
                dataBuffer[5] = 1;
                return;
            case 49:
                dataBuffer[6] = 1;
                return;
            case 50:
                dataBuffer[7] = 1;
                return;
            case 51:
                dataBuffer[8] = 1;
                return;
            case 52:
                dataBuffer[9] = 1;
                return;
            case 53:
                dataBuffer[10] = 1;
                return;
            case 54:
                dataBuffer[11] = 1;
                return;
            case 55:
                dataBuffer[12] = 1;
                return;
            case 56:
                dataBuffer[13] = 1;
                return;
            case 57:
                dataBuffer[14] = 1;
                return;
            default:
                break;
        }
    }

    /**
     * Called on every press and on entering state 3. After the next updateKeyGroups, no slot stays
     * held except one pressed since this call.
     */
    public static final void resetKeyStates() {
        for (int i = 0; i < 20; i++) {
            dataBuffer[i] = 1;
        }
    }

    /**
     * Runs once per tick. A group's state is 1 if any of its slots was just pressed, 2 if any is
     * held, and 0 otherwise. Groups are evaluated before the slot transitions below, so a press
     * and a release that both arrive between two ticks still yield state 1 once.
     */
    public static final void updateKeyGroups() {
        for (int group = 0; group < keyGroupCount; group++) {
            byte[] keys = keyGroups[group];
            int count = keys.length;
            int held = 0;
            int pressed = 0;

            for (int k = 1; k < count; k++) {
                byte key = keys[k];

                if (buffer[key] == 2) {
                    pressed = 1;
                } else if (buffer[key] == 3) {
                    held = 1;
                }
            }

            if (pressed != 0) {
                groupStates[group] = 1;
            } else if (held != 0) {
                groupStates[group] = 2;
            } else {
                groupStates[group] = 0;
            }
        }

        // A just-pressed slot becomes held after one tick. A pending release (1 or 4 in
        // dataBuffer) then overrides that, setting the slot to released and consuming the mark.
        for (int i = 0; i < 20; i++) {
            if (buffer[i] == 2) {
                buffer[i] = 3;
            }

            if ((dataBuffer[i] == 1) || (dataBuffer[i] == 4)) {
                buffer[i] = 1;
                dataBuffer[i] = 0;
            }
        }
    }

    /**
     * A negative group always gives false, and a group at or past keyGroupCount throws. A
     * just-pressed group is active for one tick only, unless its first entry is 15, in which case
     * it also stays active while held. Example: group 0 {15, 0, 7} stays active while slot 0 or
     * slot 7 is down, but group 4 {0, 4, 10} fires once per press.
     */
    public static final boolean isKeyGroupActive(int group) {
        boolean result = false;

        if ((group >= 0) && !(result = groupStates[group] == 1)) {
            byte[] keys = keyGroups[group];
            if (groupStates[group] == 2) {
                result = keys[0] == 15;
            }
        }

        return result;
    }

    /**
     * Clears only the group results. buffer keeps every slot, so the next updateKeyGroups
     * recomputes the groups from it.
     */
    public static final void clearKeyGroups() {
        int i;
        for (i = groupStates.length - 1; i >= 0; i--) {
            groupStates[i] = 0;
        }
    }

    public int menuState2 = 0;

    public static boolean confirming;
    public static boolean pausedByCall = false;

    public int phaseTicks = 0;
    public static int healthPoints;
    public int stepCount = 0;
    public boolean dirty4 = false;
    /**
     * Parallel arrays for up to 64 animations, indexed together.
     */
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
    public int cursorItem = -1;
    public int iconOffset = 0;
    public short focusIndex2 = 0;
    public int moveTicks = 0;
    public short hoverIndex = 0;
    public int barValue = 0;
    public int barMax = 0;
    public int moveCounter = 0;
    public int lifeLost = 0;
    public boolean clearPending = false;
    public boolean gameOver = false;
    public short animFrame = 0;
    public short cardIcon = 0;
    public boolean drawEnabled = true;
    public boolean drawBackground = true;
    public boolean drawForeground = true;
    public boolean drawHud = true;
    public boolean needsRedraw = true;
    public boolean highlighted = false;
    public Object[] bottomLabels;
    public int[] spriteXs;
    public int[] okStyle;
    public int[] cancelStyle;
    public int[] helpStyle;
    public int[] menuStyle;
    public int bottomBarHeight;
    public int frameIndex = 0;
    public short leftButtonIcon = -1;
    public short nextScreen = -1;
    public boolean confirmPending = false;
    public int menuState = screenHeight;
    public int restartCount = 0;
    public String saveName = null;
    public int retryCount = 0;
    public int lastChangeTick = 0;
    public int bonusTicks = 0;
    public int pendingAction = 0;
    public static Vector taskQueue = new Vector(5);
    public byte[][] dataChunks = (byte[][]) null;
    public int[] rankValues = new int[20];
    public int menuScroll = 0;
    public int[][] menuGroups = {
        new int[0],
        {
            33, 43
        },
        {
            50
        },
        {
            39, 41
        },
        {
            37, 35, 36, 34
        },
        {
            40, 42, 44, 46
        },
        {
            38
        },
        {
            51
        },
        {
            48, 49
        }
    };
    public int focusIndex = -1;
    public int hoverIndex2 = -1;
    public static int exitCode = 2;
    public boolean dirty3 = false;
    public boolean sfxEnabled = false;
    /**
     * Parallel arrays for up to 50 effects. One index selects an effect's sprite, position, type,
     * velocity and life across all of them.
     */
    public static short[][] effectSprites = new short[50][];
    public static short[] effectX = new short[50];
    public static short[] effectY = new short[50];
    public static byte[] effectType = new byte[50];
    public static byte[] effectDx = new byte[50];
    public static byte[] effectDy = new byte[50];
    public static short[] effectLife = new short[50];
    public static int effectIndex = 0;
    public static int maxEffectLayer;
    public static int shakeX;
    public static int bottomInset;
    /**
     * Parallel arrays for 8 channels, indexed together.
     */
    public static byte[] channelVolumes = new byte[8];
    public static short[][] channelData = new short[8][];
    public static short[] channelRates = new short[8];
    public static byte[] channelFlags = new byte[8];
    public static int channelUsed = 0;
    public short[] particleType = new short[5];
    public short[] particleX = new short[5];
    public short[] buttonStates = new short[5];
    public short areaWidth;
    public short areaHeight;
    public short[] buttonXs = new short[3];
    public short[] buttonYs = new short[3];
    public int elapsed = 0;
    public int animTick = 0;
    public int creditsOffset = 0;
    public int cameraX = 0;
    public int cameraY = 0;
    public int coinCount = 0;
    public int bestTime = 0;
    public int currentLevel2 = 0;
    public int levelScore = 0;
    public int coinTotal = 0;
    public int maxSteps = 0;
    public byte[] cardProgress = new byte[30];
    public byte[] slotBytes = new byte[5];
    public int keyCount = 0;
    public int gemCount = 0;

    public static int ammo;
    public static int keyRepeatTicks;

    public static int combo;
    public static int frameCounter2;
    public int lives = 0;
    public int extraLives = 0;
    public static int stageCounter;

    public static long startMillis;
    public static long achievementMask;
    public static int animTicks;
    public static int frameCounter;



   public boolean needsInit = true;
   public boolean levelLoading = false;
   public static int difficulty = (-1);

    public short idleTicks = 0;

}

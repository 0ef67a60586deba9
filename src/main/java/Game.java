import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {


    public static HG gameHost;
    public static Game instance = null;
    public static boolean active = true;
    public static boolean paused = false;
    public static boolean gameMenuOpen = false;
    public static boolean active2 = true;

    public static long frameTime;
    public static long frameElapsed;
    
    public static int framesRun = 0;
    public static Thread gameThread = null;
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    public static int[] palette;
    public static Font[] fonts;
    /**
     * Starts at Integer.MIN_VALUE so the first image loads without waiting.
     */
    public static int lastLoadTime = Integer.MIN_VALUE;
    public static Image backgroundImage = null;
    public static int splashColor = 0;
    public static int splashIndex = 0;
    public static LoadProgress loaderThread;
    public static int screenState = -1;
    public int stateStartTick = 0;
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
    public static byte[] keySlots = new byte[20];
    /**
     * Pending releases from the key callbacks. 1 is a release to apply at the next updateKeyGroups
     * and 0 means none; 4 is treated like 1.
     */
    public static byte[] keyReleases = new byte[20];
    /**
     * Nine shorts per item, up to 10 items: width, height, flags, font, visible, then rectangle x,
     * y, w, h.
     */
    public static short[] itemData = new short[90];
    /**
     * Five shorts per item: x speed, y speed, scroll position, countdown length, countdown
     * remaining.
     */
    public static short[] scrollData = new short[50];
    /**
     * One entry per item: 1 after the vertical position was held at the bottom end, 2 at the top,
     * 0 otherwise.
     */
    public static short[] scrollState = new short[10];

    public static Vector[] itemLines = new Vector[10];

    public static int scrollMode;

    public static int scrollX;

    public static int scrollY;

    public static int minScrollX;

    public static int maxScrollX;

    public static int minScrollY;

    public static int maxScrollY;

    public static int targetScrollX;

    public static int targetScrollY;

    public static int sweepSpeed;

    private Vector messageLines;

    private int messageDelay;
    private int messageTimer;

    private int messageColor;
    private int messageOffsetY;

    private boolean paintToggle = false;
    private boolean blinkOn = false;

    public static byte[][] backdrop;
    public static byte[][] wallLayer;
    public static byte[][] objectLayer;
    public static byte[][] terrainLayer;

    public static Npc[][] roadCells;

    public short wind;
    public static short[] actorTypes;
    public static int[] actorX;
    public static int[] actorOffsetY;
    public static byte[] actorSpeed;

    public static short backdropTile = -1;
    public static short wallTile = -1;
    
    public static short objectTile = -1;
    
    public static short terrainTile = -1;
    
    public static int backdropCols;
    public static int wallCols;
    public static int objectCols;
    
    public static int terrainCols;
    public static int backdropRows;
    public static int wallRows;
    public static int objectRows;
    public static int terrainRows;
    public static int gridRows;
    
    public static int theme;
    
    public static int roadRows;
    public static int levelMarginX;

    public static Vector objectEffects = new Vector(10);
    
    public static Vector terrainEffects = new Vector(10);
    
    public static int[][] world0TerrainAnims = {
       {3,18}, {7,19}, {8,13},{10,17}
    }; 
    
    public static int[][] world0ObjectAnims = {
       {4,1}, {7,5}
    }; 
    
    public static int[][] world1TerrainAnims = {
        {0,54}, {1,55}, {2,56}, {3,57}, {4,58},
        {5,59}, {6,60}, {7,61}, {8,62}, {9,63},
        {10,64},{11,65},{12,66},{13,67},{26,68},
        {27,69},{30,70},{32,71},{34,72},{36,73}
    };
    
    public static int[][] world2TerrainAnims = {
        {1,28}, {3,29}, {7,33}, {8,34}, {16,38},
        {18,42},{19,43},{20,44},{22,45}, {23,46},
        {26,47},{27,48},{28,49},{32,50}, {33,51},
        {34,52},{35,53}
    };
    
    public static int[][] world2ObjectAnims = {
        {0,22}, {1,23}, {2,24}, {5,25}, {6,26}, 
        {7,27}
    };

    public static int[][] objectAnims = null;

    public static int[][] terrainAnims = null;
    public static int animOffset = 0;

    public static int barTop = 0;

    public static int barShift = 0;
    
    public static int barY = 0;

    public static int[] counters;
    public static int testSeed;
    public static DataInputStream dataStream;

    /**
     * screenState is -1 while the new screen is set up and takes the new state only afterwards.
     * stateStartTick records the animTicks value at entry.
     */
    public final void setState(int state) {
        screenState = -1;

        stateStartTick = animTicks;

        
        initScreen(state);

    
        screenState = state;
    }

    public int timeTarget = 0;
    public int coinGoal = 0;


    /**
     * Each call creates and starts a new LoadProgress thread, and loaderThread refers only to the
     * latest one.
     */
    public final void startLoader(int mode) {
        loaderThread = new LoadProgress(this, mode);
        loaderThread.start();
    }

    public final void initScreen(int state) {

    	switch (state) {
        case -2:
            messageLines = null;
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
            lastLoadTime = Integer.MIN_VALUE;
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
                // States 101 and 102 set restartMenuMusic, so the first return to menu 0 after play
                // restarts the music. Sound mode 1 plays 0, mode 2 plays 9, and other modes play
                // nothing. restartMenuMusic is cleared only here.
                if (restartMenuMusic) {
                    HG.stopSound();
                    HG.resetSound();

                    if (HG.isSoundMode(1)) {
                        HG.playSound(0);
                    } else if (HG.isSoundMode(2)) {
                        HG.playSound(9);
                    }

                    restartMenuMusic = false;
                    return;
                }
                break;
            }
        
        case 101:
            HG.stopSound();
            resetStage();
            restartMenuMusic = true;
            loadSlot = -1;

            if (HG.isSoundMode(1)) {
                // The sound depends on theme: 0 picks via randomInt(1, 2, false), 1 plays 4
                // and 2 plays 3, while other values play nothing. This applies only in sound mode
                // 1; every other mode plays 8.
                switch (theme) {
                    case 0:
                        HG.playSound(HG.randomBetween(1, 2, false));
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
            loadSlot = -1;
            restartMenuMusic = true;
            return;
        
        case 103:
            // Level 31 only sets messageDelay here and leaves scrollMode and the sound unchanged.
            // Update compares messageTimer with this value.
            if (currentLevel == 31) {
                messageDelay = 1000;
                return;
            } else {
                scrollMode = 3;

                if (levelPassed) {
                	HG.stopSound();
                	HG.playSound(9);
                    showMessage(64, palette[10], 3);

                    // The script runs only when levelScripts has at least two entries. Otherwise the
                    // page shown above is all that appears.
                    if (levelScripts != null && levelScripts.length > 1) {
                        initState(scriptState, 1);
                        runScript(scriptState);
                        return;
                    }
                    break;
                } else {
                	HG.stopSound();
                    HG.playSound(10);
                    showMessage(61, palette[11], 3);
                    return;
                }
            }
            
        case 104:
            // panelY starts at screenHeight here. Update for state 104 acts only once it
            // reaches 0.
            panelY = screenHeight;
            layoutState = 7;
            return;
        
        case 110:
            panelY = 0;
            resultsScroll = 0;
            layoutState = 7;
            bottomLabels = null;

            if (levelPassed) {
                leftButtonIcon = 16388;
                rightButtonIcon = -1;
                
                // Replaces coinTotal with startCoins minus coinTotal. Update passes this same value
                // to checkAchievements on the path of a failed level. Example: startCoins 40 and
                // coinTotal 25 give 15. Entering this state again without resetting coinTotal flips
                // it back to 25.
                coinTotal = startCoins - coinTotal;
                
                int rightX = screenWidth - 10;

                HG.setFontStyle(1);
                // medal starts at 2 and loses one for each goal not beaten (coinTotal not
                // above coinGoal, queryValue(0) not above timeTarget). It ends as 0, 1 or 2 and
                // picks text 293, 294 or 295.
                int medal = 2;

                if (coinTotal <= coinGoal) {
                    medal--;
                }

                if (queryValue(0) <= timeTarget) {
                    medal--;
                }
                
                HG.setTextWrap(true);
                setItemText(HG.getText(65), 2, rightX, -1, 1, 1188);
                setItemText(HG.getText(169), 0, rightX, -1, 3, 1057);
                setItemText(HG.getText(170), 1, rightX, -1, 3, 1057);

                // levelResults has 30 entries, so currentLevel must be 0 to 29 on this path. When
                // the stored progress is at most medal, text 292 is shown instead.
                if (levelResults[currentLevel] <= medal) {
                    setItemText(HG.getText(292), 3, rightX, -1, 1, 1188);
                } else {
                    setItemText(HG.getText(293 + medal), 3, rightX, -1, 1, 1188);
                }

                setItemText(HG.getText(261), 5, rightX, -1, 3, 1057);

                // A clearedLevels of 0 selects text 283. Otherwise text 282 appears only when
                // recordLevelCleared(-1) returns true, and item 6 is left unset.
                if (clearedLevels == 0L) {
                    setItemText(HG.getText(283), 6, rightX, -1, 1, 1188);
                } else if (recordLevelCleared(-1)) {
                    setItemText(HG.getText(282), 6, rightX, -1, 1, 1188);
                }

                setItemText(HG.getText(5), 7, rightX, -1, 1, 1188);
                checkAchievements(currentLevel, queryValue(0), coinTotal, medal, true, true);

                shownCoins = 0;
                shownTime = 0;
            } else {
                showMessage(62, palette[11], 1);
                showTextBox(63);
                messageOffsetY = 0;
                leftButtonIcon = 16388;
                rightButtonIcon = 16384;
            }

            return;
        
        case 120:
            inputEnabled = true;
            showTextBox(106);
            setLayoutState(4);
            
            if (levelPassed) {
                showMessage(64, palette[10], 3);
                HG.playSound(9);
            } else {
                showMessage(61, palette[11], 3);
                HG.playSound(10);
            }

            messageOffsetY = 0;
            leftButtonIcon = 16388;
            rightButtonIcon = 16389;
            
            return;
        
        case 121:
            inputEnabled = true;
            showTextBox(107);
            setLayoutState(4);
            messageOffsetY = 0;
            leftButtonIcon = 16388;
            rightButtonIcon = 16389;
            return;
        
        case 122:
            inputEnabled = true;
            showTextBox(108);
            setLayoutState(4);
            messageOffsetY = 0;
            leftButtonIcon = 16388;
            rightButtonIcon = 16389;
            return;
        
        case 123:
            showMessage(65, palette[10], 3);
            showTextBox(109);
            setLayoutState(4);
            messageOffsetY = 0;
            leftButtonIcon = 16388;
            rightButtonIcon = 16389;
            return;
        
        case 150:
            inputEnabled = true;
            showIconTextBox(266 + stepCount, -1, 0);
            setLayoutState(4);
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
        
        
        switch (screenState) {
        case 1:
            // The image sequence restarts from "/s00.png" the next time state 3 runs.
            splashIndex = 0;
            setState(2);
            return;
            
        case 3:
            // Loads the next image every 3000 animTicks, which is every 60 updates at 50 per
            // update. The name is "/s" plus splashIndex as two digits: 7 gives "/s07.png" and 12
            // gives "/s12.png". splashIndex advances only on success. Any exception, such as a
            // missing file, hands over to loader mode 1.
            if (animTicks >= lastLoadTime + 3000) {
                lastLoadTime = animTicks;

                try {
                    backgroundImage = Image.createImage(
                            new StringBuffer().append("/s").append(splashIndex / 10).append(splashIndex % 10).append(".").append("png")
                            .toString());
                    splashColor = palette[45];
                    splashIndex++;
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
                stepScript();

                // New cells spawn only while no MovingRow is initialized, and even then at most on
                // every tenth update.
                if (!MovingRow.anyInitialized() && (frameCounter % 10) == 0) {
                    fillEmptyCells();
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
                animateLayerEffects();
                updateTransition();
                updateActors();
                updateShake();
                Npc.updateFalling();
                levelLoading = false;
                return;
            
            
        case 102: 
        case 150: {
                // Switching to 150 resets screenState and stateStartTick through setState, but this
                // pass still finishes the shared 102/150 body below.
                if (screenState == 102 && !replayHelpSeen) {
                    setState(150);
                }

                int advance = 0;

                // The game advances on a loading tick, in playMode 5 or 3, or in 4 once
                // phaseTicks reaches 10. In state 4 that gives one advancing tick in eleven: ten
                // ticks count phaseTicks from 0 up to 10, and the eleventh advances and resets it.
                // Scroll and transition run on every tick regardless.
                if (levelLoading
                        || ((playMode == 5) || (playMode == 3) || ((playMode == 4) && (phaseTicks == 10)))) {
                    advance = 1;
                    phaseTicks = 0;
                } else if (playMode == 4) {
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
                    animateLayerEffects();
                }

                updateTransition();

                if (advance != 0) {
                    updateActors();
                    updateShake();
                    Npc.updateFalling();
                }

                // The stage loads after this tick's updates, and levelLoading is then cleared so
                // the load happens only once.
                if (levelLoading) {
                    HG.applyTestSeed(testSeed);
                    MovingRow.active = true;
                }

                levelLoading = false;

                // State 3 advances exactly one tick, then drops to 2.
                if (playMode == 3) {
                    playMode = 2;
                    return;
                }
            }
            break;
            
        case 103:
            if (messageTimer == messageDelay) {
                // When level 30 is not cleared, it leaves through the loader: settings are saved
                // with autosaveRecord, menus are closed and loader mode 5 starts. Level 31 goes to state
                // 120, and all other levels go to 104 after a delay of 7.
                if ((currentLevel != 30) || levelPassed) {
                    if (currentLevel == 31) {
                        setState(120);

                    } else {
                        setLayoutState(7);
                        setState(104);

                    }
                } else {
                    HG.saveSettings(autosaveRecord);
                    HG.menuStack.removeAllElements();
                    HG.menuOpen = false;
                    active2 = true;
                    getInstance().startLoader(5);

                }
            }

            stepScript();
            updateTimer();
            updateScroll();
            updateEffects();
            updateTransition();
            updateActors();
            updateShake();
            Npc.updateFalling();
            levelLoading = false;
            return;

        case 104:
                updateTransition();
                updateShake();

                if (panelY == 0) {
                    // gameMode starts at -1, so this branch is taken unless gameMode has been
                    // set to 0.
                    if (screenState == 102 || gameMode != 0) {
                        active2 = false;
                        HG.menuStack.removeAllElements();
                        
                            HG.openMenu(28);

                        
                        HG.menuOpen = true;
                        return;
                        
                    } else if (currentLevel == 30) {
                        HG.saveSettings(autosaveRecord);
                        // screenState is set directly rather than through setState, so no screen
                        // setup runs before HG.openMenu(7).
                        screenState = -1;
                        HG.openMenu(7);

                    } else if (levelPassed) {
                        setState(110);

                    } else {
                        active2 = false;
                        screenState = -1;
                        HG.menuStack.removeAllElements();

                        // startCoins - coinTotal matches what state 110 would store in coinTotal.
                        // Here coinTotal itself is left unchanged.
                        if (checkAchievements(currentLevel, queryValue(0), startCoins - coinTotal, 4, false, true)) {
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
                updateActors();
                updateShake();
                updateTimer();
                return;
            
        default:
            break;
            
        }
    }

    /**
     * Maps a key code to one of the 20 slots in keySlots and marks that slot just pressed. Codes
     * not listed are ignored. The slot numbers must match keyReleased and the slot lists in
     * keyGroups.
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
            case KEY_POUND:
                slot = 15;
                break;
            case KEY_STAR:
                slot = 16;
                break;
            case KEY_NUM0:
                slot = 5;
                break;
            case KEY_NUM1:
                slot = 6;
                break;
            case KEY_NUM2:
                slot = 7;
                break;
            case KEY_NUM3:
                slot = 8;
                break;
            case KEY_NUM4:
                slot = 9;
                break;
            case KEY_NUM5:
                slot = 10;
                break;
            case KEY_NUM6:
                slot = 11;
                break;
            case KEY_NUM7:
                slot = 12;
                break;
            case KEY_NUM8:
                slot = 13;
                break;
            case KEY_NUM9:
                slot = 14;
        }

        if (slot >= 0) {
            keySlots[slot] = 2;
            keyReleases[slot] = 0;
        }
    }

    /**
     * Repeats are ignored, because a held key already reads as 3 in keySlots until its release is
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
                keyReleases[17] = 1;
                return;
            case -6:
                keyReleases[18] = 1;
                break;
            case -5:
                keyReleases[4] = 1;
                return;
            case -4:
                keyReleases[2] = 1;
                return;
            case -3:
                keyReleases[1] = 1;
                return;
            case -2:
                keyReleases[3] = 1;
                return;
            case -1:
                keyReleases[0] = 1;
                return;
            case KEY_POUND:
                keyReleases[15] = 1;
                return;
            case KEY_STAR:
                keyReleases[16] = 1;
                return;
            case KEY_NUM0:
                keyReleases[5] = 1;
                return;
            case KEY_NUM1:
                keyReleases[6] = 1;
                return;
            case KEY_NUM2:
                keyReleases[7] = 1;
                return;
            case KEY_NUM3:
                keyReleases[8] = 1;
                return;
            case KEY_NUM4:
                keyReleases[9] = 1;
                return;
            case KEY_NUM5:
                keyReleases[10] = 1;
                return;
            case KEY_NUM6:
                keyReleases[11] = 1;
                return;
            case KEY_NUM7:
                keyReleases[12] = 1;
                return;
            case KEY_NUM8:
                keyReleases[13] = 1;
                return;
            case KEY_NUM9:
                keyReleases[14] = 1;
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
            keyReleases[i] = 1;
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

                if (keySlots[key] == 2) {
                    pressed = 1;
                } else if (keySlots[key] == 3) {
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
        // keyReleases) then overrides that, setting the slot to released and consuming the mark.
        for (int i = 0; i < 20; i++) {
            if (keySlots[i] == 2) {
                keySlots[i] = 3;
            }

            if ((keyReleases[i] == 1) || (keyReleases[i] == 4)) {
                keySlots[i] = 1;
                keyReleases[i] = 0;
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
     * Clears only the group results. keySlots keeps every slot, so the next updateKeyGroups
     * recomputes the groups from it.
     */
    public static final void clearKeyGroups() {
        int i;
        for (i = groupStates.length - 1; i >= 0; i--) {
            groupStates[i] = 0;
        }
    }

    public int playMode = 0;

    public static boolean levelPassed;
    public static boolean pausedByCall = false;

    public int phaseTicks = 0;
    public static int roadPiecesLost;
    public int stepCount = 0;
    public boolean replayHelpSeen = false;
    /**
     * Per-card parallel arrays indexed by selectedCard, with cardCount entries in use. cardKinds
     * holds the card kind and cardTypes the object index into Npc.itemData.
     */
    public short[] cardSprites = new short[64];
    public short[] cardFrames = new short[64];
    public byte[] cardKinds = new byte[64];
    public short[] cardTypes = new short[64];
    public short[] cardPrices = new short[64];
    public int cardCount = 0;
    public int selectedCard = 0;
    public int otherSetCard = 0;
    public int dragOffset = 0;
    public int layoutState = 0;
    public int previousLayoutState = 0;
    public int cardSet = 0;
    public int cursorX = 120;
    public int cursorY = 120;
    public int selectedIndex = -1;
    public int commandSlide = 0;
    public short commandIcon = 0;
    public int moveTicks = 0;
    public short previousCommandIcon = 0;
    public int cursorSpeedX = 0;
    public int cursorSpeedY = 0;
    public int horizontalSteps = 0;
    public int verticalSteps = 0;
    public boolean horizontalHeld = false;
    public boolean verticalHeld = false;
    public short coinIconFrame = 0;
    public short timeIconFrame = 0;
    //best time icon
    public boolean showCursor = true;
    public boolean showMoney = true;
    public boolean showTimer = true;
    public boolean showTestButton = true;
    public boolean inputEnabled = true;
    public boolean placementValid = false;
    public Object[] bottomLabels;
    public int[] textStyle;
    public int[] headingStyle;
    public int[] optionStyle;
    public int[] tipStyle;
    public int[] iconTextStyle;
    public int textBoxHeight;
    public int returnLayoutState = 0;
    public short leftButtonIcon = -1;
    public short rightButtonIcon = -1;
    public boolean confirmed = false;
    /**
     * Takes screenHeight as it stands when the instance is built, which is 0 if it has not been
     * assigned yet.
     */
    public int panelY = screenHeight;
    public int resultsScroll = 0;
    public String tickerText = null;
    public int tickerX = 0;
    public int lastChangeTick = 0;
    public int cardScroll = 0;
    public int undoAction = 0;
    public static Vector undoParts = new Vector(5);
    public byte[][] levelScripts = null;
    public int[] scriptState = new int[20];
    public int scriptWait = 0;
    /**
     * Each row lists text ids that showOptionsBox adds as option lines under the prompt.
     */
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
    public int loadSlot = -1;
    public int hoverIndex2 = -1;
    public static int autosaveRecord = 2;
    public boolean dirty3 = false;
    public boolean sfxEnabled = false;
    /**
     * Parallel arrays for up to 50 effects. One index selects an effect's sprite, position, type,
     * velocity and life across all of them. An effectTypes entry of 0 marks the slot free, and
     * effectIndex is the next slot to overwrite.
     */
    public static short[][] effectAnims = new short[50][];
    public static short[] effectX = new short[50];
    public static short[] effectY = new short[50];
    public static byte[] effectTypes = new byte[50];
    public static byte[] effectVx = new byte[50];
    public static byte[] effectVy = new byte[50];
    public static short[] effectLife = new short[50];
    public static int effectIndex = 0;
    public static int shakeAmount;
    public static int shakeX;
    public static int shakeY;
    /**
     * Parallel arrays for 8 channels, indexed together, like the effect buffers, but a markerTypes
     * entry of -1 marks the slot free.
     */
    public static byte[] markerTypes = new byte[8];
    public static short[][] markerAnims = new short[8][];
    public static short[] markerColumns = new short[8];
    public static byte[] markerRoads = new byte[8];
    public static int markerIndex = 0;
    public short[] particleSprites = new short[5];
    public short[] particleX = new short[5];
    public short[] particleY = new short[5];
    public short areaWidth;
    public short areaHeight;
    public short[] pillarSprites = new short[3];
    public short[] pillarX = new short[3];
    public int elapsed = 0;
    public int scriptTime = 0;
    public int scriptCounter5 = 0;
    public int scriptCounter4 = 0;
    public int scriptCounter3 = 0;
    public int shownCoins = 0;
    public int shownTime = 0;
    public int currentLevel = 0;
    public int levelScore = 0;
    public int coinTotal = 0;
    public int startCoins = 0;
    public byte[] levelResults = new byte[30];
    public byte[] slotLevels = new byte[5];
    public int firstTryLevels = 0;
    public int quickLevels = 0;

    public static int singlesLost;
    public static int convoysLost;

    public static int heavyTrucksLost;
    public static int highestLevel;
    public int achievements = 0;
    public int newAchievements = 0;
    public static int stageCounter;

    public static long clearedLevels;
    public static long discoveredGroups;
    public static int animTicks;
    public static int frameCounter;


   public boolean restartMenuMusic = true;
   public boolean levelLoading = false;
   public static int gameMode = -1;

    public short starPresses = 0;


    public static int bufferedY = 0;
    public static final int ATTR_LEFT = 0x01;
    public static final int ATTR_RIGHT = 0x02;
    public static final int ATTR_CENTER = 0x04;
    public static short[] currentQuiz;
    public static short dirty;
    public int moveCounter2 = 0;
    /**
     * Every path ends with updateKeyGroups, after all branches have read the key groups.
     */
    public final void updateInput()
    {        
        // While paused, only group 19 is handled.
        if(Game.paused)
        {
            if(isKeyGroupActive(19))
                resumeGame();
        }
        else
        if(HG.menuOpen)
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
                    HG.menuSelect();
            }
            if(isKeyGroupActive(16))
                HG.menuSelect();
            if(isKeyGroupActive(18))
            {
                if(HG.nextTarget >= 0)
                    HG.gotoDialog(HG.nextTarget);
                else
                    HG.menuBack();
            }                
            if(HG.dialogType == 13)
            {                              
                if(isKeyGroupActive(14))
                    HG.selectLeft();            
                if(isKeyGroupActive(15))
                    HG.selectRight();                
            }  
            // starPresses counts the presses of '*' in this dialog and jumps to dialog 15 only at
            // exactly 10. This method never resets it.
            if(HG.dialogType == 8)
                if(keySlots[16] == 2)
                    if(++starPresses == 10)
                        HG.gotoDialog(15);
        }
        else
        {           
            // A screenState of -2 skips all handling; 3 skips the pause key and group 11.
            if(Game.screenState != -2)
            {
                if(Game.screenState != 3)
                {
                    if(isKeyGroupActive(19))
                    {
                        paused = true;
                        pauseGame();
                    }          
                    // layoutState 6 disables group 11 entirely, and 7 only on screen 110.
                    switch(layoutState)
                    {
                    case 6:
                        break;

                    case 7:
                        if(Game.screenState != 110 && isKeyGroupActive(11))
                        {
                            gameMenuOpen = true;
                            active2 = false;
                            pauseGame();
                            clearKeyGroups();
                            resetKeyStates();
                        }
                        break;

                    default:
                        if(isKeyGroupActive(11))
                        {
                            gameMenuOpen = true;
                            active2 = false;
                            pauseGame();
                            clearKeyGroups();
                            resetKeyStates();
                        }
                        break;
                    }
                }             
                switch(Game.screenState)
                {
                case 3:
                    if(isKeyGroupActive(4))
                        Game.lastLoadTime = 0x80000000;
                    break;

                case 101:
                case 102:
                    handleInput();
                    break;

                case 103:
                    if(isKeyGroupActive(10) || isKeyGroupActive(11) || isKeyGroupActive(4))
                    {
                        messageTimer = 0;
                        messageDelay = 1;
                    }
                    break;

                default:
                    // Screens 120 to 122 move to the next code, so 122 leads to 123.
                    if(Game.screenState >= 120 && Game.screenState <= 122)
                    {
                        handleInput();
                        if(isKeyGroupActive(10) || isKeyGroupActive(4))
                            setState(Game.screenState + 1);
                    }
                    else
                    if(Game.screenState == 110)
                    {
                        handleInput();
                        if(isKeyGroupActive(10) || isKeyGroupActive(4))
                        {
                            if(levelPassed)
                            {
                                // A press while the counters still differ only snaps shownCoins and
                                // shownTime to coinTotal and queryValue(0). The result is committed
                                // by a later press, once they match.
                                if(shownCoins == coinTotal && shownTime == queryValue(0))
                                {
                                    int allLevelsCleared = 0;
                                    // allLevelsCleared is decided before the cap at 206, which lowers any
                                    // entry of 3 or more to at most 2; running the cap first would
                                    // leave allLevelsCleared always 0. It is 1 only when this level is the
                                    // sole entry of levelResults at 3 or above.
                                    if(levelResults[currentLevel] >= 3)
                                    {
                                        allLevelsCleared = 1;
                                        for(int j = 0; j < levelResults.length; j++)
                                            if(levelResults[j] >= 3 && j != currentLevel)
                                                allLevelsCleared = 0;                                                

                                    }
                                    // Start from two and drop one for each target not beaten. A
                                    // coinTotal of 12 against a coinGoal of 10 and a time of 50
                                    // against a timeTarget of 40 keep 2; missing both leaves 0.
                                    int medal = 2;
                                    if(coinTotal <= coinGoal)
                                        medal--;
                                    if(queryValue(0) <= timeTarget)
                                        medal--;
                                    if(levelResults[currentLevel] > medal)
                                        levelResults[currentLevel] = (byte) medal;
                                    levelScore = currentLevel + 1;
                                    int openUncleared = 0;
                                    // The clamp keeps the scan below inside the 30 entries of
                                    // levelResults.
                                    highestLevel = clamp(highestLevel, 0, 29);
                                    for(int idx = 0; idx <= highestLevel; idx++)
                                        if(levelResults[idx] >= 3)
                                            openUncleared++;

                                    // With no entry at 3 or above, both branches run and
                                    // highestLevel moves two steps: 5 becomes 7, while 28 stops
                                    // at 29.
                                    if(openUncleared == 0)
                                        if(highestLevel < 29)
                                        {
                                            openUncleared++;
                                            highestLevel++;
                                        }
                                    if(openUncleared == 1)
                                        if(highestLevel < 29)
                                            highestLevel++;
                                    recordLevelCleared(currentLevel);
                                    saveProgress();
                                    if(newAchievements != 0)
                                    {
                                        active2 = false;
                                        // The queue is emptied so the chosen dialog is the only
                                        // one pending.
                                        HG.menuStack.removeAllElements();
                                        if(allLevelsCleared != 0)
                                            HG.openMenu(29);
                                        else
                                            HG.openMenu(32);
                                        HG.menuOpen = true;
                                    }
                                    else
                                    {
                                        if(currentLevel < 30)
                                        {
                                            active2 = false;
                                            HG.menuStack.removeAllElements();
                                            if(allLevelsCleared != 0)
                                                HG.openMenu(29);
                                            else
                                                HG.openMenu(28);
                                            HG.menuOpen = true;
                                        }
                                        else
                                        {
                                            startLoader(5);
                                        }
                                    }
                                }
                                else
                                {
                                    shownCoins = coinTotal;
                                    shownTime = queryValue(0);
                                }
                            }
                            else
                            {
                                loadSlot = autosaveRecord;
                                startLoader(101);
                            }
                        }
                    }
                    else
                    if(Game.screenState == 123)
                    {
                        handleInput();
                        if(isKeyGroupActive(10) || isKeyGroupActive(4))
                        {
                            if(HG.returnToMenu)
                            {
                                HG.menuStack.removeAllElements();
                                HG.menuOpen = false;
                                active2 = true;
                                startLoader(5);
                            }
                            else
                            {
                                // Starting over resets level and gameMode before loading screen
                                // 101 with autosaveRecord 2.
                                currentLevel = 0;
                                levelScore = 0;
                                gameMode = 0;
                                autosaveRecord = 2;
                                startLoader(101);
                            }
                        }
                    }
                    else
                    if(Game.screenState == 150)
                    {
                        handleInput();
                        if(isKeyGroupActive(10) || isKeyGroupActive(4))
                        {
                            // Six presses step through showIconTextBox(267..272, 203, 0..5). The
                            // seventh saves and moves to screen 102 with state 8.
                            stepCount++;
                            if(stepCount >= 7)
                            {
                                replayHelpSeen = true;
                                saveProgress();
                                screenState = 102;
                                setLayoutState(8);
                            }
                            else
                            {
                                showIconTextBox(266 + stepCount, 203, stepCount - 1);
                                setLayoutState(4);
                            }
                        }
                    } 
                    break;
                }
            }
        }
        updateKeyGroups();
        
    }

    public static final int ATTR_RESTORE_CLIP = 1024;
    public static final int ATTR_SHADOW = 512;
    public static final int ATTR_CLIP_ITEM = 256;
    public static final int ATTR_OUTLINE = 128;

    /**
     * Draws one line clipped to boxX, boxY and the item's size from itemData[attr]. 0x100 also
     * limits it to the item's rectangle, and 0x400 to the current clip, which is put back
     * afterwards; otherwise the clip stays changed.
     */
    public static final void drawStyledText(String text, int x, int y, int boxX, int boxY,
        int item, int fgColor, int bgColor, Graphics graphics)
    {
        short flags = itemData[item * 9 + 2];
        int   width = itemData[item * 9 + 0];
        int   height = itemData[item * 9 + 1];
        int saveX = 0, saveY = 0, saveW = 0, saveH = 0;
        int useRect = (flags & ATTR_CLIP_ITEM) == ATTR_CLIP_ITEM ? 1 : 0;
        int outline = (flags & ATTR_OUTLINE) == ATTR_OUTLINE ? 1 : 0;
        int shadow = (flags & ATTR_SHADOW) == ATTR_SHADOW ? 1 : 0;
        int restoreClip = (flags & ATTR_RESTORE_CLIP) == ATTR_RESTORE_CLIP ? 1 : 0;

        if(useRect != 0 || restoreClip != 0)
        {
            int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
            if(restoreClip != 0)
            {
                saveX = graphics.getClipX(); saveY = graphics.getClipY();
                saveW = graphics.getClipWidth();
                saveH = graphics.getClipHeight();
            }
            if(useRect != 0)
            {
                x1 = itemData[item * 9 + 5];
                y1 = itemData[item * 9 + 6];
                x2 = x1 + itemData[item * 9 + 7];
                y2 = y1 + itemData[item * 9 + 8];
            }
            else
            {
                x1 = saveX; y1 = saveY;
                x2 = x1 + saveW;
                y2 = y1 + saveH; 
            }

            int ex = boxX + width;
            int ey = boxY + height;
            if(boxX < x1) { width -= x1 - boxX; boxX = x1; }
            if(boxY < y1) { height -= y1 - boxY; boxY = y1; }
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
        int  totalTextHeight = lines.size() * lineHeight;
        int firstLineWidth = HG.stringWidth((String)lines.elementAt(0), _font);
        boolean anchoredLeft = (flags & ATTR_LEFT) == ATTR_LEFT;
        boolean anchoredRight = (flags & ATTR_RIGHT) == ATTR_RIGHT;
        boolean anchoredCenter = (flags & ATTR_CENTER) == ATTR_CENTER;
        boolean xScroll = (flags & 16) == 16;
        boolean yScroll = (flags & 64) == 64;
        boolean shouldRefit = false;
        int lineX = 0, wrapOffset = -1;
        
        boolean animated = scrollData[id * 5 + 0] != 0;
        
        short xSpeed = scrollData[id * 5 + 0];
        short ySpeed = scrollData[id * 5 + 1];
        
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
                    if(ySpeed == 0)
                        scrollData[id * 5 + 2] = 0;
                
                if(totalTextHeight > h)
                {
                    shouldRefit = true;
                    if(scrollData[id * 5 + 3] > 0)
                        if(scrollData[id * 5 + 4] >= 0)
                            scrollData[id * 5 + 4]--;
                    if(totalTextHeight <= scroll)
                        scrollData[id * 5 + 2] = h;

                }                
                else
                    if(xSpeed == 0)
                        scrollData[id * 5 + 2] = 0;                
                                
            }
        }
        else
        if(xScroll)
        {
            if(firstLineWidth > w)
                shouldRefit = true;
            else
                if(ySpeed == 0)
                    scrollData[id * 5 + 2] = 0;
            if(totalTextHeight > h)
                shouldRefit = true;
            else
                if(xSpeed == 0)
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
            int lineWidth = HG.stringWidth((String)lines.elementAt(l), _font);
            
            if(anchoredLeft)
                lineX = clipX + 1;
            else
            if(anchoredRight)
                lineX = clipX + (w - lineWidth);
            else
            if(anchoredCenter)
                if((lineX = clipX + (w - lineWidth >> 1)) < x)
                    lineX = x;
            int lineY = clipY;
    
            if(animated)
            {
                if((xSpeed = scrollData[id * 5 + 0]) != 0)
                {
                    lineX -= scrollData[id * 5 + 2];
                    // When the trailing copy reaches the item's left edge, the position returns to
                    // 0, where both copies look the same, so the loop shows no jump.
                    if(lineWidth > w)
                        if(lineX + wrapOffset <= x)
                            if(wrapOffset != -1)
                                scrollData[id * 5 + 2] = 0;
                }
            }
            else
                lineY += scrollData[id * 5 + 2];
            
            drawStyledText((String) lines.elementAt(l), lineX, lineY + (l * lineHeight), x, y, id, fgColor, bgColor, graphics);
            if(wrapOffset > 0)
                drawStyledText((String) lines.elementAt(l), lineX + wrapOffset, lineY + (l * lineHeight), x, y, id, fgColor, bgColor, graphics);
            
        }
        
        if(shouldRefit)
        {
            // Only the horizontal mode advances here, and only after the countdown from
            // setScrollLimits has run out. A non-zero x speed is used alone and returns; otherwise
            // the y speed is added.
            if(!yScroll && scrollData[id * 5 + 4] <= 0)
            {
                if(xSpeed != 0)
                {
                    scrollData[id * 5 + 2] += xSpeed;
                    return;
                }
                scrollData[id * 5 + 2] += ySpeed;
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
                    // Wrapped text keeps clear of the scroll-arrow icon; entry 4 of an HG.spriteTable
                    // row is used as a width and entry 5 as a height.
                    short arrowWidth = HG.spriteTable[(data[1] * 10) + 4];
                    int[]  lineWidths    = null;
                    if(attr.length == 10)
                        if(attr[7] != -1)
                        {
                            // One narrowed width per line the icon spans: an icon 20 high with a
                            // 12-pixel font gives 20 / 12 + 1 = 2 lines, each narrowed by the
                            // arrow width, the icon width and 5.
                            lineWidths    = new int[(HG.spriteTable[(attr[7] * 10) + 5] / HG.getFontHeight(attr[3])) + 1];
                            for(int l = 0; l < lineWidths.length; l++)
                                lineWidths[l] = data[2] - arrowWidth - HG.spriteTable[(attr[7] * 10) + 4] - 5;
                        }
                    Vector fixedLines = HG.wrapText((String)line, fonts[attr[3]], data[2] - arrowWidth, lineWidths); 
                                          
                    if(attr.length == 10)
                        if(attr[7] != -1) // centres the icon vertically on its lines
                        {
                            if(fixedLines.size() > 1)
                            {
                                int numLines = (HG.spriteTable[(attr[7] * 10) + 5] / HG.getFontHeight(attr[3])) + 1;
                                // Two lines of 12 around an icon of 20 give an offset of (24 - 20)
                                // >> 1 = 2.
                                attr[8] += (((numLines * HG.getFontHeight(attr[3])) - HG.spriteTable[(attr[7] * 10) + 5]) >> 1);
                            }
                            else
                                attr[8] += ((HG.getFontHeight(attr[3]) - HG.spriteTable[(attr[7] * 10) + 5]) >> 1);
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
                data[4] = clamp(data[4], 0, data[8] - data[2]);
                data[5] = clamp(data[5], 0, data[9] - data[3]);
            }
            // Intersect the clip area
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipH = g.getClipHeight();
            int clipW = g.getClipWidth();
            int viewX = Math.max(clipX, x);
            int viewY = Math.max(clipY, y);
            // (clipX - x) + clipW is the distance from the layout's left edge to the clip's right
            // edge. With clipX 0, clipW 240 and x 200, a 100-wide layout is cut to 40.
            int viewWidth = Math.min((clipX - x) + clipW, data[2]);
            int viewHeight = Math.min((clipY - y) + clipH, data[3]);
            // Ignore invalid clip areas
            if(viewWidth <= 0 || viewHeight <= 0)
                return;
            g.setClip(viewX, viewY, viewWidth, viewHeight);
            
            int top = data[5];
            int viewBottom = top + data[3];
            // lineTop is a line's top relative to viewY, starting above the view by the scroll
            // offset plus 2 pixels. Lines whose bottom is still above 0 only advance lineTop.
            int lineTop = -top - 2; 
            int arrowWidth = HG.spriteTable[(data[1] * 10) + 4];
            int lineOffset = HG.spriteTable[(data[1] * 10) + 5];
            for(int l = 0; l < lines.size(); l++)
            {
                Object line = lines.elementAt(l);
                int[] attr = (int[])attrs.elementAt(l);
                int iconLines = 0;
                if(attr.length == 10)
                    if(attr[7] != -1)
                        iconLines = (HG.spriteTable[(attr[7] * 10) + 5] / HG.getFontHeight(attr[3])) + 1;
                if(lineTop + attr[2] < 0)
                    lineTop += attr[2];
                else
                {
                    int lineY = lineTop + viewY;
                    if(line instanceof String)
                    {
                        int lineX;
                        int textAnchor;
                        // Only bits 1, 4 and 8 are read. 1 centers, 8 right-aligns, and anything
                        // else, including 5, is left-aligned.
                        switch(attr[0] & 0xd)
                        {
                        case 1:
                            // This holds exactly when neither scroll arrow is drawn at the end.
                            // Centered and right-aligned text then use the full width, and
                            // otherwise leave room for the arrow icon.
                            if(data[5] <= 0 && data[3] >= data[9] - data[5])
                                lineX = viewX + viewWidth / 2;
                            else
                                lineX = viewX + (viewWidth - arrowWidth) / 2;
                            textAnchor = Graphics.HCENTER | Graphics.TOP;
                            break;

                        case 8:
                            if(data[5] <= 0 && data[3] >= data[9] - data[5])
                                lineX = viewX + viewWidth;
                            else
                                lineX = viewX + viewWidth - arrowWidth;
                            textAnchor = Graphics.RIGHT | Graphics.TOP;
                            break;

                        default:
                            lineX = viewX;
                            textAnchor = Graphics.LEFT | Graphics.TOP;
                            break;
                        }
                        // The first iconLines lines sit beside the icon. It is drawn once with the first
                        // line, and those lines start its width plus 5 pixels further right,
                        // matching the narrower widths given to wrapText in addLayoutText.
                        if(l < iconLines)
                        {
                            if(l == 0)
                                HG.drawSprite(g, lineX, lineY + attr[8], attr[7], attr[9]);
                            lineX += HG.spriteTable[(attr[7] * 10) + 4] + 5;
                        }
                        HG.drawText(g, lineX, lineY, (String)line, attr[3], textAnchor, attr[4], attr[5], attr[6]);
                    }
                    // Stop once a line's bottom passes the end of the view.
                    if((lineTop += attr[2]) > viewBottom)
                        break;
                }
            }

            if(data[5] > 0) // There is something out of view above
                HG.drawSprite(g, (viewX + viewWidth) - arrowWidth, viewY + lineOffset, data[1], 16392);
            if(data[3] < data[9] - data[5]) // There is something out of view below
                HG.drawSprite(g, (viewX + viewWidth) - arrowWidth, viewY + viewHeight, data[1], 16391);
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
     * Limits value to -limit..limit; expects limit >= 0.
     */
    public static final int clamp(int value, int limit)
    {
        if(value < -limit)
            return -limit;
        if(value > limit)
            return limit;
        else
            return value;
    }


    public static final int TILE_SIZE = 24;
    public static int levelSeed;

    public static final int clamp(int value, int min, int max) {
        // An empty or degenerate range returns min. For example, clamp(5, 10, 10) is 10.
        return (min < max) ? ((value < min) ? min : ((value > max) ? max : value)) : min;
    }

    public static final int sign(int value) {
        return (value < 0) ? -1 : ((value > 0) ? 1 : 0);
    }

    // Eases the horizontal and vertical scroll positions toward their targets.
    private final synchronized void updateScroll() {
        int step;
        switch (scrollMode) {
            case 0:
                followCursor();
                break;
            case 1:
            case 4:
                // The step is one twentieth of the remaining distance, limited to 3 to 15 pixels.
                // A distance of 100 moves 5, and a distance of 400 moves 15.
                if ((step = targetScrollX - scrollX) > 0) {
                    step = clamp(step / 20, 3, 15);
                }

                if (step < 0) {
                    step = clamp(step / 20, -15, -3);
                }

                // The step is never longer than the remaining distance, so a distance of 2 moves
                // exactly 2 instead of 3.
                if (Math.abs(step) > Math.abs(targetScrollX - scrollX)) {
                    step = targetScrollX - scrollX;
                }

                scrollX += step;

                // A zero step means the target has been reached, so the state returns to idle.
                if (step == 0) {
                    scrollMode = 0;

                    if (scriptWait == 48) {
                        scriptWait = 0;
                    }
                }
                break;

            case 2:
                MovingRow.scrollCamera();
                break;
            case 3:
                scrollX += sweepSpeed;
                // The step is already applied before the direction flips, so the position can
                // leave the range for one update, and the final clamp pulls it back.
                if (scrollX <= maxScrollX && scrollX >= 0) {break;}
                sweepSpeed *= -1;
                break;
            case 5:
                break;
        }

        switch (scrollMode) {
            case 1:
            case 2:
            case 3:
            case 4:
                if ((step = targetScrollY - scrollY) > 0) {
                    step = clamp(step / 20, 3, 15);
                }

                if (step < 0) {
                    step = clamp(step / 20, -15, -3);
                }

                // The step is never longer than the remaining distance, so a distance of 2 moves
                // exactly 2 instead of 3.
                if (Math.abs(step) > Math.abs(targetScrollY - scrollY)) {
                    step = targetScrollY - scrollY;
                }

                scrollY += step;
                break;
            case 0:
        }

        // Every state ends inside the scroll limits.
        scrollX = clamp(scrollX, minScrollX, maxScrollX);
        scrollY = clamp(scrollY, minScrollY, maxScrollY);
    }

    private final synchronized void updateTimer() {
        if (messageTimer < messageDelay) {
            // Each call counts 50 ms toward messageDelay. Reaching it zeroes both values, so a delay
            // of 0 resets on the first call.
            messageTimer += 50;
        } else {
            messageTimer = 0;
            messageDelay = 0;
        }
    }

    private final synchronized void showMessage(int page, int fade, int seconds) {
        messageColor = fade;
        messageLines = HG.wrapText(HG.getText(page), fonts[8], screenWidth, null);
        messageTimer = 0;

        if (seconds >= 0) {
            // Delays are kept in milliseconds. A negative seconds value falls back to 3000 ms, and
            // 0 gives no delay.
            messageDelay = 1000 * seconds;
        } else {
            messageDelay = 3000;
        }
    }

    private final synchronized void initLevelView() {
        minScrollX = 0 + TILE_SIZE / 2;
        // The horizontal scroll range starts half a tile in. With 20 columns and a 240-pixel
        // screen, the range is 12 to 480 - 240 - 1 - 12 = 227, and the start point is 120.
        maxScrollX = Math.max(objectLayer.length * TILE_SIZE - screenWidth - 1 - TILE_SIZE / 2, minScrollX);
        targetScrollX = scrollX = objectLayer.length * TILE_SIZE / 2 - screenWidth / 2;
        scrollMode = 0;
        scrollX = clamp(scrollX, minScrollX, maxScrollX);
        // Levels narrower than the screen are centred horizontally.
        levelMarginX = (objectLayer.length * TILE_SIZE - screenWidth - 1 - TILE_SIZE) >> 1;

        // With 8 columns on a 240-pixel screen, (192 - 265) >> 1 is -37, which gives a margin of
        // 37 on each side.
        if (levelMarginX < 0) {
            levelMarginX *= -1;
        } else {
            levelMarginX = 0;
        }

        sweepSpeed = 3;
        minScrollY = 0;
        // gridRows is the tallest layer, so with 10 rows and barTop 200 the view can scroll 40
        // pixels vertically.
        maxScrollY = Math.max(gridRows * TILE_SIZE - barTop, minScrollY);
        scrollY = targetScrollY = minScrollY;
        messageOffsetY = 0;
        shakeAmount = 0;
        shakeY = 0;
        shakeX = 0;
    }

    private final synchronized void clampScrollY() {
        minScrollY = 0;
        maxScrollY = Math.max(gridRows * TILE_SIZE - barTop, minScrollY);
        scrollY = clamp(scrollY, minScrollY, maxScrollY);
    }

    public final void updateShake() {
        if (shakeAmount > 0) {
            shakeX = HG.randomBetween(-shakeAmount, shakeAmount, false);
            shakeY = HG.randomBetween(-shakeAmount, shakeAmount, false);
            // The amplitude drops by one on every call where frameCounter is even.
            if (frameCounter % 2 == 0) {
                shakeAmount -= 1;
            }
        } else {
            shakeY = 0;
            shakeX = 0;
        }
    }

    public final void drawBackground(Graphics graphics) {
        int colorIndex = 0;
        int altColorIndex = 0;
        int tileSet = 0;

        switch (theme) {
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
        graphics.fillRect(-(TILE_SIZE >> 1), barTop - gridRows * TILE_SIZE, screenWidth + TILE_SIZE, gridRows * TILE_SIZE);

        // HG.spriteTable holds 10 shorts per tile set. Slot 4 is used as the horizontal step, slot 5 as
        // the height and slot 7 as the fill height.
        short tileStep = HG.spriteTable[tileSet * 10 + 4];
        int baseY = (barTop - HG.spriteTable[tileSet * 10 + 5] - TILE_SIZE * wallRows + scrollY);

        short fillHeight;
        if ((fillHeight = HG.spriteTable[tileSet * 10 + 7]) != 0) {
            graphics.setColor(palette[altColorIndex]);
            graphics.fillRect(-(TILE_SIZE / 2), baseY + (HG.spriteTable[tileSet * 10 + 5]) + fillHeight, screenWidth + TILE_SIZE, barTop - (baseY + (HG.spriteTable[tileSet * 10 + 5]) + fillHeight));
        }

        // The clip is saved and restored so that the layers drawn after this one are not limited
        // to this band.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        graphics.setClip(-(TILE_SIZE / 2), shakeY, screenWidth + TILE_SIZE, screenHeight - shakeY);
        // tileStep must be positive or this loop never ends.
        for (int x = -(TILE_SIZE >> 1); x < screenWidth + TILE_SIZE; x += tileStep) {
            HG.drawSprite(graphics, x, baseY, tileSet, 0);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void drawBackdrop(Graphics graphics) {
        for (int column = 0; column < backdrop.length; column++) {
            // Columns are culled only on the right.
            if (column * TILE_SIZE < scrollX + screenWidth) {
                HG.drawSprite(graphics, column * TILE_SIZE, barTop - TILE_SIZE * wallRows, backdropTile, backdrop[column][0]);
            }
        }
    }

    public final void drawStillActor(Graphics graphics) {
        if (actorSpeed[0] == 0) {
            HG.drawSprite(graphics, actorX[0], (barTop - gridRows * TILE_SIZE + actorOffsetY[0]) + 10, actorTypes[0], 0);
        }
    }

    public final void drawActors(Graphics graphics, boolean front) {
        int split;

        // The last four actors form the front layer. When actor 0 is in state 0 it is drawn by
        // drawStillActor, and only the last three count as front.
        split = actorTypes.length - 4;

        if (actorSpeed[0] == 0) {
            split += 1;
        }

        for (int index = 0; index < actorTypes.length; index++) {
            boolean inFront;
            if ((inFront = index >= split) == front && actorSpeed[index] != 0) {
                int frame = 0;
                int flip = 0;

                if (HG.spriteTable[actorTypes[index] * 10 + 2] > 1 && actorSpeed[index] > 0) {
                    flip = 1;
                }

                if (HG.spriteTable[actorTypes[index] * 10 + 1] > 1) {
                    // Each frame lasts 8 ticks. For example, 3 frames give a 24-tick cycle, and
                    // actorOffsetY shifts the phase so that actors do not animate in step.
                    frame = ((frameCounter + actorOffsetY[index]) % (HG.spriteTable[actorTypes[index] * 10 + 1] * 8) / 8);
                }

                // actorX holds hundredths of a pixel, so 12345 is drawn at x 123. The frame index
                // sits in the low bits and the flip flag in bit 4.
                HG.drawSprite(graphics, actorX[index] / 100, (barTop - gridRows * TILE_SIZE + actorOffsetY[index]) + 10, actorTypes[index], frame << 0 | flip << 4);
            }
        }
    }

    public final void drawWalls(Graphics graphics) {
        switch (theme) {
            case 2:
                for (int column = scrollX / TILE_SIZE; column <= (scrollX + screenWidth) / TILE_SIZE; column++) {
                    if (column >= wallLayer.length) {break;}

                    for (int row = wallRows - 1; row >= 0; row--) {
                        if (wallLayer[column][row] != -1) {
                            // The sheet column is the row, and the sheet row cycles through 0 to
                            // 2. With a divisor of 50 * (8 + row), row 0 advances every 400 ticks
                            // and row 2 every 500.
                            HG.drawSprite(graphics, column * TILE_SIZE, barTop - TILE_SIZE * (wallRows - row), wallTile, row + (column + (animTicks / ((TILE_SIZE * 2 + 2) * (8 + row)))) % 3 * 16);
                        }
                    }
                }
                break;
            case 1:
                for (int column = scrollX / TILE_SIZE; column <= (scrollX + screenWidth) / TILE_SIZE; column++) {
                    if (column >= wallLayer.length) {break;}

                    for (int row = wallRows - 1; row >= 0; row--) {
                        if (wallLayer[column][row] != -1) {
                            HG.drawSprite(graphics, column * TILE_SIZE, barTop - TILE_SIZE * (wallRows - row), wallTile, row + (column + (animTicks / ((TILE_SIZE * 2 + 2) * (8 + row)))) % 3 * 16);
                        }
                    }
                }
                break;
            case 0:
                // This layer is drawn in full with no culling, and it sits one tile lower than in
                // the other modes.
                for (int column = 0; column < wallLayer.length; column++) {
                    for (int row = wallRows - 1; row >= 0; row--) {
                        if (wallLayer[column][row] != -1) {
                            HG.drawSprite(graphics, column * TILE_SIZE, barTop - TILE_SIZE * (wallRows - row) + TILE_SIZE, wallTile, wallLayer[column][row]);
                        }
                    }
                }
                break;
        }
    }

    // Negative cells below -1 refer to animated effects stored in the effect vector.
    public final void drawObjects(Graphics graphics) {
        for (int column = (scrollX - TILE_SIZE / 2) / TILE_SIZE; column <= (scrollX + TILE_SIZE + screenWidth) / TILE_SIZE; column++) {
            if (column >= objectLayer.length) {break;}

            for (int row = 0; row < objectRows; row++) {
                short cell;
                if ((cell = objectLayer[column][objectRows - 1 - row]) >= 0) {
                    HG.drawSprite(graphics, column * TILE_SIZE, barTop - TILE_SIZE * (row + 1), objectTile, cell);
                }

                if (cell < -1) {
                    short[] effect;
                    // Cell -2 maps to effect 0, and cell -5 to effect 3. Slot 3 is modified
                    // temporarily for drawing and is restored after the draw.
                    short saved = (effect = (short[])objectEffects.elementAt((cell + 2) * -1))[3];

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

                    HG.drawAnimation(graphics, effect, column * TILE_SIZE, barTop - TILE_SIZE * (row + 1));
                    effect[3] = saved;
                }
            }
        }
    }

    public final void drawTopLayer(Graphics graphics) {
        for (int column = (scrollX - TILE_SIZE / 2) / TILE_SIZE; column <= (scrollX + TILE_SIZE + screenWidth) / TILE_SIZE; column++) {
            if (column >= terrainLayer.length) {break;}

            for (int row = 0; row < terrainLayer[column].length; row++) {
                byte cell;
                if ((cell = terrainLayer[column][row]) >= 0) {
                    HG.drawSprite(graphics, column * TILE_SIZE, barTop - (terrainLayer[column].length - row - 1) * TILE_SIZE, terrainTile, cell);
                }

                if (cell < -1) {
                    short[] effect;
                    short saved = (effect = (short[])terrainEffects.elementAt((cell + 2) * -1))[3];

                    if (effect[3] < 0) {
                        effect[3] *= -1;
                        effect[2] = terrainTile;
                        effect[3] &= 0xFF;
                    } else {
                        effect[2] = (short)((byte)(terrainTile + animOffset));
                    }

                    HG.drawAnimation(graphics, effect, column * TILE_SIZE, barTop - (terrainLayer[column].length - row - 1) * TILE_SIZE);
                    effect[3] = saved;

                }
            }
        }
    }

    // Draws all layers back to front, with parallax offsets for the background layers.
    public final void drawWorld(Graphics graphics) {
        graphics.setColor(palette[3]);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.translate(shakeX + levelMarginX, shakeY);
        drawBackground(graphics);

        if (theme != 0) {
            graphics.translate(-scrollX, scrollY);
            drawWalls(graphics);
            graphics.translate(scrollX, -scrollY);
        }

        // Each layer scrolls at its own fraction of scrollX to create parallax. Java division
        // truncates toward zero, so each pair of translates cancels exactly.
        graphics.translate(-scrollX * 50 / 100, scrollY);
        drawBackdrop(graphics);
        graphics.translate(scrollX * 50 / 100, -scrollY);

        if (theme == 0) {
            graphics.translate(-scrollX * 75 / 100, scrollY);
            drawWalls(graphics);
            graphics.translate(scrollX * 75 / 100, -scrollY);
        }

        if (theme == 1) {
            graphics.translate(-scrollX * 30 / 100, scrollY * 5 / 6);
            drawStillActor(graphics);
            graphics.translate(scrollX * 30 / 100, -scrollY * 5 / 6);
        }

        graphics.translate(-scrollX * 40 / 100, scrollY * 5 / 6);
        drawActors(graphics, false);
        graphics.translate(scrollX * 40 / 100, -scrollY * 5 / 6);
        graphics.translate(-scrollX * 75 / 100, scrollY * 5 / 6);
        drawActors(graphics, true);
        graphics.translate(scrollX * 75 / 100, -scrollY * 5 / 6);
        graphics.translate(-scrollX, scrollY);
        drawObjects(graphics);
        Npc.paintRange(graphics, scrollX, scrollX + screenWidth);

        int untilIndex;
        // The index returned here is passed on, so the NPC drawing is split around the moving rows
        // or markers and the top layer.
        untilIndex = Npc.paintUntil(graphics, scrollX, scrollX + screenWidth);

        if (MovingRow.anyInitialized()) {
            MovingRow.drawAll(graphics);
            drawEffects(graphics, false);
        } else {
            drawMarkers(graphics);
        }

        int fromIndex;

        fromIndex = Npc.paintFrom(graphics, scrollX, scrollX + screenWidth, untilIndex);
        drawTopLayer(graphics);

        Npc.paintRangeFrom(graphics, scrollX, scrollX + screenWidth, fromIndex);

        drawEffects(graphics, true);
        drawPillars(graphics);
        // This resets the origin to zero whatever shake and scroll translates have built up.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());

        if (levelMarginX > 0) {
            graphics.setColor(palette[3]);
            graphics.fillRect(0, 0, levelMarginX, screenHeight);
            // The right bar is half a tile wider, to cover the background that is drawn past
            // screenWidth.
            graphics.fillRect(screenWidth - levelMarginX, 0, levelMarginX + TILE_SIZE / 2, screenHeight);
        }

        MovingRow.drawAllWarnings(graphics);
        paintByState(graphics);
        drawMessage(graphics);
    }

    public static final void drawTiled(Graphics graphics, int tileSet, int startX, int startY, int endX, int endY) {
        for (int y = startY; y < endY; y += HG.spriteTable[tileSet * 10 + 5]) {
            for (int x = startX; x < endX; x += HG.spriteTable[tileSet * 10 + 4]) {
                HG.drawSprite(graphics, x, y, tileSet, 0);
            }
        }
    }

    /**
     * Each effect is released, but the vectors themselves are not emptied here.
     */
    public static final void animateLayerEffects() {
        if (terrainEffects != null) {
            for (int index = 0; index < terrainEffects.size(); index++) {
                HG.animate((short[]) terrainEffects.elementAt(index));
            }
        }
        if (terrainEffects != null) {
            for (int index = 0; index < objectEffects.size(); index++) {
                HG.animate((short[]) objectEffects.elementAt(index));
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
        // random sequence, because levelSeed is applied as the seed right after.
        if (!keepSeed) {
            levelSeed = HG.randomSeed(false);
            testSeed = HG.randomSeed(false);
        }

        HG.applySeed(levelSeed);
        clearLevel();

        try {
            dataStream = new DataInputStream(this.getClass().getResourceAsStream("/data"));
            byte headerSize = dataStream.readByte();
            // The first byte of the resource gives the length of a leading block, the same block
            // loadUnlockTable reads as its counter table.
            dataStream.skipBytes(headerSize);

            if (Npc.itemData == null) {
                readTypeTable(dataStream);
            } else {
                // Each chunk begins with its length as a signed short. readTypeTable reads and
                // ignores that short, so skipping it here keeps both paths at the same position. A
                // chunk can be at most 32767 bytes.
                short chunkSize = dataStream.readShort();
                dataStream.skipBytes(chunkSize);
            }

            if (Npc.attrTable == null) {
                readAttributeTable(dataStream);
            } else {
                short chunkSize = dataStream.readShort();
                dataStream.skipBytes(chunkSize);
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
                dataStream.skipBytes(chunk);
            }

            readLevelHeader(dataStream);
            readLayers(dataStream);
            readEntries(dataStream);
            readVehicles(dataStream);
            readScripts(dataStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                dataStream.close();
            } catch (Exception ignored) {
            }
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
            Npc.itemData[index][5] = stream.readShort();
            Npc.itemData[index][6] = stream.readShort();
            Npc.itemData[index][7] = stream.readShort();
            Npc.itemData[index][8] = stream.readShort();
            Npc.itemData[index][9] = stream.readShort();
            byte dataLength = stream.readByte();
            // The lengths are pair counts, so each array holds two bytes per entry.
            Npc.nodeOffsets[index] = new byte[dataLength * 2];
            stream.readFully(Npc.nodeOffsets[index]);
            byte linkLength = stream.readByte();
            Npc.nodeLinks[index] = new byte[linkLength * 2];
            stream.readFully(Npc.nodeLinks[index]);
        }
    }

    private final void readAttributeTable(DataInputStream stream) throws IOException {
        stream.readShort();

        short count;

        Npc.attrTable = new short[count = stream.readShort()][];
        Npc.attrNameIds = new int[count];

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
            Npc.attrNameIds[index] = stream.readInt();
        }
    }

    private final void readLevelHeader(DataInputStream stream) throws IOException {
        stream.readShort();
        theme = stream.readByte();
        roadRows = stream.readByte();
        coinGoal = stream.readShort();
        timeTarget = stream.readShort();
        startCoins = stream.readShort();

        // The pair tables chosen here drive effect substitution in readLayers, so the level header
        // must be read before the layers.
        switch (theme) {
            case 0:
                terrainAnims = world0TerrainAnims;
                objectAnims = world0ObjectAnims;
                animOffset = 2;
                break;
            case 1:
                terrainAnims = world1TerrainAnims;
                objectAnims = null;
                animOffset = 1;
                break;
            case 2:
                terrainAnims = world2TerrainAnims;
                objectAnims = world2ObjectAnims;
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
        // entries are consumed only for gameMode 0 to 3, and the reads that follow depend on
        // that.
        switch (gameMode) {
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
                stream.skipBytes(count * 5);
                for (int index = 0; index < Npc.itemData.length; index++) {

                    // There is one mask bit per type id. Java uses only the low 6 bits of a long
                    // shift count, so ids are meaningful only in the range 0 to 63.
                    if ((discoveredGroups >> Npc.itemData[index][9] & 1) == 1) {
                        Npc.itemData[index][0] |= 0x400;
                        Npc.itemData[index][10] = -1;
                    }
                }
                break;
        }

        setCardSet(1);
    }

    private final void readVehicles(DataInputStream stream) throws IOException {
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
        gridRows = backdropRows;
        backdropTile = stream.readShort();
        backdrop = readTileLayer(stream, backdropCols, backdropRows);
        // Row counts are taken from the arrays actually returned, not from the header values.
        backdropRows = backdrop[0].length;
        wallCols = stream.readShort();
        wallRows = stream.readShort();

        // gridRows ends up as the row count of the tallest layer.
        if (wallRows > gridRows) {
            gridRows = wallRows;
        }

        wallTile = stream.readShort();
        wallLayer = readTileLayer(stream, wallCols, wallRows);
        wallRows = wallLayer[0].length;
        objectCols = stream.readShort();
        objectRows = stream.readShort();

        if (objectRows > gridRows) {
            gridRows = objectRows;
        }

        objectTile = stream.readShort();
        objectLayer = readTileLayer(stream, objectCols, objectRows);
        objectRows = objectLayer[0].length;

        short objectSpan = HG.spriteTable[objectTile * 10 + 1];

        int effectCount;
        int i;
        int j;
        int k;

        // The effect counter starts at 0 and new effects are appended, so the effects vector must
        // be empty on entry for cell index n to match vector element n.
        for (i = 0, effectCount = 0; i < objectLayer.length; i++) {
            for (j = 0; j < objectLayer[i].length; j++) {
                if (objectAnims != null) {
                    for (k = 0; k < objectAnims.length; k++) {
                        // Lookup keys are compared against the raw cell values, so the match has
                        // to happen before the packing below rewrites the cell.
                        if (objectAnims[k][0] == objectLayer[i][j]) {
                            short[] effect;
                            HG.setAnimation((effect = HG.createAnimation(-1)), objectAnims[k][1]);
                            objectEffects.addElement(effect);
                            // Effect cells are stored as -(n + 2) so that -1 still means an empty
                            // cell and the first effect becomes -2. Because the result is cast to
                            // a byte, only effect indices up to 126 fit without wrapping.
                            objectLayer[i][j] = (byte)(-(effectCount + 2));
                            effectCount++;
                            break;
                        }
                    }
                }

                if (objectLayer[i][j] >= 0) {
                    // The cell number is split into a column (low nibble) and a row (high nibble)
                    // within the sheet. For example, with 8 frames per sheet row, cell 19 becomes
                    // 3 | 2 << 4 = 35. Effect cells are already negative here and are left alone.
                    objectLayer[i][j] = (byte)(objectLayer[i][j] % objectSpan << 0 | objectLayer[i][j] / objectSpan << 4);
                }
            }
        }

        terrainCols = stream.readShort();
        terrainRows = stream.readShort();

        if (terrainRows > gridRows) {
            gridRows = terrainRows;
        }

        terrainTile = stream.readShort();
        terrainLayer = readTileLayer(stream, terrainCols, terrainRows);
        terrainRows = terrainLayer[0].length;

        short itemSpan = HG.spriteTable[terrainTile * 10 + 1];

        int itemEffectCount;

        for (i = 0, itemEffectCount = 0; i < terrainLayer.length; i++) {
            for (j = 0; j < terrainLayer[i].length; j++) {
                if (terrainAnims != null) {
                    for (k = 0; k < terrainAnims.length; k++) {
                        if (terrainAnims[k][0] == terrainLayer[i][j]) {
                            short[] effect;

                            HG.setAnimation((effect = HG.createAnimation(-1)), terrainAnims[k][1]);
                            terrainEffects.addElement(effect);
                            terrainLayer[i][j] = (byte)(-(itemEffectCount + 2));
                            itemEffectCount++;
                            break;
                        }
                    }
                }

                if (terrainLayer[i][j] >= 0) {
                    terrainLayer[i][j] = (byte)(terrainLayer[i][j] % itemSpan << 0 | terrainLayer[i][j] / itemSpan << 4);
                }
            }
        }

        allocateRoadRows(roadRows);
        // The path grid is sized 64 by the tallest layer.
        PathNode.grid = new PathNode[64][gridRows];
    }


    /**
     * Layout 0 shares the band drawing of layouts 1, 2, 3 and 5 unless the bar has sunk too far.
     * Layouts 8 and 9 draw a framed panel instead.
     */
    private final void paintMainArea(Graphics graphics) {
        switch (this.layoutState) {
            case 0:
                {
                    // margin is half the unused height, plus 1. With screenHeight 320 and
                    // gridRows 10 the grid takes 240, so margin is 41 and the method returns once
                    // barTop reaches 279.
                    int margin = (this.screenHeight - Math.min(this.screenHeight, this.gridRows * TILE_SIZE) >> 1) + 1;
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
                // This simplifies to barTop + 80 - spriteTable[1635], so the second tile row ends on
                // the bottom edge of the 80-pixel band.
                drawTiled(graphics, 163, 0, (this.screenHeight - HG.spriteTable[1635]) - (this.screenHeight - 80 - this.barTop), this.screenWidth, this.screenHeight);
                drawParticles(graphics, 0, this.barTop + 10);
                break;
            case 8:
            case 9:
                // Panel width is the product of two table entries plus 15. The panel is centred:
                // with screenWidth 240 and panelWidth 175 it spans x 32 to 207.
                int panelWidth = HG.spriteTable[2034] * HG.spriteTable[2031] + 15;
                int panelTop = this.barY;
                HG.drawSprite(graphics, this.screenWidth - panelWidth >> 1, panelTop + HG.spriteTable[2034] + 15, 199, 0);
                HG.drawSprite(graphics, this.screenWidth + panelWidth >> 1, panelTop + HG.spriteTable[2034] + 15, 200, 0);
                int panelLeft = this.screenWidth - panelWidth >> 1;
                graphics.setColor(this.palette[36]);
                graphics.fillRect(panelLeft + HG.spriteTable[1674], panelTop, panelWidth - 2 * HG.spriteTable[1674], HG.spriteTable[2034] + 15);
                // Middle tiles stop one tile width short of the right edge, which leaves room for
                // the right cap drawn below.
                for (int j = panelLeft + HG.spriteTable[1674]; j < (this.screenWidth + panelWidth >> 1) - HG.spriteTable[1674]; j += HG.spriteTable[1674]) {
                    HG.drawSprite(graphics, j, panelTop, 167, 1);
                }
                HG.drawSprite(graphics, panelLeft, panelTop, 167, 0);
                HG.drawSprite(graphics, (this.screenWidth + panelWidth >> 1) - HG.spriteTable[1674], panelTop, 167, 2);
                if (this.layoutState == 8) {
                    HG.drawSprite(graphics, this.screenWidth - HG.spriteTable[1604] >> 1, panelTop + (HG.spriteTable[1605] << 1) / 3, 160, 16392);
                }
                // The side columns repeat down to the bottom of the screen.
                for (int j = panelTop + HG.spriteTable[1675]; j < this.screenHeight; j += HG.spriteTable[1675]) {
                    HG.drawSprite(graphics, panelLeft, j, 167, 16);
                    HG.drawSprite(graphics, (this.screenWidth + panelWidth >> 1) - HG.spriteTable[1674], j, 167, 18);
                }
                break;
            default:
                break;
        }
        graphics.setColor(this.palette[5]);
        // This reduces to barTop + 11, so the card row tracks the bar.
        int y = this.screenHeight - 65 - 4 - (this.screenHeight - 80 - this.barTop);
        switch (this.layoutState) {
            case 1:
                if (this.cardCount > 0) {
                    // Fills the inside of the focused card's 64x64 frame, 2 pixels in from its
                    // top-left corner.
                    graphics.fillRect(this.screenWidth / 2 + -32 + this.dragOffset + 0 + this.cardScroll + this.selectedCard * 75 + 2, y + 2, 61, 61);
                }
                // falls through
            default:
	        // Card i sits at screenWidth/2 - 32 + dragOffset + cardScroll + i*75, because the
	        // selectedCard terms cancel. The pitch is 75 for a 64-pixel frame. Drawing runs right from
	        // the focused card and stops at the first card that starts past the right edge.
	        for(int card = this.selectedCard; card < this.cardCount; card++) {
	            int cardX;
	            if ((cardX = this.screenWidth / 2 + -32 + this.dragOffset + (card - this.selectedCard) * 75 + this.cardScroll + this.selectedCard * 75) > this.screenWidth) {
	                break;
	            }
	            graphics.drawRect(cardX, y, 64, 64);
	            // Entries id*10+4 and id*10+5 are used as width and height to centre the sprite in
	            // the 65-pixel cell.
	            HG.drawSprite(graphics, cardX + ((65 - HG.spriteTable[this.cardSprites[card] * 10 + 4]) / 2), y + ((65 - HG.spriteTable[this.cardSprites[card] * 10 + 5]) / 2), this.cardSprites[card], this.cardFrames[card]);
	
				// State 0 adds two overlay sprites at the top-left and bottom-right corners.
				if (this.cardKinds[card] == 0) {
			        HG.drawSprite(graphics, cardX, y, 186, 0);
			        HG.drawSprite(graphics, cardX + 65, y + 65, 187, 0);
				}
	        }
				
	        // Cards left of the focused one are drawn until one lies wholly beyond the left edge,
	        // past -65.
	        for(int card = this.selectedCard - 1; card >= 0; card--) {
	            int cardX;
	            if ((cardX = this.screenWidth / 2 + -32 + this.dragOffset + (-(this.selectedCard - card)) * 75 +  this.cardScroll + this.selectedCard * 75) < -65) {
	                break;
	            }
	            graphics.drawRect(cardX, y, 64, 64);
				HG.drawSprite(graphics, cardX + ((65 - HG.spriteTable[this.cardSprites[card] * 10 + 4]) / 2), y + ((65 - HG.spriteTable[this.cardSprites[card] * 10 + 5]) / 2), this.cardSprites[card], this.cardFrames[card]);

	            if (this.cardKinds[card] == 0) {
			        HG.drawSprite(graphics, cardX, y, 186, 0);
			        HG.drawSprite(graphics, cardX + 65, y + 65, 187, 0);
				}
	        }
                break;
            case 4:
            case 6:
                paintBottomBar(graphics);
                break;
			case 8:
			case 9:
				int panelWidth = HG.spriteTable[2034] * HG.spriteTable[2031] + 15;
				int indicatorOffset = HG.spriteTable[2034] + 15;
				int panelTop = this.barY;
				// The indicator row is centred on the panel width less 15.
				int indicatorX = this.screenWidth - panelWidth + 15 >> 1;
				for(int page = 0; page < HG.spriteTable[2031]; page++) {
					// The current page passes its index with bit 0x10 set; the others pass the
					// index alone.
					if (page == this.selectedCard) {
						HG.drawSprite(graphics, indicatorX + page * HG.spriteTable[2034], panelTop + indicatorOffset, 203, page << 0 | 0x10);
					} else {
						HG.drawSprite(graphics, indicatorX + page * HG.spriteTable[2034], panelTop + indicatorOffset, 203, page << 0 | 0x0);
					}
				}
				break;
		}
		
        if (this.layoutState == 1) {
            // Arrows appear only when a neighbour exists on that side. Each switches frame once
            // the drag passes 10 pixels toward it.
            if (this.selectedCard > 0) {
                // The left edge of the focused card; the matching right-edge value below uses +32.
                int arrowX = this.screenWidth / 2 + this.dragOffset - 32 + this.cardScroll + this.selectedCard * 75;
                if (this.dragOffset < -10) {
                    HG.drawSprite(graphics, arrowX, y + 32, 161, 16389);
                } else {
                    HG.drawSprite(graphics, arrowX, y + 32, 161, 16384);
                }
            }
            if (this.selectedCard < this.cardCount - 1) {
				int arrowX = this.screenWidth / 2 + this.dragOffset + 32 + this.cardScroll + this.selectedCard * 75;
				if (this.dragOffset > 10) {
					HG.drawSprite(graphics, arrowX, y + 32, 161, 16394);
				} else
					HG.drawSprite(graphics, arrowX, y + 32, 161, 16393);
			}

            drawTicker(graphics);
            // The price tag is shown only for gameMode 0 or 3.
            if(gameMode == 0 || gameMode == 3) paintPriceTag(graphics);
        }
    }

    private final void paintSideButtons(Graphics graphics, boolean showRightButton) {
		if (this.previousCommandIcon != -1) HG.drawSprite(graphics, 3 + HG.spriteTable[1854] - this.commandSlide, this.screenHeight + HG.spriteTable[1855] * 2, 185, this.previousCommandIcon);
        // commandIcon is hidden only while it equals 16384, scriptWait is 56 and blinkOn is set. A
        // value of -1 always hides it.
        if (this.commandIcon != -1 && (this.commandIcon != 16384 || this.scriptWait != 56 || !this.blinkOn)) {
			HG.drawSprite(graphics, 3 - this.commandSlide, this.screenHeight + this.commandSlide, 185, this.commandIcon);
        }
        if(showRightButton)
        	HG.drawSprite(graphics, this.screenWidth - 3 - HG.spriteTable[1854], this.screenHeight, 185, 16389);
    }

    /**
     * In layout 3, markerX and markerY place the marker relative to the cursor. Items -3 and -2
     * are centred by half their sprite size; other items use their own data.
     */
    private final void paintCursor(Graphics graphics) {
        if (!this.showCursor) {
            return;
        }
        int markerX = 0, markerY = 0;
        if (this.layoutState == 3) {
            switch (this.selectedIndex) {
                case -3:
					HG.drawSprite(graphics, this.cursorX - (markerX = HG.spriteTable[1894] / 2) + this.levelMarginX, this.cursorY - (markerY  = HG.spriteTable[1895] / 2), 189, 0);
					break;
				case -2:
                    HG.drawSprite(graphics, this.cursorX - (markerX = HG.spriteTable[1884] / 2) + this.levelMarginX, this.cursorY - (markerY  = HG.spriteTable[1885] / 2), 188, 0);
                    break;
				default:
					short spriteOffsetX = Npc.itemData[this.selectedIndex][5];
					short spriteOffsetY = Npc.itemData[this.selectedIndex][6];
					short frame = Npc.itemData[this.selectedIndex][3];
					// -32768 (Short.MIN_VALUE) here means no frame is given, so frame 0 is drawn.
					if (frame != -32768)
						HG.drawSprite(graphics, this.cursorX - spriteOffsetX + this.levelMarginX, this.cursorY - spriteOffsetY, Npc.itemData[this.selectedIndex][1], frame);
					else
						HG.drawSprite(graphics, this.cursorX - spriteOffsetX + this.levelMarginX, this.cursorY - spriteOffsetY, Npc.itemData[this.selectedIndex][1], 0);
					if (this.placementValid) {
						// Blinks white for 3 of every 20 frames.
						Npc.paintCells(graphics, this.selectedIndex, this.cursorX + this.levelMarginX, this.cursorY, (frameCounter % 20) < 3 ? 0xFFFFFF : 0x900000);
					}
					int bestColumn = 0;
					// Pairs in nodeOffsets are read as (column, row). The pair with the largest
					// row wins, and ties go to the largest column. With pairs (0,1), (2,1), (1,0)
					// this gives column 2, so markerX is 48. An empty array leaves markerX at 0.
					for(int bestRow = Integer.MIN_VALUE, pair = 0; pair < Npc.nodeOffsets[this.selectedIndex].length; pair += 2) {
						if (bestRow < Npc.nodeOffsets[this.selectedIndex][pair + 1]) {
							bestColumn = Npc.nodeOffsets[this.selectedIndex][pair + 0];
							bestRow = Npc.nodeOffsets[this.selectedIndex][pair + 1];
						} else if (bestRow == Npc.nodeOffsets[this.selectedIndex][pair + 1]) bestColumn = Math.max(bestColumn, Npc.nodeOffsets[this.selectedIndex][pair + 0]);
					}
					markerX = bestColumn * TILE_SIZE;
					markerY = 0;
					break;
            }
        }

        switch (this.layoutState) {
            case 2:
                HG.drawSprite(graphics, this.cursorX + this.levelMarginX, this.cursorY, 184, 16395);
                return;
            case 3:
                if (this.placementValid) {
                    HG.drawSprite(graphics, this.cursorX + markerX + this.levelMarginX, this.cursorY + markerY, 184, 16396);
                } else {
                    HG.drawSprite(graphics, this.cursorX + markerX + this.levelMarginX, this.cursorY + markerY, 184, 16397);
                }
                return;
            case 5:
            case 6:
                HG.drawSprite(graphics, HG.spriteTable[1954] + (this.screenWidth - HG.spriteTable[1954] - HG.spriteTable[1904] - HG.spriteTable[1974] >> 1) + 11, 18, 184, 16396);
	            return;
        }
    }

    /**
     * Rounds cursorX, shifted by scrollX, to the nearest multiple of 24; a remainder of exactly
     * 12 rounds down. With scrollX 10 and cursorX 30, the sum 40 rounds to 48, giving cursorX 38.
     * cursorY is rounded the same way but measured up from the top of the 80-pixel band.
     */
    private final void snapToGrid() {
        int cell;
        if ((cell = this.scrollX + this.cursorX) % TILE_SIZE > 12) {
            cell += TILE_SIZE;
        }
        this.cursorX = cell / TILE_SIZE * TILE_SIZE - this.scrollX;
        if ((cell = this.scrollY + this.screenHeight - 80 - this.cursorY) % TILE_SIZE > 12) {
            cell += TILE_SIZE;
        }
        this.cursorY = this.scrollY + this.screenHeight - 80 - cell / TILE_SIZE * TILE_SIZE;
        // Movement counters are cleared so the snapped position starts at rest.
        this.verticalSteps = 0;
        this.horizontalSteps = 0;
        this.cursorSpeedY = 0;
        this.cursorSpeedX = 0;
    }

    public final void paintBottomBar(Graphics graphics) {
        // stripTop is the top of the bar's tile strip; the strip sits above a panel textBoxHeight
        // tall.
        int stripTop = this.screenHeight - HG.spriteTable[1625] - this.textBoxHeight - 10 - 4;
        graphics.setColor(this.palette[26]);
		graphics.fillRect(0, stripTop + HG.spriteTable[1625], this.screenWidth, this.textBoxHeight - HG.spriteTable[1625]);
		drawTiled(graphics, 162, 0, stripTop, this.screenWidth, stripTop + HG.spriteTable[1625]);
		drawTiled(graphics, 163, 0, (this.screenHeight - HG.spriteTable[1625] - HG.spriteTable[1635]), this.screenWidth, this.screenHeight - HG.spriteTable[1625]);
		drawTiled(graphics, 162, 0, this.screenHeight - HG.spriteTable[1625], this.screenWidth, this.screenHeight);
		if (this.leftButtonIcon != -1) {
			HG.drawSprite(graphics, HG.spriteTable[1604] + 0, this.screenHeight, 160, this.leftButtonIcon);
        }
        if (this.rightButtonIcon != -1) {
            HG.drawSprite(graphics, this.screenWidth - HG.spriteTable[1604] * 2 - 0, this.screenHeight, 160, this.rightButtonIcon);
        }
        drawLayout(graphics, this.bottomLabels, 5, this.screenHeight - HG.spriteTable[1625] - this.textBoxHeight - 4, 20);
	}

	// Returns the drawn width; with a null graphics it only measures.
	private final int drawDigits(final Graphics graphics, int x, final int y, int value) {
		// Negative values draw nothing and measure 0.
		if (value < 0) {
			return 0;
		}
		int digits = 0;
		int rest = value;
		// do-while so that 0 still counts as one digit.
		do {
			++digits;
		} while ((rest /= 10) > 0);
		final int digitWidth = HG.spriteTable[1924] + 1;
		if (graphics != null) {
			// Digits are drawn right to left from the last slot. For 305 with digit width w, the 5
			// lands at x+3w, the 0 at x+2w and the 3 at x+w.
			x += digits * digitWidth;
			do {
				HG.drawSprite(graphics, x, y, 192, value % 10);
				value /= 10;
				x -= digitWidth;
			} while (value > 0);
		}
		return digits * digitWidth;
	}
    
    
    private final void paintScore(final Graphics graphics) {
        if (!this.showMoney) {
            return;
        }
        if (this.layoutState != 7) {
	        HG.drawSprite(graphics, this.screenWidth, 0, 190, 0);
	        // Measures first with a null graphics so the count ends 32 pixels from the right edge.
	        this.drawDigits(graphics, this.screenWidth - 32 - this.drawDigits(null, 0, 0, this.shownCoins), 4, this.shownCoins);
	    } else {
	        HG.drawSprite(graphics, this.screenWidth / 2 + HG.spriteTable[1904] / 2, this.screenHeight / 2 + 6, 191, this.coinIconFrame);
			this.drawDigits(graphics, this.screenWidth / 2 + HG.spriteTable[1904] / 2 - HG.spriteTable[1914] - this.drawDigits(null, 0, 0, this.shownCoins), this.screenHeight / 2 + 6, this.shownCoins);
		}
    }

    private final void paintPriceTag(final Graphics graphics) {
        // The tag is hidden while a card is being dragged.
        if (this.dragOffset != 0) {
            return;
        }
        int priceWidth = this.drawDigits(null, 0, 0, this.cardPrices[this.selectedCard]) + 12 + HG.spriteTable[1914];
	    final short type = this.cardTypes[this.selectedCard];
	    int countWidth;
	    // No secondary amount is shown when there is no item or its value at offset 10 is
	    // negative.
	    if (type < 0 || Npc.itemData[type][10] < 0) {
	        countWidth = 0;
	    } else {
	        countWidth = this.drawDigits(null, 0, 0, Npc.itemData[type][10]) + HG.spriteTable[1944] + 10;
	    }
		int tagLeft = (this.screenWidth >> 1) - HG.spriteTable[1674];
		int w = HG.spriteTable[1674];
		// The tag needs ceil((priceWidth + countWidth - 2w) / w) middle tiles between two caps, and
		// is shifted left by half of them. With priceWidth + countWidth = 70 and w = 16, that is 3
		// tiles and a 24-pixel shift.
		// Content narrower than two caps gives zero or fewer tiles, so there is no loop and no
		// shift.
		final int innerWidth = priceWidth + countWidth - (w << 1);
		int tiles = innerWidth / w;
	    if (innerWidth % w > 0) {
	        ++tiles;
	    }
		if(tiles > 0)
			tagLeft -= (tiles * w >> 1);
	    HG.drawSprite(graphics, tagLeft, barTop - HG.spriteTable[1675], 167, 0);
		HG.drawSprite(graphics, tagLeft, barTop, 167, 32);
		int x = tagLeft + w;
		for (int k = 0; k < tiles; ++k) {
			HG.drawSprite(graphics, x, barTop - HG.spriteTable[1675], 167, 1);
			HG.drawSprite(graphics, x, barTop, 167, 33);
			x += w;
		}
		HG.drawSprite(graphics, x, barTop - HG.spriteTable[1675], 167, 2);
		HG.drawSprite(graphics, x, barTop, 167, 34);
		// Right-aligns the price inside the last cap, 6 pixels from its edge.
		x = x + (w - this.drawDigits(null, 0, 0, this.cardPrices[this.selectedCard]) - 6);
		final int coinY = barTop - (HG.spriteTable[1915] >> 1) + HG.spriteTable[1677];
		HG.drawSprite(graphics, x, coinY, 191, 0);
		final int digitsY = coinY + (HG.spriteTable[1915] - HG.spriteTable[1925] >> 1);
		this.drawDigits(graphics, x, digitsY, this.cardPrices[this.selectedCard]);
	    if (countWidth > 0) {
	        final int countX = tagLeft + 6;
	        HG.drawSprite(graphics, countX, digitsY, 194, 0);
			this.drawDigits(graphics, countX + HG.spriteTable[1944], digitsY, Npc.itemData[type][10]);
		}
	}

	private final void paintTimer(final Graphics graphics) {
		if (!this.showTimer) {
			return;
        }

		HG.drawSprite(graphics, 0, 0, 195, 0);
		this.drawTime(graphics, 44, 4, this.queryValue(0), false);
	}

	/**
	 * Splits time by 60 into two fields, each padded to two digits: 125 shows as 02 and 05. The
	 * separator is drawn only when the second field is even, so it blinks unless steady forces it on.
	 */
	private final void drawTime(final Graphics graphics, int x, final int y, final int time, final boolean steady) {
		int minutes = time / 60;
		int seconds = time % 60;
		if (minutes < 10) {
			x += this.drawDigits(graphics, x, y, 0);
		}
		x += this.drawDigits(graphics, x, y, minutes);
		if ((seconds & 0x1) == 0x0 || steady) {
			HG.drawSprite(graphics, x, y, 193, 0);
		}
		if (seconds < 10) {
			x += HG.spriteTable[1934] + this.drawDigits(graphics, x + HG.spriteTable[1934], y, 0);
		} else {
			x += HG.spriteTable[1934];
		}
		this.drawDigits(graphics, x, y, seconds);
	}

	public final void paintOverlay(final Graphics graphics) {
		int width = 0;
		// resultsScroll shifts the whole list vertically, acting as the scroll offset.
		int y = HG.spriteTable[1625] * 2 + this.resultsScroll;
		if (this.panelY != 0) return;
		graphics.setFont(Game.fonts[1]);
		graphics.setColor(0xFFFFFF);
		// Clips off a top band two strip-heights tall and a bottom band one strip-height tall.
		graphics.setClip(0, HG.spriteTable[1625] * 2, this.screenWidth, this.screenHeight - HG.spriteTable[1625] - HG.spriteTable[1625] * 2);
		
		drawScrollingItem(2, 5, y, palette[19], this.palette[14], graphics);
		y += this.itemData[19] + 2;
		drawScrollingItem(0, 5, y, palette[18], this.palette[14], graphics);
		y += this.itemData[1] + 2;

		width = drawDigits(null, 0, 0, this.coinTotal);
		// If the number, its icon and the label fit on one line with 15 pixels to spare, the
		// number sits beside the label. Otherwise it goes on its own line and y advances.
		if (width + HG.spriteTable[1914] + HG.stringWidth((String) Game.itemLines[0].lastElement(), Game.fonts[this.itemData[3]]) + 15 < this.screenWidth) {
			int lineHeight = Math.max(HG.spriteTable[1915], HG.getFontHeight(this.itemData[3]));
			HG.drawSprite(graphics, this.screenWidth - width - 5, y -2 - lineHeight + (lineHeight - HG.spriteTable[1915] >> 1), 191, this.coinIconFrame);
			this.drawDigits(graphics, this.screenWidth - width - 5, y -2 - lineHeight + (lineHeight - HG.spriteTable[1925] >> 1), this.shownCoins);
		} else {
			HG.drawSprite(graphics, this.screenWidth - width - 5, y, 191, this.coinIconFrame);
			this.drawDigits(graphics, this.screenWidth - width - 5, y + (HG.spriteTable[1915] - HG.spriteTable[1925] >> 1), this.shownCoins);
			y += HG.spriteTable[1915];
		}
		drawScrollingItem(1, 5, y, this.palette[18], this.palette[14], graphics);
		y += this.itemData[10] + 10;
		
		// Width of four digits plus the separator.
		width = (HG.spriteTable[1924] + 1 << 2) + HG.spriteTable[1934];
		if (width + HG.spriteTable[1964] + HG.stringWidth((String) Game.itemLines[1].lastElement(), Game.fonts[this.itemData[12]]) + 15 < this.screenWidth) {
			int lineHeight = Math.max(HG.spriteTable[1965], HG.getFontHeight(this.itemData[12]));
			HG.drawSprite(graphics, this.screenWidth - width + 0 - 5, y -10 - lineHeight + (lineHeight - HG.spriteTable[1965] >> 1), 196, this.timeIconFrame);
			this.drawTime(graphics, this.screenWidth - width - 5, y -10 - lineHeight + (lineHeight - HG.spriteTable[1925] >> 1), this.shownTime, true);
		} else {
			HG.drawSprite(graphics, this.screenWidth - width - 5, y, 196, this.timeIconFrame);
			this.drawTime(graphics, this.screenWidth - width - 5, y + (HG.spriteTable[1965] - HG.spriteTable[1925] >> 1), this.shownTime, true);
			y += HG.spriteTable[1965];
		}
		if (this.shownCoins == this.coinTotal) {
			// medal starts at 2 and drops by one for each target met: coins within coinGoal and time
			// within timeTarget.
			int medal = 2;
			if (this.coinTotal <= this.coinGoal) {
				--medal;
			}
			if (this.queryValue(0) <= this.timeTarget) {
				--medal;
			}
			drawScrollingItem(3, 5, y, this.palette[19], this.palette[14], graphics);
			y += Game.itemData[28] + 2;

			if (this.levelResults[this.currentLevel] > medal) {
				// Each animation frame is held for 5 ticks.
				int frame = Game.frameCounter % (HG.spriteTable[1641] * 5) / 5;
				HG.drawSprite(graphics, this.screenWidth / 2, y, 164, frame << 0 | medal << 4);
				y += HG.spriteTable[1645];
			}
			y += 10;
			drawScrollingItem(5, 5, y, this.palette[18], this.palette[14], graphics);
			y += Game.itemData[46] + 2;
			
			drawScrollingItem(0, 5, y, this.palette[18], this.palette[14], graphics);
			y += Game.itemData[1] + 2;

			width = drawDigits(null, 0, 0, this.coinGoal);
			if (width + HG.spriteTable[1914] + HG.stringWidth((String) Game.itemLines[0].lastElement(), Game.fonts[this.itemData[3]]) + 15 < this.screenWidth) {
				int lineHeight = Math.max(HG.spriteTable[1915], HG.getFontHeight(this.itemData[3]));
				HG.drawSprite(graphics, this.screenWidth - width - 5, y - 2 - lineHeight + (lineHeight - HG.spriteTable[1915] >> 1), 191, 0);
				this.drawDigits(graphics, this.screenWidth - width - 5, y -2 - lineHeight + (lineHeight - HG.spriteTable[1925] >> 1), this.coinGoal);
			} else {
				HG.drawSprite(graphics, this.screenWidth - width - 5, y, 191, 0);
				this.drawDigits(graphics, this.screenWidth - width - 5, y + (HG.spriteTable[1915] - HG.spriteTable[1925] >> 1), this.coinGoal);
				y += HG.spriteTable[1915];
			}

			drawScrollingItem(1, 5, y, this.palette[18], this.palette[14], graphics);
			y += Game.itemData[10] + 2;
			width = (HG.spriteTable[1924] + 1 << 2) + HG.spriteTable[1934];
			if (width + HG.spriteTable[1964] + HG.stringWidth((String) Game.itemLines[1].lastElement(), Game.fonts[this.itemData[12]]) + 15 < this.screenWidth) {
				int lineHeight = Math.max(HG.spriteTable[1965], HG.getFontHeight(this.itemData[12]));
				HG.drawSprite(graphics, this.screenWidth - width + 0 - 5, y - 2 - lineHeight + (lineHeight - HG.spriteTable[1965] >> 1), 196, 0);
				this.drawTime(graphics, this.screenWidth - width - 5, y -2 - lineHeight + (lineHeight - HG.spriteTable[1925] >> 1), this.timeTarget, true);
			} else {
				HG.drawSprite(graphics, this.screenWidth - width - 5, y, 196, 0);
				this.drawTime(graphics, this.screenWidth - width - 5, y + (HG.spriteTable[1965] - HG.spriteTable[1925] >> 1), this.timeTarget, true);
				y += HG.spriteTable[1965];
			}
			
			if (Game.clearedLevels == 0L || recordLevelCleared(-1)) {
				y += 10;
				drawScrollingItem(6, 5, y, palette[18], palette[14], graphics);
				y += itemData[55] + 2;
			}
			
			// Every other level holds gold, and this level has just won it.
			boolean allGoldNow = false;
			if (this.levelResults[this.currentLevel] != 0 && medal == 0) {
				allGoldNow = true;
				for (int level = 0; level < this.levelResults.length; ++level) {
					if (this.levelResults[level] != 0 && level != this.currentLevel) {
						allGoldNow = false;
					}
				}
			}
			if (allGoldNow) {
				y += 10;
				drawScrollingItem(7, 5, y, this.palette[19], this.palette[14], graphics);
				y += Game.itemData[64] + 2 + 10;
			}
		}
		// Stores the content height without the scroll offset.
		this.textBoxHeight = y - this.resultsScroll;
		graphics.setClip(0, this.screenHeight - HG.spriteTable[1625], this.screenWidth, HG.spriteTable[1625]);
		// The lower arrow shows when content runs past the visible area; the upper arrow shows
		// when the list is scrolled up.
		if (y > this.screenHeight - HG.spriteTable[1625]) {
			HG.drawSprite(graphics, (this.screenWidth >> 1) - HG.spriteTable[1604], this.screenHeight, 160, 16391);
		}
		if (this.resultsScroll < 0) {
			HG.drawSprite(graphics, (this.screenWidth >> 1) + HG.spriteTable[1604], this.screenHeight, 160, 16392);
		}
	}
	
	private final void drawMessage(final Graphics graphics) {
        // Shown only while messageTimer is below messageDelay.
        if (this.messageLines == null || this.messageTimer >= this.messageDelay) {
            return;
        }
		if (this.messageLines.size() == 1) {
			HG.drawText(graphics, this.screenWidth / 2, this.screenHeight / 2 + this.messageOffsetY, (String)this.messageLines.elementAt(0), 8, Graphics.HCENTER | Graphics.BOTTOM, 3, this.messageColor, 0);
        } else {
            for (int i = 0; i < this.messageLines.size(); ++i) {
                // Lines stack upward so the last one sits at the centre plus messageOffsetY. With 3
                // lines the offsets are -2, -1 and 0 font heights.
                HG.drawText(graphics, this.screenWidth / 2, this.screenHeight / 2 + this.messageOffsetY + (i - (this.messageLines.size() - 1)) * HG.getFontHeight(8), (String)this.messageLines.elementAt(i), 8, Graphics.HCENTER | Graphics.BOTTOM, 3, this.messageColor, 0);
            }
        }
    }


  public short selectionIndex = 0;

  public final synchronized void showTextBox(int text) {
    this.bottomLabels = createTextLayout(Game.screenWidth - 10, 66, 0, 160);
    addLayoutText(this.bottomLabels, HG.getText(text), this.textStyle);
    int[] line = (int[])this.bottomLabels[0];
    // The box height is the content height line[9], clamped between a minimum and half the screen
    // less the font height and twice the margin. For example, with a 320 screen, 16 font and
    // margin 4: min(136, max(76, 50)) = 76. If the cap is smaller than the minimum, the cap wins.
    // When layoutState is 7, the minimum is 40 instead of 80.
    if (this.layoutState != 7)
      this.textBoxHeight = Math.min(Game.screenHeight / 2 - Game.fonts[8].getHeight() - HG.spriteTable[1625] * 2, Math.max(80 - HG.spriteTable[1625], line[9]));
    else {
      this.textBoxHeight = Math.min(Game.screenHeight / 2 - Game.fonts[8].getHeight() - HG.spriteTable[1625] * 2, Math.max(40 - HG.spriteTable[1625], line[9]));
    }
    // Written back so the layout uses the clamped height rather than the content height.
    line[3] = this.textBoxHeight;
  }

  public final synchronized void showTipBox(int text) {
    this.bottomLabels = createTextLayout(Game.screenWidth - 10, 66, 0, 160);
    addLayoutText(this.bottomLabels, HG.getText(66), this.tipStyle);
    addLayoutText(this.bottomLabels, HG.getText(text), this.textStyle);
    int[] line = (int[])this.bottomLabels[0];
    if (this.layoutState != 7)
      this.textBoxHeight = Math.min(Game.screenHeight / 2 - Game.fonts[8].getHeight() - HG.spriteTable[1625] * 2, Math.max(80 - HG.spriteTable[1625], line[9]));
    else {
      this.textBoxHeight = Math.min(Game.screenHeight / 2 - Game.fonts[8].getHeight() - HG.spriteTable[1625] * 2, Math.max(40 - HG.spriteTable[1625], line[9]));
    }
    line[3] = this.textBoxHeight;
  }

  public final synchronized void showOptionsBox(int text, int rows) {
    this.bottomLabels = createTextLayout(Game.screenWidth - 10, 66, 0, 160);
    addLayoutText(this.bottomLabels, HG.getText(text), this.textStyle);
    // rows indexes menuGroups, so it must be 0 to 8. Row 0 adds no option lines.
    for (int i = 0; i < this.menuGroups[rows].length; i++) {
      addLayoutText(this.bottomLabels, HG.getText(this.menuGroups[rows][i]), this.optionStyle);
    }
    int[] line = (int[])this.bottomLabels[0];
    // The extra 14 pixels of content height leave room below the option lines.
    this.textBoxHeight = Math.min(Game.screenHeight / 2 - Game.fonts[8].getHeight() - HG.spriteTable[1625] * 2, Math.max(80 - HG.spriteTable[1625], line[9] + 4 + 10));
    line[3] = this.textBoxHeight;
  }

  public final synchronized void showHeadedTextBox(int heading, int text) {
    this.bottomLabels = createTextLayout(Game.screenWidth - 10, 66, 0, 160);
    addLayoutText(this.bottomLabels, HG.getText(heading), this.headingStyle);
    addLayoutText(this.bottomLabels, HG.getText(text), this.textStyle);
    int[] line = (int[])this.bottomLabels[0];
    this.textBoxHeight = Math.min(Game.screenHeight / 2 - Game.fonts[8].getHeight() - HG.spriteTable[1625] * 2, Math.max(80 - HG.spriteTable[1625], line[9] + 4 + 10));
    line[3] = this.textBoxHeight;
  }

  public final synchronized void showIconTextBox(int text, int spriteIndex, int effectId) {
    this.bottomLabels = createTextLayout(Game.screenWidth - 10, 66, 0, 160);
    this.iconTextStyle[7] = spriteIndex;
    this.iconTextStyle[9] = effectId;
    if (spriteIndex != -1) {
      // Sprite records are 10 ints apiece. Flag 0x20 offsets by all of field 5 and flag 0x2 by
      // half of it, less field 7 in every case. With index -1, field 8 keeps its previous value.
      if ((HG.spriteTable[spriteIndex * 10 + 3] & 0x20) != 0)
        this.iconTextStyle[8] = HG.spriteTable[spriteIndex * 10 + 5] - HG.spriteTable[spriteIndex * 10 + 7];
      else if ((HG.spriteTable[spriteIndex * 10 + 3] & 0x2) != 0)
        this.iconTextStyle[8] = HG.spriteTable[spriteIndex * 10 + 5] / 2 - HG.spriteTable[spriteIndex * 10 + 7];
      else {
        this.iconTextStyle[8] = -HG.spriteTable[spriteIndex * 10 + 7];
      }
    }
    // iconTextStyle is shared, so the sprite and effect set above stay in it for later layouts.
    addLayoutText(this.bottomLabels, HG.getText(text), this.iconTextStyle);
    int[] line = (int[])this.bottomLabels[0];
    this.textBoxHeight = Math.min(Game.screenHeight / 2 - Game.fonts[8].getHeight() - HG.spriteTable[1625] * 2, Math.max(80 - HG.spriteTable[1625], line[9] + 4 + 10));
    line[3] = this.textBoxHeight;
  }

  public final void reset() {
    this.showTestButton = true;
    this.inputEnabled = true;
    this.showTimer = true;
    this.showCursor = true;
    this.showMoney = true;
    this.messageDelay = 0;
    this.messageOffsetY = 0;
    Game.barTop = Game.screenHeight - 80;
    Game.barShift = 0;
    Game.barY = Game.screenHeight - (HG.spriteTable[2034] + 15);
    setCommand(-1);
    this.commandIcon = -1;
    this.previousCommandIcon = -1;
    this.layoutState = 0;
    this.cardSet = 0;
    this.selectedCard = 2;
    // Derived from selectedCard: 2 * 75 gives -150.
    this.cardScroll = -(this.selectedCard * 75);
    this.otherSetCard = 2;
    this.cursorX = Game.screenWidth / 2;
    this.cursorY = Game.screenHeight / 2;
    snapToGrid();
    // Every one of the 64 card slots gets sprite and frame -1 and a zeroed kind and type.
    for (int i = 0; i < 64; i++) {
      this.cardFrames[i] = this.cardSprites[i] = -1;
      this.cardKinds[i] = 0;
      this.cardTypes[i] = 0;
    }
    this.textStyle = new int[7];
    this.textStyle[0] = 1;
    this.textStyle[4] = 0;
    this.textStyle[3] = 5;
    // Needs Game.palette loaded with at least 10 entries. All five style arrays are rebuilt on
    // every reset.
    this.textStyle[5] = Game.palette[6];
    this.textStyle[6] = 0;
    this.headingStyle = new int[7];
    this.headingStyle[0] = 1;
    this.headingStyle[4] = 0;
    this.headingStyle[3] = 6;
    this.headingStyle[5] = Game.palette[7];
    this.headingStyle[6] = 0;
    this.iconTextStyle = new int[10];
    this.iconTextStyle[0] = 4;
    this.iconTextStyle[4] = 0;
    this.iconTextStyle[3] = 5;
    this.iconTextStyle[5] = Game.palette[6];
    this.iconTextStyle[6] = 0;
    this.iconTextStyle[7] = -1;
    this.iconTextStyle[9] = -1;
    this.optionStyle = new int[7];
    this.optionStyle[0] = 1;
    this.optionStyle[4] = 0;
    this.optionStyle[3] = 7;
    this.optionStyle[5] = Game.palette[8];
    this.optionStyle[6] = 0;
    this.tipStyle = new int[7];
    this.tipStyle[0] = 1;
    this.tipStyle[4] = 0;
    this.tipStyle[3] = 6;
    this.tipStyle[5] = Game.palette[9];
    this.tipStyle[6] = 0;
  }

  public final void stepScript() {
    runScript(this.scriptState);
  }

  public final boolean isRunning() {
    // scriptState[0] is the script's running flag.
    if (this.scriptState[0] == 1) return true;
    return false;
  }

  // Script state: [0] running flag, [1] chunk, [2] pc, [3] op, [4..8] args,
  // [10] return address of a call, [11] stack pointer; the stack starts at 12.
  public final void initState(int[] script, int index) {
    if (script == null) return;
    this.scriptWait = 0;
    for (int i = 0; i < script.length; i++) {
      script[i] = 0;
    }
    // A negative index leaves the array zeroed, which means stopped. The array needs more than 12
    // entries to hold any stack.
    if (index < 0) return;
    script[0] = 1;
    script[1] = index;
    script[11] = 12;
    script[10] = -1;
  }

  // Runs the script's bytecode until it yields, ends or fails.
  public final void runScript(int[] script) {
    if (script == null) return;
    if (script[0] == 0) return;

    byte[] code = this.levelScripts[script[1]];
    int pc = script[2];
    int op = script[3];
    int arg0 = script[4];
    int arg1 = script[5];
    int arg2 = script[6];
    int arg3 = script[7];
    int arg4 = script[8];
    int sp = script[11];
    boolean error = false;
    boolean yield = false;

    // Each pass either fetches a new opcode with its operands (op == 0) or resumes the opcode left
    // pending by the last call, whose operands are already in arg0..arg4. An op that sets advance
    // = false stays pending, so the next call re-executes it without reading any bytes.
    do {
      if (op == 0) {
        if (pc >= code.length) {
          error = true;
          break;
        }
        // Fetch the operands of the next opcode.
        switch (op = code[pc++]) {
        case 2:
          // Multi-byte operands are big-endian. The (short) cast sign-extends, so the bytes 0xFF
          // 0xFE give -2.
          arg0 = (short) ((code[pc++] & 0xFF) << 8 | code[pc++] & 0xFF);
          break;
        case 4:
        case 5:
          arg0 = code[pc++] & 0xFF;
          break;
        case 18:
          arg0 = code[pc++] & 0xFF;
          break;
        case 19:
          arg0 = code[pc++];
          arg1 = code[pc++];
          break;
        case 21:
          arg0 = code[pc++];
          arg1 = (short) ((code[pc++] & 0xFF) << 8 | code[pc++] & 0xFF);
          arg2 = code[pc++];
          break;
        case 22:
          arg0 = (short) ((code[pc++] & 0xFF) << 8 | code[pc++] & 0xFF);
          arg1 = code[pc++];
          break;
        case 24:
          arg0 = (code[pc++] & 0xFF) << 16 | (short) ((code[pc++] & 0xFF) << 8 | code[pc++] & 0xFF);
          arg1 = (code[pc++] & 0xFF) << 16 | (short) ((code[pc++] & 0xFF) << 8 | code[pc++] & 0xFF);
          arg2 = code[pc++];
          break;
        case 25:
          arg0 = (code[pc++] & 0xFF) << 16 | (short) ((code[pc++] & 0xFF) << 8 | code[pc++] & 0xFF);
          // The trailing byte is stored minus one, so a 0 byte yields -1.
          arg1 = code[pc++] - 1;
          break;
        case 26:
          arg0 = (code[pc++] & 0xFF) << 16 | (short) ((code[pc++] & 0xFF) << 8 | code[pc++] & 0xFF);
          arg1 = code[pc++];
          arg2 = code[pc++] - 1;
          break;
        case 27:
        case 28:
          arg0 = (code[pc++] & 0xFF) << 16 | (short) ((code[pc++] & 0xFF) << 8 | code[pc++] & 0xFF);
          arg1 = (code[pc++] & 0xFF) << 16 | (short) ((code[pc++] & 0xFF) << 8 | code[pc++] & 0xFF);
          arg2 = code[pc++] - 1;
          break;
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
          arg0 = code[pc++];
          break;
        case 34:
          arg0 = (code[pc++] & 0xFF) << 16 | (short) ((code[pc++] & 0xFF) << 8 | code[pc++] & 0xFF);
          arg1 = (short) ((code[pc++] & 0xFF) << 8 | code[pc++] & 0xFF);
          arg2 = (short) ((code[pc++] & 0xFF) << 8 | code[pc++] & 0xFF);
          arg3 = code[pc++] - 1;
          break;
        case 81:
        case 82:
        case 83:
        case 84:
        case 86:
        case 87:
        case 88:
          arg0 = (code[pc++] & 0xFF) << 8 | code[pc++] & 0xFF;
          break;
        case 90:
          arg0 = ((code[pc++] & 0xFF) << 8 | code[pc++] & 0xFF) << 16 | ((code[pc++] & 0xFF) << 8 | code[pc++] & 0xFF);
          break;
        case 97:
          arg0 = code[pc++] & 0xFF;
          break;
        case 98:
          // Unlike the other opcodes, this one pops the stack while its operands are being
          // fetched. So sp has already changed if the op is left pending.
          sp--;
          arg1 = script[sp];
          arg0 = code[pc++] & 0xFF;
          break;
        case 99:
          arg0 = code[pc++] & 0xFF;
          arg1 = ((code[pc++] & 0xFF) << 8 | code[pc++] & 0xFF) << 16 | ((code[pc++] & 0xFF) << 8 | code[pc++] & 0xFF);
          break;
        case 100:
          arg0 = ((code[pc++] & 0xFF) << 8 | code[pc++] & 0xFF) << 16 | ((code[pc++] & 0xFF) << 8 | code[pc++] & 0xFF);
          break;
        case 113:
          arg0 = (short) ((code[pc++] & 0xFF) << 8 | code[pc++] & 0xFF);
          break;
        case 127:
          pc++;
          break;
        default:
          break;
        }
      }
      boolean advance = true;
      switch (op) {
      case 127:
      case 0:
        break;
      case 1:
        error = true;
        break;
      case 2:
        // Wait opcode. arg0 drops by 50 per call until it goes negative. For example, 120 yields
        // at 120, 70 and 20, and the fourth call clears the op but still yields. A negative
        // operand ends the wait at once.
        if (arg0 >= 0) {
          advance = false;
          arg0 -= 50;
        }
        yield = true;
        break;
      case 3:
        yield = true;
        break;
      case 4:
        // initState also zeroes scriptWait and the whole stack, and restarts at pc 0 of chunk
        // arg0.
        initState(script, arg0);
        op = 0;
        pc = 0;
        sp = 12;
        code = this.levelScripts[script[1]];
        break;
      case 5:
        // Only one call level exists. script[10] packs the return pc in its low 16 bits and the
        // chunk in bits 16 to 23. A nested call, or a return without a call, stops the script.
        if (script[10] == -1) {
          script[10] = pc +
            (
              script[1] << 16);
          script[1] = arg0;
          code = this.levelScripts[script[1]];
          pc = 0;
        } else {
          error = true;
        }
        break;
      case 6:
        if (script[10] != -1) {
          script[1] = script[10] >> 16 & 0xFF;
          code = this.levelScripts[script[1]];
          pc = script[10] & 0xFFFF;
          script[10] = -1;
        } else {
          error = true;
        }
        break;
      case 18:
        Game.scrollMode = 1;
        Game.targetScrollX = clamp(arg0 * TILE_SIZE,
          Game.minScrollX, Game.maxScrollX);
        break;
      case 19:
        // -4097 is ~0x1000. This clears bit 0x1000 on every item whose field 9 lies in arg0..arg1
        // inclusive. Opcode 20 sets the same bit.
        for (int i = arg0; i <= arg1; i++) { for (int j = 0; j < Npc.itemData.length; j++) if (Npc.itemData[j][9] == i) Npc.itemData[j][0] &= -4097;  }
        setCardSet(-this.cardSet);
        break;
      case 20:
        // Opcode 20 reads its operands here because the fetch switch has no case for it.
        arg0 = code[pc++];
        arg1 = code[pc++];
        for (int i = arg0; i <= arg1; i++) {
          for (int j = 0; j < Npc.itemData.length; j++)
            if (Npc.itemData[j][9] == i) Npc.itemData[j][0] |= 4096;
        }
        setCardSet(-this.cardSet);
        break;
      case 21:
        break;
      case 22:
        break;
      case 24:
        showMessage(arg0, arg1, arg2);
        break;
      case 25:
        showTextBox(arg0);
        setLayoutState(4);
        this.returnLayoutState = arg1;
        break;
      case 26:
        showOptionsBox(arg0, arg1);
        setLayoutState(4);
        this.returnLayoutState = arg2;
        break;
      case 27:
        showHeadedTextBox(arg0, arg1);
        setLayoutState(4);
        this.returnLayoutState = arg2;
        break;
      case 28:
        if (HG.roll(6)) {
          showTipBox(HG.randomBetween(arg0, arg1, false));
          setLayoutState(4);
          this.returnLayoutState = arg2;
        }
        else {
          setLayoutState(arg2);
          this.scriptWait = 0;
          // When the roll fails, the next byte is taken directly as the next opcode and its
          // operands are not fetched. A 55 is consumed and skipped. Any other value is left
          // pending and the script yields.
          if ((op = code[pc++]) != 55) {
            advance = false;
            yield = true;
          }
        }
        break;
      case 29:
        this.showMoney = arg0 == 1;
        break;
      case 30:
        this.showTimer = arg0 == 1;
        break;
      case 31:
        this.showCursor = arg0 == 1;
        break;
      case 32:
        this.inputEnabled = arg0 == 1;
        break;
      case 33:
        this.showTestButton = arg0 == 1;
        break;
      case 34:
        showIconTextBox(arg0, arg1, arg2);
        setLayoutState(4);
        this.returnLayoutState = arg3;
        break;
      case 48:
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
        // Waits while scriptWait equals this opcode. The first call stores op in scriptWait and
        // marks arg0 with Integer.MAX_VALUE. Once something else changes scriptWait, the mark lets
        // execution continue. If scriptWait already equals op on entry, no mark is set, so a later
        // change starts a fresh wait.
        if (this.scriptWait == op) {
          advance = false;
          yield = true;
          break;
        }if (arg0 != Integer.MAX_VALUE) {
          this.scriptWait = op;
          advance = false;
          yield = true;
          arg0 = 2147483647;
        } else {
          arg0 = 0;
        }break;
      case 97:
        arg1 = queryValue(arg0);
        script[(sp++)] = arg1;
        break;
      case 98:
        setCounter(arg0, arg1);
        break;
      case 99:
        addCounter(arg0, arg1);
        break;
      case 100:
        script[(sp++)] = arg0;
        break;
      case 101:
        sp--;
        break;
      case 102:
        sp--;
        arg0 = script[sp];
        sp--;
        arg1 = script[sp];
        script[(sp++)] = arg0;
        script[(sp++)] = arg1;
        break;
      case 103:
        sp--;
        arg0 = script[sp];
        script[(sp++)] = arg0;
        script[(sp++)] = arg0;
        break;
      case 104:
        sp--;
        arg0 = script[sp];
        sp--;
        arg1 = script[sp];
        script[(sp++)] = arg1;
        script[(sp++)] = arg0;
        script[(sp++)] = arg1;
        break;
      case 114:
        sp--;
        arg1 = script[sp];
        sp--;
        arg0 = script[sp];
        script[(sp++)] = arg0 + arg1;
        break;
      case 115:
        sp--;
        arg1 = script[sp];
        sp--;
        arg0 = script[sp];
        script[(sp++)] = arg0 - arg1;
        break;
      case 116:
        sp--;
        arg1 = script[sp];
        sp--;
        arg0 = script[sp];
        script[(sp++)] = arg0 * arg1;
        break;
      case 117:
        sp--;
        arg1 = script[sp];
        sp--;
        arg0 = script[sp];
        // A zero divisor throws ArithmeticException out of runScript.
        script[(sp++)] = arg0 / arg1;
        break;
      case 81:
        pc = arg0; break;
    // 89 pops its comparand and then falls through into 90, which uses the immediate instead. Both
    // pop a value and push the sign of (value - comparand). For example, 5 against 3 pushes 1.
    case 89:
      sp--;
      arg0 = script[sp];
    case 90:
      sp--;
      arg1 = script[sp];
      arg2 = 0;
      if (arg1 > arg0) arg2 = 1;
      else if (arg1 < arg0) arg2 = -1;
      script[(sp++)] = arg2;
      break;
    case 82:
      sp--;
      if (script[sp] != 0) pc = arg0;
      break;
    case 83:
      sp--;
      if (script[sp] == 0) pc = arg0;
      break;
    case 84:
      sp--;
      if (script[sp] < 0) pc = arg0;
      break;
    case 86:
      sp--;
      if (script[sp] > 0) pc = arg0;
      break;
    case 87:
      sp--;
      if (script[sp] == 0) pc = arg0;
      break;
    case 88:
      sp--;
      if (script[sp] != 0) pc = arg0;
      break;
    case 113:
      if (arg0 >= 0)
        script[(sp++)] = (HG.randomBelow(arg0, false));
      else
        script[(sp++)] = (HG.randomBetween(arg0, -arg0, false));
      break;
    default:
      error = true;
      break;
    }

      // Popping below index 12 would reach the header fields, so it stops the script. Pushes have
      // no upper check. With the 20-entry scriptState, only 8 stack slots exist (indices 12 to 19).
      if (sp < 12) error = true;
      if (advance) op = 0;
    } while (!yield && !error);
    // Opcode 1, running off the end of a chunk, or any failure clears the running flag. The
    // registers are not written back, so the script cannot resume.
    if (error) {
      script[0] = 0;
      return;
    }
    script[2] = pc;
    script[3] = op;
    script[11] = sp;
    script[4] = arg0;
    script[5] = arg1;
    script[6] = arg2;
    script[7] = arg3;
    script[8] = arg4;
  }

  public final int queryValue(int key) {
  switch (key) {
  case 0:
    // Rounds positive milliseconds up to whole seconds: 1000 gives 1, 1001 gives 2. Negative
    // values truncate toward zero.
    return 
      this.elapsed / 1000 + (this.elapsed % 1000 > 0 ? 1 : 0);
    case 3:
      return this.coinTotal;
    case 2:
      return 
        this.scriptTime / 1000 + (this.scriptTime % 1000 > 0 ? 1 : 0);
    case 4:
      return Npc.createdCount;
    case 5:
      return Npc.completedCount;
    case 6:
      return this.confirmed ? 1 : 0;
    }
    return 0;
  }

  /**
   * Kinds 0, 1 and 2 are accepted and ignored.
   */
  private void setCounter(int kind, int value) {
    switch (kind) {
    case 5:
      this.scriptCounter5 = value;
      return;
    case 4:
      this.scriptCounter4 = value;
      return;
    case 3:
      this.scriptCounter3 = value;
      return;
    case 1:
      return;
    case 0:
      return;
    case 2:
      return;
    }
  }

  private void addCounter(int kind, int amount) {
    switch (kind) {
    // Only coin changes call setCardSet. Kinds 0 and 2 are ignored.
    case 1:
      this.coinTotal += amount;
      setCardSet(-this.cardSet);
      return;
    case 5:
      this.scriptCounter5 += amount; 
         break;
      case 4:
        
          this.scriptCounter4 += amount; return;
      case 3:
        
          this.scriptCounter3 += amount; return;
      }
  }

  public final void saveBridge() {
    try {
      HG.beginSave(Game.autosaveRecord);
      HG.flushSave();
      // The write order is the save format. Anything that reads it must follow the same order.
      HG.saveOut.writeInt(Game.levelSeed);
      HG.saveOut.writeInt(Game.testSeed);
      HG.saveOut.writeInt(this.currentLevel);
      int size = Npc.sortedItems.size();
      HG.saveOut.writeInt(size);
      for (int i = 0; i < size; i++) {
        Npc node = (Npc)Npc.sortedItems.elementAt(i);
        boolean skip = false;
        // Only the first roadRows entries of Npc.roadTypes are checked.
        for (int j = 0; j < Game.roadRows; j++) {
          if (node.typeIndex == Npc.roadTypes[j]) {
            skip = true;
          }
        }
        // A locked type is written as -1 alone, with no position. Records therefore vary in
        // length.
        if (skip)
          HG.saveOut.writeInt(-1);
        else {
          HG.saveOut.writeInt(node.typeIndex);
          HG.saveOut.writeInt(node.posX);
          HG.saveOut.writeInt(node.posY);
        }
      }
      HG.saveOut.writeShort(Npc.createdCount);
      HG.saveOut.writeShort(Npc.completedCount);
      HG.saveOut.writeInt(this.coinTotal);
      HG.saveOut.writeInt(this.elapsed);
      HG.saveOut.writeShort(this.wind);
      HG.saveOut.writeShort(Game.actorTypes.length);
      // actorX, actorOffsetY and actorSpeed must be at least as long as actorTypes.
      for (int i = 0; i < Game.actorTypes.length; i++) {
        HG.saveOut.writeShort(Game.actorTypes[i]);
        HG.saveOut.writeInt(Game.actorX[i]);
        HG.saveOut.writeInt(Game.actorOffsetY[i]);
        HG.saveOut.writeByte(Game.actorSpeed[i]);
      }
      HG.endSave(Game.autosaveRecord);
      HG.byteIn = null;
      HG.saveOut = null;
      HG.byteOut = null;
      HG.saveData = null;
      this.dirty3 = false;
      return;
    } catch (Exception e) {
      return;
    }
  }


	public static boolean running = false;
	public static long frameStart;
	public static int[] keyStates;
	public static int layoutMode;
	public static int dropSpeed;
	private Vector pendingEvents;
	private boolean needsRepaint = false;
	private boolean started = false;
	public static short tileCount;
	public static int anchorX;
	public static int moveDelay;
	public static int[][] rowTable;
	public short[] coolDowns = new short[64];
	public int hintTimer = 0;
	public int gameTimer = 0;

	/**
	 * Reads are sequential stream reads, so their order and widths must match the writer exactly.
	 * With no record present the method returns before touching any state.
	 */
	public final void loadGame (int slot) {
		if (!HG.hasRecord(slot)) {
			return;
		}
		
		try {
			HG.openRecord(slot);
			levelSeed = HG.dataIn.readInt();
			testSeed = HG.dataIn.readInt();
			currentLevel = HG.dataIn.readInt();
			levelScore = currentLevel;
			loadLevel(currentLevel, true);
			
			// Drops every part that is not a road part; the saved parts are added below.
			for (int i = 0; i < Npc.sortedItems.size(); i++) {
				Npc part = (Npc)Npc.sortedItems.elementAt(i);
				
				boolean isRoadPart = false;
				for (int j = 0; j < roadRows; j++) {
					if (part.typeIndex == Npc.roadTypes[j]) {
						isRoadPart = true;
					}
				}

				if (!isRoadPart) {
					part.removeFromList();
					part.clearLinks();
					// Steps back so the element that moves into slot i after the removal is not
					// skipped.
					i--;
				}
			}
							
			int items = HG.dataIn.readInt();
			for (int i = 0; i < items; i++) {
				int itemType = HG.dataIn.readInt();
				// An entry of -1 has no position after it, so the loop skips the two coordinate
				// reads.
				if (itemType == -1) continue;
				int posX = HG.dataIn.readInt();
				int posY = HG.dataIn.readInt();
				Npc npc = new Npc(itemType, posX, posY, false);
				
				npc.attach();
				}
				
			Npc.createdCount = HG.dataIn.readShort();
			Npc.completedCount = HG.dataIn.readShort();
			coinTotal = HG.dataIn.readInt();
			elapsed = HG.dataIn.readInt();
			
			this.wind = HG.dataIn.readShort();
			
			// A negative count throws while sizing the arrays, and the catch below ends the load
			// there.
			short actorCount = HG.dataIn.readShort();
			actorTypes = new short[actorCount];
			actorX = new int[actorCount];
			actorOffsetY = new int[actorCount];
			actorSpeed = new byte[actorCount];

			for (int i = 0; i < actorTypes.length; i++) {
				actorTypes[i] = HG.dataIn.readShort();
				actorX[i] = HG.dataIn.readInt();
				actorOffsetY[i] = HG.dataIn.readInt();
				actorSpeed[i] = HG.dataIn.readByte();
			}
			
			Npc.built = false;
			// Repeats until fillEmptyCells reports true, after settled has been cleared.
			while (!getInstance().fillEmptyCells()) {}
			
		} 
		catch (Exception e) {e.printStackTrace();}
		
		// Runs whether or not the load succeeded.
		HG.byteOut = null;
		HG.saveOut = null;
		HG.byteIn = null;
		HG.dataIn = null;

	}

	public final void saveGame (int slot) {
		HG.prepareRecord(slot);

		// Save slots begin at record 4
		slotLevels[slot - 4] = (byte)currentLevel;

		saveProgress();
		
		HG.storeRecord(slot, HG.recordBytes(autosaveRecord));
		dirty3 = true;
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
				effectAnims[effectIndex] = HG.createAnimation(-1);
			}			
			
			switch (type) {
			case 6: {
				HG.setAnimation(effectAnims[effectIndex], 76);
				// A life of 500 lasts 11 updates at 50 per update: the 11th takes it to -50 and
				// frees the slot.
				effectLife[effectIndex] = 500;
				break;
				}
			case 7: {
				HG.setAnimation(effectAnims[effectIndex], 79);
				effectLife[effectIndex] = 500;
				break;
			}
			case 11: {
				HG.setAnimation(effectAnims[effectIndex], 77);
				effectLife[effectIndex] = 500;
				break;
			}
					
			case 12: {
				HG.setAnimation(effectAnims[effectIndex], 78);
				effectLife[effectIndex] = 500;
				break;
			}
			
			case 13: {
				HG.setAnimation(effectAnims[effectIndex], 80);
				effectLife[effectIndex] = 500;
				break;
			}

			case 14: {
				if (screenState != 102) {
					HG.playSound(20);
				}

				HG.setAnimation(effectAnims[effectIndex], 77);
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
public static final void spawnEffect (int type, int x, int y, short sprite, short frame, int vx) {
	
	
	if (type == 0) return;
	
	synchronized (effectTypes) {
		effectTypes[effectIndex] = (byte)type;
		effectX[effectIndex] = (short)x;
		effectY[effectIndex] = (short)y;
		
		if (effectAnims[effectIndex] == null) {
			effectAnims[effectIndex] = HG.createAnimation(sprite);
		}


		switch (type) {
		case 8: {
			// Stored as 9; updateEffects moves 8 and 9 the same way.
			effectTypes[effectIndex] = 9;				
			HG.setAnimation(effectAnims[effectIndex], 75);
			effectAnims[effectIndex][2] = sprite;
			effectAnims[effectIndex][3] = frame;
			// The largest short value, so these effects end by leaving the screen or landing, not
			// by running out of life.
			effectLife[effectIndex] = 32767;
			effectVx[effectIndex] = (byte)HG.randomBetween(-5, 5, true);
			effectVy[effectIndex] = (byte)-HG.randomBelow(10, true);
			break;
		}
				
		case 10: 
		case 15: {
			
			effectAnims[effectIndex][2] = sprite;
			effectAnims[effectIndex][3] = frame;
			HG.setAnimation(effectAnims[effectIndex], -1);			
			effectLife[effectIndex] = 32767;
			effectVx[effectIndex] = (byte)vx;
			effectVy[effectIndex] = (byte)HG.randomBetween(-2, 0, true);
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
			if (barShift != 0) effectY[i] += barShift;
			HG.animate(effectAnims[i]);
			
			switch (effectTypes[i]) {
				case 8: 
				case 9:
				 {
					effectX[i] += effectVx[i];
					effectY[i] += effectVy[i];
					// Gravity adds 1 every update while rising and every third frame while
					// falling.
					if (frameCounter % 3 == 0 || effectVy[i] < 0) effectVy[i]++;
					if (effectY[i] > screenHeight || Npc.tryDropAt(effectX[i] + 12, effectY[i], false)) {
						effectTypes[i] = 0;
					}
				break;
				}

			
				case 10: {
					effectX[i] += effectVx[i];
					effectY[i] += effectVy[i];
					if (frameCounter % 3 == 0 || effectVy[i] < 0) effectVy[i]++;
					if (effectY[i] > screenHeight || Npc.tryDropAt(effectX[i] + HG.spriteTable[954] / 2, effectY[i], true)) {
						effectTypes[i] = 0;
					}
				break;
				}

				case 15: {
					effectY[i] += effectVy[i];
					if (frameCounter % 3 == 0 || effectVy[i] < 0) effectVy[i]++;
					// Life drops by 50 per update, so this holds every 4th update: after k updates
					// 32767 - life is 50k, divisible by 200 when k is a multiple of 4.
					if ((32767 - effectLife[i]) % 200 == 0) {
						effectX[i] += effectVx[i];
					}
					if (effectY[i] > screenHeight || Npc.tryDropAt(effectX[i] + HG.spriteTable[954] / 2, effectY[i], true)) {
						effectTypes[i] = 0;
					}
				break;
				}
			
		}
		}
		}
	}	
}

public final void drawEffects (Graphics g, boolean afterTopLayer) {
	synchronized (effectTypes) {
		for (int i = 0; i < effectTypes.length; i++) {
			
			// The pass after the top layer draws every live type except 10, 14 and 15, which only
			// the pass with the moving rows draws, so each effect is drawn once per frame.
			if (afterTopLayer) {
				switch (effectTypes[i]) {
				case 10:
				case 14:
				case 15: 
				case 0: {
					continue;
				}
					
				default:
					HG.drawAnimation(g, effectAnims[i], effectX[i], effectY[i]);
				}
			} else {
				switch (effectTypes[i]) {
				case 10:
				case 14:
				case 15: {
					HG.drawAnimation(g, effectAnims[i], effectX[i], effectY[i]);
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
	public static final void addMarker (int type, int column, int road) {
		if (type <= -1) return;
		synchronized (markerTypes) {
			
			if (clearMarkersAt(column)) return;
			
			markerTypes[markerIndex] = (byte)type;
			markerColumns[markerIndex] = (short)column;
			markerRoads[markerIndex] = (byte)road;
			
			if (markerAnims[markerIndex] == null) {
				markerAnims[markerIndex] = HG.createAnimation(-1);
			}

			HG.setAnimation(markerAnims[markerIndex], 87 + type);
			// column * 24 and gridRows * 24 convert cells to pixels; barTop - gridRows * 24 is the
			// top of the board.
			addEffect(6, column * TILE_SIZE, barTop - gridRows * TILE_SIZE + Npc.roadTileRows[road] * TILE_SIZE + HG.spriteTable[HG.animationFrames[87 + type][0] * 10 + 7]);		
			HG.playSound(22);

			markerIndex = (markerIndex + 1) % markerTypes.length;
			
			}


	}

	public static final boolean clearMarkersAt (int column) {
		boolean cleared = false;
		for (int i = 0; i < markerTypes.length; i++) {

			if (markerTypes[i] != -1 && markerColumns[i] == column) {
				addEffect(6, column * TILE_SIZE, barTop - gridRows * TILE_SIZE + Npc.roadTileRows[markerRoads[i]] * TILE_SIZE + HG.spriteTable[HG.animationFrames[87 + markerTypes[i]][0] * 10 + 7]);			
				HG.playSound(22);
				markerTypes[i] = -1;
				cleared = true;
			}
		}	
		
		return cleared;
	}
	
	public static final void clearAllMarkers () {
		for (int i = 0; i < markerTypes.length; i++) {
			if (markerTypes[i] != -1) {
				addEffect(6, markerColumns[i] * TILE_SIZE, barTop - gridRows * TILE_SIZE + Npc.roadTileRows[markerRoads[i]] * TILE_SIZE + HG.spriteTable[HG.animationFrames[87 + markerTypes[i]][0] * 10 + 7]);						
				markerTypes[i] = -1;
				HG.playSound(22);				
			}
		}


	}
	
	public final void updateMarkers () {
		if (scrollMode == 4 || scrollMode == 2) {
			clearAllMarkers();
			return;
		} 

		if (layoutState == 3 && (selectedIndex == -2 || selectedIndex == -3)) {
			clearAllMarkers();
			return;
		}
		
		if (layoutState == 6) {
			clearAllMarkers();
			return;
		} 
		
		if (HG.menuOpen) {			
			clearAllMarkers();
			return;
		}
		
		for (int i = 0; i < markerTypes.length; i++) {
			if (markerTypes[i] != -1) {
				HG.animate(markerAnims[i]);
			}
		}
		
		// Spawns at most one marker every 70 frames.
		if ((frameCounter) % 70 != 0) return;
		int column = HG.randomBelow(terrainLayer.length, false);
		int road = HG.randomBelow(roadRows, false);
		
		// roadCells is indexed [group][column] and terrainLayer [column][row]. A marker is added only
		// where the group has an object and the tile checked above it is empty.
		if (roadCells[road][column] != null && terrainLayer[column][gridRows - Npc.roadTileRows[road] - 2] == -1) {			
			addMarker (HG.randomBelow(5, false), column, road);		
		}

	}
	
	public final void drawMarkers (Graphics g) {
		synchronized (markerTypes) {				
			for (int i = 0; i < markerTypes.length; i++) {
				if (markerTypes[i] != -1) {
					HG.drawAnimation(g, markerAnims[i], markerColumns[i] * TILE_SIZE, barTop - gridRows * TILE_SIZE + Npc.roadTileRows[markerRoads[i]] * TILE_SIZE);
				}
			}
		}
	}

	public final void moveParticles (int x, int y) {
		for (int i = 0; i < 5; i++) {
			if (particleSprites[i] != -1) {
				particleX[i] += x;
				particleY[i] += y;
				
				// Entry 4 of a sprite's 10-entry HG.spriteTable record serves as its width here, so a
				// particle is retired only once fully past the left edge.
				if (particleX[i] < -HG.spriteTable[particleSprites[i] * 10 + 4]) {
					particleSprites[i] = -1;
				} else
					if (particleX[i] > areaWidth) {
						particleSprites[i] = -1;
					}
			}
		}
	}

	public final void drawParticles (Graphics g, int originX, int originY) {

		// The clip is saved and restored so the particle clip does not limit later drawing.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		
		g.setClip(originX, originY, areaWidth, areaHeight);
		
		for (int i = 0; i < 5; i++) {
			if (particleSprites[i] != -1) {
				HG.drawSprite(g, particleX[i] + originX, particleY[i] + originY, particleSprites[i], 0);
			}
		}

		g.setClip(clipX, clipY, clipW, clipH);

	}


	public final void spawnParticles  () {
		for (int i = 0; i < 5; i++) {
			if (particleSprites[i] == -1) {
				// Picks one of sprites 170 to 174 and enters from just off the left edge or at the
				// right edge.
				particleSprites[i] = (short)(170 + HG.randomBelow(5, false));
				particleX[i] = (short)(HG.randomBoolean(false) ? -HG.spriteTable[particleSprites[i] * 10 + 4] : areaWidth);
				particleY[i] = (short)HG.randomBetween(-HG.spriteTable[particleSprites[i] * 10 + 5], areaHeight, false);
			}
		}
	}
	
	
	public final void setAreaSize (int w, int h) {
		// Particles are reseeded across the whole area only when its size changes.
		if (areaWidth == w && areaHeight == h) return;
		
		areaWidth = (short)w;
		areaHeight = (short)h;
		
		for (int i = 0; i < 5; i++) {
			particleSprites[i] = (short)(170 + HG.randomBelow(5, false));
			particleX[i] = (short)HG.randomBetween(-HG.spriteTable[particleSprites[i] * 10 + 4], areaWidth, false);
			particleY[i] = (short)HG.randomBetween(0, areaHeight - HG.spriteTable[particleSprites[i] * 10 + 5], false);
		
		}
	}
	
	public final void drawPillars (Graphics g) {
		for (int i = 0; i < 3; i++) {
			// Pillars scroll at 1.5 times scrollX for parallax, e.g. scrollX 10 shifts them 15
			// pixels. Multiplying first keeps integer precision.
			HG.drawSprite(g, pillarX[i] - scrollX * 150 / 100, barTop + scrollY / 2, pillarSprites[i], 0);
		}

	}

	
	public final void initPillars (int w) {
		int offset = HG.randomInt(true);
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
			pillarX[i] = (short)HG.randomBetween(i * w / 3, (i + 1) * w / 3, true);					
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

		
		scriptCounter5 = 0;
		scriptCounter4 = 0;
		scriptCounter3 = 0;
		scriptTime = 0;
		levelPassed = false;
}
	

    public final void resetStage() {


        // loadSlot -1 restarts the clock and target; otherwise the current target is kept as the
        // stage's starting point.
        if (loadSlot == -1) {
            elapsed = 0;
            coinTotal = startCoins;
            shownCoins = 0;
        } else {
            shownCoins = coinTotal;
        }

        PathNode.roadIntact = true;
        scriptCounter5 = 0;
        scriptCounter4 = 0;
        scriptCounter3 = 0;
        scriptTime = 0;
        shownTime = -1;
        reset();
        clearBuffers();
        initLevelView();
        // The script runs at once only for loadSlot -1 outside gameMode 1. Otherwise its state
        // is set to -1 without running it.
        if (levelScripts != null) {
            if (loadSlot == -1 && gameMode != 1) {
                initState(scriptState, 0);
                runScript(scriptState);
            } else {
                initState(scriptState, -1);
            }
        }
        setCardSet(1);
        if (loadSlot != -1 || gameMode == 1) {
            setLayoutState(2);
        }
        commandIcon = -1;
        previousCommandIcon = -1;
        initPillars(terrainLayer.length * TILE_SIZE * 3 / 2);
        resetKeyStates();
        clearKeyGroups();
    }

	
	public final void startLevelTransition () {

		reset();
		
		// margin is half the unused vertical space plus one. For example, screenHeight 320 and 10
		// rows give 240 pixels of board, 80 left over, margin 41 and barTop 279. A board taller
		// than the screen gives margin 1.
		int margin = ((screenHeight - Math.min(screenHeight, gridRows * TILE_SIZE)) >> 1) + 1;
		barTop = screenHeight - margin;

		
        clearBuffers();
        initLevelView();

        scrollMode = 5;
        playMode = 2;
        setCardSet(2);
        setLayoutState(8);

        initPillars(terrainLayer.length * TILE_SIZE * 3 / 2);
        PathNode.recalculate();
        resetKeyStates();
        clearKeyGroups();
        
	}
	
	private final void advanceTimer () {
		if (scrollMode == 0) {
			// Counts only while scrollMode is 0, in the same steps of 50 that effect life uses.
			elapsed += 50;
		}
	}

		
    public final void loadProgress() {
        try {
            // The read order must match saveProgress: one int, two longs, seven ints, 30 rating
            // bytes, 5 slot bytes and one sound byte, 84 bytes in all. Changing either array
            // length breaks existing records.
            if (HG.hasRecord(1)) {
                HG.openRecord(1);
                stageCounter = HG.dataIn.readInt();
                clearedLevels = HG.dataIn.readLong();
                discoveredGroups = HG.dataIn.readLong();
                achievements = HG.dataIn.readInt();
                firstTryLevels = HG.dataIn.readInt();
                quickLevels = HG.dataIn.readInt();
                singlesLost = HG.dataIn.readInt();
                convoysLost = HG.dataIn.readInt();
                heavyTrucksLost = HG.dataIn.readInt();
                highestLevel = HG.dataIn.readInt();

                for (int i = 0; i < levelResults.length; i++) {
                    levelResults[i] = HG.dataIn.readByte();
                }
                for (int i = 0; i < slotLevels.length; i++) {
                    slotLevels[i] = HG.dataIn.readByte();
                }

                replayHelpSeen = false;
                // Any value other than 1 shows the replay help again.
                if (HG.dataIn.readByte() == 1) replayHelpSeen = true;

                HG.byteOut = null;
                HG.saveOut = null;
                HG.byteIn = null;
                HG.dataIn = null;
            } else {
                // With no record, ratings default to 3 and counters to zero, and the record is
                // written immediately. stageCounter, clearedLevels and discoveredGroups are not
                // reset here.
                for (int i = 0; i < levelResults.length; i++) {
                    levelResults[i] = 3;
                }

                achievements = 0;
                newAchievements = 0;
                firstTryLevels = 0;
                quickLevels = 0;
                singlesLost = 0;
                convoysLost = 0;
                heavyTrucksLost = 0;
                highestLevel = 0;
                HG.sessionCounter = 0;

                saveProgress();
            }
        } catch (Exception e) {
        }
    }
public final void saveProgress () {
	
	// Nothing is written beyond level 30.
	if (currentLevel > 30) return;
	
	try {
		HG.beginWrite();		
		HG.saveOut.writeInt(stageCounter);
		HG.saveOut.writeLong(clearedLevels);
		HG.saveOut.writeLong(discoveredGroups);
		HG.saveOut.writeInt(achievements);
		HG.saveOut.writeInt(firstTryLevels);
		HG.saveOut.writeInt(quickLevels);
		HG.saveOut.writeInt(singlesLost);
		HG.saveOut.writeInt(convoysLost);
		HG.saveOut.writeInt(heavyTrucksLost);
		HG.saveOut.writeInt(highestLevel);
		
		for (int i = 0; i < levelResults.length; i++) {
			HG.saveOut.writeByte(levelResults[i]);
		}

		for (int i = 0; i < slotLevels.length; i++) {
			HG.saveOut.writeByte(slotLevels[i]);
		}
		
		if (replayHelpSeen) {
			HG.saveOut.writeByte (1);
		} else {
			HG.saveOut.writeByte (0);
		}
			
		HG.writeRecord(1);
		HG.byteOut = null;
		HG.saveOut = null;
		HG.byteIn = null;
		HG.dataIn = null;

	} catch (Exception e) {
		return;	
	}

}


    // With -1 only reports whether any flagged item is not yet recorded
    public static final boolean recordLevelCleared(int idx) {
        if (idx == -1) {
            long buffer = discoveredGroups;
            for (int i = 0; i < Npc.itemData.length; i++) {
                if ((Npc.itemData[i][0] & 0x400) == 0) continue;
                // 1L keeps the shift in long width; an int shift would wrap at 32 bits. A long
                // shift uses only the low 6 bits of the index.
                buffer |= 1L << Npc.itemData[i][9];
            }
            if (buffer != discoveredGroups) {
                return true;
            }
            return false;
        }

        clearedLevels |= 1L << idx;

        // Any unlock also records every item flagged 0x400 as discovered. This path always returns
        // false.
        for (int i = 0; i < Npc.itemData.length; i++) {
            if ((Npc.itemData[i][0] & 0x400) == 0) continue;
            discoveredGroups |= 1L << Npc.itemData[i][9];
        }

        return false;
    }


  public static int activeIndex;
  public static int activeCount;

  // sets the bits of newly earned achievements, stores them and reports whether any are set
  public final boolean checkAchievements(int level, int time, int spent, int medal, boolean passed, boolean tracked) {
    if (tracked) {
      if (passed) {
        // The level just cleared counts once, whether or not it already holds a medal.
        int levelsCleared = levelResults[level] < 3 ? 0 : 1;
        for (int idx = 0; idx < levelResults.length; idx++) {
          if (levelResults[idx] < 3) {
            levelsCleared++;
            continue;
          }
        }
        if ((levelsCleared >= 1) && ((achievements >> 0 & 1) == 0)) {
          newAchievements |= (0x01 << 0);
        }
        if ((levelsCleared >= 5) && ((achievements >> 1 & 1) == 0)) {
          newAchievements |= (0x01 << 1);
        }
        if ((levelsCleared >= 10) && ((achievements >> 2 & 1) == 0)) {
          newAchievements |= (0x01 << 2);
        }
        if ((levelsCleared >= 20) && ((achievements >> 3 & 1) == 0)) {
          newAchievements |= (0x01 << 3);
        }
        if ((levelsCleared >= 30) && ((achievements >> 4 & 1) == 0)) {
          newAchievements |= (0x01 << 4);
        }
        // firstTryLevels is a bit set of indexes whose card progress is 3; level must be 0 to 29 for
        // levelResults and below 32 to get its own bit.
        if (levelResults[level] == 3) {
          firstTryLevels |= (1 << level);
          int total = 0;
          // Counts the set bits of firstTryLevels; 10 distinct indexes earn bit 10.
          for (int bit = 0; bit < 32; bit++) {
            if (((firstTryLevels >> bit) & 1) == 1) {
              total++;
              continue;
            }
          }
          if ((total >= 10) && ((achievements >> 10 & 1) == 0)) {
            newAchievements |= (0x01 << 10);
          }
        }
        // Finishing in under 60 adds level to the quickLevels bit set; 15 distinct indexes earn bit
        // 11.
        if (time < 60) {
          quickLevels |= (1 << level);
          int total = 0;
          for (int bit = 0; bit < 32; bit++) {
            if (((quickLevels >> bit) & 1) == 1) {
              total++;
              continue;
            }
          }
          if ((total >= 15) && ((achievements >> 11 & 1) == 0)) {
            newAchievements |= (0x01 << 11);
          }
        }
        if (medal == 0) {
          // Counts entries with progress 0, and also counts the current level when its progress is
          // nonzero, so 9 untouched entries plus the current one reach 10.
          int total = 0;
          for (int idx = 0; idx < levelResults.length; idx++) {
            if (levelResults[idx] == 0) {
              total++;
            }
            if ((idx == level) && (levelResults[idx] != 0) && (medal == 0)) {
              total++;
            }
          }
          if ((total >= 10) && ((achievements >> 12 & 1) == 0)) {
            newAchievements |= (0x01 << 12);
          }
          if ((total >= 20) && ((achievements >> 13 & 1) == 0)) {
            newAchievements |= (0x01 << 13);
          }
          if ((total >= 30) && ((achievements >> 14 & 1) == 0)) {
            newAchievements |= (0x01 << 14);
          }
        }
      } else {
        // Without passed, progress 3 is moved to 4, and no per-card bits are tested.
        if (levelResults[level] == 3) {
          levelResults[level] = 4;
        }
      }
      if ((time > 600) && ((achievements >> 16 & 1) == 0)) {
        newAchievements |= (0x01 << 16);
      }
      if ((spent > 1000) && ((achievements >> 15 & 1) == 0)) {
        newAchievements |= (0x01 << 15);
      }
    }
    if ((roadPiecesLost >= 10) && ((achievements >> 6 & 1) == 0)) {
      newAchievements |= (0x01 << 6);
    }
    if ((singlesLost >= 10) && ((achievements >> 5 & 1) == 0)) {
      newAchievements |= (0x01 << 5);
    }
    if ((heavyTrucksLost >= 10) && ((achievements >> 18 & 1) == 0)) {
      newAchievements |= (0x01 << 18);
    }
    if ((convoysLost >= 10) && ((achievements >> 7 & 1) == 0)) {
      newAchievements |= (0x01 << 7);
    }
    if ((convoysLost >= 25) && ((achievements >> 8 & 1) == 0)) {
      newAchievements |= (0x01 << 8);
    }
    if ((convoysLost >= 50) && ((achievements >> 9 & 1) == 0)) {
      newAchievements |= (0x01 << 9);
    }
    // pausedByCall is cleared once bit 17 is granted, so it is consumed only once.
    if (pausedByCall && ((achievements >> 17 & 1) == 0)) {
      newAchievements |= (0x01 << 17);
      pausedByCall = false;
    }
    // Merged before saving, so a bit granted now is skipped by the next check.
    achievements |= newAchievements;
    saveProgress();
    // Set bits only go up to 18, so any new bit makes newAchievements positive.
    if (newAchievements > 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Same grant, save and return as checkAchievements, for the heavy-truck bit 18 only.
   */
  public final boolean checkHeavyTruckAchievement() {
    if ((heavyTrucksLost >= 10) && ((achievements >> 18 & 1) == 0)) {
      newAchievements |= (0x01 << 18);
    }
    achievements |= newAchievements;
    saveProgress();
    if (newAchievements > 0) {
      return true;
    } else {
      return false;
    }
  }

  public static final void playEventSound(int event) {
    if (event == 17 && MovingRow.pendingSoundId >= 0) {
      HG.playSound(MovingRow.pendingSoundId);
    }
    if (event == 9 || event == 10) {
      HG.playSound(6);
    }
  }

  public Game(HG host) {
    gameHost = host;
    // Full screen is set first so the width and height read next are for the full screen.
    setFullScreenMode(true);
    screenWidth = getWidth();
    screenHeight = getHeight();
    instance = this;
  }

  public final void paint(Graphics g) {
    if (paused) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(palette[3]);
      g.fillRect(0, 0, screenWidth, screenHeight);

      // Without text 302 the pause screen clears paused and shows only the background fill.
      if (HG.getText(302) != null) {
        String text = new StringBuffer().append(HG.getText(302)).append(' ').append
          (HG.getText(38)).toString();
        g.setFont(fonts[3]);
        g.setColor(palette[0]);

        int lineHeight = HG.getFontHeight(3);

        setItemText(HG.getText(301),
          8, screenWidth, lineHeight, 3, 28);
        // The first line sits 3 px plus a line height above centre, the second 18 px below it.
        drawScrollingItem(8, 0, (screenHeight / 2)
          - 3 - lineHeight, palette[0],
          palette[0], g);

        setItemText(text,
          9, screenWidth, lineHeight, 3, 28);
        drawScrollingItem(9, 0,
          (screenHeight / 2) + 3 + 15,
          palette[0], palette[0], g);
        return;
      }
      paused = false;
      return;
    }

    if (!HG.menuOpen) {
      g.setClip(0, 0, screenWidth, screenHeight);

      // alternating flags for blinking
      paintToggle = (!paintToggle);
      // blinkOn flips on every second paint, half the rate of paintToggle.
      if (paintToggle) {
        blinkOn = (!blinkOn);
      }

      switch(screenState) {
      case -2:
        if (HG.loadingStarted && (loaderThread != null)
          && (HG.getText(260) != null)) {
          int progress = LoadProgress.percent;
          // Percent is capped at 100 so the bar never outgrows its frame.
          if (progress > 100) {
            progress = 100;
          }
          if (backgroundImage != null) {
            g.setColor(splashColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(backgroundImage,
              (screenWidth / 2), (screenHeight / 2),
              Graphics.VCENTER | Graphics.HCENTER);
            g.setColor(palette[3]);

            int cx = screenWidth >> 1;
            int cy = ((screenHeight + backgroundImage.getHeight())
              / 2) + ((screenHeight >> 4) / 2);
            try {
              if (fonts != null) {
                g.setFont(fonts[1]);
                g.drawString(HG.getText(260), cx, cy, Graphics.HCENTER
                  | Graphics.TOP);
                int barY = cy + HG.getFontHeight(1);

                // Frame is half the screen wide and a sixteenth high; fill is inset 2 px, e.g.
                // width 240 at 50% gives a 120 px frame at x 60 and a 58 px fill at x 62.
                g.drawRect(cx - ((screenWidth >> 1) / 2),
                  barY, screenWidth >> 1, (screenHeight >> 4));
                g.fillRect(cx + 2 - ((screenWidth >> 1) / 2),
                  barY + 2, ((screenWidth >> 1) - 3)
                  * progress / 100, (screenHeight >> 4) - 3);
              }
              return;
            } catch (Exception ex) {
              return;
            }
          }
          g.setColor(palette[3]);
          g.fillRect(0, 0, screenWidth, screenHeight);

          // Without an image, text and bar appear only after more than 500 ticks; before that only
          // the background is drawn.
          if ((animTicks - stateStartTick) > 500) {
            g.setColor(palette[0]);
            int cx = screenWidth / 2;
            int cy = (screenHeight / 2) - HG.getFontHeight(1);
            try {
              if (fonts != null) {
                g.setFont(fonts[1]);
                g.drawString(HG.getText(260), cx, cy,
                  Graphics.HCENTER | Graphics.TOP);
              }
            } catch (Exception ex) {
            }

            int barY = cy + HG.getFontHeight(1);

            g.drawRect(cx - ((screenWidth >> 1) / 2),
              barY, screenWidth >> 1, screenHeight >> 4);
            g.fillRect(cx + 2 - ((screenWidth >> 1) / 2),
              barY + 2, ((screenWidth >> 1) - 3) * progress / 100,
              (screenHeight >> 4) - 3);
            return;
          }
        }
        break;
      case -1:
        return;
      case 3:
        if (backgroundImage != null) {
          g.setColor(splashColor);
          g.fillRect(0, 0, screenWidth, screenHeight);
          g.drawImage(backgroundImage,
            (screenWidth / 2), (screenHeight / 2),
            Graphics.VCENTER | Graphics.HCENTER);
          return;
        }
        break;
      case 101:
        // While levelLoading is set the level screens draw nothing but the clip.
        if (!levelLoading) {
          drawWorld(g);
          return;
        }
        break;
      case 102:
        if (!levelLoading) {
          drawWorld(g);
          return;
        }
        break;
      case 103:
        if (!levelLoading) {
          drawWorld(g);
          return;
        }
        break;
      case 104:
        paintByState(g);
        return;
      case 110:
        paintByState(g);
        // The confirm overlay replaces the bottom bar.
        if (levelPassed) {
          paintOverlay(g);
          return;
        }
        paintBottomBar(g);
        return;
      case 120:
      case 121:
      case 122:
      case 123:
        // Draw order sets layering: world, state, bar, then message on top.
        drawWorld(g);
        paintByState(g);
        paintBottomBar(g);
        drawMessage(g);
        return;
      case 150:
        drawWorld(g);
        paintByState(g);
        paintBottomBar(g);
        return;
      default:
        //background
        g.setColor(palette[3]);
        g.fillRect(0, 0, screenWidth, screenHeight);
        return;
      }
    } else {
      // The suspend screen replaces all other drawing.
      HG.paintSuspendScreen(g);
    }
  }

  public final void hideNotify() {
    // States 3, 1 and -2 ignore being hidden.
    if (screenState == 3) {
      return;
    }

    if (screenState == 1) {
      return;
    }

    if (screenState == -2) {
      return;
    }

    if (framesRun < 2) {
      return;
    }

    // paused is set before pauseGame, so its paused branch always runs from here.
    paused = true;
    pauseGame();
  }

  public final void showNotify() {
  }

  public final void resumeGame() {
    resetKeyStates();
    clearKeyGroups();

    // Only one of paused or gameMenuOpen is cleared per call, pause first.
    if (paused) {
      paused = false;
      HG.resumeSound();
      return;
    }

    if (gameMenuOpen) {
      gameMenuOpen = false;
      HG.menuOpen = false;
    }
  }

  public final void pauseGame() {
    if (screenState == 3) {
      return;
    }

    if (screenState == 1) {
      return;
    }

    if (screenState == -2) {
      return;
    }

    if (framesRun < 2) {
      return;
    }

    if (paused) {
      // With none of sounds 1, 2 or 5 playing, sound is stopped; sound 2 is always stopped, others
      // paused for resumeSound in resumeGame.
      if ((!HG.isSoundPlaying(1))
        && (!HG.isSoundPlaying(2))
        && (!HG.isSoundPlaying(5))) {
        HG.stopSound();
        return;
      }
      if (HG.isSoundPlaying(2)) {
        HG.stopSound();
      } else {
        HG.pauseSound();
      }
      return;
    } else if (gameMenuOpen) {
      if (HG.isSoundPlaying(2)) {
        HG.stopSound();
      }

      // Pending events are dropped before screen 8 is shown; HG.menuOpen then makes paint
      // draw only that screen.
      HG.menuStack.removeAllElements();
      HG.openMenu(8);

      HG.menuOpen = true;
      return;
    }
  }

  public final void run() {
    // Frame pacing: frameElapsed is the time since the last frame; below 50 ms the thread sleeps the
    // rest, e.g. 30 ms elapsed gives a 20 ms sleep, so at most about 20 frames per second.
    frameElapsed = System.currentTimeMillis() - frameTime;
    if (frameElapsed < 50) {
      try {
        Thread.sleep(50 - frameElapsed);
      } catch (Exception ex) {

      }
      frameElapsed = 50;
    }

    frameTime = System.currentTimeMillis();
    if (active) {
      // framesRun counts frames; hideNotify and pauseGame ignore hides until it reaches 2.
      framesRun++;
      updateInput();
      // Game logic stops while paused or gameMenuOpen, except when screenState is 4.
      if (((!paused) && (!gameMenuOpen)) || (screenState == 4))
      {
        update();
      }

      HG.processFrame();
      Thread.yield();
    }

    repaint();

    // The next frame is queued on the display's event thread, so the loop runs one frame per call
    // rather than in its own thread loop.
    Display.getDisplay(gameHost).callSerially(this);
  }

  public final void sizeChanged(int width, int height) {
    screenWidth = width;
    screenHeight = height;
  }

  public final boolean prepareResources(int mode) {
    // each resource has 10 values: value 8 is its group, value 9 its load flag
    int rowCount = HG.resourceNames.length;
    while (--rowCount >= 0) {
      HG.spriteTable[(rowCount * 10) + 9] = 0;
    }

    rowCount = HG.resourceNames.length;
    while (--rowCount >= 0) {
      // Groups 18 and 20 are flagged in every mode.
      if (HG.spriteTable[(rowCount * 10) + 8] == 18) {
        HG.spriteTable[(rowCount * 10) + 9] = 1;
      }
    }

    rowCount = HG.resourceNames.length;
    while (--rowCount >= 0) {
      if (HG.spriteTable[(rowCount * 10) + 8] == 20) {
        HG.spriteTable[(rowCount * 10) + 9] = 1;
      }
    }

    switch(mode) {
      case 1:
        // The loading bar rises 5 per step, reaching 20 by the end of this block.
        LoadProgress.percent = 0;
        LoadProgress.percent += 5;

        HG.initStorage();

        String locale = System.getProperty("microedition.locale");
        if (locale != null) {
          // Locale is uppercased only when the property is present; setLocale may receive null.
          locale = locale.toUpperCase();
        }
        HG.setLocale(locale);

        HG.setupFlags[0] = true;

        HG.loadStrings();
        LoadProgress.percent += 5;

        LoadProgress.percent += 5;

        loadUnlockTable();
        HG.initGame();
        LoadProgress.percent += 5;
        // falls through
      case 2:
      case 5:
        clearLevel();
        // Each index ends in 9, so it is the load flag of one row, e.g. 1499 is row 149.
        HG.spriteTable[1499] = 1;
        HG.spriteTable[1509] = 1;
        HG.spriteTable[609] = 1;
        HG.spriteTable[229] = 1;
        HG.spriteTable[309] = 1;
        HG.spriteTable[449] = 1;
        HG.spriteTable[799] = 1;
        HG.spriteTable[839] = 1;
        HG.spriteTable[1009] = 1;
        HG.spriteTable[1649] = 1;
        HG.spriteTable[2039] = 1;
        HG.spriteTable[1859] = 1;
        break;
      case 101:
      case 102:
        rowCount = HG.resourceNames.length;
        while (--rowCount >= 0) {
          if (HG.spriteTable[(rowCount * 10) + 8] == 16) {
            HG.spriteTable[(rowCount * 10) + 9] = 1;
          }
        }

        rowCount = HG.resourceNames.length;
        while (--rowCount >= 0) {
          if (HG.spriteTable[(rowCount * 10) + 8] == 10) {
            HG.spriteTable[(rowCount * 10) + 9] = 1;
          }
        }

        rowCount = HG.resourceNames.length;
        while (--rowCount >= 0) {
          if (HG.spriteTable[(rowCount * 10) + 8] == 15) {
            HG.spriteTable[(rowCount * 10) + 9] = 1;
          }
        }

        rowCount = HG.resourceNames.length;
        while (--rowCount >= 0) {
          if (HG.spriteTable[(rowCount * 10) + 8] == 17) {
            HG.spriteTable[(rowCount * 10) + 9] = 1;
          }
        }

        rowCount = HG.resourceNames.length;
        while (--rowCount >= 0) {
          if (HG.spriteTable[(rowCount * 10) + 8] == 19) {
            HG.spriteTable[(rowCount * 10) + 9] = 1;
          }
        }

        rowCount = HG.resourceNames.length;
        while (--rowCount >= 0) {
          if (HG.spriteTable[(rowCount * 10) + 8] == 7) {
            HG.spriteTable[(rowCount * 10) + 9] = 1;
          }
        }

        rowCount = HG.resourceNames.length;
        while (--rowCount >= 0) {
          if (HG.spriteTable[(rowCount * 10) + 8] == 8) {
            HG.spriteTable[(rowCount * 10) + 9] = 1;
          }
        }

        rowCount = HG.resourceNames.length;
        while (--rowCount >= 0) {
          if (HG.spriteTable[(rowCount * 10) + 8] == 9) {
            HG.spriteTable[(rowCount * 10) + 9] = 1;
          }
        }

        rowCount = HG.resourceNames.length;
        while (--rowCount >= 0) {
          if (HG.spriteTable[(rowCount * 10) + 8] == 11) {
            HG.spriteTable[(rowCount * 10) + 9] = 1;
          }
        }

        // loadSlot -1 loads currentLevel; any other value loads that saved game.
        if (loadSlot == -1) {
          loadLevel(currentLevel, false);
        } else {
          loadGame(loadSlot);
        }

        // theme is read after the level or game is loaded; values other than 0, 1 and 2 add no
        // groups.
        switch(theme) {
        case 0:
          rowCount = HG.resourceNames.length;
          while (--rowCount >= 0) {
            if (HG.spriteTable[(rowCount * 10) + 8] == 1) {
              HG.spriteTable[(rowCount * 10) + 9] = 1;
            }
          }

          rowCount = HG.resourceNames.length;
          while (--rowCount >= 0) {
            if (HG.spriteTable[(rowCount * 10) + 8] == 2) {
              HG.spriteTable[(rowCount * 10) + 9] = 1;
            }
          }

          rowCount = HG.resourceNames.length;
          while (--rowCount >= 0) {
            if (HG.spriteTable[(rowCount * 10) + 8] == 12) {
              HG.spriteTable[(rowCount * 10) + 9] = 1;
            }
          }

          break;
        case 1:

          rowCount = HG.resourceNames.length;
          while (--rowCount >= 0) {
            if (HG.spriteTable[(rowCount * 10) + 8] == 5) {
              HG.spriteTable[(rowCount * 10) + 9] = 1;
            }
          }

          rowCount = HG.resourceNames.length;
          while (--rowCount >= 0) {
            if (HG.spriteTable[(rowCount * 10) + 8] == 6) {
              HG.spriteTable[(rowCount * 10) + 9] = 1;
            }
          }

          rowCount = HG.resourceNames.length;
          while (--rowCount >= 0) {
            if (HG.spriteTable[(rowCount * 10) + 8] == 14) {
              HG.spriteTable[(rowCount * 10) + 9] = 1;
            }
          }

          break;
        case 2:
          rowCount = HG.resourceNames.length;
          while (--rowCount >= 0) {
            if (HG.spriteTable[(rowCount * 10) + 8] == 3) {
              HG.spriteTable[(rowCount * 10) + 9] = 1;
            }
          }

          rowCount = HG.resourceNames.length;
          while (--rowCount >= 0) {
            if (HG.spriteTable[(rowCount * 10) + 8] == 4) {
              HG.spriteTable[(rowCount * 10) + 9] = 1;
            }
          }

          rowCount = HG.resourceNames.length;
          while (--rowCount >= 0) {
            if (HG.spriteTable[(rowCount * 10) + 8] == 13) {
              HG.spriteTable[(rowCount * 10) + 9] = 1;
            }
          }
          break;
        }
      break;
    }

    Thread.yield();

    // Flags must all be set before this call; on failure no obstacles are generated.
    if (!HG.loadResources()) {
      return false;
    }

    switch(mode) {
      case 101:
      case 102:
        // Obstacles and rows are prepared only for modes 101 and 102, after their resources are
        // loaded.
        initActors();
        MovingRow.prepareAll();
        break;
    }
    return true;
  }

  public static final Game getInstance() {
    return instance;
  }


    public static boolean lockDefault = true;
    public static boolean ROW_START = false;
    public static int x = 0;
    private boolean ready = false;

    public final void handleInput() {
        if (!inputEnabled) {
            return;
        }
        switch (layoutState) {
            case 0:
                if (isKeyGroupActive(2)) {
                    scrollX -= 15;
                }
                if (isKeyGroupActive(3)) {
                    scrollX += 15;
                }
                if (scrollMode == 2 && isKeyGroupActive(10)) {
                    MovingRow.selectNext();
                }
                if (isKeyGroupActive(1)) {
                    scrollY -= 15;
                }
                if (isKeyGroupActive(0)) {
                    scrollY += 15;
                }
                // Scroll offsets stay within [minScrollX, maxScrollX] horizontally and
                // [minScrollY, maxScrollY] vertically.
                scrollX = clamp(scrollX, minScrollX, maxScrollX);
                scrollY = clamp(scrollY, minScrollY, maxScrollY);
                return;
            case 1:
                if (!inputEnabled) {
                    return;
                }
                if (showTestButton && isKeyGroupActive(9)) {
                    setLayoutState(6);
                }
                if (isKeyGroupActive(10)) {
                    setCardSet(1);
                    setLayoutState(2);
                }
                if (isKeyGroupActive(0)) {
                    cursorY = barTop - 1;
                    setCardSet(1);
                    setLayoutState(2);
                }
                // The first card does not move further left.
                if (isKeyGroupActive(5) && selectedCard > 0) {
                    // dragOffset and cardScroll move in opposite directions by one 75 px card width.
                    // lastChangeTick restarts the ticker delay.
                    dragOffset -= 75;
                    cardScroll += 75;
                    selectedCard--;
                    lastChangeTick = animTicks;
                }
                // The last card does not move further right.
                if (isKeyGroupActive(6) && selectedCard < cardCount - 1) {
                    dragOffset += 75;
                    cardScroll -= 75;
                    selectedCard++;
                    lastChangeTick = animTicks;
                }
                // cardCount > 0 keeps selectedCard a valid card index.
                if (isKeyGroupActive(4) && cardCount > 0) {
                    switch (cardKinds[selectedCard]) {
                        case -3:
                        case -2:
                            selectedIndex = cardTypes[selectedCard];
                            setLayoutState(3);
                            setCardSet(1);
                            if (scriptWait == 52) {
                                scriptWait = 0;
                            }
                            break;
                        case -1:
                            setLayoutState(3);
                            selectedIndex = cardTypes[selectedCard];
                            if (scriptWait == 50) {
                                scriptWait = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Only cards from index 2 on can cycle through objects of the same group.
                if (selectedCard >= 2) {
                    if (isKeyGroupActive(7)) {
                        cardTypes[selectedCard] = (short) Npc.findNextSameGroup(cardTypes[selectedCard], true);
                        // cardSprites and cardFrames cache Npc.itemData columns 1 and 3, floored
                        // at 0. cardSprites is later multiplied into an HG.spriteTable index, so it
                        // must never be negative.
                        cardSprites[selectedCard] = (short) Math.max(0, Npc.itemData[cardTypes[selectedCard]][1]);
                        cardFrames[selectedCard] = (short) Math.max(0, Npc.itemData[cardTypes[selectedCard]][3]);
                        return;
                    }
                    if (isKeyGroupActive(8)) {
                        cardTypes[selectedCard] = (short) Npc.findNextSameGroup(cardTypes[selectedCard], false);
                        cardSprites[selectedCard] = (short) Math.max(0, Npc.itemData[cardTypes[selectedCard]][1]);
                        cardFrames[selectedCard] = (short) Math.max(0, Npc.itemData[cardTypes[selectedCard]][3]);
                        return;
                    }
                }
                break;
            case 2:
                if (!inputEnabled) {
                    return;
                }
                if (showTestButton && isKeyGroupActive(9)) {
                    setLayoutState(6);
                }
                if (isKeyGroupActive(10)) {
                    undoLastAction();
                }
                readDirectionKeys();
                if (isKeyGroupActive(4) && cardCount > 0) {
                    setLayoutState(1);
                }
                break;
            case 3:
                if (!inputEnabled) {
                    return;
                }
                if (showTestButton && isKeyGroupActive(9)) {
                    setLayoutState(6);
                }
                if (isKeyGroupActive(10)) {
                    setCardSet(1);
                    setLayoutState(2);
                }
                if (selectedIndex >= 0) {
                    if (isKeyGroupActive(7)) { // next
                        selectedIndex = Npc.findNextSameGroup(selectedIndex, true);
                        cardTypes[selectedCard] = (short) selectedIndex;
                        cardSprites[selectedCard] = (short) Math.max(0, Npc.itemData[selectedIndex][1]);
                        cardFrames[selectedCard] = (short) Math.max(0, Npc.itemData[selectedIndex][3]);
                    } else if (isKeyGroupActive(8)) { // previous
                        selectedIndex = Npc.findNextSameGroup(selectedIndex, false);
                        cardTypes[selectedCard] = (short) selectedIndex;
                        cardSprites[selectedCard] = (short) Math.max(0, Npc.itemData[selectedIndex][1]);
                        cardFrames[selectedCard] = (short) Math.max(0, Npc.itemData[selectedIndex][3]);
                    }
                }
                readDirectionKeys();
                if (isKeyGroupActive(4)) {
                    switch (selectedIndex) {
                        case -3:
                            // On gameMode 1 the coin check is skipped but the cost is still
                            // subtracted, so coinTotal can go below zero. The same holds for the
                            // 20 coin and per-object costs below.
                            if (coinTotal < 35 && gameMode != 1) {
                                break;
                            }
                            setUndoAction(3);
                            // Links are rebuilt before the node is cleared, and paths are
                            // recalculated only after the coins and menu type are updated.
                            Npc.rebuildLinks();
                            PathNode.clearAt(cursorX + scrollX, cursorY - scrollY, true);
                            setLayoutState(2);
                            if (scriptWait == 53) {
                                scriptWait = 0;
                            }
                            coinTotal -= 35;
                            setCardSet(-cardSet);
                            PathNode.recalculate(); // finds the paths again
                            if (HG.hasFlag(2)) {
                                HG.showHint(12);
                                return;
                            }
                            break;
                        case -2:
                            // placementValid is assigned before the coin check, so it reflects the
                            // occupied test even when there are not enough coins.
                            if ((placementValid = PathNode.isOccupied(cursorX + scrollX, cursorY - scrollY))
                                    && (coinTotal >= 20 || gameMode == 1)) {
                                setUndoAction(2);
                                PathNode.clearAt(cursorX + scrollX, cursorY - scrollY, false);
                                setLayoutState(2);
                                if (scriptWait == 53) {
                                    scriptWait = 0;
                                }
                                coinTotal -= 20;
                                setCardSet(-cardSet);
                                PathNode.recalculate(); // finds the paths again
                                if (HG.hasFlag(2)) {
                                    HG.showHint(12);
                                    return;
                                }
                            }
                            break;
                        default:
                            if ((placementValid = Npc.canPlace(selectedIndex, cursorX + scrollX,
                                    cursorY - scrollY - (barTop - gridRows * TILE_SIZE)))
                                    && (coinTotal >= (Npc.itemData[selectedIndex][8] >= 0
                                            ? Npc.attrTable[Npc.itemData[selectedIndex][8]][0] : 20)
                                            || gameMode == 1)) {
                                setUndoAction(1);
                                Npc npc = new Npc(selectedIndex, cursorX + scrollX,
                                        cursorY - scrollY - (barTop - gridRows * TILE_SIZE), true);
                                npc.attach(); // places the new part
                                // After a normal placement input returns to the card bar (state
                                // 1). The -2 and -3 actions return to free cursor mode (state 2).
                                setLayoutState(1);
                                if (scriptWait == 51) {
                                    scriptWait = 0;
                                }
                                coinTotal -= Npc.itemData[selectedIndex][8] >= 0
                                        ? Npc.attrTable[Npc.itemData[selectedIndex][8]][0] : 20;
                                setCardSet(-cardSet);
                                PathNode.recalculate(); // finds the paths again
                                npc.showTip();
                                return;
                            }
                            break;
                    }
                }
                break;
            case 4:
                if (isKeyGroupActive(10) || isKeyGroupActive(4)) {
                    if (scriptWait == 55) {
                        scriptWait = 0;
                    }
                    confirmed = true;
                    // A non-negative returnLayoutState overrides previousLayoutState as the state to go
                    // back to. The outcome of the dialog is left in confirmed.
                    if (returnLayoutState >= 0) {
                        setLayoutState(returnLayoutState);
                    } else {
                        setLayoutState(previousLayoutState);
                    }
                }
                if (isKeyGroupActive(11)) {
                    if (scriptWait == 55) {
                        scriptWait = 0;
                    }
                    confirmed = false;
                    if (returnLayoutState >= 0) {
                        setLayoutState(returnLayoutState);
                    } else {
                        setLayoutState(previousLayoutState);
                    }
                }
                if (isKeyGroupActive(1)) {
                    setLayoutScroll(bottomLabels, 0, 4);
                    return;
                }
                if (isKeyGroupActive(0)) {
                    setLayoutScroll(bottomLabels, 0, -4);
                    return;
                }
                // With no scroll key held the speed is set back to 0, so scrolling stops on
                // release.
                setLayoutScroll(bottomLabels, 0, 0);
                return;
            case 5:
                if (isKeyGroupActive(4)) {
                    setLayoutState(6);
                }
                if (isKeyGroupActive(1)) {
                    setLayoutState(2);
                    cursorX = HG.spriteTable[1954]
                            + (screenWidth - HG.spriteTable[1954] - HG.spriteTable[1904] - HG.spriteTable[1974] >> 1)
                            + 24 - levelMarginX;
                    cursorY = 48 + HG.spriteTable[1975] * 2 / 3;
                    snapToGrid();
                }
                if (isKeyGroupActive(3)) {
                    setLayoutState(2);
                    cursorX = HG.spriteTable[1954]
                            + (screenWidth - HG.spriteTable[1954] - HG.spriteTable[1904] - HG.spriteTable[1974] >> 1)
                            + HG.spriteTable[1974] + 12 + 1 - levelMarginX;
                    cursorY = 24;
                    snapToGrid();
                }
                if (isKeyGroupActive(2)) {
                    setLayoutState(2);
                    cursorX = HG.spriteTable[1954]
                            + (screenWidth - HG.spriteTable[1954] - HG.spriteTable[1904] - HG.spriteTable[1974] >> 1)
                            - 12 - 1 - levelMarginX;
                    cursorY = 24;
                    snapToGrid();
                    return;
                }
                break;
            case 6:
                if (isKeyGroupActive(10) || isKeyGroupActive(4)) {
                    HG.applyTestSeed(testSeed);
                    // Progress is not saved on gameMode 3.
                    if (gameMode != 3) {
                        saveBridge();
                    }
                    MovingRow.active = true;
                    targetScrollY = 0;
                    if (HG.hasFlag(1)) {
                        HG.stopSound();
                        HG.showHint(5);
                    }
                }
                if (isKeyGroupActive(11)) {
                    // Cancelling clears both values and puts the cursor back at the centre of the
                    // screen, snapped to the grid.
                    commandIcon = -1;
                    previousCommandIcon = -1;
                    setLayoutState(2);
                    cursorY = screenHeight / 2;
                    cursorX = screenWidth / 2;
                    snapToGrid();
                }
                if (isKeyGroupActive(1)) {
                    setLayoutScroll(bottomLabels, 0, 4);
                    return;
                }
                if (isKeyGroupActive(0)) {
                    setLayoutScroll(bottomLabels, 0, -4);
                    return;
                }
                setLayoutScroll(bottomLabels, 0, 0);
                return;
            case 7:
                if (bottomLabels != null) {
                    if (isKeyGroupActive(1)) {
                        setLayoutScroll(bottomLabels, 0, 4);
                        return;
                    }
                    if (isKeyGroupActive(0)) {
                        setLayoutScroll(bottomLabels, 0, -4);
                        return;
                    }
                    setLayoutScroll(bottomLabels, 0, 0);
                    return;
                }
                if (textBoxHeight > screenHeight - HG.spriteTable[1625]) {
                    if (isKeyGroupActive(1)) {
                        resultsScroll -= 4;
                    } else if (isKeyGroupActive(0)) {
                        resultsScroll += 4;
                    }
                    // The panel scrolls only when it is taller than the visible area, within
                    // [-(overflow), 0]. For example, height 400 with 300 visible allows -100..0.
                    resultsScroll = clamp(resultsScroll, -(textBoxHeight - (screenHeight - HG.spriteTable[1625])), 0);
                }
                return;
            case 8:
                if (isKeyGroupActive(5) && selectedCard > 0) {
                    dragOffset -= 75;
                    selectedCard--;
                    lastChangeTick = animTicks;
                }
                if (isKeyGroupActive(6) && selectedCard < cardCount - 1) {
                    dragOffset += 75;
                    selectedCard++;
                    lastChangeTick = animTicks;
                }
                if (isKeyGroupActive(0)) {
                    cursorY = barTop - 1;
                    setCardSet(2);
                    setLayoutState(9);
                }
                if (isKeyGroupActive(4)) {
                    playMode = cardKinds[selectedCard];
                    switch (cardKinds[selectedCard]) {
                        case 1:
                            HG.playSound(37);
                            break;
                        case 4:
                        case 5:
                            selectedIndex = cardTypes[selectedCard];
                            setLayoutState(9);
                            break;
                        case 7:
                            if (sfxEnabled) {
                                active2 = true;
                                HG.playSound(7);
                                break;
                            }
                            active2 = false;
                            HG.menuStack.removeAllElements();
                            HG.openMenu(28);
                            HG.menuOpen = true;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 9:
                if (isKeyGroupActive(2)) {
                    scrollX -= 15;
                }
                if (isKeyGroupActive(3)) {
                    scrollX += 15;
                }
                if (isKeyGroupActive(1)) {
                    scrollY -= 15;
                }
                if (isKeyGroupActive(0)) {
                    scrollY += 15;
                }
                if (isKeyGroupActive(4) && cardCount > 0) {
                    setLayoutState(8);
                }
                scrollX = clamp(scrollX, minScrollX, maxScrollX);
                return;
            default:
                break;
        }
    }

    // Reads the direction keys; while one is held the steps add up (a change of direction flips
    // the sign first).
    private final void readDirectionKeys() {
        verticalHeld = false;
        horizontalHeld = false;
        if (isKeyGroupActive(2)) {
            if (horizontalSteps > 0) {
                horizontalSteps *= -1;
            }
            horizontalSteps--;
            horizontalHeld = true;
        }
        if (isKeyGroupActive(3)) {
            if (horizontalSteps < 0) {
                horizontalSteps *= -1;
            }
            horizontalSteps++;
            horizontalHeld = true;
        }
        if (isKeyGroupActive(0)) {
            if (verticalSteps > 0) {
                verticalSteps *= -1;
            }
            verticalSteps--;
            verticalHeld = true;
        }
        if (isKeyGroupActive(1)) {
            if (verticalSteps < 0) {
                verticalSteps *= -1;
            }
            verticalSteps++;
            verticalHeld = true;
        }
    }

    // Moves the cursor: a tap moves one cell, holding speeds it up, and on release it snaps to the
    // 24-pixel grid.
    private final void updateCursor() {
        if (!horizontalHeld) {
            if (horizontalSteps <= 4 && horizontalSteps > 0) {
                // A tap of 1 to 4 frames moves exactly one cell. Adding scrollX % 24 lines the
                // cursor up with the world grid rather than the screen. For example, with scrollX
                // 30 and cursorX 100, 106 / 24 * 24 = 96, and 96 - 6 + 24 = 114, so the world x is
                // 114 + 30 = 144, which is a multiple of 24.
                cursorX = (cursorX + scrollX % TILE_SIZE) / TILE_SIZE * TILE_SIZE - scrollX % TILE_SIZE + TILE_SIZE;
                horizontalSteps = 0;
            } else if (horizontalSteps >= -4 && horizontalSteps < 0) {
                cursorX = (cursorX + scrollX % TILE_SIZE) / TILE_SIZE * TILE_SIZE - scrollX % TILE_SIZE - TILE_SIZE;
                horizontalSteps = 0;
            } else {
                horizontalSteps = 0;
                int gridX;
                // Otherwise the cursor settles on the nearest cell, rounding up when the remainder
                // is over 12. For example, scrollX 30 and cursorX 100 give world 130, remainder
                // 10, target 120 - 30 = 90.
                if ((gridX = scrollX + cursorX) % TILE_SIZE > 12) {
                    gridX += TILE_SIZE;
                }
                int targetX = gridX / TILE_SIZE * TILE_SIZE - scrollX;
                if (cursorX != targetX) {
                    if (cursorSpeedX == 0) {
                        cursorX = targetX;
                    } else if (cursorX < targetX) {
                        cursorX += cursorSpeedX;
                        if (cursorSpeedX > 0) {
                            if (cursorX > targetX) {
                                cursorX = targetX;
                            }
                        } else {
                            // The glide is heading away from the nearest cell, so the target
                            // becomes the next cell in the direction of travel. This avoids
                            // reversing. The speed is only cleared once the cursor rests on the
                            // grid.
                            targetX -= TILE_SIZE;
                            if (cursorX < targetX) {
                                cursorX = targetX;
                            }
                        }
                    } else {
                        cursorX += cursorSpeedX;
                        if (cursorSpeedX > 0) {
                            targetX += TILE_SIZE;
                            if (cursorX > targetX) {
                                cursorX = targetX;
                            }
                        } else if (cursorX < targetX) {
                            cursorX = targetX;
                        }
                    }
                } else {
                    cursorSpeedX = 0;
                }
            }
        } else {
            // While a key is held, speed only becomes ±8 after more than 4 frames. Until then
            // cursorSpeedX keeps its old value, often 0, so a short tap does not move the cursor
            // until release.
            if (horizontalSteps > 4) {
                cursorSpeedX = 8;
            }
            if (horizontalSteps < -4) {
                cursorSpeedX = -8;
            }
            cursorX += cursorSpeedX;
        }
        if (!verticalHeld) {
            int gridY;
            // Vertical cells are counted up from scrollY + screenHeight - 80, the top edge of the
            // 80 px bottom bar, not from the top of the screen.
            if ((gridY = scrollY + screenHeight - 80 - cursorY) % TILE_SIZE > 12) {
                gridY += TILE_SIZE;
            }
            int targetY = scrollY + screenHeight - 80 - gridY / TILE_SIZE * TILE_SIZE;
            // A positive count (key group 1) lands one cell lower on screen and a negative count
            // one cell higher. This snap is taken from the rounded target, not from the current
            // position.
            if (verticalSteps <= 4 && verticalSteps > 0) {
                cursorY = targetY + TILE_SIZE;
                verticalSteps = 0;
            } else if (verticalSteps >= -4 && verticalSteps < 0) {
                cursorY = targetY - TILE_SIZE;
                verticalSteps = 0;
            } else {
                verticalSteps = 0;
                if (cursorY != targetY) {
                    if (cursorSpeedY == 0) {
                        cursorY = targetY;
                    } else if (cursorY < targetY) {
                        cursorY += cursorSpeedY;
                        if (cursorSpeedY > 0) {
                            if (cursorY > targetY) {
                                cursorY = targetY;
                            }
                        } else {
                            targetY -= TILE_SIZE;
                            if (cursorY < targetY) {
                                cursorY = targetY;
                            }
                        }
                    } else {
                        cursorY += cursorSpeedY;
                        if (cursorSpeedY > 0) {
                            targetY += TILE_SIZE;
                            if (cursorY > targetY) {
                                cursorY = targetY;
                            }
                        } else if (cursorY < targetY) {
                            cursorY = targetY;
                        }
                    }
                } else {
                    cursorSpeedY = 0;
                }
            }
        } else {
            if (verticalSteps > 4) {
                cursorSpeedY = 8;
            }
            if (verticalSteps < -4) {
                cursorSpeedY = -8;
            }
            cursorY += cursorSpeedY;
        }
        cursorX = clamp(cursorX, 0, screenWidth);
        cursorY = clamp(cursorY, 0, screenHeight);
        // In the placement state, placementValid is recomputed every frame. -2 needs an occupied
        // node, -3 is always allowed, and anything else asks Npc.canPlace with y shifted by barTop
        // - gridRows * 24, the same shift used when the object is placed.
        if (layoutState == 3) {
            if (selectedIndex == -2) {
                placementValid = PathNode.isOccupied(cursorX + scrollX, cursorY - scrollY);
                return;
            }
            if (selectedIndex != -3) {
                placementValid = Npc.canPlace(selectedIndex, cursorX + scrollX, cursorY - scrollY - (barTop - gridRows * TILE_SIZE));
                return;
            }
            placementValid = true;
        }
    }

    // Scrolls the view when the cursor nears the edge of the screen.
    private final void followCursor() {
        if (scrollMode == 0) {
            if (scrollX > minScrollX && cursorX < 50) {
                int step = clamp((50 - cursorX) / 2, 5);
                // The view and the cursor move by the same step, so the world point under the
                // cursor (cursorX + scrollX, cursorY - scrollY) does not change while the view
                // scrolls.
                scrollX -= step;
                cursorX += step;
            }
            if (scrollX < maxScrollX) {
                int width = 0;
                if (layoutState == 3) {
                    // While placing, the right and top margins include the selected object's size
                    // taken from HG.spriteTable, so the whole object stays at least 50 px from the
                    // edge.
                    width = HG.spriteTable[cardSprites[selectedCard] * 10 + 4];
                }
                if (cursorX + width > screenWidth - 50) {
                    int step = clamp((screenWidth - 50 - (cursorX + width)) / 2, 5);
                    scrollX -= step;
                    cursorX += step;
                }
            }
            if (scrollY < maxScrollY) {
                int height = 0;
                if (layoutState == 3) {
                    height = -HG.spriteTable[cardSprites[selectedCard] * 10 + 5];
                }
                if (cursorY + height < 50) {
                    int step = clamp((50 - (cursorY + height)) / 2, 5);
                    scrollY += step;
                    cursorY += step;
                }
            }
            // The bottom margin is measured from the top of the 80 px bar, not from the screen
            // edge.
            if (scrollY > minScrollY && cursorY > screenHeight - 80 - 50) {
                int step = clamp((screenHeight - 80 - 50 - cursorY) / 2, 5);
                scrollY += step;
                cursorY += step;
            }
            scrollX = clamp(scrollX, minScrollX, maxScrollX);
            scrollY = clamp(scrollY, minScrollY, maxScrollY);
        }
    }

    // Animates the bottom bar, and switches state when the cursor enters the bar or the pause
    // button area.
    private final void checkCursorZones() {
        if (layoutState != 0 && layoutState != 7) {
            if (layoutState == 8) {
                int target = screenHeight - (HG.spriteTable[2034] + 15);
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
            if (layoutState == 9 && barY < screenHeight) {
                int gap = screenHeight - barY;
                barY += gap * 2 / 10 + 1;
                if (barY > screenHeight) {
                    barY = screenHeight;
                }
            }
            if (layoutState != 1 && layoutState != 8 && cursorY > barTop) {
                if (cardCount > 0) {
                    if (screenState == 102) {
                        setLayoutState(8);
                    } else {
                        setLayoutState(1);
                    }
                    int dx = screenWidth / 2 - cursorX;
                    // This picks the card under the cursor, 75 px per card with a 32 px bias,
                    // truncated toward zero. For example, dx = -50 gives -82 / 75 = -1, one card
                    // to the right, while dx = 40 gives 72 / 75 = 0. The result is clamped to
                    // 0..cardCount-1.
                    int pages = (dx + sign(dx) * 32) / 75;
                    int page;
                    if ((page = clamp(selectedCard - pages, 0, cardCount - 1)) != selectedCard) {
                        dragOffset -= pages * 75;
                        cardScroll = -page * 75;
                    }
                    selectedCard = page;
                    // Cleared so that no tap count or glide carries over into the bar.
                    verticalSteps = 0;
                    horizontalSteps = 0;
                    cursorSpeedY = 0;
                    cursorSpeedX = 0;
                } else {
                    // With no cards the bar cannot be entered, so the cursor is held at its top
                    // edge.
                    cursorY = barTop;
                }
            }
            // The cursor is inside the rectangle computed from HG.spriteTable near the top of the
            // screen, the same one state 5 places the cursor around. Keys are cleared first, so
            // the press that got here is not handled again in state 5.
            if (layoutState == 2 && showTestButton
                    && HG.spriteTable[1954]
                            + (screenWidth - HG.spriteTable[1954] - HG.spriteTable[1904] - HG.spriteTable[1974] >> 1)
                            - levelMarginX < cursorX
                    && HG.spriteTable[1954]
                            + (screenWidth - HG.spriteTable[1954] - HG.spriteTable[1904] - HG.spriteTable[1974] >> 1)
                            - levelMarginX + HG.spriteTable[1974] > cursorX
                    && 0 <= cursorY && HG.spriteTable[1975] * 2 / 3 > cursorY) {
                resetKeyStates();
                clearKeyGroups();
                setLayoutState(5);
                verticalSteps = 0;
                horizontalSteps = 0;
                cursorSpeedY = 0;
                cursorSpeedX = 0;
            }
        }
    }

    public final void endReplay() {
        playMode = 6;
        setCardSet(-2);
        setLayoutState(8);
        MovingRow.active = false;
    }

    // The scrolling hint text at the bottom.
    private final void drawTicker(Graphics graphics) {
        if (cardSprites.length == 0) {
            return;
        }
        // The text waits 1000 ticks after the last card change. Until then tickerX stays reset
        // to the start position at 3/4 of the width.
        if (animTicks - lastChangeTick > 1000) {
            switch (cardSet) {
                case 1:
                    {
                        // The first two cards show fixed texts. Other cards show the object's
                        // name, or text 207 when it has no script entry.
                        if (selectedCard < 2) {
                            if (cardSprites.length > 0) {
                                if (selectedCard == 0) {
                                    tickerText = HG.getText(189);
                                    break;
                                }
                                tickerText = HG.getText(188);
                            }
                            break;
                        }
                        short npcId = cardTypes[selectedCard];
                        if (Npc.itemData[npcId][8] >= 0) {
                            tickerText = HG.getText(Npc.attrNameIds[Npc.itemData[npcId][8]]);
                            break;
                        }
                        tickerText = HG.getText(207);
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
            if (tickerX > screenWidth / 4 - font.stringWidth(tickerText)) {
                graphics.setColor(palette[5]);
                graphics.drawLine(screenWidth / 4 - 1, screenHeight - lineHeight - 2, screenWidth / 4 - 1, screenHeight);
                graphics.drawLine(screenWidth / 4 * 3, screenHeight - lineHeight - 2, screenWidth / 4 * 3, screenHeight);
                graphics.setClip(screenWidth / 4, 0, screenWidth - 2 * (screenWidth / 4), screenHeight);
                graphics.setFont(font);
                graphics.setColor(palette[3]);
                // Anchor 36 is BOTTOM | LEFT. The copy one pixel lower and to the right in
                // palette[3] acts as a shadow under the main text.
                graphics.drawString(tickerText, tickerX + 1, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                graphics.setColor(palette[12]);
                graphics.drawString(tickerText, tickerX, screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
                tickerX -= 3;
                // The full clip is restored so later drawing is not cut to the ticker area.
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        } else {
            tickerX = screenWidth / 4 * 3;
        }
    }


    // Run-length encoded layer: a value <= 1 is a single cell, a larger value is a run length followed by the cell value.
    private final byte[][] readTileLayer(DataInputStream stream, int width, int height) throws IOException {
        byte marker;
        // The layer must begin with marker byte 5. Any other value yields null after consuming
        // just that byte.
        if ((marker = stream.readByte()) != 5) {
            return null;
        }
        // The depth is the height minus a byte from the stream. The layer is indexed
        // [column][row].
        int depth = height - stream.readByte();
        byte[][] layer = new byte[width][depth];
        for (int row = 0; row < depth; row++) {
            for (int col = 0; col < width; col++) {
                byte code;
                if ((code = stream.readByte()) <= 1) {
                    // Single cells are stored negated, so 1 becomes -1 and 0 stays 0. Negative
                    // bytes also take this branch.
                    layer[col][row] = (byte) -code;
                } else {
                    byte cell = stream.readByte();
                    int rowNext = row;
                    int colNext = col;
                    // A run may wrap past the row end. With width 10, a run of 5 starting at
                    // column 8 fills columns 8 and 9 of this row and 0 to 2 of the next.
                    for (int k = 0; k < code; k++) {
                        rowNext = row + (col + k) / width;
                        colNext = (col + k) % width;
                        layer[colNext][rowNext] = cell;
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
        short count = stream.readShort();
        for (int index = 0; index < count; index++) {
            byte type = stream.readByte();
            byte column = stream.readByte();
            byte row = stream.readByte();
            Npc npc;
            (npc = new Npc(type, column * TILE_SIZE, row * TILE_SIZE, false)).attach();
            // Items whose low three flag bits equal 5 form locked rows, which fillEmptyCells keeps
            // filled.
            if ((Npc.itemData[type][0] & 7) == 5) {
                int slot = -1;
                // Slots are claimed in order, so the first -1 ends the search. A row reuses its
                // slot if already seen, otherwise it takes the first free one. This relies on
                // allocateRoadRows having reset every slot to -1.
                for (int slotIndex = 0; slotIndex < Npc.roadTileRows.length; slotIndex++) {
                    if (row == Npc.roadTileRows[slotIndex]) {
                        slot = slotIndex;
                        break;
                    }
                    if (Npc.roadTileRows[slotIndex] == -1) {
                        Npc.roadTileRows[slotIndex] = row;
                        slot = slotIndex;
                        break;
                    }
                }
                Npc.roadTypes[slot] = type;
                Npc.roadTileRows[slot] = row;
                // Indexed by slot, then by column, so roadCells must already be sized by
                // allocateRoadRows.
                roadCells[slot][column] = npc;
            }
        }
    }

    private final void readScripts(DataInputStream stream) throws IOException {
        byte count;
        if ((count = stream.readByte()) > 0) {
            // A count of zero or less leaves levelScripts null rather than an empty array.
            levelScripts = new byte[count][];
            for (int index = 0; index < count; index++) {
                short size = stream.readShort();
                levelScripts[index] = new byte[size];
                stream.readFully(levelScripts[index]);
            }
        } else {
            levelScripts = null;
        }
    }

    /**
     * Drops all level tables and queued work. undoParts, objectEffects and terrainEffects must already
     * exist.
     */
    public final void clearLevel() {
        backdrop = null;
        wallLayer = null;
        objectLayer = null;
        terrainLayer = null;
        roadCells = null;
        Npc.reset();
        PathNode.clearAll();
        undoAction = 0;
        undoParts.removeAllElements();
        MovingRow.reset();
        objectEffects.removeAllElements();
        terrainEffects.removeAllElements();
    }

    public final void allocateRoadRows(int count) {
        Npc.roadTypes = new int[count];
        Npc.roadTileRows = new int[count];
        for (int index = 0; index < count; index++) {
            // -1 marks a free slot, and readEntries stops its search at the first one.
            Npc.roadTileRows[index] = -1;
            Npc.roadTypes[index] = -1;
        }
        // Needs terrainLayer loaded first. fillEmptyCells reads roadTypes for every row below
        // roadRows, so count must be at least roadRows.
        roadCells = new Npc[roadRows][terrainLayer.length];
    }

    public final void initActors() {
        if (loadSlot != -1) {
            return;
        }
        int span;
        int count;
        // Worked example: with gridRows - wallRows = 10, HG.spriteTable[backdropTile * 10 + 5] at most
        // 48 and HG.spriteTable[1465] = 48, span is 240 - 48 = 192 and count is 192 / 48 = 4. The four
        // extra slots hold the second group.
        actorTypes = new short[(count = (span = (gridRows - wallRows) * TILE_SIZE - Math.max(48, HG.spriteTable[backdropTile * 10 + 5])) / HG.spriteTable[1465]) + 4];
        actorX = new int[count + 4];
        actorOffsetY = new int[count + 4];
        actorSpeed = new byte[count + 4];
        // The shared speed bias is forced nonzero, so sign(wind) gives every drifter in the
        // first group one direction.
        this.wind = (short) HG.randomBetween(-20, 20, false);
        if (this.wind == 0) {
            this.wind = 1;
        }
        int start = 0;
        if (theme == 1 && HG.randomBelow(100, true) <= 100) {
            actorTypes[0] = 145;
            actorSpeed[0] = 0;
            actorX[0] = HG.randomBetween(HG.spriteTable[1454], terrainCols * 30 / 100 * TILE_SIZE - HG.spriteTable[1454], false);
            actorOffsetY[0] = span - HG.spriteTable[1455] - HG.randomBelow(48, false);
            // With the bonus actor in slot 0, the drifters shift up by one and the second group
            // gets three slots instead of four.
            start++;
        }
        for (int index = start; index < count + start; index++) {
            actorTypes[index] = (short) (146 + HG.randomBelow(3, false));
            actorSpeed[index] = (byte) (HG.randomBetween(-30, 30, false) + this.wind);
            if (actorSpeed[index] == 0) {
                actorSpeed[index] = (byte) this.wind;
            }
            // Keeps the random magnitude but takes the sign of wind. Wind within ±20 plus ±30
            // stays inside byte range.
            actorSpeed[index] = (byte) (Math.abs(actorSpeed[index]) * sign(this.wind));
            // X positions are kept in hundredths of a pixel. updateActors divides by 100 to
            // compare them with sprite widths.
            actorX[index] = HG.randomBelow(terrainCols * TILE_SIZE, false) * 100;
            // Drifters sit one 24-pixel band per index, jittered by up to half the leftover
            // height.
            actorOffsetY[index] = index * 24 + HG.randomBelow(HG.spriteTable[1465] - HG.spriteTable[actorTypes[index] * 10 + 5] >> 1, false);
        }
        int limitY = (gridRows - wallRows) * TILE_SIZE - 72;
        for (int index = count + start; index < actorTypes.length; index++) {
            actorTypes[index] = (short) (149 + HG.randomBelow(3, false));
            switch (actorTypes[index]) {
                case 149:
                case 150:
                    // Speeds up to 120 still fit in a byte. actorSpeed doubles as a signed
                    // velocity in hundredths of a pixel per tick.
                    actorSpeed[index] = (byte) HG.randomBetween(70, 120, false);
                    break;
                case 151:
                    actorSpeed[index] = (byte) HG.randomBetween(30, 50, false);
                    break;
                default:
                    break;
            }
            if (HG.randomBelow(2, false) == 1) {
                actorSpeed[index] *= -1;
            }
            actorX[index] = HG.randomBelow(terrainCols * TILE_SIZE, false) * 100;
            actorOffsetY[index] = HG.randomBelow(limitY - HG.spriteTable[actorTypes[index] * 10 + 5], false);
        }
    }

    public final void updateActors() {
        for (int index = 0; index < actorTypes.length; index++) {
            actorX[index] += actorSpeed[index];
            // An actor is recycled once it is wholly past either edge, measured by the sprite
            // width at HG.spriteTable[type * 10 + 4].
            if (actorX[index] / 100 < -HG.spriteTable[actorTypes[index] * 10 + 4] || actorX[index] / 100 > terrainCols * TILE_SIZE + HG.spriteTable[actorTypes[index] * 10 + 4]) {
                // Each actor is redrawn from its own group of three types. Type 145 matches no
                // case and is only moved back to the edge with its old speed.
                switch (actorTypes[index]) {
                    case 146:
                    case 147:
                    case 148:
                        {
                            actorTypes[index] = (short) (146 + HG.randomBelow(3, true));
                            actorSpeed[index] = (byte) (HG.randomBetween(-30, 30, true) + this.wind);
                            if (actorSpeed[index] == 0) {
                                actorSpeed[index] = (byte) this.wind;
                            }
                            actorSpeed[index] = (byte) (Math.abs(actorSpeed[index]) * sign(this.wind));
                            actorOffsetY[index] = index * 24 + HG.randomBelow(HG.spriteTable[1465] - HG.spriteTable[actorTypes[index] * 10 + 5] >> 1, false);
                            break;
                        }
                    case 149:
                    case 150:
                    case 151:
                        {
                            int limitY = (gridRows - wallRows) * TILE_SIZE - 72;
                            actorTypes[index] = (short) (149 + HG.randomBelow(3, true));
                            switch (actorTypes[index]) {
                                case 149:
                                case 150:
                                    actorSpeed[index] = (byte) HG.randomBetween(70, 120, true);
                                    break;
                                case 151:
                                    actorSpeed[index] = (byte) HG.randomBetween(30, 50, true);
                                    break;
                                default:
                                    break;
                            }
                            if (HG.randomBelow(2, true) == 1) {
                                actorSpeed[index] *= -1;
                            }
                            actorOffsetY[index] = HG.randomBelow(limitY - HG.spriteTable[actorTypes[index] * 10 + 5], true);
                            break;
                        }
                    default:
                        break;
                }
                // Re-enters from the side it moves away from: a positive speed starts just left of
                // the area, a negative one just right.
                if (actorSpeed[index] > 0) {
                    actorX[index] = -HG.spriteTable[actorTypes[index] * 10 + 4] * 100;
                } else {
                    actorX[index] = (terrainCols * TILE_SIZE + HG.spriteTable[actorTypes[index] * 10 + 4]) * 100;
                }
            }
        }
    }

    public final boolean fillEmptyCells() {
        if (Npc.roadTypes == null) {
            return false;
        }
        // Returns true only when no cell was filled. It also returns false when no locked rows
        // have been allocated.
        boolean unchanged = true;
        for (int index = 0; index < roadRows; index++) {
            int column;
            // Each pass fills at most the first gap from the left and the last gap to its right,
            // so a row with more gaps needs further calls.
            for (column = 0; column < roadCells[index].length; column++) {
                if (roadCells[index][column] == null) {
                    roadCells[index][column] = new Npc(Npc.roadTypes[index], column * TILE_SIZE, Npc.roadTileRows[index] * TILE_SIZE, false);
                    roadCells[index][column].attach();
                    unchanged = false;
                    break;
                }
            }
            for (int right = roadCells[index].length - 1; right > column; right--) {
                if (roadCells[index][right] == null) {
                    roadCells[index][right] = new Npc(Npc.roadTypes[index], right * TILE_SIZE, Npc.roadTileRows[index] * TILE_SIZE, false);
                    roadCells[index][right].attach();
                    unchanged = false;
                    break;
                }
            }
        }
        // Path links are rebuilt only when a cell was added.
        if (!unchanged) {
            PathNode.recalculate();
        }
        return unchanged;
    }

    public final void paintByState(Graphics graphics) {
        switch (layoutState) {
            case 0:
                {
                    graphics.setColor(palette[3]);
                    // Half the height left over by the grid, plus one. With screenHeight 320 and
                    // gridRows 10, ((320 - 240) >> 1) + 1 = 41.
                    int top = (screenHeight - Math.min(screenHeight, gridRows * TILE_SIZE) >> 1) + 1;
                    graphics.fillRect(0, barTop + top - screenHeight, screenWidth, top + shakeY);
                    graphics.fillRect(0, Math.max(screenHeight - top + shakeY, screenHeight - 80 + shakeY), screenWidth, top + shakeY);
                    setAreaSize(screenWidth, 70);
                    paintMainArea(graphics);
                    if (MovingRow.countActive() > 1) {
                        paintSideButtons(graphics, true);
                        return;
                    }
                    if (screenState != 103) {
                        HG.drawSprite(graphics, screenWidth - 3 - HG.spriteTable[1854], screenHeight, 185, 16389);
                        return;
                    }
                    break;
                }
            case 7:
                setAreaSize(screenWidth, screenHeight);
                drawTiled(graphics, 162, 0, panelY, screenWidth, panelY + 1);
                graphics.setColor(palette[26]);
                graphics.fillRect(0, panelY + HG.spriteTable[1625], screenWidth, screenHeight - panelY);
                drawTiled(graphics, 163, 0, panelY + screenHeight - HG.spriteTable[1625] - HG.spriteTable[1635], screenWidth, HG.spriteTable[1635]);
                drawParticles(graphics, 0, panelY + 10);
                drawTiled(graphics, 162, 0, screenHeight - HG.spriteTable[1625], screenWidth, screenHeight);
                // Soft-key icons are hidden while screenState is 110 or 104, until more than 1000
                // animTicks have passed since stateStartTick.
                if (screenState != 110 && screenState != 104 || animTicks - stateStartTick > 1000) {
                    if (leftButtonIcon != -1) {
                        HG.drawSprite(graphics, HG.spriteTable[1604] + 0, screenHeight, 160, leftButtonIcon);
                    }
                    if (rightButtonIcon != -1) {
                        HG.drawSprite(graphics, screenWidth - HG.spriteTable[1604] * 2 - 0, screenHeight, 160, rightButtonIcon);
                        return;
                    }
                }
                break;
            case 8:
            case 9:
                {
                    graphics.setColor(palette[3]);
                    int top = (screenHeight - Math.min(screenHeight, gridRows * TILE_SIZE) >> 1) + 1;
                    graphics.fillRect(0, 0, screenWidth, top + shakeY);
                    graphics.fillRect(0, screenHeight - top, screenWidth, top + shakeY);
                    if (barY < screenHeight) {
                        paintMainArea(graphics);
                    }
                    HG.drawSprite(graphics, screenWidth, 0, 201, 0);
                    if (layoutState == 9) {
                        HG.drawSprite(graphics, screenWidth - HG.spriteTable[2014] + HG.spriteTable[2016], 0, 202, 0);
                    }
                    HG.drawSprite(graphics, screenWidth - 3 - HG.spriteTable[1854], screenHeight, 185, 16389);
                    return;
                }
            default:
                {
                    int overflow;
                    // Fills the band above when the screen is taller than the grid plus 80 pixels.
                    if ((overflow = screenHeight - (80 + gridRows * TILE_SIZE)) > 0) {
                        graphics.setColor(palette[3]);
                        graphics.fillRect(0, 0, screenWidth, overflow + shakeY + 1);
                    }
                    setAreaSize(screenWidth, 70);
                    paintMainArea(graphics);
                    paintSideButtons(graphics, layoutState != 4 && layoutState != 6);
                    if (gameMode == 0 || gameMode == 3) {
                        paintScore(graphics);
                    }
                    paintTimer(graphics);
                    if (showTestButton) {
                        if (layoutState == 6) {
                            HG.drawSprite(graphics, HG.spriteTable[1954] + (screenWidth - HG.spriteTable[1954] - HG.spriteTable[1904] - HG.spriteTable[1974] >> 1), 0,
                                    197, 1);
                        } else {
                            HG.drawSprite(graphics, HG.spriteTable[1954] + (screenWidth - HG.spriteTable[1954] - HG.spriteTable[1904] - HG.spriteTable[1974] >> 1), 0,
                                    197, 0);
                        }
                    }
                    if (layoutState != 4) {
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
        commandSlide = commandSlide * 8 / 10;
        moveTicks = moveTicks * 8 / 10;
        panelY = panelY * 80 / 100;
        int diff;
        if ((diff = coinTotal - shownCoins) != 0) {
            if (frameCounter % 4 == 0) {
                coinIconFrame++;
                coinIconFrame %= 4;
            }
            // The gap to coinTotal shrinks to 95% each tick. Truncation turns a gap of 1 into step
            // 0, so shownCoins lands exactly on coinTotal from either side.
            int step = diff * 95 / 100;
            shownCoins = coinTotal - step;
        } else if (coinIconFrame != 0 && frameCounter % 4 == 0) {
            coinIconFrame++;
            coinIconFrame %= 4;
        }
        // A negative shownTime turns this counter off.
        if (shownTime >= 0) {
            int timeDiff;
            if ((timeDiff = queryValue(0) - shownTime) != 0) {
                if (frameCounter % 4 == 0) {
                    timeIconFrame++;
                    timeIconFrame %= 4;
                }
                int step = timeDiff * 95 / 100;
                shownTime = queryValue(0) - step;
            } else if (timeIconFrame != 0 && frameCounter % 4 == 0) {
                timeIconFrame++;
                timeIconFrame %= 4;
            }
        }
        if (layoutState != 0) {
            checkCursorZones();
            updateCursor();
        }
        if (MovingRow.active) {
            int top = (screenHeight - Math.min(screenHeight, gridRows * TILE_SIZE) >> 1) + 1;
            barShift = 0;
            if (barTop < screenHeight - top) {
                // (screenHeight - (screenHeight - 80)) is always 80, so the quotient is 4 and
                // delta is 3 pixels per tick.
                int delta = (screenHeight - (screenHeight - 80)) / 20 * 80 / 100;
                int previousBarTop = barTop;
                barTop += delta;
                barTop = clamp(barTop, screenHeight - (screenHeight - 80), screenHeight - top);
                // barShift holds how far the bar moved this tick, or 0 when it did not move.
                barShift = barTop - previousBarTop;
                clampScrollY();
            }
        }
    }

    public final void setUndoAction(int action) {
        // Clearing first keeps Npcs queued for an earlier action from being applied under the new
        // one.
        undoParts.removeAllElements();
        this.undoAction = action;
    }

    public final void undoLastAction() {
        if (undoAction != 0) {
            for (int index = 0; index < undoParts.size(); index++) {
                Npc npc = (Npc) undoParts.elementAt(index);
                if (undoAction == 1) {
                    if (index == 0) {
                        // Coins are credited once per batch, on the first queued Npc. A negative
                        // attribute index counts as 20.
                        coinTotal += Npc.itemData[npc.typeIndex][8] >= 0 ? Npc.attrTable[Npc.itemData[npc.typeIndex][8]][0] : 20;
                    }
                    npc.setAttached(false);
                } else if (undoAction == 2) {
                    if (index == 0) {
                        coinTotal += 20;
                    }
                    npc.setAttached(true);
                } else if (undoAction == 3) {
                    if (index == 0) {
                        coinTotal += 35;
                    }
                    npc.setAttached(true);
                }
            }
            // An empty queue still clears the action and refreshes the menu.
            undoParts.removeAllElements();
            undoAction = 0;
            // The negated type refreshes card states in place without swapping pages. When
            // cardSet is 0, the call returns at once.
            setCardSet(-cardSet);
            setCommand(-1);
            if (scriptWait == 56) {
                scriptWait = 0;
            }
        }
    }

    public final void setCardSet(int type) {
        // The same type is a no-op. -cardSet recomputes card availability without changing the
        // type, swapping pages or moving item cards.
        if (type == cardSet) {
            return;
        }
        if (type != -cardSet) {
            cardSet = type;
            // Swapping keeps each menu's page, so switching back restores where it was.
            int swap = selectedCard;
            selectedCard = otherSetCard;
            otherSetCard = swap;
        }
        switch (cardSet) {
            case 1:
                cardCount = 0;
                cardSprites[cardCount] = 188;
                cardFrames[cardCount] = 0;
                // State 0 shows a card as unaffordable. Difficulty 1 makes every price affordable.
                cardKinds[cardCount] = (byte) (coinTotal < 20 && gameMode != 1 ? 0 : -2);
                cardTypes[cardCount] = -2;
                cardPrices[cardCount] = 20;
                cardCount++;
                cardSprites[cardCount] = 189;
                cardFrames[cardCount] = 0;
                cardKinds[cardCount] = (byte) (coinTotal < 35 && gameMode != 1 ? 0 : -3);
                cardTypes[cardCount] = -3;
                cardPrices[cardCount] = 35;
                cardCount++;
                for (int index = 0; index < Npc.itemData.length; index++) {
                    // Only items with both 0xc00 bits set get a card. The two fixed cards come
                    // first, so more than 62 such items would overrun the 64-slot arrays.
                    if ((Npc.itemData[index][0] & 0xc00) == 3072) {
                        if (type != -cardSet) {
                            cardSprites[cardCount] = Npc.itemData[index][1];
                            cardFrames[cardCount] = (short) Math.max(0, Npc.itemData[index][3]);
                            cardTypes[cardCount] = (short) index;
                        }
                        cardPrices[cardCount] = Npc.itemData[index][8] >= 0 ? Npc.attrTable[Npc.itemData[index][8]][0] : 20;
                        // A card is enabled only with bit 0x1000 clear, its price met (or
                        // gameMode 1) and a nonzero tenth field.
                        if ((Npc.itemData[index][0] & 0x1000) == 0 && (coinTotal >= cardPrices[cardCount] || gameMode == 1) && Npc.itemData[index][10] != 0) {
                            cardKinds[cardCount] = -1;
                        } else {
                            cardKinds[cardCount] = 0;
                        }
                        cardCount++;
                    }
                }
                break;
            case 2:
                cardCount = 0;
                cardSprites[cardCount] = 203;
                cardFrames[cardCount] = 16384;
                cardKinds[cardCount] = 1;
                cardTypes[cardCount] = 0;
                cardPrices[cardCount] = 0;
                cardCount++;
                cardSprites[cardCount] = 203;
                cardFrames[cardCount] = 16388;
                cardKinds[cardCount] = 7;
                cardTypes[cardCount] = 0;
                cardPrices[cardCount] = 0;
                cardCount++;
                cardSprites[cardCount] = 203;
                cardFrames[cardCount] = 16389;
                // In playMode 6 the last four entries are shown disabled.
                cardKinds[cardCount] = (byte) (playMode == 6 ? 0 : 2);
                cardTypes[cardCount] = 0;
                cardPrices[cardCount] = 0;
                cardCount++;
                cardSprites[cardCount] = 203;
                cardFrames[cardCount] = 16390;
                cardKinds[cardCount] = (byte) (playMode == 6 ? 0 : 3);
                cardTypes[cardCount] = 0;
                cardPrices[cardCount] = 0;
                cardCount++;
                cardSprites[cardCount] = 203;
                cardFrames[cardCount] = 16391;
                cardKinds[cardCount] = (byte) (playMode == 6 ? 0 : 4);
                cardTypes[cardCount] = 0;
                cardPrices[cardCount] = 0;
                cardCount++;
                cardSprites[cardCount] = 203;
                cardFrames[cardCount] = 16392;
                cardKinds[cardCount] = (byte) (playMode == 6 ? 0 : 5);
                cardTypes[cardCount] = 0;
                cardPrices[cardCount] = 0;
                cardCount++;
                break;
            default:
                break;
        }
        // An empty card list resets the page, so no stale page index remains.
        if (cardCount == 0) {
            this.selectedCard = 0;
        }
    }

    private final void setCommand(int command) {
        // Setting the current command again does not restart the slide.
        if (commandIcon == command) {
            return;
        }
        previousCommandIcon = commandIcon;
        // Starts a slide: previousCommandIcon keeps the outgoing command while commandSlide and
        // moveTicks decay in updateTransition.
        moveTicks = HG.spriteTable[1855];
        commandIcon = (short) command;
        commandSlide = HG.spriteTable[1854] + 3;
    }

    /**
     * Called by MovingRow while the rows wait to start: shows the given layout state and lets the
     * camera follow the current row.
     */
    public final void prepare(int state) {
        if (layoutState != state) {
            setLayoutState(state);
        }
        scrollMode = 2;
    }

    /**
     * The rows start once no menu or hint covers the screen.
     */
    public final boolean isReady() {
        return !HG.menuOpen;
    }

    public final void setLayoutState(int state) {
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
                if (undoAction != 0) {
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
        // previousLayoutState keeps the state being left. The command above was picked from the
        // new state before it is stored.
        previousLayoutState = layoutState;
        layoutState = state;
        switch (layoutState) {
            case 1:
            case 8:
                if (scriptWait == 49) {
                    scriptWait = 0;
                }
                break;
            // Falls through, so state 9 also gets the cursor step of states 2 and 3.
            case 9:
                targetScrollX = scrollX;
            case 2:
            case 3:
                // While the cursor lies below barTop, it is recentred horizontally and moved up
                // one 24-pixel cell.
                if (cursorY > barTop) {
                    cursorX = screenWidth / 2 + dragOffset;
                    cursorY -= TILE_SIZE;
                    snapToGrid();
                    return;
                }
                break;
            case 4:
                leftButtonIcon = 16388;
                rightButtonIcon = -1;
                return;
            case 6:
                showTextBox(8);
                leftButtonIcon = 16388;
                rightButtonIcon = 16384;
                snapToGrid();
                return;
            case 7:
                // Starts the panel a full screen down, and updateTransition eases panelY toward
                // 0.
                panelY = screenHeight;
                leftButtonIcon = 16388;
                rightButtonIcon = -1;
                return;
            default:
                break;
        }
    }
}

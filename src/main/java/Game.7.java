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
  public static boolean loaded = false;
  public static long frameTime;
  public static long startTime;
  public static int menuIndex = 0;
  public static int screenWidth = 0;
  public static int screenHeight = 0;
  public static int[] palette;
  public static Font[] fonts;
  public static Image backgroundImage = null;
  public static int imageIndex = 0;
  public static LoadProgress loaderThread;
  public static int lastKeyCode = -1;
  public int cursorState = 0;
  public static byte[] primaryBytes = new byte[20];
  public static byte[] secondaryBytes = new byte[20];
  public static int activeIndex;
  public static int activeCount;

  private boolean inited = false;

  private boolean dirty2 = false;

  public static byte[][] backdrop;

  public short cursor;

  public static int columnCount;

  public static int bonusFlag;

  public static int[][] actorMapTable;

  public static int[] counters;

  public boolean dirty4 = false;

  public int moveCounter = 0;

  public int frameIndex = 0;

  public int focusIndex = -1;

  public int creditsOffset = 0;

  public int currentLevel2 = 0;

  public static boolean confirming;

  public static boolean pausedByCall;

  public int coinTotal = 0;

  public byte[] cardProgress = new byte[30];

  public int keyCount = 0;

  public int gemCount = 0;

  public static int healthPoints;

  public static int ammo;

  public static int keyRepeatTicks;

  public static int combo;

  public int lives = 0;

  public int exitCode2 = 0;

  public static int animTicks;

  public static int baseTicks;

  public boolean levelLoading = false;

  // sets the bits of newly earned achievements, stores them and reports whether any are set
  public final boolean checkAchievements(int index, int time, int distance, int slot, boolean collected, boolean tracked) {
    if (tracked) {
      if (collected) {
        int cards = 1;
        for (int idx = 0; idx < cardProgress.length; idx++) {
          if (cardProgress[idx] < 3) {
            cards++;
            continue;
          }
        }
        if ((cards >= 1) && ((lives >> 0 & 1) == 0)) {
          exitCode2 |= (0x01 << 0);
        }
        if ((cards >= 5) && ((lives >> 1 & 1) == 0)) {
          exitCode2 |= (0x01 << 1);
        }
        if ((cards >= 10) && ((lives >> 2 & 1) == 0)) {
          exitCode2 |= (0x01 << 2);
        }
        if ((cards >= 20) && ((lives >> 3 & 1) == 0)) {
          exitCode2 |= (0x01 << 3);
        }
        if ((cards >= 30) && ((lives >> 4 & 1) == 0)) {
          exitCode2 |= (0x01 << 4);
        }
        // keyCount is a bit set of indexes whose card progress is 3; index must be 0 to 29 for
        // cardProgress and below 32 to get its own bit.
        if (cardProgress[index] == 3) {
          keyCount |= (1 << index);
          int total = 0;
          // Counts the set bits of keyCount; 10 distinct indexes earn bit 10.
          for (int bit = 0; bit < 32; bit++) {
            if (((keyCount >> bit) & 1) == 1) {
              total++;
              continue;
            }
          }
          if ((total >= 10) && ((lives >> 10 & 1) == 0)) {
            exitCode2 |= (0x01 << 10);
          }
        }
        // Finishing in under 60 adds index to the gemCount bit set; 15 distinct indexes earn bit
        // 11.
        if (time < 60) {
          gemCount |= (1 << index);
          int total = 0;
          for (int bit = 0; bit < 32; bit++) {
            if (((gemCount >> bit) & 1) == 1) {
              total++;
              continue;
            }
          }
          if ((total >= 15) && ((lives >> 11 & 1) == 0)) {
            exitCode2 |= (0x01 << 11);
          }
        }
        if (slot == 0) {
          // Counts entries with progress 0, and also counts the current index when its progress is
          // nonzero, so 9 untouched entries plus the current one reach 10.
          int total = 0;
          for (int idx = 0; idx < cardProgress.length; idx++) {
            if (cardProgress[idx] == 0) {
              total++;
            }
            if ((idx == index) && (cardProgress[idx] != 0) && (slot == 0)) {
              total++;
            }
          }
          if ((total >= 10) && ((lives >> 12 & 1) == 0)) {
            exitCode2 |= (0x01 << 12);
          }
          if ((total >= 20) && ((lives >> 13 & 1) == 0)) {
            exitCode2 |= (0x01 << 13);
          }
          if ((total >= 30) && ((lives >> 14 & 1) == 0)) {
            exitCode2 |= (0x01 << 14);
          }
        }
      } else {
        // Without collected, progress 3 is moved to 4, and no per-card bits are tested.
        if (cardProgress[index] == 3) {
          cardProgress[index] = 4;
        }
      }
      if ((time > 600) && ((lives >> 16 & 1) == 0)) {
        exitCode2 |= (0x01 << 16);
      }
      if ((distance > 1000) && ((lives >> 15 & 1) == 0)) {
        exitCode2 |= (0x01 << 15);
      }
    }
    if ((healthPoints >= 10) && ((lives >> 6 & 1) == 0)) {
      exitCode2 |= (0x01 << 6);
    }
    if ((ammo >= 10) && ((lives >> 5 & 1) == 0)) {
      exitCode2 |= (0x01 << 5);
    }
    if ((combo >= 10) && ((lives >> 18 & 1) == 0)) {
      exitCode2 |= (0x01 << 18);
    }
    if ((keyRepeatTicks >= 10) && ((lives >> 7 & 1) == 0)) {
      exitCode2 |= (0x01 << 7);
    }
    if ((keyRepeatTicks >= 25) && ((lives >> 8 & 1) == 0)) {
      exitCode2 |= (0x01 << 8);
    }
    if ((keyRepeatTicks >= 50) && ((lives >> 9 & 1) == 0)) {
      exitCode2 |= (0x01 << 9);
    }
    // pausedByCall is cleared once bit 17 is granted, so it is consumed only once.
    if (pausedByCall && ((lives >> 17 & 1) == 0)) {
      exitCode2 |= (0x01 << 17);
      pausedByCall = false;
    }
    // Merged before saving, so a bit granted now is skipped by the next check.
    lives |= exitCode2;
    saveProgress();
    // Set bits only go up to 18, so any new bit makes exitCode2 positive.
    if (exitCode2 > 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Same grant, save and return as checkAchievements, for the combo bit 18 only.
   */
  public final boolean checkCombo() {
    if ((combo >= 10) && ((lives >> 18 & 1) == 0)) {
      exitCode2 |= (0x01 << 18);
    }
    lives |= exitCode2;
    saveProgress();
    if (exitCode2 > 0) {
      return true;
    } else {
      return false;
    }
  }

  public static final void playEventSound(int event) {
    if (event == 17 && MovingRow.soundIndex >= 0) {
      HG.playSound(MovingRow.soundIndex);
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

  public final void paint(Graphics w) {
    if (paused) {
      w.setClip(0, 0, screenWidth, screenHeight);
      w.setColor(palette[3]);
      w.fillRect(0, 0, screenWidth, screenHeight);

      // Without text 302 the pause screen clears paused and shows only the background fill.
      if (HG.getText(302) != null) {
        String text = new StringBuffer().append(HG.getText(302)).append(' ').append
          (HG.getText(38)).toString();
        w.setFont(fonts[3]);
        w.setColor(palette[0]);

        int lineHeight = HG.getFontHeight(3);

        setItemText(HG.getText(301),
          8, screenWidth, lineHeight, 3, 28);
        // The first line sits 3 px plus a line height above centre, the second 18 px below it.
        drawScrollingItem(8, 0, (screenHeight / 2)
          - 3 - lineHeight, palette[0],
          palette[0], w);

        setItemText(text,
          9, screenWidth, lineHeight, 3, 28);
        drawScrollingItem(9, 0,
          (screenHeight / 2) + 3 + 15,
          palette[0], palette[0], w);
        return;
      }
      paused = false;
      return;
    }

    if (!HG.suspendScreenShown) {
      w.setClip(0, 0, screenWidth, screenHeight);

      // alternating flags for blinking
      inited = (!inited);
      // dirty2 flips on every second paint, half the rate of inited.
      if (inited) {
        dirty2 = (!dirty2);
      }

      switch(lastKeyCode) {
      case -2:
        if (HG.loadingStarted && (loaderThread != null)
          && (HG.getText(260) != null)) {
          int progress = LoadProgress.percent;
          // Percent is capped at 100 so the bar never outgrows its frame.
          if (progress > 100) {
            progress = 100;
          }
          if (backgroundImage != null) {
            w.setColor(imageIndex);
            w.fillRect(0, 0, screenWidth, screenHeight);
            w.drawImage(backgroundImage,
              (screenWidth / 2), (screenHeight / 2),
              Graphics.VCENTER | Graphics.HCENTER);
            w.setColor(palette[3]);

            int cx = screenWidth >> 1;
            int cy = ((screenHeight + backgroundImage.getHeight())
              / 2) + ((screenHeight >> 4) / 2);
            try {
              if (fonts != null) {
                w.setFont(fonts[1]);
                w.drawString(HG.getText(260), cx, cy, Graphics.HCENTER
                  | Graphics.TOP);
                int barY = cy + HG.getFontHeight(1);

                // Frame is half the screen wide and a sixteenth high; fill is inset 2 px, e.g.
                // width 240 at 50% gives a 120 px frame at x 60 and a 58 px fill at x 62.
                w.drawRect(cx - ((screenWidth >> 1) / 2),
                  barY, screenWidth >> 1, (screenHeight >> 4));
                w.fillRect(cx + 2 - ((screenWidth >> 1) / 2),
                  barY + 2, ((screenWidth >> 1) - 3)
                  * progress / 100, (screenHeight >> 4) - 3);
              }
              return;
            } catch (Exception ex) {
              return;
            }
          }
          w.setColor(palette[3]);
          w.fillRect(0, 0, screenWidth, screenHeight);

          // Without an image, text and bar appear only after more than 500 ticks; before that only
          // the background is drawn.
          if ((animTicks - cursorState) > 500) {
            w.setColor(palette[0]);
            int cx = screenWidth / 2;
            int cy = (screenHeight / 2) - HG.getFontHeight(1);
            try {
              if (fonts != null) {
                HG.getFontHeight(1);
                w.setFont(fonts[1]);
                w.drawString(HG.getText(260), cx, cy,
                  Graphics.HCENTER | Graphics.TOP);
              }
            } catch (Exception ex) {
            }

            int barY = cy + HG.getFontHeight(1);

            w.drawRect(cx - ((screenWidth >> 1) / 2),
              barY, screenWidth >> 1, screenHeight >> 4);
            w.fillRect(cx + 2 - ((screenWidth >> 1) / 2),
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
          w.setColor(imageIndex);
          w.fillRect(0, 0, screenWidth, screenHeight);
          w.drawImage(backgroundImage,
            (screenWidth / 2), (screenHeight / 2),
            Graphics.VCENTER | Graphics.HCENTER);
          return;
        }
        break;
      case 101:
        // While levelLoading is set the level screens draw nothing but the clip.
        if (!levelLoading) {
          drawWorld(w);
          return;
        }
        break;
      case 102:
        if (!levelLoading) {
          drawWorld(w);
          return;
        }
        break;
      case 103:
        if (!levelLoading) {
          drawWorld(w);
          return;
        }
        break;
      case 104:
        paintByState(w);
        return;
      case 110:
        paintByState(w);
        // The confirm overlay replaces the bottom bar.
        if (confirming) {
          paintOverlay(w);
          return;
        }
        paintBottomBar(w);
        return;
      case 120:
      case 121:
      case 122:
      case 123:
        // Draw order sets layering: world, state, bar, then message on top.
        drawWorld(w);
        paintByState(w);
        paintBottomBar(w);
        drawMessage(w);
        return;
      case 150:
        drawWorld(w);
        paintByState(w);
        paintBottomBar(w);
        return;
      default:
        //background
        w.setColor(palette[3]);
        w.fillRect(0, 0, screenWidth, screenHeight);
        return;
      }
    } else {
      // The suspend screen replaces all other drawing.
      HG.paintSuspendScreen(w);
    }
  }

  public final void hideNotify() {
    // States 3, 1 and -2 ignore being hidden.
    if (lastKeyCode == 3) {
      return;
    }

    if (lastKeyCode == 1) {
      return;
    }

    if (lastKeyCode == -2) {
      return;
    }

    if (menuIndex < 2) {
      return;
    }

    // paused is set before handleHide, so its paused branch always runs from here.
    paused = true;
    handleHide();
  }

  public final void showNotify() {
  }

  public final void processInput() {
    resetKeyStates();
    clearInput();

    // Only one of pause or loaded is left per call, pause first.
    if (paused) {
      paused = false;
      HG.resumeSound();
      return;
    }

    if (loaded) {
      loaded = false;
      HG.suspendScreenShown = false;
    }
  }

  public final void handleHide() {
    if (lastKeyCode == 3) {
      return;
    }

    if (lastKeyCode == 1) {
      return;
    }

    if (lastKeyCode == -2) {
      return;
    }

    if (menuIndex < 2) {
      return;
    }

    if (paused) {
      // With none of sounds 1, 2 or 5 playing, sound is stopped; sound 2 is always stopped, others
      // paused for resumeSound in processInput.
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
    } else if (loaded) {
      if (HG.isSoundPlaying(2)) {
        HG.stopSound();
      }

      // Pending events are dropped before screen 8 is shown; suspendScreenShown then makes paint
      // draw only that screen.
      HG.eventQueue.removeAllElements();
      HG.showScreen(8);

      HG.suspendScreenShown = true;
      return;
    }
  }

  public final void run() {
    // Frame pacing: startTime is the time since the last frame; below 50 ms the thread sleeps the
    // rest, e.g. 30 ms elapsed gives a 20 ms sleep, so at most about 20 frames per second.
    startTime = System.currentTimeMillis() - frameTime;
    if (startTime < 50) {
      try {
        Thread.sleep(50 - startTime);
      } catch (Exception ex) {

      }
      startTime = 50;
    }

    frameTime = System.currentTimeMillis();
    if (active) {
      // menuIndex counts frames; hideNotify and handleHide ignore hides until it reaches 2.
      menuIndex++;
      update2();
      // Game logic stops while paused or loaded, except when lastKeyCode is 4.
      if (((!paused) && (!loaded)) || (lastKeyCode == 4))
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

  public final boolean applyUnlockRules(int mode) {
    // each resource has 10 values: value 8 is its group, value 9 its load flag
    int rowCount = HG.resourceNames.length;
    while (--rowCount >= 0) {
      HG.resourceTable[(rowCount * 10) + 9] = 0;
    }

    rowCount = HG.resourceNames.length;
    while (--rowCount >= 0) {
      // Groups 18 and 20 are flagged in every mode.
      if (HG.resourceTable[(rowCount * 10) + 8] == 18) {
        HG.resourceTable[(rowCount * 10) + 9] = 1;
      }
    }

    rowCount = HG.resourceNames.length;
    while (--rowCount >= 0) {
      if (HG.resourceTable[(rowCount * 10) + 8] == 20) {
        HG.resourceTable[(rowCount * 10) + 9] = 1;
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
        HG.resourceTable[1499] = 1;
        HG.resourceTable[1509] = 1;
        HG.resourceTable[609] = 1;
        HG.resourceTable[229] = 1;
        HG.resourceTable[309] = 1;
        HG.resourceTable[449] = 1;
        HG.resourceTable[799] = 1;
        HG.resourceTable[839] = 1;
        HG.resourceTable[1009] = 1;
        HG.resourceTable[1649] = 1;
        HG.resourceTable[2039] = 1;
        HG.resourceTable[1859] = 1;
        break;
      case 101:
      case 102:
        rowCount = HG.resourceNames.length;
        while (--rowCount >= 0) {
          if (HG.resourceTable[(rowCount * 10) + 8] == 16) {
            HG.resourceTable[(rowCount * 10) + 9] = 1;
          }
        }

        rowCount = HG.resourceNames.length;
        while (--rowCount >= 0) {
          if (HG.resourceTable[(rowCount * 10) + 8] == 10) {
            HG.resourceTable[(rowCount * 10) + 9] = 1;
          }
        }

        rowCount = HG.resourceNames.length;
        while (--rowCount >= 0) {
          if (HG.resourceTable[(rowCount * 10) + 8] == 15) {
            HG.resourceTable[(rowCount * 10) + 9] = 1;
          }
        }

        rowCount = HG.resourceNames.length;
        while (--rowCount >= 0) {
          if (HG.resourceTable[(rowCount * 10) + 8] == 17) {
            HG.resourceTable[(rowCount * 10) + 9] = 1;
          }
        }

        rowCount = HG.resourceNames.length;
        while (--rowCount >= 0) {
          if (HG.resourceTable[(rowCount * 10) + 8] == 19) {
            HG.resourceTable[(rowCount * 10) + 9] = 1;
          }
        }

        rowCount = HG.resourceNames.length;
        while (--rowCount >= 0) {
          if (HG.resourceTable[(rowCount * 10) + 8] == 7) {
            HG.resourceTable[(rowCount * 10) + 9] = 1;
          }
        }

        rowCount = HG.resourceNames.length;
        while (--rowCount >= 0) {
          if (HG.resourceTable[(rowCount * 10) + 8] == 8) {
            HG.resourceTable[(rowCount * 10) + 9] = 1;
          }
        }

        rowCount = HG.resourceNames.length;
        while (--rowCount >= 0) {
          if (HG.resourceTable[(rowCount * 10) + 8] == 9) {
            HG.resourceTable[(rowCount * 10) + 9] = 1;
          }
        }

        rowCount = HG.resourceNames.length;
        while (--rowCount >= 0) {
          if (HG.resourceTable[(rowCount * 10) + 8] == 11) {
            HG.resourceTable[(rowCount * 10) + 9] = 1;
          }
        }

        // focusIndex -1 loads currentLevel2; any other value loads that saved game.
        if (focusIndex == -1) {
          loadLevel(currentLevel2, false);
        } else {
          loadGame(focusIndex);
        }

        // bonusFlag is read after the level or game is loaded; values other than 0, 1 and 2 add no
        // groups.
        switch(bonusFlag) {
        case 0:
          rowCount = HG.resourceNames.length;
          while (--rowCount >= 0) {
            if (HG.resourceTable[(rowCount * 10) + 8] == 1) {
              HG.resourceTable[(rowCount * 10) + 9] = 1;
            }
          }

          rowCount = HG.resourceNames.length;
          while (--rowCount >= 0) {
            if (HG.resourceTable[(rowCount * 10) + 8] == 2) {
              HG.resourceTable[(rowCount * 10) + 9] = 1;
            }
          }

          rowCount = HG.resourceNames.length;
          while (--rowCount >= 0) {
            if (HG.resourceTable[(rowCount * 10) + 8] == 12) {
              HG.resourceTable[(rowCount * 10) + 9] = 1;
            }
          }

          break;
        case 1:

          rowCount = HG.resourceNames.length;
          while (--rowCount >= 0) {
            if (HG.resourceTable[(rowCount * 10) + 8] == 5) {
              HG.resourceTable[(rowCount * 10) + 9] = 1;
            }
          }

          rowCount = HG.resourceNames.length;
          while (--rowCount >= 0) {
            if (HG.resourceTable[(rowCount * 10) + 8] == 6) {
              HG.resourceTable[(rowCount * 10) + 9] = 1;
            }
          }

          rowCount = HG.resourceNames.length;
          while (--rowCount >= 0) {
            if (HG.resourceTable[(rowCount * 10) + 8] == 14) {
              HG.resourceTable[(rowCount * 10) + 9] = 1;
            }
          }

          break;
        case 2:
          rowCount = HG.resourceNames.length;
          while (--rowCount >= 0) {
            if (HG.resourceTable[(rowCount * 10) + 8] == 3) {
              HG.resourceTable[(rowCount * 10) + 9] = 1;
            }
          }

          rowCount = HG.resourceNames.length;
          while (--rowCount >= 0) {
            if (HG.resourceTable[(rowCount * 10) + 8] == 4) {
              HG.resourceTable[(rowCount * 10) + 9] = 1;
            }
          }

          rowCount = HG.resourceNames.length;
          while (--rowCount >= 0) {
            if (HG.resourceTable[(rowCount * 10) + 8] == 13) {
              HG.resourceTable[(rowCount * 10) + 9] = 1;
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
        generateObstacles();
        MovingRow.prepareAll();
        break;
    }
    return true;
  }

  public static final Game getInstance() {
    return instance;
  }
}

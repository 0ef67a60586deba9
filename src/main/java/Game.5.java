import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
  public static Game instance = null;
  public static boolean loaded = false;
  public static boolean active2 = true;
  public static long frameTime;
  public static int screenWidth = 0; public static int screenHeight = 0;
  public static int[] palette;
  public static Font[] fonts;
  public static Image backgroundImage = null;
  public static LoadProgress loaderThread;
  public static byte[] buffer = new byte[20];
  public static int gameState;
  public static int currentLevel;
  public static int comboCount;
  public static int frameCount;
  public short[] animX = new short[64];
  public short[] animY = new short[64];
  public byte[] animStates = new byte[64];
  public short[] animTimers = new short[64];
  public int menuPage = 0;
  public int backMenuPage = 0;
  public int dragOffset = 0;
  public int centerX = 120;
  public int cursorY = 120;
  public short focusIndex2 = 0;
  public short hoverIndex = 0;
  public short selectionIndex = 0;
  public boolean drawEnabled = true;
  public boolean drawBackground = true;
  public boolean drawForeground = true;
  public boolean drawHud = true;
  public boolean needsRedraw = true;
  public int cameraX = 0;
  public int cameraY = 0;
  public int creditsOffset = 0;
  public static short[] actorTypes;
  public static int[] actorX;
  public static int[] actorOffsetY;
  public static byte[] actorState;
  public static short backdropTile;
  private Vector dialog;
  public static int comboMultiplier;
  public static int exitCode;
  public static int playerScore;
  public static int currentStage;
  private int exitDelay;
  private int mapIndex;
  public int[] spriteXs;
  public int[] okStyle;
  public int[] menuStyle;
  public int[] cancelStyle;
  public int coinTotal = 0;
  public int[] helpStyle;
  public int textBoxHeight;
  public boolean confirmPending = false;
  public static int barTop;
  public static int currentWorld;
  public int[] rankValues = new int[20];
  public int menuScroll = 0;
  public static int barY;
  public int idleTicks = 0;
  public int scrollOffset = 0;
  /**
   * Each row lists text ids that fitMenuRows adds as option lines under the prompt.
   */
  public int menuGroups[][] = { { }, { 33, 43 }, { 50 }, { 39, 41 }, { 37, 35, 36, 34 }, { 40, 42, 44, 46 }, { 38 }, { 51 }, { 48, 49 } };

  public int currentLevel2 = 0;
  public Object[] bottomLabels;
  public int delayTicks = 0;
  public int flashTicks = 0;
  public int frameIndex = 0;
  public short cursor;

  public final synchronized void fitMenuTop(int text2) {
    this.bottomLabels = createTextLayout(Game.screenWidth - 10, 66, 0, 160);
    addLayoutText(this.bottomLabels, HG.textOf(text2), this.spriteXs);
    int[] line = (int[])this.bottomLabels[0];
    // The box height is the content height line[9], clamped between a minimum and half the screen
    // less the font height and twice the margin. For example, with a 320 screen, 16 font and
    // margin 4: min(136, max(76, 50)) = 76. If the cap is smaller than the minimum, the cap wins.
    // When delayTicks is 7, the minimum is 40 instead of 80.
    if (this.delayTicks != 7)
      this.textBoxHeight = Math.min(Game.screenHeight / 2 - Game.fonts[8].getHeight() - HG.table[1625] * 2, Math.max(80 - HG.table[1625], line[9]));
    else {
      this.textBoxHeight = Math.min(Game.screenHeight / 2 - Game.fonts[8].getHeight() - HG.table[1625] * 2, Math.max(40 - HG.table[1625], line[9]));
    }
    // Written back so the layout uses the clamped height rather than the content height.
    line[3] = this.textBoxHeight;
  }

  public final synchronized void fitMenuTopWithTable(int text2) {
    this.bottomLabels = createTextLayout(Game.screenWidth - 10, 66, 0, 160);
    addLayoutText(this.bottomLabels, HG.textOf(66), this.helpStyle);
    addLayoutText(this.bottomLabels, HG.textOf(text2), this.spriteXs);
    int[] line = (int[])this.bottomLabels[0];
    if (this.delayTicks != 7)
      this.textBoxHeight = Math.min(Game.screenHeight / 2 - Game.fonts[8].getHeight() - HG.table[1625] * 2, Math.max(80 - HG.table[1625], line[9]));
    else {
      this.textBoxHeight = Math.min(Game.screenHeight / 2 - Game.fonts[8].getHeight() - HG.table[1625] * 2, Math.max(40 - HG.table[1625], line[9]));
    }
    line[3] = this.textBoxHeight;
  }

  public final synchronized void fitMenuRows(int text2, int rows) {
    this.bottomLabels = createTextLayout(Game.screenWidth - 10, 66, 0, 160);
    addLayoutText(this.bottomLabels, HG.textOf(text2), this.spriteXs);
    // rows indexes menuGroups, so it must be 0 to 8. Row 0 adds no option lines.
    for (int i = 0; i < this.menuGroups[rows].length; i++) {
      addLayoutText(this.bottomLabels, HG.textOf(this.menuGroups[rows][i]), this.cancelStyle);
    }
    int[] line = (int[])this.bottomLabels[0];
    // The extra 14 pixels of content height leave room below the option lines.
    this.textBoxHeight = Math.min(Game.screenHeight / 2 - Game.fonts[8].getHeight() - HG.table[1625] * 2, Math.max(80 - HG.table[1625], line[9] + 4 + 10));
    line[3] = this.textBoxHeight;
  }

  public final synchronized void fitMenuColumns(int text2, int textStyle) {
    this.bottomLabels = createTextLayout(Game.screenWidth - 10, 66, 0, 160);
    addLayoutText(this.bottomLabels, HG.textOf(text2), this.okStyle);
    addLayoutText(this.bottomLabels, HG.textOf(textStyle), this.spriteXs);
    int[] line = (int[])this.bottomLabels[0];
    this.textBoxHeight = Math.min(Game.screenHeight / 2 - Game.fonts[8].getHeight() - HG.table[1625] * 2, Math.max(80 - HG.table[1625], line[9] + 4 + 10));
    line[3] = this.textBoxHeight;
  }

  public final synchronized void fitMenuIcon(int text2, int spriteIndex, int effectId) {
    this.bottomLabels = createTextLayout(Game.screenWidth - 10, 66, 0, 160);
    this.menuStyle[7] = spriteIndex;
    this.menuStyle[9] = effectId;
    if (spriteIndex != -1) {
      // Sprite records are 10 ints apiece. Flag 0x20 offsets by all of field 5 and flag 0x2 by
      // half of it, less field 7 in every case. With index -1, field 8 keeps its previous value.
      if ((HG.table[spriteIndex * 10 + 3] & 0x20) != 0)
        this.menuStyle[8] = HG.table[spriteIndex * 10 + 5] - HG.table[spriteIndex * 10 + 7];
      else if ((HG.table[spriteIndex * 10 + 3] & 0x2) != 0)
        this.menuStyle[8] = HG.table[spriteIndex * 10 + 5] / 2 - HG.table[spriteIndex * 10 + 7];
      else {
        this.menuStyle[8] = -HG.table[spriteIndex * 10 + 7];
      }
    }
    // menuStyle is shared, so the sprite and effect set above stay in it for later layouts.
    addLayoutText(this.bottomLabels, HG.textOf(text2), this.menuStyle);
    int[] line = (int[])this.bottomLabels[0];
    this.textBoxHeight = Math.min(Game.screenHeight / 2 - Game.fonts[8].getHeight() - HG.table[1625] * 2, Math.max(80 - HG.table[1625], line[9] + 4 + 10));
    line[3] = this.textBoxHeight;
  }

  public final void reset() {
    this.drawHud = true;
    this.needsRedraw = true;
    this.drawForeground = true;
    this.drawEnabled = true;
    this.drawBackground = true;
    this.exitDelay = 0;
    this.mapIndex = 0;
    this.needsRedraw = true;
    Game.barTop = Game.screenHeight - 80;
    Game.currentWorld = 0;
    Game.barY = Game.screenHeight - (HG.table[2034] + 15);
    setCommand(-1);
    this.focusIndex2 = -1;
    this.hoverIndex = -1;
    this.delayTicks = 0;
    this.flashTicks = 0;
    this.menuPage = 2;
    // Derived from menuPage: 2 * 75 gives -150.
    this.scrollOffset = -(this.menuPage * 75);
    this.backMenuPage = 2;
    this.centerX = Game.screenWidth / 2;
    this.cursorY = Game.screenHeight / 2;
    snapToGrid();
    // Every one of the 64 animation slots gets -1 coordinates and zeroed state and timer.
    for (int i = 0; i < 64; i++) {
      this.animY[i] = this.animX[i] = -1;
      this.animStates[i] = 0;
      this.animTimers[i] = 0;
    }
    this.spriteXs = new int[7];
    this.spriteXs[0] = 1;
    this.spriteXs[4] = 0;
    this.spriteXs[3] = 5;
    // Needs Game.palette loaded with at least 10 entries. All five style arrays are rebuilt on
    // every reset.
    this.spriteXs[5] = Game.palette[6];
    this.spriteXs[6] = 0;
    this.okStyle = new int[7];
    this.okStyle[0] = 1;
    this.okStyle[4] = 0;
    this.okStyle[3] = 6;
    this.okStyle[5] = Game.palette[7];
    this.okStyle[6] = 0;
    this.menuStyle = new int[10];
    this.menuStyle[0] = 4;
    this.menuStyle[4] = 0;
    this.menuStyle[3] = 5;
    this.menuStyle[5] = Game.palette[6];
    this.menuStyle[6] = 0;
    this.menuStyle[7] = -1;
    this.menuStyle[9] = -1;
    this.cancelStyle = new int[7];
    this.cancelStyle[0] = 1;
    this.cancelStyle[4] = 0;
    this.cancelStyle[3] = 7;
    this.cancelStyle[5] = Game.palette[8];
    this.cancelStyle[6] = 0;
    this.helpStyle = new int[7];
    this.helpStyle[0] = 1;
    this.helpStyle[4] = 0;
    this.helpStyle[3] = 6;
    this.helpStyle[5] = Game.palette[9];
    this.helpStyle[6] = 0;
  }

  public final void restoreState() {
    runScript(this.rankValues);
  }

  public final boolean isRunning() {
    // rankValues[0] is the script's running flag.
    if (this.rankValues[0] == 1) return true;
    return false;
  }

  // Script state: [0] running flag, [1] chunk, [2] pc, [3] op, [4..8] args,
  // [10] return address of a call, [11] stack pointer; the stack starts at 12.
  public final void initState(int[] script, int index) {
    if (script == null) return;
    this.menuScroll = 0;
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

    byte[] code = this.dataChunks[script[1]];
    int pc = script[2];
    int op = script[3];
    int arg0 = script[4];
    int arg1 = script[5];
    int arg2 = script[6];
    int arg3 = script[7];
    int arg4 = script[8];
    int temp = 0;
    int temp2 = 0;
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
        // initState also zeroes menuScroll and the whole stack, and restarts at pc 0 of chunk
        // arg0.
        initState(script, arg0);
        op = 0;
        pc = 0;
        sp = 12;
        code = this.dataChunks[script[1]];
        break;
      case 5:
        // Only one call level exists. script[10] packs the return pc in its low 16 bits and the
        // chunk in bits 16 to 23. A nested call, or a return without a call, stops the script.
        if (script[10] == -1) {
          script[10] = pc +
            (
              script[1] << 16);
          script[1] = arg0;
          code = this.dataChunks[script[1]];
          pc = 0;
        } else {
          error = true;
        }
        break;
      case 6:
        if (script[10] != -1) {
          script[1] = script[10] >> 16 & 0xFF;
          code = this.dataChunks[script[1]];
          pc = script[10] & 0xFFFF;
          script[10] = -1;
        } else {
          error = true;
        }
        break;
      case 18:
        Game.gameState = 1;
        Game.frameCount = clamp(arg0 * 24,
          Game.currentLevel, Game.comboCount);
        break;
      case 19:
        // -4097 is ~0x1000. This clears bit 0x1000 on every item whose field 9 lies in arg0..arg1
        // inclusive. Opcode 20 sets the same bit.
        for (int i = arg0; i <= arg1; i++) { for (int j = 0; j < Npc.itemData.length; j++) if (Npc.itemData[j][9] == i) Npc.itemData[j][0] &= -4097;  }
        setMenuType(-this.flashTicks);
        break;
      case 20:
        // Opcode 20 reads its operands here because the fetch switch has no case for it.
        arg0 = code[pc++];
        arg1 = code[pc++];
        for (int i = arg0; i <= arg1; i++) {
          for (int j = 0; j < Npc.itemData.length; j++)
            if (Npc.itemData[j][9] == i) Npc.itemData[j][0] |= 4096;
        }
        setMenuType(-this.flashTicks);
        break;
      case 21:
        break;
      case 22:
        break;
      case 24:
        showPage(arg0, arg1, arg2);
        break;
      case 25:
        fitMenuTop(arg0);
        setScreenState(4);
        this.frameIndex = arg1;
        break;
      case 26:
        fitMenuRows(arg0, arg1);
        setScreenState(4);
        this.frameIndex = arg2;
        break;
      case 27:
        fitMenuColumns(arg0, arg1);
        setScreenState(4);
        this.frameIndex = arg2;
        break;
      case 28:
        if (HG.roll(6)) {
          fitMenuTopWithTable(HG.toValue(arg0, arg1, false));
          setScreenState(4);
          this.frameIndex = arg2;
        }
        else {
          setScreenState(arg2);
          this.menuScroll = 0;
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
        this.drawBackground = arg0 == 1;
        break;
      case 30:
        this.drawForeground = arg0 == 1;
        break;
      case 31:
        this.drawEnabled = arg0 == 1;
        break;
      case 32:
        this.needsRedraw = arg0 == 1;
        break;
      case 33:
        this.drawHud = arg0 == 1;
        break;
      case 34:
        fitMenuIcon(arg0, arg1, arg2);
        setScreenState(4);
        this.frameIndex = arg3;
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
        // Waits while menuScroll equals this opcode. The first call stores op in menuScroll and
        // marks arg0 with Integer.MAX_VALUE. Once something else changes menuScroll, the mark lets
        // execution continue. If menuScroll already equals op on entry, no mark is set, so a later
        // change starts a fresh wait.
        if (this.menuScroll == op) {
          advance = false;
          yield = true;
          break;
        }if (arg0 != Integer.MAX_VALUE) {
          this.menuScroll = op;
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
        script[(sp++)] = arg1;
        script[(sp++)] = arg0;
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
        script[(sp++)] = (HG.toValue(arg0, false));
      else
        script[(sp++)] = (HG.toValue(arg0, -arg0, false));
      break;
    default:
      error = true;
      break;
    }

      // Popping below index 12 would reach the header fields, so it stops the script. Pushes have
      // no upper check. With the 20-entry rankValues, only 8 stack slots exist (indices 12 to 19).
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
        this.animTick / 1000 + (this.animTick % 1000 > 0 ? 1 : 0);
    case 4:
      return Npc.createdCount;
    case 5:
      return Npc.completedCount;
    case 6:
      return this.confirmPending ? 1 : 0;
    }
    return 0;
  }

  /**
   * Kinds 0, 1 and 2 are accepted and ignored.
   */
  private void setCounter(int kind, int value) {
    switch (kind) {
    case 5:
      this.creditsOffset = value;
      return;
    case 4:
      this.cameraX = value;
      return;
    case 3:
      this.cameraY = value;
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
    // Only coin changes call setMenuType. Kinds 0 and 2 are ignored.
    case 1:
      this.coinTotal += amount;
      setMenuType(-this.flashTicks);
      return;
    case 5:
      this.creditsOffset += amount; 
         break;
      case 4:
        
          this.cameraX += amount; return;
      case 3:
        
          this.cameraY += amount; return;
      }
  }

  public final void saveProgress2() {
    try {
      HG.beginSave(Game.exitCode);
      HG.flushSave();
      // The write order is the save format. Anything that reads it must follow the same order.
      HG.saveOut.writeInt(Game.playerScore);
      HG.saveOut.writeInt(Game.currentStage);
      HG.saveOut.writeInt(this.currentLevel2);
      int size = Npc.sortedItems.size();
      HG.saveOut.writeInt(size);
      for (int i = 0; i < size; i++) {
        Npc node = (Npc)Npc.sortedItems.elementAt(i);
        boolean skip = false;
        // Only the first comboMultiplier entries of Npc.lockedTypes are checked.
        for (int j = 0; j < Game.comboMultiplier; j++) {
          if (node.typeIndex == Npc.lockedTypes[j]) {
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
      HG.saveOut.writeShort(this.cursor);
      HG.saveOut.writeShort(Game.actorTypes.length);
      // actorX, actorOffsetY and actorState must be at least as long as actorTypes.
      for (int i = 0; i < Game.actorTypes.length; i++) {
        HG.saveOut.writeShort(Game.actorTypes[i]);
        HG.saveOut.writeInt(Game.actorX[i]);
        HG.saveOut.writeInt(Game.actorOffsetY[i]);
        HG.saveOut.writeByte(Game.actorState[i]);
      }
      HG.endSave(Game.exitCode);
      HG.saveIn = null;
      HG.saveOut = null;
      HG.saveBuf = null;
      HG.saveData = null;
      this.dirty3 = false;
      return;
    } catch (Exception e) {
      return;
    }
  }

  public boolean dirty3 = false;

  public int elapsed = 0;
  public int animTick = 0;

  public byte[][] dataChunks = (byte[][]) null;
}

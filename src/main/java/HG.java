import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet and the engine helpers every part of the game calls: texts and fonts, the sprite
 * table with sprite and animation drawing, the two random streams, the record store, sound and
 * the menus.
 */
public class HG extends MIDlet {

    public static HG midlet;

    // ---- sprite table, images and animations

    /**
     * Ten shorts per sprite record: 0 image id, 1 frames per sheet row, 2 sheet rows, 3 anchor
     * flags (0x20 bottom, 0x2 vcenter, 0x8 right, 0x1 hcenter), 4 frame width, 5 frame height,
     * 6 x offset, 7 y offset, 8 resource group, 9 load flag.
     */
    public static short[] spriteTable;
    /**
     * The image file of each record, null for records without one.
     */
    public static Object[] resourceNames;
    static Image[] images;
    /**
     * Per animation id: the sprite, the ticks each frame lasts, then the frame values.
     */
    public static short[][] animationFrames;

    // ---- texts and fonts

    static String[] texts;
    static String locale;
    static boolean textWrap = false;
    /**
     * [0] is set once start-up has run; [1] enables the hint at the first test, [2] the hints
     * while building.
     */
    public static boolean[] setupFlags = { false, true, true };
    static boolean[] hintShown = new boolean[32];

    // ---- random streams: false for the level and the interface, true for the test run

    static Random levelRandom = new Random();
    static Random runRandom = new Random();

    // ---- record store

    static RecordStore store;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream saveOut;
    public static byte[] saveData;
    /**
     * Starts of the game since the progress record was created.
     */
    public static int sessionCounter = 0;

    // ---- sound

    /**
     * 0 off, 1 music and effects, 2 effects only.
     */
    static int soundMode = 1;
    static Player[] players = new Player[38];
    static boolean[] pausedPlayers = new boolean[38];

    // ---- menus

    public static boolean menuOpen = false;
    public static boolean resumePending = false;
    public static boolean returnToMenu = true;
    public static boolean loadingStarted = false;
    /**
     * Frames of three entries pushed in the order menu id, value, cursor.
     */
    public static Stack menuStack = new Stack();
    public static int menuCursor = 0;
    public static int dialogType = 0;
    public static int backTarget = -1;
    public static int nextTarget = -1;
    static int menuId = -1;
    static int menuValue = 0;
    static int menuTicks = 0;
    static int scrollTick = -100;
    static int scrollStart = 0;
    static int titleText;
    static int itemCount;
    static int[] itemTexts = new int[8];
    static int[] itemActions = new int[8];
    static int[] itemArgs = new int[8];
    /**
     * What the slot list is for: SAVE_SLOT or PICK_SLOT.
     */
    static int slotPurpose;
    static int chosenSlot;

    static final int PLAY = 1, SANDBOX = 2, SLOTS = 3, SOUND = 4, QUIT = 5, CONTINUE = 6, BACK = 7,
        LEVEL = 8, SET_SOUND = 9, RESUME = 10, RETRY = 11, SAVE = 12, TO_MENU = 13, NEXT = 14,
        REPLAY = 15, SAVE_SLOT = 16, PICK_SLOT = 17, BUILD_SLOT = 18, WATCH_SLOT = 19, SPECIAL = 20,
        CLOSE_HINT = 21, ACHIEVED = 22, START_SOUND = 23, OPEN = 24;

    public static final int[] PALETTE = {
        0xFFFFFF, 0x000000, 0x202020, 0x4A7FB5, 0x808080, 0xFFE070, 0xFFFFFF, 0xB0FFB0,
        0xFFD060, 0xC0C0FF, 0x60E060, 0xFF6060, 0xFFA030, 0x303030, 0x2A4F7A, 0x000000,
        0x404040, 0x606060, 0xFFFF80, 0xFF8080, 0x8080FF, 0x80FF80, 0xC0C0C0, 0xE0E0E0,
        0x505050, 0x707070, 0x1E3550, 0x909090, 0xA0A0A0, 0xB0B0B0, 0xD0D0D0, 0xF0F0F0,
        0x102030, 0x203040, 0x304050, 0x405060, 0xFFFFFF, 0x506070, 0x607080, 0x708090,
        0x8090A0, 0x88C8F0, 0xF0C080, 0x9088C0, 0x000000, 0x000000
    };

    protected void startApp() {
        // A start after a pause only shows the canvas again.
        if (midlet != null) {
            Display.getDisplay(this).setCurrent(Game.getInstance());
            return;
        }
        midlet = this;
        loadTables();
        Game.palette = PALETTE;
        Game.fonts = createFonts(Font.STYLE_PLAIN);
        Game game = new Game(this);
        Display.getDisplay(this).setCurrent(game);
        game.setState(3);
        // The game runs as a Runnable on the display's event thread.
        Display.getDisplay(this).callSerially(game);
    }

    protected void pauseApp() {
        Game.pausedByCall = true;
    }

    public void destroyApp(boolean unconditional) {
        Game.active = false;
        resetSound();
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        store = null;
        notifyDestroyed();
    }

    // ---- tables

    static void loadTables() {
        Vector lines = readLines("/sprites.txt");
        int count = idCount(lines);
        spriteTable = new short[count * 10];
        resourceNames = new String[count];
        images = new Image[count];
        for (int i = 0; i < lines.size(); i++) {
            int[] row = parseInts((String) lines.elementAt(i));
            for (int k = 1; k < row.length && k < 10; k++) {
                // Field k - 1 takes the k-th number after the id, so only fields 0 to 8 come from
                // the line. Field 9, the load flag, is left at 0 by this loop.
                spriteTable[row[0] * 10 + k - 1] = (short) row[k];
            }
            // Every listed record is named after its image id: image id 5 gives "/img/5.png". Ids
            // missing from the file keep a null name and an all-zero row.
            resourceNames[row[0]] = "/img/" + row[1] + ".png";
        }
        lines = readLines("/anims.txt");
        animationFrames = new short[idCount(lines)][];
        for (int i = 0; i < lines.size(); i++) {
            int[] row = parseInts((String) lines.elementAt(i));
            animationFrames[row[0]] = new short[row.length - 1];
            for (int k = 1; k < row.length; k++) {
                animationFrames[row[0]][k - 1] = (short) row[k];
            }
        }
    }

    /**
     * One more than the largest id, the first number of each line.
     */
    static int idCount(Vector lines) {
        int count = 0;
        for (int i = 0; i < lines.size(); i++) {
            count = Math.max(count, parseInts((String) lines.elementAt(i))[0] + 1);
        }
        return count;
    }

    /**
     * The lines of a UTF-8 resource, without empty lines and lines starting with '#'.
     */
    static Vector readLines(String name) {
        Vector lines = new Vector();
        try {
            InputStream in = HG.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // A missing resource leaves in null. The exception is caught and the empty vector is
            // returned, which is what lets loadStrings fall back to English.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            String all = new String(out.toByteArray(), "UTF-8");
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                String line = all.substring(start, end);
                // This strips the carriage return of CRLF files.
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                if (line.length() > 0 && line.charAt(0) != '#') {
                    lines.addElement(line);
                }
                start = end + 1;
            }
        } catch (Exception e) {
        }
        return lines;
    }

    static int[] parseInts(String line) {
        Vector parts = new Vector();
        int start = -1;
        // Running to length() treats the end of the line as one more separator, so the last token
        // is added.
        for (int i = 0; i <= line.length(); i++) {
            boolean space = i == line.length() || line.charAt(i) == ' ' || line.charAt(i) == '\t';
            if (!space && start < 0) {
                start = i;
            } else if (space && start >= 0) {
                parts.addElement(line.substring(start, i));
                start = -1;
            }
        }
        int[] result = new int[parts.size()];
        for (int i = 0; i < result.length; i++) {
            // A token that is not a decimal integer throws NumberFormatException to the caller.
            result[i] = Integer.parseInt((String) parts.elementAt(i));
        }
        return result;
    }

    // ---- start-up steps run by Game.prepareResources(1)

    public static void initStorage() {
        try {
            store = RecordStore.openRecordStore("HG", true);
            // Records 1 to 8 are created up front. An empty record reads as absent through
            // hasRecord.
            prepareRecord(8);
            if (hasRecord(3)) {
                openRecord(3);
                soundMode = dataIn.readByte();
                sessionCounter = dataIn.readInt();
            }
            // The counter rises on every start and is written straight back. Argument 0 empties no
            // record.
            sessionCounter++;
            saveSettings(0);
        } catch (Exception e) {
        }
        // The read streams are dropped once the settings are read or reading fails.
        byteIn = null;
        dataIn = null;
    }

    public static void setLocale(String name) {
        locale = name;
    }

    /**
     * Reads "/lang/xx.txt" for the locale's language, or the English file: one text a line, its
     * id, a space and the text, where "\n" stands for a line break.
     */
    public static void loadStrings() {
        Vector lines = new Vector();
        if (locale != null && locale.length() >= 2) {
            // A locale such as "de-DE" reads "/lang/de.txt".
            lines = readLines("/lang/" + locale.substring(0, 2).toLowerCase() + ".txt");
        }
        // A missing or empty language file falls back to English.
        if (lines.size() == 0) {
            lines = readLines("/lang/en.txt");
        }
        // Text ids must be below 600. Each line needs a space after its id, or parsing throws out
        // of this method.
        String[] table = new String[600];
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int space = line.indexOf(' ');
            int id = Integer.parseInt(line.substring(0, space));
            StringBuffer text = new StringBuffer();
            String rest = line.substring(space + 1);
            for (int k = 0; k < rest.length(); k++) {
                // The two characters backslash and n become a line break. Any other backslash is
                // kept as it is.
                if (rest.charAt(k) == '\\' && k + 1 < rest.length() && rest.charAt(k + 1) == 'n') {
                    text.append('\n');
                    k++;
                } else {
                    text.append(rest.charAt(k));
                }
            }
            table[id] = text.toString();
        }
        texts = table;
    }

    public static void initGame() {
        Game game = Game.getInstance();
        game.loadProgress();
        resumePending = hasRecord(Game.autosaveRecord);
    }

    /**
     * Creates the images of every record whose load flag is set and frees the others, raising the
     * loading bar to 100 on the way.
     */
    public static boolean loadResources() {
        // The flagged records are counted first so that the bar reaches 100 exactly at the last
        // one. With none flagged, the division is never reached.
        int flagged = 0;
        for (int i = 0; i < resourceNames.length; i++) {
            if (spriteTable[i * 10 + 9] == 1) {
                flagged++;
            }
        }
        int base = LoadProgress.percent;
        int done = 0;
        try {
            for (int i = 0; i < resourceNames.length; i++) {
                if (spriteTable[i * 10 + 9] != 1) {
                    // Images of unflagged records are dropped on every call, which frees them for
                    // the collector.
                    images[i] = null;
                    continue;
                }
                // An image that is already loaded is kept, not created again.
                if (images[i] == null && resourceNames[i] != null) {
                    images[i] = Image.createImage((String) resourceNames[i]);
                }
                done++;
                // With base 40 and 3 flagged images, the bar goes 60, 80, 100.
                LoadProgress.percent = base + (100 - base) * done / flagged;
            }
        } catch (Exception e) {
            // Any image that fails ends loading with false. The images created so far stay in the
            // table.
            return false;
        }
        return true;
    }

    // ---- texts and fonts

    /**
     * Null for an id without a text, and before loadStrings has run.
     */
    public static String getText(int id) {
        if (texts == null || id < 0 || id >= texts.length) {
            return null;
        }
        return texts[id];
    }

    static Font[] createFonts(int style) {
        Font small = Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_SMALL);
        Font medium = Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_MEDIUM);
        Font bold = Font.getFont(Font.FACE_PROPORTIONAL, style | Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // Font slots 0, 4, 5 and 7 are small, 2, 3 and 8 are medium, and 1 and 6 are medium bold.
        return new Font[] { small, bold, medium, medium, small, small, bold, small, medium };
    }

    /**
     * Font.STYLE_BOLD (1) turns the whole font set bold, as the results screen asks.
     */
    public static void setFontStyle(int style) {
        Game.fonts = createFonts(style);
    }

    /**
     * With wrapping on, wrapText also breaks a word that is wider than the line.
     */
    public static void setTextWrap(boolean wrap) {
        textWrap = wrap;
    }

    public static int getFontHeight(int font) {
        if (Game.fonts == null) {
            return 0;
        }
        return Game.fonts[font].getHeight();
    }

    public static int stringWidth(String text, Font font) {
        return font.stringWidth(text);
    }

    /**
     * Breaks text at spaces and line breaks into lines no wider than width; lineWidths[i], where
     * given, replaces the width of line i. Always returns at least one line.
     */
    public static Vector wrapText(String text, Font font, int width, int[] lineWidths) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int i = 0;
        // Going to length() processes the empty word after a trailing space or line break, and it
        // gives "" one empty line.
        while (i <= text.length()) {
            int end = i;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                end++;
            }
            String word = text.substring(i, end);
            int max = lineWidths != null && lines.size() < lineWidths.length ? lineWidths[lines.size()] : width;
            String joined = line.length() == 0 ? word : line.toString() + ' ' + word;
            // With wrapping off, a word too wide for an empty line is taken whole and overflows.
            if (font.stringWidth(joined) <= max || line.length() == 0 && !textWrap) {
                line.setLength(0);
                line.append(joined);
            } else if (line.length() > 0) {
                lines.addElement(line.toString());
                line.setLength(0);
                continue;
            } else {
                // The longest shorter prefix that fits goes on a line of its own, stopping at one
                // character even if that still overflows. The rest of the word is wrapped next
                // round.
                int cut = word.length() - 1;
                while (cut > 1 && font.stringWidth(word.substring(0, cut)) > max) {
                    cut--;
                }
                lines.addElement(word.substring(0, cut));
                i += cut;
                continue;
            }
            // Only the end of the text or a line break closes a line here; a space lets the next
            // word join it.
            if (end >= text.length() || text.charAt(end) == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            i = end + 1;
        }
        if (lines.size() == 0) {
            lines.addElement("");
        }
        return lines;
    }

    /**
     * Style bit 1 adds a shadow and bit 2 an outline, both in color2.
     */
    public static void drawText(Graphics g, int x, int y, String text, int font, int anchor, int style,
        int color, int color2) {
        if (text == null || Game.fonts == null) {
            return;
        }
        g.setFont(Game.fonts[font]);
        g.setColor(color2);
        // The outline draws nine copies in color2 under the main text, which is drawn last in
        // color.
        if ((style & 2) != 0) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    g.drawString(text, x + dx, y + dy, anchor);
                }
            }
        }
        if ((style & 1) != 0) {
            g.drawString(text, x + 1, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    // ---- sprites and animations

    /**
     * Draws one frame of a sprite sheet. The frame is col | row << 4, or 0x4000 | n for the n-th
     * frame counted row by row. The anchor flags and offsets of the record place it around x, y.
     */
    public static void drawSprite(Graphics g, int x, int y, int sprite, int frame) {
        if (sprite < 0 || sprite >= images.length || images[sprite] == null) {
            return;
        }
        int r = sprite * 10;
        int w = spriteTable[r + 4];
        int h = spriteTable[r + 5];
        Image image = images[sprite];
        if (w <= 0 || h <= 0 || w > image.getWidth() || h > image.getHeight()) {
            return;
        }
        int col;
        int row;
        if ((frame & 0x4000) != 0) {
            int perRow = Math.max(1, spriteTable[r + 1]);
            // With 4 frames per row, n = 6 gives column 2, row 1. Math.max keeps a record with 0
            // frames per row from dividing by zero.
            col = (frame & 0x3fff) % perRow;
            row = (frame & 0x3fff) / perRow;
        } else {
            // In packed form, 0x23 is column 3, row 2. Each is limited to 0..15.
            col = frame & 0xf;
            row = frame >> 4 & 0xf;
        }
        int flags = spriteTable[r + 3];
        // Bottom wins over vcenter and right wins over hcenter. The record's offsets are added
        // after this anchoring.
        if ((flags & 0x20) != 0) {
            y -= h;
        } else if ((flags & 0x2) != 0) {
            y -= h / 2;
        }
        if ((flags & 0x8) != 0) {
            x -= w;
        } else if ((flags & 0x1) != 0) {
            x -= w / 2;
        }
        int sx = col * w;
        int sy = row * h;
        // A frame that lies outside the sheet falls back to the first column or row. drawRegion
        // throws IllegalArgumentException for a source region that goes past the image.
        if (sx + w > image.getWidth()) {
            sx = 0;
        }
        if (sy + h > image.getHeight()) {
            sy = 0;
        }
        g.drawRegion(image, sx, sy, w, h, Sprite.TRANS_NONE, x + spriteTable[r + 6], y + spriteTable[r + 7],
            Graphics.TOP | Graphics.LEFT);
    }

    /**
     * An animation state: [0] animation id (-1 none), [1] step, [2] sprite, [3] frame, [4] ticks.
     */
    public static short[] createAnimation(int sprite) {
        short[] state = new short[5];
        state[0] = -1;
        state[2] = (short) sprite;
        return state;
    }

    /**
     * Starts an animation from its first frame; -1 stops animating and keeps sprite and frame.
     */
    public static void setAnimation(short[] state, int id) {
        state[0] = (short) id;
        state[1] = 0;
        state[4] = 0;
        if (id >= 0) {
            // An animation row reads sprite, ticks, frames, so the first frame is at index 2.
            state[2] = animationFrames[id][0];
            state[3] = animationFrames[id][2];
        }
    }

    /**
     * Advances one tick, looping over the animation's frames. The sprite is left alone.
     */
    public static void animate(short[] state) {
        if (state[0] < 0) {
            return;
        }
        short[] anim = animationFrames[state[0]];
        // anim[1] is the number of ticks per frame. A value of 0 or 1 changes the frame on every
        // tick.
        if (++state[4] >= anim[1]) {
            state[4] = 0;
            // The frames start at index 2, so there are anim.length - 2 of them. With 4 frames the
            // step runs 0, 1, 2, 3, 0. An animation needs at least one frame, or the modulo
            // divides by zero.
            state[1] = (short) ((state[1] + 1) % (anim.length - 2));
            state[3] = anim[2 + state[1]];
        }
    }

    public static void drawAnimation(Graphics g, short[] state, int x, int y) {
        drawSprite(g, x, y, state[2], state[3]);
    }

    // ---- random numbers

    static Random stream(boolean run) {
        // The test stream is kept apart so that level and interface draws do not shift a seeded
        // run.
        return run ? runRandom : levelRandom;
    }

    public static int randomSeed(boolean run) {
        return stream(run).nextInt();
    }

    /**
     * Seeds the level stream, so a level reloads with the same random sequence.
     */
    public static void applySeed(int seed) {
        levelRandom.setSeed(seed);
    }

    /**
     * Seeds the test stream, so a test or its replay runs the same way.
     */
    public static void applyTestSeed(int seed) {
        runRandom.setSeed(seed);
    }

    /**
     * 0 to n - 1; 0 when n is 0 or less.
     */
    public static int randomBelow(int n, boolean run) {
        if (n <= 0) {
            return 0;
        }
        return stream(run).nextInt(n);
    }

    /**
     * a to b, both included.
     */
    public static int randomBetween(int a, int b, boolean run) {
        // With a = 2 and b = 5 the result is 2 + randomBelow(4), so 2 to 5. The order of a and b
        // does not matter.
        return Math.min(a, b) + randomBelow(Math.abs(b - a) + 1, run);
    }

    public static boolean randomBoolean(boolean run) {
        return stream(run).nextInt(2) == 1;
    }

    public static int randomInt(boolean run) {
        return stream(run).nextInt();
    }

    /**
     * True once in n.
     */
    public static boolean roll(int n) {
        // This draws from the level stream. For n of 1 or less it is always true.
        return randomBelow(n, false) == 0;
    }

    // ---- record store: records 1 progress, 2 autosave, 3 settings, 4 to 8 save slots

    /**
     * Makes sure records 1 to id exist.
     */
    public static void prepareRecord(int id) {
        try {
            // New record ids come from getNextRecordID, so this adds empty records until the id
            // exists. setRecord then has a record to overwrite.
            while (store.getNextRecordID() <= id) {
                store.addRecord(new byte[0], 0, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * False for a missing or empty record.
     */
    public static boolean hasRecord(int id) {
        try {
            // A missing record or a missing store throws, and is reported as absent.
            return store.getRecordSize(id) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static void openRecord(int id) throws Exception {
        byteIn = new ByteArrayInputStream(store.getRecord(id));
        dataIn = new DataInputStream(byteIn);
    }

    public static void beginWrite() throws Exception {
        byteOut = new ByteArrayOutputStream();
        saveOut = new DataOutputStream(byteOut);
    }

    public static void writeRecord(int id) throws Exception {
        saveOut.flush();
        storeRecord(id, byteOut.toByteArray());
    }

    public static void beginSave(int id) throws Exception {
        beginWrite();
    }

    /**
     * Writes out what the stream buffers; it adds no bytes of its own.
     */
    public static void flushSave() throws Exception {
        saveOut.flush();
    }

    public static void endSave(int id) throws Exception {
        saveOut.flush();
        // saveData keeps the bytes of the last save.
        saveData = byteOut.toByteArray();
        storeRecord(id, saveData);
    }

    /**
     * The bytes of a record, as saveGame copies the autosave into a slot.
     */
    public static byte[] recordBytes(int id) {
        try {
            return store.getRecord(id);
        } catch (Exception e) {
            return null;
        }
    }

    public static void storeRecord(int id, byte[] data) {
        try {
            // The record is created first so that setRecord does not fail on an id the store has
            // not reached yet.
            prepareRecord(id);
            store.setRecord(id, data, 0, data == null ? 0 : data.length);
        } catch (Exception e) {
        }
    }

    /**
     * Stores the settings (record 3) and empties the given record, so a finished special level is
     * not offered for resuming; 0 empties none.
     */
    public static void saveSettings(int id) {
        try {
            beginWrite();
            // Record 3 holds a byte for the sound mode, then an int for the session counter, in
            // the order initStorage reads them.
            saveOut.writeByte(soundMode);
            saveOut.writeInt(sessionCounter);
            writeRecord(3);
        } catch (Exception e) {
        }
        byteOut = null;
        saveOut = null;
        if (id > 0) {
            storeRecord(id, new byte[0]);
        }
    }

    // ---- sound: /snd/<id>.mid through the media API

    static boolean loops(int id) {
        // Sounds 0 to 4, 18 and 19 loop forever, through a loop count of -1.
        return id <= 4 || id == 18 || id == 19;
    }

    /**
     * Starts sound id from its beginning; nothing plays in sound mode 0.
     */
    public static void playSound(int id) {
        // Sound ids run from 0 to 37, one player each.
        if (soundMode == 0 || id < 0 || id >= players.length) {
            return;
        }
        try {
            if (players[id] == null) {
                InputStream in = HG.class.getResourceAsStream("/snd/" + id + ".mid");
                if (in == null) {
                    return;
                }
                players[id] = Manager.createPlayer(in, "audio/midi");
                // Realizing and prefetching happen once, at creation, so later calls only rewind
                // and start.
                players[id].realize();
                players[id].prefetch();
                if (loops(id)) {
                    players[id].setLoopCount(-1);
                }
            }
            // A playing sound is stopped first so that it restarts from the beginning.
            if (players[id].getState() == Player.STARTED) {
                players[id].stop();
            }
            players[id].setMediaTime(0);
            players[id].start();
        } catch (Exception e) {
        }
    }

    public static void stopSound(int id) {
        try {
            if (players[id] != null && players[id].getState() == Player.STARTED) {
                players[id].stop();
            }
        } catch (Exception e) {
        }
    }

    public static void stopSound() {
        for (int i = 0; i < players.length; i++) {
            stopSound(i);
        }
    }

    public static boolean isSoundPlaying(int id) {
        return players[id] != null && players[id].getState() == Player.STARTED;
    }

    public static boolean isSoundMode(int mode) {
        return soundMode == mode;
    }

    /**
     * Stops what plays and remembers it for resumeSound.
     */
    public static void pauseSound() {
        for (int i = 0; i < players.length; i++) {
            pausedPlayers[i] = isSoundPlaying(i);
            stopSound(i);
        }
    }

    public static void resumeSound() {
        for (int i = 0; i < players.length; i++) {
            if (pausedPlayers[i]) {
                pausedPlayers[i] = false;
                try {
                    // Without a rewind, start continues from where pauseSound stopped it.
                    players[i].start();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Closes every player, so the next playSound starts afresh.
     */
    public static void resetSound() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
            pausedPlayers[i] = false;
        }
    }

    // ---- hints

    public static boolean hasFlag(int flag) {
        return setupFlags[flag];
    }

    /**
     * Shows hint popup id the first time it is asked for.
     */
    public static void showHint(int id) {
        if (hintShown[id]) {
            return;
        }
        hintShown[id] = true;
        // The stack is cleared so that backing out of a hint only closes the popup. With fewer
        // than three entries, menuBack takes the menuId >= 100 branch.
        menuStack.removeAllElements();
        openMenu(100 + id);
    }

    // ---- menus

    public static int menuValue(int id) {
        return id == menuId ? menuValue : 0;
    }

    /**
     * A menu holds at most 8 items.
     */
    static void add(int text, int action, int arg) {
        itemTexts[itemCount] = text;
        itemActions[itemCount] = action;
        itemArgs[itemCount] = arg;
        itemCount++;
    }

    /**
     * Shows menu id in place of the current one.
     */
    public static void openMenu(int id) {
        Game game = Game.getInstance();
        menuOpen = true;
        menuId = id;
        menuCursor = 0;
        menuValue = 0;
        itemCount = 0;
        dialogType = 0;
        backTarget = -1;
        nextTarget = -1;
        titleText = -1;
        switch (id) {
        case 0:
            dialogType = 8;
            titleText = 400;
            add(401, PLAY, 0);
            add(402, SANDBOX, 1);
            add(403, SLOTS, PICK_SLOT);
            add(404, SOUND, 0);
            add(405, QUIT, 0);
            break;
        case 1:
            titleText = 406;
            add(407, CONTINUE, 0);
            add(408, BACK, 0);
            break;
        case 2:
            dialogType = 13;
            titleText = 409;
            // The level cursor starts on the current level, clamped to 0..29.
            menuValue = Math.max(0, Math.min(game.currentLevel, 29));
            add(-1, LEVEL, 0);
            add(408, BACK, 0);
            break;
        case 3:
            titleText = slotPurpose == SAVE_SLOT ? 410 : 411;
            // Save slots are records 4 to 8, labelled 1 to 5.
            for (int slot = 4; slot <= 8; slot++) {
                add(-1, slotPurpose, slot);
            }
            add(408, BACK, 0);
            break;
        case 4:
            dialogType = 13;
            titleText = 404;
            menuValue = soundMode;
            add(-1, SET_SOUND, 0);
            add(408, BACK, 0);
            break;
        case 6:
            titleText = 412;
            add(413, BUILD_SLOT, 0);
            add(414, WATCH_SLOT, 0);
            add(408, BACK, 0);
            break;
        case 7:
            titleText = 415;
            add(416, SPECIAL, 31);
            add(417, TO_MENU, 0);
            break;
        case 8:
            titleText = 418;
            add(419, RESUME, 0);
            add(420, RETRY, 0);
            add(421, SLOTS, SAVE_SLOT);
            add(417, TO_MENU, 0);
            break;
        case 11:
            titleText = 422;
            // The items are ordered mode 1, 2, 0, so mode 0 puts the cursor on the third item.
            menuCursor = soundMode == 0 ? 2 : soundMode - 1;
            add(424, START_SOUND, 1);
            add(425, START_SOUND, 2);
            add(423, START_SOUND, 0);
            break;
        case 15:
            titleText = 426;
            add(427, SPECIAL, 30);
            add(416, SPECIAL, 31);
            add(408, BACK, 0);
            break;
        case 28:
            // The passed title is not shown in state 102, the state REPLAY and WATCH_SLOT start.
            titleText = Game.levelPassed && Game.screenState != 102 ? 428 : 429;
            add(420, RETRY, 0);
            // NEXT is offered only for a passed level below 29 that is also below the highest
            // unlocked level.
            if (Game.levelPassed && game.currentLevel < 29 && game.currentLevel < Game.highestLevel) {
                add(430, NEXT, 0);
            }
            add(431, REPLAY, 0);
            add(421, SLOTS, SAVE_SLOT);
            add(417, TO_MENU, 0);
            break;
        case 29:
            titleText = 432;
            add(427, SPECIAL, 30);
            // OPEN leads to the achievements list when there are new ones, otherwise to the
            // results menu.
            add(433, OPEN, game.newAchievements != 0 ? 32 : 28);
            break;
        case 32:
            titleText = 434;
            add(433, ACHIEVED, 0);
            break;
        default:
            // 100 + n: hint popup n
            titleText = 400 + id;
            add(433, CLOSE_HINT, 0);
            break;
        }
    }

    /**
     * Pushes the current menu and opens another.
     */
    public static void gotoDialog(int id) {
        // The frame is pushed as id, value, cursor; menuBack pops it in the reverse order.
        menuStack.push(new Integer(menuId));
        menuStack.push(new Integer(menuValue));
        menuStack.push(new Integer(menuCursor));
        openMenu(id);
    }

    static void closeMenus() {
        menuStack.removeAllElements();
        menuOpen = false;
        menuId = -1;
        Game.gameMenuOpen = false;
        Game.active2 = true;
    }

    static void startLevel(int level, int gameMode, int slot) {
        Game game = Game.getInstance();
        closeMenus();
        game.currentLevel = level;
        Game.gameMode = gameMode;
        game.loadSlot = slot;
        game.startLoader(101);
    }

    /**
     * The level the autosave holds, or -1 without one.
     */
    static int autosaveLevel() {
        int level = -1;
        try {
            if (hasRecord(Game.autosaveRecord)) {
                openRecord(Game.autosaveRecord);
                // The autosave starts with two ints, then the level.
                dataIn.readInt();
                dataIn.readInt();
                level = dataIn.readInt();
            }
        } catch (Exception e) {
        }
        byteIn = null;
        dataIn = null;
        return level;
    }

    static boolean unlocked(int level) {
        Game game = Game.getInstance();
        if (level < 30) {
            return level <= Game.highestLevel;
        }
        for (int i = 0; i < 30; i++) {
            // Level 30 unlocks only when no regular level has a result of 3 or more. Ids above 30
            // never unlock.
            if (game.levelResults[i] >= 3) {
                return false;
            }
        }
        return level == 30;
    }

    /**
     * FIRE and the left soft key: carries out the selected item.
     */
    public static void menuSelect() {
        Game game = Game.getInstance();
        int arg = itemArgs[menuCursor];
        switch (itemActions[menuCursor]) {
        case PLAY:
        case SANDBOX:
            Game.gameMode = arg;
            gotoDialog(2);
            break;
        case LEVEL:
            // FIRE on a locked level does nothing.
            if (unlocked(menuValue)) {
                startLevel(menuValue, Game.gameMode, -1);
            }
            break;
        case SLOTS:
            slotPurpose = arg;
            gotoDialog(3);
            break;
        case PICK_SLOT:
            if (hasRecord(arg)) {
                chosenSlot = arg;
                gotoDialog(6);
            }
            break;
        case SAVE_SLOT:
            // In the build screen (state 101) with no moving row, the bridge is saved to the
            // autosave first. saveGame copies the autosave into the slot.
            if (Game.screenState == 101 && !MovingRow.active) {
                game.saveBridge();
            }
            game.saveGame(arg);
            menuBack();
            break;
        case BUILD_SLOT:
            // Slot records 4 to 8 map to slotLevels 0 to 4.
            startLevel(game.slotLevels[chosenSlot - 4], 0, chosenSlot);
            break;
        case WATCH_SLOT:
            closeMenus();
            game.loadSlot = chosenSlot;
            game.startLoader(102);
            break;
        case SOUND:
            gotoDialog(4);
            break;
        case SET_SOUND:
            // Every player is closed so the new mode applies. Sound 0 then starts for music, or
            // sound 9 for effects only.
            soundMode = menuValue;
            saveSettings(0);
            stopSound();
            resetSound();
            if (soundMode == 1) {
                playSound(0);
            } else if (soundMode == 2) {
                playSound(9);
            }
            menuBack();
            break;
        case START_SOUND:
            soundMode = arg;
            saveSettings(0);
            closeMenus();
            game.setState(5);
            break;
        case QUIT:
            closeMenus();
            game.setState(4);
            break;
        case CONTINUE:
            startLevel(game.currentLevel, 0, Game.autosaveRecord);
            break;
        case BACK:
            menuBack();
            break;
        case RESUME:
            game.resumeGame();
            break;
        case RETRY:
            startLevel(game.currentLevel, Game.gameMode,
                autosaveLevel() == game.currentLevel ? Game.autosaveRecord : -1);
            break;
        case NEXT:
            startLevel(game.currentLevel + 1, Game.gameMode, -1);
            break;
        case REPLAY:
            closeMenus();
            game.loadSlot = Game.autosaveRecord;
            game.startLoader(102);
            break;
        case TO_MENU:
            closeMenus();
            game.startLoader(5);
            break;
        case SPECIAL:
            startLevel(arg, 0, -1);
            break;
        case OPEN:
            openMenu(arg);
            break;
        case ACHIEVED:
            game.newAchievements = 0;
            openMenu(28);
            break;
        case CLOSE_HINT:
            // showHint emptied the stack, so only the popup needs closing.
            menuOpen = false;
            menuId = -1;
            break;
        }
    }

    /**
     * The right soft key: back to the menu below, or out of a menu that has nothing below it.
     */
    public static void menuBack() {
        if (menuStack.size() >= 3) {
            int cursor = ((Integer) menuStack.pop()).intValue();
            int value = ((Integer) menuStack.pop()).intValue();
            // Reopening the menu rebuilds its items before the saved value and cursor are put
            // back. The cursor is clamped because the item count can differ from when it was
            // pushed, as with the NEXT item of menu 28.
            openMenu(((Integer) menuStack.pop()).intValue());
            menuValue = value;
            menuCursor = Math.min(cursor, itemCount - 1);
        } else if (menuId == 8) {
            Game.getInstance().resumeGame();
        } else if (menuId >= 100) {
            menuOpen = false;
            menuId = -1;
        }
    }

    /**
     * The scroll keys are read every frame while held: a press moves once, and holding repeats
     * every third frame after eight.
     */
    static boolean scrollStep() {
        // A press counts as fresh when no scroll call came on the previous tick. Held from tick
        // 10, the cursor moves at ticks 10, 18, 21, 24 and so on.
        boolean fresh = menuTicks - scrollTick > 1;
        scrollTick = menuTicks;
        if (fresh) {
            scrollStart = menuTicks;
            return true;
        }
        return menuTicks - scrollStart >= 8 && (menuTicks - scrollStart) % 3 == 0;
    }

    /**
     * DOWN: the next item.
     */
    public static void scrollUp() {
        if (scrollStep()) {
            menuCursor = (menuCursor + 1) % Math.max(1, itemCount);
        }
    }

    /**
     * UP: the item before.
     */
    public static void scrollDown() {
        if (scrollStep()) {
            menuCursor = (menuCursor + itemCount - 1) % Math.max(1, itemCount);
        }
    }

    /**
     * LEFT and RIGHT change the value of a menu of type 13: the level, or the sound mode.
     */
    public static void selectLeft() {
        // Adding range() - 1 keeps the value non-negative: with range 30, 0 goes to 29.
        menuValue = (menuValue + range() - 1) % range();
    }

    public static void selectRight() {
        menuValue = (menuValue + 1) % range();
    }

    static int range() {
        // The sound menu cycles three modes. The level menu has 31 entries once level 30 is
        // unlocked, otherwise 30.
        return menuId == 4 ? 3 : unlocked(30) ? 31 : 30;
    }

    public static void processFrame() {
        menuTicks++;
    }

    /**
     * The text of item i: fixed, or built from the menu's value.
     */
    static String itemText(int i) {
        Game game = Game.getInstance();
        int arg = itemArgs[i];
        switch (itemActions[i]) {
        case LEVEL:
            // Levels are shown 1-based, and value 30 uses text 427. Result texts start at 436;
            // level 30 uses 3, and locked levels use 441.
            return (menuValue < 30 ? getText(435) + " " + (menuValue + 1) : getText(427)) + ": "
                + getText(unlocked(menuValue) ? 436 + (menuValue < 30 ? game.levelResults[menuValue] : 3) : 441);
        case SET_SOUND:
            return getText(423 + menuValue);
        case PICK_SLOT:
        case SAVE_SLOT:
            return getText(442) + " " + (arg - 3) + ": "
                + (hasRecord(arg) ? getText(435) + " " + (game.slotLevels[arg - 4] + 1) : getText(443));
        default:
            return getText(itemTexts[i]);
        }
    }

    /**
     * Draws the open menu over the whole screen.
     */
    public static void paintSuspendScreen(Graphics g) {
        int w = Game.screenWidth;
        int h = Game.screenHeight;
        g.setClip(0, 0, w, h);
        g.setColor(Game.palette[14]);
        g.fillRect(0, 0, w, h);
        if (texts == null || menuId < 0) {
            return;
        }
        int y = 10;
        Vector title = wrapText(getText(titleText), Game.fonts[1], w - 20, null);
        for (int i = 0; i < title.size(); i++) {
            drawText(g, w / 2, y, (String) title.elementAt(i), 1, Graphics.HCENTER | Graphics.TOP, 1,
                Game.palette[5], Game.palette[1]);
            y += getFontHeight(1);
        }
        if (menuId == 32) {
            // There are 19 achievement bits, with texts 444 to 462.
            for (int bit = 0; bit < 19; bit++) {
                if ((Game.getInstance().newAchievements >> bit & 1) != 0) {
                    drawText(g, w / 2, y, getText(444 + bit), 5, Graphics.HCENTER | Graphics.TOP, 0,
                        Game.palette[0], 0);
                    y += getFontHeight(5);
                }
            }
        }
        y += 10;
        int lineHeight = getFontHeight(3) + 6;
        for (int i = 0; i < itemCount; i++) {
            String text = itemText(i);
            if (i == menuCursor) {
                g.setColor(Game.palette[3]);
                g.fillRect(10, y - 3, w - 20, lineHeight);
                // When selected, the value item of a type-13 menu is drawn between arrows.
                if (dialogType == 13 && itemTexts[i] == -1) {
                    text = "< " + text + " >";
                }
            }
            drawText(g, w / 2, y, text, 3, Graphics.HCENTER | Graphics.TOP, 0,
                Game.palette[i == menuCursor ? 5 : 0], 0);
            y += lineHeight;
        }
        drawText(g, 3, h - 2, getText(463), 5, Graphics.LEFT | Graphics.BOTTOM, 0, Game.palette[0], 0);
        // The back label appears only where menuBack does something.
        if (menuStack.size() >= 3 || menuId == 8 || menuId >= 100) {
            drawText(g, w - 3, h - 2, getText(408), 5, Graphics.RIGHT | Graphics.BOTTOM, 0, Game.palette[0], 0);
        }
    }
}

/*
 * Central static engine for a MIDP game. init reads the name, size and offset table of a packed
 * resource file, then loads the bitmap fonts, high scores, settings and the texts of the chosen
 * language. Text is drawn one glyph at a time from a font strip image through clipping. Long texts
 * are word-wrapped into a shared line array, which is reused for as long as callers pass the same
 * String object. Settings and scores are kept in two record stores, each holding one record of
 * fixed field order; sound requests are queued by playSound and carried out by updateSound.
 */
package src;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameEngine {

    public static boolean ready = false;
    /**
     * Negative means no default; loadLanguage uses it only for a negative request, and a settings
     * reset stores it as the language.
     */
    public static int defaultLanguage = -1;
    public static String logoName = "LOGO";
    public static String backName = "BACK";
    /**
     * Persisted as the last byte of the settings record.
     */
    public static int soundVolume = 0;

    // === Screen ===
    public static GameCanvas canvas;
    /**
     * Screen metrics below are set by init from the canvas size.
     */
    public static int screenHeight;
    public static int screenWidth;
    public static int halfWidth;
    public static int halfHeight;

    /**
     * Set to the full screen width by init.
     */
    public static int wrapWidth;

    /**
     * Three quarters of the way down the screen.
     */
    public static int menuItemY;

    /**
     * The face point is the screen centre raised by a sixteenth of the height.
     */
    public static int faceX;
    public static int faceY;
    public static int initialFont;
    public static int defaultFont;
    public static int stateValue;

    // === Game ===
    public static int unlockedExtras;
    public static boolean paused;
    public static boolean soundEnabled;
    public static boolean needsSave;
    public static boolean gameCompleted = false;
    public static boolean hasProgress = false;
    public static boolean vibrationEnabled;
    public static boolean stateFlag;
    /**
     * First field of the settings record; the following flags and levels follow it in the order
     * loadSettings and saveSettings share.
     */
    public static int savedScore;
    public static int language;
    public static int difficulty;
    public static int counter;
    public static int currentLevel;
    public static int highestLevel;
    public static int speed;
    public static String statusText;
    public static int levelScore;
    public static int runScore;
    public static int levelPicked;     // 1 when the level was picked from the level list
    public static boolean showCredits; // the game was won: credits follow the score table
    public static boolean gameSaved;

    /**
     * Names written into all five rows when the score table is reset.
     */
    private static String[] defaultNames = {"Ace", "Bolt", "Comet", "Dino", "Echo"};
    /**
     * Five rows of {name, score as decimal text}, kept highest first by saveScore.
     */
    public static String[][] scoreTable = new String[5][2];
    /**
     * Read from the first byte of the LANG resource.
     */
    public static int languageCount;

    /**
     * Ids below this index the short texts; ids at or above it index longTexts after subtracting
     * it.
     */
    private static int textCount;
    private static int longTextCount;
    private static int langOffset;
    private static int[] longTextOffsets;
    private static byte[][] longTexts;
    private static String[] texts;
    private static int cachedIndex;
    private static String cachedText;

    /**
     * Two fonts, each drawn from a single strip image.
     */
    private static int fontCount = 2;
    private static int imagesPerFont = 1;
    /**
     * Width and height of 'A' in the current font; these defaults hold only until loadFonts runs.
     */
    public static int charWidth = 9;
    public static int lineHeight = 15;
    public static int noneValue = 0;
    public static int initialFontIndex = 1;
    public static int defaultFontIndex = 1;
    /**
     * Compared by reference, so wrapped lines are reused only while the very same String object is
     * passed.
     */
    private static String lastText;
    public static int lineCount;
    public static int currentFont = initialFontIndex;
    private static int unusedFlag = 0;

    /**
     * Wrapped output, filled from index 0 up to lineCount.
     */
    private static String[] wrappedLines = new String[128];
    private static StringBuffer lineBuffer = new StringBuffer();
    private static StringBuffer wordBuffer = new StringBuffer();

    /**
     * Per-font glyph tables indexed by character code: position of the glyph in the strip image
     * plus its width and height.
     */
    private static int[] glyphCounts;
    private static short[][] glyphOffsetX;
    private static short[][] glyphOffsetY;
    private static byte[][] glyphWidths;
    private static byte[][] glyphHeights;
    private static Image[][] fontImages;

    static {
        // Requests the small proportional system font once at class load
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    // === Sound ===
    private static MidiPlayer soundPlayer;
    /**
     * Time of the last play attempt; updateSound uses it to give sound 0 five seconds before
     * another request may replace it.
     */
    private static long lastSoundTime = -1L;
    /**
     * Queued sound id, or -1 when nothing is queued; a later request overwrites an earlier one.
     */
    private static int pendingSound = -1;
    public static int playingSound = -1;
    private static boolean pendingLoop = false;

    // === Resources (loadResources) ===
    private static String[] resourceNames;
    private static int[] resourceSizes;
    private static int[] resourceOffsets;
    private static boolean spareFlag = false;
    private static int resourceCount;

    /**
     * Shared scratch bytes used by readInt32.
     */
    private static byte[] intBuffer = new byte[4];

    // ===== Initialization =====

    public static final void init(GameCanvas canvas) {
        // Screen metrics are set first because the layout fields below derive from them; e.g. a
        // 208 px high screen gives faceY = 104 - 13 = 91 and menuItemY = 208 - 52 = 156.
        GameEngine.canvas = canvas;
        screenHeight = canvas.getHeight();
        screenWidth = canvas.getWidth();
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
        faceX = halfWidth;
        faceY = halfHeight - (screenHeight >> 4);
        menuItemY = screenHeight - (screenHeight >> 2);
        wrapWidth = screenWidth;

        // The header of res.dat is one count byte, then for each entry four name bytes, an int
        // size and an int offset.
        DataInputStream dis = new DataInputStream(canvas.getClass().getResourceAsStream("/res.dat"));
        try {
            // The count is a single byte, so the table holds at most 255 entries.
            resourceCount = dis.read();
            resourceNames = new String[resourceCount];
            resourceOffsets = new int[resourceCount];
            resourceSizes = new int[resourceCount];
            byte[] buf = new byte[4];
            for (int i = 0; i < resourceCount; i++) {
                dis.readFully(buf);
                resourceNames[i] = new String(buf);
                resourceSizes[i] = dis.readInt();
                resourceOffsets[i] = dis.readInt();
            }
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Fonts load first because loadImage needs the resource table read above; a missing or
        // unreadable score record is replaced by the default table, and settings must load before
        // loadLanguage because they supply the language.
        loadFonts();
        if (!loadScores()) {
            saveScore(null, null, true);
        }
        AnimatedSprite.loadResources();
        loadSettings();
        loadLanguage(language);
    }

    // ===== Language =====

    public static final synchronized void loadLanguage(int lang) {
        // The LANG layout is a language count byte, one int offset per language, then a shared
        // header of text count, length-prefix width and long-text count, followed by each
        // language's block at its absolute offset.
        try {
            InputStream is = new StringBuffer().getClass().getResourceAsStream("/LANG");
            DataInputStream dis = new DataInputStream(is);
            languageCount = dis.readUnsignedByte();
            // A negative request falls back to defaultLanguage when one is set, and an id past the
            // last language falls back to language 0.
            if (lang < 0 && defaultLanguage >= 0) lang = defaultLanguage;
            if (lang >= languageCount) lang = 0;

            for (int i = 0; i < languageCount; i++) {
                int off = dis.readInt();
                if (i == lang) langOffset = off;
            }

            // The old tables are dropped before new ones are allocated, so both sets need not fit
            // in memory together.
            longTextOffsets = null;
            texts = null;
            System.gc();

            textCount = dis.readUnsignedShort();
            int offSize = dis.readUnsignedByte();
            // The stored value is one more than the number of long texts.
            longTextCount = dis.readUnsignedShort() - 1;
            longTexts = new byte[longTextCount + 1][];
            longTextOffsets = new int[longTextCount + 1];
            texts = new String[textCount];
            cachedIndex = -1;

            // The header read so far is 1 + 4 × count + 2 + 1 + 2 bytes, which is the subtracted
            // amount; e.g. with 3 languages and an offset of 500, 482 bytes are skipped.
            dis.skipBytes(langOffset - ((languageCount << 2) + 6));

            for (int i = 0; i < textCount; i++) {
                int len;
                // Each short text has a one-byte length prefix when the header says 1, and a
                // two-byte prefix otherwise.
                if (offSize == 1) {
                    len = dis.readUnsignedByte();
                } else {
                    len = dis.readUnsignedShort();
                }
                byte[] data = new byte[len];
                dis.readFully(data);
                // ISO-8859-1 turns each byte into one char of code 0 to 255, which matches the
                // glyph tables indexed by char code.
                texts[i] = new String(data, "ISO-8859-1");
            }

            // The offset table is read in full so the stream reaches the long-text bodies that
            // follow it.
            for (int i = 0; i < longTextCount; i++) {
                longTextOffsets[i] = dis.readInt();
            }

            for (int i = 0; i < longTextCount; i++) {
                int sz = dis.readUnsignedShort();
                longTexts[i] = new byte[sz];
                dis.readFully(longTexts[i]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Ids at or above textCount are decoded from raw long-text bytes; e.g. with 120 short texts,
     * id 123 reads longTexts[3].
     */
    public static final String getText(int id) {
        if (id >= textCount) {
            if (cachedIndex == id) {
                return cachedText;
            }
            try {
                cachedText = new String(longTexts[id - textCount], "ISO-8859-1");
                return cachedText;
            } catch (Exception e) {
                return null;
            }
        }
        return texts[id];
    }

    // ===== Font system =====

    private static final void loadFonts() {
        // The glyph tables hold one row per font, and each row is allocated while that font's
        // metrics are read.
        glyphCounts = new int[fontCount];
        glyphOffsetX = new short[fontCount][];
        glyphOffsetY = new short[fontCount][];
        glyphWidths = new byte[fontCount][];
        glyphHeights = new byte[fontCount][];
        fontImages = new Image[fontCount][imagesPerFont];

        for (int i = 0; i < fontCount; i++) {
            for (int j = 0; j < imagesPerFont; j++) {
                // The image resource for font i is named FON followed by i; variant j becomes
                // palette choice j - 1 in patchImage, so variant 0 keeps the stored palette.
                fontImages[i][j] = loadImage(new StringBuffer().append("FON").append(i).toString(), j);
            }

            // The metrics file holds a glyph count byte, then five bytes per glyph: char code, x
            // and y in the strip, width and height.
            InputStream is = new StringBuffer().getClass().getResourceAsStream(new StringBuffer().append("/FON").append(i).append(".fnt").toString());
            DataInputStream dis = new DataInputStream(is);
            try {
                glyphCounts[i] = dis.readUnsignedByte();
                // 255 slots indexed by char code; codes not listed keep width 0 and draw nothing.
                glyphOffsetX[i] = new short[255];
                glyphOffsetY[i] = new short[255];
                glyphWidths[i] = new byte[255];
                glyphHeights[i] = new byte[255];

                for (int j = 0; j < glyphCounts[i]; j++) {
                    int ch = dis.readUnsignedByte();
                    glyphOffsetX[i][ch] = (short) dis.readUnsignedByte();
                    glyphOffsetY[i][ch] = (short) dis.readUnsignedByte();
                    glyphWidths[i][ch] = (byte) dis.readUnsignedByte();
                    glyphHeights[i][ch] = (byte) dis.readUnsignedByte();
                }
                // The size of 'A' stands for the whole font when layouts need a character width or
                // line height.
                charWidth = glyphWidths[i]['A'];
                lineHeight = glyphHeights[i]['A'];
                dis.close();
            } catch (Exception e) {
            }
        }
        // Leaves the default font current with its metrics loaded.
        setFont(defaultFontIndex);
    }

    public static void setFont(int id) {
        // Ids past the last font are clamped to it; the metrics are refreshed so charWidth and
        // lineHeight follow the font.
        if (id >= fontCount) id = fontCount - 1;
        currentFont = id;
        charWidth = glyphWidths[currentFont]['A'];
        lineHeight = glyphHeights[currentFont]['A'];
    }

    /**
     * Sums the glyph widths of the current font with no spacing between glyphs; e.g. 'A' at 9 and
     * 'B' at 8 make "AB" 17 wide.
     */
    public static final int measureWidth(String text) {
        byte[] widths = glyphWidths[currentFont];
        int total = 0;
        int i = text.length();
        while (i-- > 0) {
            total += widths[text.charAt(i)];
        }
        return total;
    }

    // ===== Drawing =====

    public static final void fillGradient(Graphics g, boolean vertical, int x, int y, int w, int h, int colorStart, int colorEnd) {
        // Colors are 0xRRGGBB; red is taken by shift alone, so the inputs must have no alpha bits.
        int r1 = colorStart >> 16;
        int g1 = colorStart >> 8 & 255;
        int b1 = colorStart & 255;
        int r2 = colorEnd >> 16;
        int g2 = colorEnd >> 8 & 255;
        int b2 = colorEnd & 255;

        int dr = r1 - r2;
        int dg = g1 - g2;
        int db = b1 - b2;

        int step = 0;
        // Bands of 4 rows are filled at steps 0, 4, 8 and on up to h + 1, each colored at fraction
        // step / total; e.g. with h = 99, the band at step 52 has red r1 - dr × 52 / 100.
        int total = h + 1;
        if (total > 0) {
            while (step <= total) {
                // The mask is applied after the subtraction, since & binds more loosely than -.
                int outR = r1 - dr * step / total & 255;
                int outG = g1 - dg * step / total & 255;
                int outB = b1 - db * step / total & 255;
                int color = outR << 16 | outG << 8 | outB;
                g.setColor(color);
                g.fillRect(x, y + step, w, 4);
                step += 4;
            }
        }
    }

    /**
     * Draws each glyph by clipping to its cell and offsetting the strip image so that glyph lands
     * at x, y; returns the x reached after the last glyph, or -1 for empty text.
     */
    public static final int drawText(Graphics g, String text, int x, int y, int anchor) {
        if (text.length() == 0) return -1;

        Image fontImg = fontImages[currentFont][0];
        int startIdx = 0;
        int direction = 1;
        boolean useClip = true;
        int len = text.length();

        // Anchor bits: 1 centres on x, 2 right-aligns by drawing from the last char back, 4 draws
        // inside the caller's clip and restores it, 8 treats y as the bottom of the line.
        if (anchor > 0) {
            if ((anchor & 4) != 0) useClip = false;
            if ((anchor & 1) != 0) {
                x -= measureWidth(text) >> 1;
            } else if ((anchor & 2) != 0) {
                direction = 0;
                startIdx = len - 1;
                // With right alignment, x becomes the left edge of the last glyph; e.g. x = 100
                // and "AB" with widths 9 and 8 draws B at 92, A at 83 and returns 83.
                x -= glyphWidths[currentFont][text.charAt(startIdx)];
            }
            if ((anchor & 8) != 0) {
                y -= lineHeight;
            }
        }

        int i = startIdx;
        while (true) {
            char ch = text.charAt(i);
            byte w = glyphWidths[currentFont][ch];

            if (useClip) {
                // This path replaces the clip for every glyph, so the clip is left at the last
                // glyph's cell on return.
                g.setClip(x, y, w, glyphHeights[currentFont][ch]);
                g.drawImage(fontImg, x - glyphOffsetX[currentFont][ch], y - glyphOffsetY[currentFont][ch], 0);
            } else {
                // The caller's clip is saved, intersected with the glyph cell, then restored, so
                // glyphs outside it stay hidden.
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();
                g.clipRect(x, y, w, glyphHeights[currentFont][ch]);
                g.drawImage(fontImg, x - glyphOffsetX[currentFont][ch], y - glyphOffsetY[currentFont][ch], 0);
                g.setClip(clipX, clipY, clipW, clipH);
            }

            if (direction != 0) {
                x += w;
                i++;
                if (i >= len) break;
            } else {
                i--;
                if (i < 0) break;
                char prev = text.charAt(i);
                x -= glyphWidths[currentFont][prev];
            }
        }
        return x;
    }

    // ===== Text wrapping =====

    private static void wrapText(String text, int maxWidth) {
        // Splits text into wrappedLines at spaces, newlines, commas and colons; lineWidth starts
        // at one charWidth, which serves as a margin.
        lineBuffer.delete(0, lineBuffer.length());
        wordBuffer.delete(0, wordBuffer.length());
        lastText = text;
        lineCount = 0;

        int len = text.length();
        int end = len - 1;
        int lineWidth = charWidth;

        for (int i = 0; i <= end; i++) {
            char ch = text.charAt(i);
            byte w = glyphWidths[currentFont][ch];

            if (ch != '\n') {
                wordBuffer.append(ch);
                lineWidth += w;
                // A space that reaches the limit is not counted, so trailing spaces do not by
                // themselves force a break.
                if (lineWidth >= maxWidth && ch == ' ') {
                    lineWidth -= w;
                }
            }

            // A finished word, including its breaking character, moves from wordBuffer into the
            // current line.
            if (ch == ' ' || ch == '\n' || ch == ',' || ch == ':' || i == end) {
                lineBuffer.append(wordBuffer);
                wordBuffer.delete(0, wordBuffer.length());
            }

            // A line is emitted at a newline, when the width passes maxWidth, or at the end of the
            // text.
            if (ch == '\n' || lineWidth > maxWidth || i == end) {
                // An empty line here means a single word is wider than maxWidth; the scan then
                // runs to the end of that word so it is emitted whole.
                boolean found = lineBuffer.length() > 0;
                if (!found) {
                    while (i <= end) {
                        char c2 = text.charAt(i);
                        if (c2 == ' ' || c2 == '\n' || c2 == ',' || c2 == ':' || i == end) {
                            lineBuffer.append(wordBuffer);
                            wordBuffer.delete(0, wordBuffer.length());
                            break;
                        }
                        i++;
                        if (text.charAt(i) != '\n') wordBuffer.append(text.charAt(i)); // the long word is kept whole
                    }
                }
                // The next line starts with the pending partial word, estimated as its length
                // times the width of the current char.
                lineWidth = charWidth + wordBuffer.length() * w;
                wrappedLines[lineCount] = lineBuffer.toString();
                lineCount++;
                lineBuffer.delete(0, lineBuffer.length());
            }
        }
    }

    public static final void drawWrapped(Graphics g, String text, int x, int y, int w, int anchor) {
        // Uses the current font's lineHeight as the spacing between lines.
        drawWrappedAt(g, text, x, y, w, anchor, lineHeight);
    }

    public static final void drawWrappedAt(Graphics g, String text, int x, int y, int w, int anchor, int spacing) {
        if (lastText != text) {
            wrapText(text, w);
        }
        // Passing y - lineHeight, a height of (n + 1) lines and a scroll of n lines puts the first
        // line exactly at y: (y - lh) + (n·lh + lh) - n·lh = y.
        drawScrollingLines(g, text, x, y - lineHeight, w, lineCount * lineHeight + lineHeight, lineCount * lineHeight, anchor | 64, spacing);
    }

    public static final boolean drawScrollingText(Graphics g, String text, int x, int y, int w, int h, int scrollPos, int anchor) {
        return drawScrollingLines(g, text, x, y, w, h, scrollPos, anchor, lineHeight);
    }

    /**
     * Lines start at y + h - scrollPos, so a growing scrollPos moves the text upward; returns true
     * once the text has scrolled fully past or scrollPos reaches 2048.
     */
    private static boolean drawScrollingLines(Graphics g, String text, int x, int y, int w, int h, int scrollPos, int anchor, int spacing) {
        if (lastText != text) {
            wrapText(text, w);
        }

        if (scrollPos >= 2048) return true;

        // Without bit 4 the clip becomes the band from y of height h, and bit 4 is then set so
        // drawText stays inside that band; with bit 4 already set, the whole screen is open.
        if ((anchor & 4) == 0) {
            g.setClip(0, y, screenWidth, h);
        } else {
            g.setClip(0, 0, screenWidth, screenHeight);
        }

        int adjX = x;
        if ((anchor & 4) == 0) {
            // Centring adds half of w only when the caller did not set bit 4.
            if ((anchor & 1) != 0) adjX += w >> 1;
            anchor |= 4;
        }

        int topBound = y - lineHeight;
        int bottomBound = y + lineHeight + h;
        int startY = y + h - scrollPos;
        int totalH = lineCount * lineHeight;
        int lineIdx = 0;

        while (startY < bottomBound) {
            // Only lines from one line above the band to one line below it are drawn; the loop
            // keeps stepping after the last line until it passes the bottom.
            if (startY >= topBound && lineIdx < lineCount) {
                if ((anchor & 32) != 0) {
                    // Bit 32 centres the block vertically on the screen; e.g. 4 lines of 15 px on
                    // a 208 px screen start at 104 - 30 = 74.
                    startY = screenHeight / 2 - totalH / 2 + lineHeight * lineIdx;
                }
                drawText(g, wrappedLines[lineIdx], adjX, startY, anchor);
            }
            startY += spacing;
            lineIdx++;
        }

        // Finished once the last line has left the band; e.g. h = 100 and 150 px of text finish
        // when scrollPos passes 250.
        if (scrollPos - h > totalH) return true;
        return false;
    }

    // ===== Settings =====

    public static final void loadSettings() {
        boolean needsReset = false;
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            // The store is created when absent; only its first record is read.
            rs = RecordStore.openRecordStore("cfgminotaur", true);
            re = rs.enumerateRecords(null, null, false);
            if (re.numRecords() > 0) {
                byte[] data = re.nextRecord();
                ByteArrayInputStream is = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(is);
                try {
                    // The field order and widths must match saveSettings exactly.
                    savedScore = dis.readInt();
                    hasProgress = dis.readBoolean();
                    gameCompleted = dis.readBoolean();
                    currentLevel = dis.readUnsignedByte();
                    highestLevel = dis.readUnsignedByte();
                    unlockedExtras = dis.readInt();
                    speed = dis.readUnsignedByte();
                    soundEnabled = dis.readByte() != 0;
                    vibrationEnabled = dis.readByte() != 0;
                    difficulty = dis.readByte();
                    // Only the low two bits are kept, so difficulty is 0 to 3.
                    difficulty = difficulty & 3;
                    // readByte is signed, so a language of -1 written as a byte reads back as -1.
                    language = dis.readByte();
                    soundVolume = dis.readByte();
                } catch (IOException e) {
                    // A record too short to read falls back for these three fields only; the
                    // fields read before the failure keep their values.
                    difficulty = 1;
                    soundEnabled = false;
                    language = 0;
                }
            } else {
                needsReset = true;
            }
        } catch (RecordStoreException e) {
            needsReset = true;
        }

        // With no record or no store, the defaults are written as a new record and needsSave is
        // raised.
        if (needsReset) {
            savedScore = 0;
            difficulty = 1;
            soundEnabled = false;
            currentLevel = 0;
            highestLevel = 0;
            speed = 1;
            unlockedExtras = 0;
            language = defaultLanguage;
            saveSettings(true);
            needsSave = true;
        }

        try {
            // The enumeration is released before the store is closed.
            if (re != null) re.destroy();
            if (rs != null) rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * create adds the first record to an empty store; otherwise record id 1 is overwritten in
     * place.
     */
    public static final void saveSettings(boolean create) {
        try {
            RecordStore rs = RecordStore.openRecordStore("cfgminotaur", true);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            try {
                dos.writeInt(savedScore);
                dos.writeBoolean(hasProgress);
                dos.writeBoolean(gameCompleted);
                // The levels are written as single bytes and read back unsigned, so they hold 0 to
                // 255.
                dos.writeByte(currentLevel);
                dos.writeByte(highestLevel);
                dos.writeInt(unlockedExtras);
                dos.writeByte(speed);
                dos.writeByte(soundEnabled ? 1 : 0);
                dos.writeByte(vibrationEnabled ? 1 : 0);
                dos.writeByte(difficulty);
                dos.writeByte(language);
                dos.writeByte(soundVolume);
                byte[] data = os.toByteArray();
                if (create) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } catch (IOException e) {
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // ===== Scores =====

    private static boolean loadScores() {
        RecordStore rs = null;
        RecordEnumeration re = null;
        boolean result = false;
        try {
            // The record holds five entries, each a length byte, the name bytes in the platform
            // default encoding and an int score.
            rs = RecordStore.openRecordStore("scrminotaur", true);
            re = rs.enumerateRecords(null, null, false);
            if (re.numRecords() > 0) {
                try {
                    byte[] data = re.nextRecord();
                    ByteArrayInputStream is = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(is);
                    for (int i = 0; i < 5; i++) {
                        byte nameLen = dis.readByte();
                        byte[] nameBytes = new byte[nameLen];
                        dis.readFully(nameBytes);
                        scoreTable[i][0] = new String(nameBytes);
                        scoreTable[i][1] = Integer.toString(dis.readInt());
                    }
                    // True only when all five entries were parsed; init then writes the default
                    // table.
                    result = true;
                } catch (Exception e) {
                }
            }
        } catch (RecordStoreException e) {
        }

        try {
            if (re != null) re.destroy();
            if (rs != null) rs.closeRecordStore();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns true when the score entered the table; the table is written back to the store even
     * when it did not change.
     */
    public static final boolean saveScore(String name, int[] score, boolean reset) {
        RecordStore rs = null;
        boolean newRecord = false;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);

            if (!reset) {
                for (int i = 0; i < 5; i++) {
                    // The new score goes above the first row it strictly beats, so an equal score
                    // ranks below the older entry.
                    if (score[0] > Integer.parseInt(scoreTable[i][1])) {
                        // Rows from i down are shifted one place lower, and the former fifth row
                        // drops out.
                        for (int j = 4; j > i; j--) {
                            scoreTable[j][0] = scoreTable[j - 1][0];
                            scoreTable[j][1] = scoreTable[j - 1][1];
                        }
                        scoreTable[i][0] = name;
                        // Each element of score fills the columns after the name, so a one-element
                        // array fits the two-column table.
                        for (int j = 0; j < score.length; j++) {
                            scoreTable[i][j + 1] = Integer.toString(score[j]);
                        }
                        newRecord = true;
                        break;
                    }
                }
            } else {
                for (int i = 0; i < 5; i++) {
                    scoreTable[i][0] = defaultNames[i];
                    // The default scores run from 6000 for the first row down to 2000 for the
                    // fifth.
                    scoreTable[i][1] = Integer.toString(1000 + (5 - i) * 1000);
                }
            }

            for (int i = 0; i < 5; i++) {
                dos.writeByte(scoreTable[i][0].length());
                dos.write(scoreTable[i][0].getBytes());
                dos.writeInt(Integer.parseInt(scoreTable[i][1]));
            }

            byte[] data = os.toByteArray();
            rs = RecordStore.openRecordStore("scrminotaur", true);
            // A reset adds the first record of a fresh store; an update replaces record id 1.
            if (reset) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            if (rs != null) rs.closeRecordStore();
        } catch (Exception e) {
        }
        return newRecord;
    }

    // ===== Sound =====

    public static void playSound(int id, boolean loop) {
        // Requests made while sound is off are discarded rather than queued.
        if (!soundEnabled) return;
        pendingSound = id;
        pendingLoop = loop;
    }

    /**
     * Stops playback but keeps the player and any queued request.
     */
    public static void stopSound() {
        playingSound = -1;
        if (soundPlayer != null) {
            soundPlayer.stop();
        }
    }

    /**
     * Called repeatedly to start the queued sound; the request stays queued until a start
     * succeeds, so it is retried on later calls.
     */
    public static void updateSound() {
        if (pendingSound >= 0) {
            int id = pendingSound;
            boolean loop = pendingLoop;
            boolean played = false;

            // Sound 0 cannot be replaced until 5 seconds after the last attempt; any other playing
            // id can be replaced at once.
            if (playingSound != 0 || System.currentTimeMillis() - lastSoundTime >= 5000L) {
                if (soundEnabled) {
                    playingSound = -1;
                    String name;
                    switch (id) {
                        case 0: name = "LOGO"; break;
                        case 1: name = "MENU"; break;
                        case 2: name = "ING1"; break;
                        case 3: name = "ING2"; break;
                        case 4: name = "ING3"; break;
                        case 5: name = "MINO"; break;
                        case 6: name = "LOSE"; break;
                        case 7: name = "WINL"; break;
                        default: name = "UNKNOWN SOUND"; break;
                    }
                    // A single player is reused, and it is closed before loading the next sound.
                    if (soundPlayer == null) {
                        soundPlayer = new MidiPlayer();
                    } else {
                        soundPlayer.close();
                    }
                    soundPlayer.play(name);
                }
                // The timestamp is updated on every attempt, whether or not a sound starts.
                lastSoundTime = System.currentTimeMillis();
                if (id >= 0 && id < 9 && soundEnabled && soundPlayer != null) {
                    soundPlayer.start(loop);
                    playingSound = id;
                    played = true;
                }
            }
            if (played) {
                pendingSound = -1;
            }
        }
    }

    /**
     * Stops and frees the player so the next updateSound creates a new one; always returns 0.
     */
    public static int releaseSound() {
        if (soundPlayer != null) {
            soundPlayer.stop();
            soundPlayer.close();
            soundPlayer = null;
        }
        return 0;
    }

    // ===== Resources =====

    public static final synchronized byte[][] loadResources(String[] names) throws IOException {
        // Reads res.dat in a single pass; the result holds one slot per requested name, left null
        // when no entry matches.
        if (names == null) return null;
        byte[][] results = new byte[names.length][];
        DataInputStream is = new DataInputStream(canvas.getClass().getResourceAsStream("/res.dat"));
        // Skipping only by sizes after the first offset relies on the entries lying back to back
        // in table order.
        is.skipBytes(resourceOffsets[0]);
        for (int i = 0; i < resourceNames.length; i++) {
            int idx = -1;
            String name = resourceNames[i];
            for (int j = 0; j < names.length; j++) {
                // When a name is requested twice, only its first position is filled.
                if (names[j] != null && names[j].equals(name)) {
                    idx = j;
                    break;
                }
            }
            if (idx >= 0) {
                results[idx] = new byte[resourceSizes[i]];
                is.readFully(results[idx]);
            } else {
                is.skipBytes(resourceSizes[i]);
            }
        }
        is.close();
        return results;
    }

    private static final synchronized byte[] readResource(String name) throws IOException {
        DataInputStream is = null;
        int idx = 0;
        // Linear search by name; returns null when no entry matches.
        while (!name.equals(resourceNames[idx])) {
            idx++;
            if (idx >= resourceCount) return null;
        }

        is = new DataInputStream(canvas.getClass().getResourceAsStream("/res.dat"));
        byte[] buf = new byte[resourceSizes[idx]];
        // Offsets are measured from the start of the file, so a fresh stream skips straight to the
        // entry.
        is.skipBytes(resourceOffsets[idx]);
        is.readFully(buf, 0, resourceSizes[idx]);
        is.close();
        return buf;
    }

    /**
     * paletteVariant 0 keeps the stored palette, and n ≥ 1 selects the n-th custom palette chunk;
     * returns null when the resource is absent or fails to decode.
     */
    public static final synchronized Image loadImage(String name, int paletteVariant) {
        try {
            byte[] data = readResource(name);
            Image result = null;
            if (data != null) {
                data = patchImage(data, paletteVariant - 1);
                result = Image.createImage(data, 0, data.length);
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    // Rebuilds the PNG keeping the header, data, transparency and end chunks;
    // for a non-negative variant the matching custom chunk is renamed to PLTE
    // and the original PLTE is renamed so it is dropped.
    public static byte[] patchImage(byte[] src, int chunkOffset) {
        // Every chunk is 4 length bytes, 4 type bytes, the data and 4 CRC bytes, that is len + 12
        // in all; pos moves past the length, then past type, data and CRC.
        int pos = 0;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        int chunkType;

        try {
            // The 8-byte signature is copied first.
            dos.write(src, 0, 8);
            pos = 8;
            do {
                int len = readInt32(src, pos);
                pos += 4;
                chunkType = readInt32(src, pos);
                // Variants are told apart by adding chunkOffset to the base type, so variant 2
                // matches the base value plus 2.
                if (chunkType == 1782666863 + chunkOffset && chunkOffset >= 0) {
                    // The renaming writes into src, so the caller's array is changed as well as
                    // the output.
                    src[pos] = 80;
                    src[pos + 1] = 76;
                    src[pos + 2] = 84;
                    src[pos + 3] = 69;
                    dos.write(src, pos - 4, len + 12);
                } else if (chunkType == 1347179589) {
                    if (chunkOffset >= 0) {
                        src[pos + 0] = 116;
                        src[pos + 1] = 82;
                        src[pos + 2] = 83;
                        src[pos + 3] = 72;
                    } else {
                        dos.write(src, pos - 4, len + 12);
                    }
                } else if (chunkType == 1229472850 || chunkType == 1229209940 || chunkType == 1951551059 || chunkType == 1229278788) {
                    dos.write(src, pos - 4, len + 12);
                }
                pos += len + 4;
                pos += 4;
            } while (chunkType != 1229278788);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return os.toByteArray();
    }

    /**
     * Reads four bytes big-endian, mapping each signed byte to 0 to 255; e.g. bytes 00 00 01 2C
     * give 300.
     */
    private static int readInt32(byte[] src, int srcPos) {
        System.arraycopy(src, srcPos, intBuffer, 0, 4);
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int byteVal = intBuffer[i] >= 0 ? intBuffer[i] : 256 + intBuffer[i];
            value |= byteVal << 8 * (4 - 1 - i);
        }
        return value;
    }

    public static final void clearScreen(Graphics g, int color) {
        g.setColor(color);
        // The clip is reset first, since drawText and the scrolling code leave narrower clips
        // behind.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws two nested one-pixel frames in two colors, inset 1 and 2 px from the screen edge.
     */
    public static final void drawBorder(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(14856716);
        g.drawLine(1, 1, screenWidth - 1, 1);
        g.drawLine(screenWidth - 1, 1, screenWidth - 1, screenHeight - 1);
        g.drawLine(screenWidth - 1, screenHeight - 1, 1, screenHeight - 1);
        g.drawLine(1, screenHeight - 1, 1, 1);
        g.setColor(6179331);
        g.drawLine(2, 2, screenWidth - 2, 2);
        g.drawLine(screenWidth - 2, 2, screenWidth - 2, screenHeight - 2);
        g.drawLine(screenWidth - 2, screenHeight - 2, 2, screenHeight - 2);
        g.drawLine(2, screenHeight - 2, 2, 2);
    }

    // Newton's method for integer square root
    public static final int sqrt(int n) {
        int prev = 0;
        // Starting from n / 3, or n itself below 3, n = 0 skips the loop and returns 0 without
        // dividing.
        int guess = n < 3 ? n : n / 3;
        int iter = 10;
        // Stops after at most 10 steps or once the guess repeats; e.g. 100 goes 33, 18, 11, 10 and
        // returns 10.
        while (iter-- > 0 && prev != guess) {
            prev = guess;
            // The sum is taken before the shift, since + binds tighter than >>.
            guess = guess + n / guess >> 1;
        }
        return guess;
    }
}

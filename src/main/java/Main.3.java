import java.io.DataInputStream;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements PlayerListener, Runnable {
    public static GameCanvas screen;

    public static Main midlet;

    public static final Object lock = new Object();
    public static Graphics graphics;

    private static final byte[] buffer = new byte[9];

    private static boolean running = true;
    private static final int[] offsets = new int[4 * 13 * 4];
    private static String pendingName;
    public static int[] counters;

    public static final byte[] audioData;

    public static DataInputStream audioStream;
    public static int gameState;
    public static int audioIndex;
    private static boolean pendingFlag;
    private static long lastCheckTime;

    private static byte[][] frameData;
    private static byte[][] tileData;

    private static byte[][] altTables;
    private static int altCount;
    private static byte[] saveData;

    private static int bonusTimer;
    private static int bonusLevel;
    private static int cameraX2;
    private static int bgTimer;
    private static byte[] data;
    private static boolean backgroundDrawn;

    private static byte[][] animData;
    private static byte[][] animFrames;
    private static Font[] fonts;

    private static int bhTimer;
    private static long lastTime;
    private static long releasedMask;
    private static long elapsedTicks;
    private static long heldKeysNeg;
    private static int bonusLevel2;
    private static int lifeCount;
    private static int releaseSeqMark;
    public static int[] scratchValues;
    private Timer timer;
    public String appName;
    private static final TextPaginator[] actions;
    private static char lastChar;

    public static int[] crcTable;
    public static int mode2;
    public static int cursor2;
    public static int eventCounter;
    private static int statusValue;

    private static boolean visible;
    private static boolean dirty;
    private static boolean loaded;
    private static boolean animating;
    public static Sprite activeScreen;
    private static boolean ready;
    public static boolean focused;
    private static byte stageCode;
    private static byte stepCode;

    public static boolean enabled;
    private static long lastTick;
    public int[] slotValues = new int[4];

    private static int readFrameEntry(int frame, int index) {
        byte[] bytes = frameData[frame];
        // The first two bytes give the offset of an index table that starts 4 bytes further on;
        // each entry is a big-endian 16-bit value, hence index << 1.
        int pos = ((bytes[0] & 0xFF) << 8|bytes[1] & 0xFF) + 4 + (index << 1);
        return (bytes[pos] & 0xFF) << 8|bytes[pos + 1] & 0xFF;
    }

    private static int readImageHeader() throws Exception {
        bonusTimer = audioStream.readUnsignedByte();
        // Type 2 entries carry width and height and unpack to width * height bytes; other types
        // give their byte length directly.
        if (bonusTimer == 2) {
            bonusLevel = audioStream.readUnsignedShort();
            cameraX2 = audioStream.readUnsignedShort();
            return bonusLevel * cameraX2;
        }
        return audioStream.readUnsignedShort();
    }


    private static Image readImage(boolean z) throws Exception {
        if (!z) {
            bonusTimer = audioStream.readUnsignedByte();
        }
        Image image = null;
        if (bonusTimer == 2) {
            image = readCompressedImage(z);
        }
        if (image == null) {
            int tile;
            int group;
            // The high nibble of the tile's third byte picks an alternate table (1 to altCount); 0
            // or a value above altCount means the image is used unchanged.
            image = (group = ((tile = tileData[audioIndex][2] & 0xFF) & 0xF0) >> 4) > 0 && group <= altCount
                    ? readAnimation(z, altTables[group - 1]) : readRawImage(z);
        }
        // Counts every image produced, whichever branch built it.
        counters[1]++;
        return image;
    }
    private static final Image readCompressedImage(boolean z) throws Exception {
        byte[] bytes;
        int frame = ((bytes = tileData[audioIndex])[0] & 0xFF) << 8|bytes[1] & 0xFF;
        int flags = tileData[audioIndex][2] & 0xFF;
        // With z set, the pixel data and size from the previous read are reused instead of reading
        // the stream again, so calls with z must follow one without it for the same entry.
        if (!z) {
            bonusLevel = audioStream.readUnsignedShort();
            cameraX2 = audioStream.readUnsignedShort();
            data = new byte[bonusLevel * cameraX2];
            backgroundDrawn = true;
            readFully(audioStream, data, 0, bonusLevel * cameraX2);
        }
        byte[] table = altTables[frame];
        // An alternate table in the high nibble replaces the default; the nibble is then cleared
        // so only the low flag bits reach writeCompressedImage.
        if ((flags & 0xF0) != 0) {
            int group;
            if ((group = (flags & 0xF0) >> 4) > 0 && group <= altCount) {
                table = altTables[group - 1];
            }
            flags &= ~0xF0;
        }
        int length = writeCompressedImage(audioData, data, bonusLevel, cameraX2, table, flags, true);
        return createImage(audioData, length);
    }
    private static final Image readAnimation(boolean z, byte[] table) throws Exception {
        if (!z) {
            bgTimer = audioStream.readUnsignedShort();
            readFully(audioStream, audioData, 0, bgTimer);
            backgroundDrawn = true;
        }
        // Skips the leading 8-byte signature before the first chunk; the walk assumes an end chunk
        // is present, or it reads past the data.
        int pos = skipChunkHeader(0);
        while (true) {
            int next = pos;
            if (isEndChunk(pos)) {
                return createImage(audioData, bgTimer);
            }
            pos = writeChunk(z, next, table);
        }
    }
    private static final Image readRawImage(boolean z) throws Exception {
        if (!z) {
            bgTimer = audioStream.readUnsignedShort();
            readFully(audioStream, audioData, 0, bgTimer);
            backgroundDrawn = true;
            data = null;
        } else if (data != null) {
            // Restores the unpatched bytes saved by writeChunk at offset 41, so the buffer matches
            // the stream again before the image is rebuilt.
            System.arraycopy(data, 0, audioData, 41, data.length);
        }
        return createImage(audioData, bgTimer);
    }


    private static final void drawFrame(Graphics graphics, int slot, byte[] bs, int x, int y, int time) {
        int i;
        int dx = x + bs[4];
        int dy = y + bs[5];
        int frameW = bs[6] & 255;
        int frameH = bs[7] & 255;
        byte flags = bs[2];
        int count;
        if ((count = bs[8] & 255) == 0) {
            return;
        }
        byte rawPeriod;
        int period;
        // A period byte with the top bit set counts in units of 10 ticks: 0x85 gives 50, so with 4
        // frames and time 120 the index is 120 / 50 % 4 = 2. A period of 0 always shows frame 0.
        int index = (period = ((rawPeriod = bs[3]) & 128) != 0 ? (rawPeriod & 127) * 10 : rawPeriod & 127) > 0
                ? time / period % count : 0;
        int rot = 0;
        int kind;
        // Any kind other than 7 has a 4-byte entry per frame from byte 9 on: image index, rotation
        // bits, x offset and y offset.
        if ((kind = (bs[0] & 255) << 8 | bs[1] & 255) != 7) {
            i = 9 + (index << 2);
            rot = bs[1 + i] & ~0xf0;
            dx += bs[2 + i];
            dy += bs[3 + i];
            index = bs[0 + i];
        }
        if (frameW == 0) {
            Image image = getImage(slot, index);
            int angle;
            // The low two rotation bits give quarter turns; bit 2 or 3 is moved up to 0x2000 or
            // 0x4000 as a mirror flag beside the angle.
            if ((angle = (rot & 3) * 90 | (rot & 12) << 11) == 0) {
                graphics.drawImage(image, dx, dy, flags);
                return;
            }
            drawScaledImage(graphics, image, dx, dy, flags, angle);
            return;
        }
        int tmp;
        int half;
        // Anchor bits: 8 right and 1 horizontal centre move x; 32 bottom and 2 vertical centre
        // move y, so the frame is drawn from its top-left corner.
        if ((flags & 8) > 0) {
            tmp = dx;
            half = frameW;
            dx = tmp - half;
        } else if ((flags & 1) > 0) {
            tmp = dx;
            half = frameW >> 1;
            dx = tmp - half;
        }
        int tmpY;
        int halfH;
        if ((flags & 32) > 0) {
            tmpY = dy;
            halfH = frameH;
            dy = tmpY - halfH;
        } else if ((flags & 2) > 0) {
            tmpY = dy;
            halfH = frameH >> 1;
            dy = tmpY - halfH;
        }
        // Odd quarter turns swap width and height before the region is cut.
        if ((rot & 1) == 1) {
            int swap = frameW;
            frameW = frameH;
            frameH = swap;
        }
        Image image;
        if ((image = getImage(slot, 0)) == null) {
            return;
        }
        drawFrameRegion(graphics, dx, dy, frameW, frameH, image, index, rot);
    }

    private static final int computeFrameSize(byte[] bs, Image image, int size) {
        int kind;
        if ((kind = (bs[0] & 255) << 8 | bs[1] & 255) != 7) {
            // For kind other than 7 the kind value is the header length, 9 bytes plus 4 per frame,
            // so 21 gives (21 - 7) >> 2 = 3; 7 gives 0 frames.
            return kind - 7 >> 2;
        }
        int frameW = bs[6] & 255;
        int frameH = bs[7] & 255;
        if (frameW == 0) {
            return size;
        }
        // For a strip, frames fill a grid of whole cells; partial cells are dropped.
        return image.getWidth() / frameW * (image.getHeight() / frameH);
    }

    private static final int writeChunk(boolean z, int pos, byte[] bs) {
        int len = readInt32(pos);
        int next;
        int tag = readInt32(next = pos + 4);
        int body = next + 4;
        int end;
        // Chunk tag compared as a big-endian 4-byte ASCII code; for this tag the chunk body is
        // replaced by the bytes of the table passed in, then the chunk CRC is recomputed so the
        // decoder still accepts the patched data.
        if (tag == 1347179589) {
            // Before the first overwrite the original body plus its 4-byte CRC is kept in data, so
            // a later pass with z set does not need to reread the stream.
            if (!z) {
                data = new byte[len + 4];
                System.arraycopy(audioData, body, data, 0, len + 4);
            }
            System.arraycopy(bs, 0, audioData, body, len);
            int crcPos = body + len;
            // The CRC covers the 4 tag bytes and the body, so it starts 4 bytes before the body:
            // with len 12 and body at 41, it covers bytes 37 to 52 and is written at 53 to 56.
            int crc = (int) crc32(audioData, crcPos - len - 4, len + 4);
            // Stored big-endian, lowest byte written last, to match readInt32.
            for (int k = 3; k >= 0; k--) {
                audioData[crcPos + k] = (byte) crc;
                crc >>>= 8;
            }
            end = crcPos;
        } else {
            end = body + len;
        }
        int after;
        // Skips the 4-byte CRC that follows every chunk body, so the result is the start of the
        // next chunk header.
        return after = end + 4;
    }

    private static final boolean isEndChunk(int pos) {
        int tag;
        // A chunk header is 4 length bytes then 4 tag bytes, so the tag is read at pos + 4; this
        // tag ends the chunk walk in readAnimation.
        if ((tag = readInt32(pos + 4)) == 1229278788) {
            return true;
        }
        return false;
    }

    private static final int skipChunkHeader(int pos) {
        return pos + 8;
    }


    private static final int readInt32(int pos) {
        int value = 0;
        for (int k = 0; k < 4; k++) {
            int shifted;
            value = (shifted = value << 8) | audioData[pos++] & 0xFF;
        }
        return value;
    }



    public static final Font getDefaultFont() {
        return Font.getFont(0, 0, 0);
    }

    public static final int drawText(int slot, String s, int x, int y, int color) {
        return drawTextString(slot, graphics, s, x, y, color);
    }

    public static final int drawTextObject(int slot, Graphics graphics, Object o, int start, int count, int x, int y, int color) {
        byte type;
        if ((type = animFrames[slot][0]) == 1) {
            return drawTextInternal(slot, graphics, o, start, count, x, y, color);
        }
        return 0;
    }

    public static final int drawTextString(int slot, Graphics graphics, String s, int x, int y, int color) {
        return drawTextObject(slot, graphics, s, 0, s.length(), x, y, color);
    }

    public static final int getCharAdvance(int slot, char c) {
        byte type;
        if ((type = animFrames[slot][0]) == 1) {
            return getAdvance(animFrames[slot], c);
        }
        return 0;
    }

    public static final int getCharKerning(int slot, char c) {
        byte type;
        if ((type = animFrames[slot][0]) == 1) {
            return getKerning(animFrames[slot], c);
        }
        return 0;
    }

    public static final int measureText(int slot, Object o) {
        if (o instanceof String) {
            return measureTextRange(slot, o, 0, ((String) o).length());
        }
        return measureTextRange(slot, o, 0, ((char[]) o).length);
    }

    public static final int measureTextRange(int slot, Object o, int start, int count) {
        byte type;
        if ((type = animFrames[slot][0]) == 1) {
            return measureTextPart(slot, o, start, count);
        }
        return 0;
    }

    public static final int getTextWidth(int slot) {
        byte type;
        if ((type = animFrames[slot][0]) == 1) {
            return getFontLineWidth(slot);
        }
        return 0;
    }

    public static final int getTextHeight(int slot) {
        byte type;
        if ((type = animFrames[slot][0]) == 1) {
            return getFontAdvance(slot);
        }
        return 0;
    }

    public static final boolean containsUnsupportedChar(String s, int slot) {
        int length = s.length();
        for (int k = 0; k < length; k++) {
            char ch;
            int glyph;
            if ((ch = s.charAt(k)) != '{' && ch != '}' && ch != '|' && ch != '_'
                    && (glyph = getGlyphIndex(slot, ch)) == -2) {
                return true;
            }
        }
        return false;
    }

    public static final int getFontFlag(int slot) {
        return animFrames[slot][0];
    }

    public static final void loadFonts() {
        readResource("/fnt");
        int pos = 3;
        byte[] bytes = audioData;
        pos++;
        byte count;
        // The resource has 3 header bytes, then a count byte, then length-prefixed glyph tables,
        // then length-prefixed font descriptors.
        animData = new byte[count = bytes[3]][];
        for (int k = 0; k < count; k++) {
            int len = (audioData[pos++] & 255) << 8|audioData[pos++] & 255;
            animData[k] = new byte[len];
            System.arraycopy(audioData, pos, animData[k], 0, len);
            pos += len;
        }
        byte frameCount = audioData[pos++];
        for (int k = 0; k < frameCount; k++) {
            int len = (audioData[pos++] & 255) << 8|audioData[pos++] & 255;
            animFrames[k] = new byte[len];
            System.arraycopy(audioData, pos, animFrames[k], 0, len);
            pos += len;
        }
        // Only slots 0 and 1 may use a system font, marked by type byte 0; byte 1 packs size, face
        // and style bits.
        for (int k = 0; k < 2; k++) {
            if (animFrames[k][0] == 0) {
                byte style = animFrames[k][1];
                fonts[k] = Font.getFont(style & 96, style & 7, style & 24);
            }
        }
    }

    private static final int drawTextInternal(int slot, Graphics graphics, Object o, int start, int count, int x, int y, int flags) {
        if (count == 0) {
            return 0;
        }
        byte[] bs = animFrames[slot];
        boolean isString = o instanceof String;
        // Font descriptor bytes: 1 base width, 2 space width (negative means cell width), 3 and 4
        // top and bottom padding, 6 shadow offset, 7 glyph sheet, 8 shadow on, 9 shadow sheet, 10
        // proportional, 11 glyph table, 12 on per-character widths.
        int yy = y + bs[3];
        byte fillIdx = bs[7];
        byte shadowIdx = bs[9];
        int shadow = bs[8] != 0 ? 1 : 0;
        int lineH = getFontAdvance(slot);
        int cellW = getWidth2(fillIdx);
        byte shadowOff = bs[6];
        int tmp;
        int adjust;
        if ((flags & 8) > 0) {
            tmp = x;
            adjust = measureTextPart(slot, o, start, count);
            x = tmp - adjust;
        } else if ((flags & 1) > 0) {
            tmp = x;
            // Centring takes one extra pixel off half the width, so the text sits one pixel to the
            // right.
            adjust = (measureTextPart(slot, o, start, count) >> 1) - 1;
            x = tmp - adjust;
        }
        int tmpY;
        int off;
        if ((flags & 32) > 0) {
            tmpY = yy;
            off = lineH;
            yy = tmpY - off;
        } else if ((flags & 2) > 0) {
            tmpY = yy;
            off = lineH >> 1;
            yy = tmpY - off;
        } else if ((flags & 64) > 0) {
            tmpY = yy;
            off = lineH - bs[4];
            yy = tmpY - off;
        }
        int startX = x;
        int pen = 0;
        for (int k = start; k < start + count; k++) {
            int px = x + pen;
            char ch = isString ? ((String) o).charAt(k) : ((char[]) o)[k];
            int glyph = getGlyphIndex(slot, ch);
            pen = getKerning(bs, ch);
            // -2 marks a character with no glyph, drawn as a solid red box of one cell so it shows
            // on screen.
            if (glyph == -2) {
                graphics.setColor(16711680);
                graphics.fillRect(px, yy, cellW, lineH);
            } else if (glyph != -1) {
                drawOutfitAt(graphics, fillIdx, px, yy, glyph);
                int alt;
                if (shadow != 0 && (alt = getGlyphAltIndex(slot, ch)) != -1) {
                    drawOutfitAt(graphics, shadowIdx, px, yy + shadowOff, alt);
                }
            }
            x = px + getAdvance(bs, ch);
            // Spaces and other characters outside the glyph range add no advance, so the gap for a
            // trailing one is added here to count in the total width.
            if (glyph == -1 && k == start + count - 1) {
                x += pen;
            }
        }
        if (count == 0) {
            return 0;
        }
        return x - startX;
    }

    private static final int getGlyphIndex(int slot, char c) {
        // Glyph tables cover '!' to 255, 223 entries; the second block of 223 holds the shadow
        // glyphs.
        if (c >= '!' && c <= 255) {
            byte table = animFrames[slot][11];
            return animData[table][c - '!'];
        }
        return -1;
    }

    private static final int getGlyphAltIndex(int slot, char c) {
        if (c >= '!' && c <= 255) {
            byte table = animFrames[slot][11];
            return animData[table][223 + c - '!'];
        }
        return -1;
    }

    private static final int getAdvance(byte[] bs, char c) {
        if (c >= '!' && c <= 255) {
            if (bs[10] != 0) {
                return bs[12 + c - '!'] - bs[1] + getWidth2(bs[7]);
            }
            return getWidth2(bs[7]);
        }
        return 0;
    }

    private static final int getKerning(byte[] bs, char c) {
        if (c >= '!' && c <= 255) {
            return bs[1] - getWidth2(bs[7]);
        }
        byte k;
        if ((k = bs[2]) < 0) {
            return getWidth2(bs[7]);
        }
        return bs[2];
    }

    private static final int measureTextPart(int slot, Object o, int start, int count) {
        byte[] bs = animFrames[slot];
        if (count == 0) {
            return 0;
        }
        int total = 0;
        String s = null;
        char[] cs = null;
        if (o instanceof String) {
            s = (String) o;
        } else {
            cs = (char[]) o;
        }
        for (int k = count - 1; k >= 0; k--) {
            char ch;
            // '|' is skipped, and '}' also skips the two characters before it, so markup adds no
            // width; scanning from the end lets k -= 2 step over them.
            if ((ch = s != null ? s.charAt(start + k) : cs[start + k]) != '|') {
                if (ch == '}') {
                    k -= 2;
                } else {
                    total += getAdvance(bs, ch);
                    // Kerning is added only between characters, not after the last.
                    if (k < count - 1) {
                        total += getKerning(bs, ch);
                    }
                }
            }
        }
        return total;
    }

    private static final int getFontAdvance(int slot) {
        byte[] bs;
        return getHeight2((bs = animFrames[slot])[7]) + bs[3] + bs[4];
    }

    private static final int getFontLineWidth(int slot) {
        byte[] bs;
        return getHeight2((bs = animFrames[slot])[7]) + bs[3] + animFrames[slot][5];
    }



    public static final int getDirectionMask() {
        if (isKeyPressed(1)) {
            return 1;
        }
        if (isKeyPressed(6)) {
            return 4;
        }
        if (isKeyPressed(2)) {
            return 8;
        }
        if (isKeyPressed(5)) {
            return 2;
        }
        return 0;
    }

    public static final int getDirectionIndex() {
        int result = 0;
        int index;
        if (isKeyPressed(1)) {
            index = 1;
        } else if (isKeyPressed(6)) {
            index = 4;
        } else if (isKeyPressed(2)) {
            index = 8;
        } else {
            if (!isKeyPressed(5)) {
                return result;
            }
            index = 2;
        }
        result = index;
        return result;
    }


    public static final boolean isKeyHeld(int key) {
        if (key >= 0) {
            // Non-negative key codes are kept in one mask and negative codes in another, each by
            // bit position; codes beyond ±63 are not tracked.
            if ((elapsedTicks & 1L << key) > 0L) {
                return true;
            }
            return false;
        }
        if ((heldKeysNeg & 1L << -key) > 0L) {
            return true;
        }
        return false;
    }

    public static final boolean isKeyPressed(int key) {
        if ((lastTime & 1L << key) > 0L) {
            return true;
        }
        return false;
    }

    public static final void clearPressed() {
        lastTime = 0L;
    }

    public static final void clearHeld() {
        elapsedTicks = 0L;
        heldKeysNeg = 0L;
    }

    public static final int getLastPressTime() {
        return bonusLevel2;
    }

    public static final int getLastReleaseTime() {
        return lifeCount;
    }

    public static final void resetTimes() {
        bonusLevel2 = 0;
        lifeCount = 0;
    }

    public static final int getKeyRepeatState(int key, int delay) {
        int timerTick = getTimerTick();
        int lastPress = getLastPressTime();
        int lastRelease = getLastReleaseTime();
        // A repeat of the same key gives a negative value while the key is up again or held for
        // less than delay ticks; callers can tell a first press from an auto-repeat.
        if (key == lastPress && (lastPress < lastRelease || timerTick - lastPress < delay)) {
            return -lastPress;
        }
        return lastPress;
    }


    /**
     * Applies releases that came before the current frame ran: a key pressed and released in the
     * same frame stays set for one frame so the press is not lost.
     */
    public static final void clearPendingKeys() {
        lastTime &= ~releasedMask;
        releasedMask = 0L;
        elapsedTicks &= ~lastTime2;
        lastTime2 = 0L;
        heldKeysNeg &= ~elapsedMillis;
        elapsedMillis = 0L;
    }

    public static final void onKeyPressed(int key) {
        synchronized (lock) {
            // Marks the frame of this press; a release in the same frame is deferred, not applied.
            releaseSeqMark = eventCounter;
            if (key == 0) {
                return;
            }
            bonusLevel2 = getTimerTick();
            if (key >= 0 && key <= 63) {
                elapsedTicks |= 1L << key;
                // A fresh press cancels any release still waiting to be applied.
                lastTime2 &= ~(1L << key);
            } else if (key < 0 && key >= -63) {
                heldKeysNeg |= 1L << -key;
                elapsedMillis &= ~(1L << -key);
            }
            // Each handler that takes the key stops the chain; later handlers and processKey(38)
            // run only when no earlier one used it.
            if (handleKeyPress(key)) {
                return;
            }
            int action;
            if ((action = getGameAction2(key)) != 0) {
                lastTime |= 1L << action;
                releasedMask &= ~(1L << action);
            }
            handleDigitKey(key);
            if (consumePendingKey()) {
                return;
            }
            if (tryAdvanceStage()) {
                return;
            }
            if (action != 0 && handleKeyCode(action)) {
                return;
            }
            processKey(38);
            return;
        }
    }


    public static final void onKeyReleased(int key) {
        synchronized (lock) {
            if (key == 0) {
                return;
            }
            lifeCount = getTimerTick();
            // A release after a later frame is applied now; otherwise it is queued for
            // clearPendingKeys.
            if (eventCounter > releaseSeqMark) {
                if (key >= 0 && key <= 63) {
                    elapsedTicks &= ~(1L << key);
                } else if (key < 0 && key >= -63) {
                    heldKeysNeg &= ~(1L << -key);
                }
            } else if (key >= 0 && key <= 63) {
                lastTime2 |= 1L << key;
            } else if (key < 0 && key >= -63) {
                elapsedMillis |= 1L << -key;
            }

            int action;
            if ((action = getGameAction2(key)) != 0) {
                if (eventCounter > releaseSeqMark) {
                    lastTime &= ~(1L << action);
                } else {
                    releasedMask |= 1L << action;
                }
            }
            return;
        }
    }

    private static final int moveCursor(int cursor, int last, boolean wrap, int delta) {
        if (delta != 0) {
            cursor += delta;
            // last is a count, so valid positions are 0 to last - 1; with wrap, stepping past
            // either end moves to the other.
            last--;
            if (cursor < 0) {
                cursor = wrap ? last : 0;
            }
            if (cursor > last) {
                cursor = wrap ? 0 : last;
            }

            // Clears pressed actions after a move so one press moves the cursor one step.
            clearPressed();
        }
        return cursor;
    }

    public static final int navigate(int cursor, int last, boolean wrap) {
        return moveCursor(cursor, last, wrap, dirY(getDirectionMask()));
    }




    public static final int getGameAction2(int key) {
        // Key code 0 maps to action 8; the two soft keys -6 and -7 give no game action.
        if (key == 0) {
            return 8;
        }
        if (key == -6) {
            return 0;
        }
        if (key == -7) {
            return 0;
        }
        return ((Canvas) screen).getGameAction(key);
    }

    private static final void handleDigitKey(int key) {
        int next;
        if (key == 42) {
            next = 0;
        } else if (key == 35) {
            commitCode(bhTimer);
            if (bhTimer == 1927 && midlet.appName != null) {
                runChecks();
            }
            next = -1;
        } else {
            if (key < '0' || key > '9') {
                return;
            }
            // Digits are packed one per 4-bit nibble, so typing 1 9 2 7 then '#' gives 0x1927,
            // that is 6439, not 1927; '*' restarts the code and '#' sets it to -1 after use.
            bhTimer <<= 4;
            next = bhTimer | key - '0';
        }
        bhTimer = next;
    }

    private static long lastTime2;
    private static long elapsedMillis;



    public static final void loadRecord(String s) {
        try {
            RecordStore store;
            // A missing, empty or unreadable store falls back to dispatchLoad for that key.
            if ((store = RecordStore.openRecordStore(s, false)) == null) {
                dispatchLoad(s);
                return;
            }
            if (store.getNumRecords() == 0) {
                dispatchLoad(s);
                return;
            }
            // Only record 1 is used; it is read into the shared buffer at offset 0.
            store.getRecord(1, audioData, 0);
            readByKey(s, audioData, 0);
            store.closeRecordStore();
            return;
        } catch (Exception ex) {
            dispatchLoad(s);
            return;
        }
    }

    public static final void saveRecord(String s) {
        try {
            int size = loadByKey(s, audioData, 0);
            RecordStore store;
            // The store is created on first save; later saves overwrite record 1. Errors are
            // ignored.
            if ((store = RecordStore.openRecordStore(s, true)).getNumRecords() == 0) {
                store.addRecord(audioData, 0, size);
            } else {
                store.setRecord(1, audioData, 0, size);
            }
            store.closeRecordStore();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Little-endian, the reverse of readInt32; returns the position after the 4 bytes.
     */
    public static final int writeInt32(byte[] bs, int pos, int value) {
        bs[pos++] = (byte) (value & 255);
        int high1 = value >> 8;
        bs[pos++] = (byte) (high1 & 255);
        int high2 = high1 >> 8;
        bs[pos++] = (byte) (high2 & 255);
        bs[pos++] = (byte) (high2 >> 8 & 255);
        return pos;
    }
}

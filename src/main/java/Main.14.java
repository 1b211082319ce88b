import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {

    public static int frameDelay = 60;
    public static GameScreen screen;
    public static Main midlet;
    public static Graphics graphics;
    public static int bufferLength;
    private static final int offsets[] = new int[208];
    public static int gameState;
    public static int audioIndex;
    private static long lastCheckTime;
    private static Image[] images;
    private static byte[] data;
    public static int[][] levelTable;
    public static int[] rowStride;
    public int phase, counter;
    private static String labels[];
    public static int cursor2;
    private static final KeyState emptyKey;
    private static int frameTick, animFrame;
    private static int spriteFrame;
    private static int spriteTimer;
    private static int blinkTimer;
    private static int blinkState;
    private static ICON currentSprite;
    private static int lastKeyCode;
    private static int keyRepeat;
    private static int keyDelay;
    public static final int bonusC;
    // Packed position: x in the high 32 bits, y in the low 32 bits.
    public static final long fieldOrigin;
    private static int loadStep;
    public static Image background;
    public static Graphics backgroundGraphics;
    public static StringBuffer textBuffer;
    public static boolean flagA2;
    public static byte mode;
    public static int loadStatus;
    private static int frameIndex;
    private static int labelCount;
    public static Layer activeLayer;
    public static byte baseRow;
    public static byte baseCol;
    public static boolean paused;
    public static final byte[] colorsA, colorsB;
    public static int clock;
    public static boolean debugMode;
    public static char[] charBuf;
    private static int randomPool, poolIndex;
    private static final int frameWidth;
    private static final int frameHeight;
    private static long[] longsA;
    public static int selectedCell, streak, score, misses, level, bonusSpawns, lastBonusTick, offsetX, offsetY, tick;
    private static int pendingSlot;
    public static int[] cellStates;
    public int lastSpawnTick = 0;
    public int lastSlot = -1;
    public int repeatCount = 0;
    private int markX;
    private int markY;
    private static int activeCount;
    private static int dropCounter;
    private int markW;
    private int markH;
    public int animCounter;
    private static long lastUpdate;
    public static Actor activePlayer;
    private static int trailLength;
    public static short[] shortsA;
    public static short[] shortsB;
    public int trailIndex;
    public int waveAPhase;
    public int waveBPhase;
    public int waveAFrom;
    public int waveATo;
    public int waveBFrom;
    public int waveBTo;
    public int waveTick;
    public int cloudTick;
    public Actor cameraView;
    public static boolean nightMode;
    public static boolean musicOn;
    public static boolean[] cellFlags;
    public static int[] cellScores;
    public static int countA;
    public static int countB;
    public static byte byteA;
    public static int countC;
    public static byte byteB;
    public static int countD;
    public static int countE;
    public static int bonusTotal;
    public static int bestScore;
    public static int baseY;
    public static int pendingAction;
    public static boolean flagQ;
    public static int[] arrayA;
    public static int[] arrayB;
    public static boolean flagS;
    public static byte[][] cellTypes;
    public static byte[][] cellLevels;
    public static byte byteC;
    public static byte[] bytesA;
    public static byte[] bytesB;
    public static int[] fixedTable;
    public static byte byteD;
    public static int shakeX;
    public static int shakeY;
    public static int startScore;
    private static int spawnX;
    private static int spawnY;

    private final void drawScrollingBackdrop(Graphics g) {
        if (++waveTick > 3) {
            waveAPhase -= 30;
            if (waveAPhase < 0) {
                waveAPhase = 90;
                waveAFrom = waveATo;
                // The new target is (0..3) + 4 shifted left by 8. The shift binds looser than +,
                // so this gives 1024..1792, which is 4..7 in 8.8 fixed point.
                waveATo = (readBits(7) & 3) + 4 << 8;
            }
            waveBPhase -= 30;
            if (waveBPhase < 0) {
                waveBPhase = 90;
                waveBFrom = waveBTo;
                waveBTo = (readBits(7) & 3) + 4 << 8;
            }
            // The wave width eases from waveAFrom toward waveATo as waveAPhase falls from 90 to 0,
            // because sinScaled(phase + 90, 255) goes from about -255 to 255. With the phase at 90
            // the width is near waveAFrom minus the span, and with the phase at 0 it is waveATo.
            shortsA[trailIndex] = (short) (waveAFrom + ((waveATo - waveAFrom) * sinScaled(waveAPhase + 90, 255) >> 8));
            shortsB[trailIndex] = (short) (waveBFrom + ((waveBTo - waveBFrom) * sinScaled(waveBPhase + 90, 255) >> 8));
            trailIndex = (trailIndex + 1) % trailLength;
            waveTick = 0;
        }
        cloudTick++;
        if (cloudTick > 13) {
            cloudTick = 0;
        }
        // In Java, % keeps the sign of the dividend, so a trailIndex of 0 gives -1 here. The
        // negation then turns it into 1, not trailLength - 1.
        int prev = (trailIndex - 1) % trailLength;
        int i1 = prev < 0 ? -prev : prev;
        // i1 is already non-negative after the negation above, so this branch is never taken.
        if (0 > i1) {
            i1 = trailLength - 1;
        }
        int k1 = 13 - waveTick;
        int j1 = 0;
        while (k1 + 4 > 0) {
            j1 += 50;
            int l1 = 12 - (shortsA[i1] + j1 >> 8);
            int j = shortsA[i1] + shortsB[i1] + (j1 << 1) >> 8;
            g.setColor(4469572);
            g.fillRect(l1, k1, j, 4);
            g.setColor(4478293);
            g.fillRect(l1 + 1, k1, j - 3 - (i1 & 3), 4);
            k1 -= 4;
            if (0 > --i1) {
                i1 = trailLength - 1;
            }
        }

        int y = 13 - cloudTick;
        g.setColor(8943496);
        while (y > 0) {
            y -= 13;
            int size = ((13 - y) / 10 + 2) * 12 / 12;
            g.fillArc(12 - (size >> 1), y, size, (13 - y >> 4) + 2, 0, 360);
            g.fillArc(12 - (size * 200 >> 8), y + 1, size * 160 >> 8, (13 - y) / 20 + 2, 0, 360);
            g.fillArc(12, y + 1, size * 160 >> 8, (13 - y) / 20 + 2, 0, 360);
        }
        drawFrame(g, 50, 7, 10, 128, 104, animCounter++);
    }

    public static final int getRoundLimit() {
        // This takes 90% of the column-0 entry for the level and rounds it down to a multiple of
        // 50. For example, 1234 * 90 / 100 = 1110, which becomes 1100.
        return levelTable[12][rowStride[12] * level + 0] * 50 * 90 / 100 / 50 * 50;
    }

    public final void clearCameraView() {
        cameraView = null;
    }

    public final void attachCamera() {
        drawBoardBackground(backgroundGraphics);
        cameraView = Actor.createView(midlet);
    }

    public final void startRound() {
        lastSlot = -1;
        clearInput();
        Actor.created = 0;
        Actor.destroyed = 0;
        Actor.clearGroup(midlet, 0);
        Actor.clearGroup(midlet, 1);
        Actor.clearGroup(midlet, 2);
        Actor.speed = (byte) levelTable[12][rowStride[12] * level + 2];
        cameraView.restart();
        cameraView.visible = true;
        lastSpawnTick = 0;
    }

    public final void drawBoardBackground(Graphics g) {
        clearArea(g, 0, 0, 128, 104);
        for (int i = 0; i <= 8; i++) {
            for (int j = 0; j <= 10; j++) {
                drawOutfitAt(g, 21, j * 12, i * 12, 1);
            }
        }
        int i = 0;
        do {
            i += 12;
            drawDoublePanel(g, 21, 12, (int) (fieldOrigin >> 32), i, 2, 2, 3, 3);
            int j = (int) (fieldOrigin >> 32);
            while (j > 0) {
                j -= 12;
                drawDoublePanel(g, 21, 12, j, i, 0, 0, 0, 0);
            }
        } while (i < 104);
        g.setColor(16772829);
        int j = 40;
        for (int k = 0; k < 3; k++) {
            for (int l = 5; l < 104; l += 24) {
                g.fillRect(j, l, 2, 6);
            }
            j += 23;
        }
    }

    public final void updateSpawns() {
        // Column 1 of row 12 is the spawn interval in ticks for this level. It must be non-zero,
        // or the % throws ArithmeticException.
        if (tick % levelTable[12][rowStride[12] * level + 1] == 0) {
            int slot;
            do {
                slot = KeyState.nextRandom() & 3;
            } while (slot == lastSlot && (repeatCount >= 1));

            if (slot != lastSlot) {
                repeatCount = 0;
            } else {
                repeatCount++;
            }
            lastSlot = slot;
            // Packed velocity: x in the high 32 bits, y in the low 32 bits.
            long velocity = (long) 0 << 32 | 8106 & 0xffffffffL;
            int ny = -toFixed(11);
            // Even slots enter from below the field and move upward (negative y velocity). Odd
            // slots enter from above and move down.
            if ((slot & 1) == 0) {
                velocity = (long) 0 << 32 | -8106 & 0xffffffffL;
                ny = toFixed(104) + toFixed(11);
            }
            // Lanes are 23 pixels apart, starting at x = 29, so slot 2 spawns at 2 * 23 + 29 = 75
            // before the offset is added.
            int nx = toFixed(slot * 23 + 18 + 11) + offsetX;
            ny += offsetY;
            Actor.spawn(midlet, (long) nx << 32 | ny & 0xffffffffL, velocity, slot);
            lastSpawnTick = tick;
        }
        // A bonus needs spawns left, more than 120 ticks since the last one, and a 7-bit draw
        // below 7.
        if (bonusSpawns > 0 && (lastBonusTick + 120) < tick && (readBits(7) < 7)) {
            lastBonusTick = tick;
            int nx = toFixed((int) (fieldOrigin >> 32) + readBits(2) * 23 + 11) + offsetX;
            int ny = toFixed(52) + offsetY;
            Actor.spawnBonus(midlet, (long) nx << 32 | ny & 0xffffffffL);
        }
        // Waves start at tick 30 and then come every 80 ticks. Because a negative remainder is
        // never 0, ticks before 30 never match.
        if (((tick - 30) % 80) == 0) {
            Actor.spawnWave(midlet);
        }
    }

    public static void renderWorld() {
        setClip3(0, 12, 128, 104);
        Graphics g = graphics;
        g.drawImage(background, 0, 0, 20);
        // World entities are drawn shifted by the shake offset. The translate is undone afterwards
        // so that later drawing is not shifted too.
        g.translate(-shakeX, -shakeY);
        processEntities(Integer.MIN_VALUE, Integer.MAX_VALUE);
        g.translate(shakeX, shakeY);
        popTransform();
    }

    public static void drawMarkers(int markersX, int markersY, int layer, boolean warning) {
        int animation = 0;
        switch (layer) {
            case 1:
                animation = 3;
                break;
            case 2:
                animation = 2;
                break;
            case 4:
                animation = 1;
                break;
            default:
                break;
        }

        int x = fromFixed(markersX);
        int y = fromFixed(markersY);
        // Sprite 62 goes under the body on layer 4 and over it on every other layer. Each call
        // draws it exactly once.
        if (layer == 4) {
            drawOutfitAt(graphics, 62, x, y, animation);
        }
        drawOutfitAt(graphics, 60, x, y, animation);
        if (warning) {
            drawOutfitAt(graphics, 61, x, y, animation);
        }
        if (layer != 4) {
            drawOutfitAt(graphics, 62, x, y, animation);
        }
    }

    public static void drawTarget(int px, int py, int i) {
        int x = fromFixed(px);
        int y = fromFixed(py);
        // The x position is capped so the target stays at most 21 pixels from the shaken origin.
        if (x - shakeX > 21) {
            x = 21 + shakeX;
        }
        if (i != -1) {
            drawOutfitAt(graphics, 58, x, y, i);
        }
        drawOutfit(graphics, 57, x, y);
        if (i != -1) {
            drawOutfitAt(graphics, 59, x, y, i);
        }
    }

    public static void drawFlag(int x, int y, boolean e) {
        drawOutfitAt(graphics, 63, x, y, e ? tick >> 1 : 0);
    }

    /**
     * The record layout is: nightMode byte, musicOn byte, then six entries of a flag byte plus a
     * 4-byte score. That is 2 + 6 * 5 = 32 bytes. readFlags must read in this same order.
     */
    public static final int writeFlags(byte[] data, int pos) {
        data[pos++] = (byte) (nightMode ? 1 : 0);
        data[pos++] = (byte) (musicOn ? 1 : 0);
        for (int i = 0; i < 6; i++) {
            data[pos++] = (byte) (cellFlags[i] ? 1 : 0);
            pos = writeInt32(data, pos, cellScores[i]);
        }
        return pos;
    }

    public static final int readFlags(byte[] data, int pos) {
        nightMode = data[pos++] != 0;
        musicOn = data[pos++] != 0;
        for (int i = 0; i < 6; i++) {
            cellFlags[i] = data[pos++] != 0;
            // The score is rebuilt little-endian, which matches the byte order writeInt32 is
            // expected to use. Each byte is masked, so sign extension cannot smear across the
            // value.
            cellScores[i] = (data[pos++] & 0xFF) | ((data[pos++] << 8) & 0xFF00)
                    | ((data[pos++] << 16) & 0xFF0000) | ((data[pos++] << 24) & 0xFF000000);
        }
        return pos;
    }

    public static final void resetFlags() {
        nightMode = false;
        musicOn = false;
        for (int i = 0; i < 6; i++) {
            cellFlags[i] = false;
            // Integer.MIN_VALUE marks "no score yet". formatScore shows placeholder text for it.
            cellScores[i] = Integer.MIN_VALUE;
        }
    }

    public final String getTitleText() {
        return getName(53 + (paused ? selectedCell : cursor2));
    }

    public static int getSlotCount() {
        int count = nightMode ? 6 : mode + 3;
        // The result is 3 + min(count, 6). In night mode it is always 9, otherwise 3 + min(mode +
        // 3, 6).
        return 3 + (count < 6 ? count : 6);
    }

    public static void enableNightMode() {
        nightMode = true;
    }

    public static String buildStatsText() {
        int i1 = readAnimation(arrayA, 6, 0);
        int i2 = 0;
        for (int i = 0; i < 7; i++) {
            i2 = i2 + getBonusTarget(i);
        }
        int k1 = 0;
        setText(getName(113));
        drawString(textBuffer, k1++, formatScore(i2));
        drawString(textBuffer, k1++, formatScore(i1));
        final int i5 = readAnimation(arrayB, 6, 0);
        drawString(textBuffer, k1++, formatScore(i5 > i1 ? i5 : i1));
        if (i1 >= i5) {
            drawString(textBuffer, k1++, new StringBuffer().append("||").append(getName(114)).toString());
        }
        if (!nightMode) {
            drawString(textBuffer, k1++, new StringBuffer().append("||").append(getName(115)).toString());
        }
        // Slots up to index 4 are blanked, so any placeholders not filled above show as empty.
        for (; k1 <= 4; k1++) {
            drawString(textBuffer, k1, "");
        }
        return textBuffer.toString();
    }

    public static String formatScore(int score) {
        int j1 = measureText(score, charBuf, false);
        // The digits fill charBuf up to index 11, and measureText returns where they start.
        // Integer.MIN_VALUE is shown as placeholder text instead of a number.
        return score != Integer.MIN_VALUE ? String.valueOf(charBuf, j1, 11 - j1) : getName(126);
    }

    public static String getDifficultyText() {
        if (paused) {
            return getName(100 + selectedCell);
        } else {
            setText(getName(98));
            drawString(textBuffer, 0, formatScore(cellScores[selectedCell]));
            return textBuffer.toString();
        }
    }

    public static String buildInfoText() {
        setText(getName(99));
        drawString(textBuffer, 0, formatScore(score));
        drawString(textBuffer, 1, formatScore(cellScores[selectedCell]));
        int i = 2;
        // The level number goes into slot 9 only when none of bits 1, 4 or 8 are set in countA.
        if ((countA & 1) == 0x0000 && (countA & 8) == 0x0000 && (countA & 4) == 0) {
            drawString(textBuffer, i++, new StringBuffer().append("||").append(getName(125)).toString());
            drawString(textBuffer, 9, String.valueOf(level + 1));
        }
        if ((countA & 2) != 0x0000) {
            drawString(textBuffer, i++, new StringBuffer().append("||").append(getName(121)).toString());
        }
        if ((countA & 1) != 0x0000) {
            drawString(textBuffer, i++, new StringBuffer().append("||").append(getName(122)).toString());
        }
        if ((countA & 8) != 0x0000) {
            drawString(textBuffer, i++, new StringBuffer().append("||").append(getName(123)).toString());
        }
        if ((countA & 4) != 0x0000) {
            drawString(textBuffer, i++, new StringBuffer().append("||").append(getName(124)).toString());
        }
        for (; i <= 4; i++) {
            drawString(textBuffer, i, "");
        }
        return textBuffer.toString();
    }

    public static final void markAllCompleted() {
        for (int i = 0; i < 6; i++) {
            cellFlags[i] = true;
        }
        musicOn = true;
    }

    public static final boolean isAllCompleted() {
        // This returns true only while musicOn is false and all six cell flags are set. Once
        // musicOn is set, it always returns false.
        if (!musicOn) {
            for (int i = 0; i < 6; i++) {
                if (!cellFlags[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static String getLabelText(int index) {
        return getName(44 + index);
    }

    public final void silence() {
        stopSound();
    }

    public static final int writeProgress(byte[] buf, int pos) {
        buf[pos++] = (byte) countD;
        pos = writeInt32(buf, pos, countE);
        pos = writeInt32(buf, pos, bestScore);
        // Time is saved as elapsed clock, not as an absolute value. readProgress rebuilds baseY
        // against the current clock, so the elapsed time survives a restart of clock.
        pos = writeInt32(buf, pos, clock - baseY);
        for (int i = 0; i < 7; i++) {
            pos = writeInt32(buf, pos, arrayA[i]);
        }
        // The section writes must mirror readProgress exactly: countD, countE, bestScore, elapsed
        // time, seven entries of arrayA, then saveState2 and writeState in the same order.
        return writeState(buf, saveState2(buf, pos));
    }

    public static final int readProgress(byte[] buf, int pos) {
        // countD is stored in a single byte and read back with sign extension, so values above 127
        // would not round-trip.
        countD = buf[pos++];
        countE = (buf[pos++] & 0xFF) | ((buf[pos++] << 8) & 0xFF00)
                | ((buf[pos++] << 16) & 0xFF0000) | ((buf[pos++] << 24) & 0xFF000000);
        bestScore = (buf[pos++] & 0xFF) | ((buf[pos++] << 8) & 0xFF00)
                | ((buf[pos++] << 16) & 0xFF0000) | ((buf[pos++] << 24) & 0xFF000000);
        baseY = clock - ((buf[pos++] & 0xFF) | ((buf[pos++] << 8) & 0xFF00)
                | ((buf[pos++] << 16) & 0xFF0000) | ((buf[pos++] << 24) & 0xFF000000));
        for (int i = 0; i < 7; i++) {
            arrayA[i] = (buf[pos++] & 0xFF) | ((buf[pos++] << 8) & 0xFF00)
                    | ((buf[pos++] << 16) & 0xFF0000) | ((buf[pos++] << 24) & 0xFF000000);
        }
        return readState(buf, loadState2(buf, pos));
    }

    public static final void resetProgress() {
        countD = 0;
        countE = 0;
        bestScore = 0;
        baseY = 0;
        for (int i = 0; i < 7; i++) {
            arrayA[i] = 0;
        }
        stopLayer();
        resetTransient();
    }

    public static final void stopLayer() {
        if (activeLayer != null) {
            if (activeLayer.active) {
                activeLayer.stop();
            }
        }
    }

    public static void updateSoundMode() {
        byteB = flagQ ? (byte) 2 : (byte) 3;
    }

    public static void resetSoundMode() {
        byteB = 1;
    }

    public final void selectPlayMode() {
        countB = activeLayer.active ? 0 : 1;
        setMenuState(flagS ? 2 : 3);
    }

    public static final byte findCellIndex(int cellType, int startIndex, int level) {
        // This loops without end if no entry in bytesB matches cellType. Callers must make sure a
        // match exists.
        for (int i = startIndex;;) {
            i = wrapIndex(i, level);
            if (fromFixedLabel(bytesB[i]) == cellType) {
                return (byte) i;
            }
        }
    }

    /**
     * Stepping below 0 wraps to the last index, byteC - 1. Stepping to byteC or past it wraps to
     * 0. The step is assumed to be -1, 0 or 1.
     */
    private static final int wrapIndex(int pos, int level) {
        int p = pos + level;
        if (p < 0) {
            return byteC - 1;
        } else {
            return p < byteC ? p : 0;
        }
    }

    public static void advanceSelection() {
        int i = getPressedKeys();
        i |= getHeldKeys(false);
        boolean right = (i & 8) != 0;
        boolean left = (i & 2) != 0;
        // The selection only changes when the current level has more than one candidate.
        if (countStatus(getCurrentLevel()) > 1 && (right || left)) {
            byteA = findCellIndex(getCurrentLevel(), byteA, getLabelIndex(i));
            ICON li = getCurrentSprite();
            if (li != null) {
                li.setCaption(getName2());
            }
            markRepaint(true);
            clearPressed();
            clearHeld();
        }
    }

    public static void moveSelection() {
        int i = getPressedKeys();
        i |= getHeldKeys(false);
        boolean right = (i & 8) != 0;
        boolean left = (i & 2) != 0;
        if (right || left) {
            // countB cycles through 0..3. It skips 0 while activeLayer is not active, so
            // "continue" is offered only when there is something to continue.
            if (left) {
                countB++;
                if (countB > 3) {
                    countB = activeLayer.active ? 0 : 1;
                }
            }
            if (right) {
                countB--;
                if (countB < (activeLayer.active ? 0 : 1)) {
                    countB = 3;
                }
            }
            ICON li = getCurrentSprite();
            if (li != null) {
                li.setCaption(getDirectionLabel());
            }
            markRepaint(true);
            clearPressed();
            clearHeld();
        }
    }

    public static void recordScore() {
        // The score is recorded only when countE reaches the level's target. mode then tracks the
        // highest level reached.
        flagQ = countE >= getBonusTarget(countD);
        if (flagQ) {
            arrayA[countD] = countE;
            countD++;
            if (countD > mode) {
                mode = (byte) countD;
            }
        }
    }

    public static void finishLevel() {
        flagA2 = false;
        enableNightMode();
        // arrayB keeps the best full run, and it is replaced only by a strictly higher total.
        if (readAnimation(arrayA, 6, 0) > readAnimation(arrayB, 6, 0)) {
            for (int i = 0; i < 7; i++) {
                arrayB[i] = arrayA[i];
            }
        }
    }

    public static void loadCurrentLevel() {
        flagS = false;
        boolean isNew;
        int dropBase;
        // countB 0 means resume with the current layer index. countB 1..3 means start fresh with
        // index countB - 1.
        if (countB == 0) {
            isNew = false;
            dropBase = activeLayer.index;
        } else {
            isNew = true;
            dropBase = countB - 1;
        }
        if (!activeLayer.active || isNew) {
            activeLayer.index = 0 + dropBase;
            setLayerColors(colorsA[dropBase], colorsB[dropBase]);
            isNew = true;
        }
        initLayout();
        // The cell is re-selected only when something changed, so an unchanged resume keeps its
        // state.
        if (isNew || getLabel2() != byteA || cellTypes[getCurrentLevel()][bytesA[byteA]] != getTargetX() || cellLevels[getCurrentLevel()][bytesA[byteA]] != getTargetY()) {
            selectCell(byteA, cellTypes[getCurrentLevel()][bytesA[byteA]], cellLevels[getCurrentLevel()][bytesA[byteA]]);
            setLayerColors(baseRow, baseCol);
        }
        startScore = countE;
    }

    public static void restartLevel() {
        initLayout();
        resetBoard();
        streak = 0;
        misses = 0;
    }

    public static void reloadLevel() {
        initLayout();
        resetBoard();
        startScore = countE;
    }

    public static void checkUnlock() {
        // Each level uses its own load key: 0x12 with bit (5 + countD) set. For example, countD =
        // 1 gives 0x52.
        if (tryLoad(0x12 | 32 << countD)) {
            setPendingKey(45);
        }
    }

    public static void checkUnlockAndSelect() {
        int i = 0x12 | 32 << countD;
        // loadStatus stays at 2 if the load fails, and is cleared only on success.
        loadStatus = 2;
        if (tryLoad(i)) {
            loadStatus = 0;
            int j;
            if (countC == 0 || countC == 1) {
                flagS = true;
                j = 43;
            } else if (byteB != 2 && byteB != 3 && byteB != 4) {
                flagS = false;
                j = 42;
            } else {
                flagS = true;
                j = 43;
            }
            setPendingKey(j);
        }
    }

    private static final void initGameState() {
        countE = 0;
        bestScore = 3;
        baseY = clock;
        byteD = 0;
        resetEffects();
        clearFlags();
        bonusTotal = getBonusTarget(countD);
    }

    public static int getBonusTarget(int level) {
        // Level 0 uses the raw target. Later levels use 90% of it, rounded down to a multiple of
        // 500. For example, 12000 gives 10800, which becomes 10500.
        return level == 0 ? levelTable[16][rowStride[16] * level + 6]
                : levelTable[16][rowStride[16] * level + 6] * 90 / 100 / 500 * 500;
    }
}

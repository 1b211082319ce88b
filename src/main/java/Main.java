import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {

    private static final int MAX_SOUNDS = 9;

    public static int frameDelay = 60;
    public static GameCanvas screen;
    public static Display display;
    public static Main midlet;
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int originX;
    public static int originY;
    // transform stack: x, y, dx, dy, width, height per pushed entry
    private static int[] buffer2 = new int[72];
    private static int frameCounter;
    public static final int[] soundOffsets = new int[MAX_SOUNDS];
    public static final Object[] objects = new Object[MAX_SOUNDS];
    public static final int[] buttonStates = new int[MAX_SOUNDS];
    public static int pendingSound = -1;
    private static final byte[] buffer = new byte[MAX_SOUNDS];
    private static boolean running = true;
    private static boolean ready = true;
    private static int currentSound = -1;
    private static Object currentPlayer;
    private static boolean initialized;
    private static boolean dirty3;
    private static int initialLives = 3;
    private static int initialCredits = 3;
    private static final String[] names = new String[208];
    private static final int[] offsets = new int[208];
    private static String currentText;
    public static final int[] sinTable = new int[91];
    public static int[] counters;
    public static final byte[] audioData;
    public static DataInputStream audioStream;
    public static int gameState;
    public static int audioIndex;
    public static int audioOffset;
    public static int audioBase;
    public static int audioTrack;
    private static boolean flagV;
    private static boolean flagW;
    private static boolean flagX;
    private static boolean dirty4;
    private static long lastCheckTime;
    private static boolean checkStarted;
    private static byte[][] frameData;
    private static byte[][] tileData;
    private static byte[][] altTables;
    private static int altCount;
    private static Image[] images;
    private static byte[] saveData;
    private static int cursor;
    private static boolean flagA;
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
    private static long lastTime2;
    private static long elapsedMillis;
    private static int pendingValue;
    private static int storedValue;
    private static int cachedValue;
    public static int[][] levelTable;
    public static int[] rowStride;
    private static int[] collisionTemp;
    private Timer timer;
    private Ticker ticker;
    public int statusCode;
    public String statusText;
    public int statusMode;
    private static int boundLeft;
    private static int boundTop;
    private static int boundRight;
    private static int boundBottom;
    private static final TextPaginator[] actions;
    private static short[] charWidths;
    private static String[] labels;
    private static char lastChar;
    public static int[] valueTable;
    public static int itemCount;
    public static int itemIndex;
    public static int itemOffset;
    private static Thread[] threads;
    private static Image[] imageCache;
    private static int lastInput;
    private static int pendingInput;
    public static int eventCounter;
    public static volatile int gameStatus;
    private static boolean flagC;
    private static long[] timers;
    private static int[] durations;
    private static final RandomSource emptyKey;
    private static int brTimer;
    private static int bitState;
    private static int[] keyStates;
    private static int[] keyTimers;
    private static int pressedKey;
    private static int releasedKey;
    private static int bvTimer;
    private static int waitTicks;
    private static boolean inputLocked;
    private static boolean inputDirty;
    private static boolean inputReady;
    private static TextPaginator activePaginator;
    private static int scrollX;
    private static int scrollY;
    private static boolean drawPending;
    private static boolean redrawAll;
    private static boolean layoutDirty;
    private static boolean flagJ;
    private static int minLimit;
    private static int[] fallTimes;
    public static final long originOffset;
    public static final int bonusA;
    public static final int bonusB;
    public static final int bonusC;
    public static final int bonusD;
    public static final long checksumA;
    public static final long checksumB;
    public static final int[] columnX;
    public static final byte[] barWidths;
    public static final byte[] barHeights;
    public static Sprite activeScreen;
    private static boolean abort;
    public static byte[] mapBuffer;
    public static Sprite[] layers;
    private static byte nextSlot;
    private static int count;
    public static Image background;
    public static Graphics graphics2;
    public static boolean cheatsEnabled;
    public static String message;
    public static StringBuffer textBuffer;
    public static boolean dirty2;
    public static boolean flagA2;
    public static byte textMode;
    private static boolean ended;
    public static boolean active2;
    public static int state;
    private static int frameIndex;
    private static boolean flagM;
    public static boolean focused;
    private static int labelCount;
    public static int lineCount;
    public static final String[] labelText;
    public static final byte[] labelKinds;
    private static boolean flagN;
    public static Sprite activeLayer;
    public static byte baseRow;
    public static byte baseCol;
    private static byte colorsBytesI;
    private static byte colorsBytesJ;
    private static byte colorsBytesK;
    private static byte colorsBytesL;
    private static byte colorsBytesM;
    public static boolean paused;
    private static boolean flagO;
    public static final byte[] colorsA;
    public static final byte[] colorsB;
    public static int colorIndex;
    public static boolean debugMode;
    public static final RandomSource clock;
    public static int goalScore;
    public static Projectile[] sprites;
    public static int aState;
    private static boolean flagP;
    public static char[] charBuf;
    private static int randomPool;
    private static int poolIndex;
    private static final int offsetX3;
    private static final int offsetY2;
    private static int[] comboCount;
    private static long[] longsA;
    private static long[] longsB;
    private static int[] cellIndexes;
    public static int bState;
    public static int baseScore;
    public static final RandomSource altPalette;
    public static int dx;
    public static int coinCount;
    public static int roundTotal;
    public static int attempts;
    public static int level3;
    public static int health;
    public static int barWidth;
    public static boolean bonusActive;
    public static int active;
    public static int bestCombo;
    public static int selectedCell;
    public static int streak;
    public static int multiplier;
    public static int bonusPoints;
    public static int targetX;
    public static int targetY;
    private static int rowGap;
    public static int sceneIndex;
    public static int[] cellStates;
    public boolean canGoNext;
    public int cellX = 0;
    public int cellY = -1;
    public int cellIndex = 0;
    private int activeCount;
    private int pendingBonus;
    private static int selectedColumn;
    private static boolean hasSelection;
    private static int selectedX;
    private byte[] header = new byte[4];
    private Unit currentDisplay;
    private long cursorPos;
    private long cameraPos;
    private int activeCount2;
    private int dropCounter;
    private int cursorSlot;
    private int lastDropTick;
    private int dropKind;
    private int panelHeight;
    public int dropTotal;
    private static long lastSaveTime;
    public static int saveSlot;
    private static Unit defaultUnit;
    public static Unit activeUnit;
    private int unitSpacing = 20;
    public static int countA;
    public static int countB;
    public static int bestScore;
    public static int bonusTotal;
    public static int baseY;
    public static int animFrame2;
    public static int countC;
    public static int countM;
    public static int countN;
    public static int countO;
    public static int rowFlag;
    public static int colStart;
    public static int colEnd;
    public static int countJ;
    public static int shakeX;
    public static int shakeY;
    public static int countS;
    public static int shakeTimer;
    private static int bufferIndex;
    public static short[] shortsA;
    public static short[] shortsB;
    public int fieldA;
    public int fieldB;
    public int fieldC;
    public int fieldD;
    public int fieldE;
    public int fieldF;
    public int fieldG;
    public int fieldH;
    public int fieldI;
    public int fieldK;
    public int fieldL;
    public int[] bufferIds = new int[4];
    public int[] bufferStates = new int[4];
    public int emblemLevel;
    public Unit linkedUnit;
    public static boolean nightMode;
    public static boolean musicOn;
    public static boolean[] cellFlags;
    public static int[] cellScores;
    public static int cellI;
    public static int cellCursor;
    public static byte byteA;
    public static int cellRow;
    public static byte byteB;
    public static int cellColumn;
    public static int gridWidth;
    public static int gridHeight;
    public static int gridLeft;
    public static int gridTop;
    public static int gridCount;
    public static boolean flagQ;
    public static boolean flagR;
    public static int[] arrayA;
    public static int[] arrayB;
    public static boolean flagS;
    public static boolean flagT;
    private static int bufferA;
    private static int bufferB;
    private static long baseTime;
    private static final int[] lineColors;
    public static byte[][] levelData;
    public static byte[][] cellTypes;
    public static byte[][] cellLevels;
    public static byte byteC;
    public static byte[] bytesA;
    public static byte[] bytesB;
    public static int[] cellPositions;
    public static int cellTotal;
    public static byte byteD;
    public static long lastViewport;
    public static int roundScore;
    public static int roundBonus;
    public static int roundTime;
    public static int roundLevel;
    public static int roundKills;
    public static int roundCoins;
    public static int roundMisses;
    public static int roundHits;
    public static boolean roundOver;
    public static int roundCount;
    public static long playTime;
    public static int playValue;
    private static int bufferC;
    private static int bufferD;
    public static String linkUrl;
    public static boolean linkShown;
    private static int bufferE;
    public static final int[] colors;
    public static int colorCycle;

    static {
        // quarter sine table, one entry per degree, built by stepping a rotation in fixed point
        long phase = 0, amplitude = 0x1000000, dampA = 2555, dampB = 292802;
        // Each pass rotates the (amplitude, phase) pair by about one degree in 8.24 fixed point,
        // so sinTable[n] holds sin(n degrees) scaled to 16.16 (sinTable[90] ends near 65536);
        // index 0 stays 0 and the table only covers 0..90.
        for (int step = 0; step < 90; step++) {
            long prev = amplitude;
            // The previous amplitude is saved first so both new values come from the same step;
            // using the updated amplitude here would skew the rotation and drift the table.
            amplitude -= (dampA * amplitude >> 24) + (dampB * phase >> 24);
            phase += (dampB * prev >> 24) - (dampA * phase >> 24);
            sinTable[step + 1] = (int) (phase >> 8);
        }
        counters = new int[2];
        audioData = new byte[12970];
        checkStarted = false;
        frameData = new byte[64][];
        animFrames = new byte[2][];
        fonts = new Font[2];
        bhTimer = -1;
        actions = new TextPaginator[4];
        charWidths = new short[20];
        threads = new Thread[3];
        gameStatus = 0;
        timers = new long[76];
        durations = new int[76];
        emptyKey = new RandomSource(null);
        brTimer = 0;
        bitState = -1;
        keyStates = new int[6];
        keyTimers = new int[16];
        bvTimer = Integer.MAX_VALUE;
        flagJ = false;
        minLimit = -128;
        fallTimes = new int[76];
        int originHigh = toFixed(12);
        int originLow = toFixed(92);
        int originCopy = originHigh;
        // The low word is masked to an unsigned 32 bits before the OR; without the mask a negative
        // low half would sign-extend and overwrite the high word.
        originOffset = (long) originHigh << 32 | originLow & 0xffffffffL;
        bonusA = toFixed(41);
        bonusB = toFixed(71);
        bonusC = toFixed(17);
        bonusD = toFixed(10);
        int checksumLowA = 52;
        int checksumHighA = 16;
        checksumA = (long) 16 << 32 | checksumLowA & 0xffffffffL;
        int checksumLowB = 52;
        int checksumHighB = 111;
        checksumB = (long) 111 << 32 | checksumLowB & 0xffffffffL;
        columnX = new int[]{54, 35, 16, -3};
        barWidths = new byte[28];
        barHeights = new byte[28];
        mapBuffer = new byte[8800];
        layers = new Sprite[32];
        background = null;
        graphics2 = null;
        textBuffer = new StringBuffer(100);
        labelText = new String[15];
        labelKinds = new byte[15];
        colorsA = new byte[3];
        colorsB = new byte[3];
        colorIndex = 0;
        clock = new RandomSource(sharedSource());
        sprites = new Projectile[64];
        charBuf = new char[11];
        randomPool = RandomSource.nextSeed();
        poolIndex = 0;
        offsetX3 = toFixed(1) >> 4;
        offsetY2 = toFixed(1) >> 4;
        comboCount = new int[10];
        longsA = new long[10];
        longsB = new long[10];
        cellIndexes = new int[10];
        altPalette = new RandomSource(sharedSource());
        cellStates = new int[12];
        selectedColumn = -1;
        hasSelection = false;
        cellFlags = new boolean[6];
        cellScores = new int[6];
        arrayA = new int[7];
        arrayB = new int[7];
        lineColors = new int[]{853, 1706};
        int[] timings = {600, 200};
        levelData = new byte[3][4];
        cellTypes = new byte[3][];
        cellLevels = new byte[3][];
        bytesA = new byte[5];
        bytesB = new byte[5];
        cellPositions = new int[5];
        colors = new int[]{5598651, 16772812, 12661043};
        int[] palette2 = {17612, 16777215, 15073280};
        int[] palette3 = {204, 13421772, 13369344};
        int[] palette4 = {255, 16777215, 16711680};
        int[] palette5 = {13931341, 2312591};
    }

    public static final void initMidlet(Main main) {
        midlet = main;
        display = Display.getDisplay(main);
        screen = new GameCanvas();
    }

    public static final long findLanguage() {
        int c = frameCounter;
        // With fewer than six ints only the two base size entries from resetTransform are on the
        // stack, so the full 128x128 screen is returned.
        if (c < 6) return packRect(0, 0, 128, 128);

        // The top entry starts six ints from the end, so its x and y are at c-6 and c-5 and its
        // width and height at c-2 and c-1.
        return packRect(buffer2[c - 6], buffer2[c - 5], buffer2[c - 2], buffer2[c - 1]);
    }

    public static final void drawSprite(long a) {
        drawSpriteAt(a, 0, 0);
    }

    /**
     * The packed rectangle holds left, top, width and height in 16-bit fields from high to low.
     * Left and top are absolute, so the current origin is subtracted to make them relative to the
     * current translation.
     */
    public static final void drawSpriteAt(long a, int x, int y) {
        int height = (int) a & 0xFFFF,
        width = ((int) (a >> 16)) & 0xFFFF,
        top = (((int) (a >> 32)) & 0xFFFF) - originY,
        left = (((int) (a >> 48)) & 0xFFFF) - originX;

        // Left and top are passed as the origin delta so originX/originY keep tracking the
        // absolute position while nested.
        pushTransform(left + x, top + y, width, height, left, top);
    }

    public static final void setClip3(int x, int y, int w, int h) {
        pushTransform(x, y, w, h, x, y);
    }

    /**
     * Undoes pushTransform in reverse: it skips the popped width and height, reads dy, dx, y, x,
     * then restores screen size from the entry below. It must match a push, since with only the
     * base entry frameCounter would go negative.
     */
    public static final void popTransform() {
        frameCounter -= 2;
        int dy = buffer2[--frameCounter];
        int dx = buffer2[--frameCounter];
        int y = buffer2[--frameCounter];
        int x = buffer2[--frameCounter];
        // The previous entry's height and width sit just below the popped block, or the base
        // 128x128 pair when this was the last push.
        int height = screenHeight = buffer2[frameCounter - 1];
        int width = screenWidth = buffer2[frameCounter - 2];
        graphics.translate(-x, -y);
        setClip2(graphics, 0, 0, width, height);
        originX -= dx;
        originY -= dy;
    }

    public static final void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static final int drawString(int a, String string, int flags) {
        if(string == null) return 0;
        int w = 0, h = 0;
        // Bit 8 anchors at the full width and bit 1 at half width. Bit 32 anchors at full height,
        // bit 2 at half height, and bit 64 uses getTextWidth(a) as the vertical offset.
        if((flags & 8) != 0)
            w = screenWidth;
        else if((flags & 1) != 0)
            w = screenWidth >> 1;

        if((flags & 32) != 0)
            h = screenHeight;
        else if((flags & 2) != 0)
            h = screenHeight >> 1;
        else if((flags & 64) != 0) h = getTextWidth(a);

        return drawText(a, string, w, h, flags);
    }

    public static final long packRect(int x, int y, int w, int h) {
        // Width and height are ORed as int without masking, so each must fit in 0..65535 and only
        // h may use the lowest 16 bits. For example packRect(0, 0, 128, 128) yields
        // 0x0000000000800080.
        return ((long) x << 48) | ((long) y << 32) | (w << 16) | h;
    }

    /**
     * Returns the width field (bits 16..31) of a packRect value.
     */
    public static final int unpackY(long a) {
        return ((int) (a >> 16)) & 0xFFFF;
    }

    /**
     * Returns the height field (low 16 bits) of a packRect value.
     */
    public static final int unpackX(long a) {
        return (int) a & 0xFFFF;
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
        resetTransform();

        if (isLoaded()) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
        }
    }

    public static void clearGraphics() {
        graphics = null;
    }

    /**
     * Each push adds six ints, so the 72-int stack holds the base pair plus at most eleven nested
     * entries. Pushing more overflows the array.
     */
    private static final void pushTransform(int x, int y, int width, int height, int dx, int dy) {
        buffer2[frameCounter++] = x;
        buffer2[frameCounter++] = y;
        buffer2[frameCounter++] = dx;
        buffer2[frameCounter++] = dy;
        buffer2[frameCounter++] = width;
        screenWidth = width;
        buffer2[frameCounter++] = height;
        screenHeight = height;
        graphics.translate(x, y);

        clipRect(graphics, 0, 0, width, height);

        originX += dx;
        originY += dy;
    }

    /**
     * Seeds the stack with the 128x128 screen size, so popTransform of the first pushed entry can
     * restore full-screen width and height.
     */
    private static final void resetTransform() {
        frameCounter = 0;
        originX = 0;
        originY = 0;
        buffer2[frameCounter++] = 128;
        screenWidth = 128;
        buffer2[frameCounter++] = 128;
        screenHeight = 128;
    }

    public static final void stopSound() {
        if (currentPlayer != null) {
            stopPlayer(currentPlayer);
            midlet.detachListener(currentPlayer);
            currentPlayer = null;
        }
        pendingSound = -1;
        currentSound = -1;
    }

    public static final void playSound(int id) {
        Object player = getSoundClip(id);

        if (player == null) return;
        // A looping sound that is already playing is not restarted. If the active looping sound
        // shares the same clip object, only the current id is switched so the music keeps running
        // without a restart.
        if (isSoundLooping(id)) {
            if (isSoundActive(id)) return;
            else if (currentSound != -1 && objects[id] == objects[currentSound] && isSoundActive(currentSound) && isSoundLooping(currentSound)) {
                currentSound = id;
                return;
            }
        }

        stopSound();

        // While sound is paused nothing starts. Only repeat-flagged sounds are remembered so
        // resumeSound can start them later.
        if (dirty3) {
            if (isSoundRepeat(id)) pendingSound = id;
            return;
        }

        // currentSound is set even when shouldPlaySound refuses, so refreshSound can start this
        // sound once it is enabled.
        currentSound = id;

        if (!shouldPlaySound(id)) return;
        currentPlayer = midlet.startPlayer(id);
    }

    public static final int getSoundVolume() {
        return initialLives;
    }

    public static final void setSoundVolume(int value) {
        initialLives = value;
        if (currentPlayer != null && isPlayerActive(currentPlayer)) {
            applyVolume(currentPlayer);
        }
    }

    public static final boolean isSoundLooping(int idx) {
        return (buffer[idx] & 1) == 1;
    }

    public static final boolean isSoundRepeat(int idx) {
        return (buffer[idx] & 2) != 0;
    }

    /**
     * Toggles sound while keeping the last volume. Turning off stores the current volume in
     * initialCredits and sets initialLives to 0; turning on restores it.
     */
    public static final void readImage(boolean value) {
        if (value != isSoundEnabled()) {
            initialCredits = value ? initialCredits : initialLives;
            initialLives = value ? initialCredits : 0;

            refreshSound();
        }
    }

    public static final boolean isSoundEnabled() {
        return initialLives > 0;
    }

    public static final void loadSounds() {
        for (int idx = 0; idx < MAX_SOUNDS; ++idx) {
            buttonStates[idx] = -2;
        }
        try {
            InputStream is = midlet.getClass().getResourceAsStream("/audio");
            if (is == null) return;
            DataInputStream dis = new DataInputStream(is);
            dis.skipBytes(3);

            int soundCount = dis.readUnsignedByte();
            int val = 4;

            // val tracks the byte offset in the resource. It starts at 4 after the 3 skipped
            // header bytes and the count byte, and gets 1 for the present flag plus 3 for loop,
            // flag and reference.
            for (int idx = 0; idx < soundCount; ++idx) {
                ++val;
                if (dis.readBoolean()) {
                    boolean loop = dis.readBoolean();
                    int sflag = dis.readUnsignedByte();
                    // Bit 0 comes from the stored flag byte and is read by isSoundLooping, while
                    // the loop boolean sets bit 1 read by isSoundRepeat.
                    buffer[idx] = (byte)((sflag) | (loop ? 2 : 0));

                    byte refIdx = dis.readByte();

                    val += 3;
                    // The offset points at the 2-byte size that precedes the clip data;
                    // loadNextSound reads that size from here.
                    soundOffsets[idx] = val;

                    if (refIdx == -1) {
                        int size = dis.readUnsignedShort();
                        dis.skipBytes(size);
                        val += 2 + size;
                    } else {
                        // A sound with a reference index shares the clip object of an earlier
                        // sound instead of having its own data.
                        objects[idx] = objects[refIdx];
                    }

                    // buttonStates holds -2 for absent entries, -1 for sounds with their own data,
                    // or the index of the sound whose data is shared.
                    buttonStates[idx] = refIdx;
                }
            }

            dis.close();
        } catch (Exception e) {
        }

        initialized = true;
    }

    public static final int countLoadedSounds() {
        // The count starts at 1 and adds one for each sound that still needs its data loaded, so
        // it gives the number of load steps including the final step.
        int count = 1;

        for (int idx = 0; idx < MAX_SOUNDS; ++idx) {
            // A sound needed in this state reuses an already loaded clip from a later sound
            // referencing it. Unneeded sounds drop their clip along with every sound that
            // references them.
            if (hasSoundData(idx)) {
                for (int i = idx + 1; i < MAX_SOUNDS; ++i) {
                    if (buttonStates[i] == idx && objects[i] != null) {
                        objects[idx] = objects[i];
                        break;
                    }
                }

                if (objects[idx] == null) {
                    ++count;
                }
            } else {
                clearSoundClip(idx);
                for (int i = idx + 1; i < MAX_SOUNDS; ++i) {
                    if (buttonStates[i] == idx) {
                        clearSoundClip(i);
                    }
                }
            }
        }

        return count;
    }

    public static final void openAudio() {
        if (audioStream == null) {
            audioStream = new DataInputStream(midlet.getClass().getResourceAsStream("/audio"));
            audioOffset = 0;
            audioIndex = 0;
        }
    }

    public static final boolean loadNextSound() {
        if (audioIndex < MAX_SOUNDS) {
            try {
                if (hasSoundData(audioIndex) && objects[audioIndex] == null) {
                    // skipBytes moves forward from the current read position, so sounds must be
                    // loaded in increasing offset order. audioOffset is advanced past each clip's
                    // size field and data.
                    audioStream.skipBytes(soundOffsets[audioIndex] - audioOffset);
                    int size = audioStream.readUnsignedShort();

                    objects[audioIndex] = midlet.createPlayerFromStream(audioIndex, audioStream, size);
                    audioOffset = soundOffsets[audioIndex] + 2 + size;
                    counters[1]++;
                }

                // The index advances even when this sound needs no load; an exception leaves it
                // unchanged, so the same sound is retried on the next call.
                ++audioIndex;
            } catch (Exception e) {
            }
        }

        // Once every slot has been visited, the stream is closed and sounds not used by the
        // current gameState bits are released. Referencing sounds that are used get linked to
        // their source clip.
        if (audioIndex == MAX_SOUNDS) {
            closeAudio();
            // This runs in reverse, but each referencing sound points at a lower index, whose clip
            // was already loaded earlier.
            for (int idx = MAX_SOUNDS - 1; idx >= 0; --idx) {

                int offset = levelTable[7][rowStride[7] * idx + 0];

                if ((offset & gameState) == 0) {
                    if (buttonStates[idx] == -1) {
                        clearSoundClip(idx);
                    }
                } else if (buttonStates[idx] >= 0) {
                    objects[idx] = objects[buttonStates[idx]];
                }
            }

            counters[1]++;
            return true;
        }

        return false;
    }

    public static final Object getSoundClip(int idx) {
        return objects[idx];
    }

    public static final void clearSoundClip(int idx) {
        objects[idx] = null;
    }

    public static final void pauseSound() {
        // A pause before loading only records the paused state.
        if (!initialized && currentSound == -1) {
            dirty3 = true;
            return;
        }

        int sound = currentSound;
        stopSound();
        // Only a repeat-flagged sound is queued to come back on resume; one-shot sounds are
        // dropped.
        if (sound != -1 && isSoundRepeat(sound)) {
            pendingSound = sound;
        }

        dirty3 = true;
    }

    public static final void resumeSound() {
        if (!initialized) {
            dirty3 = false;
            return;
        }

        // If the player was not paused, stop the current sound first so the pending sound starts
        // cleanly.
        if (!dirty3) pauseSound();
        dirty3 = false;

        if (pendingSound != -1) {
            playSound(pendingSound);
        }
        pendingSound = -1;
    }

    public static final void refreshSound() {
        if (currentSound == -1) return;

        if (shouldPlaySound(currentSound)) {
            // When sound becomes allowed again, only a repeat sound is restarted. When it is not
            // allowed the player is released, but currentSound is kept for a later refresh.
            if (isSoundRepeat(currentSound)) {
                int restart = currentSound;
                stopSound();
                playSound(restart);
            }
        } else if (currentPlayer != null) {
            stopPlayer(currentPlayer);
            midlet.detachListener(currentPlayer);
            currentPlayer = null;
        }
    }

    private static boolean hasSoundData(int idx) {
        int baseIdx = 0;
        int b = 7;
        // Only sounds that own their data (-1) can need loading. A sound is needed if its own
        // gameState mask matches or any sound referencing it matches.
        if (buttonStates[idx] == -1) {
            if ((levelTable[b][rowStride[b] * idx + baseIdx] & gameState) != 0) return true;

            for (int i = idx + 1; i < MAX_SOUNDS; ++i) {
                if (buttonStates[i] == idx) {
                    if ((levelTable[b][rowStride[b] * i + baseIdx] & gameState) != 0) return true;
                }
            }
        }
        return false;
    }

    private static void closeAudio() {
        if (audioStream != null) {
            try {
                audioStream.close();
            } catch (Exception e) {
            }
            audioStream = null;
        }
    }

    private static final boolean isSoundActive(int idx) {
        // Repeat sounds count as active for as long as their player exists; other sounds count
        // only while the player reports it is active.
        return currentSound == idx && currentPlayer != null && (isSoundRepeat(idx) || isPlayerActive(currentPlayer));
    }

    private static final boolean shouldPlaySound(int idx) {
        if (!isSoundEnabled()) return false;
        // Looping sounds are gated by running and other sounds by ready, both after the global
        // volume check.
        return isSoundLooping(idx) ? running : ready;
    }

    public static void initSounds() {
        loadSounds();
    }

    public final Object createPlayerFromStream(int id, DataInputStream stream, int size) {
        try {
            byte[] bytes = new byte[size];
            readFully(stream, bytes, 0, size);
            ByteArrayInputStream input;
            Player player;
            // The whole clip is copied into memory so the player does not depend on the shared
            // audio stream, which keeps being read after this call.
            configurePlayer(player = Manager.createPlayer(input = new ByteArrayInputStream(bytes), "audio/midi"), isSoundRepeat(id));
            return player;
        } catch (Exception e) {
            // A failed clip returns null, and playSound then ignores that id.
            return null;
        }
    }

    public final Object startPlayer(int id) {
        Player player;
        if ((player = preparePlayer(id)) != null) {
            try {
                player.start();
            } catch (Exception e) {
            }
        }
        return player;
    }

    public static void stopPlayer(Object o) {
        Player player = (Player) o;
        try {
            // Errors while stopping are ignored so stopSound can always clear its state
            // afterwards.
            player.stop();
            player.deallocate();
            return;
        } catch (Exception e) {
            return;
        }
    }
}

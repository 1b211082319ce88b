import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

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
    private static int[] transformStack = new int[72];
    private static int transformTop;
    public static final int[] soundOffsets = new int[MAX_SOUNDS];
    public static final Object[] soundClips = new Object[MAX_SOUNDS];
    public static final int[] soundSources = new int[MAX_SOUNDS];
    public static int pendingSound = -1;
    private static final byte[] soundFlags = new byte[MAX_SOUNDS];
    private static boolean loopingSoundsOn = true;
    private static boolean otherSoundsOn = true;
    private static int currentSound = -1;
    private static Object currentPlayer;
    private static boolean soundTableLoaded;
    private static boolean soundPaused;
    private static int soundVolume = 3;
    private static int savedVolume = 3;
    static final String[] names = new String[208];
    private static final int[] nameOffsets = new int[208];
    static String checkResult;
    public static final int[] sinTable = new int[91];
    public static int[] loadProgress;
    public static final byte[] sharedBuffer;
    public static DataInputStream sharedStream;
    public static int gameState;
    public static int loadIndex;
    public static int streamOffset;
    public static int firstExtraType;
    public static int lastExtraType;
    private static boolean namesLoaded;
    private static boolean imagesLoaded;
    private static boolean soundsLoaded;
    private static boolean pendingTasksDone;
    private static long loadStartTime;
    private static boolean loadCycleStarted;
    private static byte[][] outfitData;
    private static byte[][] imageEntries;
    private static byte[][] palettes;
    private static int paletteCount;
    private static Image[] images;
    private static byte[] imageNeeded;
    private static int imageEntryCount;
    private static boolean skipGroupData;
    private static int imageType;
    private static int imageWidth;
    private static int imageHeight;
    private static int imageLength;
    private static byte[] keptImageBytes;
    private static boolean groupDataBuffered;
    private static byte[][] glyphTables;
    private static byte[][] fontDescriptors;
    private static Font[] fonts;
    private static int cheatCode;
    private static long pressedActions;
    private static long pendingReleasedActions;
    private static long heldKeys;
    private static long heldKeysNeg;
    private static long pendingReleasedKeys;
    private static long pendingReleasedKeysNeg;
    private static int lastPressTime;
    private static int lastReleaseTime;
    private static int lastPressFrame;
    public static int[][] dataTables;
    public static int[] rowStride;
    private static int[] tanTable;
    private Timer timer;
    private Ticker frameTicker;
    public int languageCount;
    public String languageCode;
    public int languageIndex;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static final TextPaginator[] paginators;
    private static short[] lineLengths;
    private static String[] hyphenatedTexts;
    private static char alignMarker;
    public static int[] crcTable;
    public static int inGameHelpTopic;
    public static int helpTopic;
    public static int freePlayChoice;
    private static Thread[] threads;
    private static Image[] titleImages;
    private static int splashIndex;
    private static int splashShownAt;
    public static int frameNumber;
    public static volatile int gameStatus;
    private static boolean pauseBlocked;
    private static long[] commandMasks;
    private static int[] selectedEntries;
    private static final RandomSource rootClock;
    private static int currentSlot;
    private static int pendingKey;
    private static int[] placedCommands;
    private static int[] listCommands;
    private static int listCommandCount;
    private static int baseTick;
    private static int deadlineTick;
    private static int paintTick;
    private static boolean dirty;
    private static boolean fullRepaintRequested;
    private static boolean fullRepaintNow;
    private static TextPaginator activePaginator;
    private static int valueListSize;
    private static int valueListIndex;
    private static boolean paintActionDone;
    private static boolean threadStarted;
    private static boolean firstPaintDone;
    private static boolean slotChanging;
    private static int queuedPageKey;
    private static int[] returnSlots;
    public static final long spawnPoint;
    public static final int gridLeft;
    public static final int gridTop;
    public static final int gridCellWidth;
    public static final int gridCellHeight;
    public static final long roadLeftEdge;
    public static final long roadRightEdge;
    public static final int[] slotRowY;
    public static final byte[] barWidths;
    public static final byte[] barHeights;
    public static Sprite firstActiveSprite;
    private static boolean abort;
    public static byte[] cellMap;
    public static Sprite[] slotSprites;
    private static byte nextSlot;
    private static int usedSlotCount;
    public static Image background;
    public static Graphics backgroundGraphics;
    public static boolean cheatsEnabled;
    public static String appVersion;
    public static StringBuffer textBuffer;
    public static boolean cruiseControl;
    public static boolean careerSaved;
    public static byte highestDay;
    private static boolean wantsSound;
    public static boolean active2;
    public static int requestedTasks;
    private static int pendingTasks;
    private static boolean levelsPending;
    public static boolean labelStartAllowed;
    private static int labelCount;
    public static int labelStartTime;
    public static final String[] labelText;
    public static final byte[] labelKinds;
    private static boolean labelRepainted;
    public static Sprite playerVehicle;
    public static byte mapCellX;
    public static byte mapCellY;
    private static byte activeJob;
    private static byte tripStartX;
    private static byte tripStartY;
    private static byte tripTargetX;
    private static byte tripTargetY;
    public static boolean careerMode;
    private static boolean levelsLoaded;
    public static final byte[] vehicleStartX;
    public static final byte[] vehicleStartY;
    public static int driveFrame;
    public static boolean jobStarted;
    public static final RandomSource clock;
    public static int saveStep;
    public static Projectile[] projectilePool;
    public static int projectileCount;
    private static boolean projectilesCreated;
    public static char[] charBuf;
    private static int randomPool;
    private static int poolIndex;
    private static final int slotLiftY;
    private static final int slotDragX;
    private static int[] slotStates;
    private static long[] slotPositions;
    private static long[] slotSteps;
    private static int[] slotFrames;
    public static int soundVariant;
    public static int roundClockState;
    public static final RandomSource roundClock;
    public static int miniGame;
    public static int roundScore;
    public static int roundTotal;
    public static int specialsCaught;
    public static int level;
    public static int targetScore;
    public static int timeLimit;
    public static boolean roundWon;
    public static int specialsLeft;
    public static int colorScheme;
    public static int currentJob;
    public static int specialSlotIndex;
    public static int specialStartTick;
    public static int boardOriginX;
    public static int boardOriginY;
    public static int tick;
    private static int timerStartTick;
    public static int timeLeft;
    public static int[] cellStates;
    public boolean focused2;
    public int lastLaneSpawnTick = 0;
    public int lastSpawnLane = -1;
    public int laneRepeatCount = 0;
    private int carCount;
    private int personCount;
    private static int guardColumn;
    private static boolean guardInTopRow;
    private static int guardY;
    private byte[] laneDirections = new byte[4];
    private Unit collectorUnit;
    private long cursorPos;
    private long waterPos;
    private int fireCount;
    private int firesStarted;
    private int personCell;
    private int personStateTick;
    private int personState;
    private int soakLevel;
    public int animFrame;
    private static long lastGuestTick;
    public static int guestCount;
    private static Unit walkerUnit;
    public static Unit selectedUnit;
    private int delay = 20;
    public static int type1Interval;
    public static int type2Interval;
    public static int type3Interval;
    public static int sightSmoothX;
    public static int sightSmoothY;
    public static int sightFollowX;
    public static int sightFollowY;
    public static int sightColumn;
    public static int sightRow;
    public static int sightX;
    public static int sightY;
    public static int activeSlots;
    public static int recoil;
    public static int flash;
    public static int attackDelay;
    public static int lastRow;
    public static int countS;
    public static int shakeTimer;
    private static int waveSampleCount;
    public static short[] waveWidthsA;
    public static short[] waveWidthsB;
    public int trailIndex;
    public int phaseA;
    public int phaseB;
    public int waveFromA;
    public int waveToA;
    public int waveFromB;
    public int waveToB;
    public int waveTick;
    public int catcherPosition;
    public int lastCatchTick;
    public int cloudTick;
    public int[] itemPositions = new int[4];
    public int[] landingTicks = new int[4];
    public int spawnInterval;
    public Unit spinner;
    public static boolean careerCompleted;
    public static boolean allCompleted;
    public static boolean[] gameCompleted;
    public static int[] gameBestScores;
    public static int roundResultFlags;
    public static int vehicleChoice;
    public static byte selectedJob;
    public static int startMode;
    public static byte dayState;
    public static int currentDay;
    public static int dayEarnings;
    public static int dayGoal;
    public static int boostCount;
    public static int dayStartTime;
    public static int idleStart;
    public static boolean goalMet;
    public static boolean newCareer;
    public static int[] weekEarnings;
    public static int[] bestWeekEarnings;
    public static boolean newDayStarted;
    public static boolean fromCareerEnd;
    private static int scene;
    private static int sceneStep;
    private static long lastScenePosition;
    private static final int[] ageTierLimits;
    public static byte[][] jobTierCounts;
    public static byte[][] jobCellX;
    public static byte[][] jobCellY;
    public static byte jobCount;
    public static byte[] jobCells;
    public static byte[] jobKinds;
    public static int[] jobAges;
    public static int nextSpawnTime;
    public static byte jobsDone;
    public static long viewCenter;
    public static int viewLeft;
    public static int viewTop;
    public static int viewCenterX;
    public static int viewCenterY;
    public static int rowStart;
    public static int rowEnd;
    public static int colStart;
    public static int colEnd;
    public static boolean sceneActive;
    public static int hudInset;
    public static long playTime;
    public static int shownPoints;
    private static int shownLives;
    private static int shownValue;
    public static String linkUrl;
    public static boolean gameLinkEnabled;
    private static int listScroll;
    public static final int[] colors;
    public static int countU;
    static final int INDENT_WIDTH = 12;
    static final int EOL = 124;
    static final int TAB_WIDTH = 12;
    static final int EOT = 125;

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
        loadProgress = new int[2];
        sharedBuffer = new byte[12970];
        loadCycleStarted = false;
        outfitData = new byte[64][];
        fontDescriptors = new byte[2][];
        fonts = new Font[2];
        cheatCode = -1;
        paginators = new TextPaginator[4];
        lineLengths = new short[20];
        threads = new Thread[3];
        gameStatus = 0;
        commandMasks = new long[76];
        selectedEntries = new int[76];
        rootClock = new RandomSource(null);
        currentSlot = 0;
        pendingKey = -1;
        placedCommands = new int[6];
        listCommands = new int[16];
        deadlineTick = Integer.MAX_VALUE;
        slotChanging = false;
        queuedPageKey = -128;
        returnSlots = new int[76];
        int originHigh = toFixed(12);
        int originLow = toFixed(92);
        // The low word is masked to an unsigned 32 bits before the OR; without the mask a negative
        // low half would sign-extend and overwrite the high word.
        spawnPoint = (long) originHigh << 32 | originLow & 0xffffffffL;
        gridLeft = toFixed(41);
        gridTop = toFixed(71);
        gridCellWidth = toFixed(17);
        gridCellHeight = toFixed(10);
        int checksumLowA = 52;
        roadLeftEdge = (long) 16 << 32 | checksumLowA & 0xffffffffL;
        int checksumLowB = 52;
        roadRightEdge = (long) 111 << 32 | checksumLowB & 0xffffffffL;
        slotRowY = new int[]{54, 35, 16, -3};
        barWidths = new byte[28];
        barHeights = new byte[28];
        cellMap = new byte[8800];
        slotSprites = new Sprite[32];
        background = null;
        backgroundGraphics = null;
        textBuffer = new StringBuffer(100);
        labelText = new String[15];
        labelKinds = new byte[15];
        vehicleStartX = new byte[3];
        vehicleStartY = new byte[3];
        driveFrame = 0;
        clock = new RandomSource(getRootClock());
        projectilePool = new Projectile[64];
        charBuf = new char[11];
        randomPool = RandomSource.next();
        poolIndex = 0;
        slotLiftY = toFixed(1) >> 4;
        slotDragX = toFixed(1) >> 4;
        slotStates = new int[10];
        slotPositions = new long[10];
        slotSteps = new long[10];
        slotFrames = new int[10];
        roundClock = new RandomSource(getRootClock());
        cellStates = new int[12];
        guardColumn = -1;
        guardInTopRow = false;
        gameCompleted = new boolean[6];
        gameBestScores = new int[6];
        weekEarnings = new int[7];
        bestWeekEarnings = new int[7];
        ageTierLimits = new int[]{853, 1706};
        jobTierCounts = new byte[3][4];
        jobCellX = new byte[3][];
        jobCellY = new byte[3][];
        jobCells = new byte[5];
        jobKinds = new byte[5];
        jobAges = new int[5];
        colors = new int[]{5598651, 16772812, 12661043};
    }

    public static final void initMidlet(Main main) {
        midlet = main;
        display = Display.getDisplay(main);
        screen = new GameCanvas();
    }

    public static final long getScreenBounds() {
        int c = transformTop;
        // With fewer than six ints only the two base size entries from resetTransform are on the
        // stack, so the full 128x128 screen is returned.
        if (c < 6) return packRect(0, 0, 128, 128);

        // The top entry starts six ints from the end, so its x and y are at c-6 and c-5 and its
        // width and height at c-2 and c-1.
        return packRect(transformStack[c - 6], transformStack[c - 5], transformStack[c - 2], transformStack[c - 1]);
    }

    public static final void pushRegion(long region) {
        pushRegionAt(region, 0, 0);
    }

    /**
     * The packed rectangle holds left, top, width and height in 16-bit fields from high to low.
     * Left and top are absolute, so the current origin is subtracted to make them relative to the
     * current translation.
     */
    public static final void pushRegionAt(long region, int x, int y) {
        int height = (int) region & 0xFFFF,
        width = ((int) (region >> 16)) & 0xFFFF,
        top = (((int) (region >> 32)) & 0xFFFF) - originY,
        left = (((int) (region >> 48)) & 0xFFFF) - originX;

        // Left and top are passed as the origin delta so originX/originY keep tracking the
        // absolute position while nested.
        pushTransform(left + x, top + y, width, height, left, top);
    }

    public static final void pushRelativeRegion(int x, int y, int w, int h) {
        pushTransform(x, y, w, h, x, y);
    }

    /**
     * Undoes pushTransform in reverse: it skips the popped width and height, reads dy, dx, y, x,
     * then restores screen size from the entry below. It must match a push, since with only the
     * base entry transformTop would go negative.
     */
    public static final void popTransform() {
        transformTop -= 2;
        int dy = transformStack[--transformTop];
        int dx = transformStack[--transformTop];
        int y = transformStack[--transformTop];
        int x = transformStack[--transformTop];
        // The previous entry's height and width sit just below the popped block, or the base
        // 128x128 pair when this was the last push.
        int height = screenHeight = transformStack[transformTop - 1];
        int width = screenWidth = transformStack[transformTop - 2];
        graphics.translate(-x, -y);
        setClipRect(graphics, 0, 0, width, height);
        originX -= dx;
        originY -= dy;
    }

    public static final void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static final int drawString(int slot, String string, int flags) {
        if(string == null) return 0;
        int w = 0, h = 0;
        // Bit 8 anchors at the full width and bit 1 at half width. Bit 32 anchors at full height,
        // bit 2 at half height, and bit 64 uses getBaseline(slot) as the vertical offset.
        if((flags & 8) != 0)
            w = screenWidth;
        else if((flags & 1) != 0)
            w = screenWidth >> 1;

        if((flags & 32) != 0)
            h = screenHeight;
        else if((flags & 2) != 0)
            h = screenHeight >> 1;
        else if((flags & 64) != 0) h = getBaseline(slot);

        return drawText(slot, string, w, h, flags);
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
    public static final int unpackWidth(long region) {
        return ((int) (region >> 16)) & 0xFFFF;
    }

    /**
     * Returns the height field (low 16 bits) of a packRect value.
     */
    public static final int unpackHeight(long region) {
        return (int) region & 0xFFFF;
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
        resetTransform();

        if (isPaused()) {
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
        transformStack[transformTop++] = x;
        transformStack[transformTop++] = y;
        transformStack[transformTop++] = dx;
        transformStack[transformTop++] = dy;
        transformStack[transformTop++] = width;
        screenWidth = width;
        transformStack[transformTop++] = height;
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
        transformTop = 0;
        originX = 0;
        originY = 0;
        transformStack[transformTop++] = 128;
        screenWidth = 128;
        transformStack[transformTop++] = 128;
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
            else if (currentSound != -1 && soundClips[id] == soundClips[currentSound] && isSoundActive(currentSound) && isSoundLooping(currentSound)) {
                currentSound = id;
                return;
            }
        }

        stopSound();

        // While sound is paused nothing starts. Only repeat-flagged sounds are remembered so
        // resumeSound can start them later.
        if (soundPaused) {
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
        return soundVolume;
    }

    public static final void setSoundVolume(int value) {
        soundVolume = value;
        if (currentPlayer != null && isPlayerActive(currentPlayer)) {
            applyVolume(currentPlayer);
        }
    }

    public static final boolean isSoundLooping(int idx) {
        return (soundFlags[idx] & 1) == 1;
    }

    public static final boolean isSoundRepeat(int idx) {
        return (soundFlags[idx] & 2) != 0;
    }

    /**
     * Toggles sound while keeping the last volume. Turning off stores the current volume in
     * savedVolume and sets soundVolume to 0; turning on restores it.
     */
    public static final void setSoundEnabled(boolean enabled) {
        if (enabled != isSoundEnabled()) {
            savedVolume = enabled ? savedVolume : soundVolume;
            soundVolume = enabled ? savedVolume : 0;

            refreshSound();
        }
    }

    public static final boolean isSoundEnabled() {
        return soundVolume > 0;
    }

    public static final void loadSounds() {
        for (int idx = 0; idx < MAX_SOUNDS; ++idx) {
            soundSources[idx] = -2;
        }
        try {
            InputStream is = midlet.getClass().getResourceAsStream("/audio");
            if (is == null) return;
            DataInputStream dis = new DataInputStream(is);
            dis.skipBytes(3);

            int soundCount = dis.readUnsignedByte();
            int offset = 4;

            // offset tracks the byte offset in the resource. It starts at 4 after the 3 skipped
            // header bytes and the count byte, and gets 1 for the present flag plus 3 for loop,
            // flag and reference.
            for (int idx = 0; idx < soundCount; ++idx) {
                ++offset;
                if (dis.readBoolean()) {
                    boolean loop = dis.readBoolean();
                    int sflag = dis.readUnsignedByte();
                    // Bit 0 comes from the stored flag byte and is read by isSoundLooping, while
                    // the loop boolean sets bit 1 read by isSoundRepeat.
                    soundFlags[idx] = (byte)((sflag) | (loop ? 2 : 0));

                    byte refIdx = dis.readByte();

                    offset += 3;
                    // The offset points at the 2-byte size that precedes the clip data;
                    // loadNextSound reads that size from here.
                    soundOffsets[idx] = offset;

                    if (refIdx == -1) {
                        int size = dis.readUnsignedShort();
                        dis.skipBytes(size);
                        offset += 2 + size;
                    } else {
                        // A sound with a reference index shares the clip object of an earlier
                        // sound instead of having its own data.
                        soundClips[idx] = soundClips[refIdx];
                    }

                    // soundSources holds -2 for absent entries, -1 for sounds with their own data,
                    // or the index of the sound whose data is shared.
                    soundSources[idx] = refIdx;
                }
            }

            dis.close();
        } catch (Exception e) {
        }

        soundTableLoaded = true;
    }

    public static final int countSoundsToLoad() {
        // The count starts at 1 and adds one for each sound that still needs its data loaded, so
        // it gives the number of load steps including the final step.
        int count = 1;

        for (int idx = 0; idx < MAX_SOUNDS; ++idx) {
            // A sound needed in this state reuses an already loaded clip from a later sound
            // referencing it. Unneeded sounds drop their clip along with every sound that
            // references them.
            if (hasSoundData(idx)) {
                for (int i = idx + 1; i < MAX_SOUNDS; ++i) {
                    if (soundSources[i] == idx && soundClips[i] != null) {
                        soundClips[idx] = soundClips[i];
                        break;
                    }
                }

                if (soundClips[idx] == null) {
                    ++count;
                }
            } else {
                clearSoundClip(idx);
                for (int i = idx + 1; i < MAX_SOUNDS; ++i) {
                    if (soundSources[i] == idx) {
                        clearSoundClip(i);
                    }
                }
            }
        }

        return count;
    }

    public static final void openAudio() {
        if (sharedStream == null) {
            sharedStream = new DataInputStream(midlet.getClass().getResourceAsStream("/audio"));
            streamOffset = 0;
            loadIndex = 0;
        }
    }

    public static final boolean loadNextSound() {
        if (loadIndex < MAX_SOUNDS) {
            try {
                if (hasSoundData(loadIndex) && soundClips[loadIndex] == null) {
                    // skipBytes moves forward from the current read position, so sounds must be
                    // loaded in increasing offset order. streamOffset is advanced past each clip's
                    // size field and data.
                    sharedStream.skipBytes(soundOffsets[loadIndex] - streamOffset);
                    int size = sharedStream.readUnsignedShort();

                    soundClips[loadIndex] = midlet.createPlayerFromStream(loadIndex, sharedStream, size);
                    streamOffset = soundOffsets[loadIndex] + 2 + size;
                    loadProgress[1]++;
                }

                // The index advances even when this sound needs no load; an exception leaves it
                // unchanged, so the same sound is retried on the next call.
                ++loadIndex;
            } catch (Exception e) {
            }
        }

        // Once every slot has been visited, the stream is closed and sounds not used by the
        // current gameState bits are released. Referencing sounds that are used get linked to
        // their source clip.
        if (loadIndex == MAX_SOUNDS) {
            closeAudio();
            // This runs in reverse, but each referencing sound points at a lower index, whose clip
            // was already loaded earlier.
            for (int idx = MAX_SOUNDS - 1; idx >= 0; --idx) {

                int offset = dataTables[7][rowStride[7] * idx + 0];

                if ((offset & gameState) == 0) {
                    if (soundSources[idx] == -1) {
                        clearSoundClip(idx);
                    }
                } else if (soundSources[idx] >= 0) {
                    soundClips[idx] = soundClips[soundSources[idx]];
                }
            }

            loadProgress[1]++;
            return true;
        }

        return false;
    }

    public static final Object getSoundClip(int idx) {
        return soundClips[idx];
    }

    public static final void clearSoundClip(int idx) {
        soundClips[idx] = null;
    }

    public static final void pauseSound() {
        // A pause before loading only records the paused state.
        if (!soundTableLoaded && currentSound == -1) {
            soundPaused = true;
            return;
        }

        int sound = currentSound;
        stopSound();
        // Only a repeat-flagged sound is queued to come back on resume; one-shot sounds are
        // dropped.
        if (sound != -1 && isSoundRepeat(sound)) {
            pendingSound = sound;
        }

        soundPaused = true;
    }

    public static final void resumeSound() {
        if (!soundTableLoaded) {
            soundPaused = false;
            return;
        }

        // If the player was not paused, stop the current sound first so the pending sound starts
        // cleanly.
        if (!soundPaused) pauseSound();
        soundPaused = false;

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
        if (soundSources[idx] == -1) {
            if ((dataTables[b][rowStride[b] * idx + baseIdx] & gameState) != 0) return true;

            for (int i = idx + 1; i < MAX_SOUNDS; ++i) {
                if (soundSources[i] == idx) {
                    if ((dataTables[b][rowStride[b] * i + baseIdx] & gameState) != 0) return true;
                }
            }
        }
        return false;
    }

    private static void closeAudio() {
        if (sharedStream != null) {
            try {
                sharedStream.close();
            } catch (Exception e) {
            }
            sharedStream = null;
        }
    }

    private static final boolean isSoundActive(int idx) {
        // Repeat sounds count as active for as long as their player exists; other sounds count
        // only while the player reports it is active.
        return currentSound == idx && currentPlayer != null && (isSoundRepeat(idx) || isPlayerActive(currentPlayer));
    }

    private static final boolean shouldPlaySound(int idx) {
        if (!isSoundEnabled()) return false;
        // Looping sounds are gated by loopingSoundsOn and other sounds by otherSoundsOn, both
        // after the global volume check.
        return isSoundLooping(idx) ? loopingSoundsOn : otherSoundsOn;
    }

    public static void initSounds() {
        loadSounds();
    }

    public final Object createPlayerFromStream(int id, DataInputStream stream, int size) {
        try {
            byte[] bytes = new byte[size];
            readFully(stream, bytes, 0, size);
            Player player;
            // The whole clip is copied into memory so the player does not depend on the shared
            // audio stream, which keeps being read after this call.
            realizePlayer(player = Manager.createPlayer(new ByteArrayInputStream(bytes), "audio/midi"), isSoundRepeat(id));
            return player;
        } catch (Exception e) {
            // A failed clip returns null, and playSound then ignores that id.
            return null;
        }
    }

    public final Object startPlayer(int id) {
        Player player;
        if ((player = createPlayer(id)) != null) {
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


	public void detachListener(
		Object obj)
	{
		Player player = (Player) obj;
		player.removePlayerListener(this);
	}

	public static void applyVolume(
		Object player)
	{
		VolumeControl vc;

		// Applies only when the player exposes a VolumeControl; otherwise the clip plays at its
		// default level. The sound volume is scaled by 100 and shifted right by 2, so a volume of
		// 4 maps to level 100 and 2 maps to 50.
		vc = (VolumeControl) (((Player) player).getControl("VolumeControl"));
		if (vc != null) {
		    vc.setLevel((getSoundVolume() * 100) >> 2);
		}

		return;
	}

	public static boolean isPlayerActive(
		Object obj)
	{
		// State 400 is Player.STARTED in MMAPI, so only a player that is actually playing counts
		// as active.
		return (((Player) obj).getState() == 400);
	}

	public final void playerUpdate(
		Player player,
		String keyword,
		Object data)
	{
		// When the audio device comes back, the sound state is refreshed; losing the device needs
		// no action here.
		if ("deviceAvailable".equals(keyword)) {
			refreshSound();
		} else if ("deviceUnavailable".equals(keyword)) {
		}

		return;
	}

	/**
	 * Any failure while fetching, prefetching or hooking up the clip is swallowed, so the caller
	 * can receive null or a player that was not fully prepared.
	 */
	private final Player createPlayer(
		int trackId)
	{
		Player player = null;
		try {
			player = (Player) getSoundClip(trackId);
			player.prefetch();
			player.addPlayerListener(this);

			applyVolume(player);
		} catch (Exception e) {
		}

		return player;
	}

	private static void realizePlayer(
		Player player,
		boolean looping)
	{
		// A loop count of -1 repeats the clip forever, and 1 plays it once.
		player.setLoopCount((looping) ? -1 : 1);

		try {
			player.realize();
		} catch (Exception e) {
		}

		return;
	}

	public static final String getName(
		int id)
	{
		// Negative ids map to "no name", which lets runChecks skip entries without a string; ids
		// of 208 or more are not guarded.
		if (id < 0) {
			return null;
		} else {
			return names[id];
		}
	}

	public static final String getLabel(
		int level)
	{
		return names[3 + level];
	}

	public static final void loadNameOffsets()
	{
		try {
			DataInputStream di = new DataInputStream(midlet.getClass().getResourceAsStream("/" + midlet.languageCode));

			//skip the three header bytes
			di.readUnsignedByte();
			di.readUnsignedByte();
			di.readUnsignedByte();

			//read resource index
			int entryIndex  = 0;
			int count = di.readUnsignedShort();

			// The offset starts at 5 to cover three header bytes and the two-byte count. Each
			// stored offset points at the entry's length field, just past its id. For example, the
			// first entry gets 7, and with a length of 10 the next id sits at 7 + 2 + 10 = 19.
			int offset = 5;
			while (entryIndex < count) {
				entryIndex++;

				int resId = di.readUnsignedShort();

				offset += 2;
				nameOffsets[resId] = offset;

				int resLength = di.readUnsignedShort();

				di.skipBytes(resLength);

				offset += 2 + resLength;
			}

			di.close();
		} catch (Exception e) {
		}
		return;
	}

	public static final int countLoadable()
	{
		int index = 0;
		int count = 0;

		for (; index < 208; index++) {
			// Column 0 of table row 5 holds a bit mask of the game states that use each name; a
			// state of -1 matches every name.
			if ((dataTables[5][rowStride[5] * index + 0] & gameState) != 0) {
				// Only names that are not yet loaded and do exist in the resource are counted as
				// pending.
				if (names[index] == null && nameOffsets[index] != 0) {
					count++;
				}
			} else {
				names[index] = null;//drop names not used in the current state
			}
		}
		return count;
	}

	public static final void openResource()
	{
		// The stream is shared with the image and sound loaders, so it is opened here only when no
		// other loader holds it.
		if (sharedStream == null) {
			sharedStream = new DataInputStream(midlet.getClass().getResourceAsStream("/" + midlet.languageCode));
			streamOffset = 0;
			loadIndex = -1;
			advanceIndex();
		}

		return;
	}

	public static final boolean loadNextName()
	{
		boolean nameStored = false;
		while (loadIndex < 208 && !nameStored) {
			try {
				// The stream only moves forward, so offsets must be visited in increasing order;
				// advanceIndex guarantees this by scanning ids upward.
				sharedStream.skipBytes(nameOffsets[loadIndex] - streamOffset);
				int length = sharedStream.readUnsignedShort();
				if (names[loadIndex] == null) {
					names[loadIndex] = sharedStream.readUTF();
					loadProgress[1]++;
					nameStored = true;
				} else {
					sharedStream.skipBytes(length);
				}

				// Records the position just past this entry so the next skip stays relative to
				// where the stream now is.
				streamOffset = nameOffsets[loadIndex] + 2 + length;//keep track of file offset
				advanceIndex();
			} catch (Exception e) {
			}
		}

		// Returns true only after every id has been passed, and only then releases the shared
		// stream for the next loader.
		if (loadIndex == 208) {
			try {
				sharedStream.close();
			} catch (Exception e) {
			}
			sharedStream = null;

			return true;
		} else {
			return false;
		}
	}

	public static final void runChecks()
	{
		// A second call clears the shown result and asks for a repaint instead of running the
		// check again.
		if (checkResult != null) {
			checkResult = null;
			markRepaint(true);
			return;
		}

		int origGameState = gameState;

		// All names are loaded before checking. Afterwards the original state is restored and
		// names outside it are dropped again, which brings memory back to normal.
		gameState = -1;//load all names
		countLoadable();
		openResource();
		while (!loadNextName()) {}

		StringBuffer failedIds = new StringBuffer();

		try {
			DataInputStream di = new DataInputStream(midlet.getClass().getResourceAsStream("/" + "$check"));
			short id;
			String name;
			// An id of -1 ends the check list; each record holds a maximum width, a font id and a
			// wrap flag.
			while ((id = di.readShort()) != -1) {
				int maxWidth = di.readUnsignedShort();
				int font = di.readUnsignedByte();
				boolean wrap = di.readBoolean();
				if ((name = getName(id)) != null && !checkEntry(name, maxWidth, font, wrap)) {
					if (failedIds.length() != 0) {
						failedIds.append(", ");
					}
					failedIds.append(id);
				}
			}
			di.close();

			System.gc();
			try {
			    Thread.sleep(50);
			} catch (Exception e) {}
		} catch (Exception e) {
		}

		gameState = origGameState;
		countLoadable();
		openResource();
		while (!loadNextName()) {}

		// An empty result means every entry passed, and drawStatus then shows green; otherwise it
		// shows the failing ids in red.
		checkResult = failedIds.toString();
		return;
	}

	public static final void drawStatus(
		Graphics g,
		int width,
		int height)
	{
		if (checkResult == null) {
			return;
		} else if (checkResult.length() > 0) {
			g.setColor(0xff0000);
			g.fillRect(0, 0, width, height >> 1);
			g.setColor(0xFFFFFF);
			g.drawString(checkResult, 0, 0, 0);
		} else {
			g.setColor(0x00ff00);
			g.fillRect(0, 0, width, height >> 1);
		}

		return;
	}

	//moves to the next name that is used in the current state and present in the resource
	private static void advanceIndex()
	{
		while (true) {
			loadIndex++;
			if (loadIndex >= 208) {
				break;
			}
			if ((dataTables[5][rowStride[5] * loadIndex + 0] & gameState) != 0 && nameOffsets[loadIndex] != 0) {
				break;
			}
		}
		return;
	}

	private static final boolean checkEntry(String name, int maxWidth, int fontId, boolean wrap)
	{
		// Fonts whose flag is 1 are also checked for characters they cannot render.
		if (getFontFlag(fontId) == 1 && containsUnsupportedChar(name, fontId)) {
			return false;
		}

		if (wrap) {
			return fitsWrapped(name, maxWidth, fontId);
		}

		if (measureText(fontId, name) > maxWidth) {
			return false;
		}

		return true;
	}

	//every line break must fall after a separator character
	private static final boolean fitsWrapped(String name, int maxWidth, int fontId)
	{
		int textLength = name.length();

		int start = 0;
		while (start < textLength) {
			int lineLength = findLineBreak(fontId, maxWidth, name, start);

			// A zero-length break means nothing fits on the line, and the loop stops to avoid
			// spinning forever. The text is then accepted.
			if (lineLength == 0) {
				break;
			}
			start += lineLength;

			if (start < textLength) {  //if not last one
				char ch = name.charAt(start - 1);
				if (ch != ' ' && ch != '-' && ch != '_' && ch != '|') {
					return false;
				}
			}
		}

		return true;
	}

	public static final int sign(
		int value)
	{
		if (value == 0) {
			return 0;
		} else if (value < 0) {
			return -1;
		}

		return 1;
	}

	public static final int sinScaled(
		int degree,
		int scale)
	{
		// Java's % keeps the sign, so negative angles are folded into 0..359; for example, -30
		// becomes 330.
		degree %= 360;
		long sa = 0;

		if (degree < 0) {
			degree += 360;
		}

		switch (degree / 90) {
		case 0://first quadrant 0 to 90
			sa = sinTable[degree];
			break;
		case 1://second quadrant 90 to 180
			sa = sinTable[(180 - degree)];
			break;
		case 2://third quadrant 180 to 270
			sa = -sinTable[(degree - 180)];
			break;
		case 3://fourth quadrant 270 to 360
			sa = -sinTable[(360 - degree)];
			break;
		}

		// The table values are treated as 16.16 fixed point: the product is taken as a long to
		// avoid overflow, then shifted down by 16.
		return (int) ((sa * scale) >> 16);
	}

	public static final int randomMod(
		int module)
	{
		int r = RandomSource.next();
		if (r < 0) {
			// The result is negative when r is Integer.MIN_VALUE, because its negation overflows.
			// The module must be non-zero.
			r = -r;
		}

		return (r % module);
	}

	public static final void replacePlaceholder(
		StringBuffer sb,
		int placeholderId,
		String value)
	{
		for (int index = 0; index < sb.length(); index++) {
			if (sb.charAt(index) == '{') {
				//placeholder of the form {number}
				int number = 0;
				int index2 = index + 1;

				// A number of at most three digits is matched after '{'. A match is replaced only when
				// the closing '}' follows and the number equals placeholderId. The index then skips past
				// the inserted value, so it is never scanned again.
				while (index2 < (index + 5) && index2 < sb.length()) {
					int ch = sb.charAt(index2) - '0';
					if (ch >= 0 && ch < 10) {
						number *= 10;
						number += ch;
						index2++;
						continue;
					} else {
						if (ch == ('}' - '0') && number == placeholderId) {
							index2++;

							sb.delete(index, index2);
							sb.insert(
								index,
								value);
							index += (value.length() - 1);
						}

						break;
					}
				}
			}
		}

		return;
	}

	public static final String splitAt(
		String text,
		int which,
		char pattern)
	{
		int length = text.length();
		int start = 0;
		// Returns the field at position which, counting from 0, or null if there are fewer fields.
		// For example, splitAt("a|b", 1, '|') gives "b".
		while (start < length) {
			int end = text.indexOf(pattern, start);
			if (end == -1) {
				end = length;
			}

			if (which == 0) {
				return text.substring(start, end);
			}

			which--;
			start = end + 1;
		}

		return null;
	}

	public static final int dirX(
		int mask)
	{
		// Bit 0x02 steps right and bit 0x08 steps left, so a mask with both set gives 0. In dirY,
		// bit 0x04 steps down and bit 0x01 steps up.
		return (((mask & 0x02) == 0) ? 0 : 1) + (((mask & 0x08) == 0) ? 0 : -1);
	}

	public static final int dirY(
		int mask)
	{
		return (((mask & 0x04) == 0) ? 0 : 1) + (((mask & 0x01) == 0) ? 0 : -1);
	}

	public static boolean withinRadius(
		long vec,
		int dist)
	{
		// A packed vector keeps x in the high 32 bits and y in the low 32 bits. The squares are
		// compared as longs so they cannot overflow.
		long x = (int) (vec >> 32);
		long y = (int) vec;

		if ((x * x + y * y) < ((long) dist * (long) dist)) {
		    return true;
		}

		return false;
	}

	public static final long rotatePoint(
		long vec,
		int degree)
	{
		int x = (int) (vec >> 32);
		int y = (int) vec;

		// The sine of degree + 90 serves as the cosine, so this is a standard 2D rotation with the
		// same fixed-point scaling as sinScaled.
		int x1 = sinScaled(degree + 90, x) - sinScaled(degree, y);
		int y1 = sinScaled(degree + 90, y) + sinScaled(degree, x);
		// y is masked before the OR, otherwise its sign extension would overwrite x.
		return ((long) x1 << 32) | (y1 & 0xFFFFFFFFL);
	}

	public static final int vectorAngle(
		long vec)
	{
		int newDeg;

		int x = (int) (vec >> 32);
		int y = (int) vec;

		//find angle
		if (x == 0) {
			if (y > 0) {
				newDeg = 90;
			} else {
				newDeg = 270;
			}
		} else if (y == 0) {
			if (x > 0) {
				newDeg = 0;
			} else {
				newDeg = 180;
			}
		} else {
			int absX = (x < 0) ? -x : x;
			int absY = (y < 0) ? -y : y;

			if (x > 0) {
				if (y > 0) {
					//first quadrant
					if (absX > absY) {
						// The smaller-over-larger ratio keeps the lookup within 0..45 degrees; the
						// other half of each quadrant is mirrored around 45.
						newDeg = arcTanDegrees(fixedDivide(absY, absX));
					} else {
						newDeg = 90 - arcTanDegrees(fixedDivide(absX, absY));
					}
				} else {
					//fourth quadrant
					if (absX > absY) {
						newDeg = 360 - arcTanDegrees(fixedDivide(absY, absX));
					} else {
						newDeg = 270 + arcTanDegrees(fixedDivide(absX, absY));
					}
				}
			} else {
				if (y > 0) {
					//second quadrant
					if (absX > absY) {
						newDeg = 180 - arcTanDegrees(fixedDivide(absY, absX));
					} else {
						newDeg = 90 + arcTanDegrees(fixedDivide(absX, absY));
					}
				} else {
					//third quadrant
					if (absX > absY) {
						newDeg = 180 + arcTanDegrees(fixedDivide(absY, absX));
					} else {
						newDeg = 270 - arcTanDegrees(fixedDivide(absX, absY));
					}
				}
			}
		}

		return newDeg;
	}

	public static final boolean tryLoad(int stateMask)
	{
		return advanceLoading(stateMask, -1, -1, true, false);
	}

	public static final int readResource(
		String name)
	{
		int isize = 0;

		try {
			DataInputStream di = new DataInputStream(midlet.getClass().getResourceAsStream(name));

			// A single read may return fewer bytes than the resource holds, so reads go on until
			// the end of the stream or a full buffer.
			int n;
			while (isize < sharedBuffer.length && (n = di.read(sharedBuffer, isize, sharedBuffer.length - isize)) > 0) {
				isize += n;
			}

			di.close();
		} catch (Exception e) {
		}
		return isize;
	}

	public static final int readEntry(
		String name,
		int index,
		boolean object)
	{
		int isize = 0;

		try {
			DataInputStream di = new DataInputStream(midlet.getClass().getResourceAsStream(name));

			if (object) {
				// Object resources start with a three-byte header that plain ones lack.
				di.skipBytes(3);
			}

			int size = di.readUnsignedShort();
			isize = size;
			int resIndex = 0;
			while (size > 0) {
			    if (resIndex == index) {
			        di.readFully(sharedBuffer, 0, size);
			        break;
			    } else {
			    	di.skipBytes(size);
				}

			    // A size of 0 ends the list. If the index is never reached, the last size read,
			    // which is 0, is returned.
			    isize = size = di.readUnsignedShort();
			    resIndex++;
			}

			di.close();
		} catch (Exception ex) {
		}

		return isize;
	}

	public static final int readFully(
		DataInputStream di,
		byte[] data,
		int offset,
		int length)
		throws Exception
	{
		di.readFully(data, offset, length);
		return length;
	}

	private static final boolean advanceLoading(int stateMask, int firstType, int lastType, boolean keepLoading, boolean collectGarbage)
	{
		long now = System.currentTimeMillis();
		// On the first call of a loading cycle, any pending work found is seeded into the progress
		// counters.
		if (!loadCycleStarted) {
			loadStartTime = now;
			int pending = collectPendingFlags();
			pendingTasksDone = (pending == 0);
			if (!pendingTasksDone) {
				loadProgress[0] = pending;
				loadProgress[1] = 0;
			}

			loadCycleStarted = true;
		}

		// A change of state or track range restarts the counting, and no loading happens in the
		// same call.
		if (stateMask != gameState || firstType != firstExtraType || lastType != lastExtraType) {
			gameState = stateMask;
			firstExtraType = firstType;
			lastExtraType = lastType;

			if (pendingTasksDone) {
				loadProgress[0] = 0;
				loadProgress[1] = 0; //reset load counters
			}

			// A loader still holding the shared stream would go on from its position in the old
			// resource, so the stream is released and each loader opens its own afresh.
			closeAudio();
			int imageCount = prepareImages();
			imagesLoaded = (imageCount == 0);
			int soundCount = countSoundsToLoad();
			soundsLoaded  = (soundCount == 0);
			int nameCount = countLoadable();
			namesLoaded = (nameCount == 0);

			loadProgress[0] += imageCount + soundCount + nameCount;

			if (collectGarbage) {
				System.gc();
			}

			return false;
		}

		// Even after all loading is done, completion is reported only once at least one second has
		// passed since the cycle began.
		if (namesLoaded && imagesLoaded && soundsLoaded && pendingTasksDone) {
			if (now - loadStartTime < 1000L) {
				return false;
			}
			loadCycleStarted = false;
		} else {
			// Loading proceeds in steps until a frame's worth of time, frameDelay ms, is used up,
			// which keeps the UI responsive.
			while (loadStep() && keepLoading) {
				if ((System.currentTimeMillis() - now) >= frameDelay) {
					break;//interrupt loading
				}
			}

			return false;
		}

		return true;
	}

	private static boolean loadStep()
	{
		// The stages run in a fixed order: images, then sounds, then names, then pending work.
		// Each stage uses the shared stream in turn.
		if (!imagesLoaded) {
			imagesLoaded = loadImagesStep();
			return true;
		} else if (!soundsLoaded) {
			openAudio();
			soundsLoaded = loadNextSound();
			return true;
		} else if (!namesLoaded) {
			openResource();
			namesLoaded = loadNextName();
			return true;
		} else if (!pendingTasksDone) {
			pendingTasksDone = processPending();
			return true;
		}

		return false;
	}

	public static final void drawOutfit(
		Graphics g,
		int type,
		int x,
		int y)
	{
		drawOutfitAt(g, type, x, y, 0);
	}

	public static final void drawOutfitAt(
		Graphics g,
		int type,
		int x,
		int y,
		int direction)
	{
		drawFrame(g, type, outfitData[type], x, y, direction);
	}

	public static final void drawAligned(
		Graphics g,
		int type,
		int x,
		int y,
		int width,
		int height,
		int frameId)
	{
		byte adjust = (outfitData[type])[2];
		// Bit 0x08 anchors to the right edge and bit 0x01 to the horizontal center; bits 0x20 and
		// 0x02 do the same vertically.
		if ((adjust & 0x08) > 0) {
			x += width;
		} else if ((adjust & 0x01) > 0) {
			x += (width >> 1);
		}
		if ((adjust & 0x20) > 0) {
			y += height;
		} else if ((adjust & 0x02) > 0) {
			y += (height >> 1);
		}

		drawFrame(g, type, outfitData[type], x, y, frameId);

		return;
	}

	public static final boolean hasOutfit(
		int type)
	{
		return (outfitData[type] != null);
	}

	public static final int getFrameWidth(
		int type)
	{
		byte[] ti = outfitData[type];
		int i = ((ti[6]) & 0xFF);
		// A stored size of 0 means the size is taken from the first frame's image.
		if (i == 0) {
			return getImage(type, 0).getWidth();
		}

		return i;
	}

	public static final int getFrameHeight(
		int type)
	{
		byte[] ti = outfitData[type];
		int i = ((ti[7]) & 0xFF);
		if (i == 0) {
			return getImage(type, 0).getHeight();
		}

		return i;
	}

	public static final Image getImage(
		int type,
		int frameId)
	{
		return images[readFrameEntry(type, frameId)];
	}

	public static final void loadOutfits()
	{
		try {
			DataInputStream di = new DataInputStream(midlet.getClass().getResourceAsStream("/" + "outfits"));

			di.skipBytes(3);

			//read loaded outfit headers first
			int lengthFieldsSize = 4;
			int index  = 0;
			int count = di.readUnsignedShort();
			while (index < count) {
				index++;

				int type = di.readUnsignedShort();
				int firstLength = di.readUnsignedShort();
				byte[] dataPart1 = new byte[firstLength];
				readFully(di, dataPart1, 0, firstLength);

				int secondLength = di.readUnsignedShort();
				byte[] dataPart2 = new byte[secondLength << 1];
				readFully(di, dataPart2, 0, secondLength << 1);

				// The pack is laid out as [len1 hi, len1 lo, part1, len2 hi, len2 lo, part2 as
				// 16-bit entries]; the 4 covers the two length fields. getFrameCount reads len2
				// back as the frame count.
				byte[] pack = new byte[lengthFieldsSize + firstLength + (secondLength << 1)];
				outfitData[type] = pack;

				int outfitOffset = 0;

				//wrap pack to array structure
				pack[outfitOffset] = (byte) (firstLength >> 8);
				pack[outfitOffset + 1] = (byte)(firstLength);
				System.arraycopy(dataPart1, 0, pack, outfitOffset + 2, firstLength);
				outfitOffset += (2 + firstLength);
				pack[outfitOffset] = (byte) (secondLength >> 8);
				pack[outfitOffset + 1] = (byte)(secondLength);
				System.arraycopy(dataPart2, 0, pack, outfitOffset + 2, secondLength << 1);
			}

			//read outfit custom tables
			int tableCount = di.readUnsignedShort();
			paletteCount = tableCount;
			palettes = new byte[tableCount][];
			for (int i = 0; i < tableCount; i++) {
				int sizeOfTable = di.readUnsignedShort();
				byte[] table = new byte[sizeOfTable * 3];
				readFully(di, table, 0, sizeOfTable * 3);

				palettes[i] = table;
			}

			//read image entries
			imageEntryCount = di.readUnsignedShort();
			imageEntries = new byte[imageEntryCount][];
			imageNeeded = new byte[imageEntryCount];
			images = new Image[imageEntryCount];

			for (int i = 0; i < imageEntryCount; i++)
			{
				final int size = 5;
				byte[] ti = new byte[size];

				readFully(di, ti, 0, size);
				imageEntries[i] = ti;
			}

			di.close();
		} catch (Exception e) {
		}

		return;
	}

	public static final int prepareImages()
	{
		int index = 0;
		int count = 0;

		//mark bitmap not used
		for (; index < imageEntryCount; index++) {
			imageNeeded[index] = 0;
		}

		//mark bitmap used
		index = 0;
		while (index < 64) {
			if (isActive(index)) {
				int frameCount = getFrameCount(index);
				int frameId = 0;
				while (frameId < frameCount) {
					int imageIndex = readFrameEntry(index, frameId);
					// Images used by any active type are marked. Unmarked ones are released below,
					// and the count covers only the marked images that still need loading.
					imageNeeded[imageIndex] = 1;
					frameId++;
				}
			}

			index++;
		}

		index = 0;
		for (; index < imageEntryCount; index++) {
			if (imageNeeded[index] == 0) {
				images[index] = null;
			} else if (images[index] == null) {
				count++;
			}
		}

		// This resets the shared cursor and the skip flag, so loadImagesStep starts from the first
		// image.
		loadIndex = 0;
		skipGroupData = true;
		return count;
	}

	public static final boolean loadImagesStep()
	{
		boolean res = false;
		while (loadIndex < imageEntryCount && !res) {
			res = loadNextImage();
		}

		if (loadIndex == imageEntryCount) {
			try {
				sharedStream.close();
			} catch (Exception e) { }
			sharedStream = null;

			for (int type = 0; type < 64; ++type) {
				if (!isActive(type)) {
					continue;
				}

				int frameCount = getFrameCount(type);
				if (frameCount > 0) {
					Image image = images[readFrameEntry(type, 0)];

					// Sizes are cached only after all images exist, because computeFrameSize reads
					// the first frame's image.
					outfitData[type][8] = (byte) computeFrameSize(outfitData[type], image, frameCount);
				}
			}

			return true;
		}

		return false;
	}

	private static boolean loadNextImage()
	{
		boolean res = false;

		try {
			if (sharedStream == null) {
				sharedStream = new DataInputStream(midlet.getClass().getResourceAsStream("/" + "images"));
				sharedStream.skipBytes(5);
			}

			int group = getGroup(loadIndex);

			//entering a new group: skip the rest of the previous one unless an image was just read
			if (loadIndex != 0 && group != getGroup(loadIndex - 1)) {
				groupDataBuffered = false;
				if (skipGroupData) {
					int groupLength = readImageHeader();
					sharedStream.skipBytes(groupLength);
				}
				skipGroupData = true;
			}

			boolean reuse = canReuse(group, loadIndex);

			if (imageNeeded[loadIndex] == 1 && images[loadIndex] == null) {
				skipGroupData = false;
				images[loadIndex] = loadImage(reuse);
				res = true;
			}
		} catch (Exception e) {
		}

		loadIndex++;
		return res;
	}

	private static boolean isActive(
		int type)
	{
		// A type is active when it has frame data and is either enabled for the current state or
		// falls inside the current track range.
		if (hasOutfit(type) && ((dataTables[6][rowStride[6] * type + 0] & gameState) != 0
			|| (firstExtraType <= type && type <= lastExtraType)))
		{
			return true;
		}

		return false;
	}

	private static boolean canReuse(
		int group,
		int type)
	{
		if (groupDataBuffered && type > 0 && group == getGroup(type - 1))
		{
			if (images[type - 1] != null) {
				return true;
			}

			return canReuse(group, type - 1);
		}

		return false;
	}

	private static int getGroup(
		int type)
	{
		byte[] tiinfo = imageEntries[type];
		// The group id is stored big-endian in bytes 3 and 4 of each image entry.
		return ((tiinfo[3]) & 255) << 8 | ((tiinfo[4]) & 255);
	}

	private static int getFrameCount(
		int type)
	{
		byte[] pack = outfitData[type];
		int size = ((pack[0]) & 255) << 8 | ((pack[1]) & 255);
		return ((pack[size + 2]) & 255) << 8 | ((pack[size + 3]) & 255);
	}


    private static int readFrameEntry(int type, int index) {
        byte[] bytes = outfitData[type];
        // The first two bytes give the offset of an index table that starts 4 bytes further on;
        // each entry is a big-endian 16-bit value, hence index << 1.
        int pos = ((bytes[0] & 0xFF) << 8|bytes[1] & 0xFF) + 4 + (index << 1);
        return (bytes[pos] & 0xFF) << 8|bytes[pos + 1] & 0xFF;
    }

    private static int readImageHeader() throws Exception {
        imageType = sharedStream.readUnsignedByte();
        // Type 2 entries carry width and height and unpack to width * height bytes; other types
        // give their byte length directly.
        if (imageType == 2) {
            imageWidth = sharedStream.readUnsignedShort();
            imageHeight = sharedStream.readUnsignedShort();
            return imageWidth * imageHeight;
        }
        return sharedStream.readUnsignedShort();
    }


    private static Image loadImage(boolean reuse) throws Exception {
        if (!reuse) {
            imageType = sharedStream.readUnsignedByte();
        }
        Image image = null;
        if (imageType == 2) {
            image = readCompressedImage(reuse);
        }
        if (image == null) {
            int group;
            // The high nibble of the tile's third byte picks an alternate table (1 to paletteCount);
            // 0 or a value above paletteCount means the image is used unchanged.
            image = (group = ((imageEntries[loadIndex][2] & 0xFF) & 0xF0) >> 4) > 0 && group <= paletteCount
                    ? readAnimation(reuse, palettes[group - 1]) : readRawImage(reuse);
        }
        // Counts every image produced, whichever branch built it.
        loadProgress[1]++;
        return image;
    }
    private static final Image readCompressedImage(boolean reuse) throws Exception {
        byte[] bytes;
        int paletteIndex = ((bytes = imageEntries[loadIndex])[0] & 0xFF) << 8|bytes[1] & 0xFF;
        int flags = imageEntries[loadIndex][2] & 0xFF;
        // With reuse set, the pixel data and size from the previous read are reused instead of
        // reading the stream again, so calls with reuse must follow one without it for the same
        // entry.
        if (!reuse) {
            imageWidth = sharedStream.readUnsignedShort();
            imageHeight = sharedStream.readUnsignedShort();
            keptImageBytes = new byte[imageWidth * imageHeight];
            groupDataBuffered = true;
            readFully(sharedStream, keptImageBytes, 0, imageWidth * imageHeight);
        }
        byte[] table = palettes[paletteIndex];
        // An alternate table in the high nibble replaces the default; the nibble is then cleared
        // so only the low flag bits reach writePng.
        if ((flags & 0xF0) != 0) {
            int group;
            if ((group = (flags & 0xF0) >> 4) > 0 && group <= paletteCount) {
                table = palettes[group - 1];
            }
            flags &= ~0xF0;
        }
        int length = writePng(sharedBuffer, keptImageBytes, imageWidth, imageHeight, table, flags, true);
        return createImage(sharedBuffer, length);
    }
    private static final Image readAnimation(boolean reuse, byte[] table) throws Exception {
        if (!reuse) {
            imageLength = sharedStream.readUnsignedShort();
            readFully(sharedStream, sharedBuffer, 0, imageLength);
            groupDataBuffered = true;
        }
        // Skips the leading 8-byte signature before the first chunk; the walk assumes an end chunk
        // is present, or it reads past the data.
        int pos = skipChunkHeader(0);
        while (true) {
            if (isEndChunk(pos)) {
                return createImage(sharedBuffer, imageLength);
            }
            pos = writeChunk(reuse, pos, table);
        }
    }
    private static final Image readRawImage(boolean reuse) throws Exception {
        if (!reuse) {
            imageLength = sharedStream.readUnsignedShort();
            readFully(sharedStream, sharedBuffer, 0, imageLength);
            groupDataBuffered = true;
            keptImageBytes = null;
        } else if (keptImageBytes != null) {
            // Restores the unpatched bytes saved by writeChunk at offset 41, so the buffer matches
            // the stream again before the image is rebuilt.
            System.arraycopy(keptImageBytes, 0, sharedBuffer, 41, keptImageBytes.length);
        }
        return createImage(sharedBuffer, imageLength);
    }


    private static final void drawFrame(Graphics graphics, int type, byte[] bs, int x, int y, int time) {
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
        // Any kind other than 7 has a 4-byte entry per frame from byte 9 on: image index, rotation
        // bits, x offset and y offset.
        if (((bs[0] & 255) << 8 | bs[1] & 255) != 7) {
            i = 9 + (index << 2);
            rot = bs[1 + i] & ~0xf0;
            dx += bs[2 + i];
            dy += bs[3 + i];
            index = bs[0 + i];
        }
        if (frameW == 0) {
            Image image = getImage(type, index);
            int angle;
            // The low two rotation bits give quarter turns; bit 2 or 3 is moved up to 0x2000 or
            // 0x4000 as a mirror flag beside the angle.
            if ((angle = (rot & 3) * 90 | (rot & 12) << 11) == 0) {
                graphics.drawImage(image, dx, dy, flags);
                return;
            }
            drawTransformedImage(graphics, image, dx, dy, flags, angle);
            return;
        }
        // Anchor bits: 8 right and 1 horizontal centre move x; 32 bottom and 2 vertical centre
        // move y, so the frame is drawn from its top-left corner.
        if ((flags & 8) > 0) {
            dx -= frameW;
        } else if ((flags & 1) > 0) {
            dx -= frameW >> 1;
        }
        if ((flags & 32) > 0) {
            dy -= frameH;
        } else if ((flags & 2) > 0) {
            dy -= frameH >> 1;
        }
        // Odd quarter turns swap width and height before the region is cut.
        if ((rot & 1) == 1) {
            int swap = frameW;
            frameW = frameH;
            frameH = swap;
        }
        Image image;
        if ((image = getImage(type, 0)) == null) {
            return;
        }
        drawFrame(graphics, dx, dy, frameW, frameH, image, index, rot);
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

    private static final int writeChunk(boolean reuse, int pos, byte[] palette) {
        int len = readInt32(pos);
        int next;
        int tag = readInt32(next = pos + 4);
        int body = next + 4;
        int end;
        // Chunk tag compared as a big-endian 4-byte ASCII code; for this tag the chunk body is
        // replaced by the bytes of the table passed in, then the chunk CRC is recomputed so the
        // decoder still accepts the patched data.
        if (tag == 1347179589) {
            // Before the first overwrite the original body plus its 4-byte CRC is kept in
            // keptImageBytes, so a later pass with reuse set does not need to reread the stream.
            if (!reuse) {
                keptImageBytes = new byte[len + 4];
                System.arraycopy(sharedBuffer, body, keptImageBytes, 0, len + 4);
            }
            System.arraycopy(palette, 0, sharedBuffer, body, len);
            int crcPos = body + len;
            // The CRC covers the 4 tag bytes and the body, so it starts 4 bytes before the body:
            // with len 12 and body at 41, it covers bytes 37 to 52 and is written at 53 to 56.
            int crc = (int) crc32(sharedBuffer, crcPos - len - 4, len + 4);
            // Stored big-endian, lowest byte written last, to match readInt32.
            for (int k = 3; k >= 0; k--) {
                sharedBuffer[crcPos + k] = (byte) crc;
                crc >>>= 8;
            }
            end = crcPos;
        } else {
            end = body + len;
        }
        // Skips the 4-byte CRC that follows every chunk body, so the result is the start of the
        // next chunk header.
        return end + 4;
    }

    private static final boolean isEndChunk(int pos) {
        // A chunk header is 4 length bytes then 4 tag bytes, so the tag is read at pos + 4; this
        // tag ends the chunk walk in readAnimation.
        if (readInt32(pos + 4) == 1229278788) {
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
            value = value << 8 | sharedBuffer[pos++] & 0xFF;
        }
        return value;
    }



    public static final Font getDefaultFont() {
        return Font.getFont(0, 0, 0);
    }

    public static final int drawText(int slot, String s, int x, int y, int flags) {
        return drawTextString(slot, graphics, s, x, y, flags);
    }

    public static final int drawTextObject(int slot, Graphics graphics, Object o, int start, int count, int x, int y, int flags) {
        byte type;
        if ((type = fontDescriptors[slot][0]) == 1) {
            return drawTextInternal(slot, graphics, o, start, count, x, y, flags);
        }
        if (type == 0) {
            return drawFontText(slot, graphics, o, start, count, x, y, flags);
        }
        return 0;
    }

    public static final int drawTextString(int slot, Graphics graphics, String s, int x, int y, int flags) {
        return drawTextObject(slot, graphics, s, 0, s.length(), x, y, flags);
    }

    public static final int getCharAdvance(int slot, char c) {
        byte type;
        if ((type = fontDescriptors[slot][0]) == 1) {
            return getAdvance(fontDescriptors[slot], c);
        }
        if (type == 0) {
            return fonts[slot].charWidth(c);
        }
        return 0;
    }

    public static final int getCharKerning(int slot, char c) {
        byte type;
        if ((type = fontDescriptors[slot][0]) == 1) {
            return getKerning(fontDescriptors[slot], c);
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
        if ((type = fontDescriptors[slot][0]) == 1 || type == 0) {
            return measureTextPart(slot, o, start, count);
        }
        return 0;
    }

    public static final int getBaseline(int slot) {
        byte type;
        if ((type = fontDescriptors[slot][0]) == 1) {
            return getFontBaseline(slot);
        }
        if (type == 0) {
            return fonts[slot].getBaselinePosition();
        }
        return 0;
    }

    public static final int getTextHeight(int slot) {
        byte type;
        if ((type = fontDescriptors[slot][0]) == 1) {
            return getFontAdvance(slot);
        }
        if (type == 0) {
            return fonts[slot].getHeight();
        }
        return 0;
    }

    public static final boolean containsUnsupportedChar(String s, int slot) {
        int length = s.length();
        for (int k = 0; k < length; k++) {
            char ch;
            if ((ch = s.charAt(k)) != '{' && ch != '}' && ch != '|' && ch != '_'
                    && getGlyphIndex(slot, ch) == -2) {
                return true;
            }
        }
        return false;
    }

    public static final int getFontFlag(int slot) {
        return fontDescriptors[slot][0];
    }

    public static final void loadFonts() {
        readResource("/fnt");
        int pos = 3;
        pos++;
        byte count;
        // The resource has 3 header bytes, then a count byte, then length-prefixed glyph tables,
        // then length-prefixed font descriptors.
        glyphTables = new byte[count = sharedBuffer[3]][];
        for (int k = 0; k < count; k++) {
            int len = (sharedBuffer[pos++] & 255) << 8|sharedBuffer[pos++] & 255;
            glyphTables[k] = new byte[len];
            System.arraycopy(sharedBuffer, pos, glyphTables[k], 0, len);
            pos += len;
        }
        byte frameCount = sharedBuffer[pos++];
        for (int k = 0; k < frameCount; k++) {
            int len = (sharedBuffer[pos++] & 255) << 8|sharedBuffer[pos++] & 255;
            fontDescriptors[k] = new byte[len];
            System.arraycopy(sharedBuffer, pos, fontDescriptors[k], 0, len);
            pos += len;
        }
        // Only slots 0 and 1 may use a system font, marked by type byte 0; byte 1 packs size, face
        // and style bits.
        for (int k = 0; k < 2; k++) {
            if (fontDescriptors[k][0] == 0) {
                byte style = fontDescriptors[k][1];
                fonts[k] = Font.getFont(style & 96, style & 7, style & 24);
            }
        }
    }

    private static final int drawTextInternal(int slot, Graphics graphics, Object o, int start, int count, int x, int y, int flags) {
        if (count == 0) {
            return 0;
        }
        byte[] bs = fontDescriptors[slot];
        boolean isString = o instanceof String;
        // Font descriptor bytes: 1 base width, 2 space width (negative means cell width), 3 and 4
        // top and bottom padding, 6 shadow offset, 7 glyph sheet, 8 shadow on, 9 shadow sheet, 10
        // proportional, 11 glyph table, 12 on per-character widths.
        int yy = y + bs[3];
        byte fillIdx = bs[7];
        byte shadowIdx = bs[9];
        int shadow = bs[8] != 0 ? 1 : 0;
        int lineH = getFontAdvance(slot);
        int cellW = getFrameWidth(fillIdx);
        byte shadowOff = bs[6];
        if ((flags & 8) > 0) {
            x -= measureTextPart(slot, o, start, count);
        } else if ((flags & 1) > 0) {
            // Centring takes one extra pixel off half the width, so the text sits one pixel to the
            // right.
            x -= (measureTextPart(slot, o, start, count) >> 1) - 1;
        }
        if ((flags & 32) > 0) {
            yy -= lineH;
        } else if ((flags & 2) > 0) {
            yy -= lineH >> 1;
        } else if ((flags & 64) > 0) {
            yy -= lineH - bs[4];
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
            byte table = fontDescriptors[slot][11];
            return glyphTables[table][c - '!'];
        }
        return -1;
    }

    private static final int getGlyphAltIndex(int slot, char c) {
        if (c >= '!' && c <= 255) {
            byte table = fontDescriptors[slot][11];
            return glyphTables[table][223 + c - '!'];
        }
        return -1;
    }

    private static final int getAdvance(byte[] bs, char c) {
        if (c >= '!' && c <= 255) {
            if (bs[10] != 0) {
                return bs[12 + c - '!'] - bs[1] + getFrameWidth(bs[7]);
            }
            return getFrameWidth(bs[7]);
        }
        return 0;
    }

    private static final int getKerning(byte[] bs, char c) {
        if (c >= '!' && c <= 255) {
            return bs[1] - getFrameWidth(bs[7]);
        }
        if (bs[2] < 0) {
            return getFrameWidth(bs[7]);
        }
        return bs[2];
    }

    private static final int measureTextPart(int slot, Object o, int start, int count) {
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
                    total += getCharAdvance(slot, ch);
                    // Kerning is added only between characters, not after the last.
                    if (k < count - 1) {
                        total += getCharKerning(slot, ch);
                    }
                }
            }
        }
        return total;
    }

    private static final int getFontAdvance(int slot) {
        byte[] bs;
        return getFrameHeight((bs = fontDescriptors[slot])[7]) + bs[3] + bs[4];
    }

    private static final int getFontBaseline(int slot) {
        byte[] bs;
        return getFrameHeight((bs = fontDescriptors[slot])[7]) + bs[3] + fontDescriptors[slot][5];
    }

    private static final int drawFontText(int slot, Graphics graphics, Object o, int start, int count, int x, int y, int flags) {
        int width = measureTextPart(slot, o, start, count);
        if ((flags & 8) > 0) {
            x -= width;
        } else if ((flags & 1) > 0) {
            x -= width >> 1;
        }
        if ((flags & 32) > 0) {
            y -= getTextHeight(slot);
        } else if ((flags & 2) > 0) {
            y -= getTextHeight(slot) >> 1;
        } else if ((flags & 64) > 0) {
            y -= getBaseline(slot);
        }
        graphics.setFont(fonts[slot]);
        // A system font has no glyph images of its own colour: it draws in black.
        graphics.setColor(0);
        if (o instanceof String) {
            graphics.drawSubstring((String) o, start, count, x, y, 20);
        } else {
            graphics.drawChars((char[]) o, start, count, x, y, 20);
        }
        return width;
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
            if ((heldKeys & 1L << key) > 0L) {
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
        if ((pressedActions & 1L << key) > 0L) {
            return true;
        }
        return false;
    }

    public static final void clearPressed() {
        pressedActions = 0L;
    }

    public static final void clearHeld() {
        heldKeys = 0L;
        heldKeysNeg = 0L;
    }

    public static final int getLastPressTime() {
        return lastPressTime;
    }

    public static final int getLastReleaseTime() {
        return lastReleaseTime;
    }

    public static final void resetTimes() {
        lastPressTime = 0;
        lastReleaseTime = 0;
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
        pressedActions &= ~pendingReleasedActions;
        pendingReleasedActions = 0L;
        heldKeys &= ~pendingReleasedKeys;
        pendingReleasedKeys = 0L;
        heldKeysNeg &= ~pendingReleasedKeysNeg;
        pendingReleasedKeysNeg = 0L;
    }

    public static final void onKeyPressed(int key) {
        synchronized (lock) {
            // Marks the frame of this press; a release in the same frame is deferred, not applied.
            lastPressFrame = frameNumber;
            if (key == 0) {
                return;
            }
            lastPressTime = getTimerTick();
            if (key >= 0 && key <= 63) {
                heldKeys |= 1L << key;
                // A fresh press cancels any release still waiting to be applied.
                pendingReleasedKeys &= ~(1L << key);
            } else if (key < 0 && key >= -63) {
                heldKeysNeg |= 1L << -key;
                pendingReleasedKeysNeg &= ~(1L << -key);
            }
            // Each handler that takes the key stops the chain; later handlers and processKey(38)
            // run only when no earlier one used it.
            if (handleKeyPress(key)) {
                return;
            }
            int action;
            if ((action = toGameAction(key)) != 0) {
                pressedActions |= 1L << action;
                pendingReleasedActions &= ~(1L << action);
            }
            handleCheatKey(key);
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
            lastReleaseTime = getTimerTick();
            // A release after a later frame is applied now; otherwise it is queued for
            // clearPendingKeys.
            if (frameNumber > lastPressFrame) {
                if (key >= 0 && key <= 63) {
                    heldKeys &= ~(1L << key);
                } else if (key < 0 && key >= -63) {
                    heldKeysNeg &= ~(1L << -key);
                }
            } else if (key >= 0 && key <= 63) {
                pendingReleasedKeys |= 1L << key;
            } else if (key < 0 && key >= -63) {
                pendingReleasedKeysNeg |= 1L << -key;
            }

            int action;
            if ((action = toGameAction(key)) != 0) {
                if (frameNumber > lastPressFrame) {
                    pressedActions &= ~(1L << action);
                } else {
                    pendingReleasedActions |= 1L << action;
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




    public static final int toGameAction(int key) {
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
        return screen.getGameAction(key);
    }

    private static final void handleCheatKey(int key) {
        int next;
        if (key == 42) {
            next = 0;
        } else if (key == 35) {
            handleCheat(cheatCode);
            if (cheatCode == 1927 && midlet.languageCode != null) {
                runChecks();
            }
            next = -1;
        } else {
            if (key < '0' || key > '9') {
                return;
            }
            // Digits are packed one per 4-bit nibble, so typing 1 9 2 7 then '#' gives 0x1927,
            // that is 6439, not 1927; '*' restarts the code and '#' sets it to -1 after use.
            cheatCode <<= 4;
            next = cheatCode | key - '0';
        }
        cheatCode = next;
    }



    public static final void loadRecord(String s) {
        RecordStore store = null;
        try {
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
            store.getRecord(1, sharedBuffer, 0);
            readByKey(s, sharedBuffer, 0);
            return;
        } catch (Exception ex) {
            dispatchLoad(s);
            return;
        } finally {
            closeRecord(store);
        }
    }

    private static void closeRecord(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public static final void saveRecord(String s) {
        RecordStore store = null;
        try {
            int size = loadByKey(s, sharedBuffer, 0);
            // The store is created on first save; later saves overwrite record 1. Errors are
            // ignored; the store is closed either way.
            if ((store = RecordStore.openRecordStore(s, true)).getNumRecords() == 0) {
                store.addRecord(sharedBuffer, 0, size);
            } else {
                store.setRecord(1, sharedBuffer, 0, size);
            }
            return;
        } catch (Exception ex) {
            return;
        } finally {
            closeRecord(store);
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


	/**
	 * Reads the tables from "/db": byte 3 holds the table count; each table then
	 * holds its column count, the byte width of each column, a 16-bit row count
	 * and the rows, each value big-endian with a signed first byte.
	 */
	public static final void loadDataTables() {
		readResource("/db");
		int pos = 3;
		// The table count is read as a signed byte, so it must stay below 128.
		int tableCount = (sharedBuffer[pos++]);
		dataTables = new int[tableCount][];
		rowStride = new int[tableCount];

		for (int tableIndex = 0; tableIndex < tableCount; tableIndex++) {
			final int columns = (sharedBuffer[pos++]);

			final byte[] columnBytes = new byte[columns];
			for (int c = 0; c < columns; c++) {
				columnBytes[c] = (sharedBuffer[pos++]);
			}
			int rows = 0;
			// The row count is unsigned big-endian, so bytes 0x01 0x2C give 300 rows.
			rows = ((sharedBuffer[pos++] & 0xff) << 8) | (sharedBuffer[pos++] & 0xff);

			int cell = 0;
			final int size = rows * columns;
			final int table[] = new int[size];
			for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
				for (int columnIndex = 0; columnIndex < columns; columnIndex++) {
					int value = 0;
					for (int b = 0; b < (columnBytes[columnIndex]); b++) {
						value <<= 8;
						// Only the first byte of each value keeps its sign; a two-byte column
						// holding 0xFF 0x38 yields -200.
						int part = (sharedBuffer[pos++]);
						if (b > 0) {
							part &= 0xff;
						}
						value |= part;
					}
					table[cell++] = value;
				}
			}
			dataTables[tableIndex] = table;
			// rowStride stores the column count, which is the stride between rows in the flat
			// table.
			rowStride[tableIndex] = columns;
		}
	}

	// division in 12-bit fixed point
	public static final int fixedDivide(int i, int j) {
		// Shifting in a long before dividing keeps the 20 integer bits of i from overflowing;
		// fixedDivide(3, 2) gives 6144, which is 1.5 in 12-bit fixed point. A zero j throws
		// ArithmeticException.
		long l = ((long) i) << 12;
		return (int) (l / j);
	}

	// binary search for the table entry closest to ratio << 4
	public static final int arcTanDegrees(int ratio) {
		// The table is built on the first call only and is ascending from 0 to 65536, so the
		// binary search below relies on that order.
		if (tanTable==null) tanTable = new int[] { 0, 1144, 2289, 3435, 4583, 5734, 6888, 8047, 9210, 10380, 11556, 12739, 13930, 15130, 16340, 17560, 18792, 20036, 21294, 22566, 23853, 25157, 26478, 27818, 29179, 30560, 31964, 33392, 34846, 36327, 37837, 39378, 40951, 42560, 44205, 45889, 47615, 49385, 51202, 53070, 54991, 56970, 59009, 61113, 63287, 65536 };
		// The input is scaled by 16 before it is compared with table entries.
		ratio <<= 4;
		int low = 0;
		int high = tanTable.length - 1;
		int mid = low + high >> 1;
		while (true) {
			int diff = tanTable[mid] - ratio;
			if (diff < 0) {
				diff = -diff;
			}
			// The search stops at the first midpoint within 572 of the target or when the range
			// closes, so the result is a nearby index, not always the closest one.
			if (diff < 572 || low >= high) {
				break;
			}
			if (tanTable[mid] > ratio) {
				high = mid - 1;
			} else {
				low = mid + 1;
			}
			mid = low + high >> 1;
		}
		return mid;
	}

	public static final boolean withinRadius(int x1, int y1, int x2, int y2, int radius) {
		// Differences are widened to long so that squaring them cannot overflow int.
		long deltaX = x1 - x2;
		long deltaY = y1 - y2;
		long r = radius;
		// The boundary counts as inside: a point exactly at distance radius returns true.
		return deltaX * deltaX + deltaY * deltaY <= r * r;
	}

	public static final Image loadImage(String s) {
		int size = readResource(s);
		return createImage(sharedBuffer, size);
	}

	public static final Image createImage(byte[] buffer, int size) {
		return DirectUtils.createImage(buffer, 0, size);
	}

	public static final void drawTransformedImage(Graphics g, Image image, int x, int y, int anchor, int manipulation) {
		DirectUtils.getDirectGraphics(g).drawImage(image, x, y, anchor, manipulation);
	}

	/**
	 * Draws one frame of a sprite sheet; the low two bits of flags rotate by
	 * 90 degree steps, bits 4 and 8 mirror.
	 */
	public static final void drawFrame(Graphics g, int px, int py, int w, int h, Image image, int frame, int flags) {
		final int x = g.getClipX(); 
		final int y = g.getClipY();
		final int originalWidth = g.getClipWidth();
		final int originalHeight = g.getClipHeight();

		final int width = image.getWidth(); 
		final int height = image.getHeight();
		// Frames are numbered row by row across the sheet; with a 64-pixel-wide sheet and w = 16,
		// frame 5 sits at column 1, row 1.
		final int framesPerRow = width / w;

		int srcX = frame % framesPerRow * w;
		int srcY = frame / framesPerRow * h;
		int clipLeft = x;
		if (px > clipLeft) {
			clipLeft = px;
		}
		int clipTop = y;
		if (py > clipTop) {
			clipTop = py;
		}
		int clipRight = px + w;
		if (clipRight > x + originalWidth) {
			clipRight = x + originalWidth;
		}
		int clipBottom = py + h;
		if (clipBottom > y + originalHeight) {
			clipBottom = y + originalHeight;
		}
		// The clip is narrowed to the intersection of the current clip and the frame rectangle so
		// neighbouring frames on the sheet stay hidden.
		setClipRect(g, clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
		boolean sideways = false;
		
		int swap;
		int swap2;
		// Rotation moves the frame within the transformed sheet, so the source offsets are
		// remapped before the draw position is computed.
		switch (flags & 3) {
		case 1: // 90 degrees
			swap = srcY;
			swap2 = width - srcX - w;
			srcX = swap;
			srcY = swap2;
			sideways = true;
			break;

		case 2: // 180 degrees
			srcX = width - srcX - w;
			srcY = height - srcY - h;
			break;

		case 3: // 270 degrees
			swap = height - srcY - h;
			swap2 = srcX;
			srcX = swap;
			srcY = swap2;
			sideways = true;
			break;

		}
		
		switch (flags & 12) {
		case 4:
			// When the image is rotated by 90 or 270 degrees its width and height swap, which the
			// sideways choices account for.
			px = px - ((sideways ? height : width) - (srcX + (sideways ? h : w)));
			py = py - srcY;
			break;

		case 8:
			px = px - srcX;
			py = py - ((sideways ? width : height) - (srcY + (sideways ? w : h)));
			break;

		case 12:
			px = px - ((sideways ? height : width) - (srcX + (sideways ? h : w)));
			py = py - ((sideways ? width : height) - (srcY + (sideways ? w : h)));
			break;

		default:
			px = px - srcX;
			py = py - srcY;
		}
		final int manipulation;
		// rotation in degrees combined with the DirectGraphics flip bits
		manipulation = (flags & 12) << 11 | (flags & 3) * 90;
		// The plain drawImage path is taken when there is no rotation or mirroring.
		if (manipulation == 0) {
			g.drawImage(image, px, py, 20 /*Graphics.TOP | Graphics.LEFT*/);
		} else {
			drawTransformedImage(g, image, px, py, 20 /*Graphics.TOP | Graphics.LEFT*/, manipulation);
		}
		// The caller's clip is restored afterwards, so the clip narrowed above does not leak out.
		setClipRect(g, x, y, originalWidth, originalHeight);
	}

	public final void createTimer() {
		timer = new Timer();
	}

	public final void startTicker() {
		frameTicker = new Ticker();
		timer.schedule(frameTicker, frameDelay, frameDelay);
	}

	public final void stopTicker() {
		if (frameTicker != null) {
			frameTicker.cancel();
			frameTicker = null;
		}
	}

	public final void cancelTicker() {
		if (frameTicker != null) {
			frameTicker.cancel();
			frameTicker = null;
		}
	}

	public static void drawScreen(Graphics g, int w, int h) {

		// While the game runs (not paused), each repaint is one frame: the state's tick, the frame
		// counter, then the key releases deferred within the frame.
		if (!isPaused()) {
			handleTick();
			incrementFrameNumber();
			clearPendingKeys();
		}
		setClipRect(g, 0, 0, w, h);
		paintScreen(g);
		// Pending keys are handled after painting, so their effect shows up on the next frame.
		consumePendingKey();
	}

	// -6 and -7 are the left and right soft keys
	public static boolean handleKeyPress(int keyCode) {
		if (isPaused()) {
			if (keyCode == -6) {
				startGame();
			}
			return true;
		}
		if (keyCode == -6) {
			// A soft key first tries its own slot and falls back to another slot only when that
			// fails.
			if (triggerSlotKey(0)) {
				return true;
			}
			triggerSlotKey(5);
		} else if (keyCode == -7) {
			if (triggerSlotKey(1)) {
				return true;
			}
			triggerSlotKey(3);
		} else {
			// Key codes other than the two soft keys and 0 are reported as unhandled.
			if (keyCode != 0)
				return false;
			triggerSlotKey(3);
		}
		return true;
	}

	public final void selectLanguage() {
		languageCode = splitAt("en,de,es,fr,it", languageIndex, ',');
	}

	private static String readLanguage() {
		return null;
	}

	private void countLanguages() {
		languageCount = 1;
		int start = 0;
		String languageCodes = "en,de,es,fr,it";
		// 44 is the comma; the count is one more than the number of commas, giving 5 for the five
		// codes.
		for (int commaAt = languageCodes.indexOf(44, start); commaAt != -1; commaAt = languageCodes
				.indexOf(44, start)) {
			languageCount++;
			start = commaAt + 1;
		}

	}

	public final void nextLanguage() {
		languageIndex++;
		if (languageIndex >= languageCount) {
			languageIndex = 0;
		}
		markRepaint(true);
	}

	public final void previousLanguage() {
		languageIndex--;
		if (languageIndex < 0) {
			languageIndex = languageCount - 1;
		}
		markRepaint(true);
	}

	public final void findLanguage() {
		languageCode = readLanguage();
		if (languageCode != null) {
			// This loop has no bound, so languageCode must be one of the listed codes.
			while ((!languageCode.equals(splitAt("en,de,es,fr,it", languageIndex, ','))))
				languageIndex++;
		}
	}

	public final void refreshLanguageCount() {
		countLanguages();
	}

	public final boolean isLanguageMissing() {
		findLanguage();
		if (languageCode == null)
			return true;
		return false;
	}

	public static final void saveClip(Graphics g) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}

	public static final void restoreClip(Graphics g) {
		setClipRect(g, clipX, clipY, clipWidth, clipHeight);
	}

	public static final void setClipRect(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	public static final void clipRect(Graphics g, int x, int y, int w, int h) {
		g.clipRect(x, y, w, h);
	}

	public static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	public static final void drawHLine(Graphics g, int x1, int y1, int x2) {
		g.drawLine(x1, y1, x2, y1);
	}

	public static final void drawVLine(Graphics g, int x1, int y1, int y2) {
		g.drawLine(x1, y1, x1, y2);
	}

	public static final int blendColor(int fromColor, int fromWeight, int toColor, int toWeight) {
		// The weight is toWeight/(fromWeight+toWeight) scaled to 0..256; 1 and 3 give 192, three
		// quarters of the way toward toColor. The two weights must not add up to zero.
		return mixColor(fromColor, toColor, (toWeight << 8) / (fromWeight + toWeight));
	}

	// blends red/blue and green separately; alpha is 0..256
	public static final int mixColor(int from, int to, int alpha) {
		// Red and blue share one multiply because the 8-bit gap between them absorbs carries;
		// masking afterwards removes any spill into the gaps.
		return (from & 0xff00ff) + (((to & 0xff00ff) - (from & 0xff00ff)) * alpha >> 8) & 0xff00ff
				| (from & 0xff00) + (((to & 0xff00) - (from & 0xff00)) * alpha >> 8) & 0xff00;
	}

	public static final TextPaginator getSlotPaginator() {
		// Column 2 of the current row in table 0 packs a type in bits 0-7, an action index in bits
		// 8-15 and a label number in bits 16-23.
		int entry = (dataTables[0][rowStride[0] * getCurrentSlot() + 2]);

		if ((entry & 0xff) != 1) {
			return null;
		}
		return paginators[( entry >> 8) & 0xff];
	}

	public static final TextPaginator prepareSlotPaginator() {
		TextPaginator paginator = getSlotPaginator();
		int entry = (dataTables[0][rowStride[0] * getCurrentSlot() + 2]);
		int textId = (entry >> 16) & 0xff;
		// prepareSlotPaginator assumes getSlotPaginator returned a paginator; a slot whose type
		// is not 1 makes paginator null here.
		paginator.setText(textId == 0 ? midlet.getLabelForState() : getName(58 + textId));
		return paginator;
	}

	public static final void storePaginator(TextPaginator paginator, int index, long area, int textFont, int headerFont, int pageKey) {
		paginator.configure(area, textFont, headerFont, pageKey);
		paginators[index] = paginator;
	}

	public static final void drawText(Graphics g, int x, int y, int w, int h, String s, int headerFont, int textFont, int flags) {
		final int totalHeight = measureText(w, h, s, headerFont, textFont);
		int stringCursor = 0;
		int font = -1;
		// The loop is capped at 20 lines because measureText fills at most 20 entries and ends the
		// list with -1.
		for (int line = 0; line < 20; line++) {
			final int len = lineLengths[line];
			
			if (len < 0) {
				break;
			}
			font = getLineFont(font, s, stringCursor, headerFont, textFont);
			int lineHeight = getTextHeight(font) + 0;
			if (line == 0) {
				if ((flags & 2) != 0) {
					// Flag 2 centres the block vertically, and flag 0x20 aligns it to the bottom.
					y = y + (h >> 1) - (totalHeight >> 1) + (lineHeight >> 1);
				} else if ((flags & 0x20) != 0) {
					y = y + (h - totalHeight) + lineHeight;
				}
			}
			drawWrapped(g, font, s, stringCursor, len, x, y, flags, hasSoftHyphenIn(s, stringCursor, len), w);
			stringCursor += len;
			y += lineHeight;
		}
	}

	/**
	 * Returns how many characters from cursor fit on one line of width w,
	 * breaking after spaces, hyphens and '_' marks or at '|'.
	 */
	public static final int findLineBreak(int font, int w, String s, int cursor) {
		final int textLength; 
		// Empty text, or a cursor at or past the end, yields a zero-length line.
		if ((textLength = s.length()) < 1 || cursor >= textLength) {
			return 0;
		}
		int position = cursor;
		int lastBreak = -1;
		boolean isLineBreak = false;
		int dx = 0;
		int kern = 0;
		char ch = 0;
		// The scan starts at the end of a marker that opens this line (cursor + 2) and goes back to
		// the line's paragraph start, as drawTextRuns finds the alignment it draws the line with;
		// an indented line begins with INDENT_WIDTH already used.
		scanAlignFlag(s, Math.min(cursor + 2, textLength - 1));
		if (alignMarker == 'i') {
			dx = INDENT_WIDTH;
		}
		while (!isLineBreak && dx < w && position < textLength) {
			dx += kern;
			ch = s.charAt(position);
			kern = getCharKerning(font, ch);

			// A "{...}" sequence takes up no width itself; a 't' inside it moves dx to the next
			// multiple of TAB_WIDTH, for example from 15 to 24.
			if (ch == '{') {
				position++;
				while (!(ch == EOT) && position < textLength ) {
					ch = s.charAt(position);
					if (ch == 't') {
						dx = TAB_WIDTH * (1 + dx / TAB_WIDTH);
					}
					position++;
				}
				if (position < textLength) {
					dx += kern;
					ch = s.charAt(position);
					kern = getCharKerning(font, ch);
					dx += getCharAdvance(font, ch);
				}
			} else {
				dx += getCharAdvance(font, ch);
			}

			if (ch == ' ' || ch == '\t') {
				if ( position < textLength - 1) {
					char nextChar = s.charAt(position + 1);
					// A space is not used as a break point when a digit follows a digit, or before
					// ':', '?' or '!', so those stay on the same line as the word before them.
					if (nextChar >= '0' && nextChar <= '9') {
						char previous;
						if (position > 0 && ((previous = s.charAt(position - 1)) < '0' || previous > '9')) {
							lastBreak = position;
						}
					} else if (nextChar != ':' && nextChar != '?'  && nextChar != '!') {
						lastBreak = position;
					}
				} else {
					lastBreak = position;
				}
				position++;
			} else {
			if (ch == '-' && dx < w) {
				lastBreak = position;
				position++;
				} else {
					if (ch=='_' && dx < w) {
						lastBreak = position;
						// A '_' marks a soft hyphen; the text is recorded so drawing can drop the
						// marks, and their width is taken back.
						addHyphenatedText(s);
							dx -= kern + getCharAdvance(font, ch);
							position++;
					} else {
						if (ch == EOL) {
							isLineBreak = true;
							position++;
						} else {
							if (0 < dx && dx < w) {
								position++;
							}
						}
					}
				}
			}
		}

		if (!isLineBreak && position < textLength) {
			// When the line ends on whitespace, that whitespace is consumed so the next line does
			// not start with it.
			if ((ch = s.charAt(position)) == ' ' || ch == '\t') {
				while (position < textLength && ((ch = s.charAt(position)) == ' ' || ch == '\t')) {
					position++;
				}
				return position - cursor;
			}
			if (lastBreak > -1) {
				// Otherwise the line falls back to the last break point found.
				position = lastBreak + 1;
			}
		}

		return position - cursor;
	}

	public static final void drawTextRuns(Graphics g, int x, int y, String s, int offset,
			short[] runLengths, int first, int runCount, int headerFont,
			int textFont, int flags) {
		int stringCursor = offset;
		int font = -1;

		for (int run = 0; run < runCount; run++) {
			final short len = runLengths[first + run];
			scanAlignFlag(s, stringCursor + len - 2);
			font = getLineFont(font, s, stringCursor, headerFont, textFont);
			int maxWidth = unpackWidth(getScreenBounds());
			drawWrapped(g, font, s, stringCursor, len, x, y, flags, hasSoftHyphenIn(s, stringCursor, len), maxWidth);
			y = y + getTextHeight(font) + 0;
			stringCursor += len;
		}
	}

	// picks the header font for lines that start with "{h}", else the text font
	public static final int getLineFont(int font, String s, int cursor, int headerFont, int textFont) {
		// With no font yet, the scan goes back to the start of the current line to find a "{h}"
		// marker.
		if (font < 0) {
			if (s.length() - cursor > 2) {
				char a2 = s.charAt(cursor + 1);
				char a3 = s.charAt(cursor + 2);
				char a1;
				for (int i = cursor; i >= 0; i--) {
					if ((a1=s.charAt(i)) == '{' && a2 == 'h' && a3 == '}') {
						return headerFont;
					}
					if (a1 == EOL) {
						return textFont;
					}
					a3 = a2;
					a2 = a1;
				}
			}
			return textFont;
		}
		if (cursor <= 0 || s.charAt(cursor - 1) == EOL) {
			if (s.length() - cursor > 2 && s.charAt(cursor) == '{' && s.charAt(cursor + 1) == 'h'
					&& s.charAt(cursor + 2) == '}') {
				return headerFont;
			}
			return textFont;
		}
		return font;
	}

	public static final int indexOfMarker(String s, char c, int start, int end) {
		for (int position = start; (position = s.indexOf('{',position)) >= start
				&& position < end - 2; position += 3) {
			if (s.charAt(position + 1) == c && s.charAt(position + 2) == '}') {
				return position;
			}
		}
		return -1;
	}

	public static final int measureText(int width, int height, String text, int headerFont, int textFont) {
		int y = 0;
		int cursor = 0;
		int lineIndex = 0;
		int lineFont = -1;
		for (; lineIndex < 20 && cursor < text.length() && y < height; lineIndex++) {
			lineFont = getLineFont(lineFont, text, cursor, headerFont, textFont);
			int lineHeight = getTextHeight(lineFont) + 0;
			// The results are stored in the shared lineLengths array, which drawText then reads
			// back.
			lineLengths[lineIndex] = (short) findLineBreak(lineFont, width, text, cursor);
			y += lineHeight;
			cursor += lineLengths[lineIndex];
		}

		for (; lineIndex < 20; lineIndex++) {
			lineLengths[lineIndex] = -1;
		}
		return y;
	}

	private static final void addHyphenatedText(String text) {
		if (hyphenatedTexts == null) {
			// At most 20 distinct strings are kept; once full, further ones are dropped.
			hyphenatedTexts = new String[20];
		}
		for (int j = 0; j < 20; j++) {
			if (hyphenatedTexts[j] == null) {
				hyphenatedTexts[j] = text;
				break;
			}
			if (hyphenatedTexts[j].equals(text)) {
				break;
			}
		}
	}

	private static final boolean hasSoftHyphenIn(String text, int start, int length) {
		if (hyphenatedTexts == null) {
			return false;
		}
		for (int j = 0; j < 20; j++) {
			if (hyphenatedTexts[j] == null) {
				break;
			}
			if (hyphenatedTexts[j].equals(text)) {
				int hyphenAt = (text.indexOf('_', start));
				if (hyphenAt>=0 && hyphenAt<start+length) { 
					return true;
				} 
				return false;
			}
		}
			
		return false;
	}
	
private static final void drawWrapped(Graphics g, int font, String input, int stringCursor, int wordLength, int x, int y, int flags, boolean removeUnderscore, int maxWidth) {

	// Trailing spaces, tabs and the '|' line-end character are not drawn.
	while (wordLength > 0 && ((input.charAt(stringCursor + wordLength - 1)) == ' '|| input.charAt(stringCursor + wordLength - 1) == '\t'
			|| input.charAt(stringCursor + wordLength - 1) == '|')) {
		wordLength--;
	}

	if (removeUnderscore) {

		StringBuffer sb = new StringBuffer();

		for (int i1 = 0; i1 < wordLength; i1++) {
			char ch=input.charAt(stringCursor + i1) ;
				if ( ch== '_') {
					// A '_' is dropped, except at the end of a line, where it becomes a visible
					// hyphen.
					if (i1 == wordLength - 1) {
						sb.append('-');
					}
			} else {
					sb.append(ch);
			}
		}

		input = sb.toString();
		stringCursor = 0;
		wordLength = input.length();
	}

	int end = stringCursor + wordLength;
	int rightMarker = indexOfMarker(input, 'r', stringCursor, end);
	if (rightMarker >= stringCursor) {
		end = rightMarker + 3;
	}

	if (alignMarker != 0) {
		if (alignMarker == 'c') {
			// Centre alignment sets bit 1 and clears bits 4 and 8; any other marker forces left
			// alignment, and "{i}" also indents.
			flags = 1 | flags;
			flags &= 0xfffffff3;
		} else {
			flags = 4 | flags;
			flags &= 0xfffffff6;

			if (alignMarker == 'i') {
				x += INDENT_WIDTH;
			}
		}
	}
	if ((flags & 1) != 0) {
		x = x + (maxWidth >> 1);
	} else if ((flags & 8) != 0) {
		x = x + maxWidth;
		}


	int segment;
	int markerStart;
	for (segment = stringCursor; (markerStart = input.indexOf('{', segment)) >= 0 && markerStart < end; segment++) {
		x += drawTextObject(font, g, input, segment, markerStart - segment, x, y,
				flags);
		if ((segment = input.indexOf('}', segment)) < 0 || segment >= end) {
			segment = end;
			break;
		}
		// A marker whose last letter is 't' moves x to the next multiple of TAB_WIDTH pixels.
		if (input.charAt(segment - 1) == 't') {
			x = (1 + x / TAB_WIDTH) * TAB_WIDTH;
		}
	}
	drawTextObject(font, g, input, segment, end - segment, x, y, flags);
	// the text after a "{r}" marker is drawn right-aligned
	if (end < stringCursor + wordLength) {
		drawWrapped(g, font, input, end, stringCursor + wordLength - end, 0,
				y, 0x18, removeUnderscore, maxWidth);
	}

}

// finds the alignment marker ({l}, {c} or {i}) of the current line
private static final void scanAlignFlag(String input, int stringCursor) {
	for (int k = stringCursor; k >= 0; k--) {
		char ch2 = input.charAt(k);
		if (ch2 == EOL) {
			alignMarker = 0;
			return;
		}
		char marker;
		if (ch2 == '}' && k > 1 && input.charAt(k - 2) == '{'
				&& ((marker = input.charAt(k - 1)) == 'l' || marker == 'c' || marker == 'i')) {
			alignMarker = marker;
			return;
		}
	}
	alignMarker = 0;
}

public static TextPaginator newPaginator() {
	return new TextPaginator(0);
}


  public static TextPaginator newPaginatorWithPageBreaks() {
    TextPaginator cell = new TextPaginator(0);
    cell.pageBreaks = true;
    return cell;
  }

  // Builds an 8-bit palette PNG with stored (uncompressed) deflate data; returns its length.
  public static final int writePng(byte[] buf, byte[] pixels, int w, int h, byte[] paletteData, int flip, boolean transparent) {
    int p = 0;
    p = writeIntBigEndian(buf, p, -1991225785);  // PNG signature
    p = writeIntBigEndian(buf, p, 218765834);
    int ihdrLength = 13;
    p = writeIntBigEndian(buf, p, ihdrLength);
    int ihdrStart = p;
    p = writeIntBigEndian(buf, p, 1229472850);   // "IHDR"
    p = writeIntBigEndian(buf, p, w);
    p = writeIntBigEndian(buf, p, h);
    p = writeIntBigEndian(buf, p, 134414336);    // bit depth 8, palette colour, default compression and filter
    buf[p++] = 0;                                // no interlace
    // Each chunk CRC covers the type and data but not the length field, which is why the start
    // offset is taken after writing the length.
    int ihdrCRC = (int) crc32(buf, ihdrStart, p - ihdrStart);
    p = writeIntBigEndian(buf, p, ihdrCRC);
    // The palette length is written as given, so paletteData must hold whole RGB triples.
    p = writeIntBigEndian(buf, p, paletteData.length);
    int plteStart = p;
    p = writeIntBigEndian(buf, p, 1347179589);   // "PLTE"
    for (int i = 0; i < paletteData.length; i++)
      buf[p++] = paletteData[i]; 
    int plteCRC = (int) crc32(buf, plteStart, p - plteStart);
    p = writeIntBigEndian(buf, p, plteCRC);
    if (transparent) {
      p = writeIntBigEndian(buf, p, 1);
      int trnsStart = p;
      p = writeIntBigEndian(buf, p, 1951551059); // "tRNS": palette entry 0 fully transparent
      buf[p++] = 0;
      int trnsCRC = (int) crc32(buf, trnsStart, p - trnsStart);
      p = writeIntBigEndian(buf, p, trnsCRC);
    } 
    byte[] flippedData = transformImage(pixels, w, h, flip);
    // Each scanline gains one filter byte, so a 16x16 image gives 256 + 16 = 272 bytes of raw
    // data.
    int uncompressedLen = flippedData.length + h;
    // Eleven bytes frame the raw data: two zlib header bytes, one block header byte, four LEN/NLEN
    // bytes and four Adler-32 bytes.
    int idatLen = 11 + uncompressedLen;
    p = writeIntBigEndian(buf, p, idatLen);
    int idatStart = p;
    p = writeIntBigEndian(buf, p, 1229209940);   // "IDAT"
    buf[p++] = 120;                        // zlib header CMF
    buf[p++] = -38;                        // zlib header FLG
    // A single stored block holds at most 65535 bytes, so uncompressedLen must stay below that for
    // this image to decode.
    buf[p++] = 1;                          // deflate stored block header
    buf[p++] = (byte) uncompressedLen;     // LEN  (low byte)
    buf[p++] = (byte) (uncompressedLen >>> 8); // LEN  (high byte)
    // NLEN is the ones' complement of LEN; a reader rejects the block if they disagree.
    buf[p++] = (byte) (uncompressedLen ^ 255); // NLEN (low byte)
    buf[p++] = (byte) (uncompressedLen >>> 8 ^ 255); // NLEN (high byte)
    int zlibStart = p;
    for (int y = 0; y < h; y++) {
      buf[p++] = 0; // filter type: none
      System.arraycopy(flippedData, y * w, buf, p, w);
      p += w;
    } 
    // Adler-32 covers only the filter bytes and pixel data, not the zlib or stored-block headers.
    int adlerValue = (int) adler32(buf, zlibStart, p - zlibStart);
    p = writeIntBigEndian(buf, p, adlerValue);
    int idatCRC = (int) crc32(buf, idatStart, p - idatStart);
    p = writeIntBigEndian(buf, p, idatCRC);
    int iendLength = 0;
    p = writeIntBigEndian(buf, p, iendLength);
    int iendType = 1229278788;                   // "IEND"
    p = writeIntBigEndian(buf, p, iendType);
    // IEND has no data, so its CRC covers only the four type bytes just written.
    int iendCRC = (int) crc32(buf, p - 4, 4);
    p = writeIntBigEndian(buf, p, iendCRC);
    return p;
  }

  private static int writeIntBigEndian(byte[] buf, int p, int n) {
    buf[p++] = (byte) (n >>> 24);
    buf[p++] = (byte) (n >>> 16);
    buf[p++] = (byte) (n >>> 8);
    buf[p++] = (byte) n;
    return p;
  }

  // Low two bits select a rotation, bit 8 flips vertically, bit 4 flips horizontally.
  private static byte[] transformImage(byte[] data, int w, int h, int flip) {
    // A zero flip returns the caller's array itself rather than a copy.
    if (flip == 0)
      return data; 
    // Only the low two bits select a rotation; bits 4 and 8 apply mirrors after it, so the rotated
    // buffer is always w*h bytes.
    byte[] result = new byte[w * h];
    switch (flip & 0x3) {
      case 0:
        System.arraycopy(data, 0, result, 0, w * h);
        break;
      case 1:
        for (int y = 0; y < h; y++) {
          for (int x = 0; x < w; x++)
            result[(h - x - 1) * w + y] = data[y * w + x]; 
        } 
        break;
      case 2:
        for (int y = 0; y < h; y++) {
          for (int x = 0; x < w; x++)
            result[(h - y - 1) * w + w - x - 1] = data[y * w + x]; 
        } 
        break;
      case 3:
        for (int y = 0; y < h; y++) {
          for (int x = 0; x < w; x++)
            result[x * w + w - y - 1] = data[y * w + x]; 
        } 
        break;
    } 
    // The vertical mirror runs before the horizontal one; with both bits set the result is a half
    // turn applied on top of the rotation.
    if ((flip & 0x8) != 0)
      for (int x = 0; x < w; x++) {
        // With an odd height the middle row stays in place.
        for (int y = 0; y < h >> 1; y++) {
          int top = y * w + x;
          int bottom = (h - y - 1) * w + x;
          byte swap = result[top];
          result[top] = result[bottom];
          result[bottom] = swap;
        } 
      }  
    if ((flip & 0x4) != 0)
      for (int y = 0; y < h; y++) {
        // With an odd width the middle column stays in place.
        for (int x = 0; x < w >> 1; x++) {
          int left = y * w + x;
          int right = y * w + w - x - 1;
          byte swap = result[left];
          result[left] = result[right];
          result[right] = swap;
        } 
      }  
    return result;
  }

  public static long crc32(byte[] data, int off, int len) {
    int crc = -1;
    // The table is built lazily on first use and then shared; two threads racing here only fill it
    // with identical values.
    if (crcTable == null) {
      crcTable = new int[256];
      for (int n = 0; n < 256; n++) {
        int c = n;
        for (int k = 7; k >= 0; k--)
          c = ((c & 0x1) != 0) ? (-306674912 ^ c >>> 1) : (c >>> 1); 
        crcTable[n] = c;
      } 
    } 
    while (--len >= 0)
      crc = crcTable[(crc ^ data[off++]) & 0xFF] ^ crc >>> 8; 
    // The final inversion and mask yield an unsigned 32-bit value in a long.
    return (crc ^ 0xFFFFFFFF) & 0xFFFFFFFFL;
  }

  public static long adler32(byte[] data, int off, int len) {
    int a = 1;
    int b = 0;
    while (len > 0) {
      // 5552 is the longest run for which b cannot overflow a 32-bit int before the modulo.
      int chunk = (len < 5552) ? len : 5552;
      len -= chunk;
      while (--chunk >= 0) {
        a += data[off++] & 0xFF;
        b += a;
      } 
      a %= 65521;
      b %= 65521;
    } 
    // b is below 65521, so b << 16 fits in 32 bits; the result may come back negative when widened
    // to long.
    return b << 16 | a;
  }

  public static void initSlots() {
    TextPaginator cell0 = newPaginator();
    long area0 = 1126149022810157L;
    storePaginator(cell0, 0, area0, 1, 0, 11);

    TextPaginator cell1 = newPaginatorWithPageBreaks();
    long area1 = 7881694491377684L;
    storePaginator(cell1, 1, area1, 1, 1, -128);

    TextPaginator cell2 = newPaginator();
    storePaginator(cell2, 2, area1, 1, 1, 11);

    TextPaginator cell3 = newPaginatorWithPageBreaks();
    long area3 = 9570544350855188L;
    storePaginator(cell3, 3, area3, 1, 1, -128);
  }

  public final String getLabelForState() {
    switch (getCurrentSlot()) {
      case 9:
        return getTitle();
      case 10:
        return getAltTitle();
      case 12:
        return getAltSubtitle();
      case 15:
        return buildStatsText();
      case 42:
        return getCountLabel();
      case 43:
        return getLevelLabel();
      case 44:
        return getDistanceLabel();
      case 47:
        return getDifficultyText();
      case 55:
        return getLevelTitle();
      case 56:
        return getLevelSubtitle();
      case 20:
        return formatStatus();
      case 63:
        return getTitleText();
      case 8:
        return getStageText();
      case 61:
        return buildVersionString();
      case 14:
        return getScoreText();
      case 45:
        return getAltCaption();
      case 74:
        return buildInfoText();
      case 59:
        return getLabelForLevel();
    }
    return null;
  }

  public static final int getCurrentSlotValue() {
    switch (getCurrentSlot()) {
      case 40:
        return inGameHelpTopic;
      case 57:
        return helpTopic;
      case 72:
        return freePlayChoice;
    }
    return getSlotValueForCurrent();
  }

  public static final void setCurrentSlotValue(int value) {
    int current = getCurrentSlotValue();
    switch (getCurrentSlot()) {
      case 40:
        inGameHelpTopic = value;
        break;
      case 57:
        helpTopic = value;
        break;
      case 72:
        freePlayChoice = value;
        break;
      default:
        setSlotValueForCurrent(value);
        break;
    } 
    // The view is refreshed only when the value really changed.
    if (value != current)
      applyPendingChanges(); 
  }

  public static final int getMaxValue() {
    switch (getCurrentSlot()) {
      case 40:
        return getPlayerCount();
      case 57:
        return getSlotCount();
      case 72:
        return 6;
    } 
    return getSlotTotal();
  }

  public static final int getSlotLimit(int idx) {
    switch (getCurrentSlot()) {
      case 40:
        return 0;
      case 57:
        return 0;
      case 72:
        // Completed levels return a value one above Integer.MIN_VALUE so they can be told apart
        // from open ones.
        return gameCompleted[idx] ? Integer.MIN_VALUE + 1 : Integer.MIN_VALUE;
    } 
    return getSettingIndicator(idx);
  }

  public static final String getSlotName(int idx) {
    switch (getCurrentSlot()) {
      case 40:
        return getModeLabel(idx);
      case 57:
        return getHelpTopicLabel(idx);
      case 72:
        return getLabelText(idx);
    } 
    return getSlotLabel(idx);
  }

  public final void runStep(int idx) {
    switch (idx) {
      case 1:
        runLoadingSequence();
        break;
    } 
  }

  public final void run() {
    int idx;
    // Only threads registered in the table do any work; any other thread that runs this object
    // returns at once.
    synchronized (threads) {
      idx = findCurrentThreadIndex();
      if (idx == -1)
        return; 
    } 
    try {
      runStep(idx);
    } catch (Exception exception) {}
    // A slot reused by startThreadWithPriority while this thread ran belongs to the newer thread
    // and is left in place.
    synchronized (threads) {
      if (!isThreadStale(idx))
        clearThread(idx); 
    } 
  }

  public static final boolean isThreadStale(int idx) {
    synchronized (threads) {
      return (threads[idx] != Thread.currentThread());
    } 
  }

  public static final void clearThread(int idx) {
    synchronized (threads) {
      threads[idx] = null;
    } 
  }

  public static final void startThread(int idx) {
    startThreadWithPriority(idx, 1);
  }

  public static final void startThreadWithPriority(int idx, int priority) {
    // Every worker runs the same midlet instance; its slot index picks the work in runStep.
    Thread t = new Thread(midlet);
    t.setPriority(priority);
    synchronized (threads) {
      // The slot is set before start so the new thread finds itself in the table in run.
      threads[idx] = t;
    } 
    t.start();
  }

  private static final int findCurrentThreadIndex() {
    Thread t = Thread.currentThread();
    // Only the first three slots are searched, so indices above 2 never run.
    for (int i = 0; i < 3; i++) {
      if (threads[i] == t)
        return i; 
    } 
    return -1;
  }

  public void destroyApp(boolean unconditional) {
    synchronized (lock) {
      stopClock();
      cancelTicker();
      if (getCurrentSlot() != 24)
        stopSound(); 
    } 
  }

  public void startApp() {
    synchronized (lock) {
      // Initialisation runs only on the first start; later calls after a pause do nothing here.
      if (gameStatus == 0) {
        gameStatus = 2;
        initMidlet(this);
        createTimer();
        loadDataTables();
        activateGame();
        display.setCurrent(screen);
        loadTitleImages();
      } 
    } 
  }

  public final void runLoadingSequence() {
    try {
      Thread.sleep(500L);
    } catch (Exception exception) {}
    loadFonts();
    loadOutfits();
    initSlots();
    initSounds();
    loadNameOffsets();
    // The loading screen lasts at least six seconds counted from the timer base; a wait shorter
    // than 100 ms is skipped.
    int waitMs = 6000 - getElapsedTicks();
    if (waitMs >= 100)
      try {
        Thread.sleep(waitMs);
      } catch (Exception exception) {} 
    // The key that leaves loading goes through the same lock as rendering and lifecycle calls.
    synchronized (lock) {
      processKey(44);
    } 
  }

  public static final void loadTitleImages() {
    titleImages = new Image[2];
    titleImages[0] = loadImage("/title.png");
    for (int i = 1; i < 2; i++)
      titleImages[i] = loadImage(new StringBuffer().append("/title.png").append(i + 1).toString()); 
    initCommandMasks();
  }

  public static final void drawTitleSplash() {
    // Past the last image the screen is only cleared.
    if (splashIndex >= 2) {
      clearScreen();
      return;
    } 
    int currentTicks = getElapsedTicks();
    // Each splash image is drawn once and then dropped; the next one shows after 3000 ticks have
    // passed.
    if (titleImages[splashIndex] != null) {
      clearScreen();
      graphics.drawImage(titleImages[splashIndex], 64, 64, 3);
      titleImages[splashIndex] = null;
      splashShownAt = currentTicks;
    } else {
      if (isFullRepaint())
        clearScreen(); 
      if (currentTicks - splashShownAt > 3000)
        splashIndex++; 
    } 
  }

  private static final void clearScreen() {
    setClipRect(graphics, 0, 0, 128, 128);
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, 128, 128);
  }

  public void pauseApp() {
    synchronized (lock) {
      pauseGame();
    } 
  }

  public static final void incrementFrameNumber() {
    frameNumber++;
  }

  public static final void enterLock() {
    synchronized (lock) {}
  }

  public static final void pauseGameLocked() {
    synchronized (lock) {
      pauseGame();
    } 
  }

  public static final void startGame() {
    activateGame();
  }
  
  public static final void renderFrame(Graphics g, int w, int h) {
    synchronized (lock) {
      drawScreen(g, w, h);
      if (isPaused())
        drawPauseOverlay(g);
      drawStatus(g, w, h);
    } 
  }
  
  private static final void drawPauseOverlay(Graphics g) {
    int barHeight = 42;
    // The bar is at least 44 pixels tall, matching the text laid out inside it.
    if (44 > barHeight)
      barHeight = 44; 
    g.setColor(0);
    g.fillRect(0, 128 - barHeight, 128, barHeight);
    g.setColor(13421772);
    drawLine(g, 1, 128 - barHeight + 2, 126, 128 - barHeight + 2);
    g.setFont(getDefaultFont());
    // Labels are comma-separated per language and picked by languageIndex.
    g.drawString(splitAt("Paused,Pausiert,En pausa,Pause,In pausa", midlet.languageIndex, ','), 64, 128 - barHeight + 6, 17);
    g.drawString(splitAt("Resume,Weiter,Seguir,Retour,Riprendi", midlet.languageIndex, ','), 2, 126, 36);
  }
  
  public static final boolean isPaused() {
    if (gameStatus == 2)
      return true; 
    return false;
  }
  
  public static final void activateGame() {
    clearPressed();
    clearHeld();
    // Status 2 means paused or not yet started, status 1 running; activation from any other state
    // only clears input.
    if (gameStatus == 2) {
      gameStatus = 1;
      startClock();
      midlet.startTicker();
      resumeSound();
      markRepaint(true);
      screen.requestRepaint();
    } 
  }
  
  public static final void pauseGame() {
    // While pauseBlocked is set, lifecycle pauses are ignored.
    if (pauseBlocked)
      return; 
    if (gameStatus == 1) {
      gameStatus = 2;
      clearPressed();
      clearHeld();
      pauseSound();
      markRepaint(true);
      pauseClock();
      midlet.stopTicker();
      screen.requestRepaint();
    } 
  }

  public static final int getTimerTick() {
    return rootClock.time;
  }

  public static final int getElapsedTicks() {
    int ticks = getTimerTick() - baseTick;
    int limit = deadlineTick - baseTick;
    // Elapsed time is capped at deadlineTick - baseTick.
    return (ticks < limit) ? ticks : limit;
  }

  public static final int getCurrentSlot() {
    return currentSlot;
  }

  public static final RandomSource getRootClock() {
    return rootClock;
  }

  public static final String getLeftSoftKeyLabel() {
    int v = placedCommands[0];
    // A value of -128 marks an empty key slot, and slot 5 is the fallback for slot 0.
    if (v == -128)
      v = placedCommands[5]; 
    if (v == -128)
      return null; 
    return getLabel(v);
  }

  public static final String getRightSoftKeyLabel() {
    int v = placedCommands[1];
    // Slot 3 is the fallback for slot 1.
    if (v == -128)
      v = placedCommands[3]; 
    if (v == -128)
      return null; 
    return getLabel(v);
  }

  public static final boolean triggerSlotKey(int idx) {
    int key = placedCommands[idx];
    if (key == -128)
      return false; 
    processKey(key);
    return true;
  }

  public static final int getSlotTotal() {
    return listCommandCount;
  }

  public static final int getSlotValueForCurrent() {
    return selectedEntries[currentSlot];
  }

  public static final void setSlotValueForCurrent(int value) {
    selectedEntries[currentSlot] = value;
    markRepaint(false);
  }

  public static final String getSlotLabel(int entry) {
    return getLabel(listCommands[entry]);
  }

  public static final int getSlotKey(int entry) {
    // Indices equal to listCommandCount still pass this check and read listCommands.
    if (listCommandCount < entry)
      return -128; 
    return listCommands[entry];
  }

  public static final void markRepaint(boolean fullRepaint) {
    dirty = true;
    // A full-repaint request sticks until cleared elsewhere; a later partial request does not
    // lower it.
    fullRepaintRequested = fullRepaintRequested || fullRepaint;
  }

  private static final boolean shouldRedraw() {
    int redrawFlag = ((dataTables[0][rowStride[0] * currentSlot + 1] & 0xFF) != 0) ? 1 : 0;
    return !(!dirty && redrawFlag == 0 && !isPaused());
  }

  public static final boolean isFullRepaint() {
    return !(!fullRepaintNow && !isPaused());
  }
  
  public static final void startClock() {
    rootClock.start();
  }

  public static final void pauseClock() {
    rootClock.pause();
  }

  public static final void stopClock() {
    rootClock.stop();
  }

  private static final void setCurrentSlot(int idx, boolean goingBack) {
    int previousSlot = currentSlot;
    // The previous slot is remembered unless going back.
    if (!goingBack)
      returnSlots[idx] = previousSlot; 
    // slotChanging is set while exit and enter handlers run so they can tell a switch is in
    // progress.
    slotChanging = true;
    exitStage();
    currentSlot = idx;
    enterStage();
    slotChanging = false;
    // A full repaint is requested only when the slot actually changes.
    markRepaint((previousSlot != idx));
  }

  private static final boolean tryPressKey(int idx) {
    if (placedCommands[idx] != -128) {
      triggerSlotKey(idx);
      clearHeld();
      return true;
    } 
    return false;
  }

  public static final boolean handleKeyCode(int code) {
    // Code 8 maps to key slot 5 and -8 to slot 4 before falling back to the negated code.
    if (code == 8 && tryPressKey(5))
      return true;
    if (code == -8 && tryPressKey(4))
      return true;
    if (processKey(-code))
      return true; 
    return false;
  }

  public static final void setPendingKey(int key) {
    pendingKey = key;
  }

  public static final boolean consumePendingKey() {
    if (pendingKey != -1)
      return processKey(pendingKey); 
    return false;
  }

  public static final boolean processKey(int code) {
    // Any pending key is consumed before handling, so consumePendingKey cannot fire twice for one
    // key.
    pendingKey = -1;
    if (valueListSize > 0) {
      int oldValue = valueListIndex;
      valueListIndex = navigate(valueListIndex, valueListSize, true);
      if (valueListIndex != oldValue) {
        markRepaint(false);
        setCurrentSlotValue(valueListIndex);
      } 
    } 
    // A key matching the active menu's page key turns the page and stops further handling.
    if (activePaginator != null && activePaginator.getPageKey() == code) {
      activePaginator.nextPage();
      resetActiveCell();
      return true;
    } 
    int prevSlot = currentSlot;
    // The result packs a condition in bits 0-7, an action in bits 8-15 and a command from bit 16
    // up.
    int entry = computeSlotCode(code);
    if (!checkCondition(entry & 0xFF))
      return false; 
    runAction(entry >> 8 & 0xFF);
    // The command runs only when the action left the slot unchanged.
    if (prevSlot == currentSlot)
      return runCommand(entry >> 16); 

    return false;
  }


    private static final void runAction(int action) {
        switch (action) {
            case 1:
                Main.midlet.refreshLanguageCount();
                return;
            case 2:
                Main.midlet.findLanguage();
                return;
            case 3:
                Main.midlet.selectLanguage();
                return;
            case 4:
                Main.midlet.nextLanguage();
                return;
            case 5:
                Main.midlet.previousLanguage();
                return;
            case 6:
                startDriving();
                return;
            case 7:
                pauseRound();
                return;
            case 8:
                updateRound();
                return;
            case 9:
                restartLevel();
                return;
            case 10:
                spawnUnits();
                return;
            case 11:
                resetTiming();
                return;
            case 12:
                startMode = 1;
                return;
            case 13:
                startMode = 2;
                return;
            case 14:
                startMode = 0;
                return;
            case 15:
                checkUnlock();
                return;
            case 16:
                checkUnlockAndSelect();
                return;
            case 17:
                playSound(7);
                return;
            case 18:
                recordScore();
                return;
            case 19:
                updateDayState();
                return;
            case 20:
                finishWeek();
                return;
            case 21:
                newCareer = true;
                return;
            case 22:
                newCareer = false;
                markDayInProgress();
                return;
            case 23:
                setSlotValueForCurrent(0);
                return;
            case 24:
                playSound(1);
                return;
            case 25:
                Main.midlet.resetLoading();
                return;
            case 26:
                Main.midlet.resetLoadProgress();
                return;
            case 27:
                loadSettings();
                return;
            case 28:
                tickLoadResources();
                return;
            case 29:
                tickLoadGameData();
                return;
            case 30:
                tickLoadLevels();
                return;
            case 31:
                return;
            case 32:
                Main.midlet.onRestart();
                return;
            case 33:
                onTick();
                return;
            case 34:
                onPause();
                return;
            case 35:
                onResume();
                return;
            case 36:
                onExit();
                return;
            case 37:
                stepSaveCareer();
                return;
            case 38:
                careerMode = true;
                return;
            case 39:
                stopSound();
                return;
            case 40:
                playSound(0);
                return;
            case 41:
                Main.midlet.resetAll();
                return;
            case 42:
                handleKeyPress();
                return;
            case 43:
                Main.midlet.selectPlayMode();
                return;
            case 44:
                moveSelection();
                return;
            case 45:
                selectedJob = findJobIndex(getCurrentCategory(), 0, 1);
                return;
            case 46:
                advanceSelection();
                return;
            case 47:
                fromCareerEnd = true;
                return;
            case 48:
                fromCareerEnd = false;
                return;
            case 49:
                loadCurrentLevel();
                return;
            case 50:
                stepSaveSettings();
                return;
            case 51:
                Main.midlet.toggleSound();
                return;
            case 52:
                enableSound();
                return;
            case 53:
                disableSound();
                return;
            case 54:
                Main.midlet.adjustVolume();
                return;
            case 55:
                toggleCruiseControl();
                return;
            case 56:
                cruiseControl = true;
                return;
            case 57:
                Main.midlet.beginIntro();
                return;
            case 58:
                Main.midlet.beginLevel();
                return;
            case 59:
                stopRound();
                return;
            case 60:
                resetTimer();
                return;
            case 61:
                advanceStep();
                return;
            case 62:
                Main.midlet.resetRound();
                return;
            case 63:
                active2 = false;
                // The sound index shifts with soundVariant; case 76 sets soundVariant to randomMod(3), which,
                // if it returns 0 to 2, picks sounds 4 to 6.
                playSound(4 + soundVariant);
                return;
            case 64:
                clearDirty();
                return;
            case 65:
                roundClock.reset();
                return;
            case 66:
                checkTimeout();
                return;
            case 67:
                initMode();
                return;
            case 68:
                Main.midlet.silence();
                return;
            case 69:
                roundClock.stop();
                // Each palette choice is paired with its roundClockState (first 2, second 3, third 4);
                // condition 12 treats roundClockState 0 as no choice.
                roundClockState = 3;
                active2 = true;
                stopSound();
                return;
            case 70:
                Main.midlet.focused2 = false;
                return;
            case 71:
                Main.midlet.focused2 = true;
                // Pressed and held keys are cleared when focus returns, so a key held during the
                // focus loss is not read as new input.
                clearPressed();
                clearHeld();
                return;
            case 72:
                Main.midlet.startRound();
                return;
            case 73:
                endRound();
                return;
            case 74:
                playSound(8);
                return;
            case 75:
                playSound(4 + soundVariant);
                return;
            case 76:
                Main.midlet.resetLoading();
                // resetLoading runs before soundVariant is set, so whatever resetLoading does does not see the new
                // value.
                soundVariant = randomMod(3);
                return;
            case 77:
                tickLoadMiniGame();
                return;
            case 78:
                roundClock.start();
                roundClockState = 2;
                return;
            case 79:
                roundClock.stop();
                roundClockState = 3;
                return;
            case 80:
                roundClock.resume();
                roundClockState = 4;
                return;
            case 81:
                tick();
                return;
            case 82:
                updateTiming();
                return;
            case 83:
                advanceTimer();
                return;
            case 84:
                miniGame = freePlayChoice;
                return;
            case 85:
                {
                    // roundResultFlags collects bits: 2 for a new cell score, 1 for the cell's first flag, 4
                    // for a first flag with the bonus applied, 8 for an already flagged cell.
                    // Condition 17 tests whether any bit is set.
                    roundResultFlags = 0;
                    // Integer.MIN_VALUE marks a round with no total, so it never replaces a stored
                    // cell score; equal totals do replace it.
                    if ((roundTotal != Integer.MIN_VALUE && roundTotal >= gameBestScores[miniGame])) {
                        gameBestScores[miniGame] = roundTotal;
                        roundResultFlags |= 2;
                    }
                    if (roundWon) {
                        // The bonus is applied only the first time a cell is flagged, so replaying
                        // a cell gives no second bonus.
                        if (!gameCompleted[miniGame]) {
                            gameCompleted[miniGame] = true;
                            if (isAllCompleted()) {
                                markAllCompleted();
                                roundResultFlags |= 4;
                            } else {
                                roundResultFlags |= 1;
                            }
                        } else {
                            roundResultFlags |= 8;
                        }
                        return;
                    } else {
                        return;
                    }
                }
            case 86:
                colorScheme = 6;
                careerMode = false;
                return;
        }
    }

    private static final void startSlotThread(int keyCode) {
        // 0xFF is the empty marker in the packed byte, so no thread starts for it.
        if (keyCode == 0xFF)
            return;
        startThread(keyCode);
    }

    private static final void runSelectedEntry() {
        // The current slot indexes selectedEntries, and that value indexes listCommands; both
        // arrays must be long enough for every state.
        int selected = selectedEntries[currentSlot];
        processKey(listCommands[selected]);
    }

    // 0 does nothing; negative codes are special commands, codes from 76 start a sequence
    private static final boolean runCommand(int command) {
        // Returns false only for 0, which means no command; every other code counts as handled.
        if (command != 0) {
            // -3 is accepted without doing anything.
            if (command == -3) {
                return true;
            }
            boolean goingBack = false;
            int slot = 0;
            if (command == -2) {
                runSelectedEntry();
            } else if (command == -1) {
                quitGame();
            } else {
                if (command == -4) {
                    // -4 takes its slot from returnSlots for the current state and passes true as
                    // the second argument; plain positive codes pass false.
                    goingBack = true;
                    slot = returnSlots[currentSlot];
                } else {
                    // Codes 76 and above name sequences, not slots, so direct slot numbers must
                    // stay below 76.
                    if (command >= 76) {
                        runSequence(command);
                        return true;
                    }
                    goingBack = false;
                    slot = command;
                }
                setCurrentSlot(slot, goingBack);
            }
            return true;
        }
        return false;
    }

    private static final void quitGame() {
        // The state counter is reset and the queue cleared before the MIDlet is destroyed, so
        // nothing queued runs during shutdown.
        currentSlot = 0;
        clearQueue();
        Main.midlet.destroyApp(true);
        Main.midlet.notifyDestroyed();
    }

    // Walks the sequence's entries until one whose condition holds, then runs its action and command
    private static final void runSequence(int command) {
        // The starting entry index for a sequence is read from row (command - 76) of table 2, so
        // command 76 uses row 0 and command 80 uses row 4.
        int step = dataTables[2][rowStride[2] * (command - 76) + 0];
        // The loop has no bound of its own; it ends only when some entry's condition passes, so
        // every sequence must end with an entry whose condition always holds, such as code 0.
        while (true) {
            // Each entry packs three fields: condition code in bits 0-7, action in bits 8-15,
            // follow-up command from bit 16 up.
            int stepCode = dataTables[3][rowStride[3] * step + 0];
            if (checkCondition(stepCode & 0xff)) {
                runAction((stepCode >> 8) & 0xff);
                // The follow-up command may itself start another sequence, so sequences can chain;
                // a loop of commands that never reaches 0 never returns.
                runCommand(stepCode >>> 16);
                return;
            }
            step++;
        }
    }

    // Codes above 127 test the negated condition
    private static final boolean checkCondition(int code) {
        // Codes with no case here, including 0 and 128, leave result true, so 0 always passes and
        // 128 always fails.
        boolean result = true;
        // Only the low seven bits select the test; the top bit is handled by the inversion below,
        // so 1 and 129 read the same flag.
        switch (code & 0x7F) {
            case 1:
                result = Main.midlet.isLanguageMissing();
            break;
            case 2:
                result = (currentDay >= 7);
            break;
            case 3:
                result = careerSaved;
            break;
            case 4:
                result = goalMet;
            break;
            case 5:
                result = (dayState == 2 || dayState == 1 || dayState == 4);
            break;
            case 6:
                result = isGameLinkEnabled();
            break;
            case 7:
                result = newCareer;
            break;
            case 8:
                result = fromCareerEnd;
            break;
            case 9:
                result = (countJobsInCategory(getCurrentCategory()) > 0);
            break;
            case 10:
                result = cruiseControl;
            break;
            case 11:
                result = isLevelComplete();
            break;
            case 12:
                result = (roundClockState != 0);
            break;
            case 13:
                result = active2;
            break;
            case 14:
                result = careerMode;
            break;
            case 15:
                result = allCompleted;
            break;
            case 16:
                result = midlet.focused2;
            break;
            case 17:
                result = (roundResultFlags != 0);
            break;
            case 18:
                result = careerCompleted;
            break;
        }
        // A code above 127 inverts the result: for example 0x83 tests careerSaved and passes only
        // when careerSaved is false, while 0x03 passes only when it is true.
        if (code > 127 == !result)
            result = true;
        else
            result = false;
        return result;
    }

    public static final void paintScreen(Graphics g) {
        paintTick = getTimerTick();
        // Returning here skips the rest, so firstPaintDone is not set and the entry steps in
        // handleTick keep waiting.
        if (!shouldRedraw())
            return;
        dirty = false;
        // fullRepaintNow keeps the previous fullRepaintRequested value only for this paint and is
        // cleared at the end; fullRepaintRequested is reset so a request is used once.
        fullRepaintNow = fullRepaintRequested;
        fullRepaintRequested = false;
        setGraphics(g);
        switch (currentSlot) {
            case 2: {
                Main midlet = Main.midlet;
                Graphics gfx = graphics;

                String languageNames = "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano";

                setClipRect(gfx, 0, 0, 128, 128);
                gfx.setColor(0xffffff);
                gfx.fillRect(0, 0, 128, 128);
                Font nameFont = getDefaultFont();
                int preferredItemHeight = nameFont.getHeight() + 2;
                // The divisor becomes 1 when there are no languages, to avoid division by zero;
                // with a font height of 12, an item height of 14 and 5 languages, maxRowHeight is
                // (128 - 14) / 5 = 22 and the row step is 14.
                int maxRowHeight = (128 - preferredItemHeight) / (midlet.languageCount == 0 ? 1 : midlet.languageCount);
                int rowHeight = preferredItemHeight < maxRowHeight ? preferredItemHeight : maxRowHeight;
                gfx.setFont(nameFont);
                int start = 0;
                // The list is centred: half the free height minus half the list height, so 5 rows
                // of 14 start at 57 - 35 = 22.
                int row = ((128 - preferredItemHeight) >> 1) - ((midlet.languageCount * rowHeight) >> 1);
                // If languageCount is more than the five names given, indexOf from past the end
                // returns -1 and the extra rows draw empty substrings.
                for (int nameIndex = 0; nameIndex < midlet.languageCount; nameIndex++, row += rowHeight) {
                    // Names are taken one by one between commas; the last name has no trailing
                    // comma, so the string length ends it.
                    int nameEnd = languageNames.indexOf(',', start);
                    if (nameEnd == -1)
                        nameEnd = languageNames.length();
                    if (midlet.languageIndex == nameIndex) {
                        gfx.setColor(0x444444);
                        gfx.fillRect(0, row, 128, rowHeight);
                        gfx.setColor(0xffffff);
                    } else {
                        gfx.setColor(0x444444);
                    }

                    // Anchor 17 is top and horizontal centre, so each name is centred at x 64.
                    gfx.drawSubstring(languageNames, start, nameEnd - start, 64, row + 1, 17);
                    start = nameEnd + 1;
                }

                gfx.setColor(0x444444);
                // The soft-key labels are chosen by languageIndex in the same comma order as the
                // language names, so all three lists must list languages in the same order.
                String selectLabel = splitAt("Select,W\u00e4hlen,Selecc.,S\u00e9lect.,Selez.", midlet.languageIndex, ',');
                String exitLabel = splitAt("Exit,Been.,Salir,Quit.,Esci", midlet.languageIndex, ',');
                // Anchor 36 is bottom-left and 40 is bottom-right, placing the labels in the
                // bottom corners of the 128 by 128 area.
                gfx.drawString(selectLabel, 2, 126, 36);
                gfx.drawString(exitLabel, 126, 126, 40);
                break;
            }
            case 3:
                updateDialog(false, getName(24), null);
                break;
            case 4:
                drawDialog(false, getName(24), null);
                break;
            case 5:
                drawDialog(false, getName(24), null);
                break;
            case 6:
                showMessage(getName(1));
                break;
            case 7:
                showLocalizedDialog(currentDay);
                break;
            case 8:
                drawDialog(false, getName(116), getName(84 + currentDay));
                break;
            case 9:
                drawHud(true, true, true, true, true);
                if (isFullRepaint())
                    drawStatusBar(true, 15591376);
                break;
            case 10:
                drawMenuList();
                break;
            case 11:
                drawOptionsList();
                break;
            case 12:
                drawMenuList();
                break;
            case 13:
                drawOptionsList();
                break;
            case 14:
                drawDialog(false, getName(dayEarnings >= getDayGoal(currentDay) ? 119 : 120), getName(84 + currentDay));
                break;
            case 15:
                drawDialog(false, getName(112), null);
                break;
            case 16:
                showMessage(getName(2));
                break;
            case 17:
                showMessage(getName(2));
                break;
            case 18:
                // When goalMet is set, the text index steps back by one, so the line shown is one
                // earlier than for the same currentDay without goalMet.
                updateDialog(false, getName(goalMet ? 119 : 120), getName(84 + currentDay + (goalMet ? -1 : 0)));
                break;
            case 19:
                drawDialog(false, getName(goalMet ? 119 : 120), getName(84 + currentDay + (goalMet ? -1 : 0)));
                break;
            case 20:
                drawDialog(false, getName(106), null);
                break;
            case 21:
                showMessage(getName(1));
                break;
            case 22:
                showMessage(getName(2));
                break;
            case 23:
                drawDialog(false, getName(0), null);
                break;
            case 24:
                drawTitleSplash();
                break;
            case 25:
                showMessage(null);
                break;
            case 26:
                showMessage(getName(1));
                break;
            case 27:
                updateDialog(true, null, null);
                // The day goal is reset every time this state is painted, not once on entry.
                dayGoal = 0;
                break;
            case 28:
                drawDialog(true, null, null);
                break;
            case 29:
                showMessage(getName(2));
                break;
            case 30:
                showMessage(getName(1));
                break;
            case 31:
                if (isFullRepaint()) {
                    pushRegion(8388736L);
                    fillScreen(0);
                    drawString(0, "www.publisher.example", 3);
                    popTransform();
                }
                break;
            case 32:
                updateDialog(false, getName(30), null);
                break;
            case 33:
                drawDialog(false, getName(38), null);
                break;
            case 34:
                drawDialog(false, getName(39), null);
                break;
            case 35:
                drawDialog(false, getName(30), null);
                break;
            case 36:
                drawDialog(false, getName(30), null);
                break;
            case 37:
                showMessage(getName(1));
                break;
            case 38:
                showMessage(getName(1));
                break;
            case 39:
                pushRegion(8388736L);
                fillScreen(0);
                drawOutfit(graphics, 4, screenWidth >> 1, screenHeight >> 1);
                popTransform();
                drawStatusBar(false, 0);
                break;
            case 40:
                updateDialog(false, getName(26), null);
                break;
            case 41:
                // The header text shows only when the current slot is 59; otherwise the same
                // dialog is drawn with no text.
                if (getCurrentSlot() == 59)
                    drawDialog(false, getName(26), getName(41 + helpTopic));
                else
                    drawDialog(false, null, null);
                break;
            case 42:
                if (getCurrentSlot() == 42)
                    drawDialog(false, getName(26), getName(inGameHelpTopic == 0 ? 43 : 41));
                else
                    drawDialog(false, null, null);
                break;
            case 43:
                repaintAll();
                break;
            case 44:
                drawResultPanel(false);
                break;
            case 45:
                drawMenuList();
                break;
            case 46:
                drawOptionsList();
                break;
            case 47:
                drawDialog(false, getName(44 + miniGame), null);
                break;
            case 48:
                drawDialog(false, null, null);
                break;
            case 49:
                drawScoreTable();
                break;
            case 50:
                updateDialog(false, getName(0), null);
                break;
            case 51:
                drawScoreTable();
                break;
            case 52:
                drawDialog(false, getName(30), null);
                break;
            case 53:
                drawDialog(false, getName(0), null);
                break;
            case 54:
                drawDialog(false, getName(40), getName(28));
                break;
            case 55:
                if (isFullRepaint())
                    showDialog(false, null, null);
                drawMenuItem(0, getSpeakerCode(true), true, false, false);
                drawStatusBar(true, 15591376);
                break;
            case 56:
                if (isFullRepaint())
                    showDialog(false, null, null);
                drawMenuItem(0, getSpeakerCode(true), true, false, false);
                drawStatusBar(true, 15591376);
                break;
            case 57:
                updateDialog(false, getName(26), null);
                break;
            case 58:
                if (getCurrentSlot() == 59)
                    drawDialog(false, getName(26), getName(41 + helpTopic));
                else
                    drawDialog(false, null, null);
                break;
            case 59:
                if (getCurrentSlot() == 59)
                    drawDialog(false, getName(26), getName(41 + helpTopic));
                else
                    drawDialog(false, null, null);
                break;
            case 60:
                drawDialog(false, getCurrentSlot() == 61 ? getName(29) : null, null);
                break;
            case 61:
                drawDialog(false, getCurrentSlot() == 61 ? getName(29) : null, null);
                break;
            case 62:
                if (getCurrentSlot() == 63)
                    drawDialog(false, getName(26), getName(44 + miniGame));
                else
                    drawDialog(false, null, null);
                break;
            case 63:
                if (getCurrentSlot() == 63)
                    drawDialog(false, getName(26), getName(44 + miniGame));
                else
                    drawDialog(false, null, null);
                break;
            case 64:
                drawDialog(false, getName(0), null);
                break;
            case 65:
                showMessage(getName(1));
                break;
            case 66:
                drawPlayfield(true);
                if (isFullRepaint())
                    drawStatusBar(true, 15591376);
                drawTimeRemaining();
                break;
            case 67:
                drawPlayfield(true);
                if (isFullRepaint())
                    drawStatusBar(true, 15591376);
                break;
            case 68:
                drawPlayfield(true);
                if (isFullRepaint())
                    drawStatusBar(true, 15591376);
                drawSummary();
                break;
            case 69:
                drawPlayfield(true);
                if (isFullRepaint())
                    drawStatusBar(true, 15591376);
                drawScore();
                break;
            case 70:
                drawPlayfield(true);
                if (isFullRepaint())
                    drawStatusBar(true, 15591376);
                drawSummary();
                break;
            case 71:
                drawDialog(true, null, null);
                break;
            case 72:
                updateDialog(false, getName(25), null);
                break;
            case 73:
                showMessage(getName(2));
                break;
            case 74:
                drawDialog(false, getName(44 + miniGame), null);
                break;
            case 75:
                showMessage(getName(1));
                break;
            default:
                break;
        }
        clearGraphics();
        // fullRepaintNow is cleared after the paint, so it is true only while this one paint
        // draws.
        fullRepaintNow = false;
        firstPaintDone = true;
    }

    public static final void resetClock() {
        rootClock.reset();
    }

    public static final void handleTick() {
        int slotEntry = 0;

        // When paintTick, the timer tick read while painting, reaches this state's limit, key 37 is
        // processed first so the timeout handling runs before the state's own per-tick action.
        if (paintTick >= deadlineTick) {
            processKey(37);
        }

        // Column 0 of a state's row in table 0 packs the per-tick action in the low byte and a
        // one-time entry action in the top byte; column 1 holds a thread number in bits 8-15.
        slotEntry = dataTables[0][rowStride[0] * currentSlot + 0];
        runAction(slotEntry & 0xff);

        // The entry action and the thread start wait until firstPaintDone is set, which paintScreen
        // does after a finished draw, so they run only once the state has been drawn.
        if (firstPaintDone) {
            // paintActionDone and threadStarted make each entry step run once; they must be cleared
            // on a state change for the next state's entry steps to run.
            if (!paintActionDone) {
                paintActionDone = true;
                runAction(slotEntry >>> 24);
            }
            if (!threadStarted) {
                threadStarted = true;
                startSlotThread((dataTables[0][rowStride[0] * currentSlot + 1] >> 8) & 0xff);
            }
        }

        if (activePaginator != null) {
            activePaginator.update();
            resetActiveCell();
        }
    }

    public static void resetActiveCell() {
        // The queue changes only when the page limit differs from queuedPageKey, so an unchanged page
        // does not requeue the same item each tick.
        if (activePaginator != null) {
            int pageLimit = activePaginator.getPageKey();
            if (queuedPageKey != pageLimit) {
                // The entries at placedCommands 0 and 5 are removed before the new limit is added, so
                // old and new entries never sit in the queue together.
                removeFromQueue(placedCommands[0]);
                removeFromQueue(placedCommands[5]);
                // -128 means no page limit: the target is cleared instead of queuing a value.
                if (pageLimit != -128) {
                    queuedPageKey = pageLimit;
                    addToQueue(pageLimit);
                } else {
                    queuedPageKey = -128;
                    applyPendingChanges();
                }
                markRepaint(true);
            }
        }
    }



	public static final void applyPendingChanges()
	{
		if (slotChanging)
		{
			return;
		}

		if (hasPendingWork())
		{
			clearQueue();
			refreshSlots();
			markRepaint( true );
		}
	}


	private static final void enterStage()
	{
		paintActionDone = false;
		firstPaintDone = false;
		threadStarted = false;
		// The low byte of bits 16 to 23 of column 0 is applied on entry; exitStage uses bits 8 to
		// 15 and, once, bits 24 to 31 of the same word.
		runAction( dataTables[0][rowStride[0] * currentSlot + 0] >> 16 & 255 );
		int kind = dataTables[0][rowStride[0] * currentSlot + 2] & 255;

		if ( kind == 1 )
		{
			activePaginator = prepareSlotPaginator();
		}
		else if ( kind == 2 )
		{
			valueListSize = getMaxValue();
			valueListIndex = getCurrentSlotValue();

			// Clamps the stored value so it stays below the maximum.
			if ( valueListIndex >= valueListSize )
			{
				valueListIndex = valueListSize - 1;
				setCurrentSlotValue( valueListIndex );
			}
		}

		refreshSlots();
		resetTimers();
	}


	private static final void exitStage()
	{
		int data = dataTables[0][rowStride[0] * currentSlot + 0];

		// The top byte is applied only on the first exit, until paintActionDone is cleared by enterStage.
		if ( !paintActionDone )
		{
			runAction( data >>> 24 );
			paintActionDone = true;
		}

		runAction( data >> 8 & 255 );

		if ( activePaginator != null )
		{
			TextPaginator.text = null;
		}

		activePaginator = null;
		valueListSize = 0;
		valueListIndex = 0;
		clearQueue();
		resetTimes();
	}


	private static final int findStageIndex( int key )
	{
		// A stage key sits in bits 16 and up and the current tick in the low bits; a row of table
		// 4 matches only when column 0 equals both together.
		int id = currentSlot | key << 16;

		for ( int i = 0; i < ( dataTables[4].length / rowStride[4] ); ++i )
		{
			if ( dataTables[4][rowStride[4] * i + 0] == id )
			{
				return i;
			}
		}

		return -1;
	}


	private static final int computeSlotCode( int key )
	{
		int found = findStageIndex( key );

		// Returns 0 when no row matches, so callers see slot code 0.
		if ( found == -1 )
		{
			return 0;
		}
		else
		{
			return dataTables[4][rowStride[4] * found + 1];
		}
	}


	public static void initCommandMasks()
	{
		clearQueue();
		// per-slot command masks: bit n set means the slot offers command n
		commandMasks[1] = 0L;
		commandMasks[2] = 103079215104L;
		commandMasks[3] = 1835152L;
		commandMasks[4] = 12L;
		commandMasks[5] = 12L;
		commandMasks[6] = 0L;
		commandMasks[7] = 0L;
		commandMasks[8] = 1L;
		commandMasks[9] = 96L;
		commandMasks[10] = 0L;
		commandMasks[11] = 1L;
		commandMasks[12] = 0L;
		commandMasks[13] = 1L;
		commandMasks[14] = 1L;
		commandMasks[15] = 1L;
		commandMasks[16] = 0L;
		commandMasks[17] = 0L;
		commandMasks[18] = 4295753744L;
		commandMasks[19] = 12L;
		commandMasks[20] = 1L;
		commandMasks[21] = 0L;
		commandMasks[22] = 0L;
		commandMasks[23] = 12L;
		commandMasks[24] = 0L;
		commandMasks[25] = 0L;
		commandMasks[26] = 0L;
		commandMasks[27] = 17395876368L;
		commandMasks[28] = 12L;
		commandMasks[29] = 0L;
		commandMasks[30] = 0L;
		commandMasks[31] = 0L;
		commandMasks[32] = 3539992720L;
		commandMasks[33] = 128L;
		commandMasks[34] = 128L;
		commandMasks[35] = 1L;
		commandMasks[36] = 12L;
		commandMasks[37] = 0L;
		commandMasks[38] = 0L;
		commandMasks[39] = 128L;
		commandMasks[40] = 144L;
		commandMasks[41] = 0L;
		commandMasks[42] = 256L;
		commandMasks[43] = 193L;
		commandMasks[44] = 129L;
		commandMasks[45] = 0L;
		commandMasks[46] = 1L;
		commandMasks[47] = 32897L;
		commandMasks[48] = 12L;
		commandMasks[49] = 0L;
		commandMasks[50] = 9185525904L;
		commandMasks[51] = 0L;
		commandMasks[52] = 1L;
		commandMasks[53] = 1L;
		commandMasks[54] = 1L;
		commandMasks[55] = 67585L;
		commandMasks[56] = 67585L;
		commandMasks[57] = 144L;
		commandMasks[58] = 0L;
		commandMasks[59] = 256L;
		commandMasks[60] = 0L;
		commandMasks[61] = 128L;
		commandMasks[62] = 0L;
		commandMasks[63] = 256L;
		commandMasks[64] = 12L;
		commandMasks[65] = 0L;
		commandMasks[66] = 131136L;
		commandMasks[67] = 131136L;
		commandMasks[68] = 0L;
		commandMasks[69] = 131136L;
		commandMasks[70] = 0L;
		commandMasks[71] = 1L;
		commandMasks[72] = 144L;
		commandMasks[73] = 0L;
		commandMasks[74] = 24576L;
		commandMasks[75] = 0L;
		setCurrentSlot( 1, false );
	}


	private static final void refreshSlots()
	{
		int index = 0;
		long bits = commandMasks[currentSlot];
		long current;

		// Walks the stage's bit mask from bit 0 upward; bit n selects slot n, and the loop ends
		// once the remaining bits are zero.
		for ( ; bits != 0L; bits = current >> 1 )
		{
			current = bits;

			if ( current % 2L != 0L && checkCondition( computeSlotCode( index ) & 0xff ) )
			{
				addToQueue( index );
			}

			++index;
		}

		int limit;

		// Clamps a positive stored limit so it never exceeds the index of the last queued slot.
		if ( ( limit = selectedEntries[currentSlot] ) > 0 && limit > listCommandCount - 1 )
		{
			selectedEntries[currentSlot] = listCommandCount - 1;
		}

		queuedPageKey = -128;
		resetActiveCell();
	}


	public static final void addToQueue( int slot )
	{
		int kind;
		int[] keyArr;
		int keyIdx;

		// Kind 2 slots are appended to the variable-length queue; any other kind is stored
		// directly in placedCommands at index kind.
		if ( ( kind = dataTables[1][rowStride[1] * slot + 0] ) == 2 )
		{
			keyArr = listCommands;
			keyIdx = listCommandCount;
			listCommandCount = keyIdx + 1;
		}
		else
		{
			keyArr = placedCommands;
			keyIdx = kind;
		}

		keyArr[keyIdx] = slot;
	}


	public static final void removeFromQueue( int slot )
	{
		// -128 marks an empty fixed slot, so there is nothing to remove.
		if ( slot == -128 )
		{
			return;
		}

		int kind;

		if ( ( kind = dataTables[1][rowStride[1] * slot + 0] ) == 2 )
		{
			for ( int i = 0; i < listCommandCount; ++i )
			{
				if ( listCommands[i] == slot )
				{
					// Shifts the later entries left by one to close the gap; only the first match
					// is removed.
					System.arraycopy( listCommands, i + 1, listCommands, i, listCommands.length - ( i + 1 ) );
					--listCommandCount;
					return;
				}
			}
		}
		else
		{
			placedCommands[kind] = -128;
		}
	}


	private static final boolean hasPendingWork()
	{
		int index = 0;
		long bits = commandMasks[ currentSlot ];

		// Reports work when an enabled slot is absent from its queue, or a disabled slot is
		// present, so the queue differs from the mask.
		for ( ; bits != 0L; bits >>= 1 )
		{
			long current = bits;

			if ( current % 2L != 0L )
			{
				if ( checkCondition( computeSlotCode( index ) & 255 ) )
				{
					if ( !isQueued( index ) )
					{
						return true;
					}
				}
				else if ( isQueued( index ) )
				{
					return true;
				}
			}

			++index;
		}

		return false;
	}


	private static final boolean isQueued( int slot )
	{
		int kind;

		if ( ( kind = dataTables[1][rowStride[1] * slot + 0] ) == 2 )
		{
			boolean found = false;

			for ( int i = 0; i < listCommandCount; ++i )
			{
				if ( listCommands[i] == slot )
				{
					found = true;
					break;
				}
			}

			return found;
		}
		else
		{
			return placedCommands[kind] == slot;
		}
	}


	private static final void resetTimers()
	{
		rootClock.reset();
		baseTick = getTimerTick();

		if ( checkCondition( computeSlotCode( 37 ) & 255 ) )
		{
			int time;
			// Column 1 keeps the time limit in its upper 16 bits; zero means no deadline, so the
			// deadline becomes Integer.MAX_VALUE.
			deadlineTick = ( time = dataTables[0][rowStride[0] * currentSlot + 1] >>> 16 ) > 0 ? baseTick + time : Integer.MAX_VALUE;
		}
	}


	private static final void clearQueue()
	{
		listCommandCount = 0;

		for ( int i = 0; i < placedCommands.length; ++i )
		{
			placedCommands[i] = -128;
		}
	}


	public static final boolean tryAdvanceStage()
	{
		if ( getSlotTotal() == 0 )
		{
			return false;
		}
		else
		{
			int before;
			int value = before = getSlotValueForCurrent();

			switch ( currentSlot )
			{
				case 3:
				case 18:
				case 27:
				case 32:
				case 50:
					// Only these stages allow navigation. The missing break is intended: it falls
					// into default so a changed value is stored.
					value = navigate( getSlotValueForCurrent(), getSlotTotal(), true );

				default:
					if ( value != before )
					{
						setSlotValueForCurrent( value );
						return true;
					}

					return false;
			}
		}
	}


	public static final void reset()
	{
		initTables();
	}


	// fixed point with 12 fractional bits
	public static final int toFixed( int value )
	{
		return value << 12;
	}


	public static final int fromFixed( int value )
	{
		return value >> 12;
	}


	public static final void updateSprites()
	{
		abort = false;
		Sprite current = firstActiveSprite;
		Sprite next;

		for ( ; current != null; current = next )
		{
			// The successor is read before update, so the sprite being updated may unlink itself
			// without breaking the walk.
			next = current.nextActive();
			current.update();

			if ( current.inWorld )
			{
				current.afterUpdate();
			}

			// Another method can set abort to stop the pass early.
			if ( abort )
			{
				break;
			}
		}
	}


	public static final void addSprite( Sprite sprite )
	{
		if ( trySpawn( sprite ) )
		{
			insertSorted( sprite, null, firstActiveSprite );
			sprite.inWorld = true;
			++Sprite.inWorldCount;
		}
	}


	public static final void removeSprite( Sprite sprite )
	{
		detachSprite( sprite );
		unlinkSprite( sprite );
		sprite.inWorld = false;
		sprite.prevLink = sprite.nextLink = null;
		--Sprite.inWorldCount;
	}


	public static final void insertSorted( Sprite sprite, Sprite prev, Sprite next )
	{
		int priority = sprite.getPriority();

		// Moves forward past lower priorities, then back past higher ones, so the list stays in
		// ascending priority whether the start point is early or late.
		while ( next != null && next.getPriority() < priority )
		{
			prev = next;
			next = next.nextActive();
		}

		while ( prev != null && prev.getPriority() > priority )
		{
			next = prev;
			prev = prev.prevActive();
		}

		Sprite.link( prev, sprite );
		Sprite.link( sprite, next );

		// With no predecessor the new sprite becomes the head of the active list.
		if ( prev == null )
		{
			firstActiveSprite = sprite;
		}
	}


	public static final void unlinkSprite( Sprite sprite )
	{
		if ( sprite == firstActiveSprite )
		{
			firstActiveSprite = sprite.nextActive();
		}

		Sprite.link( sprite.prevActive(), sprite.nextActive() );
	}


	public static final boolean trySpawn( Sprite sprite )
	{
		cullSprites();

		// At most 31 sprites hold layer slots at a time; cullSprites has already tried to free one
		// when the limit was reached.
		if ( usedSlotCount < 31 )
		{
			registerSlot( sprite );
			++usedSlotCount;
			updateCell( sprite );
			return true;
		}
		else
		{
			return false;
		}
	}


	public static final void detachSprite( Sprite sprite )
	{
		// Positions pack x in the high 32 bits and y in the low 32 bits; dividing by 49152 gives
		// the cell. For example, x = 98304 is cell 2.
		int oldX = (int)( sprite.position >> 32 ) / 49152;
		int oldY = (int)( sprite.position ) / 49152;
		placeSprite( sprite, oldX, oldY );
		unregisterSlot( sprite );
		--usedSlotCount;
	}


	public static final void moveSprite( Sprite sprite, long target )
	{
		int newX = toCell( (int)( target >> 32 ) );
		int oldX = (int)( sprite.position >> 32 ) / 49152;
		int newY = toCell( (int)( target ) );
		int oldY = (int)( sprite.position ) / 49152;

		if ( oldX != newX || oldY != newY )
		{
			placeSprite( sprite, newX, newY );
			updateCell( sprite );
		}
	}


	private static final void cullSprites()
	{
		if ( usedSlotCount < 31 )
		{
			return;
		}
		else
		{
			Sprite current = firstActiveSprite;
			Sprite next;

			for ( ; current != null; current = next )
			{
				next = current.nextActive();

				if ( current.isExpendable() )
				{
					current.removeFromWorld();
					break;
				}
			}
		}
	}


	private static final void updateCell( Sprite sprite )
	{
		int x = (int)( sprite.position >> 32 ) / 49152;
		int y = (int)( sprite.position ) / 49152;

		// A sprite off the 20 x 80 grid (a person walking out past the right edge) is linked in
		// no cell, as cellOccupant reads it; its index would land in the next row's first cell.
		if ( x < 0 || x >= 20 || y < 0 || y >= 80 )
		{
			return;
		}

		sprite.cellSlot = cellValue( x, y );
		cellMap[y * 20 + x] = sprite.marker;
	}


	private static final void placeSprite( Sprite sprite, int x, int y )
	{
		// Off the grid the sprite was linked in no cell (updateCell), so there is none to leave.
		if ( x < 0 || x >= 20 || y < 0 || y >= 80 )
		{
			return;
		}

		Sprite head = cellOccupant( x, y );
		Sprite prev = null;

		// Walks the cell chain until it reaches the sprite; the sprite must already be in the
		// chain at (x, y) or the walk runs off the end.
		while ( head != sprite )
		{
			prev = head;
			head = head.nextInCell();
		}

		// Splices the sprite out by handing its successor to whoever pointed at it: the map cell
		// when it was the head, otherwise the previous sprite.
		if ( prev == null )
		{
			cellMap[ y * 20 + x ] = sprite.cellSlot;
		}
		else
		{
			prev.cellSlot = sprite.cellSlot;
		}

		sprite.cellSlot = 0;
	}


	// a map cell is 49152 position units wide
	public static final int toCell( int pos )
	{
		if ( pos < 0 )
		{
			// Integer division truncates toward zero, so negative positions are shifted one cell
			// down first; -1 maps to cell -1 rather than 0. An exact multiple such as -49152
			// yields -2.
			return ( pos - 49152 ) / 49152;
		}
		else
		{
			return pos / 49152;
		}
	}


	public static final Sprite cellOccupant( int x, int y )
	{
		boolean valid = x >= 0 && x < 20 && y >= 0 && y < 80;

		if ( !valid )
		{
			return null;
		}
		else
		{
			byte value;

			if ( ( value = cellMap[ y * 20 + x ] ) >= 0 )
			{
				return null;
			}
			else
			{
				// Negative cell bytes encode a layer slot: marker -1 is slot 0 and -31 is slot 30,
				// matching what registerSlot writes.
				return slotSprites[ -( value + 1 ) ];
			}
		}
	}


	private static final byte cellValue( int x, int y )
	{
		// Rows 18 and beyond read as 0 here, while cellOccupant accepts rows up to 79.
		return ( x < 0 || x >= 20 || y < 0 || y >= 18 ) ? (byte)0 : cellMap[ y * 20 + x ] ;
	}


	private static final void registerSlot( Sprite sprite )
	{
		// Searches forward for a free slot, wrapping at 31; this only ends because trySpawn lets
		// at most 31 sprites hold slots.
		while ( slotSprites[ nextSlot ] != null )
		{
			++nextSlot;

			if ( nextSlot == 31 )
			{
				nextSlot = 0;
			}
		}

		slotSprites[ nextSlot ] = sprite;
		// Stores the slot as -(slot + 1) so a marker is always negative and never collides with
		// non-negative cell values.
		sprite.marker = (byte)-( nextSlot + 1 );
	}


	private static final void unregisterSlot( Sprite sprite )
	{
		slotSprites[ -( sprite.marker + 1 ) ] = null;
	}


	public static final Image getBuffer()
	{
		return background;
	}


	public static final Graphics getGraphics()
	{
		return backgroundGraphics;
	}


	public static void loadSettings()
	{
		midlet.resetLoading();
		String val = midlet.getAppProperty( "Enable-Cheats" );

		if ( val != null )
		{
			val = val.trim();
		}

		// Cheats are on only when the Enable-Cheats property, trimmed, is exactly "true".
		cheatsEnabled = val != null && "true".equals( val );
		val = midlet.getAppProperty( "MIDlet-Version" );

		if ( val != null )
		{
			val = val.trim();
		}
		else
		{
			val = "N/A";
		}

		appVersion = val;
		reset();
		readGameLink();
	}


	public static void setText( String text )
	{
		textBuffer.setLength( 0 );

		if ( text != null )
		{
			textBuffer.append( text );
		}
	}


	public static void toggleCruiseControl()
	{
		countU = -1;
		cruiseControl = !cruiseControl;
	}


	public static final void trimTextBuffer()
	{
		// Swaps in a fresh buffer once long text has grown it past 100 chars, so its capacity
		// doesn't stay large.
		if ( textBuffer.capacity() > 100 )
		{
			textBuffer = new StringBuffer( 100 );
		}
	}


	public final void toggleSound()
	{
		if ( getSoundVolume() == 0 )
		{
			setSoundVolume( 3 );

			if ( getCurrentSlot() == 32 )
			{
				playSound( 0 );
			}
		}
		else
		{
			setSoundVolume( 0 );
			stopSound();
		}

		markRepaint( false );
	}


	public final void adjustVolume()
	{
		int dir;

		if ( ( dir = dirX( getDirectionMask() ) ) != 0 && getSlotKey( getSlotValueForCurrent() ) == 24 )
		{
			int next;

			// Volume cycles through 0 to 4, wrapping at both ends.
			if ( ( next = getSoundVolume() + dir ) >= 5 )
			{
				next = 0;
			}

			if ( next < 0 )
			{
				next = 4;
			}

			setSoundVolume( next );
			stopSound();

			if ( getCurrentSlot() == 32 && next != 0 )
			{
				playSound( 0 );
			}

			clearPressed();
			markRepaint( false );
			setPendingKey( 47 );
		}
	}


	public static final int saveState( byte[] buf, int pos )
	{
		buf[pos++] = dayState;
		buf[pos++] = highestDay;
		buf[pos++] = (byte)getSoundVolume();
		buf[pos++] = (byte)( careerSaved ? 1 : 0 );
		buf[pos++] = (byte)( cruiseControl ? 1 : 0 );
		int next = writeFlags( buf, pos );

		// Seven 32-bit values follow the header; loadState must read back in this same order.
		for ( int i = 0; i < 7; ++i )
		{
			next = writeInt32( buf, next, bestWeekEarnings[i] );
		}

		return next;
	}


	public static final int loadState( byte[] buf, int pos )
	{
		dayState                                        = buf[pos++];
		highestDay                                         = buf[pos++];
		setSoundVolume( buf[pos++] );
		careerSaved                            = buf[pos++] != 0;
		cruiseControl                               = buf[pos++] != 0;
		int next = readFlags( buf, pos );

		for ( int i = 0; i < 7; ++i )
		{
			// Rebuilds each value little-endian from four bytes; masking each shifted byte drops
			// the sign extension of Java's signed byte, so 0xFF,0,0,0 reads as 255 rather than -1.
			bestWeekEarnings[i] = ( buf[next++] & 255 | buf[next++] << 8 & 0xff00 | buf[next++] << 16 & 0xff0000 | buf[next++] << 24 & 0xff000000 );
		}

		return next;
	}


	public static final void resetState( boolean withSound )
	{
		careerSaved = false;
		dayState = 0;
		highestDay = 0;
		cruiseControl = true;
		resetFlags();

		for ( int i = 0; i < 7; ++i )
		{
			// Integer.MIN_VALUE marks an entry with no value yet.
			bestWeekEarnings[i] = Integer.MIN_VALUE;
		}

		if ( withSound )
		{
			setSoundVolume( wantsSound ? 3 : 0 );
		}
	}


	public static void enableSound()
	{
		wantsSound = true;
		setSoundEnabled( true );
	}


	public static void disableSound()
	{
		wantsSound = false;
		setSoundEnabled( false );
	}


	public static String buildVersionString()
	{
		setText( getName( 76 ) );
		replacePlaceholder( textBuffer, 0, appVersion );
		String s = textBuffer.toString();
		trimTextBuffer();
		return s;
	}


	public static String getHelpTopicLabel( int index )
	{
		return getName( 41 + index );
	}


	public static String getLabelForLevel()
	{
		return getName( 50 + helpTopic );
	}


	public static void clearDirty()
	{
		active2 = false;
	}


	public static void tickLoadGameData()
	{
		requestedTasks = 1;

		if ( tryLoad( 1 ) )
		{
			requestedTasks = 0;
			levelsPending = true;
			setPendingKey( 45 );
		}
	}


	public static void tickLoadResources()
	{
		if ( tryLoad( 2 ) )
		{
			setPendingKey( 45 );
		}
	}


	public static void tickLoadLevels()
	{
		if ( tryLoad( 6 ) )
		{
			if ( levelsPending )
			{
				loadLevels();
				levelsPending = false;
			}

			setPendingKey( 45 );
		}
	}


	public static boolean processPending()
	{
		// Does one pending task per call, lowest bit first, and clears its bit; it returns true
		// once no bits remain.
		if ( ( pendingTasks & 1 ) != 0 )
		{
			loadRecord( "gamedata" );
			pendingTasks &= ~1;
			++loadProgress[ 1 ];
		}
		else if ( ( pendingTasks & 2 ) != 0 )
		{
			initSession();
			pendingTasks &= ~2;
			++loadProgress[ 1 ];
		}
		else if ( ( pendingTasks & 4 ) != 0 )
		{
			if ( background == null )
			{
				// The off-screen buffer is created only once and reused afterwards.
				background = Image.createImage( 144, 120 );
				backgroundGraphics = background.getGraphics();
			}

			pendingTasks &= ~4;
			++loadProgress[ 1 ];
		}

		if ( pendingTasks == 0 )
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	public static int collectPendingFlags()
	{
		int count = 0;

		// Turns the requestedTasks bits into pending-task bits and returns how many were set, then
		// clears requestedTasks.
		if ( ( requestedTasks & 2 ) != 0 )
		{
			pendingTasks |= 2;
			++count;
		}

		if ( ( requestedTasks & 1 ) != 0 )
		{
			pendingTasks |= 1;
			++count;
		}

		if ( getBuffer() == null )
		{
			pendingTasks |= 4;
			++count;
		}

		requestedTasks = 0;
		return count;
	}


	public static final int classifyPoint( int x, int y )
	{
		if ( x >= 40 && x <= 70 && y >= 25 && y <= 55 )
		{
			return 138;
		}

		if ( x <= 40 )
		{
			int y1 = 25;
			int x1 = 40;
			int y0 = 0;
			int x0 = 0;
			int py = y;

			// A point left of x = 40 is tested against the line from (0,0) to (40,25), then
			// against the line from (0,80) to (40,55); only a point below the first and above the
			// second returns 142.
			if ( ( ( x - x0 ) * ( y1 - y0 ) / ( x1 - x0 ) > py - y0 ) == false )
			{
				y1 = 55;
				x1 = 40;
				y0 = 80;
				x0 = 0;
				py = y;

				if ( ( ( x - x0 ) * ( y1 - y0 ) / ( x1 - x0 ) > py - y0 ) )
				{
					return 142;
				}
			}
		}

		if ( x >= 70 )
		{
			int y1 = 0;
			int x1 = 110;
			int y0 = 25;
			int x0 = 70;
			int py = y;

			// Mirrors the left-side test with lines from (70,25) to (110,0) and from (70,55) to
			// (110,80).
			if ( ( ( x - x0 ) * ( y1 - y0 ) / ( x1 - x0 ) > py - y0 ) == false )
			{
				y1 = 80;
				x1 = 110;
				y0 = 55;
				x0 = 70;
				py = y;

				if ( ( ( x - x0 ) * ( y1 - y0 ) / ( x1 - x0 ) > py - y0 ) )
				{
					return 140;
				}
			}
		}

		// Points matching no region fall back to 139 at or above y = 25 and 141 below it.
		return y <= 25 ? 139 : 141;
	}


	public static final void clearLabels()
	{
		for ( int i = 0; i < 15; ++i )
		{
			labelText[i] = null;
		}

		labelCount = 0;
		labelStartTime = -1;
		labelStartAllowed = true;
	}


	public static final void addLabel( String label, byte kind )
	{
		// Labels past the 15th are dropped silently.
		if ( labelCount < 15 )
		{
			labelText[labelCount] = label;
			labelKinds[labelCount] = kind;
			++labelCount;
		}
	}


    public static final void updateLabels() {
        // -1 marks that the head label was just removed; one frame passes at 0 before the next
        // label starts timing.
        if (labelStartTime == -1) {
            labelStartTime = 0;
            return;
        }

        if (labelCount > 0) {
            if (labelStartTime == 0) {
                if (labelStartAllowed) {
                    // A label only starts its timer while labelStartAllowed; until then
                    // labelStartTime stays 0 and the label waits.
                    labelStartTime = clock.time;
                    labelRepainted = false;
                    TextPaginator menu;
                    if ((menu = getSlotPaginator()) != null) {
                        menu.setText(getTitle());
                    }
                }
            } else {
                int elapsed;
                // Labels pass through three phases measured from labelStartTime: 0 to 300 entering,
                // 300 to 2300 shown (repaint requested once), and from 2600 removed; 2300 to 2600 is
                // the exit phase.
                if ((elapsed = clock.time - labelStartTime) >= 300 && elapsed <= 2300) {
                    if (!labelRepainted) {
                        markRepaint(true);

                        labelRepainted = true;
                    }
                } else if (elapsed >= 2600) {
                    removeHead();
                }
            }
        }
    }

    /**
     * Shifts the label queue down by one; callers must ensure labelCount is at least 1.
     */
    private static final void removeHead() {
        for (int i = 1; i < labelCount; i++) {
            labelText[i - 1] = labelText[i];
            labelKinds[i - 1] = labelKinds[i];
        }
        labelText[labelCount - 1] = null;

        labelCount--;
        labelStartTime = -1;
    }

    /**
     * Maps 0..300 linearly to 0..47 and clamps, e.g. 150 gives 23.
     */
    public static final int scaleToRange(final int elapsed) {
        final int scaled = 47 * elapsed / 300;
        if (scaled < 0) {
            return 0;
        }
        if (scaled > 47) {
            return 47;
        }
        return scaled;
    }

    public static final int getLabelInset() {
        if (labelCount > 0) {
            final int elapsed = clock.time - labelStartTime;
            // Clamps elapsed time to 0..2600 so the slide offset stays in range.
            final int clamped = (elapsed < 0) ? 0 : ((elapsed > 2600) ? 2600 : elapsed);
            if (clamped < 300) {
                return scaleToRange(clamped) - 7;
            }
            if (clamped < 2300) {
                return 40;
            }
            // Exit mirrors entry: at 2300 this is scaleToRange(300) - 7 = 40, and at 2600 it
            // reaches -7.
            return scaleToRange(300 - (clamped - 300 - 2000)) - 7;
        }
        return 0;
    }

    public static final void drawLabelPanel() {
        if (labelCount > 0) {
            int elapsed;
            // While fully shown the label is drawn at rest; otherwise it is drawn offset by the
            // sliding position.
            if ((elapsed = clock.time - labelStartTime) >= 300 && elapsed < 2300) {
                retreatUnit(labelKinds[0], false);
            } else {
                drawSlidingPanel(getLabelInset(), labelKinds[0]);
            }
        }
    }

    public static final void drawSlidingPanel(final int inset, final int kind) {
        pushRegion(51547996264L);
        drawMenuItem(40 - inset, kind, true, false, false);
        popTransform();
    }

    public static final void retreatUnit(final int kind, final boolean b) {
        pushRegion(51547996264L);
        drawMenuItem(0, kind, true, b, false);
        popTransform();
    }

    public static final void fireShot(final int amount) {
        Projectile.spawnShot(toFixed(Sprite2.player.getScreenX()) + boardOriginX,
                             toFixed(Sprite2.player.getScreenY()) + boardOriginY, amount, 2000);
    }

    /**
     * Writes five bytes and returns the next offset; loadTripState must read the same fields in the
     * same order.
     */
    public static final int saveTripState(final byte[] buf, int pos) {
        buf[pos++] = mapCellX;
        buf[pos++] = mapCellY;
        buf[pos++] = tripTargetX;
        buf[pos++] = tripTargetY;
        buf[pos++] = activeJob;
        return pos;
    }

    public static final int loadTripState(final byte[] buf, int pos) {
        mapCellX = buf[pos++];
        mapCellY = buf[pos++];
        tripTargetX = buf[pos++];
        tripTargetY = buf[pos++];
        activeJob = buf[pos++];
        return pos;
    }

    public static final int getScaledDistance() {
        final int deltaX = tripTargetX - tripStartX;
        final int distanceX = (deltaX < 0) ? (-deltaX) : deltaX;
        final int deltaY = tripTargetY - tripStartY;
        // Manhattan distance between start and target cells, 35 units per cell; e.g. a 2-row and
        // 1-column gap gives 105.
        return (distanceX + ((deltaY < 0) ? (-deltaY) : deltaY)) * 35;
    }

    public static final int getScaledTargetDistance() {
        final int deltaX = tripTargetX - mapCellX;
        final int distanceX = (deltaX < 0) ? (-deltaX) : deltaX;
        final int deltaY = tripTargetY - mapCellY;
        return (distanceX + ((deltaY < 0) ? (-deltaY) : deltaY)) * 35;
    }

    public static final byte getTripTargetX() {
        return tripTargetX;
    }

    public static final byte getTripTargetY() {
        return tripTargetY;
    }

    public static final byte getTripStartX() {
        return tripStartX;
    }

    public static final byte getTripStartY() {
        return tripStartY;
    }

    public static final byte getActiveJob() {
        return activeJob;
    }

    public static final void setMapCell(final byte x, final byte y) {
        Main.mapCellX = x;
        Main.mapCellY = y;
    }

    public static final void setTrip(final byte job,
                                       final byte targetX,
                                       final byte targetY) {
        Main.activeJob = job;
        Main.tripTargetX = targetX;
        Main.tripTargetY = targetY;
    }

    public static void resetSprites() {
        Sprite2.reset(false);
    }

    public static void clearSprites() {
        Sprite2.removeAll();
    }

    public static final void startTrip(final byte startX, final byte startY) {
        if (!playerVehicle.inWorld) {
            playerVehicle.setCellPosition(0, 0);
        }
        Main.tripStartX = startX;
        Main.tripStartY = startY;
        // The current map cell begins at the start cell, so getScaledTargetDistance starts at the
        // full route length.
        setMapCell(Main.tripStartX, Main.tripStartY);
        Sprite2.reset(true);
        // Sentinels at the minimum and maximum y bound the sorted sprite list so neighbour lookups
        // never fall off either end.
        Sprite2 lowSentinel;
        (lowSentinel = new Sprite2(7)).y = Integer.MIN_VALUE;
        Sprite2.addSprite(lowSentinel);
        Sprite2 highSentinel;
        (highSentinel = new Sprite2(7)).y = Integer.MAX_VALUE;
        Sprite2.addSprite(highSentinel);
        // The first and last 350 units of the route are kept out of the random spawn range.
        final int spawnRange = getScaledDistance() - 350;
        // Higher currentDay values add more obstacle types; every case finishes with single sprites.
        switch (currentDay) {
            default:
                break;
            case 1: {
                spawnPairs(175, spawnRange);
                break;
            }
            case 2: {
                spawnBlocks(175, spawnRange);
                break;
            }
            case 3: {
                spawnRowWide(175, spawnRange);
                break;
            }
            case 4: {
                spawnRowWide(175, spawnRange);
                break;
            }
            case 5:
            case 6: {
                spawnRowWide(175, spawnRange);
                spawnBlocks(175, spawnRange);
                spawnPairs(175, spawnRange);
                break;
            }
        }
        spawnSingles(175, spawnRange);
    }

    private static void spawnBlocks(final int start, final int range) {
        for (int covered = 0; covered < range; covered += 1200 + 200) {
            // Masking with ~0x8ff clears bit 11 and the low 8 bits, snapping positions to coarser
            // steps.
            spawnBar(start + (randomMod(range) & ~0x8ff), RandomSource.next() & 3);
        }
    }

    private static void spawnPairs(final int start, final int range) {
        for (int covered = 0; covered < range; covered += 1000 + 200) {
            // Masking with 0xFFFFFFF0 aligns the position to a multiple of 16.
            final int y = start + (randomMod(range) & 0xFFFFFFF0);
            final int lane = RandomSource.next() & 3;
            spawnItem(y, lane);
            if ((RandomSource.next() & 0x1) == 0x0) {
                // Half the time a second item is placed in the next lane; spawnItem drops it when
                // that lane is beyond 3.
                spawnItem(y, lane + 1);
            }
        }
    }

    private static void spawnRowWide(final int start, final int range) {
        for (int covered = 0; covered < range; covered += 2000) {
            spawnGroup(start + randomMod(range));
        }
    }

    private static void spawnSingles(final int start, final int range) {
        for (int covered = 0; covered < range; covered += 200) {
            spawnSprite(start + randomMod(range), RandomSource.next() & 3);
        }
    }

    private static void spawnSprite(int y, final int lane) {
        final Sprite2 sprite2 = new Sprite2(2);
        // Lanes 0..3 are 23 units wide, numbered from the right; the sprite is centred within its
        // lane.
        sprite2.x = (3 - lane) * 23 - 23 - 11 - 1 + (sprite2.getWidth() >> 1);
        sprite2.y = y;
        sprite2.forward = (lane > 1);
        Sprite2.addSprite(sprite2);
        // Moves the sprite along y until no collision remains; lanes 0 and 1 move toward smaller
        // y, and lanes 2 and 3 toward larger y.
        while (true) {
            boolean colliding = sprite2.resolveCollisions(false);
            if (!colliding) {
                sprite2.y += ((lane < 2) ? (-sprite2.getHeight()) : sprite2.getHeight());
                sprite2.keepSorted();
                colliding = sprite2.resolveCollisions(false);
            }
            if (colliding) {
                sprite2.y += ((lane < 2) ? (-sprite2.getHeight() << 1) : sprite2.getHeight());
                sprite2.keepSorted();
            }
            if (!colliding) {
                break;
            }
        }
    }

    private static void spawnGroup(int y) {
        final boolean forward = randomMod(100) < 50;
        final int x = ((forward ? 0 : 2) * 23 - 23 - 11 - 2) + (new Sprite2(2).getWidth() >> 1);
        // Steps forward one lane-width at a time until a 368-unit span is free for the three rows.
        while (!Sprite2.isSpaceFree(y - 92, 368)) {
            y += 23;
        }
        for (int i = 0; i < 3; ++i) {
            Sprite2 sprite2 = new Sprite2(2);
            sprite2.hit = true;
            sprite2.x = x;
            sprite2.y = y + (RandomSource.next() & 0x1);
            sprite2.forward = forward;
            Sprite2.addSprite(sprite2);
            sprite2 = new Sprite2(2);
            sprite2.hit = true;
            sprite2.x = x + 23;
            sprite2.y = y + (RandomSource.next() & 0x1);
            sprite2.forward = forward;
            Sprite2.addSprite(sprite2);
            // Rows are spaced 1.25 sprite heights apart.
            y += sprite2.getHeight() + (sprite2.getHeight() >> 2);
        }

    }

    private static void spawnItem(final int y, final int lane) {
        if (lane < 0 || lane > 3) {
            return;
        }
        final Sprite2 sprite = new Sprite2(3);
        final int x = ((3 - lane) * 23 - 23 - 11 - 2) + (sprite.getWidth() >> 1);
        int freeY;
        for (freeY = y; !Sprite2.isSpaceFree(freeY - 23, 92); freeY += 23) {
        }
        sprite.x = x;
        sprite.y = freeY + (RandomSource.next() & 0x1);
        Sprite2.addSprite(sprite);
    }

    private static void spawnBar(int y, final int lane) {
        final int x = (3 - lane) * 23 - 23 - 11 - 1;
        while (!Sprite2.isSpaceFree(y - 23, 92)) {
            y += 23;
        }
        // The four pieces form a cross around the bar: two side by side in the row and two 23
        // units before and after it.
        final int rightX = -(lane * 23) + 46;
        final int leftX = (-(lane * 23) + 46) - 23;
        spawnPiece(rightX, y);
        spawnPiece(leftX, y);
        spawnPiece(rightX + leftX >> 1, y - 23);
        spawnPiece(rightX + leftX >> 1, y + 23);
        final Sprite2 sprite = new Sprite2(5);
        sprite.x = x + (sprite.getWidth() >> 2) + (RandomSource.next() & 0x3);
        sprite.y = y + (sprite.getWidth() >> 2) - (RandomSource.next() & 0x3);
        Sprite2.addSprite(sprite);
    }

    private static void spawnPiece(final int x, final int y) {
        final Sprite2 sprite = new Sprite2(4);
        sprite.x = x;
        sprite.y = y;
        Sprite2.addSprite(sprite);
    }

    public static final void loadLevels() {
        // Levels are loaded only once; later calls return immediately.
        if (levelsLoaded) {
            return;
        }
        readEntry("/levels", 0, false);
        int pos = loadTables(2);
        for (int i = 0; i < 3; ++i) {
            // Three start cells (x, y), one per vehicle, follow the tables, read alternately into
            // vehicleStartX and vehicleStartY.
            vehicleStartX[i] = sharedBuffer[pos++];
            vehicleStartY[i] = sharedBuffer[pos++];
        }
        initProjectiles();
        levelsLoaded = true;
    }

    public static final void flushActive() {
        while (firstActiveSprite != null) {
            firstActiveSprite.removeFromWorld();
        }
    }

    public static final void advanceFrame(final boolean b, final boolean b2) {
        jobStarted = false;
        if (b) {
            final int dayFrames = driveFrame - dayStartTime;
            // 3840 frames after dayStartTime, key 41 is queued.
            if (dayFrames >= 3840) {
                setPendingKey(41);
            }
            ++driveFrame;
            updateSprites();
            if (b2) {
                if (!jobStarted) {
                    tickUnits();
                }
                Sprite2.handleInput();
                Sprite2.update();
                updateLabels();
            }
        }
        Sprite2.updateCamera();
        if (playerVehicle.size == 2) {
            Sprite2.update();
        }
        if (getScaledDistance() != 0) {
            // Converts the player's y in 16.16 fixed point into the number of cells travelled
            // along the route, then walks the map cell that many steps, x first and then y, toward
            // the target.
            final int progress = ((Sprite2.player.y << 16) / getScaledDistance()) * (getScaledDistance() / 35);
            int steps;
            if ((steps = progress >> 16) < 0) {
                steps = -steps;
            }
            byte walkX = getTripStartX();
            byte walkY = getTripStartY();
            final int deltaX = getTripTargetX() - walkX;
            final int deltaY = getTripTargetY() - walkY;
            while (steps > 0) {
                if (walkX != getTripTargetX()) {
                    if (deltaX < 0) {
                        --walkX;
                    } else {
                        ++walkX;
                    }
                } else if (walkY != getTripTargetY()) {
                    if (deltaY < 0) {
                        --walkY;
                    } else {
                        ++walkY;
                    }
                }
                --steps;
            }
            setMapCell(walkX, walkY);
        }
        // Reaching the target cell selects the unit in the stored direction.
        if (b && getScaledTargetDistance() <= 0) {
            selectUnit(getActiveJob());
        }
    }

    public static void handleCheat(final int code) {
        if (!cheatsEnabled) {
            return;
        }
        final int slot = getCurrentSlot();
        switch (code) {
            case 9253: {
                nextVehicle();
                break;
            }
            case 9779: {
                previousVehicle();
                break;
            }
            case 12388: {
                if (roundClockState != 0) {
                    tick += timeLeft;
                    break;
                }
                break;
            }
            case 24676: {
                roundScore += 1000;
                break;
            }
            case 8820: {
                dayEarnings += 10000;
                break;
            }
            case 29304: {
                if (careerMode) {
                    boostCount = 5;
                    break;
                }
                break;
            }
            case 13097: {
                if (slot == 9) {
                    setPendingKey(41);
                    break;
                }
                break;
            }
        }
    }

    // The player's vehicle (playerVehicle.type, 0..2) steps to the next or the previous one.
    private static void nextVehicle() {
        if (playerVehicle != null) {
            playerVehicle.type = (playerVehicle.type + 1) % 3;
        }
    }

    private static void previousVehicle() {
        if (playerVehicle != null) {
            playerVehicle.type = (playerVehicle.type + 2) % 3;
        }
    }

    public static int buildMask(final boolean diagonals) {
        int mask = 0;
        // Keypad digits map to a direction bitmask: 2 gives 1, 6 gives 2, 8 gives 4 and 4 gives 8;
        // with b set, the corner keys 1, 3, 7 and 9 add both adjacent bits.
        if ((diagonals && isKeyHeld(55)) || isKeyHeld(56) || (diagonals && isKeyHeld(57))) {
            mask = 4;
        }
        if ((diagonals && isKeyHeld(49)) || isKeyHeld(50) || (diagonals && isKeyHeld(51))) {
            mask |= 0x1;
        }
        if ((diagonals && isKeyHeld(51)) || isKeyHeld(54) || (diagonals && isKeyHeld(57))) {
            mask |= 0x2;
        }
        if ((diagonals && isKeyHeld(49)) || isKeyHeld(52) || (diagonals && isKeyHeld(55))) {
            mask |= 0x8;
        }
        return mask;
    }

    public static boolean isAnyPressed() {
        return isKeyPressed(8) || isKeyHeld(53);
    }

    /**
     * Fills the array from the end and returns the start index; the array must hold the digits,
     * the separators every three digits, '$' and the sign. Integer.MIN_VALUE stays negative after
     * negation and produces no digits.
     */
    public static int formatNumber(final int value, final char[] buf, final boolean withPlus) {
        final char separator = getName(117).charAt(0);
        int remaining = (value < 0) ? (-value) : value;
        int pos = buf.length;
        int digitCount = 0;
        if (remaining == 0) {
            buf[--pos] = '0';
        }
        while (remaining > 0) {
            if (digitCount != 0 && digitCount % 3 == 0) {
                buf[--pos] = separator;
            }
            ++digitCount;
            buf[--pos] = (char)(48 + remaining % 10);
            remaining /= 10;
        }
        buf[--pos] = '$';
        if (value < 0) {
            buf[--pos] = '-';
        } else if (withPlus) {
            buf[--pos] = '+';
        }
        return pos;
    }

    public final void resetLoading() {
        resetLoadProgress();
    }

    public final void resetLoadProgress() {
        stopSound();
        saveStep = 0;
        loadProgress[0] = 3;
        loadProgress[1] = 1;
    }

    public static final void advanceSaveStep() {
        // loadProgress[1] increases only for the first two sessions.
        if (saveStep < 2) {
            ++loadProgress[1];
        }
        ++saveStep;
    }

    public static void stepSaveSettings() {
        if (saveStep == 1) {
            saveRecord("gamedata");
        } else if (saveStep > 1 && getElapsedTicks() > 1000) {
            setPendingKey(45);
        }
        advanceSaveStep();
    }

    public static void stepSaveCareer() {
        if (saveStep == 1) {
            careerSaved = true;
            saveRecord("gamedata");
            saveRecord("emmagf");
        } else if (saveStep > 1 && getElapsedTicks() > 1000) {
            setPendingKey(45);
        }
        advanceSaveStep();
    }

    public final void onRestart() {
        // The mini-games paint their own scenery into the shared background buffer, so the road
        // is laid again each time the driving screen starts.
        drawBoard();
        clock.reset();
        playSound(3);
    }

    public static void onTick() {
        clock.start();
        advanceFrame(true, true);
    }

    public static void onPause() {
        clock.stop();
    }

    public static void onResume() {
        clock.resume();
    }

    public static void onExit() {
        flushActive();
    }

    // Takes the next n bits from a pool that is refilled from the random source.
    public static final int readBits(final int count) {
        // Returns n bits starting at poolIndex; if fewer than n remain below bit 31, the low part
        // comes from the old pool and the rest from a freshly drawn value, so n must be at most
        // 31.
        int bits = randomPool >> poolIndex & (1 << count) - 1;
        if (poolIndex + count > 31) {
            bits &= (1 << 31 - poolIndex) - 1;
            randomPool = RandomSource.next();
            // New index counts the bits already taken from the fresh pool; e.g. poolIndex 28, n 5
            // takes 3 old bits and 2 new ones (placed above the old ones), leaving poolIndex 2.
            poolIndex = count - (31 - poolIndex);
            bits |= (randomPool & (1 << poolIndex) - 1) << count - poolIndex;
        } else {
            poolIndex += count;
        }
        return bits;
    }

    // The x and y offsets per direction are packed as 4-bit values in the two constants.
    public static final void drawBorder(final Graphics graphics, final int x, final int y, final int startDir, final int endDir) {
        // Each direction selects a 4-bit field (direction & 7, shifted by 4 bits per step) from
        // each constant; subtracting 1 turns the field into an offset of -1, 0 or +1 added at the
        // start and end of the line.
        drawLine(graphics, x - ((74273 >> ((startDir & 0x7) << 2) & 0xF) - 1), y - ((19013888 >> ((startDir & 0x7) << 2) & 0xF) - 1), x + ((74273 >> ((endDir & 0x7) << 2) & 0xF) - 1), y + ((19013888 >> ((endDir & 0x7) << 2) & 0xF) - 1));
    }

    public static void initProjectiles() {
        if (projectilesCreated) {
            clearProjectiles();
            return;
        }
        // The pool holds 64 projectiles, created once; later calls only clear them.
        for (int i = 63; i >= 0; --i) {
            projectilePool[i] = new Projectile(midlet, i);
        }
        projectileCount = 0;
        projectilesCreated = true;
    }

    public static void clearProjectiles() {
        // Relies on removeFromWorld lowering projectileCount; otherwise this loop never ends.
        while (projectileCount != 0) {
            projectilePool[0].removeFromWorld();
        }
        Projectile.activeCount = 0;
    }

    public static void drawProjectile(final Projectile projectile, final int n, final int n2) {
        drawProjectile(graphics, projectile, n, n2);
    }

    public static void drawProjectile(final Graphics graphics, final Projectile projectile, final int i, final int n) {
        graphics.setColor(16763955);
        // Positions pack x in the high 32 bits and y in the low 32 bits; multiplying by 12/49152
        // scales them to pixels.
        final int x = (int)(projectile.position >> 32) * 12 / 49152;
        final int y = (int)projectile.position * 12 / 49152;
        final int radius = (12 - (i * 10 >> 2) + 5) * 12 / 12;
        final int diameter = radius << 1;
        graphics.fillArc(x - radius + 1, y - radius, diameter, diameter, 75 + (radius + n), 26);
        graphics.fillArc(x - radius,     y - radius, diameter, diameter, 75 + (radius + n) + 90, 26);
        graphics.fillArc(x - radius + 1, y - radius, diameter, diameter, 75 + (radius + n) + 180, 26);
        graphics.fillArc(x - radius + 1, y - radius, diameter, diameter, 75 + (radius + n) + 270, 26);
        graphics.fillRect(x - 2, y - 2, 5, 5);
        if (i < 3) {
            graphics.setColor(16746530);
            drawLine(graphics, x - sinScaled(radius + i, 5), y - sinScaled(radius + i + 90, 5), x + sinScaled(radius + i, 5), y + sinScaled(radius + i + 90, 5));
            drawLine(graphics, x - sinScaled(radius + i + 90, 5), y - sinScaled(radius + i + 90 + 90, 5), x + sinScaled(radius + i + 90, 5), y + sinScaled(radius + i + 90 + 90, 5));
        }
        if (i == 2) {
            graphics.setColor(16720384);
            graphics.fillRect(x - 1, y - 1, 3, 3);
        }
    }

    public static void drawTrail(final Projectile projectile, final int n) {
        drawOutfitAt(graphics, 56, fromFixed((int)(projectile.position >> 32) + ((int)(projectile.velocity >> 32) * n >> 8)), fromFixed((int)projectile.position + ((int)projectile.velocity * n >> 8)), projectile.range++);
    }

    public static void drawProjectileLabel(final Projectile projectile, final int n) {
        final int start = formatNumber(projectile.heading, charBuf, false);
        final int x = (int)(projectile.position >> 32) * 12 / 49152;
        // Labels are clamped to within 10 pixels of each edge of the 128-pixel-wide view.
        final int min = viewLeft + 10;
        final int max = viewLeft + 128 - 10;
        drawTextObject(0, graphics, charBuf, start, charBuf.length - start, (x < min) ? min : ((x > max) ? max : x), (int)projectile.position * 12 / 49152 - ((n * n >> 8) * 9 >> 8), 3);
    }

    public static void drawColorEffect(final Graphics graphics, final int x, final int y, final int pattern, final int scale, final int evenColor, final int oddColor) {
        // Scaling each packed nibble by scale and shifting right by 4 gives per-nibble offsets;
        // carries between nibbles are possible when scale exceeds 16.
        final int evenNibbles = (pattern & 0xF0F0F0F) * scale >> 4;
        final int oddNibbles = (pattern & 0xF0F0F0) * scale >> 4;
        graphics.setColor(((pattern & 0x1) == 0x0) ? evenColor : oddColor);
        drawBorder(graphics, x + (evenNibbles & 0xF), y - (oddNibbles >> 4 & 0xF), evenNibbles, evenNibbles + 1);
        drawBorder(graphics, x - (evenNibbles >> 8 & 0xF), y + (oddNibbles >> 12 & 0xF), evenNibbles >> 8, (evenNibbles >> 7) + 1);
        drawBorder(graphics, x + (evenNibbles >> 16 & 0xF), y - (oddNibbles >> 20 & 0xF), evenNibbles >> 16, (evenNibbles >> 15) + 1);
        drawBorder(graphics, x - (evenNibbles >> 24 & 0xF), y + (oddNibbles >> 28 & 0xF), oddNibbles >> 12, (oddNibbles >> 12) + 1);
    }


    /**
     * Picks one of two fixed color pairs by flag and hands both to drawColorEffect; the pair values
     * are the only thing that differs between the two states.
     */
    public static void drawBar(Graphics g, int x, int y, int w, int h, boolean flag) {
        drawColorEffect(g, x, y, w, h, flag ? 2496536 : 7759976, flag ? 5851467 : 11114891);
    }

    public static void drawEntity(Projectile e, int i) {
        long position = e.position;
        // Position packs x in the high 32 bits and y in the low 32 bits; each half is scaled by
        // 12/49152, so 49152 maps to 12 pixels.
        int x = (int)(position >> 32) * 12 / 49152;
        int y = (int)position * 12 / 49152;
        // The low 16 bits of heading, less range, scaled by i/256, offsets x; with i = 256 the
        // offset is taken unscaled.
        int pointX = x + (((e.heading & 0xffff) - e.range) * i >> 8);
        // The high 16 bits of heading give the y offset; the arithmetic shift keeps its sign.
        int pointY = y + (((e.heading >> 16) - e.range) * i >> 8);
        // The point radius is i/128, so i = 256 gives radius 2.
        drawPoint(Main.graphics, pointX, pointY, i >> 7);
    }

    public static void drawPoint(Graphics g, int x, int y, int radius) {
        drawOutfitAt(g, 35, x, y, radius);
    }

    public static final int currentTime() {
        return RandomSource.next();
    }

    /**
     * Stores one entry in the first slot whose slotStates entry is 0; when all ten are taken the call
     * returns and the entry is dropped.
     */
    public static final void addSlot(int state, long position, long step, int frame)
    {
        int k;
        if((k = findFreeSlot()) == -1)
            return;
        // A slot state of 1 is the only value drawSlots treats as live, so callers pass 1 for an
        // entry that should be drawn.
        slotStates[k] = state;
        slotPositions[k] = position;
        slotSteps[k] = step;
        slotFrames[k] = frame;
    }

    public static final void drawPanel(Graphics g, int x, int y, int w, int h, boolean flag)
    {
        saveClip(g);
        setClipRect(g, x, y, w, h);
        drawSlots(g, flag);
        restoreClip(g);
    }

    private static final void drawSlots(Graphics g, boolean flag)
    {
        // Only slots with state 1 are drawn and then bounds-checked; any other nonzero value
        // keeps the slot reserved but undrawn.
        for(int i = 0; i < 10; i++)
            switch(slotStates[i])
            {
            case 1:
                drawSlot(g, i, flag);
                updateSlot(i, true);
                break;
            }

    }

    public static final void clearSlots()
    {
        for(int i = 0; i < 10; i++)
            slotStates[i] = 0;
    }

    /**
     * Frees the slot once its position passes x 148 or y 124; with flag set it is also freed when
     * either coordinate goes below 0.
     */
    private static final void updateSlot(int i, boolean flag)
    {
        long position = slotPositions[i];
        int x = fromFixed((int)(position >> 32));
        int y = fromFixed((int)position);
        // 148 and 124 mark the far edges a slot may reach before it is dropped.
        if(y > 124 || x > 148)
            slotStates[i] = 0;
        if(flag && (x < 0 || y < 0))
            slotStates[i] = 0;
    }

    private static final int findFreeSlot()
    {
        for(int i = 0; i < 10; i++)
            if(slotStates[i] == 0)
                return i;

        return -1;
    }

    /**
     * slotSteps holds the slot's per-frame step, x high and y low; slotDragX and slotLiftY are taken
     * off each half before it is applied.
     */
    private static final void drawSlot(Graphics g, int i, boolean flag)
    {
        long l = slotSteps[i];
        int stepX = ((int)(l >> 32));
        int stepY = ((int)l);
        // The x step is kept at 0 or above after the offset is subtracted.
        int clampedX = stepX - slotDragX >= 0 ? stepX - slotDragX : 0;
        // The y step is kept at 0 or below, so slots only move up or stay still vertically.
        int clampedY = stepY - slotLiftY <= 0 ? stepY - slotLiftY : 0;
        if(flag)
        {
            l = slotPositions[i];
            // x in the high half, y in the low half; both halves are added separately
            long step = ((long)clampedX << 32) | clampedY & 0xffffffffL;
            // The halves are added separately so that a carry out of y never reaches x.
            slotPositions[i] = ((long)((int)(step >> 32) + (int)(l >> 32)) << 32) | (int)step + (int)l & 0xffffffffL;
            // The clamped step is stored back, so the clamp and offset apply again on every later
            // frame.
            slotSteps[i] = step;
        }
        drawOutfitAt(g, 36, fromFixed((int)(slotPositions[i] >> 32)), fromFixed((int)slotPositions[i]), slotFrames[i]);
    }

    public static void drawIcon(int x, int y) {
        drawOutfitAt(graphics, 23, x, y, tick);
    }

    public final void resetRound() {
        focused2 = false;
        // In career mode roundScore, specialsCaught and roundTotal carry over; otherwise roundTotal
        // starts at Integer.MIN_VALUE.
        if(!careerMode)
        {
            roundScore = 0;
            specialsCaught = 0;
            roundTotal = 0x80000000;
        }
        roundWon = false;
    }

    /**
     * Gives 320 at levels 0 and 1 and grows by 80 every two levels, for example 400 at level 2;
     * level 9 returns 720.
     */
    public static final int computeTimeLimit() {
        if(level == 9)
            return 720;
        else
            return (20 + 5 * (level >> 1)) << 4;
    }

    public final void startRound() {
        roundWon = false;
        roundScore = 0;
        roundTotal = 0;
        tick = 0;
        specialsCaught = 0;
        timeLeft = 0;
        // A fresh game restarts at level 0 and recomputes the time limit; a career game keeps
        // both.
        if(!careerMode)
        {
            level = 0;
            timeLimit = computeTimeLimit();
        }
        // Teardown, layout and sprite reset come before the mode-specific start so each mode
        // begins from an empty world.
        exitLevel();
        initLayout();
        resetState();
        switch(miniGame)
        {
        case 3:
            drawTitle();
            break;

        case 0:
            midlet.startCollectorGame();
            break;

        case 4:
            midlet.initWaves();
            break;

        case 5:
            midlet.attachSpinner();
            break;

        case 1:
            midlet.resetSlots();
            break;

        case 2:
            midlet.startWalkerGame();
            break;
        }
        // roundClockState is 1 during a round; endRound sets it back to 0.
        roundClockState = 1;
        initMode();
    }

    public static void initLayout()
    {
        boardOriginX = toFixed(48);
        boardOriginY = toFixed(48);
        // The scroll point sits 64 units right of the board x and 52 below the board y, both in
        // fixed point, packed with x high and y low.
        int scrollX = boardOriginX + toFixed(64);
        int scrollY = boardOriginY + toFixed(52);
        setScroll(((long)scrollX << 32) | scrollY & 0xffffffffL);
        updateViewBounds();
    }

    public static void endRound()
    {
        resumeLevel();
        shownPoints = dayEarnings;
        if(careerMode)
        {
            // retreatUnit's result replaces roundScore only when the round was not won.
            int delta = retreatUnit(currentJob, roundWon, false);
            if(!roundWon)
                roundScore = delta;
            shownPoints = dayEarnings;
        }
        if(miniGame == 4)
        {
            // Mode 4 drops both short arrays at round end, so they must be rebuilt before that
            // mode runs again.
            waveWidthsA = null;
            waveWidthsB = null;
        }
        switch(miniGame)
        {
        case 5:
            midlet.clearSpinner();
            break;

        case 0:
            midlet.clearSession();
            break;

        case 2:
            releaseWalker();
            break;
        }
        roundClockState = 0;
        clearSlots();
    }

    public static void tickLoadMiniGame()
    {
        // The flag word has 0x1002, a bit chosen by miniGame above 8192, and a bit chosen by
        // soundVariant above 524288; callers must keep miniGame and soundVariant small enough that these bits stay
        // apart.
        if(tryLoad(0x1002 | 8192 << miniGame | 524288 << soundVariant))
            setPendingKey(45);
    }

    public static void tick() {
        tick++;
        roundClock.update();
        // timeLeft is the time left, the limit less the ticks since timerStartTick; it goes
        // negative once the limit runs out.
        timeLeft = (timerStartTick + timeLimit) - tick;
        if(timeLeft < 0)
        {
            roundTotal += roundScore;
            // The round is won once roundScore reaches targetScore; career play always counts as
            // won.
            roundWon = careerMode || roundScore >= targetScore;
            // Career play and lost rounds both end with key 48; only a won free-play round moves
            // on to the next level with key 50.
            if(careerMode || !roundWon)
            {
                setPendingKey(48);
                return;
            }
            level++;
            if(!careerMode)
                timeLimit = computeTimeLimit();
            setPendingKey(50);
            return;
        }
        updateSprites();
        switch(miniGame)
        {
        case 3:
            midlet.updateSlots();
            break;

        case 0:
            midlet.updateCollector();
            break;

        case 1:
            midlet.updateFrame();
            break;

        case 2:
            midlet.updateSpawns();
            break;

        case 4:
            midlet.tickStage();
            break;

        case 5:
            midlet.updateBase();
            break;
        }
    }

    public static void updateTiming() {
        clearPressed();
        clearHeld();
        if(timeLeft < timeLimit)
            timeLeft += Math.max(1, (timeLimit - timeLeft) / 6);
        // After 2900 elapsed ticks the timer is re-based and key 49 is queued.
        if(getElapsedTicks() > 2900)
        {
            timerStartTick = tick;
            setPendingKey(49);
        }
    }

    public static void advanceTimer() {
        if(timeLeft < timeLimit)
            timeLeft += Math.max(1, (timeLimit - timeLeft) >> 2);
        if(getElapsedTicks() > 2900)
        {
            timerStartTick = tick;
            setPendingKey(51);
        }
    }

    public static void checkTimeout() {
        // Free play at level 10 or above ends as a win at once with key 48; otherwise key 52
        // is queued after 4500 ticks.
        if(careerMode || level < 10)
        {
            roundClock.update();
            if(getElapsedTicks() <= 4500)
                return;
            timerStartTick = tick;
            setPendingKey(52);
        } else
        {
            roundWon = true;
            setPendingKey(48);
            return;
        }
    }

    public static void initMode() {
        // Every mode clears the special and the counters before its own target score is read.
        specialSlotIndex = -1;
        specialStartTick = 0;
        tick = 0;
        roundScore = 0;
        switch(miniGame)
        {
        case 3: // '\003'
            targetScore = getShootingGoal();
            resetGame();
            break;

        case 0: // '\0'
            targetScore = getCollectorGoal();
            midlet.restartGame();
            break;

        case 4: // '\004'
            targetScore = getCatchGoal();
            midlet.resetStage();
            break;

        case 5: // '\005'
            targetScore = getRoundLimit();
            midlet.resetRepeat();
            break;

        case 1: // '\001'
            targetScore = getScoreGoal();
            midlet.reloadLevel();
            break;

        case 2: // '\002'
            targetScore = getWalkerGoal();
            midlet.startLevel();
            break;
        }
    }

    public static final void drawSpiral(Graphics g, int cx, int y, int angle, int startR, int endR, int amplitudeGrowth, int angleStep, int sway)
    {
        // Size, amplitude and sway are held in 8.8 fixed point so small steps add up over the
        // loop.
        int size = startR << 8;
        // Each row step is startR*150/256; a startR small enough to make this 0, or y smaller than
        // it, leads to a divide by zero below.
        int yStep = (startR * 150) >> 8;
        int radiusStep = ((endR - startR) << 8) / (y / yStep);
        int amplitude = 0;
        int amplitudeStep = ((amplitudeGrowth << 8) / (y / yStep));
        int swayStep = ((sway << 8) / (y / yStep));
        int swayOffset = 0;
        for(int yPos = y; yPos >= -endR; yPos -= yStep)
        {
            // The second sine term has a quarter of the weight; subtracting size>>9, half the
            // diameter, centers each disc on its x.
            int x = cx - ((swayOffset + sinScaled(angle * 10, amplitude)) + (sinScaled(angle * 25 + 60, amplitude) >> 2) >> 8) - (size >> 9);
            g.fillArc(x, yPos, size >> 8, size >> 8, 0, 360);
            size += radiusStep;
            amplitude += amplitudeStep;
            angle -= angleStep;
            swayOffset -= swayStep;
        }

    }

    public final void drawDoublePanel(Graphics g, int x, int y, int panelSize, int panelHeight, int panel1Start, int panel1Scrollamount, int panel2Start, int panel2Scrollamount)
    {
        drawSplitPanel(g, x, y, panelSize, panelHeight, panel1Start, panel1Scrollamount);
        // The second panel's width is 128 less the first width less y.
        drawSplitPanel(g, x, y, 128 - panelSize - y, panelHeight, panel2Start, panel2Scrollamount);
    }

    public static void drawSplitPanel(Graphics g, int x, int y, int w, int h, int scrollAreaStart, int scrollAreaScrollAmount)
    {
        drawOutfitAt(g, x, w, h, scrollAreaStart);
        drawOutfitAt(g, x, w, (104 - h) - y, scrollAreaScrollAmount);
    }

    public static String formatStatus()
    {
        setText(getName(0x6b));
        // formatNumber writes the digits right-aligned in an 11-char buffer and returns the start
        // index, so 11 - index is the digit count.
        int digitStart = formatNumber(dayEarnings - roundScore, charBuf, false);
        replacePlaceholder(textBuffer, 0, String.valueOf(charBuf, digitStart, 11 - digitStart));
        digitStart = formatNumber(roundScore, charBuf, false);
        replacePlaceholder(textBuffer, 1, String.valueOf(charBuf, digitStart, 11 - digitStart));
        digitStart = formatNumber(dayEarnings, charBuf, false);
        replacePlaceholder(textBuffer, 2, String.valueOf(charBuf, digitStart, 11 - digitStart));
        digitStart = formatNumber(getDayGoal(currentDay), charBuf, false);
        replacePlaceholder(textBuffer, 3, String.valueOf(charBuf, digitStart, 11 - digitStart));
        // Column 6 of row currentDay in table 16 is subtracted from dayEarnings.
        digitStart = formatNumber(dayEarnings - dataTables[16][rowStride[16] * currentDay + 6], charBuf, false);
        replacePlaceholder(textBuffer, 4, String.valueOf(charBuf, digitStart, 11 - digitStart));
        return textBuffer.toString();
    }

    public static void drawLabel(long position, boolean facingLeft, int charge)
    {
        // charge of 0, 1 or any other value picks icon 24, 25 or 26; the -6/-11 shift moves the
        // icon's top-left from the anchor.
        drawOutfitAt(graphics, charge != 0 ? charge != 1 ? 26 : 25 : 24, fromFixed((int)(position >> 32)) - 6, fromFixed((int)position) - 11, facingLeft ? 0 : 1);
    }

    public static final void disposeSprites()
    {
        // The next link is read before the removal, because removeFromWorld can detach the current
        // sprite.
        for(Sprite sprite = firstActiveSprite; sprite != null;)
        {
            Sprite candidate = sprite;
            sprite = sprite.nextActive();
            // Sprites of type 9, 12 and 17 stay alive across this dispose.
            if(candidate.type != 9 && candidate.type != 12 && candidate.type != 17)
                candidate.removeFromWorld();
        }

    }

    public static void resetState()
    {
        // In career mode, specialsLeft adds 1 to 3 more on top of boostCount, and the sum is
        // capped at 5; otherwise it is 0.
        specialsLeft = careerMode ? Math.min(boostCount + (randomMod(3) + 1), 5) - boostCount : 0;
        // Loops until the list is empty, since each removal changes the head.
        for(; firstActiveSprite != null;)
            firstActiveSprite.removeFromWorld();

        if(!careerMode)
            level = 0;
    }

    public static void catchSpecial()
    {
        specialSlotIndex = -1;
        specialStartTick = tick;
        specialsLeft--;
        specialsCaught++;
        Projectile.spawnTarget();
    }

    public static final void drawPlayfield(boolean flag)
    {
        if(isFullRepaint())
        {
            // The long literal packs two 32-bit halves for pushRegion.
            pushRegion(51547996264L);
            fillScreen(15591376);
            popTransform();
        }
        switch(miniGame)
        {
        case 3: // '\003'
            midlet.renderShooting(flag);
            break;

        case 0: // '\0'
            midlet.renderCollector();
            break;

        case 1: // '\001'
            midlet.paintGame(flag);
            break;

        case 2: // '\002'
            midlet.renderGame(flag);
            break;

        case 4: // '\004'
            midlet.drawScene();
            break;

        case 5: // '\005'
            renderWorld();
            break;
        default:
            break;
        }
        // The shown value is the live round score when flag is set and the frozen shownPoints
        // otherwise; 720 is the largest limit computeTimeLimit returns.
        drawDialog(true, timeLeft, timeLimit, flag ? roundScore : shownPoints, getCurrentSlot() != 67, 720, !careerMode && roundScore >= targetScore, 14758191, true);
    }

    public static final void drawTimeRemaining()
    {
        if(careerMode)
        {
            // Elapsed time in whole seconds picks a text index after 0x92.
            drawMessage(getName(0x92 + getElapsedTicks() / 1000), "", 1000);
            return;
        } else
        {
            drawScore();
            return;
        }
    }

    public static final void drawScore()
    {
        setText(getName(0x97));
        int digitStart = formatNumber(targetScore, charBuf, false);
        replacePlaceholder(textBuffer, 0, String.valueOf(charBuf, digitStart, 11 - digitStart));
        String goalText = textBuffer.toString();
        setText(getName(0x96));
        replacePlaceholder(textBuffer, 0, String.valueOf(level + 1));
        drawMessage(textBuffer.toString(), goalText, 3000);
    }

    public static void drawSummary()
    {
        pushRelativeRegion(0, 12, 128, 104);
        String title = getName(careerMode ? 0x95 : roundWon ? 0x77 : 0x78);
        int textY = 52;
        if(getElapsedTicks() < 1500)
        {
            // Swings 540 degrees over 1500 ticks while the height shrinks from 52 to 0, so the
            // text bounces down and settles at y 52.
            int angle = (360 + 180) * getElapsedTicks() / 1500;
            int amplitude = 52 * (1500 - getElapsedTicks()) / 1500;
            int bounce = sinScaled(angle + 90, amplitude);
            textY = 52 - (bounce >= 0 ? bounce : -bounce);
        }
        drawTextString(0, graphics, title, 64, textY - (careerMode ? 0 : getTextHeight(0)), 17);
        if(!careerMode)
        {
            setText(getName(0x98));
            int digitStart = formatNumber(roundScore, charBuf, false);
            replacePlaceholder(textBuffer, 0, String.valueOf(charBuf, digitStart, 11 - digitStart));
            String scoreText = textBuffer.toString();
            drawTextString(0, graphics, scoreText, 64, textY, 17);
            setText(getName(153));
            digitStart = formatNumber(targetScore, charBuf, false);
            replacePlaceholder(textBuffer, 0, String.valueOf(charBuf, digitStart, 11 - digitStart));
            String goalText = textBuffer.toString();
            drawTextString(0, graphics, goalText, 64, textY + getTextHeight(0), 17);
        }
        popTransform();
    }

    public static int drawBackdrop(Graphics g, int x, int y)
    {
        g.fillRect(x, y, 128, 104 - y);
        int yOffset = (104 - y) >> 1;
        g.fillRect(x, y - yOffset, 128 - x, yOffset);
        return yOffset;
    }

    public static void drawMessage(String topText, String bottomText, int period)
    {
        pushRelativeRegion(0, 12, 128, 104);
        int angle;
        // Maps the cycle to 0..290 degrees and holds at 90 from 90 to 180, so the text rises,
        // pauses and then falls.
        if((angle = (getElapsedTicks() % period * 290) / period) > 90 && angle <= 180)
            angle = 90;
        else
        if(angle > 180)
            angle -= 90;
        angle = angle >= 0 ? angle : 0;
        angle = angle <= 180 ? angle : 180;
        int y = sinScaled(angle, 52);
        y = y >= 0 ? y : -y;
        // Past 90 the text moves into the lower half, from 52 to 104.
        if(angle > 90)
            y = 104 - y;
        if(topText != null)
            drawTextString(0, graphics, topText, 64, y, 3);
        if(bottomText != null)
            drawTextString(0, graphics, bottomText, 64, y + getTextHeight(0), 3);
        popTransform();
    }

    public static void drawHeader(Graphics g, int height)
    {
        fillGradient(g, height, 12, 116, 2263278, 13493499);
    }

    public static void drawFooter(Graphics g, int height, int top, int bottom)
    {
        fillGradient(g, height, 12, 117, top, bottom);
    }

    // Fills two side strips with a 16-step vertical gradient from top to bottom color.
    public static void fillGradient(Graphics g, int height, int leftWidth, int rightX, int top, int bottom)
    {
        int y = 0;
        // The height is split into 16 bands; the remainder of height/16 is left unfilled.
        int blockHeight = height >> 4;
        int startR = top & 0xff0000;
        // Green and blue are shifted into the top byte range so that the 16-step increments keep
        // their fraction bits.
        int startG = (top & 0xff00) << 8;
        int startB = (top & 0xff) << 16;
        int rStep = ((bottom & 0xff0000) - startR) >> 4;
        int gStep = (((bottom & 0xff00) << 8) - startG) >> 4;
        int bStep = (((bottom & 0xff) << 16) - startB) >> 4;
        for(int idx16 = 0; idx16 < 16; idx16++)
        {
            g.setColor(((startR & 0xff0000) | (startG >> 16) << 8 | startB >> 16));
            g.fillRect(0, y, leftWidth, blockHeight);
            // A left strip 128 wide already covers the screen, so the right strip is skipped.
            if(leftWidth != 128)
                g.fillRect(
                        rightX,
                        y,
                        128 - rightX,
                        blockHeight);
            y += blockHeight;
            startR += rStep;
            startG += gStep;
            startB += bStep;
        }

    }

    // Draws the board frame and its grid of three rows by four cells.
    public static void drawBoard(Graphics g)
    {
        saveClip(g);
        g.setClip(12, 0, 104, 104);
        g.setColor(dataTables[8][rowStride[8] * colorScheme + 2]);
        g.fillRect(12, 0, 104, 104);
        int cellTop = 0;
        restoreClip(g);
        int trimColor = dataTables[8][rowStride[8] * colorScheme + 1];
        g.setColor(0);
        drawVLine(g, 12, 0, 104);
        drawVLine(g, 116, 0, 104);
        g.setColor(dataTables[8][rowStride[8] * colorScheme + 0]);
        drawVLine(g, 13, 0, 104);
        drawVLine(g, 115, 0, 104);
        g.setColor(0xaaaaaa);
        g.fillRect(13, 0, 103, 5);
        g.setColor(16777215);
        g.fillRect(14, 1, 100, 2);
        g.setColor(trimColor);
        g.fillRect(13, 5, 103, 2);
        for(int boardRow = 0; boardRow < 3; boardRow++)
        {
            for(int boardColumn = 0; boardColumn < 4; boardColumn++)
            {
                // Cells are 23 pixels apart from x 22 and 31 apart in rows from y 5.
                int cellLeft = 20 + boardColumn * 23 + 2;
                cellTop = 5 + boardRow * 31;
                g.setColor(0x777777);
                g.fillRect(cellLeft, cellTop, 15, 22);
                g.setColor(0x444444);
                g.fillRect(cellLeft + 2, cellTop + 5, 11, 17);
                g.setColor(0x777777);
                g.fillRect(cellLeft + 2, cellTop + 5, 1, 1);
                g.fillRect((cellLeft + 2 + 11) - 1, cellTop + 5, 1, 1);
                g.setColor(0xffffff);
                g.fillRect(cellLeft - 2, cellTop - 2, 19, 2);
                g.fillRect(cellLeft - 2, cellTop - 2, 2, 24);
                g.fillRect(cellLeft + 15, cellTop - 2, 2, 24);
                g.setColor(8406609);
                drawHLine(g, cellLeft, cellTop, (cellLeft + 15) - 1);
                drawVLine(g, cellLeft, cellTop, cellTop + 22);
                drawVLine(g, (cellLeft + 15) - 1, cellTop, cellTop + 22);
                drawHLine(g, cellLeft - 2, cellTop - 3, cellLeft + 15 + 1);
                drawVLine(g, cellLeft - 3, cellTop - 2, cellTop + 22);
                drawVLine(g, cellLeft + 15 + 2, cellTop - 2, cellTop + 22);
                drawLine(g, cellLeft - 2, cellTop - 2, cellLeft - 1, cellTop - 1);
                drawLine(g, cellLeft + 15 + 1, cellTop - 2, cellLeft + 15, cellTop - 1);
                g.setColor(13382451);
                g.fillRect(cellLeft - 3, cellTop + 22 + 1, 21, 3);
                g.setColor(10030090);
                drawHLine(g, cellLeft - 1, cellTop + 22 + 3, cellLeft + 15 + 1);
                g.setColor(0);
                drawHLine(g, cellLeft - 2, cellTop + 22, cellLeft + 15 + 1);
                drawHLine(g, cellLeft - 2, cellTop + 22 + 4, cellLeft + 15 + 1);
                drawVLine(g, cellLeft - 3, cellTop + 22 + 1, cellTop + 22 + 3);
                drawVLine(g, cellLeft - 3 + 15 + 5, cellTop + 22 + 1, cellTop + 22 + 3);
                g.setColor(dataTables[8][rowStride[8] * colorScheme + 1]);
                g.fillRect(cellLeft - 2, cellTop + 22 + 5, 19, 2);
            }

        }

        // After the loop cellTop holds the last row's y, 67; adding 30 places the bottom bar at
        // 97.
        cellTop += 30;
        g.setColor(0xaaaaaa);
        g.fillRect(13, cellTop, 103, 5);
        g.setColor(16777215);
        g.fillRect(14, cellTop + 1, 100, 2);
        g.setColor(trimColor);
        g.fillRect(13, cellTop + 5, 103, 2);
    }


   public static void drawCell(Graphics g, int column, int row, int color) {
      int x = 20 + 23 * column + 2;
      int y = 5 + 31 * row;
      g.setColor(color);
      g.fillRect(x + 1, y + 1, 13, 20);
      // Clearing each channel's low bit before shifting halves every RGB component with no carry
      // into the next channel.
      g.setColor((color & 0xfefefe) >> 1);
      g.fillRect(x + 2, y + 5, 11, 17);
      g.setColor(color);
      g.fillRect(x + 2, y + 5, 1, 1);
      g.fillRect(x + 2 + 11 - 1, y + 5, 1, 1);
   }

   public static void addScore(long position, int amount) {
      int points = amount * 5;
      roundScore += points;
      Projectile.spawnProjectile(45, 0, 0L, position, 700 + randomMod(400), points);
   }

   public static int getCollectorGoal() {
      // Takes 90% of the table value, rounded down to a multiple of 50, for example 1000 gives 900
      // and 333 gives 250. Integer division happens in this order, so moving the * 90 after the
      // divide would change the result.
      return dataTables[15][rowStride[15] * level + 0] * 50 * 90 / 100 / 50 * 50;
   }

   public final void startCollectorGame() {
      this.drawBackdrop();
      this.lastSpawnLane = -1;
      this.carCount = 0;
      this.personCount = 0;
      guardY = 0;
      guardColumn = -1;
      guardInTopRow = false;
      this.lastLaneSpawnTick = 0;
      this.collectorUnit = Unit.spawnCollector(midlet);
      this.spawnPeople();
   }

   public final void clearSession() {
      this.collectorUnit = null;
   }

   public final void updateCollector() {
      if (dataTables[15][rowStride[15] * level + 1] > this.carCount) {
         this.spawnItem();
      }

      if (5 > this.personCount) {
         this.spawnPeople();
      }

      if (specialsLeft != 0 && specialStartTick + 120 < tick) {
         if (readBits(7) < 7) {
            specialStartTick = tick;

            long position;
            // Spins until spawnOffset yields a cell other than the collector's own (defaultPos);
            // the 3-bit roll covers all 8 cells, so another one always comes up.
            while ((position = Unit.spawnOffset(readBits(3))) == Unit.defaultPos()) {
            }

            Unit.spawnBonus(midlet, position);
         }
      }

   }

   public final void restartGame() {
      disposeSprites();
      this.carCount = 0;
      this.personCount = 0;
      guardY = 0;
      guardColumn = -1;
      guardInTopRow = false;
      this.lastLaneSpawnTick = 0;
      this.collectorUnit.setState(0);
   }

   private final void drawBackdrop() {
      drawGrid(backgroundGraphics);
   }

   public final void spawnItem() {
      // Spawns are throttled to at most one every 10 ticks; lastLaneSpawnTick holds the tick of the
      // last spawn.
      if (this.lastLaneSpawnTick + 10 > tick) {
         return;
      }
      
      if (readBits(7) < 20) {
         int slot;
         // Rerolls while the pick repeats the previous slot and that slot has already been used
         // twice in a row, so one column gets at most two consecutive spawns.
         while ((slot = RandomSource.next() & 3) == this.lastSpawnLane && this.laneRepeatCount >= 1) {
         }

         if (slot == this.lastSpawnLane) {
            ++this.laneRepeatCount;
         } else {
            this.lastSpawnLane = slot;
            this.laneRepeatCount = 0;
         }

         // positions and velocities pack x into the high 32 bits and y into the low 32 bits
         long velocity = (long)0 << 32 | 6007 & 4294967295L;
         int startY = -toFixed(11);
         // A slot's first spawn fixes its direction for the rest of that slot's lifetime: units in
         // an open slot start below the board and move upward with negative y velocity, blocked
         // slots keep the downward start above it.
         if (!this.isSlotBlocked(slot)) {
            velocity = (long)0 << 32 | -6007 & 4294967295L;
            startY = toFixed(104) + toFixed(11);
         }

         int x = toFixed(18 + 11 + slot * 23) + boardOriginX;
         int y = startY + boardOriginY;
         // Positions pack fixed-point x into the high 32 bits and y into the low 32; masking y
         // keeps a negative value from sign-extending over x.
         long position = (long)x << 32 | y & 4294967295L;
         ++this.carCount;
         Unit.launch(midlet, position, velocity, slot);
         this.lastLaneSpawnTick = tick;
      }
   }

   public final boolean isSlotBlocked(int slot) {
      // The direction per slot is 0 when undecided, 1 for open, -1 for blocked; a single random bit
      // settles it once and the choice sticks until detachUnit resets it to 0.
      if (this.laneDirections[slot] == 0) {
         if (readBits(1) == 0) {
            this.laneDirections[slot] = 1;
            return false;
         }

         this.laneDirections[slot] = -1;
         return true;
      } else if (this.laneDirections[slot] == 1) {
         return false;
      } else {
         return true;
      }
   }

   private final void spawnPeople() {
      int added = 0;
      // A nonzero table rate r fires once every 720/(r+1) ticks, offset by 3; for example r=5
      // fires when (tick-3) is a multiple of 120. A zero rate is skipped, which also avoids
      // treating 720/1 as a real period.
      if (dataTables[15][rowStride[15] * level + 3] != 0 && (tick - 3) % (720 / (dataTables[15][rowStride[15] * level + 3] + 1)) == 0) {
         added += Unit.spawnAtRandomPosition(midlet, 15);
      }

      if (dataTables[15][rowStride[15] * level + 2] != 0 && (tick - 3) % (720 / (dataTables[15][rowStride[15] * level + 2] + 1)) == 0) {
         added += Unit.spawnAtRandomPosition(midlet, 14);
      }

      if (dataTables[15][rowStride[15] * level + 4] != 0 && (tick - 3) % (720 / (dataTables[15][rowStride[15] * level + 4] + 1)) == 0) {
         added += Unit.spawnAtRandomPosition(midlet, 13);
      }

      this.personCount += added;
   }

   public final void renderCollector() {
      pushRelativeRegion(0, 12, 128, 104);
      graphics.drawImage(background, 0, 0, 20);
      graphics.translate(-viewLeft, -viewTop);
      processEntities(Integer.MIN_VALUE, Integer.MAX_VALUE);
      graphics.translate(viewLeft, viewTop);
      drawTitleLabel(graphics, 1, (int) (roadLeftEdge & 4294967295L) - 30);
      drawTitleLabel(graphics, 1, (int) (roadRightEdge & 4294967295L) + 48);
      drawTitleLabel(graphics, 1, 124);
      this.popTransform();
   }

   private void drawGrid(Graphics g) {
      for (int row = 0; row <= 8; ++row) {
         for (int col = 0; col <= 10; ++col) {
            drawOutfitAt(g, 21, col * 12, row * 12, 1);
         }
      }

      int count = 10;

      while(--count >= 0) {
         drawBar(g, randomMod(10) * 12, randomMod(8) * 12, currentTime(), 7, false);
      }

      drawBar(g, 60, 50, currentTime(), 7, false);

      int y = (int) (roadLeftEdge & 4294967295L);
      do {
         drawDoublePanel(g, 21, 12, (int) (roadLeftEdge >> 32), y, 2, 2, 3, 3);
         y -= 12;
      } while (y >= -12);

      y = (int) (roadLeftEdge & 4294967295L);
      do {
         drawDoublePanel(g, 21, 12, (int) (roadLeftEdge >> 32) - 12, y, 0, 0, 0, 0);
         y -= 12;
      } while (y >= -12);

      int x = (int) (roadLeftEdge >> 32);
      do {
         x -= 12;
         drawDoublePanel(g, 21, 12, x, (int) (roadLeftEdge & 4294967295L), 0, 0, 0, 0);
      } while (x >= 0);

      y = (int) (roadLeftEdge & 4294967295L) - 9;
      do {
         y -= 12;
         x = (int) (roadLeftEdge >> 32) - 9;
         while (x > 0) {
            x -= 12;
            drawDoublePanel(g, 21, 12, x, y, 4, 4, 4, 4);
         }
      } while (y > 0);

      g.setColor(16772829);

      int stripeX = 40;
      for (int i = 0; i < 3; ++i) {
         int topY = (int) (roadLeftEdge & 4294967295L) - 20;
         int bottomY = (int) (roadRightEdge & 4294967295L) + 5;

         while (topY > 0) {
            g.fillRect(stripeX, topY, 2, 15);
            g.fillRect(stripeX, bottomY, 2, 15);
            topY -= 30;
            bottomY += 30;
         }

         stripeX += 23;
      }

   }

   private static void drawTitleLabel(Graphics g, int x, int y) {
      drawOutfit(g, 22, x, y);
      drawOutfit(g, 22, 128 - x, y);
   }

   public static void drawBadge(long position, int startTick, boolean bouncing, boolean longBounce, boolean highlighted) {
      int offset = 0;
      if (bouncing) {
         int elapsed = tick - startTick;
         int limit = longBounce ? 20 : 10;
         // Bounce offset follows sin(elapsed*9) scaled to 10 pixels and holds at limit, which is
         // 90 degrees for the short bounce and 180 for the long one, so the long bounce comes back
         // to rest.
         offset = -sinScaled((elapsed < limit ? elapsed : limit) * 9, 10);
      }

      Graphics g = Main.graphics;
      int x = fromFixed((int) (position >> 32));
      drawOutfitAt(g, 30, x, fromFixed((int) position) + offset, offset == 0 ? (highlighted ? 2 : 0) : (highlighted ? 3 : 1));
   }

   public static void drawSmallIcon(long position, int phase) {
      // Cycles 4 frames, advancing every 2 ticks; phase offsets icons so they are out of step with
      // each other.
      int frame = tick + phase >> 1 & 3;
      Graphics g = Main.graphics;
      int x = fromFixed((int) (position >> 32));
      drawOutfitAt(g, 29, x, fromFixed((int) position), frame);
   }

   public static void drawLabel(long position, boolean still) {
      int frame = 1 + (tick >> 2 & 3);
      if (still) {
         frame = 0;
      }

      Graphics g = Main.graphics;
      int x = fromFixed((int) (position >> 32));
      drawOutfitAt(g, 28, x, fromFixed((int) position) - 5, frame);
   }

   public static void drawMarker(long position, boolean alternate, int mode) {
      if (mode != 2 || (tick >> 1 & 1) != 0) {
         Graphics g = Main.graphics;
         int x = fromFixed((int) (position >> 32));
         drawOutfitAt(g, 27, x, fromFixed((int) position), alternate ? 1 : 0);
      }

   }

   public final void releaseUnit(Unit unit) {
      this.detachUnit(unit);
      unit.removeFromWorld();
      --this.carCount;
   }

   private final void detachUnit(Unit unit) {
      int slot = unit.variant;

      Sprite node;
      for (node = firstActiveSprite; node != null; node = node.nextActive()) {
         if (node instanceof Unit && ((Unit) node).type == 11 && !node.equals(unit) && ((Unit) node).variant == slot) {
            return;
         }
      }

      // Only clears the slot's direction when no other type-11 unit still uses that slot, so units
      // sharing a column keep moving the same way.
      this.laneDirections[slot] = 0;
   }

   public final void removeUnit(Unit unit) {
      unit.removeFromWorld();
      --this.personCount;
   }

   public static void selectColumn(long position, boolean inTopRow) {
      int x = fromFixed((int) (position >> 32)) - viewLeft;
      guardY = (int) position;
      // Column comes from the screen x with board shake removed; 18 is the board's left margin and
      // 23 the column pitch, matching the slot x used in spawnItem.
      guardColumn = (x - 18) / 23;
      guardInTopRow = inTopRow;
   }

   public static final boolean isColumnSelected(long position, boolean movingDown) {
      int column = (fromFixed((int) (position >> 32)) - viewLeft - 18) / 23;
      // A hit needs the guard's column and a car short of the guard's y: a car moving down is
      // stopped above a guard in the top row, a car moving up below a guard in the bottom row.
      boolean passed = (int) position > guardY && !guardInTopRow;
      if (movingDown) {
         passed = (int) position < guardY && guardInTopRow;
      }

      if (column == guardColumn && passed) {
         return true;
      } else {
         return false;
      }
   }

   public static int getLeftBonus() {
      return dataTables[9][rowStride[9] * 5 + 0];
   }

   public static int getRightBonus() {
      return dataTables[9][rowStride[9] * 5 + 2];
   }

   public static int getTopBonus() {
      return dataTables[9][rowStride[9] * 5 + 1];
   }

   public static final int getScoreGoal() {
      // Same 90%-then-floor-to-50 rounding as the collector goal, applied to table row 11.
      return dataTables[11][rowStride[11] * level + 0] * 50 * 90 / 100 / 50 * 50;
   }

   public final void resetSlots() {
      int index = cellStates.length;

      while(--index >= 0) {
         cellStates[index] = 0;
      }

      // 1125899907055616 is 2^50, which in the packed layout puts x = 2^18 in the high half and y
      // = 0 in the low half.
      this.cursorPos = 1125899907055616L;
      this.waterPos = 1125899907055616L;
      this.fireCount = 0;
      this.drawSidePanels();
   }

   public final void reloadLevel() {
      disposeSprites();
      startWave();
   }

   private final void drawSidePanels() {
      backgroundGraphics.setColor(13493499);
      backgroundGraphics.fillRect(0, 0, 12, 104);
      backgroundGraphics.fillRect(116, 0, 12, 104);
      readBits(4);
      backgroundGraphics.setColor(8947831);
      int height = drawBackdrop(backgroundGraphics, 0, 87);
      drawHeader(backgroundGraphics, 87 - height);
      drawBoard(backgroundGraphics);
   }

   public final void updateFrame() {
      this.clampCursor();
      this.applyDrift();
      this.followCursor();
      this.advanceCells();
      this.sprayWater();
      this.checkPersonReached();
      if (this.firesStarted < dataTables[11][rowStride[11] * level + 1]) {
         this.igniteRandomCell();
      } else if (tick - this.personStateTick >= 12 && this.fireCount == 0 && (this.personState == 3 || this.personState == 2)) {
         this.startWave();
      }

      if (this.soakLevel < 0) {
         ++this.soakLevel;
      } else if (this.soakLevel < -50) {
         this.soakLevel = -50;
      }

      // Roughly a 1-in-128 chance per frame, while bonus is active and nothing is selected, to
      // highlight a random slot out of 12; the highlight lasts 100 ticks.
      if (specialsLeft != 0 && specialSlotIndex == -1 && readBits(7) == 70) {
         specialSlotIndex = readBits(7) % 12;
         specialStartTick = tick;
      }

      if (specialSlotIndex != -1 && specialStartTick + 100 < tick) {
         specialSlotIndex = -1;
      }

   }

   public final void paintGame(boolean highlightRight) {
      pushRelativeRegion(0, 12, 128, 104);
      Graphics g;
      (g = graphics).drawImage(background, 0, 0, 20);
      drawFires();
      drawPanel(g, 0, 0, 12, 104, false);
      drawPanel(g, 117, 0, 11, 104, highlightRight);
      if (specialSlotIndex != -1) {
         drawEffect(graphics, 20 + 23 * (specialSlotIndex & 3) + 2, 5 + 31 * (specialSlotIndex >> 2), 15, 22, 100);
      }

      // Entities are drawn in two depth bands, 0 to 1000 below the sky and 1000 and up above it,
      // each shifted by the shake offset and restored after.
      g.translate(-viewLeft, -viewTop);
      processEntities(0, 1000);
      g.translate(viewLeft, viewTop);
      this.drawWaterStream();
      g.translate(-viewLeft, -viewTop);
      processEntities(1000, Integer.MAX_VALUE);
      g.translate(viewLeft, viewTop);
      this.popTransform();
   }

   private final void drawWaterStream() {
      Graphics g = graphics;
      int x = fromFixed((int) (this.waterPos >> 32)) << 8;
      int y = fromFixed((int) this.waterPos) << 8;
      // Works in 8.8 fixed point; the trail is stepped in 15 segments from the camera toward the
      // point (13, 104), since 3328 = 13<<8 and 26624 = 104<<8.
      int stepX = (3328 - x) / 15;
      int stepY = (26624 - y) / 15;
      g.setColor(16777215);
      int arc = 46080;
      int prevX = x;
      int prevY = y;
      int noise = currentTime();
      int size = 2048;
      ++this.animFrame;
      g.setColor(12303359);
      int segment = 15;

      while(--segment >= 0) {
         // Vertical lift mixes two sines of the shrinking arc angle, arc>>8 starting at 180 and
         // dropping by 8 per segment, to make the curve wobble.
         int lift = sinScaled((arc >> 8) * (arc >> 8) / 180, 3072) + sinScaled(arc >> 8, 3072);
         int radius = size >> 8;
         if (segment < 7) {
            g.fillRect(prevX + x >> 9, prevY + (y - lift) >> 9, 3, 3);
         }

         g.fillRect((x >> 8) - (segment + this.animFrame & 1), (y - lift >> 8) - (segment + this.animFrame & 1), 3 + (radius >> 1), 3 + (radius >> 1));
         g.fillRect((x >> 8) - (radius >> 1) + (segment + this.animFrame & 1), (y - lift >> 8) + (radius >> 2) + 1, 3 + (radius >> 2), 3 + (radius >> 2));
         g.setColor((segment + this.animFrame & 1) == 0 ? 12303359 : 16777215);
         g.fillRect(x >> 8, y - lift >> 8, 2, 2);
         // Rotates the time-based noise right by 2 bits each segment, so per-segment jitter varies
         // without drawing new random numbers.
         noise = noise >> 2 | (noise & 3) << 30;
         int jitter = noise & 7;
         int shift = radius < jitter ? radius : jitter;
         g.drawLine((prevX >> 8) - (shift & 1), (prevY >> 8) + shift, (x >> 8) + (shift & 1), (y - lift >> 8) + shift);
         prevX = x;
         prevY = y - lift;
         x += stepX;
         y += stepY;
         arc -= 2048;
         size -= 136;
      }

      drawAligned(Main.graphics, 31, 3 + (64 - fromFixed((int) (this.waterPos >> 32)) >> 4), 4 + (52 - fromFixed((int) this.waterPos) >> 5) + 0, 128, 104, 0);
   }

   private void drawFires() {
      Graphics g = graphics;

      for (int slot = 0; slot < cellStates.length; ++slot) {
         int state;
         if ((state = cellStates[slot]) == 0) {
            if (this.personCell != slot) {
               continue;
            }
         } else {
            // Cell state packs kind in the top byte and progress in the low 16 bits.
            int kind = state >> 24;
            int progress = state & 0xffff;
            int x = 20 + 23 * (slot & 3) + 2;
            int y = 5 + 31 * (slot >> 2);
            if (kind == 2) {
               if (progress < 74) {
                  // readBits(9) % progress needs progress >= 1; a kind-2 cell starts at progress 58
                  // (igniteRandomCell, advanceCells) and turns back to kind 1 at 88.
                  int glow = progress + readBits(9) % progress;
                  int brightness = 255 < glow ? 255 : glow;
                  drawCell(g, slot & 3, slot >> 2, blendColor(7829367, 256 - brightness, 16753957, brightness));
               } else {
                  int height;
                  if (progress < 78) {
                     // Rope height for progress 74 to 77 climbs as (4-(78-p))*450>>7 plus 1,
                     // giving 1, 4, 8 and 11; it is 17 at 78 and then shrinks from 13 downward.
                     height = ((4 - (78 - progress)) * 450 >> 7) + 1;
                  } else if (progress == 78) {
                     height = 17;
                  } else {
                     int base = 10 - (progress - 78) + 3;
                     height = base + readBits(1);
                  }

                  drawRope(x, y, height);
                  int glow = 128 + readBits(7);
                  drawCell(g, slot & 3, slot >> 2, blendColor(7829367, 256 - glow, 16753957, glow));
               }
            } else if (progress < 58) {
               int glow = state + readBits(8) % (255 - progress);
               drawCell(g, slot & 3, slot >> 2, blendColor(7829367, 256 - glow, 16753957, glow));
            } else {
               int glow = 128 + readBits(7);
               drawCell(g, slot & 3, slot >> 2, blendColor(7829367, 256 - glow, 16753957, glow));
               if (state > 128) {
                  saveClip(g);
                  clipRect(g, x - 2 - 1, y, 20, 22);
                  // Side flames grow from 0 at progress 128 to 22 pixels at 292, clamped at 22,
                  // with a one-pixel flicker from tick parity.
                  int leftHeight = 22 * (progress - 128) / 164 + (tick + slot + 1 & 1);
                  drawAligned(g, 34, 1 + x - 2 + 1, y, 5, 22 < leftHeight ? 22 : leftHeight, tick);
                  int rightHeight = 22 * (progress - 128) / 164 + (tick + slot + 1 & 1);
                  drawAligned(g, 34, -1 + x + 15 - 2 - 1, y, 5, 22 < rightHeight ? 22 : rightHeight, tick + 1);
                  restoreClip(g);
               }

               int ropeX;
               int ropeY;
               int ropeHeight;
               int extra;
               if (progress < 128) {
                  ropeX = x;
                  ropeY = y;
                  // Grows the rope from 5 to 15 over progress 58 to 128, with <<8 keeping the
                  // fraction through the divide.
                  ropeHeight = 5 + ((progress - 58 << 8) * 10 / 70 >> 8);
                  extra = randomMod(2);
               } else {
                  ropeX = x;
                  ropeY = y;
                  ropeHeight = 13;
                  extra = readBits(4) % 3;
               }

               drawRope(ropeX, ropeY, ropeHeight + extra);
            }

            if (this.personCell != slot) {
               continue;
            }
         }

         this.drawCell(this.personCell & 3, this.personCell >> 2);
      }

   }

   private static void drawRope(int x, int y, int height) {
      Graphics g = Main.graphics;
      int firstFrame = readBits(4) % 3;
      int secondFrame = readBits(4) % 6;
      int thirdFrame = readBits(4) % 6;
      int lastFrame = readBits(4) % 3 + 3;
      int scaled = height * 9 / 14;
      saveClip(g);
      // The clip stops at y+2 so the rope sprites never draw over the cell body below.
      clipRect(g, 0, 0, 128, y + 2);
      int top = y + (1 + (9 - scaled));
      drawOutfitAt(g, 32, x, top, firstFrame);
      x += 5;
      drawOutfitAt(g, 33, x, top, secondFrame);
      x += 4;
      drawOutfitAt(g, 33, x, top, thirdFrame);
      x += 4;
      drawOutfitAt(g, 32, x, top, lastFrame);
      restoreClip(g);
   }


    private void applyDrift() {
        int dirMask = buildMask(false) | getDirectionIndex();
        if(dirMask == 0) return;
        // The constant is 21845 << 32 plus 21845, so both halves of the packed step hold 21845.
        // Only the X half is used here; stepY below supplies Y.
        long stepX = dirX(dirMask) * 93823560581120L;
        // Adds the X and Y halves separately and repacks them, so a carry out of the low 32 bits
        // never leaks into X. The low half is masked with 0xffffffffL before the OR, which keeps a
        // negative Y from sign-extending over X.
        cursorPos = (long) ((int) (cursorPos >> 32) + (int) (stepX >> 32)) << 32 | (int) cursorPos + (int) stepX & 0xffffffffL;
        long stepY = dirY(dirMask) * 21845L;
        cursorPos = (long) ((int) (cursorPos >> 32) + (int) (stepY >> 32)) << 32 | (int) cursorPos + (int) stepY & 0xffffffffL;
    }

    private void clampCursor() {
        // 2730L has nothing in its high 32 bits, so cx is always 0. The whole offset subtracted
        // below is therefore (0, 2730).
        int cx = (int) (2730L >> 32);
        int maxX = toFixed(128);
        int offsetX = cx < 0 ? 0 : cx > maxX ? maxX : cx;
        int cy = (int) 2730L;
        int maxY = toFixed(104);
        int offsetY = cy < 0 ? 0 : cy > maxY ? maxY : cy;
        long offset = (long) offsetX << 32 | offsetY & 0xffffffffL;
        cursorPos = (long) ((int) (cursorPos >> 32) - (int) (offset >> 32)) << 32 | (int) cursorPos - (int) offset & 0xffffffffL;
        int cx2 = (int) (cursorPos >> 32);
        int maxX2 = toFixed(128);
        int clampX2 = cx2 < 0 ? 0 : cx2 > maxX2 ? maxX2 : cx2;
        int cy2 = (int) cursorPos;
        int maxY2 = toFixed(104);
        int clampY2 = cy2 < 0 ? 0 : cy2 > maxY2 ? maxY2 : cy2;
        // The cursor ends up inside 0..toFixed(128) on X and 0..toFixed(104) on Y. Each half is
        // clamped on its own, and the repack masks Y so X keeps its bits.
        cursorPos = (long) clampX2 << 32 | clampY2 & 0xffffffffL;
    }

    private void followCursor() {
        int dx = (int) (waterPos >> 32) - (int) (cursorPos >> 32);
        int dy = (int) waterPos - (int) cursorPos;
        long delta = (long) dx << 32 | dy & 0xffffffffL;
        // Integer division truncates toward zero, so a gap under 15 units on an axis gives a step
        // of zero on that axis. For example, dx = 29 gives a step of 1 and dx = 14 gives 0.
        long step = (long) ((int) (delta >> 32) / 15) << 32 | (int) delta / 15 & 0xffffffffL;
        // The camera keeps 14/15 of its gap to the cursor each call, which makes it ease toward
        // the cursor. Dividing each half on its own keeps X and Y from mixing.
        long moved = (long) ((int) (waterPos >> 32) - (int) (step >> 32)) << 32 | (int) waterPos - (int) step & 0xffffffffL;
        int cx = (int) (moved >> 32);
        int maxX = toFixed(128);
        int clampX = cx < 0 ? 0 : cx > maxX ? maxX : cx;
        int cy = (int) moved;
        int maxY = toFixed(104);
        // The lower Y bound is 12, not 0, which keeps the camera below the top strip that
        // renderGame leaves out of its clip (0, 12).
        int clampY = cy < 12 ? 12 : cy > maxY ? maxY : cy;
        waterPos = (long) clampX << 32 | clampY & 0xffffffffL;
    }

    private void sprayWater() {
        int previousSoak = soakLevel;
        // These probe four points around the camera position, each with its own angle for the
        // burst color. updateCell decrements soakLevel once per probe that lands on an empty
        // cursor slot.
        updateCell(fromFixed((int) (waterPos >> 32)) + 7, fromFixed((int) waterPos), 135);
        updateCell(fromFixed((int) (waterPos >> 32)) + 7, fromFixed((int) waterPos) + 6, 45);
        updateCell(fromFixed((int) (waterPos >> 32)) + 2, fromFixed((int) waterPos), 225);
        updateCell(fromFixed((int) (waterPos >> 32)) + 2, fromFixed((int) waterPos) + 6, 315);
        // This fires only on the call where soakLevel crosses from -40 or above to below -40.
        // Setting it to -50 stops the score from being counted a second time.
        if(previousSoak >= -40 && soakLevel < -40 && cellStates[personCell] == 0) {
            soakLevel = -50;
            int x = (int) (waterPos >> 32) + boardOriginX;
            int y = (int) waterPos + boardOriginY;
            addScore((long) x << 32 | y & 0xffffffffL, -dataTables[9][rowStride[9] * 1 + 2]);
        }
    }

    private void updateCell(int px, int py, int color) {
        int cell = findCellAt(px, py);
        if(cell == -1) return;
        if(specialSlotIndex == cell) catchSpecial();
        int state = cellStates[cell];
        if(personState == 1 && cell == personCell && state == 0) soakLevel--;
        if(state == 0) return;
        // Cell state layout: kind in bits 24 and up, value in bits 16-23, timer in the low 16
        // bits. A state of 0 means the cell is empty.
        int kind = state >> 24;
        int value = state >> 16 & 0xff;
        int timer = state & 0xffff;
        if(kind == 1) {
            // A timer of 58 counts as expired as well as 0. That matches the kind-switch threshold
            // that advanceCells uses on the same timer.
            if(--timer > 0 && timer != 58) {
                cellStates[cell] = kind << 24 | value << 16 | timer;
            }
            else {
                releaseCell(cell);
                if(fireCount == 0) {
                    if(firesStarted == dataTables[11][rowStride[11] * level + 1] && personState != 2) {
                        int col = personCell & 3;
                        int row = personCell >> 2;
                        int x = 20 + 23 * col + 2;
                        int y = 5 + 31 * row;
                        x += 7;
                        int bonusX = boardOriginX + toFixed(x);
                        int bonusY = boardOriginY + toFixed(y);
                        addScore((long) bonusX << 32 | bonusY & 0xffffffffL, dataTables[9][rowStride[9] * 1 + 1] * firesStarted);
                    }
                }
                int sx = toFixed(px) + boardOriginX;
                int sy = toFixed(py) + boardOriginY;
                addScore((long) sx << 32 | sy & 0xffffffffL, dataTables[9][rowStride[9] * 1 + 0]);
            }
        }
        // Bursts spawn only on every fourth frame, which caps particle spawning while a probe
        // stays on a cell.
        if((tick & 3) == 0) {
            int bx = toFixed(px) + boardOriginX;
            int by = toFixed(py) + boardOriginY;
            Projectile.spawnBurst((long) bx << 32 | by & 0xffffffffL, color, 65, 6 + readBits(5) % 5);
        }
    }

    public final void releaseCell(int cell) {
        fireCount--;
        cellStates[cell] = 0;
        // Clearing the last active cell after every scheduled drop has spawned moves personState
        // from 1 to 3. personStateTick is reset here so drawCell's frame counter starts at zero.
        if(fireCount == 0 && personState == 1 && firesStarted == dataTables[11][rowStride[11] * level + 1]) {
            personState = 3;
            personStateTick = tick;
        }
    }

    /**
     * The board is 4 columns by 3 rows. Each cell's interior spans 15 by 22 pixels, at x = 22 +
     * 23*col and y = 5 + 31*row. The bounds are exclusive, so edge pixels miss. The result packs
     * row << 2 | col, for example 6 for row 1, col 2, and -1 means no cell was hit.
     */
    public static int findCellAt(int px, int py) {
        for(int col = 0; col < 4; col++) {
            int x = 20 + col * 23 + 2;
            if(px > x && px < x + 15) {
                for(int row = 0; row < 3; row++) {
                    int y = 5 + row * 31;
                    if(py > y && py < y + 22) return row << 2 | col;
                }
            }
        }
        return -1;
    }

    private void advanceCells() {
        int cell = cellStates.length;
        // Iterates from the end so that releaseCell can zero entries without disturbing the cells
        // still to be visited.
        while(--cell >= 0) {
            int state = cellStates[cell];
            if(state == 0) continue;
            int kind = state >> 24;
            int value = state >> 16 & 0xff;
            int timer = state & 0xffff;
            if(kind == 1) {
                // Timeline for kind 1: at timer 58 it turns into kind 2, and at 292 it expires
                // with a penalty score. Kind 2 turns back into kind 1 at 88, while the timer keeps
                // counting up.
                if(++timer == 58) {
                    kind = 2;
                }
                else if(timer == 292) {
                    releaseCell(cell);
                    int x = 20 + 23 * (cell & 3) + 2;
                    int y = 5 + 31 * (cell >> 2);
                    x += 7;
                    int sx = toFixed(x) + boardOriginX;
                    int sy = toFixed(y) + boardOriginY;
                    addScore((long) sx << 32 | sy & 0xffffffffL, -dataTables[9][rowStride[9] * 1 + 3]);
                    continue;
                }
            }
            if(kind == 2 && ++timer == 88) kind = 1;
            // Once the timer passes 128, the cell targets a neighbor and may seed it on each
            // frame.
            if(timer > 128) value = spreadFire(cell);
            cellStates[cell] = kind << 24 | value << 16 | timer;
        }
    }

    private int spreadFire(int cell) {
        int free;
        // A zero value means no target has been chosen yet. The loop rolls up, left or right until
        // it lands on the board. Since "down" is never rolled, this ends for every row, and row 0
        // still has left or right available.
        if((free = cellStates[cell] >> 16 & 0xff) == 0) {
            int col;
            int row;
            do {
                col = cell & 3;
                row = cell >> 2;
                int roll;
                if((roll = readBits(2)) == 0) row--;
                else if(roll == 1) col--;
                else col++;
            }
            while(col < 0 || col > 3 || row < 0);
            free = row << 2 | col;
        }
        // Seeds the target only about 1 time in 128, and only if it is empty. The state 0x1000011
        // is kind 1, value 0, timer 17.
        if(cellStates[free] == 0 && readBits(7) == 8) {
            cellStates[free] = 0x1000011;
            fireCount++;
        }
        return free;
    }

    private void startWave() {
        int cell = cellStates.length;
        while(--cell >= 0) cellStates[cell] = 0;
        fireCount = 0;
        firesStarted = 0;
        int waterCell = findCellAt(fromFixed((int) (waterPos >> 32)), fromFixed((int) waterPos));
        int next;
        do {
            // Picks a slot different from both the old personCell and the cell under the camera.
            // randomMod(12) covers all 12 cells.
            next = randomMod(12);
        }
        while(personCell == next || waterCell == next);
        personCell = next;
        personStateTick = tick;
        personState = 1;
        soakLevel = 0;
    }

    private void igniteRandomCell() {
        int r = readBits(7);
        // With no active cells the roll is forced into 0..9, so a spawn is always tried. Otherwise
        // r of 10..127 skips the spawn, and only slots 0-9 can ever be chosen.
        if(fireCount == 0) r %= 10;
        if(r >= 10) return;
        if(personCell != r && cellStates[r] == 0) {
            // 0x200003A is kind 2 with timer 58, which is the same point the kind-1 cycle switches
            // at.
            cellStates[r] = 0x200003A;
            firesStarted++;
            fireCount++;
        }
    }

    private void checkPersonReached() {
        if(personState == 1 && personCell != -1 && (cellStates[personCell] & 0xffff) > 58 && personState == 1) {
            personState = 2;
            personStateTick = tick;
            int x = 20 + 23 * (personCell & 3) + 2;
            int y = 5 + 31 * (personCell >> 2);
            int sx = toFixed(x + 7) + boardOriginX;
            int sy = toFixed(y) + boardOriginY;
            addScore((long) sx << 32 | sy & 0xffffffffL, -dataTables[9][rowStride[9] * 1 + 2]);
        }
    }

    private void drawCell(int col, int row) {
        int camX = fromFixed((int) (waterPos >> 32));
        int camY = fromFixed((int) waterPos);
        int x = 20 + 23 * col + 2;
        int y = 5 + 31 * row;
        saveClip(graphics);
        clipRect(graphics, x, y, 15, 22);
        if(camX > x && camX < x + 15 && camY > y && camY < y + 22) {
            x += RandomSource.next() & 1;
            y += readBits(1);
        }
        // The panel slides in over 4 frames after a drop starts, moving 18, 13, 9 and then 4
        // pixels down. Under personState 2 it sinks by 18/16 of a pixel per frame.
        if(tick - personStateTick < 4 && personState == 1) y += (4 - (tick - personStateTick)) * 18 >> 2;
        else if(personState == 2) y += (tick - personStateTick + 1) * 18 >> 4;
        // At soakLevel -40 the offset is 18, and it shrinks as the value moves toward -10.
        if(soakLevel < -10) y += 18 - ((soakLevel - -40 << 8) / 30 * 18 >> 8);
        drawAligned(graphics, 49, x, y, 15, 22, personState == 3 ? tick - personStateTick : 0);
        restoreClip(graphics);
    }

    public static void drawEffect(Graphics graphics, int x, int y, int width, int height, int progress) {
        // Draws when the elapsed frames since specialStartTick fall inside the window of
        // progress*40/256 to progress*200/256, or on odd frames. Outside the window the effect
        // flickers.
        if(tick - specialStartTick >= progress * 40 >> 8 && tick - specialStartTick <= progress * 200 >> 8 || (tick & 1) != 0) {
            drawAligned(graphics, 23, x, y, width, height, 0);
            return;
        }
    }

    public static final int getWalkerGoal() {
        // This is 90% of the level's table value, rounded down to a multiple of 50. For example,
        // 1000 gives 900 and 1030 gives 900.
        return (dataTables[13][rowStride[13] * level + 0] * 50 + 0) * 90 / 100 / 50 * 50;
    }

    public static void releaseWalker() {
        walkerUnit = null;
    }

    public final void startWalkerGame() {
        drawMenu();
        walkerUnit = Unit.spawnWalker(midlet);
    }

    public final void startLevel() {
        drawBackground(backgroundGraphics, true);
        drawHud(backgroundGraphics);
        drawButtons(backgroundGraphics);

        Unit.slotBits = 0;

        try {
            // release() may throw; the player reference is cleared regardless.
            if(selectedUnit != null) selectedUnit.release(selectedUnit);
        }
        catch(Exception e1) {
        }
        selectedUnit = null;

        disposeSprites();

        type1Interval = dataTables[13][rowStride[13] * level + 1];
        type2Interval = dataTables[13][rowStride[13] * level + 2];
        type3Interval = dataTables[13][rowStride[13] * level + 3];
        lastGuestTick = 0L;
        guestCount = 0;

        long start = Unit.positionOf(Unit.playerCell);
        // Applies Clock.velocityBias only when the start position's state is not 2.
        if(Unit.getSlotState(Unit.playerCell) != 2) {
            long offset = Clock.velocityBias;
            start = (long) ((int) (start >> 32) + (int) (offset >> 32)) << 32 | (int) start + (int) offset & 0xffffffffL;
        }

        walkerUnit.updatePosition(start);
    }

    public final void drawMenu() {
        setClipRect(backgroundGraphics, 0, 0, 128, 104);
        fillGradient(backgroundGraphics, 30, 128, 0, 2263278, 13493499);
        drawBackground(backgroundGraphics, false);
        drawHud(backgroundGraphics);
        drawButtons(backgroundGraphics);
        drawHeader(backgroundGraphics);
        drawTitle(backgroundGraphics);
    }

    public static void drawBackground(Graphics graphics, boolean tilesOnly) {
        for(int x = 0; x < 128; x += 12) {
            for(int y = 0; y < 66; y += 12) {
                drawOutfitAt(graphics, 21, x, 54 + y + 2, 1);
            }
        }
        if(tilesOnly) return;
        graphics.setColor(14667716);
        graphics.fillRect(0, 38, 128, 16);
        graphics.setColor(5980468);
        graphics.fillRect(0, 38, 128, 6);
        graphics.setColor(9667183);
        drawHLine(graphics, 0, 51, 128);
        for(int i = 0; i < 10; i++) {
            drawVLine(graphics, i << 4, 51, 54);
        }
        graphics.setColor(8741971);
        drawHLine(graphics, 0, 55, 128);
        graphics.setColor(5193280);
        drawHLine(graphics, 0, 54, 128);
    }

    public final void updateSpawns() {
        int delay = this.delay;
        // The first spawn of a level ignores the delay. After that, spawns come at least delay
        // frames apart, up to type1Interval units in total.
        if(guestCount == 0) delay = 0;
        if(tick > lastGuestTick + delay && guestCount < type1Interval) {
            long origin = spawnPoint;
            long offset = (long) boardOriginX << 32 | boardOriginY & 0xffffffffL;
            Unit guest = Unit.spawnAttacker(midlet, (long) ((int) (origin >> 32) + (int) (offset >> 32)) << 32 | (int) origin + (int) offset & 0xffffffffL,
                    readBits(14) % 100 < type3Interval, type2Interval);
            lastGuestTick = tick;
            if(guest != null) guestCount++;
        }
        if(specialsLeft != 0 && specialStartTick + 120 < tick && readBits(7) < 7) {
            specialStartTick = tick;
            Unit.spawnBonus(midlet, spawnPoint);
        }
        this.delay = 20;
        // Spawn odds are 30 in 128 during the first 20 frames and 4 in 128 after that. dir 3 is
        // folded to 0, so the last argument is 3, 2 or 1.
        if(readBits(7) < (tick < 20 ? 30 : 4)) {
            int lane = readBits(6) % 3;
            int laneY = lane * 21 + 0 + 14;
            int px = toFixed(25);
            int py = toFixed(laneY);
            long pos = (long) px << 32 | py & 0xffffffffL;
            int dir = readBits(2);
            if(dir == 3) dir = 0;
            int speed = toFixed(2 + randomMod(2));
            addSlot(1, pos, (long) speed << 32, 3 - dir);
        }
    }

    public final void renderGame(boolean z) {
        pushRelativeRegion(0, 12, 128, 104);
        Graphics g = graphics;
        g.drawImage(background, 0, 0, 20);
        drawPanel(g, 30, 0, 98, 104, z);
        int phase = getTimerTick() / 6;
        int pulse = sinScaled(phase + 90, 100) + 105;
        drawCombo(g, blendColor(6710886, 255 - pulse, 10013524, pulse));
        drawShadowEllipse(walkerUnit.position);
        // The shake offset applies only to entity drawing and is undone before the indicators are
        // drawn, so the HUD stays still.
        g.translate(-viewLeft, -viewTop);
        processEntities(Integer.MIN_VALUE, Integer.MAX_VALUE);
        refreshSelection();
        g.translate(viewLeft, viewTop);
        drawIndicators(g);
        popTransform();
    }

    public static void drawHeader(Graphics graphics) {
        saveClip(graphics);
        clipRect(graphics, 25, 0, 103, 38);
        graphics.setColor(7829367);
        drawSpiral(graphics, 96, 38, getTimerTick() / 260, 5, 8, 4, 4, 10);
        restoreClip(graphics);
    }

    public static void drawTitle(Graphics graphics) {
        saveClip(graphics);
        clipRect(graphics, 30, 0, 98, 38);
        graphics.setColor(8947831);
        graphics.setColor(12303274);
        drawBackdrop(graphics, 0, 30);
        graphics.setColor(8947831);
        drawBackdrop(graphics, 0, 30);

        // Two passes of overlapping circles: a dark outline, then a lighter fill.
        int x = 25;
        while(x < 133) {
            int size = (x >> 1) + sinScaled(90 + x * 13, 10);
            int wobble = sinScaled(size + 90, 5);
            int lift = x % 3 == 0 ? sinScaled(wobble + size + x % 10, 10) : 0;
            graphics.setColor(5662526);
            graphics.fillArc(x - 30 + wobble, 38 - lift, size, size, 0, 360);
            graphics.fillArc(x - 20 + lift, 38 - wobble - 2, size, size, 0, 360);
            int half = size >> 1;
            // The step is at least 1 so the loop always moves forward, even when size is 1 or
            // less.
            x += half > 1 ? half : 1;
        }
        int x2 = 25;
        while(x2 < 133) {
            int size = (x2 >> 1) + sinScaled(90 + x2 * 13, 10);
            int wobble = sinScaled(size + 90, 5);
            int lift = x2 % 3 == 0 ? sinScaled(wobble + size + x2 % 10, 10) : 0;
            graphics.setColor(11256899);
            graphics.fillArc(x2 + 1 - 30 + wobble, 39 - lift, size - 2, size - 2, 0, 360);
            graphics.fillArc(x2 + 1 - 20 + lift, 39 - wobble - 2, size - 2, size - 2, 0, 360);
            int half = size >> 1;
            x2 += half > 1 ? half : 1;
        }

        restoreClip(graphics);
        clipRect(graphics, 30, 12, 98, 104);

        for(int i = 0; i < 3; i++) drawOutfit(graphics, 22, 30 + 31 * i + 15, 51);

        restoreClip(graphics);
    }


   public static void drawHud(Graphics g) {
      g.setColor(5592405);
      g.fillRect(0, 76, 37, 20);

      for (int i = 0; i < 10; ++i) {
         // The loop stops when the bar's end, 96 - 2i, would go above 76, so at most 10 bars, each
         // 2 pixels shorter than the last.
         if (76 > 96 - (i << 1)) {
            break;
         }

         drawVLine(g, i + 25 + 12, 76, 96 - (i << 1));
      }

      g.setColor(0);
      g.fillRect(0, 0, 26, 85);
      g.setColor(dataTables[8][rowStride[8] * colorScheme + 2]);
      g.fillRect(0, 0, 25, 84);
      saveClip(g);
      setClipRect(g, 0, 0, 25, 84);
      drawOutfit(g, 44, readBits(10) % 25 + 0, 0 + randomMod(84));
      drawOutfit(g, 44, readBits(10) % 25 + 0, 0 + randomMod(84));
      restoreClip(g);
      g.setColor(0);
      g.fillRect(0, 85, 25, 11);
      g.setColor(12303291);
      g.fillRect(-1, 85, 25, 10);
      g.setColor(6710886);
      g.fillRect(0, 85, 24, 3);
      g.setColor(0);
      int frameColor = dataTables[8][rowStride[8] * colorScheme + 0];

      for (int i = 1; i < 5; ++i) {
         g.setColor(frameColor);
         if (4 == i) {
            g.setColor(0);
         }

         drawVLine(g, 25 + i, 0, 84 - (i << 1) + 10);
      }

      g.setColor(5592405);
      drawVLine(g, 26, 82, 91);
      drawVLine(g, 28, 80, 89);
      g.setColor(0);
      drawLine(g, 25, 84, 29, 77);
      drawLine(g, 25, 94, 29, 87);
      drawVLine(g, 27, 62, 92);
   }

   public static void drawButtons(Graphics g) {

      for (int l = 0; l < 3; ++l) {
         int x = -6;

         for (int i = 0; i < 2; ++i) {
            g.setColor(16777215);
            g.fillRect(x, 5 + (l + 1) * 19 - 12, 9, 12);
            g.setColor(3355443);
            g.fillRect(x + 1, 5 + (l + 1) * 19 - 12 + 1, 7, 12);
            g.setColor(6710886);
            g.fillRect(x + 1, 5 + (l + 1) * 19 - 12 + 1, 7, 3);
            g.fillRect(x + 1, 5 + (l + 1) * 19 - 12 + 1, 1, 12);
            g.fillRect(x + 8 - 1, 5 + (l + 1) * 19 - 12 + 1, 1, 12);
            g.fillRect(x + 2, 9 + (l + 1) * 19 - 12, 1, 1);
            g.fillRect(x + 8 - 2, 9 + (l + 1) * 19 - 12, 1, 1);
            g.setColor(10066329);
            drawHLine(g, x, 5 + (l + 1) * 19 - 12 - 1, x + 8);
            drawVLine(g, x - 1, 5 + (l + 1) * 19 - 12, 5 + (l + 1) * 19 - 1);
            drawVLine(g, x + 1 + 8, 5 + (l + 1) * 19 - 12, 5 + (l + 1) * 19);
            drawVLine(g, x, 5 + (l + 1) * 19 - 12, 5 + (l + 1) * 19 - 12);
            drawVLine(g, x + 8, 5 + (l + 1) * 19 - 12, 5 + (l + 1) * 19 - 12);
            g.setColor(13369344);
            g.fillRect(x - 1, 5 + (l + 1) * 19 - 12 + 12, 11, 3);
            g.setColor(15610658);
            g.fillRect(x - 1, 5 + (l + 1) * 19 - 12 + 12, 10, 2);
            g.setColor(2236962);
            drawHLine(g, x - 1, 8 + (l + 1) * 19 - 12 + 12, x + 8 + 1);
            x += 14;
         }

         drawVLine(g, 27, 5 + (l + 1) * 19 - 6 - 20, 5 + (l + 1) * 19 - 6);
      }

      g.setColor(10066329);
      drawHLine(g, 0, 67, 25);
      g.setColor(16777215);
      drawHLine(g, 0, 68, 25);
      g.setColor(4473924);
      drawHLine(g, 0, 69, 25);
      g.setColor(8947848);
      drawHLine(g, 0, 70, 25);
      g.setColor(0);
      drawHLine(g, 0, 71, 25);
      g.setColor(8947848);
      drawVLine(g, 26, 68, 70);
      drawOutfit(g, 43, 27, 71);
   }

   public static void drawIndicators(Graphics g) {

      for (int l = 0; l < 3; ++l) {
         drawOutfit(g, 37, 26, 5 + (l + 1) * 19 - 8);
      }

   }

   public static void drawMarker(int x, int y, boolean alternate) {
      drawOutfitAt(graphics, 42, x, y, alternate ? 1 : 0);
   }

   public final void selectPlayer(Unit e, int x, int y) {
      if (!e.equals(selectedUnit)) {
        drawHealthBar(e, x, y);
      }
   }

   public final void refreshSelection() {
      if (null != selectedUnit && ((Sprite) selectedUnit).size == 3) {
         int x = fromFixed((int) (selectedUnit.position >> 32));
         int y = fromFixed((int) selectedUnit.position);
         drawHealthBar(selectedUnit, x, y);
      }
   }

   private static void drawHealthBar(Unit guest, int x, int y) {
      y -= 26;
      // Gives 0-10 pixels of the 6-pixel background for health 0-150; for health 75, 75 * 1536 /
      // 150 = 768, and 768 >> 8 = 3. Health above about 88 draws past the background.
      int width = guest.charge * 1536 / 150 >> 8;
      graphics.setColor(16777215);
      graphics.fillRect(x - 3, y - 19, 6, 2);

      if (guest.engaged) {
         graphics.setColor(16711680);
      } else {
         graphics.setColor(255);
      }

      graphics.fillRect(x - 3, y - 19, width, 2);
      drawOutfit(graphics, 45, x - 1 - 3, y - 1 - 19);
   }

   public static void drawShadow(int x, int y, boolean tall) {
      graphics.setColor(4473924);
      int h = 6 * (tall ? 2 : 1);
      int top = y - h / (tall ? 1 : 2);
      graphics.fillArc(x - 6, top, 13, h, 0, 360);
   }

   public static void drawTarget(int x, int y) {
      drawOutfitAt(graphics, 39, x, y, 0);
   }

   public static void drawPointer(int x, int y, int start) {
      // The absolute value of the sine makes a bounce of up to 15 pixels above y; at 36 degrees a
      // tick, the sine's half-period is 5 ticks.
      int lift = sinScaled((tick - start) * 36, 15);
      if (lift < 0) {
         lift = -lift;
      }

      drawOutfitAt(graphics, 41, x, y - lift, 0);
   }

   public final void drawUnit(int x, int y, long z) {
      drawUnitFull(x, y, z, true);
   }

   public final void drawUnitFull(int x, int y, long z, boolean clipped) {
      if (clipped) {
         saveClip(graphics);
         setClipRect(graphics, viewLeft + 25 + 0 + 3, viewTop, 100, 104);
      }

      drawShadow(x, y, false);
      drawOutfitAt(graphics, 39, x, y, tick >> 1);
      if (clipped) {
         restoreClip(graphics);
      }
   }

   public static void drawCursor(int x, int y) {
      saveClip(graphics);
      setClipRect(graphics, viewLeft + 25 + 0, viewTop, 103, 104);
      drawOutfitAt(graphics, 40, x, y, tick & 1);
      restoreClip(graphics);
   }

   public static boolean fillMeter(int x, int y, int h, boolean up) {
      int remaining = h;
      int max = 16;
      // Width is h capped at 16, or the rest of 16 when up is false. Returns true once h reaches
      // 16.
      int shown = max < remaining ? max : remaining;
      if (!up) {
         shown = max - shown;
      }

      graphics.setColor(0);
      graphics.fillRect(x - (shown >> 1), y - 20, shown, 20);
      if (h >= 16) {
         return true;
      }

      return false;
   }

   public static void drawLabel(long position, boolean hit, boolean danger) {
      int reserve = 0;
      if (danger) {
         reserve = 7;
      }

      int frame;
      if (danger) {
         frame = hit ? 0 : 1;
      } else {
         frame = 2;
      }

      drawOutfitAt(graphics, 38, fromFixed((int) (position >> 32)),
            fromFixed((int) position) - reserve, frame);
   }

   public static void drawShadowEllipse(long worldPos) {
      int lift = 0;
      if (Unit.getSlotState(Unit.playerCell) == 2) {
         lift = -7;
      }
      // The camera position is packed like a position, with x in the high 32 bits and y in the low
      // 32 bits; masking y stops its sign from filling the x half.
      long origin = (long) boardOriginX << 32 | boardOriginY & 4294967295L;
      // subtract x and y halves separately
      long pos = (long) ((int) (worldPos >> 32) - (int) (origin >> 32)) << 32 | ((int) worldPos - (int) origin) & 4294967295L;
      graphics.setColor(4473924);
      graphics.fillArc(fromFixed((int) (pos >> 32)) - 5, fromFixed((int) pos) + lift - 6, 10, 5, 0, 360);
   }

   public static void drawBarAt(int x, int y, int start) {
      saveClip(graphics);
      int elapsed = tick - start;
      // The visible width shrinks by one pixel per tick from 16 down to 0. The clip stays set
      // until endFrame.
      int fill = 16 - (16 < elapsed ? 16 : elapsed);
      setClipRect(graphics, x - (fill >> 1), y - 20, fill, 20);
   }

   public static void endFrame() {
      restoreClip(graphics);
   }

   public static final void spawnParticles(long position) {
      int centerX = fromFixed((int) (position >> 32) - boardOriginX) - 0;
      int centerY = fromFixed((int) position - boardOriginY) - fromFixed(gridTop >> 1);
      int radiusX = fromFixed(gridTop) * 200 >> 8;
      int radiusY = radiusX * 190 >> 8;

      for (int burst = 0; burst < 4; ++burst) {
         int angle = readBits(12) % 360;
         int scale = readBits(12) % 156 + 100;
         int x = centerX + sinScaled(angle, radiusX * scale >> 8);
         int y = centerY + sinScaled(angle + 90, radiusY * scale >> 8);

         // For burst 0 the loop does nothing, so at most three of the four bursts draw; the break
         // stops a burst at the row for l = 2.
         for (int l = burst & 3; l > 0; --l) {
            int color = readBits(2) == 1 ? 8963586 : 10149383;
            backgroundGraphics.setColor(color);
            drawHLine(backgroundGraphics, x - l, y, x + l - 1);
            if (2 == l) {
               break;
            }

            --y;
         }
      }

   }

   public static void drawCombo(Graphics g, int color) {
      for (int y = 0; y < 3; ++y) {
         int x = -6;

         for (int x2 = 0; x2 < 2; x2++) {
            // Masking off the low bit of each channel before the shift halves every channel
            // without the bits bleeding into the next one, which gives a darker shade.
            g.setColor((color & 16711422) >> 1);
            g.fillRect(x + 1, 5 + (y + 1) * 19 - 12 + 1, 7, 12);
            g.setColor(color);
            g.fillRect(x + 1, 5 + (y + 1) * 19 - 12 + 1, 7, 3);
            g.fillRect(x + 1, 5 + (y + 1) * 19 - 12 + 1, 1, 12);
            g.fillRect(x + 8 - 1, 5 + (y + 1) * 19 - 12 + 1, 1, 12);
            g.fillRect(x + 2, 9 + (y + 1) * 19 - 12, 1, 1);
            g.fillRect(x + 8 - 2, 9 + (y + 1) * 19 - 12, 1, 1);
            x += 14;
         }
      }

   }

   public static int getSpriteA() {
       return dataTables[9][(rowStride[9] * 3) + 2];
   }

   public static int getSpriteB() {
       return dataTables[9][(rowStride[9] * 3) + 0];
   }

   public static final int getShootingGoal() {
       // Score cap is 90% of the level's value (in units of 50), rounded down to a multiple of 50;
       // 20 (1000) gives 900.
       int result = ((dataTables[14][(rowStride[14] * level) + 0]) * 50 * 90) / 100;
       result /= 50;
       result *= 50;
       return result;
   }

   public static void drawTitle() {
      int length = cellStates.length;
      while (--length >= 0) {
         cellStates[length] = 0;
      }

      backgroundGraphics.setColor(13493499);
      backgroundGraphics.fillRect(0, 0, 144, 120);
      readBits(4);
      backgroundGraphics.setColor(12303274);
      drawBackdrop(backgroundGraphics, 0, 87);
      backgroundGraphics.setColor(8947831);
      drawBackdrop(backgroundGraphics, 0, 87);
      drawHeader(backgroundGraphics, 78);
      drawBoard(backgroundGraphics);
   }

   public static void resetGame() {
      int length = cellStates.length;
      while (--length >= 0) {
         cellStates[length] = 0;
      }

      activeSlots = 0;
      flash = 0;
      recoil = 0;
      // The intervals are the level values times 1.6, in ticks; for a value of 10 that gives 16.
      type1Interval = (dataTables[14][rowStride[14] * level + 1] << 4) / 10;
      type2Interval = (dataTables[14][rowStride[14] * level + 2] << 4) / 10;
      type3Interval = (dataTables[14][rowStride[14] * level + 3] << 4) / 10;
      // The delay is 30 plus three eighths of the type 2 interval, capped at 32. With an interval
      // of 16 it is 30 + (8 + 4) / 2 = 36, which is capped to 32.
      int delay = 30 + ((type2Interval >> 1) + (type2Interval >> 2) >> 1);
      attackDelay = 32 < delay ? 32 : delay;
   }

   public final void updateSlots() {
      int shortest = type1Interval < type2Interval ? type1Interval : type2Interval;
      // Every spawn counter is moved forward by the shortest interval less 2, so the first spawn
      // comes soon after tick 0 and not after a full interval. An interval of 0 would make the
      // modulo below throw.
      int time = tick + (shortest < type3Interval ? shortest : type3Interval) - 2;
      if (time % type1Interval == 0) {
         spawnTarget(1);
      }
      if (time % type2Interval == 0) {
         spawnTarget(2);
      }
      if (time % type3Interval == 0) {
         spawnTarget(3);
      }

      // readBits(7) == 70 gives a special about 1 time in 128 ticks. It needs a free slot, and the
      // loop below depends on activeSlots < 11 so that it can end.
      if (specialsLeft != 0 && specialSlotIndex == -1 && activeSlots < 11 && readBits(7) == 70) {
         int slot;
         do {
            slot = readBits(8) % 12;
         } while (cellStates[slot] != 0);
         activeSlots++;
         specialSlotIndex = slot;
         specialStartTick = tick;
      }

      // A special stays for 30 ticks and then gives its slot back.
      if (specialSlotIndex != -1 && specialStartTick + 30 < tick) {
         specialSlotIndex = -1;
         activeSlots--;
      }

      flash--;

      // Ages go up by one each tick and are kept in bits 4-11, so they never pass 255; a type 2
      // target is cleared once past 46, any other once past 30.
      for (int i = 0; i < cellStates.length; i++) {
         if ((cellStates[i] & 0xf) != 0) {
            int age = (cellStates[i] & 0xff0) >> 4;
            age++;

            // a type 2 target attacks the player once it has been up long enough
            if ((cellStates[i] & 0xf) == 2 && age == attackDelay) {
               int column = i & 3;
               int row = i >> 2;
               int x = 20 + 23 * column + 2;
               int y = 5 + 31 * row;
               x += 7;
               sightFollowX += readBits(11) - 1024;
               sightFollowY += readBits(11) - 1024;
               int hitX = boardOriginX + toFixed(64 - ((64 - sightX) >> 2));
               int hitY = boardOriginY + toFixed(86);
               addScore((long) hitX << 32 | hitY & 4294967295L, -dataTables[9][rowStride[9] * 4 + 3]);
               int fx = boardOriginX + toFixed(x);
               int fy = boardOriginY + toFixed(y + 9 + 6);
               Projectile.spawnProjectile(42, 0, 0L, (long) fx << 32 | fy & 4294967295L, 0, randomMod(360));
               flash = 7;
            }

            // Once the aged-out test fails the new age is written back; a slot that is cleared
            // here can't take the scoring effect below, since its state is now 0.
            if (age > ((cellStates[i] & 0xf) == 2 ? 46 : 30)) {
               cellStates[i] = 0;
               activeSlots--;
            } else {
               cellStates[i] = cellStates[i] & ~0xff0 | age << 4;
            }

            // A hit slot scores once, on the tick its age gets to 15, and type 3 never scores;
            // shoot sets hit ages of 12 or 15, so this comes 3 ticks after a type 1 or 2 hit, and
            // the same tick for the others.
            if ((cellStates[i] & 8) != 0 && (cellStates[i] & 7) != 3 && age == 15) {
               int column = i & 3;
               int row = i >> 2;
               int x = 20 + 23 * column + 2;
               int y = 5 + 31 * row;
               x += 7;
               y += 11;
               int fx = boardOriginX + toFixed(x);
               int fy = boardOriginY + toFixed(y);
               // Types 1 and 2 read column 0 of the points row and type 4 reads column 1, times 5;
               // this matches the score that shoot added.
               int points = dataTables[9][rowStride[9] * 4 + ((cellStates[i] & 7) == 4 ? 1 : 0)] * 5;
               Projectile.spawnProjectile(45, 0, 0L, (long) fx << 32 | fy & 4294967295L, 700 + randomMod(400), points);
            }
         }
      }

      handleInput();
   }

   private void handleInput() {
      if (isAnyPressed()) {
         shoot();
      } else if (recoil > 0) {
         recoil--;
      }

      // The key states are cleared on every frame, even when no key is down.
      int keys = buildMask(false) | getDirectionIndex();
      clearPressed();
      clearHeld();
      if (keys == 0) {
         return;
      }

      int x = sightColumn + dirX(keys);
      // The cursor is kept within the 4 x 3 slot grid.
      sightColumn = x < 0 ? 0 : x > 3 ? 3 : x;
      int y = sightRow + dirY(keys);
      sightRow = y < 0 ? 0 : y > 2 ? 2 : y;
   }

   public final void shoot() {
      int x = sightX;
      int y = sightY;
      sightFollowY -= 250;
      recoil += 2;
      // Recoil goes up by 2 for each shot, to at most 3, and goes down by 1 on each frame the fire
      // key isn't pressed.
      if (recoil > 3) {
         recoil = 3;
      }

      int slot;
      if ((slot = findCellAt(x, y)) != -1) {
         int state;
         // A hit counts only when the shot's y is more than 2 pixels below the target's current
         // top, so a target still rising or sinking behind its cover can't be hit.
         if ((state = cellStates[slot]) != 0 && slotTop(slot) < y - 2) {
            if ((state & 8) == 0) {
               int column = slot & 3;
               int row = slot >> 2;
               int cx = 20 + 23 * column + 2;
               int cy = 5 + 31 * row;
               cx += 7;
               int hitAge;
               // Types other than 1 and 2 hurt the player when hit, and those slots are given age
               // 15 in place of 12.
               if ((state & 7) != 1 && (state & 7) != 2) {
                  hitAge = 15;
                  int hx = boardOriginX + toFixed(cx);
                  int hy = boardOriginY + toFixed(cy);
                  addScore((long) hx << 32 | hy & 4294967295L, -dataTables[9][rowStride[9] * 4 + 2]);
               } else {
                  hitAge = 12;
                  // A type 2 target hit once it is past age 32 takes the bonus column of the
                  // points row.
                  int bonus = (state & 7) == 2 && (cellStates[slot] & 0xff0) >> 4 > 32 ? 1 : 0;
                  roundScore = roundScore + dataTables[9][rowStride[9] * 4 + bonus] * 5;
               }

               if ((state & 7) == 2 && (cellStates[slot] & 0xff0) >> 4 > 32) {
                  // A type 2 hit after age 32 is changed to type 4 (bits 0-2 become 4, plus the
                  // hit flag), so it sinks and scores as a type 4 from now on.
                  cellStates[slot] = cellStates[slot] & ~0xfff | hitAge << 4 | 4 | 8;
                  return;
               }

               cellStates[slot] = cellStates[slot] & ~0xff0 | hitAge << 4 | 8;
               return;
            }
         } else if (specialSlotIndex == slot) {
            catchSpecial();
            activeSlots--;
         }
      }
   }

   public static void spawnTarget(int type) {
      // There are 12 slots and spawning stops at 11 in use. This keeps one free, so the search
      // loop below always ends, even when the special slot is taken.
      if (activeSlots >= 11) {
         return;
      }

      int slot;
      do {
         // The special's slot is not marked in cellStates, so it has to be left out of the
         // search here.
         slot = readBits(7) % 12;
      } while (cellStates[slot] != 0 || specialSlotIndex == slot);
      activeSlots++;
      cellStates[slot] = type;
   }

   public static int slotTop(int slot) {
      int top = 5 + 31 * (slot >> 2);
      int state = cellStates[slot];
      int type = state & 7;
      int age = (state & 0xff0) >> 4;
      int offset = 0;
      if ((state & 8) != 0) {
         if (type == 1 || type == 2 || type == 4) {
            // A hit target sinks as it ages: sink = age - 11, and the offset adds a quarter more.
            // At age 15, sink 4 gives offset 5.
            int sink = 18 - (30 - age) + 1;
            offset = sink + (sink >> 2);
         }
      } else {
         // A new target rises over its first 4 ticks; at age 0 it is 18 pixels down.
         if (age < 4) {
            offset = (4 - age) * 18 >> 2;
         }

         // Unhit type 2 and 4 targets stay up until age 42 and then drop in their last 4 ticks.
         // The other types start to drop after age 26.
         if ((state & 8) == 0 && (type == 2 || type == 4)) {
            if (age > 42) {
               offset = (4 - (46 - age)) * 18 >> 2;
            }
         } else if (age > 26) {
            offset = (4 - (30 - age)) * 18 >> 2;
         }
      }

      return top + offset;
   }

    public final void renderShooting(boolean highlighted)
    {
        Graphics graphics = Main.graphics;
        Main.pushRelativeRegion(0, 12, 128, 104);

        graphics.drawImage(background, 0, 0, 20);
        if (Main.flash > 0) {
            Main.drawFooter(graphics, 78, Main.blendColor(2263278, 7 - Main.flash, 15606323, Main.flash), 13493499);
        }
        Main.drawPanel(Main.graphics, 0, 0, 12, 104, false);
        Main.drawPanel(Main.graphics, 117, 0, 11, 104, highlighted);
        Main.updateCamera();
        this.drawSlots();
        Main.drawCursorMarks(graphics);
        graphics.translate(-Main.viewLeft, -Main.viewTop);

        Main.processEntities(Integer.MIN_VALUE, Integer.MAX_VALUE);
        graphics.translate(Main.viewLeft, Main.viewTop);
        Main.drawAligned(graphics, 48, -(64 - Main.sightX) >> 2, Main.sightRow + Main.recoil, 128, 104, 0);
        Main.popTransform();
    }
    public static void updateCamera()
    {
        // 목표 칸 위치를 두 단계로 부드럽게 따라감 (8비트 고정소수점)
        sightFollowX = (sightColumn << 8) + ((sightFollowX - (sightColumn << 8)) * 110 >> 8);
        sightFollowY = (sightRow << 8) + ((sightFollowY - (sightRow << 8)) * 130 >> 8);
        sightSmoothX = sightFollowX + ((sightSmoothX - sightFollowX) * 110 >> 8);
        sightSmoothY = sightFollowY + ((sightSmoothY - sightFollowY) * 130 >> 8);
        // Pixel positions stay in 8-bit fixed point until the shift; each cell is 23 px wide and
        // 31 px tall.
        int baseX = 5120 + 23 * sightSmoothX + 512;
        int baseY = 1280 + 31 * sightSmoothY;
        int pixelX = baseX + 1920;
        int pixelY = baseY + 4224;
        sightX = pixelX >> 8;
        sightY = pixelY >> 8;
    }

    public final void drawSlots() {
        Graphics g = Main.graphics;

        for (int slot = 0; slot < Main.cellStates.length; slot++) {
            int state = Main.cellStates[slot];
            if (state != 0) {
                int kind = state & 7;
                // Bits 4..11 hold the age; bit 3 together with kind 3 hides the cell on every
                // other pair of ticks, giving a blink.
                int age = (state & 0x00000FF0) >> 4;
                int sprite = kind == 1 ? 46 : (kind != 2 && kind != 4 ? 49 : 47);

                if (kind == 1) {
                    sprite += state >> 24 & 3;
                }

                if (((state & 8) == 0) || (kind != 3) || ((age & 3) <= 1)) {
                    int y = Main.slotTop(slot);
                    int x = 20 + (23 * (slot & 3)) + 2;
                    if ((kind == 2) && (age == Main.lastRow)) {
                        y += 2;
                    } else {
                        if ((kind == 2) && (age == Main.lastRow + 1)) {
                            ++y;
                        }
                    }

                    Main.saveClip(g);
                    // Clips to the cell's own row band, so a sprite nudged down never draws into
                    // the next row.
                    Main.clipRect(g, 0, 5 + (31 * (slot >> 2)) - 22, 128, 44);
                    Main.drawAligned(g, sprite, x, y, 15, 22, 0);
                    Main.restoreClip(g);
                }
            }
        }

        if (Main.specialSlotIndex != -1) {
            Main.drawEffect(g, 20 + (23 * (Main.specialSlotIndex & 3)) + 2, 5 + (31 * (Main.specialSlotIndex >> 2)), 15, 22, 30);
        }
    }

    public static void drawCursorMarks(Graphics g) {
        int x = Main.sightX;
        int y = Main.sightY;
        g.setColor(3211056);
        g.fillRect(x - 6 - Main.recoil, y - 1, 3, 2);
        g.fillRect((x + 3) + Main.recoil, y - 1, 3, 2);
        g.fillRect(x - 1, (y - 6) - Main.recoil, 2, 3);
        g.fillRect(x - 1, (y + 3) + Main.recoil, 2, 3);
        Main.drawLine(g, (x - 3) - Main.recoil, y - 3, x - 3, (y - 3) - Main.recoil);
        Main.drawLine(g, (x + 2) + Main.recoil, y - 3, x + 2, (y - 3) - Main.recoil);
        Main.drawLine(g, (x - 3) - Main.recoil, y + 2, x - 3, (y + 2) + Main.recoil);
        Main.drawLine(g, (x + 2) + Main.recoil, y + 2, x + 2, (y + 2) + Main.recoil);
    }

    public static final int getCatchGoal()
    {
        int table = 10;
        int row = Main.level;
        // The table holds the goal in units of 50 (tools/db.txt); scales it to 90%, then rounds
        // down to a multiple of 50. Example: 20 (1000) gives 900.
        return Main.dataTables[table][Main.rowStride[table] * row + 0] * 50 * 90 / 100 / 50 * 50;
    }

    public final void initWaves()
    {
        int size = 104 > 128 ? 104 : 128;
        // One wave sample is made for each 4 pixels of the larger screen side less 12. With 128
        // that gives (128+1-13)>>2 = 29 samples.
        Main.waveSampleCount = (size + 1 - 13) >> 2;
        Main.waveWidthsA = new short[Main.waveSampleCount];
        Main.waveWidthsB = new short[Main.waveSampleCount];
        this.trailIndex = 0;
        this.waveTick = 0;
        this.lastCatchTick = 0;
        this.phaseA = 0;
        this.phaseB = 45;
        this.waveFromA = 2048;
        this.waveToA = 2816;
        this.waveFromB = 2048;
        this.waveToB = 2816;
        this.drawMenu();
        int index = 0;
        while (index < Main.waveSampleCount)
        {
            // Each phase falls by 30 every sample and restarts at 90 once below 0. A new random
            // target of 4..7 in 8-bit fixed point is then chosen, and the old target becomes the
            // start, so the curve has no jumps.
            this.phaseA -= 30;
            if (this.phaseA < 0)
            {
                this.phaseA = 90;
                this.waveFromA = this.waveToA;
                this.waveToA = ((Main.readBits(7) & 3) + 4) << 8;
            }

            this.phaseB -= 30;
            if (this.phaseB < 0)
            {
                this.phaseB = 90;
                this.waveFromB = this.waveToB;
                this.waveToB = ((Main.readBits(7) & 3) + 4) << 8;
            }

            // Eases from start to target as the phase runs from 90 down to 0.
            Main.waveWidthsA[index] = ((short)(this.waveFromA + (((this.waveToA - this.waveFromA) * sinScaled(this.phaseA + 90, 255)) >> 8)));
            Main.waveWidthsB[index] = ((short)(this.waveFromB + (((this.waveToB - this.waveFromB) * sinScaled(this.phaseB + 90, 255)) >> 8)));
            ++index;
        }

        this.catcherPosition = 3;
    }

    public final void resetStage()
    {
        Main.disposeSprites();
        this.lastCatchTick = -2;
        int slot = 0;
        while (slot < 4)
        {
            Main.cellStates[slot] = 0;
            this.itemPositions[slot] = 0;
            this.landingTicks[slot] = 0;
            ++slot;
        }

        int table = 10;
        this.spawnInterval = Main.dataTables[table][Main.rowStride[table] * Main.level + 1];
        this.throwItem(28);
    }

    public final void tickStage() {
        this.handleCatchInput();
        // tick-1 is used so that spawns fall on ticks 1, 1+interval and so on. spawnInterval
        // must be non-zero, or the modulo throws.
        if (((Main.tick - 1) % this.spawnInterval) == 0) {
            this.throwItem(0);
        }

        int slot = 0;
        while (slot < 4) {
            if (Main.cellStates[slot] != 0) {
                // Only the low 16 bits, the per-slot tick count, advance; the bits above are kept.
                // A count that passes 0xFFFF would carry into the type field, so each state must
                // end or be replaced before then.
                Main.cellStates[slot] = (Main.cellStates[slot] & 0xFFFF0000) | ((Main.cellStates[slot] & 0xFFFF) + 1);
            }

            ++slot;
        }

        if (Main.specialsLeft != 0) {
            if (Main.specialSlotIndex == -1) {
                // Starts a bonus on roughly 1 tick in 128 when the 7-bit draw equals 70. The loop
                // redraws until the bonus position differs from the player's current position, so
                // it never appears right under the player.
                if (Main.readBits(7) == 70) {
                    do {
                        Main.specialSlotIndex = Main.readBits(6) % 5;
                    } while (Main.specialSlotIndex == this.catcherPosition);

                    Main.specialStartTick = Main.tick;
                }
            }
        }

        if (Main.specialSlotIndex != -1) {
            // The bonus stays for 50 ticks after it starts, then clears.
            if ((Main.specialStartTick + 50) < Main.tick) {
                Main.specialSlotIndex = -1;
            }
        }

    }

    public final void throwItem(int startTimer) {
        int triedMask = 0;
        int attempts = 0;
        // At most 3 random picks are made, so a spawn can fail even when a free slot exists.
        // triedMask only ends the loop early once all four slots have been drawn.
        while (((triedMask != 15) && (attempts < 3))) {
            int slot = Main.readBits(2);
            triedMask |= 1 << slot;
            ++attempts;
            if (Main.cellStates[slot] == 0) {
                // A new item is placed only if its landing tick is at least 5 ticks from every
                // other pending landing, so two items never need catching at nearly the same
                // moment.
                if (this.nearestSlotGap(slot) >= 5) {
                    Main.cellStates[slot] = 65536 | startTimer;
                    // Stores the tick at which this slot's item reaches the catch line: the flight
                    // starts at timer 31 and lasts (slot+1)*13+10 ticks. For slot 2 that is
                    // tick + 39 + 31 + 10 = tick + 80.
                    this.landingTicks[slot] = Main.tick + (((slot + 1) * 13) + 31 + 10);
                    return;
                }
            }

        }

    }

    public final int nearestSlotGap(int index) {
        int gap = Integer.MAX_VALUE;
        int other = 4;
        while (--other >= 0) {
            if ((other != index) && (this.landingTicks[other] != 0)) {
                int arrival = this.landingTicks[other];
                // This must use the same formula as the arrival stored in throwItem, or the gap
                // test compares unrelated ticks.
                int expected = Main.tick + (((index + 1) * 13) + 31 + 10);
                int distance = (arrival - expected) < 0 ? -((arrival - expected)) : (arrival - expected);
                gap = distance < gap ? distance : gap;
            }
        }

        return gap;
    }

    public final void handleCatchInput() {
        int keys = Main.buildMask(false) | Main.getDirectionIndex();
        Main.clearPressed();
        Main.clearHeld();
        if (keys == 0) {
            return;
        }

        // Left takes priority when both keys are held. catcherPosition stays clamped to 0..4, the five
        // catch positions.
        if ((keys & 8) != 0) {
            this.catcherPosition -= 1;
            if (this.catcherPosition < 0) {
                this.catcherPosition = 0;
            }

        } else {
            if ((keys & 2) != 0) {
                this.catcherPosition += 1;
                if (this.catcherPosition > 4) {
                    this.catcherPosition = 4;
                }

            }

        }

        // Moving onto the bonus position triggers catchSpecial immediately. Only movement can do
        // this, because the spawn loop above never places the bonus on the player's current
        // position.
        if (Main.specialSlotIndex == this.catcherPosition) {
            Main.catchSpecial();
        }

    }

    public final void drawScene()
    {
        Main.pushRelativeRegion(0, 12, 128, 104);
        Graphics g = Main.graphics;
        g.drawImage(Main.background, 0, 0, 20);

        Main.drawIndicators(g);
        int flicker = Main.readBits(7) + 120;
        // Scales a magenta-ish colour by flicker/256 per channel, with red and blue handled
        // together and green apart, for a random brightness of 120..247 out of 256 each frame.
        int tint = 16711782 * flicker >> 8 & 0xff00ff | 136 * flicker & 0xff00;
        Main.drawCombo(g, tint);
        Main.setClipRect(g, 0, 0, 128, 104);
        g.setColor(4473924);
        int slot = 0;
        while (slot < 4) {
            if (this.itemPositions[slot] != 0) {
                int packed = this.itemPositions[slot];
                int height = packed >> 16;
                int x = packed & 65535;
                // 높이에 따라 그림자 크기가 달라짐
                int clamped = 1 > height ? 1 : height;
                clamped = clamped < 80 ? clamped : 80;
                // Shadow size grows with height, clamped to 1..80. Width only reaches 13 at height
                // 80 because of integer division: 10 + 3*80/80.
                int shadowWidth = 10 + 3 * clamped / 80;
                int shadowHeight = 5 + 1 * clamped / 80;
                g.fillArc(x - (shadowWidth >> 1), 89 - (shadowHeight >> 1), shadowWidth, shadowHeight, 0, 360);
            }

            ++slot;
        }

        g.translate(-Main.viewLeft, -Main.viewTop);
        g.translate(Main.viewLeft, Main.viewTop);
        Main.setClipRect(g, 0, 0, 128, 104);
        this.drawCatcher(g);
        this.drawSprites(g);
        this.drawScrollingBackdrop(g);
        g.translate(-Main.viewLeft, -Main.viewTop);
        Main.processEntities(-2147483648, 2147483647);
        g.translate(Main.viewLeft, Main.viewTop);
        Main.setClipRect(g, 0, 0, 128, 104);
        Main.popTransform();
    }

    public final void drawSprites(Graphics g) {
        Main.saveClip(g);
        int slot = 0;
        while (slot < 4) {
            if (Main.cellStates[slot] == 0) {
                ++slot;
                continue;
            }

            // 상태: 칸(8비트) | 이동 폭(4비트) | 종류(4비트) | 타이머(16비트)
            int state = Main.cellStates[slot];
            int column = state >>> 24 & 0xFF;
            int hops = state >> 20 & 0xF;
            int type = state >> 16 & 0xF;
            int timer = state & 0xFFFF;
            switch (type) {
                case 1: {
                    Main.cellStates[slot] = this.drawSlotAnimation(g, slot, state, column, hops, type, timer);
                    break;
                }
                case 2: {
                    Main.cellStates[slot] = this.drawSlotArc(g, slot, state, column, hops, type, timer);
                    break;
                }
                case 3: {
                    Main.cellStates[slot] = this.drawSlotSpin(g, slot, state, column, hops, type, timer);
                    break;
                }
                default:
                    break;
            }

            ++slot;
        }

    }

    public final int drawSlotAnimation(Graphics g, int slot, int state, int column, int hops, int type, int timer) {
        // Ticks 0..28 animate the item's entry, sliding it in over the first 6 ticks. The slot-3
        // item is not drawn before its flight. resetStage spawns with a timer of 28, so that item
        // starts at the last entry frame.
        if (timer <= 28) {
            if (slot != 3) {
                Main.clipRect(g, 26, Main.slotRowY[slot] - 11 - 3, 98, 17);
                int offset = timer < 6 ? -(12 - (timer << 1)) : 0;
                int frame = timer < 10 ? (timer < 8 ? 1 : 2) : 0;
                Main.drawOutfitAt(g, 55, 30 + offset, Main.slotRowY[slot], frame);
                Main.restoreClip(g);
            }
        } else if (timer < 31) {
            if (slot != 3) {
                Main.clipRect(g, 26, Main.slotRowY[slot] - 11 - 3, 98, 17);
                Main.drawOutfitAt(g, 55, 30, Main.slotRowY[slot] + (3 - (31 - timer)), 1);
                Main.restoreClip(g);
            }
        } else if (timer == 31) {
            if (slot != 3) {
                Main.clipRect(g, 26, Main.slotRowY[slot] - 11 - 3, 98, 17);
                Main.drawOutfitAt(g, 55, 30, Main.slotRowY[slot], 0);
                Main.restoreClip(g);
            }
        } else if (timer <= ((slot + 1) * 13) + 31 + 10 + 3) {
            boolean visible = true;
            boolean clipped = false;

            // Until tick 41 the flight is clipped to its launch strip, and slot 3 stays hidden, so
            // the item seems to emerge from behind it.
            if (timer <= 41) {
                if (slot == 3) {
                    visible = false;
                }
                clipped = true;
                Main.clipRect(g, 26, Main.slotRowY[slot] - 22 - 3, 98, 28);
            }

            // Flight progress is 8-bit fixed point, running from 0 at timer 31 to 256 at the
            // landing tick. Example: for slot 0 the span is 1*13+10 = 23 ticks, so timer 42 gives
            // (11<<8)/23 = 122.
            int progress = ((timer - 31) << 8) / ((slot + 1) * 13 + 10);
            int targetX = 30 + (slot + 1) * 93 / 5;
            int x = 30 + ((targetX - 30) * Main.sinScaled(progress * 90 >> 8, 255) >> 8);
            int lineY = Main.slotRowY[slot] + ((80 - Main.slotRowY[slot]) * progress >> 8);
            int angle = ((256 - progress) * 180 >> 8) + 90;
            int arcY = Main.slotRowY[slot] + Main.sinScaled(angle + 90, 9);
            int y = arcY + ((lineY - arcY) * (255 - Main.sinScaled(90 + (progress * 90 >> 8), 255)) >> 8);
            this.itemPositions[slot] = y << 16 | x;
            if (visible) {
                Main.drawOutfitAt(g, 54, x, y, timer - 31 < slot + 1 << 3 ? timer - 31 >> 1 & 3 : 3);
            }

            if (clipped) {
                Main.restoreClip(g);
            }

            // The catch window opens at the landing tick. A catch is possible only when the
            // player's position matches this slot; otherwise a 3-tick grace period runs before the
            // miss.
            if (timer >= ((slot + 1) * 13) + 31 + 10) {
                if (this.catcherPosition == slot) {
                    column = slot + 1;
                    hops = slot + 2;
                    int nextType;
                    // With column = slot+1 and hops = slot+2, the sum passes 5 only for slot 2 or
                    // 3. Those items go straight to the spin state, which flies them off the right
                    // edge, and score with table entry 0 instead of entry 1.
                    if (column + hops > 5) {
                        int worldX = Main.toFixed(x) + Main.boardOriginX;
                        int worldY = Main.toFixed(y) + Main.boardOriginY;
                        // The world position is packed into one long: X in the high 32 bits, Y in
                        // the low 32. Masking Y with 0xFFFFFFFFL keeps a negative Y from filling
                        // the high half with sign bits.
                        Main.addScore((long) worldX << 32 | worldY & 0xFFFFFFFFL, Main.dataTables[9][Main.rowStride[9] * 0 + 0]);
                        nextType = 3;
                    } else {
                        int worldX = Main.toFixed(x) + Main.boardOriginX;
                        int worldY = Main.toFixed(y) + Main.boardOriginY;
                        Main.addScore((long) worldX << 32 | worldY & 0xFFFFFFFFL, Main.dataTables[9][Main.rowStride[9] * 0 + 1]);
                        nextType = 2;
                    }

                    type = nextType;
                    this.lastCatchTick = Main.tick;
                    timer = 0;
                } else if (timer >= ((slot + 1) * 13) + 31 + 10 + 3) {
                    int worldX = Main.toFixed(x) + Main.boardOriginX;
                    int worldY = Main.toFixed(y) + Main.boardOriginY;
                    Main.addScore((long) worldX << 32 | worldY & 0xFFFFFFFFL, -Main.dataTables[9][Main.rowStride[9] * 0 + 2]);
                    column = slot + 1;
                    state = 0;
                    this.itemPositions[slot] = 0;
                    // The last argument is the vertical speed: the drop between this tick's y and
                    // the y computed for timer-1, so the spawned unit keeps the item's falling
                    // motion.
                    Unit.spawnDropped(Main.midlet, x, y,
                            y - (arcY + ((lineY - arcY)
                            * (255 - Main.sinScaled(90 + ((timer - 31 - 1 << 8) / ((slot + 1) * 13 + 10) * 90 >> 8), 255)) >> 8)));
                }
            }
        } else {
            this.itemPositions[slot] = 0;
            state = 0;
        }

        if (state != 0) {
            // Packs the state as column in bits 24 and up, hops in 20..23, type in 16..19 and
            // timer in 0..15, the layout drawSprites unpacks. A result of 0 frees the slot.
            return column << 24 | hops << 20 | type << 16 | timer;
        }
        return 0;
    }

    public final int drawSlotArc(Graphics g, int slot, int state, int column, int hops, int type, int timer)
    {
        // Each bounce lasts 5 + hops*9 ticks. Example: hops 2 gives 23 ticks, then 3 grace ticks
        // before the miss.
        if (timer <= 5 + hops * 9 + 3)
        {
            int duration = 5 + hops * 9;
            int x = 30 + column * 18 + (sinScaled(90 + (180 - (((timer < duration ? timer : duration) << 8) / (5 + hops * 9) * 180 >> 8)),
                    18 * hops >> 1) + (sinScaled((timer << 8) / (5 + hops * 9) * 90 >> 8, 18 * hops) - (18 * hops >> 1)) >> 1)
                    + (18 * hops >> 1);
            int angle = 90 + (180 - ((timer << 8) / (5 + hops * 9) * 180 >> 8));
            int lift = sinScaled(angle + 90, 18 * hops >> 1);
            Main.drawOutfitAt(g, 54, x, 80 + lift, 3);
            this.itemPositions[slot] = 80 + lift << 16 | x;
            // A bounce is caught only if it lands on the player's column, catcherPosition+1 being
            // column+hops. Otherwise the item counts as missed after 3 more ticks.
            if (timer >= 5 + hops * 9 && this.catcherPosition + 1 == column + hops)
            {
                column += hops;
                timer = 0;
                int nextType;
                // Once the column passes 4 the item has crossed the last position, so it switches
                // to the spin state and leaves the screen instead of bouncing again.
                if (column > 4)
                {
                    int worldX = Main.toFixed(x) + Main.boardOriginX;
                    int worldY = Main.toFixed(80 + lift) + Main.boardOriginY;
                    Main.addScore((long) worldX << 32 | worldY & 0xFFFFFFFFL, dataTables[9][Main.rowStride[9] * 0 + 0]);
                    nextType = 3;
                } else
                {
                    int worldX = Main.toFixed(x) + Main.boardOriginX;
                    int worldY = Main.toFixed(80 + lift) + Main.boardOriginY;
                    Main.addScore((long) worldX << 32 | worldY & 0xFFFFFFFFL, dataTables[9][Main.rowStride[9] * 0 + 1]);
                    nextType = 2;
                }
                type = nextType;
                this.lastCatchTick = Main.tick;
            } else
            if (timer == 5 + hops * 9 + 3)
            {
                column += hops;
                if (this.catcherPosition + 1 != column)
                {
                    int worldX = Main.toFixed(x) + Main.boardOriginX;
                    int worldY = Main.toFixed(80 + lift) + Main.boardOriginY;
                    Main.addScore((long) worldX << 32 | worldY & 0xFFFFFFFFL, -dataTables[9][Main.rowStride[9] * 0 + 3]);
                    this.itemPositions[slot] = 0;
                    state = 0;
                    Unit.spawnDropped(midlet, x, 80 + lift, sinScaled(270 + 90, 18 * hops >> 1) - sinScaled(261 + 90, 18 * hops >> 1));
                }
            }
        } else
        {
            this.itemPositions[slot] = 0;
            state = 0;
            int x = (sinScaled(270, 18 * hops >> 1) + (sinScaled(270, 18 * hops) - (18 * hops >> 1))) >> 1;
            int lift = sinScaled(270 + 90, 18 * hops >> 1);
            Unit.spawnDropped(midlet, x, 80 + lift, lift - sinScaled(261 + 90, 18 * hops >> 1));
        }
        if (state != 0) {
            return column << 24 | hops << 20 | type << 16 | timer;
        }
        return 0;
    }

    public final int drawSlotSpin(Graphics g, int slot, int state, int column, int hops, int type, int timer)
    {
        // Uses 10 ticks per hop instead of the 9 in drawSlotArc, so a spin travels more slowly
        // than a bounce over the same distance.
        int x = 30 + column * 18 + (sinScaled(90 + (180 - ((timer << 8) / (5 + hops * 10) * 180 >> 8)), 18 * hops >> 1)
                + (sinScaled((timer << 8) / (5 + hops * 10) * 90 >> 8, 18 * hops) - (18 * hops >> 1)) >> 1) + (18 * hops >> 1);
        // The item is dropped once its left edge, x-8, reaches the 128-pixel screen width. This is
        // the only way a spin state ends.
        if (x - 8 >= 128)
        {
            state = 0;
            this.itemPositions[slot] = 0;
        } else
        {
            int angle = 90 + (180 - ((timer << 8) / (5 + hops * 10) * 180 >> 8));
            int lift = sinScaled(angle + 90, 18 * hops >> 1);
            Main.drawOutfitAt(g, 54, x, 80 + lift, 4 - timer >> 1 & 3);
            this.itemPositions[slot] = 80 + lift << 16 | x;
        }
        if (state != 0) {
            return column << 24 | hops << 20 | type << 16 | timer;
        }
        return 0;
    }

    public static void drawFlyingItem(int x, int y) {
        Main.drawOutfitAt(Main.graphics, 54, x, y, 3);
    }

    private final void drawCatcher(Graphics g) {
        int drawX = (30 + (((this.catcherPosition + 1) * 93) / 5)) - 13;
        int drawY = 80 + (this.lastCatchTick == (Main.tick - 1) ? 1 : 0);
        Main.drawAligned(g, 51, drawX, drawY, 128, 104, 0);
        Main.drawAligned(g, 52, drawX, drawY, 128, 104, 0);
        int slot = 0;
        while (slot < 4) {
            if (this.itemPositions[slot] != 0) {
                int itemX = this.itemPositions[slot] & 65535;
                // The foreground piece is redrawn over any item within 3 px of the player's
                // sprite, in a 10-px strip clipped at the screen edge, so caught items look held.
                if (itemX + 3 > drawX) {
                    if ((itemX - 3) < (drawX + 27)) {
                        Main.saveClip(g);
                        int remaining = 128 - itemX;
                        Main.clipRect(g, itemX - 3, 0, 10 < (remaining + 3) ? 10 : remaining + 3, 104);
                        Main.drawOutfit(g, 53, drawX, drawY);
                        Main.restoreClip(g);
                    }
                }
            }

            ++slot;
        }

        if (Main.specialSlotIndex != -1) {
            Main.drawEffect(Main.graphics, 30 + (((Main.specialSlotIndex + 1) * 93) / 5), 80, 0, 0, 50);
        }

    }


    private final void drawScrollingBackdrop(Graphics g) {
        if (++waveTick > 3) {
            phaseA -= 30;
            if (phaseA < 0) {
                phaseA = 90;
                waveFromA = waveToA;
                // The new target is (0..3) + 4 shifted left by 8. The shift binds looser than +,
                // so this gives 1024..1792, which is 4..7 in 8.8 fixed point.
                waveToA = (readBits(7) & 3) + 4 << 8;
            }
            phaseB -= 30;
            if (phaseB < 0) {
                phaseB = 90;
                waveFromB = waveToB;
                waveToB = (readBits(7) & 3) + 4 << 8;
            }
            // The wave width eases from waveFromA toward waveToA as phaseA falls from 90 to 0,
            // because sinScaled(phase + 90, 255) goes from about -255 to 255. With the phase at 90
            // the width is near waveFromA minus the span, and with the phase at 0 it is waveToA.
            waveWidthsA[trailIndex] = (short) (waveFromA + ((waveToA - waveFromA) * sinScaled(phaseA + 90, 255) >> 8));
            waveWidthsB[trailIndex] = (short) (waveFromB + ((waveToB - waveFromB) * sinScaled(phaseB + 90, 255) >> 8));
            trailIndex = (trailIndex + 1) % waveSampleCount;
            waveTick = 0;
        }
        cloudTick++;
        if (cloudTick > 13) {
            cloudTick = 0;
        }
        // In Java, % keeps the sign of the dividend, so a trailIndex of 0 gives -1 here; it wraps
        // to the last trail slot below.
        int sample = (trailIndex - 1) % waveSampleCount;
        if (0 > sample) {
            sample = waveSampleCount - 1;
        }
        int bandY = 13 - waveTick;
        int spread = 0;
        while (bandY + 4 > 0) {
            spread += 50;
            int bandX = 12 - (waveWidthsA[sample] + spread >> 8);
            int bandWidth = waveWidthsA[sample] + waveWidthsB[sample] + (spread << 1) >> 8;
            g.setColor(4469572);
            g.fillRect(bandX, bandY, bandWidth, 4);
            g.setColor(4478293);
            g.fillRect(bandX + 1, bandY, bandWidth - 3 - (sample & 3), 4);
            bandY -= 4;
            if (0 > --sample) {
                sample = waveSampleCount - 1;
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
        drawAligned(g, 50, 7, 10, 128, 104, animFrame++);
    }

    public static final int getRoundLimit() {
        // This takes 90% of the column-0 entry for the level and rounds it down to a multiple of
        // 50. For example, 1234 * 90 / 100 = 1110, which becomes 1100.
        return dataTables[12][rowStride[12] * level + 0] * 50 * 90 / 100 / 50 * 50;
    }

    public final void clearSpinner() {
        spinner = null;
    }

    public final void attachSpinner() {
        drawBoardBackground(backgroundGraphics);
        spinner = Unit.spawnSpinner(midlet);
    }

    public final void resetRepeat() {
        lastSpawnLane = -1;
        disposeSprites();
        Unit.swarmCount = 0;
        Unit.usedMask = 0;
        Unit.spawnGuard(midlet, 0);
        Unit.spawnGuard(midlet, 1);
        Unit.spawnGuard(midlet, 2);
        Unit.guardMask = (byte) dataTables[12][rowStride[12] * level + 2];
        spinner.moveToStart();
        spinner.inBounds = true;
        lastLaneSpawnTick = 0;
    }

    public final void drawBoardBackground(Graphics g) {
        setClipRect(g, 0, 0, 128, 104);
        for (int i = 0; i <= 8; i++) {
            for (int j = 0; j <= 10; j++) {
                drawOutfitAt(g, 21, j * 12, i * 12, 1);
            }
        }
        int i = 0;
        do {
            i += 12;
            drawDoublePanel(g, 21, 12, (int) (roadLeftEdge >> 32), i, 2, 2, 3, 3);
            int j = (int) (roadLeftEdge >> 32);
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

    public final void updateBase() {
        // Column 1 of row 12 is the spawn interval in ticks for this level. It must be non-zero,
        // or the % throws ArithmeticException.
        if (tick % dataTables[12][rowStride[12] * level + 1] == 0) {
            int slot;
            do {
                slot = RandomSource.next() & 3;
            } while (slot == lastSpawnLane && (laneRepeatCount >= 1));

            if (slot != lastSpawnLane) {
                laneRepeatCount = 0;
            } else {
                laneRepeatCount++;
            }
            lastSpawnLane = slot;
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
            int nx = toFixed(slot * 23 + 18 + 11) + boardOriginX;
            ny += boardOriginY;
            Unit.launch(midlet, (long) nx << 32 | ny & 0xffffffffL, velocity, slot);
            lastLaneSpawnTick = tick;
        }
        // A bonus needs spawns left, more than 120 ticks since the last one, and a 7-bit draw
        // below 7.
        if (specialsLeft > 0 && (specialStartTick + 120) < tick && (readBits(7) < 7)) {
            specialStartTick = tick;
            int nx = toFixed((int) (roadLeftEdge >> 32) + readBits(2) * 23 + 11) + boardOriginX;
            int ny = toFixed(52) + boardOriginY;
            Unit.spawnBonus(midlet, (long) nx << 32 | ny & 0xffffffffL);
        }
        // Waves start at tick 30 and then come every 80 ticks. Because a negative remainder is
        // never 0, ticks before 30 never match.
        if (((tick - 30) % 80) == 0) {
            Unit.spawnSwarm(midlet);
        }
    }

    public static void renderWorld() {
        pushRelativeRegion(0, 12, 128, 104);
        Graphics g = graphics;
        g.drawImage(background, 0, 0, 20);
        // World entities are drawn shifted by the shake offset. The translate is undone afterwards
        // so that later drawing is not shifted too.
        g.translate(-viewLeft, -viewTop);
        processEntities(Integer.MIN_VALUE, Integer.MAX_VALUE);
        g.translate(viewLeft, viewTop);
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

    public static void drawTarget(int px, int py, int frame) {
        int x = fromFixed(px);
        int y = fromFixed(py);
        // The x position is capped so the target stays at most 21 pixels from the shaken origin.
        if (x - viewLeft > 21) {
            x = 21 + viewLeft;
        }
        if (frame != -1) {
            drawOutfitAt(graphics, 58, x, y, frame);
        }
        drawOutfit(graphics, 57, x, y);
        if (frame != -1) {
            drawOutfitAt(graphics, 59, x, y, frame);
        }
    }

    public static void drawFlag(int x, int y, boolean animated) {
        drawOutfitAt(graphics, 63, x, y, animated ? tick >> 1 : 0);
    }

    /**
     * The record layout is: careerCompleted byte, allCompleted byte, then six entries of a flag byte plus a
     * 4-byte score. That is 2 + 6 * 5 = 32 bytes. readFlags must read in this same order.
     */
    public static final int writeFlags(byte[] data, int pos) {
        data[pos++] = (byte) (careerCompleted ? 1 : 0);
        data[pos++] = (byte) (allCompleted ? 1 : 0);
        for (int i = 0; i < 6; i++) {
            data[pos++] = (byte) (gameCompleted[i] ? 1 : 0);
            pos = writeInt32(data, pos, gameBestScores[i]);
        }
        return pos;
    }

    public static final int readFlags(byte[] data, int pos) {
        careerCompleted = data[pos++] != 0;
        allCompleted = data[pos++] != 0;
        for (int i = 0; i < 6; i++) {
            gameCompleted[i] = data[pos++] != 0;
            // The score is rebuilt little-endian, which matches the byte order writeInt32 is
            // expected to use. Each byte is masked, so sign extension cannot smear across the
            // value.
            gameBestScores[i] = (data[pos++] & 0xFF) | ((data[pos++] << 8) & 0xFF00)
                    | ((data[pos++] << 16) & 0xFF0000) | ((data[pos++] << 24) & 0xFF000000);
        }
        return pos;
    }

    public static final void resetFlags() {
        careerCompleted = false;
        allCompleted = false;
        for (int i = 0; i < 6; i++) {
            gameCompleted[i] = false;
            // Integer.MIN_VALUE marks "no score yet". formatScore shows placeholder text for it.
            gameBestScores[i] = Integer.MIN_VALUE;
        }
    }

    public final String getTitleText() {
        return getName(53 + (careerMode ? miniGame : freePlayChoice));
    }

    public static int getSlotCount() {
        int count = careerCompleted ? 6 : highestDay + 3;
        // The result is 3 + min(count, 6). With the career completed it is always 9, otherwise
        // 3 + min(highestDay + 3, 6).
        return 3 + (count < 6 ? count : 6);
    }

    public static void markCareerCompleted() {
        careerCompleted = true;
    }

    public static String buildStatsText() {
        int careerTotal = sumRange(weekEarnings, 6, 0);
        int goalTotal = 0;
        for (int i = 0; i < 7; i++) {
            goalTotal = goalTotal + getDayGoal(i);
        }
        int placeholder = 0;
        setText(getName(113));
        replacePlaceholder(textBuffer, placeholder++, formatScore(goalTotal));
        replacePlaceholder(textBuffer, placeholder++, formatScore(careerTotal));
        final int bestTotal = sumRange(bestWeekEarnings, 6, 0);
        replacePlaceholder(textBuffer, placeholder++, formatScore(bestTotal > careerTotal ? bestTotal : careerTotal));
        if (careerTotal >= bestTotal) {
            replacePlaceholder(textBuffer, placeholder++, new StringBuffer().append("||").append(getName(114)).toString());
        }
        if (!careerCompleted) {
            replacePlaceholder(textBuffer, placeholder++, new StringBuffer().append("||").append(getName(115)).toString());
        }
        // Slots up to index 4 are blanked, so any placeholders not filled above show as empty.
        for (; placeholder <= 4; placeholder++) {
            replacePlaceholder(textBuffer, placeholder, "");
        }
        return textBuffer.toString();
    }

    public static String formatScore(int score) {
        int digitStart = formatNumber(score, charBuf, false);
        // The digits fill charBuf up to index 11, and formatNumber returns where they start.
        // Integer.MIN_VALUE is shown as placeholder text instead of a number.
        return score != Integer.MIN_VALUE ? String.valueOf(charBuf, digitStart, 11 - digitStart) : getName(126);
    }

    public static String getDifficultyText() {
        if (careerMode) {
            return getName(100 + miniGame);
        } else {
            setText(getName(98));
            replacePlaceholder(textBuffer, 0, formatScore(gameBestScores[miniGame]));
            return textBuffer.toString();
        }
    }

    public static String buildInfoText() {
        setText(getName(99));
        replacePlaceholder(textBuffer, 0, formatScore(roundTotal));
        replacePlaceholder(textBuffer, 1, formatScore(gameBestScores[miniGame]));
        int i = 2;
        // The level number goes into slot 9 only when none of bits 1, 4 or 8 are set in roundResultFlags.
        if ((roundResultFlags & 1) == 0x0000 && (roundResultFlags & 8) == 0x0000 && (roundResultFlags & 4) == 0) {
            replacePlaceholder(textBuffer, i++, new StringBuffer().append("||").append(getName(125)).toString());
            replacePlaceholder(textBuffer, 9, String.valueOf(level + 1));
        }
        if ((roundResultFlags & 2) != 0x0000) {
            replacePlaceholder(textBuffer, i++, new StringBuffer().append("||").append(getName(121)).toString());
        }
        if ((roundResultFlags & 1) != 0x0000) {
            replacePlaceholder(textBuffer, i++, new StringBuffer().append("||").append(getName(122)).toString());
        }
        if ((roundResultFlags & 8) != 0x0000) {
            replacePlaceholder(textBuffer, i++, new StringBuffer().append("||").append(getName(123)).toString());
        }
        if ((roundResultFlags & 4) != 0x0000) {
            replacePlaceholder(textBuffer, i++, new StringBuffer().append("||").append(getName(124)).toString());
        }
        for (; i <= 4; i++) {
            replacePlaceholder(textBuffer, i, "");
        }
        return textBuffer.toString();
    }

    public static final void markAllCompleted() {
        for (int i = 0; i < 6; i++) {
            gameCompleted[i] = true;
        }
        allCompleted = true;
    }

    public static final boolean isAllCompleted() {
        // This returns true only while allCompleted is false and all six game flags are set. Once
        // allCompleted is set, it always returns false.
        if (!allCompleted) {
            for (int i = 0; i < 6; i++) {
                if (!gameCompleted[i]) {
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
        buf[pos++] = (byte) currentDay;
        pos = writeInt32(buf, pos, dayEarnings);
        pos = writeInt32(buf, pos, boostCount);
        // Time is saved as elapsed clock, not as an absolute value. readProgress rebuilds dayStartTime
        // against the current clock, so the elapsed time survives a restart of clock.
        pos = writeInt32(buf, pos, driveFrame - dayStartTime);
        for (int i = 0; i < 7; i++) {
            pos = writeInt32(buf, pos, weekEarnings[i]);
        }
        // The section writes must mirror readProgress exactly: currentDay, dayEarnings, boostCount, elapsed
        // time, seven entries of weekEarnings, then saveTripState and writeState in the same order.
        return writeState(buf, saveTripState(buf, pos));
    }

    public static final int readProgress(byte[] buf, int pos) {
        // currentDay is stored in a single byte and read back with sign extension, so values above 127
        // would not round-trip.
        currentDay = buf[pos++];
        dayEarnings = (buf[pos++] & 0xFF) | ((buf[pos++] << 8) & 0xFF00)
                | ((buf[pos++] << 16) & 0xFF0000) | ((buf[pos++] << 24) & 0xFF000000);
        boostCount = (buf[pos++] & 0xFF) | ((buf[pos++] << 8) & 0xFF00)
                | ((buf[pos++] << 16) & 0xFF0000) | ((buf[pos++] << 24) & 0xFF000000);
        dayStartTime = driveFrame - ((buf[pos++] & 0xFF) | ((buf[pos++] << 8) & 0xFF00)
                | ((buf[pos++] << 16) & 0xFF0000) | ((buf[pos++] << 24) & 0xFF000000));
        for (int i = 0; i < 7; i++) {
            weekEarnings[i] = (buf[pos++] & 0xFF) | ((buf[pos++] << 8) & 0xFF00)
                    | ((buf[pos++] << 16) & 0xFF0000) | ((buf[pos++] << 24) & 0xFF000000);
        }
        return readState(buf, loadTripState(buf, pos));
    }

    public static final void resetProgress() {
        currentDay = 0;
        dayEarnings = 0;
        boostCount = 0;
        dayStartTime = 0;
        for (int i = 0; i < 7; i++) {
            weekEarnings[i] = 0;
        }
        stopLayer();
        resetTransient();
    }

    public static final void stopLayer() {
        if (playerVehicle != null) {
            if (playerVehicle.inWorld) {
                playerVehicle.removeFromWorld();
            }
        }
    }

    public static void updateDayState() {
        dayState = goalMet ? (byte) 2 : (byte) 3;
    }

    public static void markDayInProgress() {
        dayState = 1;
    }

    public final void selectPlayMode() {
        vehicleChoice = playerVehicle.inWorld ? 0 : 1;
        setSlotValueForCurrent(newDayStarted ? 2 : 3);
    }

    public static final byte findJobIndex(int category, int startIndex, int step) {
        // This loops without end if no entry in jobKinds matches category. Callers must make sure a
        // match exists.
        for (int i = startIndex;;) {
            i = wrapIndex(i, step);
            if (mapKind(jobKinds[i]) == category) {
                return (byte) i;
            }
        }
    }

    /**
     * Stepping below 0 wraps to the last index, jobCount - 1. Stepping to jobCount or past it wraps to
     * 0. The step is assumed to be -1, 0 or 1.
     */
    private static final int wrapIndex(int pos, int step) {
        int p = pos + step;
        if (p < 0) {
            return jobCount - 1;
        } else {
            return p < jobCount ? p : 0;
        }
    }

    public static void advanceSelection() {
        int keys = getDirectionIndex();
        keys |= buildMask(false);
        boolean right = (keys & 8) != 0;
        boolean left = (keys & 2) != 0;
        // The selection only changes when the current level has more than one candidate.
        if (countJobsInCategory(getCurrentCategory()) > 1 && (right || left)) {
            selectedJob = findJobIndex(getCurrentCategory(), selectedJob, dirX(keys));
            TextPaginator menu = getSlotPaginator();
            if (menu != null) {
                menu.setText(getDistanceLabel());
            }
            markRepaint(true);
            clearPressed();
            clearHeld();
        }
    }

    public static void moveSelection() {
        int keys = getDirectionIndex();
        keys |= buildMask(false);
        boolean right = (keys & 8) != 0;
        boolean left = (keys & 2) != 0;
        if (right || left) {
            // vehicleChoice cycles through 0..3. It skips 0 while playerVehicle is not active, so
            // "continue" is offered only when there is something to continue.
            if (left) {
                vehicleChoice++;
                if (vehicleChoice > 3) {
                    vehicleChoice = playerVehicle.inWorld ? 0 : 1;
                }
            }
            if (right) {
                vehicleChoice--;
                if (vehicleChoice < (playerVehicle.inWorld ? 0 : 1)) {
                    vehicleChoice = 3;
                }
            }
            TextPaginator menu = getSlotPaginator();
            if (menu != null) {
                menu.setText(getLevelLabel());
            }
            markRepaint(true);
            clearPressed();
            clearHeld();
        }
    }

    public static void recordScore() {
        // The score is recorded only when dayEarnings reaches the day's goal. highestDay then
        // tracks the highest day reached.
        goalMet = dayEarnings >= getDayGoal(currentDay);
        if (goalMet) {
            weekEarnings[currentDay] = dayEarnings;
            currentDay++;
            if (currentDay > highestDay) {
                highestDay = (byte) currentDay;
            }
        }
    }

    public static void finishWeek() {
        careerSaved = false;
        markCareerCompleted();
        // bestWeekEarnings keeps the best full run, and it is replaced only by a strictly higher total.
        if (sumRange(weekEarnings, 6, 0) > sumRange(bestWeekEarnings, 6, 0)) {
            for (int i = 0; i < 7; i++) {
                bestWeekEarnings[i] = weekEarnings[i];
            }
        }
    }

    public static void loadCurrentLevel() {
        newDayStarted = false;
        boolean isNew;
        int vehicleType;
        // vehicleChoice 0 means resume with the current layer index. vehicleChoice 1..3 means start fresh with
        // index vehicleChoice - 1.
        if (vehicleChoice == 0) {
            isNew = false;
            vehicleType = playerVehicle.type;
        } else {
            isNew = true;
            vehicleType = vehicleChoice - 1;
        }
        if (!playerVehicle.inWorld || isNew) {
            playerVehicle.type = 0 + vehicleType;
            startTrip(vehicleStartX[vehicleType], vehicleStartY[vehicleType]);
            isNew = true;
        }
        initLayout();
        // The cell is re-selected only when something changed, so an unchanged resume keeps its
        // state.
        if (isNew || getActiveJob() != selectedJob || jobCellX[getCurrentCategory()][jobCells[selectedJob]] != getTripTargetX() || jobCellY[getCurrentCategory()][jobCells[selectedJob]] != getTripTargetY()) {
            setTrip(selectedJob, jobCellX[getCurrentCategory()][jobCells[selectedJob]], jobCellY[getCurrentCategory()][jobCells[selectedJob]]);
            startTrip(mapCellX, mapCellY);
        }
        shownPoints = dayEarnings;
    }

    public static void restartLevel() {
        initLayout();
        resetState();
        roundScore = 0;
        specialsCaught = 0;
    }

    public static void resetTiming() {
        initLayout();
        resetState();
        shownPoints = dayEarnings;
    }

    public static void checkUnlock() {
        // Each day uses its own load key: 0x12 with bit (5 + currentDay) set. For example, currentDay =
        // 1 gives 0x52.
        if (tryLoad(0x12 | 32 << currentDay)) {
            setPendingKey(45);
        }
    }

    public static void checkUnlockAndSelect() {
        int loadKey = 0x12 | 32 << currentDay;
        // state stays at 2 if the load fails, and is cleared only on success.
        requestedTasks = 2;
        if (tryLoad(loadKey)) {
            requestedTasks = 0;
            int pendingKey;
            if (startMode == 0 || startMode == 1) {
                newDayStarted = true;
                pendingKey = 43;
            } else if (dayState != 2 && dayState != 3 && dayState != 4) {
                newDayStarted = false;
                pendingKey = 42;
            } else {
                newDayStarted = true;
                pendingKey = 43;
            }
            setPendingKey(pendingKey);
        }
    }

    private static final void initGameState() {
        dayEarnings = 0;
        boostCount = 3;
        dayStartTime = driveFrame;
        jobsDone = 0;
        resetSprites();
        clearFlags();
        dayGoal = getDayGoal(currentDay);
    }

    public static int getDayGoal(int level) {
        // Level 0 uses the raw target. Later levels use 90% of it, rounded down to a multiple of
        // 500. For example, 12000 gives 10800, which becomes 10500.
        return level == 0 ? dataTables[16][rowStride[16] * level + 6]
                : dataTables[16][rowStride[16] * level + 6] * 90 / 100 / 500 * 500;
    }


    public final String getAltSubtitle() {
        return getTitle();
    }

    public static final void initSession() {
        if (playerVehicle == null) {
            playerVehicle = new Projectile(midlet, -1);
            playerVehicle.type = 0;
            Sprite2.player = new Sprite2(1);
        }
        roundScore = 0;
        specialsCaught = 0;
        initProjectiles();
        clearLabels();
        resetTransient();
        shownPoints = Integer.MAX_VALUE;
        // startMode 0 starts fresh, 1 restarts the current round from the progress record, and any
        // other value continues from it.
        if (startMode == 0) {
            resetProgress();
            initGameState();
            careerSaved = false;
            saveRecord("gamedata");
            return;
        } else if (startMode == 1) {
            loadRecord("emmagf");
            if (playerVehicle.inWorld) {
                playerVehicle.removeFromWorld();
            }
            // A restarted round loses its recorded score before levels are rebuilt.
            weekEarnings[currentDay] = 0;
            // dayState 2 is turned into 4 and the day stepped back, before dayState is then
            // forced to 1 below.
            if (dayState == 2) {
                dayState = 4;
                currentDay--;
            }
            initGameState();
            careerSaved = true;
            dayState = 1;
            saveRecord("gamedata");
        } else {
            loadRecord("emmagf");
            // A loaded record with an empty queue gets one unit so play does not start with
            // nothing queued.
            if (jobCount == 0) {
                refillQueue(false);
            }
            if (dayState == 2 || dayState == 3) {
                initGameState();
            } else {
                dayGoal = getDayGoal(currentDay);
            }
            // Only dayState 2 goes on to save; other states return here without writing either
            // record.
            if (dayState != 2) {
                return;
            }
            careerSaved = true;
            dayState = 4;
            saveRecord("gamedata");
        }
        saveRecord("emmagf");
    }

    public static final int readState(byte[] data, int pos) {
        jobCount = data[pos++];
        jobsDone = data[pos++];
        // The record always holds five slots regardless of jobCount, so a saved record has a
        // fixed length of 2 + 5 * 6 = 32 bytes from pos.
        for (int slot = 0; slot < 5; slot++) {
            jobCells[slot] = data[pos++];
            jobKinds[slot] = data[pos++];
            // Rebuilds a 32-bit value from four bytes, least significant first; each byte is
            // masked so sign extension of a negative byte does not spill into the higher bits.
            jobAges[slot] = data[pos++] & 0xff | data[pos++] << 8 & 0xff00 | data[pos++] << 16 & 0xff0000 | data[pos++] << 24 & ~0xffffff;
        }
        return pos;
    }

    /**
     * Must write fields in the same order and widths readState reads them; changing one side
     * without the other misaligns every later field in the record.
     */
    public static final int writeState(byte[] data, int pos) {
        data[pos++] = jobCount;
        data[pos++] = jobsDone;
        for (int slot = 0; slot < 5; slot++) {
            data[pos++] = jobCells[slot];
            data[pos++] = jobKinds[slot];
            pos = writeInt32(data, pos, jobAges[slot]);
        }
        return pos;
    }

    public static String getTitle() {
        String text;
        if ((text = labelText[0]) == null) {
            return "";
        }
        return text;
    }

    public final String getAltTitle() {
        return getTitle();
    }

    public final String getAltCaption() {
        return getTitle();
    }

    // Works on both 32-bit halves of the packed values separately.
    public static void blendScroll() {
        long velocity = playerVehicle.velocity;
        long current = playTime;
        // Adds the two packed values half by half, so a carry out of the low half never reaches
        // the high half; the sum is then halved, giving the average of timestamp and the old
        // playTime per axis.
        long played = (long) ((int) (velocity >> 32) + (int) (current >> 32)) << 32 | (int) velocity + (int) current & 0xffffffffL;
        playTime = (long) ((int) (played >> 32) / 2) << 32 | (int) played / 2 & 0xffffffffL;
        long position = playerVehicle.position;
        // The scroll target is the layer position plus three times the averaged playTime, still
        // applied per half.
        long scaled = (long) ((int) (playTime >> 32) * 3) << 32 | (int) playTime * 3 & 0xffffffffL;
        setScroll((long) ((int) (position >> 32) + (int) (scaled >> 32)) << 32 | (int) position + (int) scaled & 0xffffffffL);
        updateViewBounds();
    }

    // Clamps both halves of the packed position to the viewport bounds.
    public static void setScroll(long packed) {
        int sx = (int) (packed >> 32);
        int sy = (int) packed;
        // The x half is limited to 262144..720896 and the y half to 212992..671744; values are in
        // the same fixed-point units as getPackedPosition.
        int maxX = 720896;
        int minX = 262144;
        if (sx < minX) {
            sx = minX;
        } else if (sx > maxX) {
            sx = maxX;
        }
        maxX = 671744;
        minX = 212992;
        if (sy < minX) {
            sy = minX;
        } else if (sy > maxX) {
            sy = maxX;
        }
        long packedPos = (long) sx << 32 | sy & 0xffffffffL;
        // viewCenter changes only when the clamped position differs, so repeated calls with the
        // same target leave it untouched.
        if (packedPos == viewCenter) {
            return;
        }
        viewCenter = packedPos;
    }

    public final void resetAll() {
        resetState(false);
        resetProgress();
        applyPendingChanges();
    }

    public static final void clearFlags() {
        jobCount = 0;
        jobsDone = 0;
    }

    public static final void spawnUnits() {
        // Column 7 of the round's row in table 16 holds the number of units to queue.
        int count = dataTables[16][rowStride[16] * currentDay + 7];
        for (int n = 0; n < count; n++) {
            refillQueue(false);
        }
    }

    public static final void resetTransient() {
        clearUnitQueue();
    }

    public static final void clearUnitQueue() {
        jobCount = 0;
    }

    public static final int loadTables(int pos) {
        for (int idx = 0; idx < 4; idx++) {
            jobTierCounts[0][idx] = sharedBuffer[pos];
            pos++;
            jobTierCounts[1][idx] = sharedBuffer[pos];
            pos++;
            jobTierCounts[2][idx] = sharedBuffer[pos];
            pos++;
        }
        // Each row's cell count is the sum of its first three counts; the fourth entry is used
        // below as a separate length.
        for (int idx = 0; idx < 3; idx++) {
            int total = 0;
            for (int j = 0; j < 3; j++) {
                total += jobTierCounts[idx][j];
            }
            jobCellX[idx] = new byte[total];
            jobCellY[idx] = new byte[total];
        }
        int lenA = jobTierCounts[0][3];
        int lenB = jobTierCounts[1][3];
        int lenC = jobTierCounts[2][3];
        int maxBC = lenB > lenC ? lenB : lenC;
        int limit = lenA > maxBC ? lenA : maxBC;
        for (int idx = 0; idx < limit; idx++) {
            for (int row = 0; row < 3; row++) {
                // Only the first jobTierCounts[row][3] cells of each row are preset to -1; limit is
                // the largest of the three so every row is covered in one pass.
                if (idx < jobTierCounts[row][3]) {
                    jobCellX[row][idx] = -1;
                    jobCellY[row][idx] = -1;
                }
            }
        }
        for (int idx = 0; idx < 3; idx++) {
            int total = jobTierCounts[idx][0] + jobTierCounts[idx][1] + jobTierCounts[idx][2];
            for (int j = 0; j < total; j++) {
                // Cells are read as x and y pairs, row by row, so the data must hold 2 *
                // total bytes for each row.
                jobCellX[idx][j] = sharedBuffer[pos];
                pos++;
                jobCellY[idx][j] = sharedBuffer[pos];
                pos++;
            }
        }
        return pos;
    }

    public static final void refillQueue(boolean force) {
        int limit;
        // Once driveFrame passes dayStartTime + 0x500 the queue may hold 5 units, except on day 0
        // before three jobs are done.
        if (driveFrame > dayStartTime + 0xF00 - 0xA00
                && (currentDay != 0 || currentDay == 0 && jobsDone >= 3)) {
            limit = 5;
        } else {
            limit = dataTables[16][rowStride[16] * currentDay + 8];
        }
        if (jobCount < limit) {
            byte kind;
            // Round 0 gives its first three units the fixed kinds 0, 2 and 1; after that, or in
            // later rounds, kinds are random.
            if (currentDay != 0 || jobsDone >= 3) {
                kind = pickKind();
            } else if (jobsDone == 0) {
                kind = 0;
            } else if (jobsDone == 1) {
                kind = 2;
            } else {
                kind = 1;
            }
            byte type = mapKind(kind);
            byte slot = chooseSlot(type, clampIndex());
            enqueueUnit(type, kind, slot, force);
        }
        // The delay is the table's column 9 plus a random 0..10, shifted left by 4, and cut to a
        // third in the late phase; for example (20 + 5) << 4 = 400, or 133 when divided by 3.
        int denom = driveFrame > dayStartTime + 0xF00 - 0xA00 ? 3 : 1;
        nextSpawnTime = driveFrame
                + (dataTables[16][rowStride[16] * currentDay + 9] + randomMod(11) << 4) / denom;
    }

    private static final void enqueueUnit(byte row, byte kind, byte slot, boolean show) {
        // No bound check here; callers only enqueue while jobCount is below a limit of at most 5,
        // the array length used by readState.
        jobCells[jobCount] = slot;
        jobKinds[jobCount] = kind;
        jobAges[jobCount] = 0;
        byte jobX = jobCellX[row][slot];
        byte jobY = jobCellY[row][slot];
        jobCount++;
        if (show) {
            setText(getName(143 + row));
            replacePlaceholder(textBuffer, 0, getName(classifyPoint(jobX, jobY)));
            addLabel(textBuffer.toString(), row);
        }
    }

    private static final void removeAt(int idx) {
        for (int k = idx + 1; k < jobCount; k++) {
            jobAges[k - 1] = jobAges[k];
            jobCells[k - 1] = jobCells[k];
            jobKinds[k - 1] = jobKinds[k];
            // If the selected unit sits after the removed one, its index is moved down by one so
            // the selection follows the same unit.
            if (getActiveJob() == k) {
                setTrip((byte) (getActiveJob() - 1), getTripTargetX(), getTripTargetY());
            }
        }
        jobCount--;
    }

    /**
     * Returns the first step whose threshold in columns 0..6 is above the roll; with no match it
     * returns 7.
     */
    private static final byte pickKind() {
        int roll = randomMod(100);
        int result = 0;
        for (int step = 0; step <= 6; step++) {
            if (roll < dataTables[16][rowStride[16] * currentDay + 0 + step]) {
                break;
            }
            result++;
        }
        return (byte) result;
    }

    private static final int clampIndex() {
        // Half the round number, kept within 0..2, decides how many of the row's first counts
        // chooseSlot may pick from.
        int half = currentDay >> 1;
        int hi = 2;
        int lo = 0;
        if (half < lo) {
            return lo;
        }
        if (half > hi) {
            return hi;
        }
        return half;
    }

    // Picks a free cell of the row that lies more than 5 cells away from the base.
    private static final byte chooseSlot(int row, int limit) {
        int total = 0;
        for (int k = 0; k <= limit; k++) {
            total += jobTierCounts[row][k];
        }
        int found = -1;
        // Loops until a pick passes; if every cell is taken or within 5 of the base in both axes,
        // this never ends.
        do {
            int pick = randomMod(total);
            int dCol = pick;
            if (!hasSlot(row, dCol)) {
                // The distance test compares the cell's x against mapCellX and its y against
                // mapCellY.
                int dRow = jobCellX[row][dCol] - mapCellX;
                int aRow = dRow < 0 ? -dRow : dRow;
                dCol = jobCellY[row][dCol] - mapCellY;
                int aCol = dCol < 0 ? -dCol : dCol;
                if (aRow > 5 || aCol > 5) {
                    found = pick;
                }
            }
        } while (found == -1);
        return (byte) found;
    }

    private static final boolean hasSlot(int row, int cell) {
        for (int idx = 0; idx < jobCount; idx++) {
            if (mapKind(jobKinds[idx]) == row && jobCells[idx] == cell) {
                return true;
            }
        }
        return false;
    }

    /**
     * A forced retreat counts a spawn and adds roundScore to the score; otherwise the score loses
     * 50 times a random 9..15, that is 450 to 750.
     */
    public static final int retreatUnit(int idx, boolean force, boolean notify) {
        boolean selected = idx == getActiveJob();
        int delta;
        if (!force) {
            int units = 9 + randomMod(7);
            delta = -units * 50;
        } else {
            jobsDone++;
            delta = roundScore;
            boostCount += specialsCaught;
        }
        if (notify && !force && !selected) {
            byte category = mapKind(jobKinds[idx]);
            addLabel(getName(118), category);
        }
        removeAt(idx);
        // Checked before removeAt changes the index, since active was captured from the index
        // before removal.
        if (!force && selected) {
            setPendingKey(39);
        }
        // The queue is refilled while it holds fewer units than column 7 of the round's row.
        if (jobCount < dataTables[16][rowStride[16] * currentDay + 7]) {
            refillQueue(notify);
        }
        dayEarnings += delta;
        return delta;
    }

    public static final void tickUnits() {
        // After a retreat the entry at idx is replaced by the next one, which this loop then skips
        // for one tick.
        for (int idx = 0; idx < jobCount; idx++) {
            jobAges[idx]++;
            // A unit retreats once its position reaches 2560, that is 10 in 8-bit fixed point.
            if (jobAges[idx] >= 10 << 8) {
                int lost = retreatUnit(idx, false, true);
                fireShot(lost);
            }
        }
        if (driveFrame >= nextSpawnTime) {
            refillQueue(true);
        }
    }

    public static final int randomSpan() {
        return randomMod(7);
    }

    public static final void selectUnit(int idx) {
        currentJob = idx;
        miniGame = jobKinds[idx];
        // Day 6 uses the level of day 5.
        level = currentDay == 6 ? currentDay - 1 : currentDay;
        int off = jobAges[idx] - 853;
        int aOff = off < 0 ? 0 : off;
        // Positions up to 853 give the full width 720; the width shrinks linearly to 240 at
        // position 2559. For 1706 it is 240 + 480 * 853 / 1706 = 480.
        timeLimit = 240 + 480 * (1706 - aOff) / 1706;
        colorScheme = randomSpan();
        jobStarted = true;
        setPendingKey(40);
    }

    public static final void exitLevel() {
        if (careerMode) {
            clearSprites();
        }
        clearProjectiles();
        // removeFromWorld is expected to clear firstActiveSprite; the loop relies on it to end.
        while (firstActiveSprite != null) {
            firstActiveSprite.removeFromWorld();
        }
        hudInset = 0;
        shownPoints = Integer.MAX_VALUE;
        if (getGraphics() != null) {
            getGraphics().setClip(0, 0, 144, 120);
        }
    }

    public static final int getCurrentCategory() {
        if (vehicleChoice == 0) {
            return playerVehicle.type - 0;
        }
        return vehicleChoice - 1;
    }

    public static String getLevelName() {
        return getName(getStoryTextStart(scene) + sceneStep);
    }

    private static int getStoryTextStart(int index) {
        if (index == 0) {
            return 0x9A;
        }
        if (index == 1) {
            return 0xA4;
        }
        if (index == 2) {
            return 0xAA;
        }
        if (index == 3) {
            return 0xB0;
        }
        if (index == 4) {
            return 0xB4;
        }
        if (index == 5) {
            return 0xB9;
        }
        if (index == 6) {
            return 0xC0;
        }
        if (index == 7) {
            return 0xC5;
        }
        return 0xD0;
    }

    public static String getLevelTitle() {
        return getLevelName();
    }

    public static String getLevelSubtitle() {
        return getLevelName();
    }

    public static String getDistanceLabel() {
        setText(getName(129 + getCurrentCategory()));
        byte rowBase;
        byte colBase;
        if (vehicleChoice == 0) {
            rowBase = mapCellX;
            colBase = mapCellY;
        } else {
            rowBase = vehicleStartX[vehicleChoice - 1];
            colBase = vehicleStartY[vehicleChoice - 1];
        }
        int dRow = jobCellX[getCurrentCategory()][jobCells[selectedJob]] - rowBase;
        int aRow = dRow < 0 ? -dRow : dRow;
        dRow = jobCellY[getCurrentCategory()][jobCells[selectedJob]] - colBase;
        dRow = dRow < 0 ? -dRow : dRow;
        dRow = aRow + dRow;
        // The distance is the sum of the row and column differences, times 35.
        dRow *= 35;
        replacePlaceholder(textBuffer, 0, String.valueOf(dRow));
        return textBuffer.toString();
    }

    public static String getLevelLabel() {
        int lvl = getCurrentCategory();
        int nameIndex = vehicleChoice == 0 ? 135 : 0x84;
        nameIndex += lvl;
        setText(getName(nameIndex));
        replacePlaceholder(textBuffer, 0, String.valueOf(countJobsInCategory(lvl)));
        return textBuffer.toString();
    }

    public static String getStageText() {
        setText(getName(91 + currentDay));
        replacePlaceholder(textBuffer, 1, getName(108));
        replacePlaceholder(textBuffer, 0, formatScore(getDayGoal(currentDay)));
        return textBuffer.toString();
    }

    public static String getScoreText() {
        setText(getName(109));
        int bonus = getDayGoal(currentDay);
        replacePlaceholder(textBuffer, 0, formatScore(bonus));
        replacePlaceholder(textBuffer, 1, formatScore(dayEarnings));
        replacePlaceholder(textBuffer, 2, formatScore(dayEarnings - bonus));
        int sum = sumRange(weekEarnings, currentDay - 1, dayEarnings);
        replacePlaceholder(textBuffer, 4, formatScore(sum));
        if (bestWeekEarnings[currentDay] != Integer.MIN_VALUE) {
            int sum2 = sumRange(bestWeekEarnings, currentDay, 0);
            if (sum >= sum2) {
                replacePlaceholder(textBuffer, 5, new StringBuffer().append("||").append(getName(110)).toString());
                replacePlaceholder(textBuffer, 6, formatScore(sum2));
            } else {
                replacePlaceholder(textBuffer, 5, new StringBuffer().append("||").append(getName(111)).toString());
                replacePlaceholder(textBuffer, 6, formatScore(sum - sum2));
            }
        } else {
            replacePlaceholder(textBuffer, 5, "");
        }
        return textBuffer.toString();
    }

    // Adds the set entries up to and including index last; Integer.MIN_VALUE marks an unset entry.
    public static final int sumRange(int[] values, int last, int total) {
        for (int i = 0; i <= last; i++) {
            if (values[i] != Integer.MIN_VALUE) {
                total += values[i];
            }
        }
        return total;
    }

    public static void startDriving() {
        idleStart = 0;
        labelStartAllowed = false;
        clock.start();
        playerVehicle.size = 2;
        clearPressed();
        clearHeld();
    }

    public static void pauseRound() {
        clock.pause();
        labelStartAllowed = true;
        playerVehicle.size = 0;
    }

    public static void updateRound() {
        clock.update();
        advanceFrame(false, true);
        updateLabels();
        // Idle handling starts when no lines remain and either the vehicle stands still or more
        // than 5000 ticks have passed.
        if (labelStartTime <= 0 && (playerVehicle.velocity == 0L || getElapsedTicks() > 5000)) {
            if (idleStart == 0) {
                idleStart = clock.time;
                TextPaginator menu;
                if ((menu = getSlotPaginator()) != null) {
                    menu.setText("");
                }
            }
            // The key is raised only on the exact value 47 of the scaled idle time.
            int scaled = scaleToRange(clock.time - idleStart);
            if (scaled == 47) {
                setPendingKey(45);
            }
        }
    }

    public final void beginIntro() {
        scene = 7;
        sceneStep = 0;
        restartScene();
        playSound(2);
    }

    public final void beginLevel() {
        scene = currentDay;
        sceneStep = 0;
        // shownPoints starts at the previous day's earnings, or 0 on day 0.
        shownPoints = currentDay == 0 ? 0 : weekEarnings[currentDay - 1];
        restartScene();
        playSound(2);
    }

    private static void restartScene() {
        lastScenePosition = 0;
        sceneActive = true;
        clock.start();
        while (firstActiveSprite != null) {
            firstActiveSprite.removeFromWorld();
        }
        refreshView();
    }

    public static void advanceStep() {
        sceneStep++;
        refreshView();
    }

    public static boolean isLevelComplete() {
        int start = getStoryTextStart(scene);
        int end = getStoryTextStart(scene + 1);
        // getStoryTextStart gives each scene's first name index, so the last step is one before the
        // next scene's start; scene 8 and up share the last value.
        return (sceneStep == end - start - 1) ? true : false;
    }

    private static void refreshView() {
        long packed = getPackedPosition();
        // The view is rebuilt only when the scene position changes, so steps within one spot keep
        // their labels and particles.
        if (lastScenePosition != packed) {
            clearLabels();
            clearSlots();
            playTime = 0;
            setScroll(packed);
            updateViewBounds();
            lastScenePosition = packed;
        }
        TextPaginator menu;
        if ((menu = getSlotPaginator()) != null) {
            menu.setText(getLevelName());
        }
        markRepaint(true);
    }

    public static void resetTimer() {
        sceneActive = false;
        clock.stop();
        if (scene < 7) {
            shownPoints = dayEarnings;
        }
    }

    public static void stopRound() {
        clock.update();
        advanceFrame(false, false);
    }

    public static final void resumeLevel() {
        clearProjectiles();
        while (firstActiveSprite != null) {
            firstActiveSprite.removeFromWorld();
        }
        if (careerMode) {
            hudInset = getLabelInset();
            playerVehicle.setCellPosition(0, 0);
            playTime = 0;
            blendScroll();
        }
        shownPoints = Integer.MAX_VALUE;
        if (getGraphics() != null) {
            getGraphics().setClip(0, 0, 144, 120);
        }
    }

    public static final int getTier(int idx) {
        int pos = jobAges[idx];
        int i = 0;
        int tier = 1;
        while (i < 2) {
            // Ages below the first entry of ageTierLimits are tier 1, below the second tier 2,
            // else tier 3.
            if (pos < ageTierLimits[i]) {
                return tier;
            }
            tier++;
            i++;
        }
        return tier;
    }

    public static final byte mapKind(int kind) {
        // Kinds 0 and 3 map to row 0, 2 and 5 to row 1, and every other value to row 2.
        if (kind == 0 || kind == 3) {
            return 0;
        }
        if (kind == 2 || kind == 5) {
            return 1;
        }
        return 2;
    }

    public static void dispatchLoad(String key) {
        if (key.equals("gamedata")) {
            resetState(true);
        } else if (key.equals("emmagf")) {
            resetProgress();
        }
    }

    public static int readByKey(String key, byte[] buf, int pos) {
        if (key.equals("gamedata")) {
            return loadState(buf, pos);
        }
        if (key.equals("emmagf")) {
            return readProgress(buf, pos);
        }
        return 0;
    }

    public static int loadByKey(String key, byte[] buf, int pos) {
        if (key.equals("gamedata")) {
            return saveState(buf, pos);
        }
        if (key.equals("emmagf")) {
            return writeProgress(buf, pos);
        }
        return 0;
    }

    // Each scene step has a 3-bit code in the scene's table entry.
    public static int getSpeakerCode(boolean part) {
        int data;
        if (scene < 7) {
            data = dataTables[16][rowStride[16] * scene + 12];
        } else {
            data = 136942619;
        }
        int mask = 7;
        for (int i = 0; i < sceneStep; i++) {
            mask <<= 3;
        }
        // Step n reads bits 3n..3n+2; for sceneStep 2 the mask is 7 << 6. With part set, codes 4
        // to 7 become 0 to 3. Beyond step 9 the bits shifted out give wrong codes.
        int code = (data & mask) >> sceneStep * 3;
        if (part) {
            if (code >= 4) {
                return code - 4;
            }
        }
        return code;
    }

    // Packs the scene's x into the high half and its y into the low half.
    public static long getPackedPosition() {
        int x;
        int y;
        if (scene < 7) {
            x = dataTables[16][rowStride[16] * scene + 10];
            y = dataTables[16][rowStride[16] * scene + 11];
        } else {
            x = 61;
            y = 29;
        }
        // Each unit is 49152 and the added 24576 places the point at the middle of the cell; x = 1
        // gives 73728.
        int x0 = x * 49152 + 24576;
        int y0 = y * 49152 + 24576;
        return (((long) x0) << 32) | (y0 & 0xffffffffL);
    }

    public static final int countJobsInCategory(int category) {
        int found = 0;
        for (int idx = 0; idx < jobCount; idx++) {
            if (mapKind(jobKinds[idx]) == category) {
                found++;
            }
        }
        return found;
    }


    public static final void processEntities(int minLayer, int maxLayer) {
        Sprite sprite = firstActiveSprite;
        while (sprite != null) {
            Sprite next = sprite.nextActive();
            int layer;
            if (sprite.inBounds && (layer = sprite.getPriority()) >= minLayer && layer <= maxLayer) {
                sprite.performAction();
            }
            sprite = next;
        }
    }

    public static final void updateViewBounds() {
        // viewCenter packs the camera position as two fixed-point halves: X in the upper 32
        // bits, Y in the lower 32 bits.
        Main.viewCenterX = Main.fromFixed((int)(Main.viewCenter >> 32));
        Main.viewCenterY = Main.fromFixed((int)Main.viewCenter);
        // The camera is the centre of a 128 by 104 view, so subtracting half of each size gives
        // the view's top-left corner in world pixels.
        Main.viewLeft = Main.viewCenterX - 64;
        Main.viewTop = Main.viewCenterY - 52;
        // Tiles are 12 pixels square, so dividing by 12 gives the first visible column. For
        // example, an offset of 30 gives column 2.
        Main.colStart = Main.viewLeft / 12;
        Main.colEnd = Main.computeRowSpan(Main.colStart, Main.viewLeft, 128);
        Main.rowStart = Main.viewTop / 12;
        // The visible height shrinks by hudInset, so fewer rows are counted while the inset is
        // open.
        Main.rowEnd = Main.computeRowSpan(Main.rowStart, Main.viewTop, 104 - Main.hudInset);
        // The offsets are clamped to zero only after the tile spans are computed, so a negative
        // offset still affects colStart and rowStart.
        Main.viewLeft = Main.viewLeft > 0 ? Main.viewLeft : 0;
        Main.viewTop = Main.viewTop > 0 ? Main.viewTop : 0;
    }

    /**
     * Returns the index one past the last tile touched by a viewport that starts viewportOffset
     * pixels into the row mapCellX.
     */
    private static int computeRowSpan(int baseRow, int viewportOffset, int viewportSize) {
        // This subtracts the part of the first tile that is visible. For example, offset 30, size
        // 128: 128 - (12 - 6) = 122 pixels remain after the first tile.
        int fullTiles = viewportSize - (12 - viewportOffset % 12);
        int tileCount = fullTiles / 12;
        if (fullTiles % 12 != 0) {
            // A partial tile at the far edge still needs a row. Continuing the example, 122 / 12 =
            // 10 with remainder 2, so 11 tiles are counted after the first one.
            ++tileCount;
        }
        return baseRow + tileCount;
    }

    /**
     * Scales each RGB channel by the sine of value / divisor. The brightness pulses between 0 and
     * full over 180 degrees, with the peak at 90.
     */
    public static final int fadeColor(int baseColor, int value, int divisor) {
        int r = (baseColor & 0xFF0000) >> 16;
        int g = (baseColor & 0xFF00) >> 8;
        int b = baseColor & 0xFF;
        // sinScaled is treated here as returning a value out of 1000. This relies on the phase
        // being non-negative: a negative value would give a negative remainder and a darker or
        // wrapped result.
        int progress = Main.sinScaled(value / divisor % 180, 1000);
        return r * progress / 1000 << 16 | g * progress / 1000 << 8 | b * progress / 1000;
    }

    public static void drawRing(int x, int y, int total, int progress) {
        int blink;
        RandomSource pulse;
        if (roundClockState != 0) {
            blink = tick;
            pulse = roundClock;
        } else {
            blink = driveFrame;
            pulse = clock;
        }
        int phase = pulse.time;
        int mainColor = (blink & 1) == 0 ? 0xFFFFFF : Main.fadeColor(0xFF0000, phase, 2);
        // Maps progress / total to 0..90 degrees. A total of zero would throw ArithmeticException.
        int arcSpan = progress * 90 / total;
        int minStroke = 10;
        // The height scale is the larger of 12 and minStroke times 12, which is 144 here.
        int height = Main.sinScaled(arcSpan, 12 * (12 > minStroke ? 12 : minStroke));
        // Past the halfway point, the phase doubles, so the rings spin faster near the end.
        Main.drawTriArcs(progress > total >> 1 ? progress << 1 : progress, x, y, height >> 1, height, mainColor);
    }

    public static final void drawTriArcs(int phase, int centerX, int centerY, int radius, int height, int color) {
        // The phase is halved before being wrapped to a start angle in 0..359. A negative phase
        // would give a negative angle.
        int startAngle = (phase >> 1) % 360;
        Graphics graphics = Main.graphics;
        graphics.setColor(color);
        int diameter = radius << 1;
        int top = centerY - (height >> 1);
        // three 45 degree arcs, spaced 120 degrees apart
        for (int i = 2; i >= 0; i--) {
            graphics.drawArc(centerX - radius, top, diameter, height, startAngle, 45);
            startAngle = (startAngle + 120) % 360;
        }
    }

    public static final void drawHud(boolean resetTimer, boolean drawTop, boolean drawScore, boolean animate, boolean extra) {
        Graphics graphics = Main.graphics;
        if (resetTimer) {
            int inset;
            if (!sceneActive) {
                int remaining = Main.getLabelInset();
                // A negative remaining time is clamped so the inset never starts below zero.
                inset = 0 > remaining ? 0 : remaining;
            } else {
                inset = 40;
            }
            hudInset = inset;
        }
        // The inset closes by 12 pixels (one tile row) per call until it reaches zero.
        hudInset -= 12;
        if (hudInset < 0) {
            hudInset = 0;
        }
        if (Main.isFullRepaint()) {
            Main.pushRegion(8388736L);
            Main.fillScreen(15591376);
            Main.popTransform();
        }
        // The play area sits below the 12-pixel top bar. Its height shrinks by the current inset.
        Main.pushRelativeRegion(0, 12, 128, 104 - hudInset);
        // The background is drawn one tile above and 8 pixels left, so it covers the clip while
        // scrolling with the view offset.
        graphics.drawImage(background, -8 + Sprite2.viewX, Sprite2.viewY % 12 - 12, 0);
        graphics.setColor(16772829);
        int gridX = -8 + Sprite2.viewX + 72 - 23;
        for (int column = 0; column < 3; column++) {
            // Dashes repeat every 24 pixels. The start is shifted by 12 on odd tile rows so the
            // pattern stays aligned with the world as it scrolls.
            for (int line = (Sprite2.viewY / 12 & 1) * 12 + Sprite2.viewY % 12 - 12; line < 116; line += 24) {
                graphics.fillRect(gridX, line, 1, 9);
            }
            gridX += 23;
        }
        Sprite2.render();
        // Entities are drawn in world coordinates, so the origin is shifted by the view's top-left
        // corner and restored right after.
        graphics.translate(-Main.viewLeft, -Main.viewTop);
        // The full int range means every on-screen entity is acted on, whatever its layer.
        Main.processEntities(Integer.MIN_VALUE, Integer.MAX_VALUE);
        graphics.translate(Main.viewLeft, Main.viewTop);
        Main.popTransform();
        if (drawTop) {
            Main.drawPanel(animate, 16745472, extra);
            Main.drawHealthBar();
        }
        if (drawScore) {
            Main.drawLabelPanel();
        }
    }

    public static void drawBoard() {
        Graphics graphics = backgroundGraphics;
        int rowY = 26;
        graphics.setColor(16777215);
        // Draws into the off-screen board image. The whole 144 by 120 area is cleared to white
        // first.
        graphics.setClip(0, 0, 144, 120);
        graphics.fillRect(0, 0, 144, 120);
        int row = 7;
        // Seven rows of 10 cells start at y = 26. The last row visited (row 6, drawn first) uses
        // variant 2 and the rest use variant 1.
        while (--row >= 0) {
            int cellX = 0;
            int col = 10;
            while (--col >= 0) {
                Main.drawOutfitAt(graphics, 21, rowY, cellX, row == 6 ? 2 : 1);
                cellX += 12;
            }
            rowY += 12;
        }
        int cellX = 0;
        int col = 10;
        while (--col >= 0) {
            Main.drawOutfitAt(graphics, 21, 106, cellX, 3);
            cellX += 12;
        }
        // Fourteen rows going upward from y = 14 fill the area above the board with variant 4,
        // including negative y that falls outside the clip.
        int rowY2 = 26;
        int row2 = 14;
        while (--row2 >= 0) {
            rowY2 -= 12;
            int cellX2 = 0;
            int col2 = 10;
            while (--col2 >= 0) {
                Main.drawOutfitAt(graphics, 21, rowY2, cellX2, 4);
                cellX2 += 12;
            }
        }
        // Two columns at x = 118 and 130 fill the strip right of the 10-cell board.
        for (int x = 118; x < 144; x += 12) {
            for (int y = 0; y < 120; y += 12) {
                Main.drawOutfitAt(graphics, 21, x, y, 4);
            }
        }
    }

    public static void drawHealthBar() {
        Graphics graphics = Main.graphics;
        Main.pushRegionAt(33777108874625072L, 0, 0);
        graphics.setColor(16777215);
        // Together, these three rects draw a white rounded-corner border by leaving the four
        // corner pixels unset.
        graphics.fillRect(0, 1, screenWidth, screenHeight - 2);
        graphics.fillRect(1, 0, screenWidth - 2, 1);
        graphics.fillRect(1, screenHeight - 1, screenWidth - 2, 1);
        graphics.setColor(13428735);
        graphics.fillRect(1, 1, screenWidth - 2, screenHeight - 2);
        Main.popTransform();
        Main.pushRegionAt(33495633898045488L, 0, 0);
        graphics.setColor(16745472);
        // marker position follows the player's progress, in 16.16 fixed point
        int panelTop = screenHeight - ((Sprite2.player.y << 16) / Main.getScaledDistance() * screenHeight >> 16) - screenWidth;
        // The marker is a screenWidth-square box. Its top is clamped to 0 so it never starts above
        // the bar.
        graphics.fillRect(0, 0 > panelTop ? 0 : panelTop, screenWidth, screenWidth);
        Main.popTransform();
    }

    public static void addScore(int x, int y, int amount) {
        dayEarnings += amount;
        // The spawn position is packed as x in the high 32 bits and y in the low 32 bits. Masking
        // y stops a negative y from setting the high bits.
        Projectile.spawnProjectile(45, 0, 0L, (long)x << 32 | y & 0xFFFFFFFFL, 700 + Main.randomMod(400), amount);
    }

    public static final void drawStateIcons(int x, int y) {
        Graphics graphics = Main.graphics;
        int leftX = 0;
        int rightX = 0;
        int labelY = 0;
        // Each layer type uses a different base icon and different offsets for the two overlay
        // icons. For any other type, the overlays fall back to the origin.
        switch (playerVehicle.type) {
            case 0: {
                Main.drawOutfit(graphics, 10, x, y);
                leftX = x + 3;
                rightX = x + 8;
                labelY = y + 6;
                break;
            }
            case 1: {
                Main.drawOutfit(graphics, 11, x, y);
                leftX = x + 5;
                rightX = x + 9;
                labelY = y + 0;
                break;
            }
            case 2: {
                leftX = x + 4;
                rightX = x + 10;
                labelY = y + 2;
                Main.drawOutfit(graphics, 12, x, y);
                break;
            }
            default:
                break;
        }
        Main.drawOutfitAt(graphics, Sprite2.isActive() ? 18 : 20, leftX, labelY, driveFrame);
        Main.drawOutfitAt(graphics, Sprite2.isActive() ? 17 : 19, rightX, labelY, driveFrame);
    }

    public static final void drawIcon(int x, int y, boolean highlighted) {
        Main.drawOutfitAt(graphics, 13, x, y, highlighted ? 1 : 0);
    }

    public static final void drawTypeIcon(int x, int y, int type, boolean highlighted) {
        Main.drawOutfitAt(graphics, type == 0 ? 24 : (type == 1 ? 25 : 26), x, y, highlighted ? 1 : 0);
    }

    public static final void drawCloseButton(int x, int y) {
        Main.drawOutfit(graphics, 15, x, y);
    }

    public static final void drawBackButton(int x, int y) {
        Main.drawOutfit(graphics, 14, x, y);
    }

    public static void fillColorRect(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    public static final int smoothValue(int target) {
        // Integer.MAX_VALUE marks "no value shown yet", so the first call jumps straight to the
        // target.
        if (shownPoints == Integer.MAX_VALUE) {
            shownPoints = target;
        }
        if (shownPoints != target) {
            int diff = shownPoints - target;
            // snap when close, otherwise move a quarter of the way
            shownPoints = (diff < 0 ? -diff : diff) <= 3 ? target : shownPoints + (target - shownPoints >> 2);
        }
        return shownPoints;
    }

    public static final int getMenuMargin() {
        return -6;
    }

    public static final int computeRowY(int row) {
        // For example, row 1 gives 53 and row 2 gives 57: rows are 4 pixels apart.
        return 51 + ((row - 1 << 2) + 2);
    }

    public static final void drawPanel(boolean animate, int color, boolean showValue) {
        Main.drawDialog(false, 3840 - (driveFrame - dayStartTime), 3840, animate ? dayEarnings : shownPoints, false, 3840, dayEarnings >= dayGoal, color, showValue);
    }

    public static final void drawBanner(boolean useAltPulse, boolean forceDraw, int value, int limit, int total, int color, long backRegion, long frontRegion) {
        Graphics graphics = Main.graphics;
        Main.pushRegion(backRegion);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth - 1, screenHeight);
        graphics.fillRect(screenWidth - 1, 1, 1, screenHeight - 2);
        Main.popTransform();
        Main.pushRegion(frontRegion);
        graphics.setColor(13428735);
        graphics.fillRect(0, 0, screenWidth - 1, screenHeight);
        graphics.fillRect(screenWidth - 1, 1, 1, screenHeight - 2);
        int phase = (useAltPulse ? roundClock : clock).time;
        // a low bar blinks
        if (forceDraw || value * 6 > limit || (phase / 300 & 1) != 0) {
            graphics.setColor(color);
            // The width is guarded on limit, but divides by total, so a zero total with a non-zero
            // limit still throws.
            int fillWidth = limit != 0 ? screenWidth * value / total : 0;
            graphics.fillRect(0, 0, fillWidth - 1, screenHeight);
            graphics.fillRect(fillWidth - 1, 1, 1, screenHeight - 2);
        }
        Main.popTransform();
    }

    public static final void drawDialog(boolean useAltPulse, int value, int limit, int displayValue, boolean forceDraw, int total, boolean pulse, int color, boolean showValue) {
        Graphics graphics = Main.graphics;
        if (Main.isFullRepaint()) {
            Main.pushRelativeRegion(0, 0, 58, 12);
            Main.fillScreen(15591376);
            Main.popTransform();
        }
        Main.drawBanner(useAltPulse, forceDraw, value, limit, total, color, 3377716903149573L, 3377721198051331L);
        Main.drawOutfit(Main.graphics, 8, 6, 6);
        // The lives count is repainted only when it changes or a sound is pending, which saves
        // redrawing that cell every frame.
        int count = boostCount + specialsCaught - Projectile.activeCount;
        if (Main.isFullRepaint() || count != shownLives) {
            shownLives = count;
            Main.pushRelativeRegion(58, 0, 21, 12);
            Main.fillScreen(15591376);
            Main.popTransform();
            if (careerMode) {
                for (int index = 0; index < count; index++) {
                    Main.pushRegionAt(16325565829414917L, index << 2, 0);
                    Main.drawOutfit(graphics, 7, 0, 0);
                    Main.popTransform();
                }
            }
        }
        // This must run before the comparison below, because shownPoints is the value that is
        // compared and drawn.
        Main.smoothValue(displayValue);
        if (Main.isFullRepaint() || shownValue != shownPoints) {
            shownValue = shownPoints;
            Main.pushRelativeRegion(79, 0, 49, 12);
            Main.fillScreen(15591376);
            if (showValue) {
                Main.pushRegion(18858827738578954L);
                // formatNumber fills charBuf from the end and returns the first used index, so
                // only the tail of the buffer is drawn.
                int digitStart = Main.formatNumber(shownPoints, charBuf, pulse);
                Main.drawTextObject(0, Main.graphics, charBuf, digitStart, charBuf.length - digitStart, screenWidth, screenHeight, 40);
                Main.popTransform();
            }
            Main.popTransform();
        }
    }

    public static final void drawFadeIn(boolean pointRight) {
        Graphics graphics = Main.graphics;
        graphics.setColor(0);
        for (int x = 0; x < screenWidth; x++) {
            // Column x is 2x + 1 pixels tall, centred vertically, forming a black triangle that
            // points in the requested direction.
            graphics.fillRect(pointRight ? x : screenWidth - x - 1, (screenHeight >> 1) - x, 1, 1 + (x << 1));
        }
    }

    public static final void drawStripes(boolean flip, int outerColor, int innerColor) {
        Graphics graphics = Main.graphics;
        for (int y = 0; y < screenHeight; y++) {
            graphics.setColor(outerColor);
            int lineWidth;
            // Each row is inset by y on both sides, so the stripes narrow into a triangle. Rows
            // with no width left are skipped.
            if ((lineWidth = screenWidth - (y << 1)) > 0) {
                graphics.fillRect(y, flip ? screenHeight - y - 1 : y, lineWidth, 1);
            }
            if (y >= 1) {
                graphics.setColor(innerColor);
                int innerWidth;
                if ((innerWidth = screenWidth - (y + 2 << 1)) > 0) {
                    graphics.fillRect(y + 2, flip ? screenHeight - y - 1 : y, innerWidth, 1);
                }
            }
        }
    }

    public static final void readGameLink() {
        String gameLinkEnabled = Main.midlet.getAppProperty("GameLinkEnabled");
        // Only the exact, case-sensitive string "true" enables the link.
        if (gameLinkEnabled != null && "true".equals(gameLinkEnabled)) {
            Main.gameLinkEnabled = true;
            String gameLinkName = new StringBuffer().append("GameLinkName-").append(midlet.languageCode).toString();
            gameLinkName = Main.midlet.getAppProperty(gameLinkName);
            if (gameLinkName != null) {
                Main.linkUrl = Main.decodeUnicodeEscapes(gameLinkName);
            }
        } else {
            Main.gameLinkEnabled = false;
        }
    }

    // Replaces \\uXXXX sequences with the characters they stand for.
    public static final String decodeUnicodeEscapes(String text) {
        StringBuffer stringBuffer = new StringBuffer();
        if (text != null) {
            int matchIndex = text.indexOf("\\u");
            // -2 means no escape has been seen yet. This lets the end of the method tell plain
            // text apart from text that ended with an escape.
            int previousMatch = -2;
            while (matchIndex < text.length() && matchIndex >= 0) {
                if (matchIndex > 0) {
                    // Copies the literal text between the previous escape's 6 characters and this
                    // one.
                    int segmentStart = previousMatch >= 0 ? previousMatch + 6 : 0;
                    stringBuffer.append(text.substring(segmentStart, matchIndex));
                }
                // Each escape is assumed to have four hex digits. A shorter tail throws
                // StringIndexOutOfBoundsException, and bad digits throw NumberFormatException.
                stringBuffer.append(Main.parseHexChar(text.substring(matchIndex + 2, matchIndex + 6)));
                previousMatch = matchIndex;
                matchIndex = text.indexOf("\\u", matchIndex + 1);
            }
            // Appends whatever follows the last escape. With no escapes, the whole input is copied
            // unchanged.
            if (previousMatch >= 0) {
                stringBuffer.append(text.substring(previousMatch + 6));
            } else if (previousMatch == -2) {
                stringBuffer.append(text);
            }
        }
        return stringBuffer.toString();
    }

    private static final String parseHexChar(String hex) {
        // Only values up to 0xFFFF fit, because the result is cast to a single char.
        int codePoint = Integer.parseInt(hex.trim(), 16);
        return String.valueOf((char)codePoint);
    }

    public static boolean isGameLinkEnabled() {
        return gameLinkEnabled;
    }

    public static void handleKeyPress() {
        if (Main.tryLoad(4194306)) {
            Main.setPendingKey(45);
        }
    }

    public static final void drawScreen(boolean hasPages, boolean grayscale) {
        TextPaginator menu = Main.getSlotPaginator();
        if (menu != null) {
            menu.paint(graphics);
            if (hasPages) {
                Main.pushRegion(17170437436276741L);
                Main.drawRightPanel();
            } else {
                // In the non-paged mode, the three-dot marker is drawn only when grayscale is
                // requested and a redraw is pending. Otherwise the method returns early without
                // popping a transform.
                if (!grayscale || !TextPaginator.hasMore) {
                    return;
                }
                Main.pushRegion(377965510684L);
                graphics.setColor(0);
                int x = (Main.screenWidth >> 1) - 3 + 1;
                for (int dot = 0; dot < 3; dot++) {
                    graphics.fillRect(x, screenHeight - 2 - 1, 2, 2);
                    x += 3;
                }
            }
            Main.popTransform();
        }
    }

    public static final void drawRightPanel() {
        if (!TextPaginator.hasMore) {
            return;
        }
        Main.drawStripes(false, 1040, 14758191);
    }

    public static int getSettingIndicator(int slot) {
        int slotKey = Main.getSlotKey(slot);
        // Slot keys 24 and 25 return their live setting, with a tag in the upper bits. All other
        // slots report 0.
        if (slotKey == 24) {
            return 0x20005000 | Main.getSoundVolume();
        }
        if (slotKey == 25) {
            return 0x10000000 | (cruiseControl ? 1 : 0);
        }
        return 0;
    }

    public static final void drawListMenu() {
        int selectedIndex = Main.getCurrentSlotValue();
        int itemCount = Main.getMaxValue();
        // keep the selected entry inside the three visible rows
        if (selectedIndex < listScroll) {
            listScroll = selectedIndex;
        }
        if (selectedIndex >= listScroll + 3) {
            listScroll = selectedIndex - 3 + 1;
        }
        // Clamps the scroll so the list never shows empty rows past the end. Lists shorter than 3
        // stay at 0.
        if (listScroll + 3 > itemCount) {
            int max = itemCount - 3;
            listScroll = 0 > max ? 0 : max;
        }
        int total = Main.getMaxValue();
        int rowCount = 3 < total ? 3 : total;
        Main.pushRegion(563199069782065L);
        for (int i = 0; i < rowCount; i++) {
            Main.drawListItem(i + listScroll, i);
        }
        Main.popTransform();
        if (listScroll > 0) {
            Main.pushRegion(17170196918108165L);
            Main.drawStripes(true, 1040, 14758191);
            Main.popTransform();
        }
        // The lower arrow is shown only while more items lie below the three visible rows.
        if (listScroll < Main.getMaxValue() - 3) {
            Main.pushRegion(17170437436276741L);
            Main.drawStripes(false, 1040, 14758191);
            Main.popTransform();
        }
    }

    private static final void drawFrame(int x, int y, int width, int height) {
        Graphics graphics = Main.graphics;
        graphics.setColor(1310720);
        graphics.fillRect(x + 2, y, width - 4, height);
        Main.drawVLine(graphics, x, y + 2, y + height - 3);
        Main.drawVLine(graphics, x + 1, y + 1, y + height - 2);
        Main.drawVLine(graphics, x + width - 1, y + 2, y + height - 3);
        Main.drawVLine(graphics, x + width - 2, y + 1, y + height - 2);
        graphics.setColor(1998225);
        graphics.fillRect(x + 1 + 1, y + 1, width - 2 - 2, height - 2);
        Main.drawVLine(graphics, x + 1, y + 1 + 1, y + height - 2 - 1);
        Main.drawVLine(graphics, x + width + -2 + 1, y + 1 + 1, y + height - 2 - 1);
    }

    private static final void drawListItem(int index, int row) {
        boolean selected = index == Main.getCurrentSlotValue();
        Main.pushRegionAt(563199069782032L, 0, row * Main.unpackHeight(563199069782032L) + 0);
        int textColor = 2930899;
        int background = 3966115;
        int border = 3046026;
        int accent = 3966876;
        int highlight = 7463934;
        if (selected) {
            textColor = 14823468;
            background = 9386800;
            border = 7939883;
            accent = 9974069;
            highlight = 16756124;
        }
        Graphics graphics = Main.graphics;
        Main.pushRegion(8444502710812685L);
        graphics.setColor(1310720);
        graphics.fillRect(2, 0, screenWidth - 2, screenHeight);
        Main.drawVLine(graphics, 0, 2, screenHeight - 3);
        Main.drawVLine(graphics, 1, 1, screenHeight - 2);
        Main.popTransform();
        Main.pushRegion(8725981982425099L);
        graphics.setColor(textColor);
        graphics.fillRect(1, 0, screenWidth - 1, screenHeight);
        Main.drawVLine(graphics, 0, 1, screenHeight - 2);
        graphics.setColor(background);
        Main.drawHLine(graphics, 1, 0, screenWidth);
        graphics.setColor(accent);
        Main.drawVLine(graphics, 0, 1, screenHeight - 2);
        graphics.setColor(border);
        Main.drawHLine(graphics, 1, screenHeight - 1, screenWidth);
        graphics.setColor(highlight);
        Main.drawHLine(graphics, 2, 1, screenWidth);
        Main.drawVLine(graphics, 1, 2, screenHeight >> 2);
        Main.popTransform();
        Main.pushRegion(9288927640748045L);
        String label = Main.getSlotName(index);
        // The entry whose name matches string 37 shows the configured link text instead.
        if (label.equals(Main.getName(37))) {
            label = linkUrl;
        }
        Main.drawString(0, label, 36);
        Main.popTransform();
        int limit = Main.getSlotLimit(index);
        Main.drawIndicator(limit);
        Main.popTransform();
    }


    // The top nibble of flags selects the indicator style.
    private static final void drawIndicator(int flags) {
        // Only the top four bits pick the style; bit 0 adds an overlay in the two sprite-only
        // styles, and the style below packs a segment count in bits 12-23 and a filled count in
        // bits 0-11.
        switch (flags & 0xF0000000) {
            // This style draws nothing.
            case 1073741824:
                break;
            case -2147483648:
            case 268435456:
                pushRegion(563203358261261L);
                if ((flags & 0xF0000000) == 268435456)
                    drawFrame(8, 2, 10, 10);
                if ((flags & 0x1) != 0)
                    drawOutfit(graphics, 5, 15, 5);
                popTransform();
                break;
            case 536870912:
                // The segment count takes up to 12 bits, so it is at most 4095; every drawn slot
                // moves x0 right by 3 pixels.
                int segments = (flags & 0xFFF000) >> 12;
                int filled = flags & 0xFFF;
                pushRegion(563203358261261L);
                Graphics g = graphics;
                // Each extra segment makes the first slot one pixel shorter, so segments = 2 gives
                // a slot height of 8 and segments = 6 gives 4.
                int slotH = 8 - (segments - 2) * 1;
                int x0 = (screenWidth >> 1) - 6 - 0;
                int x1 = x0 - 4;
                int w;
                // The bar width is never below 5, even on narrow screens.
                if (5 > x1) {
                    w = 5;
                } else {
                    w = x1;
                }
                // The width is forced odd so that w >> 1 marks a centre column for the cross drawn
                // after the loop.
                if ((w & 0x1) == 0)
                    w--;
                int x = x0 - 0 - w + 1;
                int y = (screenHeight - 8 >> 1) + (segments - 2) * 1 + (slotH >> 1);
                g.setColor(0);
                g.fillRect(x - 1, y - 1, w, 3);
                g.setColor(16777215);
                g.fillRect(x, y, w - 2, 1);
                // segments - 1 slots are drawn, so a segment count of 0 or 1 draws none and x0 is
                // not moved. Slot s is lit while s is less than the filled count.
                for (int s = 0; s < segments - 1; s++) {
                    int sy = (screenHeight - 8 >> 1) + (segments - 2 - s) * 1;
                    int sh = slotH + s * 1;
                    g.setColor(0);
                    g.fillRect(x0 + 1, sy - 1, 2, 1);
                    g.fillRect(x0, sy, 3, sh + 1);
                    g.setColor(344935);
                    g.fillRect(x0, sy + sh + 1, 2, 1);
                    g.setColor((s < filled) ? 16777215 : 1998225);
                    g.fillRect(x0 + 1, sy, 1, sh);
                    x0 += 3;
                }
                int cx = x0 - 0;
                // The cross is centred in the space that is left to the right of the last slot.
                int cy = cx + 0 + (screenWidth - cx - w >> 1);
                int cyOff = (screenHeight - 8 >> 1) + (segments - 2 - 3) * 1 + 4;
                g.setColor(0);
                g.fillRect(cy - 1, cyOff - 1, w, 3);
                g.fillRect(cy - 1 + (w >> 1) - 1, cyOff - (w >> 1), 3, w);
                g.setColor(16777215);
                g.fillRect(cy, cyOff, w - 2, 1);
                g.fillRect(cy + (w >> 1) - 1, cyOff - 1, 1, w - 2);
                popTransform();
                break;
        }
        return;
    }

    public static final void drawDialogBackground(boolean useDefault, String title, String message) {
        if (useDefault)
            title = getName(75);
        Graphics g = graphics;
        pushRegion(8388660L);
        fillScreen(2930646);
        g.setColor(1998225);
        int scale = 35436324;
        // The three spirals are laid out from screen fractions, so the background scales with the
        // display size.
        drawSpiral(g, screenWidth / 15, screenHeight, scale / 300, screenWidth / 25, screenWidth / 22, screenWidth / 65, screenWidth / 22, -screenWidth / 34);
        drawSpiral(g, screenWidth / 5, screenHeight, scale >> 8, screenWidth / 25, screenWidth >> 4, screenWidth / 30, screenWidth / 35, screenWidth / 15);
        drawSpiral(g, screenWidth * 97 >> 7, screenHeight, scale / 200, screenWidth / 25, screenWidth / 13, screenWidth / 30, screenWidth / 35, screenWidth / 6);
        int x = 0;
        int height = screenHeight;
        int index = 0;
        byte w;
        // Bars are laid from the left edge and repeat the 28-entry tables until x reaches the
        // screen width. At least one bar is always drawn, and the last one may run past the right
        // edge.
        do {
            w = barWidths[index % 28];
            byte barH = barHeights[index % 28];
            g.fillRect(x, height - barH, w, barH);
            index++;
        } while ((x += w) < screenWidth);
        // The framed panel is drawn only when there is text. With both strings set, each gets its
        // own line; with only one set, title is drawn, so a message with a null title passes null
        // to drawText.
        if (title != null || message != null) {
            pushRegionAt(1125934274445336L, 0, 0);
            g.setColor(1310720);
            g.fillRect(2, 0, screenWidth - 4, screenHeight);
            drawVLine(g, 0, 2, screenHeight - 3);
            drawVLine(g, 1, 1, screenHeight - 2);
            drawVLine(g, screenWidth - 1, 2, screenHeight - 3);
            drawVLine(g, screenWidth - 2, 1, screenHeight - 2);
            pushRegion(1688892817539092L);
            g.setColor(16695305);
            g.fillRect(1, 0, screenWidth - 2, screenHeight);
            drawVLine(g, 0, 1, screenHeight - 2);
            drawVLine(g, screenWidth - 1, 1, screenHeight - 2);
            popTransform();
            drawOutfit(g, 6, screenWidth / 14, screenHeight >> 2);
            drawOutfit(g, 6, screenWidth * 940 >> 10, screenHeight * 3 / 10);
            drawOutfit(g, 6, screenWidth * 890 >> 10, screenHeight * 3 / 5);
            if (title != null && message != null) {
                pushRegion(1970363499151373L);
                drawString(0, title, 33);
                popTransform();
                pushRegion(1970415038758922L);
                drawString(1, message, 33);
            } else {
                pushRegion(1688892817539092L);
                drawText(g, 0, 0, screenWidth, screenHeight, title, 0, 0, 3);
            }
            // Each pushRegion or pushRegionAt call must be matched by a popTransform, and the pops
            // must come in reverse order of the pushes.
            popTransform();
            popTransform();
        }
        popTransform();
        return;
    }

    public static final void drawSeparator() {
        pushRegionAt(8388736L, 0, 52);
        fillScreen(1998225);
        popTransform();
        return;
    }

    public static final void showDialog(boolean useDefault, String title, String message) {
        showDialogAndRefresh(useDefault, title, message, true);
    }

    /**
     * The refresh flag is not read here.
     */
    public static final void showDialogAndRefresh(boolean useDefault, String title, String message, boolean refresh) {
        drawDialogBackground(useDefault, title, message);
        drawSeparator();
    }

    public static final void drawPanelBorders() {
        pushRegion(223346688055L);
        pushRelativeRegion(0, 1, 128, 53);
        fillScreen(16777215);
        popTransform();
        graphics.setColor(16777215);
        drawHLine(graphics, 1, 0, 126);
        drawHLine(graphics, 1, 54, 126);
        pushRelativeRegion(0, 5, 128, 44);
        fillScreen(15591376);
        popTransform();
        graphics.setColor(15591376);
        drawHLine(graphics, 2, 3, 124);
        drawHLine(graphics, 1, 4, 126);
        drawHLine(graphics, 1, 49, 126);
        drawHLine(graphics, 2, 50, 124);
        popTransform();
    }

    public static final void drawValueRow(int y, int color) {
        pushRegionAt(498224594956L, 0, y);
        fillScreen(color);
        popTransform();
    }

    public static final void drawTopLabel() {
        drawString(0, getLeftSoftKeyLabel(), 6);
    }

    public static final void drawBottomLabel() {
        drawString(0, getRightSoftKeyLabel(), 10);
    }

    public static final void drawStatusBar(boolean withBackground, int color) {
        if (withBackground)
            drawValueRow(0, color);
        pushRegion(498224594956L);
        pushRegion(281973201174540L);
        drawTopLabel();
        drawBottomLabel();
        popTransform();
        popTransform();
    }

    public static final void drawProgressBar(String label) {
        Graphics g = graphics;
        if (label != null) {
            pushRegion(279181262858L);
            drawString(0, label, 3);
            popTransform();
        }
        pushRegion(2252010274422797L);
        fillScreen(0);
        g.setColor(16777215);
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        int total = loadProgress[0];
        int cur = loadProgress[1];
        // With no total yet, a fixed 3 out of 5 is shown, which also avoids a division by zero.
        if (total == 0) {
            cur = 3;
            total = 5;
        }
        int w = screenWidth - 4;
        // cur is capped at total so the bar never overflows. For example, a width of 124, cur = 3
        // and total = 5 give a fill of 74.
        int fill = w * ((cur < total) ? cur : total) / total;
        g.setColor(16777215);
        g.fillRect(2, 2, fill, screenHeight - 4);
        popTransform();
    }

    public static final void showLocalizedDialog(int index) {
        if (isFullRepaint())
            showDialog(false, getName(77 + index), getName(84 + index));
    }

    public static final void updateDialog(boolean useDefault, String title, String message) {
        if (isFullRepaint() || getCurrentSlotValue() != countU) {
            showDialog(useDefault, title, message);
            drawStatusBar(true, 1998225);
            // The slot value is saved so that the panel is redrawn only when it changes or a sound
            // is pending.
            countU = getCurrentSlotValue();
        }
        drawListMenu();
    }

    public static final void drawDialog(boolean useDefault, String title, String message) {
        if (isFullRepaint()) {
            showDialog(useDefault, title, message);
            if (getSlotPaginator() != null)
                drawPanelBorders();
            drawScreen(true, false);
            drawStatusBar(true, 1998225);
        }
    }

    public static final void showMessage(String label) {
        if (isFullRepaint()) {
            showDialog(false, null, null);
            drawStatusBar(true, 1998225);
        }
        drawProgressBar(label);
    }

    public static final void drawScoreTable() {
        if (isPaused())
            showDialogAndRefresh(false, null, null, false);
        drawStatusBar(true, 1998225);
    }

    public static final void drawMenuItem(int y, int iconFrame, boolean z, boolean forceDraw, boolean z2) {
        Graphics g = graphics;
        // Row 0 is drawn only when a sound is pending or forceDraw is set; any other row is always drawn.
        if (y != 0 || isFullRepaint() || forceDraw) {
            pushRegionAt(377965510684L, 0, y);
            fillScreen(15591376);
            g.setColor(16777215);
            drawHLine(g, 1, 1, 126);
            drawHLine(g, 0, 2, 128);
            drawHLine(g, 0, 3, 1);
            drawHLine(g, 126, 3, 128);
            drawHLine(g, 0, 4, 0);
            drawHLine(g, 127, 4, 128);
            if (!z) {
                g.setColor(13090981);
                drawHLine(g, 0, 26, 125);
                drawHLine(g, 126, 25, 128);
                drawHLine(g, 127, 24, 128);
            }
            popTransform();
            if (z) {
                pushRegionAt(498224594956L, 0, y);
                fillScreen(15591376);
                popTransform();
                if (y == 0) {
                    pushRegionAt(489634660354L, 0, y);
                    int x = 1;
                    // Tick marks are placed every 6 pixels from x = 1 across the 128-pixel row.
                    while (true) {
                        int xx = x;
                        if (x < 128) {
                            g.setColor(12169877);
                            g.fillRect(xx, 0, 3, 1);
                            g.setColor(16777215);
                            g.fillRect(xx, 1, 3, 1);
                            x = xx + 6;
                            continue;
                        }
                        break;
                    }
                    popTransform();
                }
            }
        }
        if (y == 0)
            drawScreen(false, z2);
        pushRegionAt(281822870765600L, 0, y);
        drawOutfitAt(g, 16, 0, 0, iconFrame);
        popTransform();
    }

    public static final int pulseValue(boolean pulsing, int from, int to, int period) {
        if (!pulsing)
            return from;
        int phase;
        // The phase runs as a triangle wave over 2 * period. It rises from 0 to period and then
        // falls back, so the result pulses between from and to.
        if ((phase = getElapsedTicks() % (period << 1)) > period)
            phase = (period << 1) - phase;
        return blendColor(from, phase, to, period - phase);
    }

    public static final boolean drawBoard(boolean categoryMode, boolean ownVehicle, int selected, boolean jobMode, int selector) {
        Graphics g = graphics;
        boolean redrawn;
        // The board background is drawn when a sound is pending, and otherwise only on every 16th
        // event. The return value reports whether this happened, so callers know when to redraw
        // the panels that sit over it.
        if (redrawn = (isFullRepaint() || (frameNumber & 0xF) == 0)) {
            pushRelativeRegion(0, 12, 128, 76);
            fillScreen(9394979);
            int cellW = screenWidth / 7;
            int cellH = screenHeight / 6;
            g.setColor(12154157);
            int vx = cellW * 6 / 7;
            while (true) {
                int vx0 = vx;
                if (vx < screenWidth) {
                    drawVLine(g, vx0, 0, screenHeight);
                    vx = vx0 + cellW;
                    continue;
                }
                break;
            }
            int hy = cellH / 3;
            while (true) {
                int hy0 = hy;
                if (hy < screenHeight) {
                    drawHLine(g, 0, hy0, screenWidth);
                    hy = hy0 + cellH;
                    continue;
                }
                break;
            }
            g.setColor(13931341);
            int bw = (screenWidth - 10) / 35;
            int bh = (screenHeight - 20) / 35;
            // Ten evenly spaced columns and ten rows form the grid; k = 9 lines up with the far
            // edge.
            for (int k = 0; k <= 9; k++) {
                g.fillRect(5 + (screenWidth - 10 - bw) * k / 9, 10, bw, 61);
                g.fillRect(5, 10 + (61 - bh) * k / 9, screenWidth - 10, bh);
            }
            // The fourth entry is the selector, and it is drawn only while the active layer is in
            // the world.
            int count = playerVehicle.inWorld ? 4 : 3;
            for (int m = 0; m < count; m++) {
                if (m == 3) {
                    if (categoryMode || ownVehicle)
                        drawSelector(118 * mapCellX / 110 + 5, 61 * mapCellY / 80 + 10, (categoryMode && ownVehicle), playerVehicle.type - 0);
                    continue;
                }
                if (categoryMode || (!ownVehicle && selected == m))
                    drawCursor(118 * vehicleStartX[m] / 110 - 3 + 5, 61 * vehicleStartY[m] / 80 - 3 + 10, colors[m], categoryMode && !ownVehicle && selected == m);
            }
            popTransform();
            boolean cur;
            // Bit 4 of frameNumber switches the gauge between the day's earnings and its goal
            // every 16 events.
            int best = (cur = ((frameNumber >> 4 & 0x1) == 0)) ? dayEarnings : dayGoal;
            shownPoints = best;
            drawDialog(false, 3840 - (driveFrame - dayStartTime), 3840, best, true, 3840, (cur && dayEarnings >= dayGoal), 10329501, true);
            drawTextString(0, g, getName(77 + currentDay), screenWidth >> 1, 15, 17);
        }
        pushRelativeRegion(0, 12, 128, 76);
        for (int job = 0; job < jobCount; job++) {
            byte kind = mapKind(jobKinds[job]);
            if (!jobMode || selected == kind) {
                byte jobCell = jobCells[job];
                byte jobX = jobCellX[kind][jobCell];
                byte jobY = jobCellY[kind][jobCell];
                int tier = getTier(job);
                int px = 118 * jobX / 110 + 5;
                int py = 61 * jobY / 80 + 10;
                // The selected kind pulses toward black over a 500-tick half period.
                g.setColor(pulseValue((kind == selected), colors[kind], 0, 500));
                drawButton(px, py, tier, (jobMode && job == selector));
            }
        }
        popTransform();
        return redrawn;
    }

    public static final void drawSelector(int x, int y, boolean highlighted, int value) {
        drawOutfitAt(graphics, 9, x, y, value);
        int x0 = x - 4 - 3;
        int y0 = y - 2 - 3;
        int x1 = x + 4 + 3;
        int y1 = y + 2 + 3;
        if (highlighted) {
            graphics.setColor(16770048);
            drawFrameBox(x0, y0, x1, y1);
        }
    }

    public static final void drawCursor(int x, int y, int color, boolean highlighted) {
        Graphics g;
        (g = graphics).setColor(color);
        g.fillRect(x - 2, y - 1, 5, 3);
        int step = 1;
        int k = 8;
        do {
            g.setColor(0);
            // The stacked lines narrow by 2 pixels per row, from 8 down to 0, which forms a peak
            // above the body. The zero-width row gets only the black outline.
            drawHLine(g, x - (k >> 1), y - 1 - step, x + (k >> 1));
            if (k != 0) {
                g.setColor(color);
                drawHLine(g, x - (k >> 1) + 1, y - 1 - step, x + (k >> 1) - 1);
            }
            step++;
        } while ((k -= 2) >= 0);
        g.setColor(0);
        drawHLine(g, x - 2, y + 1 + 1, x + 2);
        drawVLine(g, x - 2 - 1, y - 1, y + 1);
        drawVLine(g, x + 2 + 1, y - 1, y + 1);
        if (highlighted) {
            int x0 = x - 2 - 4;
            int y0 = y - 3 - 4;
            int x1 = x + 2 + 4;
            int y1 = y + 1 + 4;
            // The highlight frame is raised 2 extra pixels so that it also covers the peak.
            y0 -= 2;
            g.setColor(16770048);
            drawFrameBox(x0, y0, x1 + 0, y1);
        }
    }

    // Draws only the four corners of the box, each a third of the side long.
    public static final void drawFrameBox(int x0, int y0, int x1, int y1) {
        Graphics g = graphics;
        int xa = x0 + (x1 - x0) / 3;
        int xb = x1 - (x1 - x0) / 3;
        int ya = y0 + (y1 - y0) / 3;
        int yb = y1 - (y1 - y0) / 3;
        drawHLine(g, x0, y0, xa);
        drawHLine(g, x0, y0 + 1, xa - 1);
        drawVLine(g, x0, y0, ya);
        drawVLine(g, x0 + 1, y0, ya - 1);
        drawHLine(g, xb, y0, x1);
        drawHLine(g, xb + 1, y0 + 1, x1);
        drawVLine(g, x1, y0, ya);
        drawVLine(g, x1 - 1, y0, ya - 1);
        drawHLine(g, x0, y1, xa);
        drawHLine(g, x0, y1 - 1, xa - 1);
        drawVLine(g, x0, yb, y1);
        drawVLine(g, x0 + 1, yb + 1, y1);
        drawHLine(g, xb, y1, x1);
        drawHLine(g, xb + 1, y1 - 1, x1);
        drawVLine(g, x1, yb, y1);
        drawVLine(g, x1 - 1, yb + 1, y1);
    }

    public static final void drawButton(int x, int y, int size, boolean highlighted) {
        Graphics g = graphics;
        int half;
        // The half size grows with size: size 1 gives a half of 1 and a side of 2, and size 10
        // gives a half of 7.
        int side = (half = 3 + (size - 1) * 12 / 9 >> 1) << 1;
        g.fillRect(x - half, y - half, side + 1, side + 1);
        g.setColor(0);
        drawHLine(g, x - half, y - half - 1, x + half);
        drawHLine(g, x - half, y + half + 1, x + half);
        drawVLine(g, x - half - 1, y - half, y + half);
        drawVLine(g, x + half + 1, y - half, y + half);
        if (highlighted) {
            int x0 = x - half - 4;
            int y0 = y - half - 4;
            int x1 = x + half + 4;
            int y1 = y + half + 4;
            g.setColor(16770048);
            drawFrameBox(x0, y0, x1, y1);
        }
    }

    public static int getPlayerCount() {
        return 2;
    }

    public static String getModeLabel(int topic) {
        return getName((topic == 0) ? 43 : 41);
    }

    public static String getCountLabel() {
        return getName((inGameHelpTopic == 0) ? 52 : 50);
    }

    // Fills the skyline bar tables, restarting whenever a lower bar is found,
    // then shifts all non-zero heights down by the minimum minus one.
    public static final void initTables() {
        int barIndex = 0;
        int minHeight = Integer.MAX_VALUE;
        outer:
        while (true) {
            int currentMin = minHeight;
            // Bar values are derived from absolute sine values. Whenever a bar is lower than the
            // lowest seen so far, that height becomes the new minimum and the scan continues with
            // the next bar.
            while (barIndex < 28) {
                int a1;
                byte width = (byte) ((((a1 = sinScaled(barIndex * 36, 4)) < 0) ? -a1 : a1) + 4);
                int a2;
                int i4 = ((a2 = sinScaled(barIndex * 45, 10)) < 0) ? -a2 : a2;
                int a3;
                byte barHeight = (byte) (i4 + (((a3 = sinScaled(barIndex * 76 + 90, 13)) < 0) ? -a3 : a3));
                barWidths[barIndex] = width;
                barHeights[barIndex] = barHeight;
                barIndex++;
                if (barHeight < currentMin) {
                    minHeight = barHeight;
                    continue outer;
                }
            }
            // Subtracting min - 1 leaves the shortest non-zero bar at height 1.
            currentMin--;
            for (int i4 = 0; i4 < 28; i4++) {
                if (barHeights[i4] != 0)
                    barHeights[i4] -= currentMin;
            }
            return;
        }
    }

    public static void repaintAll() {
        drawResultPanel(true);
    }

    public static final void drawResultPanel(boolean categoryMode) {
        int total;
        int offset;
        if (vehicleChoice == 0) {
            total = playerVehicle.type;
            offset = 0;
        } else {
            total = vehicleChoice;
            offset = 1;
        }
        // With vehicleChoice 0, the index comes from the layer type; otherwise it is vehicleChoice - 1.
        int index = total - offset;
        if (drawBoard(categoryMode, (vehicleChoice == 0), index, !categoryMode, categoryMode ? 0 : (int) selectedJob)) {
            drawMenuItem(0, index, true, false, true);
            int flag;
            // The fade-ins are skipped only for a redraw without categoryMode when the current
            // category has 1 job or less.
            if ((flag = (!categoryMode && countJobsInCategory(getCurrentCategory()) <= 1) ? 0 : 1) != 0) {
                pushRegion(7881724549988359L);
                drawFadeIn(true);
                popTransform();
                pushRegion(34340372360790023L);
                drawFadeIn(false);
                popTransform();
            }
            drawStatusBar(false, 1998225);
        }
    }

    public static final void drawOptionsList() {
        if (isFullRepaint() || shownPoints != dayEarnings) {
            hudInset = 40;
            drawHud(false, true, true, true, true);
            drawMenuItem(0, playerVehicle.type, true, false, false);
            drawStatusBar(true, 15591376);
        }
    }

    public static final void drawMenuList() {
        if (idleStart != 0) {
            int elapsed;
            int target;
            // The elapsed time is mapped to a range and shifted down by 7, and the result never
            // goes below 0. After 300 ticks the unit retreats instead of moving.
            hudInset = (target = scaleToRange(elapsed = clock.time - idleStart) - 7) >= 0 ? target : 0;
            drawHud(false, true, false, true, true);
            if (elapsed < 300) {
                drawSlidingPanel(target, playerVehicle.type);
            } else {
                retreatUnit(playerVehicle.type, true);
            }
        } else {
            drawHud(true, true, true, true, true);
        }
        drawStatusBar(true, 15591376);
    }
}

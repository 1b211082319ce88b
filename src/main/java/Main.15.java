import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {
    public static Main midlet;
    private static final byte[] buffer = new byte[9];
    private static Object currentPlayer;
    public static final byte[] audioData;
    public static int stateIndex;
    public static int stateValue;
    private static Image[] bufferedImages;
    private static boolean pendingFlag;
    private static long startTime;
    public static int[][] levelTable;
    public static int[] rowStride;
    public int keyState;
    private static char lastKey;
    public static int heldKeys;
    private static int stepCounter;
    private static TextPaginator paginator;
    public static final int bonusC;
    public static final int bonusD;
    public static final byte[] barWidths;
    public static Sprite activeScreen;
    private static boolean loaded;
    private static int tickCount;
    public static StringBuffer textBuffer;
    public static boolean resumedGame;
    public static boolean focused;
    public static int lineCount;
    public static final String[] labelText;
    public static Sprite activeLayer;
    public static byte baseRow;
    public static byte baseCol;
    public static boolean paused;
    public static final byte[] colorsA;
    public static final byte[] colorsB;
    public static int colorIndex;
    public static boolean debugMode;
    public static final Clock clock;
    public static Projectile[] projectiles;
    public static char[] charBuf;
    private static long[] timestamps;
    private static int[] cellIndexes;
    public static int dx;
    public static int coinCount;
    public static int attempts;
    public static int level;
    public static int bonusLevel;
    public static int barWidth;
    public static int barTarget;
    public static int hits;
    public static int optionIndex;
    private int cursorSlot;
    private int lastDropTick;
    private int dropKind;
    private int panelHeight;
    private static long lastUpdate;
    public static Target target;
    private int delay = 20;
    public static int cursorX;
    public static int cursorY;
    public static int cursorMaxX;
    public static int cursorMaxY;
    private static int menuIndex;
    public int menuX;
    public int menuY;
    public int menuStep;
    public Target selectedTarget;
    public static int[] scores;
    public static int selectedLevel;
    public static byte selectedSlot;
    public static int startMode;
    public static byte gameMode;
    public static int currentRound;
    public static int roundScore;
    public static int bestScore;
    public static int bonusTotal;
    public static int baseY;
    public static int idleStart;
    public static boolean stageShown;
    public static int[] roundScores;
    public static int[] parScores;
    private static int scene;
    private static int sceneStep;
    private static long lastSeed;
    private static final int[] lineColors;
    public static byte[][] levelData;
    public static byte[][] cellTypes;
    public static byte[][] cellLevels;
    public static byte queueSize;
    public static byte[] queueSlots;
    public static byte[] queueKinds;
    public static int[] cellPositions;
    public static int nextSpawnTime;
    public static byte spawnCount;
    public static long lastViewport;
    public static boolean sceneActive;
    public static int remainingTime;
    public static long playTime;
    public static int shownScore;
    private static int timerValue;
    private static int timerLimit;
    public static boolean fastMode;
    private static int timerStep;

    public final String getAltSubtitle() {
        return getTitle();
    }

    public static final void initSession() {
        if (activeLayer == null) {
            activeLayer = new Projectile(midlet, -1);
            activeLayer.type = 0;
            Sprite2.player = new Sprite2(1);
        }
        coinCount = 0;
        attempts = 0;
        resetCounters();
        clearLabels();
        resetTransient();
        shownScore = Integer.MAX_VALUE;
        // startMode 0 starts fresh, 1 restarts the current round from the progress record, and any
        // other value continues from it.
        if (startMode == 0) {
            resetProgress();
            initLevels();
            resumedGame = false;
            saveRecord("gamedata");
            return;
        } else if (startMode == 1) {
            loadRecord("emmagf");
            if (activeLayer.inWorld) {
                activeLayer.removeFromWorld();
            }
            // A restarted round loses its recorded score before levels are rebuilt.
            roundScores[currentRound] = 0;
            // gameMode 2 is turned into 4 and the round stepped back, before gameMode is then
            // forced to 1 below.
            if (gameMode == 2) {
                gameMode = 4;
                currentRound--;
            }
            initLevels();
            resumedGame = true;
            gameMode = 1;
            saveRecord("gamedata");
        } else {
            loadRecord("emmagf");
            // A loaded record with an empty queue gets one unit so play does not start with
            // nothing queued.
            if (queueSize == 0) {
                refillQueue(false);
            }
            if (gameMode == 2 || gameMode == 3) {
                initLevels();
            } else {
                bestScore = getRoundTarget(currentRound);
            }
            // Only gameMode 2 goes on to save; other modes return here without writing either
            // record.
            if (gameMode != 2) {
                return;
            }
            resumedGame = true;
            gameMode = 4;
            saveRecord("gamedata");
        }
        saveRecord("emmagf");
    }

    public static final int readState(byte[] data, int pos) {
        queueSize = data[pos++];
        spawnCount = data[pos++];
        // The record always holds five slots regardless of queueSize, so a saved record has a
        // fixed length of 2 + 5 * 6 = 32 bytes from pos.
        for (int slot = 0; slot < 5; slot++) {
            queueSlots[slot] = data[pos++];
            queueKinds[slot] = data[pos++];
            // Rebuilds a 32-bit value from four bytes, least significant first; each byte is
            // masked so sign extension of a negative byte does not spill into the higher bits.
            cellPositions[slot] = data[pos++] & 0xff | data[pos++] << 8 & 0xff00 | data[pos++] << 16 & 0xff0000 | data[pos++] << 24 & ~0xffffff;
        }
        return pos;
    }

    /**
     * Must write fields in the same order and widths readState reads them; changing one side
     * without the other misaligns every later field in the record.
     */
    public static final int writeState(byte[] data, int pos) {
        data[pos++] = queueSize;
        data[pos++] = spawnCount;
        for (int slot = 0; slot < 5; slot++) {
            data[pos++] = queueSlots[slot];
            data[pos++] = queueKinds[slot];
            pos = writeInt32(data, pos, cellPositions[slot]);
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
        long timestamp = activeLayer.timestamp;
        long current = playTime;
        // Adds the two packed values half by half, so a carry out of the low half never reaches
        // the high half; the sum is then halved, giving the average of timestamp and the old
        // playTime per axis.
        long played = (long) ((int) (timestamp >> 32) + (int) (current >> 32)) << 32 | (int) timestamp + (int) current & 0xffffffffL;
        playTime = (long) ((int) (played >> 32) / 2) << 32 | (int) played / 2 & 0xffffffffL;
        long position = activeLayer.position;
        // The scroll target is the layer position plus three times the averaged playTime, still
        // applied per half.
        long scaled = (long) ((int) (playTime >> 32) * 3) << 32 | (int) playTime * 3 & 0xffffffffL;
        setScroll((long) ((int) (position >> 32) + (int) (scaled >> 32)) << 32 | (int) position + (int) scaled & 0xffffffffL);
        updateCamera();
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
        // lastViewport changes only when the clamped position differs, so repeated calls with the
        // same target leave it untouched.
        if (packedPos == lastViewport) {
            return;
        }
        lastViewport = packedPos;
    }

    public final void resetAll() {
        resetState(false);
        resetProgress();
        refreshMenu();
    }

    public static final void clearFlags() {
        queueSize = 0;
        spawnCount = 0;
    }

    public static final void spawnUnits() {
        int round = currentRound;
        int col = 7;
        // Column 7 of the round's row in table 16 holds the number of units to queue.
        int count = levelTable[16][rowStride[16] * round + col];
        for (int n = 0; n < count; n++) {
            refillQueue(false);
        }
    }

    public static final void resetTransient() {
        clearQueue();
    }

    public static final void clearQueue() {
        queueSize = 0;
    }

    public static final int loadTables(int pos) {
        for (int idx = 0; idx < 4; idx++) {
            levelData[0][idx] = audioData[pos];
            pos++;
            levelData[1][idx] = audioData[pos];
            pos++;
            levelData[2][idx] = audioData[pos];
            pos++;
        }
        // Each row's cell count is the sum of its first three counts; the fourth entry is used
        // below as a separate length.
        for (int idx = 0; idx < 3; idx++) {
            int total = 0;
            for (int j = 0; j < 3; j++) {
                total += levelData[idx][j];
            }
            cellTypes[idx] = new byte[total];
            cellLevels[idx] = new byte[total];
        }
        int lenA = (int) levelData[0][3];
        int lenB = (int) levelData[1][3];
        int lenC = (int) levelData[2][3];
        int maxBC = lenB > lenC ? lenB : lenC;
        int limit = lenA > maxBC ? lenA : maxBC;
        for (int idx = 0; idx < limit; idx++) {
            for (int row = 0; row < 3; row++) {
                // Only the first levelData[row][3] cells of each row are preset to -1; limit is
                // the largest of the three so every row is covered in one pass.
                if (idx < levelData[row][3]) {
                    cellTypes[row][idx] = -1;
                    cellLevels[row][idx] = -1;
                }
            }
        }
        for (int idx = 0; idx < 3; idx++) {
            int total = levelData[idx][0] + levelData[idx][1] + levelData[idx][2];
            for (int j = 0; j < total; j++) {
                // Cells are read as type and level pairs, row by row, so the data must hold 2 *
                // total bytes for each row.
                cellTypes[idx][j] = audioData[pos];
                pos++;
                cellLevels[idx][j] = audioData[pos];
                pos++;
            }
        }
        return pos;
    }

    public static final void refillQueue(boolean force) {
        int limit;
        // Once colorIndex passes baseY + 0x500 the queue may hold 5 units, except in round 0
        // before three units have spawned.
        if (colorIndex > baseY + 0xF00 - 0xA00
                && (currentRound != 0 || currentRound == 0 && spawnCount >= 3)) {
            limit = 5;
        } else {
            int round = currentRound;
            int col = 8;
            limit = levelTable[16][rowStride[16] * round + col];
        }
        if (queueSize < limit) {
            byte kind;
            // Round 0 gives its first three units the fixed kinds 0, 2 and 1; after that, or in
            // later rounds, kinds are random.
            if (currentRound != 0 || spawnCount >= 3) {
                kind = pickKind();
            } else if (spawnCount == 0) {
                kind = 0;
            } else if (spawnCount == 1) {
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
        int denom = colorIndex > baseY + 0xF00 - 0xA00 ? 3 : 1;
        int round = currentRound;
        int col = 9;
        nextSpawnTime = colorIndex
                + (levelTable[16][rowStride[16] * round + col] + randomMod(11) << 4) / denom;
    }

    private static final void enqueueUnit(byte row, byte lane, byte slot, boolean show) {
        // No bound check here; callers only enqueue while queueSize is below a limit of at most 5,
        // the array length used by readState.
        queueSlots[queueSize] = slot;
        queueKinds[queueSize] = lane;
        cellPositions[queueSize] = 0;
        byte typeId = cellTypes[row][slot];
        byte levelId = cellLevels[row][slot];
        queueSize++;
        if (show) {
            setText(getName(143 + row));
            replacePlaceholder(textBuffer, 0, getName(classifyPoint(typeId, levelId)));
            addLabel(textBuffer.toString(), row);
        }
    }

    private static final void removeAt(int idx) {
        for (int k = idx + 1; k < queueSize; k++) {
            cellPositions[k - 1] = cellPositions[k];
            queueSlots[k - 1] = queueSlots[k];
            queueKinds[k - 1] = queueKinds[k];
            // If the selected unit sits after the removed one, its index is moved down by one so
            // the selection follows the same unit.
            if (getDirection() == k) {
                selectTarget((byte) (getDirection() - 1), getTargetX(), getTargetY());
            }
        }
        queueSize--;
    }

    /**
     * Returns the first step whose threshold in columns 0..6 is above the roll; with no match it
     * returns 7.
     */
    private static final byte pickKind() {
        int roll = randomMod(100);
        int result = 0;
        for (int step = 0; step <= 6; step++) {
            if (roll < levelTable[16][rowStride[16] * currentRound + 0 + step]) {
                break;
            }
            result++;
        }
        return (byte) result;
    }

    private static final int clampIndex() {
        // Half the round number, kept within 0..2, decides how many of the row's first counts
        // chooseSlot may pick from.
        int half = currentRound >> 1;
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
            total += levelData[row][k];
        }
        int found = -1;
        // Loops until a pick passes; if every cell is taken or within 5 of the base in both axes,
        // this never ends.
        do {
            int pick = randomMod(total);
            int dCol = pick;
            if (!hasSlot(row, dCol)) {
                // The distance test compares cell type against baseRow and cell level against
                // baseCol.
                int dRow = cellTypes[row][dCol] - baseRow;
                int aRow = dRow < 0 ? -dRow : dRow;
                dCol = cellLevels[row][dCol] - baseCol;
                int aCol = dCol < 0 ? -dCol : dCol;
                if (aRow > 5 || aCol > 5) {
                    found = pick;
                }
            }
        } while (found == -1);
        return (byte) found;
    }

    private static final boolean hasSlot(int row, int cell) {
        for (int idx = 0; idx < queueSize; idx++) {
            if (mapKind(queueKinds[idx]) == row && queueSlots[idx] == cell) {
                return true;
            }
        }
        return false;
    }

    /**
     * A forced retreat counts a spawn and adds coinCount to the score; otherwise the score loses
     * 50 times a random 9..15, that is 450 to 750.
     */
    public static final int retreatUnit(int idx, boolean force, boolean notify) {
        boolean active = idx == getDirection();
        int delta;
        if (!force) {
            int units = 9 + randomMod(7);
            delta = -units * 50;
        } else {
            spawnCount++;
            delta = coinCount;
            bonusTotal += attempts;
        }
        if (notify && !force && !active) {
            byte lane = mapKind(queueKinds[idx]);
            addLabel(getName(118), lane);
        }
        removeAt(idx);
        // Checked before removeAt changes the index, since active was captured from the index
        // before removal.
        if (!force && active) {
            setPendingKey(39);
        }
        // The queue is refilled while it holds fewer units than column 7 of the round's row.
        if (queueSize < levelTable[16][rowStride[16] * currentRound + 7]) {
            refillQueue(notify);
        }
        roundScore += delta;
        return delta;
    }

    public static final void tickUnits() {
        // After a retreat the entry at idx is replaced by the next one, which this loop then skips
        // for one tick.
        for (int idx = 0; idx < queueSize; idx++) {
            cellPositions[idx]++;
            // A unit retreats once its position reaches 2560, that is 10 in 8-bit fixed point.
            if (cellPositions[idx] >= 10 << 8) {
                int lost = retreatUnit(idx, false, true);
                showScoreDelta(lost);
            }
        }
        if (colorIndex >= nextSpawnTime) {
            refillQueue(true);
        }
    }

    public static final int randomSpan() {
        return randomMod(7);
    }

    public static final void selectUnit(int idx) {
        hits = idx;
        dx = queueKinds[idx];
        // Round 6 uses the level of round 5.
        level = currentRound == 6 ? currentRound - 1 : currentRound;
        int off = cellPositions[idx] - 853;
        int aOff = off < 0 ? 0 : off;
        // Positions up to 853 give the full width 720; the width shrinks linearly to 240 at
        // position 2559. For 1706 it is 240 + 480 * 853 / 1706 = 480.
        barWidth = 240 + 480 * (1706 - aOff) / 1706;
        barTarget = randomSpan();
        debugMode = true;
        setPendingKey(40);
    }

    public static final void exitLevel() {
        if (paused) {
            closePauseMenu();
        }
        clearEffects();
        // removeFromWorld is expected to clear activeScreen; the loop relies on it to end.
        while (activeScreen != null) {
            activeScreen.removeFromWorld();
        }
        remainingTime = 0;
        shownScore = Integer.MAX_VALUE;
        if (getGraphics() != null) {
            getGraphics().setClip(0, 0, 144, 120);
        }
    }

    public static final int getCurrentLevel() {
        if (selectedLevel == 0) {
            return activeLayer.type - 0;
        }
        return selectedLevel - 1;
    }

    public static String getLevelName() {
        return getName(getBarLength(scene) + sceneStep);
    }

    private static int getBarLength(int index) {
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
        setText(getName(129 + getCurrentLevel()));
        byte rowBase;
        byte colBase;
        if (selectedLevel == 0) {
            rowBase = baseRow;
            colBase = baseCol;
        } else {
            rowBase = (byte) colorsA[selectedLevel - 1];
            colBase = (byte) colorsB[selectedLevel - 1];
        }
        int dRow = cellTypes[getCurrentLevel()][queueSlots[selectedSlot]] - rowBase;
        int aRow = dRow < 0 ? -dRow : dRow;
        dRow = cellLevels[getCurrentLevel()][queueSlots[selectedSlot]] - colBase;
        dRow = dRow < 0 ? -dRow : dRow;
        dRow = aRow + dRow;
        // The distance is the sum of the row and column differences, times 35.
        dRow *= 35;
        replacePlaceholder(textBuffer, 0, String.valueOf(dRow));
        return textBuffer.toString();
    }

    public static String getLevelLabel() {
        int lvl = getCurrentLevel();
        int nameIndex = selectedLevel == 0 ? 135 : 0x84;
        nameIndex += lvl;
        setText(getName(nameIndex));
        replacePlaceholder(textBuffer, 0, String.valueOf(countStatus(lvl)));
        return textBuffer.toString();
    }

    public static String getStageText() {
        setText(getName(91 + currentRound));
        replacePlaceholder(textBuffer, 1, getName(108));
        replacePlaceholder(textBuffer, 0, formatNumber(getRoundTarget(currentRound)));
        return textBuffer.toString();
    }

    public static String getScoreText() {
        setText(getName(109));
        int bonus = getRoundTarget(currentRound);
        replacePlaceholder(textBuffer, 0, formatNumber(bonus));
        replacePlaceholder(textBuffer, 1, formatNumber(roundScore));
        replacePlaceholder(textBuffer, 2, formatNumber(roundScore - bonus));
        int sum = sumRange(roundScores, currentRound - 1, roundScore);
        replacePlaceholder(textBuffer, 4, formatNumber(sum));
        if (parScores[currentRound] != Integer.MIN_VALUE) {
            int sum2 = sumRange(parScores, currentRound, 0);
            if (sum >= sum2) {
                replacePlaceholder(textBuffer, 5, new StringBuffer().append("||").append(getName(110)).toString());
                replacePlaceholder(textBuffer, 6, formatNumber(sum2));
            } else {
                replacePlaceholder(textBuffer, 5, new StringBuffer().append("||").append(getName(111)).toString());
                replacePlaceholder(textBuffer, 6, formatNumber(sum - sum2));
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

    public static void startRound() {
        idleStart = 0;
        focused = false;
        clock.start();
        ((Sprite) activeLayer).size = 2;
        flushKeys();
        clearHeld();
    }

    public static void pauseRound() {
        clock.pause();
        focused = true;
        ((Sprite) activeLayer).size = 0;
    }

    public static void updateRound() {
        clock.update();
        updateScene(false, true);
        updateEffects();
        // Idle handling starts when no lines remain and either no timestamp is set or more than
        // 5000 ticks have passed.
        if (lineCount <= 0 && (activeLayer.timestamp == 0L || getElapsedTicks() > 5000)) {
            if (idleStart == 0) {
                idleStart = clock.time;
                TextPaginator menu;
                if ((menu = getCurrentSprite()) != null) {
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
        scene = currentRound;
        sceneStep = 0;
        // shownScore starts at the previous round's score, or 0 in round 0.
        shownScore = currentRound == 0 ? 0 : roundScores[currentRound - 1];
        restartScene();
        playSound(2);
    }

    private static void restartScene() {
        lastSeed = 0;
        sceneActive = true;
        clock.start();
        while (activeScreen != null) {
            activeScreen.removeFromWorld();
        }
        refreshView();
    }

    public static void advanceStep() {
        sceneStep++;
        refreshView();
    }

    public static boolean isLevelComplete() {
        int start = getBarLength(scene);
        int end = getBarLength(scene + 1);
        // getBarLength gives each scene's first name index, so the last step is one before the
        // next scene's start; scene 8 and up share the last value.
        return (sceneStep == end - start - 1) ? true : false;
    }

    private static void refreshView() {
        long packed = getPackedPosition();
        // The view is rebuilt only when the scene position changes, so steps within one spot keep
        // their labels and particles.
        if (lastSeed != packed) {
            clearLabels();
            clearParticles();
            playTime = 0;
            setScroll(packed);
            updateCamera();
            lastSeed = packed;
        }
        TextPaginator menu;
        if ((menu = getCurrentSprite()) != null) {
            menu.setText(getLevelName());
        }
        markRepaint(true);
    }

    public static void resetTimer() {
        sceneActive = false;
        clock.stop();
        int aLevel;
        if ((aLevel = scene) < 7) {
            shownScore = roundScore;
        }
    }

    public static void stopRound() {
        clock.update();
        updateScene(false, false);
    }

    public static final void resumeLevel() {
        clearEffects();
        while (activeScreen != null) {
            activeScreen.removeFromWorld();
        }
        if (paused) {
            remainingTime = getTimeRemaining();
            activeLayer.setCellPosition(0, 0);
            playTime = 0;
            blendScroll();
        }
        shownScore = Integer.MAX_VALUE;
        if (getGraphics() != null) {
            getGraphics().setClip(0, 0, 144, 120);
        }
    }

    public static final int getTier(int idx) {
        int pos = cellPositions[idx];
        int i = 0;
        int tier = 1;
        while (i < 2) {
            // Positions below the first entry of lineColors are tier 1, below the second tier 2,
            // else tier 3.
            if (pos < lineColors[i]) {
                return tier;
            }
            tier++;
            i++;
        }
        return tier;
    }

    public static final byte mapKind(int typeId) {
        // Kinds 0 and 3 map to row 0, 2 and 5 to row 1, and every other value to row 2.
        if (typeId == 0 || typeId == 3) {
            return 0;
        }
        if (typeId == 2 || typeId == 5) {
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
            return loadProgress(buf, pos);
        }
        return 0;
    }

    public static int loadByKey(String key, byte[] buf, int pos) {
        if (key.equals("gamedata")) {
            return saveState(buf, pos);
        }
        if (key.equals("emmagf")) {
            return saveProgress(buf, pos);
        }
        return 0;
    }

    // Each scene step has a 3-bit code in the scene's table entry.
    public static int getLaneIndex(boolean part) {
        int data;
        if (scene < 7) {
            data = levelTable[16][rowStride[16] * scene + 12];
        } else {
            data = 136942619;
        }
        int segment = data;
        int mask = 7;
        for (int i = 0; i < sceneStep; i++) {
            mask <<= 3;
        }
        // Step n reads bits 3n..3n+2; for sceneStep 2 the mask is 7 << 6. With part set, codes 4
        // to 7 become 0 to 3. Beyond step 9 the bits shifted out give wrong codes.
        int code = (segment & mask) >> sceneStep * 3;
        if (part) {
            int threshold = 4;
            if (code >= threshold) {
                int bias = 4;
                return code - bias;
            }
        }
        return code;
    }

    // Packs the scene's x into the high half and its y into the low half.
    public static long getPackedPosition() {
        int x;
        int y;
        if (scene < 7) {
            x = levelTable[16][rowStride[16] * scene + 10];
            y = levelTable[16][rowStride[16] * scene + 11];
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

    public static final int countStatus(int status) {
        int found = 0;
        for (int idx = 0; idx < queueSize; idx++) {
            if (mapKind(queueKinds[idx]) == status) {
                found++;
            }
        }
        return found;
    }

}

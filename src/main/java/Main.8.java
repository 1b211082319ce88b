import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {

    public static int frameDelay = 60;
    public static GameCanvas canvas;
    public static Main midlet;
    public static Graphics graphics;
    public static int currentState;
    private static int[] layoutTable = new int[72];
    private static boolean ready = true;
    private static boolean active = true;
    private static final int[] workBuffer = new int[208];
    public static final int[] valueTable = new int[91];
    public static int[] counters;
    public static final byte[] audioData;
    private static boolean pendingFlag;
    private static byte[][] altTables;
    private static Image[] images;
    private static byte[] data;
    private static long startTime;
    public static int[] keyStates;
    public int keyCode;
    public int mode;
    public static int itemCount;
    public static int offset;
    public static volatile int tick;
    private static int[] slots;
    private static int pendingCode;
    private static TextPaginator paginator;
    private static int cursorX;
    private static int cursorY;
    public static final byte[] levelBytes;
    public static Sprite activeScreen;
    public static boolean cheatsEnabled;
    public static boolean flagA2;
    public static boolean focused;
    private static int labelCount;
    public static int lineCount;
    public static final String[] labelText;
    public static final byte[] labelKinds;
    private static boolean flagN;
    public static Sprite activeLayer;
    public static byte baseRow;
    public static byte baseCol;
    private static byte inputA;
    private static byte inputB;
    private static byte inputC;
    private static byte flag;
    private static byte inputE;
    public static boolean paused;
    private static boolean flagO;
    public static final byte[] colorsA;
    public static final byte[] colorsB;
    public static int colorIndex;
    public static boolean debugMode;
    public static final RandomSource clock;
    public static int goalScore;
    public static Projectile[] sprites;
    public static int maxScore;
    private static boolean flagP;
    public static char[] charBuf;
    private static int randomPool;
    private static int poolIndex;
    private static long[] timesA;
    private static long[] timesB;
    public static int baseScore;
    public static int coinCount;
    public static int bestCombo;
    public static int boardOriginY;
    public static int scoreTotal;
    public static int lastPhase;
    public int cellY = -1;
    public static GameData gameData;
    public static int layoutX;
    public static int layoutY;
    public static int layoutWidth;
    public static int layoutHeight;
    public static int marginLeft;
    public static int marginTop;
    public static int marginRight;
    public static int marginBottom;
    public static int lineHeight;
    public static short[] shortTable;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int scrollX;
    public int scrollY;
    public int scrollStep;
    public int dragX;
    public int dragY;
    public static boolean anyPressed;
    public static int countD;
    public static int countE;
    public static int bonusTotal;
    public static int baseY;
    public static int[] fixedTable;
    public static long lastTime;
    public static int shakeX;
    public static boolean scaled;
    public static final int[] screenTable;

    public static final void updateLabels() {
        // -1 marks that the head label was just removed; one frame passes at 0 before the next
        // label starts timing.
        if (lineCount == -1) {
            lineCount = 0;
            return;
        }

        if (labelCount > 0) {
            if (lineCount == 0) {
                if (focused) {
                    // A label only starts its timer while focused; until then lineCount stays 0
                    // and the label waits.
                    lineCount = clock.time;
                    flagN = false;
                    TextPaginator li;
                    if ((li = getCurrentSprite()) != null) {
                        li.setText(getTitle());
                    }
                }
            } else {
                int i1 = 0;
                // Labels pass through three phases measured from lineCount: 0 to 300 entering, 300
                // to 2300 shown (repaint requested once), and from 2600 removed; 2300 to 2600 is
                // the exit phase.
                if ((i1 = clock.time - lineCount) >= 300 && i1 <= 2300) {
                    if (!flagN) {
                        markRepaint(true);

                        flagN = true;
                    }
                } else if (i1 >= 2600) {
                    removeHead();
                }
            }
        }
    }

    /**
     * Shifts the label queue down by one; callers must ensure labelCount is at least 1.
     */
    private static final void removeHead() {
        for (int i1 = 1; i1 < labelCount; i1++) {
            labelText[i1 - 1] = labelText[i1];
            labelKinds[i1 - 1] = labelKinds[i1];
        }
        labelText[labelCount - 1] = null;

        labelCount--;
        lineCount = -1;
    }

    /**
     * Maps 0..300 linearly to 0..47 and clamps, e.g. 150 gives 23.
     */
    public static final int scaleToRange(final int n) {
        final int n2 = 47 * n / 300;
        final int max = 47;
        final int min = 0;
        final int n3 = n2;
        if (n2 < min) {
            return min;
        }
        if (n3 > max) {
            return max;
        }
        return n3;
    }

    public static final int getTimeRemaining() {
        if (labelCount > 0) {
            final int n = clock.time - lineCount;
            final int n2 = 2600;
            final int n3 = 0;
            final int n4 = n;
            // Clamps elapsed time to 0..2600 so the slide offset stays in range.
            final int n5 = (n < n3) ? n3 : ((n4 > n2) ? n2 : n4);
            if (n5 < 300) {
                return scaleToRange(n5) - 7;
            }
            if (n5 < 2300) {
                return 40;
            }
            // Exit mirrors entry: at 2300 this is scaleToRange(300) - 7 = 40, and at 2600 it
            // reaches -7.
            return scaleToRange(300 - (n5 - 300 - 2000)) - 7;
        }
        return 0;
    }

    public static final void checkRetreat() {
        if (labelCount > 0) {
            int i1 = 0;
            // While fully shown the label is drawn at rest; otherwise it is drawn offset by the
            // sliding position.
            if ((i1 = clock.time - lineCount) >= 300 && i1 < 2300) {
                retreatUnit(labelKinds[0], false);
            } else {
                showRetreat(getTimeRemaining(), labelKinds[0]);
            }
        }
    }

    public static final void showRetreat(final int n, final int n2) {
        final int n3 = 40 - n;
        drawSprite(51547996264L);
        drawMenuItem(n3, n2, true, false, false);
        popTransform();
    }

    public static final void retreatUnit(final int n, final boolean b) {
        drawSprite(51547996264L);
        drawMenuItem(0, n, true, b, false);
        popTransform();
    }

    public static final void fireShot(final int n) {
        Projectile.spawnShot(toFixed(Sprite2.player.getScreenX()) + bestCombo,
                             toFixed(Sprite2.player.getScreenY()) + boardOriginY, n, 2000);
    }

    /**
     * Writes five bytes and returns the next offset; loadState2 must read the same fields in the
     * same order.
     */
    public static final int saveState2(final byte[] array, int n) {
        array[n++] = baseRow;
        array[n++] = baseCol;
        array[n++] = flag;
        array[n++] = inputE;
        array[n++] = inputA;
        return n;
    }

    public static final int loadState2(final byte[] array, int n) {
        baseRow = array[n++];
        baseCol = array[n++];
        flag = array[n++];
        inputE = array[n++];
        inputA = array[n++];
        return n;
    }

    public static final int getScaledDistance() {
        final byte inputB = Main.inputB;
        final byte inputC = Main.inputC;
        final byte flag = Main.flag;
        final byte inputE = Main.inputE;
        final int n = flag - inputB;
        final int n2 = (n < 0) ? (-n) : n;
        final int n3 = inputE - inputC;
        // Manhattan distance between start and target cells, 35 units per cell; e.g. a 2-row and
        // 1-column gap gives 105.
        return (n2 + ((n3 < 0) ? (-n3) : n3)) * 35;
    }

    public static final int getScaledTargetDistance() {
        final byte baseRow2 = baseRow;
        final byte baseCol = Main.baseCol;
        final byte flag = Main.flag;
        final byte inputE = Main.inputE;
        final int n = flag - baseRow2;
        final int n2 = (n < 0) ? (-n) : n;
        final int n3 = inputE - baseCol;
        return (n2 + ((n3 < 0) ? (-n3) : n3)) * 35;
    }

    public static final byte getTargetX() {
        return flag;
    }

    public static final byte getTargetY() {
        return inputE;
    }

    public static final byte getX() {
        return inputB;
    }

    public static final byte getY() {
        return inputC;
    }

    public static final byte getDirection() {
        return inputA;
    }

    public static final void setBase(final byte baseRow, final byte baseCol) {
        Main.baseRow = baseRow;
        Main.baseCol = baseCol;
    }

    public static final void setInputs(final byte inputA,
                                       final byte flag,
                                       final byte inputE) {
        Main.inputA = inputA;
        Main.flag = flag;
        Main.inputE = inputE;
    }

    public static void resetSprites() {
        Sprite2.reset(false);
    }

    public static void clearSprites() {
        Sprite2.removeAll();
    }

    public static final void startStage(final byte inputB, final byte inputC) {
        if (!activeLayer.inWorld) {
            activeLayer.setCellPosition(0, 0);
        }
        Main.inputB = inputB;
        Main.inputC = inputC;
        // The current base begins at the start cell, so getScaledTargetDistance starts at the full
        // route length.
        setBase(Main.inputB, Main.inputC);
        Sprite2.reset(true);
        // Sentinels at the minimum and maximum y bound the sorted sprite list so neighbour lookups
        // never fall off either end.
        Sprite2 sprite13;
        (sprite13 = new Sprite2(7)).y = Integer.MIN_VALUE;
        Sprite2.addSprite(sprite13);
        Sprite2 sprite14;
        (sprite14 = new Sprite2(7)).y = Integer.MAX_VALUE;
        Sprite2.addSprite(sprite14);
        // The first and last 350 units of the route are kept out of the random spawn range.
        final int n = getScaledDistance() - 350;
        // Higher countD values add more obstacle types; every case finishes with single sprites.
        switch (countD) {
            default:
                break;
            case 1: {
                spawnPairs(175, n);
                break;
            }
            case 2: {
                spawnBlocks(175, n);
                break;
            }
            case 3: {
                spawnRowWide(175, n);
                break;
            }
            case 4: {
                spawnRowWide(175, n);
                break;
            }
            case 5:
            case 6: {
                spawnRowWide(175, n);
                spawnBlocks(175, n);
                spawnPairs(175, n);
                break;
            }
        }
        spawnSingles(175, n);
    }

    private static void spawnBlocks(final int n, final int n2) {
        final int n3 = 1200;
        for (int n4 = 0; n4 < n2; n4 += n3 + 200) {
            // Masking with ~0x8ff clears bit 11 and the low 8 bits, snapping positions to coarser
            // steps.
            spawnBar(n + (randomMod(n2) & ~0x8ff), RandomSource.next() & 3);
        }
    }

    private static void spawnPairs(final int n, final int n2) {
        for (int n3 = 0; n3 < n2; n3 += 1000 + 200) {
            // Masking with 0xFFFFFFF0 aligns the position to a multiple of 16.
            final int n4 = n + (randomMod(n2) & 0xFFFFFFF0);
            final int n5 = RandomSource.next() & 3;
            spawnItem(n4, n5);
            if ((RandomSource.next() & 0x1) == 0x0) {
                // Half the time a second item is placed in the next lane; spawnItem drops it when
                // that lane is beyond 3.
                spawnItem(n4, n5 + 1);
            }
        }
    }

    private static void spawnRowWide(final int n, final int n2) {
        final int n3 = 2000;
        for (int n4 = 0; n4 < n2; n4 += n3) {
            spawnGroup(n + randomMod(n2));
        }
    }

    private static void spawnSingles(final int n, final int n2) {
        for (int n3 = 0; n3 < n2; n3 += 200) {
            spawnSprite(n + randomMod(n2), RandomSource.next() & 3);
        }
    }

    private static void spawnSprite(int n, final int n2) {
        final int n3 = n2;
        final Sprite2 sprite2 = new Sprite2(2);
        final int n4 = 3;
        final int n5 = 23;
        final int n6 = n4 - n3;
        // Lanes 0..3 are 23 units wide, numbered from the right; the sprite is centred within its
        // lane.
        sprite2.x = n5 * n6 - 23 - 11 - 1 + (sprite2.getWidth() >> 1);
        sprite2.y = n;
        sprite2.forward = (n3 > 1);
        Sprite2.addSprite(sprite2);
        // Moves the sprite along y until no collision remains; lanes 0 and 1 move toward smaller
        // y, and lanes 2 and 3 toward larger y.
        while (true) {
            boolean b = sprite2.resolveCollisions(false);
            if (!b) {
                sprite2.y += ((n3 < 2) ? (-sprite2.getHeight()) : sprite2.getHeight());
                sprite2.keepSorted();
                b = sprite2.resolveCollisions(false);
            }
            if (b) {
                sprite2.y += ((n3 < 2) ? (-sprite2.getHeight() << 1) : sprite2.getHeight());
                sprite2.keepSorted();
            }
            if (!b) {
                break;
            }
        }
    }

    private static void spawnGroup(int n) {
        final boolean b = randomMod(100) < 50;
        final int n2 = ((b ? 0 : 2) * 23 - 23 - 11 - 2) + (new Sprite2(2).getWidth() >> 1);
        // Steps forward one lane-width at a time until a 368-unit span is free for the three rows.
        while (!Sprite2.isSpaceFree(n - 92, 368)) {
            n += 23;
        }
        for (int i = 0; i < 3; ++i) {
            Sprite2 sprite2 = new Sprite2(2);
            sprite2.hit = true;
            sprite2.x = n2;
            sprite2.y = n + (RandomSource.next() & 0x1);
            sprite2.forward = b;
            Sprite2.addSprite(sprite2);
            sprite2 = new Sprite2(2);
            sprite2.hit = true;
            sprite2.x = n2 + 23;
            sprite2.y = n + (RandomSource.next() & 0x1);
            sprite2.forward = b;
            Sprite2.addSprite(sprite2);
            // Rows are spaced 1.25 sprite heights apart.
            n += sprite2.getHeight() + (sprite2.getHeight() >> 2);
        }

    }

    private static void spawnItem(final int n, final int n2) {
        if (n2 < 0 || n2 > 3) {
            return;
        }
        final Sprite2 sprite = new Sprite2(3);
        final int n3 = ((3 - n2) * 23 - 23 - 11 - 2) + (sprite.getWidth() >> 1);
        int n4;
        for (n4 = n; !Sprite2.isSpaceFree(n4 - 23, 92); n4 += 23) {
        }
        sprite.x = n3;
        sprite.y = n4 + (RandomSource.next() & 0x1);
        Sprite2.addSprite(sprite);
    }

    private static void spawnBar(int n, final int n2) {
        final int n3 = (3 - n2) * 23 - 23 - 11 - 1;
        while (!Sprite2.isSpaceFree(n - 23, 92)) {
            n += 23;
        }
        // The four pieces form a cross around the bar: two side by side in the row and two 23
        // units before and after it.
        final int n4 = -(n2 * 23) + 46;
        final int n5 = (-(n2 * 23) + 46) - 23;
        spawnPiece(n4, n);
        spawnPiece(n5, n);
        spawnPiece(n4 + n5 >> 1, n - 23);
        spawnPiece(n4 + n5 >> 1, n + 23);
        final Sprite2 sprite = new Sprite2(5);
        sprite.x = n3 + (sprite.getWidth() >> 2) + (RandomSource.next() & 0x3);
        sprite.y = n + (sprite.getWidth() >> 2) - (RandomSource.next() & 0x3);
        Sprite2.addSprite(sprite);
    }

    private static void spawnPiece(final int n, final int y) {
        final Sprite2 sprite = new Sprite2(4);
        sprite.x = n;
        sprite.y = y;
        Sprite2.addSprite(sprite);
    }

    public static final void loadLevels() {
        // Levels are loaded only once; later calls return immediately.
        if (flagO) {
            return;
        }
        readEntry("/levels", 0, false);
        int n = 0;
        int loadTables = loadTables(2);
        for (int i = 0; i < 3; ++i) {
            // Three colour pairs follow the tables, read alternately into colorsA and colorsB.
            colorsA[i] = audioData[loadTables++];
            colorsB[i] = audioData[loadTables++];
        }
        initProjectiles();
        flagO = true;
    }

    public static final void flushActive() {
        while (activeScreen != null) {
            activeScreen.removeFromWorld();
        }
    }

    public static final void advanceFrame(final boolean b, final boolean b2) {
        debugMode = false;
        if (b) {
            final int n = colorIndex - baseY;
            boolean b3 = false;
            // 3840 frames after baseY, key 41 is queued.
            if (n >= 3840) {
                b3 = true;
            }
            if (b3) {
                setPendingKey(41);
            }
            ++colorIndex;
            updateSprites();
            if (b2) {
                if (!debugMode) {
                    tickUnits();
                }
                Sprite2.handleInput();
                Sprite2.update();
                updateLabels();
            }
        }
        Sprite2.updateCamera();
        if (((Sprite) activeLayer).size == 2) {
            Sprite2.update();
        }
        if (getScaledDistance() != 0) {
            // Converts the player's y in 16.16 fixed point into the number of cells travelled
            // along the route, then walks the base that many steps, rows first and then columns,
            // toward the target.
            final int y = ((Sprite2.player.y << 16) / getScaledDistance()) * (getScaledDistance() / 35);
            int n2;
            if ((n2 = y >> 16) < 0) {
                n2 = -n2;
            }
            byte inputB = getX();
            byte inputC = getY();
            final int n3 = getTargetX() - inputB;
            final int n4 = getTargetY() - inputC;
            while (n2 > 0) {
                if (inputB != getTargetX()) {
                    if (n3 < 0) {
                        --inputB;
                    } else {
                        ++inputB;
                    }
                } else if (inputC != getTargetY()) {
                    if (n4 < 0) {
                        --inputC;
                    } else {
                        ++inputC;
                    }
                }
                --n2;
            }
            setBase(inputB, inputC);
        }
        // Reaching the target cell selects the unit in the stored direction.
        if (b && getScaledTargetDistance() <= 0) {
            selectUnit(getDirection());
        }
    }

    public static void handleCheat(final int n) {
        if (!cheatsEnabled) {
            return;
        }
        final int n2 = getCurrentSlot();
        switch (n) {
            case 9253: {
                cycleItemUp();
                break;
            }
            case 9779: {
                cycleItemDown();
                break;
            }
            case 12388: {
                if (baseScore != 0) {
                    scoreTotal += lastPhase;
                    break;
                }
                break;
            }
            case 24676: {
                coinCount += 1000;
                break;
            }
            case 8820: {
                countE += 10000;
                break;
            }
            case 29304: {
                if (paused) {
                    bonusTotal = 5;
                    break;
                }
                break;
            }
            case 13097: {
                if (n2 == 9) {
                    setPendingKey(41);
                    break;
                }
                break;
            }
        }
    }

    public static int buildMask(final boolean b) {
        int n = 0;
        // Keypad digits map to a direction bitmask: 2 gives 1, 6 gives 2, 8 gives 4 and 4 gives 8;
        // with b set, the corner keys 1, 3, 7 and 9 add both adjacent bits.
        if ((b && isKeyHeld(55)) || isKeyHeld(56) || (b && isKeyHeld(57))) {
            n = 4;
        }
        if ((b && isKeyHeld(49)) || isKeyHeld(50) || (b && isKeyHeld(51))) {
            n |= 0x1;
        }
        if ((b && isKeyHeld(51)) || isKeyHeld(54) || (b && isKeyHeld(57))) {
            n |= 0x2;
        }
        if ((b && isKeyHeld(49)) || isKeyHeld(52) || (b && isKeyHeld(55))) {
            n |= 0x8;
        }
        return n;
    }

    public static boolean isAnyPressed() {
        return isKeyPressed(8) || isKeyHeld(53);
    }

    /**
     * Fills the array from the end and returns the start index; the array must hold the digits,
     * the separators every three digits, '$' and the sign. Integer.MIN_VALUE stays negative after
     * negation and produces no digits.
     */
    public static int formatNumber(final int n, final char[] array, final boolean b) {
        final char char1 = getName(117).charAt(0);
        int i = (n < 0) ? (-n) : n;
        int length = array.length;
        int n2 = 0;
        if (i == 0) {
            array[--length] = '0';
        }
        while (i > 0) {
            if (n2 != 0 && n2 % 3 == 0) {
                array[--length] = char1;
            }
            ++n2;
            array[--length] = (char)(48 + i % 10);
            i /= 10;
        }
        array[--length] = '$';
        if (n < 0) {
            array[--length] = '-';
        } else if (b) {
            array[--length] = '+';
        }
        return length;
    }

    public final void reset2() {
        resetState2();
    }

    public final void resetState2() {
        stopSound();
        goalScore = 0;
        counters[0] = 3;
        counters[1] = 1;
    }

    public static final void incrementCounter() {
        // counters[1] increases only for the first two sessions.
        if (goalScore < 2) {
            ++counters[1];
        }
        ++goalScore;
    }

    public static void onSessionTick() {
        if (goalScore == 1) {
            saveRecord("gamedata");
        } else if (goalScore > 1 && getElapsedTicks() > 1000) {
            setPendingKey(45);
        }
        incrementCounter();
    }

    public static void onSessionStart() {
        if (goalScore == 1) {
            flagA2 = true;
            saveRecord("gamedata");
            saveRecord("emmagf");
        } else if (goalScore > 1 && getElapsedTicks() > 1000) {
            setPendingKey(45);
        }
        incrementCounter();
    }

    public final void onRestart() {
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
    public static final int readBits(final int n) {
        // Returns n bits starting at poolIndex; if fewer than n remain below bit 31, the low part
        // comes from the old pool and the rest from a freshly drawn value, so n must be at most
        // 31.
        int n2 = randomPool >> poolIndex & (1 << n) - 1;
        if (poolIndex + n > 31) {
            randomPool = RandomSource.next();
            // New index counts the bits already taken from the fresh pool; e.g. poolIndex 28, n 5
            // takes 3 old bits and 2 new ones, leaving poolIndex 2.
            poolIndex = n - (31 - poolIndex);
            n2 |= (randomPool & (1 << poolIndex) - 1);
        } else {
            poolIndex += n;
        }
        return n2;
    }

    // The x and y offsets per direction are packed as 4-bit values in the two constants.
    public static final void drawBorder(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        // Each direction selects a 4-bit field (direction & 7, shifted by 4 bits per step) from
        // each constant; subtracting 1 turns the field into an offset of -1, 0 or +1 added at the
        // start and end of the line.
        drawLine(graphics, n - ((74273 >> ((n3 & 0x7) << 2) & 0xF) - 1), n2 - ((19013888 >> ((n3 & 0x7) << 2) & 0xF) - 1), n + ((74273 >> ((n4 & 0x7) << 2) & 0xF) - 1), n2 + ((19013888 >> ((n4 & 0x7) << 2) & 0xF) - 1));
    }

    public static void initProjectiles() {
        if (flagP) {
            clearProjectiles();
            return;
        }
        // The pool holds 64 projectiles, created once; later calls only clear them.
        for (int i = 63; i >= 0; --i) {
            sprites[i] = new Projectile(midlet, i);
        }
        maxScore = 0;
        flagP = true;
    }

    public static void clearProjectiles() {
        // Relies on removeFromWorld lowering maxScore; otherwise this loop never ends.
        while (maxScore != 0) {
            sprites[0].removeFromWorld();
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
        final int n2 = (int)projectile.position * 12 / 49152;
        final int n3 = (12 - (i * 10 >> 2) + 5) * 12 / 12;
        final int n4 = n3 << 1;
        graphics.fillArc(x - n3 + 1, n2 - n3, n4, n4, 75 + (n3 + n), 26);
        graphics.fillArc(x - n3,     n2 - n3, n4, n4, 75 + (n3 + n) + 90, 26);
        graphics.fillArc(x - n3 + 1, n2 - n3, n4, n4, 75 + (n3 + n) + 180, 26);
        graphics.fillArc(x - n3 + 1, n2 - n3, n4, n4, 75 + (n3 + n) + 270, 26);
        graphics.fillRect(x - 2, n2 - 2, 5, 5);
        if (i < 3) {
            graphics.setColor(16746530);
            drawLine(graphics, x - sinScaled(n3 + i, 5), n2 - sinScaled(n3 + i + 90, 5), x + sinScaled(n3 + i, 5), n2 + sinScaled(n3 + i + 90, 5));
            drawLine(graphics, x - sinScaled(n3 + i + 90, 5), n2 - sinScaled(n3 + i + 90 + 90, 5), x + sinScaled(n3 + i + 90, 5), n2 + sinScaled(n3 + i + 90 + 90, 5));
        }
        if (i == 2) {
            graphics.setColor(16720384);
            graphics.fillRect(x - 1, n2 - 1, 3, 3);
        }
    }

    public static void drawTrail(final Projectile projectile, final int n) {
        drawOutfitAt(graphics, 56, fromFixed((int)(projectile.position >> 32) + ((int)(projectile.timestamp >> 32) * n >> 8)), fromFixed((int)projectile.position + ((int)projectile.timestamp * n >> 8)), projectile.range++);
    }

    public static void drawProjectileLabel(final Projectile projectile, final int n) {
        final int formatNumber = formatNumber(projectile.heading, charBuf, false);
        final int x = (int)(projectile.position >> 32) * 12 / 49152;
        // Labels are clamped to within 10 pixels of each edge of the 128-pixel-wide view.
        final int min = shakeX + 10;
        final int max = shakeX + 128 - 10;
        drawText(0, graphics, charBuf, formatNumber, charBuf.length - formatNumber, (x < min) ? min : ((x > max) ? max : x), (int)projectile.position * 12 / 49152 - ((n * n >> 8) * 9 >> 8), 3);
    }

    public static void drawColorEffect(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        // Scaling each packed nibble by n4 and shifting right by 4 gives per-nibble offsets;
        // carries between nibbles are possible when n4 exceeds 16.
        final int n7 = (n3 & 0xF0F0F0F) * n4 >> 4;
        final int n8 = (n3 & 0xF0F0F0) * n4 >> 4;
        graphics.setColor(((n3 & 0x1) == 0x0) ? n5 : n6);
        drawBorder(graphics, n + (n7 & 0xF), n2 - (n8 >> 4 & 0xF), n7, n7 + 1);
        drawBorder(graphics, n - (n7 >> 8 & 0xF), n2 + (n8 >> 12 & 0xF), n7 >> 8, (n7 >> 7) + 1);
        drawBorder(graphics, n + (n7 >> 16 & 0xF), n2 - (n8 >> 20 & 0xF), n7 >> 16, (n7 >> 15) + 1);
        drawBorder(graphics, n - (n7 >> 24 & 0xF), n2 + (n8 >> 28 & 0xF), n8 >> 12, (n8 >> 12) + 1);
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {

    public static GameCanvas screen;
    public static Main midlet;
    public static Graphics graphics;

    private static final byte[] buffer = new byte[9];
    private static boolean initialized;
    private static int initialLives = 3;
    private static int initialCredits = 3;
    private static String currentText;
    public static int gameState;
    public static int audioIndex;
    private static long lastCheckTime;
    private static int altCount;
    private static byte[] saveData;
    private static int cursor;
    private static int bonusTimer;
    private static int bonusLevel;
    private static byte[] data;
    public static int[][] levelTable;
    public static int[] rowOffsets;
    private static String[] labels;
    private static long[] timers;
    private static boolean stateFlag;

    public static final long originOffset;
    public static final byte[] barWidths;

    public static Image background;
    public static Graphics backBuffer;
    public static int auxState;
    public static final RandomSource altPalette;
    public static int level;
    public static int active;
    public static int selectedSlot;
    public static int bonusStart;
    public static int bestCombo;
    public static int boardOriginY;
    public static int frameCount;
    public static int[] cellStates;
    // Positions are packed: x in the high 32 bits, y in the low 32 bits.
    private long cursorPos;
    private long cameraPos;
    private int activeCount2;
    private int dropCounter;
    private int cursorSlot;
    private int lastDropTick;
    private int dropKind;
    private int panelHeight;
    private static long frameStart;
    public static int lastScore;
    private static Unit currentScreen;
    public static Unit activePlayer;
    private int delay = 20;
    public static int slotA;
    public static int slotB;
    public static int slotC;
    public static boolean[] completed;
    public static int animFrame2;
    public static byte[][] levelData;
    public static int[] cellPositions;
    public static int shakeX;
    public static int shakeY;
    public static final int[] colors;

    private void applyDrift() {
        int dirMask = getKeyState(false) | getDirectionIndex();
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

    private void clampPlayer() {
        int dx = (int) (cameraPos >> 32) - (int) (cursorPos >> 32);
        int dy = (int) cameraPos - (int) cursorPos;
        long delta = (long) dx << 32 | dy & 0xffffffffL;
        // Integer division truncates toward zero, so a gap under 15 units on an axis gives a step
        // of zero on that axis. For example, dx = 29 gives a step of 1 and dx = 14 gives 0.
        long step = (long) ((int) (delta >> 32) / 15) << 32 | (int) delta / 15 & 0xffffffffL;
        // The camera keeps 14/15 of its gap to the cursor each call, which makes it ease toward
        // the cursor. Dividing each half on its own keeps X and Y from mixing.
        long moved = (long) ((int) (cameraPos >> 32) - (int) (step >> 32)) << 32 | (int) cameraPos - (int) step & 0xffffffffL;
        int cx = (int) (moved >> 32);
        int maxX = toFixed(128);
        int clampX = cx < 0 ? 0 : cx > maxX ? maxX : cx;
        int cy = (int) moved;
        int maxY = toFixed(104);
        // The lower Y bound is 12, not 0, which keeps the camera below the top strip that
        // renderGame leaves out of its clip (0, 12).
        int clampY = cy < 12 ? 12 : cy > maxY ? maxY : cy;
        cameraPos = (long) clampX << 32 | clampY & 0xffffffffL;
    }

    private void drawHighlights() {
        int previousHeight = panelHeight;
        // These probe four points around the camera position, each with its own angle for the
        // burst color. updateCell decrements panelHeight once per probe that lands on an empty
        // cursor slot.
        updateCell(fromFixed((int) (cameraPos >> 32)) + 7, fromFixed((int) cameraPos), 135);
        updateCell(fromFixed((int) (cameraPos >> 32)) + 7, fromFixed((int) cameraPos) + 6, 45);
        updateCell(fromFixed((int) (cameraPos >> 32)) + 2, fromFixed((int) cameraPos), 225);
        updateCell(fromFixed((int) (cameraPos >> 32)) + 2, fromFixed((int) cameraPos) + 6, 315);
        // This fires only on the call where panelHeight crosses from -40 or above to below -40.
        // Setting it to -50 stops the score from being counted a second time.
        if(previousHeight >= -40 && panelHeight < -40 && cellStates[cursorSlot] == 0) {
            panelHeight = -50;
            int x = (int) (cameraPos >> 32) + bestCombo;
            int y = (int) cameraPos + boardOriginY;
            addScore((long) x << 32 | y & 0xffffffffL, -levelTable[9][rowOffsets[9] * 1 + 2]);
        }
    }

    private void updateCell(int px, int py, int color) {
        int cell = findCellAt(px, py);
        if(cell == -1) return;
        if(selectedSlot == cell) nextLevel();
        int state = cellStates[cell];
        if(dropKind == 1 && cell == cursorSlot && state == 0) panelHeight--;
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
                if(activeCount2 == 0) {
                    if(dropCounter == levelTable[11][rowOffsets[11] * level + 1] && dropKind != 2) {
                        int col = cursorSlot & 3;
                        int row = cursorSlot >> 2;
                        int x = 20 + 23 * col + 2;
                        int y = 5 + 31 * row;
                        x += 7;
                        int px2 = bestCombo + toFixed(x);
                        int py2 = boardOriginY + toFixed(y);
                        addScore((long) px2 << 32 | py2 & 0xffffffffL, levelTable[9][rowOffsets[9] * 1 + 1] * dropCounter);
                    }
                }
                int sx = toFixed(px) + bestCombo;
                int sy = toFixed(py) + boardOriginY;
                addScore((long) sx << 32 | sy & 0xffffffffL, levelTable[9][rowOffsets[9] * 1 + 0]);
            }
        }
        // Bursts spawn only on every fourth frame, which caps particle spawning while a probe
        // stays on a cell.
        if((frameCount & 3) == 0) {
            int bx = toFixed(px) + bestCombo;
            int by = toFixed(py) + boardOriginY;
            Projectile.spawnBurst((long) bx << 32 | by & 0xffffffffL, color, 65, 6 + readBits(5) % 5);
        }
    }

    public final void releaseCell(int cell) {
        activeCount2--;
        cellStates[cell] = 0;
        // Clearing the last active cell after every scheduled drop has spawned moves dropKind from
        // 1 to 3. lastDropTick is reset here so drawCell's frame counter starts at zero.
        if(activeCount2 == 0 && dropKind == 1 && dropCounter == levelTable[11][rowOffsets[11] * level + 1]) {
            dropKind = 3;
            lastDropTick = frameCount;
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
                    int sx = toFixed(x) + bestCombo;
                    int sy = toFixed(y) + boardOriginY;
                    addScore((long) sx << 32 | sy & 0xffffffffL, -levelTable[9][rowOffsets[9] * 1 + 3]);
                    continue;
                }
            }
            if(kind == 2 && ++timer == 88) kind = 1;
            // Once the timer passes 128, the cell targets a neighbor and may seed it on each
            // frame.
            if(timer > 128) value = pickFreeCell(cell);
            cellStates[cell] = kind << 24 | value << 16 | timer;
        }
    }

    private int pickFreeCell(int cell) {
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
            activeCount2++;
        }
        return free;
    }

    private void resetBoard() {
        int cell = cellStates.length;
        while(--cell >= 0) cellStates[cell] = 0;
        activeCount2 = 0;
        dropCounter = 0;
        int e1 = findCellAt(fromFixed((int) (cameraPos >> 32)), fromFixed((int) cameraPos));
        int next;
        do {
            // Picks a slot different from both the old cursorSlot and the cell under the camera.
            // randomMod(12) covers all 12 cells.
            next = randomMod(12);
        }
        while(cursorSlot == next || e1 == next);
        cursorSlot = next;
        lastDropTick = frameCount;
        dropKind = 1;
        panelHeight = 0;
    }

    private void spawnRandomCell() {
        int r = readBits(7);
        // With no active cells the roll is forced into 0..9, so a spawn is always tried. Otherwise
        // r of 10..127 skips the spawn, and only slots 0-9 can ever be chosen.
        if(activeCount2 == 0) r %= 10;
        if(r >= 10) return;
        if(cursorSlot != r && cellStates[r] == 0) {
            // 0x200003A is kind 2 with timer 58, which is the same point the kind-1 cycle switches
            // at.
            cellStates[r] = 0x200003A;
            dropCounter++;
            activeCount2++;
        }
    }

    private void startPhaseTwo() {
        if(dropKind == 1 && cursorSlot != -1 && (cellStates[cursorSlot] & 0xffff) > 58 && dropKind == 1) {
            dropKind = 2;
            lastDropTick = frameCount;
            int x = 20 + 23 * (cursorSlot & 3) + 2;
            int y = 5 + 31 * (cursorSlot >> 2);
            int sx = toFixed(x + 7) + bestCombo;
            int sy = toFixed(y) + boardOriginY;
            addScore((long) sx << 32 | sy & 0xffffffffL, -levelTable[9][rowOffsets[9] * 1 + 2]);
        }
    }

    private void drawCell(int col, int row) {
        int camX = fromFixed((int) (cameraPos >> 32));
        int camY = fromFixed((int) cameraPos);
        int x = 20 + 23 * col + 2;
        int y = 5 + 31 * row;
        saveClip(graphics);
        clipRect(graphics, x, y, 15, 22);
        if(camX > x && camX < x + 15 && camY > y && camY < y + 22) {
            x += RandomSource.next() & 1;
            y += readBits(1);
        }
        // The panel slides in over 4 frames after a drop starts, moving 18, 13, 9 and then 4
        // pixels down. Under dropKind 2 it sinks by 18/16 of a pixel per frame.
        if(frameCount - lastDropTick < 4 && dropKind == 1) y += (4 - (frameCount - lastDropTick)) * 18 >> 2;
        else if(dropKind == 2) y += (frameCount - lastDropTick + 1) * 18 >> 4;
        // At panelHeight -40 the offset is 18, and it shrinks as the value moves toward -10.
        if(panelHeight < -10) y += 18 - ((panelHeight - -40 << 8) / 30 * 18 >> 8);
        drawFrame(graphics, 49, x, y, 15, 22, dropKind == 3 ? frameCount - lastDropTick : 0);
        restoreClip(graphics);
    }

    public static void drawEffect(Graphics graphics, int x, int y, int width, int height, int progress) {
        // Draws when the elapsed frames since bonusStart fall inside the window of progress*40/256
        // to progress*200/256, or on odd frames. Outside the window the effect flickers.
        if(frameCount - bonusStart >= progress * 40 >> 8 && frameCount - bonusStart <= progress * 200 >> 8 || (frameCount & 1) != 0) {
            drawFrame(graphics, 23, x, y, width, height, 0);
            return;
        }
    }

    public static final int maxScore() {
        // This is 90% of the level's table value, rounded down to a multiple of 50. For example,
        // 1000 gives 900 and 1030 gives 900.
        return (levelTable[13][rowOffsets[13] * level + 0] * 50 + 0) * 90 / 100 / 50 * 50;
    }

    public static void releaseScreen() {
        currentScreen = null;
    }

    public final void startGame() {
        drawMenu();
        currentScreen = Unit.create(midlet);
    }

    public final void startLevel() {
        drawBackground(backBuffer, true);
        drawHud(backBuffer);
        drawButtons(backBuffer);

        Unit.phase = 0;

        try {
            // release() may throw; the player reference is cleared regardless.
            if(activePlayer != null) activePlayer.release();
        }
        catch(Exception e1) {
        }
        activePlayer = null;

        disposeSprites();

        slotA = levelTable[13][rowOffsets[13] * level + 1];
        slotB = levelTable[13][rowOffsets[13] * level + 2];
        slotC = levelTable[13][rowOffsets[13] * level + 3];
        frameStart = 0L;
        lastScore = 0;

        long start = Unit.positionOf(Unit.startPos);
        // Applies Clock.offset only when the start position's state is not 2.
        if(Unit.stateOf(Unit.startPos) != 2) {
            long offset = Clock.offset;
            start = (long) ((int) (start >> 32) + (int) (offset >> 32)) << 32 | (int) start + (int) offset & 0xffffffffL;
        }

        currentScreen.enter(start);
    }

    public final void drawMenu() {
        clearArea(backBuffer, 0, 0, 128, 104);
        drawGradient(backBuffer, 30, 128, 0, 2263278, 13493499);
        drawBackground(backBuffer, false);
        drawHud(backBuffer);
        drawButtons(backBuffer);
        drawHeader(backBuffer);
        drawTitle(backBuffer);
    }

    public static void drawBackground(Graphics graphics, boolean tilesOnly) {
        for(int x = 0; x < 128; x += 12) {
            for(int y = 0; y < 66; y += 12) {
                drawTile(graphics, 21, x, 54 + y + 2, 1);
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
        // frames apart, up to slotA units in total.
        if(lastScore == 0) delay = 0;
        if(frameCount > frameStart + delay && lastScore < slotA) {
            long origin = originOffset;
            long offset = (long) bestCombo << 32 | boardOriginY & 0xffffffffL;
            Unit ld = Unit.spawn(midlet, (long) ((int) (origin >> 32) + (int) (offset >> 32)) << 32 | (int) origin + (int) offset & 0xffffffffL,
                    readBits(14) % 100 < slotC, slotB);
            frameStart = frameCount;
            if(ld != null) lastScore++;
        }
        if(active != 0 && bonusStart + 120 < frameCount && readBits(7) < 7) {
            bonusStart = frameCount;
            Unit.spawnAt(midlet, originOffset);
        }
        this.delay = 20;
        // Spawn odds are 30 in 128 during the first 20 frames and 4 in 128 after that. dir 3 is
        // folded to 0, so the last argument is 3, 2 or 1.
        if(readBits(7) < (frameCount < 20 ? 30 : 4)) {
            int kindIdx = readBits(6) % 3;
            int laneY = kindIdx * 21 + 0 + 14;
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
        setClipArea(0, 12, 128, 104);
        Graphics g = graphics;
        g.drawImage(background, 0, 0, 20);
        drawPanel(g, 30, 0, 98, 104, z);
        int tick = getTimerTick() / 6;
        int pulse = sinScaled(tick + 90, 100) + 105;
        applyTint(g, blendColor(6710886, 255 - pulse, 10013524, pulse));
        drawShadowEllipse(currentScreen.position);
        // The shake offset applies only to entity drawing and is undone before the indicators are
        // drawn, so the HUD stays still.
        g.translate(-shakeX, -shakeY);
        processEntities(Integer.MIN_VALUE, Integer.MAX_VALUE);
        refreshSelection();
        g.translate(shakeX, shakeY);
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

        for(int i = 0; i < 3; i++) drawIcon(graphics, 22, 30 + 31 * i + 15, 51);

        restoreClip(graphics);
    }
}

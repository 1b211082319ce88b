import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {

    public static GameCanvas screen;
    public static Main midlet;
    public static Graphics graphics;
    private static int[] buffer2 = new int[72];
    private static final byte[] buffer = new byte[9];
    private static final int[] offsets = new int[208];
    public static int gameState;
    public static int audioTrack;
    private static long lastCheckTime;
    private static int cursor;
    private static byte[] data;
    private static int releaseSeqMark;
    public static int[][] levelTable;
    public static int[] rowOffsets;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    public static int level2;
    private static int lastInput;
    private static int pendingInput;
    private static long[] timers;
    public static final int bonusA;
    public static final int bonusB;
    public static final int[] columnX;
    public static Image background;
    public static int coinCount;
    public static int level;
    public static int active;
    public static int selectedSlot;
    public static int bonusStart;
    public static int bestCombo;
    public static int boardOriginY;
    public static int roundTick;
    public static int[] cellStates;
    private static long frameStart;
    public static int displayX;
    public static int displayY;
    public static int offsetX2;
    public static int offsetY;
    public static int cellX2;
    public static int cellY2;
    public static int cameraX;
    public static int cameraY;
    public static int coolDown;
    public static int flash;
    public static int lastRow;
    private static int waveCount;
    public static short[] waveA;
    public static short[] waveB;
    public int waveTick;
    public int phaseA;
    public int phaseB;
    public int waveFromA;
    public int waveToA;
    public int waveFromB;
    public int waveToB;
    public int waveStep;
    public int emblemLevel;
    public int lastCatchTick;
    public int[] bufferIds = new int[4];
    public int[] bufferStates = new int[4];
    public int spawnInterval;
    public static int animFrame2;
    public static byte[][] levelData;
    public static byte stateFlag;
    public static int[] cellPositions;
    public static int shakeX;
    public static int shakeY;
    public static String linkUrl;
    public final void render2(boolean highlighted)
    {
        Graphics graphics = Main.graphics;
        Main.setClip3(0, 12, 128, 104);

        graphics.drawImage(background, 0, 0, 20);
        if (Main.flash > 0) {
            Main.drawFooter(graphics, 78, Main.blendColor(2263278, 7 - Main.flash, 15606323, Main.flash), 13493499);
        }
        Main.drawPanel(Main.graphics, 0, 0, 12, 104, false);
        Main.drawPanel(Main.graphics, 117, 0, 11, 104, highlighted);
        Main.updateCamera();
        this.drawSlots();
        Main.drawCursorMarks(graphics);
        graphics.translate(-Main.shakeX, -Main.shakeY);

        Main.processEntities(Integer.MIN_VALUE, Integer.MAX_VALUE);
        graphics.translate(Main.shakeX, Main.shakeY);
        Main.drawFrame(graphics, 48, -(64 - Main.cameraX) >> 2, Main.cellY2 + Main.coolDown, 128, 104, 0);
        Main.popTransform();
    }
    public static void updateCamera()
    {
        // 목표 칸 위치를 두 단계로 부드럽게 따라감 (8비트 고정소수점)
        offsetX2 = (cellX2 << 8) + ((offsetX2 - (cellX2 << 8)) * 110 >> 8);
        offsetY = (cellY2 << 8) + ((offsetY - (cellY2 << 8)) * 130 >> 8);
        displayX = offsetX2 + ((displayX - offsetX2) * 110 >> 8);
        displayY = offsetY + ((displayY - offsetY) * 130 >> 8);
        // Pixel positions stay in 8-bit fixed point until the shift; each cell is 23 px wide and
        // 31 px tall.
        int baseX = 5120 + 23 * displayX + 512;
        int baseY = 1280 + 31 * displayY;
        int pixelX = baseX + 1920;
        int pixelY = baseY + 4224;
        cameraX = pixelX >> 8;
        cameraY = pixelY >> 8;
    }

    public final void drawSlots() {
        Graphics g = Main.graphics;

        for (int slot = 0; slot < Main.cellStates.length; slot++) {
            int state = Main.cellStates[slot];
            if (state != 0) {
                int kind = state & 7;
                // Bits 4..11 hold the row; bit 3 together with kind 3 hides the cell on every
                // other pair of rows, giving a blink.
                int row = (state & 0x00000FF0) >> 4;
                int sprite = kind == 1 ? 46 : (kind != 2 && kind != 4 ? 49 : 47);

                if (kind == 1) {
                    sprite += state >> 24 & 3;
                }

                if (((state & 8) == 0) || (kind != 3) || ((row & 3) <= 1)) {
                    int y = Main.getSlotHeight(slot);
                    int x = 20 + (23 * (slot & 3)) + 2;
                    if ((kind == 2) && (row == Main.lastRow)) {
                        y += 2;
                    } else {
                        if ((kind == 2) && (row == Main.lastRow + 1)) {
                            ++y;
                        }
                    }

                    Main.saveClip(g);
                    // Clips to the cell's own row band, so a sprite nudged down never draws into
                    // the next row.
                    Main.clipRect(g, 0, 5 + (31 * (slot >> 2)) - 22, 128, 44);
                    Main.drawFrame(g, sprite, x, y, 15, 22, 0);
                    Main.restoreClip(g);
                }
            }
        }

        if (Main.selectedSlot != -1) {
            Main.drawEffect(g, 20 + (23 * (Main.selectedSlot & 3)) + 2, 5 + (31 * (Main.selectedSlot >> 2)), 15, 22, 30);
        }
    }

    public static void drawCursorMarks(Graphics g) {
        int x = Main.cameraX;
        int y = Main.cameraY;
        g.setColor(3211056);
        g.fillRect(x - 6 - Main.coolDown, y - 1, 3, 2);
        g.fillRect((x + 3) + Main.coolDown, y - 1, 3, 2);
        g.fillRect(x - 1, (y - 6) - Main.coolDown, 2, 3);
        g.fillRect(x - 1, (y + 3) + Main.coolDown, 2, 3);
        Main.drawLine(g, (x - 3) - Main.coolDown, y - 3, x - 3, (y - 3) - Main.coolDown);
        Main.drawLine(g, (x + 2) + Main.coolDown, y - 3, x + 2, (y - 3) - Main.coolDown);
        Main.drawLine(g, (x - 3) - Main.coolDown, y + 2, x - 3, (y + 2) + Main.coolDown);
        Main.drawLine(g, (x + 2) + Main.coolDown, y + 2, x + 2, (y + 2) + Main.coolDown);
    }

    public static final int computeSpeed()
    {
        int table = 10;
        int row = Main.level;
        // Scales the table value to 90%, then rounds down to a multiple of 50. Example: 1000 gives
        // 900.
        return Main.levelTable[table][Main.rowOffsets[table] * row + 0] * 50 * 90 / 100 / 50 * 50;
    }

    public final void initWaves()
    {
        int size = 104 > 128 ? 104 : 128;
        // One wave sample is made for each 4 pixels of the larger screen side less 12. With 128
        // that gives (128+1-13)>>2 = 29 samples.
        Main.waveCount = (size + 1 - 13) >> 2;
        Main.waveA = new short[Main.waveCount];
        Main.waveB = new short[Main.waveCount];
        this.waveTick = 0;
        this.waveStep = 0;
        this.lastCatchTick = 0;
        this.phaseA = 0;
        this.phaseB = 45;
        this.waveFromA = 2048;
        this.waveToA = 2816;
        this.waveFromB = 2048;
        this.waveToB = 2816;
        this.drawMenu();
        int index = 0;
        while (index < Main.waveCount)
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
            Main.waveA[index] = ((short)(this.waveFromA + (((this.waveToA - this.waveFromA) * sinScaled(this.phaseA + 90, 255)) >> 8)));
            Main.waveB[index] = ((short)(this.waveFromB + (((this.waveToB - this.waveFromB) * sinScaled(this.phaseB + 90, 255)) >> 8)));
            ++index;
        }

        this.emblemLevel = 3;
    }

    public final void resetStage()
    {
        Main.disposeSprites();
        this.lastCatchTick = -2;
        int slot = 0;
        while (slot < 4)
        {
            Main.cellStates[slot] = 0;
            this.bufferIds[slot] = 0;
            this.bufferStates[slot] = 0;
            ++slot;
        }

        int table = 10;
        this.spawnInterval = Main.levelTable[table][Main.rowOffsets[table] * Main.level + 1];
        this.spawnSlot2(28);
    }

    public final void tickStage() {
        this.handleInput();
        // roundTick-1 is used so that spawns fall on ticks 1, 1+interval and so on. spawnInterval
        // must be non-zero, or the modulo throws.
        if (((Main.roundTick - 1) % this.spawnInterval) == 0) {
            this.spawnSlot2(0);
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

        if (Main.active != 0) {
            if (Main.selectedSlot == -1) {
                // Starts a bonus on roughly 1 tick in 128 when the 7-bit draw equals 70. The loop
                // redraws until the bonus position differs from the player's current position, so
                // it never appears right under the player.
                if (Main.readBits(7) == 70) {
                    do {
                        Main.selectedSlot = Main.readBits(6) % 5;
                    } while (Main.selectedSlot == this.emblemLevel);

                    Main.bonusStart = Main.roundTick;
                }
            }
        }

        if (Main.selectedSlot != -1) {
            // The bonus stays for 50 ticks after it starts, then clears.
            if ((Main.bonusStart + 50) < Main.roundTick) {
                Main.selectedSlot = -1;
            }
        }

    }

    public final void spawnSlot2(int val) {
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
                    Main.cellStates[slot] = 65536 | val;
                    // Stores the tick at which this slot's item reaches the catch line: the flight
                    // starts at timer 31 and lasts (slot+1)*13+10 ticks. For slot 2 that is
                    // roundTick + 39 + 31 + 10 = roundTick + 80.
                    this.bufferStates[slot] = Main.roundTick + (((slot + 1) * 13) + 31 + 10);
                    return;
                }
            }

        }

    }

    public final int nearestSlotGap(int index) {
        int gap = Integer.MAX_VALUE;
        int other = 4;
        while (--other >= 0) {
            if ((other != index) && (this.bufferStates[other] != 0)) {
                int arrival = this.bufferStates[other];
                // This must use the same formula as the arrival stored in spawnSlot2, or the gap
                // test compares unrelated ticks.
                int expected = Main.roundTick + (((index + 1) * 13) + 31 + 10);
                int distance = (arrival - expected) < 0 ? -((arrival - expected)) : (arrival - expected);
                gap = distance < gap ? distance : gap;
            }
        }

        return gap;
    }

    public final void handleInput() {
        int pressed = Main.pollInput(false);
        int keys = pressed | Main.getDirectionIndex();
        Main.clearPressed();
        Main.clearHeld();
        if (keys == 0) {
            return;
        }

        // Left takes priority when both keys are held. emblemLevel stays clamped to 0..4, the five
        // catch positions.
        if ((keys & 8) != 0) {
            this.emblemLevel -= 1;
            if (this.emblemLevel < 0) {
                this.emblemLevel = 0;
            }

        } else {
            if ((keys & 2) != 0) {
                this.emblemLevel += 1;
                if (this.emblemLevel > 4) {
                    this.emblemLevel = 4;
                }

            }

        }

        // Moving onto the bonus position triggers nextLevel immediately. Only movement can do
        // this, because the spawn loop above never places the bonus on the player's current
        // position.
        if (Main.selectedSlot == this.emblemLevel) {
            Main.nextLevel();
        }

    }

    public final void drawScene()
    {
        Main.setClip3(0, 12, 128, 104);
        Graphics g = Main.graphics;
        g.drawImage(Main.background, 0, 0, 20);

        Main.drawIndicators(g);
        int flicker = Main.readBits(7) + 120;
        // Scales a magenta-ish colour by flicker/256 per channel, with red and blue handled
        // together and green apart, for a random brightness of 120..247 out of 256 each frame.
        int tint = 16711782 * flicker >> 8 & 0xff00ff | 136 * flicker & 0xff00;
        Main.tintScreen(g, tint);
        Main.setClip2(g, 0, 0, 128, 104);
        g.setColor(4473924);
        int slot = 0;
        while (slot < 4) {
            if (this.bufferIds[slot] != 0) {
                int packed = this.bufferIds[slot];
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

        g.translate(-Main.shakeX, -Main.shakeY);
        g.translate(Main.shakeX, Main.shakeY);
        Main.setClip2(g, 0, 0, 128, 104);
        this.drawOverlay(g);
        this.drawSprites(g);
        Main.drawLayer(g);
        g.translate(-Main.shakeX, -Main.shakeY);
        Main.processEntities(-2147483648, 2147483647);
        g.translate(Main.shakeX, Main.shakeY);
        Main.setClip2(g, 0, 0, 128, 104);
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
                Main.clipRect(g, 26, Main.columnX[slot] - 11 - 3, 98, 17);
                int offset = timer < 6 ? -(12 - (timer << 1)) : 0;
                int frame = timer < 10 ? (timer < 8 ? 1 : 2) : 0;
                Main.drawOutfitAt(g, 55, 30 + offset, Main.columnX[slot], frame);
                Main.restoreClip(g);
            }
        } else if (timer < 31) {
            if (slot != 3) {
                Main.clipRect(g, 26, Main.columnX[slot] - 11 - 3, 98, 17);
                Main.drawOutfitAt(g, 55, 30, Main.columnX[slot] + (3 - (31 - timer)), 1);
                Main.restoreClip(g);
            }
        } else if (timer == 31) {
            if (slot != 3) {
                Main.clipRect(g, 26, Main.columnX[slot] - 11 - 3, 98, 17);
                Main.drawOutfitAt(g, 55, 30, Main.columnX[slot], 0);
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
                Main.clipRect(g, 26, Main.columnX[slot] - 22 - 3, 98, 28);
            }

            // Flight progress is 8-bit fixed point, running from 0 at timer 31 to 256 at the
            // landing tick. Example: for slot 0 the span is 1*13+10 = 23 ticks, so timer 42 gives
            // (11<<8)/23 = 122.
            int progress = ((timer - 31) << 8) / ((slot + 1) * 13 + 10);
            int targetX = 30 + (slot + 1) * 93 / 5;
            int x = 30 + ((targetX - 30) * Main.sinScaled(progress * 90 >> 8, 255) >> 8);
            int lineY = Main.columnX[slot] + ((80 - Main.columnX[slot]) * progress >> 8);
            int angle = ((256 - progress) * 180 >> 8) + 90;
            int arcY = Main.columnX[slot] + Main.sinScaled(angle + 90, 9);
            int y = arcY + ((lineY - arcY) * (255 - Main.sinScaled(90 + (progress * 90 >> 8), 255)) >> 8);
            this.bufferIds[slot] = y << 16 | x;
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
                if (this.emblemLevel == slot) {
                    column = slot + 1;
                    hops = slot + 2;
                    int nextType;
                    // With column = slot+1 and hops = slot+2, the sum passes 5 only for slot 2 or
                    // 3. Those items go straight to the spin state, which flies them off the right
                    // edge, and score with table entry 0 instead of entry 1.
                    if (column + hops > 5) {
                        int worldX = Main.screenToWorld(x) + Main.bestCombo;
                        int worldY = Main.screenToWorld(y) + Main.boardOriginY;
                        // The world position is packed into one long: X in the high 32 bits, Y in
                        // the low 32. Masking Y with 0xFFFFFFFFL keeps a negative Y from filling
                        // the high half with sign bits.
                        Main.addScore((long) worldX << 32 | worldY & 0xFFFFFFFFL, Main.levelTable[9][Main.rowOffsets[9] * 0 + 0]);
                        nextType = 3;
                    } else {
                        int worldX = Main.screenToWorld(x) + Main.bestCombo;
                        int worldY = Main.screenToWorld(y) + Main.boardOriginY;
                        Main.addScore((long) worldX << 32 | worldY & 0xFFFFFFFFL, Main.levelTable[9][Main.rowOffsets[9] * 0 + 1]);
                        nextType = 2;
                    }

                    type = nextType;
                    this.lastCatchTick = Main.roundTick;
                    timer = 0;
                } else if (timer >= ((slot + 1) * 13) + 31 + 10 + 3) {
                    int worldX = Main.screenToWorld(x) + Main.bestCombo;
                    int worldY = Main.screenToWorld(y) + Main.boardOriginY;
                    Main.addScore((long) worldX << 32 | worldY & 0xFFFFFFFFL, -Main.levelTable[9][Main.rowOffsets[9] * 0 + 2]);
                    column = slot + 1;
                    state = 0;
                    this.bufferIds[slot] = 0;
                    // The last argument is the vertical speed: the drop between this tick's y and
                    // the y computed for timer-1, so the spawned unit keeps the item's falling
                    // motion.
                    Unit.spawn(Main.midlet, x, y,
                            y - (arcY + ((lineY - arcY)
                            * (255 - Main.sinScaled(90 + ((timer - 31 - 1 << 8) / ((slot + 1) * 13 + 10) * 90 >> 8), 255)) >> 8)));
                }
            }
        } else {
            this.bufferIds[slot] = 0;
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
            this.bufferIds[slot] = 80 + lift << 16 | x;
            // A bounce is caught only if it lands on the player's column, emblemLevel+1 being
            // column+hops. Otherwise the item counts as missed after 3 more ticks.
            if (timer >= 5 + hops * 9 && this.emblemLevel + 1 == column + hops)
            {
                column += hops;
                timer = 0;
                int nextType;
                // Once the column passes 4 the item has crossed the last position, so it switches
                // to the spin state and leaves the screen instead of bouncing again.
                if (column > 4)
                {
                    int worldX = Main.screenToWorld(x) + Main.bestCombo;
                    int worldY = Main.screenToWorld(80 + lift) + Main.boardOriginY;
                    Main.addScore((long) worldX << 32 | worldY & 0xFFFFFFFFL, levelTable[9][Main.rowOffsets[9] * 0 + 0]);
                    nextType = 3;
                } else
                {
                    int worldX = Main.screenToWorld(x) + Main.bestCombo;
                    int worldY = Main.screenToWorld(80 + lift) + Main.boardOriginY;
                    Main.addScore((long) worldX << 32 | worldY & 0xFFFFFFFFL, levelTable[9][Main.rowOffsets[9] * 0 + 1]);
                    nextType = 2;
                }
                type = nextType;
                this.lastCatchTick = Main.roundTick;
            } else
            if (timer == 5 + hops * 9 + 3)
            {
                column += hops;
                if (this.emblemLevel + 1 != column)
                {
                    int worldX = Main.screenToWorld(x) + Main.bestCombo;
                    int worldY = Main.screenToWorld(80 + lift) + Main.boardOriginY;
                    Main.addScore((long) worldX << 32 | worldY & 0xFFFFFFFFL, -levelTable[9][Main.rowOffsets[9] * 0 + 3]);
                    this.bufferIds[slot] = 0;
                    state = 0;
                    Unit.spawn(midlet, x, 80 + lift, sinScaled(270 + 90, 18 * hops >> 1) - sinScaled(261 + 90, 18 * hops >> 1));
                }
            }
        } else
        {
            this.bufferIds[slot] = 0;
            state = 0;
            int x = (sinScaled(270, 18 * hops >> 1) + (sinScaled(270, 18 * hops) - (18 * hops >> 1))) >> 1;
            int lift = sinScaled(270 + 90, 18 * hops >> 1);
            Unit.spawn(midlet, x, 80 + lift, lift - sinScaled(261 + 90, 18 * hops >> 1));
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
            this.bufferIds[slot] = 0;
        } else
        {
            int angle = 90 + (180 - ((timer << 8) / (5 + hops * 10) * 180 >> 8));
            int lift = sinScaled(angle + 90, 18 * hops >> 1);
            Main.drawOutfitAt(g, 54, x, 80 + lift, 4 - timer >> 1 & 3);
            this.bufferIds[slot] = 80 + lift << 16 | x;
        }
        if (state != 0) {
            return column << 24 | hops << 20 | type << 16 | timer;
        }
        return 0;
    }

    public static void drawFlyingItem(int x, int y) {
        Main.drawOutfitAt(Main.graphics, 54, x, y, 3);
    }

    private final void drawOverlay(Graphics g) {
        int drawX = (30 + (((this.emblemLevel + 1) * 93) / 5)) - 13;
        int drawY = 80 + (this.lastCatchTick == (Main.roundTick - 1) ? 1 : 0);
        Main.drawFrame(g, 51, drawX, drawY, 128, 104, 0);
        Main.drawFrame(g, 52, drawX, drawY, 128, 104, 0);
        int slot = 0;
        while (slot < 4) {
            if (this.bufferIds[slot] != 0) {
                int itemX = this.bufferIds[slot] & 65535;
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

        if (Main.selectedSlot != -1) {
            Main.drawEffect(Main.graphics, 30 + (((Main.selectedSlot + 1) * 93) / 5), 80, 0, 0, 50);
        }

    }
}

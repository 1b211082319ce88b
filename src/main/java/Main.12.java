import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {

   public static Main midlet;
   public static Graphics graphics;
   private static final byte[] buffer = new byte[9];
   private static String message;
   public static final byte[] levels;
   public static int mode;
   private static long lastCheckTime;
   private static int bonusLevel;
   private static int coins;
   private static int stageIndex;
   private static int frameIndex;
   private static int timer;
   private static int stageCount;
   public static int[][] levelTable;
   public static int[] rowStride;
   private static String[] labels;
   public static int counter;
   public static final int viewHeight;
   public static final int cellSize;
   public static final byte[] data;
   public static Graphics graphics2;
   public static int bonusCount;
   public static int comboCount;
   public static final RandomSource rng2;
   public static int dx;
   public static int score;
   public static int level;
   public static int specialMode;
   public static int colorScheme;
   public static int specialSlot;
   public static int specialTime;
   public static int cameraX;
   public static int cameraY;
   public static int tick;
   // per slot: bits 0-2 target type, bit 3 hit flag, bits 4-11 age
   public static int[] slots;
   private static long pausedAt;
   public static Unit selectedUnit;
   public static int type1Interval;
   public static int type2Interval;
   public static int type3Interval;
   public static int offsetX;
   public static int offsetY;
   public static int cursorX;
   public static int cursorY;
   public static int aimX;
   public static int aimY;
   public static int activeSlots;
   public static int recoil;
   public static int flash;
   public static int attackDelay;
   public static boolean musicOn;
   public static boolean[] switches;
   public static byte[][] imageData;
   public static byte[][] spriteData;
   public static int[] values;
   public static int viewX;
   public static int viewY;
   public static final int[] lookup;

   public static void drawHud(Graphics g) {
      Graphics g3 = g;
      g.setColor(5592405);
      g3.fillRect(0, 76, 37, 20);

      for (int i = 0; i < 10; ++i) {
         // The loop stops when the bar's end, 96 - 2i, would go above 76, so at most 10 bars, each
         // 2 pixels shorter than the last.
         if (76 > 96 - (i << 1)) {
            break;
         }

         drawVLine(g3, i + 25 + 12, 76, 96 - (i << 1));
      }

      g3.setColor(0);
      g3.fillRect(0, 0, 26, 85);
      g3.setColor(levelTable[8][rowStride[8] * colorScheme + 2]);
      g3.fillRect(0, 0, 25, 84);
      saveClip(g3);
      setClip(g3, 0, 0, 25, 84);
      drawSprite(g3, 44, readBits(10) % 25 + 0, 0 + randomMod(84));
      drawSprite(g3, 44, readBits(10) % 25 + 0, 0 + randomMod(84));
      restoreClip(g3);
      g3.setColor(0);
      g3.fillRect(0, 85, 25, 11);
      g3.setColor(12303291);
      g3.fillRect(-1, 85, 25, 10);
      g3.setColor(6710886);
      g3.fillRect(0, 85, 24, 3);
      g3.setColor(0);
      int frameColor = levelTable[8][rowStride[8] * colorScheme + 0];

      for (int i = 1; i < 5; ++i) {
         g3.setColor(frameColor);
         if (4 == i) {
            g3.setColor(0);
         }

         drawVLine(g3, 25 + i, 0, 84 - (i << 1) + 10);
      }

      g3.setColor(5592405);
      drawVLine(g3, 26, 82, 91);
      drawVLine(g3, 28, 80, 89);
      g3.setColor(0);
      drawLine(g3, 25, 84, 29, 77);
      drawLine(g3, 25, 94, 29, 87);
      drawVLine(g3, 27, 62, 92);
   }

   public static void drawButtons(Graphics g) {
      Graphics g3 = g;

      for (int l = 0; l < 3; ++l) {
         int x = -6;

         for (int i = 0; i < 2; ++i) {
            g3.setColor(16777215);
            g3.fillRect(x, 5 + (l + 1) * 19 - 12, 9, 12);
            g3.setColor(3355443);
            g3.fillRect(x + 1, 5 + (l + 1) * 19 - 12 + 1, 7, 12);
            g3.setColor(6710886);
            g3.fillRect(x + 1, 5 + (l + 1) * 19 - 12 + 1, 7, 3);
            g3.fillRect(x + 1, 5 + (l + 1) * 19 - 12 + 1, 1, 12);
            g3.fillRect(x + 8 - 1, 5 + (l + 1) * 19 - 12 + 1, 1, 12);
            g3.fillRect(x + 2, 9 + (l + 1) * 19 - 12, 1, 1);
            g3.fillRect(x + 8 - 2, 9 + (l + 1) * 19 - 12, 1, 1);
            g3.setColor(10066329);
            drawHLine(g3, x, 5 + (l + 1) * 19 - 12 - 1, x + 8);
            drawVLine(g3, x - 1, 5 + (l + 1) * 19 - 12, 5 + (l + 1) * 19 - 1);
            drawVLine(g3, x + 1 + 8, 5 + (l + 1) * 19 - 12, 5 + (l + 1) * 19);
            drawVLine(g3, x, 5 + (l + 1) * 19 - 12, 5 + (l + 1) * 19 - 12);
            drawVLine(g3, x + 8, 5 + (l + 1) * 19 - 12, 5 + (l + 1) * 19 - 12);
            g3.setColor(13369344);
            g3.fillRect(x - 1, 5 + (l + 1) * 19 - 12 + 12, 11, 3);
            g3.setColor(15610658);
            g3.fillRect(x - 1, 5 + (l + 1) * 19 - 12 + 12, 10, 2);
            g3.setColor(2236962);
            drawHLine(g3, x - 1, 8 + (l + 1) * 19 - 12 + 12, x + 8 + 1);
            x += 14;
         }

         drawVLine(g3, 27, 5 + (l + 1) * 19 - 6 - 20, 5 + (l + 1) * 19 - 6);
      }

      g3.setColor(10066329);
      drawHLine(g3, 0, 67, 25);
      g3.setColor(16777215);
      drawHLine(g3, 0, 68, 25);
      g3.setColor(4473924);
      drawHLine(g3, 0, 69, 25);
      g3.setColor(8947848);
      drawHLine(g3, 0, 70, 25);
      g3.setColor(0);
      drawHLine(g3, 0, 71, 25);
      g3.setColor(8947848);
      drawVLine(g3, 26, 68, 70);
      drawSprite(g3, 43, 27, 71);
   }

   public static void drawIndicators(Graphics g) {
      Graphics g3 = g;

      for (int l = 0; l < 3; ++l) {
         drawSprite(g3, 37, 26, 5 + (l + 1) * 19 - 8);
      }

   }

   public static void drawMarker(int x, int y, boolean alternate) {
      drawSpriteFrame(graphics, 42, x, y, alternate ? 1 : 0);
   }

   public final void selectPlayer(Unit e, int x, int y) {
      if (!e.equals(selectedUnit)) {
        drawHealthBar(e, x, y);
      }
   }

   public final void refreshSelection() {
      if (null != selectedUnit && ((Sprite) selectedUnit).width == 3) {
         Unit e = selectedUnit;
         long l1 = e.position;
         int x = fromFixed((int) (l1 >> 32));
         Unit e2 = selectedUnit;
         long l2 = e2.position;
         int y = fromFixed((int) l2);
         drawHealthBar(selectedUnit, x, y);
      }
   }

   private static void drawHealthBar(Unit e, int x, int y) {
      y -= 26;
      // Gives 0-10 pixels of the 6-pixel background for health 0-150; for health 75, 75 * 1536 /
      // 150 = 768, and 768 >> 8 = 3. Health above about 88 draws past the background.
      int width = e.health * 1536 / 150 >> 8;
      graphics.setColor(16777215);
      graphics.fillRect(x - 3, y - 19, 6, 2);

      if (e.isEnemy) {
         graphics.setColor(16711680);
      } else {
         graphics.setColor(255);
      }

      graphics.fillRect(x - 3, y - 19, width, 2);
      drawSprite(graphics, 45, x - 1 - 3, y - 1 - 19);
   }

   public static void drawShadow(int x, int y, boolean tall) {
      graphics.setColor(4473924);
      int h = 6 * (tall ? 2 : 1);
      int top = y - h / (tall ? 1 : 2);
      graphics.fillArc(x - 6, top, 13, h, 0, 360);
   }

   public static void drawTarget(int x, int y) {
      drawSpriteFrame(graphics, 39, x, y, 0);
   }

   public static void drawPointer(int x, int y, int start) {
      // The absolute value of the sine makes a bounce of up to 15 pixels above y; at 36 degrees a
      // tick, the sine's half-period is 5 ticks.
      int aj = sinScaled((tick - start) * 36, 15);
      if (aj < 0) {
         aj = -aj;
      }

      drawSpriteFrame(graphics, 41, x, y - aj, 0);
   }

   public final void drawUnit(int x, int y, long z) {
      drawUnitFull(x, y, z, true);
   }

   public final void drawUnitFull(int x, int y, long z, boolean clipped) {
      if (clipped) {
         saveClip(graphics);
         setClip(graphics, viewX + 25 + 0 + 3, viewY, 100, 104);
      }

      drawShadow(x, y, false);
      drawSpriteFrame(graphics, 39, x, y, tick >> 1);
      if (clipped) {
         restoreClip(graphics);
      }
   }

   public static void drawCursor(int x, int y) {
      saveClip(graphics);
      setClip(graphics, viewX + 25 + 0, viewY, 103, 104);
      drawSpriteFrame(graphics, 40, x, y, tick & 1);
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

   public static void drawLabel(long z, boolean hit, boolean danger) {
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

      drawSpriteFrame(graphics, 38, fromFixed((int) (z >> 32)),
            fromFixed((int) z) - reserve, frame);
   }

   public static void drawShadowEllipse(long z) {
      int lift = 0;
      if (Unit.getMode(Unit.active) == 2) {
         lift = -7;
      }
      // The camera position is packed like a position, with x in the high 32 bits and y in the low
      // 32 bits; masking y stops its sign from filling the x half.
      long origin = (long) cameraX << 32 | cameraY & 4294967295L;
      // subtract x and y halves separately
      long pos = (long) ((int) (z >> 32) - (int) (origin >> 32)) << 32 | ((int) z - (int) origin) & 4294967295L;
      graphics.setColor(4473924);
      graphics.fillArc(fromFixed((int) (pos >> 32)) - 5, fromFixed((int) pos) + lift - 6, 10, 5, 0, 360);
   }

   public static void drawBarAt(int x, int y, int start) {
      saveClip(graphics);
      int elapsed = tick - start;
      // The visible width shrinks by one pixel per tick from 16 down to 0. The clip stays set
      // until endFrame.
      int fill = 16 - (16 < elapsed ? 16 : elapsed);
      setClip(graphics, x - (fill >> 1), y - 20, fill, 20);
   }

   public static void endFrame() {
      restoreClip(graphics);
   }

   public static final void spawnParticles(long z) {
      int x0 = fromFixed((int) (z >> 32) - cameraX) - 0;
      int y0 = fromFixed((int) z - cameraY) - fromFixed(cellSize >> 1);
      int i = fromFixed(cellSize) * 200 >> 8;
      int j = i * 190 >> 8;

      for (int burst = 0; burst < 4; ++burst) {
         int d = readBits(12) % 360;
         int varA = readBits(12) % 156 + 100;
         int x = x0 + sinScaled(d, i * varA >> 8);
         int y = y0 + sinScaled(d + 90, j * varA >> 8);

         // For burst 0 the loop does nothing, so at most three of the four bursts draw; the break
         // stops a burst at the row for l = 2.
         for (int l = burst & 3; l > 0; --l) {
            int color = readBits(2) == 1 ? 8963586 : 10149383;
            graphics2.setColor(color);
            drawHLine(graphics2, x - l, y, x + l - 1);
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
       return levelTable[9][(rowStride[9] * 3) + 2];
   }

   public static int getSpriteB() {
       return levelTable[9][(rowStride[9] * 3) + 0];
   }

   public static final int getMaxScore() {
       // Score cap is 90% of the level's value, rounded down to a multiple of 50; 1000 gives 900.
       int result = ((levelTable[14][(rowStride[14] * level) + 0]) * 50 * 90) / 100;
       result /= 50;
       result *= 50;
       return result;
   }

   public static void drawTitle() {
      int length = slots.length;
      while (--length >= 0) {
         slots[length] = 0;
      }

      graphics2.setColor(13493499);
      graphics2.fillRect(0, 0, 144, 120);
      readBits(4);
      graphics2.setColor(12303274);
      drawHills(graphics2, 0, 87);
      graphics2.setColor(8947831);
      drawHills(graphics2, 0, 87);
      drawTerrain(graphics2, 78);
      drawTrain(graphics2);
   }

   public static void resetSlots() {
      int length = slots.length;
      while (--length >= 0) {
         slots[length] = 0;
      }

      activeSlots = 0;
      flash = 0;
      recoil = 0;
      // The intervals are the level values times 1.6, in ticks; for a value of 10 that gives 16.
      type1Interval = (levelTable[14][rowStride[14] * level + 1] << 4) / 10;
      type2Interval = (levelTable[14][rowStride[14] * level + 2] << 4) / 10;
      type3Interval = (levelTable[14][rowStride[14] * level + 3] << 4) / 10;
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
      if (specialMode != 0 && specialSlot == -1 && activeSlots < 11 && readBits(7) == 70) {
         int slot;
         do {
            slot = readBits(8) % 12;
         } while (slots[slot] != 0);
         activeSlots++;
         specialSlot = slot;
         specialTime = tick;
      }

      // A special stays for 30 ticks and then gives its slot back.
      if (specialSlot != -1 && specialTime + 30 < tick) {
         specialSlot = -1;
         activeSlots--;
      }

      flash--;

      // Ages go up by one each tick and are kept in bits 4-11, so they never pass 255; a type 2
      // target is cleared once past 46, any other once past 30.
      for (int i = 0; i < slots.length; i++) {
         if ((slots[i] & 0xf) != 0) {
            int age = (slots[i] & 0xff0) >> 4;
            age++;

            // a type 2 target attacks the player once it has been up long enough
            if ((slots[i] & 0xf) == 2 && age == attackDelay) {
               int column = i & 3;
               int row = i >> 2;
               int x = 20 + 23 * column + 2;
               int y = 5 + 31 * row;
               x += 7;
               offsetX += readBits(11) - 1024;
               offsetY += readBits(11) - 1024;
               int hitX = cameraX + toFixed(64 - ((64 - aimX) >> 2));
               int hitY = cameraY + toFixed(86);
               showDamage((long) hitX << 32 | hitY & 4294967295L, -levelTable[9][rowStride[9] * 4 + 3]);
               int fx = cameraX + toFixed(x);
               int fy = cameraY + toFixed(y + 9 + 6);
               Effect.spawn(42, 0, 0L, (long) fx << 32 | fy & 4294967295L, 0, randomMod(360));
               flash = 7;
            }

            // Once the aged-out test fails the new age is written back; a slot that is cleared
            // here can't take the scoring effect below, since its state is now 0.
            if (age > ((slots[i] & 0xf) == 2 ? 46 : 30)) {
               slots[i] = 0;
               activeSlots--;
            } else {
               slots[i] = slots[i] & ~0xff0 | age << 4;
            }

            // A hit slot scores once, on the tick its age gets to 15, and type 3 never scores;
            // shoot sets hit ages of 12 or 15, so this comes 3 ticks after a type 1 or 2 hit, and
            // the same tick for the others.
            if ((slots[i] & 8) != 0 && (slots[i] & 7) != 3 && age == 15) {
               int column = i & 3;
               int row = i >> 2;
               int x = 20 + 23 * column + 2;
               int y = 5 + 31 * row;
               x += 7;
               y += 11;
               int fx = cameraX + toFixed(x);
               int fy = cameraY + toFixed(y);
               // Types 1 and 2 read column 0 of the points row and type 4 reads column 1, times 5;
               // this matches the score that shoot added.
               int points = levelTable[9][rowStride[9] * 4 + ((slots[i] & 7) == 4 ? 1 : 0)] * 5;
               Effect.spawn(45, 0, 0L, (long) fx << 32 | fy & 4294967295L, 700 + randomMod(400), points);
            }
         }
      }

      handleInput();
   }

   private void handleInput() {
      if (isFirePressed()) {
         shoot();
      } else if (recoil > 0) {
         recoil--;
      }

      // Effects and timers move on every frame, even when no key is down.
      int keys = readKeys(false) | pollKeys();
      stepEffects();
      stepTimers();
      if (keys == 0) {
         return;
      }

      int x = cursorX + inputDeltaX(keys);
      // The cursor is kept within the 4 x 3 slot grid.
      cursorX = x < 0 ? 0 : x > 3 ? 3 : x;
      int y = cursorY + inputDeltaY(keys);
      cursorY = y < 0 ? 0 : y > 2 ? 2 : y;
   }

   public final void shoot() {
      int x = aimX;
      int y = aimY;
      offsetY -= 250;
      recoil += 2;
      // Recoil goes up by 2 for each shot, to at most 3, and goes down by 1 on each frame the fire
      // key isn't pressed.
      if (recoil > 3) {
         recoil = 3;
      }

      int slot;
      if ((slot = slotAt(x, y)) != -1) {
         int state;
         // A hit counts only when the shot's y is more than 2 pixels below the target's current
         // top, so a target still rising or sinking behind its cover can't be hit.
         if ((state = slots[slot]) != 0 && slotTop(slot) < y - 2) {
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
                  int hx = cameraX + toFixed(cx);
                  int hy = cameraY + toFixed(cy);
                  showDamage((long) hx << 32 | hy & 4294967295L, -levelTable[9][rowStride[9] * 4 + 2]);
               } else {
                  hitAge = 12;
                  // A type 2 target hit once it is past age 32 takes the bonus column of the
                  // points row.
                  int bonus = (state & 7) == 2 && (slots[slot] & 0xff0) >> 4 > 32 ? 1 : 0;
                  score = score + levelTable[9][rowStride[9] * 4 + bonus] * 5;
               }

               if ((state & 7) == 2 && (slots[slot] & 0xff0) >> 4 > 32) {
                  // A type 2 hit after age 32 is changed to type 4 (bits 0-2 become 4, plus the
                  // hit flag), so it sinks and scores as a type 4 from now on.
                  slots[slot] = slots[slot] & ~0xfff | hitAge << 4 | 4 | 8;
                  return;
               }

               slots[slot] = slots[slot] & ~0xff0 | hitAge << 4 | 8;
               return;
            }
         } else if (specialSlot == slot) {
            collectSpecial();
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
         // The special slot is marked only by specialSlot and not in slots[], so it has to be left
         // out of the search here.
         slot = readBits(7) % 12;
      } while (slots[slot] != 0 || specialSlot == slot);
      activeSlots++;
      slots[slot] = type;
   }

   public static int slotTop(int slot) {
      int top = 5 + 31 * (slot >> 2);
      int state = slots[slot];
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
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {
   public static GameCanvas screen;
   public static Main midlet;
   public static Graphics graphics;
   public static int bufferLength;
   private static int frameCounter;
   private static int currentSound = -1;
   private static boolean initialized;
   private static byte[] data;
   public static int[][] levelTable;
   public static int[] rowStride;
   public static int level2;
   private static Image[] imageCache;
   private static long[] timers;
   private static int[] keyStates;
   private static int[] fallTimes;
   public static final long checksumA;
   public static final long checksumB;
   public static final byte[] barWidths;
   public static Sprite activeScreen;
   public static Image background;
   public static Graphics graphics2;
   public static int lineCount;
   private static byte flag;
   public static int colorIndex;
   public static int goalScore;
   private static int[] comboCount;
   public static int coinCount;
   public static int level;
   public static int active;
   public static int selectedSlot;
   public static int bonusStart;
   public static int bestCombo;
   public static int boardOriginY;
   public static int tick;
   public static int[] cellStates;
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
   public int animFrame;
   public static int animFrame2;
   public static byte[][] levelData;
   public static int[] cellPositions;
   public static int shakeX;
   public static int shakeY;
   public static int countO;
   public static int stateFlag;
   public static int colStart;
   public static int colEnd;
   public static int countS;
   public static int stateValue;
   public static final int[] colors;
   public static int countU;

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
      coinCount += points;
      Projectile.spawnProjectile(45, 0, 0L, position, 700 + randomMod(400), points);
   }

   public static int getLevelBonus() {
      // Takes 90% of the table value, rounded down to a multiple of 50, for example 1000 gives 900
      // and 333 gives 250. Integer division happens in this order, so moving the * 90 after the
      // divide would change the result.
      return levelTable[15][rowStride[15] * level + 0] * 50 * 90 / 100 / 50 * 50;
   }

   public final void startGame2() {
      this.drawBackdrop();
      this.cellY = -1;
      this.activeCount = 0;
      this.pendingBonus = 0;
      selectedX = 0;
      selectedColumn = -1;
      hasSelection = false;
      this.cellX = 0;
      this.currentDisplay = Unit.create(midlet);
      this.updateBonus();
   }

   public final void clearSession() {
      this.currentDisplay = null;
   }

   public final void tick2() {
      if (levelTable[15][rowStride[15] * level + 1] > this.activeCount) {
         this.spawnItem();
      }

      if (5 > this.pendingBonus) {
         this.updateBonus();
      }

      if (active != 0 && bonusStart + 120 < tick) {
         int roll;
         if ((roll = readBits(7)) < 7) {
            bonusStart = tick;
            long unusedKind = 0L;

            long kind;
            // Spins until pickUnitKind yields something other than the empty kind; this never ends
            // if every 3-bit roll maps to empty.
            while ((kind = Unit.pickUnitKind(readBits(3))) == Unit.emptyKind()) {
            }

            Unit.spawnAt(midlet, kind);
         }
      }

   }

   public final void restartGame() {
      disposeSprites();
      this.activeCount = 0;
      this.pendingBonus = 0;
      selectedX = 0;
      selectedColumn = -1;
      hasSelection = false;
      this.cellX = 0;
      this.currentDisplay.setState(0);
   }

   private final void drawBackdrop() {
      drawGrid(graphics2);
   }

   public final void spawnItem() {
      // Spawns are throttled to at most one every 10 ticks; cellX holds the tick of the last
      // spawn.
      if (this.cellX + 10 > tick) {
         return;
      }
      
      int roll;
      if ((roll = readBits(7)) < 20) {
         int unused = 0;

         int slot;
         // Rerolls while the pick repeats the previous slot and that slot has already been used
         // twice in a row, so one column gets at most two consecutive spawns.
         while ((slot = RandomSource.next() & 3) == this.cellY && this.cellIndex >= 1) {
         }

         if (slot == this.cellY) {
            ++this.cellIndex;
         } else {
            this.cellY = slot;
            this.cellIndex = 0;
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

         int x = toFixed(18 + 11 + slot * 23) + bestCombo;
         int y = startY + boardOriginY;
         // Positions pack fixed-point x into the high 32 bits and y into the low 32; masking y
         // keeps a negative value from sign-extending over x.
         long position = (long)x << 32 | y & 4294967295L;
         ++this.activeCount;
         Unit.spawnWith(midlet, position, velocity, slot);
         this.cellX = tick;
      }
   }

   public final boolean isSlotBlocked(int slot) {
      // Header byte per slot is 0 when undecided, 1 for open, -1 for blocked; a single random bit
      // settles it once and the choice sticks until detachUnit resets it to 0.
      if (this.header[slot] == 0) {
         int roll;
         if ((roll = readBits(1)) == 0) {
            this.header[slot] = 1;
            return false;
         }

         this.header[slot] = -1;
         return true;
      } else if (this.header[slot] == 1) {
         return false;
      } else {
         return true;
      }
   }

   private final void updateBonus() {
      int added = 0;
      // A nonzero table rate r fires once every 720/(r+1) ticks, offset by 3; for example r=5
      // fires when (tick-3) is a multiple of 120. A zero rate is skipped, which also avoids
      // treating 720/1 as a real period.
      if (levelTable[15][rowStride[15] * level + 3] != 0 && (tick - 3) % (720 / (levelTable[15][rowStride[15] * level + 3] + 1)) == 0) {
         added += Unit.rollBonus(midlet, 15);
      }

      if (levelTable[15][rowStride[15] * level + 2] != 0 && (tick - 3) % (720 / (levelTable[15][rowStride[15] * level + 2] + 1)) == 0) {
         added += Unit.rollBonus(midlet, 14);
      }

      if (levelTable[15][rowStride[15] * level + 4] != 0 && (tick - 3) % (720 / (levelTable[15][rowStride[15] * level + 4] + 1)) == 0) {
         added += Unit.rollBonus(midlet, 13);
      }

      this.pendingBonus += added;
   }

   public final void paintTitle() {
      setClip3(0, 12, 128, 104);
      graphics.drawImage(background, 0, 0, 20);
      graphics.translate(-shakeX, -shakeY);
      processEntities(Integer.MIN_VALUE, Integer.MAX_VALUE);
      graphics.translate(shakeX, shakeY);
      drawTitleLabel(graphics, 1, (int) (checksumA & 4294967295L) - 30);
      drawTitleLabel(graphics, 1, (int) (checksumB & 4294967295L) + 48);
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

      int y = (int) (checksumA & 4294967295L);
      do {
         drawDoublePanel(g, 21, 12, (int) (checksumA >> 32), y, 2, 2, 3, 3);
         y -= 12;
      } while (y >= -12);

      y = (int) (checksumA & 4294967295L);
      do {
         drawDoublePanel(g, 21, 12, (int) (checksumA >> 32) - 12, y, 0, 0, 0, 0);
         y -= 12;
      } while (y >= -12);

      int x = (int) (checksumA >> 32);
      do {
         x -= 12;
         drawDoublePanel(g, 21, 12, x, (int) (checksumA & 4294967295L), 0, 0, 0, 0);
      } while (x >= 0);

      y = (int) (checksumA & 4294967295L) - 9;
      do {
         y -= 12;
         x = (int) (checksumA >> 32) - 9;
         while (x > 0) {
            x -= 12;
            drawDoublePanel(g, 21, 12, x, y, 4, 4, 4, 4);
         }
      } while (y > 0);

      g.setColor(16772829);

      int stripeX = 40;
      for (int i = 0; i < 3; ++i) {
         int topY = (int) (checksumA & 4294967295L) - 20;
         int bottomY = (int) (checksumB & 4294967295L) + 5;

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
      --this.activeCount;
   }

   private final void detachUnit(Unit unit) {
      int slot = unit.slot;

      Sprite node;
      for (node = activeScreen; node != null; node = node.nextActive()) {
         if (node instanceof Unit && ((Unit) node).type == 11 && !node.equals(unit) && ((Unit) node).slot == slot) {
            return;
         }
      }

      // Only clears the slot's direction when no other type-11 unit still uses that slot, so units
      // sharing a column keep moving the same way.
      this.header[slot] = 0;
   }

   public final void removeUnit(Unit unit) {
      unit.removeFromWorld();
      --this.pendingBonus;
   }

   public static void selectColumn(long position, boolean upward) {
      int x = fromFixed((int) (position >> 32)) - shakeX;
      selectedX = (int) position;
      // Column comes from the screen x with board shake removed; 18 is the board's left margin and
      // 23 the column pitch, matching the slot x used in spawnItem.
      selectedColumn = (x - 18) / 23;
      hasSelection = upward;
   }

   public static final boolean isColumnSelected(long position, boolean upward) {
      int column = (fromFixed((int) (position >> 32)) - shakeX - 18) / 23;
      // A hit needs the same column and a y past the recorded selectedX in the recorded direction:
      // greater y when the selection was downward, smaller when upward.
      boolean passed = (int) position > selectedX && !hasSelection;
      if (upward) {
         passed = (int) position < selectedX && hasSelection;
      }

      if (column == selectedColumn && passed) {
         return true;
      } else {
         return false;
      }
   }

   public static int getLeftBonus() {
      return levelTable[9][rowStride[9] * 5 + 0];
   }

   public static int getRightBonus() {
      return levelTable[9][rowStride[9] * 5 + 2];
   }

   public static int getTopBonus() {
      return levelTable[9][rowStride[9] * 5 + 1];
   }

   public static final int getScoreGoal() {
      // Same 90%-then-floor-to-50 rounding as getLevelBonus, applied to table row 11.
      return levelTable[11][rowStride[11] * level + 0] * 50 * 90 / 100 / 50 * 50;
   }

   public final void resetSlots() {
      int index = cellStates.length;

      while(--index >= 0) {
         cellStates[index] = 0;
      }

      // 1125899907055616 is 2^50, which in the packed layout puts x = 2^18 in the high half and y
      // = 0 in the low half.
      this.cursorPos = 1125899907055616L;
      this.cameraPos = 1125899907055616L;
      this.activeCount2 = 0;
      this.drawSidePanels();
   }

   public final void reloadLevel() {
      disposeSprites();
      resetBoard();
   }

   private final void drawSidePanels() {
      graphics2.setColor(13493499);
      graphics2.fillRect(0, 0, 12, 104);
      graphics2.fillRect(116, 0, 12, 104);
      readBits(4);
      graphics2.setColor(8947831);
      int height = drawStatusText(graphics2, 0, 87);
      drawHeader(graphics2, 87 - height);
      drawBoard(graphics2);
   }

   public final void updateFrame() {
      this.clampCursor();
      this.applyDrift();
      this.clampPlayer();
      this.advanceCells();
      this.drawHighlights();
      this.startPhaseTwo();
      if (this.dropCounter < levelTable[11][rowStride[11] * level + 1]) {
         this.spawnRandomCell();
      } else if (tick - this.lastDropTick >= 12 && this.activeCount2 == 0 && (this.dropKind == 3 || this.dropKind == 2)) {
         this.resetBoard();
      }

      if (this.panelHeight < 0) {
         ++this.panelHeight;
      } else if (this.panelHeight < -50) {
         this.panelHeight = -50;
      }

      // Roughly a 1-in-128 chance per frame, while bonus is active and nothing is selected, to
      // highlight a random slot out of 12; the highlight lasts 100 ticks.
      if (active != 0 && selectedSlot == -1 && readBits(7) == 70) {
         selectedSlot = readBits(7) % 12;
         bonusStart = tick;
      }

      if (selectedSlot != -1 && bonusStart + 100 < tick) {
         selectedSlot = -1;
      }

   }

   public final void paintGame(boolean highlightRight) {
      setClip3(0, 12, 128, 104);
      Graphics g;
      (g = graphics).drawImage(background, 0, 0, 20);
      drawSlots2();
      drawPanel(g, 0, 0, 12, 104, false);
      drawPanel(g, 117, 0, 11, 104, highlightRight);
      if (selectedSlot != -1) {
         drawEffect(graphics, 20 + 23 * (selectedSlot & 3) + 2, 5 + 31 * (selectedSlot >> 2), 15, 22, 100);
      }

      // Entities are drawn in two depth bands, 0 to 1000 below the sky and 1000 and up above it,
      // each shifted by the shake offset and restored after.
      g.translate(-shakeX, -shakeY);
      processEntities(0, 1000);
      g.translate(shakeX, shakeY);
      this.drawSky();
      g.translate(-shakeX, -shakeY);
      processEntities(1000, Integer.MAX_VALUE);
      g.translate(shakeX, shakeY);
      this.popTransform();
   }

   private final void drawSky() {
      Graphics g = graphics;
      int x = fromFixed((int) (this.cameraPos >> 32)) << 8;
      int y = fromFixed((int) this.cameraPos) << 8;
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

      drawFrame(Main.graphics, 31, 3 + (64 - fromFixed((int) (this.cameraPos >> 32)) >> 4), 4 + (52 - fromFixed((int) this.cameraPos) >> 5) + 0, 128, 104, 0);
   }

   private void drawSlots2() {
      Graphics g = graphics;

      for (int slot = 0; slot < cellStates.length; ++slot) {
         int state;
         if ((state = cellStates[slot]) == 0) {
            if (this.cursorSlot != slot) {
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
                  // progress is 0 at the start, and readBits(9) % progress would then divide by
                  // zero, so this needs progress >= 1.
                  int glow = progress + readBits(9) % progress;
                  int level = 255 < glow ? 255 : glow;
                  drawCell(g, slot & 3, slot >> 2, blendColor(7829367, 256 - level, 16753957, level));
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
                  drawFrame(g, 34, 1 + x - 2 + 1, y, 5, 22 < leftHeight ? 22 : leftHeight, tick);
                  int rightHeight = 22 * (progress - 128) / 164 + (tick + slot + 1 & 1);
                  drawFrame(g, 34, -1 + x + 15 - 2 - 1, y, 5, 22 < rightHeight ? 22 : rightHeight, tick + 1);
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

            if (this.cursorSlot != slot) {
               continue;
            }
         }

         drawCursor(this.cursorSlot & 3, this.cursorSlot >> 2);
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
}

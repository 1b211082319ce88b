import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main
extends MIDlet
implements PlayerListener,
Runnable {
    public static GameCanvas screen;
    public static Main midlet;
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int score;
    private static final byte[] buffer = new byte[9];
    private static boolean dirty3;
    private static final String[] names = new String[208];
    public static final int[] sinTable = new int[91];
    public static int audioIndex;
    public static int audioTrack;
    private static byte[][] tileData;
    private static Image[] images;
    private static byte[] data;
    private static long elapsedTicks;
    public int languageCount;
    public String appName;
    public static volatile int gameStatus;
    private static final RandomSource rng;
    private static TextPaginator activeMenu;
    public static final byte[] barWidths;
    public static final byte[] barHeights;
    public static Sprite activeScreen;
    public static Image background;
    public static Graphics graphics2;
    public static boolean dirty2;
    public static Sprite activeLayer;
    public static boolean paused;
    public static final byte[] colorsB;
    public static int colorIndex;
    public static final RandomSource clock;
    public static char[] charBuf;
    public static int baseScore;
    public static final RandomSource altPalette;
    public static int attempts;
    public static int barWidth;
    public static int altColorIndex;
    public static int cellX2;
    public static int points;
    public static int bestScore;
    public static int bonusTotal;
    public static int baseY;
    private static final int[] lineColors;
    public static long lastViewport;
    public static int shakeX;
    public static int shakeY;
    public static int cameraX;
    public static int cameraY;
    public static int rowStart;
    public static int rowEnd;
    public static int colStart;
    public static int colEnd;
    public static boolean active3;
    public static int hudInset;
    public static int shownPoints;
    private static int shownLives;
    private static int shownValue;
    public static String linkUrl;
    public static boolean gameLinkEnabled;
    private static int listScroll;
    public static final int[] colors;

    public static final void processEntities(int minLayer, int maxLayer) {
        Sprite sprite = activeScreen;
        while (sprite != null) {
            Sprite next = sprite.nextActive();
            int layer;
            if (sprite.onScreen && (layer = sprite.getLayer()) >= minLayer && layer <= maxLayer) {
                sprite.performAction();
            }
            sprite = next;
        }
    }

    public static final void updateCamera2() {
        // lastViewport packs the camera position as two fixed-point halves: X in the upper 32
        // bits, Y in the lower 32 bits.
        Main.cameraX = Main.fromFixed((int)(Main.lastViewport >> 32));
        Main.cameraY = Main.fromFixed((int)Main.lastViewport);
        // The camera is the centre of a 128 by 104 view, so subtracting half of each size gives
        // the view's top-left corner in world pixels.
        Main.shakeX = Main.cameraX - 64;
        Main.shakeY = Main.cameraY - 52;
        // Tiles are 12 pixels square, so dividing by 12 gives the first visible column. For
        // example, an offset of 30 gives column 2.
        Main.colStart = Main.shakeX / 12;
        Main.colEnd = Main.computeRowSpan(Main.colStart, Main.shakeX, 128);
        Main.rowStart = Main.shakeY / 12;
        // The visible height shrinks by hudInset, so fewer rows are counted while the inset is
        // open.
        Main.rowEnd = Main.computeRowSpan(Main.rowStart, Main.shakeY, 104 - Main.hudInset);
        // The offsets are clamped to zero only after the tile spans are computed, so a negative
        // offset still affects colStart and rowStart.
        Main.shakeX = Main.shakeX > 0 ? Main.shakeX : 0;
        Main.shakeY = Main.shakeY > 0 ? Main.shakeY : 0;
    }

    /**
     * Returns the index one past the last tile touched by a viewport that starts viewportOffset
     * pixels into the row baseRow.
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
        if (baseScore != 0) {
            blink = altColorIndex;
            pulse = altPalette;
        } else {
            blink = colorIndex;
            pulse = clock;
        }
        int phase = pulse.value;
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
            if (!active3) {
                int remaining = Main.getTimeRemaining();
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
        if (Main.hasPendingSound()) {
            Main.drawSprite(8388736L);
            Main.fillScreen(15591376);
            Main.popTransform();
        }
        // The play area sits below the 12-pixel top bar. Its height shrinks by the current inset.
        Main.pushClipRect(0, 12, 128, 104 - hudInset);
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
        graphics.translate(-Main.shakeX, -Main.shakeY);
        // The full int range means every on-screen entity is acted on, whatever its layer.
        Main.processEntities(Integer.MIN_VALUE, Integer.MAX_VALUE);
        graphics.translate(Main.shakeX, Main.shakeY);
        Main.popTransform();
        if (drawTop) {
            Main.drawPanel(animate, 16745472, extra);
            Main.drawHealthBar();
        }
        if (drawScore) {
            Main.drawOverlay();
        }
    }

    public static void drawBoard() {
        Graphics graphics = graphics2;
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
        Main.drawSpriteAt(33777108874625072L, 0, 0);
        graphics.setColor(16777215);
        // Together, these three rects draw a white rounded-corner border by leaving the four
        // corner pixels unset.
        graphics.fillRect(0, 1, screenWidth, screenHeight - 2);
        graphics.fillRect(1, 0, screenWidth - 2, 1);
        graphics.fillRect(1, screenHeight - 1, screenWidth - 2, 1);
        graphics.setColor(13428735);
        graphics.fillRect(1, 1, screenWidth - 2, screenHeight - 2);
        Main.popTransform();
        Main.drawSpriteAt(33495633898045488L, 0, 0);
        graphics.setColor(16745472);
        // marker position follows the player's progress, in 16.16 fixed point
        int panelTop = screenHeight - ((Sprite2.player.y << 16) / Main.getScaledDistance() * screenHeight >> 16) - screenWidth;
        // The marker is a screenWidth-square box. Its top is clamped to 0 so it never starts above
        // the bar.
        graphics.fillRect(0, 0 > panelTop ? 0 : panelTop, screenWidth, screenWidth);
        Main.popTransform();
    }

    public static void addScore(int x, int y, int amount) {
        points += amount;
        // The spawn position is packed as x in the high 32 bits and y in the low 32 bits. Masking
        // y stops a negative y from setting the high bits.
        Projectile.spawnProjectile(45, 0, 0L, (long)x << 32 | (long)y & 0xFFFFFFFFL, 700 + Main.randomMod(400), amount);
    }

    public static final void drawStateIcons(int x, int y) {
        Graphics graphics = Main.graphics;
        int leftX = 0;
        int rightX = 0;
        int labelY = 0;
        // Each layer type uses a different base icon and different offsets for the two overlay
        // icons. For any other type, the overlays fall back to the origin.
        switch (activeLayer.type) {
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
        Main.drawOutfitAt(graphics, Sprite2.isActive() ? 18 : 20, leftX, labelY, colorIndex);
        Main.drawOutfitAt(graphics, Sprite2.isActive() ? 17 : 19, rightX, labelY, colorIndex);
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
        Main.drawDialog(false, 3840 - (colorIndex - baseY), 3840, animate ? points : shownPoints, false, 3840, points >= bestScore, color, showValue);
    }

    public static final void drawBanner(boolean useAltPulse, boolean forceDraw, int value, int limit, int total, int color, long backRegion, long frontRegion) {
        Graphics graphics = Main.graphics;
        Main.drawSprite(backRegion);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth - 1, screenHeight);
        graphics.fillRect(screenWidth - 1, 1, 1, screenHeight - 2);
        Main.popTransform();
        Main.drawSprite(frontRegion);
        graphics.setColor(13428735);
        graphics.fillRect(0, 0, screenWidth - 1, screenHeight);
        graphics.fillRect(screenWidth - 1, 1, 1, screenHeight - 2);
        int phase = (useAltPulse ? altPalette : clock).value;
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
        if (Main.hasPendingSound()) {
            Main.pushClipRect(0, 0, 58, 12);
            Main.fillScreen(15591376);
            Main.popTransform();
        }
        Main.drawBanner(useAltPulse, forceDraw, value, limit, total, color, 3377716903149573L, 3377721198051331L);
        Main.drawOutfit(Main.graphics, 8, 6, 6);
        // The lives count is repainted only when it changes or a sound is pending, which saves
        // redrawing that cell every frame.
        int count = bonusTotal + attempts - Projectile.activeCount;
        if (Main.hasPendingSound() || count != shownLives) {
            shownLives = count;
            Main.pushClipRect(58, 0, 21, 12);
            Main.fillScreen(15591376);
            Main.popTransform();
            if (paused) {
                for (int index = 0; index < count; index++) {
                    Main.drawSpriteAt(16325565829414917L, index << 2, 0);
                    Main.drawOutfit(graphics, 7, 0, 0);
                    Main.popTransform();
                }
            }
        }
        // This must run before the comparison below, because shownPoints is the value that is
        // compared and drawn.
        Main.smoothValue(displayValue);
        if (Main.hasPendingSound() || shownValue != shownPoints) {
            shownValue = shownPoints;
            Main.pushClipRect(79, 0, 49, 12);
            Main.fillScreen(15591376);
            if (showValue) {
                Main.drawSprite(18858827738578954L);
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
        String gameLinkEnabled = ((MIDlet)Main.midlet).getAppProperty("GameLinkEnabled");
        // Only the exact, case-sensitive string "true" enables the link.
        if (gameLinkEnabled != null && "true".equals(gameLinkEnabled)) {
            Main.gameLinkEnabled = true;
            String gameLinkName = new StringBuffer().append("GameLinkName-").append(midlet.appName).toString();
            gameLinkName = ((MIDlet)Main.midlet).getAppProperty(gameLinkName);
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
        TextPaginator menu = Main.getCurrentSprite();
        if (menu != null) {
            menu.paint(graphics);
            if (hasPages) {
                Main.drawSprite(17170437436276741L);
                Main.drawRightPanel();
            } else {
                // In the non-paged mode, the three-dot marker is drawn only when grayscale is
                // requested and a redraw is pending. Otherwise the method returns early without
                // popping a transform.
                if (!grayscale || !TextPaginator.needsRedraw) {
                    return;
                }
                Main.drawSprite(377965510684L);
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
        if (!TextPaginator.needsRedraw) {
            return;
        }
        Main.drawStripes(false, 1040, 14758191);
    }

    public static int getMaskedColor(int slot) {
        int slotKey = Main.getSlotKey(slot);
        // Slot keys 24 and 25 return their live setting, with a tag in the upper bits. All other
        // slots report 0.
        if (slotKey == 24) {
            return 0x20005000 | Main.getSoundVolume();
        }
        if (slotKey == 25) {
            return 0x10000000 | (dirty2 ? 1 : 0);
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
        Main.drawSprite(563199069782065L);
        for (int i = 0; i < rowCount; i++) {
            Main.drawListItem(i + listScroll, i);
        }
        Main.popTransform();
        if (listScroll > 0) {
            Main.drawSprite(17170196918108165L);
            Main.drawStripes(true, 1040, 14758191);
            Main.popTransform();
        }
        // The lower arrow is shown only while more items lie below the three visible rows.
        if (listScroll < Main.getMaxValue() - 3) {
            Main.drawSprite(17170437436276741L);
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
        Main.drawSpriteAt(563199069782032L, 0, row * Main.unpackX(563199069782032L) + 0);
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
        Main.drawSprite(8444502710812685L);
        graphics.setColor(1310720);
        graphics.fillRect(2, 0, screenWidth - 2, screenHeight);
        Main.drawVLine(graphics, 0, 2, screenHeight - 3);
        Main.drawVLine(graphics, 1, 1, screenHeight - 2);
        Main.popTransform();
        Main.drawSprite(8725981982425099L);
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
        Main.drawSprite(9288927640748045L);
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

}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {
    public static int frameDelay = 60;

    public static GameCanvas screen;

    public static Graphics graphics;

    public static int screenWidth;

    public static int screenHeight;

    public static int score;

    private static final byte[] buffer = new byte[9];

    public static int[] counters;

    public static int audioTrack;

    private static Image[] images;

    private static long elapsedTicks;

    private static long elapsedMillis;

    public static int mode2;

    public static int eventCounter;

    private static long[] timers;

    private static TextPaginator activeMenu;

    public static final byte[] barWidths;

    public static final byte[] barHeights;

    public static boolean dirty2;

    public static boolean flagA2;

    public static Sprite activeLayer;

    public static byte baseRow;

    public static byte baseCol;

    public static boolean paused;

    public static final byte[] colorsA;

    public static final byte[] colorsB;

    public static int colorIndex;

    public static final RandomSource clock;

    private static int[] cellIndexes;

    public static int level;

    public static int active;

    public static int countB;

    public static byte byteA;

    public static int countD;

    public static int countE;

    public static int bestScore;

    public static int baseY;

    public static int animFrame2;

    public static byte[][] cellTypes;

    public static byte[][] cellLevels;

    public static byte byteC;

    public static byte[] bytesA;

    public static byte[] bytesB;

    public static int countS;

    public static int lastShownValue;

    public static boolean flagV2;

    public static final int[] colors;

    public static int countU;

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
                drawSprite(563203358261261L);
                int pad = 0;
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
                drawSprite(563203358261261L);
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

    public static final void drawDialog(boolean useDefault, String title, String message) {
        if (useDefault)
            title = getName(75);
        Graphics g = graphics;
        drawSprite(8388660L);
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
            drawSpriteAt(1125934274445336L, 0, 0);
            g.setColor(1310720);
            g.fillRect(2, 0, screenWidth - 4, screenHeight);
            drawVLine(g, 0, 2, screenHeight - 3);
            drawVLine(g, 1, 1, screenHeight - 2);
            drawVLine(g, screenWidth - 1, 2, screenHeight - 3);
            drawVLine(g, screenWidth - 2, 1, screenHeight - 2);
            drawSprite(1688892817539092L);
            g.setColor(16695305);
            g.fillRect(1, 0, screenWidth - 2, screenHeight);
            drawVLine(g, 0, 1, screenHeight - 2);
            drawVLine(g, screenWidth - 1, 1, screenHeight - 2);
            popTransform();
            drawOutfit(g, 6, screenWidth / 14, screenHeight >> 2);
            drawOutfit(g, 6, screenWidth * 940 >> 10, screenHeight * 3 / 10);
            drawOutfit(g, 6, screenWidth * 890 >> 10, screenHeight * 3 / 5);
            if (title != null && message != null) {
                drawSprite(1970363499151373L);
                drawString(0, title, 33);
                popTransform();
                drawSprite(1970415038758922L);
                drawString(1, message, 33);
            } else {
                drawSprite(1688892817539092L);
                drawText(g, 0, 0, screenWidth, screenHeight, title, 0, 0, 3);
            }
            // Each drawSprite or drawSpriteAt call must be matched by a popTransform, and the pops
            // must come in reverse order of the pushes.
            popTransform();
            popTransform();
        }
        popTransform();
        return;
    }

    public static final void drawSeparator() {
        drawSpriteAt(8388736L, 0, 52);
        fillScreen(1998225);
        popTransform();
        return;
    }

    public static final void showDialog(boolean z, String title, String message) {
        showDialogAndRefresh(z, title, message, true);
    }

    /**
     * The refresh flag is not read here.
     */
    public static final void showDialogAndRefresh(boolean z, String title, String message, boolean refresh) {
        drawDialog(z, title, message);
        drawSeparator();
    }

    public static final void drawPanelBorders() {
        drawSprite(223346688055L);
        setClip3(0, 1, 128, 53);
        fillScreen(16777215);
        popTransform();
        graphics.setColor(16777215);
        drawHLine(graphics, 1, 0, 126);
        drawHLine(graphics, 1, 54, 126);
        setClip3(0, 5, 128, 44);
        fillScreen(15591376);
        popTransform();
        graphics.setColor(15591376);
        drawHLine(graphics, 2, 3, 124);
        drawHLine(graphics, 1, 4, 126);
        drawHLine(graphics, 1, 49, 126);
        drawHLine(graphics, 2, 50, 124);
        popTransform();
    }

    public static final void drawValueRow(int i1, int i2) {
        drawSpriteAt(498224594956L, 0, i1);
        fillScreen(i2);
        popTransform();
    }

    public static final void drawTopLabel() {
        drawString(0, getFirstKeyLabel(), 6);
    }

    public static final void drawBottomLabel() {
        drawString(0, getSecondKeyLabel(), 10);
    }

    public static final void drawStatusBar(boolean z, int color) {
        if (z)
            drawValueRow(0, color);
        drawSprite(498224594956L);
        drawSprite(281973201174540L);
        drawTopLabel();
        drawBottomLabel();
        popTransform();
        popTransform();
    }

    public static final void drawProgressBar(String s) {
        Graphics g = graphics;
        if (s != null) {
            drawSprite(279181262858L);
            drawString(0, s, 3);
            popTransform();
        }
        drawSprite(2252010274422797L);
        fillScreen(0);
        g.setColor(16777215);
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        int total = counters[0];
        int cur = counters[1];
        // With no total yet, a fixed 3 out of 5 is shown, which also avoids a division by zero.
        if (total == 0) {
            cur = 3;
            total = 5;
        }
        int w = screenWidth - 4;
        int n4 = total;
        // cur is capped at total so the bar never overflows. For example, a width of 124, cur = 3
        // and total = 5 give a fill of 74.
        int fill = w * ((cur < n4) ? cur : n4) / total;
        g.setColor(16777215);
        g.fillRect(2, 2, fill, screenHeight - 4);
        popTransform();
    }

    public static final void showLocalizedDialog(int index) {
        if (hasPendingSound())
            showDialog(false, getName(77 + index), getName(84 + index));
    }

    public static final void updateDialog(boolean z, String title, String message) {
        if (hasPendingSound() || getCurrentSlotValue() != countU) {
            showDialog(z, title, message);
            drawStatusBar(true, 1998225);
            // The slot value is saved so that the panel is redrawn only when it changes or a sound
            // is pending.
            countU = getCurrentSlotValue();
        }
        drawListMenu();
    }

    public static final void showDialogIfActive(boolean z, String title, String message) {
        if (hasPendingSound()) {
            showDialog(z, title, message);
            TextPaginator li;
            if ((li = getCurrentSprite()) != null)
                drawPanelBorders();
            drawScreen(true, false);
            drawStatusBar(true, 1998225);
        }
    }

    public static final void showMessage(String s) {
        if (hasPendingSound()) {
            showDialog(false, null, null);
            drawStatusBar(true, 1998225);
        }
        drawProgressBar(s);
    }

    public static final void refreshScreen() {
        if (isLoaded())
            showDialogAndRefresh(false, null, null, false);
        drawStatusBar(true, 1998225);
    }

    public static final void drawMenuItem(int i1, int i2, boolean z, boolean z1, boolean z2) {
        Graphics g = graphics;
        // Row 0 is drawn only when a sound is pending or z1 is set; any other row is always drawn.
        if (i1 != 0 || hasPendingSound() || z1) {
            drawSpriteAt(377965510684L, 0, i1);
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
                drawSpriteAt(498224594956L, 0, i1);
                fillScreen(15591376);
                popTransform();
                if (i1 == 0) {
                    drawSpriteAt(489634660354L, 0, i1);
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
        if (i1 == 0)
            drawScreen(false, z2);
        drawSpriteAt(281822870765600L, 0, i1);
        drawOutfitAt(g, 16, 0, 0, i2);
        popTransform();
    }

    public static final int pulseValue(boolean z, int from, int to, int period) {
        if (!z)
            return from;
        int phase;
        // The phase runs as a triangle wave over 2 * period. It rises from 0 to period and then
        // falls back, so the result pulses between from and to.
        if ((phase = getElapsedTicks() % (period << 1)) > period)
            phase = (period << 1) - phase;
        return blendColor(from, phase, to, period - phase);
    }

    public static final boolean drawBoard(boolean z, boolean z1, int selected, boolean z2, int selector) {
        Graphics g = graphics;
        boolean z3;
        // The board background is drawn when a sound is pending, and otherwise only on every 16th
        // event. The return value reports whether this happened, so callers know when to redraw
        // the panels that sit over it.
        if (z3 = (hasPendingSound() || (eventCounter & 0xF) == 0)) {
            setClip3(0, 12, 128, 76);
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
            int count = activeLayer.inWorld ? 4 : 3;
            for (int m = 0; m < count; m++) {
                if (m == 3) {
                    if (z || z1)
                        drawSelector(118 * baseRow / 110 + 5, 61 * baseCol / 80 + 10, (z && z1), activeLayer.type - 0);
                    continue;
                }
                if (z || (!z1 && selected == m))
                    drawCursor(118 * colorsA[m] / 110 - 3 + 5, 61 * colorsB[m] / 80 - 3 + 10, colors[m], z && !z1 && selected == m);
            }
            popTransform();
            boolean cur;
            // Bit 4 of eventCounter switches the gauge between the current value and the best
            // value every 16 events.
            int best = (cur = ((eventCounter >> 4 & 0x1) == 0)) ? countE : bestScore;
            int temp = best;
            lastShownValue = best;
            drawGauge(false, 3840 - (colorIndex - baseY), 3840, temp, true, 3840, (cur && countE >= bestScore), 10329501, true);
            drawTextString(0, g, getName(77 + countD), screenWidth >> 1, 15, 17);
        }
        setClip3(0, 12, 128, 76);
        for (int i3 = 0; i3 < byteC; i3++) {
            byte kind = mapKind(bytesB[i3]);
            if (!z2 || selected == kind) {
                byte b1 = bytesA[i3];
                byte b2 = cellTypes[kind][b1];
                byte b3 = cellLevels[kind][b1];
                int tier = getTier(i3);
                int px = 118 * b2 / 110 + 5;
                int py = 61 * b3 / 80 + 10;
                // The selected kind pulses toward black over a 500-tick half period.
                g.setColor(pulseValue((kind == selected), colors[kind], 0, 500));
                drawButton(px, py, tier, (z2 && i3 == selector));
            }
        }
        popTransform();
        return z3;
    }

    public static final void drawSelector(int x, int y, boolean z, int value) {
        drawOutfitAt(graphics, 9, x, y, value);
        int x0 = x - 4 - 3;
        int y0 = y - 2 - 3;
        int x1 = x + 4 + 3;
        int y1 = y + 2 + 3;
        if (z) {
            graphics.setColor(16770048);
            drawFrameBox(x0, y0, x1, y1);
        }
    }

    public static final void drawCursor(int x, int y, int color, boolean z) {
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
        if (z) {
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

    public static final void drawButton(int x, int y, int size, boolean z) {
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
        if (z) {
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

    public static String getModeLabel(int i1) {
        int idx;
        return getName(idx = (i1 == 0) ? 43 : 41);
    }

    public static String getCountLabel() {
        int idx;
        return getName(idx = (mode2 == 0) ? 52 : 50);
    }

    // Fills the skyline bar tables, restarting whenever a lower bar is found,
    // then shifts all non-zero heights down by the minimum minus one.
    public static final void initTables() {
        int i1 = 0;
        int i2 = Integer.MAX_VALUE;
        outer:
        while (true) {
            int i3 = i2;
            // Bar values are derived from absolute sine values. Whenever a bar is lower than the
            // lowest seen so far, that height becomes the new minimum and the scan continues with
            // the next bar.
            while (i1 < 28) {
                int a1;
                byte b1 = (byte) ((((a1 = sinScaled(i1 * 36, 4)) < 0) ? -a1 : a1) + 4);
                int a2;
                int i4 = ((a2 = sinScaled(i1 * 45, 10)) < 0) ? -a2 : a2;
                int i5 = i1 * 76;
                int i6 = 13;
                int start = i5;
                int a3;
                byte b2 = (byte) (i4 + (((a3 = sinScaled(i5 + 90, i6)) < 0) ? -a3 : a3));
                barWidths[i1] = b1;
                barHeights[i1] = b2;
                i1++;
                if (b2 < i3) {
                    i2 = b2;
                    continue outer;
                }
            }
            // Subtracting min - 1 leaves the shortest non-zero bar at height 1.
            i3--;
            for (int i4 = 0; i4 < 28; i4++) {
                if (barHeights[i4] != 0)
                    barHeights[i4] -= i3;
            }
            return;
        }
    }

    public static void repaintAll() {
        drawResultPanel(true);
    }

    public static final void drawResultPanel(boolean z) {
        int total;
        int offset;
        if (countB == 0) {
            total = activeLayer.type;
            offset = 0;
        } else {
            total = countB;
            offset = 1;
        }
        // With no countB, the index comes from the layer type; otherwise it is countB - 1.
        int index = total - offset;
        if (drawBoard(z, (countB == 0), index, !z, z ? 0 : (int) byteA)) {
            drawMenuItem(0, index, true, false, true);
            int flag;
            // The fade-ins are skipped only for a redraw without z when the current level's status
            // count is 1 or less.
            if ((flag = (!z && countStatus(getCurrentLevel()) <= 1) ? 0 : 1) != 0) {
                drawSprite(7881724549988359L);
                drawFadeIn(true);
                popTransform();
                drawSprite(34340372360790023L);
                drawFadeIn(false);
                popTransform();
            }
            boolean bool = false;
            drawStatusBar(false, 1998225);
        }
    }

    public static final void updateDisplay() {
        if (hasPendingSound() || lastShownValue != countE) {
            countS = 40;
            drawHud(false, true, true, true, true);
            drawMenuItem(0, activeLayer.type, true, false, false);
            boolean bool = true;
            drawStatusBar(true, 15591376);
        }
    }

    public static final void handleInput2() {
        int unusedIndex = 0;
        if (animFrame2 != 0) {
            int elapsed;
            int target;
            // The elapsed time is mapped to a range and shifted down by 7, and the result never
            // goes below 0. After 300 ticks the unit retreats instead of moving.
            countS = (target = scaleToRange(elapsed = clock.ticks - animFrame2) - 7) >= 0 ? target : 0;
            drawHud(false, true, false, true, true);
            if (elapsed < 300) {
                setBaseRow(target, activeLayer.type);
            } else {
                retreatUnit(activeLayer.type, true);
            }
        } else {
            drawHud(true, true, true, true, true);
        }
        boolean bool = true;
        drawStatusBar(true, 15591376);
    }
}

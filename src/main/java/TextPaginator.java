/*
 * Splits one string into lines that fit a rectangular area, shows them a page at a time, and draws
 * the current page through Main. Line lengths are measured lazily and cached in a 100-entry table,
 * and computeStartOffset rebuilds the page's start offset by summing the cached lengths of earlier
 * lines. The text, page position and cache are static, so every instance shares one page state.
 * configure sets the area and fonts, and setText resets the position and runs layout, which fills
 * lineCount and hasMore for paint, input and paging.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPaginator {

    private int mode;
    private int areaWidth;
    public int areaHeight;
    private int textFont;
    private int headerFont;
    private int pageKey;
    public long area;
    private boolean holding = false;
    public boolean centered = false;
    public boolean scrollIn = false;
    public boolean pageBreaks = false;
    public static String text;
    public static int firstLine;
    public static int lineCount;
    public static int startOffset;
    // Cached length in characters of each line; -1 means not measured yet.
    private static short[] lineLengths = new short[100];
    public static int lastInputTime;
    public static int topMargin;
    public static int scrollOffset;
    public static int countedLine;
    public static int countedChars;
    public static boolean hasMore;

    public TextPaginator(int mode) {
        this.mode = mode;
    }

    public final void setHolding(boolean holding) {
        this.holding = holding;
        // Recording the tick restarts the key-repeat timing that handleInput measures from
        // lastInputTime.
        lastInputTime = Main.getTimerTick();
    }

    public final void paint(Graphics graphics) {
        this.paint(graphics, 0, 0);
    }

    private void paint(Graphics graphics, int x, int y) {
        Main.pushRegionAt(this.area, x, y);
        // 17 = HCENTER | TOP, 20 = LEFT | TOP
        int anchor = this.centered ? 17 : 20;
        // With topMargin at -1, as setText leaves it, lines start at y = scrollOffset; scrollIn
        // sets that to areaHeight, just below the area.
        Main.drawTextRuns(graphics, 0, topMargin + scrollOffset + 1, text, startOffset, lineLengths, firstLine, lineCount, this.headerFont, this.textFont, anchor);
        Main.popTransform();
    }

    public final void nextPage() {
        if (!isPaged()) {
            for (int line = countedLine; line < firstLine + lineCount - 1; line++) {
                countedChars += lineLengths[line];
            }
            countedLine = firstLine + lineCount - 1;
        } else {
            // While holding, a page that is still scrolled in is first snapped into place instead
            // of advancing.
            if (this.holding && scrollOffset > 0) {
                scrollOffset = 0;
            } else {
                firstLine += lineCount;
            }
            layout();
        }
        lastInputTime = Main.getTimerTick();
        Main.markRepaint(true);
    }

    private static boolean isPaged() {
        return true;
    }

    public final int getPageKey() {
        // isPaged is always true here, so this returns -128 when no text remains after the page or
        // while holding.
        if (!hasMore && isPaged() || this.holding) {
            return -128;
        }
        return this.pageKey;
    }

    public final void configure(long area, int textFont, int headerFont, int pageKey) {
        this.area = area;
        this.areaWidth = Main.unpackWidth(area);
        this.areaHeight = Main.unpackHeight(area);
        this.textFont = textFont;
        this.headerFont = headerFont;
        firstLine = 0;
        startOffset = 0;
        hasMore = true;
        this.pageKey = pageKey;
        // Cached lengths depend on the width and fonts, so they are cleared whenever the area
        // changes.
        clearLineLengths();
    }

    public final void setText(String newText) {
        text = newText;
        clearLineLengths();
        firstLine = 0;
        startOffset = 0;
        hasMore = true;
        // -1 cancels the +1 added in paint and layout, so the first line sits at the top of the
        // area.
        topMargin = -1;
        if (this.scrollIn) {
            // Start below the visible area so the text scrolls in
            scrollOffset = this.areaHeight;
            this.setHolding(true);
        } else {
            scrollOffset = 0;
        }
        countedLine = 0;
        countedChars = 0;
        lastInputTime = Main.getTimerTick();
        layout();
    }

    public final void update() {
        this.handleInput();
    }

    // Works out how many lines fit on the current page, measuring lines not yet cached.
    private void layout() {
        // Example: topMargin -1, areaHeight 36 and a 12-pixel font give heights of 12, 24 and 36,
        // so three lines fit and the loop then stops.
        int usedHeight = topMargin + 1;
        lineCount = 0;
        computeStartOffset();
        int offset = startOffset;
        int font = -1;

        while (offset < text.length() && usedHeight < this.areaHeight && firstLine + lineCount < 100) {
            font = Main.getLineFont(font, text, offset, this.headerFont, this.textFont);
            // The length is measured before the height check, so the first line that does not fit
            // is cached too and reused when the next page starts there.
            if (lineLengths[firstLine + lineCount] < 0) {
                lineLengths[firstLine + lineCount] = (short) Main.findLineBreak(font, this.areaWidth, text, offset);
            }

            usedHeight = usedHeight + Main.getTextHeight(font);
            // Mode 1 needs the line to end strictly inside the area; otherwise a line ending
            // exactly at areaHeight still fits.
            if (this.mode == 1 ? usedHeight < this.areaHeight : usedHeight <= this.areaHeight) {
                offset += lineLengths[firstLine + lineCount];
                if (this.mode != 1) {
                    lineCount++;
                }
            }

            // The measured length of the line just added is at index firstLine + lineCount - 1, so
            // this covers the line ending at offset; with lineCount still 0 no line was added and
            // the range is empty.
            int lineStart = lineCount > 0 ? offset - lineLengths[firstLine + lineCount - 1] : offset;
            int breakIndex;
            // A 'p' inside the last line ends the page when page breaks are enabled
            if ((breakIndex = Main.indexOfMarker(text, 'p', lineStart, offset)) >= lineStart && breakIndex < offset && this.pageBreaks) {
                break;
            }
        }

        // Setting hasMore to false blocks forward paging in handleInput and makes getPageKey
        // return -128.
        setHasMore(offset < text.length() && firstLine + lineCount < 100);
    }

    private static void computeStartOffset() {
        startOffset = 0;
        for (int line = 0; line < firstLine; line++) {
            startOffset += lineLengths[line];
        }
    }

    private void handleInput() {
        int now;
        // A negative result means no key press is due yet; otherwise the value becomes
        // lastInputTime once the page moves.
        if ((now = Main.getKeyRepeatState(lastInputTime, 800)) < 0) {
            return;
        }

        int action = Main.getDirectionMask();
        int previousFirstLine = firstLine;
        if (action == 1) {
            if (this.pageBreaks) {
                int offset = startOffset;
                int usedHeight = Main.getTextHeight(Main.getLineFont(-1, text, offset, this.headerFont, this.textFont));
                int breaksSeen = 0;
                // Step back line by line until a full page or the previous page break is reached
                for (; usedHeight <= this.areaHeight && firstLine > 0; usedHeight = usedHeight + Main.getTextHeight(Main.getLineFont(-1, text, offset, this.headerFont, this.textFont))) {
                    int lineStart = offset - lineLengths[firstLine - 1];
                    int breakIndex;
                    if ((breakIndex = Main.indexOfMarker(text, 'p', lineStart, offset)) >= lineStart && breakIndex < offset) {
                        if (breaksSeen != 0) {
                            break;
                        }
                        breaksSeen = 1;
                    }
                    firstLine--;
                    offset = lineStart;
                }
            } else {
                // Without page breaks, moving back goes one line at a time.
                firstLine = firstLine - 1;
            }
        } else if (action == 4) {
            int base;
            int step;
            // With page breaks, moving forward skips the whole page just shown; otherwise it moves
            // one line.
            if (this.pageBreaks) {
                base = firstLine;
                step = lineCount;
            } else {
                base = firstLine;
                step = 1;
            }
            firstLine = base + step;
        }

        if (firstLine < 0) {
            firstLine = 0;
        } else if (firstLine > previousFirstLine && !hasMore) {
            firstLine = previousFirstLine;
        }

        if (firstLine != previousFirstLine) {
            layout();
            Main.markRepaint(true);
            // Keeps the repeat timing tied to the key state that triggered this move.
            lastInputTime = now;
        }
    }

    private static void setHasMore(boolean more) {
        // Main.resetActiveCell runs only when the flag actually changes.
        if (more != hasMore) {
            hasMore = more;
            Main.resetActiveCell();
        }
    }

    private static void clearLineLengths() {
        for (int line = 0; line < 100; line++) {
            lineLengths[line] = -1;
        }
    }
}

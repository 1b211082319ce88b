/*
 * Lays out and draws a block of text inside a rectangular area. It has three modes: mode 1 scrolls
 * the text by pixels, mode 2 reveals it character by character, and any other mode pages it line
 * by line on key presses. setSource sizes the area and setText loads the text; after that, step is
 * called each tick, advance skips ahead, and paint draws the current state. layoutLine works out
 * which lines fit from lineStart onward and caches each line's character count in lineWidths; the
 * scroll routines move lineStart and the pixel offsets, then call it again. All text and position
 * state is static, so every instance shares one text and one scroll position, and only the area,
 * fonts, mode and flags belong to each instance.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollingText {
    private int mode;
    private int layoutWidth;
    public int maxExtent;
    private int textFont;
    private int headerFont;
    private int pageKey;
    public long area;
    private boolean paused = false;
    public boolean centered = false;
    public boolean scrollIn = false;
    public boolean pageBreaks = false;
    public static String text;
    public static int lineStart;
    public static int lineLength;
    public static int textOffset;
    /**
     * Character count of each laid-out line, indexed by absolute line number from the start of the
     * text; -1 marks a line not yet measured, and the 100 entries cap how many lines a text can
     * have.
     */
    private static short[] lineWidths = new short[100];
    public static int lastTickTime;
    /**
     * Pixel offset of the top line in mode 1; it becomes more negative as the top line scrolls up
     * out of the area.
     */
    public static int scrollPixels;
    /**
     * Remaining scroll-in delay in mode 1; paint adds it to the y offset, so the text sits that
     * many pixels lower until it reaches zero.
     */
    public static int pauseTicks;
    /**
     * Characters of line lineIndex revealed so far in mode 2.
     */
    public static int charProgress;
    public static int lineIndex;
    /**
     * Character offset into text of line lineIndex in mode 2.
     */
    public static int accumulatedOffset;
    /**
     * Pixel y of line lineIndex in mode 2, the summed heights of the lines already revealed on
     * this page.
     */
    public static int lineScrollOffset;
    public static boolean hasMore;

    public ScrollingText(int mode) {
        this.mode = mode;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        // Restarting the clock keeps time spent before the toggle from counting as elapsed scroll
        // time.
        lastTickTime = Main.currentTime();
    }

    public final void paint(Graphics graphics) {
        paintAt(graphics, 0, 0);
    }

    private void paintAt(Graphics graphics, int x, int y) {
        Main.beginArea(area, x, y);
        // 17 is Graphics.TOP|HCENTER and 20 is TOP|LEFT, the MIDP anchor constants.
        int textAnchor = centered ? 17 : 20;
        if (mode == 2 && !isLineFinished()) {
            if (Main.isFullRepaint()) {
                // Lines from lineStart up to lineIndex-1 are fully revealed, so they are redrawn
                // only on a full repaint.
                Main.drawTextLines(graphics, 0, 0, text, textOffset, lineWidths, lineStart, lineIndex - lineStart, headerFont, textFont, textAnchor);
            }
            // The current line's width is swapped for charProgress so drawTextLines draws only the
            // revealed prefix, then restored so the cached layout stays intact.
            short saved = lineWidths[lineIndex];
            lineWidths[lineIndex] = (short)charProgress;
            Main.drawTextLines(graphics, 0, lineScrollOffset, text, accumulatedOffset, lineWidths, lineIndex, 1, headerFont, textFont, textAnchor);
            lineWidths[lineIndex] = saved;
        } else {
            // After a scroll-in setText, scrollPixels is -1 and pauseTicks equals maxExtent, so y
            // starts at maxExtent, just below the area, and rises as pauseTicks counts down.
            Main.drawTextLines(graphics, 0, scrollPixels + pauseTicks + 1, text, textOffset, lineWidths, lineStart, lineLength, headerFont, textFont, textAnchor);
        }
        Main.endArea();
    }

    public final void advance() {
        // In mode 2 an unfinished page is completed at once: accumulatedOffset jumps over the
        // lines from lineIndex to the page's last line, and that line is shown whole.
        if (!isLineFinished()) {
            for (int index = lineIndex; index < lineStart + lineLength - 1; index++) {
                accumulatedOffset += lineWidths[index];
            }
            lineIndex = lineStart + lineLength - 1;
            charProgress = lineWidths[lineIndex];
        } else {
            // A pending scroll-in delay is dropped first, and only a later call turns the page.
            if (paused && pauseTicks > 0) {
                pauseTicks = 0;
            } else {
                // The next page starts after the lines shown. Mode 2 restarts the reveal at that
                // line, with accumulatedOffset caught up to it. Mode 1 steps back one line, so the
                // last, partly visible line becomes the top line at offset -1.
                lineStart += lineLength;
                if (mode == 2) {
                    charProgress = 0;
                    for (int index = lineIndex; index < lineStart; index++) {
                        accumulatedOffset += lineWidths[index];
                    }
                    lineIndex = lineStart;
                    lineScrollOffset = 0;
                }
                if (mode == 1) {
                    scrollPixels = -1;
                    lineStart--;
                }
            }
            layoutLine();
        }
        lastTickTime = Main.currentTime();
        Main.setRepaint(true);
    }

    private boolean isLineFinished() {
        boolean result = true;
        if (mode == 2) {
            // With lineStart 3 and lineLength 4, the page's last line is 6; the page is finished
            // only when lineIndex is 6 and charProgress has reached lineWidths[6].
            int atLastLine = lineIndex == lineStart + lineLength - 1 ? 1 : 0;
            int charsDone = charProgress >= lineWidths[lineIndex] ? 1 : 0;
            result = atLastLine != 0 && charsDone != 0;
        }
        return result;
    }

    public final int getPageKey() {
        // -128 is returned while paused or once the final page is fully shown; otherwise the
        // caller gets pageKey.
        if (!hasMore && isLineFinished() || paused) {
            return -128;
        }
        return pageKey;
    }

    /**
     * Resets the page position and the width cache but neither touches text nor lays it out again.
     */
    public final void setSource(long area, int textFont, int headerFont, int pageKey) {
        this.area = area;
        layoutWidth = Main.areaWidth(area);
        maxExtent = Main.areaHeight(area);
        this.textFont = textFont;
        this.headerFont = headerFont;
        lineStart = 0;
        textOffset = 0;
        hasMore = true;
        this.pageKey = pageKey;
        resetWidths();
    }

    /**
     * Resets all scroll and reveal state to the start of newText and lays out the first page
     * against the area size set by setSource.
     */
    public final void setText(String newText) {
        text = newText;
        resetWidths();
        lineStart = 0;
        textOffset = 0;
        hasMore = true;
        scrollPixels = -1;
        // With scrollIn the text starts paused, waiting maxExtent ticks before it scrolls.
        if (scrollIn) {
            pauseTicks = maxExtent;
            setPaused(true);
        } else {
            pauseTicks = 0;
        }
        charProgress = 0;
        lineIndex = 0;
        accumulatedOffset = 0;
        lineScrollOffset = 0;
        lastTickTime = Main.currentTime();
        layoutLine();
    }

    public final void step() {
        switch (mode) {
            case 1:
                scrollHorizontal();
                return;

            case 2:
                scrollCharacters();
                return;

            default:
                adjustLineCount();
                return;
        }
    }

    private void layoutLine() {
        // usedHeight starts at scrollPixels+1, so the hidden part of a partly scrolled top line
        // gives height back to the lines below it; for example, scrollPixels -5 starts at -4,
        // letting 4 more pixels fit.
        int usedHeight = scrollPixels + 1;
        lineLength = 0;
        recomputeOffset();
        int scanPos = textOffset;
        int font = -1;
        // Stops at the end of the text, when the area is full, or at the 100-line cap.
        while (scanPos < text.length() && usedHeight < this.maxExtent && lineStart + lineLength < 100) {
            font = Main.fontAt(font, text, scanPos, headerFont, textFont);
            // A width is measured once and reused on later layouts of the same line.
            if (lineWidths[lineStart + lineLength] < 0) {
                lineWidths[lineStart + lineLength] = (short)Main.lineCharCount(font, layoutWidth, text, scanPos);
            }
            usedHeight = usedHeight + Main.fontHeight(font);
            // Mode 1 counts a line that only partly fits, so the bottom line can be shown cut off,
            // but scanPos moves past it only if it fits entirely; other modes count a line only if
            // it fits whole, with its bottom exactly on the edge allowed.
            if (mode == 1 ? usedHeight < this.maxExtent : usedHeight <= this.maxExtent) {
                scanPos += lineWidths[lineStart + lineLength];
                if (mode != 1) {
                    lineLength++;
                }
            }
            if (mode == 1) {
                lineLength++;
            }
            int lineBegin = scanPos - lineWidths[lineStart + lineLength - 1];
            int match;
            // With pageBreaks a line containing 'p' ends the page.
            if ((match = Main.findChar(text, 'p', lineBegin, scanPos)) >= lineBegin && match < scanPos && pageBreaks) {
                break;
            }
        }
        // hasMore means more text remains to show, which gates forward scrolling and paging.
        setHasMore(scanPos < text.length() && lineStart + lineLength < 100 ? true : mode == 1 && scrollIn && textOffset < text.length());
    }

    /**
     * textOffset becomes the sum of the cached widths of the lines before lineStart, which is the
     * character index of the top line.
     */
    private static void recomputeOffset() {
        textOffset = 0;
        for (int index = 0; index < lineStart; index++) {
            textOffset += lineWidths[index];
        }
    }

    private void adjustLineCount() {
        int tickTime;
        // Main.keyRepeatTime gates key repeats with 800; a negative result means no step this
        // tick.
        if ((tickTime = Main.keyRepeatTime(lastTickTime, 800)) < 0) {
            return;
        }
        int action = Main.pressedAction();
        int previousStart = lineStart;
        // Action 1 pages back. With pageBreaks, lineStart walks up one line at a time while the
        // summed heights fit maxExtent; the first line found with 'p' is the break that ended the
        // previous page, and the walk stops at the second one, leaving it out.
        if (action == 1) {
            if (pageBreaks) {
                int scanPos = textOffset;
                int usedHeight = Main.fontHeight(Main.fontAt(-1, text, scanPos, headerFont, textFont));
                int sawBreak = 0;
                for (; usedHeight <= maxExtent && lineStart > 0; usedHeight = usedHeight + Main.fontHeight(Main.fontAt(-1, text, scanPos, headerFont, textFont))) {
                    int lineBegin = scanPos - lineWidths[lineStart - 1];
                    int match;
                    if ((match = Main.findChar(text, 'p', lineBegin, scanPos)) >= lineBegin && match < scanPos) {
                        if (sawBreak != 0) {
                            break;
                        }
                        sawBreak = 1;
                    }
                    lineStart--;
                    scanPos = lineBegin;
                }
            } else {
                lineStart = lineStart - 1;
            }
        } else if (action == 4) {
            int newStart;
            int newLength;
            if (pageBreaks) {
                newStart = lineStart;
                newLength = lineLength;
            } else {
                newStart = lineStart;
                newLength = 1;
            }
            lineStart = newStart + newLength;
        }
        // Moving back past the top clamps to 0, and a forward move is undone when hasMore shows
        // nothing is left below.
        if (lineStart < 0) {
            lineStart = 0;
        } else if (lineStart > previousStart && !hasMore) {
            lineStart = previousStart;
        }
        if (lineStart != previousStart) {
            layoutLine();
            Main.setRepaint(true);
            // Only a real move resets lastTickTime, to the value from keyRepeatTime.
            lastTickTime = tickTime;
        }
    }

    private void scrollHorizontal() {
        // While paused, mode 1 scrolls on its own with time; otherwise actions 1 and 4 move it 2
        // pixels at a time.
        if (paused) {
            int now = Main.currentTime();
            if (!hasMore) {
                return;
            }
            // Time since the last tick in scrollInterval units, at least 1, so each step moves by
            // at least one pixel or pause tick.
            int elapsed = (now - lastTickTime) / Main.scrollInterval;
            int minStep = 1;
            int delta = elapsed > minStep ? elapsed : minStep;
            lastTickTime = now;
            // The scroll-in delay drains first, and pixel scrolling starts only after it.
            if (pauseTicks > 0) {
                pauseTicks -= delta;
            } else {
                scrollPixels -= delta;
                int extra;
                // Once the top line has fully left the area it drops off: with height 12,
                // scrollPixels -11 and delta 2 gives -13, and 12 + -13 < 0, so lineStart grows and
                // scrollPixels becomes -1.
                if ((extra = Main.fontHeight(Main.fontAt(-1, text, textOffset, headerFont, textFont))) + scrollPixels < 0) {
                    lineStart++;
                    scrollPixels = extra + scrollPixels;
                }
            }
        } else {
            int action = Main.pressedAction();
            int previousPixels = scrollPixels;
            int previousPause = pauseTicks;
            int topLineHeight = Main.fontHeight(Main.fontAt(-1, text, textOffset, headerFont, textFont));
            // While a delay remains, keys move the text through pauseTicks instead of
            // scrollPixels.
            if (pauseTicks > 0) {
                if (action == 1) {
                    pauseTicks += 2;
                } else if (action == 4) {
                    pauseTicks -= 2;
                }
            } else {
                if (action == 1) {
                    scrollPixels = scrollPixels + 2;
                } else if (action == 4) {
                    scrollPixels = scrollPixels - 2;
                }
            }
            if (scrollPixels != previousPixels) {
                int nextValue;
                // Forward scrolling is refused at the end of the text; otherwise a top line that
                // has fully left is dropped as in the paused branch.
                if (scrollPixels < previousPixels) {
                    if (hasMore) {
                        if (topLineHeight + scrollPixels < 0) {
                            lineStart++;
                            scrollPixels = topLineHeight + scrollPixels;
                        }
                    } else {
                        scrollPixels = previousPixels;
                    }
                } else if (scrollPixels >= 0) {
                    if (lineStart > 0) {
                        lineStart--;
                        recomputeOffset();
                        nextValue = -Main.fontHeight(Main.fontAt(-1, text, textOffset, headerFont, textFont)) + scrollPixels;
                    } else {
                        nextValue = -1;
                    }
                    scrollPixels = nextValue;
                }
            }
            // No movement means no relayout or repaint.
            if (scrollPixels == previousPixels && pauseTicks == previousPause) {
                return;
            }
        }
        layoutLine();
        Main.setRepaint(true);
    }

    private void scrollCharacters() {
        // Each call either moves on to the next line once the current one is shown, or reveals
        // characters by elapsed time.
        if (!isLineFinished()) {
            int advanced;
            if ((advanced = charProgress >= lineWidths[lineIndex] ? 1 : 0) != 0) {
                charProgress = 0;
                // The finished line's height moves lineScrollOffset down, and its width moves
                // accumulatedOffset to the next line's first character.
                int breakAt = Main.fontAt(-1, text, accumulatedOffset, headerFont, textFont);
                lineScrollOffset = lineScrollOffset + Main.fontHeight(breakAt);
                accumulatedOffset += lineWidths[lineIndex];
                lineIndex++;
            } else {
                int now;
                // One character is revealed per 30 units of Main.currentTime(), capped at the line
                // width; for example, 75 units reveal 2 characters and lastTickTime moves to now,
                // dropping the other 15, while short ticks with no character due keep
                // accumulating.
                int steps = ((now = Main.currentTime()) - lastTickTime) / 30;
                int progress = charProgress + steps;
                short width = lineWidths[lineIndex];
                charProgress = progress < width ? progress : (int)width;
                if (steps > 0) {
                    lastTickTime = now;
                }
            }
            boolean changed;
            // Main is notified at the moment the page finishes.
            if (isLineFinished()) {
                Main.notifyTextState();
                changed = true;
            } else {
                changed = false;
            }
            Main.setRepaint(changed);
        }
    }

    private static void setHasMore(boolean more) {
        // Main is notified only when hasMore changes, not on every layout.
        if (more != hasMore) {
            hasMore = more;
            Main.notifyTextState();
        }
    }

    private static void resetWidths() {
        // Marks every line unmeasured so layoutLine measures against the current text and width.
        for (int index = 0; index < 100; index++) {
            lineWidths[index] = -1;
        }
    }
}

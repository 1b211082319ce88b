import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable
{

    /**
     * Picks one of two fixed color pairs by flag and hands both to drawBarColors; the pair values
     * are the only thing that differs between the two states.
     */
    public static void drawBar(Graphics g, int x, int y, int w, int h, boolean flag) {
        drawBarColors(g, x, y, w, h, flag ? 2496536 : 7759976, flag ? 5851467 : 11114891);
    }

    public static void drawEntity(Projectile e, int i) {
        long position = e.position;
        // Position packs x in the high 32 bits and y in the low 32 bits; each half is scaled by
        // 12/49152, so 49152 maps to 12 pixels.
        int j = (int)(position >> 32) * 12 / 49152;
        int k = (int)position * 12 / 49152;
        // The low 16 bits of heading, less range, scaled by i/256, offsets x; with i = 256 the
        // offset is taken unscaled.
        int l = j + (((e.heading & 0xffff) - e.range) * i >> 8);
        // The high 16 bits of heading give the y offset; the arithmetic shift keeps its sign.
        int i1 = k + (((e.heading >> 16) - e.range) * i >> 8);
        // The point radius is i/128, so i = 256 gives radius 2.
        drawPoint(Main.graphics, l, i1, i >> 7);
    }

    public static void drawPoint(Graphics g, int x, int y, int radius) {
        drawIconAt(g, 35, x, y, radius);
    }

    public static final int currentTime() {
        return RandomSource.next();
    }

    /**
     * Stores one entry in the first slot whose comboCount is 0; when all ten are taken the call
     * returns and the entry is dropped.
     */
    public static final void addSlot(int i, long l, long l1, int j)
    {
        int k;
        if((k = findFreeSlot()) == -1)
            return;
        // A comboCount of 1 is the only value drawSlots treats as live, so callers pass 1 for an
        // entry that should be drawn.
        comboCount[k] = i;
        longsA[k] = l;
        longsB[k] = l1;
        cellIndexes[k] = j;
    }

    public static final void drawPanel(Graphics g, int x, int y, int w, int h, boolean flag)
    {
        saveClip(g);
        setClip2(g, x, y, w, h);
        drawSlots(g, flag);
        restoreClip(g);
    }

    private static final void drawSlots(Graphics g, boolean flag)
    {
        // Only slots with comboCount 1 are drawn and then bounds-checked; any other nonzero value
        // keeps the slot reserved but undrawn.
        for(int i = 0; i < 10; i++)
            switch(comboCount[i])
            {
            case 1: // '\001'
                drawSlot(g, i, flag);
                updateSlot(i, true);
                break;
            }

    }

    public static final void clearSlots()
    {
        for(int i = 0; i < 10; i++)
            comboCount[i] = 0;
    }

    /**
     * Frees the slot once its position passes x 148 or y 124; with flag set it is also freed when
     * either coordinate goes below 0.
     */
    private static final void updateSlot(int i, boolean flag)
    {
        long l = longsA[i];
        int x = fromFixed((int)(l >> 32));
        int y = fromFixed((int)l);
        // 148 and 124 mark the far edges a slot may reach before it is dropped.
        if(y > 124 || x > 148)
            comboCount[i] = 0;
        if(flag && (x < 0 || y < 0))
            comboCount[i] = 0;
    }

    private static final int findFreeSlot()
    {
        for(int i = 0; i < 10; i++)
            if(comboCount[i] == 0)
                return i;

        return -1;
    }

    /**
     * longsB holds the slot's per-frame step, x high and y low; offsetY2 and offsetX3 are taken
     * off each half before it is applied.
     */
    private static final void drawSlot(Graphics g, int i, boolean flag)
    {
        long l = longsB[i];
        int cameraX = ((int)(l >> 32));
        int cameraY = ((int)l);
        // The x step is kept at 0 or above after the offset is subtracted.
        int tileX = (int)((cameraX - offsetY2 >= 0 ? cameraX - offsetY2 : 0));
        // The y step is kept at 0 or below, so slots only move up or stay still vertically.
        int tileY = (int)((cameraY - offsetX3 <= 0 ? cameraY - offsetX3 : 0));
        if(flag)
        {
            l = longsA[i];
            // x in the high half, y in the low half; both halves are added separately
            long step = ((long)tileX << 32) | tileY & 0xffffffffL;
            // The halves are added separately so that a carry out of y never reaches x.
            longsA[i] = ((long)((int)(step >> 32) + (int)(l >> 32)) << 32) | (int)step + (int)l & 0xffffffffL;
            // The clamped step is stored back, so the clamp and offset apply again on every later
            // frame.
            longsB[i] = step;
        }
        drawIconAt(g, 36, fromFixed((int)(longsA[i] >> 32)), fromFixed((int)longsA[i]), cellIndexes[i]);
    }

    public static void drawIcon(int x, int y) {
        drawIconAt(graphics, 23, x, y, roundTimer);
    }

    public final void resetRound() {
        focused2 = false;
        // While paused the coin count, attempts and round total carry over; otherwise roundTotal
        // starts at Integer.MIN_VALUE.
        if(!paused)
        {
            coinCount = 0;
            attempts = 0;
            roundTotal = 0x80000000;
        }
        enabled = false;
    }

    /**
     * Gives 320 at levels 0 and 1 and grows by 80 every two levels, for example 400 at level 2;
     * level 9 returns 720.
     */
    public static final int computeTimeLimit() {
        if(level == 9)
            return 720;
        else
            return (20 + 5 * (level >> 1)) << 4;
    }

    public final void startRound() {
        enabled = false;
        coinCount = 0;
        roundTotal = 0;
        roundTimer = 0;
        attempts = 0;
        lastPhase = 0;
        // A fresh game restarts at level 0 and recomputes the time limit; a paused game keeps
        // both.
        if(!paused)
        {
            level = 0;
            barWidth = computeTimeLimit();
        }
        // Teardown, layout and sprite reset come before the mode-specific start so each mode
        // begins from an empty world.
        exitLevel();
        initLayout();
        resetState();
        switch(dx)
        {
        case 3: // '\003'
            drawTitle();
            break;

        case 0: // '\0'
            midlet.startGame2();
            break;

        case 4: // '\004'
            midlet.initWaves();
            break;

        case 5: // '\005'
            midlet.resetBits();
            break;

        case 1: // '\001'
            midlet.resetSlots();
            break;

        case 2: // '\002'
            midlet.startGame3();
            break;
        }
        // baseScore is 1 during a round; endRound sets it back to 0.
        baseScore = 1;
        initMode();
    }

    public static void initLayout()
    {
        bestCombo = toFixed(48);
        boardOriginY = toFixed(48);
        // The scroll point sits 64 units right of the board x and 52 below the board y, both in
        // fixed point, packed with x high and y low.
        int tableBase = bestCombo + toFixed(64);
        int rowBase = boardOriginY + toFixed(52);
        setScroll(((long)tableBase << 32) | rowBase & 0xffffffffL);
        updateCamera2();
    }

    public static void endRound()
    {
        resumeLevel();
        shownScore = countE;
        if(paused)
        {
            // retreatUnit's result replaces coinCount only when the round was not won.
            int använt = retreatUnit(hits, enabled, false);
            if(!enabled)
                coinCount = använt;
            shownScore = countE;
        }
        if(dx == 4)
        {
            // Mode 4 drops both short arrays at round end, so they must be rebuilt before that
            // mode runs again.
            shortsA = null;
            shortsB = null;
        }
        switch(dx)
        {
        case 5: // '\005'
            midlet.resetTicks();
            break;

        case 0: // '\0'
            midlet.clearSession();
            break;

        case 2: // '\002'
            releaseScreen();
            break;
        }
        baseScore = 0;
        clearSlots();
    }

    public static void checkPause()
    {
        int i;
        // The flag word has 0x1002, a bit chosen by dx above 8192, and a bit chosen by idleTimer
        // above 524288; callers must keep dx and idleTimer small enough that these bits stay
        // apart.
        if(tryLoad(i = 0x1002 | 8192 << dx | 524288 << idleTimer))
            setPendingKey(45);
    }

    public static void tick() {
        roundTimer++;
        altPalette.advance();
        // lastPhase is the time left, the limit less the ticks since lastTickMark; it goes
        // negative once the limit runs out.
        lastPhase = (lastTickMark + barWidth) - roundTimer;
        if(lastPhase < 0)
        {
            roundTotal += coinCount;
            // The round is won once coinCount reaches health; paused play always counts as
            // enabled.
            enabled = paused || coinCount >= health;
            // Paused play and lost rounds both end with key 48; only a won, unpaused round moves
            // on to the next level with key 50.
            if(paused || !enabled)
            {
                setPendingKey(48);
                return;
            }
            level++;
            if(!paused)
                barWidth = computeTimeLimit();
            setPendingKey(50);
            return;
        }
        updateSprites();
        switch(dx)
        {
        case 3: // '\003'
            midlet.updateWorld();
            break;

        case 0: // '\0'
            midlet.tick2();
            break;

        case 1: // '\001'
            midlet.updateFrame();
            break;

        case 2: // '\002'
            midlet.updateSpawns();
            break;

        case 4: // '\004'
            midlet.tickStage();
            break;

        case 5: // '\005'
            midlet.updateBase();
            break;
        }
    }

    public static void updateTiming() {
        clearPressed();
        clearHeld();
        if(lastPhase < barWidth)
            lastPhase += Math.max(1, (barWidth - lastPhase) / 6);
        // After 2900 elapsed ticks the timer is re-based and key 49 is queued.
        if(getElapsedTicks() > 2900)
        {
            lastTickMark = roundTimer;
            setPendingKey(49);
        }
    }

    public static void advanceTimer() {
        if(lastPhase < barWidth)
            lastPhase += Math.max(1, (barWidth - lastPhase) >> 2);
        if(getElapsedTicks() > 2900)
        {
            lastTickMark = roundTimer;
            setPendingKey(51);
        }
    }

    public static void checkTimeout() {
        // Unpaused play at level 10 or above ends as a win at once with key 48; otherwise key 52
        // is queued after 4500 ticks.
        if(paused || level < 10)
        {
            altPalette.advance();
            if(getElapsedTicks() <= 4500)
                return;
            lastTickMark = roundTimer;
            setPendingKey(52);
        } else
        {
            enabled = true;
            setPendingKey(48);
            return;
        }
    }

    public static void initMode() {
        // Every mode sets countM to -1 and the timers to 0 before its own health target is read.
        countM = -1;
        attemptStartTime = 0;
        roundTimer = 0;
        coinCount = 0;
        switch(dx)
        {
        case 3: // '\003'
            health = getMaxScore();
            resetGame();
            break;

        case 0: // '\0'
            health = getLevelBonus();
            midlet.restartGame();
            break;

        case 4: // '\004'
            health = computeSpeed();
            midlet.resetStage();
            break;

        case 5: // '\005'
            health = computeRoundTotal();
            midlet.resetRepeat();
            break;

        case 1: // '\001'
            health = getScoreGoal();
            midlet.reloadLevel();
            break;

        case 2: // '\002'
            health = maxScore();
            midlet.startLevel();
            break;
        }
    }

    public static final void drawSpiral(Graphics g, int cx, int y, int angle, int startR, int endR, int amplitudeGrowth, int angleStep, int sway)
    {
        // Size, amplitude and sway are held in 8.8 fixed point so small steps add up over the
        // loop.
        int size = startR << 8;
        // Each row step is startR*150/256; a startR small enough to make this 0, or y smaller than
        // it, leads to a divide by zero below.
        int yStep = (startR * 150) >> 8;
        int radiusStep = ((endR - startR) << 8) / (y / yStep);
        int amplitude = 0;
        int amplitudeStep = ((amplitudeGrowth << 8) / (y / yStep));
        int swayStep = ((sway << 8) / (y / yStep));
        int swayOffset = 0;
        for(int yPos = y; yPos >= -endR; yPos -= yStep)
        {
            // The second sine term has a quarter of the weight; subtracting size>>9, half the
            // diameter, centers each disc on its x.
            int x = cx - ((swayOffset + sinScaled(angle * 10, amplitude)) + (sinScaled(angle * 25 + 60, amplitude) >> 2) >> 8) - (size >> 9);
            g.fillArc(x, yPos, size >> 8, size >> 8, 0, 360);
            size += radiusStep;
            amplitude += amplitudeStep;
            angle -= angleStep;
            swayOffset -= swayStep;
        }

    }

    public final void drawDoublePanel(Graphics g, int x, int y, int panelSize, int panelHeight, int panel1Start, int panel1Scrollamount, int panel2Start, int panel2Scrollamount)
    {
        drawSplitPanel(g, x, y, panelSize, panelHeight, panel1Start, panel1Scrollamount);
        // The second panel's width is 128 less the first width less y.
        drawSplitPanel(g, x, y, 128 - panelSize - y, panelHeight, panel2Start, panel2Scrollamount);
    }

    public static void drawSplitPanel(Graphics g, int x, int y, int w, int h, int scrollAreaStart, int scrollAreaScrollAmount)
    {
        drawIconAt(g, x, w, h, scrollAreaStart);
        drawIconAt(g, x, w, (104 - h) - y, scrollAreaScrollAmount);
    }

    public static String formatStatus()
    {
        setText(getName(0x6b));
        // prepareNumber writes the digits right-aligned in an 11-char buffer and returns the start
        // index, so 11 - index is the digit count.
        int namex = prepareNumber(countE - coinCount, charBuf, false);
        replacePlaceholder(textBuffer, 0, String.valueOf(charBuf, namex, 11 - namex));
        namex = prepareNumber(coinCount, charBuf, false);
        replacePlaceholder(textBuffer, 1, String.valueOf(charBuf, namex, 11 - namex));
        namex = prepareNumber(countE, charBuf, false);
        replacePlaceholder(textBuffer, 2, String.valueOf(charBuf, namex, 11 - namex));
        namex = prepareNumber(computeBonus(countD), charBuf, false);
        replacePlaceholder(textBuffer, 3, String.valueOf(charBuf, namex, 11 - namex));
        // Column 6 of row countD in table 16 is subtracted from countE.
        namex = prepareNumber(countE - levelTable[16][rowOffsets[16] * countD + 6], charBuf, false);
        replacePlaceholder(textBuffer, 4, String.valueOf(charBuf, namex, 11 - namex));
        return textBuffer.toString();
    }

    public static void drawLabel(long l, boolean flag, int i)
    {
        // i of 0, 1 or any other value picks icon 24, 25 or 26; the -6/-11 shift moves the icon's
        // top-left from the anchor.
        drawIconAt(graphics, i != 0 ? i != 1 ? 26 : 25 : 24, fromFixed((int)(l >> 32)) - 6, fromFixed((int)l) - 11, flag ? 0 : 1);
    }

    public static final void disposeSprites()
    {
        // The next link is read before the removal, because removeFromWorld can detach the current
        // sprite.
        for(Sprite sprite = activeScreen; sprite != null;)
        {
            Sprite sprite1 = sprite;
            sprite = sprite.nextActive();
            // Sprites of type 9, 12 and 17 stay alive across this dispose.
            if(sprite1.type != 9 && sprite1.type != 12 && sprite1.type != 17)
                sprite1.removeFromWorld();
        }

    }

    public static void resetState()
    {
        // While paused, active adds 1 to 3 more on top of bonusTotal, and the sum is capped at 5;
        // otherwise it is 0.
        active = paused ? Math.min(bonusTotal + (randomMod(3) + 1), 5) - bonusTotal : 0;
        // Loops until the list is empty, since each removal changes the head.
        for(; activeScreen != null;)
            activeScreen.removeFromWorld();

        if(!paused)
            level = 0;
    }

    public static void nextLevel()
    {
        countM = -1;
        attemptStartTime = roundTimer;
        active--;
        attempts++;
        Projectile.spawnTarget();
    }

    public static final void render(boolean flag)
    {
        if(hasPendingSound())
        {
            // The long literal packs two 32-bit halves for drawSprite.
            drawSprite(51547996264L);
            fillScreen(15591376);
            popTransform();
        }
        switch(dx)
        {
        case 3: // '\003'
            midlet.render2(flag);
            break;

        case 0: // '\0'
            midlet.paintTitle();
            break;

        case 1: // '\001'
            midlet.paintGame(flag);
            break;

        case 2: // '\002'
            midlet.drawFrame(flag);
            break;

        case 4: // '\004'
            midlet.drawScene();
            break;

        case 5: // '\005'
            drawCredits();
            break;
        default:
            break;
        }
        // The shown value is the live coin count when flag is set and the frozen shownScore
        // otherwise; 720 is the largest limit computeTimeLimit returns.
        drawDialog(true, lastPhase, barWidth, flag ? coinCount : shownScore, getCurrentSlot() != 67, 720, !paused && coinCount >= health, 14758191, true);
    }

    public static final void drawTimeRemaining()
    {
        if(paused)
        {
            // Elapsed time in whole seconds picks a text index after 0x92.
            drawMessage(getName(0x92 + getElapsedTicks() / 1000), "", 1000);
            return;
        } else
        {
            drawScore();
            return;
        }
    }

    public static final void drawScore()
    {
        setText(getName(0x97));
        int num = prepareNumber(health, charBuf, false);
        replacePlaceholder(textBuffer, 0, String.valueOf(charBuf, num, 11 - num));
        String s2 = textBuffer.toString();
        setText(getName(0x96));
        replacePlaceholder(textBuffer, 0, String.valueOf(level + 1));
        drawMessage(textBuffer.toString(), s2, 3000);
    }

    public static void drawResultScreen()
    {
        setClip3(0, 12, 128, 104);
        String s = getName(paused ? 0x95 : enabled ? 0x77 : 0x78);
        int k = 52;
        if(getElapsedTicks() < 1500)
        {
            // Swings 540 degrees over 1500 ticks while the height shrinks from 52 to 0, so the
            // text bounces down and settles at y 52.
            int l = (360 + 180) * getElapsedTicks() / 1500;
            int i = 52 * (1500 - getElapsedTicks()) / 1500;
            int bounce = sinScaled(l + 90, i);
            k = 52 - (bounce >= 0 ? bounce : -bounce);
        }
        drawTextString(0, graphics, s, 64, k - (paused ? 0 : getTextHeight(0)), 17);
        if(!paused)
        {
            setText(getName(0x98));
            int num = prepareNumber(coinCount, charBuf, false);
            replacePlaceholder(textBuffer, 0, String.valueOf(charBuf, num, 11 - num));
            String s1 = textBuffer.toString();
            drawTextString(0, graphics, s1, 64, k, 17);
            setText(getName(153));
            num = prepareNumber(health, charBuf, false);
            replacePlaceholder(textBuffer, 0, String.valueOf(charBuf, num, 11 - num));
            String s2 = textBuffer.toString();
            drawTextString(0, graphics, s2, 64, k + getTextHeight(0), 17);
        }
        popTransform();
    }

    public static int drawBackdrop(Graphics g, int x, int y)
    {
        g.fillRect(x, y, 128, 104 - y);
        int yOffset = 0;
        yOffset = (104 - y) >> 1;
        g.fillRect(x, y - yOffset, 128 - x, yOffset);
        return yOffset;
    }

    public static void drawMessage(String s, String s1, int i1)
    {
        setClip3(0, 12, 128, 104);
        int i;
        // Maps the cycle to 0..290 degrees and holds at 90 from 90 to 180, so the text rises,
        // pauses and then falls.
        if((i = (getElapsedTicks() % i1 * 290) / i1) > 90 && i <= 180)
            i = 90;
        else
        if(i > 180)
            i -= 90;
        i = i >= 0 ? i : 0;
        i = i <= 180 ? i : 180;
        int j = sinScaled(i, 52);
        j = j >= 0 ? j : -j;
        // Past 90 the text moves into the lower half, from 52 to 104.
        if(i > 90)
            j = 104 - j;
        if(s != null)
            drawTextString(0, graphics, s, 64, j, 3);
        if(s1 != null)
            drawTextString(0, graphics, s1, 64, j + getTextHeight(0), 3);
        popTransform();
    }

    public static void drawHeader(Graphics g, int height)
    {
        fillGradient(g, height, 12, 116, 2263278, 13493499);
    }

    public static void drawFooter(Graphics g, int height, int top, int bottom)
    {
        fillGradient(g, height, 12, 117, top, bottom);
    }

    // Fills two side strips with a 16-step vertical gradient from top to bottom color.
    public static void fillGradient(Graphics g, int height, int leftWidth, int rightX, int top, int bottom)
    {
        int y = 0;
        // The height is split into 16 bands; the remainder of height/16 is left unfilled.
        int blockHeight = height >> 4;
        int startR = top & 0xff0000;
        // Green and blue are shifted into the top byte range so that the 16-step increments keep
        // their fraction bits.
        int startG = (top & 0xff00) << 8;
        int startB = (top & 0xff) << 16;
        int rStep = ((bottom & 0xff0000) - startR) >> 4;
        int gStep = (((bottom & 0xff00) << 8) - startG) >> 4;
        int bStep = (((bottom & 0xff) << 16) - startB) >> 4;
        for(int idx16 = 0; idx16 < 16; idx16++)
        {
            g.setColor(((startR & 0xff0000) | (startG >> 16) << 8 | startB >> 16));
            g.fillRect(0, y, leftWidth, blockHeight);
            // A left strip 128 wide already covers the screen, so the right strip is skipped.
            if(leftWidth != 128)
                g.fillRect(
                        rightX,
                        y,
                        128 - rightX,
                        blockHeight);
            y += blockHeight;
            startR += rStep;
            startG += gStep;
            startB += bStep;
        }

    }

    // Draws the board frame and its grid of three rows by four cells.
    public static void drawBoard(Graphics g)
    {
        saveClip(g);
        g.setClip(12, 0, 104, 104);
        g.setColor(levelTable[8][rowOffsets[8] * barTarget + 2]);
        g.fillRect(12, 0, 104, 104);
        int l1 = 0;
        restoreClip(g);
        int k = 0;
        k = levelTable[8][rowOffsets[8] * barTarget + 1];
        g.setColor(0);
        drawVLine(g, 12, 0, 104);
        drawVLine(g, 116, 0, 104);
        g.setColor(levelTable[8][rowOffsets[8] * barTarget + 0]);
        drawVLine(g, 13, 0, 104);
        drawVLine(g, 115, 0, 104);
        g.setColor(0xaaaaaa);
        g.fillRect(13, 0, 103, 5);
        g.setColor(16777215);
        g.fillRect(14, 1, 100, 2);
        g.setColor(k);
        g.fillRect(13, 5, 103, 2);
        for(int i1 = 0; i1 < 3; i1++)
        {
            for(int j1 = 0; j1 < 4; j1++)
            {
                // Cells are 23 pixels apart from x 22 and 31 apart in rows from y 5.
                int k1 = 20 + j1 * 23 + 2;
                l1 = 5 + i1 * 31;
                g.setColor(0x777777);
                g.fillRect(k1, l1, 15, 22);
                g.setColor(0x444444);
                g.fillRect(k1 + 2, l1 + 5, 11, 17);
                g.setColor(0x777777);
                g.fillRect(k1 + 2, l1 + 5, 1, 1);
                g.fillRect((k1 + 2 + 11) - 1, l1 + 5, 1, 1);
                g.setColor(0xffffff);
                g.fillRect(k1 - 2, l1 - 2, 19, 2);
                g.fillRect(k1 - 2, l1 - 2, 2, 24);
                g.fillRect(k1 + 15, l1 - 2, 2, 24);
                g.setColor(8406609);
                drawHLine(g, k1, l1, (k1 + 15) - 1);
                drawVLine(g, k1, l1, l1 + 22);
                drawVLine(g, (k1 + 15) - 1, l1, l1 + 22);
                drawHLine(g, k1 - 2, l1 - 3, k1 + 15 + 1);
                drawVLine(g, k1 - 3, l1 - 2, l1 + 22);
                drawVLine(g, k1 + 15 + 2, l1 - 2, l1 + 22);
                drawLine(g, k1 - 2, l1 - 2, k1 - 1, l1 - 1);
                drawLine(g, k1 + 15 + 1, l1 - 2, k1 + 15, l1 - 1);
                g.setColor(13382451);
                g.fillRect(k1 - 3, l1 + 22 + 1, 21, 3);
                g.setColor(10030090);
                drawHLine(g, k1 - 1, l1 + 22 + 3, k1 + 15 + 1);
                g.setColor(0);
                drawHLine(g, k1 - 2, l1 + 22, k1 + 15 + 1);
                drawHLine(g, k1 - 2, l1 + 22 + 4, k1 + 15 + 1);
                drawVLine(g, k1 - 3, l1 + 22 + 1, l1 + 22 + 3);
                drawVLine(g, k1 - 3 + 15 + 5, l1 + 22 + 1, l1 + 22 + 3);
                g.setColor(levelTable[8][rowOffsets[8] * barTarget + 1]);
                g.fillRect(k1 - 2, l1 + 22 + 5, 19, 2);
            }

        }

        // After the loop l1 holds the last row's y, 67; adding 30 places the bottom bar at 97.
        l1 += 30;
        g.setColor(0xaaaaaa);
        g.fillRect(13, l1, 103, 5);
        g.setColor(16777215);
        g.fillRect(14, l1 + 1, 100, 2);
        g.setColor(k);
        g.fillRect(13, l1 + 5, 103, 2);
    }

    public static GameView gameView;
    public static Main midlet;
    public static Graphics graphics;
    public static int gameState;
    private static Object lock;
    private static int initialLives = 3;
    public static int frameCounter;
    private static Image[] images;
    private static int menuSelection;
    private static int menuOffset;
    private static long lastFrameTime;
    public static int[][] levelTable;
    public static int[] rowOffsets;
    public int keyState;
    public static int keyFlags;
    private static final RandomSource altRandom;
    private static int soundIndex;
    private static int[] tempValues;
    private static int[] scoreTable;
    private static int creditsOffset;
    private static int[] bonusTable;
    public static final int bonusBase;
    public static final byte[] resourceData;
    public static Sprite activeScreen;
    public static StringBuffer textBuffer;
    private static byte soundVolume;
    public static boolean paused;
    public static final byte[] levelData;
    public static final byte[] soundData;
    public static int modeFlags;
    public static int comboBonus;
    public static char[] charBuf;
    private static final int offsetX3;
    private static final int offsetY2;
    private static int[] comboCount;
    private static long[] longsA;
    private static long[] longsB;
    private static int[] cellIndexes;
    public static int idleTimer;
    public static int baseScore;
    public static final RandomSource altPalette;
    public static int dx;
    public static int coinCount;
    public static int roundTotal;
    public static int attempts;
    public static int level;
    public static int health;
    public static int barWidth;
    public static boolean enabled;
    public static int active;
    public static int barTarget;
    public static int hits;
    public static int countM;
    public static int attemptStartTime;
    public static int bestCombo;
    public static int boardOriginY;
    public static int roundTimer;
    private static int lastTickMark;
    public static int lastPhase;
    public boolean focused2;
    public int selectedIndex = -1;
    private Worker worker;
    private static long startTime;
    public static short[] shortsA;
    public static short[] shortsB;
    public int menuX;
    public int menuY;
    public int menuItem;
    public static boolean[] unlocked;
    public static int gamesPlayed;
    public static int gamesWon;
    public static int bestRound;
    public static int countD;
    public static int countE;
    public static int highScore;
    public static int bonusTotal;
    public static int totalAttempts;
    public static int totalHits;
    public static int[] scores;
    public static int soundOption;
    public static int vibraOption;
    public static int languageIndex;
    public static int difficulty;
    public static int stageIndex;
    public static int replayCount;
    public static int shownScore;
    public static final int[] colors;
}

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {
    public static GameCanvas screen;
    public static Display display;
    public static Main midlet;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    private static final byte[] buffer = new byte[9];
    private static boolean ready = true;
    private static boolean initialized;
    private static boolean soundOn;
    private static boolean flagX;
    private static boolean dirty4;
    private static boolean checkStarted;
    private static Image[] images;
    private static byte[] saveData;
    private static boolean flagA;
    private static boolean backgroundDrawn;
    private static long heldKeysNeg;
    private static long lastTime2;
    public static int[][] levelTable;
    public static int[] rowOffsets;
    public int languageCount;
    public int languageIndex;
    private static final TextPaginator[] actions;
    public static int mode2;
    public static int level2;
    public static int cursor2;
    public static int eventCounter;
    private static int[] durations;
    private static final RandomSource rng;
    private static int tickCounter;
    private static int[] keyStates;
    private static int[] keyTimers;
    private static int stateTimeLimit;
    private static int keyCount;
    private static boolean dirty;
    private static boolean flagE;
    private static boolean animating;
    private static TextPaginator activeMenu;
    private static int itemCount;
    private static boolean flagG;
    private static boolean flagH;
    private static boolean flagI;
    private static int minLimit;
    private static int[] fallTimes;
    public static final int bonusC;
    public static final byte[] barWidths;
    public static boolean dirty2;
    public static boolean flagSaved;
    public static boolean active2;
    private static int labelCount;
    public static final byte[] labelKinds;
    public static Sprite activeLayer;
    private static byte inputC;
    private static byte inputE;
    public static boolean paused;
    public static final byte[] colorsB;
    private static boolean flagP;
    private static int randomPool;
    private static int poolIndex;
    private static final int offsetX3;
    private static final int offsetY2;
    public static int bState;
    public static int baseScore;
    public static final RandomSource altPalette;
    public static int dx;
    public static int roundTotal;
    public static int level;
    public static boolean enabled;
    public static int barTarget;
    public static int boardOriginY;
    public static int boardOriginX;
    private static int lastTickMark;
    public boolean focused2;
    public int cellIndex = 0;
    private int activeCount;
    private int pendingBonus;
    private static int selectedColumn;
    private static int selectedX;
    private long cursorPos;
    private int activeCount2;
    private int dropCounter;
    private int lastDropTick;
    private int dropKind;
    private int panelHeight;
    public int animFrame;
    private static long frameStart;
    private int delay = 20;
    public static int slotA;
    public static int slotB;
    public static int slotC;
    public static int cursorX;
    public static int cursorY;
    public static int offsetX;
    public static int displayX;
    public static int displayY;
    public static int cellY2;
    public static int coolDown;
    public static int flash;
    private static int bufferIndex;
    public int fieldA;
    public int fieldB;
    public int fieldC;
    public int fieldD;
    public int fieldE;
    public int fieldF;
    public int fieldG;
    public int fieldK;
    public int fieldL;
    public Unit cameraView;
    public static boolean nightMode;
    public static boolean musicOn;
    public static boolean[] cellFlags;
    public static int[] cellScores;
    public static int countA;
    public static int countB;
    public static byte byteA;
    public static int countC;
    public static byte byteB;
    public static int countD;
    public static int countE;
    public static int bestScore;
    public static int bonusTotal;
    public static int baseY;
    public static boolean flagQ;
    public static boolean flagR;
    public static int[] arrayB;
    public static boolean flagS;
    public static boolean flagT;
    private static int bufferA;
    private static int bufferB;
    public static int shakeY;
    public static int countM;
    public static int countN;
    private static int bufferC;

    private static final void runAction(int action) {
        switch (action) {
            case 1:
                Main.midlet.refreshLanguageCount();
                return;
            case 2:
                Main.midlet.findLanguage();
                return;
            case 3:
                Main.midlet.selectLanguage();
                return;
            case 4:
                Main.midlet.nextLanguage();
                return;
            case 5:
                Main.midlet.previousLanguage();
                return;
            case 6:
                startRound2();
                return;
            case 7:
                pauseRound();
                return;
            case 8:
                updateRound();
                return;
            case 9:
                dropStep();
                return;
            case 10:
                refillSlots();
                return;
            case 11:
                resetTiming();
                return;
            case 12:
                countC = 1;
                return;
            case 13:
                countC = 2;
                return;
            case 14:
                countC = 0;
                return;
            case 15:
                cycleSelection();
                return;
            case 16:
                resetSelectionState();
                return;
            case 17:
                playSound(7);
                return;
            case 18:
                resetLabels();
                return;
            case 19:
                advanceLabels();
                return;
            case 20:
                spawnBonus();
                return;
            case 21:
                flagR = true;
                return;
            case 22:
                flagR = false;
                clearPending();
                return;
            case 23:
                setSlotValueForCurrent(0);
                return;
            case 24:
                playSound(1);
                return;
            case 25:
                Main.midlet.reset2();
                return;
            case 26:
                Main.midlet.resetState2();
                return;
            case 27:
                loadSettings();
                return;
            case 28:
                checkRestart();
                return;
            case 29:
                checkStart();
                return;
            case 30:
                checkResume();
                return;
            case 31:
                return;
            case 32:
                Main.midlet.resetHud();
                return;
            case 33:
                enterFieldMode();
                return;
            case 34:
                exitFieldMode();
                return;
            case 35:
                toggleFieldMode();
                return;
            case 36:
                startSelection();
                return;
            case 37:
                confirmSelection();
                return;
            case 38:
                paused = true;
                return;
            case 39:
                stopSound();
                return;
            case 40:
                playSound(0);
                return;
            case 41:
                Main.midlet.resetAll();
                return;
            case 42:
                handleKeyPress();
                return;
            case 43:
                Main.midlet.resetPool();
                return;
            case 44:
                resetOffsets();
                return;
            case 45:
                byteA = randomIndex(getCurrentLevel(), 0, 1);
                return;
            case 46:
                resetOffset();
                return;
            case 47:
                flagT = true;
                return;
            case 48:
                flagT = false;
                return;
            case 49:
                clearSelection();
                return;
            case 50:
                openSettings();
                return;
            case 51:
                Main.midlet.handleSelect();
                return;
            case 52:
                enableHelp();
                return;
            case 53:
                disableHelp();
                return;
            case 54:
                Main.midlet.handleMove();
                return;
            case 55:
                toggleMode();
                return;
            case 56:
                dirty2 = true;
                return;
            case 57:
                Main.midlet.beginIntro();
                return;
            case 58:
                Main.midlet.beginLevel();
                return;
            case 59:
                stopRound();
                return;
            case 60:
                resetTimer();
                return;
            case 61:
                advanceStep();
                return;
            case 62:
                Main.midlet.resetRound();
                return;
            case 63:
                active2 = false;
                // The sound index shifts with bState; case 76 sets bState to randomMod(3), which,
                // if it returns 0 to 2, picks sounds 4 to 6.
                playSound(4 + bState);
                return;
            case 64:
                clearDirty();
                return;
            case 65:
                altPalette.reset();
                return;
            case 66:
                checkTimeout();
                return;
            case 67:
                initMode();
                return;
            case 68:
                Main.midlet.resetBoard();
                return;
            case 69:
                altPalette.selectSecond();
                // Each palette choice is paired with its baseScore (first 2, second 3, third 4);
                // condition 12 treats baseScore 0 as no choice.
                baseScore = 3;
                active2 = true;
                stopSound();
                return;
            case 70:
                Main.midlet.focused2 = false;
                return;
            case 71:
                Main.midlet.focused2 = true;
                // Pressed and held keys are cleared when focus returns, so a key held during the
                // focus loss is not read as new input.
                clearPressed();
                clearHeld();
                return;
            case 72:
                Main.midlet.startRound();
                return;
            case 73:
                endRound();
                return;
            case 74:
                playSound(8);
                return;
            case 75:
                playSound(4 + bState);
                return;
            case 76:
                Main.midlet.reset2();
                // reset2 runs before bState is set, so whatever reset2 does does not see the new
                // value.
                bState = randomMod(3);
                return;
            case 77:
                checkPause();
                return;
            case 78:
                altPalette.selectFirst();
                baseScore = 2;
                return;
            case 79:
                altPalette.selectSecond();
                baseScore = 3;
                return;
            case 80:
                altPalette.selectThird();
                baseScore = 4;
                return;
            case 81:
                tick();
                return;
            case 82:
                updateTiming();
                return;
            case 83:
                advanceTimer();
                return;
            case 84:
                dx = cursor2;
                return;
            case 85:
                {
                    // countA collects bits: 2 for a new cell score, 1 for the cell's first flag, 4
                    // for a first flag with the bonus applied, 8 for an already flagged cell.
                    // Condition 17 tests whether any bit is set.
                    countA = 0;
                    // Integer.MIN_VALUE marks a round with no total, so it never replaces a stored
                    // cell score; equal totals do replace it.
                    if ((roundTotal != Integer.MIN_VALUE && roundTotal >= cellScores[dx])) {
                        cellScores[dx] = roundTotal;
                        countA |= 2;
                    }
                    if (enabled) {
                        // The bonus is applied only the first time a cell is flagged, so replaying
                        // a cell gives no second bonus.
                        if (!cellFlags[dx]) {
                            cellFlags[dx] = true;
                            if (hasFlagQ()) {
                                applyBonus();
                                countA |= 4;
                            } else {
                                countA |= 1;
                            }
                        } else {
                            countA |= 8;
                        }
                        return;
                    } else {
                        return;
                    }
                }
            case 86:
                barTarget = 6;
                paused = false;
                return;
        }
    }

    private static final void dispatchKey(int keyCode) {
        // 0xFF is the empty marker in the packed byte, so no thread starts for it.
        if (keyCode == 0xFF)
            return;
        startThread(keyCode);
    }

    private static final void processStep() {
        // The state counter indexes durations, and that value indexes keyTimers; both arrays must
        // be long enough for every state.
        int i = durations[tickCounter];
        processKey(keyTimers[i]);
    }

    // 0 does nothing; negative codes are special commands, codes from 76 start a sequence
    private static final boolean runCommand(int command) {
        // Returns false only for 0, which means no command; every other code counts as handled.
        if (command != 0) {
            // -3 is accepted without doing anything.
            if (command == -3) {
                return true;
            }
            boolean set = false;
            int slot = 0;
            if (command == -2) {
                processStep();
            } else if (command == -1) {
                quitGame();
            } else {
                if (command == -4) {
                    // -4 takes its slot from fallTimes for the current state and passes true as
                    // the second argument; plain positive codes pass false.
                    set = true;
                    slot = fallTimes[tickCounter];
                } else {
                    // Codes 76 and above name sequences, not slots, so direct slot numbers must
                    // stay below 76.
                    if (command >= 76) {
                        runSequence(command);
                        return true;
                    }
                    set = false;
                    slot = command;
                }
                setCurrentSlot(slot, set);
            }
            return true;
        }
        return false;
    }

    private static final void quitGame() {
        // The state counter is reset and the queue cleared before the MIDlet is destroyed, so
        // nothing queued runs during shutdown.
        tickCounter = 0;
        clearQueue();
        Main.midlet.destroyApp(true);
        Main.midlet.notifyDestroyed();
    }

    // Walks the sequence's entries until one whose condition holds, then runs its action and command
    private static final void runSequence(int command) {
        // The starting entry index for a sequence is read from row (command - 76) of table 2, so
        // command 76 uses row 0 and command 80 uses row 4.
        int k = levelTable[2][rowOffsets[2] * (command - 76) + 0];
        // The loop has no bound of its own; it ends only when some entry's condition passes, so
        // every sequence must end with an entry whose condition always holds, such as code 0.
        while (true) {
            // Each entry packs three fields: condition code in bits 0-7, action in bits 8-15,
            // follow-up command from bit 16 up.
            int j = levelTable[3][rowOffsets[3] * k + 0];
            if (checkCondition(j & 0xff)) {
                runAction((j >> 8) & 0xff);
                // The follow-up command may itself start another sequence, so sequences can chain;
                // a loop of commands that never reaches 0 never returns.
                runCommand(j >>> 16);
                return;
            }
            k++;
        }
    }

    // Codes above 127 test the negated condition
    private static final boolean checkCondition(int code) {
        // Codes with no case here, including 0 and 128, leave result true, so 0 always passes and
        // 128 always fails.
        boolean result = true;
        // Only the low seven bits select the test; the top bit is handled by the inversion below,
        // so 1 and 129 read the same flag.
        switch (code & 0x7F) {
            case 1:
                result = Main.midlet.isLanguageMissing();
            break;
            case 2:
                result = (countD >= 7);
            break;
            case 3:
                result = flagSaved;
            break;
            case 4:
                result = flagQ;
            break;
            case 5:
                result = (byteB == 2 || byteB == 1 || byteB == 4);
            break;
            case 6:
                result = isGameLinkEnabled();
            break;
            case 7:
                result = flagR;
            break;
            case 8:
                result = flagT;
            break;
            case 9:
                result = (countStatus(getCurrentLevel()) > 0);
            break;
            case 10:
                result = dirty2;
            break;
            case 11:
                result = isLevelComplete();
            break;
            case 12:
                result = (baseScore != 0);
            break;
            case 13:
                result = active2;
            break;
            case 14:
                result = paused;
            break;
            case 15:
                result = musicOn;
            break;
            case 16:
                result = midlet.focused2;
            break;
            case 17:
                result = (countA != 0);
            break;
            case 18:
                result = nightMode;
            break;
        }
        // A code above 127 inverts the result: for example 0x83 tests flagSaved and passes only
        // when flagSaved is false, while 0x03 passes only when it is true.
        if (code > 127 == !result)
            result = true;
        else
            result = false;
        return result;
    }

    public static final void paintScreen(Graphics g) {
        keyCount = getTimerTick();
        // Returning here skips the rest, so flagI is not set and the entry steps in handleTick
        // keep waiting.
        if (!shouldRedraw())
            return;
        dirty = false;
        // animating keeps the previous flagE value only for this paint and is cleared at the end;
        // flagE is reset so a request is used once.
        animating = flagE;
        flagE = false;
        setGraphics(g);
        switch (tickCounter) {
            case 2: {
                Main midlet = Main.midlet;
                Graphics gfx3 = graphics;

                String items = "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano";

                clear2(gfx3, 0, 0, 128, 128);
                gfx3.setColor(0xffffff);
                gfx3.fillRect(0, 0, 128, 128);
                Font f2 = getDefaultFont();
                int preferredItemHeight = f2.getHeight() + 2;
                // The divisor becomes 1 when there are no languages, to avoid division by zero;
                // with a font height of 12, an item height of 14 and 5 languages, h is (128 - 14)
                // / 5 = 22 and the row step is 14.
                int h = (128 - preferredItemHeight) / (midlet.languageCount == 0 ? 1 : midlet.languageCount);
                int adj = preferredItemHeight < h ? preferredItemHeight : h;
                gfx3.setFont(f2);
                int start = 0;
                // The list is centred: half the free height minus half the list height, so 5 rows
                // of 14 start at 57 - 35 = 22.
                int row = ((128 - preferredItemHeight) >> 1) - ((midlet.languageCount * adj) >> 1);
                // If languageCount is more than the five names given, indexOf from past the end
                // returns -1 and the extra rows draw empty substrings.
                for (int col = 0; col < midlet.languageCount; col++, row += adj) {
                    // Names are taken one by one between commas; the last name has no trailing
                    // comma, so the string length ends it.
                    int value = items.indexOf(',', start);
                    if (value == -1)
                        value = items.length();
                    if (midlet.languageIndex == col) {
                        gfx3.setColor(0x444444);
                        gfx3.fillRect(0, row, 128, adj);
                        gfx3.setColor(0xffffff);
                    } else {
                        gfx3.setColor(0x444444);
                    }

                    // Anchor 17 is top and horizontal centre, so each name is centred at x 64.
                    gfx3.drawSubstring(items, start, value - start, 64, row + 1, 17);
                    start = value + 1;
                }

                gfx3.setColor(0x444444);
                // The soft-key labels are chosen by languageIndex in the same comma order as the
                // language names, so all three lists must list languages in the same order.
                String labels = splitAt("Select,W\u00e4hlen,Selecc.,S\u00e9lect.,Selez.", midlet.languageIndex, ',');
                String exits = splitAt("Exit,Been.,Salir,Quit.,Esci", midlet.languageIndex, ',');
                // Anchor 36 is bottom-left and 40 is bottom-right, placing the labels in the
                // bottom corners of the 128 by 128 area.
                gfx3.drawString(labels, 2, 126, 36);
                gfx3.drawString(exits, 126, 126, 40);
                break;
            }
            case 3:
                drawPanel(false, getText(24), null);
                break;
            case 4:
                drawDialog(false, getText(24), null);
                break;
            case 5:
                drawDialog(false, getText(24), null);
                break;
            case 6:
                drawHeader(getText(1));
                break;
            case 7:
                drawLevelScreen(countD);
                break;
            case 8:
                drawDialog(false, getText(116), getText(84 + countD));
                break;
            case 9:
                drawBoard(true, true, true, true, true);
                if (hasOverlay())
                    drawFrame(true, 15591376);
                break;
            case 10:
                drawMenuList();
                break;
            case 11:
                drawOptionsList();
                break;
            case 12:
                drawMenuList();
                break;
            case 13:
                drawOptionsList();
                break;
            case 14:
                drawDialog(false, getText(countE >= bonusFor(countD) ? 119 : 120), getText(84 + countD));
                break;
            case 15:
                drawDialog(false, getText(112), null);
                break;
            case 16:
                drawHeader(getText(2));
                break;
            case 17:
                drawHeader(getText(2));
                break;
            case 18:
                // When flagQ is set, the text index steps back by one, so the line shown is one
                // earlier than for the same countD without flagQ.
                drawPanel(false, getText(flagQ ? 119 : 120), getText(84 + countD + (flagQ ? -1 : 0)));
                break;
            case 19:
                drawDialog(false, getText(flagQ ? 119 : 120), getText(84 + countD + (flagQ ? -1 : 0)));
                break;
            case 20:
                drawDialog(false, getText(106), null);
                break;
            case 21:
                drawHeader(getText(1));
                break;
            case 22:
                drawHeader(getText(2));
                break;
            case 23:
                drawDialog(false, getText(0), null);
                break;
            case 24:
                drawTitleSplash();
                break;
            case 25:
                drawHeader((String) null);
                break;
            case 26:
                drawHeader(getText(1));
                break;
            case 27:
                drawPanel(true, null, null);
                // The best score is reset every time this state is painted, not once on entry.
                bestScore = 0;
                break;
            case 28:
                drawDialog(true, null, null);
                break;
            case 29:
                drawHeader(getText(2));
                break;
            case 30:
                drawHeader(getText(1));
                break;
            case 31:
                if (hasOverlay()) {
                    beginLayer(8388736L);
                    selectFont(0);
                    drawCenteredText(0, "www.publisher.example", 3);
                    endLayer();
                }
                break;
            case 32:
                drawPanel(false, getText(30), null);
                break;
            case 33:
                drawDialog(false, getText(38), null);
                break;
            case 34:
                drawDialog(false, getText(39), null);
                break;
            case 35:
                drawDialog(false, getText(30), null);
                break;
            case 36:
                drawDialog(false, getText(30), null);
                break;
            case 37:
                drawHeader(getText(1));
                break;
            case 38:
                drawHeader(getText(1));
                break;
            case 39:
                beginLayer(8388736L);
                selectFont(0);
                drawIcon(graphics, 4, screenWidth >> 1, screenHeight >> 1);
                endLayer();
                drawFrame(false, 0);
                break;
            case 40:
                drawPanel(false, getText(26), null);
                break;
            case 41:
                // The header text shows only when the current slot is 59; otherwise the same
                // dialog is drawn with no text.
                if (getCurrentSlot() == 59)
                    drawDialog(false, getText(26), getText(41 + level2));
                else
                    drawDialog(false, null, null);
                break;
            case 42:
                if (getCurrentSlot() == 42)
                    drawDialog(false, getText(26), getText(mode2 == 0 ? 43 : 41));
                else
                    drawDialog(false, null, null);
                break;
            case 43:
                drawScrollText();
                break;
            case 44:
                drawInfoPage(false);
                break;
            case 45:
                drawMenuList();
                break;
            case 46:
                drawOptionsList();
                break;
            case 47:
                drawDialog(false, getText(44 + dx), null);
                break;
            case 48:
                drawDialog(false, null, null);
                break;
            case 49:
                drawScoreTable();
                break;
            case 50:
                drawPanel(false, getText(0), null);
                break;
            case 51:
                drawScoreTable();
                break;
            case 52:
                drawDialog(false, getText(30), null);
                break;
            case 53:
                drawDialog(false, getText(0), null);
                break;
            case 54:
                drawDialog(false, getText(40), getText(28));
                break;
            case 55:
                if (hasOverlay())
                    drawOverlay(false, null, null);
                drawScene(0, selectView(true), true, false, false);
                drawFrame(true, 15591376);
                break;
            case 56:
                if (hasOverlay())
                    drawOverlay(false, null, null);
                drawScene(0, selectView(true), true, false, false);
                drawFrame(true, 15591376);
                break;
            case 57:
                drawPanel(false, getText(26), null);
                break;
            case 58:
                if (getCurrentSlot() == 59)
                    drawDialog(false, getText(26), getText(41 + level2));
                else
                    drawDialog(false, null, null);
                break;
            case 59:
                if (getCurrentSlot() == 59)
                    drawDialog(false, getText(26), getText(41 + level2));
                else
                    drawDialog(false, null, null);
                break;
            case 60:
                drawDialog(false, getCurrentSlot() == 61 ? getText(29) : null, null);
                break;
            case 61:
                drawDialog(false, getCurrentSlot() == 61 ? getText(29) : null, null);
                break;
            case 62:
                if (getCurrentSlot() == 63)
                    drawDialog(false, getText(26), getText(44 + dx));
                else
                    drawDialog(false, null, null);
                break;
            case 63:
                if (getCurrentSlot() == 63)
                    drawDialog(false, getText(26), getText(44 + dx));
                else
                    drawDialog(false, null, null);
                break;
            case 64:
                drawDialog(false, getText(0), null);
                break;
            case 65:
                drawHeader(getText(1));
                break;
            case 66:
                drawPlayfield(true);
                if (hasOverlay())
                    drawFrame(true, 15591376);
                drawResults();
                break;
            case 67:
                drawPlayfield(true);
                if (hasOverlay())
                    drawFrame(true, 15591376);
                break;
            case 68:
                drawPlayfield(true);
                if (hasOverlay())
                    drawFrame(true, 15591376);
                drawSummary();
                break;
            case 69:
                drawPlayfield(true);
                if (hasOverlay())
                    drawFrame(true, 15591376);
                drawRecords();
                break;
            case 70:
                drawPlayfield(true);
                if (hasOverlay())
                    drawFrame(true, 15591376);
                drawSummary();
                break;
            case 71:
                drawDialog(true, null, null);
                break;
            case 72:
                drawPanel(false, getText(25), null);
                break;
            case 73:
                drawHeader(getText(2));
                break;
            case 74:
                drawDialog(false, getText(44 + dx), null);
                break;
            case 75:
                drawHeader(getText(1));
                break;
            default:
                break;
        }
        drawIndicatorsEnd();
        // animating is cleared after the indicators, so it is true only while this one paint
        // draws.
        animating = false;
        flagI = true;
    }

    public static final void resetRng() {
        rng.reset();
    }

    public static final void handleTick() {
        int i = 0;
        int k = 0;

        // When keyCount, the timer tick read while painting, reaches this state's limit, key 37 is
        // processed first so the timeout handling runs before the state's own per-tick action.
        if (keyCount >= stateTimeLimit) {
            processKey(37);
        }

        // Column 0 of a state's row in table 0 packs the per-tick action in the low byte and a
        // one-time entry action in the top byte; column 1 holds a key code in bits 8-15.
        k = levelTable[0][rowOffsets[0] * tickCounter + i];
        runAction(k & 0xff);

        // The entry action and the entry key wait until flagI is set, which paintScreen does after
        // a finished draw, so they run only once the state has been drawn.
        if (flagI) {
            // flagG and flagH make each entry step run once; they must be cleared on a state
            // change for the next state's entry steps to run.
            if (!flagG) {
                flagG = true;
                runAction(k >>> 24);
            }
            if (!flagH) {
                flagH = true;
                dispatchKey((levelTable[0][rowOffsets[0] * tickCounter + 1] >> 8) & 0xff);
            }
        }

        if (activeMenu != null) {
            activeMenu.tick();
            resetActiveCell();
        }
    }

    private static void resetActiveCell() {
        // The queue changes only when the page limit differs from minLimit, so an unchanged page
        // does not requeue the same item each tick.
        if (activeMenu != null) {
            int pageLimit = activeMenu.getPageLimit();
            if (minLimit != pageLimit) {
                // The entries at keyStates 0 and 5 are removed before the new limit is added, so
                // old and new entries never sit in the queue together.
                removeFromQueue(keyStates[0]);
                removeFromQueue(keyStates[5]);
                // -128 means no page limit: the target is cleared instead of queuing a value.
                if (pageLimit != -128) {
                    minLimit = pageLimit;
                    addToQueue(pageLimit);
                } else {
                    minLimit = -128;
                    clearTarget();
                }
                markRepaint(true);
            }
        }
    }
}

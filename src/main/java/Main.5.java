import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {
  public static GameScreen screen;

  public static Display display;

  public static Main midlet;

  public static final Object lock = new Object();

  public static Graphics graphics;

  private static final byte[] buffer = new byte[9];

  private static boolean running = true;
  
  private static boolean ready = true;
  
  private static boolean initialized;

  public static int gameState;

  public static int audioBase;

  private static boolean soundOn;

  private static byte[] saveData;
  
  private static byte[] data;

  private static long releasedMask;

  private static long elapsedTicks;

  private static long lastTime;

  private static long elapsedMillis;

  private static long pauseTime;

  public static int[][] levelTable;

  public static int[] rowOffsets;

  public int phase;

  public int languageIndex;

  private static final TextPaginator[] actions;

  public static int[] crcTable;

  public static int mode;

  public static int choice;

  public static int level;

  private static Thread[] threads;

  private static Image[] imageCache;

  private static int lastInput;

  private static int pendingInput;

  public static int eventCounter;

  public static volatile int gameStatus;

  private static boolean pauseBlocked;

  private static int[] durations;

  private static final RandomSource rng;

  private static int tickCounter;

  private static int bitState;

  private static int[] keyStates;

  private static int[] keyTimers;

  private static int keyRepeat;

  private static int baseTick;

  private static int endTick;

  private static boolean dirty;

  private static boolean fullRepaint;

  private static boolean animating;

  private static TextPaginator activeMenu;

  private static int itemIndex;

  private static int itemCount;

  private static boolean stageFlag;

  private static boolean menuFlag;

  private static boolean inputFlag;

  private static boolean changingSlot;

  private static int[] fallTimes;

  public static final long checksum;

  public static final long checksumKey;

  public static final int[] columnX;

  public static final byte[] barHeights;

  public static Entity activeScreen;

  private static boolean abort;

  public static Entity[] layers;

  private static byte nextSlot;

  public static Image background;

  public static boolean cheatsEnabled;

  public static String message;

  public static boolean layoutDirty;

  public static boolean toggleFlag;

  public static boolean layerActive;

  private static boolean optionFlag;

  private static boolean extraFlag;

  public static Entity activeLayer;

  private static byte inputMode;

  private static byte inputStep;

  private static byte inputCount;

  private static byte inputLast;

  public static boolean paused;

  private static boolean finishFlag;

  public static final byte[] primaryColors;

  public static final byte[] secondaryColors;

  public static boolean debugMode;

  public static int attempts;

  public static boolean enabled;

  public static int active;

  public static int barTarget;

  public static int hits;

  public static int viewMode;

  public static int lastPhase;

  public static int[] cellStates;

  public boolean focused;

  private byte[] header = new byte[4];

  private long cameraPos;

  private static long frameStart;

  private static Unit currentScreen;

  public static boolean nightMode;
  
  public static boolean[] completed;
  
  public static int[] scores;
    
  public static byte selectedItem;
  
  public static byte scrollOffset;
  
  public static boolean showScores;
  
  public static int[] rankings;
  
  public static boolean dataReady;
  
  public static byte[] recordData;
  
  public static byte[] recordBackup;

  public static byte recordVersion;

  public static long sessionTime;

  public static TextPaginator createCell() {
    TextPaginator cell = new TextPaginator(0);
    cell.wrapWords = true;
    return cell;
  }

  // Builds an 8-bit palette PNG with stored (uncompressed) deflate data; returns its length.
  public static final int writeCompressedImage(byte[] buf, byte[] data, int w, int h, byte[] extra, int flip, boolean transparent) {
    int p = 0;
    p = writeIntBigEndian(buf, p, -1991225785);  // PNG signature
    p = writeIntBigEndian(buf, p, 218765834);
    int ihdrLength = 13;
    p = writeIntBigEndian(buf, p, ihdrLength);
    int ihdrStart = p;
    p = writeIntBigEndian(buf, p, 1229472850);   // "IHDR"
    p = writeIntBigEndian(buf, p, w);
    p = writeIntBigEndian(buf, p, h);
    p = writeIntBigEndian(buf, p, 134414336);    // bit depth 8, palette colour, default compression and filter
    buf[p++] = 0;                                // no interlace
    // Each chunk CRC covers the type and data but not the length field, which is why the start
    // offset is taken after writing the length.
    int ihdrCRC = (int) crc32(buf, ihdrStart, p - ihdrStart);
    p = writeIntBigEndian(buf, p, ihdrCRC);
    // The palette length is written as given, so extra must hold whole RGB triples.
    p = writeIntBigEndian(buf, p, extra.length);
    int extraStart = p;
    p = writeIntBigEndian(buf, p, 1347179589);   // "PLTE"
    for (int i = 0; i < extra.length; i++)
      buf[p++] = extra[i]; 
    int extraCRC = (int) crc32(buf, extraStart, p - extraStart);
    p = writeIntBigEndian(buf, p, extraCRC);
    if (transparent) {
      p = writeIntBigEndian(buf, p, 1);
      int trnsStart = p;
      p = writeIntBigEndian(buf, p, 1951551059); // "tRNS": palette entry 0 fully transparent
      buf[p++] = 0;
      int trnsCRC = (int) crc32(buf, trnsStart, p - trnsStart);
      p = writeIntBigEndian(buf, p, trnsCRC);
    } 
    byte[] flippedData = transformImage(data, w, h, flip);
    // Each scanline gains one filter byte, so a 16x16 image gives 256 + 16 = 272 bytes of raw
    // data.
    int uncompressedLen = flippedData.length + h;
    // Eleven bytes frame the raw data: two zlib header bytes, one block header byte, four LEN/NLEN
    // bytes and four Adler-32 bytes.
    int idatLen = 11 + uncompressedLen;
    p = writeIntBigEndian(buf, p, idatLen);
    int idatStart = p;
    p = writeIntBigEndian(buf, p, 1229209940);   // "IDAT"
    buf[p++] = 120;                        // zlib header CMF
    buf[p++] = -38;                        // zlib header FLG
    // A single stored block holds at most 65535 bytes, so uncompressedLen must stay below that for
    // this image to decode.
    buf[p++] = 1;                          // deflate stored block header
    buf[p++] = (byte) uncompressedLen;     // LEN  (low byte)
    buf[p++] = (byte) (uncompressedLen >>> 8); // LEN  (high byte)
    // NLEN is the ones' complement of LEN; a reader rejects the block if they disagree.
    buf[p++] = (byte) (uncompressedLen ^ 255); // NLEN (low byte)
    buf[p++] = (byte) (uncompressedLen >>> 8 ^ 255); // NLEN (high byte)
    int zlibStart = p;
    for (int y = 0; y < h; y++) {
      buf[p++] = 0; // filter type: none
      System.arraycopy(flippedData, y * w, buf, p, w);
      p += w;
    } 
    // Adler-32 covers only the filter bytes and pixel data, not the zlib or stored-block headers.
    int adlerValue = (int) adler32(buf, zlibStart, p - zlibStart);
    p = writeIntBigEndian(buf, p, adlerValue);
    int idatCRC = (int) crc32(buf, idatStart, p - idatStart);
    p = writeIntBigEndian(buf, p, idatCRC);
    int iendLength = 0;
    p = writeIntBigEndian(buf, p, iendLength);
    int iendType = 1229278788;                   // "IEND"
    p = writeIntBigEndian(buf, p, iendType);
    // IEND has no data, so its CRC covers only the four type bytes just written.
    int iendCRC = (int) crc32(buf, p - 4, 4);
    p = writeIntBigEndian(buf, p, iendCRC);
    return p;
  }

  private static int writeIntBigEndian(byte[] buf, int p, int n) {
    buf[p++] = (byte) (n >>> 24);
    buf[p++] = (byte) (n >>> 16);
    buf[p++] = (byte) (n >>> 8);
    buf[p++] = (byte) n;
    return p;
  }

  // Low two bits select a rotation, bit 8 flips vertically, bit 4 flips horizontally.
  private static byte[] transformImage(byte[] data, int w, int h, int flip) {
    // A zero flip returns the caller's array itself rather than a copy.
    if (flip == 0)
      return data; 
    // Only the low two bits select a rotation; bits 4 and 8 apply mirrors after it, so the rotated
    // buffer is always w*h bytes.
    byte[] result = new byte[w * h];
    switch (flip & 0x3) {
      case 0:
        System.arraycopy(data, 0, result, 0, w * h);
        break;
      case 1:
        for (int y = 0; y < h; y++) {
          for (int x = 0; x < w; x++)
            result[(h - x - 1) * w + y] = data[y * w + x]; 
        } 
        break;
      case 2:
        for (int y = 0; y < h; y++) {
          for (int x = 0; x < w; x++)
            result[(h - y - 1) * w + w - x - 1] = data[y * w + x]; 
        } 
        break;
      case 3:
        for (int y = 0; y < h; y++) {
          for (int x = 0; x < w; x++)
            result[x * w + w - y - 1] = data[y * w + x]; 
        } 
        break;
    } 
    // The vertical mirror runs before the horizontal one; with both bits set the result is a half
    // turn applied on top of the rotation.
    if ((flip & 0x8) != 0)
      for (int x = 0; x < w; x++) {
        // With an odd height the middle row stays in place.
        for (int y = 0; y < h >> 1; y++) {
          int top = y * w + x;
          int bottom = (h - y - 1) * w + x;
          byte swap = result[top];
          result[top] = result[bottom];
          result[bottom] = swap;
        } 
      }  
    if ((flip & 0x4) != 0)
      for (int y = 0; y < h; y++) {
        // With an odd width the middle column stays in place.
        for (int x = 0; x < w >> 1; x++) {
          int left = y * w + x;
          int right = y * w + w - x - 1;
          byte swap = result[left];
          result[left] = result[right];
          result[right] = swap;
        } 
      }  
    return result;
  }

  public static long crc32(byte[] data, int off, int len) {
    int crc = -1;
    // The table is built lazily on first use and then shared; two threads racing here only fill it
    // with identical values.
    if (crcTable == null) {
      crcTable = new int[256];
      for (int n = 0; n < 256; n++) {
        int c = n;
        for (int k = 7; k >= 0; k--)
          c = ((c & 0x1) != 0) ? (-306674912 ^ c >>> 1) : (c >>> 1); 
        crcTable[n] = c;
      } 
    } 
    while (--len >= 0)
      crc = crcTable[(crc ^ data[off++]) & 0xFF] ^ crc >>> 8; 
    // The final inversion and mask yield an unsigned 32-bit value in a long.
    return (crc ^ 0xFFFFFFFF) & 0xFFFFFFFFL;
  }

  public static long adler32(byte[] data, int off, int len) {
    int a = 1;
    int b = 0;
    while (len > 0) {
      // 5552 is the longest run for which b cannot overflow a 32-bit int before the modulo.
      int chunk = (len < 5552) ? len : 5552;
      len -= chunk;
      while (--chunk >= 0) {
        a += data[off++] & 0xFF;
        b += a;
      } 
      a %= 65521;
      b %= 65521;
    } 
    // b is below 65521, so b << 16 fits in 32 bits; the result may come back negative when widened
    // to long.
    return (long) (b << 16 | a);
  }

  public static void initSlots() {
    TextPaginator cell0 = newCell();
    long tokens0 = 1126149022810157L;
    storeCell(cell0, 0, tokens0, 1, 0, 11);

    TextPaginator cell1 = createCell();
    long tokens1 = 7881694491377684L;
    storeCell(cell1, 1, tokens1, 1, 1, -128);

    TextPaginator cell2 = newCell();
    storeCell(cell2, 2, tokens1, 1, 1, 11);

    TextPaginator cell3 = createCell();
    long tokens3 = 9570544350855188L;
    storeCell(cell3, 3, tokens3, 1, 1, -128);
  }

  public final String getLabelForState() {
    switch (getCurrentSlot()) {
      case 9:
        return getTitle();
      case 10:
        return getAltTitle();
      case 12:
        return getAltSubtitle();
      case 15:
        return getKeyLabel();
      case 42:
        return getCountLabel();
      case 43:
        return getLevelLabel();
      case 44:
        return getDistanceLabel();
      case 47:
        return getHintText();
      case 55:
        return getLevelTitle();
      case 56:
        return getLevelSubtitle();
      case 20:
        return formatStatus();
      case 63:
        return getDebugLabel();
      case 8:
        return getStageText();
      case 61:
        return buildVersionString();
      case 14:
        return getScoreText();
      case 45:
        return getAltHint();
      case 74:
        return getNightLabel();
      case 59:
        return getLabelForLevel();
    }
    return null;
  }

  public static final int getCurrentSlotValue() {
    switch (getCurrentSlot()) {
      case 40:
        return mode;
      case 57:
        return choice;
      case 72:
        return level;
    }
    return getSlotValueForCurrent();
  }

  public static final void setCurrentSlotValue(int value) {
    int current = getCurrentSlotValue();
    switch (getCurrentSlot()) {
      case 40:
        mode = value;
        break;
      case 57:
        choice = value;
        break;
      case 72:
        level = value;
        break;
      default:
        setSlotValueForCurrent(value);
        break;
    } 
    // The view is refreshed only when the value really changed.
    if (value != current)
      refreshView(); 
  }

  public static final int getMaxValue() {
    switch (getCurrentSlot()) {
      case 40:
        return getPlayerCount();
      case 57:
        return getAttempts();
      case 72:
        return 6;
    } 
    return getSlotTotal();
  }

  public static final int getSlotLimit(int idx) {
    switch (getCurrentSlot()) {
      case 40:
        return 0;
      case 57:
        return 0;
      case 72:
        // Completed levels return a value one above Integer.MIN_VALUE so they can be told apart
        // from open ones.
        return completed[idx] ? Integer.MIN_VALUE + 1 : Integer.MIN_VALUE;
    } 
    return getMaskedColor(idx);
  }

  public static final String getSlotName(int idx) {
    switch (getCurrentSlot()) {
      case 40:
        return getModeLabel(idx);
      case 57:
        return getChoiceLabel(idx);
      case 72:
        return getLevelName(idx);
    } 
    return getSlotLabel(idx);
  }

  public final void runStep(int idx) {
    switch (idx) {
      case 1:
        runLoadingSequence();
        break;
    } 
  }

  public final void run() {
    int idx;
    // Only threads registered in the table do any work; any other thread that runs this object
    // returns at once.
    synchronized (threads) {
      idx = findCurrentThreadIndex();
      if (idx == -1)
        return; 
    } 
    try {
      runStep(idx);
    } catch (Exception exception) {}
    // A slot reused by startThreadWithPriority while this thread ran belongs to the newer thread
    // and is left in place.
    synchronized (threads) {
      if (!isThreadStale(idx))
        clearThread(idx); 
    } 
  }

  public static final boolean isThreadStale(int idx) {
    synchronized (threads) {
      return (threads[idx] != Thread.currentThread());
    } 
  }

  public static final void clearThread(int idx) {
    synchronized (threads) {
      threads[idx] = null;
    } 
  }

  public static final void startThread(int idx) {
    startThreadWithPriority(idx, 1);
  }

  public static final void startThreadWithPriority(int idx, int priority) {
    // Every worker runs the same midlet instance; its slot index picks the work in runStep.
    Thread t = new Thread(midlet);
    t.setPriority(priority);
    synchronized (threads) {
      // The slot is set before start so the new thread finds itself in the table in run.
      threads[idx] = t;
    } 
    t.start();
  }

  private static final int findCurrentThreadIndex() {
    Thread t = Thread.currentThread();
    // Only the first three slots are searched, so indices above 2 never run.
    for (int i = 0; i < 3; i++) {
      if (threads[i] == t)
        return i; 
    } 
    return -1;
  }

  public void destroyApp(boolean unconditional) {
    synchronized (lock) {
      stopTimer();
      cancelTimer();
      if (getCurrentSlot() != 24)
        stopSound(); 
    } 
  }

  public void startApp() {
    synchronized (lock) {
      // Initialisation runs only on the first start; later calls after a pause do nothing here.
      if (gameStatus == 0) {
        gameStatus = 2;
        setMidlet(this);
        createTimer();
        loadFrames();
        activateGame();
        display.setCurrent(screen);
        loadTitleImages();
      } 
    } 
  }

  public final void runLoadingSequence() {
    try {
      Thread.sleep(500L);
    } catch (Exception exception) {}
    loadFonts();
    clearCache();
    initSlots();
    initSounds();
    loadOffsets();
    // The loading screen lasts at least six seconds counted from the timer base; a wait shorter
    // than 100 ms is skipped.
    int waitMs = 6000 - getElapsedTicks();
    if (waitMs >= 100)
      try {
        Thread.sleep(waitMs);
      } catch (Exception exception) {} 
    // The key that leaves loading goes through the same lock as rendering and lifecycle calls.
    synchronized (lock) {
      processKey(44);
    } 
  }

  public static final void loadTitleImages() {
    imageCache = new Image[2];
    imageCache[0] = loadImage("/title.png");
    for (int i = 1; i < 2; i++)
      imageCache[i] = loadImage(new StringBuffer().append("/title.png").append(i + 1).toString()); 
    initStageFlags();
  }

  public static final void drawTitleSplash() {
    // Past the last image the screen is only cleared.
    if (lastInput >= 2) {
      clearScreen();
      return;
    } 
    int currentTicks = getElapsedTicks();
    // Each splash image is drawn once and then dropped; the next one shows after 3000 ticks have
    // passed.
    if (imageCache[lastInput] != null) {
      clearScreen();
      graphics.drawImage(imageCache[lastInput], 64, 64, 3);
      imageCache[lastInput] = null;
      pendingInput = currentTicks;
    } else {
      if (hasPendingSound())
        clearScreen(); 
      if (currentTicks - pendingInput > 3000)
        lastInput++; 
    } 
  }

  private static final void clearScreen() {
    setClipRect(graphics, 0, 0, 128, 128);
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, 128, 128);
  }

  public void pauseApp() {
    synchronized (lock) {
      resumeGame();
    } 
  }

  public static final void incrementTick() {
    eventCounter++;
  }

  public static final void enterLock() {
    synchronized (lock) {}
  }

  public static final void resumeGameLocked() {
    synchronized (lock) {
      resumeGame();
    } 
  }

  public static final void startGame() {
    activateGame();
  }
  
  public static final void renderFrame(Graphics g, int w, int h) {
    synchronized (lock) {
      drawScreen(g, w, h);
      if (isLoaded())
        drawPauseOverlay(g);
      drawStatus(g, w, h);
    } 
  }
  
  private static final void drawPauseOverlay(Graphics g) {
    int barHeight = 42;
    // The bar is at least 44 pixels tall, matching the text laid out inside it.
    if (44 > barHeight)
      barHeight = 44; 
    g.setColor(0);
    g.fillRect(0, 128 - barHeight, 128, barHeight);
    g.setColor(13421772);
    drawLine(g, 1, 128 - barHeight + 2, 126, 128 - barHeight + 2);
    g.setFont(getDefaultFont());
    // Labels are comma-separated per language and picked by languageIndex.
    g.drawString(splitAt("Paused,Pausiert,En pausa,Pause,In pausa", midlet.languageIndex, ','), 64, 128 - barHeight + 6, 17);
    g.drawString(splitAt("Resume,Weiter,Seguir,Retour,Riprendi", midlet.languageIndex, ','), 2, 126, 36);
  }
  
  public static final boolean isLoaded() {
    if (gameStatus == 2)
      return true; 
    return false;
  }
  
  public static final void activateGame() {
    clearPressed();
    clearHeld();
    // Status 2 means paused or not yet started, status 1 running; activation from any other state
    // only clears input.
    if (gameStatus == 2) {
      gameStatus = 1;
      startTimer();
      midlet.startClock();
      resumeSound();
      markRepaint(true);
      screen.refresh();
    } 
  }
  
  public static final void resumeGame() {
    // While pauseBlocked is set, lifecycle pauses are ignored.
    if (pauseBlocked)
      return; 
    if (gameStatus == 1) {
      gameStatus = 2;
      clearPressed();
      clearHeld();
      pauseSound();
      markRepaint(true);
      resumeTimer();
      midlet.stopClock();
      screen.refresh();
    } 
  }

  public static final int getTimerTick() {
    return rng.ticks;
  }

  public static final int getElapsedTicks() {
    int ticks = getTimerTick() - baseTick;
    int limit = endTick - baseTick;
    // Elapsed time is capped at endTick - baseTick.
    return (ticks < limit) ? ticks : limit;
  }

  public static final int getCurrentSlot() {
    return tickCounter;
  }

  public static final RandomSource createDefaultKey() {
    return rng;
  }

  public static final String getFirstKeyLabel() {
    int v = keyStates[0];
    // A value of -128 marks an empty key slot, and slot 5 is the fallback for slot 0.
    if (v == -128)
      v = keyStates[5]; 
    if (v == -128)
      return null; 
    return getLabel(v);
  }

  public static final String getSecondKeyLabel() {
    int v = keyStates[1];
    // Slot 3 is the fallback for slot 1.
    if (v == -128)
      v = keyStates[3]; 
    if (v == -128)
      return null; 
    return getLabel(v);
  }

  public static final boolean triggerSlotKey(int idx) {
    int key = keyStates[idx];
    if (key == -128)
      return false; 
    processKey(key);
    return true;
  }

  public static final int getSlotTotal() {
    return keyRepeat;
  }

  public static final int getSlotValueForCurrent() {
    return durations[tickCounter];
  }

  public static final void setSlotValueForCurrent(int value) {
    durations[tickCounter] = value;
    markRepaint(false);
  }

  public static final String getSlotLabel(int slot) {
    return getLabel(keyTimers[slot]);
  }

  public static final int getSlotKey(int slot) {
    // Indices equal to keyRepeat still pass this check and read keyTimers.
    if (keyRepeat < slot)
      return -128; 
    return keyTimers[slot];
  }

  public static final void markRepaint(boolean fullLock) {
    dirty = true;
    // A full-repaint request sticks until cleared elsewhere; a later partial request does not
    // lower it.
    fullRepaint = fullRepaint || fullLock;
  }

  private static final boolean shouldRedraw() {
    int hasBitField = ((levelTable[0][rowOffsets[0] * tickCounter + 1] & 0xFF) != 0) ? 1 : 0;
    return !(!dirty && hasBitField == 0 && !isLoaded());
  }

  public static final boolean hasPendingSound() {
    return !(!animating && !isLoaded());
  }
  
  public static final void startTimer() {
    rng.start();
  }

  public static final void resumeTimer() {
    rng.pause();
  }

  public static final void stopTimer() {
    rng.stop();
  }

  private static final void setCurrentSlot(int idx, boolean isManualSelect) {
    int prevCurrentTickCounter = tickCounter;
    // The previous slot is remembered for automatic changes only, not manual selection.
    if (!isManualSelect)
      fallTimes[idx] = prevCurrentTickCounter; 
    // changingSlot is set while exit and enter handlers run so they can tell a switch is in
    // progress.
    changingSlot = true;
    exitStage();
    tickCounter = idx;
    enterStage();
    changingSlot = false;
    // A full repaint is requested only when the slot actually changes.
    markRepaint((prevCurrentTickCounter != idx));
  }

  private static final boolean tryPressKey(int idx) {
    if (keyStates[idx] != -128) {
      triggerSlotKey(idx);
      clearHeld();
      return true;
    } 
    return false;
  }

  public static final boolean handleKeyCode(int code) {
    // Code 8 maps to key slot 5 and -8 to slot 4 before falling back to the negated code.
    if (code == 8 && tryPressKey(5))
      return true;
    if (code == -8 && tryPressKey(4))
      return true;
    if (processKey(-code))
      return true; 
    return false;
  }

  public static final void setPendingKey(int key) {
    bitState = key;
  }

  public static final boolean consumePendingKey() {
    if (bitState != -1)
      return processKey(bitState); 
    return false;
  }

  public static final boolean processKey(int code) {
    // Any pending key is consumed before handling, so consumePendingKey cannot fire twice for one
    // key.
    bitState = -1;
    if (itemIndex > 0) {
      int old = itemCount;
      itemCount = navigate(itemCount, itemIndex, true);
      if (itemCount != old) {
        markRepaint(false);
        setCurrentSlotValue(itemCount);
      } 
    } 
    // A key matching the active menu's page key turns the page and stops further handling.
    if (activeMenu != null && activeMenu.getPageLimit() == code) {
      activeMenu.advance();
      resetActiveCell();
      return true;
    } 
    int prevSlot = tickCounter;
    // The result packs an accept code in bits 0-7, a target slot in bits 8-15 and a readiness
    // argument from bit 16 up.
    int v = computeSlotCode(code);
    if (!isKeyAccepted(v & 0xFF))
      return false; 
    applySlot(v >> 8 & 0xFF);
    // Readiness is only reported when the key left the slot unchanged.
    if (prevSlot == tickCounter)
      return isSlotReady(v >> 16); 

    return false;
  }
}

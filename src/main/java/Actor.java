/**
 * Pooled actor. Main.projectilePool[0 .. lives-1] are the live entries and poolIndex is this actor's
 * slot. A poolIndex of -1 marks an actor outside the pool, which never changes Main.lives.
 */
public final class Actor extends GridObject {

  /**
   * Pooled short-lived effect objects on the grid, each typed by an int that selects its rules.
   * The static spawn helpers pack colours, offsets and timings into subtype, value and state, then
   * call spawn, which takes the next free pool slot, recycles a slot or builds an unpooled actor.
   * placeAt and removeFromGrid keep Main.lives and the live pool prefix consistent. Each tick
   * update culls actors that are off screen or past their lifetime; performAction draws by type,
   * scaling elapsed ticks against getLifetime, and removal first applies a grid effect.
   */
  private int poolIndex;
  private int startTick;
  public static int markerCount;
  public int state;
  public int value;

  public Actor(Main main, int index) {
    super(main, 36, 0, 0L);
    poolIndex = index;
  }

  // When the pool is full, a recyclable actor is reused; recyclable types are dropped instead.
  public static final void spawn(int initialType, int initialSubtype, long initialVelocity, long pos, int initialValue, int initialState) {
    if (Main.lives >= 64) {
      if (isMobileType(initialType)) {
        return;
      }
      // Scans from the newest live slot down and takes the first one isMobile accepts; if none
      // qualifies, control falls through to build an unpooled actor.
      for (int i = Main.lives - 1; i >= 0; i--) {
        if (Main.projectilePool[i].isMobile()) {
          // A recycled marker leaves without removeFromGrid, so its count is dropped here.
          if (Main.projectilePool[i].type == 68) {
            markerCount--;
          }
          Main.projectilePool[i].initialize(initialType, initialSubtype, initialVelocity, pos, initialValue, initialState);
          return;
        }
      }
    }
    Actor actor;
    if (Main.lives < 64) {
      actor = Main.projectilePool[Main.lives];
    } else {
      // With the pool full this actor gets poolIndex -1, so placing or removing it leaves
      // Main.lives unchanged.
      actor = new Actor(Main.instance, -1);
    }
    actor.initialize(initialType, initialSubtype, initialVelocity, pos, initialValue, initialState);

  }

  /**
   * Packs two colours, four bits per channel: angle1 fills bits 0 to 11 and angle2 fills bits 12
   * to 23. Integer division truncates toward zero, so angle 0 gives (-35)/45 = 0 and a nibble of
   * 7, angle 80 gives 1 and 6, and angle 359 gives 7 and 0.
   */
  private static int randomColors() {
    int angle1 = Main.readBits(15) % 360;
    int angle2 = Main.readBits(15) % 360;
    int col = 7 - ((angle1 - 35) / 45 & 7);
    col |= (7 + Main.mulSin(angle1, 7)) << 4;
    col |= (7 + Main.mulSin(angle1 + 90, 7)) << 8;
    col |= (7 - ((angle2 - 35) / 45 & 7)) << 12;
    col |= (7 + Main.mulSin(angle2, 7)) << 16;
    col |= (7 + Main.mulSin(angle2 + 90, 7)) << 20;
    return col;
  }


  /**
   * Types listed here report false; spawn drops incoming types that report true once the pool is
   * full, and only reuses slots whose type reports true.
   */
  private static boolean isMobileType(int actorType) {
    switch (actorType) {
      case 0:
      case 1:
      case 2:
      case 6:
      case 7:
      case 8:
      case 42:
      case 45:
      case 52:
      case 69:
        return false;
      default:
        return true;
    }
  }

  public static void spawnMarker() {
    int rowIndex = Main.bestDepth + Main.missCount;
    int xOff = Main.getRowY(rowIndex);
    int yOff = Main.getRowHeight();

    int x = Main.offsetX + Main.toPixels(xOff);
    int y = Main.sightFollowY + Main.toPixels(yOff);


    // A full pool drops the marker, so it is counted only when a slot is free.
    if (Main.lives < 64) {
      markerCount++;
    }
    // x goes in the high 32 bits; masking y keeps a negative y from sign-extending over x.
    spawn(68, 0, 0L, (long) x << 32 | y & 0xffffffffL, 0, 0);
  }

  public static void spawnTripleBurst(long position) {
    // Each burst actor stores a colour word in subtype, value and state, which the type 51 branch
    // of performAction draws as three boxes. Type 51 has no lifetime and is culled only off
    // screen.
    spawn(51, randomColors(), 0L, position, randomColors(), randomColors());
    spawn(51, randomColors(), 0L, position, randomColors(), randomColors());
    spawn(51, randomColors(), 0L, position, randomColors(), randomColors());
  }

  public static void spawnTimedPulse(long position, int duration) {
    // getLifetime returns value for type 52, so the pulse lasts 2000 ticks; duration is stored in
    // state.
    spawn(52, 0, 0L, position, 2000, duration);
  }

  public static void spawnRandomShot(long position, int baseAngle, int angleSpread, int radius) {
    baseAngle += (RandomSource.next() % angleSpread);
    // angleSpread must not be zero, or the modulo throws ArithmeticException. state packs (radius + x
    // offset) in the low 16 bits and (radius + y offset) shifted left by 16.
    spawn(46, 0, 0L, position, radius, radius + Main.mulSin(baseAngle, radius) | (radius + Main.mulSin(baseAngle + 90, radius) << 16));
  }

  /**
   * Colour goes into state. With a nonzero mode, value holds two colours packed as in
   * randomColors, from angles mode plus 0 to 63, and subtype is 0; otherwise subtype is 1 and
   * value holds the current clock. For example, mode 90 plus 10 gives (100 - 35) / 45 = 1 and a
   * first nibble of 6.
   */
  public static void spawnVariant(long position, int mode, int type) {
    int color;
    int variant = Main.readBits(2);
    color = 15658751;
    if (variant == 1) {
      color = 12303359;
    } else if (variant == 2) {
      color = 12303359;
    } else if (variant == 3) {
      color = 0xffffff;
    }
    int st;
    int current;
    if (mode != 0) {
      int ang1 = mode + (Main.readBits(6) & 0x3f);
      int ang2 = mode + (Main.readBits(6) & 0x3f);
      int col = 7 - ((ang1 - 35) / 45 & 7);
      col |= (7 + Main.mulSin(ang1, 7)) << 4;
      col |= (7 + Main.mulSin(ang1 + 90, 7)) << 8;
      col |= (7 - ((ang2 - 35) / 45 & 7)) << 12;
      col |= (7 + Main.mulSin(ang2, 7)) << 16;
      col |= (7 + Main.mulSin(ang2 + 90, 7)) << 20;
      st = 0;
      current = col;
    } else {
      st = 1;
      current = Main.currentClock();
    }

    spawn(type, st, 0L, position, current, color);
  }

  // super.placeAtCell goes through placeAt, which counts a pooled actor in Main.lives.
  public final void placeAtCell(int x, int y) {
    super.placeAtCell(x, y);
  }

  public final void placeAt(long pos) {
    super.placeAt(pos);
    if (poolIndex >= 0) {
      Main.lives++;
    }
  }

  public final void removeFromGrid() {
    // Runs before the base removal, while the actor is still placed.
    applyEffectToGrid();
    super.removeFromGrid();
    if (poolIndex >= 0) {
      // Swap this actor behind the last live pool entry.
      Main.projectilePool[poolIndex] = Main.projectilePool[Main.lives - 1];
      Main.projectilePool[Main.lives - 1] = this;
      Main.projectilePool[poolIndex].poolIndex = poolIndex;
      poolIndex = Main.lives - 1;
      Main.lives--;
    }
    if (type == 68) {
      markerCount--;
    }
  }

  private void initialize(int initialType, int initialSubtype, long initialVelocity, long pos, int initialValue, int initialState) {
    type = initialType;
    subtype = initialSubtype;
    velocity = initialVelocity;
    value = initialValue;
    state = initialState;
    // Lifetime and progress are measured from this tick on the clock that currentTick selects.
    startTick = currentTick();
    if (!active) {
      placeAt(pos);
    } else {
      // A recycled actor is already placed, so it only moves; calling placeAt again would count it
      // a second time in Main.lives.
      setPosition(pos);
    }
  }

  public final void update() {

    // 49152 is the cell size that placeAtCell uses: a centre of 2 * 49152 + 24576 = 122880 divides
    // back to cell 2.
    int cellX = (int) (position >> 32) / 49152;
    int cellY = (int) position / 49152;
    updateOnScreen(cellX, cellY);
    if (!onScreen && isRemovableWhenOffscreen()) {
      removeFromGrid();
      return;
    }

    // Types with a lifetime expire once more than getLifetime ticks have passed since startTick.
    if (hasLifetime()) {
      if (currentTick() - startTick > getLifetime()) {
        removeFromGrid();
        return;
      }
    }
  }

  public final void performSpecial() {
    switch (type) {
      case 69:
        updateWandering();
        return;
      default:
        return;
    }
  }

  /**
   * In state 0 it tries one random cell inside the clip bounds and retries on the next call unless
   * that cell's type is 48. It then centres itself there, restarts its timer and shows for 500
   * ticks before it returns to state 0. Type 69 never expires and is never culled, so it keeps
   * cycling.
   */
  private final void updateWandering() {
    if (state == 0) {
      int x = Main.clipLeft + Main.randomMod(Main.cellTotal - Main.clipLeft);
      int y = Main.clipTop + Main.randomMod(Main.clipBottom - Main.clipTop);
      if (Main.getCellType(x, y) != 48) {
        return;
      }
      setPosition((long) (x * 49152 + 24576) << 32 | (y * 49152 + 24576) & 0xffffffffL);
      state = 1;
      startTick = currentTick();
      // Two offsets go one per 16-bit half and are read back as value >> 16 and (short) value.
      value = (-7 + Main.randomMod(14)) << 16 | (-7 + Main.randomMod(14)) & 0xffff;
    } else if (state == 1 && currentTick() - startTick > getLifetime()) {
      state = 0;
      value = 0;
    }
  }

  public final int getSize() {
    switch (type) {
      case 6:
      case 7:
      case 8:
        return 2;
      default:
        return 1;
    }
  }


  /**
   * Type 69 stays alive here because updateWandering moves it.
   */
  private final boolean isRemovableWhenOffscreen() {
    switch (type) {
      case 0:
      case 1:
      case 2:
      case 6:
      case 7:
      case 8:
      case 69:
        return false;
      default:
        return true;
    }
  }


  private final boolean hasLifetime() {
    switch (type) {
      case 42:
      case 44:
      case 45:
      case 46:
      case 47:
      case 48:
      case 49:
      case 50:
      case 52:
      case 64:
      case 65:
      case 66:
      case 67:
      case 68:
        return true;
    }
    return false;
  }

  /**
   * Type 69 has a lifetime but hasLifetime excludes it, so update never removes it. For 45 and 52,
   * value must be nonzero because performAction divides by it.
   */
  private final int getLifetime() {
    switch (type) {

      case 66:
      case 65:
      case 64:
      case 67:
      case 44:
        return 600;
      case 42:
        return 200;
      case 48:
        return 400;
      case 46:
        return 400;
      case 45:
      case 52:
        return value;
      case 49:
        return 700;
      case 50:
      case 68:
        return 1000;

      case 47: {
        return 200;
      }
      case 69:
        return 500;
    }
    return 0;
  }

  /**
   * setPosition keeps the active list in ascending priority, so type 68 sorts after all others.
   */
  public final int getPriority() {
    switch (type) {
      case 8:
      case 7:
      case 6:
        return 3;
      case 45:
      case 52:
        return 0x7ffffffe;
      case 68:
        return 0x7fffffff;
      case 46:
      case 47:
      case 48:
      case 49:
      case 51:
      case 69:
        return 0;
      case 50:
      case 64:
      case 65:
      case 66:
      case 67:
        return 2;
      default:
        return 1;
      case 44:
        return 0x7ffffffa;
    }
  }

  public final void performAction() {

    // Shift binds looser than minus, so (elapsed << 8) / lifetime runs from 0 to 256 over the
    // lifetime. For example, type 44 at 300 of 600 ticks gives 128. The << 4 and << 9 forms give 0
    // to 16 and 0 to 512.
    switch (type) {
      case 6:
      case 7:
      case 8:
        Main.drawItemIdle(this, value);
        return;

      case 42:
        Main.placeActor(this, (currentTick() - startTick) / 50, state);
        return;

      case 44:
        Main.drawItem(this, (currentTick() - startTick << 8) / getLifetime());

        return;

      case 45:
        Main.drawTimedItem(this, (currentTick() - startTick << 9) / getLifetime());
        return;

      case 46:
        Main.drawAim(this, (currentTick() - startTick << 8) / getLifetime());
        return;
      case 47:
        if (subtype == 0) {
          Main.drawHighlight(this, (currentTick() - startTick << 4) / getLifetime());
        } else {
          // Halving the 0 to 16 progress gives a 0 to 8 range.
          Main.drawSpriteMark(this, value, state, ((currentTick() - startTick << 4) / getLifetime()) >> 1);
        }
        return;

      case 48:
        Main.drawSpriteMark(this, value, state, (currentTick() - startTick << 4) / getLifetime());
        return;
      case 49:
      case 50:
        Main.drawBar(this, (currentTick() - startTick << 4) / getLifetime());
        return;

      case 51:
        Main.spawnActor(this);
        // Each box cycles a 0 to 15 phase at its own rate: clock * 420 >> 8 is masked to four
        // bits.
        Main.drawBox(this, subtype, 15658751, Main.clock * 420 >> 8 & 0xf);
        Main.drawBox(this, state, 12303359, Main.clock * 350 >> 8 & 0xf);
        Main.drawBox(this, value, 12303359, Main.clock * 320 >> 8 & 0xf);
        return;

      case 52:
        Main.drawPlayerLabel(this, (currentTick() - startTick << 9) / getLifetime());
        return;

      case 64:
      case 65:
      case 66:
      case 67:
        // type - 64 maps types 64 to 67 onto 0 to 3.
        Main.drawSpriteType(type - 64, this, state, value, (currentTick() - startTick << 4) / getLifetime());
        return;

      case 68:
        // Passes the total lifetime and the ticks left.
        Main.drawTrail(Main.toTiles((int) (position >> 32)), Main.toTiles((int) position), getLifetime(), getLifetime() - (currentTick() - startTick));
        return;

      case 69:
        if (state == 1) {
          Main.drawSpriteLabel(this, currentTick() - startTick, getLifetime(), value >> 16, (short) value);
        }
        return;
    }
  }

  public final boolean isMobile() {
    return isMobileType(type);
  }

  private final void applyEffectToGrid() {
    // Nothing is applied while a combo runs.
    if (Main.combo != 0) {
      return;
    }
    switch (type) {
      case 48:
        Main.drawTiles(this, value, state, 15);
        return;

      case 50:
        Main.drawTiles(this, value, state, 15);
        return;

      case 64:
      case 65:
      case 66:
      case 67:
        // Types 64 to 67 pass state before value, the reverse of 48 and 50.
        Main.drawTiles(this, state, value, 15);
        return;

      default:
        return;
    }
  }

  /**
   * Leaves state and startTick as they were and centres the actor in cell (x, y); for a pooled
   * actor, placeAt counts it in Main.lives.
   */
  public final void reset(int newType, int x, int y, int newValue) {
    value = newValue;
    type = newType;
    subtype = 0;
    velocity = 0L;
    placeAtCell(x, y);
  }


}

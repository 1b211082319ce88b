/**
 * Base for objects kept in a doubly linked list and placed on a cell grid, with position packed as
 * x in the high 32 bits and y in the low 32 bits. setPosition keeps active objects ordered by
 * getPriority and has Main relocate them from the old position. Objects on one cell are chained
 * through cellLink into Main.levels, and collidesWithin walks those chains around a point, testing
 * each occupant with a radial or box check. Subclasses override the hook methods to choose shape,
 * radius, priority and size.
 */
abstract public class GridObject {

  public GridObject prev, next;
  public int type, subtype;
  /**
   * A value of 0 or more is the cell value itself; a negative value -k links to Main.levels[k -
   * 1], so -1 means levels[0] and -3 means levels[2].
   */
  public byte cellLink;
  public byte level;
  public long velocity;
  public Main game;
  public long position;
  public boolean active, onScreen;
  public static int sequence;

  public GridObject(Main main, int initialType, int initialSubtype, long initialVelocity) {
    game = main;
    type = initialType;
    subtype = initialSubtype;
    velocity = initialVelocity;
    onScreen = true;
  }

  /**
   * Recurses past inactive neighbours, one call per skipped node, and returns null at the list
   * end.
   */
  public final GridObject findPrevActive() {
    if (prev == null) {
      return null;
    }
    if (prev.active) {
      return prev;
    }
    return prev.findPrevActive();
  }

  public final GridObject findNextActive() {
    if (next == null) {
      return null;
    }
    if (next.active) {
      return next;
    }
    return next.findNextActive();
  }

  // Reads the alternate clock while a combo is running, the game clock otherwise.
  public static int currentTick() {
    if (Main.combo != 0) {
      return Main.altClock.value;
    } else {
      return Main.gameClock.value;
    }
  }

  public boolean usesRadialHit() {
    return true;
  }

  public int getHalfWidth() {
    return 0;
  }

  public int getHalfHeight() {
    return 0;
  }

  /**
   * setPosition only stores the position while the object is inactive; Main.spawnActor then adds
   * it.
   */
  public void placeAt(long pos) {
    setPosition(pos);
    Main.spawnActor(this);
  }

  public final void setPosition(long newPosition) {
    if (position == newPosition) {
      return;
    }
    // The old position is kept so Main.relocate can move the object out of its previous cell.
    long previousPosition = position;
    position = newPosition;
    if (!active) {
      return;
    }
    GridObject prevActive = findPrevActive();
    GridObject nextActive = findNextActive();
    int priority = getPriority();
    // Re-sort in the active list when the neighbours' priorities no longer fit.
    if (nextActive != null && nextActive.getPriority() < priority
        || prevActive != null && prevActive.getPriority() > priority) {
      Main.unlinkActor(this);
      Main.insertActor(this, prevActive, nextActive);
    }
    Main.relocate(this, previousPosition);
  }

  // Convert grid coordinates (x, y) to a 64-bit world coordinate and place the object.

  public void placeAtCell(int x, int y) {
    x = x * 0xc000 + 0x6000;
    y = y * 0xc000 + 0x6000;
    // Cell (1, 2) maps to x = 73728 and y = 122880, the cell centres. The mask keeps y from
    // sign-extending into x.
    placeAt((long) x << 32 | y & 0xffffffffL);
  }

  public final byte getCellValue() {
    if (cellLink < 0) {
      // Follows the chain until a link holds a value directly.
      return Main.levels[-(cellLink + 1)].getCellValue();
    } else {
      return cellLink;
    }
  }

  public final GridObject getCellObject() {
    if (cellLink >= 0) {
      return null;
    } else {
      return Main.levels[-(cellLink + 1)];
    }
  }

  abstract public void update();

  abstract public void performAction();

  public void onSpawn() {
  }

  public void removeFromGrid() {
    Main.removeActor(this);
  }

  abstract public void performSpecial();

  public boolean isTargetable() {
    return false;
  }

  public int getRadius() {
    return 0;
  }

  public boolean acceptHit(GridObject other) {
    return true;
  }

  public boolean isStatic() {
    return false;
  }


  public int getRange() {
    return 0;
  }

  public int getSpeed() {
    return 0;
  }

  /**
   * Either side may be null, for list ends.
   */
  public static final void link(GridObject a, GridObject b) {
    if (a != null) {
      a.next = b;
    }
    if (b != null) {
      b.prev = a;
    }
  }


  public final boolean collidesAt(long pos) {
    return collidesWithin(pos, 1);
  }

  public final boolean collidesWithin(long pos, int range) {
    int mapX = Main.toCellIndex((int) (pos >> 32));
    int mapY = Main.toCellIndex((int) pos);
    // Scans a square of (2 * range + 1) cells per side around the point's cell, three by three for
    // collidesAt, and returns on the first hit.
    for (int y = mapY - range; y <= mapY + range; y++) {
      for (int x = mapX - range; x <= mapX + range; x++) {
        GridObject occupant = Main.actorAt(x, y);
        for (; occupant != null; occupant = occupant.getCellObject()) {
          if (occupant == this) {
            // continue still runs the loop update, so the chain walk moves on past this object.
            continue;
          }
          if (hitsTarget(occupant, pos)) {
            return true;
          }
        }
      }
    }

    return false;
  }

  public final boolean hitsTarget(GridObject target, long pos) {
    if (!target.isTargetable()) {
      return false;
    }
    // The shape test follows this object's usesRadialHit, and acceptHit can still veto a geometric
    // hit.
    boolean hit = usesRadialHit()
        ? hitsTargetRadial(target, pos, 0)
        : hitsTargetBox(target, pos);
    return hit && acceptHit(target);
  }

  public final boolean hitsTargetRadial(GridObject target, long pos, int radius) {

    // Inactive or off-screen targets are never hit.
    if (!target.active) {
      return false;
    } else if (!target.onScreen) {
      return false;
    } else {
      long targetPos = target.position;
      int dx = (int) (pos >> 32) - (int) (targetPos >> 32);
      int dy = (int) pos - (int) (targetPos);
      long delta = ((dx & 0xFFFFFFFFL) << 32) | (dy & 0xFFFFFFFFL);
      return Main.isWithinRadius(delta,
          getRadius()
              + target.getRadius() + radius);
    }
  }

  public final boolean hitsTargetBox(GridObject target, long pos) {
    if (!target.active) {
      return false;
    }
    int diff = (int) (target.position >> 32) - (int) (pos >> 32);
    // The sum binds before >> 1, so half-widths 10 and 6 allow a distance under 8. This test
    // checks active but not onScreen.
    if ((diff < 0 ? -diff : diff) < getHalfWidth() + target.getHalfWidth() >> 1) {
      diff = (int) target.position - (int) pos;
      if ((diff < 0 ? -diff : diff) < getHalfHeight() + target.getHalfHeight() >> 1) {
        return true;
      }
    }
    return false;
  }

  public int getPriority() {
    return 1;
  }

  public int getSize() {
    return 1;
  }


  public long computeEffect(GridObject other, long pos) {
    return 0;
  }

  public boolean isMobile() {
    return false;
  }

  public final void updateOnScreen(int x, int y) {
    int size = getSize();
    // Cell indices are compared to the clip bounds widened by size; with size 2 and clipLeft 5, x
    // may be as low as 3.
    onScreen = x >= Main.clipLeft - size && x <= Main.cellTotal + size
        && y >= Main.clipTop - size && y <= Main.clipBottom + size;
  }
}

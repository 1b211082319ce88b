/**
 * Base class for game sprites. Sprites are kept in a doubly linked list ordered by
 * priority and are chained per grid cell for collision lookups. Concrete sprites
 * implement update, performAction and afterUpdate, and may enable the collision hooks.
 */
public abstract class Sprite {
    public int size;

    /**
     * Sort priority; the sprite list is kept in ascending order of this value.
     */
    public int getPriority() { return 1; }
    public Main game;

    /**
     * 64-bit position encoding: (worldX &lt;&lt; 32) | (worldY &amp; 0xFFFFFFFFL).
     */
    public long position;
    public int type;
    public Sprite prevLink;
    public Sprite nextLink;

    public byte marker;

    /**
     * Link to the next sprite in the same cell: negative values refer to
     * Main.slotSprites[-(cellSlot + 1)], non-negative values end the chain.
     */
    public byte cellSlot;
    public boolean inWorld;

    public static int inWorldCount;

    public long velocity;

    /**
     * Visibility flag set from the visible cell range; true = visible (default),
     * false = off-screen.
     */
    public boolean inBounds;

    /**
     * Reads the alternate clock whenever Main.roundClockState is non-zero, so every elapsed-time check
     * in subclasses follows whichever clock is active.
     */
    public static int currentTick() {
        if (Main.roundClockState != 0) {
            return Main.roundClock.time;
        }
        return Main.clock.time;
    }
    public abstract void update();
    public abstract void performAction();
    public abstract void afterUpdate();

    public boolean usesExactCollision() { return true; }
    public int halfWidth() { return 0; }
    public int halfHeight() { return 0; }

    /**
     * Moves the sprite and then registers it with Main; subclasses that count pool usage rely on
     * this being the entry point for first placement.
     */
    public void setPosition(long pos) {
        updatePosition(pos);
        Main.addSprite(this);
    }

    // Places the sprite at the centre of a cell; one cell is 49152 world units wide.
    public void setCellPosition(int cx, int cy) {
        // Cell (2, 3) maps to x = 2*49152+24576 = 122880 and y = 3*49152+24576 = 172032; the int
        // product overflows once a cell index exceeds about 43690.
        setPosition(((long) (cx * 49152 + 24576) << 32) | ((long) (cy * 49152 + 24576) & 0xFFFFFFFFL));
    }

    public final void updatePosition(long newPos) {
        // An unchanged position skips both the list reordering and the grid move.
        if (position == newPos) {
            return;
        }
        long oldPos = position;
        position = newPos;
        // Sprites not in the world only record the new position; list and grid links are left
        // untouched.
        if (!inWorld) {
            return;
        }

        Sprite prev = this.prevActive();
        Sprite next = this.nextActive();
        int priority = this.getPriority();
        // Only re-sorts when a live neighbour now breaks ascending priority order, so an unchanged
        // priority costs no unlink.
        if ((next != null && next.getPriority() < priority) || (prev != null && prev.getPriority() > priority)) {
            Main.unlinkSprite(this);
            Main.insertSorted(this, prev, next);
        }

        // Called after the list fix-up with the old position, so the grid can find the cell the
        // sprite is leaving.
        Main.moveSprite(this, oldPos);
    }

    public final Sprite nextInCell() {
        // Get next sprite linked through the grid cell
        if (cellSlot >= 0) return null;
        int layerIdx = -(cellSlot + 1);
        return Main.slotSprites[layerIdx];
    }

    /**
     * Skips sprites that are out of the world; recursion depth grows with the run of such sprites.
     */
    public final Sprite prevActive() {
        if (prevLink == null) return null;
        if (prevLink.inWorld) return prevLink;
        return prevLink.prevActive();
    }

    public final Sprite nextActive() {
        if (nextLink == null) return null;
        if (nextLink.inWorld) return nextLink;
        return nextLink.nextActive();
    }
    public boolean isCollidable() { return false; }

    public int getCollisionSize() { return 0; }
    public int getMargin() { return 1; }

    public boolean onCollide(Sprite other) { return true; }
    public boolean isExpendable() { return false; }
    public void removeFromWorld() {
        Main.removeSprite(this);
    }
    /**
     * Either end may be null, which marks the head or tail of the list.
     */
    public static final void link(Sprite prev, Sprite next) {
        if (prev != null) prev.nextLink = next;
        if (next != null) next.prevLink = prev;
    }
    public final boolean collidesAt(long pos) {
        return hasCollisionNear(pos, 1);
    }

    /**
     * Scans a square of (2*radius+1)^2 cells around pos, so radius 1 checks 9 cells; the first
     * collision that onCollide accepts ends the search.
     */
    public final boolean hasCollisionNear(long pos, int radius) {
        int cellX = Main.toCell((int) (pos >> 32));
        int cellY = Main.toCell((int) pos);
        for (int row = cellY - radius; row <= cellY + radius; row++) {
            for (int col = cellX - radius; col <= cellX + radius; col++) {
                Sprite candidate = Main.cellOccupant(col, row);
                while (candidate != null) {
                    if (candidate != this && collidesWith(candidate, pos)) return true;
                    candidate = candidate.nextInCell();
                }
            }
        }
        return false;
    }

    public final boolean collidesWith(Sprite other, long pos) {
        if (!other.isCollidable()) return false;
        boolean hit = usesExactCollision() ? isWithinRange(other, pos, 0) : isOverlapping(other, pos);
        // onCollide can veto a geometric hit, and is only asked when the shapes actually touch.
        if (hit) hit = this.onCollide(other);
        return hit;
    }

    public final boolean isWithinRange(Sprite other, long pos, int bonus) {
        if (!other.inWorld) return false;
        if (!other.inBounds) return false;
        // Differences are taken on the unpacked 32-bit halves and repacked, so the sign of dy is
        // kept.
        int dx = (int) (pos >> 32) - (int) (other.position >> 32);
        int dy = (int) pos - (int) other.position;
        return Main.withinRadius(((long) dx << 32) | ((long) dy & 0xFFFFFFFFL),
                getCollisionSize() + other.getCollisionSize() + bonus);
    }

    public final boolean isOverlapping(Sprite other, long pos) {
        if (!other.inWorld) return false;
        // The half-extent sum is halved again, so two sprites with halfWidth 10 overlap only when
        // their x differ by less than 10.
        if (Math.abs((int) (other.position >> 32) - (int) (pos >> 32)) >= ((halfWidth() + other.halfWidth()) >> 1)) return false;
        if (Math.abs((int) other.position - (int) pos) >= ((halfHeight() + other.halfHeight()) >> 1)) return false;
        return true;
    }

    public Sprite(Main game, int type, int size, long velocity) {
        this.game = game;
        this.type = type;
        this.size = size;
        this.velocity = velocity;
        this.inBounds = true;
    }

    public final void updateVisibility(int col, int row) {
        int margin = getMargin();
        // The visible range is widened by getMargin() cells on each side, so margin 2 keeps a
        // sprite live two cells past the edge.
        this.inBounds = col >= Main.colStart - margin && col <= Main.colEnd + margin
                && row >= Main.rowStart - margin && row <= Main.rowEnd + margin;
    }
}

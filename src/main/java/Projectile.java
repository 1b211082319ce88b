/**
 * Pooled sprite for short-lived effects. The sprite type selects its lifetime,
 * draw priority and how it is drawn. Pooled instances are swapped to the end of
 * Main.projectilePool when removed; instances created with pool index -1 are not pooled.
 */
public final class Projectile extends Sprite {
    private int spawnTick;
    public int range;
    public int heading;
    /** Pool slot index for active-index tracking, or -1 if not in the active pool. */
    private int poolIndex;
    public static int activeCount;

    public Projectile(Main game, int poolIndex) {
        super(game, 36, 0, 0);
        this.poolIndex = poolIndex;
    }

    public static final void spawnProjectile(int type, int size, long velocity, long pos, int range, int heading) {
        // With 64 pooled sprites in use, only types 45 and 42 are spawned; any other type is
        // dropped.
        if (Main.projectileCount >= 64) {
            if (shouldSkipPool(type)) return;

            // Recycles the most recent pooled sprite whose type is neither 45 nor 42, searching
            // from the top of the active range down.
            for (int i = Main.projectileCount - 1; i >= 0; i--) {
                if (Main.projectilePool[i].isExpendable()) {
                    // A recycled target leaves without removeFromWorld, so its count is dropped here.
                    if (Main.projectilePool[i].type == 68) {
                        activeCount--;
                    }
                    Main.projectilePool[i].reset(type, size, velocity, pos, range, heading);
                    return;
                }
            }
        }
        // Below the limit the next free pooled slot is used; otherwise an unpooled sprite with
        // index -1 is created.
        Projectile projectile = (Main.projectileCount < 64)
                ? Main.projectilePool[Main.projectileCount]
                : new Projectile(Main.midlet, -1);
        projectile.reset(type, size, velocity, pos, range, heading);
    }

    private static boolean shouldSkipPool(int type) {
        return !(type == 45 || type == 42);
    }

    public static void spawnTarget() {
        int rowIdx = (Main.boostCount + Main.specialsCaught);
        int lookAheadPx = Main.getMenuMargin();
        int targetX = Main.boardOriginX + Main.toFixed(Main.computeRowY(rowIdx));
        int targetY = Main.boardOriginY + Main.toFixed(lookAheadPx);
        // Counted here and decremented in removeFromWorld when a type 68 sprite leaves; a full pool
        // drops the target, so it is counted only when a slot is free.
        if (Main.projectileCount < 64) {
            activeCount++;
        }
        spawnProjectile(68, 0, 0, ((long) targetX << 32) | ((long) targetY & 0xFFFFFFFFL), 0, 0);
    }

    public static void spawnShot(int worldX, int worldY, int heading, int range) {
        spawnProjectile(45, 0, 0, ((long) worldX << 32) | ((long) worldY & 0xFFFFFFFFL), range, heading);
    }

    public static void spawnBurst(long originPos, int startDeg, int sweepDeg, int radius) {
        int deg = startDeg + RandomSource.next() % sweepDeg;
        int ringX = radius + Main.sinScaled(deg, radius);
        int ringY = radius + Main.sinScaled(deg + 90, radius);
        // The heading packs ringY into the high 16 bits and ringX into the low 16; both are offset
        // by radius so they stay non-negative while sinScaled stays within radius.
        spawnProjectile(46, 0, 0, originPos, radius, (ringY << 16) | ringX);
    }

    public final void setCellPosition(int col, int row) {
        super.setCellPosition(col, row);
        if (poolIndex >= 0) {
            // Each placement of a pooled sprite grows the active range; removeFromWorld shrinks
            // it.
            Main.projectileCount++;
        }
    }

    public final void setPosition(long pos) {
        // Counted before the placement: a full world culls a pooled sprite while this one is
        // placed, and that swap must find this sprite inside the active range.
        if (poolIndex >= 0) {
            Main.projectileCount++;
        }
        super.setPosition(pos);
    }

    public final void removeFromWorld() {
        super.removeFromWorld();
        if (poolIndex >= 0) {
            // Swaps this sprite with the last active pooled one, so the first Main.projectileCount entries
            // of Main.projectilePool stay active and the swapped sprite gets this slot index.
            Main.projectilePool[poolIndex] = Main.projectilePool[Main.projectileCount - 1];
            Main.projectilePool[Main.projectileCount - 1] = this;
            Main.projectilePool[poolIndex].poolIndex = poolIndex;
            poolIndex = --Main.projectileCount;
        }
        if (type == 68) {
            activeCount--;
        }
    }

    /**
     * Reinitialises this sprite with a new type and parameters and places it at the given position.
     */
    private void reset(int type, int size, long velocity, long pos, int range, int heading) {
        this.type = type;
        this.size = size;
        this.velocity = velocity;
        this.range = range;
        this.heading = heading;
        this.spawnTick = currentTick();
        // First placement goes through setPosition so the pool count rises; a sprite already in
        // the world is only moved.
        if (!inWorld) {
            setPosition(pos);
        } else {
            updatePosition(pos);
        }
    }

    public final void update() {
        int col = (int) (position >> 32) / 49152;
        int row = (int) position / 49152;
        updateVisibility(col, row);
        // Off-screen sprites whose type has a timeout are removed at once; types 0, 1, 2, 6, 7, 8
        // and 69 persist.
        if (!inBounds) {
            if (hasTimeout()) {
                removeFromWorld();
                return;
            }
        }

        if (isCooldownType()) {
            // Elapsed time uses the same clock as spawnTick, so a clock switch mid-life skews it.
            int elapsed = currentTick() - spawnTick;
            if (elapsed > getCooldown()) {
                removeFromWorld();
                return;
            }
        }
    }

    public final void afterUpdate() {}

    public final int getMargin() {
        switch (type) {
        case 6: case 7: case 8:
            return 2;
        default:
            return 1;
        }
    }

    private final boolean hasTimeout() {
        switch (type) {
        case 69: case 6: case 7: case 8: case 2: case 1: case 0:
            return false;
        default:
            return true;
        }
    }

    private final boolean isCooldownType() {
        switch (type) {
        case 44: case 46: case 45: case 42: case 48: case 47: case 68:
            return true;
        default:
            return false;
        }
    }

    /**
     * Returns type-specific cooldown durations: 42=200, 44=600, 45=range,
     * 46=400, 47=200, 48=400, 68=1000.
     */
    private final int getCooldown() {
        switch (type) {
        case 44: return 600;
        case 46: return 400;
        case 45: return range;
        case 48: return 400;
        case 42: return 200;
        case 47: return 200;
        case 68: return 1000;
        default: return 0;
        }
    }

    public final int getPriority() {
        switch (type) {
        case 45:
            // Higher values sort later in the ascending list; type 68 at Integer.MAX_VALUE always
            // sorts last.
            return 2147483646;
        case 44:
            return 2147483642;
        case 46: case 47: case 48:
            return 0;
        case 68:
            return Integer.MAX_VALUE;
        default:
            return 1;
        }
    }

    public final void performAction() {
        switch (type) {
        case 45: {
            int elapsed = currentTick() - spawnTick;
            // Progress scaled to 0..512 across the cooldown; type 45 uses range as its cooldown,
            // so a range of 0 would divide by zero.
            Main.drawProjectileLabel(this, (elapsed << 9) / getCooldown());
            break;
        }
        case 44: {
            int elapsed = currentTick() - spawnTick;
            Main.drawTrail(this, (elapsed << 8) / getCooldown());
            break;
        }
        case 42: {
            int elapsed = currentTick() - spawnTick;
            // Advances one frame every 50 ticks.
            int frameIdx = elapsed / 50;
            Main.drawProjectile(this, frameIdx, heading);
            break;
        }
        case 46: {
            int elapsed = currentTick() - spawnTick;
            Main.drawEntity(this, (elapsed << 8) / getCooldown());
            break;
        }
        case 68: {
            int pixelX = Main.fromFixed((int) (position >> 32));
            int pixelY = Main.fromFixed((int) position);
            int remaining = getCooldown() - (currentTick() - spawnTick);
            Main.drawRing(pixelX, pixelY, getCooldown(), remaining);
            break;
        }
        case 47: case 48:
            break;
        }
    }

    public final boolean isExpendable() {
        // A sprite may be recycled exactly when its type would be skipped once the pool is full.
        return shouldSkipPool(type);
    }
}

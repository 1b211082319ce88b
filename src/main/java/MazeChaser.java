/**
 * Positions pack x in the high 32 bits and y in the low 32 bits, with 49152 units per map cell;
 * the inherited velocity field is packed the same way.
 */
public final class MazeChaser extends GridObject {

    /**
     * Returned by getSpeed, so other objects compare their squared offset from this chaser against
     * it in applyAvoidance; 24576 is half of a 49152-unit cell.
     */
    private static final int sightRange = Main.mulFixed(24576, 24576);
    /**
     * The shown code tests the values 1, 2, 4 and 8; performAction maps them to sprite rows 0, 4,
     * 8 and 12.
     */
    private int direction;

    public MazeChaser(Main main) {
        super(main, 5, 0, 0L);
    }

    // Clears the velocity, sets direction and state, then positions the chaser
    public final void place(long pos, int dir, int newSubtype) {
        velocity = 0L;
        direction = dir;
        subtype = newSubtype;
        // An active chaser is moved with setPosition, and an inactive one goes through placeAt
        // instead.
        if (active) {
            setPosition(pos);
        } else {
            placeAt(pos);
        }
        // Cell coordinates come from dividing each packed half by 49152.
        updateOnScreen((int)(super.position >> 32) / 49152, (int)super.position / 49152);
    }

    public final void performSpecial() {
        // When releaseMissile reports true, the whole tick is skipped and the position does not
        // advance.
        if (Main.releaseMissile(this, false)) {
            return;
        }
        // Subtype 0 walks and pauses with a 1-in-1024 chance per call, subtype 3 stands and
        // resumes with a 20-in-1024 chance, and subtype 2 only gets avoidance; subtype 1 and any
        // other value keep the old velocity, which is still applied below.
        switch (subtype) {
            case 0:
                chooseDirection();
                applyAvoidance();
                if (Main.randomMod(1024) < 1) {
                    subtype = 3;
                }
                break;

            case 3:
                velocity = 0L;
                applyAvoidance();
                if (Main.randomMod(1024) < 20) {
                    subtype = 0;
                }
                break;

            case 2:
                velocity = 0L;
                applyAvoidance();
                break;

            case 1:
            default:
                break;
        }
        // Components are added separately so the y part cannot carry into x
        long x = (int)(position >> 32) + (int)(velocity >> 32);
        // y is masked to its low 32 bits before the OR, so a negative y cannot set the x bits.
        long y = (int)position + (int)velocity;
        setPosition((x << 32) | (y & 0xffffffffL));
    }

    private final boolean isApproachingTurn() {
        // Offsets within the current cell; 12288 and 36864 are a quarter and three quarters of a
        // cell.
        int subY = (int)position % 49152;
        int subX = (int)(position >> 32) % 49152;
        if (direction == 1) {
            if (subY < 36864) {
                return true;
            }
        } else if (direction == 4) {
            if (subY > 12288) {
                return true;
            }
        } else if (direction == 2) {
            if (subX > 12288) {
                return true;
            }
        } else if (subX < 36864) {
            return true;
        }
        return false;
    }

    private final void chooseDirection() {
        int cellX = (int)(position >> 32) / 49152;
        int cellY = (int)position / 49152;
        if (Main.canMoveTo(Main.getCellType(cellX, cellY) & 0x3f, Main.mapData[cellX + cellY * 110])) {
            Main.releaseMissile(this, true);
        }
        // A new direction is only sought near the turn point when the cell ahead fails the check;
        // the left or right side is tried first at random, then the other side, then reversing,
        // and if none passes the direction is unchanged.
        if (isApproachingTurn() && !Main.canFireAt(cellX + Main.dirDeltaX(direction), cellY + Main.dirDeltaY(direction))) {
            boolean foundDir = false;
            boolean tryLeftFirst = (Main.randomMod(2) == 0);
            int leftDir = Main.turnLeft(direction);
            int rightDir = Main.turnRight(direction);
            if (tryLeftFirst && Main.canFireAt(cellX + Main.dirDeltaX(leftDir), cellY + Main.dirDeltaY(leftDir))) {
                direction = leftDir;
                foundDir = true;
            } else if (Main.canFireAt(cellX + Main.dirDeltaX(rightDir), cellY + Main.dirDeltaY(rightDir))) {
                direction = rightDir;
                foundDir = true;
            } else if (!tryLeftFirst && Main.canFireAt(cellX + Main.dirDeltaX(leftDir), cellY + Main.dirDeltaY(leftDir))) {
                direction = leftDir;
                foundDir = true;
            }
            if (!foundDir) {
                int backDir = Main.reverseDir(direction);
                if (Main.canFireAt(cellX + Main.dirDeltaX(backDir), cellY + Main.dirDeltaY(backDir))) {
                    direction = backDir;
                }
            }
        }
        // Each component is the direction delta times 3000, so a delta of (0, -1) packs x as 0 and
        // y as -3000 in the low half.
        velocity = ((long)(Main.dirDeltaX(direction) * 3000) << 32) | (Main.dirDeltaY(direction) * 3000 & 0xffffffffL);
    }
    private void applyAvoidance() {
        // Every object that reports isStatic and lies fewer than getRange cells away on both axes
        // is tested, and the last one within its getSpeed squared distance sets the velocity
        // outright.
        for (GridObject obj = Main.currentLevel; obj != null; obj = obj.findNextActive()) {
            if (obj != this && obj.isStatic()) {
                int dx = (int)(position >> 32) / 49152 - (int)(obj.position >> 32) / 49152;
                if (dx < 0) {
                    dx = -dx;
                }
                int dy = (int)position / 49152 - (int)obj.position / 49152;
                if (dy < 0) {
                    dy = -dy;
                }
                int range = obj.getRange();
                if (dx < range && dy < range) {
                    long dist = ((long)((int)(position >> 32) - (int)(obj.position >> 32)) << 32) | ((int)position - (int)obj.position & 0xffffffffL);
                    if (Ship.squaredLength(dist) <= obj.getSpeed()) {
                        velocity = obj.computeEffect(this, dist);
                    }
                }
            }
        }
        int cellX = (int)(position >> 32) / 49152;
        int cellY = (int)position / 49152;
        int cellType = Main.getCellType(cellX, cellY) & 0x3f;
        // Cell types 37 to 45 count as being inside a wall, which changes which neighbours
        // canEnterTile accepts.
        boolean isInWall = cellType >= 37 && cellType <= 45;
        int subX = (int)(position >> 32) % 49152;
        int subY = (int)position % 49152;
        // Within 16384 units of an edge whose neighbour passes canEnterTile, the velocity is
        // nudged along that axis; for example, subY = 5000 near the upper neighbour adds
        // speedAt(5000) = 3000 to y.
        if (subY < 16384) {
            int neighborType = Main.getCellType(cellX, cellY - 1) & 0x3f;
            if (canEnterTile(neighborType, Main.mapData[cellX + (cellY - 1) * 110], isInWall)) {
                int speed = speedAt(subY);
                velocity = (long)(int)(velocity >> 32) << 32 | ((int)velocity + speed & 0xffffffffL);
            }
        } else if (49152 - subY < 16384) {
            int neighborType = Main.getCellType(cellX, cellY + 1) & 0x3f;
            if (canEnterTile(neighborType, Main.mapData[cellX + (cellY + 1) * 110], isInWall)) {
                int speed = speedAt(49152 - subY);
                velocity = (long)(int)(velocity >> 32) << 32 | ((int)velocity - speed & 0xffffffffL);
            }
        }
        if (subX < 16384) {
            int neighborType = Main.getCellType(cellX - 1, cellY) & 0x3f;
            if (canEnterTile(neighborType, Main.mapData[cellX - 1 + cellY * 110], isInWall)) {
                int speed = speedAt(subX);
                velocity = (long)((int)(velocity >> 32) + speed) << 32 | ((int)velocity & 0xffffffffL);
            }
        } else if (49152 - subX < 16384) {
            int neighborType = Main.getCellType(cellX + 1, cellY) & 0x3f;
            if (canEnterTile(neighborType, Main.mapData[cellX + 1 + cellY * 110], isInWall)) {
                int speed = speedAt(49152 - subX);
                velocity = (long)((int)(velocity >> 32) - speed) << 32 | ((int)velocity & 0xffffffffL);
            }
        }
        // cellType is reused here for the raw map value rather than the masked cell type.
        cellType = Main.mapData[cellX + cellY * 110];
        if (cellType >= 1 && cellType <= 11) {
            int offX = 24576 - subX;
            int offY = 24576 - subY;
            boolean clockwise = ((direction == 1 && offX > 0) ||
                                 (direction == 4 && offX < 0) ||
                                 (direction == 2 && offY > 0) ||
                                 (direction == 8 && offY < 0));
            int rotation = Ship.angleForDirection(direction) >> 2;
            // Directions 1 and 4 measure offset on x, and 2 and 8 on y.
            int distToCenter = ((direction & 5) != 0) ? offX : offY;
            if (distToCenter < 0) distToCenter = -distToCenter;
            // The push applies only while the offset is more than 3072 units short of the cell
            // edge; for example, an offset of 10000 gives 24576 - 10000 - 3072 = 11504, capped to
            // 3000, while an offset of 22000 gives no push.
            if (24576 - distToCenter > 3072) {
                distToCenter = 24576 - distToCenter;
                if (distToCenter < 0) distToCenter = -distToCenter;
                distToCenter -= 3072;
                int magnitude = 3000;
                if (magnitude >= distToCenter) magnitude = distToCenter;
                long push = Main.polarVector(rotation + (clockwise ? 90 : -90), magnitude);
                // The push is added at right angles to the facing, and its side depends on which
                // half of the cell the chaser is in.
                velocity = ((long)(velocity >> 32) + (push >> 32)) << 32 | ((int)velocity + (push & 0xffffffffL) & 0xffffffffL);
            }
        }
    }
    /**
     * Closer than 6144 units gives 3000, up to 16384 gives 1000, and farther gives 0.
     */
    private static int speedAt(int dist) {
        if (dist < 6144) {
            return 3000;
        }
        if (dist < 16384) {
            return 1000;
        }
        return 0;
    }

    private static boolean canEnterTile(int tileType, int mapVal, boolean inWall) {
        // Types 0 to 36 and 48 always pass, types 37 to 45 pass only when not already in a wall,
        // and map values 63 to 70 pass whatever the type.
        return (!inWall && tileType >= 37 && tileType <= 45) ||
               tileType == 48 ||
               (tileType >= 0 && tileType <= 36) ||
               (mapVal >= 63 && mapVal <= 70);
    }

    public final void update() {
        int cellX = (int)(position >> 32) / 49152;
        int cellY = (int)position / 49152;
        updateOnScreen(cellX, cellY);
    }

    public final void performAction() {
        // The sprite base is 0, 4, 8 or 12 by direction, with 0 for direction 1 or any value other
        // than 2, 4 or 8.
        int spriteIdx = 0;
        if (direction == 2) spriteIdx = 4;
        else if (direction == 4) spriteIdx = 8;
        else if (direction == 8) spriteIdx = 12;

        if (subtype == 0) {
            // Only walking chasers animate, stepping through frames 0 to 3 once every 150 ticks.
            int anim = (GridObject.currentTick() / 150) & 3;
            spriteIdx += anim;
        }
        Main.drawItem(this, spriteIdx);
    }

    public final boolean isStatic() {
        // Returning true makes chasers visible to each other's applyAvoidance loop.
        return true;
    }

    public final int getRange() {
        // With a range of 1, the cell-distance test only passes for objects in the same cell.
        return 1;
    }

    public final int getSpeed() {
        return sightRange;
    }

    public final long computeEffect(GridObject obj, long vec) {
        // A paused chaser returns zero, which stops any neighbour close enough to be affected,
        // because applyAvoidance replaces the velocity rather than adding to it.
        if (subtype == 3 || subtype == 2) {
            return 0L;
        }
        int dx = (int)(obj.position >> 32) - (int)(position >> 32);
        int dy = (int)obj.position - (int)position;
        boolean matchesDir = ((direction == 1 && dx < 0) ||
                             (direction == 4 && dx > 0) ||
                             (direction == 2 && dy < 0) ||
                             (direction == 8 && dy > 0));
        int rot = Ship.angleForDirection(direction) >> 2;
        // Otherwise the neighbour is pushed at 3000 units, 75 degrees either side of this chaser's
        // facing, with the side chosen by where it sits relative to that facing.
        return Main.polarVector(rot + (matchesDir ? 75 : -75), 3000);
    }
}

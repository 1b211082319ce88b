// Positions and velocities are packed longs: x in the high 32 bits, y in the low 32 bits.
public final class Unit extends Sprite {

    /**
     * Cell index shared by every unit and moved by input. handleWalkerInput keeps it from 0 to 4
     * and reads it as a grid cell through positionOf. handleCollectorInput keeps it from 0 to 7
     * and reads it through spawnOffset. spawnWalker and spawnCollector reset it to 3, and
     * handleBlock matches an attacker's slot against it.
     */
    public static int playerCell = 3;
    /**
     * Main.tick at the last setState call. Each timed state compares Main.tick - stateTick against
     * its own limit. Some contact handlers also reset it directly to restart a timer.
     */
    private int stateTick;
    /**
     * For types 10 and 16 this is the slotBits index the unit claimed, and -1 means none. Types 11
     * and 17 reuse it to hold the tick of their last move, so they move at most once per tick.
     */
    private int slot = -1;
    /**
     * True when the y half (low word) of the velocity was positive at creation. It is passed to
     * drawLabel and Main.isColumnSelected.
     */
    private boolean movingDown;
    /**
     * Set once by a contact. For types 11, 13, 14 and 15 it shifts the drawn y and raises the draw
     * priority. For types 13 to 15 it also stops their random stop/start changes. For type 17 it
     * blocks a second capture.
     */
    private boolean triggered;
    /**
     * Per-type flag. On type 11 it skips the next move, and on type 10 it halves the damage rate.
     * On type 17 it marks a pending link that handleLink pays out and clears.
     */
    public boolean engaged = false;
    /**
     * Per-type value. Type 18 keeps its side bit (1, 2 or 4) here, and type 20 keeps its signed
     * lane. Type 10 counts draws in state 3, and type 17 keeps the y velocity of the car it
     * caught.
     */
    public int variant;
    /**
     * For type 10 this is health, capped at 150 by recharge and lost in takeDamage. For type 11 it
     * is a value from 0 to 3 shown by drawLabel.
     */
    public int charge;
    /**
     * Shared flag shown on the walker's label. handleWalkerInput sets it on any press, and the
     * walker's draw clears it. handleBlock recharges an attacker only while it is set.
     */
    private static boolean armed = false;
    /**
     * Heading toward the home slot, computed by updateHome while the field is 0 and reused after
     * that.
     */
    public int cachedAngle;
    /**
     * Two bits per slot; see getSlotState. The code uses value 0 for free, 1 for claimed and 2 for
     * settled. findFreeSlot scans slots 0 to 4.
     */
    public static int slotBits;
    /**
     * Side bits that turn guards on. A type 18 unit is active and has a hit box only when its
     * variant bit is set here.
     */
    public static byte guardMask;
    /**
     * Lane bits for swarm units. Bit 7 + variant is set for each lane in use, so lanes -6 to 6 use
     * bits 1 to 13. handleCapture toggles a lane's bit back off.
     */
    public static int usedMask;
    /**
     * Number of live swarm units counted by spawnSwarm, at most 5. handleCapture lowers it when a
     * swarm unit is collected.
     */
    public static int swarmCount;

    /**
     * Plain unit with zero velocity and no slot.
     */
    private Unit(Main main, int type) {
        super(main, type, 0, 0L);
    }

    /**
     * Claims the slot (state 1) before anything checks for collision, so a caller whose spawn
     * fails must set the slot back to 0, as spawnAttacker does.
     */
    private Unit(Main main, int type, boolean engaged, long velocity, int slot) {
        super(main, type, 0, velocity);
        this.engaged = engaged;
        setSlotState(slot, 1);
        this.slot = slot;
    }

    /**
     * Used by spawnAtRandomPosition and launch. For type 13 it starts state 0 and then moves
     * stateTick back by Main.randomMod(10), so units made on the same tick reach updateHunt's
     * timer on different ticks.
     */
    private Unit(Main main, int type, long velocity, int variant) {
        super(main, type, 0, velocity);
        if (type == 13) {
            this.setState(0);
            this.stateTick -= Main.randomMod(10);
        }

        this.movingDown = (int)this.velocity > 0;
        this.variant = variant;
        this.triggered = false;
    }

    /**
     * Keeps drawing positions, building a fresh unit for each try, until the probe reports no
     * collision. Only the unit at a free spot is placed. The returned count is 1.
     */
    public static int spawnAtRandomPosition(Main main, int type) {
        int baseX = Main.toFixed(128) + Main.boardOriginX;
        long position;
        long velocity;
        Unit unit;
        do {
            // The random term is (roll % 100) * 32 / 256. For a roll of 99, 99 << 5 is 3168 and >>
            // 8 gives 12, so y comes out at 60 board units below the origin.
            int y = Main.toFixed(48 + (RandomSource.next() % 100 << 5 >> 8)) + Main.boardOriginY;
            // A type 13 unit starts either at board x 128 or 23 units further right. The choice
            // depends on whether Main.randomMod(100) exceeds 50. Other types always start at 128.
            int x = baseX + (type == 13 ? Main.randomMod(100) > 50 ? Main.toFixed(23) : 0 : 0);
            position = (long)x << 32 | y & 4294967295L;
            if (type == 13) {
                // Type 13 moves toward negative x at a tenth of toFixed(23) per tick with no y
                // motion. Other types take Clock.defaultVelocity.
                int speedX = Main.toFixed(-23) / 10;
                velocity = (long)speedX << 32;
            } else {
                velocity = Clock.defaultVelocity;
            }
        } while ((unit = new Unit(main, type, velocity, 0)).collidesAt(position));
        unit.setPosition(position);
        return 1;
    }

    /**
     * Places a type 11 car only if its spot is free, and does nothing otherwise. The & 3 keeps the
     * low two bits of the roll, so charge is 0 to 3.
     */
    public static void launch(Main main, long position, long velocity, int variant) {
        Unit unit;
        if ((unit = new Unit(main, 11, velocity, variant)).collidesAt(position)) {
            return;
        }
        unit.movingDown = (int)velocity > 0;
        int roll;
        unit.charge = (roll = RandomSource.next() & 3) < 0 ? -roll : roll;
        unit.setPosition(position);
    }

    /**
     * Placed without a collision check. Its slot, if any, is claimed later by updateBonus.
     */
    public static void spawnBonus(Main main, long position) {
        (new Unit(main, 16)).setPosition(position);
    }

    /**
     * Returns null when no slot is free or the spot is blocked. Charge scales with strength:
     * strength 80 gives 150 * 80 / 100 = 120, and 100 gives the full 150 that recharge caps at.
     */
    public static Unit spawnAttacker(Main main, long position, boolean engaged, int strength) {
        long velocity = Clock.baseVelocity;
        int freeSlot;
        if ((freeSlot = findFreeSlot()) == -1) {
            return null;
        }
        Unit unit;
        (unit = new Unit(main, 10, engaged, velocity, freeSlot)).charge = 150 * strength / 100;
        if (unit.collidesAt(position)) {
            // The constructor claimed the slot; a blocked spawn gives it back.
            setSlotState(freeSlot, 0);
            unit = null;
        } else {
            unit.setPosition(position);
        }
        return unit;
    }

    /**
     * Puts the walker at the centre of grid cell 3. That position is moved by Clock.velocityBias
     * unless slot 3 is already settled (state 2), matching what handleWalkerInput computes on
     * every move.
     */
    public static Unit spawnWalker(Main main) {
        Unit unit = new Unit(main, 9);
        playerCell = 3;
        long position = positionOf(playerCell);
        if (getSlotState(playerCell) != 2) {
            long bias = Clock.velocityBias;
            // Adds the two halves of the bias separately so that the y sum cannot carry into x.
            position = (long)((int)(position >> 32) + (int)(bias >> 32)) << 32 | (int)position + (int)bias & 4294967295L;
        }
        unit.setPosition(position);
        return unit;
    }

    /**
     * playerCell 3 maps through spawnOffset to column 3 of the upper row.
     */
    public static Unit spawnCollector(Main main) {
        Unit unit = new Unit(main, 12);
        playerCell = 3;
        unit.setPosition(defaultPos());
        return unit;
    }

    public static Unit spawnSpinner(Main main) {
        Unit unit;
        (unit = new Unit(main, 17)).moveToStart();
        return unit;
    }

    /**
     * Start position: x is 11 board units right of the x half of Main.roadRightEdge. y is the
     * average of the low words of the two road edges, minus 4. The velocity points toward negative
     * x at 10922 per tick, the same per-axis speed handleSpinnerInput sets.
     */
    public final void moveToStart() {
        this.triggered = false;
        int baseX = (int)(Main.roadRightEdge >> 32) + 11;
        int baseY = (int)Main.roadRightEdge + (int)Main.roadLeftEdge >> 1;
        int x = Main.toFixed(baseX) + Main.boardOriginX;
        int y = Main.toFixed(baseY - 4) + Main.boardOriginY;
        // updatePosition is used once the unit is in the world, and setPosition before that.
        if (this.inWorld) {
            this.updatePosition((long)x << 32 | y & 4294967295L);
        } else {
            this.setPosition((long)x << 32 | y & 4294967295L);
        }
        this.velocity = (long)-10922 << 32;
        // Restarts the idle timer that handleSpinnerInput waits more than 15 ticks on.
        this.setState(0);
    }

    /**
     * Side 2 gets bit 4, side 1 bit 2 and any other side bit 1. y is 52 for side 1, 20 for side 0
     * and 104 - 20 = 84 for side 2. Every guard starts at the board's left x and is engaged.
     */
    public static Unit spawnGuard(Main main, int side) {
        Unit unit;
        (unit = new Unit(main, 18)).variant = side == 2 ? 4 : (side == 1 ? 2 : 1);
        int y = side == 1 ? 52 : 20;
        if (side == 2) {
            y = 104 - y;
        }
        unit.setPosition((long)(Main.toFixed(0) + Main.boardOriginX) << 32 | Main.toFixed(y) + Main.boardOriginY & 4294967295L);
        unit.engaged = true;
        return unit;
    }

    /**
     * Only the y half of the velocity is set, so the item falls straight until updateDropped
     * changes it.
     */
    public static Unit spawnDropped(Main main, int x, int y, int speedY) {
        Unit unit;
        (unit = new Unit(main, 19)).velocity = Main.toFixed(speedY) & 4294967295L;
        unit.setPosition((long)(Main.toFixed(x) + Main.boardOriginX) << 32 | Main.toFixed(y) + Main.boardOriginY & 4294967295L);
        return unit;
    }

    /**
     * Swarm units enter at board x 131, moving one unit per tick toward negative x. Each takes a
     * lane that no other swarm unit holds.
     */
    public static Unit spawnSwarm(Main main) {
        if (swarmCount >= 5) {
            return null;
        } else {
            // Counted before a lane is chosen.
            ++swarmCount;
            Unit unit;
            (unit = new Unit(main, 20)).velocity = (long)Main.toFixed(-1) << 32;
            do {
                // Magnitude from 1 to 6 with a random sign, so a variant is never 0. The loop
                // redraws until bit 7 + variant is clear in usedMask.
                unit.variant = Main.readBits(8) % 6 + 1;
                if (Main.readBits(1) == 0) {
                    unit.variant = -unit.variant;
                }
            } while((usedMask & 1 << 7 + unit.variant) != 0);

            usedMask |= 1 << 7 + unit.variant;
            // The lane sets y: 52 + variant * 5. Variant -6 gives 22 and variant 6 gives 82.
            unit.setPosition((long)(Main.toFixed(131) + Main.boardOriginX) << 32 | Main.toFixed(52 + unit.variant * 5) + Main.boardOriginY & 4294967295L);
            return unit;
        }
    }

    /**
     * Types 11 to 15, 17 and 18 return false. Types 9, 10, 16, 19, 20 and any other type return
     * true.
     */
    public final boolean usesExactCollision() {
        switch(this.type) {
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 18:
                return false;
            default:
                return true;
        }
    }

    /**
     * Vertical half of the hit box for each type. Some are raw fixed-point constants and some come
     * from Main.toFixed.
     */
    public final int halfHeight() {
        switch(this.type) {
            case 11:
                return Main.toFixed(22);
            case 12:
                return 32768;
            case 13:
                return 28672;
            case 14:
                return 24576;
            case 15:
                return 49152;
            case 17:
                return 40960;
            case 18:
                // Type 18 has a hit box only in state 2 and only while its side bit is in
                // guardMask; otherwise both half sizes are 0.
                if((this.variant & guardMask) != 0 && this.size == 2) {
                    return Main.toFixed(31);
                }

                return 0;
            case 20:
                return Main.toFixed(6);
            default:
                return 28672;
        }
    }

    /**
     * Horizontal half of the hit box. A stopped type 15 uses toFixed(16), while a moving one uses
     * the wider 49152.
     */
    public final int halfWidth() {
        switch(this.type) {
            case 11:
                return Main.toFixed(13);
            case 12:
                return 32768;
            case 13:
                return 28672;
            case 14:
                return 24576;
            case 15:
                return this.velocity == 0L ? Main.toFixed(16) : 49152;
            case 17:
                return 40960;
            case 18:
                if((this.variant & guardMask) != 0 && this.size == 2) {
                    return Main.toFixed(21);
                }

                return 0;
            case 20:
                return Main.toFixed(6);
            default:
                return 49152;
        }
    }

    /**
     * The per-tick step, run after update while in the world. It runs the type's behaviour, then
     * hands the cell of the resulting position to updateVisibility.
     */
    public final void afterUpdate() {
        switch(this.type) {
            case 9:
                this.updateWalker();
                break;
            case 10:
                this.updateAttacker();
                break;
            case 11:
                this.updateCar();
                break;
            case 12:
                this.updateCollector();
                break;
            case 13:
                this.updateHunt();
                break;
            case 14:
                this.updateChase();
                break;
            case 15:
                this.updateWander();
                break;
            case 16:
                this.updateBonus();
                break;
            case 17:
                this.updateSpinner();
                break;
            case 18:
                this.updateGuard();
                break;
            case 19:
                this.updateDropped();
                break;
            case 20:
                this.updateDrift();
                break;
            default:
                break;
        }

        // The cell passed on is each coordinate divided by 49152, truncated toward zero.
        this.updateVisibility((int)(this.position >> 32) / 49152, (int)this.position / 49152);
    }

    /**
     * Left empty; all per-tick behaviour runs in afterUpdate.
     */
    public final void update() {
    }

    /**
     * Only types 9, 10 and 16 report a non-zero size here.
     */
    public final int getCollisionSize() {
        switch(this.type) {
            case 9:
                return 32768;
            case 10:
            case 16:
                return 28672;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 18:
            case 19:
            default:
                return 0;
        }
    }

    /**
     * An attacker can be hit only while settling or draining (states 2 and 3). A dropped item can
     * never be hit.
     */
    public final boolean isCollidable() {
        if(this.type == 10) {
            if(this.size != 2 && this.size != 3) {
                return false;
            } else {
                return true;
            }
        } else if(this.type == 19) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Contacts with anything that is not a Unit are ignored. Otherwise the handler is chosen by
     * this unit's own type. Types 10, 16, 19 and 20 give false.
     */
    public final boolean onCollide(Sprite sprite) {
        if (!(sprite instanceof Unit)) {
            return false;
        }
        Unit other = (Unit)sprite;
        switch(this.type) {
            case 9:
                return this.handleBlock(other);
            case 11:
                return this.collideWith(other);
            case 12:
                return this.hitCollector(other);
            case 13:
            case 14:
            case 15:
                return this.mergeSameType(other);
            case 16:
                return neverReady();
            case 17:
                return this.handleCapture(other);
            case 18:
                return this.handleLink(other);
            default:
                return false;
        }
    }

    public final void performAction() {
        switch(this.type) {
            case 9:
                Main.drawLabel(this.position, armed, getSlotState(playerCell) == 2);
                // armed shows for one draw and is then cleared. handleWalkerInput sets it again
                // while fire is pressed.
                armed = false;
                return;
            case 10:
                this.drawAttacker();
                return;
            case 11: {
                long drawPosition;
                if (this.triggered && (int)this.velocity < 0) {
                    // (Main.tick - stateTick) << 12 is computed as an int, so for the small
                    // non-negative values here the high word is 0. Only y is lifted: 3 ticks after
                    // the trigger, 12288 is taken off y. This applies only while the y velocity is
                    // negative.
                    long offset = Main.tick - this.stateTick << 12;
                    drawPosition = (long)((int)(this.position >> 32) - (int)(offset >> 32)) << 32 | (int)this.position - (int)offset & 4294967295L;
                } else {
                    drawPosition = this.position;
                }
                Main.drawLabel(drawPosition, this.movingDown, this.charge);
                return;
            }
            case 12:
                // The flag passed is whether playerCell is in the upper row (below 4).
                Main.drawMarker(this.position, playerCell < 4, this.size);
                return;
            case 13: {
                long drawPosition;
                if (this.triggered && (int)this.velocity < 0) {
                    long offset = Main.tick - this.stateTick << 12;
                    drawPosition = (long)((int)(this.position >> 32) - (int)(offset >> 32)) << 32 | (int)this.position - (int)offset & 4294967295L;
                } else {
                    drawPosition = this.position;
                }
                // The unit is passed as moving right when the x half of the velocity is positive.
                Main.drawBadge(drawPosition, this.stateTick, this.triggered || this.size == 0, !this.triggered, (int)(this.velocity >> 32) > 0);
                return;
            }
            case 14: {
                long drawPosition;
                if (this.triggered && (int)this.velocity < 0) {
                    long offset = Main.tick - this.stateTick << 12;
                    drawPosition = (long)((int)(this.position >> 32) - (int)(offset >> 32)) << 32 | (int)this.position - (int)offset & 4294967295L;
                } else {
                    drawPosition = this.position;
                }
                Main.drawSmallIcon(drawPosition, this.stateTick);
                return;
            }
            case 15: {
                long drawPosition;
                if (this.triggered && (int)this.velocity < 0) {
                    long offset = Main.tick - this.stateTick << 12;
                    drawPosition = (long)((int)(this.position >> 32) - (int)(offset >> 32)) << 32 | (int)this.position - (int)offset & 4294967295L;
                } else {
                    drawPosition = this.position;
                }
                Main.drawLabel(drawPosition, this.velocity == 0L || this.triggered);
                return;
            }
            case 16:
                this.drawBonus();
                return;
            case 17:
                // blinks while idle at the start or while in state 2
                if (this.size != 2 && (this.size != 0 || Main.tick - this.stateTick >= 15) || (Main.tick >> 1 & 1) != 0) {
                    // The direction comes from the velocity. Negative x, or no motion at all,
                    // gives 8, and positive x gives 2. With x at zero, positive y gives 4 and
                    // negative y gives 1.
                    int direction = 8;
                    if((int)(this.velocity >> 32) == 0) {
                        if((int)this.velocity > 0) {
                            direction = 4;
                        } else if((int)this.velocity < 0) {
                            direction = 1;
                        }
                    } else {
                        direction = (int)(this.velocity >> 32) < 0 ? 8 : 2;
                    }

                    Main.drawMarkers((int)(this.position >> 32), (int)this.position, direction, this.engaged);
                    return;
                }
                return;
            case 18:
                // The third value counts down from 3 in state 1, is 0 in state 2 and counts up
                // from 0 in state 3. Any other state gives -1. Two ticks into state 1 it is 1.
                Main.drawTarget((int)(this.position >> 32), (int)this.position, this.size == 1 ? 3 - (Main.tick - this.stateTick) : (this.size == 2 ? 0 : (this.size == 3 ? Main.tick - this.stateTick : -1)));
                return;
            case 19:
                if(this.size != 3) {
                    int bounce = 0;
                    if(this.size == 1) {
                        int wave;
                        // Bounce is minus the absolute sine value, so the item only rises. Its
                        // amplitude argument (20 - elapsed) >> 1 starts at 10 and reaches 0 after
                        // 20 ticks, when updateDropped leaves state 1.
                        bounce = -((wave = Main.sinScaled((Main.tick - this.stateTick) * 18, 20 - (Main.tick - this.stateTick) >> 1)) < 0 ? -wave : wave);
                    }
                    Main.drawFlyingItem(Main.fromFixed((int)(this.position >> 32)), Main.fromFixed((int)this.position) + bounce);
                    return;
                }
                // State 3 uses the full unit drawing with its velocity.
                this.game.drawUnitFull(Main.fromFixed((int)(this.position >> 32)), Main.fromFixed((int)this.position), this.velocity, false);
                return;
            case 20:
                // The flag is drawn as moving until updateDrift zeroes its velocity.
                Main.drawFlag(Main.fromFixed((int)(this.position >> 32)), Main.fromFixed((int)this.position), this.velocity != 0L);
                break;
            default:
                break;
        }
    }

    /**
     * The key is based on y. A triggered type 11 gets 1000 added. Triggered 13 and 14 get 5, and
     * 15 gets 10, plus 1000 more when their y is past the low word of Main.roadLeftEdge.
     */
    public final int getPriority() {
        switch(this.type) {
            case 9:
                // The +2 separates the walker from another unit at the same y.
                return (int)this.position + 2;
            case 11:
                if (this.triggered) {
                    return 1000 + (int)this.position;
                }
                return (int)this.position;
            case 13:
            case 14:
                return (int)this.position + (this.triggered ? 5 + ((int)this.position > (int)Main.roadLeftEdge ? 1000 : 0) : 0);
            case 15:
                return (int)this.position + (this.triggered ? 10 + ((int)this.position > (int)Main.roadLeftEdge ? 1000 : 0) : 0);
            default:
                return (int)this.position;
        }
    }

    /**
     * Moves at its velocity, but only after 10 ticks since its last change may it randomly start
     * (roll under 12) or stop (roll under 3).
     */
    private final void updateWander() {
        // next uses the velocity from before this tick's change, so a start or stop shows up in
        // the position one tick later.
        long next = (long)((int)(this.position >> 32) + (int)(this.velocity >> 32)) << 32 | (int)this.position + (int)this.velocity & 4294967295L;
        if(!this.triggered && Main.tick - this.stateTick > 10) {
            int roll = Main.randomMod(100);
            if(this.velocity == 0L && roll < 12) {
                this.velocity = Clock.defaultVelocity;
                this.stateTick = Main.tick;
            } else if(this.velocity != 0L && roll < 3) {
                this.velocity = 0L;
                this.stateTick = Main.tick;
            }
        }

        // Scores once, on the tick the unit's screen x crosses from right of the road's left edge
        // to on or left of it. The score mark is placed 20 units above the unit.
        if(Main.fromFixed((int)(this.position >> 32)) - Main.viewLeft > (int)(Main.roadLeftEdge >> 32)) {
            if(Main.fromFixed((int)(next >> 32)) - Main.viewLeft <= (int)(Main.roadLeftEdge >> 32)) {
                Main.addScore((long)(int)(this.position >> 32) << 32 | (int)this.position - Main.toFixed(20) & 4294967295L, Main.getLeftBonus());
            }
        }

        // Leaving the bounds removes the unit before any move is tried.
        if(!this.inBounds) {
            game.removeUnit(this);
            return;
        }
        // A blocked unit keeps its position this tick.
        if(!this.collidesAt(next)) {
            this.updatePosition(next);
        }
    }

    /**
     * Without a timer, an untriggered unit may flip between moving and stopped on any tick, each
     * with a roll under 10. It moves at twice its velocity.
     */
    private final void updateChase() {
        if(!this.triggered) {
            int roll = Main.randomMod(100);
            if(this.velocity == 0L && roll < 10) {
                this.velocity = Clock.defaultVelocity;
            } else if(this.velocity != 0L && roll < 10) {
                this.velocity = 0L;
            }
        }

        // Each half is doubled separately so that y cannot carry into x.
        long step = (long)((int)(this.velocity >> 32) * 2) << 32 | (int)this.velocity * 2 & 4294967295L;
        long next = (long)((int)(this.position >> 32) + (int)(step >> 32)) << 32 | (int)this.position + (int)step & 4294967295L;
        if(Main.fromFixed((int)(this.position >> 32)) - Main.viewLeft > (int)(Main.roadLeftEdge >> 32)) {
            if(Main.fromFixed((int)(next >> 32)) - Main.viewLeft <= (int)(Main.roadLeftEdge >> 32)) {
                // Same crossing score as updateWander, with the mark 11 units above.
                Main.addScore((long)(int)(this.position >> 32) << 32 | (int)this.position - Main.toFixed(11) & 4294967295L, Main.getLeftBonus());
            }
        }

        if(!this.inBounds) {
            game.removeUnit(this);
            return;
        }
        if(!this.collidesAt(next)) {
            this.updatePosition(next);
        }
    }

    /**
     * Alternates between state 0 (moving) and state 1 (paused). State 1 lasts more than 15 ticks
     * and state 0 more than 20. Leaving state 1 can instead reverse the unit once it is at or past
     * the road's left edge.
     */
    private final void updateHunt() {
        if(!this.triggered) {
            if(this.stateTick + (this.size == 1 ? 15 : 20) < Main.tick) {
                // Reverses with a 7-bit roll under 20 when heading toward negative x, and under 80
                // otherwise.
                int roll = Main.readBits(7);
                int chance = (int)(this.velocity >> 32) < 0 ? 20 : 80;
                if(this.size == 1 && roll < chance) {
                    if(Main.fromFixed((int)(this.position >> 32) - Main.boardOriginX) >= (int)(Main.roadLeftEdge >> 32)) {
                        this.setState(1);
                        // Reverses direction. A unit that is also past the x of Main.roadRightEdge and
                        // now heads toward positive x is turned back again.
                        this.velocity = Main.rotatePoint(this.velocity, 180);
                        if(Main.fromFixed((int)(this.position >> 32) - Main.boardOriginX) > (int)(Main.roadRightEdge >> 32) && (int)(this.velocity >> 32) > 0) {
                            this.velocity = Main.rotatePoint(this.velocity, 180);
                        }
                        return;
                    }
                }

                // From state 0 this enters state 1 and returns just below without moving. From
                // state 1 it enters state 0 and moves this tick.
                this.setState(this.size ^ 1);
            }
            if(this.size == 1) {
                return;
            }
        }

        // An untriggered unit stands still exactly 20 ticks into its state. For example, with
        // stateTick 100 it holds at tick 120 and flips to state 1 at tick 121.
        long velocity = !this.triggered && Main.tick - this.stateTick >= 20 ? 0L : this.velocity;
        long next = (long)((int)(this.position >> 32) + (int)(velocity >> 32)) << 32 | (int)this.position + (int)velocity & 4294967295L;
        if(Main.fromFixed((int)(this.position >> 32)) - Main.viewLeft > (int)(Main.roadLeftEdge >> 32)) {
            if(Main.fromFixed((int)(next >> 32)) - Main.viewLeft <= (int)(Main.roadLeftEdge >> 32)) {
                // Same crossing score as updateWander, with the mark 10 units above.
                Main.addScore((long)(int)(this.position >> 32) << 32 | (int)this.position - Main.toFixed(10) & 4294967295L, Main.getLeftBonus());
            }
        }

        // Out of bounds, only a triggered unit is removed here. An untriggered one goes only when
        // its x drops left of boardOriginX.
        if(!this.inBounds && this.triggered) {
            game.removeUnit(this);
            return;
        }
        if(Main.fromFixed((int)(this.position >> 32) - Main.boardOriginX) < 0) {
            game.removeUnit(this);
            return;
        }
        if(!this.collidesAt(next)) {
            this.updatePosition(next);
        }
    }

    /**
     * A car moves at most once per tick. An engaged car skips one move and clears the flag, so a
     * contact that engages it costs exactly one tick.
     */
    private final void updateCar() {
        // slot holds the tick of the last move here
        if(!this.engaged && this.slot != Main.tick) {
            this.slot = Main.tick;
            long next = (long)((int)(this.position >> 32) + (int)(this.velocity >> 32)) << 32 | (int)this.position + (int)this.velocity & 4294967295L;
            if(!this.inBounds) {
                // Out of bounds with Main.miniGame at 0, the game releases the unit and its column
                // instead of a plain removal.
                if(Main.miniGame == 0) {
                    game.releaseUnit(this);
                    return;
                }
                this.removeFromWorld();
                return;
            }
            // A triggered car moves through anything; an untriggered one stays put when blocked.
            if(this.triggered || !this.collidesAt(next)) {
                this.updatePosition(next);
            }
            return;
        }
        this.engaged = false;
    }

    /**
     * The boolean from collidesAt is discarded. The probe at the current position is made for
     * whatever contact handling it runs, even when the walker did not move.
     */
    private final void updateWalker() {
        this.handleInput();
        this.collidesAt(this.position);
    }

    /**
     * States: 0 walks in, 1 homes to the slot, 2 settles, 3 drains, 4 drifts out, 5 and 6 play out
     * in drawAttacker, and 7 steers off.
     */
    private void updateAttacker() {
        // The state number is kept in the size field inherited from Sprite, as set by setState.
        switch(this.size) {
            case 0:
                this.updateWalkIn();
                return;
            case 1:
                this.updateHome();
                return;
            case 2:
                // After more than 10 ticks settling, the slot is marked settled (2) and the
                // attacker starts draining.
                if (Main.tick - this.stateTick > 10){
                    setSlotState(this.slot, 2);
                    this.setState(3);
                    return;
                }
                break;
            case 3:
                // Loses 2 charge per call until takeDamage switches it to state 5.
                this.takeDamage(2);
                return;
            case 4: {
                // Drifts 1 right and 2 up per tick for more than 10 ticks before steering off.
                int driftX = Main.toFixed(1);
                int driftY = Main.toFixed(-2);
                long drift = (long)driftX << 32 | driftY & 4294967295L;
                this.updatePosition((long)((int)(this.position >> 32) + (int)(drift >> 32)) << 32 | (int)this.position + (int)drift & 4294967295L);
                if (Main.tick - this.stateTick > 10) {
                    this.setState(7);
                    return;
                }
                break;
            }
            case 5:
            case 6:
                // States 5 and 6 are advanced by drawAttacker, not here.
                return;
            case 7:
                this.updateSteer();
                break;
            default:
                break;
        }
    }

    /**
     * A bonus lives about 10 + 39 + 49 ticks across states 1 to 3 before it is removed. In
     * miniGame 2 it first claims a free slot and jumps to that cell.
     */
    private void updateBonus()
    {
        switch (this.size)
        {
            case 0:
                if(Main.miniGame == 2) {
                    int freeSlot;
                    if((freeSlot = findFreeSlot()) == -1) {
                        // With no free slot the break reaches removeFromWorld, so the bonus
                        // vanishes at once.
                        break;
                    }
                    setSlotState(freeSlot, 1);
                    this.slot = freeSlot;
                    long base = positionOf(freeSlot);
                    long bias = Clock.velocityBias;
                    // Cell centre plus Clock.velocityBias, the same offset the walker uses for an
                    // unsettled cell.
                    this.updatePosition((long)((int)(base >> 32) + (int)(bias >> 32)) << 32 | (int)base + (int)bias & 4294967295L);
                    this.setState(1);
                    return;
                }
                this.setState(1);
                return;
            case 1:
                if(Main.tick - this.stateTick > 9) {
                    this.setState(2);
                }
                return;
            case 2:
                if(Main.tick - this.stateTick > 38) {
                    this.setState(3);
                }
                return;
            case 3:
                if(Main.tick - this.stateTick > 48) {
                    // A slot claimed in state 0 is given back when the unit times out.
                    if(this.slot >= 0) {
                        setSlotState(this.slot, 0);
                    }
                    break;
                }
                return;
            default:
                return;
        }
        this.removeFromWorld();
    }

    private void updateCollector() {
        // States 0 and 2 read input and highlight the column, while state 1 flies. Out of bounds,
        // the collector returns to playerCell 3 and waits over 30 ticks in state 2.
        switch(this.size) {
            case 0:
                break;
            case 1: {
                // next uses the velocity that hitCollector copied from the car that launched the
                // collector.
                long next = (long)((int)(this.position >> 32) + (int)(this.velocity >> 32)) << 32 | (int)this.position + (int)this.velocity & 4294967295L;
                if(!this.inBounds) {
                    this.setState(2);
                    playerCell = 3;
                    this.updatePosition(defaultPos());
                } else {
                    this.updatePosition(next);
                }
                return;
            }
            case 2:
                if(this.stateTick + 30 < Main.tick) {
                    this.setState(0);
                }
                break;
            default:
                return;
        }
        // Runs in states 0 and 2. Input can move playerCell and reposition the unit before the
        // column under it is highlighted.
        this.handleInput();
        Main.selectColumn(this.position, playerCell < 4);
    }

    /**
     * State 0 only reads input, state 1 moves under input, and state 2 waits after a capture
     * before resetting.
     */
    private void updateSpinner()
    {
        switch(this.size) {
            case 0:
                this.handleInput();
                return;
            case 1: {
                // As with updateCar, slot stores the last tick moved, so a second call in the same
                // tick does nothing.
                if(this.slot == Main.tick) {
                    return;
                }
                this.slot = Main.tick;
                this.handleInput();
                // next is built after handleInput, so a new direction applies on the same tick.
                long next = (long)((int)(this.position >> 32) + (int)(this.velocity >> 32)) << 32 | (int)this.position + (int)this.velocity & 4294967295L;
                int x = Main.fromFixed((int)(next >> 32) - Main.boardOriginX);
                int y = Main.fromFixed((int)next - Main.boardOriginY);
                // Moves only with x from Main.roadLeftEdge's x + 11 to 128 and y from 0 to 104, and
                // only once placed; otherwise it stays where it is.
                if(x >= (int)(Main.roadLeftEdge >> 32) + 11 && y >= 0 && x <= 128) {
                    if(y > 104) {
                        return;
                    }
                    if(this.inWorld) {
                        // The probe's result is ignored; the move happens whether or not it hits.
                        this.collidesAt(next);
                        this.updatePosition(next);
                        return;
                    }
                }
                break;
            }
            case 2:
                // More than 15 ticks after a capture, it goes back to the start and drops any
                // pending link.
                if(Main.tick - this.stateTick > 15) {
                    this.moveToStart();
                    this.engaged = false;
                    this.setState(0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * States: 0 sweeps out, 1 waits 4 ticks, 2 holds with its hit box active until handleLink
     * moves it to 3, 3 waits 4 ticks, 4 sweeps back, and 5 waits for its side bit.
     */
    private final void updateGuard() {
        // Guards act only while their side bit is in guardMask.
        if((this.variant & guardMask) == 0) {
            return;
        }

        switch(this.size) {
            case 0: {
                // Sweeps x out by one sixteenth of the Main.roadLeftEdge width per tick, starting
                // from Main.boardOriginX.
                int x = (Main.toFixed((int)(Main.roadLeftEdge >> 32)) >> 4) * (Main.tick - this.stateTick) + Main.boardOriginX;
                this.updatePosition((long)x << 32 | (int)this.position & 4294967295L);
                if(Main.tick - this.stateTick > 16) {
                    this.setState((this.variant & guardMask) != 0 ? 1 : 5);
                }
                return;
            }
            case 1:
                if(Main.tick - this.stateTick >= 4) {
                    this.setState(2);
                }
                return;
            case 3:
                if(Main.tick - this.stateTick >= 4) {
                    this.setState(4);
                }
                return;
            case 4: {
                // Starts at the full width and moves back by the same sixteenth per tick. It
                // reaches about boardOriginX after 16 ticks, and state 0 resumes after more than
                // 25.
                int x = Main.toFixed((int)(Main.roadLeftEdge >> 32)) - (Main.toFixed((int)(Main.roadLeftEdge >> 32)) >> 4) * (Main.tick - this.stateTick) + Main.boardOriginX;
                this.updatePosition((long)x << 32 | (int)this.position & 4294967295L);
                if(Main.tick - this.stateTick > 25) {
                    this.setState(0);
                }
                return;
            }
            case 5:
                if((this.variant & guardMask) != 0) {
                    this.setState(1);
                }
                return;
            case 2:
            default:
                return;
        }
    }

    /**
     * State 0 falls, 1 bounces while throwing sparks, 2 rests, and 3 flies off and is removed past
     * the board's edge.
     */
    private final void updateDropped() {
        if(this.size == 0) {
            long next = (long)((int)(this.position >> 32) + (int)(this.velocity >> 32)) << 32 | (int)this.position + (int)this.velocity & 4294967295L;
            // On landing, one spark leaves angled to one side. The fall then turns into slow
            // motion for the bounce.
            if((int)next > Main.toFixed(93) + Main.boardOriginY) {
                int angle;
                if(Main.readBits(1) == 0){
                    angle = -90 - Main.readBits(5);
                } else {
                    angle = -270 + Main.readBits(5);
                }

                int sparkX = Main.sinScaled(angle, Main.toFixed(13 - Main.readBits(3)));
                int sparkY = Main.sinScaled(angle + 90, Main.toFixed(13 - Main.readBits(3)));
                Projectile.spawnProjectile(44, 0, (long)sparkX << 32 | sparkY & 4294967295L, this.position, 0, 0);
                // Both new halves come from the y speed: x gets a sixth and y a fifth. A y speed
                // of 60000 becomes x 10000 and y 12000.
                this.velocity = (long)((int)this.velocity / 6) << 32 | (int)this.velocity / 5 & 4294967295L;
                this.setState(1);
            }

            // The move uses next from before the velocity change.
            this.updatePosition(next);
            return;
        }
        if(this.size == 1) {
            // Bursts of four sparks, two to each side, fire at elapsed ticks 1, 11 and 21. The
            // last one comes on the tick the state changes to 2.
            if((Main.tick - this.stateTick - 1) % 10 == 0) {
                int angle = -90 - Main.readBits(5);
                int sparkX = Main.sinScaled(angle, Main.toFixed(13 - Main.readBits(3)));
                int sparkY = Main.sinScaled(angle + 90, Main.toFixed(13 - Main.readBits(3)));
                Projectile.spawnProjectile(44, 0, (long)sparkX << 32 | sparkY & 4294967295L, this.position, 0, 0);

                angle = -270 + Main.readBits(5);
                sparkX = Main.sinScaled(angle, Main.toFixed(13 - Main.readBits(3)));
                sparkY = Main.sinScaled(angle + 90, Main.toFixed(13 - Main.readBits(3)));
                Projectile.spawnProjectile(44, 0, (long)sparkX << 32 | sparkY & 4294967295L, this.position, 0, 0);

                angle = -90 - Main.readBits(6);
                sparkX = Main.sinScaled(angle, Main.toFixed(13 - Main.readBits(3)));
                sparkY = Main.sinScaled(angle + 90, Main.toFixed(13 - Main.readBits(3)));
                Projectile.spawnProjectile(44, 0, (long)sparkX << 32 | sparkY & 4294967295L, this.position, 0, 0);

                angle = -270 + Main.readBits(6);
                sparkX = Main.sinScaled(angle, Main.toFixed(13 - Main.readBits(3)));
                sparkY = Main.sinScaled(angle + 90, Main.toFixed(13 - Main.readBits(3)));
                Projectile.spawnProjectile(44, 0, (long)sparkX << 32 | sparkY & 4294967295L, this.position, 0, 0);
            }

            if(Main.tick - this.stateTick > 20) {
                this.setState(2);
            }

            this.updatePosition((long)((int)(this.position >> 32) + (int)(this.velocity >> 32)) << 32 | (int)this.position + (int)this.velocity & 4294967295L);
            return;
        }
        if(this.size == 2) {
            // After more than 20 ticks at rest, it leaves at an angle of Main.randomMod(50) + 20
            // degrees with magnitude toFixed(2).
            if(Main.tick - this.stateTick > 20) {
                int angle = Main.randomMod(50) + 20;
                int speedX = Main.sinScaled(angle, Main.toFixed(2));
                int speedY = Main.sinScaled(angle + 90, Main.toFixed(2));
                this.velocity = (long)speedX << 32 | speedY & 4294967295L;
                this.setState(3);
                return;
            }
        } else if(this.size == 3) {
            long next = (long)((int)(this.position >> 32) + (int)(this.velocity >> 32)) << 32 | (int)this.position + (int)this.velocity & 4294967295L;
            this.updatePosition(next);
            // It stays while y is at most 126 and x - 6 is at most 128 board units. Otherwise it
            // is removed.
            if(Main.fromFixed((int)next - Main.boardOriginY) <= 126 && Main.fromFixed((int)(next >> 32) - Main.boardOriginX) - 6 <= 128) {
                return;
            }
            this.removeFromWorld();
        }
    }

    /**
     * Slides in from x 131 and stops once its board x falls below 124 plus a value from 0 to 4.
     * That threshold is redrawn on every tick.
     */
    private final void updateDrift() {
        long next = (long)((int)(this.position >> 32) + (int)(this.velocity >> 32)) << 32 | (int)this.position + (int)this.velocity & 4294967295L;
        this.updatePosition(next);
        if(Main.fromFixed((int)(next >> 32) - Main.boardOriginX) < 124 + Main.readBits(6) % 5) {
            this.velocity = 0L;
        }
    }

    /**
     * Walks in at its velocity and switches to homing once next passes Main.gridLeft. The check
     * uses next even when the move was blocked.
     */
    private final void updateWalkIn() {
        long next = (long)((int)(this.position >> 32) + (int)(this.velocity >> 32)) << 32 | (int)this.position + (int)this.velocity & 4294967295L;
        if(!this.collidesAt(next)) {
            this.updatePosition(next);
        }

        if((int)(next >> 32) > Main.gridLeft + Main.boardOriginX) {
            this.setState(1);
        }
    }

    /**
     * Flies straight toward its slot's centre along a heading fixed on the first call. Once within
     * toFixed(7) of that centre, inside the slot's own cell, it snaps there and starts settling.
     */
    private final void updateHome() {
        if(this.cachedAngle == 0) {
            long target = originOf(this.slot);
            this.cachedAngle = Main.vectorAngle((long)((int)(target >> 32) - (int)(this.position >> 32)) << 32 | (int)target - (int)this.position & 4294967295L);
        }

        // sinScaled at angle + 90 gives the x step and at angle the y step, each of length 8192.
        int stepX = Main.sinScaled(this.cachedAngle + 90, 8192);
        int stepY = Main.sinScaled(this.cachedAngle, 8192);
        long step = (long)stepX << 32 | stepY & 4294967295L;
        long next = (long)((int)(this.position >> 32) + (int)(step >> 32)) << 32 | (int)this.position + (int)step & 4294967295L;
        int cell = cellIndexOf(next);
        if(this.isNearCellCentre(next) && cell == this.slot) {
            next = originOf(cell);
            this.setState(2);
        }

        if(this.inBounds) {
            this.updatePosition(next);
            return;
        }
        // Leaving the bounds while homing releases the unit and frees its slot.
        release(this);
    }

    /**
     * The scan starts at a random index from 0 to 4 and goes up only. For example, if it starts at
     * 3 with slots 3 and 4 taken, it returns -1 even when slot 0 is free.
     */
    private static int findFreeSlot() {
        for (int i = Main.randomMod(500) / 100; i < 5; i++) {
            if (getSlotState(i) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An engaged attacker takes damage only on odd ticks. Once charge drops below 0 it scores a
     * penalty 36 units above itself, starts the state 5 meter, and returns its slot to claimed
     * (1).
     */
    private final void takeDamage(int amount) {
        if (this.engaged && (Main.tick & 1) == 0) {
            return;
        }
        this.charge -= amount;
        if (this.charge < 0) {
            Main.addScore((long)(int)(this.position >> 32) << 32 | (int)this.position - Main.toFixed(36) & 4294967295L, -Main.getSpriteA());
            this.setState(5);
            setSlotState(this.slot, 1);
        }
    }

    /**
     * Runs only while draining (state 3). It adds 18, capped at 150. At the cap the attacker
     * drifts off in state 4 and scores a reward. For example, charge 140 becomes 158, is cut to
     * 150, and finishes.
     */
    private final void recharge() {
        if(this.size == 3) {
            this.charge += 18;
            // Resets the draw counter, so drawAttacker shows the marker flag again for three
            // draws.
            this.variant = 0;
            this.charge = 150 < this.charge ? 150 : this.charge;
            if(this.charge == 150) {
                setSlotState(this.slot, 1);
                this.setState(4);
                this.velocity = Clock.baseVelocity;
                Main.addScore((long)(int)(this.position >> 32) << 32 | (int)this.position - Main.toFixed(36) & 4294967295L, Main.getSpriteB());
            }

            // Particles are spawned on even ticks only, 4 units above the unit.
            if ((Main.tick & 1) == 0){
                int x = (int)(this.position >> 32);
                int y = (int)this.position - Main.toFixed(4);
                Main.spawnParticles((long)x << 32 | y & 4294967295L);
            }
        }
    }

    private void drawBonus() {
        // Blinks on the parity of Main.frameNumber, except in state 2.
        if(this.size != 2 && (Main.frameNumber & 1) == 0) {
            return;
        }
        Main.drawIcon(Main.fromFixed((int) (this.position >> 32)), Main.fromFixed((int) this.position));
    }

    /**
     * States 5 and 6 are advanced here while drawing. A filled meter in state 5 moves it to 6, and
     * a filled meter in state 6 releases the unit.
     */
    private void drawAttacker() {
        int x = Main.fromFixed((int)(this.position >> 32));
        int y = Main.fromFixed((int)this.position);
        switch(this.size) {
            case 0:
            case 1:
                game.drawUnit(x, y, this.velocity);
                return;
            case 2:
                Main.drawShadow(x, y, false);
                Main.drawTarget(x, y);
                return;
            case 3:
                Main.drawShadow(x, y, true);
                // variant counts draws since the last recharge, so the flag is true for the first
                // three draws.
                Main.drawMarker(x, y, this.variant < 3);
                game.selectPlayer(this, x, y);
                ++this.variant;
                return;
            case 4:
                Main.drawShadow(x, y, false);
                Main.drawPointer(x, y, this.stateTick);
                return;
            case 5: {
                boolean filled = Main.fillMeter(x, y, Main.tick - this.stateTick, true);
                Main.drawMarker(x, y, false);
                if(filled) {
                    this.setState(6);
                    return;
                }
                break;
            }
            case 6: {
                int elapsed = Main.tick - this.stateTick;
                boolean filled = Main.fillMeter(x, y, elapsed, false);
                Main.drawBarAt(x, y, this.stateTick);
                // The marker sinks one pixel for every three ticks in state 6.
                Main.drawMarker(x, y + elapsed / 3, false);
                Main.endFrame();
                if(filled) {
                    release(this);
                }
                break;
            }
            case 7:
                Main.drawCursor(x, y);
                return;
            default:
                break;
        }
    }

    private void handleInput() {
        switch(this.type) {
            case 9:
                this.handleWalkerInput();
                return;
            case 12:
                this.handleCollectorInput();
                return;
            case 17:
                this.handleSpinnerInput();
                break;
            default:
                break;
        }
    }

    /**
     * When no direction bit is set, the walker is still re-placed at playerCell and the held and
     * pressed inputs are cleared.
     */
    private void handleWalkerInput() {
        if(Main.isAnyPressed()) {
            armed = true;
        }

        int input;
        // playerCell ranges 0 to 4; bit 2 raises it and bit 8 lowers it. At either end the method
        // returns before the reposition and the input clear.
        if(((input = Main.buildMask(false) | Main.getDirectionIndex()) & 2) != 0) {
            if(playerCell == 4) {
                return;
            }
            playerCell = playerCell + 1;
        } else if((input & 8) != 0) {
            if(playerCell == 0) {
                return;
            }
            playerCell = playerCell - 1;
        }

        long position = positionOf(playerCell);
        // Same bias rule as spawnWalker: only a settled cell (state 2) gets the unbiased centre.
        if(getSlotState(playerCell) != 2) {
            long bias = Clock.velocityBias;
            position = (long)((int)(position >> 32) + (int)(bias >> 32)) << 32 | (int)position + (int)bias & 4294967295L;
        }

        this.updatePosition(position);
        Main.clearPressed();
        Main.clearHeld();
    }

    private final void handleCollectorInput() {
        int input;
        if((input = Main.buildMask(false) | Main.getDirectionIndex()) == 0) {
            return;
        }

        // playerCell 0 to 7 forms two rows of four: the low two bits are the column and
        // playerCell < 4 is the upper row. For example, playerCell 5 with bit 1 gives 1.
        int previousCell = playerCell;
        // Bits 2 and 8 move one column within the row, and the row's end column blocks further
        // movement.
        if((input & 2) != 0) {
            if((playerCell & 3) != 3) {
                playerCell = playerCell + 1;
            }
        } else if((input & 8) != 0 && (playerCell & 3) != 0) {
            playerCell = playerCell - 1;
        }

        // Bit 1 moves to the upper row and bit 4 to the lower, keeping the column. For example,
        // playerCell 1 with bit 4 gives 5.
        if((input & 1) != 0) {
            if(playerCell > 3) {
                playerCell = playerCell - 4;
            }
        } else if((input & 4) != 0 && playerCell < 4) {
            playerCell = playerCell + 4;
        }

        if(previousCell != playerCell) {
            int savedTick = this.stateTick;
            int savedState = this.size;
            // A blocked move puts playerCell back and restores stateTick and the state, undoing
            // what a contact during the probe may have set. velocity is zeroed.
            if(this.collidesAt(defaultPos())) {
                playerCell = previousCell;
                this.velocity = 0L;
                this.stateTick = savedTick;
                this.size = savedState;
            } else {
                this.updatePosition(defaultPos());
            }
        }

        Main.clearHeld();
        Main.clearPressed();
    }

    /**
     * Input is ignored in state 0 until more than 15 ticks after setState. The first accepted
     * input starts the flight in state 1. Each input sets the velocity to 10922 per axis in its
     * direction.
     */
    private final void handleSpinnerInput() {
        int input;
        if((input = Main.buildMask(false) | Main.getDirectionIndex()) == 0) {
            return;
        }

        if(this.size != 0 || Main.tick - this.stateTick > 15 && input != 0) {
            if(this.size == 0) {
                this.setState(1);
            }

            if(Main.dirX(input) != 0) {
                // With any horizontal component, only bits 2 and 8 are kept, so a diagonal press
                // moves horizontally.
                input &= 10;
            }

            int speedX = Main.dirX(input) * 10922;
            int speedY = Main.dirY(input) * 10922;
            this.velocity = (long)speedX << 32 | speedY & 4294967295L;
        }

        Main.clearHeld();
        Main.clearPressed();
    }

    /**
     * Handles a car (type 11) touching another unit. It hits types 13 to 15, hands collectors to
     * hitCollector and spinners to handleCapture, and pushes off other untriggered cars. The
     * result is true for a handled contact.
     */
    private boolean collideWith(Unit other) {
        int otherType;
        if((otherType = other.type) != 13 && otherType != 14 && otherType != 15) {
            if(otherType == 12) {
                if(!other.triggered) {
                    this.engaged = true;
                    other.hitCollector(this);
                    return true;
                }
                return (int)other.velocity < 0;
            }
            if(otherType == 11 && !other.triggered) {
                this.engaged = true;
                this.velocity = other.velocity;
                return true;
            }
            if(other.type == 17) {
                return other.handleCapture(this);
            }
            if(other.type == 11 && !other.triggered) {
                this.engaged = true;
                this.velocity = other.velocity;
                return true;
            }
            return false;
        }

        // The first hit on an untriggered unit costs the right bonus and engages the car so it
        // skips a move. It also triggers the other unit and sends it off with the car's x speed
        // and twice its y speed.
        if(!other.triggered) {
            Main.addScore(this.position, -Main.getRightBonus());
            this.engaged = true;
            other.triggered = true;
            other.stateTick = Main.tick;
            int speedX = (int)(this.velocity >> 32);
            int speedY = (int)this.velocity << 1;
            other.velocity = (long)speedX << 32 | speedY & 4294967295L;
            return true;
        }
        // An already triggered unit counts as a contact only while its y velocity is negative.
        return (int)other.velocity < 0;
    }

    /**
     * Any car touching the collector returns true. On the selected column the car is triggered,
     * sped up fourfold and turned back by 180 degrees plus Main.randomMod(60) - 30. Otherwise a
     * collector not in state 2 takes the car's velocity and flies.
     */
    private boolean hitCollector(Unit other) {
        if (other.type == 11) {
            if (Main.isColumnSelected(other.position, other.movingDown)) {
                other.triggered = true;
                other.stateTick = Main.tick;
                int factor = 4;
                long boosted = (long)((int)(other.velocity >> 32) * factor) << 32 | (int)other.velocity * factor & 4294967295L;
                Main.addScore(this.position, Main.getTopBonus());
                other.velocity = Main.rotatePoint(boosted, 180 + Main.randomMod(60) - 30);
            } else if (this.size != 2) {
                this.velocity = other.velocity;
                this.setState(1);
            }

            return true;
        } else {
            // A bonus (type 16) is caught and removed, but the contact still returns false.
            if (other.type == 16) {
                Main.catchSpecial();
                other.removeFromWorld();
            }

            return false;
        }
    }

    private static boolean neverReady() {
        return false;
    }

    /**
     * The walker reacts to bonuses and attackers only. An attacker counts just when its slot
     * equals playerCell. It then becomes Main.selectedUnit, and it is recharged while armed is
     * set.
     */
    private final boolean handleBlock(Unit other) {
        if(other.type == 16) {
            // A walker touching type 16 frees its slot and catches the special.
            setSlotState(other.slot, 0);
            other.removeFromWorld();
            Main.catchSpecial();
        } else if(other.type == 10) {
            if(other.slot != playerCell) {
                return false;
            }

            if(armed) {
                other.recharge();
            }

            Main.selectedUnit = other;
            return true;
        }

        return false;
    }

    /**
     * Only two type 15 units interact. The one with the smaller x (this one on a tie) starts
     * moving at the default velocity and has its timer restarted.
     */
    private final boolean mergeSameType(Unit other) {
        if(other.type != 15 || this.type != 15) {
            return false;
        } else {
            Unit mover;
            if((int)(this.position >> 32) > (int)(other.position >> 32)) {
                other.velocity = Clock.defaultVelocity;
                mover = other;
            } else {
                this.velocity = Clock.defaultVelocity;
                mover = this;
            }
            mover.stateTick = Main.tick;
            return true;
        }
    }

    /**
     * Handles a spinner touching another unit. The first car it meets triggers it, costs a penalty
     * and starts the state 2 wait, and later cars are only engaged. Guards go to handleLink.
     * Bonuses and, while no link is pending, swarm units are collected and removed, returning
     * false.
     */
    private final boolean handleCapture(Unit other) {
        if(other.type == 11) {
            if(this.triggered) {
                other.engaged = true;
                return true;
            } else {
                this.triggered = true;
                this.variant = (int)other.velocity;
                this.setState(2);
                // The penalty comes from row 9 of Main.dataTables at offset rowStride[9] * 2 + 2,
                // or + 3 when not engaged. Offset + 0 is the swarm reward and + 1 the link reward.
                Main.addScore(this.position, -Main.dataTables[9][Main.rowStride[9] * 2 + (this.engaged ? 2 : 3)]);
                return true;
            }
        } else if(other.type == 18) {
            return other.handleLink(this);
        } else {
            if(other.type == 16) {
                Main.catchSpecial();
            } else {
                if(other.type != 20 || this.engaged) {
                    return false;
                }

                // engaged marks a pending link that handleLink pays out. Until then the spinner
                // collects no further swarm units.
                this.engaged = true;
                --swarmCount;
                usedMask ^= 1 << 7 + other.variant;
                Main.addScore(this.position, Main.dataTables[9][Main.rowStride[9] * 2 + 0]);
            }

            other.removeFromWorld();
            return false;
        }
    }

    /**
     * A guard holding in state 2 pays the link reward plus twice Main.level (level 3 adds 6) to an
     * engaged spinner. It then clears the spinner's flag and begins its own return in state 3.
     */
    private final boolean handleLink(Unit other) {
        if(other.type == 17 && other.engaged) {
            other.engaged = false;
            Main.addScore(other.position, Main.dataTables[9][Main.rowStride[9] * 2 + 1] + (Main.level << 1));
            this.setState(3);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Cells run five to a row: column is cell % 5 and row is cell / 5. Cell 7 is column 2 of row
     * 1. The result is the cell's centre, already in fixed units.
     */
    public static final long positionOf(int cell) {
        int x = cell % 5 * Main.gridCellWidth + Main.gridLeft + (Main.gridCellWidth >> 1);
        int y = cell / 5 * Main.gridCellHeight + Main.gridTop + (Main.gridCellHeight >> 1);
        return (long)(x + Main.boardOriginX) << 32 | y + Main.boardOriginY & 4294967295L;
    }

    /**
     * Adds the same terms as positionOf in another order. Int addition wraps and is associative,
     * so the two return equal values.
     */
    private static final long originOf(int cell) {
        int x = cell % 5 * Main.gridCellWidth;
        int y = cell / 5 * Main.gridCellHeight;
        x = x + ((Main.gridCellWidth >> 1) + Main.boardOriginX);
        y = y + ((Main.gridCellHeight >> 1) + Main.boardOriginY);
        x = x + Main.gridLeft;
        y = y + Main.gridTop;

        return (long)x << 32 | y & 4294967295L;
    }

    private final boolean isNearCellCentre(long position) {
        long origin = originOf(cellIndexOf(position));
        // A position counts as near when it is within toFixed(7) of the centre of the cell it lies
        // in.
        return Main.withinRadius((int)(position >> 32), (int)position,
                (int)(origin >> 32), (int)origin,
                Main.toFixed(7));
    }

    /**
     * Inverse of positionOf. Integer division truncates toward zero, so a point up to one cell
     * left of or above the grid still maps to column or row 0.
     */
    private static int cellIndexOf(long position) {
        int column = ((int)(position >> 32) - Main.gridLeft - Main.boardOriginX) / Main.gridCellWidth;
        int row = ((int)position - Main.gridTop - Main.boardOriginY) / Main.gridCellHeight;
        return row * 5 + column;
    }

    /**
     * Moves by Clock.steerVelocity each tick until it leaves the bounds, then releases itself.
     */
    private final void updateSteer() {
        long velocity = Clock.steerVelocity;
        this.updatePosition((long)((int)(this.position >> 32) + (int)(velocity >> 32)) << 32 | (int)this.position + (int)velocity & 4294967295L);
        if(!this.inBounds) {
            release(this);
        }
    }

    /**
     * Frees this unit's slot, not the argument's; every call here passes this. It also lowers
     * Main.guestCount.
     */
    public void release(Unit unit) {
        unit.removeFromWorld();
        setSlotState(this.slot, 0);
        // Every release lowers the guest count by one.
        Main.guestCount--;
    }

    // two state bits per slot
    public static final int getSlotState(int n) {
        // Slot n uses bits 2n and 2n + 1; slot 2 is bits 4 and 5.
        return slotBits >> (n << 1) & 3;
    }

    private static void setSlotState(int n, int value) {
        // Clears the slot's two bits, then ORs in the value. The value must fit in two bits or it
        // spills into the next slot.
        slotBits = slotBits & ~(3 << (n << 1)) | value << (n << 1);
    }

    public static final long spawnOffset(int spawnIndex) {
        // Two rows of four. index & 3 picks a column, columns are 23 apart from Main.roadLeftEdge's x
        // + 11, and indices 0 to 3 sit at y 32 while 4 to 7 sit at y 64. Index 6 is column 2, at
        // that x + 46 and y 64.
        int xBase = (int)(Main.roadLeftEdge >> 32) + 11 + (spawnIndex & 3) * 23;
        int yBase = (spawnIndex < 4 ? 32 : 64);
        return (long)(Main.toFixed(xBase) + Main.boardOriginX) << 32 | (Main.toFixed(yBase) + Main.boardOriginY) & 4294967295L;
    }

    /**
     * The collector's position for the current playerCell.
     */
    public static final long defaultPos() {
        return spawnOffset(playerCell);
    }

    /**
     * The state is kept in the inherited size field. Every timed check counts from the stateTick
     * set here.
     */
    public final void setState(int newState) {
        this.stateTick = Main.tick;
        this.size = newState;
    }
}

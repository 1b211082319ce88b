// The player's ship and the route-following pieces. updateSailing() steers a
// piece along route tiles while updateWithWind() lets the keyboard drive tacks
// and turns. Also tracks hull corner positions for collision checks and draws
// the ship sprite each frame.
public final class Ship extends GridObject
{
	/**
	 * Headings use 1440 units per full turn (normalize1440); shifting right by 2 gives the
	 * 360-unit angles used with Main.vectorAngle. update() turns fineHeading and leaves heading
	 * alone. snapCourse copies fineHeading into heading, and recoverFromStrand copies heading back
	 * into fineHeading.
	 */
	public int heading, shipType, fineHeading;
	/**
	 * Packed point with x in the high 32 bits and y in the low 32 bits, like every other long
	 * vector in this class. update() writes the proposed next position here, and the hull corners
	 * are built from it, so a stranding can be undone by copying position back.
	 */
	public long basePosition;
	/**
	 * Each update adds turnRate into turnMomentum and then adds turnMomentum and driftOffset into
	 * fineHeading. driftOffset is set by collisions and cleared by resetState and snapCourse.
	 * snappedHeading is fineHeading rounded to the nearest 90-unit sprite sector.
	 */
	public int turnRate, snappedHeading, turnMomentum, driftOffset;
	/**
	 * When true, update pushes thrust along the course plus 180, adjustSpeedTack aims for half of
	 * cruiseSpeed, and the signed heldSpeed is stored negative.
	 */
	public boolean tackToPort;
	/**
	 * sheetTension is the thrust added in update each tick, and 100 + tackTimer is the drag taken
	 * off. adjustSpeedTack raises one or the other.
	 */
	private int sheetTension, tackTimer;
	/**
	 * Set by recoverFromStrand and cleared by update on the next tick that does not strand. Player
	 * ships count the consecutive stranded ticks in stalledCount.
	 */
	public boolean stranded;
	/**
	 * Loaded from table 8 by loadTypeTables. sailLimit is 1.5 times cruiseSpeed, and both
	 * updateSailing and updateWithWind brake above it.
	 */
	private int cruiseSpeed, sailLimit, sailPower;
	private boolean hasSpinnaker;
	/**
	 * All of these are read from the ship type's row of table 8. maxTurn and reverseTurn are
	 * raised by a type-1 command and reloaded from the table by clearCommand.
	 */
	private int minTurn, maxTurn, reverseTurn, tackThreshold, tackPenalty, mass, sightRange;
	/**
	 * Absolute packed points: basePosition plus the per-sector offsets from Main.cells. Indices 0
	 * to 3 of a sector hold bow port, stern port, stern starboard and bow starboard, and 4 to 7
	 * hold the mid and aft pairs.
	 */
	public long cornerBowPort, cornerBowStarboard, cornerSternPort, cornerSternStarboard, cornerMidPort, cornerMidStarboard, cornerAftPort, cornerAftStarboard;

	/**
	 * Static, so there is one trail state for the class. Only player types 0 to 2 write these
	 * fields, in update and spawn.
	 */
	public static boolean leavingTrail;
	public static long trailPointPort, trailPointStarboard;
	/**
	 * The tick at which speed first reached zero, or 0 while moving. adjustSpeedTack compares it
	 * with the current tick to decide when braking turns into a reversal.
	 */
	private int stallStartTime;
	/**
	 * sailAngle is the lane heading in 1440 units. lastTileKey packs tileY << 16 | tileX for the
	 * last route tile acted on. compassDir is one of 1, 2, 4 or 8. sailOffset is the lane's
	 * coordinate across the direction of travel.
	 */
	public int sailAngle, lastTileKey, compassDir, sailOffset;
	// Passed on to the piece renderer.
	public int inputMode;
	/**
	 * GridObject tick at which the running command began, or -1. draw passes the ticks elapsed
	 * since then to Main.drawShip.
	 */
	public static int sailCommandTime;
	/**
	 * Main.clock value at which the running command began, or -1 when none runs. updateWithWind
	 * ends the command once commandDuration clock steps have passed.
	 */
	private static int commandStartTick;
	private static int commandDuration;
	/**
	 * Static, so a type-0 command makes updateMode3 treat every type-3 piece as subtype 2 until
	 * clearCommand resets it.
	 */
	private static boolean forceCoasting;
	/**
	 * Shared by all player ships, so deflect charges its score penalty at most once per 16 clock
	 * steps across them.
	 */
	private static int lastHitTick;
	/**
	 * Main.clock of the last collision or wall hit. Splash actors are only spawned when more than
	 * 3 clock steps have passed since it.
	 */
	public int lastActionTick;
	/**
	 * True only for the current updateWithWind call when a speed key or forced drive acted. update
	 * then copies the reached speed into heldSpeed.
	 */
	private static boolean hasSpeedInput;
	/**
	 * Signed speed target: the magnitude is a squaredLength value and a negative sign means port
	 * tack. updateWithWind steers towards it when no speed key is held.
	 */
	public static int heldSpeed;
	/**
	 * Counts consecutive stranded updates of a player ship. The third one clears heldSpeed so held
	 * speed stops pushing into the obstacle.
	 */
	private static int stalledCount;

	public Ship(Main host)
	{
		super(host, -1, -1, 0L);
	}

	/**
	 * Clears thrust, drag, turning and drift, and returns to the starboard tack. Only player types
	 * also clear the shared Main.accumulator.
	 */
	public final void resetState()
	{
		sheetTension = 0;
		tackTimer = 0;
		velocity = 0L;
		driftOffset = 0;
		tackToPort = false;
		turnRate = 0;
		snappedHeading = 0;
		turnMomentum = 0;
		stranded = false;
		if (type >= 0 && type <= 2)
			Main.accumulator = 0L;
	}

	/**
	 * Maps compass bits to 1440-unit angles: 2 gives 0, 1 gives 360, 8 gives 720 and 4 gives 1080.
	 * Any other value also falls through to 720.
	 */
	public final static int angleForDirection(int direction)
	{
		if (direction == 1)
		return 360;
		if (direction == 2)
		return 0;
		if (direction == 4)
		return 1080;
		return 720;
	}

	/**
	 * Returns the lane coordinate: for directions 1 and 4, the tile-centre x plus the x side
	 * offset; otherwise the tile-centre y plus the y side offset. For example, direction 1 at
	 * tileX 2 gives 2*49152+24576-12288 = 110592.
	 */
	private final static int computeMoveDelta(int direction, int tileX, int tileY)
	{
		return (direction == 1 || direction == 4) ? (int) ((((long) (tileX * 49152 + 24576) << 32) | (tileY * 49152 + 24576 & 0xffffffffL)) >> 32) + sideOffset(true, direction) : (int) ((((long) (tileX * 49152 + 24576) << 32) | (tileY * 49152 + 24576 & 0xffffffffL))) + sideOffset(false, direction);
	}

	/**
	 * left selects the x axis and !left the y axis. Only the axis that crosses the direction of
	 * travel gets a quarter-tile (12288) shift, so sideOffset(true, 2) is 0.
	 */
	private final static int sideOffset(boolean left, int direction)
	{
		if (left && direction == 1) return -12288;
		if (!left && direction == 2) return -12288;
		if (left && direction == 4) return 12288;
		if (!left && direction == 8) return 12288;
		return 0;
	}

	/**
	 * Converts the compass direction to an angle, optionally shifts the spawn offset onto the
	 * lane, and spawns. Type 3 also gets its lane coordinate and a starting speed of 10000 along
	 * the direction. The speed is set after spawn because spawn calls resetState, which zeroes
	 * velocity.
	 */
	public final void configure(int type, int shipType, int x, int y, int subtype, int direction, boolean useOffset, int offX, int offY, int mode)
	{
		this.inputMode = mode;
		int angle = angleForDirection(direction);
		if (useOffset)
		{
			offX += sideOffset(true, direction);
			offY += sideOffset(false, direction);
		}
		spawn(type, shipType, x, y, subtype, angle, offX, offY);
		lastTileKey = 0;
		compassDir = direction;
		sailAngle = angle;
		if (this.type == 3)
		{
			sailOffset = computeMoveDelta(direction, x, y);
			if (direction == 1)
				velocity = (0L << 32) | (0x00000000ffffffffL & -10000L);
			else if (direction == 2)
				velocity = (10000L << 32) | (0x00000000ffffffffL & 0L);
			else if (direction == 4)
				velocity = (0L << 32) | (0x00000000ffffffffL & 10000L);
			else if (direction == 8)
				velocity = (-10000L << 32) | (0x00000000ffffffffL & 0L);
		}
	}

	/**
	 * Looks at the cell under the new point. Cell types 37 to 45 and 47 get a connector drawn
	 * between the two points, cell 46 spawns actor 49 at the point, and any other cell adds
	 * nothing.
	 */
	public final static void markTrail(long previousPoint, long point)
	{
		int cellX = Main.toCellIndex((int) (point >> 32));
		int cellY = Main.toCellIndex((int) point);
		int cellType = Main.getCellType(cellX, cellY) & 0x3f;
		if ((cellType >= 37 && cellType <= 45) || cellType == 47)
			Main.drawConnector(0x382E2E, previousPoint, point);
		else if (cellType == 46)
			Actor.spawn(49, 0, 0L, point, Main.currentClock(), 0x548721);
	}

	/**
	 * The order of steps matters. loadTypeTables needs shipType, updateCorners needs fineHeading
	 * and basePosition, and resetState runs last so nothing left from an earlier life survives.
	 */
	public final void spawn(int type, int shipType, int x, int y, int subtype, int heading, int offX, int offY)
	{
		this.shipType = shipType;
		this.type = type;
		this.subtype = subtype;
		this.heading = this.fineHeading = heading;
		lastActionTick = 0;
		loadTypeTables();
		// Tile centre in packed units: for x = 3 the x half is 3*49152+24576 = 172032.
		long tileCenter = (long) (x * 49152 + 24576) << 32 | (0x00000000ffffffffL & (long) (y * 49152 + 24576));
		long offset = ((long) offX << 32) | (0x00000000ffffffffL & (long) offY);
		// The x and y halves are added as separate 32-bit ints, so a carry from y cannot spill
		// into x.
		offset = ((long) ((int) (tileCenter >> 32) + (int) (offset >> 32)) << 32) | (0x00000000ffffffffL & (long) ((int) tileCenter + (int) offset));
		if (!active)
			placeAt(offset);
		else
			setPosition(offset);
		// basePosition must equal position here, or the corners built next would not match where
		// the ship was placed.
		this.basePosition = this.position;
		updateCorners();
		resetState();
		// The fields reset here are static, so spawning any player ship resets the trail, the
		// command and the held speed for the whole class.
		if (this.type >= 0 && this.type <= 2)
		{
			Ship.leavingTrail = false;
			Ship.trailPointPort = Ship.trailPointStarboard = 0L;
			Main.accumulator = 0L;
			Main.updateCursor();
			Ship.commandStartTick = -1;
			Ship.sailCommandTime = -1;
			Ship.forceCoasting = false;
			Ship.lastHitTick = 0;
			Ship.hasSpeedInput = false;
			Ship.heldSpeed = 0;
			Ship.stalledCount = 0;
		}
		// Java int division truncates towards zero, so coordinates from -49151 to 49151 all land
		// in cell 0.
		updateOnScreen((int) (this.position >> 32) / 49152, (int) this.position / 49152);
	}

	/**
	 * Reads row shipType of table 8, with column offsets 0 to 10 picking each field. sailLimit is
	 * cruiseSpeed * 3 >> 1, so a cruiseSpeed of 2000 gives 3000.
	 */
	private void loadTypeTables()
	{
		int stride = Main.tableStride[8];
		cruiseSpeed = Main.dataTables[8][stride * shipType + 6];
		this.sailLimit = this.cruiseSpeed * 3 >> 1;
		this.sailPower = Main.dataTables[8][stride * shipType + 4];
		this.hasSpinnaker = Main.dataTables[8][stride * shipType + 10] == 1;
		this.minTurn = Main.dataTables[8][stride * shipType + 2];
		this.maxTurn = Main.dataTables[8][stride * shipType + 8];
		this.reverseTurn = Main.dataTables[8][stride * shipType + 9];
		this.tackThreshold = Main.dataTables[8][stride * shipType + 7];
		this.tackPenalty = Main.dataTables[8][stride * shipType + 5];
		this.mass = Main.dataTables[8][stride * shipType + 3];
		int length = Main.dataTables[8][stride * shipType + 0];
		int width = Main.dataTables[8][stride * shipType + 1];
		// This is the squared half-diagonal of the hull, in the same squared measure as
		// squaredLength.
		this.sightRange = Main.mulFixed(width >> 1, width >> 1) + Main.mulFixed(length >> 1, length >> 1);
	}

	private void handleSteering()
	{
		// Lets the ship coast: drops the sail and keeps only the current tack
		// while it is still fast, otherwise stops it.
		if (velocity != 0L)
		{
			int speedMag = squaredLength(velocity);
			// Player ships always stop turning here; pieces keep their turnRate until they are
			// fully stopped.
			if ((type >= 0 && type <= 2) || speedMag == 0)
				turnRate = 0;
			sheetTension = 0;
			tackTimer = 0;
			// Passing the current tackToPort makes adjustSpeedTack take its braking branch.
			// tackTimer becomes tackPenalty, and update's drag grows to 100 + tackPenalty.
			if (speedMag >= 1000)
				adjustSpeedTack(tackToPort, speedMag, false, 1);
			else
				resetState();
		}
		else if (!(type >= 0 && type <= 2))
			turnRate = 0;
	}

	/**
	 * Wraps any int into 0..1439 by repeated steps, so -90 becomes 1350.
	 */
	private static int normalize1440(int angle)
	{
		while (angle < 0)
			angle += 1440;
		while (angle >= 1440)
			angle -= 1440;
		return angle;
	}

	private static int normalize360(int angle)
	{
		while (angle < 0)
			angle += 360;
		while (angle >= 360)
			angle -= 360;
		return angle;
	}

	/**
	 * Splits the packed vector into its signed x and y halves and sums each one squared through
	 * Main.mulFixed.
	 */
	public final static int squaredLength(long vector)
	{
		return Main.mulFixed((int) (vector >> 32), (int) (vector >> 32)) + Main.mulFixed((int) vector, (int) vector);
	}

	/**
	 * Returns a 360-unit angle: the direction of motion when the speed measure exceeds 10,
	 * otherwise the heading shifted down from 1440 units. A heading of 360 gives 90.
	 */
	private int computeTargetAngle()
	{
		if (squaredLength(velocity) > 10)
			return Main.addAngle(0, -Main.vectorAngle(velocity));
		return normalize1440(heading) >> 2;
	}

	/**
	 * Signed shortest turn from a to b in 360 units, with both inputs expected in 0..359. a = 350
	 * and b = 10 gives 360-350+10 = 20; a = 10 and b = 350 gives -20.
	 */
	private static int angleDelta(int a, int b)
	{
		return (a > 180 && b < a - 180) ? 360 - a + b : 
			(b > 180 && a < b - 180) ? -(360 - b + a) : 
			b - a;
	}

	/**
	 * The same shortest-turn rule in 1440 units: a = 1400 and b = 40 gives 1440-1400+40 = 80.
	 */
	private static int angleDelta1440(int a, int b)
	{
		return (a > 720 && b < a - 720) ? 1440 - a + b : 
			(b > 720 && a < b - 720) ? -(1440 - b + a) : 
			b - a;
	}

	/**
	 * Picks the sprite sector from fineHeading and adds that sector's eight offsets to
	 * basePosition. The corners therefore describe the proposed placement, not the committed
	 * position. Non-type-3 ships rebuild their animation table first.
	 */
	private final void updateCorners()
	{
		int angleIdx = angleToSector(normalize1440(fineHeading));
		int sprIdx;
		if (shipType == 3)
			sprIdx = 1;
		else
		{
			sprIdx = 0;
			Main.buildAnimTable(shipType, 0);
		}
		long bp = basePosition;
		long off0 = Main.cells[sprIdx][angleIdx][0];
		cornerBowPort = (((long) ((int) (bp >> 32) + (int) (off0 >> 32))) << 32) | (0x00000000ffffffffL & (long) ((int) bp + (int) off0));
		long off1 = Main.cells[sprIdx][angleIdx][1];
		cornerSternPort = (((long) ((int) (bp >> 32) + (int) (off1 >> 32))) << 32) | (0x00000000ffffffffL & (long) ((int) bp + (int) off1));
		long off2 = Main.cells[sprIdx][angleIdx][2];
		cornerSternStarboard = (((long) ((int) (bp >> 32) + (int) (off2 >> 32))) << 32) | (0x00000000ffffffffL & (long) ((int) bp + (int) off2));
		long off3 = Main.cells[sprIdx][angleIdx][3];
		cornerBowStarboard = (((long) ((int) (bp >> 32) + (int) (off3 >> 32))) << 32) | (0x00000000ffffffffL & (long) ((int) bp + (int) off3));
		long off4 = Main.cells[sprIdx][angleIdx][4];
		cornerMidPort = (((long) ((int) (bp >> 32) + (int) (off4 >> 32))) << 32) | (0x00000000ffffffffL & (long) ((int) bp + (int) off4));
		long off5 = Main.cells[sprIdx][angleIdx][5];
		cornerMidStarboard = (((long) ((int) (bp >> 32) + (int) (off5 >> 32))) << 32) | (0x00000000ffffffffL & (long) ((int) bp + (int) off5));
		long off6 = Main.cells[sprIdx][angleIdx][6];
		cornerAftPort = (((long) ((int) (bp >> 32) + (int) (off6 >> 32))) << 32) | (0x00000000ffffffffL & (long) ((int) bp + (int) off6));
		long off7 = Main.cells[sprIdx][angleIdx][7];
		cornerAftStarboard = (((long) ((int) (bp >> 32) + (int) (off7 >> 32))) << 32) | (0x00000000ffffffffL & (long) ((int) bp + (int) off7));
	}

	// Spends one command charge and starts its effect; the effect lasts
	// commandDuration ticks.
	private final void tryIssueCommand()
	{
		// With no charges left, nothing starts and commandStartTick stays -1.
		if (Main.bestDepth == 0) return;
		Main.bestDepth--;
		Ship.commandStartTick = Main.clock;
		// Two clocks are kept. commandStartTick uses Main.clock for expiry in updateWithWind,
		// while sailCommandTime uses the GridObject tick for drawing.
		Ship.sailCommandTime = GridObject.currentTick();
		int dur;
		if (type == 0)
		{
			Ship.forceCoasting = true;
			dur = 80;
		}
		else if (type == 1)
		{
			// Both turn values are scaled by 5 << 12 (20480) through Main.mulFixed. clearCommand
			// undoes this by reloading the values from table 8.
			this.maxTurn = Main.mulFixed(this.maxTurn, 5 << 12);
			this.reverseTurn = Main.mulFixed(this.reverseTurn, 5 << 12);
			dur = 48;
		}
		else
		{
			// A type-2 command spawns at the ship's current cell; clearCommand has nothing to undo
			// for it.
			Main.spawnAt(this.position, (int) (this.position >> 32) / 49152, (int) this.position / 49152);
			dur = 16;
		}
		Ship.commandDuration = dur;
	}

	/**
	 * Ends the running command and undoes the type's effect.
	 */
	public final void clearCommand()
	{
		Ship.commandStartTick = -1;
		Ship.sailCommandTime = -1;
		if (type == 0)
			Ship.forceCoasting = false;
		else if (type == 1)
		{
			// Restore the turn values boosted by the command.
			this.maxTurn = Main.dataTables[8][Main.tableStride[8] * shipType + 8];
			this.reverseTurn = Main.dataTables[8][Main.tableStride[8] * shipType + 9];
			// After a type-1 boost the held speed is set to cruiseSpeed, so the ship keeps driving
			// forward once the forced drive ends.
			if (Main.imagesLoaded)
				Ship.heldSpeed = cruiseSpeed;
		}
	}

	/**
	 * Commits the proposed move: basePosition becomes position, fineHeading becomes heading, and
	 * collision spin is dropped.
	 */
	public final void snapCourse()
	{
		setPosition(this.basePosition);
		this.heading = fineHeading;
		driftOffset = 0;
	}

	/**
	 * Type 3 goes through Main.releaseEffect, type 4 through Main.removeSprite, and every other
	 * type just stops.
	 */
	public final void halt()
	{
		if (type == 3)
			Main.releaseEffect(this, true);
		else if (type == 4)
			Main.removeSprite(this, false);
		else
			velocity = 0L;
	}

	// Map a smooth (1440-based) angle to one of 16 sprite-frame indices.
	// Each index covers 90 units.
	private final static int angleToSector(int angle)
	{
		// Inputs must lie in 0..1439. Adding 45 before the % makes the sectors centred on
		// multiples of 90, and 1400 gives (5 << 4) / 1440 = 0, so it wraps back to sector 0.
		return (((angle + 90 / 2) % 1440) << 4) / 1440;
	}

	private final boolean isHeadingIntoWind()
	{
		// At rest the current tack decides the result.
		if (velocity == 0L)
			return tackToPort;
		// Measures how far the direction of motion is from the heading in 360 units. The result is
		// true when they differ by more than 90, so heading 0 while moving towards 180 gives true.
		int effective = angleDelta(-Main.vectorAngle(velocity), Main.normalizeAngle(heading >> 2));
		if (effective < 0)
			effective = -effective;
		if (effective >= 360)
			effective -= 360;
		if (effective >= 180)
			effective = 360 - effective;
		return effective > 90;
	}

	public final void update()
	{
		if (type >= 0 && type <= 2)
		{
			// Each trail point is (3 * stern corner + position) / 4 per axis. With position x 0
			// and stern x 40000 it is 30000. draw recomputes the same point and links it to this
			// stored one.
			long stern = this.cornerSternPort;
			long combined = ((long) ((int) (stern >> 32) * 3) << 32) | (0x00000000ffffffffL & (long) (int) stern * 3);
			long added = ((long) ((int) (combined >> 32) + (int) (this.position >> 32)) << 32) | (0x00000000ffffffffL & (long) ((int) combined + (int) this.position));
			Ship.trailPointPort = ((long) ((int) (added >> 32) / 4) << 32) | (0x00000000ffffffffL & (long) ((int) added / 4));
			long stern2 = this.cornerSternStarboard;
			long combined2 = ((long) ((int) (stern2 >> 32) * 3) << 32) | (0x00000000ffffffffL & (long) (int) stern2 * 3);
			long added2 = ((long) ((int) (combined2 >> 32) + (int) (this.position >> 32)) << 32) | (0x00000000ffffffffL & (long) ((int) combined2 + (int) this.position));
			Ship.trailPointStarboard = ((long) ((int) (added2 >> 32) / 4) << 32) | (0x00000000ffffffffL & (long) ((int) added2 / 4));
		}
		// The cell of the committed position, not the proposed one.
		int cellX = (int) (this.position >> 32) / 49152;
		int cellY = (int) this.position / 49152;
		// applySailFactor changes sheetTension, tackTimer and turnRate before the physics below
		// reads them.
		int sailFactor = applySailFactor(Main.getCellType(cellX, cellY) & 0x3f);
		updateOnScreen(cellX, cellY);
		// Resting pieces with no thrust, drift or turn skip the physics entirely; player ships
		// always run it.
		if (type >= 0 && type <= 2 || this.velocity != 0L || driftOffset != 0 || turnRate != 0 || sheetTension != 0)
		{
			// The thrust direction comes from fineHeading before this tick's turn, shifted by
			// turnRate converted to 360 units.
			int courseAngle = turnRate != 0 ? Main.addAngle(this.fineHeading >> 2, turnRate >> 2) : this.fineHeading >> 2;
			turnMomentum += turnRate;
			this.fineHeading += turnMomentum;
			this.fineHeading += driftOffset;
			// Rounds to the nearest 90-unit sector: 1000 gives (1045 / 90) * 90 = 990.
			this.snappedHeading = ((normalize1440(this.fineHeading) + 90 / 2) / 90) * 90;
			int targetAngle = computeTargetAngle();
			// targetAngle is in 360 units, so it is scaled by 4 to compare with the 1440-unit
			// heading.
			int courseError = angleDelta1440(normalize1440(this.snappedHeading), targetAngle << 2);
			boolean upWind = isHeadingIntoWind();
			if (this.velocity != 0L)
				Main.vectorAngle(this.velocity);
			// When moving backwards, an error beyond 360 units (90 degrees) is folded by 720, so
			// the hull lines up with the reverse of the motion. The same happens for any error
			// beyond 680 units. For example, 700 becomes -20.
			if (((upWind && courseError > 3 * (360 / 3)) || courseError > 170 * 4))
				courseError -= 2 * 360;
			else if (((upWind && courseError < -3 * (360 / 3)) || courseError < -170 * 4))
				courseError += 2 * 360;
			// The heading moves by 4 units per tick while the error is larger than 4, then by 1
			// unit, with the sign of the error choosing the direction.
			if (courseError > 4)
				this.fineHeading -= 4;
			else if (courseError > 0)
				--this.fineHeading;
			else if (courseError < -4)
				this.fineHeading += 4;
			else if (courseError < 0)
				this.fineHeading++;
			int tackDelta = angleDelta(normalize1440(this.fineHeading) >> 2, targetAngle);
			// A heading more than 90 degrees off the motion adds 100 to tackTimer, so it doubles
			// the base drag.
			if (tackDelta > 90 || tackDelta < -90)
				tackTimer += 100;
			// When sheetTension exactly equals the drag, both thrust and drag are skipped because
			// they would cancel; sheetTension 100 with tackTimer 0 is such a case.
			if (sheetTension != 0 && sheetTension != 100 + tackTimer)
			{
				long thrust = Main.polarVector(tackToPort ? Main.addAngle(180, courseAngle) : courseAngle, sheetTension);
				this.velocity = ((long) ((int) (this.velocity >> 32) + (int) (thrust >> 32)) << 32) | (0x00000000ffffffffL & (long) ((int) this.velocity + (int) thrust));
			}
			if (sheetTension != 100 + tackTimer)
			{
				// Drag against the current motion; a component that would flip
				// sign stops at zero instead.
				long drag = Main.polarVector(-Main.vectorAngle(this.velocity), -(100 + tackTimer));
				int vx = (int) (this.velocity >> 32);
				int vy = (int) this.velocity;
				int nx = vx + (int) (drag >> 32);
				int ny = vy + (int) drag;
				if (nx * vx <= 0)
					nx = 0;
				if (ny * vy <= 0)
					ny = 0;
				this.velocity = ((long) nx << 32) | (0x00000000ffffffffL & (long) ny);
			}
			// Perpendicular to the course; the sideways push below is applied opposite to it.
			int sailNormal = courseAngle + 90;
			int speedMag = squaredLength(this.velocity);
			// A speed measure below 10 is treated as stopped, which also skips the sideways push.
			if (speedMag < 10)
				this.velocity = 0L;
			// Records the reached speed, negated on port tack, as the new held target. A type-1
			// ship skips this while its command runs.
			if (((type >= 0 && type <= 2)) && Ship.hasSpeedInput && (type != 1 || Ship.commandStartTick == -1))
			{
				Ship.heldSpeed = speedMag;
				if (this.tackToPort)
					Ship.heldSpeed = -Ship.heldSpeed;
			}
			int windRelAngle = 0;
			if (this.velocity != 0L)
			{
				// The absolute angle between the motion and the course, in 360 units.
				windRelAngle = Main.addAngle(-Main.vectorAngle(this.velocity), -courseAngle);
				if (windRelAngle < 0)
					windRelAngle = -windRelAngle;
			}
			// Sideways push from the angle between motion and hull, limited by
			// the sail power.
			if (windRelAngle != 0)
			{
				int speedSqrt = Main.sqrtFixed(speedMag);
				if (((windRelAngle < 0) ? -windRelAngle : windRelAngle) > 180)
					windRelAngle -= 360;
				int power = this.sailPower;
				if (this.hasSpinnaker)
					power = Main.mulFixed(power, 4096 + Main.mulFixed(Main.divFixed(speedMag, this.cruiseSpeed), Main.divFixedSimple(50, 100)));
				if (sailFactor != 4)
					power = power * sailFactor >> 2;
				int lateralForce = Main.mulSin(windRelAngle, speedSqrt);
				// Clamps the lateral force to -power..power.
				int push = lateralForce < -power ? -power : lateralForce > power ? power : lateralForce;
				long windPush = Main.polarVector(sailNormal + 180, push);
				this.velocity = ((long) ((int) (this.velocity >> 32) + (int) (windPush >> 32)) << 32) | (0x00000000ffffffffL & (long) ((int) this.velocity + (int) windPush));
			}
			// (minTurn - 1 - minTurn) is -1, so turnDecay is minTurn - sheetTension / maxTurn.
			// minTurn 10, sheetTension 200 and maxTurn 100 give 8.
			int turnDecay = minTurn + (minTurn - 1 - minTurn) * sheetTension / maxTurn;
			int momentum = this.turnMomentum < 0 ? -this.turnMomentum : this.turnMomentum;
			// Momentum smaller than the decay stops outright; otherwise it shrinks towards zero by
			// turnDecay.
			if (momentum < turnDecay)
				this.turnMomentum = 0;
			else if (this.turnMomentum < 0)
				this.turnMomentum += turnDecay;
			else
				this.turnMomentum -= turnDecay;
			long newPosition;
			if (speedMag >= 1)
				newPosition = ((long) ((int) (this.position >> 32) + (int) (this.velocity >> 32)) << 32) | (0x00000000ffffffffL & (long) ((int) this.position + (int) this.velocity));
			else
				newPosition = this.position;
			// The move goes into basePosition only; position is left as it was.
			this.basePosition = newPosition;
			updateCorners();
			// Strand checks use the new corners. On a strand, recoverFromStrand copies the
			// committed position and heading back, so the move is dropped.
			if (checkStranded())
			{
				recoverFromStrand();
				if (type >= 0 && type <= 2)
					Ship.leavingTrail = false;
			}
			else
			{
				this.stranded = false;
				if (type >= 0 && type <= 2)
				{
					int absWind = windRelAngle < 0 ? -windRelAngle : windRelAngle;
					// A trail is left in four cases: moving forward with a wind angle between 35
					// and 125; slow below a third of cruise while tension reaches maxTurn scaled
					// by sailFactor; braking forward below 125; or on port tack with tackTimer
					// above 100.
					Ship.leavingTrail = !tackToPort && absWind > 35 && absWind < 125 || speedMag < this.cruiseSpeed / 3 && this.sheetTension >= this.maxTurn * sailFactor >> 2 || !tackToPort && absWind < 125 && this.tackTimer > 0 || tackToPort && this.tackTimer > 100;
				}
			}
			if ((type >= 0 && type <= 2))
			{
				if (this.stranded)
				{
					Ship.stalledCount++;
					if (Ship.stalledCount >= 3)
						Ship.heldSpeed = 0;
				}
				else
					Ship.stalledCount = 0;
			}
		}
	}

	// Terrain multiplier on sail force: tiles 46 and 49 slow the ship to 3/4.
	private final int applySailFactor(int cellType)
	{
		// A sailFactor of 3 also scales sheetTension and tackTimer by 3/4 and raises the magnitude
		// of turnRate by 1. For example, sheetTension 200 becomes 150 and turnRate -8 becomes -9.
		int factor = 4;
		if (cellType == 46 || cellType == 49)
			factor = 3;
		if (factor != 4)
		{
			sheetTension = sheetTension * factor >> 2;
			tackTimer = tackTimer * factor >> 2;
			turnRate += Main.signum(turnRate) * (4 - factor);
		}
		return factor;
	}

	/**
	 * Per-tick behaviour chosen by type; types outside 0..4 do nothing.
	 */
	public final void performSpecial()
	{
		switch (this.type)
		{
		case 0:
		case 1:
		case 2:
			updateTacking();
			break;
		case 3:
			updateMode3();
			break;
		case 4:
			updateMode4();
			break;
		}
	}

	private final void updateTacking()
	{
		// Subtype 0 follows player input and subtype 2 coasts; any other subtype does nothing
		// here.
		switch (this.subtype)
		{
		case 0:
			updateWithWind();
			break;
		case 2:
			handleSteering();
			break;
		}
	}

	private final void updateMode3()
	{
		// A true result from Main.releaseEffect ends this piece's tick.
		if (Main.releaseEffect(this, false))
			return;
		int activeSubtype = this.subtype;
		if (forceCoasting)
			activeSubtype = 2;
		switch (activeSubtype)
		{
		case 0:
			updateSailing();
			break;
		case 1:
		case 2:
			handleSteering();
			break;
		}
	}

	private final void updateMode4()
	{
		// Pieces leaving the screen are removed; visible ones only coast.
		if (!onScreen)
			Main.removeSprite(this, true);
		else
			handleSteering();
	}

	// Reads the route tile in front of the piece. Turn tiles change the
	// compass direction; shift tiles move the lane sideways by one tile, or
	// two when the neighbouring cell is not blocking.
	private final void updateRouteTile()
	{
		int tileX = (int) (this.position >> 32) / 49152;
		int tileY = (int) this.position / 49152;
		// Looks one tile ahead in the travel direction. Direction 4 and any unlisted value step
		// south.
		if (compassDir == 1)
			tileY--;
		else if (compassDir == 8)
			tileX--;
		else if (compassDir == 2)
			tileX++;
		else
			tileY++;
		if (tileX >= 0 && tileX < 110 && tileY >= 0 && tileY < 80)
		{
			byte tile = Main.mapData[tileX + tileY * 110];
			int tileKey = tileY << 16 | tileX;
			// lastTileKey makes each route tile act once, even though the piece sees it on several
			// ticks.
			if (tile != 0 && lastTileKey != tileKey)
			{
				// Each direction reacts only to its own block of six tile values: 56..61 for 1,
				// 50..55 for 4, 44..49 for 8 and 38..43 for 2.
				if ((compassDir != 1 || tile < 56 || tile > 61) && (compassDir != 4 || tile < 50 || tile > 55)
						&& (compassDir != 8 || tile < 44 || tile > 49) && (compassDir != 2 || tile < 38 || tile > 43))
					return;
				// Manhattan distance in tiles from the last route tile acted on.
				int dx = (lastTileKey & 0xffff) - tileX;
				int dy = (lastTileKey >> 16) - tileY;
				int distance = (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
				lastTileKey = tileKey;
				// Variant 0..5 inside the block: tile 58 gives (58-38) % 6 = 2. Variants 0 and 1
				// always act, while 2..5 are skipped within 3 tiles of the last one or when the
				// random bit is set.
				int variant = (tile - 38) % 6;
				if (variant >= 2 && (distance < 3 || (Main.randomInt(128) & 0x40) != 0))
					return;
				// Variants 4 and 5 shift the lane, 0 to 3 turn, and the even or odd variant picks
				// the side.
				boolean shift = variant >= 4;
				boolean even = (variant & 1) == 0;
				if (shift)
				{
					int stepX = 0;
					int stepY = 0;
					if (compassDir == 1)
						stepX = even ? -1 : 1;
					else if (compassDir == 8)
						stepY = even ? 1 : -1;
					else if (compassDir == 2)
						stepY = even ? -1 : 1;
					else
						stepX = even ? 1 : -1;
					if (!Main.isBlockingTile(Main.getCellType(tileX + stepX, tileY + stepY) & 0x3f, true))
					{
						stepX <<= 1;
						stepY <<= 1;
					}
					// Only one of the two steps is non-zero, so the lane coordinate moves by one
					// or two tiles along its own axis.
					sailOffset = sailOffset + (stepX * 49152 + stepY * 49152);
				}
				else
				{
					// A turn picks the new direction, its target angle and a fresh lane through
					// the current tile.
					compassDir = Main.turnDirection(compassDir, even);
					sailAngle = angleForDirection(compassDir);
					sailOffset = computeMoveDelta(compassDir, tileX, tileY);
				}
			}
		}
	}

	// Probes areas in front of the bow; true when any of them is occupied.
	private final boolean isObstacleAhead(boolean reversing, boolean onPort)
	{
		// Probing is skipped when reversing unless the piece is on the port side of its lane.
		if (reversing && !onPort)
			return false;
		// Up to four probes, each tried only if the previous one found the area free. Two are 14
		// units left of the heading and one is 51 units left. Their distances come from the
		// factors 206, 100 and 320 over 100 applied to the 49152 tile size.
		long probe = Main.polarVector((heading >> 2) - 14, Main.divFixed(Main.mulFixed(206 << 12, 49152), 100 << 12));
		probe = ((long) ((int) (probe >> 32) + (int) (this.position >> 32)) << 32) | (0x00000000ffffffffL & (long) ((int) probe + (int) this.position));
		boolean clear = Main.isAreaFree((int) (probe >> 32), (int) probe, 54067, this, true, true);
		if (clear)
		{
			probe = Main.polarVector((heading >> 2) - 14, Main.divFixed(Main.mulFixed(100 << 12, 49152), 100 << 12));
			probe = ((long) ((int) (probe >> 32) + (int) (this.position >> 32)) << 32) | (0x00000000ffffffffL & (long) ((int) probe + (int) this.position));
			clear = Main.isAreaFree((int) (probe >> 32), (int) probe, 58982, this, true, true);
		}
		if (clear)
		{
			probe = Main.polarVector((heading >> 2) - 51, Main.divFixed(Main.mulFixed(320 << 12, 49152), 100 << 12));
			probe = ((long) ((int) (probe >> 32) + (int) (this.position >> 32)) << 32) | (0x00000000ffffffffL & (long) ((int) probe + (int) this.position));
			clear = Main.isAreaFree((int) (probe >> 32), (int) probe, 54067, this, true, true);
		}
		if (clear && reversing && onPort)
		{
			probe = Main.polarVector((heading >> 2) + 14, Main.divFixed(Main.mulFixed(206 << 12, 49152), 100 << 12));
			probe = ((long) ((int) (probe >> 32) + (int) (this.position >> 32)) << 32) | (0x00000000ffffffffL & (long) ((int) probe + (int) this.position));
			clear = Main.isAreaFree((int) (probe >> 32), (int) probe, 98304, this, true, true);
		}
		return !clear;
	}

	// True when the tile just ahead of the bow is land or off the map.
	private final boolean isOnLand()
	{
		// The probe point is 98304 units, two tiles, along the heading from the ship's position.
		int cellX = Main.toCellIndex((int) (this.position >> 32) + Main.mulSin((heading >> 2) + 90, 98304));
		int cellY = Main.toCellIndex((int) this.position - Main.mulSin(heading >> 2, 98304));
		if (cellX >= 0 && cellX < 110 && cellY >= 0 && cellY < 80)
		{
			byte tile = Main.mapData[cellX + cellY * 110];
			return tile >= 1 && tile <= 11 || tile >= 71 && tile <= 78 || tile >= 63 && tile <= 70;
		}
		// Any point off the 110 by 80 map counts as land.
		return true;
	}

	// Automatic steering of a route piece along its lane.
	private final void updateSailing()
	{
		// Once the piece and all four main corners are off blocking tiles it
		// switches to free coasting.
		int cellX = (int) (this.position >> 32) / 49152;
		int cellY = (int) this.position / 49152;
		// Only the centre and the four main corners are tested; mid and aft corners are ignored.
		// Once the piece is on subtype 2, updateMode3 sends it to handleSteering.
		if (!Main.isBlockingTile(Main.getCellType(cellX, cellY) & 0x3f, false))
		{
			int cornerCellX = Main.toCellIndex((int) (this.cornerBowPort >> 32));
			int cornerCellY = Main.toCellIndex((int) this.cornerBowPort);
			if (!Main.isBlockingTile(Main.getCellType(cornerCellX, cornerCellY) & 0x3f, false))
			{
				cornerCellX = Main.toCellIndex((int) (this.cornerBowStarboard >> 32));
				cornerCellY = Main.toCellIndex((int) this.cornerBowStarboard);
				if (!Main.isBlockingTile(Main.getCellType(cornerCellX, cornerCellY) & 0x3f, false))
				{
					cornerCellX = Main.toCellIndex((int) (this.cornerSternPort >> 32));
					cornerCellY = Main.toCellIndex((int) this.cornerSternPort);
					if (!Main.isBlockingTile(Main.getCellType(cornerCellX, cornerCellY) & 0x3f, false))
					{
						cornerCellX = Main.toCellIndex((int) (this.cornerSternStarboard >> 32));
						cornerCellY = Main.toCellIndex((int) this.cornerSternStarboard);
						if (!Main.isBlockingTile(Main.getCellType(cornerCellX, cornerCellY) & 0x3f, false))
						{
							this.subtype = 2;
							return;
						}
					}
				}
			}
		}
		int speedMag = squaredLength(this.velocity);
		if (this.velocity != 0L)
		{
			// Tension restarts every tick at 100, or 50 when fast, before the steering below adds
			// to it.
			sheetTension = 100;
			if (speedMag > 1000)
				sheetTension >>= 1;
		}
		// This may change sailAngle and sailOffset, so it must run before the error is measured.
		updateRouteTile();
		int steerError = angleDelta1440(normalize1440(this.heading), this.sailAngle);
		int absError = (steerError < 0) ? -steerError : steerError;
		// Distance from the lane along the cross axis: x for directions 1 and 4, y for 2 and 8.
		int posOffset = (((this.compassDir != 1 && this.compassDir != 4) ? (int) this.position : (int) (this.position >> 32)) - this.sailOffset);
		int absOffset = (posOffset < 0) ? -posOffset : posOffset;
		// Which side of the lane the piece is on, with the sign flipped for directions 4 and 8.
		boolean onPort = posOffset < 0 && (this.compassDir == 1 || this.compassDir == 2) || posOffset > 0 && (this.compassDir == 4 || this.compassDir == 8);
		boolean steered = false;
		// Land within 80 units (20 degrees) of the lane heading, or any obstacle, makes the piece
		// coast. An error above 180 counts as reversing for the probe, and steered then blocks the
		// speed changes below.
		if (absError < 80 && isOnLand() || isObstacleAhead(absError > 180, onPort))
		{
			steered = true;
			handleSteering();
		}
		// Far off heading and more than a tile from the lane: the turn is left as it is and speed
		// is held between a quarter and a half of cruiseSpeed.
		if (absError > 45 && absOffset > 49152)
		{
			if (!steered)
			{
				if (speedMag < (this.cruiseSpeed >> 2))
					adjustSpeedTack(true, speedMag, speedMag <= 0, 1);
				if (speedMag > (this.cruiseSpeed >> 1))
					adjustSpeedTack(false, speedMag, speedMag <= 0, 1);
			}
		}
		else if (absError <= 25 && (absOffset >= 12288 || absError <= 60))
		{
			// Nearly aligned: steer back to the lane more strongly the further off it the piece
			// is. absOffset 30000 gives tackRate 4 and divisor 5, and within 6144 turning stops.
			if (absOffset > 6144)
			{
				int v = absOffset / 6144;
				int tackRate = (v < 1) ? 1 : (v > 8) ? 8 : v;
				if (speedMag != 0)
					adjustSpeedRate(onPort, speedMag, 9 - tackRate, speedMag != 0);
			}
			else
				this.turnRate = 0;
			if (!steered)
				adjustSpeedTack(true, speedMag, speedMag <= 0, 1);
		}
		else
		{
			// Otherwise turn towards sailAngle at full rate, holding speed between an eighth and a
			// quarter of cruiseSpeed.
			if (speedMag != 0)
				adjustSpeedRate(steerError < 0, speedMag, 1, speedMag != 0);
			if (!steered)
			{
				if (speedMag < (this.cruiseSpeed >> 3))
					adjustSpeedTack(true, speedMag, speedMag <= 0, 1);
				if (speedMag > (this.cruiseSpeed >> 2))
					adjustSpeedTack(false, speedMag, speedMag <= 0, 1);
			}
		}
		if (speedMag > sailLimit)
			adjustSpeedTack(false, speedMag, false, 1);
	}

	private final void updateWithWind()
	{
		// Ends the command once commandDuration Main.clock steps have passed.
		if (Ship.commandStartTick != -1 && Main.clock >= Ship.commandStartTick + Ship.commandDuration)
			clearCommand();
		int speedMag = squaredLength(this.velocity);
		if (this.velocity != 0L)
		{
			this.sheetTension = 100;
			if (speedMag > 1000)
				this.sheetTension >>= 1;
		}
		boolean stalled = false;
		// Marks the first tick at zero speed. adjustSpeedTack uses it to decide when holding brake
		// turns into a reversal.
		if (speedMag <= 0)
		{
			stalled = true;
			if (this.stallStartTime == 0)
				this.stallStartTime = GridObject.currentTick();
		}
		else
			this.stallStartTime = 0;
		// Bit 1 drives forward, bit 4 brakes or reverses, and bits 2 and 8 turn.
		int keys = Main.consumePressedActions(true) | Main.getFirstPressedAction();
		// Action 42 starts a command only when none is running.
		if (Main.isActionPressed(42) && Ship.commandStartTick == -1)
			tryIssueCommand();
		Ship.hasSpeedInput = false;
		if ((keys & 4) != 0)
		{
			adjustSpeedTack(false, speedMag, stalled, 1);
			Ship.hasSpeedInput = true;
		}
		// A type-1 ship drives forward for its whole command unless bit 4 is held; action 53 also
		// drives forward.
		if ((Ship.commandStartTick != -1 && this.type == 1 && (keys & 4) == 0) || (keys & 1) != 0 || Main.isActionPressed(53))
		{
			adjustSpeedTack(true, speedMag, stalled, 1);
			Ship.hasSpeedInput = true;
		}
		// Without input, keep the speed last reached with input.
		if (!Ship.hasSpeedInput && Main.imagesLoaded)
		{
			// Below the held speed it accelerates on the held tack at half steps (phase 2); above
			// it, it brakes at phase 1.
			if ((Ship.heldSpeed > 0 && Ship.heldSpeed > speedMag) || (Ship.heldSpeed < 0 && (((Ship.heldSpeed < 0) ? -Ship.heldSpeed : Ship.heldSpeed) > speedMag)))
				adjustSpeedTack(Ship.heldSpeed > 0, speedMag, stalled, 2);
			else if ((Ship.heldSpeed > 0 && Ship.heldSpeed < speedMag) || (Ship.heldSpeed < 0 && (((Ship.heldSpeed < 0) ? -Ship.heldSpeed : Ship.heldSpeed) < speedMag)))
				adjustSpeedTack(Ship.heldSpeed < 0, speedMag, stalled, 1);
		}
		// Releasing the speed keys drops the brake drag and the stall timer.
		if (!Ship.hasSpeedInput)
		{
			tackTimer = 0;
			stallStartTime = 0;
		}
		isHeadingIntoWind();
		boolean arrowInput = false;
		// Bit 2 gives a negative turnRate and bit 8 a positive one. If both are held, bit 8 wins
		// because it runs second.
		if ((keys & 2) != 0)
		{
			adjustSpeedRate(true, speedMag, 1, true);
			arrowInput = true;
		}
		if ((keys & 8) != 0)
		{
			adjustSpeedRate(false, speedMag, 1, true);
			arrowInput = true;
		}
		if (!arrowInput)
			this.turnRate = 0;
		// Overspeed brakes at half strength (phase 2).
		if (speedMag > this.sailLimit)
			adjustSpeedTack(false, speedMag, false, 2);
	}

	private final void adjustSpeedTack(boolean setPortTack, int speedMag, boolean stalled, int phase)
	{
		// The test is true when setPortTack equals tackToPort, which is the braking branch.
		// Forward drive is adjustSpeedTack(true) while on starboard; in reverse,
		// adjustSpeedTack(false) pushes.
		if ((!setPortTack || this.tackToPort) && (setPortTack || !this.tackToPort))
		{
			// Braking from rest flips the tack, either at once when tackTimer is 0 or after 125
			// ticks (from port) or 250 ticks (from starboard) of stall.
			if (stalled && (this.tackTimer == 0 || GridObject.currentTick() - this.stallStartTime > (this.tackToPort ? 125 : 250)))
			{
				this.tackToPort = !setPortTack;
				this.tackTimer = 0;
				this.stallStartTime = 0;
				return;
			}
			// Braking sets the extra drag to tackPenalty divided by phase.
			this.tackTimer = this.tackPenalty / phase;
		}
		else
		{
			this.tackTimer = 0;
			// Driving aims for cruiseSpeed, or half of it on port tack, and adds nothing once it
			// is reached.
			int targetSpeed = this.tackToPort ? this.cruiseSpeed >> 1 : this.cruiseSpeed;
			if (speedMag < targetSpeed)
			{
				// At or below tackThreshold, maxTurn is added; above it, reverseTurn. Port tack
				// uses 3/4 of the value, so maxTurn 100 at phase 2 adds 75 / 2 = 37.
				if (speedMag <= this.tackThreshold)
					this.sheetTension += this.tackToPort ? (this.maxTurn * 3 >> 2) / phase : this.maxTurn / phase;
				else
					this.sheetTension += this.tackToPort ? (this.reverseTurn * 3 >> 2) / phase : this.reverseTurn / phase;
			}
		}
	}

	private final void adjustSpeedRate(boolean rightShift, int speedMag, int divisor, boolean manualSheet)
	{
		// The turn rate is divided by divisor. Below a speed of 3000 the rate is cut to 3/4.
		this.turnRate = (rightShift ? -this.minTurn : this.minTurn) / divisor;
		if (speedMag < 3000)
			this.turnRate = this.turnRate * 3 >> 2;
		// Turning below speed 1000, from rest or while not moving backwards, switches to starboard
		// and adds 200 tension, so the ship also moves ahead.
		if (manualSheet && speedMag < 1000 && (speedMag == 0 || !isHeadingIntoWind()))
		{
			this.tackToPort = false;
			this.sheetTension += 200;
		}
	}

	// Score penalty when a ship and a non-passive piece touch.
	private final void warnPassing(Ship other)
	{
		// Pieces with subtype 1 never cost points.
		if ((((this.type >= 0 && this.type <= 2)) && (other.type == 3 || other.type == 4) && other.subtype != 1) || 
				(((other.type >= 0 && other.type <= 2)) && (this.type == 3 || this.type == 4) && this.subtype != 1))
			Main.addScore(-10, this.position);
	}

	public final boolean resolveCollision(Ship other)
	{
		boolean isColliding = false;
		// Captured before this ship's velocity is changed by the first applyCollisionForce call,
		// so the second call receives its pre-collision velocity.
		long ownVelocity = this.velocity;
		// Only this ship's four main corners are tested against the other hull, and the first
		// corner inside wins.
		if (isInsideHull(other, this.cornerBowPort, 0))
		{
			applyCollisionForce(other.mass, other.velocity, false, 0, 1024 * 5, other);
			other.applyCollisionForce(this.mass, ownVelocity, false, 0, 1024 * 5, this);
			// Splashes need both ships idle for more than 3 clock steps, and each must be a player
			// type or not subtype 1.
			if (Main.clock - this.lastActionTick > 3 && (((this.type >= 0 && this.type <= 2)) || this.subtype != 1) && Main.clock - other.lastActionTick > 3 && (((other.type >= 0 && other.type <= 2)) || other.subtype != 1))
			{
				Actor.spawn(48, 0, 0L, this.cornerBowPort, Main.currentClock(), 0xD46900);
				Actor.spawn(48, 0, 0L, this.cornerBowPort, Main.currentClock(), 0xE0E000);
				Actor.spawn(48, 0, 0L, this.cornerBowPort, Main.currentClock(), 0xE0E0E0);
			}
			warnPassing(other);
			isColliding = true;
		}
		else if (isInsideHull(other, this.cornerBowStarboard, 0))
		{
			applyCollisionForce(other.mass, other.velocity, false, 0, 1024 * 5, other);
			other.applyCollisionForce(this.mass, ownVelocity, false, 0, 1024 * 5, this);
			if (Main.clock - this.lastActionTick > 3 && (((this.type >= 0 && this.type <= 2)) || this.subtype != 1) && Main.clock - other.lastActionTick > 3 && (((other.type >= 0 && other.type <= 2)) || other.subtype != 1))
			{
				Actor.spawn(48, 0, 0L, this.cornerBowStarboard, Main.currentClock(), 0xD46900);
				Actor.spawn(48, 0, 0L, this.cornerBowStarboard, Main.currentClock(), 0xE0E000);
				Actor.spawn(48, 0, 0L, this.cornerBowStarboard, Main.currentClock(), 0xE0E0E0);
			}
			warnPassing(other);
			isColliding = true;
		}
		else if (isInsideHull(other, this.cornerSternPort, 0))
		{
			applyCollisionForce(other.mass, other.velocity, false, 0, 1024 * 5, other);
			other.applyCollisionForce(this.mass, ownVelocity, false, 0, 1024 * 5, this);
			if (Main.clock - this.lastActionTick > 3 && (((this.type >= 0 && this.type <= 2)) || this.subtype != 1) && Main.clock - other.lastActionTick > 3 && (((other.type >= 0 && other.type <= 2)) || other.subtype != 1))
			{
				Actor.spawn(48, 0, 0L, this.cornerSternPort, Main.currentClock(), 0xD46900);
				Actor.spawn(48, 0, 0L, this.cornerSternPort, Main.currentClock(), 0xE0E000);
				Actor.spawn(48, 0, 0L, this.cornerSternPort, Main.currentClock(), 0xE0E0E0);
			}
			warnPassing(other);
			isColliding = true;
		}
		else if (isInsideHull(other, this.cornerSternStarboard, 0))
		{
			applyCollisionForce(other.mass, other.velocity, false, 0, 1024 * 5, other);
			other.applyCollisionForce(this.mass, ownVelocity, false, 0, 1024 * 5, this);
			if (Main.clock - this.lastActionTick > 3 && (((this.type >= 0 && this.type <= 2)) || this.subtype != 1) && Main.clock - other.lastActionTick > 3 && (((other.type >= 0 && other.type <= 2)) || other.subtype != 1))
			{
				Actor.spawn(48, 0, 0L, this.cornerSternStarboard, Main.currentClock(), 0xD46900);
				Actor.spawn(48, 0, 0L, this.cornerSternStarboard, Main.currentClock(), 0xE0E000);
				Actor.spawn(48, 0, 0L, this.cornerSternStarboard, Main.currentClock(), 0xE0E0E0);
			}
			warnPassing(other);
			isColliding = true;
		}
		// Only this ship's lastActionTick is stamped.
		if (isColliding)
			lastActionTick = Main.clock;
		return isColliding;
	}

	// True when pos lies inside the other ship's hull outline.
	private boolean isInsideHull(Ship other, long pos, int radius)
	{
		// Each edge vector runs between two adjacent main corners of the other hull, anchored at
		// its end corner. The point is inside only if no edge test reports it outside.
		long otherVectorPort = ((long) ((int) (other.cornerBowPort >> 32) - (int) (other.cornerBowStarboard >> 32)) << 32) | (0x00000000ffffffffL & (long) ((int) other.cornerBowPort - (int) other.cornerBowStarboard));
		if (isOutsideEdge(otherVectorPort, other.cornerBowStarboard, pos, radius))
			return false;
		long otherVectorStarboard = ((long) ((int) (other.cornerBowStarboard >> 32) - (int) (other.cornerSternStarboard >> 32)) << 32) | (0x00000000ffffffffL & (long) ((int) other.cornerBowStarboard - (int) other.cornerSternStarboard));
		if (isOutsideEdge(otherVectorStarboard, other.cornerSternStarboard, pos, radius))
			return false;
		long otherVectorSternPort = ((long) ((int) (other.cornerSternPort >> 32) - (int) (other.cornerBowPort >> 32)) << 32) | (0x00000000ffffffffL & (long) ((int) other.cornerSternPort - (int) other.cornerBowPort));
		if (isOutsideEdge(otherVectorSternPort, other.cornerBowPort, pos, radius))
			return false;
		long otherVectorSternStarboard = ((long) ((int) (other.cornerSternStarboard >> 32) - (int) (other.cornerSternPort >> 32)) << 32) | (0x00000000ffffffffL & (long) ((int) other.cornerSternStarboard - (int) other.cornerSternPort));
		if (isOutsideEdge(otherVectorSternStarboard, other.cornerSternPort, pos, radius))
			return false;
		return true;
	}

	// Side-of-line test: true when p2 lies outside the edge vec starting at
	// p1, with the edge widened by r.
	private static boolean isOutsideEdge(long vec, long p1, long p2, int r)
	{
		// r widens the edge by being added to or subtracted from the point's offset components,
		// depending on the signs of the edge's components.
		long delta = ((long) ((int) (p2 >> 32) - (int) (p1 >> 32)) << 32) | (0x00000000ffffffffL & (long) ((int) p2 - (int) p1));
		int relY, relX;
		if ((int) (vec >> 32) < 0)
		{
			relY = (int) delta + r;
			if ((int) vec < 0)
				relX = (int) (delta >> 32) - r;
			else
				relX = (int) (delta >> 32) + r;
		}
		else
		{
			relY = (int) delta - r;
			if ((int) vec < 0)
				relX = (int) (delta >> 32) - r;
			else
				relX = (int) (delta >> 32) + r;
		}
		// Points level with the edge start are decided by relY and the edge's x direction alone.
		if (relX == 0)
		{
			if ((int) (vec >> 32) > 0)
			{
				if (relY > 0)
					return true;
				return false;
			}
			else if ((int) (vec >> 32) < 0)
			{
				if (relY < 0)
					return true;
				return false;
			}
			return false;
		}
		int pointSlope = Main.divFixed(relY, relX);
		// Vertical edges are decided by which side of the edge relX falls: for a downward vec (y <
		// 0), relX > 0 is outside.
		if ((int) (vec >> 32) == 0)
		{
			if ((int) vec < 0)
			{
				if (relX > 0)
					return true;
				return false;
			}
			else if (relX < 0)
				return true;
			return false;
		}
		// For other edges the slope from the edge start to the point is compared with the edge
		// slope. Which way the comparison goes depends on whether the point lies in the edge's x
		// direction.
		int edgeSlope = Main.divFixed((int) vec, (int) (vec >> 32));
		if ((relX > 0 && (int) (vec >> 32) > 0) || (relX < 0 && (int) (vec >> 32) < 0))
		{
			if (pointSlope > edgeSlope)
				return true;
		}
		else if (pointSlope < edgeSlope)
			return true;
		return false;
	}

	/**
	 * other may be null only when onWall is true, as checkObjectTile passes it. The non-wall path
	 * reads other.position and other.mass.
	 */
	private boolean applyCollisionForce(int otherMass, long otherVelocity, boolean onWall, int threshold, int spread, Ship other)
	{
		long myVelocity = this.velocity;
		long relativeVector = ((long) ((int) (myVelocity >> 32) - (int) (otherVelocity >> 32)) << 32) | (0x00000000ffffffffL & (long) ((int) myVelocity - (int) otherVelocity));
		// The impulse comes from the relative velocity, scaled by spread and by the sum of the
		// inverse masses of both parties.
		long impulse = Main.turnVectorLeft(Main.reverseVector(relativeVector, spread), Main.divFixed(4096, this.mass) + Main.divFixed(4096, otherMass));
		// Negates both packed components.
		long reversed = ~impulse + (1L << ((int) impulse == 0 ? 0 : 32) | 1L);
		// Wall path: only this ship's velocity is scaled by mass / (mass + otherMass). The return
		// value tells whether the wall's share of force exceeded threshold.
		if (onWall)
		{
			long myForce = Main.turnVectorLeft(reversed, otherMass);
			this.velocity = Main.reverseVector(this.velocity, Main.divFixed(this.mass, this.mass + otherMass));
			return squaredLength(myForce) > threshold;
		}
		else
		{
			long away = ((long) ((int) (this.position >> 32) - (int) (other.position >> 32)) << 32) | (0x00000000ffffffffL & (long) ((int) this.position - (int) other.position));
			// The impulse is rotated halfway towards the line joining the two ship centres before
			// being split between the ships.
			long turned = Main.rotateVector(reversed, angleDelta(normalize360(-Main.vectorAngle(away)), normalize360(-Main.vectorAngle(reversed))) >> 1);
			long myForce = Main.turnVectorLeft(turned, this.mass);
			long otherForce = Main.turnVectorLeft(~turned + (1L << ((int) turned == 0 ? 0 : 32) | 1L), other.mass);
			// Each force is raised to at least 3000 in magnitude, so touching ships always
			// separate even at near-zero relative speed. squaredLength gives a square, hence the
			// mulFixed(3000, 3000) comparison.
			if (squaredLength(myForce) < Main.mulFixed(3000, 3000))
				myForce = Main.polarVector(-Main.vectorAngle(myForce), 3000);
			if (squaredLength(otherForce) < Main.mulFixed(3000, 3000))
				otherForce = Main.polarVector(-Main.vectorAngle(otherForce), 3000);
			// Evaluated left to right in integer math. With other.mass 300 and this.mass 100, 3000
			// / 400 = 7, and a force measure of 90000 adds 7*90000/10000 = 63.
			this.driftOffset += 10 * other.mass / (other.mass + this.mass) * squaredLength(myForce) / 10000;
			other.driftOffset += 10 * this.mass / (other.mass + this.mass) * squaredLength(otherForce) / 10000;
			this.velocity = ((long) ((int) (this.velocity >> 32) + (int) (myForce >> 32)) << 32) | (0x00000000ffffffffL & (long) ((int) this.velocity + (int) myForce));
			other.velocity = ((long) ((int) (other.velocity >> 32) + (int) (otherForce >> 32)) << 32) | (0x00000000ffffffffL & (long) ((int) other.velocity + (int) otherForce));
			// The non-wall path always returns false; resolveCollision ignores the result.
			return false;
		}
	}

	// True when the moving ship left the map or hit terrain.
	private final boolean checkStranded()
	{
		// A ship at rest never strands.
		if (this.velocity != 0L)
		{
			int cellX = Main.toCellIndex((int) (this.basePosition >> 32));
			int cellY = Main.toCellIndex((int) this.basePosition);
			// The off-map test uses the proposed basePosition, and it zeroes velocity before
			// reporting a strand.
			if (cellX < 0 || cellX >= 110 || cellY < 0 || cellY >= 80)
			{
				this.velocity = 0L;
				return true;
			}
			if (type >= 0 && type <= 2)
				Main.checkUnitsNearHero();
			return checkNearbyThreats();
		}
		return false;
	}

	// Tests the hull corners and the tiles under the hull. For a slow player
	// ship only the corners on the side it is moving towards are tested.
	private final boolean checkNearbyThreats()
	{
		boolean bowPortOn = true, bowStarboardOn = true, sternPortOn = true, sternStarboardOn = true;
		boolean midPortOn = true, midStarboardOn = true, aftPortOn = true, aftStarboardOn = true;
		// Slow player ships test only the corners on the side they move towards. An error of
		// exactly 90 or -90 matches neither branch, so all eight corners stay enabled.
		if ((this.type >= 0 && this.type <= 2) && squaredLength(this.velocity) <= 2000)
		{
			int err = Main.angleDiff(normalize1440(-Main.vectorAngle(this.velocity) << 2) >> 2, normalize1440(this.fineHeading) >> 2);
			if (err < 90 && err > -90)
			{
				sternPortOn = false;
				sternStarboardOn = false;
				midStarboardOn = false;
				midPortOn = false;
				aftStarboardOn = false;
			}
			else if (err > 90 || err < -90)
			{
				bowPortOn = false;
				bowStarboardOn = false;
				midStarboardOn = false;
				midPortOn = false;
				aftPortOn = false;
			}
		}
		// Plain division truncates towards zero, so a corner just left of or above the map still
		// maps to cell 0.
		int bowPortX = (int) (this.cornerBowPort >> 32) / 49152;
		int bowPortY = (int) this.cornerBowPort / 49152;
		int bowStarboardX = (int) (this.cornerBowStarboard >> 32) / 49152;
		int bowStarboardY = (int) this.cornerBowStarboard / 49152;
		int sternPortX = (int) (this.cornerSternPort >> 32) / 49152;
		int sternPortY = (int) this.cornerSternPort / 49152;
		int sternStarboardX = (int) (this.cornerSternStarboard >> 32) / 49152;
		int sternStarboardY = (int) this.cornerSternStarboard / 49152;
		int midPortX = (int) (this.cornerMidPort >> 32) / 49152;
		int midPortY = (int) this.cornerMidPort / 49152;
		int midStarboardX = (int) (this.cornerMidStarboard >> 32) / 49152;
		int midStarboardY = (int) this.cornerMidStarboard / 49152;
		int aftPortX = (int) (this.cornerAftPort >> 32) / 49152;
		int aftPortY = (int) this.cornerAftPort / 49152;
		int aftStarboardX = (int) (this.cornerAftStarboard >> 32) / 49152;
		int aftStarboardY = (int) this.cornerAftStarboard / 49152;
		// The scan box spans only the four main corners, clamped to the map's 0..109 and 0..79.
		int bowMinX = bowPortX < bowStarboardX ? bowPortX : bowStarboardX;
		int sternMinX = sternPortX < sternStarboardX ? sternPortX : sternStarboardX;
		int minX = bowMinX < sternMinX ? bowMinX : sternMinX;
		minX = minX < 0 ? 0 : minX > 109 ? 109 : minX;
		int bowMinY = bowPortY < bowStarboardY ? bowPortY : bowStarboardY;
		int sternMinY = sternPortY < sternStarboardY ? sternPortY : sternStarboardY;
		int minY = bowMinY < sternMinY ? bowMinY : sternMinY;
		minY = minY < 0 ? 0 : minY > 79 ? 79 : minY;
		int bowMaxX = bowPortX > bowStarboardX ? bowPortX : bowStarboardX;
		int sternMaxX = sternPortX > sternStarboardX ? sternPortX : sternStarboardX;
		int maxX = bowMaxX > sternMaxX ? bowMaxX : sternMaxX;
		maxX = maxX < 0 ? 0 : maxX > 109 ? 109 : maxX;
		int bowMaxY = bowPortY > bowStarboardY ? bowPortY : bowStarboardY;
		int sternMaxY = sternPortY > sternStarboardY ? sternPortY : sternStarboardY;
		int maxY = bowMaxY > sternMaxY ? bowMaxY : sternMaxY;
		maxY = maxY < 0 ? 0 : maxY > 79 ? 79 : maxY;
		boolean objectTileHit = false;
		for (int x = minX; x <= maxX; x++)
			for (int y = minY; y <= maxY; y++)
			{
				byte cellType = Main.mapData[x + y * 110];
				// Tiles 71 to 78 under a visible hull call Main.spawnSprite on every update that
				// reaches here.
				if (onScreen && cellType >= 71 && cellType <= 78)
					Main.spawnSprite(x, y, cellType & 0x7F);
				if (checkObjectTile(x, y))
					objectTileHit = true;
			}
		// The non-short-circuit | makes every enabled corner run isPathBlocked, so each can
		// reflect velocity and spawn splashes. Later corners see the velocity that earlier ones
		// wrote.
		return (bowPortOn && isPathBlocked(bowPortX, bowPortY, this.cornerBowPort))
				| (bowStarboardOn && isPathBlocked(bowStarboardX, bowStarboardY, this.cornerBowStarboard))
				| (sternPortOn && isPathBlocked(sternPortX, sternPortY, this.cornerSternPort))
				| (sternStarboardOn && isPathBlocked(sternStarboardX, sternStarboardY, this.cornerSternStarboard))
				| (midPortOn && isPathBlocked(midPortX, midPortY, this.cornerMidPort))
				| (midStarboardOn && isPathBlocked(midStarboardX, midStarboardY, this.cornerMidStarboard))
				| (aftPortOn && isPathBlocked(aftPortX, aftPortY, this.cornerAftPort))
				| (aftStarboardOn && isPathBlocked(aftStarboardX, aftStarboardY, this.cornerAftStarboard))
				| objectTileHit;
	}

	// Single-corner wall test. On a hit the velocity is reflected off the
	// wall, splashes are spawned and true is returned.
	private final boolean isPathBlocked(int px, int py, long bumperPos)
	{
		int cellKind = Main.getCellType(px, py) & 0x3f;
		// mapData is read only when the cell kind is non-zero.
		byte cellType = cellKind == 0 ? (byte) 0 : Main.mapData[px + py * 110];
		if (Main.canMoveTo(cellKind, cellType))
		{
			// A corner near the edge of a partial tile only counts when the
			// neighbouring tile on that side is solid too.
			if (cellType != 0)
			{
				int cornerX = (int) (bumperPos >> 32);
				int cornerY = (int) bumperPos;
				int centerX = px * 49152 + 24576;
				int centerY = py * 49152 + 24576;
				// 13824 units from the centre leaves an outer band of 10752 units on each side of
				// the 49152-unit tile. With centerX 24576, a corner at x 8000 falls in the west
				// band.
				if (cornerX <= centerX - 13824)
				{
					if (cornerY < centerY - 13824 || cornerY > centerY + 13824 || !Main.isSolidAt(px - 1, py))
						return false;
				}
				else if (cornerX >= centerX + 13824)
				{
					if (cornerY < centerY - 13824 || cornerY > centerY + 13824 || !Main.isSolidAt(px + 1, py))
						return false;
				}
				else if (cornerY <= centerY - 13824)
				{
					if (!Main.isSolidAt(px, py - 1))
						return false;
				}
				else if (cornerY >= centerY + 13824 && !Main.isSolidAt(px, py + 1))
					return false;
			}
			int vx = (int) (this.velocity >> 32);
			int vy = (int) this.velocity;
			int absVx = vx < 0 ? -vx : vx;
			int absVy = vy < 0 ? -vy : vy;
			// The dominant axis of motion decides which component is mirrored.
			boolean mostlyVertical = absVx < absVy;
			int angle = Main.vectorAngle(this.velocity);
			int spin;
			// The angle is folded into the deviation from the dominant axis, and spin takes its
			// sign from the quadrant. Motion exactly along an axis gives no spin.
			if (angle != 90 && angle != 0 && angle != 180 && angle != 270)
			{
				if (mostlyVertical)
				{
					if (vy < 0 && vx > 0)
						angle = angle - 270;
					else if (vy < 0 && vx < 0)
						angle = 270 - angle;
					else if (vy > 0 && vx < 0)
						angle = angle - 90;
					else if (vy > 0 && vx > 0)
						angle = 90 - angle;
				}
				else if (vy < 0 && vx > 0)
					angle = 360 - angle;
				else if (vy < 0 && vx < 0)
					angle = angle - 180;
				else if (vy > 0 && vx < 0)
					angle = 180 - angle;
				if (mostlyVertical)
					spin = (vy < 0 && vx > 0) || (vy > 0 && vx < 0) ? angle : -angle;
				else
					spin = (vy < 0 && vx < 0) || (vy > 0 && vx > 0) ? angle : -angle;
			}
			else
			{
				angle = 0;
				spin = 0;
			}
			boolean upWind = isHeadingIntoWind();
			long probeVelocity;
			// With the motion, the stern corners, or the bow corners when moving backwards, probe
			// with the real velocity. Other corners probe with the minor component flipped.
			if (!upWind && (bumperPos == this.cornerSternPort || bumperPos == this.cornerSternStarboard) || upWind && (bumperPos == this.cornerBowPort || bumperPos == this.cornerBowStarboard))
				probeVelocity = this.velocity;
			else
				probeVelocity = ((long) (vx * (mostlyVertical ? -1 : 1)) << 32) | (0x00000000ffffffffL & (long) (vy * (mostlyVertical ? 1 : -1)));
			long base = this.basePosition;
			long ahead = ((long) ((int) (base >> 32) + (int) (probeVelocity >> 32)) << 32) | (0x00000000ffffffffL & (long) ((int) base + (int) probeVelocity));
			long fromBase = ((long) ((int) (bumperPos >> 32) - (int) (base >> 32)) << 32) | (0x00000000ffffffffL & (long) ((int) bumperPos - (int) base));
			// This equals bumperPos + probeVelocity: the corner moved by one step of the probe
			// velocity.
			long probePos = ((long) ((int) (ahead >> 32) + (int) (fromBase >> 32)) << 32) | (0x00000000ffffffffL & (long) ((int) ahead + (int) fromBase));
			int col = (int) (probePos >> 32) / 49152;
			int row = (int) probePos / 49152;
			int probeKind = Main.getCellType(col, row) & 0x3f;
			byte probeType = probeKind == 0 ? (byte) 0 : Main.mapData[col + row * 110];
			long bounce;
			int keepNum, keepDen;
			// If Main.canMoveTo also reports the probed cell, the major component is flipped and
			// half the speed kept. Otherwise the probe velocity is kept at (90 - angle/2)/100, so
			// angle 20 keeps 80/100.
			if (Main.canMoveTo(probeKind, probeType))
			{
				bounce = ((long) (vx * (mostlyVertical ? 1 : -1)) << 32) | (0x00000000ffffffffL & (long) (vy * (mostlyVertical ? -1 : 1)));
				keepNum = 5;
				keepDen = 10;
			}
			else
			{
				bounce = probeVelocity;
				keepNum = 90 - (angle >> 1);
				keepDen = 100;
			}
			long reflection = Main.reverseVector(bounce, Main.divFixedSimple(keepNum, keepDen));
			// A player ship grazing a wall at a shallow angle is pushed along
			// the open axis instead.
			if (this.type >= 0 && this.type <= 2)
			{
				int offAxis = angle % 90;
				// Turning player ships grazing within 20 units of an axis are pushed 10240 along
				// the open axis instead, with no spin.
				if (this.turnRate != 0 && offAxis != 0 && (offAxis > 70 || offAxis < 20))
				{
					int westKind = Main.getCellType(col - 1, row) & 0x3f;
					boolean wCan = Main.canMoveTo(westKind, westKind == 0 ? (byte) 0 : Main.mapData[col - 1 + row * 110]);
					int eastKind = Main.getCellType(col + 1, row) & 0x3f;
					boolean eCan = Main.canMoveTo(eastKind, eastKind == 0 ? (byte) 0 : Main.mapData[col + 1 + row * 110]);
					int northKind = Main.getCellType(col, row - 1) & 0x3f;
					boolean nCan = Main.canMoveTo(northKind, northKind == 0 ? (byte) 0 : Main.mapData[col + (row - 1) * 110]);
					int southKind = Main.getCellType(col, row + 1) & 0x3f;
					boolean sCan = Main.canMoveTo(southKind, southKind == 0 ? (byte) 0 : Main.mapData[col + (row + 1) * 110]);
					if (mostlyVertical && (nCan || sCan) && (!eCan || !wCan) && absVx < 10240)
					{
						reflection = ((long) (Main.signum((int) (reflection >> 32)) * 10240) << 32) | (0x00000000ffffffffL & (long) (int) reflection);
						spin = 0;
					}
					else if (!mostlyVertical && (wCan || eCan) && !(nCan && sCan) && absVy < 10240)
					{
						reflection = ((long) ((int) (reflection >> 32)) << 32) | (0x00000000ffffffffL & (long) (Main.signum((int) reflection) * 10240));
						spin = 0;
					}
				}
			}
			this.velocity = reflection;
			// Spin is scaled by 32/10, so spin 15 gives a driftOffset of 48.
			this.driftOffset = (spin << 5) / 10;
			if (Main.clock - this.lastActionTick > 3 && (((this.type >= 0 && this.type <= 2)) || this.subtype != 1))
			{
				if (probeType == 70)
				{
					long cellCenter = ((long) (col * 49152 + 24576) << 32) | (0x00000000ffffffffL & (long) (row * 49152 + 24576));
					// Four passes each spawn at the four diagonal corners of the tile, 16 actors
					// in all.
					for (int k = 0; k < 4; k++)
					{
						long spawnPos = ((long) ((int) (cellCenter >> 32) + 24576) << 32) | (0x00000000ffffffffL & (long) ((int) cellCenter + 24576));
						Actor.spawn(50, 0, 0L, spawnPos, Main.currentClock(), 0x548721);
						spawnPos = ((long) ((int) (cellCenter >> 32) + 24576) << 32) | (0x00000000ffffffffL & (long) ((int) cellCenter - 24576));
						Actor.spawn(50, 0, 0L, spawnPos, Main.currentClock(), 0x548721);
						spawnPos = ((long) ((int) (cellCenter >> 32) - 24576) << 32) | (0x00000000ffffffffL & (long) ((int) cellCenter + 24576));
						Actor.spawn(50, 0, 0L, spawnPos, Main.currentClock(), 0x548721);
						spawnPos = ((long) ((int) (cellCenter >> 32) - 24576) << 32) | (0x00000000ffffffffL & (long) ((int) cellCenter - 24576));
						Actor.spawn(50, 0, 0L, spawnPos, Main.currentClock(), 0x548721);
					}
				}
				else
				{
					Actor.spawn(48, 0, 0L, bumperPos, Main.currentClock(), 0xD46900);
					Actor.spawn(48, 0, 0L, bumperPos, Main.currentClock(), 0xE0E000);
					Actor.spawn(48, 0, 0L, bumperPos, Main.currentClock(), 0xE0E0E0);
				}
			}
			// Stamped even when splashes were suppressed, so continuous scraping keeps them
			// suppressed.
			this.lastActionTick = Main.clock;
			return true;
		}
		return false;
	}

	// Collision with an object tile (types 1-11) whose size and strength come
	// from table 12; a strong enough hit activates the tile.
	private final boolean checkObjectTile(int x, int y)
	{
		byte tile = Main.mapData[x + y * 110];
		// Bytes with the high bit set (negative values) are skipped.
		if ((tile & ~0x7f) != 0)
			return false;
		if (tile >= 1 && tile <= 11)
		{
			int row = tile - 1;
			long center = ((long) (x * 49152 + 24576) << 32) | (0x00000000ffffffffL & (long) (y * 49152 + 24576));
			// The ship's own hull is tested against the tile centre, widened by the row's column
			// 0. Column 3 gives the strength and column 4 the spread.
			if (isInsideHull(this, center, Main.dataTables[12][Main.tableStride[12] * row + 0]))
			{
				int strength = Main.dataTables[12][Main.tableStride[12] * row + 3];
				if (applyCollisionForce(strength, 0L, true, 10000, Main.dataTables[12][Main.tableStride[12] * row + 4], null))
					Main.activateTile(tile, x, y, 0L, type >= 0 && type <= 2, true);
				// Any contact counts as a hit, whether or not the tile was activated.
				return true;
			}
		}
		return false;
	}

	public final void recoverFromStrand()
	{
		// Reverts the proposed move by copying the committed position and heading back, and
		// rebuilds the corners for them.
		stranded = true;
		basePosition = position;
		fineHeading = heading;
		updateCorners();
		// Pieces lose their spinnaker and half their sail power on every strand, and subtype 1
		// makes them coast and excludes them from penalties and splashes.
		if (type == 3 || type == 4)
		{
			hasSpinnaker = false;
			sailPower >>= 1;
			subtype = 1;
		}
	}

	public final void draw()
	{
		switch (this.type)
		{
		case 0:
		case 1:
		case 2:
			if (Ship.leavingTrail)
			{
				long stern = this.cornerSternPort;
				long combined = ((long) ((int) (stern >> 32) * 3) << 32) | (0x00000000ffffffffL & (long) ((int) stern * 3));
				long added = ((long) ((int) (combined >> 32) + (int) (this.position >> 32)) << 32) | (0x00000000ffffffffL & (long) ((int) combined + (int) this.position));
				// The previous trail point and the point recomputed here are passed as the two
				// ends, since update stored the old one.
				markTrail(Ship.trailPointPort, ((long) ((int) (added >> 32) / 4) << 32) | (0x00000000ffffffffL & (long) ((int) added / 4)));
				long stern2 = this.cornerSternStarboard;
				long combined2 = ((long) ((int) (stern2 >> 32) * 3) << 32) | (0x00000000ffffffffL & (long) ((int) stern2 * 3));
				long added2 = ((long) ((int) (combined2 >> 32) + (int) (this.position >> 32)) << 32) | (0x00000000ffffffffL & (long) ((int) combined2 + (int) this.position));
				markTrail(Ship.trailPointStarboard, ((long) ((int) (added2 >> 32) / 4) << 32) | (0x00000000ffffffffL & (long) ((int) added2 / 4)));
			}
			// The sector comes from the committed heading. With no command, sailCommandTime is -1,
			// so the elapsed value is the current tick plus 1.
			Main.drawShip(this, angleToSector(normalize1440(heading)), Ship.commandStartTick != -1, GridObject.currentTick() - Ship.sailCommandTime);
			return;
		case 3:
		case 4:
			Main.drawPiece(this, angleToSector(normalize1440(heading)), inputMode);
			break;
		}
	}

	public final boolean isCollidable()
	{
		return true;
	}

	public final int getLayer()
	{
		// Type 2 is drawn on layer 3; every other type uses layer 2.
		if (type == 2)
			return 3;
		return 2;
	}

	public final int getSightRange()
	{
		// The squared hull half-diagonal computed in loadTypeTables.
		return sightRange;
	}

	// Turns the velocity 20 units away from the other object's velocity.
	public final long deflect(GridObject other, long otherVelocity)
	{
		// Only moving player ships pay, and the shared lastHitTick limits the penalty to once per
		// 16 clock steps.
		if ((type >= 0 && type <= 2) && Main.clock - Ship.lastHitTick > 16 && velocity != 0L)
		{
			Ship.lastHitTick = Main.clock;
			Main.addScore(-10, other.position);
		}
		// The sign of the shortest turn between the two motion directions picks a rotation of +20
		// or -20.
		int delta = angleDelta(Main.vectorAngle(velocity), Main.vectorAngle(otherVelocity));
		return Main.rotateVector(velocity, delta > 0 ? 20 : -20);
	}
}

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable
{
	public static int frameDelay = 60;


	public static Display display;


	public static Main instance;


	public static final Object lock = new Object();


	public static final int[] slotValues = new int[ 9 ];


	private static Object cachedObject;


	private static boolean suspended;


	private static boolean interrupted;


	private static final String[] names = new String[ 208 ];


	private static final int[] offsets = new int[ 208 ];


	private static String credits;


	public static int[] counters;


	public static int gameState;


	public static int selectedIndex;


	private static boolean waiting;


	private static byte[][] tileData;


	private static Image[] images;


	private static byte[] saveData;


	private static long playTime2;


	private static long lastTime2;


	public static int[][] levelTable;


	public static int[] rowStride;


	private static int[] collisionTemp;


	public int phase;


	private static String[] labels;


	private static char firstChar;


	public static int levelId;


	private static long[] timers;


	private static int[] durations;


	private static final RandomSource emptyKey;


	private static int tickCounter;


	private static int pendingKey;


	private static int[] fixedSlots;


	private static int[] queuedSlots;


	private static int queueCount;


	private static int baseTick;


	private static int stageDeadline;


	private static int inputCounter;


	private static TextPaginator activeMenu;


	private static int itemIndex;


	private static int itemCount;


	private static boolean flagG;


	private static boolean flagH;


	private static boolean flagI;


	private static boolean flagJ;


	private static int minLimit;


	public static final int[] columnX;


	public static Sprite activeScreen;


	private static boolean abort;


	public static byte[] mapBuffer;


	public static Sprite[] layers;


	private static byte nextSlot;


	private static int count;


	public static Image background;


	public static Graphics graphics2;


	public static boolean cheatsEnabled;


	public static String message;


	public static StringBuffer buffer3;


	public static boolean dirty2;


	public static boolean savedFlag;


	public static byte mode;


	private static boolean ended2;


	public static boolean active;


	public static int state;


	private static int frameIndex;


	private static boolean flag1;


	public static boolean focused;


	private static int labelCount;


	public static int lineCount;


	public static final String[] labelText;


	public static final byte[] labelKinds;


	public static Sprite activeLayer;


	public static byte baseCol;


	private static byte lastInput;


	public static final RandomSource clock;


	public static Projectile[] sprites;


	public static char[] charBuf;


	public static int anchorX;


	public static int anchorY;


	public int cellX = 0;


	public int cellY = -1;


	public int cellIndex = 0;


	private long cursorPos;


	private long cameraPos;


	private int cursorSlot;


	public int cursorMode;


	private static long frameStart;


	public static int slotA;


	public static int slotB;


	public static int slotC;


	public static int cursorX;


	public static int cursorY;


	public static int offsetX;


	public static int displayX;


	public static int displayY;


	public static int offsetX2;


	public static int cameraY;


	public static int cameraX;


	public int[] bufferStates = new int[ 4 ];


	public int[] bufferSizes = new int[ 4 ];


	public static byte byteA;


	public static byte byteB;


	public static int[] arrayB;


	public static boolean flag2;


	public static boolean active3;


	private static long time2;


	public static int[] scoreValues;


	public static boolean flag3;


	public static long time4;


	public static final int[] rates;


	public static int countU;


	public static final void applyPendingChanges()
	{
		if (flagJ)
		{
			return;
		}

		if (hasPendingWork())
		{
			clearQueue();
			refreshSlots();
			markRepaint( true );
		}
	}


	private static final void enterStage()
	{
		flagG = false;
		flagI = false;
		flagH = false;
		int tick = tickCounter;
		int col = 0;
		int row = tick;
		int table = 0;
		int kind;

		// The low byte of bits 16 to 23 of column 0 is applied on entry; exitStage uses bits 8 to
		// 15 and, once, bits 24 to 31 of the same word.
		setStageValue( levelTable[table][rowStride[table] * row + col] >> 16 & 255 );
		tick = tickCounter;
		col = 2;
		row = tick;
		kind = 0;
		kind = levelTable[kind][rowStride[kind] * row + col] & 255;

		if ( kind == 1 )
		{
			activeMenu = createScript();
		}
		else if ( kind == 2 )
		{
			itemIndex = getMaxValue();
			itemCount = getCurrentSlotValue();

			// Clamps the stored value so it stays below the maximum.
			if ( itemCount >= itemIndex )
			{
				itemCount = itemIndex - 1;
				setCurrentSlotValue( itemCount );
			}
		}

		refreshSlots();
		resetTimers();
	}


	private static final void exitStage()
	{
		int tick = tickCounter;
		int col = 0;
		int row = tick;
		int table = 0;
		int data = levelTable[table][rowStride[table] * row + col];

		// The top byte is applied only on the first exit, until flagG is cleared by enterStage.
		if ( !flagG )
		{
			setStageValue( data >>> 24 );
			flagG = true;
		}

		setStageValue( data >> 8 & 255 );

		if ( activeMenu != null )
		{
			TextPaginator.text = null;
		}

		activeMenu = null;
		itemIndex = 0;
		itemCount = 0;
		clearQueue();
		resetTimes();
	}


	private static final int findStageIndex( int key )
	{
		// A stage key sits in bits 16 and up and the current tick in the low bits; a row of table
		// 4 matches only when column 0 equals both together.
		int id = tickCounter | key << 16;
		int table = 4;

		for ( int i = 0; i < ( levelTable[table].length / rowStride[table] ); ++i )
		{
			int zero = 0;
			int row = i;
			int table2 = 4;

			if ( levelTable[table2][rowStride[table2] * row + zero] == id )
			{
				return i;
			}
		}

		return -1;
	}


	private static final int computeSlotCode( int key )
	{
		int found = findStageIndex( key );

		// Returns 0 when no row matches, so callers see slot code 0.
		if ( found == -1 )
		{
			return 0;
		}
		else
		{
			int col = 1;
			int row = found;
			int table = 4;
			return levelTable[table][rowStride[table] * row + col];
		}
	}


	public static void initStageFlags()
	{
		clearQueue();
		// per-stage bit masks: bit n set means slot n belongs to the stage
		timers[1] = 0L;
		timers[2] = 103079215104L;
		timers[3] = 1835152L;
		timers[4] = 12L;
		timers[5] = 12L;
		timers[6] = 0L;
		timers[7] = 0L;
		timers[8] = 1L;
		timers[9] = 96L;
		timers[10] = 0L;
		timers[11] = 1L;
		timers[12] = 0L;
		timers[13] = 1L;
		timers[14] = 1L;
		timers[15] = 1L;
		timers[16] = 0L;
		timers[17] = 0L;
		timers[18] = 4295753744L;
		timers[19] = 12L;
		timers[20] = 1L;
		timers[21] = 0L;
		timers[22] = 0L;
		timers[23] = 12L;
		timers[24] = 0L;
		timers[25] = 0L;
		timers[26] = 0L;
		timers[27] = 17395876368L;
		timers[28] = 12L;
		timers[29] = 0L;
		timers[30] = 0L;
		timers[31] = 0L;
		timers[32] = 3539992720L;
		timers[33] = 128L;
		timers[34] = 128L;
		timers[35] = 1L;
		timers[36] = 12L;
		timers[37] = 0L;
		timers[38] = 0L;
		timers[39] = 128L;
		timers[40] = 144L;
		timers[41] = 0L;
		timers[42] = 256L;
		timers[43] = 193L;
		timers[44] = 129L;
		timers[45] = 0L;
		timers[46] = 1L;
		timers[47] = 32897L;
		timers[48] = 12L;
		timers[49] = 0L;
		timers[50] = 9185525904L;
		timers[51] = 0L;
		timers[52] = 1L;
		timers[53] = 1L;
		timers[54] = 1L;
		timers[55] = 67585L;
		timers[56] = 67585L;
		timers[57] = 144L;
		timers[58] = 0L;
		timers[59] = 256L;
		timers[60] = 0L;
		timers[61] = 128L;
		timers[62] = 0L;
		timers[63] = 256L;
		timers[64] = 12L;
		timers[65] = 0L;
		timers[66] = 131136L;
		timers[67] = 131136L;
		timers[68] = 0L;
		timers[69] = 131136L;
		timers[70] = 0L;
		timers[71] = 1L;
		timers[72] = 144L;
		timers[73] = 0L;
		timers[74] = 24576L;
		timers[75] = 0L;
		setCurrentSlot( 1, false );
	}


	private static final void refreshSlots()
	{
		int index = 0;
		long bits = timers[tickCounter];
		long current;

		// Walks the stage's bit mask from bit 0 upward; bit n selects slot n, and the loop ends
		// once the remaining bits are zero.
		for ( ; bits != 0L; bits = current >> 1 )
		{
			current = bits;

			if ( current % 2L != 0L && isSlotEnabled( computeSlotCode( index ) & 0xff ) )
			{
				addToQueue( index );
			}

			++index;
		}

		int limit;

		// Clamps a positive stored limit so it never exceeds the index of the last queued slot.
		if ( ( limit = durations[tickCounter] ) > 0 && limit > queueCount - 1 )
		{
			durations[tickCounter] = queueCount - 1;
		}

		minLimit = -128;
		resetActiveCell();
	}


	public static final void addToQueue( int slot )
	{
		int zero = 0;
		int index = slot;
		int one = 1;
		int kind;
		int[] keyArr;
		int keyIdx;

		// Kind 2 slots are appended to the variable-length queue; any other kind is stored
		// directly in fixedSlots at index kind.
		if ( ( kind = levelTable[one][rowStride[one] * index + zero] ) == 2 )
		{
			keyArr = queuedSlots;
			keyIdx = queueCount;
			queueCount = keyIdx + 1;
		}
		else
		{
			keyArr = fixedSlots;
			keyIdx = kind;
		}

		keyArr[keyIdx] = slot;
	}


	public static final void removeFromQueue( int slot )
	{
		// -128 marks an empty fixed slot, so there is nothing to remove.
		if ( slot == -128 )
		{
			return;
		}

		int zero = 0;
		int index = slot;
		int one = 1;
		int kind;

		if ( ( kind = levelTable[one][rowStride[one] * index + zero] ) == 2 )
		{
			for ( int i6 = 0; i6 < queueCount; ++i6 )
			{
				if ( queuedSlots[i6] == slot )
				{
					// Shifts the later entries left by one to close the gap; only the first match
					// is removed.
					System.arraycopy( queuedSlots, i6 + 1, queuedSlots, i6, queuedSlots.length - ( i6 + 1 ) );
					--queueCount;
					return;
				}
			}
		}
		else
		{
			fixedSlots[kind] = -128;
		}
	}


	private static final boolean hasPendingWork()
	{
		int index = 0;
		long bits = timers[ tickCounter ];

		// Reports work when an enabled slot is absent from its queue, or a disabled slot is
		// present, so the queue differs from the mask.
		for ( ; bits != 0L; bits >>= 1 )
		{
			long current = bits;

			if ( current % 2L != 0L )
			{
				if ( isSlotEnabled( computeSlotCode( index ) & 255 ) )
				{
					if ( !isQueued( index ) )
					{
						return true;
					}
				}
				else if ( isQueued( index ) )
				{
					return true;
				}
			}

			++index;
		}

		return false;
	}


	private static final boolean isQueued( int slot )
	{
		int zero = 0;
		int index = slot;
		int one = 1;
		int kind;

		if ( ( kind = levelTable[one][rowStride[one] * index + zero] ) == 2 )
		{
			boolean found = false;

			for ( int i7 = 0; i7 < queueCount; ++i7 )
			{
				if ( queuedSlots[i7] == slot )
				{
					found = true;
					break;
				}
			}

			return !found;
		}
		else
		{
			return fixedSlots[kind] == slot;
		}
	}


	private static final void resetTimers()
	{
		emptyKey.reset();
		baseTick = getTimerTick();

		if ( isSlotEnabled( computeSlotCode( 37 ) & 255 ) )
		{
			int tick = tickCounter;
			int col = 1;
			int row = tick;
			int table = 0;
			int time;
			// Column 1 keeps the time limit in its upper 16 bits; zero means no deadline, so the
			// deadline becomes Integer.MAX_VALUE.
			stageDeadline = ( time = levelTable[table][rowStride[table] * row + col] >>> 16 ) > 0 ? baseTick + time : Integer.MAX_VALUE;
		}
	}


	private static final void clearQueue()
	{
		queueCount = 0;

		for ( int i1 = 0; i1 < fixedSlots.length; ++i1 )
		{
			fixedSlots[i1] = -128;
		}
	}


	public static final boolean tryAdvanceStage()
	{
		if ( getSlotTotal() == 0 )
		{
			return false;
		}
		else
		{
			int before;
			int value = before = getSlotValueForCurrent();

			switch ( tickCounter )
			{
				case 3:
				case 18:
				case 27:
				case 32:
				case 50:
					// Only these stages allow navigation. The missing break is intended: it falls
					// into default so a changed value is stored.
					value = navigate( getSlotValueForCurrent(), getSlotTotal(), true );

				default:
					if ( value != before )
					{
						setSlotValueForCurrent( value );
						return true;
					}

					return false;
			}
		}
	}


	public static final void reset()
	{
		initTables();
	}


	// fixed point with 12 fractional bits
	public static final int toFixed( int value )
	{
		return value << 12;
	}


	public static final int fromFixed( int value )
	{
		return value >> 12;
	}


	public static final void updateSprites()
	{
		abort = false;
		Sprite current = activeScreen;
		Sprite next;

		for ( ; current != null; current = next )
		{
			// The successor is read before update, so the sprite being updated may unlink itself
			// without breaking the walk.
			next = current.nextActive();
			Sprite sprite = current;
			current.update();

			if ( sprite.inWorld )
			{
				sprite.onRemoved();
			}

			// Another method can set abort to stop the pass early.
			if ( abort )
			{
				break;
			}
		}
	}


	public static final void addSprite( Sprite sprite )
	{
		if ( trySpawn( sprite ) )
		{
			insertSorted( sprite, null, activeScreen );
			sprite.inWorld = true;
			++Sprite.counter;
		}
	}


	public static final void removeSprite( Sprite sprite )
	{
		detachSprite( sprite );
		unlinkSprite( sprite );
		sprite.inWorld = false;
		sprite.prevLink = sprite.nextLink = null;
		--Sprite.counter;
	}


	public static final void insertSorted( Sprite sprite, Sprite prev, Sprite next )
	{
		int priority = sprite.getPriority();

		// Moves forward past lower priorities, then back past higher ones, so the list stays in
		// ascending priority whether the start point is early or late.
		while ( next != null && next.getPriority() < priority )
		{
			prev = next;
			next = next.nextActive();
		}

		while ( prev != null && prev.getPriority() > priority )
		{
			next = prev;
			prev = prev.prevActive();
		}

		Sprite.link( prev, sprite );
		Sprite.link( sprite, next );

		// With no predecessor the new sprite becomes the head of the active list.
		if ( prev == null )
		{
			activeScreen = sprite;
		}
	}


	public static final void unlinkSprite( Sprite sprite )
	{
		if ( sprite == activeScreen )
		{
			activeScreen = sprite.nextActive();
		}

		Sprite.link( sprite.prevActive(), sprite.nextActive() );
	}


	public static final boolean trySpawn( Sprite sprite )
	{
		cullSprites();

		// At most 31 sprites hold layer slots at a time; cullSprites has already tried to free one
		// when the limit was reached.
		if ( count < 31 )
		{
			registerSlot( sprite );
			++count;
			updateCell( sprite );
			return true;
		}
		else
		{
			return false;
		}
	}


	public static final void detachSprite( Sprite sprite )
	{
		// Positions pack x in the high 32 bits and y in the low 32 bits; dividing by 49152 gives
		// the cell. For example, x = 98304 is cell 2.
		int oldX = (int)( sprite.position >> 32 ) / 49152;
		int oldY = (int)( sprite.position ) / 49152;
		placeSprite( sprite, oldX, oldY );
		unregisterSlot( sprite );
		--count;
	}


	public static final void moveSprite( Sprite sprite, long target )
	{
		int newX = toCell( (int)( target >> 32 ) );
		int oldX = (int)( sprite.position >> 32 ) / 49152;
		int newY = toCell( (int)( target ) );
		int oldY = (int)( sprite.position ) / 49152;

		if ( oldX != newX || oldY != newY )
		{
			placeSprite( sprite, newX, newY );
			updateCell( sprite );
		}
	}


	private static final void cullSprites()
	{
		if ( count < 31 )
		{
			return;
		}
		else
		{
			Sprite current = activeScreen;
			Sprite next;

			for ( ; current != null; current = next )
			{
				next = current.nextActive();

				if ( current.canBeTargeted() )
				{
					current.removeFromWorld();
					break;
				}
			}
		}
	}


	private static final void updateCell( Sprite sprite )
	{
		int x = (int)( sprite.position >> 32 ) / 49152;
		int y = (int)( sprite.position ) / 49152;
		byte value = cellValue( x, y );
		sprite.cellSlot = value;
		byte marker = sprite.marker;
		mapBuffer[y * 20 + x] = marker;
	}


	private static final void placeSprite( Sprite sprite, int x, int y )
	{
		Sprite head = cellOccupant( x, y );
		Sprite prev = null;

		// Walks the cell chain until it reaches the sprite; the sprite must already be in the
		// chain at (x, y) or the walk runs off the end.
		while ( head != sprite )
		{
			prev = head;
			head = head.nextInCell();
		}

		// Splices the sprite out by handing its successor to whoever pointed at it: the map cell
		// when it was the head, otherwise the previous sprite.
		if ( prev == null )
		{
			byte slot = sprite.cellSlot;
			mapBuffer[ y * 20 + x ] = slot;
		}
		else
		{
			byte slot = sprite.cellSlot;
			prev.cellSlot = slot;
		}

		int zero = 0;
		sprite.cellSlot = (byte)zero;
	}


	// a map cell is 49152 position units wide
	public static final int toCell( int pos )
	{
		if ( pos < 0 )
		{
			// Integer division truncates toward zero, so negative positions are shifted one cell
			// down first; -1 maps to cell -1 rather than 0. An exact multiple such as -49152
			// yields -2.
			return ( pos - 49152 ) / 49152;
		}
		else
		{
			return pos / 49152;
		}
	}


	public static final Sprite cellOccupant( int x, int y )
	{
		int yy = y;
		boolean valid = x >= 0 && x < 20 && yy >= 0 && yy < 80;

		if ( !valid )
		{
			return null;
		}
		else
		{
			byte value;

			if ( ( value = mapBuffer[ y * 20 + x ] ) >= 0 )
			{
				return null;
			}
			else
			{
				// Negative cell bytes encode a layer slot: marker -1 is slot 0 and -31 is slot 30,
				// matching what registerSlot writes.
				return layers[ -( value + 1 ) ];
			}
		}
	}


	private static final byte cellValue( int x, int y )
	{
		// Rows 18 and beyond read as 0 here, while cellOccupant accepts rows up to 79.
		return ( x < 0 || x >= 20 || y < 0 || y >= 18 ) ? (byte)0 : mapBuffer[ y * 20 + x ] ;
	}


	private static final void registerSlot( Sprite sprite )
	{
		// Searches forward for a free slot, wrapping at 31; this only ends because trySpawn lets
		// at most 31 sprites hold slots.
		while ( layers[ nextSlot ] != null )
		{
			++nextSlot;

			if ( nextSlot == 31 )
			{
				nextSlot = 0;
			}
		}

		layers[ nextSlot ] = sprite;
		// Stores the slot as -(slot + 1) so a marker is always negative and never collides with
		// non-negative cell values.
		sprite.marker = (byte)-( nextSlot + 1 );
	}


	private static final void unregisterSlot( Sprite sprite )
	{
		layers[ -( sprite.marker + 1 ) ] = null;
	}


	public static final Image getBuffer()
	{
		return background;
	}


	public static final Graphics getGraphics()
	{
		return graphics2;
	}


	public static void loadSettings()
	{
		instance.reset2();
		String val = instance.getAppProperty( "Enable-Cheats" );

		if ( val != null )
		{
			val = val.trim();
		}

		// Cheats are on only when the Enable-Cheats property, trimmed, is exactly "true".
		cheatsEnabled = val != null && "true".equals( val );
		val = instance.getAppProperty( "MIDlet-Version" );

		if ( val != null )
		{
			val = val.trim();
		}
		else
		{
			val = "N/A";
		}

		message = val;
		reset();
		readGameLink();
	}


	public static void setText( String text )
	{
		buffer3.setLength( 0 );

		if ( text != null )
		{
			buffer3.append( text );
		}
	}


	public static void toggleMode()
	{
		countU = -1;
		dirty2 = !dirty2;
	}


	public static final void trimTextBuffer()
	{
		// Swaps in a fresh buffer once long text has grown it past 100 chars, so its capacity
		// doesn't stay large.
		if ( buffer3.capacity() > 100 )
		{
			buffer3 = new StringBuffer( 100 );
		}
	}


	public final void handleSelect()
	{
		int volume;

		if ( ( volume = getSoundVolume() ) == 0 )
		{
			setSoundVolume( 3 );

			if ( getCurrentSlot() == 32 )
			{
				playSound( 0 );
			}
		}
		else
		{
			setSoundVolume( 0 );
			stopSound();
		}

		markRepaint( false );
	}


	public final void handleMove()
	{
		int dir;
		int key;

		if ( ( dir = dirX( getDirectionMask() ) ) != 0 && ( key = getSlotKey( getSlotValueForCurrent() ) ) == 24 )
		{
			int next;

			// Volume cycles through 0 to 4, wrapping at both ends.
			if ( ( next = getSoundVolume() + dir ) >= 5 )
			{
				next = 0;
			}

			if ( next < 0 )
			{
				next = 4;
			}

			setSoundVolume( next );
			stopSound();

			if ( getCurrentSlot() == 32 && next != 0 )
			{
				playSound( 0 );
			}

			clearPressed();
			markRepaint( false );
			setPendingKey( 47 );
		}
	}


	public static final int saveState( byte[] buf, int pos )
	{
		buf[pos++] = byteB;
		buf[pos++] = mode;
		buf[pos++] = (byte)getSoundVolume();
		buf[pos++] = (byte)( savedFlag ? 1 : 0 );
		buf[pos++] = (byte)( dirty2 ? 1 : 0 );
		int next = writeHeader( buf, pos );

		// Seven 32-bit values follow the header; loadState must read back in this same order.
		for ( int i2 = 0; i2 < 7; ++i2 )
		{
			next = writeInt32( buf, next, arrayB[i2] );
		}

		return next;
	}


	public static final int loadState( byte[] buf, int pos )
	{
		byteB                                        = buf[pos++];
		mode                                         = buf[pos++];
		setSoundVolume( buf[pos++] );
		savedFlag                            = buf[pos++] != 0;
		dirty2                               = buf[pos++] != 0;
		int next = readHeader( buf, pos );

		for ( int i2 = 0; i2 < 7; ++i2 )
		{
			// Rebuilds each value little-endian from four bytes; masking each shifted byte drops
			// the sign extension of Java's signed byte, so 0xFF,0,0,0 reads as 255 rather than -1.
			arrayB[i2] = ( buf[next++] & 255 | buf[next++] << 8 & '\uff00' | buf[next++] << 16 & 16711680 | buf[next++] << 24 & -16777216 );
		}

		return next;
	}


	public static final void resetState( boolean withSound )
	{
		savedFlag = false;
		byteB = 0;
		mode = 0;
		dirty2 = true;
		resetKeyState();

		for ( int i1 = 0; i1 < 7; ++i1 )
		{
			// Integer.MIN_VALUE marks an entry with no value yet.
			arrayB[i1] = Integer.MIN_VALUE;
		}

		if ( withSound )
		{
			setSoundVolume( ended2 ? 3 : 0 );
		}
	}


	public static void enableHelp()
	{
		ended2 = true;
		readImage( true );
	}


	public static void disableHelp()
	{
		ended2 = false;
		readImage( false );
	}


	public static String buildVersionString()
	{
		setText( getName( 76 ) );
		replacePlaceholder( buffer3, 0, message );
		String s = buffer3.toString();
		trimTextBuffer();
		return s;
	}


	public static String getLabel2( int index )
	{
		return getName( 41 + index );
	}


	public static String getLabelForLevel()
	{
		return getName( 50 + levelId );
	}


	public static void clearDirty()
	{
		active = false;
	}


	public static void checkStart()
	{
		state = 1;

		if ( tryLoad( 1 ) )
		{
			state = 0;
			flag1 = true;
			setPendingKey( 45 );
		}
	}


	public static void checkRestart()
	{
		if ( tryLoad( 2 ) )
		{
			setPendingKey( 45 );
		}
	}


	public static void checkResume()
	{
		if ( tryLoad( 6 ) )
		{
			if ( flag1 )
			{
				resetCamera();
				flag1 = false;
			}

			setPendingKey( 45 );
		}
	}


	public static boolean processPending()
	{
		int flags;
		int mask;

		// Does one pending task per call, lowest bit first, and clears its bit; it returns true
		// once no bits remain.
		if ( ( frameIndex & 1 ) != 0 )
		{
			loadRecord( "gamedata" );
			flags     = frameIndex;
			mask      = -2;
			frameIndex = flags & mask;
			++counters[ 1 ];
		}
		else if ( ( frameIndex & 2 ) != 0 )
		{
			initSession();
			flags     = frameIndex;
			mask      = -3;
			frameIndex = flags & mask;
			++counters[ 1 ];
		}
		else if ( ( frameIndex & 4 ) != 0 )
		{
			if ( background == null )
			{
				// The off-screen buffer is created only once and reused afterwards.
				background = Image.createImage( 144, 120 );
				graphics2 = background.getGraphics();
			}

			flags     = frameIndex;
			mask      = -5;
			frameIndex = flags & mask;
			++counters[ 1 ];
		}

		if ( frameIndex == 0 )
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	public static int collectPendingFlags()
	{
		int count = 0;

		// Turns the state bits into pending-task bits and returns how many were set, then clears
		// state.
		if ( ( state & 2 ) != 0 )
		{
			frameIndex |= 2;
			++count;
		}

		if ( ( state & 1 ) != 0 )
		{
			frameIndex |= 1;
			++count;
		}

		if ( getBuffer() == null )
		{
			frameIndex |= 4;
			++count;
		}

		state = 0;
		return count;
	}


	public static final int classifyPoint( int x, int y )
	{
		if ( x >= 40 && x <= 70 && y >= 25 && y <= 55 )
		{
			return 138;
		}

		if ( x <= 40 )
		{
			int y1 = 25;
			int x1 = 40;
			int y0 = 0;
			int x0 = 0;
			int py = y;
			int px = x;

			// A point left of x = 40 is tested against the line from (0,0) to (40,25), then
			// against the line from (0,80) to (40,55); only a point below the first and above the
			// second returns 142.
			if ( ( ( x - x0 ) * ( y1 - y0 ) / ( x1 - x0 ) > py - y0 ) == false )
			{
				y1 = 55;
				x1 = 40;
				y0 = 80;
				x0 = 0;
				py = y;
				px = x;

				if ( ( ( x - x0 ) * ( y1 - y0 ) / ( x1 - x0 ) > py - y0 ) )
				{
					return 142;
				}
			}
		}

		if ( x >= 70 )
		{
			int y1 = 0;
			int x1 = 110;
			int y0 = 25;
			int x0 = 70;
			int py = y;
			int px = x;

			// Mirrors the left-side test with lines from (70,25) to (110,0) and from (70,55) to
			// (110,80).
			if ( ( ( x - x0 ) * ( y1 - y0 ) / ( x1 - x0 ) > py - y0 ) == false )
			{
				y1 = 80;
				x1 = 110;
				y0 = 55;
				x0 = 70;
				py = y;
				px = x;

				if ( ( ( x - x0 ) * ( y1 - y0 ) / ( x1 - x0 ) > py - y0 ) )
				{
					return 140;
				}
			}
		}

		// Points matching no region fall back to 139 at or above y = 25 and 141 below it.
		return y <= 25 ? 139 : 141;
	}


	public static final void clearLabels()
	{
		for ( int i1 = 0; i1 < 15; ++i1 )
		{
			labelText[i1] = null;
		}

		labelCount = 0;
		lineCount = -1;
		focused = true;
	}


	public static final void addLabel( String label, byte kind )
	{
		// Labels past the 15th are dropped silently.
		if ( labelCount < 15 )
		{
			labelText[labelCount] = label;
			labelKinds[labelCount] = kind;
			++labelCount;
		}
	}
}

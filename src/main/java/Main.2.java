import java.io.DataInputStream;
import java.util.Timer;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public
class Main
	extends MIDlet
	implements PlayerListener, Runnable
{
	public static int frameDelay = 60;
	public static Main midlet;
	public static final Object lock = new Object();
	private static int[] buffer2 = new int[72];
	public static final Object[] objects = new Object[9];
	private static final byte[] buffer = new byte[9];
	private static boolean ready = true;
	private static final String[] names = new String[208];
	private static final int[] offsets = new int[208];
	private static String currentText;
	public static final int[] sinTable = new int[91];
	public static int[] counters;
	public static final byte[] audioData;
	public static DataInputStream audioStream;
	public static int gameState;
	public static int audioIndex;
	public static int audioOffset;
	public static int audioBase;
	public static int audioTrack;
	private static boolean flagV;
	private static boolean soundOn;
	private static boolean flagX;
	private static boolean dirty4;
	private static long lastCheckTime;
	private static boolean checkStarted;
	private static byte[][] frameData;
	private static byte[][] tileData;
	private static byte[][] altTables;
	private static int altCount;
	private static Image[] images;
	private static byte[] saveData;
	private static int cursor;
	private static boolean flagA;
	private static byte[] data;
	private static boolean backgroundDrawn;
	private static Font[] fonts;
	public static int[][] levelTable;
	public static int[] rowOffsets;
	private Timer timer;
	private GameView view;
	public String appName;
	public int mode;
	private static short[] shortData;
	private static String[] texts;
	public static int option;
	private static boolean flagC;
	private static final RandomSource randomSource;
	private static int auxValue;
	public static final long baseTime;
	public static final byte[] tableBytes;
	public static byte[] extraBytes;
	private static boolean flagL;
	public static GameEntity entity;

	public int[] bufferStates = new int[4];
	public static boolean active3;

	public void detachListener(
		Object obj)
	{
		Player player = (Player) obj;
		player.removePlayerListener(this);
	}

	public static void applyVolume(
		Object player)
	{
		VolumeControl vc;

		// Applies only when the player exposes a VolumeControl; otherwise the clip plays at its
		// default level. The sound volume is scaled by 100 and shifted right by 2, so a volume of
		// 4 maps to level 100 and 2 maps to 50.
		vc = (VolumeControl) (((Player) player).getControl("VolumeControl"));
		if (vc != null) {
		    vc.setLevel((getSoundVolume() * 100) >> 2);
		}

		return;
	}

	public static boolean isPlayerActive(
		Object obj)
	{
		// State 400 is Player.STARTED in MMAPI, so only a player that is actually playing counts
		// as active.
		return (((Player) obj).getState() == 400);
	}

	public final void playerUpdate(
		Player player,
		String keyword,
		Object data)
	{
		// When the audio device comes back, the sound state is refreshed; losing the device needs
		// no action here.
		if ("deviceAvailable".equals(keyword)) {
			refreshSound();
		} else if ("deviceUnavailable".equals(keyword)) {
		}

		return;
	}

	/**
	 * Any failure while fetching, prefetching or hooking up the clip is swallowed, so the caller
	 * can receive null or a player that was not fully prepared.
	 */
	private final Player createPlayer(
		int trackId)
	{
		Player player = null;
		try {
			player = (Player) getSoundClip(trackId);
			player.prefetch();
			player.addPlayerListener(this);

			applyVolume(player);
		} catch (Exception e) {
		}

		return player;
	}

	private static void realizePlayer(
		Player player,
		boolean looping)
	{
		// A loop count of -1 repeats the clip forever, and 1 plays it once.
		player.setLoopCount((looping) ? -1 : 1);

		try {
			player.realize();
		} catch (Exception e) {
		}

		return;
	}

	public static final String getName(
		int id)
	{
		// Negative ids map to "no name", which lets runChecks skip entries without a string; ids
		// of 208 or more are not guarded.
		if (id < 0) {
			return null;
		} else {
			return names[id];
		}
	}

	public static final String getLabel(
		int level)
	{
		return names[3 + level];
	}

	public static final void loadOffsets()
	{
		try {
			DataInputStream di = new DataInputStream(midlet.getClass().getResourceAsStream("/" + midlet.appName));

			//skip the three header bytes
			di.readUnsignedByte();
			di.readUnsignedByte();
			di.readUnsignedByte();

			//read resource index
			int index2  = 0;
			int count = di.readUnsignedShort();

			// The offset starts at 5 to cover three header bytes and the two-byte count. Each
			// stored offset points at the entry's length field, just past its id. For example, the
			// first entry gets 7, and with a length of 10 the next id sits at 7 + 2 + 10 = 19.
			int offset = 5;
			while (index2 < count) {
				index2++;

				int resId = di.readUnsignedShort();

				offset += 2;
				offsets[resId] = offset;

				int resLength = di.readUnsignedShort();

				di.skipBytes(resLength);

				offset += 2 + resLength;
			}

			di.close();
		} catch (Exception e) {
		}
		return;
	}

	public static final int countLoadable()
	{
		int index = 0;
		int count = 0;

		for (; index < 208; index++) {
			// Column 0 of table row 5 holds a bit mask of the game states that use each name; a
			// state of -1 matches every name.
			if ((levelTable[5][rowOffsets[5] * index + 0] & gameState) != 0) {
				// Only names that are not yet loaded and do exist in the resource are counted as
				// pending.
				if (names[index] == null && offsets[index] != 0) {
					count++;
				}
			} else {
				names[index] = null;//drop names not used in the current state
			}
		}
		return count;
	}

	public static final void openResource()
	{
		// The stream is shared with the image and sound loaders, so it is opened here only when no
		// other loader holds it.
		if (audioStream == null) {
			audioStream = new DataInputStream(midlet.getClass().getResourceAsStream("/" + midlet.appName));
			audioOffset = 0;
			audioIndex = -1;
			advanceIndex();
		}

		return;
	}

	public static final boolean loadNextName()
	{
		boolean nameStored = false;
		while (audioIndex < 208 && !nameStored) {
			try {
				// The stream only moves forward, so offsets must be visited in increasing order;
				// advanceIndex guarantees this by scanning ids upward.
				audioStream.skipBytes(offsets[audioIndex] - audioOffset);
				int length = audioStream.readUnsignedShort();
				if (names[audioIndex] == null) {
					names[audioIndex] = audioStream.readUTF();
					counters[1]++;
					nameStored = true;
				} else {
					audioStream.skipBytes(length);
				}

				// Records the position just past this entry so the next skip stays relative to
				// where the stream now is.
				audioOffset = offsets[audioIndex] + 2 + length;//keep track of file offset
				advanceIndex();
			} catch (Exception e) {
			}
		}

		// Returns true only after every id has been passed, and only then releases the shared
		// stream for the next loader.
		if (audioIndex == 208) {
			try {
				audioStream.close();
			} catch (Exception e) {
			}
			audioStream = null;

			return true;
		} else {
			return false;
		}
	}

	public static final void runChecks()
	{
		// A second call clears the shown result and asks for a repaint instead of running the
		// check again.
		if (currentText != null) {
			currentText = null;
			markRepaint(true);
			return;
		}

		int origGameState = gameState;

		// All names are loaded before checking. Afterwards the original state is restored and
		// names outside it are dropped again, which brings memory back to normal.
		gameState = -1;//load all names
		countLoadable();
		openResource();
		while (!loadNextName()) {}

		StringBuffer sb1 = new StringBuffer();

		try {
			DataInputStream di = new DataInputStream(midlet.getClass().getResourceAsStream("/" + "$check"));
			short id;
			String name;
			// An id of -1 ends the check list; each record holds a maximum width, a font id and a
			// wrap flag.
			while ((id = di.readShort()) != -1) {
				int maxLength = di.readUnsignedShort();
				int font = di.readUnsignedByte();
				boolean is = di.readBoolean();
				if ((name = getName(id)) != null && !checkEntry(name, maxLength, font, is)) {
					if (sb1.length() != 0) {
						sb1.append(", ");
					}
					sb1.append(id);
				}
			}
			di.close();

			System.gc();
			try {
			    Thread.sleep(50);
			} catch (Exception e) {}
		} catch (Exception e) {
		}

		gameState = origGameState;
		countLoadable();
		openResource();
		while (!loadNextName()) {}

		// An empty result means every entry passed, and drawStatus then shows green; otherwise it
		// shows the failing ids in red.
		currentText = sb1.toString();
		return;
	}

	public static final void drawStatus(
		Graphics g,
		int width,
		int height)
	{
		if (currentText == null) {
			return;
		} else if (currentText.length() > 0) {
			g.setColor(0xff0000);
			g.fillRect(0, 0, width, height >> 1);
			g.setColor(0xFFFFFF);
			g.drawString(currentText, 0, 0, 0);
		} else {
			g.setColor(0x00ff00);
			g.fillRect(0, 0, width, height >> 1);
		}

		return;
	}

	//moves to the next name that is used in the current state and present in the resource
	private static void advanceIndex()
	{
		while (true) {
			audioIndex++;
			if (audioIndex >= 208) {
				break;
			}
			if ((levelTable[5][rowOffsets[5] * audioIndex + 0] & gameState) != 0 && offsets[audioIndex] != 0) {
				break;
			}
		}
		return;
	}

	private static final boolean checkEntry(String name, int length, int fontId, boolean is)
	{
		// Fonts whose flag is 1 are also checked for characters they cannot render.
		if (getFontFlag(fontId) == 1 && containsUnsupportedChar(name, fontId)) {
			return false;
		}

		if (is) {
			return fitsWrapped(name, length, fontId);
		}

		int length2 = measureWord(fontId, name);
		if (length2 > length) {
			return false;
		}

		return true;
	}

	//every line break must fall after a separator character
	private static final boolean fitsWrapped(String name, int length, int fontId)
	{
		int length2 = name.length();

		int start = 0;
		while (start < length2) {
			int len2 = findLineBreak(fontId, length, name, start);

			// A zero-length break means nothing fits on the line, and the loop stops to avoid
			// spinning forever. The text is then accepted.
			if (len2 == 0) {
				break;
			}
			start += len2;

			if (start < length2) {  //if not last one
				char ch = name.charAt(start - 1);
				if (ch != ' ' && ch != '-' && ch != '_' && ch != '|') {
					return false;
				}
			}
		}

		return true;
	}

	public static final int sign(
		int value)
	{
		if (value == 0) {
			return 0;
		} else if (value < 0) {
			return -1;
		}

		return 1;
	}

	public static final int sinScaled(
		int degree,
		int scale)
	{
		// Java's % keeps the sign, so negative angles are folded into 0..359; for example, -30
		// becomes 330.
		degree %= 360;
		long sa = 0;

		if (degree < 0) {
			degree += 360;
		}

		switch (degree / 90) {
		case 0://first quadrant 0 to 90
			sa = sinTable[degree];
			break;
		case 1://second quadrant 90 to 180
			sa = sinTable[(180 - degree)];
			break;
		case 2://third quadrant 180 to 270
			sa = -sinTable[(degree - 180)];
			break;
		case 3://fourth quadrant 270 to 360
			sa = -sinTable[(360 - degree)];
			break;
		}

		// The table values are treated as 16.16 fixed point: the product is taken as a long to
		// avoid overflow, then shifted down by 16.
		long ya = (sa * scale);
		return (int) (ya >> 16);
	}

	public static final int randomMod(
		int module)
	{
		int r = RandomSource.next();
		if (r < 0) {
			// The result is negative when r is Integer.MIN_VALUE, because its negation overflows.
			// The module must be non-zero.
			r = -r;
		}

		return (r % module);
	}

	public static final void replacePlaceholder(
		StringBuffer sb,
		int playerId,
		String value)
	{
		for (int index = 0; index < sb.length(); index++) {
			if (sb.charAt(index) == '{') {
				//placeholder of the form {number}
				int number = 0;
				int index2 = index + 1;

				// At most three digits are read after '{'. A match is replaced only when the
				// closing '}' follows and the number equals playerId. The index then skips past
				// the inserted value, so it is never scanned again.
				while (index2 < (index + 4) && index2 < sb.length()) {
					int ch = sb.charAt(index2) - '0';
					if (ch >= 0 && ch < 10) {
						number *= 10;
						number += ch;
						index2++;
						continue;
					} else {
						if (ch == ('}' - '0') && number == playerId) {
							index2++;

							sb.delete(index, index2);
							sb.insert(
								index,
								value);
							index += (value.length() - 1);
						}

						break;
					}
				}
			}
		}

		return;
	}

	public static final String splitAt(
		String text,
		int which,
		char pattern)
	{
		int length = text.length();
		int start = 0;
		// Returns the field at position which, counting from 0, or null if there are fewer fields.
		// For example, splitAt("a|b", 1, '|') gives "b".
		while (start < length - 1) {
			int end = text.indexOf(pattern, start);
			if (end == -1) {
				end = length;
			}

			if (which == 0) {
				return text.substring(start, end);
			}

			which--;
			start = end + 1;
		}

		return null;
	}

	public static final int dirX(
		int mask)
	{
		// Bit 0x02 steps right and bit 0x08 steps left, so a mask with both set gives 0. In dirY,
		// bit 0x04 steps down and bit 0x01 steps up.
		return (((mask & 0x02) == 0) ? 0 : 1) + (((mask & 0x08) == 0) ? 0 : -1);
	}

	public static final int dirY(
		int mask)
	{
		return (((mask & 0x04) == 0) ? 0 : 1) + (((mask & 0x01) == 0) ? 0 : -1);
	}

	public static boolean withinRadius(
		long vec,
		int dist)
	{
		// A packed vector keeps x in the high 32 bits and y in the low 32 bits. The squares are
		// compared as longs so they cannot overflow.
		long x = (int) (vec >> 32);
		long y = (int) vec;

		if ((x * x + y * y) < ((long) dist * (long) dist)) {
		    return true;
		}

		return false;
	}

	public static final long rotatePoint(
		long vec,
		int degree)
	{
		int x = (int) (vec >> 32);
		int y = (int) vec;

		// The sine of degree + 90 serves as the cosine, so this is a standard 2D rotation with the
		// same fixed-point scaling as sinScaled.
		int x1 = sinScaled(degree + 90, x) - sinScaled(degree, y);
		int y1 = sinScaled(degree + 90, y) + sinScaled(degree, x);
		// y is masked before the OR, otherwise its sign extension would overwrite x.
		long newVec = ((long) x1 << 32) | (y1 & 0xFFFFFFFFL);

		return newVec;
	}

	public static final int vectorAngle(
		long vec)
	{
		int newDeg;

		int x = (int) (vec >> 32);
		int y = (int) vec;

		//find angle
		if (x == 0) {
			if (y > 0) {
				newDeg = 90;
			} else {
				newDeg = 270;
			}
		} else if (y == 0) {
			if (x > 0) {
				newDeg = 0;
			} else {
				newDeg = 180;
			}
		} else {
			int absX = (x < 0) ? -x : x;
			int absY = (y < 0) ? -y : y;

			if (x > 0) {
				if (y > 0) {
					//first quadrant
					if (absX > absY) {
						// The smaller-over-larger ratio keeps the lookup within 0..45 degrees; the
						// other half of each quadrant is mirrored around 45.
						newDeg = findTableIndex(fixedDivide(absY, absX));
					} else {
						newDeg = 90 - findTableIndex(fixedDivide(absX, absY));
					}
				} else {
					//fourth quadrant
					if (absX > absY) {
						newDeg = 360 - findTableIndex(fixedDivide(absY, absX));
					} else {
						newDeg = 270 + findTableIndex(fixedDivide(absX, absY));
					}
				}
			} else {
				if (y > 0) {
					//second quadrant
					if (absX > absY) {
						newDeg = 180 - findTableIndex(fixedDivide(absY, absX));
					} else {
						newDeg = 90 + findTableIndex(fixedDivide(absX, absY));
					}
				} else {
					//third quadrant
					if (absX > absY) {
						newDeg = 180 + findTableIndex(fixedDivide(absY, absX));
					} else {
						newDeg = 270 - findTableIndex(fixedDivide(absX, absY));
					}
				}
			}
		}

		return newDeg;
	}

	public static final boolean tryLoad(int level)
	{
		return checkThrottle(level, -1, -1, true, false);
	}

	public static final int readResource(
		String name)
	{
		int isize = 0;

		try {
			DataInputStream di = new DataInputStream(midlet.getClass().getResourceAsStream(name));

			// A single read may return fewer bytes than the resource holds, and the result is -1
			// at end of stream.
			isize = di.read(audioData);

			di.close();
		} catch (Exception e) {
		}
		return isize;
	}

	public static final int readEntry(
		String name,
		int index,
		boolean object)
	{
		int isize = 0;

		try {
			DataInputStream di = new DataInputStream(midlet.getClass().getResourceAsStream(name));

			if (object) {
				// Object resources start with a three-byte header that plain ones lack.
				di.skipBytes(3);
			}

			int size = di.readUnsignedShort();
			isize = size;
			int resIndex = 0;
			while (size > 0) {
			    if (resIndex == index) {
			        di.readFully(audioData, 0, size);
			        break;
			    } else {
			    	di.skipBytes(size);
				}

			    // A size of 0 ends the list. If the index is never reached, the last size read,
			    // which is 0, is returned.
			    isize = size = di.readUnsignedShort();
			    resIndex++;
			}

			di.close();
		} catch (Exception ex) {
		}

		return isize;
	}

	public static final int readFully(
		DataInputStream di,
		byte[] data,
		int offset,
		int length)
		throws Exception
	{
		di.readFully(data, offset, length);
		return length;
	}

	private static final boolean checkThrottle(int level, int mapTrack, int bodyTrack, boolean sleep, boolean invalidate)
	{
		long now = System.currentTimeMillis();
		// On the first call of a loading cycle, any pending work found is seeded into the progress
		// counters.
		if (!checkStarted) {
			lastCheckTime = now;
			int pending = collectPendingFlags();
			dirty4 = (pending == 0);
			if (!dirty4) {
				counters[0] = pending;
				counters[1] = 0;
			}

			checkStarted = true;
		}

		// A change of state or track range restarts the counting, and no loading happens in the
		// same call.
		if (level != gameState || mapTrack != audioBase || bodyTrack != audioTrack) {
			gameState = level;
			audioBase = mapTrack;
			audioTrack = bodyTrack;

			if (dirty4) {
				counters[0] = 0;
				counters[1] = 0; //reset load counters
			}

			int imageCount = prepareImages();
			soundOn = (imageCount == 0);
			int soundCount = countLoadedSounds();
			flagX  = (soundCount == 0);
			int nameCount = countLoadable();
			flagV = (nameCount == 0);

			counters[0] += imageCount + soundCount + nameCount;

			if (invalidate) {
				System.gc();
			}

			return false;
		}

		// Even after all loading is done, completion is reported only once at least one second has
		// passed since the cycle began.
		if (flagV && soundOn && flagX && dirty4) {
			if (now - lastCheckTime < 1000L) {
				return false;
			}
			checkStarted = false;
		} else {
			// Loading proceeds in steps until a frame's worth of time, frameDelay ms, is used up,
			// which keeps the UI responsive.
			while (loadStep() && sleep) {
				if ((System.currentTimeMillis() - now) >= frameDelay) {
					break;//interrupt loading
				}
			}

			return false;
		}

		return true;
	}

	private static boolean loadStep()
	{
		// The stages run in a fixed order: images, then sounds, then names, then pending work.
		// Each stage uses the shared stream in turn.
		if (!soundOn) {
			soundOn = loadImagesStep();
			return true;
		} else if (!flagX) {
			openAudio();
			flagX = loadNextSound();
			return true;
		} else if (!flagV) {
			openResource();
			flagV = loadNextName();
			return true;
		} else if (!dirty4) {
			dirty4 = processPending();
			return true;
		}

		return false;
	}

	public static final void drawOutfit(
		Graphics g,
		int type,
		int x,
		int y)
	{
		drawOutfitAt(g, type, x, y, 0);
	}

	public static final void drawOutfitAt(
		Graphics g,
		int type,
		int x,
		int y,
		int direction)
	{
		drawFrame(g, type, frameData[type], x, y, direction);
	}

	public static final void drawAligned(
		Graphics g,
		int type,
		int x,
		int y,
		int width,
		int height,
		int frameId)
	{
		byte adjust = (frameData[type])[2];
		// Bit 0x08 anchors to the right edge and bit 0x01 to the horizontal center; bits 0x20 and
		// 0x02 do the same vertically.
		if ((adjust & 0x08) > 0) {
			x += width;
		} else if ((adjust & 0x01) > 0) {
			x += (width >> 1);
		}
		if ((adjust & 0x20) > 0) {
			y += height;
		} else if ((adjust & 0x02) > 0) {
			y += (height >> 1);
		}

		drawFrame(g, type, frameData[type], x, y, frameId);

		return;
	}

	public static final boolean hasData(
		int type)
	{
		return (frameData[type] != null);
	}

	public static final int getWidth2(
		int type)
	{
		byte[] ti = frameData[type];
		int i = ((ti[6]) & 0xFF);
		// A stored size of 0 means the size is taken from the first frame's image.
		if (i == 0) {
			Image image = getImage(type, 0);
			return image.getWidth();
		}

		return i;
	}

	public static final int getHeight2(
		int type)
	{
		byte[] ti = frameData[type];
		int i = ((ti[7]) & 0xFF);
		if (i == 0) {
			Image image = getImage(type, 0);
			return image.getHeight();
		}

		return i;
	}

	public static final Image getImage(
		int type,
		int frameId)
	{
		int imageId = readFrameEntry(type, frameId);
		return images[imageId];
	}

	public static final void clearCache()
	{
		try {
			DataInputStream di = new DataInputStream(midlet.getClass().getResourceAsStream("/" + "outfits"));

			di.skipBytes(3);

			//read loaded outfit headers first
			int outfitVersion = 4;
			int index  = 0;
			int count = di.readUnsignedShort();
			while (index < count) {
				index++;

				int type = di.readUnsignedShort();
				int firstLength = di.readUnsignedShort();
				byte[] dataPart1 = new byte[firstLength];
				readFully(di, dataPart1, 0, firstLength);

				int secondLength = di.readUnsignedShort();
				byte[] dataPart2 = new byte[secondLength << 1];
				readFully(di, dataPart2, 0, secondLength << 1);

				// The pack is laid out as [len1 hi, len1 lo, part1, len2 hi, len2 lo, part2 as
				// 16-bit entries]; the 4 covers the two length fields. getFrameCount reads len2
				// back as the frame count.
				byte[] pack = new byte[outfitVersion + firstLength + (secondLength << 1)];
				frameData[type] = pack;

				int outfitOffset = 0;

				//wrap pack to array structure
				pack[outfitOffset] = (byte) (firstLength >> 8);
				pack[outfitOffset + 1] = (byte)(firstLength);
				System.arraycopy(dataPart1, 0, pack, outfitOffset + 2, firstLength);
				outfitOffset += (2 + firstLength);
				pack[outfitOffset] = (byte) (secondLength >> 8);
				pack[outfitOffset + 1] = (byte)(secondLength);
				System.arraycopy(dataPart2, 0, pack, outfitOffset + 2, secondLength << 1);
			}

			//read outfit custom tables
			int tableCount = di.readUnsignedShort();
			altCount = tableCount;
			altTables = new byte[tableCount][];
			for (int i = 0; i < tableCount; i++) {
				int sizeOfTable = di.readUnsignedShort();
				byte[] table = new byte[sizeOfTable * 3];
				readFully(di, table, 0, sizeOfTable * 3);

				altTables[i] = table;
			}

			//read image entries
			cursor = di.readUnsignedShort();
			tileData = new byte[cursor][];
			saveData = new byte[cursor];
			images = new Image[cursor];

			for (int i = 0; i < cursor; i++)
			{
				final int size = 5;
				byte[] ti = new byte[size];

				readFully(di, ti, 0, size);
				tileData[i] = ti;
			}

			di.close();
		} catch (Exception e) {
		}

		return;
	}

	public static final int prepareImages()
	{
		int index = 0;
		int count = 0;

		//mark bitmap not used
		for (; index < cursor; index++) {
			saveData[index] = 0;
		}

		//mark bitmap used
		index = 0;
		while (index < 64) {
			if (isActive(index)) {
				int frameCount = getFrameCount(index);
				int frameId = 0;
				while (frameId < frameCount) {
					int imageIndex = readFrameEntry(index, frameId);
					// Images used by any active type are marked. Unmarked ones are released below,
					// and the count covers only the marked images that still need loading.
					saveData[imageIndex] = 1;
					frameId++;
				}
			}

			index++;
		}

		index = 0;
		for (; index < cursor; index++) {
			if (saveData[index] == 0) {
				images[index] = null;
			} else if (images[index] == null) {
				count++;
			}
		}

		// This resets the shared cursor and the skip flag, so loadImagesStep starts from the first
		// image.
		audioIndex = 0;
		flagA = true;
		return count;
	}

	public static final boolean loadImagesStep()
	{
		boolean res = false;
		while (audioIndex < cursor && !res) {
			res = loadNextImage();
		}

		if (audioIndex == cursor) {
			try {
				audioStream.close();
			} catch (Exception e) { }
			audioStream = null;

			for (int type = 0; type < 64; ++type) {
				if (!isActive(type)) {
					continue;
				}

				int frameCount = getFrameCount(type);
				if (frameCount > 0) {
					Image image = images[readFrameEntry(type, 0)];

					// Sizes are cached only after all images exist, because computeFrameSize reads
					// the first frame's image.
					frameData[type][8] = (byte) computeFrameSize(frameData[type], image, frameCount);
				}
			}

			return true;
		}

		return false;
	}

	private static boolean loadNextImage()
	{
		boolean res = false;

		try {
			if (audioStream == null) {
				audioStream = new DataInputStream(midlet.getClass().getResourceAsStream("/" + "images"));
				audioStream.skipBytes(5);
			}

			int bitmap = getGroup(audioIndex);

			//entering a new group: skip the rest of the previous one unless an image was just read
			if (audioIndex != 0 && bitmap != getGroup(audioIndex - 1)) {
				backgroundDrawn = false;
				if (flagA) {
					int imagePackEntries = readImageHeader();
					audioStream.skipBytes(imagePackEntries);
				}
				flagA = true;
			}

			boolean createImage = canReuse(bitmap, audioIndex);

			if (saveData[audioIndex] == 1 && images[audioIndex] == null) {
				flagA = false;
				images[audioIndex] = loadImage(createImage);
				res = true;
			}
		} catch (Exception e) {
		}

		audioIndex++;
		return res;
	}

	private static boolean isActive(
		int type)
	{
		// A type is active when it has frame data and is either enabled for the current state or
		// falls inside the current track range.
		if (hasData(type) && ((levelTable[6][rowOffsets[6] * type + 0] & gameState) != 0
			|| (audioBase <= type && type <= audioTrack)))
		{
			return true;
		}

		return false;
	}

	private static boolean canReuse(
		int bitmap,
		int type)
	{
		if (backgroundDrawn && type > 0 && bitmap == getGroup(type - 1))
		{
			if (images[type - 1] != null) {
				return true;
			}

			return canReuse(bitmap, type - 1);
		}

		return false;
	}

	private static int getGroup(
		int type)
	{
		byte[] tiinfo = tileData[type];
		// The group id is stored big-endian in bytes 3 and 4 of each image entry.
		return ((tiinfo[3]) & 255) << 8 | ((tiinfo[4]) & 255);
	}

	private static int getFrameCount(
		int type)
	{
		byte[] pack = frameData[type];
		int size = ((pack[0]) & 255) << 8 | ((pack[1]) & 255);
		int frameCount = ((pack[size + 2]) & 255) << 8 | ((pack[size + 3]) & 255);
		return frameCount;
	}
}

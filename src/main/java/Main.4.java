import com.nokia.mid.ui.DirectUtils;
import java.util.Timer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {

	private Timer timer;
	private AnimationTask gameCanvas;
	public static int frameDelay = 60;
	static final int INDENT_WIDTH = 12;
	static final int EOL = 124;
	private static short[] charWidths;
	private static String[] labels;
	private static char lastChar;
	public int languageCount;
	public String appName;
	static final int TAB_WIDTH = 12;
	static final int EOT = 125;
	public int languageIndex;
	public static Main midlet;
	private static boolean running = true;
	private static boolean ready = true;
	private static boolean initialized;
	private static boolean dirty3;
	public static byte[] audioData;
	public static int gameState;
	public static int audioIndex;
	public static int audioTrack;
	private static boolean correcting;
	private static boolean visible;
	private static boolean pendingUpdate;
	private static boolean suspended;
	private static boolean fullRedraw;
	private static boolean backgroundDrawn;
	private static long lastTime;
	public static int[][] levelTable;
	private static int bitState;
	public static int[] rowOffsets;
	public static Graphics graphics2;
	public static int frameCounter2;
	private static int[] collisionTemp;
	private static Image[] images;
	private static boolean checkStarted;
	private static boolean dirty4;
	private static TextPaginator[] actions;
	private static Thread[] threads;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static long[] timers;
	private static TextPaginator activeMenu;
	private static boolean keyLocked;
	public static long timeBase;
	public static long timeRange;
	public static byte[] secondaryData;
	public static Screen currentScreen;
	public static boolean loadComplete;
	public static boolean keyPending;
	public static int queuedKey;
	public boolean keyHandled;

	/**
	 * Reads the tables from "/db": byte 3 holds the table count; each table then
	 * holds its column count, the byte width of each column, a 16-bit row count
	 * and the rows, each value big-endian with a signed first byte.
	 */
	public static final void loadFrames() {
		readResource("/db");
		int q = 3;
		// The table count is read as a signed byte, so it must stay below 128.
		int r = (audioData[q++]);
		levelTable = new int[r][];
		rowOffsets = new int[r];

		for (int m = 0; m < r; m++) {
			final int columns = (audioData[q++]);

			final byte[] columnBytes = new byte[columns];
			for (int c = 0; c < columns; c++) {
				columnBytes[c] = (audioData[q++]);
			}
			int rows = 0;
			// The row count is unsigned big-endian, so bytes 0x01 0x2C give 300 rows.
			rows = ((int) ((audioData[q++] & 0xff) << 8)) | ((int) (audioData[q++] & 0xff));

			int cell = 0;
			final int size = rows * columns;
			final int table[] = new int[size];
			for (int l = 0; l < rows; l++) {
				for (int m3 = 0; m3 < columns; m3++) {
					int value = 0;
					for (int b = 0; b < (columnBytes[m3]); b++) {
						value <<= 8;
						// Only the first byte of each value keeps its sign; a two-byte column
						// holding 0xFF 0x38 yields -200.
						int part = (audioData[q++]);
						if (b > 0) {
							part &= 0xff;
						}
						value |= part;
					}
					table[cell++] = value;
				}
			}
			levelTable[m] = table;
			// rowOffsets stores the column count, which is the stride between rows in the flat
			// table.
			rowOffsets[m] = columns;
		}
	}

	// division in 12-bit fixed point
	public static final int fixedDivide(int i, int j) {
		// Shifting in a long before dividing keeps the 20 integer bits of i from overflowing;
		// fixedDivide(3, 2) gives 6144, which is 1.5 in 12-bit fixed point. A zero j throws
		// ArithmeticException.
		long l = ((long) i) << 12;
		return (int) (l / j);
	}

	// binary search for the table entry closest to i << 4
	public static final int findTableIndex(int i) {
		// The table is built on the first call only and is ascending from 0 to 65536, so the
		// binary search below relies on that order.
		if (collisionTemp==null) collisionTemp = new int[] { 0, 1144, 2289, 3435, 4583, 5734, 6888, 8047, 9210, 10380, 11556, 12739, 13930, 15130, 16340, 17560, 18792, 20036, 21294, 22566, 23853, 25157, 26478, 27818, 29179, 30560, 31964, 33392, 34846, 36327, 37837, 39378, 40951, 42560, 44205, 45889, 47615, 49385, 51202, 53070, 54991, 56970, 59009, 61113, 63287, 65536 };
		// The input is scaled by 16 before it is compared with table entries.
		i <<= 4;
		int j = 0;
		int k = collisionTemp.length - 1;
		int l = j + k >> 1;
		while (true) {
			int i1 = collisionTemp[l] - i;
			if (i1 < 0) {
				i1 = -i1;
			}
			// The search stops at the first midpoint within 572 of the target or when the range
			// closes, so the result is a nearby index, not always the closest one.
			if (i1 < 572 || j >= k) {
				break;
			}
			if (collisionTemp[l] > i) {
				k = l - 1;
			} else {
				j = l + 1;
			}
			l = j + k >> 1;
		}
		return l;
	}

	public static final boolean withinRadius(int i, int j, int k, int l, int i1) {
		// Differences are widened to long so that squaring them cannot overflow int.
		long l1 = i - k;
		long l2 = j - l;
		long l3 = i1;
		// The boundary counts as inside: a point exactly at distance i1 returns true.
		return l1 * l1 + l2 * l2 <= l3 * l3;
	}

	public static final Image loadImage(String s) {
		int size = readResource(s);
		return createImage(audioData, size);
	}

	public static final Image createImage(byte[] buffer, int size) {
		return DirectUtils.createImage(buffer, 0, size);
	}

	public static final void drawScaledImage(Graphics g, Image i, int x, int y, int flag, int mode) {
		DirectUtils.getDirectGraphics(g).drawImage(i, x, y, flag, mode);
	}

	/**
	 * Draws one frame of a sprite sheet; the low two bits of flags rotate by
	 * 90 degree steps, bits 4 and 8 mirror.
	 */
	public static final void drawFrame(Graphics g, int px, int py, int w, int h, Image image, int frame, int flags) {
		final int x = g.getClipX(); 
		final int y = g.getClipY();
		final int originalWidth = g.getClipWidth();
		final int originalHeight = g.getClipHeight();

		final int width = image.getWidth(); 
		final int height = image.getHeight();
		// Frames are numbered row by row across the sheet; with a 64-pixel-wide sheet and w = 16,
		// frame 5 sits at column 1, row 1.
		final int framesPerRow = width / w;

		int px3 = frame % framesPerRow * w;
		int py3 = frame / framesPerRow * h;
		int x1 = x;
		if (px > x1) {
			x1 = px;
		}
		int y1 = y;
		if (py > y1) {
			y1 = py;
		}
		int width1 = px + w;
		if (width1 > x + originalWidth) {
			width1 = x + originalWidth;
		}
		int height1 = py + h;
		if (height1 > y + originalHeight) {
			height1 = y + originalHeight;
		}
		// The clip is narrowed to the intersection of the current clip and the frame rectangle so
		// neighbouring frames on the sheet stay hidden.
		setClip2(g, x1, y1, width1 - x1, height1 - y1);
		boolean flagInverted = false;
		
		int swap;
		int swap2;
		// Rotation moves the frame within the transformed sheet, so the source offsets are
		// remapped before the draw position is computed.
		switch (flags & 3) {
		case 1: // 90 degrees
			swap = py3;
			swap2 = width - px3 - w;
			px3 = swap;
			py3 = swap2;
			flagInverted = true;
			break;

		case 2: // 180 degrees
			px3 = width - px3 - w;
			py3 = height - py3 - h;
			break;

		case 3: // 270 degrees
			swap = height - py3 - h;
			swap2 = px3;
			px3 = swap;
			py3 = swap2;
			flagInverted = true;
			break;

		}
		
		switch (flags & 12) {
		case 4:
			// When the image is rotated by 90 or 270 degrees its width and height swap, which the
			// flagInverted choices account for.
			px = px - ((flagInverted ? height : width) - (px3 + (flagInverted ? h : w)));
			py = py - py3;
			break;

		case 8:
			px = px - px3;
			py = py - ((flagInverted ? width : height) - (py3 + (flagInverted ? w : h)));
			break;

		case 12:
			px = px - ((flagInverted ? height : width) - (px3 + (flagInverted ? h : w)));
			py = py - ((flagInverted ? width : height) - (py3 + (flagInverted ? w : h)));
			break;

		default:
			px = px - px3;
			py = py - py3;
		}
		final int manipulation;
		// rotation in degrees combined with the DirectGraphics flip bits
		manipulation = (flags & 12) << 11 | (flags & 3) * 90;
		// The plain drawImage path is taken when there is no rotation or mirroring.
		if (manipulation == 0) {
			g.drawImage(image, px, py, 20 /*Graphics.TOP | Graphics.LEFT*/);
		} else {
			drawScaledImage(g, image, px, py, 20 /*Graphics.TOP | Graphics.LEFT*/, manipulation);
		}
		// The caller's clip is restored afterwards, so the clip narrowed above does not leak out.
		setClip2(g, x, y, originalWidth, originalHeight);
	}

	public final void createTimer() {
		timer = new Timer();
	}

	public final void startTimer2() {
		gameCanvas = new AnimationTask();
		timer.schedule(gameCanvas, frameDelay, frameDelay);
	}

	public final void stopTimer2() {
		if (gameCanvas != null) {
			gameCanvas.cancel();
			gameCanvas = null;
		}
	}

	public final void cancelTimer() {
		if (gameCanvas != null) {
			gameCanvas.cancel();
			gameCanvas = null;
		}
	}

	public static void drawScreen(Graphics g, int w, int h) {

		// While loading is unfinished, each repaint advances the loading by one step before
		// drawing.
		if (!isLoaded()) {
			loadNextStep();
			updateProgress();
			checkLoaded();
		}
		setClip2(g, 0, 0, w, h);
		paintScreen(g);
		// Pending keys are handled after painting, so their effect shows up on the next frame.
		consumePendingKey();
	}

	// -6 and -7 are the left and right soft keys
	public static boolean handleKeyPress(int c) {
		if (isLoaded()) {
			if (c == -6) {
				startGame();
			}
			return true;
		}
		if (c == -6) {
			// A soft key first tries its own slot and falls back to another slot only when that
			// fails.
			if (triggerSlotKey(0)) {
				return true;
			}
			triggerSlotKey(5);
		} else if (c == -7) {
			if (triggerSlotKey(1)) {
				return true;
			}
			triggerSlotKey(3);
		} else {
			// Key codes other than the two soft keys and 0 are reported as unhandled.
			if (c != 0)
				return false;
			triggerSlotKey(3);
		}
		return true;
	}

	public final void selectLanguage() {
		appName = splitAt("en,de,es,fr,it", languageIndex, ',');
	}

	private static String readLanguage() {
		return null;
	}

	private void countLanguages() {
		languageCount = 1;
		int s = 0;
		String langu = "en,de,es,fr,it";
		// 44 is the comma; the count is one more than the number of commas, giving 5 for the five
		// codes.
		for (int k = langu.indexOf(44, s); k != -1; k = langu
				.indexOf(44, s)) {
			languageCount++;
			s = k + 1;
		}

	}

	public final void nextLanguage() {
		languageIndex++;
		if (languageIndex >= languageCount) {
			languageIndex = 0;
		}
		markRepaint(true);
	}

	public final void previousLanguage() {
		languageIndex--;
		if (languageIndex < 0) {
			languageIndex = languageCount - 1;
		}
		markRepaint(true);
	}

	public final void findLanguage() {
		appName = readLanguage();
		if (appName != null) {
			// This loop has no bound, so appName must be one of the listed codes.
			while ((!appName.equals(splitAt("en,de,es,fr,it", languageIndex, ','))))
				languageIndex++;
		}
	}

	public final void refreshLanguageCount() {
		countLanguages();
	}

	public final boolean isLanguageMissing() {
		findLanguage();
		if (appName == null)
			return true;
		return false;
	}

	public static final void saveClip(Graphics g) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}

	public static final void restoreClip(Graphics g) {
		setClip2(g, clipX, clipY, clipWidth, clipHeight);
	}

	public static final void setClip2(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	public static final void clipRect(Graphics g, int x, int y, int w, int h) {
		g.clipRect(x, y, w, h);
	}

	public static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	public static final void drawHLine(Graphics g, int x1, int y1, int x2) {
		g.drawLine(x1, y1, x2, y1);
	}

	public static final void drawVLine(Graphics g, int x1, int y1, int y2) {
		g.drawLine(x1, y1, x1, y2);
	}

	public static final int blendColor(int i, int j, int k, int l) {
		// The weight is l/(j+l) scaled to 0..256; with j = 1 and l = 3 the weight is 192, three
		// quarters of the way toward k. j + l must not be zero.
		return mixColor(i, k, (l << 8) / (j + l));
	}

	// blends red/blue and green separately; alpha is 0..256
	public static final int mixColor(int from, int to, int alpha) {
		// Red and blue share one multiply because the 8-bit gap between them absorbs carries;
		// masking afterwards removes any spill into the gaps.
		return (from & 0xff00ff) + (((to & 0xff00ff) - (from & 0xff00ff)) * alpha >> 8) & 0xff00ff
				| (from & 0xff00) + (((to & 0xff00) - (from & 0xff00)) * alpha >> 8) & 0xff00;
	}

	public static final TextPaginator getCurrentSprite() {
		// Column 2 of the current row in table 0 packs a type in bits 0-7, an action index in bits
		// 8-15 and a label number in bits 16-23.
		int i = (levelTable[0][rowOffsets[0] * getCurrentSlot() + 2]);

		if ((i & 0xff) != 1) {
			return null;
		}
		return actions[( i >> 8) & 0xff];
	}

	public static final TextPaginator createScript() {
		TextPaginator s = getCurrentSprite();
		int i = (levelTable[0][rowOffsets[0] * getCurrentSlot() + 2]);
		int j = (i >> 16) & 0xff;
		// createScript assumes getCurrentSprite returned a sprite; a slot whose type is not 1
		// makes s null here.
		s.setText(j == 0 ? midlet.getLabelForState() : getName(58 + j));
		return s;
	}

	public static final void storeSprite(TextPaginator s, int i, long l, int j, int k, int i1) {
		s.load(l, j, k, i1);
		actions[i] = s;
	}

	public static final void drawText(Graphics g, int x, int y, int w, int h, String s, int headerFont, int textFont, int flags) {
		final int totalHeight = measureText(w, h, s, headerFont, textFont);
		int stringCursor = 0;
		int font = -1;
		// The loop is capped at 20 lines because measureText fills at most 20 entries and ends the
		// list with -1.
		for (int line = 0; line < 20; line++) {
			final int len = charWidths[line];
			
			if (len < 0) {
				break;
			}
			font = getBreakFlag(font, s, stringCursor, headerFont, textFont);
			int lineHeight = getTextHeight(font) + 0;
			if (line == 0) {
				if ((flags & 2) != 0) {
					// Flag 2 centres the block vertically, and flag 0x20 aligns it to the bottom.
					y = y + (h >> 1) - (totalHeight >> 1) + (lineHeight >> 1);
				} else if ((flags & 0x20) != 0) {
					y = (h - totalHeight) + lineHeight;
				}
			}
			drawWrapped(g, font, s, stringCursor, len, x, y, flags, hasWordAt(s, stringCursor, len), w);
			stringCursor += len;
			y += lineHeight;
		}
	}

	/**
	 * Returns how many characters from cursor fit on one line of width w,
	 * breaking after spaces, hyphens and '_' marks or at '|'.
	 */
	public static final int findLineBreak(int font, int w, String s, int cursor) {
		final int s_len; 
		// Empty text, or a cursor at or past the end, yields a zero-length line.
		if ((s_len = s.length()) < 1 || cursor >= s_len) {
			return 0;
		}
		int stringLength = cursor;
		int linebreak = -1;
		boolean isLineBreak = false;
		int dx = 0;
		int kern = 0;
		char ch = 0;
		// The cursor - 2 start looks back past a line's opening marker to pick up the current
		// line's alignment; an indented line begins with INDENT_WIDTH already used.
		scanAlignFlag(s, cursor - 2);
		if (lastChar == 'i') {
			dx = INDENT_WIDTH;
		}
		while (!isLineBreak && dx < w && stringLength < s_len) {
			dx += kern;
			ch = s.charAt(stringLength);
			kern = getCharKerning(font, ch);

			// A "{...}" sequence takes up no width itself; a 't' inside it moves dx to the next
			// multiple of TAB_WIDTH, for example from 15 to 24.
			if (ch == '{') {
				stringLength++;
				while (!(ch == EOT) && stringLength < s_len ) {
					ch = s.charAt(stringLength);
					if (ch == 't') {
						dx = TAB_WIDTH * (1 + dx / TAB_WIDTH);
					}
					stringLength++;
				}
				if (stringLength < s_len) {
					dx += kern;
					ch = s.charAt(stringLength);
					kern = getCharKerning(font, ch);
					dx += getCharAdvance(font, ch);
				}
			} else {
				dx += getCharAdvance(font, ch);
			}

			if (ch == ' ' || ch == '\t') {
				if ( stringLength < s_len - 1) {
					char char2 = s.charAt(stringLength + 1);
					// A space is not used as a break point when a digit follows a digit, or before
					// ':', '?' or '!', so those stay on the same line as the word before them.
					if (char2 >= '0' && char2 <= '9') {
						char previous;
						if (stringLength > 0 && ((previous = s.charAt(stringLength - 1)) < '0' || previous > '9')) {
							linebreak = stringLength;
						}
					} else if (char2 != ':' && char2 != '?'  && char2 != '!') {
						linebreak = stringLength;
					}
				} else {
					linebreak = stringLength;
				}
				stringLength++;
			} else {
			if (ch == '-' && dx < w) {
				linebreak = stringLength;
				stringLength++;
				} else {
					if (ch=='_' && dx < w) {
						linebreak = stringLength;
						// A '_' marks a soft hyphen; the text is recorded so drawing can drop the
						// marks, and their width is taken back.
						addWord(s);
							dx -= kern + getCharAdvance(font, ch);
							stringLength++;
					} else {
						if (ch == EOL) {
							isLineBreak = true;
							stringLength++;
						} else {
							if (0 < dx && dx < w) {
								stringLength++;
							}
						}
					}
				}
			}
		}

		if (!isLineBreak && stringLength < s_len) {
			// When the line ends on whitespace, that whitespace is consumed so the next line does
			// not start with it.
			if ((ch = s.charAt(stringLength)) == ' ' || ch == '\t') {
				while ((ch == ' ' || ch == '\t') && stringLength < s_len) {
					ch = s.charAt(stringLength);
					stringLength++;
				}
				return stringLength - cursor;
			}
			if (linebreak > -1) {
				// Otherwise the line falls back to the last break point found.
				stringLength = linebreak + 1;
			}
		}

		return stringLength - cursor;
	}

	public static final void drawTextRuns(Graphics g, int x, int y, String s, int offset,
			short[] charWidths2, int first, int runCount, int headerFont,
			int textFont, int flags) {
		int stringCursor = offset;
		int font = -1;

		for (int run = 0; run < runCount; run++) {
			final short len = charWidths2[first + run];
			scanAlignFlag(s, stringCursor + len - 2);
			font = getBreakFlag(font, s, stringCursor, headerFont, textFont);
			int maxWidth = unpackY(getScreenBounds());
			drawWrapped(g, font, s, stringCursor, len, x, y, flags, hasWordAt(s, stringCursor, len), maxWidth);
			y = y + getTextHeight(font) + 0;
			stringCursor += len;
		}
	}

	// picks the header font for lines that start with "{h}", else the text font
	public static final int getBreakFlag(int font, String s, int cursor, int headerFont, int textFont) {
		// With no font yet, the scan goes back to the start of the current line to find a "{h}"
		// marker.
		if (font < 0) {
			if (s.length() - cursor > 2) {
				char a2 = s.charAt(cursor + 1);
				char a3 = s.charAt(cursor + 2);
				char a1;
				for (int i = cursor; i >= 0; i--) {
					if ((a1=s.charAt(i)) == '{' && a2 == 'h' && a3 == '}') {
						return headerFont;
					}
					if (a1 == EOL) {
						return textFont;
					}
					a3 = a2;
					a2 = a1;
				}
			}
			return textFont;
		}
		if (cursor <= 0 || s.charAt(cursor - 1) == EOL) {
			if (s.length() - cursor > 2 && s.charAt(cursor) == '{' && s.charAt(cursor + 1) == 'h'
					&& s.charAt(cursor + 2) == '}') {
				return headerFont;
			}
			return textFont;
		}
		return font;
	}

	public static final int indexOfMarker(String s, char c, int start, int end) {
		for (int position = start; (position = s.indexOf('{',position)) >= start
				&& position < end - 2; position += 3) {
			if (s.charAt(position + 1) == c && s.charAt(position + 2) == '}') {
				return position;
			}
		}
		return -1;
	}

	public static final int measureText(int width, int height, String text, int font, int font2) {
		int y = 0;
		int cursor = 0;
		int r = 0;
		int k = -1;
		for (; r < 20 && cursor < text.length() && y < height; r++) {
			k = getBreakFlag(k, text, cursor, font, font2);
			int h = getTextHeight(k) + 0;
			// The results are stored in the shared charWidths array, which drawText then reads
			// back.
			charWidths[r] = (short) findLineBreak(k, width, text, cursor);
			y += h;
			cursor += charWidths[r];
		}

		for (; r < 20; r++) {
			charWidths[r] = -1;
		}
		return y;
	}

	private static final void addWord(String word) {
		if (labels == null) {
			// At most 20 distinct strings are kept; once full, further ones are dropped.
			labels = new String[20];
		}
		for (int j = 0; j < 20; j++) {
			if (labels[j] == null) {
				labels[j] = word;
				break;
			}
			if (labels[j].equals(word)) {
				break;
			}
		}
	}

	private static final boolean hasWordAt(String word, int wordAt, int wordLengthAt) {
		if (labels == null) {
			return false;
		}
		for (int j = 0; j < 20; j++) {
			if (labels[j] == null) {
				break;
			}
			if (labels[j].equals(word)) {
				int k = (word.indexOf('_', wordAt));
				if (k>=0 && k<wordAt+wordLengthAt) { 
					return true;
				} 
				return false;
			}
		}
			
		return false;
	}
	
private static final void drawWrapped(Graphics g, int font, String input, int stringCursor, int wordLength, int x, int y, int flags, boolean removeUnderscore, int maxWidth) {

	// Trailing spaces, tabs and the '|' line-end character are not drawn.
	while (wordLength > 0 && ((input.charAt(stringCursor + wordLength - 1)) == ' '|| input.charAt(stringCursor + wordLength - 1) == '\t'
			|| input.charAt(stringCursor + wordLength - 1) == '|')) {
		wordLength--;
	}

	if (removeUnderscore) {

		StringBuffer sb = new StringBuffer();

		for (int i1 = 0; i1 < wordLength; i1++) {
			char a2=input.charAt(stringCursor + i1) ;
				if ( a2== '_') {
					// A '_' is dropped, except at the end of a line, where it becomes a visible
					// hyphen.
					if (i1 == wordLength - 1) {
						sb.append('-');
					}
			} else {
					sb.append(a2);
			}
		}

		input = sb.toString();
		stringCursor = 0;
		wordLength = input.length();
	}

	int end = stringCursor + wordLength;
	int rightMarker = indexOfMarker(input, 'r', stringCursor, end);
	if (rightMarker >= stringCursor) {
		end = rightMarker + 3;
	}

	if (lastChar != 0) {
		if (lastChar == 'c') {
			// Centre alignment sets bit 1 and clears bits 4 and 8; any other marker forces left
			// alignment, and "{i}" also indents.
			flags = 1 | flags;
			flags &= 0xfffffff3;
		} else {
			flags = 4 | flags;
			flags &= 0xfffffff6;

			if (lastChar == 'i') {
				x += INDENT_WIDTH;
			}
		}
	}
	if ((flags & 1) != 0) {
		x = x + (maxWidth >> 1);
	} else if ((flags & 8) != 0) {
		x = x + maxWidth;
		}


	int segment;
	int nextTab;
	for (segment = stringCursor; (nextTab = input.indexOf('{', segment)) >= 0 && nextTab < end; segment++) {
		x += drawTextObject(font, g, input, segment, nextTab - segment, x, y,
				flags);
		if ((segment = input.indexOf('}', segment)) < 0 || segment >= end) {
			segment = end;
			break;
		}
		// A marker whose last letter is 't' moves x to the next multiple of 12 pixels.
		if (input.charAt(segment - 1) == 't') {
			x = (1 + x / 12) * 12;
		}
	}
	drawTextObject(font, g, input, segment, end - segment, x, y, flags);
	// the text after a "{r}" marker is drawn right-aligned
	if (end < stringCursor + wordLength) {
		drawWrapped(g, font, input, end, stringCursor + wordLength - end, 0,
				y, 0x18, removeUnderscore, maxWidth);
	}

}

// finds the alignment marker ({l}, {c} or {i}) of the current line
private static final void scanAlignFlag(String input, int stringCursor) {
	for (int k = stringCursor; k >= 0; k--) {
		char ch2 = input.charAt(k);
		if (ch2 == EOL) {
			lastChar = 0;
			return;
		}
		char marker;
		if (ch2 == '}' && k > 1 && input.charAt(k - 2) == '{'
				&& ((marker = input.charAt(k - 1)) == 'l' || marker == 'c' || marker == 'i')) {
			lastChar = marker;
			return;
		}
	}
	lastChar = 0;
}

public static TextPaginator newSprite() {
	return new TextPaginator(0);
}

}

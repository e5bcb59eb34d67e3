/*
 * Keeps one static string array that the whole game reads by id, and replaces it when a language's
 * string table is loaded. load and applyLanguage go through loadTable, which builds a new array,
 * copies over the ids flagged in written, and refits every spare slot so that shortened texts
 * follow the new language. fitText stores the source, width and flags for each slot so that refit
 * can compute the slot again. loadArray and the font helpers turn a text into wrapped line offsets
 * and pixel sizes. Writers are synchronized, while get takes the array reference once without the
 * lock and so sees either the old table or the new one whole.
 */
package text;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

import app.log.Log;
import core.ResourceManager;

/**
 * The game's texts: one table of strings indexed by string id, read from a string table resource
 * of the current language, plus the fonts and text metrics used to draw them.
 * <p>
 * A string table resource is a byte resource (type 2): an unsigned short count, then the texts of
 * ids 0..count-1, each as DataInputStream.readUTF reads it. The languages table (resource 173)
 * has one row per language: [string table resource id, string id of the language's name]; string
 * 15 of each table is its language code ("en", "de").
 * <p>
 * get, getString and getText read the one table; setString, setStringValue and setText write it.
 * Texts written that way are kept when the language changes (they are the game's run-time slots,
 * such as 163 the text being typed). Unknown ids read as the empty string, never null.
 * <p>
 * Paint flags (the flags argument of the metrics): bit 0 small font (else medium), bit 1 bold
 * (else plain), bit 2 white text (else near black); the face is always proportional.
 */
public final class Strings {

	/** String ids from here up are the shortened texts made by fitText. */
	public static final int SPARE_BASE = 1000;

	/** Id of the string holding the language code. */
	public static final int LANGUAGE_CODE = 15;

	/**
	 * Never null. The index is the string id, and entries may be null; get reads those as "".
	 */
	private static String[] texts = new String[0];

	/** True for ids written by setString: they survive a change of language. */
	private static boolean[] written = new boolean[0];

	/** Resource id of the string table loaded, -1 for none. */
	private static int tableId = -1;

	/** Resource id of the languages table. */
	private static int languagesId = 173;

	/** Row of the languages table loaded, -1 if the table loaded is none of them. */
	private static int language = -1;

	/** fitText's spare slots: source id, width and flags of spare slot SPARE_BASE + i. */
	private static int[] fitSource = new int[8];
	private static int[] fitWidth = new int[8];
	private static int[] fitFlags = new int[8];
	/**
	 * Slots in use. Slot i owns string id SPARE_BASE + i.
	 */
	private static int fitCount;

	/**
	 * Cache indexed by flags & 3. The colour bit 2 never picks a different font.
	 */
	private static final Font[] fonts = new Font[4];

	private static final String ELLIPSIS = "...";

	private Strings() {
	}

	// ------------------------------------------------------------------ tables

	/**
	 * Loads string table resource id as the current texts; the language is the row of the
	 * languages table naming it (or none).
	 */
	public static synchronized void load(int id) {
		loadTable(id);
		// findLanguage searches column 0 of the languages table for id, so a table listed there
		// sets language to its row, and any other table sets it to -1.
		language = findLanguage(id);
	}

	/**
	 * Switches to language lang (a row of languagesTable), loading its string table. A
	 * languagesTable of 0 or less (MenuScreen's field before resetLanguageOption) keeps the
	 * languages table in use (173).
	 */
	public static void loadLanguage(int unused, int lang, int languagesTable) {
		// Because languagesId is static, a positive languagesTable also stays in force for later
		// calls.
		if (languagesTable > 0) {
			languagesId = languagesTable;
		}
		applyLanguage(lang);
	}

	/**
	 * Makes language lang current, loading its string table unless it is already loaded. A
	 * negative lang (no language chosen yet) keeps the current one, or takes language 0 when none
	 * is loaded.
	 */
	public static synchronized void applyLanguage(int lang) {
		if (!hasLanguages()) {
			return;
		}
		int count = ResourceManager.getHeight(languagesId);
		// Worked: lang -1 returns at once if a table is already loaded. With none loaded it falls
		// back to row 0.
		if (lang < 0) {
			if (tableId >= 0) {
				return;
			}
			lang = 0;
		}
		if (lang >= count) {
			Log.info("Strings: no language " + lang);
			return;
		}
		int id = ResourceManager.getValueAt(languagesId, lang, 0);
		// If the table is already loaded, the reload is skipped and written texts and spare slots
		// stay as they are. language is still updated.
		if (id != tableId) {
			loadTable(id);
		}
		language = lang;
	}

	/**
	 * The language codes (string 15 of each language's table), in the order of the languages
	 * table; null without a languages table.
	 */
	public static synchronized String[] getLanguages() {
		if (!hasLanguages()) {
			return null;
		}
		int count = ResourceManager.getHeight(languagesId);
		String[] codes = new String[count];
		for (int i = 0; i < count; i++) {
			int id = ResourceManager.getValueAt(languagesId, i, 0);
			// The loaded table is read from memory. The others are scanned by readOne, which does
			// not replace texts.
			codes[i] = id == tableId ? get(LANGUAGE_CODE) : readOne(id, LANGUAGE_CODE);
		}
		return codes;
	}

	/**
	 * The row of the languages table loaded, -1 for none.
	 */
	public static int getLanguage() {
		return language;
	}

	/**
	 * The number of languages (rows of the languages table).
	 */
	public static int getLanguageCount() {
		return hasLanguages() ? ResourceManager.getHeight(languagesId) : 0;
	}

	private static boolean hasLanguages() {
		// The resource must also be of type 4; any other type counts as having no languages table.
		return languagesId > 0 && ResourceManager.isPresent(languagesId) && ResourceManager.getType(languagesId) == 4;
	}

	private static int findLanguage(int id) {
		if (hasLanguages()) {
			int count = ResourceManager.getHeight(languagesId);
			for (int i = 0; i < count; i++) {
				if (ResourceManager.getValueAt(languagesId, i, 0) == id) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Reads string table id into a new array; written texts and the fitted texts carry over.
	 */
	private static void loadTable(int id) {
		String[] loaded = null;
		DataInputStream in = open(id);
		if (in != null) {
			try {
				int count = in.readUnsignedShort();
				// The array is at least as long as the old one so that written ids beyond the new
				// table's count still have room. For example, a table of 200 texts loaded while id
				// 1003 is written keeps a length of 1004 or more.
				loaded = new String[Math.max(count, texts.length)];
				for (int i = 0; i < count; i++) {
					loaded[i] = in.readUTF();
				}
			} catch (IOException e) {
				Log.info("Strings: bad string table " + id + ": " + e.toString());
				// A table that fails to read is dropped whole. The current texts, tableId and
				// spare slots then stay unchanged.
				loaded = null;
			} finally {
				ResourceManager.closeInput(in);
			}
		}
		if (loaded == null) {
			return;
		}
		boolean[] keep = new boolean[loaded.length];
		// written is never longer than texts, and loaded is at least that long, so copying by
		// index stays in range.
		for (int i = 0; i < written.length; i++) {
			if (written[i]) {
				loaded[i] = texts[i];
				keep[i] = true;
			}
		}
		texts = loaded;
		written = keep;
		tableId = id;
		// Refitting happens after texts is replaced, because each slot's source now reads the new
		// language.
		for (int i = 0; i < fitCount; i++) {
			refit(i);
		}
	}

	/**
	 * Text id of string table resource id, without loading the table; "" if it has none.
	 */
	private static String readOne(int id, int textId) {
		String text = "";
		DataInputStream in = open(id);
		if (in != null) {
			try {
				int count = in.readUnsignedShort();
				// An id at or past the count returns "". Each earlier text is skipped by its
				// readUTF length prefix rather than being decoded.
				if (textId < count) {
					for (int i = 0; i < textId; i++) {
						int length = in.readUnsignedShort();
						while (length > 0) {
							int skipped = in.skipBytes(length);
							// skipBytes may skip fewer bytes than asked, so the loop repeats. A
							// result of 0 means the stream ended inside the table.
							if (skipped <= 0) {
								throw new IOException("short string table");
							}
							length -= skipped;
						}
					}
					text = in.readUTF();
				}
			} catch (IOException e) {
				Log.info("Strings: bad string table " + id + ": " + e.toString());
			} finally {
				ResourceManager.closeInput(in);
			}
		}
		return text;
	}

	private static DataInputStream open(int id) {
		if (id < 0 || !ResourceManager.isPresent(id)) {
			Log.info("Strings: string table " + id + " is not loaded");
			return null;
		}
		byte[] bytes = ResourceManager.getBytes(id);
		return bytes == null ? null : ResourceManager.toDataStream(bytes);
	}

	// ------------------------------------------------------------------ reading and writing

	/**
	 * The text of id; the empty string for an id without text.
	 */
	public static String get(int id) {
		String[] t = texts;
		// The local copy means a concurrent loadTable swapping texts cannot change the array
		// between the bounds check and the read.
		if (id < 0 || id >= t.length || t[id] == null) {
			return "";
		}
		return t[id];
	}

	public static String getString(int id) {
		return get(id);
	}

	public static String getText(int id) {
		return get(id);
	}

	/**
	 * Sets the text of id (null is the empty string); it stays when the language changes.
	 */
	public static synchronized void setString(int id, String text) {
		if (id < 0) {
			return;
		}
		// texts and written always grow together, so they keep the same length.
		ensureSize(id + 1);
		texts[id] = text == null ? "" : text;
		written[id] = true;
	}

	public static void setStringValue(int id, String text) {
		setString(id, text);
	}

	public static void setText(int id, String text) {
		setString(id, text);
	}

	/**
	 * Label text target shows the text of source from now on (until the language is loaded
	 * again; MenuScreen then replaces it again).
	 */
	public static synchronized void replaceText(int target, int source) {
		if (target < 0) {
			return;
		}
		String text = get(source);
		ensureSize(target + 1);
		// The target is not flagged in written, so the next loadTable replaces it with the new
		// table's own text for that id.
		texts[target] = text;
	}

	private static void ensureSize(int size) {
		if (size > texts.length) {
			// Grows by a quarter plus 8, or straight to size if that is larger. For example, 100
			// entries asked to hold 101 grow to 133.
			int newSize = Math.max(size, texts.length + (texts.length >> 2) + 8);
			String[] t = new String[newSize];
			System.arraycopy(texts, 0, t, 0, texts.length);
			boolean[] w = new boolean[newSize];
			System.arraycopy(written, 0, w, 0, written.length);
			texts = t;
			written = w;
		}
	}

	// ------------------------------------------------------------------ fonts and metrics

	/**
	 * The font for paint flags (bit 0 small, bit 1 bold, proportional face).
	 */
	public static Font getFont(int flags) {
		int key = flags & 3;
		Font font = fonts[key];
		if (font == null) {
			font = Font.getFont(Font.FACE_PROPORTIONAL, (key & 2) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
					(key & 1) != 0 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
			fonts[key] = font;
		}
		return font;
	}

	/**
	 * The text colour (RGB) for paint flags: white with bit 2, else near black.
	 */
	public static int getTextColor(int flags) {
		return (flags & 4) != 0 ? 0xFFFFFF : 0x101010;
	}

	public static int lineHeight(int flags) {
		return getFont(flags).getHeight();
	}

	public static int textWidth(int id, int flags) {
		return getFont(flags).stringWidth(get(id));
	}

	/**
	 * id itself when its text fits width pixels in the font of flags; otherwise a spare id whose
	 * text is the text cut to fit with "..." appended (one spare id per source id, refreshed
	 * when the language changes).
	 */
	public static synchronized int fitText(int id, int width, int flags) {
		Font font = getFont(flags);
		String text = get(id);
		// A text that fits keeps its own id and takes no spare slot.
		if (font.stringWidth(text) <= width) {
			return id;
		}
		int slot = -1;
		// Slots are matched by source id only, so a later call with another width or flags reuses
		// that id's slot and replaces its fit.
		for (int i = 0; i < fitCount; i++) {
			if (fitSource[i] == id) {
				slot = i;
				break;
			}
		}
		if (slot < 0) {
			// The three slot arrays double together, so they keep the same length.
			if (fitCount == fitSource.length) {
				fitSource = grow(fitSource);
				fitWidth = grow(fitWidth);
				fitFlags = grow(fitFlags);
			}
			slot = fitCount++;
			fitSource[slot] = id;
		}
		fitWidth[slot] = width;
		fitFlags[slot] = flags;
		refit(slot);
		return SPARE_BASE + slot;
	}

	private static void refit(int slot) {
		int spare = SPARE_BASE + slot;
		ensureSize(spare + 1);
		Font font = getFont(fitFlags[slot]);
		String text = get(fitSource[slot]);
		int width = fitWidth[slot];
		// refit tests the width again because after a language change the new text may fit whole.
		texts[spare] = font.stringWidth(text) <= width ? text : shorten(text, width, font);
	}

	private static String shorten(String text, int width, Font font) {
		// room is the width left after "...". For example, width 60 with a 9-pixel ellipsis leaves
		// 51, and characters are dropped from the end until the prefix fits in 51. If even "..."
		// does not fit, the result is empty.
		int room = width - font.stringWidth(ELLIPSIS);
		if (room < 0) {
			return "";
		}
		int end = text.length();
		while (end > 0 && font.substringWidth(text, 0, end) > room) {
			end--;
		}
		// Spaces before the cut are removed, so "Go on " becomes "Go on...".
		while (end > 0 && text.charAt(end - 1) == ' ') {
			end--;
		}
		return text.substring(0, end) + ELLIPSIS;
	}

	private static int[] grow(int[] values) {
		int[] bigger = new int[values.length << 1];
		System.arraycopy(values, 0, bigger, 0, values.length);
		return bigger;
	}

	/**
	 * Line breaks of the text of id word-wrapped to width pixels in the font of flags, also
	 * breaking at '\n': lines[0] = n, then n pairs (start, end) of offsets into the text. Lines
	 * break after the last space that fits (the spaces at the break are left out); a word wider
	 * than the line is cut.
	 */
	public static short[] loadArray(int id, int flags, int width) {
		String text = get(id);
		Font font = getFont(flags);
		int length = text.length();
		// Starts with room for the count plus four pairs, and doubles whenever the next pair would
		// not fit.
		short[] lines = new short[9];
		int count = 0;
		int pos = 0;
		while (pos < length) {
			int hardEnd = text.indexOf('\n', pos);
			if (hardEnd < 0) {
				hardEnd = length;
			}
			int i = pos;
			int lineWidth = 0;
			int lastSpace = -1;
			while (i < hardEnd) {
				char c = text.charAt(i);
				int w = font.charWidth(c);
				// i > pos forces at least one character onto every line, even one wider than
				// width, so pos always moves forward.
				if (lineWidth + w > width && i > pos) {
					break;
				}
				if (c == ' ') {
					lastSpace = i;
				}
				lineWidth += w;
				i++;
			}
			int end;
			int next;
			boolean soft;
			// The line ends at the newline or at the end of the text, and the next line starts
			// after the '\n'. At the end of the text, next becomes length + 1 and the outer loop
			// stops.
			if (i >= hardEnd) {
				end = hardEnd;
				next = hardEnd + 1;
				soft = false;
			} else if (text.charAt(i) == ' ') {
				end = i;
				next = i;
				soft = true;
			} else if (lastSpace > pos) {
				end = lastSpace;
				next = lastSpace + 1;
				soft = true;
			} else {
				// With no usable space, the word is cut at i, the first character that did not
				// fit.
				end = i;
				next = i;
				soft = true;
			}
			while (end > pos && text.charAt(end - 1) == ' ') {
				end--;
			}
			if (1 + (count + 1) * 2 > lines.length) {
				short[] bigger = new short[lines.length * 2];
				System.arraycopy(lines, 0, bigger, 0, lines.length);
				lines = bigger;
			}
			// Worked: "ab cd" with room for three characters gives the pair (0,2), since 'c' does
			// not fit and the line breaks at the space. It then gives (3,5), and the result is
			// [2,0,2,3,5].
			lines[1 + count * 2] = (short) pos;
			lines[2 + count * 2] = (short) end;
			count++;
			pos = next;
			// Only soft breaks skip the spaces that follow. After a '\n', leading spaces stay on
			// the new line.
			if (soft) {
				while (pos < length && text.charAt(pos) == ' ') {
					pos++;
				}
			}
		}
		// The result is trimmed to exactly the count plus its pairs.
		short[] result = new short[1 + count * 2];
		System.arraycopy(lines, 1, result, 1, count * 2);
		result[0] = (short) count;
		return result;
	}

	/**
	 * Height in pixels of the lines of loadArray in the font of flags.
	 */
	public static int totalSize(short[] lines, int flags) {
		if (lines == null || lines.length == 0) {
			return 0;
		}
		// lines[0] holds the line count, so the height is the count times the font height. For
		// example, 3 lines in a 16-pixel font give 48.
		return lines[0] * lineHeight(flags);
	}
}

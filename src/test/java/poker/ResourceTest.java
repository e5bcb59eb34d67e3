/*
 * Starts the MIDlet so ResourceManager loads its packs, then checks through its getters that each
 * listed table has the expected type and size and that each listed image and text exists. It also
 * checks that ids stored inside tables (sounds, locations, avatars, menu layout) point at existing
 * resources. Two further tests feed hand-built records to the private readResource through
 * Midlet.call: a compressed record decoded as bytes, shorts and ints, and a plain record loaded
 * twice under one id. Each clears the slot it used in resourceObjects afterwards, so id 3 stays
 * free for the next test.
 */
package poker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.Test;

import core.ResourceManager;
import text.Strings;

/**
 * The resource packs the build writes (/res.bin, /g0.bin) as ResourceManager loads them: every id
 * the code reads is there with the type its callers read it as, and the tables point only at what
 * exists. And ResourceManager's decompression of bytes, shorts and ints records.
 */
public class ResourceTest {
	/** Images the code draws or measures by id. */
	private static final int[] IMAGES = {1, 2, 5, 6, 7, 8, 9, 10, 15, 16, 19, 22, 25, 26, 28, 29, 31, 33, 46, 49, 50, 51, 52, 53, 54,
			55, 57, 61, 62, 65, 66, 67, 68, 74, 79, 85, 93, 95, 98, 100, 102, 103, 104, 105, 108, 115, 117, 124, 126, 127, 128, 129,
			134, 135, 137, 138, 139, 140, 142, 145, 146, 154, 155};
	/** Texts the code reads by id: hand names, action labels, messages, the menus' fixed texts. */
	private static final int[] TEXTS = {15, 16, 17, 18, 21, 22, 75, 77, 79, 81, 83, 85, 87, 89, 91, 131, 135, 136, 137, 149, 151,
			152, 153, 154, 155, 219, 278, 279, 294, 295, 352, 353, 370, 373};

	@BeforeClass
	public static void start() throws Exception {
		Midlet.start("Force-Locale: en");
		Midlet.waitFor("the main menu", 10000, () -> Midlet.screen() == 2);
	}

	/**
	 * A negative height skips the height check; the width is always compared.
	 */
	private static void table(int id, int type, int width, int height) {
		assertEquals("type of " + id, type, ResourceManager.getType(id));
		assertTrue("size of " + id, ResourceManager.getWidth(id) == width && (height < 0 || ResourceManager.getHeight(id) == height));
	}

	private static void image(int id) {
		// Type 1 is the type every image must carry.
		assertEquals("image " + id, 1, ResourceManager.getType(id));
		assertTrue("image " + id, ResourceManager.getImage(id) != null && ResourceManager.getWidth(id) > 0);
	}

	private static void text(int id) {
		// Each text must be present and non-empty in both string tables, 166 and 172.
		for (int table : new int[] {166, 172}) {
			String s = Midlet.tableText(table, id);
			assertTrue("text " + id + " of " + table, s != null && s.length() > 0);
		}
	}

	private static int col(int id, int row, int col) {
		return ResourceManager.getValueAt(id, row, col);
	}

	@Test
	public void packsHoldWhatTheCodeReads() {
		assertEquals(185, ResourceManager.getPackVersion());
		assertTrue(ResourceManager.isLoadReady());
		// Each row is id, type, width and height. A width of -1 is replaced by the table's own
		// width and a height of -1 skips the height, so those rows check the type only.
		int[][] tables = {{159, 4, 5, 7}, {170, 4, 6, 1}, {173, 4, 2, 2}, {174, 4, 3, 26}, {176, 4, 8, 1}, {177, 4, 10, 1}, {181, 4, 8, 1},
				{183, 4, 2, 6}, {184, 4, 9, 18}, {185, 4, 7, 64}, {186, 4, 9, -1}, {187, 4, 5, -1}, {188, 4, 11, -1}, {189, 4, 4, -1},
				{64, 3, 32, 1}, {69, 3, 32, 1}, {167, 3, 7, 1}, {171, 2, 2, 12}, {73, 8, 7, 7}, {157, 8, 5, 8}, {165, 4, -1, 1}};
		for (int[] t : tables) {
			table(t[0], t[1], t[2] < 0 ? ResourceManager.getWidth(t[0]) : t[2], t[3]);
		}
		for (int id : IMAGES) {
			image(id);
		}
		for (int id : TEXTS) {
			text(id);
		}
		// Each sound's bytes must start with RIFF and hold WAVE at offset 8, the header of a WAV
		// file.
		for (int r = 0; r < 6; r++) { // sounds: WAV files
			byte[] wav = ResourceManager.getBytes(col(183, r, 0));
			assertEquals("RIFF", new String(wav, 0, 4));
			assertEquals("WAVE", new String(wav, 8, 4));
		}
		for (int r = 0; r < 7; r++) { // locations: name, image
			text(col(159, r, 0));
			image(col(159, r, 2));
		}
		for (int r = 0; r < 18; r++) { // avatars: picture, face
			image(col(184, r, 0));
			// Column 1 of an avatar row is a row index into table 171, whose column 0 holds the
			// face image.
			image(col(171, col(184, r, 1), 0));
		}
		for (int c = 0; c < 10; c++) {
			image(col(177, 0, c));
		}
		for (int c = 0; c < 32; c++) {
			text(col(64, 0, c));
			text(col(69, 0, c));
		}
		for (int c = 0; c < 6; c++) {
			text(col(170, 0, c));
		}
		for (int r = 0; r < 2; r++) {
			// Row 0 of table 173 is English and row 1 German: text 15 of each row's string table
			// is its language code.
			assertEquals(r == 0 ? "en" : "de", Midlet.tableText(col(173, r, 0), 15));
			text(col(173, r, 1));
		}
		// The menu layout: items on existing screens and types, soft keys that exist, their texts.
		int screens = ResourceManager.getHeight(185), types = ResourceManager.getHeight(188), keys = ResourceManager.getHeight(187);
		// Every menu item must name a type and a screen that exist (column 0 below the type count,
		// column 8 below the screen count); a negative text id in column 1 means the item has no
		// text.
		for (int r = 0; r < ResourceManager.getHeight(186); r++) {
			assertTrue(col(186, r, 0) < types && col(186, r, 8) < screens);
			assertTrue(col(186, r, 1) < 0 || Midlet.tableText(166, col(186, r, 1)) != null);
		}
		for (int r = 0; r < screens; r++) {
			// Each screen's type and both of its soft keys must be in range.
			assertTrue(col(185, r, 0) < types && col(185, r, 1) < keys && col(185, r, 2) < keys);
		}
		for (int r = 0; r < keys; r++) {
			text(col(187, r, 1));
		}
		for (int r = 0; r < ResourceManager.getHeight(189); r++) {
			// Both columns of table 189 are type indices and must be in range.
			assertTrue(col(189, r, 0) < types && col(189, r, 1) < types);
		}
		// Strings.get must give the same text as table 166 read directly.
		assertEquals(Strings.get(405), Midlet.tableText(166, 405));
	}

	/** A record of type (0x20 compressed) whose payload decompresses to 140 bytes. */
	private static Object decompress(int type, int width) throws Exception {
		// In the compressed stream the sentinel starts a command; any other byte is a literal.
		byte s = (byte) 0xF0; // the sentinel
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The header gives the width and a height of 1 as big-endian shorts, then 140 and 13 as
		// little-endian ints, then the sentinel; 13 is the sentinel plus the twelve bytes written
		// below.
		out.write(new byte[] {0, (byte) width, 0, 1, (byte) 140, 0, 0, 0, 13, 0, 0, 0, s});
		// Literals, the sentinel as a literal, a copy of 5 from 3 back (overlapping), a literal,
		// a copy of 131 (a two-byte varint) from 1 back.
		out.write(new byte[] {'A', 'B', s, 0, s, 5, 3, 'C', s, (byte) 0x81, 3, 1});
		int id = 3; // an unused id
		// readResource is private; or-ing 0x20 into the type asks for decompression, and the
		// result lands in resourceObjects[id].
		Midlet.call(null, ResourceManager.class, "readResource", new Class<?>[] {DataInputStream.class, int.class, int.class},
				new DataInputStream(new ByteArrayInputStream(out.toByteArray())), id, 0x20 | type);
		Object[] objects = (Object[]) Midlet.get(null, ResourceManager.class, "resourceObjects");
		Object data = objects[id];
		// The slot is cleared so the test's record does not stay among the loaded resources shared
		// by the other tests.
		objects[id] = null;
		return data;
	}

	@Test
	public void decompressesBytesShortsAndInts() throws Exception {
		byte[] plain = new byte[140];
		// Traced: A B, then 0xF0 from "s 0", then a copy of 5 from 3 back repeats A B 0xF0 A B,
		// giving 8 bytes. 'C' makes 9, and the length 0x81 then 3 gives (1 << 7) + 3 = 131, so
		// copying from 1 back fills 9 + 131 = 140.
		System.arraycopy(new byte[] {'A', 'B', (byte) 0xF0, 'A', 'B', (byte) 0xF0, 'A', 'B'}, 0, plain, 0, 8);
		java.util.Arrays.fill(plain, 8, 140, (byte) 'C');
		assertArrayEquals(plain, (byte[]) decompress(2, 140));
		short[] shorts = new short[70];
		// ByteBuffer reads big-endian, so the expected shorts and ints require the decoder to join
		// bytes high first; for example "A" then "B" as a short is 0x4142.
		ByteBuffer.wrap(plain).asShortBuffer().get(shorts);
		assertArrayEquals(shorts, (short[]) decompress(3, 70));
		int[] ints = new int[35];
		ByteBuffer.wrap(plain).asIntBuffer().get(ints);
		assertArrayEquals(ints, (int[]) decompress(4, 35));
		// The packs' compressed records: the avatars table (ints) and a string table (bytes).
		assertEquals(40, ResourceManager.getValueAt(184, 6, 0));
		assertEquals("en", Strings.get(15));
	}

	@Test
	public void aReloadedTableIsReadAfresh() throws Exception {
		int id = 3; // an unused id
		short[] types = (short[]) Midlet.get(null, ResourceManager.class, "resourceTypes");
		for (int value : new int[] {7, 9}) { // loaded, then loaded again as loadSubpack does
			types[id] = 0;
			Midlet.call(null, ResourceManager.class, "readResource", new Class<?>[] {DataInputStream.class, int.class, int.class},
					new DataInputStream(new ByteArrayInputStream(new byte[] {0, 1, 0, 1, 0, 0, 0, (byte) value})), id, 4);
			// The second pass must return the new value, not one kept from the earlier read.
			assertEquals(value, col(id, 0, 0));
		}
		((Object[]) Midlet.get(null, ResourceManager.class, "resourceObjects"))[id] = null;
	}
}

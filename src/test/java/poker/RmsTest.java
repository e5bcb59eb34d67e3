/*
 * Exercises ResourceManager's record store slot 0 with the MIDlet paused. save sets the options
 * and flushes them, and the store's version number shows whether a write took place. newStart
 * clears the manager's cached names and load mask, so the next getRmsInts reads from the store
 * instead of memory. All tests share one MIDlet and one store, so each starts by saving its own
 * values.
 */
package poker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import app.menu.MenuScreen;
import core.ResourceManager;

/**
 * The options record (RMS slot 0, store "poker_options"): ResourceManager writes it only when it
 * changed and reads back what it wrote; MenuScreen.initialize drops a record of the wrong length
 * and starts from the default options.
 */
public class RmsTest {
	@BeforeClass
	public static void startPaused() throws Exception {
		Midlet.start("Force-Locale: en");
		Midlet.waitFor("the main menu", 10000, () -> Midlet.screen() == 2);
		Midlet.pause();
	}

	private static int version() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("poker_options", false);
		try {
			// A record store's version rises with every change to it, so an unchanged version
			// proves that no write happened.
			return rs.getVersion();
		} finally {
			rs.closeRecordStore();
		}
	}

	private static void save(int... options) {
		ResourceManager.setRmsInts(0, options);
		ResourceManager.flushRms(0);
	}

	/** Forgets what ResourceManager holds of the record, as a new start of the MIDlet has nothing. */
	private static void newStart() {
		ResourceManager.setRmsNames(new String[] {"poker_options"});
		// With the mask cleared, no slot counts as loaded and the next read goes to the store.
		Midlet.set(null, ResourceManager.class, "rmsLoadedMask", 0);
	}

	@Test
	public void writesChangesOnlyAndReadsThemBack() throws Exception {
		save(0, 1, 0, 1, 0);
		int written = version();
		save(0, 1, 0, 1, 0);
		// Saving the same values leaves the version where it was.
		assertEquals(written, version());
		save(0, 0, 0, 1, 0);
		// One changed value gives exactly one write.
		assertEquals(written + 1, version());
		newStart();
		assertArrayEquals(new int[] {0, 0, 0, 1, 0}, ResourceManager.getRmsInts(0));
	}

	@Test
	public void aReadBeforeTheFlushKeepsTheChange() throws Exception {
		save(0, 1, 0, 1, 0);
		// A read between the set and the flush must return the pending values, and the flush
		// afterwards must still write them.
		ResourceManager.setRmsInts(0, new int[] {1, 1, 0, 1, 0});
		assertArrayEquals(new int[] {1, 1, 0, 1, 0}, ResourceManager.getRmsInts(0));
		ResourceManager.flushRms(0);
		newStart();
		assertArrayEquals(new int[] {1, 1, 0, 1, 0}, ResourceManager.getRmsInts(0));
	}

	@Test
	public void aRecordOfTheWrongLengthGivesTheDefaults() throws Exception {
		// Three ints instead of the five options make the record the wrong length.
		save(1, 1, 1);
		newStart();
		// initialize is private to MenuScreen, hence the reflective call on the game object.
		Midlet.call(Midlet.game(), MenuScreen.class, "initialize", new Class<?>[0]);
		String[] stores = RecordStore.listRecordStores(); // null for none
		// The store holding the bad record is deleted, not merely ignored.
		assertFalse(stores != null && Arrays.asList(stores).contains("poker_options"));
		assertEquals(0, Midlet.game().getOption(1)); // sound off
		assertEquals(5, ((int[]) Midlet.get(Midlet.game(), MenuScreen.class, "options")).length);
	}
}

/*
 * Pauses and restarts the running MIDlet through the emulator's MIDletAccess after opening screen
 * 44 and moving the focus, then checks three things: the frame counter stood still while paused,
 * and both the screen and the very same focused object survived. It then backs out to the main
 * menu and confirms no options store exists yet. Next it records the five option values and exits,
 * after which the engine instance must be gone and the store's first record must hold those five
 * ints in order.
 */
package poker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import core.GameEngine;
import game.poker.PokerGame;

/**
 * Job 9: the MIDlet paused and started again as the emulator does it keeps its screen and focus
 * and stands still meanwhile; Exit on the main menu saves the options and ends the MIDlet.
 */
public class PauseExitTest {
	/**
	 * True only when the options store exists; listRecordStores gives null when there are no
	 * stores at all, hence the null check before the lookup.
	 */
	private static boolean saved() throws Exception {
		String[] stores = RecordStore.listRecordStores();
		return stores != null && Arrays.asList(stores).contains("poker_options");
	}

	@Test
	public void pauseKeepsTheScreenAndExitSaves() throws Exception {
		PokerGame game = Midlet.start("Force-Locale: en");
		Midlet.waitFor("the main menu", 10000, () -> Midlet.screen() == 2);
		Midlet.open(408, 44);
		Midlet.key(Midlet.DOWN, Midlet.RIGHT);
		Object focus = game.getFocusedItem();

		MIDletAccess midlet = MIDletBridge.getMIDletAccess(game.getMidlet());
		midlet.pauseApp();
		Midlet.waitFor("the pause", 5000, () -> game.isPaused());
		// The short sleep lets any frame already under way finish, so the 500 ms comparison below
		// measures only paused time.
		Thread.sleep(100);
		int frame = game.getFrameCount();
		Thread.sleep(500);
		assertEquals(frame, game.getFrameCount());
		midlet.startApp();
		Midlet.frames(5);
		assertFalse(game.isPaused());
		assertEquals(44, Midlet.screen());
		// Compared by identity, not equality: the same object must hold the focus, which shows the
		// screen was not rebuilt on restart.
		assertTrue(focus == game.getFocusedItem());

		Midlet.key(Midlet.SOFT_RIGHT);
		Midlet.waitFor("the main menu", 5000, () -> Midlet.screen() == 2);
		assertFalse(saved()); // nothing changed so far
		// Read before exiting because the game is destroyed afterwards; these are the values the
		// saved record must match.
		int[] options = new int[5];
		for (int i = 0; i < 5; i++) {
			options[i] = game.getOption(i);
		}
		Midlet.key(Midlet.SOFT_RIGHT); // exit
		Midlet.waitFor("the end", 5000, () -> game.isDestroyed());
		assertEquals(null, GameEngine.getInstance());
		assertTrue(saved());
		RecordStore rs = RecordStore.openRecordStore("poker_options", false);
		// The record is decoded as five big-endian ints, the layout DataInputStream reads, in the
		// same order as the options array.
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(1)));
		int[] record = new int[5];
		for (int i = 0; i < 5; i++) {
			record[i] = in.readInt();
		}
		rs.closeRecordStore();
		assertArrayEquals(options, record);
	}
}

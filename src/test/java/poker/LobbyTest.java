/*
 * Drives the online lobby flow end to end against the local test server, which answers with a 300
 * ms delay. The steps are: the location and table lists and back, quick play, a private table,
 * watching a table and reading its stake level, then signing out and sitting at an offline table.
 * Each key press goes through Midlet and is followed by a wait on the screen id, so the next key
 * never lands on the screen before. The helpers read the focused item's text and leave a table
 * back to a given lobby.
 */
package poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static poker.Midlet.*;

import org.junit.Test;

import core.ResourceManager;
import game.player.Player;
import game.poker.PokerGame;
import game.poker.PokerRoom;
import game.poker.TextWidget;
import text.Strings;

/**
 * Job 12: the lobby lists, a lobby and back, quick play, a private table, watching a table (its
 * Info: the stake level's location) and an offline table after it.
 */
public class LobbyTest {
	/**
	 * Casts the focused item to TextWidget, so this only works on screens whose focused item is a
	 * text widget, such as the lobby lists.
	 */
	private static String focused() {
		return ((TextWidget) game().getFocusedItem()).getValue();
	}

	/** At the table (43) until the seat question ends; left again with the left soft key and yes: no seat kept. */
	private static void leaveTo(int lobby) {
		key(SOFT_LEFT);
		waitFor("leave the table?", 5000, () -> screen() == 13);
		key(FIRE);
		waitFor("the lobby", 10000, () -> screen() == lobby);
		// Leaving must give the local player seat -1, so each later step starts with no seat held.
		assertEquals("the user's seat in the lobby", -1, Player.getLocalPlayer().getSeat());
	}

	@Test
	public void walksTheLobbies() throws Exception {
		Online.start("--delay-ms", "300");
		Online.signIn("232");
		PokerRoom room = game().getTable();
		Player me = Player.getLocalPlayer();

		key(FIRE); // Tables: the locations
		waitFor("the locations", 10000, () -> screen() == 45);
		// The first location is focused on entry, and its label carries a number in parentheses.
		assertEquals("Riverside (6)", focused());
		key(DOWN, FIRE); // Harbour: its tables
		waitFor("the tables", 10000, () -> screen() == 46);
		// Only the start of the label is checked, so whatever follows the first digit of the count
		// may vary.
		assertTrue(focused().startsWith("Harbour 1 (3"));
		key(SOFT_RIGHT); // the previous lobby
		waitFor("the locations again", 10000, () -> screen() == 45);
		key(SOFT_RIGHT);
		waitFor("the online home", 5000, () -> screen() == 34);

		key(DOWN, FIRE); // quick play: seated at once
		// Quick play seats the user directly, so seat picking must already be over when the table
		// shows.
		waitFor("a seat at a table", 10000, () -> screen() == 43 && me.isSeated() && !room.isSeatPicking());
		leaveTo(45);

		key(SOFT_RIGHT);
		waitFor("the online home", 5000, () -> screen() == 34);
		key(DOWN, DOWN, DOWN, FIRE); // private table: stakes 10/20, then a location, then yes
		waitFor("the private table's settings", 5000, () -> screen() == 36);
		// RIGHT moves the stakes setting; DOWN and the left soft key go on to the location list
		// for the new table.
		key(RIGHT, DOWN, SOFT_LEFT);
		waitFor("the locations for it", 10000, () -> screen() == 45);
		key(DOWN, FIRE);
		waitFor("create it?", 5000, () -> screen() == 53);
		key(FIRE);
		waitFor("the private table", 10000, () -> screen() == 43 && me.isSeated());
		// The location chosen with DOWN, FIRE is the second one, id 1, and the single RIGHT press
		// on the stakes gives small blind index 1.
		assertEquals(1, room.getLocationId());
		assertEquals(1, game().getSmallBlindIndex());
		leaveTo(45);

		key(SOFT_RIGHT);
		waitFor("the online home", 5000, () -> screen() == 34);
		key(DOWN, DOWN, FIRE); // watch: a location, a table, no seat picking
		waitFor("the locations to watch", 10000, () -> screen() == 45);
		key(FIRE);
		waitFor("the tables to watch", 10000, () -> screen() == 46);
		key(FIRE);
		waitFor("watching", 10000, () -> screen() == 43 && room.isWatchMode() && game().isSpectating());
		// Twenty frames give the watch view time to settle before checking that no seat picking
		// started.
		frames(20);
		assertFalse(room.isSeatPicking());
		key(SOFT_RIGHT, UP, FIRE); // the table menu's Info: the stake level, Riverside's (0: table 159's row 6)
		waitFor("the stake level", 5000, () -> screen() == 52);
		// The stake string the resource table gives for the watched location must equal string 9,
		// the text this Info screen shows.
		assertEquals(Strings.get(ResourceManager.getValueAt(159, 6, 0)), Strings.get(9));
		// Paints one frame with the loop paused and counts draws of the image PokerGame.roomImage
		// returns for 6; it must be drawn exactly once.
		paused(() -> assertEquals(1, new Frame().count(PokerGame.roomImage(6))));
		key(SOFT_RIGHT);
		waitFor("the table again", 5000, () -> screen() == 43);
		leaveTo(45);
		key(SOFT_RIGHT);
		waitFor("the online home", 5000, () -> screen() == 34);
		key(SOFT_RIGHT); // sign out, then an offline table: out of watch mode, a seat and a hand
		waitFor("the main menu", 5000, () -> screen() == 2);
		// Table.sit enters the offline table from the main menu. The hand counts as dealt once the
		// phase is preflop and the user's first hole card is above 0.
		Table.sit(405, 37);
		waitFor("the first hand", 10000, () -> room.getPhase() == PokerRoom.PHASE_PREFLOP && Table.me().getHoleCards()[0] > 0);
	}
}

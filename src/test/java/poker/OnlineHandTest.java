/*
 * Plays one online hand through the local test server with a 200 ms delay: a minimum raise, then
 * fire on each of the user's turns until a result row is marked. In the next hand the user folds,
 * stands up, watches a hand and leaves. myTurn holds when the active seat is the user's and no
 * action is waiting for the server, which keeps the loop from pressing twice on one turn. marked
 * scans result rows 0 to 7.
 */
package poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static poker.Midlet.*;

import org.junit.Test;

import game.player.Player;
import game.poker.PokerRoom;

/**
 * Job 13: a hand at an online table. The user's raise goes to the stand-in and comes back as the
 * table's event on screen 43, the hand ends with a result row for the user, the next hand starts
 * (the user's turn again); he folds and stands up, watches the next hand from the table, and
 * leaving returns to the lobby.
 */
public class OnlineHandTest {
	private static boolean marked() {
		for (int row = 0; row < 8; row++) {
			if (game().isMarked(row)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void playsAHandToItsResult() throws Exception {
		Online.start("--delay-ms", "200");
		Online.signIn("232");
		PokerRoom room = game().getTable();
		Player me = Player.getLocalPlayer();
		Midlet.Condition myTurn = () -> room.getActiveSeat() == me.getSeat() && !room.isActionSent();
		key(DOWN, FIRE); // quick play
		waitFor("my turn", 60000, () -> screen() == 43 && me.isSeated() && myTurn.holds());
		// The minimum raise is read before pressing, since the bet the server sends back must
		// equal it.
		long raise = room.getMinRaise();
		frames(10); // the action list slides in
		key(UP, RIGHT, FIRE); // raise by the least
		waitFor("the raise back from the server", 20000, () -> me.getBetAmount() == raise);
		// Check or call (fire) on the next turns, until the hand's result lists the user.
		long end = System.currentTimeMillis() + 60000;
		while (!marked()) {
			assertTrue("the result", System.currentTimeMillis() < end);
			if (myTurn.holds()) {
				frames(10);
				key(FIRE);
			}
			frames(1);
		}
		waitFor("my turn in the next hand", 90000, myTurn);
		// The fold is sent through Table.act; the wait below expects the player's state to become
		// 8.
		Table.act(31);
		waitFor("the fold", 20000, () -> me.getState() == 8);
		key(SOFT_LEFT); // "Stand up": the seat is freed, the user stays at the table and sees the next hand
		assertEquals(43, screen());
		waitFor("off the seat", 20000, room::isSeatPicking);
		boolean[] ended = {false};
		// ended records that a showdown or later phase has been seen; only after that does preflop
		// count as the next hand rather than the one still running.
		waitFor("the next hand", 90000, () -> (ended[0] |= room.getPhase() >= PokerRoom.PHASE_SHOWDOWN) && room.getPhase() == PokerRoom.PHASE_PREFLOP);
		assertEquals(43, screen());
		key(SOFT_LEFT);
		waitFor("leave the table?", 5000, () -> screen() == 13);
		key(FIRE);
		waitFor("the lobby", 10000, () -> screen() == 45);
	}
}

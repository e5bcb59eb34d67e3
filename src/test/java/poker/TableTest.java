/*
 * Plays whole hands at an offline table by reacting to whatever the screen offers. It records each
 * event in flags until done() holds and it is the user's turn again. The main loop alternates
 * look(), which inspects the room and latches what it has seen, with one action chosen from the
 * flags: the first action of a hand goes all-in or raises, and later actions check, call or fold.
 * After the loop it forces a deal, opens the Info screen and leaves the table.
 */
package poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.game.GameScreen;
import game.player.Player;
import game.poker.PokerRoom;
import jci.net.GameController;
import text.Strings;

/**
 * Job 4: an offline table at the second location, opened with the left soft key. The user sits
 * down, the blinds are posted and the cards dealt; he goes all-in, raises with the bet picker,
 * checks and calls, and folds in his hands; the board gets its flop, turn and river; results show
 * and the left soft key starts the next hand (once with the leave question at once, answered No
 * while its cards are dealt: they show); the table menu's Info shows the location and its
 * blinds; he leaves through the leave question (screen 13) back to the main menu.
 */
public class TableTest {
	/**
	 * Latches: each one turns true once its event has been seen and never turns false again.
	 */
	private boolean askedInDeal, blinds, cards, checkOrCall, raise, fold, allIn, result, nextHand;
	/**
	 * board is how far the community cards have come, in order, within one hand; hands counts
	 * finished hands in which the user had acted.
	 */
	private int board, hands;

	/**
	 * The board must have reached 5 within one hand; all the other flags being set is not enough.
	 */
	private boolean done() {
		return askedInDeal && blinds && cards && checkOrCall && raise && fold && allIn && result && nextHand && board == 5;
	}

	/** Notes what the table shows now. */
	private void look() {
		PokerRoom room = Table.room();
		int small = 0, big = 0;
		for (int s = 0; s < 8; s++) {
			Player p = Player.getPlayerBySeat(s);
			// The small blind is recognised as state 10 with 10 chips bet and the big blind as
			// state 11 with 20; exactly one of each must be present.
			small += p != null && p.getState() == 10 && p.getBetAmount() == 10 ? 1 : 0;
			big += p != null && p.getState() == 11 && p.getBetAmount() == 20 ? 1 : 0;
		}
		blinds |= small == 1 && big == 1;
		byte[] hole = Table.me().getHoleCards();
		// Both hole cards must be positive, so face-down (-2) or empty (0) bytes leave cards
		// unset.
		cards |= room.getPhase() >= PokerRoom.PHASE_PREFLOP && hole[0] > 0 && hole[1] > 0;
		int n = Table.boardCount();
		// Only the next step is accepted: 0 to 3 on the flop, then 3 to 4, then 4 to 5; a jump
		// such as 0 to 4 leaves board unchanged.
		if (n == board + 1 || n == 3 && board == 0) {
			board = n; // flop, turn and river in order, in one hand
		} else if (n == 0 && board < 5) {
			// A new hand (no cards) resets the progress unless the river was already reached in
			// order, which keeps 5 for good.
			board = 0;
		}
		if (Midlet.game().isPlayerTurn() && !result) {
			long[] net = (long[]) Midlet.get(Midlet.game(), game.poker.PokerGame.class, "resultAmounts");
			// For example {30, -10, -20}: the first entry is a gain and all the entries together
			// add up to zero.
			assertTrue(net.length > 1 && net[0] > 0 && java.util.Arrays.stream(net).sum() == 0); // the winner first, no chip lost
			result = true;
		}
	}

	@Test
	public void playsHandsAndLeaves() throws Exception {
		Midlet.start("Force-Locale: en");
		Midlet.waitFor("the main menu", 10000, () -> Midlet.screen() == 2);
		// Item 405 on carousel 37, then RIGHT moves to the second location, which getSelection
		// reports as 1.
		Midlet.open(405, 37);
		Midlet.key(Midlet.RIGHT);
		assertEquals(1, Midlet.game().getSelection());
		// "Play", tapped: let go in the tick before the table opens, that tick still sees it down.
		// The table opens with seat picking, and the leave question (13) does not open.
		Midlet.game().keyPressed(Midlet.SOFT_LEFT);
		Midlet.frames(1);
		Midlet.game().keyReleased(Midlet.SOFT_LEFT);
		Midlet.frames(4);
		assertEquals(43, Midlet.screen());
		Table.pick();
		assertEquals(2000, Table.me().getValue()); // the buy-in: 100 big blinds
		int turn = 0;
		boolean over = false;
		// Five minutes of wall-clock time bound the loop; done() is asserted after it.
		long end = System.currentTimeMillis() + 300000;
		// Until all is seen and it is his turn: the table waits there (on a result the left key is Continue).
		while (!(done() && Table.offered() != null) && System.currentTimeMillis() < end) {
			look();
			if (Midlet.screen() == 2) {
				// Out of chips (or all won): the game's message, then a new table.
				Midlet.key(Midlet.FIRE);
				Table.sit(405, 37);
			} else if (Midlet.game().isPlayerTurn()) {
				Midlet.key(Midlet.SOFT_LEFT); // "Continue" on the result: the next hand, and no leave question
				assertFalse(Midlet.screen() == 13);
				over = true;
				// Runs only once, right after Continue, while the result is gone and the table
				// screen still shows.
				if (!askedInDeal && !Midlet.game().isPlayerTurn() && Midlet.screen() == 43) {
					// At once the leave question: the next hand is dealt behind it (its events held until forced), then No.
					Midlet.key(Midlet.SOFT_LEFT);
					assertEquals(13, Midlet.screen());
					Midlet.waitFor("the deal behind the question", 10000, () -> Table.room().getPhase() == PokerRoom.PHASE_PREFLOP);
					Midlet.focus(424);
					Midlet.key(Midlet.FIRE);
					Midlet.waitFor("his cards", 5000, () -> (Boolean) Midlet.get(Midlet.game(), GameScreen.class, "allDone") || Table.me().getPhase() == 0);
					askedInDeal = true;
				}
			} else if (Table.offered() != null) {
				// A result followed by an offer while turn is nonzero means the user acted in the
				// previous hand, so that hand counts as finished.
				if (over && turn > 0) {
					hands++;
					turn = 0;
				}
				over = false;
				// The next hand counts once a finished hand is followed by blinds and cards having
				// been seen.
				nextHand |= hands > 0 && blinds && cards;
				// turn++ always runs, so after this check turn is at least 1; the all-in is tried
				// on the first action of a hand, once per run.
				if (turn++ == 0 && !allIn && Table.offers(22)) {
					long amount = Table.room().getAllInAmount(); // all he has, up to what another can match
					Table.act(22);
					Midlet.waitFor("the all-in", 5000, () -> Table.me().getState() == 6);
					assertEquals(amount, Table.me().getBetAmount());
					allIn = true;
				} else if (turn == 1 && !raise && Table.offers(21)) {
					long call = Table.room().getCallAmount(), amount = Table.act(21);
					Midlet.waitFor("the raise", 5000, () -> Table.me().getState() == 5);
					assertEquals(amount, Table.me().getBetAmount());
					// The raise must put in more than a call would have cost.
					assertTrue(amount > call);
					raise = true;
				} else if (checkOrCall && board == 5 && !fold) {
					Table.act(31);
					Midlet.waitFor("the fold", 5000, () -> Table.me().getState() == 8);
					fold = true;
				} else {
					// Otherwise the cheapest action offered: check, then call, then fold.
					int action = Table.offers(19) ? 19 : Table.offers(20) ? 20 : 31;
					Table.act(action);
					// The expected player states are 3 after a check, 4 after a call and 8 after a
					// fold.
					Midlet.waitFor("the action", 5000, () -> Table.me().getState() == (action == 19 ? 3 : action == 20 ? 4 : 8));
					checkOrCall |= action != 31;
				}
			} else {
				Midlet.frames(2);
			}
		}
		assertTrue("blinds " + blinds + " cards " + cards + " check/call " + checkOrCall + " raise " + raise + " fold " + fold + " all-in "
				+ allIn + " board " + board + " result " + result + " next hand " + nextHand, done());

		if (Midlet.screen() != 43) {
			Table.sit(405, 37);
		}
		// A deal where the seat after the dealer is empty (as the hole cards' event starts it): the cards fly.
		int dealer = Table.room().getDealerSeat(), empty = 0;
		// Finds the lowest seat with no seated player; the loop assumes one exists.
		while (Player.getPlayerBySeat(empty) != null && Player.getPlayerBySeat(empty).isSeated()) {
			empty++;
		}
		// This is the seat before the empty one, wrapping round eight seats: empty 0 gives 7 and
		// empty 3 gives 2. With the dealer there, the seat after him is empty.
		int before = (empty + 7) % 8;
		Midlet.paused(() -> {
			Midlet.set(Table.room(), PokerRoom.class, "dealerSeat", before);
			for (int s = 0; s < 8; s++) {
				if (Player.getPlayerBySeat(s) != null && Player.getPlayerBySeat(s).isSeated()) {
					Player.getPlayerBySeat(s).markWaiting();
				}
			}
			Midlet.call(Midlet.game(), GameScreen.class, "announcePlayer", new Class<?>[] {Player.class, int.class}, Player.getPlayerBySeat(before), before);
			Midlet.call(Midlet.game(), GameScreen.class, "startDealing", new Class<?>[] {int.class}, 0);
		});
		Midlet.frames(2);
		// Two frames after the start, allDone must still be false, so the cards are being dealt
		// out over several frames; it must then turn true within five seconds.
		assertFalse((Boolean) Midlet.get(Midlet.game(), GameScreen.class, "allDone"));
		Midlet.waitFor("the deal", 5000, () -> (Boolean) Midlet.get(Midlet.game(), GameScreen.class, "allDone"));
		// Puts the original dealer back before the menus are used.
		Midlet.set(Table.room(), PokerRoom.class, "dealerSeat", dealer);
		Midlet.key(Midlet.SOFT_RIGHT, Midlet.UP, Midlet.UP, Midlet.FIRE); // the table menu's Info
		Midlet.waitFor("the table info", 5000, () -> Midlet.screen() == 51);
		// The text itself is the assertion message, so a mismatch shows it; only the start is
		// fixed, since the player count after it varies.
		assertTrue(Strings.get(590), Strings.get(590).startsWith("Corner Bar\nSm. blind: 10\nBig blind: 20\nPlayers: "));
		Midlet.key(Midlet.SOFT_RIGHT);
		Midlet.waitFor("the table", 5000, () -> Midlet.screen() == 43);
		Midlet.key(Midlet.SOFT_LEFT);
		Midlet.waitFor("the leave question", 5000, () -> Midlet.screen() == 13);
		Midlet.key(Midlet.SOFT_RIGHT); // "back": still at the table
		Midlet.waitFor("the table", 5000, () -> Midlet.screen() == 43);
		assertTrue(Table.me().isSeated());
		Midlet.key(Midlet.SOFT_LEFT);
		Midlet.waitFor("the leave question", 5000, () -> Midlet.screen() == 13);
		Midlet.focus(423);
		Midlet.key(Midlet.FIRE); // yes
		Midlet.waitFor("the main menu", 5000, () -> Midlet.screen() == 2);
		// Once the offline table is left, the controller reports not offline.
		assertFalse(GameController.getInstance().isOffline());
		assertFalse(Table.me().isSeated());
	}
}

/*
 * Runs a tournament by folding every hand and zeroing stacks in the controller's table between
 * hands. After each step it checks the stage, the blinds and the seat count: a computer player
 * out, a stage won, the last stage won, and a tournament lost. bust() must run while the result
 * shows, because it edits the stacks and then presses fire to go on; message() then waits for the
 * stage message. Stages are read and set through GameController's static methods, which lets the
 * test skip stages 2 to 5.
 */
package poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.player.Player;
import game.poker.PokerRoom;
import game.poker.PokerTable;
import jci.net.GameController;
import text.Strings;

/**
 * Job 5: a tournament from the tournament carousel (screen 56). PokerTable's simulated mode: a
 * player without chips leaves before the next hand; when the user has all the chips the next
 * stage starts at the next location with higher blinds; the last stage won, or the user out of
 * chips, ends the tournament. The user folds and fast-forwards each hand; the test takes the
 * chips away between hands.
 */
public class TournamentTest {
	private static final GameController C = GameController.getInstance();

	private static long blind() {
		return (Long) Midlet.get(Table.room(), PokerRoom.class, "smallBlind");
	}

	/**
	 * Counts seats that hold a player object, seated or not.
	 */
	private static int seated() {
		int n = 0;
		for (int s = 0; s < 8; s++) {
			n += Player.getPlayerBySeat(s) != null ? 1 : 0;
		}
		return n;
	}

	/** Plays the hand to its result: the user folds and fast-forwards. */
	private static void foldHand() {
		Midlet.waitFor("the user's turn or the result", 20000, () -> Table.offered() != null || Midlet.game().isPlayerTurn());
		// If the result already shows, the user had nothing to do; otherwise he folds, and auto
		// action 1 plays out the rest of the hand.
		if (!Midlet.game().isPlayerTurn()) {
			Table.act(31);
			Midlet.game().setAutoAction(1);
		}
		Midlet.waitFor("the result", 20000, () -> Midlet.game().isPlayerTurn());
	}

	/** While the result shows: the chips of the computer players (or the user's) are gone; the next hand. */
	private static void bust(boolean computers, int count) {
		Midlet.paused(() -> {
			PokerTable t = (PokerTable) Midlet.get(C, GameController.class, "table");
			long[] stacks = (long[]) Midlet.get(t, PokerTable.class, "seatStacks");
			int[] ids = (int[]) Midlet.get(t, PokerTable.class, "seatPlayerIds");
			for (int s = 0, n = 0; s < 8 && n < count; s++) {
				// The id 18 is taken as the user. With computers true, every other occupied seat
				// is zeroed; with false, only that seat is. At most count seats are zeroed, and
				// negative ids mark empty seats.
				if (ids[s] >= 0 && (ids[s] == 18) != computers) {
					stacks[s] = 0;
					n++;
				}
			}
		});
		// Presses fire at most three times, and stops once the result is gone or the game screen
		// is closed.
		for (int i = 0; i < 3 && Midlet.game() != null && Midlet.game().isPlayerTurn(); i++) {
			Midlet.key(Midlet.FIRE);
		}
	}

	/** The message that ended a stage, closed with fire. */
	private static void message(int text) {
		Midlet.waitFor("the message", 10000, () -> (Boolean) Midlet.get(Midlet.game(), game.poker.PokerGame.class, "messageShown"));
		assertEquals(Strings.get(text), Strings.get(599));
		Midlet.key(Midlet.FIRE);
	}

	@Test
	public void stagesAdvanceUntilWonOrLost() throws Exception {
		Midlet.start("Force-Locale: en");
		Midlet.waitFor("the main menu", 10000, () -> Midlet.screen() == 2);
		Table.sit(406, 56);
		assertTrue(C.isTournament());
		assertEquals(0, GameController.getTournamentStage());
		assertEquals(5, blind());
		assertEquals(4, seated()); // three computer players at stage 0

		foldHand();
		int out = -1;
		// out ends as the first seat held by a computer player; the loop stops as soon as one is
		// found.
		for (int s = 0; s < 8 && out < 0; s++) {
			out = Player.getPlayerBySeat(s) != null && !Player.getPlayerBySeat(s).isLocal() ? s : -1;
		}
		int before = seated();
		// One computer player without chips must be gone before the next hand.
		bust(true, 1);
		int gone = out;
		Midlet.waitFor("the next hand", 20000, () -> Table.room().getPhase() >= PokerRoom.PHASE_PREFLOP && Table.room().getPhase() <= PokerRoom.PHASE_RIVER);
		assertNull(Player.getPlayerBySeat(gone));
		assertTrue(seated() < before);

		foldHand();
		// Seven covers every computer seat, so the user holds all the chips and the next stage
		// begins.
		bust(true, 7);
		// Stage index 1 is the second stage; its table opens with seat picking.
		Midlet.waitFor("stage 2", 20000, () -> GameController.getTournamentStage() == 1 && Table.room().isSeatPicking());
		message(294);
		Midlet.key(Midlet.FIRE);
		Midlet.waitFor("a seat", 5000, () -> Table.me().isSeated() && !Table.room().isSeatPicking());
		assertEquals(10, blind());
		assertEquals(5, seated());

		foldHand();
		// Jumping to stage 5 means the next stage won moves to 6, the last one.
		GameController.setTournamentStage(5); // stages 2..5 won alike
		bust(true, 7);
		Midlet.waitFor("the last stage", 20000, () -> GameController.getTournamentStage() == 6 && Table.room().isSeatPicking());
		message(294);
		Midlet.key(Midlet.FIRE);
		Midlet.waitFor("a seat", 5000, () -> Table.me().isSeated() && !Table.room().isSeatPicking());
		assertEquals(250, blind());
		assertEquals(8, seated());
		foldHand();
		bust(true, 7);
		// Winning the last stage returns to the main menu with message 294, and the stage goes
		// back to 0.
		Midlet.waitFor("the end: won", 20000, () -> Midlet.screen() == 2);
		message(294);
		assertEquals(0, GameController.getTournamentStage());
		assertFalse(C.isOffline());

		// A new tournament starts again with a small blind of 5.
		Table.sit(406, 56);
		assertEquals(5, blind());
		foldHand();
		// Zeroing the user's own stack ends the tournament as lost, with message 295.
		bust(false, 1);
		Midlet.waitFor("the end: lost", 20000, () -> Midlet.screen() == 2);
		message(295);
		assertEquals(0, GameController.getTournamentStage());
		assertFalse(C.isTournament());
	}
}

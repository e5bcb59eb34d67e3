/*
 * Builds PokerTable objects directly while the MIDlet's loop is paused and steers them by writing
 * their private fields through Midlet.get and Midlet.set. open seats the user and two computer
 * players. deal forces stacks, board and hole cards for one hand. act either calls
 * applyPlayerAction for the user or plants a pending action for a computer seat, then runs one
 * updateTable step. The checks read the ACTIONS, RESULT, BLINDS and GAME_START events drained from
 * GameController's static queue, which is shared, so each helper drains it and every check sees
 * only the events of its own step.
 */
package poker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import game.player.GameEvents;
import game.poker.PokerTable;
import jci.net.GameController;

/**
 * The betting and pot rules of PokerTable, on tables driven here inside the MIDlet's JVM (its game
 * loop paused): the actions offered with their call and minimum raise, side pots of two all-ins,
 * a split pot and its odd chip, blinds that double, a player without chips leaving, a computer
 * player judging its hand by the cards shown. Cards and stacks are set for each hand; the winners
 * come from PokerTable's evaluator and the events GameController queues.
 */
public class PotTest {
	/**
	 * Action codes as the ACTIONS event lists them; offer sorts the offered codes, so expected
	 * lists must be written in ascending order, as these constants are.
	 */
	private static final int CHECK = 19, CALL = 20, RAISE = 21, ALL_IN = 22, FOLD = 31;
	private PokerTable table;
	private int[] seats; // the user (seat 0), then the computer players in seat order

	@BeforeClass
	public static void startPaused() throws Exception {
		Midlet.start("Force-Locale: en");
		Midlet.waitFor("the main menu", 10000, () -> Midlet.screen() == 2);
		// With the game loop paused, only the tests' own updateTable calls move the tables
		// forward.
		Midlet.pause();
	}

	private Object get(String field) {
		return Midlet.get(table, PokerTable.class, field);
	}

	private void set(String field, Object value) {
		Midlet.set(table, PokerTable.class, field, value);
	}

	/** A card: rank (A 2..9 T J Q K) and suit (h s d c). */
	private static byte c(String s) {
		// The suit index goes in the high nibble and the rank (1..13) in the low one; for example
		// "Kd" gives suit 2 and rank 13, so 2 << 4 | 13 = 45.
		return (byte) ("hsdc".indexOf(s.charAt(1)) << 4 | "A23456789TJQK".indexOf(s.charAt(0)) + 1);
	}

	/** The events queued since the last call. */
	@SuppressWarnings("unchecked")
	private static List<GameEvents> events() {
		// The queue is a static field of GameController, so no receiver object is passed.
		Vector<GameEvents> queue = (Vector<GameEvents>) Midlet.get(null, GameController.class, "queue");
		// Copying and clearing under the vector's lock keeps an event queued by another thread
		// from slipping in between the two steps and being lost.
		synchronized (queue) {
			List<GameEvents> list = new ArrayList<>(queue);
			queue.clear();
			return list;
		}
	}

	private static GameEvents last(List<GameEvents> events, int type) {
		GameEvents found = null;
		for (GameEvents e : events) {
			// Keeps overwriting, so the last matching event wins; the result is null when none
			// matches.
			found = e.getType() == type ? e : found;
		}
		return found;
	}

	/** A cash table: the user at seat 0 and two computer players, blinds 10/20 (or 5/10). */
	private void open(int smallBlind, int blindIncrease) {
		table = new PokerTable();
		table.startGame("Me", 1, 0, smallBlind, blindIncrease, 2);
		table.seatPlayer((byte) 0);
		int[] ids = (int[]) get("seatPlayerIds");
		seats = new int[3];
		// Walks seats 1..7 and stores the occupied ones, in seat order, into seats[1] and
		// seats[2]; seats[0] stays 0 for the user, and a negative id marks a free seat.
		for (int s = 1, n = 1; s < 8; s++) {
			if (ids[s] >= 0) {
				seats[n++] = s;
			}
		}
		// Drains the events of seating, so the first offer read later comes from the hand itself.
		events();
	}

	/** The next hand with these stacks and cards (hole cards by seats' order); the user deals. */
	private void deal(long[] stacks, byte[][] hole, byte[] board) {
		set("gameState", 6);
		set("dealerSeat", seats[2]);
		// The stacks are written into the table's own array rather than a new one, so the table
		// uses them when the hand starts.
		long[] seatStacks = (long[]) get("seatStacks");
		for (int i = 0; i < 3; i++) {
			seatStacks[seats[i]] = stacks[i];
		}
		table.tryStartHand((byte) 0);
		// Written after tryStartHand so the forced board replaces whatever the hand start dealt.
		System.arraycopy(board, 0, (byte[]) get("boardCards"), 0, 5);
		byte[][] holeCards = (byte[][]) get("holeCards");
		for (int i = 0; i < 3; i++) {
			holeCards[seats[i]] = hole[i].clone();
			// The hand type is set from PokerTable's own evaluator because the hole cards were
			// swapped in after the deal.
			Midlet.call(table, PokerTable.class, "setSeatHandType", new Class<?>[] {int.class, int.class}, seats[i],
					PokerTable.evaluateHand(hole[i], board));
		}
	}

	/** The seat to act takes action (the user through applyPlayerAction), then the table moves on. */
	private void act(int who, int action, long amount) {
		// Keeps the script honest: the seat acting must be the one the table expects next,
		// otherwise the sequence has drifted.
		assertEquals(seats[who], get("actionSeat"));
		if (who == 0) {
			table.applyPlayerAction((byte) 0, action, amount);
		} else {
			set("pendingAction", action);
			set("raiseAmount", amount);
			set("actionPending", true);
		}
		set("actionTimer", 0);
		// With actionTimer at zero, this one updateTable step applies the action at once instead
		// of waiting out a timer.
		table.updateTable();
	}

	/** The offer of the seat to act: [call, all-in, min raise, max raise], after the actions offered. */
	private static long[] offer(List<GameEvents> events, int who, int[] seats, int... actions) {
		GameEvents e = last(events, GameEvents.ACTIONS);
		assertEquals(seats[who], e.getSeat());
		// getInts()[0] is the number of offered actions and the codes follow it; sorting makes the
		// offering order irrelevant.
		int[] offered = java.util.Arrays.copyOfRange(e.getInts(), 1, 1 + e.getInts()[0]);
		java.util.Arrays.sort(offered);
		assertArrayEquals(actions, offered);
		// The longs are [call, all-in, min raise, max raise], as the tests compare them.
		return e.getLongs();
	}

	/** Runs the board out to the result; returns the RESULT event. */
	private GameEvents result() {
		List<GameEvents> all = new ArrayList<>();
		// Steps at most 400 times; with no RESULT event by then the result is null and
		// assertResult fails on it.
		for (int i = 0; i < 400 && last(all, GameEvents.RESULT) == null; i++) {
			table.updateTable();
			all.addAll(events());
		}
		return last(all, GameEvents.RESULT);
	}

	private void assertResult(GameEvents result, int[] order, long[] net) {
		// rows[0] is the row count; each row takes 8 bytes from index 1 with the seat first, so
		// row i's seat sits at 1 + 8 * i.
		byte[] rows = result.getBytes();
		assertEquals(order.length, rows[0]);
		for (int i = 0; i < order.length; i++) {
			assertEquals(seats[order[i]], rows[1 + 8 * i]);
		}
		// The longs are each row's net win or loss, in the same order as the rows.
		assertArrayEquals(net, result.getLongs());
	}

	/** The strength (0..1024) the computer player at seats[1] samples for its cards on this board at this street (2 preflop .. 5 river). */
	private int strength(String hole, String board, int street) {
		open(10, 0);
		String[] h = hole.split(" "), b = board.split(" ");
		for (int i = 0; i < 5; i++) {
			((byte[]) get("boardCards"))[i] = c(b[i]);
		}
		((byte[][]) get("holeCards"))[seats[1]] = new byte[] {c(h[0]), c(h[1])};
		((int[]) get("seatPictureIndex"))[seats[1]] = 7; // the most samples: about 1000
		set("gameState", street);
		set("actionSeat", seats[1]);
		// prepareAiDecision starts the computer seat's sampling; pendingAction stays 1024 until it
		// has chosen, so updateTable is stepped until that changes.
		Midlet.call(table, PokerTable.class, "prepareAiDecision", new Class<?>[0]);
		while ((Integer) get("pendingAction") == 1024) {
			table.updateTable();
		}
		// The score is scaled by 512 over the number of samples; for example, a score of 1500 over
		// 1000 samples gives 768.
		return (Integer) get("aiStrengthScore") * 512 / (Integer) get("aiSamples");
	}

	@Test
	public void theComputerJudgesItsHandByTheCardsShownWithAcesHigh() {
		assertEquals(1024, strength("Th 9h", "Jh Qh 2c Kh 3d", 4)); // the turn's straight flush; the river still to come
		assertTrue(strength("7h 2d", "7c 7s 2h Kd 9c", 2) < 512); // preflop, not the full house of the hidden flop
		assertTrue(strength("Ah 3d", "Kc Qd Jh Ts 2c", 5) > 900); // the straight to the ace beats the one to the king
	}

	@Test
	public void twoAllInsMakeSidePotsAndTheLoserLeaves() {
		open(10, 0);
		deal(new long[] {1000, 100, 300}, new byte[][] {{c("Ad"), c("Ac")}, {c("9h"), c("9d")}, {c("Kd"), c("3s")}},
				new byte[] {c("2h"), c("7d"), c("9c"), c("Js"), c("4h")});
		// The user deals: seat 1 posts 10, seat 2 posts 20; the user acts first.
		long[] o = offer(events(), 0, seats, CALL, RAISE, ALL_IN, FOLD);
		assertArrayEquals(new long[] {20, 300, 40, 300}, o); // all-in capped at what another can match
		act(0, CALL, 20);
		o = offer(events(), 1, seats, CALL, RAISE, ALL_IN, FOLD);
		// Seat 1 has posted the small blind, so it needs only 10 more to call the 20.
		assertArrayEquals(new long[] {10, 100, 40, 100}, o);
		act(1, ALL_IN, 100);
		o = offer(events(), 2, seats, CALL, RAISE, ALL_IN, FOLD);
		assertArrayEquals(new long[] {80, 300, 180, 300}, o); // minimum raise: the bet plus the last raise (80)
		act(2, ALL_IN, 300);
		o = offer(events(), 0, seats, ALL_IN, FOLD); // a raise would exceed what anyone can match
		act(0, ALL_IN, 300);
		GameEvents result = result();
		// Trips win the main pot of 3 x 100; the aces the side pot of 2 x 200; the king high loses 300.
		assertResult(result, new int[] {1, 0, 2}, new long[] {200, 100, -300});
		// The second text of the result must be the evaluator's English name of the trips that
		// won.
		assertEquals("Three of a kind", result.getTexts()[1]);

		// Starting the next hand drops seat 2, which ended with no chips.
		table.tryStartHand((byte) 0);
		GameEvents start = last(events(), GameEvents.GAME_START);
		long[] d = start.getLongs();
		assertEquals(2, d[5]); // two players left: the user with 1100, seat 1 with 300
		// From index 6 the GAME_START longs come in seat and stack pairs: seat 0 with 1000 + 100
		// won, seats[1] with 100 + 200 won.
		assertArrayEquals(new long[] {0, 1100, seats[1], 300}, java.util.Arrays.copyOfRange(d, 6, 10));
	}

	@Test
	public void equalHandsSplitThePotAndTheFirstTakesTheOddChip() {
		open(5, 0);
		deal(new long[] {1000, 1000, 1000}, new byte[][] {{c("As"), c("Jd")}, {c("Ac"), c("Ts")}, {c("Ad"), c("Jc")}},
				new byte[] {c("Ah"), c("Kd"), c("8c"), c("7s"), c("2h")});
		events();
		// With blinds 5/10, the user's call matches the big blind.
		act(0, CALL, 10);
		act(1, CALL, 10);
		act(2, CHECK, 0);
		act(1, RAISE, 15); // the flop: the first bet is at least the big blind
		// Seat 2 faces 15, and the minimum raise is 30, the bet plus its 15. Each stack has 990
		// left after the 10 put in preflop.
		assertArrayEquals(new long[] {15, 990, 30, 990}, offer(events(), 2, seats, CALL, RAISE, ALL_IN, FOLD));
		act(2, CALL, 15);
		act(0, CALL, 15);
		// Each seat has put in 25 so far, 10 before the flop and 15 on it, so the pot is 75. The
		// turn and the river are then checked around.
		for (int street = 0; street < 2; street++) {
			act(1, CHECK, 0);
			act(2, CHECK, 0);
			act(0, CHECK, 0);
		}
		// Aces with K J 8 twice and aces with K T 8: the pot of 75 splits 38 (the first seat) and 37.
		assertResult(result(), new int[] {0, 2, 1}, new long[] {13, 12, -25});
	}

	@Test
	public void blindsDoubleAfterTheSetNumberOfHands() {
		open(10, 2);
		// Indexed by hand number 1..3, so index 0 stays 0 in the expected arrays.
		long[] blinds = new long[4];
		long[] raised = new long[4];
		for (int hand = 1; hand <= 3; hand++) {
			set("gameState", 6);
			table.tryStartHand((byte) 0);
			List<GameEvents> e = events();
			long[] b = last(e, GameEvents.BLINDS).getLongs();
			blinds[hand] = b[2] + b[5]; // small plus big blind
			// b[7] is 1 only on the hand where the blinds went up, hand 2 here.
			raised[hand] = b[7];
			long[] start = last(e, GameEvents.GAME_START).getLongs();
			// GAME_START's last long must carry the same small blind as the BLINDS event.
			assertEquals(b[2], start[start.length - 1]);
		}
		assertArrayEquals(new long[] {0, 30, 60, 60}, blinds); // hands 2, 3, 4: doubled at the second
		assertArrayEquals(new long[] {0, 0, 1, 0}, raised);
	}
}

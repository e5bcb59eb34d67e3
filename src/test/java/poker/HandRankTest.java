/*
 * Checks PokerTable.evaluateHand and handCategory on readable hands. card() packs a two-letter
 * card into a byte, and rank() turns the evaluated value back into text: the category number, then
 * the ranks of the chosen five cards read from the 4-bit card indexes the value holds. The first
 * test covers each category, including the ace-low straight and choices among extra pairs, trips
 * or suited cards; the second covers boards that are not complete, and hole cards that are hidden
 * or missing, which give 0.
 */
package poker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import game.poker.PokerTable;

/**
 * Hand ranking by PokerTable.evaluateHand and handCategory: the category of the best five of the
 * seven cards, and those five cards in the order that decides between equal categories (the
 * cards that make the hand, then the kickers by falling rank).
 */
public class HandRankTest {
	/**
	 * The ace comes first, so it has rank 1.
	 */
	private static final String RANKS = "A23456789TJQK";

	private static byte card(String s) {
		// The suit index goes into the high nibble and the rank plus 1 into the low one: + binds
		// before << and << before |, so "Kd" gives 2 << 4 | 13 = 45.
		return (byte) ("hsdc".indexOf(s.charAt(1)) << 4 | RANKS.indexOf(s.charAt(0)) + 1);
	}

	/** "category: best five" for two hole cards and up to five board cards ("-" for none). */
	private static String rank(String hole, String board) {
		String[] h = hole.split(" "), b = board.split(" ");
		byte[] holeCards = {card(h[0]), card(h[1])};
		byte[] boardCards = new byte[5];
		for (int i = 0; i < 5; i++) {
			// Missing or "-" board cards become 0.
			boardCards[i] = i < b.length && !b[i].equals("-") ? card(b[i]) : 0;
		}
		int value = PokerTable.evaluateHand(holeCards, boardCards);
		StringBuilder best = new StringBuilder(PokerTable.handCategory(value) + ":");
		for (int i = 0; i < 5; i++) {
			// 6 - i << 2 parses as (6 - i) << 2, so the five indexes are read from bits 24 down to
			// 8.
			int index = value >> (6 - i << 2) & 0xf; // board card 0-4, hole card 8-9, 15 none
			if (index != 15) {
				byte c = index >= 8 ? holeCards[index - 8] : boardCards[index];
				// The low nibble is the rank plus 1, so subtracting 1 gives the position in RANKS.
				best.append(' ').append(RANKS.charAt((c & 0xf) - 1));
			}
		}
		return best.toString();
	}

	@Test
	public void categoriesFromHighCardToRoyalFlush() {
		assertEquals("1: A K 9 7 5", rank("Ah Kd", "9c 7s 5h 3d 2c"));
		assertEquals("2: K K A Q J", rank("Kh Kd", "Ac Qs Jh 4d 2c"));
		assertEquals("3: A A K K Q", rank("Ah Ad", "Kc Ks Qh Qd 5c")); // the best two of three pairs
		assertEquals("4: 7 7 7 A K", rank("7h 7d", "7c As Kh 4d 2c"));
		assertEquals("5: A K Q J T", rank("Ah Kd", "Qc Js Th 4d 2c"));
		assertEquals("5: 5 4 3 2 A", rank("Ah 2d", "3c 4s 5h Kd Kc")); // the wheel
		assertEquals("5: 6 5 4 3 2", rank("Ah 2d", "3c 4s 5h 6d Kc"));
		assertEquals("6: K J 9 6 3", rank("Kh 2h", "Jh 9h 6h 3h Ac")); // six hearts: the best five
		assertEquals("7: K K K 7 7", rank("Kh Kd", "Kc 7s 7h 7d 2c")); // of two trips, the higher is the three
		assertEquals("7: 7 7 7 A A", rank("Ah Ad", "7c 7s 7h Kd 2c"));
		assertEquals("8: 9 9 9 9 A", rank("9h 9d", "9c 9s Ah Kd Qc"));
		assertEquals("9: 9 8 7 6 5", rank("9h 8h", "7h 6h 5h 4d Ac"));
		assertEquals("10: A K Q J T", rank("Ah Kh", "Qh Jh Th 9h 2c"));
	}

	@Test
	public void partialBoardsAndHiddenCards() {
		// With no board, only the pair counts and no kickers are listed.
		assertEquals("2: A A", rank("Ah Ad", "- - - - -")); // before the flop
		assertEquals("3: Q Q 9 9 K", rank("Qh 9d", "Qc 9s Kh - -"));
		// A hole card of -2 or 0 gives a value of 0 whatever the board.
		assertEquals(0, PokerTable.evaluateHand(new byte[] {-2, -2}, new byte[5])); // face down
		assertEquals(0, PokerTable.evaluateHand(new byte[] {0, card("Ah")}, new byte[5]));
	}
}

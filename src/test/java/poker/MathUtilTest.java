/*
 * Checks the random helpers against their bounds with seed 42 over 20000 rounds, and requires
 * every value of 0..100 and every one of 13 ranks to appear at least once. It then checks the
 * single-value, reversed and zero ranges, and that setting the same seed again replays the same
 * values. Two core helpers are also covered: Rect.keepWithin, and IntHashTable's put and remove on
 * keys that collide.
 */
package poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import core.Rect;
import core.hash.IntHashTable;
import core.math.MathUtil;

/**
 * The random numbers PokerTable draws: randomRange(lo, hi) with both ends included (percent rolls
 * 0..100, raise sizes lo..lo + 4, which may come out below lo and then give lo), randomBelow for
 * card ranks and suits, randomInt never negative (taken modulo seats and players), and a seed that
 * repeats its sequence. And the core helpers Rect (keepWithin) and IntHashTable (put).
 */
public class MathUtilTest {
	@Test
	public void rangesHoldTheirBoundsAndReachBothEnds() {
		MathUtil.setSeed(42);
		boolean[] seen = new boolean[101];
		boolean[] ranks = new boolean[13];
		for (int i = 0; i < 20000; i++) {
			int r = MathUtil.randomRange(0, 100);
			assertTrue(r >= 0 && r <= 100);
			seen[r] = true;
			int v = MathUtil.randomRange(3, 7);
			assertTrue(v >= 3 && v <= 7);
			int b = MathUtil.randomBelow(13);
			assertTrue(b >= 0 && b < 13);
			ranks[b] = true;
			assertTrue(MathUtil.randomInt() >= 0);
		}
		for (boolean s : seen) {
			assertTrue(s);
		}
		for (boolean s : ranks) {
			assertTrue(s);
		}
		// A range of one value can only give that value.
		assertEquals(5, MathUtil.randomRange(5, 5));
		assertEquals(5, MathUtil.randomRange(5, 2)); // an upper bound below the lower gives the lower
		// randomBelow(0) gives 0 instead of failing.
		assertEquals(0, MathUtil.randomBelow(0));
	}

	@Test
	public void aSeedRepeatsItsSequence() {
		MathUtil.setSeed(1234);
		int a = MathUtil.randomInt(), b = MathUtil.randomRange(0, 100);
		MathUtil.setSeed(1234);
		assertEquals(a, MathUtil.randomInt());
		assertEquals(b, MathUtil.randomRange(0, 100));
	}

	@Test
	public void keepWithinMovesARectThatFits() {
		Rect box = new Rect(), r = new Rect();
		box.set(0, 0, 100, 100);
		r.set(-5, 90, 20, 20); // sticks out left and below
		r.keepWithin(box);
		// Worked: left -5 shifts right by 5 to 0, so right is 20; bottom 110 shifts up by 10 to
		// 100, so top is 80; the size stays 20 by 20.
		assertTrue(r.left == 0 && r.right == 20 && r.top == 80 && r.bottom == 100);
	}

	@Test
	public void putKeepsOneSlotPerKey() {
		IntHashTable t = new IntHashTable(47);
		t.put(5, "a");
		t.put(52, "b"); // 52 % 47 == 5: the next slot
		t.remove(5);
		// Putting 52 again after its colliding neighbour 5 is removed must update its one entry,
		// or the get below would still find an older value after remove(52).
		t.put(52, "c");
		t.remove(52);
		assertNull(t.get(52));
		for (int i = 0; i < 40; i++) {
			t.put(7, "d");
		}
		// Reads the private capacity by reflection: forty puts of the same key must replace its
		// value and leave the table at its starting 47.
		assertEquals(47, Midlet.get(t, IntHashTable.class, "capacity")); // one key needs no resize
	}
}

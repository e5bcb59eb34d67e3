package poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import core.math.MathUtil;

/**
 * The random numbers PokerTable draws: randomRange(lo, hi) with both ends included (percent rolls
 * 0..100, raise sizes lo..lo + 4, which may come out below lo and then give lo), randomBelow for
 * card ranks and suits, randomInt never negative (taken modulo seats and players), and a seed that
 * repeats its sequence.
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
		assertEquals(5, MathUtil.randomRange(5, 5));
		assertEquals(5, MathUtil.randomRange(5, 2)); // an upper bound below the lower gives the lower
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
}

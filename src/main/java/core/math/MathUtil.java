/*
 * Keeps fixed-point arithmetic, where 1024 stands for 1.0, and one global seeded random sequence.
 * sin reads a quarter-wave table built once by the static initialiser and mirrors it into the
 * other three quadrants. sqrt shifts its input up by 10 bits so that the root stays in the same
 * scale. Every random helper draws from randomInt, which advances one shared 48-bit state under
 * the class lock, so setSeed followed by the same calls always repeats the same numbers.
 */
package core.math;

/**
 * Fixed-point maths (1024 = 1.0) and the game's seeded random numbers.
 * Angles are in 1/1024 of a turn: 256 is a quarter turn, 1024 a full one.
 * The random numbers come from a 48-bit linear congruential generator, so one seed always gives
 * the same sequence.
 */
public final class MathUtil {

	/** sin of 0..256 (a quarter turn) in 1/1024 units. */
	private static final int[] SIN_TABLE = new int[257];

	static {
		for (int i = 0; i <= 256; i++) {
			// Rounds to the nearest unit: entry i stands for i * pi / 512 radians, so i = 256 is
			// pi/2 and stores 1024, and floor(x + 0.5) rounds halves up.
			SIN_TABLE[i] = (int) Math.floor(Math.sin(i * Math.PI / 512.0) * 1024.0 + 0.5);
		}
	}

	private static final long MULTIPLIER = 0x5DEECE66DL;
	private static final long ADDEND = 0xBL;
	private static final long MASK = (1L << 48) - 1;

	/**
	 * Until setSeed runs, the state comes from the clock, scrambled the same way setSeed scrambles
	 * its argument, so separate runs differ.
	 */
	private static long seed = (System.currentTimeMillis() ^ MULTIPLIER) & MASK;

	private MathUtil() {
	}

	/**
	 * Fixed-point square root: v and the result are in 1024 = 1.0 units, so sqrt(1024) = 1024 and
	 * sqrt(4096) = 2048 (that is floor(sqrt(v * 1024))). Point3D.length passes the squared length
	 * already shifted back to 1024 units. 0 for v <= 0.
	 */
	public static int sqrt(int v) {
		if (v <= 0) {
			return 0;
		}
		// Shifting by 10 before taking the root keeps the 1024 scale: v = 4096 gives n = 4194304,
		// whose integer root is 2048.
		long n = (long) v << 10;
		// Integer square root by bits: the largest r with r * r <= n.
		long root = 0;
		// Starts at a power of four above any n an int can produce (v below 2^31 gives n below
		// 2^41), then steps down to the highest power of four not above n.
		long bit = 1L << 42;
		while (bit > n) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (n >= root + bit) {
				n -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
			bit >>= 2;
		}
		return (int) root;
	}

	/**
	 * Sine of an angle in 1/1024 turns (any int, taken modulo 1024), in 1024 = 1.0 units:
	 * sin(0) = 0, sin(256) = 1024, sin(512) = 0, sin(768) = -1024.
	 */
	public static int sin(int a) {
		a &= 1023;
		int i = a & 255;
		// a >> 8 is the quadrant 0..3 and i is the offset inside it; a = 300 gives quadrant 1 and
		// i = 44, so the result is SIN_TABLE[212].
		switch (a >> 8) {
			case 0:
				return SIN_TABLE[i];
			case 1:
				return SIN_TABLE[256 - i];
			case 2:
				return -SIN_TABLE[i];
			default:
				return -SIN_TABLE[256 - i];
		}
	}

	/**
	 * Restarts the random sequence; the same seed gives the same numbers afterwards.
	 */
	public static synchronized void setSeed(long newSeed) {
		seed = (newSeed ^ MULTIPLIER) & MASK;
	}

	/**
	 * Next random number in 0..2^31-1 (never negative, so callers may take % n).
	 */
	public static synchronized int randomInt() {
		seed = (seed * MULTIPLIER + ADDEND) & MASK;
		// Keeps the top 31 of the 48 state bits, so the result always fits a non-negative int.
		return (int) (seed >>> 17);
	}

	/**
	 * Random number in 0..n-1; 0 when n <= 0.
	 */
	public static int randomBelow(int n) {
		if (n <= 0) {
			return 0;
		}
		// Scales the value instead of taking a remainder: randomInt * n stays below n * 2^31, so
		// the shift by 31 gives 0..n-1; with n = 6 and randomInt = 2^30 the result is 3.
		return (int) (((long) randomInt() * n) >> 31);
	}

	/**
	 * Random number in lo..hi, both ends included (PokerTable rolls randomRange(0, 100) against
	 * percentages and randomRange(minBet, minBet + 4) for "the minimum up to four more" big
	 * blinds). Returns lo when hi <= lo.
	 */
	public static int randomRange(int lo, int hi) {
		if (hi <= lo) {
			return lo;
		}
		// The span is computed in long so that even lo = Integer.MIN_VALUE, hi = Integer.MAX_VALUE
		// cannot overflow; randomRange(0, 100) has span 101 and gives 0..100.
		long span = (long) hi - lo + 1;
		return (int) (lo + (((long) randomInt() * span) >> 31));
	}
}

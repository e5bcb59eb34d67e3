package poker;

import core.GameEngine;
import game.poker.PokerGame;

import java.io.File;

/**
 * Starts core.Tinlet in the emulator's headless runner (records in memory, a 240x320 screen) and
 * drives it as a user does: raw key codes to the game canvas, then a few frames for the game to
 * take them. One MIDlet a JVM: Surefire forks one for each test class.
 */
public final class Midlet {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

	/** What a test waits for. */
	public interface Condition {
		boolean holds();
	}

	private Midlet() {
	}

	/** Starts the MIDlet (once a JVM) and waits until its packs are loaded and a menu shows. */
	public static PokerGame start(String... jadLines) throws Exception {
		if (!(GameEngine.getInstance() instanceof PokerGame)) {
			File jad = File.createTempFile("poker", ".jad");
			StringBuilder text = new StringBuilder(new String(java.nio.file.Files.readAllBytes(new File("Poker.jad").toPath()), "UTF-8"));
			for (String line : jadLines) {
				text.append(line).append('\n');
			}
			java.nio.file.Files.write(jad.toPath(), text.toString().getBytes("UTF-8"));
			final String[] args = {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
					"--propertiesjad", jad.getPath(), "core.Tinlet"};
			Thread t = new Thread(() -> org.microemu.app.Headless.main(args));
			t.setDaemon(true);
			t.start();
		}
		waitFor("the menus", 30000, () -> game() != null && game().getFocusedId() > 0);
		return game();
	}

	public static PokerGame game() {
		GameEngine engine = GameEngine.getInstance();
		return engine instanceof PokerGame ? (PokerGame) engine : null;
	}

	public static int screen() {
		return game().getFocusedId();
	}

	/** Presses and releases a key, each followed by a few frames. */
	public static void key(int... codes) {
		for (int code : codes) {
			game().keyPressed(code);
			frames(2);
			game().keyReleased(code);
			frames(2);
		}
	}

	/** Digit keys as the phone sends them. */
	public static void type(String digits) {
		for (int i = 0; i < digits.length(); i++) {
			key(digits.charAt(i));
		}
	}

	public static void frames(int n) {
		final int until = game().getFrameCount() + n;
		waitFor(n + " frames", 10000, () -> game() == null || game().getFrameCount() >= until);
	}

	public static void waitFor(String what, long millis, Condition condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}

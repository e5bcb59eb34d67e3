/*
 * Test harness shared by every test class. start copies Poker.jad plus extra lines into a
 * temporary JAD and runs the emulator's headless runner on a daemon thread; the other helpers then
 * reach the running game through GameEngine.getInstance. Key input goes straight to the game's
 * keyPressed and keyReleased, and timing rests on the game's frame counter: key waits two frames
 * after each edge, and waitFor polls a condition every 10 ms until a deadline. pause, paused and
 * Frame stop the loop so a frame can be painted on the test thread, and the reflection helpers
 * reach private fields and methods.
 */
package poker;

import core.GameEngine;
import core.graphics.MIDP20Graphics;
import game.poker.PokerGame;
import ui.MenuItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts core.Tinlet in the emulator's headless runner (records in memory, or in files under
 * user.home with -Dpoker.rms=file; a 240x320 screen) and
 * drives it as a user does: raw key codes to the game canvas, then a few frames for the game to
 * take them. One MIDlet a JVM: Surefire forks one for each test class.
 */
public final class Midlet {
	/**
	 * Negative codes are the emulated device's special keys; digit keys are sent as their
	 * character codes by type.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

	/** What a test waits for. */
	public interface Condition {
		boolean holds();
	}

	private Midlet() {
	}

	/** Starts the MIDlet (once a JVM) and waits until its packs are loaded and a menu shows. */
	public static PokerGame start(String... jadLines) throws Exception {
		// The engine instance outlives a test, so a second start in the same JVM skips launching
		// and only waits for the menus; its JAD lines then have no effect.
		if (!(GameEngine.getInstance() instanceof PokerGame)) {
			File jad = File.createTempFile("poker", ".jad");
			StringBuilder text = new StringBuilder(new String(java.nio.file.Files.readAllBytes(new File("Poker.jad").toPath()), "UTF-8"));
			for (String line : jadLines) {
				text.append(line).append('\n');
			}
			java.nio.file.Files.write(jad.toPath(), text.toString().getBytes("UTF-8"));
			// The poker.rms property chooses memory or file records, read only at launch; file
			// records live under user.home.
			final String[] args = {"--rms", System.getProperty("poker.rms", "memory"), "--appclassloader", "system", "--resizableDevice", "240", "320",
					"--propertiesjad", jad.getPath(), "core.Tinlet"};
			Thread t = new Thread(() -> org.microemu.app.Headless.main(args));
			t.setDaemon(true);
			t.start();
		}
		// A focused id above 0 marks that a menu screen is showing.
		waitFor("the menus", 30000, () -> game() != null && game().getFocusedId() > 0);
		frames(2); // the tick that opened the menu is over: a key pressed in it would be ignored as held over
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
		// Each press and each release is followed by two frames so the game samples both edges;
		// without them, both could fall inside one tick.
		for (int code : codes) {
			PokerGame g = game();
			g.keyPressed(code);
			frames(2);
			g.keyReleased(code);
			frames(2);
		}
	}

	/** Digit keys as the phone sends them. */
	public static void type(String digits) {
		for (int i = 0; i < digits.length(); i++) {
			// charAt gives a char, widened to its code, so "2" sends 50.
			key(digits.charAt(i));
		}
	}

	public static void frames(int n) {
		PokerGame g = game();
		// With no game running the target is 0 and the wait ends at once; it also ends if the game
		// goes away while waiting.
		final int until = g == null ? 0 : g.getFrameCount() + n;
		waitFor(n + " frames", 10000, () -> game() == null || game().getFrameCount() >= until);
	}

	public static void waitFor(String what, long millis, Condition condition) {
		long end = System.currentTimeMillis() + millis;
		// A condition that never holds ends in an AssertionError naming what was awaited.
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(10);
		}
	}

	/** The text id of the focused menu item, -1 without one. */
	public static int focused() {
		MenuItem item = game().getFocusedItem();
		return item == null ? -1 : item.getTextId();
	}

	/** Moves the focus down (wrapping) until the item showing text id has it. */
	public static void focus(int textId) {
		// At most 30 DOWN presses, relying on the focus wrapping to reach any item on the screen;
		// the check after the loop reports an item that never came.
		for (int i = 0; i < 30 && focused() != textId; i++) {
			key(DOWN);
		}
		if (focused() != textId) {
			throw new AssertionError("no item " + textId + " on screen " + screen());
		}
	}

	/** Focuses the item with text id, presses fire and waits for the screen it opens. */
	public static void open(int textId, int screen) {
		focus(textId);
		key(FIRE);
		waitFor("screen " + screen, 5000, () -> screen() == screen);
	}

	/** Runs body while the game loop stands still (the MIDlet paused as the emulator pauses it). */
	public static void paused(Runnable body) {
		pause();
		try {
			body.run();
		} finally {
			// Resume runs even when the body fails, so a failed assertion does not leave the game
			// stopped for the next step.
			game().resume();
		}
	}

	/** Stops the game loop and waits until it stands still. */
	public static void pause() {
		PokerGame g = game();
		g.requestPause();
		// The loop counts as still when two reads of the frame count, 100 ms apart, are equal; the
		// first read never matches the starting -1.
		int[] last = {-1};
		waitFor("the pause", 5000, () -> {
			int now = g.getFrameCount();
			boolean still = now == last[0];
			last[0] = now;
			sleep(100);
			return still;
		});
	}

	/** A frame painted by the game into an image; the images drawn are recorded (id, x, y). */
	public static final class Frame extends MIDP20Graphics {
		public final javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
		public final List<int[]> images = new ArrayList<>();

		public Frame() {
			setGraphics(image.getGraphics());
			Object[] arg = {this};
			// paint is not public, so it is called by reflection with this object as the canvas;
			// it runs on the test thread, which is why callers pause the loop first.
			call(game(), PokerGame.class, "paint", new Class<?>[] {core.graphics.Canvas2.class}, arg);
		}

		public void drawImage(int id, int x, int y, int anchor) {
			images.add(new int[] {id, x, y});
			// Records each draw before passing it on, so count can tell how often an image id was
			// drawn in the frame.
			super.drawImage(id, x, y, anchor);
		}

		public long count(int id) {
			return images.stream().filter(i -> i[0] == id).count();
		}
	}

	/** What the code prints (the game's log, the null audio device) while body runs. */
	public static String output(Runnable body) {
		PrintStream old = System.out;
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		// Each byte goes to the old stream as well as the copy; the lock on copy keeps writes from
		// other threads apart from the final read.
		System.setOut(new PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				old.write(b);
				synchronized (copy) {
					copy.write(b);
				}
			}
		}, true));
		try {
			body.run();
		} finally {
			System.setOut(old);
		}
		synchronized (copy) {
			return copy.toString();
		}
	}

	/** A private field of an object (or of a class, for a null object). */
	public static Object get(Object o, Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static void set(Object o, Class<?> c, String name, Object value) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls a method that is not public. */
	public static Object call(Object o, Class<?> c, String name, Class<?>[] types, Object... args) {
		try {
			Method m = c.getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(o, args);
		} catch (java.lang.reflect.InvocationTargetException e) {
			// Unwraps the target's own exception so the failure shows it instead of the reflection
			// wrapper.
			throw new AssertionError(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Text id of string table resource table (count, then readUTF texts), read as stored. */
	public static String tableText(int table, int id) {
		try {
			java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(core.ResourceManager.getBytes(table)));
			int count = in.readUnsignedShort();
			String text = null;
			// The readUTF entries have no index, so texts are read in order up to id: for id 2 it
			// reads three and keeps the last. An id at or past the count gives null.
			for (int i = 0; i <= id && i < count; i++) {
				text = in.readUTF();
			}
			return id < count ? text : null;
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}

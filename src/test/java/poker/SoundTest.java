/*
 * Counts the clips played while a letter is typed in the name entry, with the sound option off,
 * then on, then off again, so each toggle is seen to take effect at once.
 */
package poker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 8: the game's sound effects follow the sound option. The key click of the text entry plays
 * through MMAPI (here into the null audio device of stubs/sound, which prints each clip) while
 * sound is on, and nothing plays while it is off (the first start's setting).
 */
public class SoundTest {
	/** Clips played while a letter is typed in the name entry. */
	private static int clipsOnKey() {
		Midlet.open(408, 44);
		Midlet.key(Midlet.FIRE);
		Midlet.waitFor("text entry", 5000, () -> Midlet.screen() == 48);
		String out = Midlet.output(() -> {
			Midlet.type("2");
			Midlet.frames(5);
		});
		Midlet.key(Midlet.SOFT_RIGHT, Midlet.SOFT_RIGHT); // cancel, back
		Midlet.waitFor("the main menu", 5000, () -> Midlet.screen() == 2);
		// With limit -1 the split keeps trailing empty pieces, so n markers always give n + 1
		// pieces, and a marker at the very end of the output is still counted.
		return out.split("audio: playing", -1).length - 1;
	}

	/**
	 * Flips the sound option: opens item 409 from carousel 3, focuses 416, confirms with fire,
	 * then the right soft key goes back to the main menu.
	 */
	private static void toggleSound() {
		Midlet.open(409, 3);
		Midlet.focus(416);
		Midlet.key(Midlet.FIRE, Midlet.SOFT_RIGHT);
		Midlet.waitFor("the main menu", 5000, () -> Midlet.screen() == 2);
	}

	@Test
	public void effectsPlayOnlyWithSoundOn() throws Exception {
		Midlet.start("Force-Locale: en");
		Midlet.waitFor("the main menu", 10000, () -> Midlet.screen() == 2);
		// Option 1 starts at 0 on a first start, and no clip plays then.
		assertEquals(0, Midlet.game().getOption(1));
		assertEquals(0, clipsOnKey());
		toggleSound();
		assertEquals(1, Midlet.game().getOption(1));
		assertEquals(1, clipsOnKey());
		toggleSound();
		assertEquals(0, clipsOnKey());
	}
}

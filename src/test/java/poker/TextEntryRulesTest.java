/*
 * Types into the name entry (string 163) opened from item 408, and checks each editing rule
 * against the exact text that results.
 */
package poker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import text.Strings;

/**
 * Rules of the multi-tap text entry (screen 48) for names: left and right move the cursor, keys
 * insert and clear deletes at the cursor, a cursor move ends the letter being cycled, key 1 never
 * cycles, key 0 gives a space, punctuation is dropped from names, and a name takes 20 letters.
 */
public class TextEntryRulesTest {
	@Test
	public void editsAtTheCursorWithinTheLimit() throws Exception {
		Midlet.start("Force-Locale: en");
		Midlet.waitFor("the main menu", 10000, () -> Midlet.screen() == 2);
		Midlet.open(408, 44);
		Midlet.key(Midlet.FIRE);
		Midlet.waitFor("text entry", 5000, () -> Midlet.screen() == 48);
		Midlet.key(Midlet.LEFT, Midlet.LEFT, Midlet.LEFT, Midlet.CLEAR); // "Pla|yer" less the a
		assertEquals("Plyer", Strings.get(163));
		Midlet.type("22");
		// Two presses of 2 cycle to B, inserted at the cursor between l and y.
		assertEquals("PlByer", Strings.get(163));
		Midlet.key(Midlet.RIGHT);
		Midlet.type("2");
		assertEquals("PlByAer", Strings.get(163)); // a new letter after the move
		// Key 1 twice gives "11" because it never cycles, * is dropped as punctuation, and 0 adds
		// the space before "er".
		Midlet.type("11*0");
		assertEquals("PlByA11 er", Strings.get(163));
		// Twelve rounds of RIGHT then CLEAR are enough to empty the ten-letter text.
		for (int i = 0; i < 12; i++) {
			Midlet.key(Midlet.RIGHT, Midlet.CLEAR);
		}
		assertEquals("", Strings.get(163));
		// Eleven pairs type 22 letters; only the first 20 are kept, giving AD ten times.
		for (int i = 0; i < 11; i++) {
			Midlet.type("23");
		}
		assertEquals("ADADADADADADADADADAD", Strings.get(163));
	}
}

/*
 * Types a name on the profile's text entry screen with multi-tap digit keys and clear, then checks
 * that OK saves it to the local player. OK on an empty name must stay on the screen and keep the
 * old name, and so must cancel. typed reads the entry's current text from string 163.
 */
package poker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import text.Strings;

/**
 * Job 7: the user's name typed on the text entry screen (48) with multi-tap keys: a key pressed
 * again within 2 s steps to its next letter, another key or a later press starts a new letter,
 * the clear key deletes; an empty name is refused and the old one kept.
 */
public class NameEntryTest {
	private static String typed() {
		return Strings.get(163);
	}

	@Test
	public void typesAndDeletesWithMultiTap() throws Exception {
		Midlet.start("Force-Locale: en");
		Midlet.waitFor("the main menu", 10000, () -> Midlet.screen() == 2);
		Midlet.open(408, 44);
		Midlet.key(Midlet.FIRE); // the name
		Midlet.waitFor("text entry", 5000, () -> Midlet.screen() == 48);
		assertEquals("Player", typed());
		for (int i = 0; i < 6; i++) {
			// Six clears empty the six-letter default name.
			Midlet.key(Midlet.CLEAR);
		}
		assertEquals("", typed());
		Midlet.type("44");
		assertEquals("H", typed());
		// Waiting past 2 s ends the pending letter, so the next 4 starts a new one.
		Thread.sleep(2200);
		Midlet.type("4");
		assertEquals("HG", typed());
		Midlet.type("6666663");
		assertEquals("HGMD", typed()); // m n o 6 ö, then m again; 3 a new letter
		Midlet.key(Midlet.CLEAR);
		// Clear deletes the D, and 2 then starts a fresh letter A.
		Midlet.type("2");
		assertEquals("HGMA", typed());
		Midlet.key(Midlet.SOFT_LEFT); // OK
		Midlet.waitFor("the profile", 5000, () -> Midlet.screen() == 44);
		assertEquals("HGMA", Table.me().getName());

		Midlet.key(Midlet.FIRE);
		Midlet.waitFor("text entry", 5000, () -> Midlet.screen() == 48);
		assertEquals("HGMA", typed());
		// Five clears are one more than the four letters, so a clear on an empty entry is covered
		// too.
		for (int i = 0; i < 5; i++) {
			Midlet.key(Midlet.CLEAR);
		}
		Midlet.key(Midlet.SOFT_LEFT); // OK on nothing: refused
		Midlet.frames(5);
		assertEquals(48, Midlet.screen());
		assertEquals("HGMA", Table.me().getName());
		Midlet.key(Midlet.SOFT_RIGHT); // cancel
		Midlet.waitFor("the profile", 5000, () -> Midlet.screen() == 44);
		assertEquals("HGMA", Table.me().getName());
	}
}

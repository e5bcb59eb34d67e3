/*
 * Starts with the locale forced to German and checks that the main menu appears and that German
 * texts are loaded: string 15 holds the language code and 405 the play item.
 */
package poker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import text.Strings;

/** Job 1: the MIDlet loads its packs, picks the language, shows the main menu. */
public class StartTest {
	@Test
	public void startsInTheForcedLanguageAndShowsTheMainMenu() throws Exception {
		Midlet.start("Force-Locale: de");
		Midlet.waitFor("the main menu", 10000, () -> Midlet.screen() == 2);
		assertEquals("de", Strings.get(15));
		assertEquals("Spielen", Strings.get(405));
	}
}

/*
 * Walks the first-start language list, the main menu, help, about and options with the arrow keys,
 * fire and both soft keys, checking the focused text id and screen id after each step. Help and
 * about texts are compared with the raw string table. A second test checks that a release and
 * press of one key within one tick still leaves the key held.
 */
package poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.poker.PokerGame;
import text.Strings;
import ui.MenuItem;

/** Job 2: the menus follow the keys and both soft keys; help and about show the string table's texts. */
public class MenuTest {
	/** The text of the paragraph (type 7) on the current screen. */
	private static int paragraph() {
		// Reads the menu screen's private container by reflection and takes its child with id 7;
		// if that child is missing, getTextId throws and the test fails.
		return ((MenuItem) Midlet.get(Midlet.game(), app.menu.MenuScreen.class, "container")).findChildById(7).getTextId();
	}

	@Test
	public void navigatesWithKeysAndSoftKeys() throws Exception {
		Midlet.start();
		Midlet.waitFor("the language list", 10000, () -> Midlet.screen() == 1);
		Midlet.key(Midlet.DOWN);
		// The list starts on its first item, so one DOWN reaches the item with text id 18.
		assertEquals(18, Midlet.focused());
		Midlet.key(Midlet.UP, Midlet.SOFT_LEFT); // "Select" on English
		Midlet.waitFor("the main menu", 5000, () -> Midlet.screen() == 2);
		// String 15 holds the active language code once English is selected.
		assertEquals("en", Strings.get(15));
		assertEquals(405, Midlet.focused());

		Midlet.focus(410);
		Midlet.key(Midlet.SOFT_LEFT); // "Select": help
		Midlet.waitFor("help", 5000, () -> Midlet.screen() == 4);
		assertEquals(419, paragraph());
		// Reads table 166 directly, so Strings must give the stored text unchanged.
		assertEquals(Midlet.tableText(166, 419), Strings.get(419));
		Midlet.key(Midlet.SOFT_LEFT); // no left soft key on help
		assertEquals(4, Midlet.screen());
		Midlet.key(Midlet.SOFT_RIGHT); // "Back", the focus stays on help
		Midlet.waitFor("the main menu", 5000, () -> Midlet.screen() == 2);
		assertEquals(410, Midlet.focused());

		// Back left the focus on help (410), so one DOWN reaches about (411).
		Midlet.key(Midlet.DOWN, Midlet.FIRE); // about
		Midlet.waitFor("about", 5000, () -> Midlet.screen() == 5);
		assertEquals(420, paragraph());
		assertEquals(Midlet.tableText(166, 420), Strings.get(420));
		assertEquals("POKER 1.0.0", Strings.get(597));
		Midlet.key(Midlet.SOFT_RIGHT);
		Midlet.waitFor("the main menu", 5000, () -> Midlet.screen() == 2);
		assertEquals(411, Midlet.focused());

		Midlet.open(409, 3); // options, then back to the menu
		Midlet.key(Midlet.SOFT_RIGHT);
		Midlet.waitFor("the main menu", 5000, () -> Midlet.screen() == 2);
		assertTrue(Midlet.game().isRunning());
	}

	@Test
	public void aKeyReleasedAndPressedWithinOneTickStaysDown() throws Exception {
		PokerGame game = Midlet.start();
		// A character passed as the key code, as digit keys arrive from the phone.
		game.keyPressed('1');
		Midlet.frames(2);
		Midlet.paused(() -> { // both before the next tick
			game.keyReleased('1');
			game.keyPressed('1');
		});
		Midlet.frames(2);
		// The press after the release within the same tick must win; the final release below then
		// clears the held state.
		assertTrue(game.isAnyKeyHeld());
		game.keyReleased('1');
		Midlet.frames(2);
		assertFalse(game.isAnyKeyHeld());
	}
}

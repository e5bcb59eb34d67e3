/*
 * Checks focus wrapping on the main menu, first through findNext and findPrevious with 40 as their
 * argument, then through the UP and DOWN keys. It then checks the scroll offset of the profile's
 * avatar grid as the focus wraps from the name to the last avatar and back. The group helper reads
 * the menu screen's private container by reflection and finds the first child with the group flag.
 */
package poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ui.MenuItem;

/**
 * Menu rules of ui.MenuItem: the focus wraps from the last selectable item to the first and back
 * (findNext, findPrevious, and the keys that use them); a scrolling group that is taller than
 * its screen scrolls to the focused item (scrollTo, at each paint).
 */
public class MenuRulesTest {
	private static MenuItem group() {
		return ((MenuItem) Midlet.get(Midlet.game(), app.menu.MenuScreen.class, "container")).findByFlags(MenuItem.FLAG_GROUP);
	}

	@Test
	public void focusWrapsAroundTheMainMenu() throws Exception {
		Midlet.start("Force-Locale: en");
		Midlet.waitFor("the main menu", 10000, () -> Midlet.screen() == 2);
		MenuItem first = Midlet.game().getFocusedItem();
		assertEquals(405, first.getTextId());
		// findPrevious from the first item wraps to the last selectable one, text id 413 here.
		MenuItem last = first.findPrevious(40);
		assertEquals(413, last.getTextId());
		assertSame(first, last.findNext(40));
		Midlet.key(Midlet.UP);
		assertSame(last, Midlet.game().getFocusedItem());
		Midlet.key(Midlet.DOWN);
		assertSame(first, Midlet.game().getFocusedItem());

		// The profile's avatar grid is taller than the screen.
		Midlet.open(408, 44);
		MenuItem grid = group();
		assertEquals(0, grid.getOffsetY());
		Midlet.key(Midlet.LEFT); // from the name back round to the last avatar
		MenuItem focus = Midlet.game().getFocusedItem();
		assertSame(focus, grid.getChild(0).findPrevious(40));
		// The scroll offset is applied at paint, so a frame is painted with the loop paused before
		// the offset is read.
		Midlet.paused(() -> new Midlet.Frame());
		assertTrue(grid.getOffsetY() < 0);
		// The offset must be just enough to put the focused item's bottom on the content's bottom
		// edge.
		assertEquals(grid.getContentRect().bottom, focus.getBounds().bottom + grid.getOffsetY());
		Midlet.key(Midlet.RIGHT); // round to the name: back at the top
		Midlet.paused(() -> new Midlet.Frame());
		assertEquals(0, grid.getOffsetY());
	}
}

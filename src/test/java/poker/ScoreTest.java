/*
 * Starts the test server with fast turns, signs in, and lets a second Peer user play while the
 * server acts for her, until her chips differ from the user's. The test keeps reopening the
 * leaderboard view and reads each row's text from the menu's group item. It splits each row into
 * place, name and chips, then checks the order by chips and that the user's place agrees with
 * string 893.
 */
package poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static poker.Midlet.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.menu.MenuScreen;
import text.Strings;
import ui.MenuItem;

/**
 * Job 16: the leaderboard lists the users by chips, most first, once a second user (Bea, the
 * server acting for her at a table) has won or lost some; the user's own rank is his row's.
 */
public class ScoreTest {
	/** The leaderboard's rows: place, name, chips. */
	private static List<String[]> rows() {
		List<String[]> rows = new ArrayList<>();
		// Child 0 of the group is skipped; the rows start at index 1.
		MenuItem list = ((MenuItem) call(game(), MenuScreen.class, "getContainer", new Class<?>[0])).findByFlags(MenuItem.FLAG_GROUP);
		for (int k = 1; k < list.getChildCount(); k++) {
			// Dots and the word "chips" are dropped and the text is split on runs of spaces,
			// leaving three fields per row.
			rows.add(((game.poker.TextWidget) list.getChild(k)).getValue().replace(".", "").replace(" chips", "").split(" +"));
		}
		return rows;
	}

	@Test
	public void ranksByChips() throws Exception {
		Online.start("--delay-ms", "50", "--turn-seconds", "1");
		Online.signIn("232");
		try (Peer bea = new Peer(Online.port, "Bea")) {
			bea.send(4, 2058, d -> {
			}); // Bea plays; the server checks or folds for her
			key(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE); // the leaderboard
			// Polls for up to 90 seconds; only two rows with different chip counts end the wait.
			waitFor("Bea's chips changed", 90000, () -> {
				key(SOFT_LEFT); // around me: asked again
				frames(20);
				List<String[]> rows = rows();
				return screen() == 24 && rows.size() == 2 && !rows.get(0)[2].equals(rows.get(1)[2]);
			});
			List<String[]> rows = rows();
			assertTrue(Long.parseLong(rows.get(0)[2]) > Long.parseLong(rows.get(1)[2]));
			// The user's place is 1 when his upper-cased name heads the list, else 2.
			int mine = rows.get(0)[1].equals("ADA") ? 1 : 2;
			assertEquals(String.valueOf(mine), rows.get(mine - 1)[0]);
			assertEquals("Your rank: " + mine + " of 2", Strings.get(893));
		}
	}
}

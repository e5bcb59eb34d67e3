/*
 * Starts the game with a free port on which nothing listens and chooses Online. It then waits up
 * to 20 s for the main menu with the connect error in the message text (string 599), and checks
 * that the controller did not stay online.
 */
package poker;

import static org.junit.Assert.assertFalse;
import static poker.Midlet.*;

import org.junit.Test;

import text.Strings;

/** Online with no server: the network error is shown and the main menu is back. */
public class NetworkErrorTest {
	@Test
	public void showsTheErrorAndReturnsToTheMenu() throws Exception {
		Midlet.start("Force-Locale: en", "Server-Port: " + Online.freePort());
		key(DOWN, DOWN, FIRE);
		waitFor("the error over the main menu", 20000, () -> screen() == 2 && Strings.get(599).startsWith("Could not connect"));
		assertFalse(Online.controller().isOnline());
	}
}

/*
 * Starts the game with an info URL property, focuses the Website item and presses FIRE. The
 * emulator reports platform requests as messages, so a listener records their texts; the test
 * waits for one ending with the URL and then for the game to be destroyed.
 */
package poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

import game.poker.PokerGame;

/**
 * Job 10: the Website item hands the JAD's MIDlet-Info-URL to the platform
 * (MIDlet.platformRequest, which the emulator reports) and, the request taken, the game stops.
 */
public class LinkTest {
	@Test
	public void websiteOpensTheJadLink() throws Exception {
		// A copy-on-write list lets the listener add while waitFor streams the list, without a
		// ConcurrentModificationException.
		List<String> messages = new CopyOnWriteArrayList<>();
		Message.addListener((level, title, text, error) -> messages.add(text));
		PokerGame game = Midlet.start("Force-Locale: en", "MIDlet-Info-URL: http://poker.example/help");
		Midlet.waitFor("the main menu", 10000, () -> Midlet.screen() == 2);
		// Confirms the property reached the app before the item is used.
		String url = game.readAppProperty("MIDlet-Info-URL");
		assertEquals("http://poker.example/help", url);
		Midlet.focus(412);
		Midlet.key(Midlet.FIRE);
		Midlet.waitFor("the request", 5000, () -> messages.stream().anyMatch(m -> m.endsWith(url)));
		Midlet.waitFor("the end", 5000, () -> game.isDestroyed());
		// After destruction the game must also report that it is not running.
		assertTrue(!game.isRunning());
	}
}

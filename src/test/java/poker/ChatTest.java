/*
 * Runs the game against a local server with a Peer seated at a table the user watches, and drives
 * the chat screens through key presses. Lines the user sends are read from the peer's messages as
 * name then text; the peer's lines are checked through the chat log string 891. After the peer is
 * ignored, its earlier lines must vanish from the log and lines sent afterward by either of two
 * message types must not appear. The whisper at the end must also reach the peer.
 */
package poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static poker.Midlet.*;

import java.io.DataInputStream;

import org.junit.Test;

import text.Strings;

/**
 * Job 14, with a second user (Bea) at the table the user (Ada) watches: an empty line is not
 * sent, a line to the table and a whisper reach her, her lines show in the chat log, and once
 * she is ignored they are hidden and new ones are dropped.
 */
public class ChatTest {
	private static boolean logShows(String text) {
		return Strings.get(891).contains(text);
	}

	@Test
	public void chatsWhispersAndIgnores() throws Exception {
		Online.start("--delay-ms", "600000"); // no hand starts: the table stays still
		Online.signIn("232");
		// try-with-resources closes the peer even when an assertion fails.
		try (Peer bea = new Peer(Online.port, "Bea")) {
			bea.send(4, 2058, d -> {
			}); // quick play: seated at the first table
			bea.await(2311);
			key(DOWN, DOWN, FIRE, FIRE, FIRE); // watch: the first location, its first table
			waitFor("watching Bea's table", 10000, () -> screen() == 43 && game().isSpectating());
			key(SOFT_RIGHT, UP, UP, FIRE); // the table menu: chat
			waitFor("the chat", 5000, () -> screen() == 49);
			// If this empty send went out, the first message awaited below would not carry "ad".
			key(SOFT_LEFT); // nothing typed: nothing sent
			type("23");
			key(SOFT_LEFT);
			DataInputStream line = bea.await(2308); // a watcher's line: name, text
			assertEquals("Ada", line.readUTF());
			assertEquals("ad", line.readUTF());

			bea.send(4, 2053, d -> d.writeUTF("hi"));
			waitFor("her line in the log", 5000, () -> logShows("BEA: hi"));
			key(FIRE); // at a table: the players
			waitFor("the players", 5000, () -> screen() == 28);
			key(FIRE); // Bea (seat 0, the first): ignored
			key(SOFT_RIGHT);
			waitFor("her lines hidden", 5000, () -> screen() == 49 && !logShows("BEA"));
			bea.send(4, 2053, d -> d.writeUTF("again"));
			bea.chat(2307, "again");
			// Ten frames give the two dropped lines time to arrive before the log is checked.
			frames(10);
			assertFalse(logShows("again"));

			key(SOFT_RIGHT, UP, FIRE); // back at the table, its menu still open: whisper
			waitFor("the players to whisper to", 5000, () -> screen() == 50);
			key(FIRE);
			waitFor("the whisper", 5000, () -> screen() == 49);
			type("2233");
			key(SOFT_LEFT);
			// The whisper typed as "2233" must reach the peer as message 2307 with the text "be".
			bea.chat(2307, "be");
		}
	}
}

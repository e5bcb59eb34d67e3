/*
 * Feeds private-chat messages straight into a JciProxy, without a network, and reads the log back
 * through PokerGame.chatLine, where index 0 is the newest line. Lines are stored as upper-case
 * sender, colon and text. One test checks the ring's size and overwrite order; the other checks
 * that removing an ignored player's lines and ignoring him hides old lines and drops new ones,
 * until he is no longer ignored.
 */
package poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import game.player.Player;
import game.poker.PokerGame;
import jci.net.GameController;
import jci.net.JciProxy;

/**
 * The chat log's rules, lines received as private chat (1293): the ring keeps the newest 30
 * (the oldest are overwritten), and an ignored player's lines are hidden and his new ones dropped.
 */
public class ChatRulesTest {
	private static void receive(JciProxy m, String name, String text) throws Exception {
		m.processMessage(1293, Peer.message(1293, d -> {
			d.writeUTF(name);
			d.writeUTF(text);
		}));
	}

	@Test
	public void ringKeepsTheNewest30() throws Exception {
		JciProxy m = new JciProxy(GameController.getInstance(), null);
		for (int i = 1; i <= 32; i++) {
			receive(m, "Cy", "line " + i);
		}
		assertEquals("CY: line 32", PokerGame.chatLine(m, 0));
		assertEquals("CY: line 3", PokerGame.chatLine(m, 29));
	}

	@Test
	public void ignoredPlayersLinesAreHidden() throws Exception {
		JciProxy m = new JciProxy(GameController.getInstance(), null);
		Player bea = Player.createPlayer();
		bea.setName("BEA");
		receive(m, "Bea", "one");
		receive(m, "Cy", "two");
		bea.setIgnored(true);
		// Existing lines are removed by name; setIgnored alone is what drops the later line
		// "three".
		m.removeChatLines(bea.getName());
		receive(m, "Bea", "three");
		assertEquals("CY: two", PokerGame.chatLine(m, 0));
		// Only one line is left, and an index past the kept lines gives null.
		assertNull(PokerGame.chatLine(m, 1));
		bea.setIgnored(false);
		receive(m, "Bea", "four");
		// Once he is no longer ignored, his new line is stored again and is the newest.
		assertEquals("BEA: four", PokerGame.chatLine(m, 0));
	}
}

/*
 * Runs the client against the test server with a very long delay, signs in, and drives the menus
 * by key presses. It checks the statistics text, picks an avatar and sees its nodes reach a second
 * Peer user in a seat-join message, then sees that user's avatar arrive the other way. Next it
 * opens the items screen and expects the server's refusal. Finally it hands two purchase answers
 * straight to the client's messenger through Peer.message, so only an answer flagged as paid shows
 * the purchase as done.
 */
package poker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static poker.Midlet.*;

import java.io.DataInputStream;

import org.junit.Test;

import core.ResourceManager;
import game.player.Player;
import game.poker.TextWidget;
import text.Strings;

/**
 * Job 17: the profile figures the server keeps; the avatar picked online goes to the server and a
 * second user (Bea) sees it at the table, as the user sees hers; the items with their prices; a
 * purchase is refused as not paid. Then the client's side: only the server's "paid" is bought.
 */
public class ProfileTest {
	/** Avatar nodes of table 184's row (columns 1..7). */
	private static int[] nodes(int row) {
		// Column 0 of a row of table 184 holds the picture id, checked further down; columns 1..7
		// hold the seven nodes compared here.
		int[] n = new int[7];
		for (int i = 0; i < 7; i++) {
			n[i] = ResourceManager.getValueAt(184, row, 1 + i);
		}
		return n;
	}

	/** The nodes of the player called name as he sits down (a join message, 2311, to Bea). */
	private static int[] seated(Peer bea, String name) throws Exception {
		// Reads join messages until one seats the named player; messages about others are skipped.
		while (true) {
			DataInputStream d = bea.await(2311);
			// A leading count of entries, each a byte and a name, is read past unused.
			for (int joins = d.readUnsignedByte(); joins > 0; joins--) {
				d.readByte();
				d.readUTF();
			}
			// When the next count is nonzero, only the first seated player is read: a short, the
			// name, then a count of node pairs.
			if (d.readUnsignedByte() > 0) {
				d.readShort(); // id, seat
				boolean his = d.readUTF().equals(name);
				int[] n = new int[d.readUnsignedByte()];
				for (int i = 0; i < n.length; i++) {
					// Each pair gives the slot index first and then the node, so the array fills
					// by slot even when pairs come out of order.
					n[d.readUnsignedByte()] = d.readShort();
				}
				if (his) {
					return n;
				}
			}
		}
	}

	private static void purchaseAnswer(boolean paid, String text) throws Exception {
		// Skips the socket: the answer goes straight to the messenger as if received, so the
		// client's handling is tested apart from the server.
		Online.controller().getMessenger().processMessage(2320, Peer.message(2320, d -> {
			d.writeShort(40964);
			d.writeByte(paid ? 1 : 0);
			d.writeLong(7);
			d.writeByte(1);
			d.writeUTF(text);
			d.writeShort(0); // no updates, no balance
		}));
	}

	@Test
	public void figuresAvatarAndItems() throws Exception {
		Online.start("--delay-ms", "600000");
		Online.signIn("232");
		try (Peer bea = new Peer(Online.port, "Bea")) {
			key(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE); // statistics
			// Polls string 894 until the server's figures have been filled in.
			waitFor("the figures", 10000, () -> Strings.get(894).startsWith("Chips: 10000\nHands played: 0\nHands won: 0"));
			key(SOFT_RIGHT, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE); // avatar
			waitFor("the avatars", 5000, () -> screen() == 44);
			key(DOWN, RIGHT, RIGHT, FIRE);
			waitFor("the online home", 5000, () -> screen() == 34);
			// Read after the choice took effect; the node index selects the row of table 184 whose
			// nodes the join message must carry.
			int mine = Player.findNodeIndex(Player.getLocalPlayer().getImageId());
			bea.send(4, 2058, d -> {
			});
			// Waits for the second user's own join message, so seated then reads the one caused by
			// the user sitting down.
			bea.await(2311);
			key(DOWN, FIRE); // quick play: Bea's table
			assertArrayEquals(nodes(mine), seated(bea, "Ada"));
			int[] hers = nodes(3);
			bea.send(4, 2067, d -> {
				d.writeShort(20480);
				d.writeByte(7);
				for (int i = 0; i < 7; i++) {
					d.writeByte(i);
					d.writeShort(hers[i]);
				}
			});
			// Names come back upper-cased; the image must match column 0 of row 3, the row whose
			// nodes were just sent.
			waitFor("her avatar", 10000, () -> Player.getPlayerByName("BEA") != null
					&& Player.getPlayerByName("BEA").getImageId() == ResourceManager.getValueAt(184, 3, 0));

			key(SOFT_LEFT, FIRE); // leave; the items
			waitFor("the lobby", 10000, () -> screen() == 45);
			key(SOFT_RIGHT, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
			waitFor("the items", 10000, () -> screen() == 26 && Strings.get(895).endsWith("Prices: 100, 250, 500 XP")
					&& "Buy: Reset your chips to 10000".equals(((TextWidget) game().getFocusedItem()).getValue()));
			key(FIRE);
			waitFor("refused", 10000, () -> Strings.get(598).equals("Purchase refused"));
			assertTrue(Strings.get(599).startsWith("The purchase was not paid"));
			key(FIRE);

			// From here on the answers come from the test, not from the server.
			purchaseAnswer(false, "No");
			waitFor("refused again", 5000, () -> Strings.get(599).endsWith("\nNo"));
			assertEquals("Purchase refused", Strings.get(598));
			key(FIRE);
			purchaseAnswer(true, "Yes");
			// Only the paid flag turns the title to done, and the text shown is the answer's own.
			waitFor("paid", 5000, () -> Strings.get(598).equals("Purchase done") && Strings.get(599).equals("Yes"));
		}
	}
}

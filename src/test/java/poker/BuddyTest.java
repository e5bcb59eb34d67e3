/*
 * Runs the game against a local server, with a Peer acting as a second client, and drives the
 * buddy screens through key presses. Each step waits for a screen number, a focused row's text or
 * a shown string before the next key, because the server answers and the UI updates
 * asynchronously. The peer both sends raw messages (invitations, answers, quick play) and awaits
 * the client's messages, reading their fields in the order written. The buddy added at the start
 * is removed at the end, so the list is empty before and after.
 */
package poker;

import static org.junit.Assert.assertEquals;
import static poker.Midlet.*;

import java.io.DataInputStream;

import org.junit.Test;

import game.player.Player;
import game.poker.TextWidget;
import text.Strings;

/**
 * Job 15 with a second user (Eve): the user (Ada) adds her as a buddy and sees her online, then
 * offline, then online again; messages her; invites her from the table (she declines: Ada is
 * told); is invited by her (declined: she is told; accepted while seated at another table: Ada,
 * as herself, sits at her table); removes her.
 */
public class BuddyTest {
	private static String row() {
		// Only a TextWidget has a row text; anything else gives null, so the equals checks in
		// waitFor just stay false.
		Object item = game().getFocusedItem();
		return item instanceof TextWidget ? ((TextWidget) item).getValue() : null;
	}

	private static int answer(Peer eve) throws Exception {
		// Skips the string at the head of message 2315 and returns the byte after it; the test
		// expects 0 after SOFT_RIGHT and 1 after SOFT_LEFT.
		DataInputStream d = eve.await(2315);
		d.readUTF();
		return d.readUnsignedByte();
	}

	private static void invited(Peer eve, int key) throws Exception {
		// The invitation is sent as a name, a boolean and the byte 255, in that order.
		eve.send(4, 2060, d -> {
			d.writeUTF("Ada");
			d.writeBoolean(true);
			d.writeByte(255);
		});
		// Waits both for the screen and for string 896, so the key below goes to this invitation's
		// dialog.
		waitFor("the invitation", 10000, () -> screen() == 27 && Strings.get(896).startsWith("EVE invites"));
		frames(2); // the tick that opened it is over: a key pressed in it would be ignored as held over
		key(key);
	}

	@Test
	public void addsInvitesAndRemoves() throws Exception {
		Online.start("--delay-ms", "600000");
		Online.signIn("232");
		Peer eve = new Peer(Online.port, "Eve");
		key(DOWN, DOWN, DOWN, DOWN, FIRE); // buddies
		waitFor("no buddies", 5000, () -> screen() == 22 && focused() == -1);
		key(SOFT_LEFT); // add: her name
		type("3388833");
		key(SOFT_LEFT);
		waitFor("Eve online", 10000, () -> screen() == 22 && "EVE, online, in the lobby".equals(row()));
		eve.close();
		// Closing the peer must turn the row to offline, and a new peer under the same name turns
		// it back.
		waitFor("Eve offline", 10000, () -> "EVE, offline".equals(row()));
		eve = new Peer(Online.port, "Eve");
		waitFor("Eve back", 10000, () -> "EVE, online, in the lobby".equals(row()));

		key(FIRE, FIRE); // Eve: send a message
		waitFor("the chat", 5000, () -> screen() == 49);
		type("23");
		key(SOFT_LEFT);
		// The line typed as "23" must reach the peer as message 1293 from the user.
		assertEquals("Ada", eve.chat(1293, "ad"));
		key(SOFT_RIGHT); // the online home

		eve.send(4, 2058, d -> {
		}); // Eve sits down; Ada's quick play takes her table
		eve.await(2311);
		key(DOWN, FIRE);
		waitFor("the table", 10000, () -> screen() == 43 && Player.getLocalPlayer().isSeated());
		key(SOFT_RIGHT, UP, FIRE, FIRE); // the menu: chat; fire: the players
		waitFor("the players", 5000, () -> screen() == 28);
		open(879, 29); // invite a buddy
		key(FIRE);
		waitFor("invited", 5000, () -> screen() == 28 && Strings.get(599).equals("Invitation sent to EVE."));
		key(FIRE);
		DataInputStream invitation = eve.await(2314);
		// The invitation's fields are read in order: inviter name, a boolean that is skipped, then
		// the table id used in the answer.
		assertEquals("Ada", invitation.readUTF());
		invitation.readBoolean();
		int table = invitation.readInt();
		// The answer repeats the table id with the byte 0; the client must then show string 598 as
		// declined.
		eve.send(4, 2061, d -> {
			d.writeInt(table);
			d.writeByte(0);
		});
		waitFor("told of the answer", 10000, () -> Strings.get(598).equals("Invitation declined"));
		key(FIRE, SOFT_RIGHT, SOFT_RIGHT, SOFT_LEFT); // the box; back from the players and the chat; leave
		waitFor("leave?", 5000, () -> screen() == 13);
		key(FIRE);
		waitFor("the lobby", 10000, () -> screen() == 45);
		key(SOFT_RIGHT);

		invited(eve, SOFT_RIGHT);
		assertEquals(0, answer(eve));
		key(FIRE, FIRE, DOWN, FIRE); // Ada sits at Riverside 2: her player id there is Eve's at Riverside 1
		Table.pick();
		invited(eve, SOFT_LEFT);
		// The second invitation, answered with SOFT_LEFT, must report 1 and move the user to the
		// inviting table.
		assertEquals(1, answer(eve));
		waitFor("at her table", 10000, () -> screen() == 43 && Player.getPlayerByName("EVE") != null);
		// The local player keeps the user's own name after switching tables.
		assertEquals("ADA", Player.getLocalPlayer().getName());

		key(SOFT_LEFT, FIRE); // leave again; the buddy: remove her
		waitFor("the lobby", 10000, () -> screen() == 45);
		key(SOFT_RIGHT, DOWN, DOWN, DOWN, DOWN, FIRE);
		waitFor("the buddies", 5000, () -> screen() == 22);
		key(FIRE);
		open(840, 22);
		// A focus of -1 means the buddy list has no rows left.
		waitFor("no buddies", 10000, () -> focused() == -1 && screen() == 22);
		eve.close();
	}
}

/*
 * Sends notices, information and errors through the local test server's chat commands and through
 * onServerMessage directly, then checks each popup's title and text in order. Finally it kills the
 * server process so the lost connection is handled. shown waits for an open message with the given
 * title (598) and text (599), then dismisses it with fire.
 */
package poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static poker.Midlet.*;

import org.junit.Test;

import jci.net.JciProxy;
import text.Strings;

/**
 * Job 18: the stand-in's notice (a repeat within the last six skipped), information and error
 * (its number and text, the timed popup) are shown; the notice categories have their titles; a
 * lost connection is told and the main menu follows.
 */
public class NoticeTest {
	private static void shown(String title, String text) {
		waitFor(title + ": " + text, 10000, () -> game().isMessageOpen() && Strings.get(598).equals(title) && Strings.get(599).equals(text));
		// One frame lets the popup finish opening, so the fire press dismisses this message and
		// not one before it.
		frames(1);
		key(FIRE);
	}

	@Test
	public void noticesErrorsAndLostConnection() throws Exception {
		Online.start();
		Online.signIn("232");
		JciProxy m = Online.controller().getMessenger();
		m.sendChat("/notice Hi"); // test commands of the stand-in, typed as chat
		m.sendChat("/notice Hi");
		m.sendChat("/notice Ho");
		m.sendChat("/info Note");
		// The second Hi is skipped as a repeat, so Ho follows the first Hi directly.
		shown("Message", "Hi");
		shown("Message", "Ho");
		shown("Information", "Note");
		frames(10);
		assertFalse(game().isMessageOpen());

		// The first argument picks the category whose title is checked below: 1 gives System
		// message, 3 Information, 9 Notice.
		m.onServerMessage(1, 2, "a");
		m.onServerMessage(3, 1, "b");
		m.onServerMessage(9, 1, "c");
		shown("System message", "a");
		shown("Information", "b");
		shown("Notice", "c");
		m.onServerMessage(2, 1, "Tournament starts in ten minutes"); // the same ending, yet no repeat
		m.onServerMessage(2, 1, "Tournament starts in five minutes");
		shown("Message", "Tournament starts in ten minutes");
		shown("Message", "Tournament starts in five minutes");

		m.sendChat("/error Broken");
		waitFor("the error popup", 10000, () -> screen() == 60);
		// The error title carries a running number: #1 here, #2 for the lost connection.
		shown("ERROR #1", "Broken");
		waitFor("the online home", 10000, () -> screen() == 34);

		// Killing the server process drops the connection without any message from it.
		Online.server.destroy();
		waitFor("no connection", 20000, () -> screen() == 10 && game().isMessageOpen() && Strings.get(598).equals("ERROR #2"));
		key(FIRE, SOFT_RIGHT);
		waitFor("the main menu", 5000, () -> screen() == 2);
		assertEquals(false, Online.controller().isOnline());
	}
}

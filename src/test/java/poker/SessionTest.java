/*
 * Plays the server itself on a free local port. It accepts the client's connection, checks the
 * hello and sign-in requests, and writes frames in small pieces with pauses so the client has to
 * join partial reads. send and receive share the static streams set once the client connects, so
 * they work only after accept. The test follows a fixed order: an error while connecting,
 * reconnect and sign-in, a repeated notice, then an error once signed in.
 */
package poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static poker.Midlet.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import text.Strings;

/**
 * The session rules the online jobs rest on, with the test as the server: frames split across
 * reads and frames without payload both ways; a critical error (8192) while connecting loses the
 * session, once signed in it shows the timed popup 60; a notice that repeats is shown once.
 */
public class SessionTest {
	private interface Payload {
		void write(DataOutputStream d) throws IOException;
	}

	/**
	 * Set in the test after accept; both send and receive rely on them.
	 */
	private static DataInputStream in;
	private static OutputStream out;

	/** Sends a frame in pieces of the given size, a pause after each, so the client reads it in parts. */
	private static void send(int group, int type, int piece, Payload payload) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream(), frame = new ByteArrayOutputStream();
		payload.write(new DataOutputStream(body));
		DataOutputStream d = new DataOutputStream(frame);
		// The length counts group and type (3 bytes) plus the payload.
		d.writeInt(3 + body.size());
		d.writeByte(group);
		d.writeShort(type);
		body.writeTo(d);
		byte[] bytes = frame.toByteArray();
		// With a piece of 1 every byte goes out in its own write followed by a 20 ms pause, so the
		// client sees the frame in fragments.
		for (int at = 0; at < bytes.length; at += piece) {
			out.write(bytes, at, Math.min(piece, bytes.length - at));
			out.flush();
			Thread.sleep(20);
		}
	}

	/** The client's next frame, of this group and type; its payload. */
	private static DataInputStream receive(int group, int type) throws IOException {
		// Unlike Peer.frame, any other group or type fails the test, so the client's frames must
		// arrive in exactly the expected order.
		int length = in.readInt();
		assertEquals(group, in.readUnsignedByte());
		assertEquals(type, in.readUnsignedShort());
		byte[] body = new byte[length - 3];
		in.readFully(body);
		return new DataInputStream(new ByteArrayInputStream(body));
	}

	private static void notice(String text) throws Exception {
		// A piece of 99 is larger than these short frames, so each goes out in a single write.
		send(0, 3, 99, d -> {
			d.writeByte(2);
			d.writeShort(1);
			d.writeUTF(text);
		});
	}

	private static void criticalError(String text) throws Exception {
		send(0, 4, 99, d -> {
			d.writeShort(8192);
			d.writeShort(1);
			d.writeUTF(text);
		});
	}

	@Test
	public void framesErrorsAndNotices() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			server.setSoTimeout(20000);
			Midlet.start("Force-Locale: en", "Server-Port: " + server.getLocalPort());
			waitFor("the main menu", 20000, () -> screen() == 2);
			key(DOWN, DOWN, FIRE);
			Socket socket = server.accept();
			socket.setSoTimeout(20000);
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			assertEquals("PKR1", receive(0, 1).readUTF());
			// The welcome is sent one byte at a time.
			send(0, 2, 1, d -> {
				d.writeUTF("c1");
				d.writeBoolean(false);
			});
			assertEquals(0, receive(2, 1034).available()); // queued until the welcome

			criticalError("Stop"); // still connecting: idle, the session is lost
			waitFor("the main menu", 10000, () -> screen() == 2 && Strings.get(599).equals("Stop"));
			frames(1); // a key pressed during the frame that shows a message is dropped with the frame's keys
			key(FIRE, DOWN, DOWN, FIRE); // the message closes; online again: asked again on the same link
			receive(2, 1034);
			// An empty payload one byte at a time: the frame is only its seven header bytes (4 + 1
			// + 2).
			send(2, 1282, 1, d -> {
			});
			// Pieces of 5 split the frame across the header and the string.
			send(2, 1284, 5, d -> d.writeUTF("Ada"));
			waitFor("signed in", 10000, () -> screen() == 34 && "ADA".equals(Online.controller().getNickname()));

			notice("Hello");
			waitFor("the notice", 5000, () -> Strings.get(599).equals("Hello"));
			frames(1);
			key(FIRE);
			// Clearing string 599 shows whether the repeated notice writes it again.
			Strings.setString(599, "");
			notice("Hello");
			send(2, 1284, 99, d -> d.writeUTF("Bea")); // read after the notice
			waitFor("the name after the notice", 5000, () -> "BEA".equals(Online.controller().getNickname()));
			frames(5);
			// Still empty: the second, identical notice was not shown.
			assertEquals("", Strings.get(599));

			// Timed from just before the error, so the popup's stay can be measured.
			long start = System.currentTimeMillis();
			criticalError("Oops"); // signed in: popup 60 for six seconds
			waitFor("the error popup", 5000, () -> screen() == 60 && Strings.get(599).equals("Oops"));
			waitFor("the popup's time", 10000, () -> screen() == 34);
			// More than five seconds must pass before the home screen comes back.
			assertTrue(System.currentTimeMillis() - start > 5000);
		}
	}
}

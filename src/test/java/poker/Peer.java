/*
 * A socket client acting as a second user against the online server under test. The constructor
 * connects, sends the hello and the sign-in exchange, and returns only after the sign-in answer
 * arrives, so a Peer is ready as soon as it exists. send frames a payload written by a Body
 * lambda. frame and await read and discard frames until the wanted type, and chat further filters
 * chat lines by their text. message builds an incoming MessageStream through its non-public
 * constructor so tests can hand messages straight to the client's handler.
 */
package poker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * A second user of the stand-in for the two-player tests: a plain socket client speaking the
 * framing of jci/net/Connection.java (int length, byte group, short type, payload). It signs in
 * with a name; the test sends its messages and waits for the ones it expects.
 */
final class Peer implements AutoCloseable {
	interface Body {
		void write(DataOutputStream d) throws IOException;
	}

	private final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;

	/** Connects and signs in (the server form's answer echoes the form's last four bytes). */
	Peer(int port, String name) throws IOException {
		socket = new Socket("localhost", port);
		// The 20 second read timeout makes a missing frame fail with an exception instead of
		// blocking the test forever.
		socket.setSoTimeout(20000);
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
		send(0, 1, d -> {
			d.writeUTF("PKR1");
			d.writeUTF("");
		});
		send(2, 1034, d -> {
		});
		// Waits for the form of type 8196; any frames of other types that arrive first are thrown
		// away.
		byte[] form = frame(8196);
		// The nonce is the form's last four bytes read as a big-endian int, and it is echoed back
		// in the next message.
		int nonce = ByteBuffer.wrap(form, form.length - 4, 4).getInt();
		send(2, 1035, d -> {
			d.writeShort(4);
			d.writeInt(nonce);
			d.writeByte(1);
			d.writeByte(1);
			d.writeUTF(name);
		});
		// Blocks until the 1284 answer comes, so construction finishes only once signed in.
		await(1284);
	}

	/** An incoming message as the game's connection hands it to JciProxy.processMessage. */
	static jci.net.MessageStream message(int type, Body body) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		body.write(new DataOutputStream(b));
		// Reflection reaches the non-public constructor; the arguments are group 2, the type, the
		// buffer, offset 0 and the payload length.
		java.lang.reflect.Constructor<jci.net.MessageStream> c = jci.net.MessageStream.class.getDeclaredConstructor(int.class, int.class,
				byte[].class, int.class, int.class);
		c.setAccessible(true);
		return c.newInstance(2, type, b.toByteArray(), 0, b.size());
	}

	void send(int group, int type, Body body) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		body.write(new DataOutputStream(b));
		// The length counts the group byte and the two type bytes (3) plus the payload, so an
		// empty payload is sent with length 3.
		out.writeInt(3 + b.size());
		out.writeByte(group);
		out.writeShort(type);
		b.writeTo(out);
		out.flush();
	}

	/** Reads frames until one of this type arrives; its payload. */
	byte[] frame(int type) throws IOException {
		while (true) {
			int length = in.readInt();
			// The group byte is read past and not checked; only the type decides which frame is
			// returned.
			in.readUnsignedByte();
			int t = in.readUnsignedShort();
			// Subtracting the 3 header bytes counted in the length leaves the payload size.
			byte[] body = new byte[length - 3];
			in.readFully(body);
			if (t == type) {
				return body;
			}
		}
	}

	DataInputStream await(int type) throws IOException {
		return new DataInputStream(new ByteArrayInputStream(frame(type)));
	}

	/** The next chat line of this type (2307 table, 2308 watcher, 1293 private) whose text is given; its sender's name or id. */
	String chat(int type, String text) throws IOException {
		while (true) {
			DataInputStream d = await(type);
			// Table chat (2307) names the sender by one byte, returned as its decimal text; the
			// other types carry a UTF name.
			String from = type == 2307 ? String.valueOf(d.readByte()) : d.readUTF();
			// Lines with a different text are skipped, so the wait goes on until the text arrives
			// or the read times out.
			if (d.readUTF().equals(text)) {
				return from;
			}
		}
	}

	public void close() throws IOException {
		socket.close();
	}
}

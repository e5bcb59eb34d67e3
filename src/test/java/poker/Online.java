/*
 * Starts the local test server as a separate Java process running stubs/PokerServer.java on a free
 * port, waits until that port accepts a connection, then starts the MIDlet with the port in its
 * JAD. port and server hold the latest process, for later steps and for tests that kill it. signIn
 * is the shared path from the main menu through the server form and name entry to the online home.
 */
package poker;

import static poker.Midlet.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import game.poker.PokerGame;
import jci.net.GameController;

/** The online tests' stand-in server (stubs/PokerServer.java on a free port) and their shared steps. */
final class Online {
	/** The stand-in started last: its port (for a second user, Peer) and its process. */
	static int port;
	static Process server;

	private Online() {
	}

	static int freePort() throws Exception {
		// Port 0 lets the system choose; the socket is closed before returning, so the port stays
		// free only until something else takes it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts the stand-in with the given options, then the MIDlet with its port in the JAD. */
	static PokerGame start(String... options) throws Exception {
		port = freePort();
		String[] cmd = new String[3 + options.length];
		cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		cmd[1] = "stubs/PokerServer.java";
		cmd[2] = String.valueOf(port);
		System.arraycopy(options, 0, cmd, 3, options.length);
		server = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(new File("target/stand-in-" + port + ".log")).start();
		final Process started = server;
		// The hook ends the server process with the JVM even when the test fails before destroying
		// it.
		Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
		// Each attempt opens and closes a socket; a connection means the server is listening.
		waitFor("the stand-in", 60000, () -> {
			try (Socket s = new Socket("localhost", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		return Midlet.start("Force-Locale: en", "Server-Port: " + port);
	}

	static GameController controller() {
		return GameController.getInstance();
	}

	/** From the main menu: Online; the form's name is typed with one press a key (232 = ADA); the online home shows. */
	static void signIn(String digits) {
		key(DOWN, DOWN, FIRE);
		waitFor("the server form", 20000, () -> screen() == 47);
		// The left soft key on the server form opens the name entry.
		key(SOFT_LEFT);
		waitFor("the name entry", 5000, () -> screen() == 48);
		type(digits);
		key(SOFT_LEFT);
		waitFor("the online home", 20000, () -> screen() == 34);
	}
}

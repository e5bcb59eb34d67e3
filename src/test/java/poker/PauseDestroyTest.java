/*
 * Pauses the game loop, then calls destroyApp(true) on the emulator's MIDletAccess from a separate
 * daemon thread. A hang then shows as a thread still alive after 5 s instead of a stuck test. Once
 * the destroy has returned, the game must report that it is no longer running.
 */
package poker;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import game.poker.PokerGame;

/** Job 9: the platform destroys the MIDlet while it is paused (one MIDlet a JVM, so apart from PauseExitTest). */
public class PauseDestroyTest {
	@Test
	public void destroyWhilePausedEndsTheGame() throws Exception {
		PokerGame game = Midlet.start("Force-Locale: en");
		Midlet.waitFor("the main menu", 10000, () -> Midlet.screen() == 2);
		MIDletAccess midlet = MIDletBridge.getMIDletAccess(game.getMidlet());
		Midlet.pause();
		Thread destroy = new Thread(() -> {
			try {
				midlet.destroyApp(true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		destroy.setDaemon(true);
		destroy.start();
		destroy.join(5000);
		assertFalse(destroy.isAlive());
		assertFalse(game.isRunning());
	}
}

/*
 * Signs in through the online path with typed keys and checks that the registered name reaches
 * both the controller's nickname and the local player.
 */
package poker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 11: connect to the stand-in, sign in, register a name through the server form (47). Send
 * with no name is refused there (the name entry opens instead, Online.signIn waits for it).
 */
public class SignInTest {
	@Test
	public void registersTheTypedName() throws Exception {
		Online.start();
		// The keys 2, 3, 2 are typed into the multi-tap entry, and the assertions below expect
		// them to give the name ADA.
		Online.signIn("232");
		assertEquals("ADA", Online.controller().getNickname());
		assertEquals("ADA", game.player.Player.getLocalPlayer().getName());
	}
}

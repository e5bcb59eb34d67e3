/*
 * Starts the emulated game, opens the profile screen through key presses and checks that leaving
 * with Back keeps the default image id. It then moves into the grid, reads the image number
 * carried by the focused entry, confirms it, and checks that the local player, the reopened
 * profile's focus and a painted table frame all use it.
 */
package poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import game.player.Player;

/**
 * Job 6: an avatar picked on the profile screen (44) becomes the picture the table draws for the
 * user; leaving the screen with Back keeps the picture he had.
 */
public class AvatarTest {
	@Test
	public void pickedAvatarIsDrawnAtTheTable() throws Exception {
		Midlet.start("Force-Locale: en");
		Midlet.waitFor("the main menu", 10000, () -> Midlet.screen() == 2);
		assertEquals(135, Table.me().getImageId()); // the default picture
		Midlet.open(408, 44);
		Midlet.key(Midlet.DOWN, Midlet.RIGHT, Midlet.SOFT_RIGHT); // back without a pick: the picture stays
		Midlet.waitFor("the main menu", 5000, () -> Midlet.screen() == 2);
		assertEquals(135, Table.me().getImageId());
		Midlet.open(408, 44);
		Midlet.key(Midlet.DOWN, Midlet.RIGHT, Midlet.RIGHT, Midlet.DOWN); // into the grid of avatars, then further
		// Read from the focused entry's first child before FIRE confirms it.
		int picked = Midlet.game().getFocusedItem().getChild(0).getIntValue();
		assertNotEquals(-1, Player.findNodeIndex(picked)); // a picture of table 184
		assertNotEquals(135, picked);
		Midlet.key(Midlet.FIRE);
		Midlet.waitFor("the main menu", 5000, () -> Midlet.screen() == 2);
		assertEquals(picked, Table.me().getImageId());
		Midlet.open(408, 44); // the profile again: the picked avatar has the focus
		assertEquals(picked, Midlet.game().getFocusedItem().getChild(0).getIntValue());
		Midlet.key(Midlet.SOFT_RIGHT);

		// Other seated players may already use the same image, so they are counted over the 8
		// seats to learn how often it is expected in the frame.
		Table.sit(405, 37);
		int others = 0;
		for (int s = 0; s < 8; s++) {
			Player p = Player.getPlayerBySeat(s);
			others += p != null && !p.isLocal() && p.getImageId() == picked ? 1 : 0;
		}
		// Copied into a final local because the lambda below may use only effectively final
		// variables.
		int shared = others;
		Midlet.paused(() -> {
			Midlet.Frame frame = new Midlet.Frame();
			// One drawing per other player with the image plus the local player's own, and none of
			// the default.
			assertEquals(shared + 1, frame.count(picked));
			assertEquals(0, frame.count(135));
		});
	}
}

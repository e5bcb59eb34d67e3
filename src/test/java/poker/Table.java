/*
 * Drives the offline table through key presses for the tests, and reads the room, the local player
 * and the game screen's fields to know when a step has taken effect. Sitting down runs sit, then
 * take, then pick. Acting runs act, then select, then offered. Each step waits or checks first, so
 * keys are only sent once the screen is ready for them.
 */
package poker;

import app.game.GameScreen;
import game.player.Player;
import game.poker.PokerRoom;

/** The offline table as the user sees and plays it: sitting down and acting with the keys. */
final class Table {
	private Table() {
	}

	static PokerRoom room() {
		return Midlet.game().getTable();
	}

	static Player me() {
		return Player.getLocalPlayer();
	}

	/** From the main menu: the menu item (405 play, 406 tournament), its location carousel, a seat. */
	static void sit(int item, int carousel) {
		Midlet.open(item, carousel);
		take();
	}

	/** On the location carousel: the location shown, then a seat (one right of the first offered). */
	static void take() {
		Midlet.key(Midlet.FIRE);
		pick();
	}

	/** At the table just opened: seat picking, then a seat one right of the first offered. */
	static void pick() {
		Midlet.waitFor("seat picking", 5000, () -> Midlet.screen() == 43 && room().isSeatPicking());
		Midlet.key(Midlet.RIGHT, Midlet.FIRE);
		Midlet.waitFor("a seat", 5000, () -> me().isSeated() && !room().isSeatPicking());
	}

	/** The actions the table screen offers (19 check, 20 call, 21 raise, 22 all-in, 31 fold), once it is the user's turn. */
	static int[] offered() {
		int[] list = (int[]) Midlet.get(Midlet.game(), GameScreen.class, "actionList");
		// It is the user's turn only while his seat is the active one, he is seated and none of
		// his actions has been sent yet; otherwise a list left over from an earlier turn could be
		// returned.
		boolean turn = room().getActiveSeat() == me().getSeat() && me().isSeated() && !room().isActionSent();
		return turn && list != null && list.length > 0 && Midlet.screen() == 43 ? list : null;
	}

	static boolean offers(int action) {
		int[] list = offered();
		for (int i = 0; list != null && i < list.length; i++) {
			if (list[i] == action) {
				return true;
			}
		}
		return false;
	}

	/** Moves the action cursor with up and down onto action. */
	static void select(int action) {
		// At most ten rounds, each sending one key or waiting one frame, before it gives up with
		// an AssertionError.
		for (int n = 0; n < 10; n++) {
			int[] list = offered();
			int at = (Integer) Midlet.get(Midlet.game(), GameScreen.class, "actionIndex");
			if (at < 0) {
				Midlet.frames(1); // the list is drawn before it takes a pick
				continue;
			}
			if (list[at] == action) {
				return;
			}
			int want = 0;
			while (list[want] != action) {
				want++;
			}
			// A higher index in the list is reached with UP and a lower one with DOWN; the next
			// round reads the cursor index again.
			Midlet.key(want > at ? Midlet.UP : Midlet.DOWN);
		}
		throw new AssertionError("cannot select " + action);
	}

	/** Takes action with fire; a raise first picks its amount: the minimum, one step up. Returns the amount picked. */
	static long act(int action) {
		select(action);
		long amount = 0;
		if (action == 21) {
			Midlet.key(Midlet.RIGHT, Midlet.RIGHT, Midlet.UP);
			// Read after the key presses, so the caller can compare the picked value with the bet
			// the room records.
			amount = (Long) Midlet.get(Midlet.game(), GameScreen.class, "pickedValue");
		}
		Midlet.key(Midlet.FIRE);
		return amount;
	}

	/** Cards on the board (0 none, -2 face down). */
	static int boardCount() {
		int n = 0;
		for (byte c : room().getBoardCards()) {
			// Only positive bytes are dealt cards, so 0 (none) and -2 (face down) add nothing.
			n += c > 0 ? 1 : 0;
		}
		return n;
	}
}

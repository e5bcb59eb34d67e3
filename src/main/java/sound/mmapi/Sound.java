/*
 * Plays one sound effect at a time from a bank table that is read lazily, and runs each effect's
 * whole life from the game thread. play resolves a bank row, caches that row's WAV bytes and
 * computed length, and startPlayer builds a fresh Player for it. playerUpdate runs on the player's
 * own thread and only records which player ended, in a volatile field. On each tick, update checks
 * that record or the deadline endsAt against the current player. It then closes that player and
 * either starts another run while loopsLeft allows, or clears playingId. All other public methods
 * are synchronized, so they change the shared player, loop and bank state only under the object's
 * lock.
 */
package sound.mmapi;

import app.log.Log;
import core.ResourceManager;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays the game's sound effects through MMAPI, one at a time. The sound bank is an ints table
 * (resource 183 unless reset names another) with one row per effect: [bytes resource id of a WAV
 * file, loop count] (1 once, n times, -1 forever). The bank is read lazily, once the resources are
 * there; before that play does nothing. No method throws: failures are logged.
 * <p>
 * Each play builds a new Player and loops are played again by update, never with setLoopCount:
 * MicroEmulator's WAV player closes itself when its clip stops (at the end or on stop), reports
 * state 0 whatever it does, and its setLoopCount starts the clip at once and plays it one extra
 * time. The end of a sound is seen through END_OF_MEDIA or, if that never comes (for example no
 * audio line), once the WAV's own duration has passed.
 */
public class Sound implements PlayerListener {

	private static final String WAV_TYPE = "audio/x-wav";

	/** Time allowed after the computed length before a sound counts as finished. */
	private static final int END_MARGIN_MS = 500;

	/** Length assumed for a WAV whose header gives none. */
	private static final int DEFAULT_LENGTH_MS = 3000;

	/**
	 * Resource id of the bank table. reset replaces it, and loadBank reads whatever it names at
	 * that time.
	 */
	private int bankId = 183;

	/** Bank rows, bankWidth ints each; null until read. */
	private int[] bank;
	/**
	 * Ints per bank row. With a width of 1 the rows carry no loop count, and play treats every
	 * effect as playing once.
	 */
	private int bankWidth;
	private int effectCount;
	/**
	 * Set when the bank was present but could not be read, so loadBank stops retrying until reset
	 * clears it.
	 */
	private boolean bankFailed;

	/** WAV data per effect, fetched on first play. */
	private byte[][] effectData;
	/**
	 * Milliseconds per effect from wavLength, filled together with effectData and used to compute
	 * endsAt.
	 */
	private int[] effectLengths;
	/** Effects whose player failed once; later failures are not logged again. */
	private boolean[] effectFailed;

	private boolean mute;

	private Player player;
	/**
	 * Bank row being played, or -1 for none. update and resume use it to start a looping effect
	 * again.
	 */
	private int playingId = -1;
	/** Plays still due after the current one; -1 forever. */
	private int loopsLeft;
	/**
	 * Wall-clock time after which update treats the current player as finished even if no event
	 * arrived.
	 */
	private long endsAt;

	/** Set from the player's event thread when a player ends. */
	private volatile Player endedPlayer;

	public Sound() {
	}

	/**
	 * Plays effect id (a row of the bank), stopping the sound playing before. Nothing while muted,
	 * before the bank is available or for an unknown id.
	 */
	public synchronized void play(int id) {
		try {
			// loadBank runs first so that effectCount is valid for the range check. An id past the
			// rows read is ignored.
			if (mute || !loadBank() || id < 0 || id >= effectCount) {
				return;
			}
			// The old player is closed before the data lookup, so an effect whose data turns out
			// to be absent still silences the previous sound.
			closePlayer();
			playingId = -1;
			if (loadEffect(id) == null) {
				return;
			}
			int loops = bankWidth > 1 ? bank[id * bankWidth + 1] : 1;
			// Worked: loop count 3 gives loopsLeft 2, meaning two more runs after this one. Counts
			// 1 and 0 give 0. A count of -1 stays -1, which update never counts down.
			loopsLeft = loops < 0 ? -1 : Math.max(loops, 1) - 1;
			playingId = id;
			startPlayer();
		} catch (Throwable t) {
			Log.info("Sound.play(" + id + ") failed: " + t);
			playingId = -1;
		}
	}

	/**
	 * Stops whatever sound is playing.
	 */
	public synchronized void stop() {
		closePlayer();
		playingId = -1;
		loopsLeft = 0;
	}

	/**
	 * Stops the sound only if effect id is the one playing.
	 */
	public synchronized void stop(int id) {
		// Because playingId is -1 when idle, stop(-1) also reaches stop, which then only clears
		// state.
		if (id == playingId) {
			stop();
		}
	}

	/**
	 * Drops the loaded bank and its players and takes resource id as the bank, read now if it is
	 * present and otherwise at the next play or update.
	 */
	public synchronized void reset(int id) {
		// release runs before bankId changes, so the old bank's players and cached data are
		// dropped and loadBank below starts from a null bank.
		release();
		bankId = id;
		bankFailed = false;
		try {
			loadBank();
		} catch (Throwable t) {
			Log.info("Sound.reset(" + id + ") failed: " + t);
		}
	}

	/**
	 * Called once per tick: reads the bank once the resources are ready, closes a finished player
	 * and plays a looping effect again.
	 */
	public synchronized void update() {
		try {
			loadBank();
			// endedPlayer must equal the current player, so a late event from a player already
			// closed (by stop or an earlier loop) cannot end the new one. The deadline catches
			// players that never report their end.
			if (player != null && (endedPlayer == player || System.currentTimeMillis() >= endsAt)) {
				closePlayer();
				// playingId is checked because a failed startPlayer sets it to -1. Muting also
				// ends a loop at this point.
				if (loopsLeft != 0 && !mute && playingId >= 0) {
					if (loopsLeft > 0) {
						loopsLeft--;
					}
					// Each loop run is a new Player, and startPlayer sets a fresh endsAt for it.
					startPlayer();
				} else {
					playingId = -1;
				}
			}
		} catch (Throwable t) {
			Log.info("Sound.update failed: " + t);
			closePlayer();
			playingId = -1;
		}
	}

	/**
	 * After the MIDlet resumes: a looping effect that was playing starts again from its beginning
	 * (the platform may have stopped it); a one-shot effect is left alone.
	 */
	public synchronized void resume() {
		try {
			if (!mute && playingId >= 0 && loopsLeft != 0) {
				closePlayer();
				startPlayer();
			}
		} catch (Throwable t) {
			Log.info("Sound.resume failed: " + t);
		}
	}

	/**
	 * Stops and closes everything and forgets the bank (reset or the next play reads it again).
	 */
	public synchronized void release() {
		stop();
		// Clearing bank makes the next loadBank read the table again. bankFailed is left as it is;
		// only reset clears it.
		bank = null;
		effectData = null;
		effectLengths = null;
		effectFailed = null;
		effectCount = 0;
		bankWidth = 0;
	}

	/**
	 * Muted, play does nothing and a playing sound stops.
	 */
	public synchronized void setMute(boolean mute) {
		this.mute = mute;
		if (mute) {
			stop();
		}
	}

	/**
	 * PlayerListener: notes the end of a player; update does the rest on the game thread.
	 */
	public void playerUpdate(Player p, String event, Object data) {
		// This runs without the lock, so it only stores the player. CLOSED also counts; the closes
		// done by closePlayer report it too, but by then that player no longer matches the field.
		if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.ERROR.equals(event)
				|| PlayerListener.CLOSED.equals(event)) {
			endedPlayer = p;
		}
	}

	/**
	 * Reads the bank table if it is not read yet and is present. True when the bank is available.
	 */
	private boolean loadBank() {
		if (bank != null) {
			return true;
		}
		// A bank not present yet returns false without setting bankFailed, so update keeps
		// retrying each tick until the resource appears.
		if (bankFailed || !ResourceManager.isPresent(bankId)) {
			return false;
		}
		try {
			int[] rows = ResourceManager.getInts(bankId);
			int width = ResourceManager.getWidth(bankId);
			if (rows == null || width <= 0) {
				throw new IllegalArgumentException("no table");
			}
			bankWidth = width;
			// The row count is bounded by both the table height and the ints actually held. For
			// example, height 10, width 2 and 18 ints give 9 effects.
			effectCount = Math.min(ResourceManager.getHeight(bankId), rows.length / width);
			effectData = new byte[effectCount][];
			effectLengths = new int[effectCount];
			effectFailed = new boolean[effectCount];
			// bank is assigned last because it is what tells loadBank that the arrays above are
			// ready.
			bank = rows;
			Log.info("Sound bank " + bankId + ": " + effectCount + " effects");
			return true;
		} catch (Throwable t) {
			bankFailed = true;
			Log.info("Sound bank " + bankId + " unreadable: " + t);
			return false;
		}
	}

	/**
	 * The WAV data of effect id, read from its bytes resource on first use; null if absent.
	 */
	private byte[] loadEffect(int id) {
		// Data that is found stays cached for the life of the bank. Missing data is not cached, so
		// it is looked up again on every play.
		if (effectData[id] == null) {
			int dataId = bank[id * bankWidth];
			if (dataId < 0 || (!ResourceManager.isPresent(dataId) && ResourceManager.getType(dataId) != 2)) {
				Log.info("Sound " + id + ": no data in resource " + dataId);
				return null;
			}
			byte[] wav = ResourceManager.getBytes(dataId);
			if (wav == null || wav.length == 0) {
				return null;
			}
			effectData[id] = wav;
			effectLengths[id] = wavLength(wav);
		}
		return effectData[id];
	}

	/**
	 * Starts a new player for playingId. On failure the effect is dropped (playingId -1).
	 */
	private void startPlayer() {
		Player p = null;
		try {
			// A new stream over the cached bytes is made for each player, so every run reads the
			// clip from its start.
			p = Manager.createPlayer(new ByteArrayInputStream(effectData[playingId]), WAV_TYPE);
			if (p == null) {
				throw new IllegalStateException("no player for " + WAV_TYPE);
			}
			p.addPlayerListener(this);
			p.realize();
			p.prefetch();
			// The player is installed only after realize and prefetch succeed. endsAt is set just
			// before start, so the deadline counts from the start of playback.
			player = p;
			endsAt = System.currentTimeMillis() + effectLengths[playingId] + END_MARGIN_MS;
			p.start();
		} catch (Throwable t) {
			// Without an audio line MicroEmulator's createPlayer throws IllegalArgumentException.
			if (!effectFailed[playingId]) {
				effectFailed[playingId] = true;
				Log.info("Sound " + playingId + " cannot play: " + t);
			}
			// A player that was built but never installed is closed here. One already installed,
			// meaning start itself failed, stays for update to close at its end event or at
			// endsAt.
			if (p != null && player != p) {
				closeQuietly(p);
			}
			// The player field is null only if the failure came before installation. In that case
			// the effect is given up, remaining loops included.
			if (player == null) {
				playingId = -1;
				loopsLeft = 0;
			}
		}
	}

	/**
	 * The field is cleared before closing so that the CLOSED event from this close can no longer
	 * match player in update.
	 */
	private void closePlayer() {
		Player p = player;
		player = null;
		if (p != null) {
			closeQuietly(p);
		}
	}

	private static void closeQuietly(Player p) {
		try {
			// stop and close are each guarded, so a player the platform already stopped or closed
			// is still released without throwing.
			p.stop();
		} catch (Throwable t) {
			// already stopped or closed
		}
		try {
			p.close();
		} catch (Throwable t) {
			// already closed
		}
	}

	/**
	 * Length in milliseconds of a RIFF WAV file from its fmt byte rate and data size; a default
	 * when the header cannot be read.
	 */
	static int wavLength(byte[] wav) {
		int byteRate = 0;
		long dataSize = -1;
		// The walk starts after the 12-byte RIFF header. Each chunk is an 8-byte head (id,
		// little-endian size) followed by a body padded to an even length.
		if (wav.length >= 12 && wav[0] == 'R' && wav[1] == 'I' && wav[2] == 'F' && wav[3] == 'F') {
			int at = 12;
			while (at + 8 <= wav.length) {
				long size = readLE(wav, at + 4, 4) & 0xFFFFFFFFL;
				// The byte rate is at body offset 8, which is chunk offset 16. The bound at + 20
				// makes sure those four bytes exist.
				if (wav[at] == 'f' && wav[at + 1] == 'm' && wav[at + 2] == 't' && at + 20 <= wav.length) {
					byteRate = (int) readLE(wav, at + 16, 4);
				} else if (wav[at] == 'd' && wav[at + 1] == 'a' && wav[at + 2] == 't' && wav[at + 3] == 'a') {
					// The data size is capped to the bytes actually present after the chunk head.
					dataSize = Math.min(size, wav.length - at - 8);
					break;
				}
				// The size is capped to the array length so that a huge declared size ends the
				// loop. An odd size skips one pad byte.
				at += 8 + (int) Math.min(size + (size & 1), wav.length);
			}
		}
		if (byteRate <= 0 || dataSize < 0) {
			return DEFAULT_LENGTH_MS;
		}
		// Worked: 44100 data bytes at 22050 bytes per second give 44100*1000/22050 = 2000 ms. Long
		// arithmetic keeps the product from overflowing.
		return (int) (dataSize * 1000 / byteRate);
	}

	/**
	 * Builds the value from the last byte down, so b[at] ends up lowest. For example, bytes 0x44
	 * 0xAC 0 0 give 44100.
	 */
	private static long readLE(byte[] b, int at, int count) {
		long v = 0;
		for (int i = count - 1; i >= 0; i--) {
			v = (v << 8) | (b[at + i] & 0xFF);
		}
		return v;
	}
}

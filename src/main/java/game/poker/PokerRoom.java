/*
 * Holds the table state that the event handler writes and the screen reads: the phase, the dealer
 * and acting seat, the offered actions with their amounts, the board, the pots, per-seat bets and
 * a frame-based timer. setActions hands the turn to a seat and starts the turn timer, clearTurn
 * takes the turn back, and reset wipes the hand. setBlinds must run before splitChips so that the
 * five chip colours match the small blind. Every time here is counted in engine frames.
 */
package game.poker;

import core.GameEngine;
import core.ResourceManager;
import game.player.Player;
import jci.net.GameController;

import java.util.Hashtable;

/**
 * The client's picture of one table, the same for offline and online play. PokerGame.handleEvent
 * fills it from the game events; GameScreen reads it to draw the table and the action list. The
 * players themselves are the game.player.Player objects.
 * <p>
 * Phases: 0 no hand (seat picking, waiting), 1 hand started (blinds), 2 pre-flop (hole cards
 * dealt), 3 flop, 4 turn, 5 river, 7 showdown (cards shown), 10 hand over (result).
 */
public final class PokerRoom {
    public static final int PHASE_IDLE = 0, PHASE_BLINDS = 1, PHASE_PREFLOP = 2, PHASE_FLOP = 3,
            PHASE_TURN = 4, PHASE_RIVER = 5, PHASE_SHOWDOWN = 7, PHASE_RESULT = 10;

    /** Chip value of each chip colour, in the order of the images in table 177 row 0. */
    private static final int[] CHIP_VALUES = {1, 5, 25, 100, 500, 1000, 5000, 25000, 100000,
            500000, 1000000};

    /** Time one seat has to act, in frames (about 20 s). */
    static final int TURN_FRAMES = 480;

    int phase;
    /**
     * -1 means there is no dealer button yet, and reset puts it back to -1.
     */
    int dealerSeat = -1;
    /**
     * -1 when no seat is to act, and isActionSent then reports true.
     */
    int activeSeat = -1;
    /** Offered actions: [count, code..]; codes 19 check, 20 call, 21 raise, 22 all-in, 31 fold. */
    int[] actions;
    /** call amount, all-in amount, minimum raise, maximum raise (raise amounts are round totals). */
    long[] amounts = new long[4];
    /** The active seat has acted (or the local player has sent his action). */
    boolean sent = true;
    final byte[] board = new byte[5];
    long[] pots;
    long smallBlind;
    byte locationId;
    boolean picking;
    /**
     * Bit n set means seat n is free: freeMask 5 (binary 101) marks seats 0 and 2 as free for
     * isSeatFree.
     */
    int freeMask;
    private boolean watchMode;
    byte autoMode;
    /** Per seat: the bet of the current betting round and the stack at the start of the hand. */
    final long[] roundBets = new long[8];
    final long[] startStacks = new long[8];
    /** Names of the players who joined (online), by player id. */
    final Hashtable names = new Hashtable();
    private int timerStart, timerLength;
    /** The timer counts down the result table instead of a seat's turn. */
    private boolean countdown;
    /**
     * Index into CHIP_VALUES of the smallest of the five chip colours, set by setBlinds.
     */
    private int chipOffset;

    /** Clears the table; the watch mode and the location stay. */
    void reset() {
        // smallBlind and chipOffset are not touched, so the chip colours stay until the next
        // setBlinds.
        phase = PHASE_IDLE;
        dealerSeat = -1;
        clearTurn();
        for (int i = 0; i < 5; i++) {
            board[i] = 0;
        }
        pots = null;
        picking = false;
        freeMask = 0;
        autoMode = 0;
        names.clear();
        for (int i = 0; i < 8; i++) {
            roundBets[i] = 0;
        }
        // This also ends any turn or result countdown, so getTimerPercent and getProgress drop to
        // 0.
        stopTimer();
    }

    /** Ends the betting round: no seat to act, no actions offered. */
    void clearTurn() {
        activeSeat = -1;
        actions = null;
        // sent true makes isActionSent report true while nobody is to act.
        sent = true;
    }

    void setActions(int seat, int[] offered, long[] values) {
        activeSeat = seat;
        // The offered array itself is kept, with its count in element 0 as hasAction reads it.
        actions = offered;
        for (int i = 0; i < 4; i++) {
            // Entries missing from values become 0: values {40, 900} leaves the minimum and
            // maximum raise at 0.
            amounts[i] = values != null && i < values.length ? values[i] : 0;
        }
        sent = false;
        // Each new turn restarts the full turn timer as a seat timer, not as a result countdown.
        startTimer(TURN_FRAMES, false);
    }

    void setBlinds(long small) {
        smallBlind = small;
        // top is the highest start index that still leaves five colours inside both CHIP_VALUES
        // and table 177; with a width of 11 it is 6. A width under 5 makes top negative, so the
        // offset stays 0.
        int top = Math.min(CHIP_VALUES.length, ResourceManager.getWidth(177)) - 5;
        chipOffset = 0;
        // The offset steps up while the next colour is still not above the blind: small 30 passes
        // 5 and 25 and stops at 100, so chipOffset is 2 and the colours run from 25 to 5000.
        while (chipOffset < top && CHIP_VALUES[chipOffset + 1] <= small) {
            chipOffset++;
        }
    }

    private static int now() {
        GameEngine engine = GameEngine.getInstance();
        // With no engine the clock reads 0, so a timer started then measures from frame 0.
        return engine == null ? 0 : engine.getFrameCount();
    }

    void startTimer(int frames, boolean isCountdown) {
        timerStart = now();
        timerLength = frames;
        countdown = isCountdown;
    }

    void stopTimer() {
        timerLength = 0;
        countdown = false;
    }

    private int remaining() {
        // Example: a timer started at frame 100 for 480 frames gives 240 at frame 340 and stays 0
        // past frame 580. A length of 0 means no timer.
        return timerLength <= 0 ? 0 : Math.max(0, timerStart + timerLength - now());
    }

    boolean isCountdownOver() {
        // A seat's turn timer never counts here; only a timer started with isCountdown true does.
        return countdown && remaining() == 0;
    }

    public int getPhase() { return phase; }
    public int getDealerSeat() { return dealerSeat; }
    public int getActiveSeat() { return activeSeat; }
    public int[] getActions() { return actions; }

    public boolean hasAction(int a) {
        // actions[0] is the count. The loop stops at that count or at the end of the array,
        // whichever comes first, and a null array offers nothing.
        for (int i = 1; actions != null && i <= actions[0] && i < actions.length; i++) {
            if (actions[i] == a) {
                return true;
            }
        }
        return false;
    }

    /** True when the seat to act has acted, or nobody is to act. */
    public boolean isActionSent() { return sent || actions == null || activeSeat < 0; }

    public long getCallAmount() { return amounts[0]; }
    public long getAllInAmount() { return amounts[1]; }
    public long getMinRaise() { return amounts[2]; }
    public long getMaxRaise() { return amounts[3]; }

    /** Time left for the seat to act, or of the result countdown, in percent. */
    public int getTimerPercent() {
        // Example: 240 of 480 frames left gives 50; integer division rounds down.
        return timerLength <= 0 ? 0 : remaining() * 100 / timerLength;
    }

    /** Frames left of the result countdown (offline), 0 when none runs. */
    public int getProgress() { return countdown ? remaining() : 0; }

    /** The five board places: 0 empty, -2 face down. */
    public byte[] getBoardCards() { return board; }

    /** The pots, main pot first; null when there are none. */
    public long[] getPots() { return pots; }

    /**
     * Splits an amount into chips of five colours (the colours picked by getChipColorOffset),
     * largest first: counts[i] chips of colour getChipColorOffset() + i, at most max per colour.
     */
    public int[] splitChips(int max, long amount) {
        int[] counts = new int[5];
        // The split is greedy from the largest colour: offset 0, max 10 and amount 1337 take 2 of
        // 500, 3 of 100, 1 of 25, 2 of 5 and 2 of 1, giving {2, 2, 1, 3, 2}.
        for (int i = 4; i >= 0; i--) {
            long value = CHIP_VALUES[chipOffset + i];
            // The cap per colour can leave a rest after the smallest colour, and that rest is not
            // counted.
            int n = (int) Math.min(amount / value, max);
            counts[i] = n;
            // n is an int but value is a long, so the product is computed in long.
            amount -= n * value;
        }
        return counts;
    }

    /** First chip colour used at this table: the largest chip value not above the small blind. */
    public int getChipColorOffset() { return chipOffset; }

    /** The local player picks a seat: he sits on the cursor seat until he takes it. */
    public boolean isSeatPicking() { return picking; }

    public boolean isSeatFree(int seat) { return (freeMask >> seat & 1) != 0; }

    /** Moves the local player to the next free seat in direction d (+1 right, -1 left). */
    public void moveSeatCursor(int d) {
        Player me = PokerGame.getUserPlayer();
        int seat = me.getSeat();
        // At most eight steps, one full turn of the table; when no seat qualifies, the seat stays
        // as it was.
        for (int i = 0; i < 8; i++) {
            // Adding 8 keeps the result non-negative for d = -1: from seat 0 it goes to 7.
            seat = (seat + d + 8) % 8;
            Player p = Player.getPlayerBySeat(seat);
            // The player's own current seat counts as open, so after a full turn he can land back
            // where he started.
            if (isSeatFree(seat) && (p == null || p == me)) {
                me.setSeat(seat);
                return;
            }
        }
    }

    /** Nonzero: fast-forward the rest of the hand once the local player folded (offline). */
    public void setAutoMode(byte m) {
        autoMode = m;
        // Only a nonzero mode fast-forwards; setting 0 just stores it.
        if (m != 0 && GameController.getInstance() != null) {
            GameController.getInstance().fastForward();
        }
    }

    /**
     * The level the table plays at: online its stake level (the location of the server's table
     * data; table 159 gives its row), offline the tournament stages won (the next stage's row).
     */
    public int getAmountIndex() { return GameController.getInstance().isOnline() ? locationId : GameController.getTournamentStage(); }

    /** The table plays at a level: online any table shown, offline a tournament under way. */
    public boolean hasBlindLevel() {
        GameController c = GameController.getInstance();
        return c.isOnline() ? c.isAtTable() : GameController.isTournamentRunning();
    }

    public byte getLocationId() { return locationId; }
    public void setLocationId(byte id) { locationId = id; }

    public String getPlayerName(byte id) {
        // Negative ids skip the player lookup and go straight to names; when neither source knows
        // the id, the result is null.
        Player p = id >= 0 ? Player.getPlayerById(id) : null;
        return p != null ? p.getName() : (String) names.get(new Integer(id));
    }

    public void setWatchMode(boolean w) { watchMode = w; }
    public boolean isWatchMode() { return watchMode; }
}

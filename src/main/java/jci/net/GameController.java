/*
 * Connects the offline poker engine and the online proxy to the game screen through one shared
 * FIFO event queue. Both producers only append to it, and update, run once per frame on the game
 * thread, is the only consumer. update first runs the offline table, then feeds events to
 * PokerGame while no animation plays, and forces them through after MAX_HOLD blocked frames. The
 * other public methods either drive the offline table (start, seat, next hand, actions, stop) or
 * the online proxy. An offline table, while present, takes precedence in every online state query.
 */
package jci.net;

import core.ResourceManager;
import game.player.GameEvents;
import game.player.Player;
import game.poker.PokerGame;
import game.poker.PokerRoom;
import game.poker.PokerTable;
import text.Strings;

import java.util.Vector;

/**
 * The hub between the table engines and the game (PokerGame's field connection). PokerTable
 * (offline, sendEvent) and JciProxy (online, postEvent, from its own thread) put events on one
 * queue; update, called once per frame on the game thread, runs the offline engine and hands the
 * queued events to PokerGame.handleEvent. Events wait while a table animation runs (at most
 * MAX_HOLD frames), so chips, cards and board slides play one after another.
 * <p>
 * Offline: startOffline/startTournament create and start a PokerTable; seatPlayer, nextHand,
 * sendPlayerAction, fastForward and leaveTable drive it. Online: getMessenger creates the JciProxy.
 */
public final class GameController {
    /**
     * Limit on holdFrames: after this many consecutive frames with events blocked behind an
     * animation, the next update forces them through.
     */
    private static final int MAX_HOLD = 120;
    /**
     * Static and shared between the game thread and the proxy thread; Vector's own methods are
     * synchronized, and poll additionally locks it so its check and removal happen as one step.
     */
    private static final Vector queue = new Vector();
    private static GameController instance;
    private static boolean localeReceived;
    /** Tournament stages won (0..6); the next stage plays at location row tournamentStage. */
    private static int tournamentStage;
    /**
     * True only while the current offline table is a tournament table; stopOffline clears it.
     */
    private static boolean tournamentTable;

    private JciProxy messenger;
    private PokerTable table;
    /**
     * -1 means no seat picked yet; seatPlayer accepts only the first pick until stopOffline resets
     * this.
     */
    private int localSeat = -1;
    /**
     * Set at enqueue time by sendEvent, possibly before the game has shown the result; nextHand
     * consumes it.
     */
    private boolean handOver;
    private int holdFrames;
    /** Message boxes waiting for the game thread: {title, text} pairs. */
    private final Vector messages = new Vector();
    /**
     * setState(0) also clears live, and isBusy treats 1 as connecting; no other values are
     * interpreted here.
     */
    private int state;
    private boolean live, atTable, suspended, registered, sessionLost;
    private boolean profileLoaded, localAvatarLoaded, purchasedItemsLoaded;
    /**
     * nickname holds the current name; pendingName is applied to the user player on the next
     * update, so the name change runs on the game thread.
     */
    private String nickname, pendingName;

    /**
     * Lazy singleton; the synchronized keyword keeps the game thread and the proxy thread from
     * creating two instances.
     */
    public static synchronized GameController getInstance() {
        if (instance == null) {
            instance = new GameController();
        }
        return instance;
    }

    /** Offline events from PokerTable (game thread). */
    public static void sendEvent(GameEvents e) {
        // A hand result or auto-fold result marks the hand over, which is what allows nextHand to
        // start another.
        if (e.getType() == GameEvents.RESULT || e.getType() == GameEvents.AUTO_FOLD_RESULT) {
            getInstance().handOver = true;
        }
        queue.addElement(e);
    }

    /** Online events from JciProxy (its own thread). */
    public static void postEvent(GameEvents e) {
        queue.addElement(e);
    }

    /**
     * Removes and returns the oldest event, or null when none is left, so events are handled in
     * arrival order.
     */
    private static GameEvents poll() {
        synchronized (queue) {
            if (queue.isEmpty()) {
                return null;
            }
            GameEvents e = (GameEvents) queue.elementAt(0);
            queue.removeElementAt(0);
            return e;
        }
    }

    /**
     * Once per frame on the game thread: runs the offline table, applies the queued events,
     * advances the result display, shows waiting messages, then the online screens' tick.
     */
    public void update(PokerGame game) {
        // The engine runs first, so events it queues in this frame are handled by the loop below
        // in the same frame.
        if (table != null) {
            table.updateTable();
        }
        // Online away from a table no animation runs to wait for (stale events of a table left).
        boolean force = holdFrames >= MAX_HOLD || table == null && !atTable;
        GameEvents e;
        // Without force, handling stops as soon as a handled event starts an animation; the
        // remaining events wait for later frames.
        while ((force || !game.isAnimating()) && (e = poll()) != null) {
            if (force) {
                // Held too long: the running animation ends now, so a deferred round end keeps its turn.
                game.skipAnimation();
            }
            game.handleEvent(e);
        }
        // Counts only frames in which events wait behind an animation. For example, after 120 such
        // frames in a row, force is true on the next frame and the whole queue is drained.
        holdFrames = queue.isEmpty() || !game.isAnimating() ? 0 : holdFrames + 1;
        game.tableTick();
        if (pendingName != null) {
            PokerGame.getUserPlayer().setName(pendingName);
            pendingName = null;
        }
        // One box at a time: the next waits until the user closed the one shown.
        if (!messages.isEmpty() && !game.isMessageOpen()) {
            String[] m = (String[]) messages.elementAt(0);
            messages.removeElementAt(0);
            game.showMessageBox(m[0], m[1]);
        }
        // Set by onSessionLost, which may run on another thread, and consumed here once so the
        // screen opens on the game thread.
        if (sessionLost) {
            sessionLost = false;
            game.showScreen(10, -1);
        }
        game.onlineTick();
    }

    // ---- offline play

    /**
     * Starts an offline table at location row `location` of table 159: a cash game with the
     * location's small blind (column 4), no limit, five computer players; or, with tournament, the
     * next tournament stage (see startTournament; location is then ignored).
     */
    public void startOffline(int location, boolean tournament) {
        if (tournament) {
            startTournament();
        } else {
            // A cash game at this location: gameType 0, no blind increase, 5 computer players, not
            // a tournament.
            startOffline(location, 0, ResourceManager.getValueAt(159, location, 4), 0, 5, false);
        }
    }

    /**
     * Starts the next tournament stage: stage s (s stages won) plays at location row s of table
     * 159 with its buy-in (column 1), computer players (column 3) and small blind (column 4); their
     * personalities come from table 73 row s.
     */
    public void startTournament() {
        // The stage row replaces the location; the table receives the stage through setSimState,
        // and zero blind and AI count are passed.
        startOffline(stageLocation(), 0, 0, 0, 0, true);
    }

    private static int stageLocation() {
        // Clamped to the last row of table 159: with 6 rows, stage 6 or higher plays row 5 again.
        return Math.min(tournamentStage, ResourceManager.getHeight(159) - 1);
    }

    /**
     * Starts an offline table: gameType 0 no limit, 1 pot limit, 2 fixed limit; blindIncrease =
     * hands between blind doublings (0 never). The table screen opens with seat picking (the
     * TABLE_INFO and SEAT_MASK events), out of the watch mode an online table may have left.
     */
    public void startOffline(int location, int gameType, int smallBlind, int blindIncrease,
            int aiCount, boolean tournament) {
        // Drops any previous table together with its queued events, seat and hand flag before the
        // new table starts.
        stopOffline();
        getBetting().setWatchMode(false);
        // All players are reset before the new table seats anyone.
        Player.resetAllPlayers(-1);
        Player me = PokerGame.getUserPlayer();
        // The name masks are static and only ever fill up; a full mask would make PokerTable
        // search a free name forever.
        PokerTable.setUsedCardMasks(0, 0);
        PokerTable t = new PokerTable();
        // The tournament flag and the stage counter are handed to the engine even for cash games.
        t.setSimulated(tournament);
        t.setSimState(tournamentStage);
        tournamentTable = tournament;
        // The field is assigned before startGame, so events queued during startGame belong to the
        // new table and are handled by the next update.
        table = t;
        t.startGame(me.getName(), location, gameType, smallBlind, blindIncrease, aiCount);
    }

    /** Computer players at the current tournament stage: column 3 of its location row, 1..7. */
    public int getTournamentAiCount() {
        // The column value is clamped into 1..7, so for example 0 gives 1 and 9 gives 7.
        return Math.max(1, Math.min(7, ResourceManager.getValueAt(159, stageLocation(), 3)));
    }

    public static int getTournamentStage() { return tournamentStage; }
    public static void setTournamentStage(int stage) { tournamentStage = stage; }
    public static boolean isTournamentRunning() {
        // True if at least one stage has been won, or if a tournament table is currently open (&&
        // binds tighter than ||).
        return tournamentStage > 0 || tournamentTable && getInstance().table != null;
    }

    public boolean isOffline() { return table != null; }
    public boolean isTournament() { return table != null && tournamentTable; }

    /** The local player takes the picked seat; the computer players sit and the first hand starts. */
    public void seatPlayer(int seat) {
        // Seats 0..7 only; a second pick is ignored once localSeat is set.
        if (table != null && localSeat < 0 && seat >= 0 && seat < 8) {
            localSeat = seat;
            table.seatPlayer((byte) seat);
        }
    }

    /** Starts the next offline hand once the result of the last one arrived. */
    public void nextHand() {
        // Needs a queued result and a taken seat; clearing handOver first means repeated calls
        // start only one hand.
        if (table != null && handOver && localSeat >= 0) {
            handOver = false;
            table.tryStartHand((byte) localSeat);
        }
    }

    /** Fast-forwards the rest of the hand after the local player folded (offline). */
    public void fastForward() {
        if (table != null) {
            table.markLocalAutoFold();
        }
    }

    /** Sends the local player's action: 19 check, 20 call, 21 raise, 22 all-in, 31 fold. */
    public void sendPlayerAction(int seat, int action, long amount) {
        if (table != null) {
            // An offline table wins; the online proxy gets the action only when no offline table
            // exists.
            table.applyPlayerAction((byte) seat, action, amount);
        } else if (messenger != null) {
            messenger.playerAction((byte) seat, action, amount);
        }
    }

    /** Ends offline play and drops the events it left; the game leaves the table itself. */
    public void stopOffline() {
        // The queue is cleared only when an offline table existed, so online events are not
        // dropped by a plain reset.
        if (table != null) {
            table = null;
            queue.removeAllElements();
        }
        tournamentTable = false;
        localSeat = -1;
        handOver = false;
        holdFrames = 0;
    }

    /** Leaves the current table: offline the engine stops, online the server is told. */
    public void leaveTable() {
        if (table != null) {
            stopOffline();
        } else if (atTable && messenger != null) {
            messenger.sendExitGame();
        }
        // Cleared at once in both modes, without waiting for a server reply.
        atTable = false;
    }

    /** The game shows a table (set by PokerGame on TABLE_INFO, cleared on leaving). */
    public void setAtTable(boolean b) { atTable = b; }
    public boolean isAtTable() { return atTable; }

    // ---- state

    public int getState() { return state; }

    public void setState(int s) {
        state = s;
        // State 0 means disconnected, so the signed-in flag goes with it.
        if (s == 0) {
            live = false;
        }
    }

    public boolean isSuspended() { return suspended; }
    public void setSuspended(boolean b) { suspended = b; }

    /** Online and waiting for the server (the user may only cancel with fire). */
    public boolean isLoading() { return table == null && messenger != null && messenger.isWaiting(); }

    /** Online and connecting: nothing can be cancelled. */
    public boolean isBusy() { return table == null && state == 1; }

    /** Online session in use (offline play is off and the proxy is connected or connecting). */
    public boolean isOnline() { return table == null && messenger != null && (state != 0 || live); }

    /** The online connection is up and signed in. */
    public boolean isLive() { return live; }

    /** Online and seated at a table (not watching, not picking a seat). */
    public boolean isInRoom() {
        PokerGame game = PokerGame.getInstance2();
        Player me = Player.getLocalPlayer();
        // Requires the game instance and its table model to exist; watching or seat picking does
        // not count as in the room.
        return table == null && atTable && me != null && me.isSeated() && game != null
                && !game.getTable().isSeatPicking();
    }

    /** Stands up from an online table. */
    public void standUp() {
        if (table == null && messenger != null) {
            messenger.sendExitGame();
        }
    }

    /**
     * Queues a message box; shown on the game thread by update (PokerGame.showMessageBox). The
     * category gives the title: JciProxy.onServerMessage's 0 (server category 1) a system message,
     * 1 (2) the title it passes ("Message"), 2 (3) an information, 4 (any other) its "Notice";
     * 5 a server error, titled with its number ("ERROR #n"); 3 the client's own notes (eject,
     * purchases, invitations) keep their title.
     */
    public void showMessage(int category, int type, String text, String title) {
        // Categories 0 and 2 get a fixed title from Strings; every other category keeps the
        // caller's title, and null becomes "".
        if (category == 0) {
            title = Strings.get(883);
        } else if (category == 2) {
            title = Strings.get(131);
        }
        messages.addElement(new String[] {title == null ? "" : title, text == null ? "" : text});
    }

    /** Server notices may interrupt unless the local player is in a hand being played. */
    public boolean isMessageAllowed() {
        PokerGame game = PokerGame.getInstance2();
        Player me = Player.getLocalPlayer();
        // Allowed whenever there is no game, no local player, or the local player is not both
        // seated and in the hand.
        if (game == null || me == null || !me.isInHand() || !me.isSeated()) {
            return true;
        }
        int phase = game.getTable().getPhase();
        // Blocked for the phases from preflop through river; this assumes those phase constants
        // are numbered in order.
        return phase < PokerRoom.PHASE_PREFLOP || phase > PokerRoom.PHASE_RIVER;
    }

    // ---- online

    public JciProxy getMessenger() {
        if (messenger == null) {
            // Created once, bound to the PokerGame instance that exists at this first call.
            messenger = new JciProxy(this, PokerGame.getInstance2());
        }
        return messenger;
    }

    /**
     * Creates the proxy if it does not exist yet.
     */
    public BuddyList getBuddyList() { return getMessenger().getBuddyList(); }

    /** The table model; GameScreen reads the tournament progress from it. */
    public PokerRoom getBetting() { return PokerGame.getInstance2().getTable(); }

    public boolean isRegistered() { return registered; }
    public void setRegistered(boolean b) { registered = b; }
    public String getNickname() { return nickname; }

    public void setNickname(String n) {
        nickname = n;
        // Registration follows the nickname: null or "" unregisters.
        registered = n != null && n.length() > 0;
        pendingName = n;
    }

    public void onAuthenticated() { live = true; }

    /** The session is gone (connection lost, or reset by the server): screen 10 tells the user. */
    public void onSessionLost() {
        live = false;
        sessionLost = true;
        // The load flags are reset so that profile, avatar and purchases are fetched again for the
        // next session.
        profileLoaded = false;
        localAvatarLoaded = false;
        purchasedItemsLoaded = false;
        if (messenger != null) {
            messenger.getBuddyList().clear();
            messenger.clearChat();
        }
    }

    public static void setLocaleReceived(boolean b) { localeReceived = b; }
    public static boolean isLocaleReceived() { return localeReceived; }
    public void setProfileLoaded(boolean b) { profileLoaded = b; }
    public boolean isProfileLoaded() { return profileLoaded; }
    public void setLocalAvatarLoaded(boolean b) { localAvatarLoaded = b; }
    public boolean isLocalAvatarLoaded() { return localAvatarLoaded; }
    public void onPurchasedItemsLoaded() { purchasedItemsLoaded = true; }
    public boolean isPurchasedItemsLoaded() { return purchasedItemsLoaded; }
}

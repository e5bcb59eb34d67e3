/*
 * Carries one table or session event from the controller to PokerGame.handleEvent. Each instance
 * holds a type code plus only the payload fields that its type uses. The other fields keep their
 * defaults: seat -1, value -1, flags false, and arrays and strings null. Every public factory goes
 * through one of the private helpers (longs, seat, cards, flag), so the PokerTable names and the
 * JciProxy names build identical objects. Arrays are stored as passed, not copied.
 */
package game.player;

/**
 * One table or session event, queued by GameController (PokerTable offline, JciProxy online) and
 * applied on the game thread by PokerGame.handleEvent. Each purpose has one type; the PokerTable
 * (createX) and JciProxy names of the same event build the same object. Payload layouts, in the
 * getters named:
 * <pre>
 * TABLE_INFO    longs: dealer, phase, action seat, pot count, pots.., card count, cards..,
 *                      small blind, location                       (table entered)
 * GAME_START    longs: dealer, phase, action seat, pot count, pots.., card count, cards..,
 *                      player count, (seat, stack).., small blind   (a hand starts)
 * SEAT_MASK     seat: own seat (-1 none), mask: one bit per free seat
 * PLAYER_NAME   seat: player id, text: name                        (a player joined)
 * PLAYER_SEATED longs: player id, seat, stack, card count, cards..; text: name
 * SEAT_LIST     longs: count, (player id, seat, stack)..
 * SEAT_INFO     ints: 7 avatar nodes, seat, text: name, value: image id or -1
 * ACTIONS       seat, ints: count, action codes..; longs: call, all-in, min raise, max raise
 * CHECK, FOLD   seat
 * CALL, RAISE, ALL_IN  longs: seat, bet this round, chips left, pot count, pots..
 * BLINDS        longs: count, (seat, blind, chips left).., increase flag, pot count, pots..
 * HOLE_CARDS    bytes: count, (seat, card, card)..                 (-2 = face down)
 * FLOP, TURN, RIVER  bytes: count, cards..; longs: pots (may be null)
 * SHOW_CARDS    bytes: count, (seat, card count, card, card)..; longs: pots
 * RESULT        bytes: count, (seat, 7 cards)..; longs: net result per row;
 *               texts: (name, hand name) per row
 * AUTO_FOLD_RESULT  as RESULT with (seat, 7 cards, action, card, card) per row
 * PLAYER_LEFT   seat: player id
 * LEAVE_TABLE   flag                                               (the table is closed)
 * INVITATION    text: inviter;  INVITATION_ANSWER  seat: 1 accepted, text: message
 * LOBBIES       flag: list, flag2: has roots, flag3: has leaves, seat: size
 * PROFILE       longs: 15 profile values;  SESSION  flag
 * GAME_STARTED, BUDDIES, BOARD, RANK, PURCHASABLE: no payload
 * </pre>
 */
public final class GameEvents {
    /**
     * Type codes 1..33. handleEvent switches on them, and any code it does not list goes on to
     * onOnlineEvent.
     */
    public static final int TABLE_INFO = 1, SEAT_MASK = 2, PLAYER_NAME = 3, PLAYER_SEATED = 4,
            SEAT_LIST = 5, CHECK = 6, CALL = 7, ALL_IN = 8, RAISE = 9, FOLD = 10, FLOP = 11,
            TURN = 12, RIVER = 13, SHOW_CARDS = 14, RESULT = 15, AUTO_FOLD_RESULT = 16,
            SEAT_INFO = 17, ACTIONS = 18, GAME_START = 19, BLINDS = 20, HOLE_CARDS = 21,
            PLAYER_LEFT = 22, GAME_STARTED = 23, INVITATION = 24, INVITATION_ANSWER = 25,
            LOBBIES = 26, BUDDIES = 27, BOARD = 28, RANK = 29, PROFILE = 30,
            LEAVE_TABLE = 31, PURCHASABLE = 32, SESSION = 33;

    private final int type;
    /**
     * -1 means no seat. Depending on the type, this byte also carries a player id, a yes/no answer
     * or a lobby size.
     */
    private byte seat = -1;
    private short mask;
    /**
     * Stays -1 unless SEAT_INFO sets an image id; handleEvent applies the avatar nodes in ints
     * instead whenever value is negative.
     */
    private int value = -1;
    private boolean flag, flag2, flag3;
    private byte[] bytes;
    private int[] ints;
    private long[] longs;
    private String text;
    private String[] texts;

    /**
     * Private, so every event comes from a factory that fills in the layout of its type.
     */
    private GameEvents(int type) { this.type = type; }

    public int getType() { return type; }
    public byte getSeat() { return seat; }
    public short getMask() { return mask; }
    public int getValue() { return value; }
    public boolean getFlag() { return flag; }
    public boolean getFlag2() { return flag2; }
    public boolean getFlag3() { return flag3; }
    public byte[] getBytes() { return bytes; }
    public int[] getInts() { return ints; }
    public long[] getLongs() { return longs; }
    public String getText() { return text; }
    public String[] getTexts() { return texts; }

    /**
     * Base of every event whose payload is a long array. The array is kept by reference, so any
     * later write to it by the sender shows through.
     */
    private static GameEvents longs(int type, long[] d) {
        GameEvents e = new GameEvents(type);
        e.longs = d;
        return e;
    }

    private static GameEvents seat(int type, byte s, String text) {
        GameEvents e = new GameEvents(type);
        e.seat = s;
        e.text = text;
        return e;
    }

    /**
     * Builds on longs, so card events keep their pots in the long array; p and t may be null, and
     * FLOP, TURN, RIVER and HOLE_CARDS pass null for t.
     */
    private static GameEvents cards(int type, byte[] c, long[] p, String[] t) {
        GameEvents e = longs(type, p);
        e.bytes = c;
        e.texts = t;
        return e;
    }

    /**
     * A type plus a single boolean, used by LEAVE_TABLE and SESSION.
     */
    private static GameEvents flag(int type, boolean b) {
        GameEvents e = new GameEvents(type);
        e.flag = b;
        return e;
    }

    public static GameEvents createTableInfo(long[] d) { return longs(TABLE_INFO, d); }
    /**
     * The seat is the user's own seat, or -1 while he has none. The mask has one bit per free
     * seat, and handleEvent copies it into the room.
     */
    public static GameEvents createSeatMask(byte s, short m) {
        GameEvents e = seat(SEAT_MASK, s, null);
        e.mask = m;
        return e;
    }
    public static GameEvents createLeaveTable(boolean b) { return flag(LEAVE_TABLE, b); }
    public static GameEvents createPlayerName(byte s, String n) { return seat(PLAYER_NAME, s, n); }
    public static GameEvents createPlayerSeated(long[] d, String n) {
        GameEvents e = longs(PLAYER_SEATED, d);
        e.text = n;
        return e;
    }
    public static GameEvents createSeatList(long[] d) { return longs(SEAT_LIST, d); }
    public static GameEvents createCheck(byte s) { return seat(CHECK, s, null); }
    public static GameEvents createCall(long[] d) { return longs(CALL, d); }
    public static GameEvents createAllIn(long[] d) { return longs(ALL_IN, d); }
    public static GameEvents createRaise(long[] d) { return longs(RAISE, d); }
    public static GameEvents createFold(byte s) { return seat(FOLD, s, null); }
    public static GameEvents createTurn(byte[] c, long[] p) { return cards(TURN, c, p, null); }
    public static GameEvents createRiver(byte[] c, long[] p) { return cards(RIVER, c, p, null); }
    public static GameEvents createFlop(byte[] c, long[] p) { return cards(FLOP, c, p, null); }
    public static GameEvents createShowCards(byte[] c, long[] p) { return cards(SHOW_CARDS, c, p, null); }
    public static GameEvents createAutoFoldResult(byte[] d, long[] p, String[] t) { return cards(AUTO_FOLD_RESULT, d, p, t); }
    public static GameEvents createResult(byte[] d, long[] p, String[] t) { return cards(RESULT, d, p, t); }
    /**
     * The name goes to text, the seven avatar nodes to ints and the image id to value. handleEvent
     * applies the image when value >= 0 and the nodes otherwise.
     */
    public static GameEvents createSeatInfo(int[] n, byte s, String name, int img) {
        GameEvents e = seat(SEAT_INFO, s, name);
        e.ints = n;
        e.value = img;
        return e;
    }
    /**
     * The seat to act, the offered action codes (count first) in ints, and the call, all-in and
     * raise limits in longs; PokerRoom.setActions reads all three.
     */
    public static GameEvents createActions(byte s, int[] a, long[] m) {
        GameEvents e = seat(ACTIONS, s, null);
        e.ints = a;
        e.longs = m;
        return e;
    }
    public static GameEvents createGameStart(long[] d) { return longs(GAME_START, d); }
    public static GameEvents createBlinds(long[] d) { return longs(BLINDS, d); }
    public static GameEvents createHoleCards(byte[] d) { return cards(HOLE_CARDS, d, null, null); }

    // JciProxy's names of the same events.
    public static GameEvents dealFlop(byte[] c, long[] p) { return createFlop(c, p); }
    /**
     * Like dealFlop, each of these forwards to its create counterpart and returns exactly what it
     * builds, so handleEvent never needs to know which side sent the event.
     */
    public static GameEvents dealTurn(byte[] c, long[] p) { return createTurn(c, p); }
    public static GameEvents dealRiver(byte[] c, long[] p) { return createRiver(c, p); }
    public static GameEvents dealInit(byte[] d) { return createHoleCards(d); }
    public static GameEvents dealShowdown(byte[] c, long[] p) { return createShowCards(c, p); }
    public static GameEvents dealResults(byte[] d, long[] p, String[] t) { return createResult(d, p, t); }
    public static GameEvents playerChecked(byte s) { return createCheck(s); }
    public static GameEvents playerFolded(byte s) { return createFold(s); }
    public static GameEvents playerCalled(long[] d) { return createCall(d); }
    public static GameEvents playerRaised(long[] d) { return createRaise(d); }
    public static GameEvents playerAllIn(long[] d) { return createAllIn(d); }
    public static GameEvents playerTurn(byte s, int[] a, long[] m) { return createActions(s, a, m); }
    public static GameEvents blindPhase(long[] d) { return createBlinds(d); }
    public static GameEvents tableInit(long[] d) { return createGameStart(d); }
    public static GameEvents tablePlayers(long[] d) { return createSeatList(d); }
    public static GameEvents tableSeats(byte s, short m) { return createSeatMask(s, m); }
    public static GameEvents seatedPlayer(long[] d, String n) { return createPlayerSeated(d, n); }
    public static GameEvents avatar(int[] n, byte s, String name, int img) { return createSeatInfo(n, s, name, img); }
    public static GameEvents playerJoined(byte s, String n) { return createPlayerName(s, n); }
    public static GameEvents tableData(long[] d) { return createTableInfo(d); }

    // Session and lobby notifications (online only).
    public static GameEvents playerLeft(byte id) { return seat(PLAYER_LEFT, id, null); }
    /**
     * Events with no payload carry only their type, which tells the receiver that fresh data can
     * be read from the connection.
     */
    public static GameEvents gameStarted() { return new GameEvents(GAME_STARTED); }
    /**
     * No seat applies here, so seat stays -1 and the inviter's name travels as the text.
     */
    public static GameEvents invitation(String n) { return seat(INVITATION, (byte) -1, n); }
    public static GameEvents invitationAnswer(byte a, String m) { return seat(INVITATION_ANSWER, a, m); }
    /**
     * The list size goes into the seat byte and the three booleans into flag, flag2 and flag3, in
     * the order onOnlineEvent passes them to applyLobbies.
     */
    public static GameEvents lobbiesReceived(boolean a, boolean b, boolean c, byte n) {
        GameEvents e = seat(LOBBIES, n, null);
        e.flag = a;
        e.flag2 = b;
        e.flag3 = c;
        return e;
    }
    public static GameEvents buddiesReceived() { return new GameEvents(BUDDIES); }
    public static GameEvents boardReceived() { return new GameEvents(BOARD); }
    public static GameEvents rankReceived() { return new GameEvents(RANK); }
    public static GameEvents playerProfile(long[] d) { return longs(PROFILE, d); }
    public static GameEvents purchasableList() { return new GameEvents(PURCHASABLE); }
    /**
     * The flag is the only payload; handleEvent leaves an online table when a SESSION event
     * arrives, whatever its value.
     */
    public static GameEvents sessionUpdate(boolean b) { return flag(SESSION, b); }
}

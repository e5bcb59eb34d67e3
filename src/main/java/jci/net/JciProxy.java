/*
 * Translates between the game and a poker server connection, in both directions. Each send method
 * opens an outgoing message with beginSend, writes its fields through the write helpers and
 * finishes with endSend; the sending flag, with wait and notifyAll, keeps two messages from being
 * built at once. Incoming messages go from processMessage to receiveMessage, which picks a handler
 * by numeric type; the handlers read the MessageStream in wire order and either post GameEvents or
 * store data that getters and later sends use. Several pieces of state link the two directions:
 * handleLobbies fills pendingLobbies, which applyLobbies moves into lobbies; handleForm fills the
 * form that sendForm sends back; invitations are stored until sendInvitationAnswer replies. Server
 * text goes through onServerMessage, which drops repeats of recent messages, and chat is kept in a
 * ring buffer read newest-first.
 */
package jci.net;

import app.log.Log;
import core.ResourceManager;
import game.player.GameEvents;
import game.player.Player;
import game.poker.PokerGame;
import text.Strings;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Every public send method is synchronized on this instance, as are beginSend and endSend, so the
 * wait in beginSend releases the same monitor that the other senders need.
 */
public final class JciProxy {
    /**
     * Filled, together with rank and totalPlayers, by a rank notification (type 1793 or 1794) in
     * receiveMessage; the latest notification overwrites all three.
     */
    private long score = 0;
    private int rank = 0;
    private int totalPlayers = 0;
    /**
     * A flat list refilled by readScoreboard: alternating name and Long points for a short board,
     * or name, Long points and Integer position for a full board.
     */
    private Vector scoreboard = new Vector();
    /**
     * Set from the last field of the table data in handlePlayerJoin, and shared by all instances
     * because it is static.
     */
    public static String serverVersion;
    /**
     * Built by handleForm under the keys form_title, form_header, form_footer, form_fields,
     * form_for, form_type and form_data; sendForm reads form_for, form_type, form_data and
     * form_fields back from it.
     */
    private Hashtable form;
    /**
     * Set when a start notification (2305) arrives and cleared by endGameSession, which posts a
     * session update only while it is set.
     */
    private boolean gameStarted;
    /**
     * The entries shown at present; applyLobbies replaces this with pendingLobbies, and
     * selectLobby indexes into the array a caller passes in.
     */
    private Hashtable[] lobbies;
    /**
     * Lobbies parsed by handleLobbies and waiting for applyLobbies; null once applied, so a
     * non-null value on the next arrival means a list was parsed but never applied.
     */
    private Hashtable[] pendingLobbies;
    /**
     * The leaf entry that handleLobbies sets apart from the list; selectPrivateLobby sends its
     * $Id.
     */
    private Hashtable privateLobby;
    private int formErrorCode;
    private String nickname;
    /**
     * The first byte of a buddy list or buddy change message; it is stored but not read elsewhere
     * in this class.
     */
    private int buddiesRelation;
    /**
     * Maps an inviter's device-form name to the Integer session id from the invitation;
     * sendInvitationAnswer removes the entry when it replies.
     */
    private Hashtable pendingInvitations = new Hashtable();
    /**
     * The inviter whose invitation sendInvitationAnswer will answer; set through
     * setPendingInviter.
     */
    private String pendingInviter = null;
    private String formErrorMessage;
    private GameController controller;
    private int retryCount = 0;
    /**
     * The locale last reported by the server (type 1285), compared with the client's language code
     * in receiveMessage.
     */
    private String serverLocale = null;
    /**
     * When set, handleLobbies drops the next lobby message and clears the flag; sendExitGame and
     * endGameSession set it, connect clears it.
     */
    private boolean exitRequested = false;
    private Connection connection;
    /**
     * privateMode and watchMode choose the lobby mode byte in requestLobby (2, 1, otherwise 0);
     * the enter methods set at most one of them.
     */
    private boolean privateMode = false;
    private boolean watchMode = false;
    private BuddyList buddyList;
    private PokerGame game;
    /**
     * Next slot to overwrite in recentHashes, cycling 0 to 5.
     */
    private int recentIndex;
    /**
     * Hashes of the last six server messages that went through the duplicate check in
     * onServerMessage.
     */
    private long[] recentHashes;
    /**
     * Counters used only in the log banners of receiveMessage and of beginSend and endSend.
     */
    private static int receivedCount = 0;
    private static int sentCount = 0;
    /**
     * 60 slots holding 30 chat entries, each a name slot at an even index followed by its text
     * slot.
     */
    private String[] chatBuffer;
    /**
     * The entry number (0 to 29) that addChatLine writes next; the newest entry is one before it.
     */
    private int chatIndex;
    /**
     * The message being built between beginSend and endSend; null if createMessage failed.
     */
    private MessageStream outgoing;
    /**
     * True while the current outgoing message can still be written; any write failure clears it,
     * and then endSend neither sends nor reports success.
     */
    private boolean messageOpen;
    /**
     * True from beginSend until endSend; other senders wait on this monitor while it is set.
     */
    private boolean sending = false;
    /**
     * Id of the waiting bar that owns the waiting flag, or -1 when none; only 29761 is ever set
     * here.
     */
    private int waitingBarId = -1;
    /**
     * Exposed by isWaiting; set by startWaiting or by lobby messages, cleared by the stop and
     * clear methods.
     */
    private boolean waiting = false;
    // The items screen's data: kept from the purchasable list and the provider's products.
    private long experience;
    private long[] tierPrices;
    private byte[] purchasableItems;
    private String[] productNames;

    public JciProxy(GameController gameController, PokerGame pokerGame) {
        this.controller = gameController;
        int i = 0;
        // The 60 slots give 30 name/text pairs; chatIndex starts at the first pair.
        if (chatBuffer == null) {
            this.chatBuffer = new String[60];
            this.chatIndex = 0;
        }
        this.game = pokerGame;
        this.buddyList = new BuddyList();
        // Without a PokerGame no Connection is created, and connection stays null.
        if (pokerGame != null) {
            this.connection = new Connection(gameController, pokerGame.getConnectionSettings());
        }
        this.privateMode = false;
        this.recentHashes = new long[6];
        // Zeroes the six hashes one by one and resets the ring position before returning.
        while (true) {
            long[] jArr = this.recentHashes;
            if (i < jArr.length) {
                jArr[i] = 0;
                i++;
            } else {
                this.recentIndex = 0;
                return;
            }
        }
    }

    /**
     * Disconnects first because disconnect still calls controller.setState(0); only after that are
     * the references dropped and the connection closed.
     */
    public final void close() {
        disconnect();
        this.controller = null;
        this.game = null;
        this.buddyList = null;
        Connection connection = this.connection;
        if (connection != null) {
            connection.close();
            this.connection = null;
        }
    }

    public final synchronized String getNickname() {
        return this.nickname;
    }

    private synchronized Hashtable getForm() {
        return this.form;
    }

    public final synchronized Hashtable[] getLobbies() {
        return this.lobbies;
    }

    public final synchronized boolean sendIsRegistered() {
        // The beginSend arguments are a log label, a message group and a message type; getType
        // gives the type's name in the log (1034 is MSG_TYPE_USR_IS_REGISTERED).
        beginSend("sendIsRegistered", 2, 1034);
        return endSend();
    }

    /**
     * Sends the buddy's name in network form (see toNetworkName) followed by an int 0.
     */
    public final synchronized boolean sendAddBuddy(String str, int i) {
        beginSend("sendAddBuddy", 2, 1038);
        writeUTF(toNetworkName(str));
        writeInt(0);
        return endSend();
    }

    public final synchronized boolean sendDeleteBuddy(String str, int i) {
        beginSend("sendDeleteBuddy", 2, 1039);
        Log.info(new StringBuffer().append("sendDeleteBuddy(").append(str).append(",").append(0).append(") ").toString());
        writeUTF(toNetworkName(str));
        writeInt(0);
        return endSend();
    }

    public final synchronized boolean invitePlayer(String str) {
        return sendInvite(str, 255);
    }

    /**
     * Writes the invitee's network name, a true flag and the byte 255, as message type 2060
     * (MSG_TYPE_GME_INVITE_PLAYER).
     */
    private synchronized boolean sendInvite(String str, int i) {
        getLobbies();
        beginSend("sendInvite", 4, 2060);
        Log.info(new StringBuffer().append("sendInvite(").append(str).append(",").append(255).append(") ").toString());
        writeUTF(toNetworkName(str));
        writeBoolean(true);
        writeByte(255);
        return endSend();
    }

    /**
     * Answers the invitation from pendingInviter, so setPendingInviter must be called first. The
     * session id is removed from pendingInvitations before sending, so a second answer to the same
     * inviter finds nothing, logs, and returns false without a message. Accepting also clears
     * private and watch mode.
     */
    public final synchronized boolean sendInvitationAnswer(boolean accept) {
        String inviter = this.pendingInviter;
        if (accept) {
            this.watchMode = false;
            this.privateMode = false;
        }
        Integer sessionId = (Integer) this.pendingInvitations.remove(inviter);
        boolean sent = false;
        if (sessionId == null) {
            Log.info(new StringBuffer().append("sendInivationAnswer(").append(inviter).append(",").append(accept)
                    .append(") does not correspond to a knwon session doing nothing").toString());
        } else {
            beginSend("sendInvitationAnswer", 4, 2061);
            writeInt(sessionId.intValue());
            writeByte(accept ? 1 : 0);
            sent = endSend();
        }
        return sent;
    }

    /**
     * Leaves private mode, then sends the buddy's id and two true flags as type 2073
     * (MSG_TYPE_GME_JOIN_PLAYER).
     */
    public final synchronized boolean sendJoinBuddy(int i, boolean z, boolean z2) {
        this.privateMode = false;
        beginSend("sendJoinBuddy", 4, 2073);
        writeInt(i);
        writeBoolean(true);
        writeBoolean(true);
        return endSend();
    }

    public final synchronized boolean sendGetBuddies(int i) {
        beginSend("sendGetBuddies", 2, 1040);
        writeInt(0);
        return endSend();
    }

    public final synchronized boolean sendForm() {
        // Requires a form already parsed by handleForm; the group and type sent back are the
        // form_for and form_type values that came with it.
        this.controller.setState(11);
        int formFor = ((Integer) this.form.get("form_for")).intValue();
        int formType = ((Integer) this.form.get("form_type")).intValue();
        beginSend("sendForm", formFor, formType);
        byte[] data = (byte[]) this.form.get("form_data");
        // The form's opaque data bytes go out first, unchanged, written directly because no write
        // helper takes an array; a failure here closes the message like any other write.
        if (this.messageOpen) {
            try {
                this.outgoing.writeByteArray(data);
            } catch (IOException unused) {
                this.messageOpen = false;
            }
        }
        Vector fields = (Vector) this.form.get("form_fields");
        int size = fields.size();
        // Field count, then for each field its key byte and the value from $default, in the order
        // handleForm stored them.
        writeByte(size);
        // a single-field form is the name registration: send the name in network form
        boolean registeringName = size == 1 && !this.controller.isRegistered();
        for (int i = 0; i < size; i++) {
            Hashtable field = (Hashtable) fields.elementAt(i);
            int key = ((Integer) field.get("$key")).intValue();
            String value = (String) field.get("$default");
            writeByte(key);
            if (registeringName) {
                writeUTF(toNetworkName(value));
                Log.info(new StringBuffer().append("I> Registering name ").append(toNetworkName(value)).toString());
            } else {
                writeUTF(value);
            }
        }
        return endSend();
    }

    /**
     * Only sends while connected; otherwise it returns false and leaves exitRequested untouched.
     * Setting the flag makes handleLobbies ignore the next lobby message.
     */
    public final synchronized boolean sendExitGame() {
        if (this.connection.isConnected()) {
            beginSend("sendExitGame", 4, 2052);
            this.exitRequested = true;
            return endSend();
        }
        return false;
    }

    /**
     * An empty lobby message of type 2055 (MSG_TYPE_GME_LOBBY_ROOT), sent by the three enter
     * methods.
     */
    private synchronized boolean goHome() {
        beginSend("sendGoHome", 4, 2055);
        return endSend();
    }

    /**
     * True only when the array exists, the index is below its length and $is_root holds the string
     * "true"; handleLobbies stores that flag as "true" or "false", and a missing key yields false.
     */
    public static boolean isRootLobby(Hashtable[] hashtableArr, int i) {
        return hashtableArr != null && i < hashtableArr.length && hashtableArr[i].get("$is_root") != null && ((String) hashtableArr[i].get("$is_root")).equals("true");
    }

    /**
     * Returns the entry's $name only when the entry is a root and the send succeeded; for any
     * other entry, or on failure, it returns null.
     */
    private synchronized String selectLobby(Hashtable[] hashtableArr, int i, int mode) {
        String name;
        if (this.privateMode && isRootLobby(hashtableArr, i)) {
            // In private mode a root entry is not sent; the table's location id then replaces the
            // index into the array.
            i = PokerGame.getInstance2().getTable().getLocationId();
        }
        beginSend("sendSelectLobby", 4, 2056);
        Log.info(new StringBuffer().append("requesting lobby: ").append(hashtableArr[i]).toString());
        name = null;
        if (isRootLobby(hashtableArr, i)) {
            name = (String) hashtableArr[i].get("$name");
            StringBuffer append = new StringBuffer().append("Location Index=").append(i);
            append.append("  locationID=");
            Log.info(append.append((String) hashtableArr[i].get("$Id")).append("  location Name=").append(name).toString());
        }
        // The $Id string, as stored by handleLobbies, is parsed back to a number and written as
        // one byte, followed by the mode byte.
        writeByte(Integer.parseInt((String) hashtableArr[i].get("$Id")));
        writeByte(mode);
        return endSend() ? name : null;
    }

    /**
     * Needs privateLobby set by handleLobbies. Mode 2 is the same byte requestLobby uses for
     * private mode.
     */
    private synchronized boolean selectPrivateLobby() {
        beginSend("sendSelectPrivateLobby", 4, 2056);
        Log.info(new StringBuffer().append("requesting lobby: ").append(this.privateLobby).toString());
        writeByte(Integer.parseInt((String) this.privateLobby.get("$Id")));
        writeByte(2);
        return endSend();
    }

    private synchronized boolean goPreviousLobby() {
        beginSend("sendGoPreviousLobby", 4, 2057);
        return endSend();
    }

    /**
     * A play message (2049, MSG_TYPE_GME_PLAY_TARGETED) with the same header as playerAction and
     * playerReady: byte 0, short 257 and the seat, followed here by the shorts 1 and 2.
     */
    public final synchronized boolean requestSeat(byte b) {
        beginSend("sendSeatRequest", 4, 2049);
        Log.info(new StringBuffer().append("Requested seat=").append((int) b).toString());
        writeByte(0);
        writeShort(257);
        writeByte(b);
        writeShort(1);
        writeShort(2);
        return endSend();
    }

    /**
     * Writes the count 7 and then, for each of the local player's seven nodes, its index byte and
     * its value as a short.
     */
    public final synchronized boolean sendPlayerCustomization() {
        beginSend("sendPlayerCustomization", 4, 2067);
        writeShort(20480);
        writeByte(7);
        for (int i = 0; i < 7; i++) {
            writeByte(i);
            writeShort(Player.getLocalPlayer().getNode(i));
            Log.info(new StringBuffer().append("     > node[").append(i).append("]=").append(Player.getLocalPlayer().getNode(i)).toString());
        }
        return endSend();
    }

    /**
     * Field order after the header: table type byte, small blind as a long, location byte, blind
     * increase byte; applyLobbies passes values taken from the PokerGame tables.
     */
    private synchronized boolean createPrivateTable(byte location, byte tableType, long smallBlind, byte blindIncrease) {
        beginSend("sendCreatePrivateTable", 4, 2049);
        StringBuffer append = new StringBuffer().append("location=").append((int) location).append(", tableType=").append((int) tableType);
        append.append(", sBlind=").append(smallBlind);
        Log.info(append.append(", blindIncrease=").append((int) blindIncrease).toString());
        writeByte(0);
        writeShort(4097);
        writeByte(tableType);
        writeLong(smallBlind);
        writeByte(location);
        writeByte(blindIncrease);
        return endSend();
    }

    /**
     * Shares the 2049 header with requestSeat; the option follows as a short.
     */
    public final synchronized boolean playerAction(byte seat, int option, long amount) {
        beginSend("sendPlayerAction", 4, 2049);
        StringBuffer append = new StringBuffer().append("seat=").append((int) seat);
        append.append(", optionSelected=").append(option).append(", actionMoney=");
        Log.info(append.append(amount).toString());
        writeByte(0);
        writeShort(257);
        writeByte(seat);
        writeShort((short) option);
        // Only options 20, 21 and 22, which handleTablePlay names Call, Raise and AllIn, carry an
        // amount; any other option is sent without one.
        if (option == 20 || option == 21 || option == 22) {
            writeLong(amount);
        }
        return endSend();
    }

    /**
     * Same header as playerAction, with the fixed option 16 and no amount.
     */
    public final synchronized boolean playerReady(byte b) {
        beginSend("sendPlayerReady", 4, 2049);
        Log.info(new StringBuffer().append("seat=").append((int) b).toString());
        writeByte(0);
        writeShort(257);
        writeByte(b);
        writeShort(16);
        return endSend();
    }

    /**
     * Only the first two characters are sent, so str needs at least two; "en_GB" sends "en".
     * receiveMessage calls this when the server's locale differs from the client's.
     */
    public final synchronized boolean setLocale(String str) {
        beginSend(new StringBuffer().append("sendSetLocale: ").append(str).toString(), 2, 1030);
        writeUTF(str.substring(0, 2));
        return endSend();
    }

    public final synchronized boolean getLocale() {
        beginSend("sendGetLocale", 2, 1029);
        return endSend();
    }

    public final synchronized boolean requestPlayerProfile() {
        // The closing short 16385 is the id that handleWorkerMessage treats as PLAYER_PROFILE.
        beginSend("sendPlayerProfileRequest", 4, 2067);
        writeShort(17664);
        writeByte(-1);
        writeShort(16385);
        return endSend();
    }

    public final synchronized boolean getPurchasedItems() {
        boolean endSend;
        // The closing short 16387 is the id that handleWorkerMessage treats as
        // PLAYER_PURCHASED_ITEMS.
        beginSend("sendGetPlayerPurchasedItems", 4, 2067);
        writeShort(17664);
        writeByte(-1);
        writeShort(16387);
        endSend = endSend();
        return endSend;
    }

    public final synchronized boolean resetPlayerCash() {
        boolean endSend;
        beginSend("sendResetPlayerCash", 4, 2067);
        writeShort(41216);
        writeLong(0);
        writeShort(16384);
        writeShort(256);
        writeByte(2);
        endSend = endSend();
        return endSend;
    }

    /**
     * The flag picks the carrier: false sends a worker message (2067), true a play message (2049)
     * with the leading byte 0. The seat and the shorts 16384 and 0 follow in both cases.
     */
    public final synchronized boolean getPlayerCustomization(byte b, boolean z) {
        boolean endSend;
        if (!z) {
            beginSend("sendGetPlayerCustomization", 4, 2067);
            Log.info(new StringBuffer().append("seat=").append((int) b).toString());
            writeShort(17664);
            writeByte(b);
            writeShort(16384);
            writeShort(0);
            endSend = endSend();
        } else {
            beginSend("sendGetPlayerCustomization", 4, 2049);
            Log.info(new StringBuffer().append("Requested seat=").append((int) b).toString());
            writeByte(0);
            writeShort(17664);
            writeByte(b);
            writeShort(16384);
            writeShort(0);
            endSend = endSend();
        }
        return endSend;
    }

    public final synchronized boolean getProviderIDs() {
        boolean endSend;
        beginSend("sendGetProviderIDs", 4, 2067);
        writeShort(41217);
        writeShort(16385);
        endSend = endSend();
        return endSend;
    }

    public final synchronized boolean getItemTierPrices() {
        boolean endSend;
        beginSend("sendGetItemTierPrices", 4, 2067);
        writeShort(40961);
        writeShort(-1);
        endSend = endSend();
        return endSend;
    }

    /**
     * Hashes the first count bytes only. Each step rotates the running value left by 13 (ORs back
     * the value shifted right by 51 without its sign), then XORs in the next byte. Bytes are
     * signed, so one of -128 sets all high bits. Worked example for {1, 2}: 0 becomes 1; then
     * 1<<13 = 8192, XOR 2 gives 8194.
     */
    private static long hashBytes(byte[] bArr, int count) {
        long j = 0;
        for (int i = 0; i < count; i++) {
            j = (j << 13) | (j >>> 51);
            j ^= (long) bArr[i];
        }
        return j;
    }

    /**
     * The filter level goes out as a single byte, so only its low eight bits survive.
     */
    public final synchronized boolean setFilter(int i) {
        beginSend("sendSetFilter", 2, 1049);
        Log.info(new StringBuffer().append("level=").append(i).toString());
        writeByte(i);
        return endSend();
    }

    public final synchronized boolean requestRank() {
        beginSend("sendGetRank", 1, 1539);
        writeByte(0);
        return endSend();
    }

    public final synchronized boolean requestHighestScore(int i, boolean z) {
        beginSend("sendGetHighestScore", 1, 1541);
        writeByte(0);
        // The count is written as a short after the leading byte 0.
        writeShort(i);
        return endSend();
    }

    public final synchronized boolean requestScoresAround(int above, int below, boolean z) {
        beginSend("sendGetScoresAround", 1, 1542);
        writeByte(0);
        // The counts above and below are written as shorts between a leading byte 0 and a trailing
        // byte 1.
        writeShort(above);
        writeShort(below);
        writeByte(1);
        return endSend();
    }

    public final synchronized boolean requestCustomLeaderBoard(Vector vector, boolean z) {
        beginSend("sendCustomLeaderBoard", 1, 1543);
        writeByte(0);
        // A short count of names, each name as UTF, then a trailing byte 1.
        writeShort(vector.size());
        Enumeration elements = vector.elements();
        while (elements.hasMoreElements()) {
            writeUTF((String) elements.nextElement());
        }
        writeByte(1);
        return endSend();
    }

    /**
     * Same mixing as hashBytes, applied to the first count ints.
     */
    public static long hashInts(int[] iArr, int count) {
        long j = 0;
        for (int i = 0; i < count; i++) {
            j = (j << 13) | (j >>> 51);
            j ^= (long) iArr[i];
        }
        return j;
    }

    public final synchronized boolean becomeAPlayer() {
        beginSend("sendBecomeAPlayer", 4, 2059);
        return endSend();
    }

    public final synchronized boolean quickPlay() {
        beginSend("sendQuickPlay", 4, 2058);
        return endSend();
    }

    /**
     * Dispatches on the message type and reads the body in wire order. Any exception from a
     * handler is caught and logged at the end, so a malformed message can leave its data half
     * applied, and the receive counter still advances.
     */
    private synchronized void receiveMessage(int type, MessageStream stream) {
        Log.info("\n\n");
        Log.info(new StringBuffer().append("==================================== BEGIN RECEIVE MESSAGE #").append(receivedCount)
                .append(" ==============================================").toString());
        Log.info(new StringBuffer().append("MessageType: ").append(getType(type)).toString());
        try {
            if (type == 1282) {
                // The controller is told first, then a session update event is posted.
                this.controller.onAuthenticated();
                postSessionUpdate(false);
            } else if (type == 1283) {
                resetSession();
            } else if (type == 1284) {
                // The name arrives in network form and is stored and passed on in device form (see
                // fromNetworkName).
                this.nickname = fromNetworkName(stream.readUTF());
                this.controller.setNickname(this.nickname);
            } else if (type == 1289) {
                handleBuddies(stream);
            } else if (type == 1295) {
                // Buddy change layout: relation byte, name, state byte, and an int buddy id only
                // when the state is 1. The id must be read only in that case, or the stream would
                // be off by four bytes.
                this.buddiesRelation = stream.read();
                String name = fromNetworkName(stream.readUTF());
                int buddyId = 0;
                byte state = stream.readByte();
                boolean online = state == 1;
                Log.info(new StringBuffer().append("=====> handleUseNotifyBuddyChange!        name=").append(name)
                        .append(" state").append(state).append(" ").append(online).toString());
                if (online) {
                    buddyId = stream.readInt();
                }
                BuddyList buddyList = this.controller.getBuddyList();
                if (buddyList != null) {
                    buddyList.updateBuddy(name, online, buddyId);
                }
            } else if (type == 2314) {
                // Invitation layout: inviter name, a flag that is read and dropped, the session
                // id, then a lobby's name and description and its properties. The session id is
                // kept for sendInvitationAnswer; the lobby table gets root false and leaf true
                // before readProperties, which may replace them, and is only logged.
                String inviter = fromNetworkName(stream.readUTF());
                stream.readBoolean();
                this.pendingInvitations.put(inviter, new Integer(stream.readInt()));
                Hashtable hashtable = new Hashtable();
                hashtable.put("$name", stream.readUTF());
                hashtable.put("$description", stream.readUTF());
                hashtable.put("$is_root", "false");
                hashtable.put("$is_leaf", "true");
                stream.readProperties(this.connection, hashtable);
                Log.info("\n");
                Log.info(new StringBuffer().append("xxxxxxxxxx   is root=").append(hashtable.get("$is_root")).toString());
                Log.info(new StringBuffer().append("xxxxxxxxxx   is leaf=").append(hashtable.get("$is_leaf")).toString());
                Log.info(new StringBuffer().append("xxxxxxxxxx   name=").append(hashtable.get("$name")).toString());
                Log.info(new StringBuffer().append("xxxxxxxxxx   description=").append(hashtable.get("$description")).toString());
                Log.info(new StringBuffer().append("xxxxxxxxxx   players number=").append(hashtable.get("$num_players")).toString());
                Log.info(new StringBuffer().append("xxxxxxxxxx   ").append(hashtable).toString());
                Log.info("\n");
                // The event carries the inviter's device-form name, the same key the session id is
                // stored under.
                GameController.postEvent(GameEvents.invitation(inviter));
            } else if (type == 2315) {
                // The name is read only to move past it; the answer is 1 when the byte is 1 and 0
                // for any other byte, followed by a text.
                fromNetworkName(stream.readUTF());
                GameController.postEvent(GameEvents.invitationAnswer((byte) (stream.read() == 1 ? 1 : 0), stream.readUTF()));
            } else if (type == 8196) {
                handleForm(stream);
            } else if (type == 8198) {
                // The form error code and text are kept in fields before they are reported through
                // onServerError with type 1.
                this.formErrorCode = stream.read();
                this.formErrorMessage = stream.readUTF();
                this.controller.setState(4);
                onServerError(1, this.formErrorCode, this.formErrorMessage);
            } else if (type == 8197) {
                Log.info("=====> MSG_TYPE_CLT_NOTIFY_FORM_SUCCESS ");
            } else if (type == 2313) {
                endGameSession();
            } else if (type == 2309) {
                printDebugString("TBJCI_MSG_TYPE_GME_NOTIFY_EJECT");
                // The ejection reason is shown in a message box, and then the game session ends
                // like a normal exit notification.
                String reason = stream.readUTF();
                printDebugString(reason);
                GameController.getInstance().showMessage(3, 1, reason, Strings.get(135));
                endGameSession();
            } else if (type == 2306) {
                printDebugString("TBJCI_MSG_TYPE_GME_NOTIFY_STOP");
            } else if (type == 2312 || type == 2324) {
                // A room information message (2324) always marks waiting; a lobby list (2312) does
                // so only in controller state 6 while in private mode. The bar id lets
                // clearWaitingBar(29761) in onServerMessage and onServerError clear it later.
                if (type == 2324 || (this.controller.getState() == 6 && this.privateMode)) {
                    this.waiting = true;
                    if (this.waitingBarId != -1) {
                        Log.info("E> Change caller IDs to stack. Current implementation only allows one waiting bar ID");
                    }
                    this.waitingBarId = 29761;
                }
                handleLobbies(type, stream);
            } else if (type == 2311) {
                handlePlayerJoin(stream);
            } else if (type == 2310) {
                byte playerId = stream.readByte();
                System.out.println(new StringBuffer().append("PROTOCOLHANDLER: PLAYER LEFT:  playerID=").append(playerId).toString());
                GameController.postEvent(GameEvents.playerLeft(playerId));
            } else if (type == 2305) {
                this.gameStarted = true;
                GameController.postEvent(GameEvents.gameStarted());
            } else if (type == 2304) {
                handleTablePlay(stream);
            } else if (type == 2307 || type == 2308 || type == 1293) {
                // Three chat sources: 2307 carries a player id looked up on the current table,
                // while 2308 and 1293 carry a network name.
                String message = null;
                String playerName = null;
                if (type == 2307) {
                    byte playerId = stream.readByte();
                    playerName = PokerGame.getInstance2().getTable().getPlayerName(playerId);
                    message = stream.readUTF();
                } else if (type == 2308) {
                    playerName = fromNetworkName(stream.readUTF());
                    message = stream.readUTF();
                } else if (type == 1293) {
                    playerName = fromNetworkName(stream.readUTF());
                    message = stream.readUTF();
                }
                if (playerName == null || message == null) {
                    Log.info(new StringBuffer().append("E>Either inconsistent chat message: ")
                            .append(playerName == null && message == null ? " PlayerName and ChatMessage both are NULL!"
                                    : playerName == null ? " PlayerName is NULL!" : " ChatMessage is NULL!").toString());
                }
                // The placeholders keep a null name or text out of the chat buffer.
                if (playerName == null) {
                    playerName = "      ";
                }
                if (message == null) {
                    message = " ";
                }
                Player player = Player.getPlayerByName(playerName);
                // Lines from players marked ignored are dropped; a name with no known player is
                // kept.
                if (player == null || !player.isIgnored()) {
                    addChatLine(playerName, message);
                }
            } else if (type == 2320) {
                handleWorkerMessage(stream);
            } else if (type == 2323) {
                // dumpHex returns the stream to its mark, so the following read starts at the
                // first byte again.
                dumpHex(stream);
                System.out.print("\n");
                int privateRoomId = stream.readInt();
                Log.info(new StringBuffer().append("=====> entered a private room!        privateRoomID=").append(privateRoomId).toString());
            } else if (type == 1285) {
                dumpHex(stream);
                Log.info("\n");
                String locale = stream.readUTF();
                this.serverLocale = locale;
                Log.info(new StringBuffer().append("=====> server locale language= ").append(locale).toString());
                // The flag is set before the comparison, so it records that the locale arrived
                // whether or not a change is requested.
                GameController.setLocaleReceived(true);
                // A server locale that differs, ignoring case, from the client's language code is
                // answered with a request to switch to the client's locale.
                if (!this.serverLocale.toLowerCase().equals(Strings.get(Strings.LANGUAGE_CODE).toLowerCase())) {
                    setLocale(Strings.get(Strings.LANGUAGE_CODE));
                }
            } else if (type == 1793 || type == 1794) {
                // 1793 reports the player's own rank and 1794 another's; both layouts are a level
                // byte, rank int, total int and score long, but only 1793 posts rankReceived.
                boolean ownRank = type == 1793;
                dumpHex(stream);
                Log.info("\n");
                int level = stream.read();
                this.rank = stream.readInt();
                this.totalPlayers = stream.readInt();
                this.score = stream.readLong();
                Log.info(new StringBuffer().append("=====> received player rank and score! \n               level=").append(level)
                        .append("  rank=").append(this.rank).append("  total=").append(this.totalPlayers).append("  score=")
                        .append(this.score).toString());
                if (ownRank) {
                    GameController.postEvent(GameEvents.rankReceived());
                }
            } else if (type == 1795 || type == 1797) {
                // 1797 is the full board layout and 1795 the short one; see readScoreboard.
                readScoreboard(stream, type == 1797);
            } else if (type == 8192) {
                Log.info(new StringBuffer().append(" handleCriticalError ").append(isIdle()).toString());
                // A critical error while idle also resets the session before the error is shown.
                if (isIdle()) {
                    resetSession();
                }
                onServerError(0, 0, "Network Error");
            } else {
                Log.info(new StringBuffer().append("==================> UNHANDLED JCI MESSAGE type:").append(type).toString());
            }
        } catch (Exception e) {
            Log.info(new StringBuffer().append("ERROR t:").append(type).append(" ").append(e).toString());
            Log.logException(e);
        }
        Log.info(new StringBuffer().append("==================================== END RECEIVE MESSAGE #").append(receivedCount)
                .append(" ================================================\n\n").toString());
        receivedCount++;
    }

    /**
     * Always posts a session update, and tells the controller the session is lost only when isIdle
     * holds.
     */
    private void resetSession() {
        postSessionUpdate(false);
        if (isIdle()) {
            this.controller.onSessionLost();
        }
    }

    /**
     * Idle means the connection has no client id, an empty one, or the controller is in state 0 or
     * 1 (the states disconnect and connect set).
     */
    private boolean isIdle() {
        return this.connection.getClientID() == null || this.connection.getClientID().length() < 1 || this.controller.getState() == 0 || this.controller.getState() == 1;
    }

    /**
     * Sets exitRequested so that the lobby message that may follow the exit is dropped by
     * handleLobbies.
     */
    private void endGameSession() {
        if (this.gameStarted) {
            postSessionUpdate(false);
        }
        this.gameStarted = false;
        this.exitRequested = true;
    }

    /**
     * List layout: relation byte, count as an unsigned byte, then per buddy a name, a state byte
     * and, only when the state is 1, an int id. Offline buddies get id 0. The list is sized first
     * and filled by index.
     */
    private void handleBuddies(MessageStream messageStream) throws IOException {
        BuddyList buddyList = this.buddyList;
        this.buddiesRelation = messageStream.read();
        int count = messageStream.read();
        buddyList.setSize(count);
        Log.info(new StringBuffer().append("=====> handleUsrNotifyBuddies!        _buddiesRelation=").append(this.buddiesRelation).append(" size").append(count).toString());
        for (int i = 0; i < count; i++) {
            String name = fromNetworkName(messageStream.readUTF());
            byte state = messageStream.readByte();
            boolean online = state == (byte) 1;
            int buddyId = online ? messageStream.readInt() : 0;
            StringBuffer append = new StringBuffer().append(" adding buddy ").append(i);
            append.append(" name:").append(name).append(" id:");
            append.append(buddyId).append(" state:").append(state);
            Log.info(append.toString());
            buddyList.setBuddy(i, name, online, buddyId);
        }
        GameController.postEvent(GameEvents.buddiesReceived());
    }

    public final int getRank() {
        return this.rank;
    }

    public final int getTotalPlayers() {
        return this.totalPlayers;
    }

    public final Vector getScoreboard() {
        return this.scoreboard;
    }

    public final long getExperience() { return this.experience; }
    public final long[] getTierPrices() { return this.tierPrices; }
    /** Three bytes an item: id, price tier (index into getTierPrices), kind. */
    public final byte[] getPurchasableItems() { return this.purchasableItems; }
    public final String[] getProductNames() { return this.productNames; }

    /**
     * The first byte is skipped and the entry count is a short. The board is cleared first, so a
     * negative or zero count leaves it empty. A short entry adds two elements (name, Long points);
     * a full entry adds three (name, Long points, Integer position), so two full entries give six
     * elements.
     */
    private void readScoreboard(MessageStream stream, boolean full) throws IOException {
        dumpHex(stream);
        Log.info("\n");
        stream.read();
        short size = stream.readShort();
        Log.info(new StringBuffer().append("=====> received ").append(full ? "Full " : "").append("Board!   size=")
                .append(size).toString());
        this.scoreboard.removeAllElements();
        for (int i = 0; i < size; i++) {
            if (!full) {
                String name = stream.readUTF();
                long points = stream.readLong();
                Log.info(new StringBuffer().append("                 ").append(name).append(" : ").append(points).toString());
                this.scoreboard.addElement(name);
                this.scoreboard.addElement(new Long(points));
            } else {
                // Full entry layout: position int, name, two bytes that are skipped, points long,
                // then a short count of extra (int, UTF) pairs that are read only to move past
                // them.
                int position = stream.readInt();
                String name = stream.readUTF();
                stream.readByte();
                stream.readByte();
                long points = stream.readLong();
                short extraCount = stream.readShort();
                for (int j = 0; j < extraCount; j++) {
                    stream.readInt();
                    stream.readUTF();
                }
                Log.info(new StringBuffer().append("                 ").append(name).append("     score=").append(points)
                        .append("  rank=").append(position).toString());
                this.scoreboard.addElement(name);
                this.scoreboard.addElement(new Long(points));
                this.scoreboard.addElement(new Integer(position));
            }
        }
        GameController.postEvent(GameEvents.boardReceived());
    }

    private void handleWorkerMessage(MessageStream messageStream) throws IOException {
        // The sub-id is masked to an unsigned value so that ids above 32767 match their cases;
        // 40962 read as a signed short is -24574 and only matches once masked.
        int id = messageStream.readShort() & 0xffff;
        printIndent(1);
        switch (id) {
            case 16384:
                printDebugString("PLAYER_AVATAR");
                handlePlayerAvatar(messageStream);
                break;
            case 16385: {
                printDebugString("PLAYER_PROFILE");
                // Profile layout: a seat byte, then 15 longs. Only this path marks the profile as
                // loaded; the same id arriving in a table message does not.
                long[] profile = new long[15];
                readDebugByte("seat Id", messageStream);
                for (int i = 0; i < 15; i++) {
                    profile[i] = readDebugLong(new StringBuffer().append("Achievment ").append(i).toString(), messageStream);
                }
                GameController.postEvent(GameEvents.playerProfile(profile));
                this.controller.setProfileLoaded(true);
                break;
            }
            case 16387:
                printDebugString("PLAYER_PURCHASED_ITEMS");
                handlePlayerPurchasedItems(messageStream);
                break;
            case 30721:
                printDebugString("INFO_MARKETING");
                handleInfoMessage(messageStream);
                break;
            case 30722:
                printDebugString("INFO_DEBUG");
                handleInfoMessage(messageStream);
                break;
            case 30723:
                printDebugString("INFO_DEBUG_WORKER");
                handleInfoMessage(messageStream);
                break;
            case 30724:
                printDebugString("INFO_DEBUG_REFEREE");
                handleInfoMessage(messageStream);
                break;
            case 30725:
                printDebugString("INFO_DEBUG_SYSTEM");
                handleInfoMessage(messageStream);
                break;
            case 40962:
                printDebugString("PURCHASABLE_LIST");
                handlePurchasableList(messageStream);
                break;
            case 40964:
                printDebugString("PURCHASE_RESPONSE");
                handlePurchaseResponse(messageStream);
                break;
            case 40965:
                printDebugString("PURCHASE_UPDATE");
                break;
            case 41088:
                printDebugString("PURCHASE_PROVIDER_ITEMS");
                handlePurchaseProviderItems(messageStream);
                break;
            default:
                Log.info(new StringBuffer().append("Unknown worker message id: ").append(id).toString());
                break;
        }
        printIndent(0);
    }

    private void handleInfoMessage(MessageStream messageStream) throws IOException {
        // The line count is a signed byte, so a count of zero or less shows nothing; each line
        // becomes its own message box.
        byte lineCount = messageStream.readByte();
        for (int i = 0; i < lineCount; i++) {
            String str = messageStream.readUTF();
            this.controller.showMessage(3, 1, str, Strings.get(131));
        }
    }

    /**
     * Returns null, not an empty array, when the count is zero or negative; callers treat null as
     * zero pots.
     */
    private long[] readPots(MessageStream messageStream) throws IOException {
        byte count = readDebugByte("pot Count", messageStream);
        long[] pots = null;
        if (count > (byte) 0) {
            pots = new long[count];
            printIndent(2);
            for (int i = 0; i < count; i++) {
                pots[i] = readDebugLong("pot", messageStream);
            }
        }
        printIndent(2);
        return pots;
    }

    private void handleTablePlay(MessageStream stream) throws IOException {
        System.out.print("    ");
        dumpHex(stream);
        printIndent(1);
        // The first byte is only printed; the short after it picks the case.
        int read = stream.read();
        System.out.print(new StringBuffer().append(toHexByte(read)).append(" | ").toString());
        short messageId = stream.readShort();
        tableSwitch:
        switch (messageId) {
            case 1: {
                printDebugString("TABLE_TH_INIT");
                byte dealerSeat = readDebugByte("Dealer seat", stream);
                short phase = readDebugShort("Current phase", stream);
                byte actionSeat = readDebugByte("Action seat", stream);
                int potCount = 0;
                long[] pots = readPots(stream);
                if (pots != null) {
                    potCount = pots.length;
                }
                byte cardCount = readDebugByte("table cards count", stream);
                byte[] cards = null;
                if (cardCount > 0) {
                    printIndent(2);
                    cards = new byte[cardCount];
                    for (int i = 0; i < cardCount; i++) {
                        cards[i] = readDebugByte("table card", stream);
                    }
                }
                printIndent(1);
                byte playerCount = readDebugByte("player Count", stream);
                // Layout: dealer, phase, action seat, pot count, pots, card count, cards, player
                // count, (seat, money) pairs, small blind. With 1 pot, 3 cards and 2 players the
                // array has 1+4+1+3+1+4+1 = 15 slots, and the small blind lands in slot 14.
                long[] data = new long[potCount + 4 + 1 + cardCount + 1 + (playerCount << 1) + 1];
                int index = 0;
                data[index++] = dealerSeat;
                data[index++] = phase;
                data[index++] = actionSeat;
                data[index++] = potCount;
                for (int i = 0; i < potCount; i++) {
                    data[index++] = pots[i];
                }
                data[index++] = cardCount;
                if (cardCount > 0) {
                    for (int i = 0; i < cardCount; i++) {
                        data[index++] = cards[i];
                    }
                }
                data[index++] = playerCount;
                if (playerCount > 0) {
                    for (int i = 0; i < playerCount; i++) {
                        printIndent(2);
                        byte seat = readDebugByte("seat", stream);
                        long money = readDebugLong("money", stream);
                        data[index++] = seat;
                        data[index++] = money;
                    }
                }
                printIndent(2);
                data[index] = readDebugLong("small blind ", stream);
                printIndent(2);
                GameController.postEvent(GameEvents.tableInit(data));
                break;
            }
            case 16: {
                printDebugString("TABLE_TH_PLAYERS");
                byte playerCount = readDebugByte("Player count", stream);
                // Layout: count, then per player its id, its seat and its money, although the seat
                // comes before the id on the wire. Each player's avatar follows its money and is
                // read right away, with its name, by readPlayerSeat.
                long[] data = new long[1 + playerCount * 3];
                int index = 0;
                data[index++] = playerCount;
                printIndent(2);
                for (int i = 0; i < playerCount; i++) {
                    byte seatId = readDebugByte("seat Id", stream);
                    byte playerId = readDebugByte("player Id", stream);
                    long money = readDebugLong("money", stream);
                    printIndent(2);
                    data[index++] = playerId;
                    data[index++] = seatId;
                    data[index++] = money;
                    readPlayerSeat(stream, true, seatId, fromNetworkName(stream.readUTF()));
                }
                GameController.postEvent(GameEvents.tablePlayers(data));
                break;
            }
            case 128: {
                printDebugString("TABLE_TH_SEATS");
                byte ownSeat = readDebugByte("your seat Id", stream);
                byte freeSeats = readDebugByte("free seats", stream);
                short seatMask = 0;
                if (freeSeats > 0) {
                    printIndent(2);
                    for (int i = 0; i < freeSeats; i++) {
                        // Each free seat id sets one bit; free seats 0 and 3 give the mask 1 | 8 =
                        // 9.
                        seatMask |= 1 << readDebugByte("seat id", stream);
                    }
                }
                GameController.postEvent(GameEvents.tableSeats(ownSeat, seatMask));
                break;
            }
            case 256: {
                printDebugString("TABLE_TH_PLAYERTURN");
                byte seatId = readDebugByte("seat Id", stream);
                long minBet = readDebugLong("min bet amount", stream);
                long maxBet = readDebugLong("max bet amount", stream);
                byte optionCount = readDebugByte("option count", stream);
                // options holds the count followed by each option. In amounts, slot 0 is the call
                // amount, slot 2 the minimum and slot 3 the maximum bet.
                int[] options = new int[optionCount + 1];
                int index = 0;
                options[index++] = optionCount;
                long[] amounts = new long[4];
                amounts[2] = minBet;
                amounts[3] = maxBet;
                if (optionCount > 0) {
                    printIndent(2);
                }
                for (int i = 0; i < optionCount; i++) {
                    short option = readDebugShort("action constants", stream);
                    options[index++] = option;
                    // The call amount sits on the wire right after option 20, so it has to be read
                    // inside the loop, before the next option.
                    if (option == 20) {
                        amounts[0] = readDebugLong("call amount", stream);
                    }
                }
                GameController.postEvent(GameEvents.playerTurn(seatId, options, amounts));
                break;
            }
            case 258: {
                printDebugString("TABLE_TH_PLAYERMOVE");
                byte seatId = readDebugByte("seat Id", stream);
                short action = readDebugShort("action constant", stream);
                printIndent(2);
                GameEvents event;
                switch (action) {
                    // Actions 17, 18, 256 and any unknown action leave the outer switch without
                    // posting an event.
                    case 17:
                    case 18:
                        System.out.print("wrong action constant!");
                        break tableSwitch;
                    case 19:
                        System.out.print("Check selected...");
                        event = GameEvents.playerChecked(seatId);
                        break;
                    case 20:
                    case 21:
                    case 22: {
                        String actionName = action == 19 ? "Check" : action == 20 ? "Call" : action == 21 ? "Raise" : "AllIn";
                        long actionAmount = readDebugLong(new StringBuffer().append(actionName).append(" amount").toString(), stream);
                        long playerMoney = readDebugLong("player money", stream);
                        printIndent(3);
                        byte potCount = readDebugByte("pot count", stream);
                        // Layout: seat, amount, the player's money, pot count, then the pots; with
                        // two pots the array has 6 slots.
                        long[] data = new long[potCount + 4];
                        int index = 0;
                        data[index++] = seatId;
                        data[index++] = actionAmount;
                        data[index++] = playerMoney;
                        data[index++] = potCount;
                        for (int i = 0; i < potCount; i++) {
                            printIndent(4);
                            long pot = readDebugLong(new StringBuffer().append("pot #").append(i).toString(), stream);
                            data[index++] = pot;
                        }
                        printIndent(0);
                        event = action == 20 ? GameEvents.playerCalled(data) : action == 21 ? GameEvents.playerRaised(data) : GameEvents.playerAllIn(data);
                        break;
                    }
                    case 31:
                        System.out.print("Fold selected...");
                        event = GameEvents.playerFolded(seatId);
                        break;
                    case 256:
                        Log.info("******** PLAYER INACTIVE **********");
                        break tableSwitch;
                    default:
                        break tableSwitch;
                }
                GameController.postEvent(event);
                break;
            }
            case 4097: {
                printDebugString("TABLE_TH_BLIND_PHASE");
                byte playerCount = readDebugByte("player count", stream);
                // The players take 3 slots each after the count, plus one closing slot for the
                // blind increase flag. The action short is read only to keep the stream aligned
                // and to log unexpected values.
                long[] data = new long[1 + playerCount * 3 + 1];
                int index = 0;
                data[index++] = playerCount;
                for (int i = 0; i < playerCount; i++) {
                    printIndent(2);
                    byte seatId = readDebugByte("seat Id", stream);
                    data[index++] = seatId;
                    short action = readDebugShort("action constant", stream);
                    switch (action) {
                        case 20:
                        case 21:
                        case 22:
                            System.out.print("wrong action constant!");
                            break;
                        default:
                            break;
                    }
                    long actionMoney = readDebugLong("action money", stream);
                    data[index++] = actionMoney;
                    long playerMoney = readDebugLong("player money", stream);
                    data[index++] = playerMoney;
                }
                printIndent(1);
                long[] pots = readPots(stream);
                int potCount = 0;
                if (pots != null) {
                    potCount = pots.length;
                }
                printIndent(2);
                data[index] = readDebugBoolean("Blinds Increase", stream) ? 1L : 0L;
                // The pots go after the flag: with 2 players and 1 pot the result is [2, seat,
                // action money, money, seat, action money, money, flag, 1, pot].
                long[] result = new long[data.length + potCount + 1];
                System.arraycopy(data, 0, result, 0, data.length);
                result[data.length] = potCount;
                if (pots != null) {
                    System.arraycopy(pots, 0, result, data.length + 1, pots.length);
                }
                GameController.postEvent(GameEvents.blindPhase(result));
                break;
            }
            case 4098: {
                printDebugString("TABLE_TH_DEAL_INIT");
                byte playerCount = readDebugByte("player count", stream);
                // Layout: count, then per player the seat and at most two cards; further cards are
                // still read to keep the stream aligned but are not stored.
                byte[] data = new byte[1 + playerCount * 3];
                int index = 0;
                data[index++] = playerCount;
                for (int i = 0; i < playerCount; i++) {
                    printIndent(2);
                    byte seatId = readDebugByte("seat Id", stream);
                    data[index++] = seatId;
                    byte cardCount = readDebugByte("Card Count", stream);
                    printIndent(3);
                    for (int j = 0; j < cardCount; j++) {
                        byte card = readDebugByte("Card Id", stream);
                        if (j < 2) {
                            data[index++] = card;
                        }
                    }
                }
                GameController.postEvent(GameEvents.dealInit(data));
                break;
            }
            case 4099: {
                printDebugString("TABLE_TH_DEAL_FLOP");
                byte cardCount = readDebugByte("Card Count", stream);
                // Layout: card count, then the cards; the pots follow the cards on the wire and
                // travel as a separate argument. The turn and river cases below use the same
                // layout.
                byte[] cards = new byte[cardCount + 1];
                int index = 0;
                cards[index++] = cardCount;
                printIndent(2);
                for (int i = 0; i < cardCount; i++) {
                    byte card = readDebugByte("Card Id", stream);
                    cards[index++] = card;
                }
                GameController.postEvent(GameEvents.dealFlop(cards, readPots(stream)));
                break;
            }
            case 4100: {
                printDebugString("TABLE_TH_DEAL_TURN");
                byte cardCount = readDebugByte("Card Count", stream);
                byte[] cards = new byte[cardCount + 1];
                int index = 0;
                cards[index++] = cardCount;
                printIndent(2);
                for (int i = 0; i < cardCount; i++) {
                    byte card = readDebugByte("Card Id", stream);
                    cards[index++] = card;
                }
                GameController.postEvent(GameEvents.dealTurn(cards, readPots(stream)));
                break;
            }
            case 4101: {
                printDebugString("TABLE_TH_DEAL_RIVER");
                byte cardCount = readDebugByte("Card Count", stream);
                byte[] cards = new byte[cardCount + 1];
                int index = 0;
                cards[index++] = cardCount;
                printIndent(2);
                for (int i = 0; i < cardCount; i++) {
                    byte card = readDebugByte("Card Id", stream);
                    cards[index++] = card;
                }
                GameController.postEvent(GameEvents.dealRiver(cards, readPots(stream)));
                break;
            }
            case 4102: {
                printDebugString("TABLE_TH_DEAL_SHOWDOWN");
                byte playerCount = readDebugByte("player count", stream);
                try {
                    // Four bytes per player: seat, card count and at most two cards. Each player's
                    // hand text is only printed, and the pots are read after all players.
                    byte[] data = new byte[1 + (playerCount << 2)];
                    int index = 0;
                    data[index++] = playerCount;
                    for (int i = 0; i < playerCount; i++) {
                        printIndent(2);
                        byte seatId = readDebugByte("seat Id", stream);
                        data[index++] = seatId;
                        byte cardCount = readDebugByte("Card Count", stream);
                        printIndent(3);
                        data[index++] = cardCount;
                        for (int j = 0; j < cardCount; j++) {
                            byte card = readDebugByte("Card Id", stream);
                            if (j < 2) {
                                data[index++] = card;
                            }
                        }
                        printDebugString(stream.readUTF());
                    }
                    GameController.postEvent(GameEvents.dealShowdown(data, readPots(stream)));
                } catch (Exception e) {
                    Log.info("E> ======> JCI message TABLE_TH_DEAL_SHOWDOWN corrupt");
                }
                break;
            }
            case 4103: {
                printDebugString("TABLE_TH_DEAL_RESULTS");
                byte playerCount = readDebugByte("player count", stream);
                // Eight bytes per player after the count: the seat and seven card slots zeroed
                // before filling. A player showing 5 cards fills five slots, leaves two at 0, and
                // further cards beyond seven are read and dropped. texts holds the name at 2p and
                // the hand text at 2p+1.
                byte[] data = new byte[1 + (playerCount << 3)];
                long[] winnings = new long[playerCount];
                String[] texts = new String[playerCount << 1];
                int index = 0;
                int player = 0;
                data[index++] = playerCount;
                for (int i = 0; i < playerCount; i++) {
                    printIndent(2);
                    byte seatId = readDebugByte("seat Id", stream);
                    data[index++] = seatId;
                    String name = stream.readUTF();
                    printDebugString(name);
                    texts[player << 1] = name;
                    winnings[player] = readDebugLong("winnings", stream);
                    byte cardCount = readDebugByte("Card Count", stream);
                    printIndent(3);
                    for (int j = 0; j < 7; j++) {
                        data[index + j] = 0;
                    }
                    for (int j = 0; j < cardCount; j++) {
                        byte card = readDebugByte("Card Id", stream);
                        if (j < 7) {
                            data[index + j] = card;
                        }
                    }
                    index += 7;
                    String hand = stream.readUTF();
                    texts[(player << 1) + 1] = hand;
                    printDebugString(hand);
                    player++;
                }
                GameController.postEvent(GameEvents.dealResults(data, winnings, texts));
                break;
            }
            case 16384:
                printDebugString("PLAYER_AVATAR");
                handlePlayerAvatar(stream);
                break;
            case 16385: {
                printDebugString("PLAYER_PROFILE");
                long[] profile = new long[15];
                readDebugByte("seat Id", stream);
                for (int i = 0; i < 15; i++) {
                    profile[i] = readDebugLong(new StringBuffer().append("IDX").append(i).toString(), stream);
                }
                GameController.postEvent(GameEvents.playerProfile(profile));
                break;
            }
            case 18432: {
                printDebugString("NOTIFY_MESSAGE");
                readDebugByte("seat Id", stream);
                byte messageType = readDebugByte("type ", stream);
                short lineCount = readDebugShort("count", stream);
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < lineCount; i++) {
                    String line = stream.readUTF();
                    printDebugString(line);
                    if (line != null) {
                        buffer.append(new StringBuffer().append(line).append("\n").toString());
                    }
                }
                String text = buffer.toString();
                if (text != null && text.length() > 0) {
                    // Type 64 text replaces string 126 instead of being shown; any other type with
                    // text opens a message box, and empty text does nothing.
                    if (messageType == 64) {
                        Strings.setText(126, text);
                        break;
                    }
                    GameController.getInstance().showMessage(3, 1, text, Strings.get(136));
                }
                break;
            }
            default:
                Log.info(new StringBuffer().append("Unknown GmeNotifyPlay message id: ").append(messageId).toString());
                break;
        }
        printIndent(0);
    }

    private void dumpHex(MessageStream messageStream) throws IOException {
        // Marks, prints every remaining byte until read returns -1, then resets to the mark, so
        // the caller parses from the same position as before the dump.
        messageStream.mark(999999);
        System.out.print("hexdump: ");
        while (true) {
            int read = messageStream.read();
            if (read == -1) {
                break;
            }
            System.out.print(new StringBuffer().append(toHexByte(read)).append(" ").toString());
        }
        messageStream.reset();
        System.out.println("");
    }

    private static String toHexByte(int i) {
        // Pads single hex digits: 10 gives "0a" and 255 gives "ff".
        String hex = Integer.toHexString(i);
        if (hex.length() < 2) {
            hex = new StringBuffer().append("0").append(hex).toString();
        }
        return hex;
    }

    /**
     * Starts a new console line and indents four spaces per level.
     */
    private static void printIndent(int depth) {
        System.out.println();
        for (int i = 0; i < depth; i++) {
            System.out.print("    ");
        }
    }

    /**
     * A truncated stream yields false instead of an exception; readDebugByte returns 0 in the same
     * case, while the short and long readers pass the EOFException on.
     */
    private static boolean readDebugBoolean(String str, MessageStream messageStream) throws IOException {
        boolean z = false;
        try {
            z = messageStream.readBoolean();
        } catch (EOFException unused) {
        }
        System.out.print(new StringBuffer().append(str).append(": ").append(z).append(" | ").toString());
        return z;
    }

    private static byte readDebugByte(String str, MessageStream messageStream) throws IOException {
        byte b = (byte) 0;
        try {
            b = messageStream.readByte();
        } catch (EOFException unused) {
        }
        System.out.print(new StringBuffer().append(str).append(": ").append(b).append(" | ").toString());
        return b;
    }

    private static short readDebugShort(String str, MessageStream messageStream) throws IOException {
        short value = messageStream.readShort();
        System.out.print(new StringBuffer().append(str).append(": ").append(value).append(" | ").toString());
        return value;
    }

    private static long readDebugLong(String str, MessageStream messageStream) throws IOException {
        long value = messageStream.readLong();
        System.out.print(new StringBuffer().append(str).append(": ").append(String.valueOf(value)).append(" | ").toString());
        return value;
    }

    private static void printDebugString(String str) {
        if (str == null) {
            System.out.print(" null | ");
            return;
        }
        System.out.print(new StringBuffer().append("\"").append(str).append("\" | ").toString());
    }

    /**
     * Form layout: title, header, footer, field count (unsigned byte), per field key, type and
     * size bytes with label and default text, then form_for, the data length, form_type and the
     * data bytes. The length comes before form_type on the wire but is used only afterwards.
     */
    private void handleForm(MessageStream messageStream) throws IOException {
        this.form = new Hashtable();
        this.form.put("form_title", messageStream.readUTF());
        this.form.put("form_header", messageStream.readUTF());
        this.form.put("form_footer", messageStream.readUTF());
        Vector fields = new Vector();
        int fieldCount = messageStream.read();
        for (int i = 0; i < fieldCount; i++) {
            Hashtable field = new Hashtable();
            field.put("$key", new Integer(messageStream.read()));
            field.put("$type", new Integer(messageStream.read()));
            field.put("$size", new Integer(messageStream.read()));
            field.put("$label", messageStream.readUTF());
            field.put("$default", messageStream.readUTF());
            fields.addElement(field);
        }
        this.form.put("form_fields", fields);
        this.form.put("form_for", new Integer(messageStream.read()));
        int dataLength = messageStream.readShort();
        this.form.put("form_type", new Integer(messageStream.readShort()));
        byte[] data = new byte[dataLength];
        messageStream.read(data);
        this.form.put("form_data", data);
        // The controller moves to state 10 and the game to state 11 once the form is complete;
        // sendForm later sets the controller to 11.
        this.controller.setState(10);
        this.game.setGameState(11);
    }

    public final Hashtable getFormData() {
        return getForm();
    }

    public final void setPendingInviter(String str) {
        this.pendingInviter = str;
    }

    private void handleLobbies(int type, MessageStream stream) throws IOException {
        // A pending exit swallows exactly this one message, whatever its type; the next one is
        // processed normally.
        if (this.exitRequested) {
            this.exitRequested = false;
            return;
        }
        boolean isList = type == 2312;
        // A lobby list (2312) starts with an unsigned count byte; room information (2324) always
        // describes a single entry.
        int count = isList ? stream.read() : 1;
        // The earlier unapplied list is only logged; it is overwritten below.
        if (this.pendingLobbies != null) {
            Log.info("E> ");
            Log.info("E> ");
            Log.info("E> ==========================================================================");
            Log.info("E> Previous lobbies not been applied yet when new lobbies are being processed");
            Log.info("E> ==========================================================================");
            Log.info("E> ");
            Log.info("E> ");
        }
        Log.info("I> 9938 Allocating lobbies");
        Hashtable[] hashtableArr = new Hashtable[count];
        int rootCount = 0;
        int leafCount = 0;
        for (int i = 0; i < count; i++) {
            hashtableArr[i] = new Hashtable();
            hashtableArr[i].put("$Id", new StringBuffer().append("").append(stream.read()).toString());
            int flags = stream.read();
            // Bit 0 of the flags marks a root entry and bit 1 a leaf; flags 3 make an entry both.
            // All values are stored as strings, which isRootLobby relies on.
            boolean isRoot = (flags & 1) == 1;
            boolean isLeaf = (flags & 2) == 2;
            hashtableArr[i].put("$is_root", new StringBuffer().append("").append(isRoot).toString());
            hashtableArr[i].put("$is_leaf", new StringBuffer().append("").append(isLeaf).toString());
            hashtableArr[i].put("$state", new StringBuffer().append("").append(stream.read()).toString());
            hashtableArr[i].put("$name", stream.readUTF());
            hashtableArr[i].put("$description", stream.readUTF());
            hashtableArr[i].put("$num_players", new StringBuffer().append("").append(stream.readInt()).toString());
            stream.readProperties(this.connection, hashtableArr[i]);
            Log.info("\n");
            Log.info(new StringBuffer().append("xxxxxxxxxx   lobby id=").append(hashtableArr[i].get("$Id")).toString());
            Log.info(new StringBuffer().append("xxxxxxxxxx   is root=").append(hashtableArr[i].get("$is_root")).toString());
            Log.info(new StringBuffer().append("xxxxxxxxxx   is leaf=").append(hashtableArr[i].get("$is_leaf")).toString());
            Log.info(new StringBuffer().append("xxxxxxxxxx   name=").append(hashtableArr[i].get("$name")).toString());
            Log.info(new StringBuffer().append("xxxxxxxxxx   description=").append(hashtableArr[i].get("$description")).toString());
            Log.info(new StringBuffer().append("xxxxxxxxxx   players number=").append(hashtableArr[i].get("$num_players")).toString());
            Log.info(new StringBuffer().append("xxxxxxxxxx   ").append(hashtableArr[i]).toString());
            Log.info("\n");
            if (isRoot) {
                rootCount++;
            }
            if (isLeaf) {
                leafCount++;
            }
        }
        // leaf entries are kept apart as the private lobby
        boolean separateLeaves = this.controller.getState() == 8 || rootCount > leafCount;
        // Example: three entries with two roots and one leaf give separateLeaves true and a list
        // of two, and the leaf becomes privateLobby. With several leaves, the last one read is
        // kept as privateLobby.
        int listSize = separateLeaves ? count - leafCount : count;
        this.pendingLobbies = new Hashtable[listSize];
        int index = 0;
        for (int i = 0; i < count; i++) {
            if (separateLeaves && hashtableArr[i].get("$is_leaf") != null && hashtableArr[i].get("$is_leaf").equals("true")) {
                this.privateLobby = hashtableArr[i];
            } else {
                this.pendingLobbies[index++] = hashtableArr[i];
            }
        }
        // The event reports leaves only when they stayed in the list, and its count is the size of
        // the list that applyLobbies will install.
        GameController.postEvent(GameEvents.lobbiesReceived(isList, rootCount > 0, !separateLeaves && leafCount > 0, (byte) listSize));
    }

    public final void applyLobbies(boolean isList, boolean hasRoots, boolean hasLeaves, int count) {
        // Installing the pending list and clearing it marks it as applied for handleLobbies.
        this.lobbies = this.pendingLobbies;
        this.pendingLobbies = null;
        Log.info("I> 9938 Applying lobbies");
        // For a list, the state becomes 9 if it is currently 8 or the list has root entries, and
        // 7 otherwise.
        if (isList) {
            if (this.controller.getState() == 8 || hasRoots) {
                this.controller.setState(9);
            } else {
                this.controller.setState(7);
            }
        }
        Hashtable[] lobbies = getLobbies();
        // In private mode without root entries and with a non-zero count, the entries are not
        // simply shown. A list triggers the private-lobby request; anything else creates the
        // private table from the PokerGame settings, then shows the entries.
        if (!this.privateMode || hasRoots || count == 0) {
            this.game.setLobbyEntries(lobbies, hasRoots, hasLeaves, isList);
        } else if (isList) {
            requestPrivateLobby();
        } else {
            // The table type, small blind and blind increase are looked up in PokerGame's tables
            // by the indexes the game currently holds.
            createPrivateTable(PokerGame.getInstance2().getTable().getLocationId(), (byte) PokerGame.TABLE_TYPES[PokerGame.getInstance2().getTableTypeIndex()], PokerGame.SMALL_BLINDS[PokerGame.getInstance2().getSmallBlindIndex()], (byte) PokerGame.BLIND_INCREASES[PokerGame.getInstance2().getBlindIncreaseIndex()]);
            this.game.setLobbyEntries(lobbies, hasRoots, hasLeaves, isList);
        }
    }

    /**
     * Empties all 60 slots and restarts writing at entry 0, so the newest-first reads return null
     * until new lines arrive.
     */
    public final void clearChat() {
        if (this.chatBuffer != null) {
            int i = 0;
            while (true) {
                String[] strArr = this.chatBuffer;
                if (i >= strArr.length) {
                    break;
                }
                strArr[i] = null;
                i++;
            }
            this.chatIndex = 0;
        }
    }

    /**
     * Entry chatIndex uses slots 2*chatIndex and 2*chatIndex+1; at chatIndex 29 it writes slots 58
     * and 59 and the next write goes to entry 0, overwriting the oldest line. The name passes
     * through fromNetworkName, which gives the same result on a name already in device form.
     */
    private void addChatLine(String name, String text) {
        int i = this.chatIndex << 1;
        this.chatBuffer[i] = fromNetworkName(name);
        this.chatBuffer[i + 1] = text;
        this.chatIndex = (this.chatIndex + 1) % 30;
        PokerGame instance = PokerGame.getInstance2();
        if (instance != null) {
            instance.onChatUpdated();
        }
    }

    /**
     * Matches names regardless of case and clears only the name slots; the texts stay in the
     * buffer.
     */
    public final void removeChatLines(String str) {
        if (str != null) {
            for (int i = 0; i < this.chatBuffer.length; i += 2) {
                if (this.chatBuffer[i] != null && this.chatBuffer[i].toUpperCase().equals(str.toUpperCase())) {
                    this.chatBuffer[i] = null;
                }
            }
        }
    }

    /**
     * Index 0 is the newest line, and part picks the name (0) or the text (1). With chatIndex 5,
     * i = 0 reads entry 4 (slots 8 and 9), and i = 5 reads entry 29 (slots 58 and 59).
     */
    private String getChatLine(int i, int part) {
        if (i >= 30) {
            Log.info("E>Chat buffer index too big");
            return null;
        }
        return this.chatBuffer[(((this.chatIndex + 30) - (i + 1)) % 30 << 1) + part];
    }

    public final String getChatPlayer(int i) {
        return getChatLine(i, 0);
    }

    public final String getChatText(int i) {
        return getChatLine(i, 1);
    }

    /**
     * Always posts a session update carrying false.
     */
    private static void postSessionUpdate(boolean z) {
        GameController.postEvent(GameEvents.sessionUpdate(false));
    }

    /**
     * Layout: joined players (unsigned count; id and raw nickname each), seated players (signed
     * count; id, seat, name, avatar and, for a seat of 0 or more, money and cards), then optional
     * table data.
     */
    private void handlePlayerJoin(MessageStream stream) throws IOException {
        dumpHex(stream);
        int joinCount = stream.read();
        for (int i = 0; i < joinCount; i++) {
            byte playerId = stream.readByte();
            String nickName = stream.readUTF();
            Log.info(new StringBuffer().append("I> 9928 PROTOCOLHANDLER: PLAYER JOIN: NickName=").append(nickName)
                    .append(" playerID=").append(playerId).toString());
            GameController.postEvent(GameEvents.playerJoined(playerId, nickName));
        }
        int count = readDebugByte("count ", stream);
        while (--count >= 0) {
            printIndent(2);
            byte playerId = readDebugByte("playerID ", stream);
            byte seatId = readDebugByte("seatID ", stream);
            String name = fromNetworkName(stream.readUTF());
            System.out.print(new StringBuffer().append("playerName:").append(name).toString());
            // Avatars are kept only for players with a seat of 0 or more; for the others the
            // avatar bytes are still read to move past them.
            readPlayerSeat(stream, seatId >= 0, seatId, name);
            if (seatId >= 0) {
                long money = readDebugLong("money ", stream);
                byte cardCount = readDebugByte("cards count ", stream);
                // Layout: player id, seat, money, card count, then the cards.
                long[] data = new long[cardCount + 4];
                int index = 0;
                data[index++] = playerId;
                data[index++] = seatId;
                data[index++] = money;
                data[index++] = cardCount;
                while (--cardCount >= 0) {
                    byte card = readDebugByte("card ", stream);
                    data[index++] = card;
                }
                GameController.postEvent(GameEvents.seatedPlayer(data, name));
            }
        }
        if (readDebugBoolean("hasTableData ", stream)) {
            printIndent(0);
            byte dealerSeat = readDebugByte("dealer seat ", stream);
            short phase = readDebugShort("table phase ", stream);
            byte actionSeat = readDebugByte("action seat ", stream);
            byte potCount = readDebugByte("potsCount ", stream);
            // Starts with room for the four header values, the pots, the card count, the small
            // blind and the location, and grows by the card count once it is known. With 2 pots
            // and 3 cards the final array has 12 slots: 0 to 3 header, 4 and 5 pots, 6 card count,
            // 7 to 9 cards, 10 small blind, 11 location.
            long[] data = new long[potCount + 4 + 1 + 1 + 1];
            int index = 0;
            data[index++] = dealerSeat;
            data[index++] = phase;
            data[index++] = actionSeat;
            data[index++] = potCount;
            while (--potCount >= 0) {
                long pot = readDebugLong("pot amount ", stream);
                data[index++] = pot;
            }
            byte cardCount = readDebugByte("table cards count", stream);
            data[index++] = cardCount;
            if (cardCount > 0) {
                long[] grown = new long[data.length + cardCount];
                System.arraycopy(data, 0, grown, 0, data.length);
                data = grown;
                for (int i = 0; i < cardCount; i++) {
                    data[index++] = readDebugByte("table card", stream);
                }
            }
            printIndent(0);
            data[index++] = readDebugLong("small blind ", stream);
            printIndent(0);
            printIndent(0);
            data[index] = readDebugByte("location ", stream);
            // The server version string is the last field and is read after the table data array
            // is complete.
            serverVersion = stream.readUTF();
            Log.info(new StringBuffer().append("I> Server version ").append(serverVersion).toString());
            GameController.postEvent(GameEvents.tableData(data));
            printIndent(0);
        }
    }

    private void handlePurchaseProviderItems(MessageStream messageStream) throws IOException {
        dumpHex(messageStream);
        // Layout: a provider short, an item count byte, then a product id and a description per
        // item, then a second count of strings.
        short readShort = (short) messageStream.readShort();
        byte readByte = (byte) messageStream.readByte();
        Log.info(new StringBuffer().append("handlePurchaseProviderItems purchaseProvider").append(String.valueOf(readShort)).append(" numItems").append(String.valueOf(readByte)).toString());
        String[] strArr = null;
        String[] strArr2 = null;
        long[] jArr = null;
        // The arrays exist only for a positive count, and the loop below runs only then.
        // The descriptions are kept as the product names; the rest is only logged.
        if (readByte > (byte) 0) {
            strArr = new String[readByte];
            strArr2 = new String[readByte];
            jArr = new long[readByte];
        }
        for (int i = 0; i < readByte; i++) {
            String readUTF = messageStream.readUTF();
            String readUTF2 = messageStream.readUTF();
            Log.info(new StringBuffer().append(" ").append(i).append(": productID ").append(readUTF).append(" description:").append(readUTF2).append(" chipsCount").append(String.valueOf(0L)).append("\n").toString());
            strArr[i] = readUTF;
            strArr2[i] = readUTF2;
            jArr[i] = 0;
        }
        this.productNames = strArr2;
        byte readByte2 = (byte) messageStream.readByte();
        Log.info(new StringBuffer().append("handlePurchaseProviderItems magCnt").append(String.valueOf(readByte2)).toString());
        // These trailing strings are only logged, but they must be read to use up the message.
        for (int i = 0; i < readByte2; i++) {
            String readUTF3 = messageStream.readUTF();
            Log.info(new StringBuffer().append(" ").append(i).append(": mag ").append(readUTF3).toString());
        }
    }

    private void handlePlayerPurchasedItems(MessageStream messageStream) throws IOException {
        dumpHex(messageStream);
        // Each node is a short and a text; the nodes are only logged before the controller is told
        // the purchased items have loaded.
        short readShort = (short) messageStream.readShort();
        Log.info(new StringBuffer().append("handlePlayerPurchasedItems numNodes").append(String.valueOf(readShort)).toString());
        for (int i = 0; i < readShort; i++) {
            short readShort2 = messageStream.readShort();
            String readUTF = messageStream.readUTF();
            Log.info(new StringBuffer().append(" ").append(i).append(": Node ").append(readShort2).append(":").append(readUTF).toString());
        }
        this.controller.onPurchasedItemsLoaded();
    }

    /**
     * Always keeps the avatar, unlike handlePlayerJoin, which keeps it only for seated players.
     */
    private void handlePlayerAvatar(MessageStream messageStream) throws IOException {
        printIndent(0);
        byte seatId = readDebugByte("seatID ", messageStream);
        String name = fromNetworkName(messageStream.readUTF());
        System.out.print(new StringBuffer().append("playerName:").append(name).toString());
        readPlayerSeat(messageStream, true, seatId, name);
    }

    private void handlePurchasableList(MessageStream messageStream) throws IOException {
        printIndent(0);
        long readLong = messageStream.readLong();
        StringBuffer append = new StringBuffer().append("Player has ");
        append.append(String.valueOf(readLong)).append(" XP");
        Log.info(append.toString());
        // The XP, tier prices and items are kept for the items screen; the event carries no data.
        Player.getLocalPlayer();
        short readShort = (short) messageStream.readShort();
        this.experience = readLong;
        // Math.max keeps a negative count from failing the array allocation; the loop then does
        // not run, and the result is an empty array.
        this.tierPrices = new long[Math.max(0, readShort)];
        for (int i = 0; i < readShort; i++) {
            long tierPrice = messageStream.readLong();
            this.tierPrices[i] = tierPrice;
            StringBuffer append2 = new StringBuffer().append("Item tier ");
            append2.append(i).append(" costs ");
            append2.append(tierPrice).append(" XP");
            Log.info(append2.toString());
        }
        short itemCount = (short) messageStream.readShort();
        // Two items take six bytes: id, tier and kind for item 0 in bytes 0 to 2 and for item 1 in
        // bytes 3 to 5.
        this.purchasableItems = new byte[Math.max(0, itemCount) * 3];
        for (int i = 0; i < itemCount; i++) {
            this.purchasableItems[3 * i] = messageStream.readByte();
            this.purchasableItems[3 * i + 1] = messageStream.readByte();
            this.purchasableItems[3 * i + 2] = messageStream.readByte();
        }
        GameController.postEvent(GameEvents.purchasableList());
    }

    private void handlePurchaseResponse(MessageStream messageStream) throws IOException {
        dumpHex(messageStream);
        // Success is a byte equal to 1; the unique id long follows it.
        boolean z2 = ((byte) messageStream.readByte()) == (byte) 1;
        Log.info(new StringBuffer().append("I> purchase ok: ").append(z2).toString());
        long readLong = messageStream.readLong();
        Log.info(new StringBuffer().append("I> unique id: ").append(readLong).toString());
        String str2 = "";
        byte messageCount = (byte) messageStream.readByte();
        for (int i = 0; i < messageCount; i++) {
            String readUTF = messageStream.readUTF();
            Log.info(new StringBuffer().append("I> ").append(i).append(" message: ").append(readUTF).toString());
            // Every message gets a leading newline, so "a" then "b" join to "\na\nb".
            str2 = new StringBuffer().append(str2).append("\n").append(readUTF).toString();
        }
        // The game is told the result before the rest of the message is read: an update list of
        // (id byte, label) pairs and a purchase type byte.
        PokerGame.getInstance2().onPurchaseResponse(readLong, str2, false, z2);
        byte readByte = (byte) messageStream.readByte();
        for (int i = 0; i < readByte; i++) {
            byte readByte2 = (byte) messageStream.readByte();
            String readUTF2 = messageStream.readUTF();
            Log.info(new StringBuffer().append("I> updateId: ").append(readByte2).append(", updateLabel: ").append(readUTF2).toString());
        }
        byte b2 = (byte) messageStream.readByte();
        Log.info(new StringBuffer().append("I> purchaseType: ").append(b2).toString());
        // A non-zero purchase type is followed by a long; for type 2 it becomes the local player's
        // timestamp, and for other types it is only logged.
        if (b2 != (byte) 0) {
            readLong = messageStream.readLong();
            Log.info(new StringBuffer().append("Player has ").append(String.valueOf(readLong)).append(" of type ").append(b2).toString());
            if (b2 == (byte) 1) {
                Player.getLocalPlayer();
            } else if (b2 == (byte) 2) {
                Player.getLocalPlayer().setTimestamp(readLong);
            }
        }
    }

    /**
     * Reads an avatar: a signed node count, then (node id, node value) pairs. A negative count
     * reads no pairs and posts nothing. Only the first seven pairs with a node id from 0 to 6 are
     * stored when keepAvatar is set; the others are read and dropped. Nodes never sent stay -1.
     */
    private void readPlayerSeat(MessageStream stream, boolean keepAvatar, byte seatId, String name) throws IOException {
        printIndent(1);
        byte nodeCount = readDebugByte("avatarNodesCount ", stream);
        if (nodeCount >= 0) {
            int[] nodes = null;
            if (keepAvatar) {
                nodes = new int[7];
                ResourceManager.fill(nodes, -1);
            }
            for (int i = 0; i < nodeCount; i++) {
                byte nodeId = readDebugByte("nodeID ", stream);
                short nodeValue = readDebugShort("nodeValue ", stream);
                if (keepAvatar && i < 7 && nodeId >= 0 && nodeId < nodes.length) {
                    // The resource comes from the pair's position i, while the value is stored
                    // under the node id the pair carries.
                    int resource = PokerGame.getSeatOrder(i);
                    // wrap values beyond the number of available frames
                    if (resource > -1 && nodeValue >= ResourceManager.getHeight(resource)) {
                        // Example: with a resource height of 5, a value of 7 is stored as 2.
                        nodeValue %= ResourceManager.getHeight(resource);
                    }
                    nodes[nodeId] = nodeValue;
                }
            }
            if (keepAvatar) {
                GameController.postEvent(GameEvents.avatar(nodes, seatId, name, -1));
            }
        }
        printIndent(2);
        // Seat -1 marks the local player's own avatar, so its arrival is reported to the
        // controller.
        if (keepAvatar && seatId == -1) {
            this.controller.setLocalAvatarLoaded(true);
        }
    }

    public final synchronized boolean sendChat(String str) {
        // The text is sent unchanged, and nothing is added to the local chat buffer here.
        beginSend(new StringBuffer().append("sendChat: message= ").append(str).toString(), 4, 2053);
        writeUTF(str);
        return endSend();
    }

    public final synchronized boolean sendChatTargetted(int i, String str) {
        // -1 means no target: nothing is sent and false is returned.
        if (i == -1) {
            return false;
        }
        beginSend(new StringBuffer().append("sendChatTargetted to player= ").append(i).append("     message= ").append(str).toString(), 4, 2054);
        writeByte(i);
        writeUTF(str);
        boolean sent = endSend();
        String name;
        // The local echo is added whether or not the send succeeded, but only when the local
        // player has a non-empty name; a null text is echoed as empty.
        if (Player.getLocalPlayer() != null && (name = Player.getLocalPlayer().getName()) != null && name.length() > 0) {
            addChatLine(name, str != null ? str : "");
        }
        return sent;
    }

    public final synchronized boolean sendChatGlobal(String name, String text) {
        // The name goes out in network form; the local echo uses the local player's own name,
        // whatever name was sent.
        beginSend("sendChatGlobal", 2, 1047);
        writeUTF(toNetworkName(name));
        writeUTF(text);
        boolean sent = endSend();
        if (Player.getLocalPlayer() != null) {
            addChatLine(Player.getLocalPlayer().getName(), text != null ? text : "");
        }
        return sent;
    }

    /**
     * Used only to name message types in the log; an unknown type yields "E>Unknown message type "
     * followed by its number.
     */
    private static String getType(int i) {
        if (i == 1035) {
            return "MSG_TYPE_USR_REGISTER";
        }
        if (i == 1034) {
            return "MSG_TYPE_USR_IS_REGISTERED";
        }
        if (i == 1038) {
            return "MSG_TYPE_USR_ADD_BUDDY";
        }
        if (i == 1039) {
            return "MSG_TYPE_USR_DELETE_BUDDY";
        }
        if (i == 1040) {
            return "MSG_TYPE_USR_GET_BUDDIES";
        }
        if (i == 1283) {
            return "MSG_TYPE_USR_NOTIFY_UNAUTHENTICATED";
        }
        if (i == 1282) {
            return "MSG_TYPE_USR_NOTIFY_AUTHENTICATED";
        }
        if (i == 1284) {
            return "MSG_TYPE_USR_NOTIFY_NICKNAME";
        }
        if (i == 1289) {
            return "MSG_TYPE_USR_NOTIFY_BUDDIES";
        }
        if (i == 1295) {
            return "MSG_TYPE_USR_NOTIFY_BUDDY_CHANGE";
        }
        if (i == 8196) {
            return "MSG_TYPE_CLT_NOTIFY_FORM";
        }
        if (i == 8198) {
            return "MSG_TYPE_CLT_NOTIFY_FORM_ERROR";
        }
        if (i == 8197) {
            return "MSG_TYPE_CLT_NOTIFY_FORM_SUCCESS";
        }
        if (i == 2052) {
            return "MSG_TYPE_GME_EXIT";
        }
        if (i == 2055) {
            return "MSG_TYPE_GME_LOBBY_ROOT";
        }
        if (i == 2056) {
            return "MSG_TYPE_GME_LOBBY_SELECT";
        }
        if (i == 2057) {
            return "MSG_TYPE_GME_LOBBY_UP";
        }
        if (i == 2058) {
            return "MSG_TYPE_GME_LOBBY_QUICKPLAY";
        }
        if (i == 2309) {
            return "MSG_TYPE_GME_NOTIFY_EJECT";
        }
        if (i == 2313) {
            return "MSG_TYPE_GME_NOTIFY_EXIT";
        }
        if (i == 2312) {
            return "MSG_TYPE_GME_NOTIFY_LOBBY_LIST";
        }
        if (i == 2324) {
            return "MSG_TYPE_GME_NOTIFY_ROOM_INFORMATION";
        }
        if (i == 2311) {
            return "MSG_TYPE_GME_NOTIFY_PLAYERS_JOIN";
        }
        if (i == 2310) {
            return "MSG_TYPE_GME_NOTIFY_PLAYER_LEFT";
        }
        if (i == 2305) {
            return "MSG_TYPE_GME_NOTIFY_START";
        }
        if (i == 2306) {
            return "MSG_TYPE_GME_NOTIFY_STOP";
        }
        if (i == 2304) {
            return "MSG_TYPE_GME_NOTIFY_PLAY";
        }
        if (i == 2049) {
            return "MSG_TYPE_GME_PLAY_TARGETED";
        }
        if (i == 2053) {
            return "MSG_TYPE_GME_CHAT";
        }
        if (i == 2054) {
            return "MSG_TYPE_GME_CHAT_TARGETED";
        }
        if (i == 1047) {
            return "MSG_TYPE_USR_GLOBAL_CHAT";
        }
        if (i == 2307) {
            return "MSG_TYPE_GME_NOTIFY_CHAT";
        }
        if (i == 2308) {
            return "MSG_TYPE_GME_NOTIFY_CHAT_WATCHER";
        }
        if (i == 1293) {
            return "MSG_TYPE_USR_NOTIFY_GLOBAL_CHAT";
        }
        if (i == 2) {
            return "MSG_TYPE_CLT_NOTIFY_MESSAGE_DIALOG_IMAGE";
        }
        if (i == 3) {
            return "MSG_TYPE_CLT_NOTIFY_MESSAGE_CATEGORY_NEWS";
        }
        if (i == 2060) {
            return "MSG_TYPE_GME_INVITE_PLAYER";
        }
        if (i == 2315) {
            return "MSG_TYPE_GME_NOTIFY_ANSWER_INVITATION";
        }
        if (i == 2314) {
            return "MSG_TYPE_GME_NOTIFY_INVITATION";
        }
        if (i == 2323) {
            return "MSG_TYPE_GME_NOTIFY_PRIVATE_ROOM";
        }
        if (i == 1030) {
            return "MSG_TYPE_USR_SET_LOCALE";
        }
        if (i == 1029) {
            return "MSG_TYPE_USR_GET_LOCALE";
        }
        if (i == 1285) {
            return "MSG_TYPE_USR_NOTIFY_LOCALE";
        }
        if (i == 2073) {
            return "MSG_TYPE_GME_JOIN_PLAYER";
        }
        if (i == 2320) {
            return "MSG_TYPE_GME_NOTIFY_WKR_MESSAGE";
        }
        if (i == 1538) {
            return "MSG_TYPE_SCR_ADD_SCORE";
        }
        if (i == 1537) {
            return "MSG_TYPE_SCR_SET_SCORE";
        }
        if (i == 1536) {
            return "MSG_TYPE_SCR_GET_SCORE";
        }
        if (i == 1539) {
            return "MSG_TYPE_SCR_GET_RANK";
        }
        if (i == 1540) {
            return "MSG_TYPE_SCR_GET_RANK_OTHER";
        }
        if (i == 1541) {
            return "MSG_TYPE_SCR_GET_HIGHSCORES";
        }
        if (i == 1542) {
            return "MSG_TYPE_SCR_GET_SCORES_AROUND";
        }
        if (i == 1543) {
            return "MSG_TYPE_SCR_GET_CUSTOM_LEADERBOARD";
        }
        if (i == 1793) {
            return "MSG_TYPE_SCR_NOTIFY_RANK";
        }
        if (i == 1794) {
            return "MSG_TYPE_SCR_NOTIFY_RANK_OTHER";
        }
        if (i == 1795) {
            return "MSG_TYPE_SCR_NOTIFY_BOARD";
        }
        if (i == 1797) {
            return "MSG_TYPE_SCR_NOTIFY_FULL_BOARD";
        }
        if (i == 2067) {
            return "MSG_TYPE_GME_WKR_MESSAGE";
        }
        if (i == 1049) {
            return "MSG_TYPE_USR_FILTER";
        }
        if (i == 8192) {
            return "MSG_TYPE_CLT_NOTIFY_CRITICAL_ERROR";
        }
        StringBuffer append = new StringBuffer().append("E>Unknown message type ");
        append.append(i);
        return append.toString();
    }

    public final boolean isConnected() {
        return this.connection.isConnected();
    }

    public final boolean isOpen() {
        return this.connection.isOpen();
    }

    public final boolean isLoggedIn() {
        return this.connection.isLoggedIn();
    }

    public final boolean isReady() {
        return this.connection.isReady();
    }

    /**
     * Unlike the other connection queries, this one also returns false when no connection exists.
     */
    public final boolean isInitialized() {
        Connection connection = this.connection;
        if (connection == null || !connection.isInitialized()) {
            return false;
        }
        return true;
    }

    /**
     * The write helpers do nothing once messageOpen is false, so after the first IOException the
     * rest of the message is skipped and endSend reports failure.
     */
    private void writeUTF(String str) {
        if (this.messageOpen) {
            try {
                this.outgoing.writeUTF(str);
            } catch (IOException unused) {
                this.messageOpen = false;
            }
        }
    }

    private void writeInt(int i) {
        if (this.messageOpen) {
            try {
                this.outgoing.writeInt(i);
            } catch (IOException unused) {
                this.messageOpen = false;
            }
        }
    }

    private void writeLong(long j) {
        if (this.messageOpen) {
            try {
                this.outgoing.writeLong(j);
            } catch (IOException unused) {
                this.messageOpen = false;
            }
        }
    }

    private void writeBoolean(boolean z) {
        if (this.messageOpen) {
            try {
                this.outgoing.writeBoolean(z);
            } catch (IOException unused) {
                this.messageOpen = false;
            }
        }
    }

    private void writeByte(int i) {
        if (this.messageOpen) {
            try {
                this.outgoing.writeByte(i);
            } catch (IOException unused) {
                this.messageOpen = false;
            }
        }
    }

    private void writeShort(int i) {
        if (this.messageOpen) {
            try {
                this.outgoing.writeShort(i);
            } catch (IOException unused) {
                this.messageOpen = false;
            }
        }
    }

    private synchronized void beginSend(String label, int group, int type) {
        // Waits for the previous sender's endSend; an interrupt is ignored and the wait resumes.
        // Every beginSend must be followed by endSend, or sending stays true and later senders
        // block for good.
        while (this.sending) {
            try {
                wait();
            } catch (InterruptedException unused) {
            }
        }
        this.sending = true;
        StringBuffer append = new StringBuffer().append("------------------------------------ BEGIN SEND MESSAGE #");
        append.append(sentCount);
        append.append(" (");
        append.append(label);
        append.append(") ----------------------------------------------");
        Log.info(append.toString());
        StringBuffer createLine = new StringBuffer().append("I> createMessage: ");
        createLine.append(group);
        createLine.append(" (type:");
        createLine.append(type);
        createLine.append(") ").append(getType(type));
        Log.info(createLine.toString());
        this.outgoing = this.connection.createMessage(group, type);
        if (this.outgoing == null) {
            Log.info("E> createMessage() failed");
        }
        // A failed createMessage leaves the message closed, so the writes are skipped and endSend
        // returns false.
        this.messageOpen = this.outgoing != null;
    }

    private synchronized boolean endSend() {
        // Only a message that stayed open is sent; either way the flag is released and all waiting
        // senders are woken, and the counter advances.
        if (this.messageOpen) {
            this.connection.sendMessage();
        }
        boolean z = this.messageOpen;
        StringBuffer append = new StringBuffer().append("------------------------------------ END SEND MESSAGE #");
        append.append(sentCount);
        append.append(z ? " ok " : " FAILED ");
        append.append(" ------------------------------------------------");
        Log.info(append.toString());
        sentCount++;
        this.sending = false;
        notifyAll();
        return this.messageOpen;
    }

    /**
     * Lowercases, turns spaces into underscores and uppercases the first character: "john SMITH"
     * becomes "John_smith". Null and empty strings come back unchanged.
     */
    public static String toNetworkName(String str) {
        if (str == null || str.length() == 0) {
            return str;
        }
        char[] chars = str.toLowerCase().replace(' ', '_').toCharArray();
        chars[0] = Character.toUpperCase(chars[0]);
        String networkName = new String(chars);
        Log.info(new StringBuffer().append("I> nameDeviceToNetwork(").append(str).append(") = ").append(networkName).toString());
        return networkName;
    }

    /**
     * Uppercases and turns underscores into spaces: "John_smith" becomes "JOHN SMITH". Case is
     * lost, so a round trip through toNetworkName does not give back the original name.
     */
    public static String fromNetworkName(String str) {
        if (str == null || str.length() == 0) {
            return str;
        }
        String deviceName = str.toUpperCase().replace('_', ' ');
        Log.info(new StringBuffer().append("I> nameNetworkToDevice(").append(str).append(") = ").append(deviceName).toString());
        return deviceName;
    }

    public final void onServerMessage(int pMessageCategory, int pType, String pData) {
        // Clears any waiting without a bar, then the bar of lobby messages, before the message is
        // handled.
        clearWaitingIfIdle();
        clearWaitingBar(29761);
        Log.info("\n\n");
        Log.info(".................................... BEGIN RECEIVE SERVER MESSAGE ..............................................");
        Log.info(new StringBuffer().append("NetGate.processMessage category:").append(pMessageCategory).append(" type:").append(pType).append(" data:").append(pData).toString());
        boolean show = true;
        String title = Strings.get(136);
        boolean checkDuplicate = false;
        int category;
        // Server category 1 maps to 0, 2 to 1, 3 to 2, and anything else to 4 with title 137 and
        // no duplicate check. In category 1, only type 1 is checked for duplicates, and it is
        // shown only if the controller allows messages.
        if (pMessageCategory == 1) {
            category = 0;
            if (pType == 1) {
                checkDuplicate = true;
                show = this.controller.isMessageAllowed();
            }
        } else if (pMessageCategory == 2) {
            category = 1;
            checkDuplicate = true;
        } else if (pMessageCategory == 3) {
            category = 2;
            checkDuplicate = true;
        } else {
            category = 4;
            title = Strings.get(137);
        }
        byte[] bytes;
        // skip messages identical to one of the last six received
        if (show && checkDuplicate && pData != null && (bytes = pData.getBytes()) != null) {
            long hashBytes = hashBytes(bytes, bytes.length);
            int i = 0;
            while (i < 6 && show) {
                show = this.recentHashes[i] != hashBytes;
                i++;
            }
            this.recentHashes[this.recentIndex] = hashBytes;
            this.recentIndex++;
            if (this.recentIndex >= 6) {
                this.recentIndex = 0;
            }
        }
        if (show) {
            this.controller.showMessage(category, pType, pData, title);
        }
        Log.info(".................................... END RECEIVE SERVER MESSAGE ................................................\n\n");
    }

    /**
     * Clears any waiting without a bar before the message is handled; a RuntimeException that
     * escapes receiveMessage is logged here.
     */
    public final void processMessage(int type, MessageStream stream) {
        clearWaitingIfIdle();
        try {
            receiveMessage(type, stream);
        } catch (RuntimeException e) {
            StringBuffer append = new StringBuffer().append("ERROR: ");
            append.append(0).append(" ").append(e);
            Log.info(append.toString());
            e.printStackTrace();
        }
    }

    public final void onServerError(int type, int error, String message) {
        clearWaitingIfIdle();
        clearWaitingBar(29761);
        // The error is always shown, as category 5 with the title "ERROR #" and the code, before
        // the type check below.
        this.controller.showMessage(5, type, message, new StringBuffer().append("ERROR #").append(error).toString());
        Log.info(new StringBuffer().append("JCIProxy: Notification.processError type:").append(type).append(" error:").append(error).append(" message:").append(message).toString());
        // Only type 8192 goes further. When idle, the session is reset; otherwise the game is
        // moved to state 13 and popup 60 is shown; it closes when engine timer 1 (six seconds)
        // expires.
        if (type == 8192) {
            if (isIdle()) {
                resetSession();
                return;
            }
            this.game.setGameState(13);
            this.game.showPopup(0x11 | 60 << 10);
            this.game.setTimer(1, 6000);
        }
    }

    public final void startWaiting() {
        this.waiting = true;
    }

    /**
     * Leaves the flag alone while a waiting bar owns it; only clearWaitingBar with the matching id
     * releases it.
     */
    public final void clearWaitingIfIdle() {
        if (this.waitingBarId == -1) {
            this.waiting = false;
        }
    }

    public final void stopWaiting() {
        this.waiting = false;
    }

    /**
     * Clears the flag and the owner only when pId names the current bar; any other id changes
     * nothing.
     */
    public final void clearWaitingBar(int pId) {
        if (pId == this.waitingBarId) {
            this.waiting = false;
            this.waitingBarId = -1;
        }
    }

    public final boolean isWaiting() {
        return this.waiting;
    }

    public final void reconnectIfNeeded(boolean z) {
        Connection connection = this.connection;
        int enabled = 0;
        if (enabled != 0 && !connection.isConnected() && connection.isReady()) {
            connection.reconnect();
        }
    }

    public final void connect() {
        // The controller moves to state 1 before connecting, and the exit flag is cleared so that
        // the first lobby message after connecting is not dropped.
        this.controller.setState(1);
        this.connection.connect();
        this.exitRequested = false;
    }

    public final void disconnect() {
        // Only an initialized connection is disconnected, but the controller is put in state 0 in
        // every case.
        if (this.connection.isInitialized()) {
            this.connection.disconnect();
        }
        this.controller.setState(0);
    }

    public final BuddyList getBuddyList() {
        return this.buddyList;
    }

    /**
     * Leaves private and watch mode, tells the table about watch mode and asks the server for the
     * lobby root. State 8 makes handleLobbies set leaves apart and applyLobbies move a list to
     * state 9.
     */
    public final void enterPublicLobby() {
        this.watchMode = false;
        this.privateMode = false;
        PokerGame.getInstance2().getTable().setWatchMode(this.watchMode);
        goHome();
        this.controller.setState(8);
    }

    public final boolean isPrivateLobby() {
        return this.privateMode;
    }

    public final void clearPrivateMode() {
        this.privateMode = false;
    }

    /**
     * Same as enterPublicLobby except that private mode is on, which changes how requestLobby and
     * applyLobbies treat the entries that follow.
     */
    public final void enterPrivateLobby() {
        this.watchMode = false;
        this.privateMode = true;
        PokerGame.getInstance2().getTable().setWatchMode(this.watchMode);
        goHome();
        this.controller.setState(8);
    }

    /**
     * Same path with watch mode on, so requestLobby sends mode byte 1.
     */
    public final void enterWatchMode() {
        this.privateMode = false;
        this.watchMode = true;
        PokerGame.getInstance2().getTable().setWatchMode(this.watchMode);
        goHome();
        this.controller.setState(8);
    }

    public final void requestPreviousLobby() {
        // While the connection reports ready, screen 10 is shown instead of sending anything, and
        // the state does not change.
        if (this.connection.isReady()) {
            PokerGame.getInstance2().showScreen(10, -1);
            return;
        }
        goPreviousLobby();
        this.controller.setState(6);
    }

    /**
     * Checks the index before anything is sent: an out-of-range index is only logged. In private
     * mode a root entry hides the lobbies and shows popup 53 in the same packed form as
     * onServerError, with no message sent. Otherwise the entry is selected with mode 2, 1 or 0,
     * and the controller moves to state 6 whether or not the send succeeded.
     */
    public final void requestLobby(Hashtable[] hashtableArr, int i) {
        Log.info(new StringBuffer().append("requestLobby ").append(i).toString());
        if (this.connection.isReady()) {
            PokerGame.getInstance2().showScreen(10, -1);
            return;
        }
        if (!(hashtableArr != null && i >= 0 && i < hashtableArr.length)) {
            Log.info("\n");
            Log.info(new StringBuffer().append("!!!!!!!!!!!!  invalid LobbyId: ").append(i).append(" ").append(hashtableArr != null ? String.valueOf(hashtableArr.length) : "null").toString());
            Log.info("\n");
            return;
        }
        if (this.privateMode && isRootLobby(hashtableArr, i)) {
            PokerGame.getInstance2().hideLobbies();
            PokerGame.getInstance2().showPopup(0x11 | 53 << 10);
            return;
        }
        String lobbyName = selectLobby(hashtableArr, i, this.privateMode ? 2 : this.watchMode ? 1 : 0);
        if (lobbyName != null) {
            Log.info("\n");
            Log.info(new StringBuffer().append("xxxxxxxxxxx  selected ").append(this.privateMode ? "Private" : this.watchMode ? "Watch" : "Public").append(" lobby location name=").append(lobbyName).toString());
            Log.info("\n");
        }
        this.controller.setState(6);
    }

    /**
     * Selects the stored private lobby with mode 2 and moves to state 6 even if the send fails; as
     * in requestLobby, a ready connection shows screen 10 instead.
     */
    public final void requestPrivateLobby() {
        Log.info("requestPrivateLobby");
        if (this.connection.isReady()) {
            PokerGame.getInstance2().showScreen(10, -1);
            return;
        }
        if (selectPrivateLobby()) {
            Log.info("\n");
            Log.info(new StringBuffer().append("xxxxxxxxxxx  selected ").append(this.privateMode ? "Private" : this.watchMode ? "Watch" : "Public").toString());
            Log.info("\n");
        }
        this.controller.setState(6);
    }

    /**
     * The controller moves to state 0 before the connection is paused.
     */
    public final void pause() {
        this.controller.setState(0);
        this.connection.pause();
    }
}

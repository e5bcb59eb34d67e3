/*
 * PokerServer - a stand-in for the game's poker server, for local play and tests.
 *
 * The real server of the game is not part of this project. This small program speaks the same
 * messages the client (jci.net.JciProxy over jci.net.Connection) sends and reads, computed from
 * its own state: registered names, buddies, lobbies (locations and tables), seats, chips, a
 * shuffled deck, turns. Each public table has a few seated bots that simply check or call, so
 * hands always run to the end.
 *
 * Winner of a hand: this server does NOT rank poker hands. A player's hand value is the sum of
 * the ranks of his two hole cards (2..10, J 11, Q 12, K 13, A 14); the highest sum among the
 * players left at the showdown wins, equal sums split the pot (side pots are kept for all-ins).
 *
 * Run (Java 17): java stubs/PokerServer.java <port> [options]
 *   --delay-ms N       pause between table steps (deal, bot action), default 700
 *   --turn-seconds N   time a human has to act before the server checks/folds for him, default 30
 *   --seed N           seed for the deck and the bots
 *   --purchases-paid   TEST HOOK: purchases answer "paid" (without it every purchase is refused)
 *   --verbose          log every frame
 * The client finds the server through the JAD keys Server-Host and Server-Port.
 *
 * Framing (both directions, see jci/net/Connection.java): int length of what follows (>= 3),
 * unsigned byte group, unsigned short type, payload (big-endian numbers, strings as modified
 * UTF-8 with an unsigned short length, i.e. DataOutput.writeUTF). Group 0 is the session:
 * 0/1 HELLO (client: UTF "PKR1", UTF client id to resume or ""), 0/2 WELCOME (UTF client id,
 * boolean resumed), 0/3 NOTICE (byte category, short type, UTF text), 0/4 ERROR (short type,
 * short code, UTF text), 0/5 BYE (client: ends the session; server: UTF reason, then closes).
 *
 * Test commands, typed as a chat line (table chat 2053 or global chat 1047), not relayed:
 *   /notice TEXT   a server notice (0/3, category 2, type 1)
 *   /error TEXT    a server error (0/4, type 8192, code 1)
 *   /critical      a critical-error message (type 8192)
 *   /info TEXT     a worker info message (2320 / 30721)
 *   /eject         removes the sender from his table (2309)
 */

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.*;

public class PokerServer {
    static int delayMs = 700;
    static int turnSeconds = 30;
    static boolean purchasesPaid = false;
    static boolean verbose = false;
    static Random rnd = new Random();

    static final String VERSION = "stand-in server 1.0";
    static final long START_CHIPS = 10000;
    static final int SEATS = 8;
    static final int PRIVATE_LOBBY = 9;
    static final String[] BOT_NAMES = {"Bot_ada", "Bot_bert", "Bot_cleo", "Bot_dan", "Bot_eve", "Bot_finn", "Bot_gus", "Bot_hana"};

    /** All shared state is used under this lock (reader threads and the table timer). */
    static final Object LOCK = new Object();
    static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    static final Map<String, User> users = new HashMap<>();
    static final Map<String, Session> sessions = new HashMap<>();
    static final List<Location> locations = new ArrayList<>();
    static final Map<Integer, Table> tables = new LinkedHashMap<>();
    static final List<Invite> invites = new ArrayList<>();
    static int nextSession = 1;
    static int nextTableId = 10;
    static long nextPurchase = 1;

    // ================================================================== model

    static final class User {
        final String name;
        long chips = START_CHIPS;
        short[] avatar = new short[7];
        final List<String> buddies = new ArrayList<>();
        final List<String> purchased = new ArrayList<>();
        long handsPlayed, handsWon, biggestWin, xp;
        Session session;

        User(String name) {
            this.name = name;
        }
    }

    static final class Session {
        final String id;
        Link link;
        User user;
        Player player;
        int formNonce;
        String locale = "en";

        Session(String id) {
            this.id = id;
        }

        void send(Out o) {
            if (link != null) {
                link.send(o);
            }
        }
    }

    static final class Location {
        final int id;
        final String name, description;
        final List<Table> tables = new ArrayList<>();

        Location(int id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }
    }

    static final class Table {
        final int id;
        final Location loc;
        final String name;
        final boolean priv;
        long sb;
        int blindEvery;
        final Player[] seats = new Player[SEATS];
        final List<Player> members = new ArrayList<>();
        int gen;
        boolean closed, running, startScheduled, rosterChanged = true, everPlayed, blindsRaised;
        int handNo, dealer = -1, phase, actionSeat = -1;
        long currentBet, minRaise;
        final List<Integer> deck = new ArrayList<>();
        final int[] board = new int[5];
        int boardCount;
        final Player[] handSeats = new Player[SEATS];
        final List<Player> hand = new ArrayList<>();

        Table(int id, Location loc, String name, long sb, boolean priv) {
            this.id = id;
            this.loc = loc;
            this.name = name;
            this.sb = sb;
            this.priv = priv;
        }

        long bb() {
            return sb * 2;
        }
    }

    static final class Player {
        final int id;
        final String name;
        final Session session;
        final Table table;
        int seat = -1;
        long stack;
        short[] avatar;
        boolean watch, inHand, folded, allIn, acted, ready, startedSent;
        long roundBet, totalBet;
        final int[] hole = new int[2];

        Player(int id, String name, Session session, Table table, short[] avatar) {
            this.id = id;
            this.name = name;
            this.session = session;
            this.table = table;
            this.avatar = avatar;
        }

        boolean bot() {
            return session == null;
        }

        boolean canAct() {
            return inHand && !folded && !allIn;
        }
    }

    static final class Invite {
        final String inviter, invitee;
        final int tableId;

        Invite(String inviter, String invitee, int tableId) {
            this.inviter = inviter;
            this.invitee = invitee;
            this.tableId = tableId;
        }
    }

    // ================================================================== wire

    /** An outgoing message being built. */
    static final class Out {
        final int group, type;
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(buf);

        Out(int group, int type) {
            this.group = group;
            this.type = type;
        }

        interface W {
            void w() throws IOException;
        }

        Out put(W w) {
            try {
                w.w();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        Out b(int v) { return put(() -> d.writeByte(v)); }
        Out bool(boolean v) { return put(() -> d.writeBoolean(v)); }
        Out s(int v) { return put(() -> d.writeShort(v)); }
        Out i(int v) { return put(() -> d.writeInt(v)); }
        Out l(long v) { return put(() -> d.writeLong(v)); }
        Out utf(String v) { return put(() -> d.writeUTF(v == null ? "" : v)); }

        byte[] frame() {
            byte[] p = buf.toByteArray();
            ByteBuffer f = ByteBuffer.allocate(7 + p.length);
            f.putInt(3 + p.length).put((byte) group).putShort((short) type).put(p);
            return f.array();
        }
    }

    static Out game(int type) { return new Out(4, type); }
    static Out usr(int type) { return new Out(2, type); }
    static Out score(int type) { return new Out(1, type); }
    static Out play(int sub) { return game(2304).b(0).s(sub); }
    static Out worker(int id) { return game(2320).s(id); }

    static final class Frame {
        final int group, type;
        final DataInputStream in;

        Frame(int group, int type, byte[] payload) {
            this.group = group;
            this.type = type;
            this.in = new DataInputStream(new ByteArrayInputStream(payload));
        }
    }

    static Frame readFrame(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 3 || len > (1 << 20)) {
            throw new IOException("bad frame length " + len);
        }
        int group = in.readUnsignedByte();
        int type = in.readUnsignedShort();
        byte[] payload = new byte[len - 3];
        in.readFully(payload);
        return new Frame(group, type, payload);
    }

    /** One client socket: a reader (this thread) and a writer thread fed by a queue. */
    static final class Link extends Thread {
        final Socket socket;
        final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        Session session;
        volatile boolean closed;
        boolean byeReceived;

        Link(Socket socket) {
            this.socket = socket;
        }

        void send(Out o) {
            if (!closed) {
                if (verbose) {
                    log("-> " + (session != null ? session.id : "?") + " " + o.group + "/" + o.type + " (" + o.buf.size() + " bytes)");
                }
                queue.offer(o.frame());
            }
        }

        void bye(String reason) {
            send(new Out(0, 5).utf(reason));
            close();
        }

        void close() {
            closed = true;
            queue.offer(new byte[0]);
        }

        @Override
        public void run() {
            Thread writer = new Thread(this::writeLoop, "writer");
            writer.setDaemon(true);
            writer.start();
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                Frame hello = readFrame(in);
                if (hello.group != 0 || hello.type != 1 || !"PKR1".equals(hello.in.readUTF())) {
                    bye("This is not a client of this server.");
                    return;
                }
                String resume = hello.in.readUTF();
                synchronized (LOCK) {
                    attach(this, resume);
                }
                while (!closed) {
                    Frame f = readFrame(in);
                    if (verbose) {
                        log("<- " + (session != null ? session.id : "?") + " " + f.group + "/" + f.type);
                    }
                    synchronized (LOCK) {
                        if (closed || session == null) {
                            break;
                        }
                        try {
                            handle(this, session, f);
                        } catch (IOException | RuntimeException e) {
                            log("message " + f.type + " from " + session.id + " not handled: " + e);
                        }
                    }
                }
            } catch (IOException e) {
                // socket ended
            } finally {
                synchronized (LOCK) {
                    detach(this);
                }
                close();
            }
        }

        void writeLoop() {
            try (OutputStream out = new BufferedOutputStream(socket.getOutputStream())) {
                while (true) {
                    byte[] f = queue.take();
                    if (f.length == 0) {
                        break;
                    }
                    out.write(f);
                    if (queue.isEmpty()) {
                        out.flush();
                    }
                }
                out.flush();
            } catch (IOException | InterruptedException e) {
                // gone
            } finally {
                closed = true;
                try {
                    socket.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    static void log(String s) {
        System.out.println(String.format("%tT ", System.currentTimeMillis()) + s);
    }

    // ================================================================== main

    public static void main(String[] args) throws Exception {
        int port = -1;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--delay-ms" -> delayMs = Integer.parseInt(args[++i]);
                case "--turn-seconds" -> turnSeconds = Integer.parseInt(args[++i]);
                case "--seed" -> rnd = new Random(Long.parseLong(args[++i]));
                case "--purchases-paid" -> purchasesPaid = true;
                case "--verbose" -> verbose = true;
                default -> port = Integer.parseInt(args[i]);
            }
        }
        if (port <= 0) {
            System.err.println("usage: java stubs/PokerServer.java <port> [--delay-ms N] [--turn-seconds N] [--seed N] [--purchases-paid] [--verbose]");
            System.exit(2);
        }
        buildWorld();
        try (ServerSocket server = new ServerSocket(port)) {
            log("poker stand-in server listening on port " + port + (purchasesPaid ? " (test hook: purchases paid)" : ""));
            while (true) {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                new Link(s).start();
            }
        }
    }

    static void buildWorld() {
        String[][] locs = {{"Riverside", "Relaxed tables, low blinds"}, {"Harbour", "Medium blinds"}, {"Summit", "High blinds"}};
        long[][] blinds = {{5, 10}, {25, 50}, {100, 250}};
        int bot = 0;
        for (int l = 0; l < locs.length; l++) {
            Location loc = new Location(l, locs[l][0], locs[l][1]);
            locations.add(loc);
            for (int k = 0; k < 2; k++) {
                Table t = newTable(loc, loc.name + " " + (k + 1), blinds[l][k], false);
                for (int seat : new int[] {1, 4, 6}) {
                    addBot(t, seat, BOT_NAMES[bot++ % BOT_NAMES.length]);
                }
            }
        }
    }

    static Table newTable(Location loc, String name, long sb, boolean priv) {
        while (tables.containsKey(nextTableId) || nextTableId == PRIVATE_LOBBY || nextTableId < 10) {
            nextTableId = nextTableId >= 250 ? 10 : nextTableId + 1;
        }
        Table t = new Table(nextTableId, loc, name, sb, priv);
        nextTableId = nextTableId >= 250 ? 10 : nextTableId + 1;
        tables.put(t.id, t);
        loc.tables.add(t);
        return t;
    }

    static void addBot(Table t, int seat, String name) {
        short[] av = new short[7];
        for (int i = 0; i < 7; i++) {
            av[i] = (short) rnd.nextInt(4);
        }
        Player p = new Player(newPlayerId(t), name, null, t, av);
        p.seat = seat;
        p.stack = t.sb * 200;
        t.seats[seat] = p;
        t.members.add(p);
        t.rosterChanged = true;
    }

    static int newPlayerId(Table t) {
        for (int id = 1; id < 120; id++) {
            boolean used = false;
            for (Player p : t.members) {
                used |= p.id == id;
            }
            if (!used && id != 18) {
                return id;
            }
        }
        return 127;
    }

    // ================================================================== sessions

    static void attach(Link link, String resume) {
        Session s = resume.isEmpty() ? null : sessions.get(resume);
        boolean resumed = s != null;
        if (s == null) {
            s = new Session("c" + (nextSession++) + "-" + Integer.toHexString(rnd.nextInt(0x10000)));
            sessions.put(s.id, s);
        } else if (s.link != null && s.link != link) {
            Link old = s.link;
            old.session = null;
            old.bye("This session was resumed on another connection.");
        }
        s.link = link;
        link.session = s;
        link.send(new Out(0, 2).utf(s.id).bool(resumed));
        log("session " + s.id + (resumed ? " resumed" : " started") + (s.user != null ? " as " + s.user.name : ""));
        if (s.player != null) {
            leaveTable(s); // the old socket never ended cleanly; the client starts again from the lobby
        }
        if (resumed && s.user != null) {
            notifyBuddies(s.user);
        }
    }

    static void detach(Link link) {
        Session s = link.session;
        if (s == null) {
            return;
        }
        link.session = null;
        if (s.link == link) {
            s.link = null;
            if (s.player != null) {
                leaveTable(s);
            }
            if (s.user != null) {
                notifyBuddies(s.user);
            }
        }
        if (link.byeReceived) {
            sessions.remove(s.id);
            if (s.user != null && s.user.session == s) {
                s.user.session = null;
            }
            s.user = null;
        }
        log("session " + s.id + (link.byeReceived ? " ended" : " dropped"));
    }

    static boolean online(User u) {
        return u != null && u.session != null && u.session.link != null;
    }

    static String key(String name) {
        return name == null ? "" : name.trim().toLowerCase().replace(' ', '_');
    }

    static String networkName(String name) {
        String n = name.trim().toLowerCase().replace(' ', '_');
        return n.isEmpty() ? n : Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    static void notice(Session s, int category, int type, String text) {
        s.send(new Out(0, 3).b(category).s(type).utf(text));
    }

    static void error(Session s, int type, int code, String text) {
        s.send(new Out(0, 4).s(type).s(code).utf(text));
    }

    // ================================================================== dispatch

    static void handle(Link link, Session s, Frame f) throws IOException {
        DataInputStream in = f.in;
        if (f.group == 0) {
            if (f.type == 5) {
                link.byeReceived = true;
                link.close();
            }
            return;
        }
        int t = f.type;
        if (s.user == null && t != 1034 && t != 1035 && t != 1029 && t != 1030 && t != 1049) {
            notice(s, 2, 1, "Please sign in first.");
            return;
        }
        switch (t) {
            case 1034 -> signIn(s);
            case 1035 -> formAnswer(s, in);
            case 1029 -> s.send(usr(1285).utf(s.locale));
            case 1030 -> {
                String loc = in.readUTF();
                if (!loc.equalsIgnoreCase(s.locale)) {
                    s.locale = loc.toLowerCase();
                    s.send(usr(1285).utf(s.locale));
                }
            }
            case 1049 -> in.readUnsignedByte();
            case 1038 -> addBuddy(s, in.readUTF());
            case 1039 -> {
                s.user.buddies.remove(key(in.readUTF()));
                sendBuddies(s);
            }
            case 1040 -> sendBuddies(s);
            case 1047 -> {
                String to = in.readUTF();
                String msg = in.readUTF();
                if (!command(s, msg)) {
                    globalChat(s, to, msg);
                }
            }
            case 2053 -> {
                String msg = in.readUTF();
                if (!command(s, msg)) {
                    tableChat(s, msg);
                }
            }
            case 2054 -> targetedChat(s, in.readUnsignedByte(), in.readUTF());
            case 2055 -> {
                leaveIfSeated(s);
                s.send(rootList());
            }
            case 2056 -> selectLobby(s, in.readUnsignedByte(), in.readUnsignedByte());
            case 2057 -> {
                leaveIfSeated(s);
                s.send(rootList());
            }
            case 2058 -> quickPlay(s);
            case 2059 -> becomePlayer(s);
            case 2052 -> { // stand up: the seat is freed, he stays at the table and may sit again
                if (s.player != null) {
                    standUp(s.player);
                    sendSeatsAll(s.player.table);
                }
                s.send(rootList()); // the client drops it
            }
            case 2049 -> tableRequest(s, in);
            case 2060 -> invite(s, in.readUTF());
            case 2061 -> answerInvitation(s, in.readInt(), in.readUnsignedByte() == 1);
            case 2073 -> {
                Table table = tables.get(in.readInt());
                if (table == null || table.closed) {
                    notice(s, 2, 1, "Your buddy is not at a table.");
                } else {
                    joinTable(s, table, 0, false);
                }
            }
            case 2067 -> workerRequest(s, in);
            case 1539 -> rank(s);
            case 1541 -> {
                in.readUnsignedByte();
                highScores(s, in.readShort());
            }
            case 1542 -> {
                in.readUnsignedByte();
                scoresAround(s, in.readShort(), in.readShort());
            }
            case 1543 -> {
                in.readUnsignedByte();
                int n = in.readShort();
                List<User> chosen = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    User u = users.get(key(in.readUTF()));
                    if (u != null && !chosen.contains(u)) {
                        chosen.add(u);
                    }
                }
                if (!chosen.contains(s.user)) {
                    chosen.add(s.user);
                }
                fullBoard(s, chosen);
            }
            default -> log("unhandled message " + f.group + "/" + t + " from " + s.id);
        }
    }

    // ================================================================== sign-in

    static void signIn(Session s) {
        if (s.user != null) {
            s.send(usr(1282));
            s.send(usr(1284).utf(s.user.name));
        } else {
            s.formNonce = rnd.nextInt() | 1;
            s.send(new Out(8, 8196)
                    .utf("Sign in").utf("Choose the name the other players will see.").utf("Letters, digits and spaces, 12 at most.")
                    .b(1).b(1).b(0).b(12).utf("Nickname").utf("")
                    .b(2) // group of the answer
                    .s(4) // data length
                    .s(1035) // type of the answer
                    .i(s.formNonce)); // data, echoed back by the client
        }
    }

    static void formAnswer(Session s, DataInputStream in) throws IOException {
        int len = in.readUnsignedShort();
        byte[] data = in.readNBytes(len);
        int n = in.readUnsignedByte();
        String name = null;
        for (int i = 0; i < n; i++) {
            int k = in.readUnsignedByte();
            String v = in.readUTF();
            if (k == 1) {
                name = v;
            }
        }
        if (len != 4 || s.formNonce == 0 || ByteBuffer.wrap(data).getInt() != s.formNonce) {
            formError(s, 5, "This form has expired, please try again.");
            signIn(s);
            return;
        }
        name = name == null ? "" : name.trim();
        if (name.isEmpty()) {
            formError(s, 1, "Please enter a nickname.");
            return;
        }
        if (name.length() > 12) {
            formError(s, 2, "The nickname is too long (12 characters at most).");
            return;
        }
        if (!name.matches("[A-Za-z0-9_ ]+")) {
            formError(s, 4, "Use letters, digits and spaces only.");
            return;
        }
        name = networkName(name);
        User u = users.get(key(name));
        boolean taken = key(name).startsWith("bot_") || (u != null && u.session != null && u.session != s && online(u));
        if (taken) {
            formError(s, 3, "The nickname " + name + " is taken.");
            return;
        }
        if (u == null) {
            u = new User(name);
            users.put(key(name), u);
        }
        if (u.session != null && u.session != s) {
            u.session.user = null; // a dropped session of that name is taken over
        }
        if (s.user != null && s.user != u) {
            s.user.session = null;
        }
        s.user = u;
        u.session = s;
        s.formNonce = 0;
        log("session " + s.id + " signed in as " + name);
        s.send(new Out(8, 8197));
        s.send(usr(1282));
        s.send(usr(1284).utf(name));
        notifyBuddies(u);
    }

    static void formError(Session s, int code, String text) {
        s.send(new Out(8, 8198).b(code).utf(text));
    }

    // ================================================================== lobbies

    static void props(Out o, String... kv) {
        o.b(kv.length / 2);
        for (String x : kv) {
            o.utf(x);
        }
    }

    static int seatedCount(Table t) {
        int n = 0;
        for (Player p : t.seats) {
            n += p != null ? 1 : 0;
        }
        return n;
    }

    static Out rootList() {
        Out o = game(2312).b(locations.size() + 1);
        for (Location loc : locations) {
            int players = 0;
            for (Table t : loc.tables) {
                players += t.priv ? 0 : seatedCount(t);
            }
            o.b(loc.id).b(1).b(0).utf(loc.name).utf(loc.description).i(players);
            props(o, "$location", "" + loc.id, "$tables", "" + publicTables(loc).size());
        }
        privateLobbyEntry(o);
        return o;
    }

    static void privateLobbyEntry(Out o) {
        o.b(PRIVATE_LOBBY).b(2).b(0).utf("Private table").utf("A table for you and your buddies").i(0);
        props(o, "$private", "true");
    }

    static List<Table> publicTables(Location loc) {
        List<Table> l = new ArrayList<>();
        for (Table t : loc.tables) {
            if (!t.priv) {
                l.add(t);
            }
        }
        return l;
    }

    /** name, description, properties of a table (lobby entries and invitations). */
    static void tableEntry(Out o, Table t) {
        o.utf(t.name).utf(t.loc.name + ", blinds " + t.sb + "/" + t.bb());
    }

    static void tableProps(Out o, Table t) {
        int watchers = 0;
        for (Player p : t.members) {
            watchers += p.seat < 0 ? 1 : 0;
        }
        props(o, "$max_players", "" + SEATS, "$small_blind", "" + t.sb, "$big_blind", "" + t.bb(),
                "$location", "" + t.loc.id, "$watchers", "" + watchers, "$private", "" + t.priv);
    }

    static Out tableList(Location loc) {
        List<Table> l = publicTables(loc);
        Out o = game(2312).b(l.size());
        for (Table t : l) {
            o.b(t.id).b(2).b(seatedCount(t) >= SEATS ? 1 : 0);
            tableEntry(o, t);
            o.i(seatedCount(t));
            tableProps(o, t);
        }
        return o;
    }

    /** mode: 0 public (join, then pick a seat), 1 watch, 2 private. */
    static void selectLobby(Session s, int id, int mode) {
        leaveIfSeated(s);
        if (id == PRIVATE_LOBBY || (mode == 2 && id < locations.size())) {
            Out o = game(2324);
            privateLobbyEntry(o);
            s.send(o);
        } else if (id < locations.size()) {
            s.send(tableList(locations.get(id)));
        } else {
            Table t = tables.get(id);
            if (t == null || t.closed) {
                notice(s, 2, 1, "This table is closed.");
                s.send(rootList());
            } else {
                joinTable(s, t, mode == 1 ? 1 : 0, false);
            }
        }
    }

    static void quickPlay(Session s) {
        Table best = null;
        int bestHumans = -1;
        for (Table t : tables.values()) {
            if (t.priv || t.closed || freeSeats(t).isEmpty() || (s.player != null && s.player.table == t)) {
                continue;
            }
            int h = humans(t);
            if (h > bestHumans) {
                best = t;
                bestHumans = h;
            }
        }
        if (best == null) {
            notice(s, 2, 1, "No free seat right now, please try again later.");
        } else {
            joinTable(s, best, 0, true);
        }
    }

    static void becomePlayer(Session s) {
        Player p = s.player;
        if (p == null || p.seat >= 0) {
            return;
        }
        p.watch = false;
        if (freeSeats(p.table).isEmpty()) {
            notice(s, 2, 1, "The table is full.");
        }
        sendSeats(p);
    }

    // ================================================================== joining, seats

    static int humans(Table t) {
        int n = 0;
        for (Player p : t.members) {
            n += p.bot() ? 0 : 1;
        }
        return n;
    }

    static List<Integer> freeSeats(Table t) {
        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < SEATS; i++) {
            if (t.seats[i] == null) {
                l.add(i);
            }
        }
        return l;
    }

    static void toTable(Table t, Out o, Player except) {
        for (Player p : t.members) {
            if (p != except && p.session != null) {
                p.session.send(o);
            }
        }
    }

    static void nodes(Out o, short[] avatar) {
        o.b(7);
        for (int i = 0; i < 7; i++) {
            o.b(i).s(avatar[i]);
        }
    }

    static void pots(Out o, Table t) {
        long pot = 0;
        for (Player p : t.hand) {
            pot += p.totalBet;
        }
        if (t.running && pot > 0) {
            o.b(1).l(pot);
        } else {
            o.b(0);
        }
    }

    static void sendSeats(Player p) {
        if (p.session == null) {
            return;
        }
        List<Integer> free = p.seat < 0 && p.watch ? List.of() : freeSeats(p.table);
        Out o = play(128).b(p.seat).b(free.size());
        for (int f : free) {
            o.b(f);
        }
        p.session.send(o);
    }

    static void sendSeatsAll(Table t) {
        for (Player p : t.members) {
            sendSeats(p);
        }
    }

    /** mode 0 joins to play (the seats are offered, or taken when autoSeat), mode 1 watches. */
    static void joinTable(Session s, Table t, int mode, boolean autoSeat) {
        if (s.player != null) {
            if (s.player.table == t) {
                sendSeats(s.player);
                return;
            }
            leaveTable(s);
        }
        Player p = new Player(newPlayerId(t), s.user.name, s, t, s.user.avatar);
        p.watch = mode == 1;
        t.members.add(p);
        s.player = p;
        toTable(t, game(2311).b(1).b(p.id).utf(p.name).b(0).bool(false), p);

        Out o = game(2311).b(t.members.size());
        for (Player m : t.members) {
            o.b(m.id).utf(m.name);
        }
        List<Player> seated = new ArrayList<>();
        for (Player q : t.seats) {
            if (q != null) {
                seated.add(q);
            }
        }
        o.b(seated.size());
        for (Player q : seated) {
            o.b(q.id).b(q.seat).utf(q.name);
            nodes(o, q.avatar);
            o.l(q.stack);
            if (t.running && q.inHand && !q.folded) {
                o.b(2).b(-2).b(-2);
            } else {
                o.b(0);
            }
        }
        o.bool(true).b(t.dealer).s(t.running ? t.phase : t.everPlayed ? 6 : 0).b(t.actionSeat);
        pots(o, t);
        o.b(t.running ? t.boardCount : 0);
        for (int i = 0; t.running && i < t.boardCount; i++) {
            o.b(t.board[i]);
        }
        o.l(t.sb).b(t.loc.id).utf(VERSION);
        s.send(o);
        log(s.user.name + " joins " + t.name + (p.watch ? " to watch" : ""));

        if (autoSeat && !freeSeats(t).isEmpty()) {
            sit(p, freeSeats(t).get(0));
        } else {
            sendSeats(p);
        }
        notifyBuddies(s.user);
        maybeStartHand(t);
    }

    static void sit(Player p, int seat) {
        Table t = p.table;
        User u = p.session.user;
        if (p.seat >= 0 || seat < 0 || seat >= SEATS || t.seats[seat] != null) {
            sendSeats(p);
            return;
        }
        if (u.chips <= 0) {
            notice(p.session, 2, 1, "You have no chips left.");
            sendSeats(p);
            return;
        }
        long buyIn = Math.min(u.chips, t.sb * 200);
        u.chips -= buyIn;
        p.stack = buyIn;
        p.seat = seat;
        p.watch = false;
        p.inHand = false;
        t.seats[seat] = p;
        t.rosterChanged = true;
        Out o = game(2311).b(0).b(1).b(p.id).b(seat).utf(p.name);
        nodes(o, p.avatar);
        toTable(t, o.l(p.stack).b(0).bool(false), null);
        sendSeatsAll(t);
        log(p.name + " sits at " + t.name + " seat " + seat + " with " + buyIn);
        maybeStartHand(t);
    }

    /** Takes the player out of the hand and off his seat; his chips go back to his account. */
    static void standUp(Player p) {
        Table t = p.table;
        if (p.seat < 0) {
            return;
        }
        if (t.running && p.inHand && !p.folded) {
            p.folded = true;
            toTable(t, play(258).b(p.seat).s(31), null);
            if (t.actionSeat == p.seat || contenders(t).size() <= 1) {
                schedule(t, delayMs / 2, () -> nextTurn(t));
            }
        }
        if (p.session != null && p.session.user != null) {
            p.session.user.chips += p.stack;
        }
        p.stack = 0;
        t.seats[p.seat] = null;
        p.seat = -1;
        t.rosterChanged = true;
    }

    static void leaveIfSeated(Session s) {
        if (s.player != null) {
            leaveTable(s);
        }
    }

    static void leaveTable(Session s) {
        Player p = s.player;
        Table t = p.table;
        standUp(p);
        t.members.remove(p);
        s.player = null;
        toTable(t, game(2310).b(p.id), null);
        sendSeatsAll(t);
        log(p.name + " leaves " + t.name);
        if (s.user != null) {
            notifyBuddies(s.user);
        }
        if (t.priv && humans(t) == 0) {
            t.closed = true;
            t.gen++;
            tables.remove(t.id);
            t.loc.tables.remove(t);
        }
    }

    static void tableRequest(Session s, DataInputStream in) throws IOException {
        in.readUnsignedByte();
        int kind = in.readUnsignedShort();
        if (kind == 4097) { // create a private table
            in.readUnsignedByte(); // table type: one kind of table here
            long sb = Math.max(1, Math.min(in.readLong(), 1000000));
            int locId = in.readUnsignedByte();
            int blindEvery = in.readUnsignedByte();
            Location loc = locations.get(locId < locations.size() ? locId : 0);
            Table t = newTable(loc, s.user.name.replace('_', ' ') + "'s table", sb, true);
            t.blindEvery = blindEvery;
            addBot(t, 3, BOT_NAMES[rnd.nextInt(BOT_NAMES.length)]);
            addBot(t, 5, BOT_NAMES[rnd.nextInt(BOT_NAMES.length)]);
            if (t.seats[5].name.equals(t.seats[3].name)) {
                t.members.remove(t.seats[5]);
                t.seats[5] = null;
                addBot(t, 5, t.seats[3].name.equals(BOT_NAMES[0]) ? BOT_NAMES[1] : BOT_NAMES[0]);
            }
            leaveIfSeated(s);
            s.send(game(2323).i(t.id));
            joinTable(s, t, 0, true);
            return;
        }
        Player p = s.player;
        if (p == null) {
            return;
        }
        Table t = p.table;
        int seat = in.readByte();
        int what = in.readUnsignedShort();
        if (kind == 17664) { // avatar of a seat, answered inside a table message
            Player q = seat >= 0 && seat < SEATS ? t.seats[seat] : p;
            if (q != null) {
                Out o = play(16384).b(seat).utf(q.name);
                nodes(o, q.avatar);
                s.send(o);
            }
            return;
        }
        if (kind != 257) {
            return;
        }
        if (what == 1) {
            sit(p, seat);
        } else if (what == 16) {
            p.ready = true;
            boolean all = true;
            for (Player q : t.seats) {
                all &= q == null || q.bot() || q.ready;
            }
            if (all && !t.running && t.startScheduled) {
                schedule(t, delayMs / 2, () -> startHand(t));
            }
        } else if (what == 19 || what == 20 || what == 21 || what == 22 || what == 31) {
            long amount = what >= 20 && what <= 22 ? in.readLong() : 0;
            if (t.running && p.seat >= 0 && p.seat == seat && t.actionSeat == seat && t.handSeats[seat] == p && p.canAct()) {
                act(t, p, what, amount);
            } else {
                log("out of turn action " + what + " from " + p.name);
            }
        }
    }

    // ================================================================== the hand

    /** Runs r under the lock after ms; a newer schedule on the same table cancels it. */
    static void schedule(Table t, long ms, Runnable r) {
        int g = ++t.gen;
        timer.schedule(() -> {
            synchronized (LOCK) {
                if (t.gen == g && !t.closed) {
                    try {
                        r.run();
                    } catch (RuntimeException e) {
                        log("table " + t.name + ": " + e);
                        e.printStackTrace();
                    }
                }
            }
        }, ms, TimeUnit.MILLISECONDS);
    }

    static void maybeStartHand(Table t) {
        if (t.running || t.startScheduled || t.closed || humans(t) == 0 || seatedCount(t) < 2) {
            return;
        }
        t.startScheduled = true;
        schedule(t, t.everPlayed ? delayMs * 5L : delayMs * 2L, () -> startHand(t));
    }

    static int nextSeat(Player[] seats, int from) {
        for (int i = 1; i <= SEATS; i++) {
            int seat = (from + i + SEATS) % SEATS;
            if (seats[seat] != null) {
                return seat;
            }
        }
        return -1;
    }

    static List<Player> contenders(Table t) {
        List<Player> l = new ArrayList<>();
        for (Player p : t.hand) {
            if (!p.folded) {
                l.add(p);
            }
        }
        return l;
    }

    static void pay(Player p, long x) {
        x = Math.max(0, Math.min(x, p.stack));
        p.stack -= x;
        p.roundBet += x;
        p.totalBet += x;
        if (p.stack == 0) {
            p.allIn = true;
        }
    }

    static void startHand(Table t) {
        t.startScheduled = false;
        for (Player p : t.seats) {
            if (p != null && p.bot() && p.stack < t.bb() * 2) {
                p.stack = t.sb * 200;
                t.rosterChanged = true;
            }
        }
        for (Player p : t.seats.clone()) {
            if (p != null && !p.bot() && p.stack <= 0) {
                standUp(p);
                notice(p.session, 2, 1, "You are out of chips.");
                sendSeatsAll(t);
            }
        }
        if (humans(t) == 0 || seatedCount(t) < 2) {
            return;
        }
        t.blindsRaised = t.blindEvery > 0 && t.handNo > 0 && t.handNo % t.blindEvery == 0;
        if (t.blindsRaised) {
            t.sb *= 2;
        }
        t.handNo++;
        t.running = true;
        t.everPlayed = true;
        if (t.rosterChanged) {
            Out o = play(16).b(seatedCount(t));
            for (Player p : t.seats) {
                if (p != null) {
                    o.b(p.seat).b(p.id).l(p.stack).utf(p.name);
                    nodes(o, p.avatar);
                }
            }
            toTable(t, o, null);
            t.rosterChanged = false;
        }
        for (Player p : t.members) {
            if (!p.bot() && !p.startedSent) {
                p.session.send(game(2305));
                p.startedSent = true;
            }
        }
        t.hand.clear();
        Arrays.fill(t.handSeats, null);
        for (Player p : t.members) {
            p.inHand = p.seat >= 0;
            p.folded = p.allIn = p.acted = p.ready = false;
            p.roundBet = p.totalBet = 0;
            if (p.inHand) {
                t.hand.add(p);
                t.handSeats[p.seat] = p;
            }
        }
        t.deck.clear();
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 1; rank <= 13; rank++) {
                t.deck.add(suit << 4 | rank);
            }
        }
        Collections.shuffle(t.deck, rnd);
        t.boardCount = 0;
        t.phase = 2;
        t.dealer = nextSeat(t.handSeats, t.dealer);
        int sbSeat = t.hand.size() == 2 ? t.dealer : nextSeat(t.handSeats, t.dealer);
        int bbSeat = nextSeat(t.handSeats, sbSeat);

        Out init = play(1).b(t.dealer).s(0).b(sbSeat).b(0).b(0).b(t.hand.size());
        for (Player p : t.hand) {
            init.b(p.seat).l(p.stack);
        }
        toTable(t, init.l(t.sb), null);

        Player sbp = t.handSeats[sbSeat], bbp = t.handSeats[bbSeat];
        pay(sbp, t.sb);
        pay(bbp, t.bb());
        t.currentBet = Math.max(sbp.roundBet, bbp.roundBet);
        t.minRaise = t.bb();
        Out blinds = play(4097).b(2);
        for (Player p : new Player[] {sbp, bbp}) {
            blinds.b(p.seat).s(20).l(p.roundBet).l(p.stack);
        }
        pots(blinds, t);
        toTable(t, blinds.bool(t.blindsRaised), null);

        for (Player p : t.hand) {
            p.hole[0] = t.deck.remove(0);
            p.hole[1] = t.deck.remove(0);
        }
        for (Player viewer : t.members) {
            if (viewer.bot()) {
                continue;
            }
            Out o = play(4098).b(t.hand.size());
            for (Player p : t.hand) {
                o.b(p.seat).b(2);
                o.b(p == viewer ? p.hole[0] : -2).b(p == viewer ? p.hole[1] : -2);
            }
            viewer.session.send(o);
        }
        log(t.name + ": hand " + t.handNo + ", dealer seat " + t.dealer);
        t.actionSeat = bbSeat;
        schedule(t, delayMs, () -> nextTurn(t));
    }

    static int findNextToAct(Table t) {
        int able = 0;
        Player single = null;
        for (Player p : t.hand) {
            if (p.canAct()) {
                able++;
                single = p;
            }
        }
        if (able == 0 || (able == 1 && single.roundBet >= t.currentBet)) {
            return -1;
        }
        for (int i = 1; i <= SEATS; i++) {
            int seat = (t.actionSeat + i + SEATS) % SEATS;
            Player p = t.handSeats[seat];
            if (p != null && p.canAct() && (!p.acted || p.roundBet < t.currentBet)) {
                return seat;
            }
        }
        return -1;
    }

    static void nextTurn(Table t) {
        if (!t.running) {
            return;
        }
        if (contenders(t).size() <= 1) {
            endHand(t);
            return;
        }
        int seat = findNextToAct(t);
        if (seat < 0) {
            nextStreet(t);
            return;
        }
        t.actionSeat = seat;
        Player p = t.handSeats[seat];
        long toCall = t.currentBet - p.roundBet;
        long minTotal = t.currentBet + t.minRaise;
        long maxTotal = p.roundBet + p.stack;
        List<Integer> options = new ArrayList<>();
        options.add(toCall <= 0 ? 19 : 20);
        if (toCall > 0 && toCall >= p.stack) {
            options.remove(0);
        }
        if (minTotal < maxTotal) {
            options.add(21);
        }
        options.add(22);
        options.add(31);
        Out o = play(256).b(seat).l(Math.min(minTotal, maxTotal)).l(maxTotal).b(options.size());
        for (int opt : options) {
            o.s(opt);
            if (opt == 20) {
                o.l(toCall);
            }
        }
        toTable(t, o, null);
        if (p.bot()) {
            schedule(t, delayMs, () -> act(t, p, toCall <= 0 ? 19 : 20, 0));
        } else {
            schedule(t, turnSeconds * 1000L, () -> {
                log(p.name + " did not act in time");
                act(t, p, t.currentBet - p.roundBet <= 0 ? 19 : 31, 0);
            });
        }
    }

    /** Applies an action (19 check, 20 call, 21 raise to amount, 22 all-in, 31 fold). */
    static void act(Table t, Player p, int action, long amount) {
        long toCall = t.currentBet - p.roundBet;
        if (action == 19 && toCall > 0) {
            action = 20;
        }
        if (action == 20 && toCall <= 0) {
            action = 19;
        }
        if (action == 20 && toCall >= p.stack) {
            action = 22;
        }
        if (action == 21) {
            long max = p.roundBet + p.stack;
            amount = Math.max(amount, t.currentBet + t.minRaise);
            if (amount >= max) {
                action = 22;
            }
        }
        switch (action) {
            case 20 -> pay(p, toCall);
            case 21, 22 -> {
                pay(p, action == 22 ? p.stack : amount - p.roundBet);
                if (p.roundBet > t.currentBet) {
                    long by = p.roundBet - t.currentBet;
                    if (by >= t.minRaise) {
                        t.minRaise = by;
                    }
                    t.currentBet = p.roundBet;
                    for (Player q : t.hand) {
                        if (q != p) {
                            q.acted = false;
                        }
                    }
                }
            }
            case 31 -> p.folded = true;
            default -> {
            }
        }
        p.acted = true;
        Out o = play(258).b(p.seat).s(action);
        if (action >= 20 && action <= 22) {
            o.l(p.roundBet).l(p.stack);
            pots(o, t);
        }
        toTable(t, o, null);
        schedule(t, delayMs / 2, () -> nextTurn(t));
    }

    static void nextStreet(Table t) {
        for (Player p : t.hand) {
            p.roundBet = 0;
            p.acted = false;
        }
        t.currentBet = 0;
        t.minRaise = t.bb();
        if (t.phase >= 5) {
            endHand(t);
            return;
        }
        int count = t.phase == 2 ? 3 : 1;
        Out o = play(t.phase == 2 ? 4099 : t.phase == 3 ? 4100 : 4101).b(count);
        for (int i = 0; i < count; i++) {
            t.board[t.boardCount] = t.deck.remove(0);
            o.b(t.board[t.boardCount++]);
        }
        pots(o, t);
        toTable(t, o, null);
        t.phase++;
        t.actionSeat = t.dealer;
        schedule(t, delayMs, () -> nextTurn(t));
    }

    static int handValue(Player p) {
        int v = 0;
        for (int c : p.hole) {
            int rank = c & 15;
            v += rank == 1 ? 14 : rank;
        }
        return v;
    }

    static void endHand(Table t) {
        List<Player> alive = contenders(t);
        boolean showdown = alive.size() >= 2;
        if (showdown) {
            Out o = play(4102).b(alive.size());
            for (Player p : alive) {
                o.b(p.seat).b(2).b(p.hole[0]).b(p.hole[1]).utf("Card sum " + handValue(p));
            }
            pots(o, t);
            toTable(t, o, null);
        }
        // pots by contribution level, so an all-in wins at most what he could match
        Map<Player, Long> won = new HashMap<>();
        long total = 0, paid = 0, prev = 0;
        for (Player p : t.hand) {
            total += p.totalBet;
        }
        TreeSet<Long> levels = new TreeSet<>();
        for (Player p : alive) {
            levels.add(p.totalBet);
        }
        for (long level : levels) {
            long pot = 0;
            for (Player p : t.hand) {
                pot += Math.max(0, Math.min(p.totalBet, level) - prev);
            }
            List<Player> winners = bestOf(t, alive, level);
            for (int i = 0; i < winners.size(); i++) {
                long share = pot / winners.size() + (i == 0 ? pot % winners.size() : 0);
                won.merge(winners.get(i), share, Long::sum);
            }
            paid += pot;
            prev = level;
        }
        if (paid < total && !alive.isEmpty()) {
            won.merge(bestOf(t, alive, 0).get(0), total - paid, Long::sum);
        }
        for (Map.Entry<Player, Long> e : won.entrySet()) {
            e.getKey().stack += e.getValue();
        }
        for (Player p : t.hand) {
            if (p.session != null && p.session.user != null) {
                User u = p.session.user;
                u.handsPlayed++;
                u.xp += 10;
                long w = won.getOrDefault(p, 0L);
                if (w > 0) {
                    u.handsWon++;
                    u.biggestWin = Math.max(u.biggestWin, w);
                }
            }
        }
        // results: everyone still seated who was dealt in, winners first; the amount is the net
        // change of the player's stack in this hand (won less bet; the client adds it to the
        // stack the hand started with), the won amount is also in the hand text
        List<Player> order = new ArrayList<>();
        for (Player p : t.hand) {
            if (p.seat >= 0) {
                order.add(p);
            }
        }
        order.sort((a, b) -> {
            int c = Long.compare(won.getOrDefault(b, 0L), won.getOrDefault(a, 0L));
            if (c == 0) {
                c = Boolean.compare(a.folded, b.folded);
            }
            return c != 0 ? c : Integer.compare(handValue(b), handValue(a));
        });
        Out r = play(4103).b(order.size());
        for (Player p : order) {
            long w = won.getOrDefault(p, 0L);
            r.b(p.seat).utf(p.name).l(w - p.totalBet);
            if (showdown && !p.folded) {
                r.b(2 + t.boardCount).b(p.hole[0]).b(p.hole[1]);
                for (int i = 0; i < t.boardCount; i++) {
                    r.b(t.board[i]);
                }
                r.utf("Card sum " + handValue(p) + (w > 0 ? ", wins " + w : ""));
            } else {
                r.b(0).utf(w > 0 ? "Wins " + w : p.folded ? "Folded" : "");
            }
        }
        toTable(t, r, null);
        log(t.name + ": hand " + t.handNo + " won by " + won);
        t.running = false;
        t.phase = 6;
        t.actionSeat = -1;
        maybeStartHand(t);
    }

    /** The contenders with at least level chips in the pot having the highest hand value. */
    static List<Player> bestOf(Table t, List<Player> alive, long level) {
        int best = -1;
        List<Player> l = new ArrayList<>();
        for (int i = 1; i <= SEATS; i++) { // seat order from the dealer: the first gets odd chips
            Player p = t.handSeats[(t.dealer + i) % SEATS];
            if (p == null || !alive.contains(p) || p.totalBet < level) {
                continue;
            }
            int v = handValue(p);
            if (v > best) {
                best = v;
                l.clear();
            }
            if (v == best) {
                l.add(p);
            }
        }
        return l;
    }

    // ================================================================== chat

    static boolean command(Session s, String msg) {
        if (msg == null || !msg.startsWith("/")) {
            return false;
        }
        int sp = msg.indexOf(' ');
        String cmd = sp < 0 ? msg : msg.substring(0, sp);
        String arg = sp < 0 ? "" : msg.substring(sp + 1).trim();
        switch (cmd) {
            case "/notice" -> notice(s, 2, 1, arg.isEmpty() ? "A notice from the server." : arg);
            case "/error" -> error(s, 8192, 1, arg.isEmpty() ? "An error on the server." : arg);
            case "/critical" -> s.send(new Out(8, 8192));
            case "/info" -> s.send(worker(30721).b(1).utf(arg.isEmpty() ? "Information from the server." : arg));
            case "/eject" -> {
                if (s.player != null) {
                    leaveTable(s);
                    s.send(game(2309).utf(arg.isEmpty() ? "You were removed from the table." : arg));
                    s.send(rootList());
                }
            }
            default -> {
                return false;
            }
        }
        log("command " + cmd + " from " + s.id);
        return true;
    }

    static void tableChat(Session s, String msg) {
        Player p = s.player;
        if (p == null) {
            notice(s, 2, 1, "You are not at a table.");
            return;
        }
        Out o = p.seat >= 0 ? game(2307).b(p.id).utf(msg) : game(2308).utf(p.name).utf(msg);
        toTable(p.table, o, null);
    }

    static void targetedChat(Session s, int targetId, String msg) {
        Player p = s.player;
        if (p == null) {
            return;
        }
        for (Player q : p.table.members) {
            if (q.id == targetId && q.session != null && q != p) {
                q.session.send(game(2307).b(p.id).utf(msg));
            }
        }
    }

    static void globalChat(Session s, String to, String msg) {
        User u = users.get(key(to));
        if (!online(u)) {
            notice(s, 2, 1, to + " is not online.");
            return;
        }
        u.session.send(usr(1293).utf(s.user.name).utf(msg));
    }

    // ================================================================== buddies, invitations

    static int tableIdOf(User u) {
        return online(u) && u.session.player != null ? u.session.player.table.id : 0;
    }

    static void buddyState(Out o, User u) {
        if (online(u)) {
            o.b(1).i(tableIdOf(u));
        } else {
            o.b(0);
        }
    }

    static void sendBuddies(Session s) {
        List<String> list = s.user.buddies;
        Out o = usr(1289).b(0).b(list.size());
        for (String k : list) {
            User b = users.get(k);
            o.utf(b.name);
            buddyState(o, b);
        }
        s.send(o);
    }

    static void addBuddy(Session s, String name) {
        User b = users.get(key(name));
        if (b == null) {
            notice(s, 2, 1, "There is no player called " + name + ".");
        } else if (b == s.user) {
            notice(s, 2, 1, "You cannot add yourself.");
        } else if (!s.user.buddies.contains(key(b.name))) {
            s.user.buddies.add(key(b.name));
        }
        sendBuddies(s);
    }

    /** Tells everybody online who has u as a buddy about u's state (online, table). */
    static void notifyBuddies(User u) {
        for (User v : users.values()) {
            if (v != u && online(v) && v.buddies.contains(key(u.name))) {
                Out o = usr(1295).b(0).utf(u.name);
                buddyState(o, u);
                v.session.send(o);
            }
        }
    }

    static void invite(Session s, String name) {
        User to = users.get(key(name));
        if (s.player == null) {
            notice(s, 2, 1, "Sit at a table to invite someone.");
            return;
        }
        if (!online(to) || to == s.user) {
            s.send(game(2315).utf(name).b(0).utf(name + " is not online."));
            return;
        }
        Table t = s.player.table;
        invites.removeIf(i -> i.invitee.equals(key(to.name)) && i.tableId == t.id);
        invites.add(new Invite(key(s.user.name), key(to.name), t.id));
        Out o = game(2314).utf(s.user.name).bool(true).i(t.id);
        tableEntry(o, t);
        tableProps(o, t);
        to.session.send(o);
    }

    static void answerInvitation(Session s, int tableId, boolean accept) {
        Invite inv = null;
        for (Invite i : invites) {
            if (i.invitee.equals(key(s.user.name)) && i.tableId == tableId) {
                inv = i;
            }
        }
        if (inv == null) {
            return;
        }
        invites.remove(inv);
        User from = users.get(inv.inviter);
        if (online(from)) {
            from.session.send(game(2315).utf(s.user.name).b(accept ? 1 : 0)
                    .utf(s.user.name + (accept ? " accepted your invitation." : " declined your invitation.")));
        }
        Table t = tables.get(tableId);
        if (accept) {
            if (t == null || t.closed) {
                notice(s, 2, 1, "That table is closed.");
            } else {
                joinTable(s, t, 0, false);
            }
        }
    }

    // ================================================================== scores

    static long scoreOf(User u) {
        long v = u.chips;
        if (u.session != null && u.session.player != null && u.session.player.seat >= 0) {
            v += u.session.player.stack;
        }
        return v;
    }

    static List<User> ranking() {
        List<User> l = new ArrayList<>(users.values());
        l.sort((a, b) -> {
            int c = Long.compare(scoreOf(b), scoreOf(a));
            return c != 0 ? c : a.name.compareTo(b.name);
        });
        return l;
    }

    static void rank(Session s) {
        List<User> l = ranking();
        s.send(score(1793).b(0).i(l.indexOf(s.user) + 1).i(l.size()).l(scoreOf(s.user)));
    }

    static void highScores(Session s, int n) {
        List<User> l = ranking();
        n = n <= 0 ? 10 : Math.min(n, 50);
        List<User> top = l.subList(0, Math.min(n, l.size()));
        Out o = score(1795).b(0).s(top.size());
        for (User u : top) {
            o.utf(u.name).l(scoreOf(u));
        }
        s.send(o);
    }

    static void scoresAround(Session s, int above, int below) {
        List<User> l = ranking();
        int me = l.indexOf(s.user);
        int from = Math.max(0, me - Math.max(0, above));
        int to = Math.min(l.size(), me + Math.max(0, below) + 1);
        fullBoard(s, l.subList(from, to));
    }

    static void fullBoard(Session s, List<User> chosen) {
        List<User> l = ranking();
        List<User> sorted = new ArrayList<>(chosen);
        sorted.sort(Comparator.comparingInt(l::indexOf));
        Out o = score(1797).b(0).s(sorted.size());
        for (User u : sorted) {
            o.i(l.indexOf(u) + 1).utf(u.name).b(0).b(0).l(scoreOf(u)).s(0);
        }
        s.send(o);
    }

    // ================================================================== worker messages

    static void workerRequest(Session s, DataInputStream in) throws IOException {
        int id = in.readUnsignedShort();
        User u = s.user;
        switch (id) {
            case 20480 -> { // avatar: count, (node id, value)
                int n = in.readUnsignedByte();
                short[] av = u.avatar.clone();
                for (int i = 0; i < n; i++) {
                    int node = in.readUnsignedByte();
                    short v = in.readShort();
                    if (node < 7) {
                        av[node] = v;
                    }
                }
                u.avatar = av;
                Player p = s.player;
                if (p != null) {
                    p.avatar = av;
                    Out o = worker(16384).b(p.seat).utf(u.name);
                    nodes(o, av);
                    toTable(p.table, o, p);
                }
            }
            case 17664 -> { // request about a seat (-1: oneself)
                int seat = in.readByte();
                int what = in.readUnsignedShort();
                Player q = s.player != null && seat >= 0 && seat < SEATS ? s.player.table.seats[seat] : null;
                if (what == 16384) {
                    Out o = worker(16384).b(seat).utf(q != null ? q.name : u.name);
                    nodes(o, q != null ? q.avatar : u.avatar);
                    s.send(o);
                } else if (what == 16385) {
                    User pu = q == null ? u : q.bot() ? null : q.session.user;
                    long[] v = new long[15];
                    if (pu != null) {
                        v[0] = scoreOf(pu);
                        v[1] = pu.handsPlayed;
                        v[2] = pu.handsWon;
                        v[3] = pu.biggestWin;
                        v[4] = pu.xp;
                        v[5] = ranking().indexOf(pu) + 1;
                    } else {
                        v[0] = q.stack;
                    }
                    Out o = worker(16385).b(seat);
                    for (long x : v) {
                        o.l(x);
                    }
                    s.send(o);
                } else if (what == 16387) {
                    Out o = worker(16387).s(u.purchased.size());
                    for (int i = 0; i < u.purchased.size(); i++) {
                        o.s(i).utf(u.purchased.get(i));
                    }
                    s.send(o);
                }
            }
            case 41216 -> { // purchase: reset the player's cash
                long ref = nextPurchase++;
                Out o = worker(40964).b(purchasesPaid ? 1 : 0).l(ref).b(1);
                if (purchasesPaid) {
                    u.chips = Math.max(u.chips, START_CHIPS);
                    u.purchased.add("Chip reset");
                    o.utf("Your chips were reset to " + u.chips + ".").b(0).b(1).l(u.chips);
                } else {
                    o.utf("Purchases are not available on this server.").b(0).b(0);
                }
                log("purchase " + ref + " by " + u.name + (purchasesPaid ? " paid (test hook)" : " refused"));
                s.send(o);
            }
            case 41217 -> s.send(worker(41088).s(1).b(1).utf("chip_reset").utf("Reset your chips to " + START_CHIPS).b(0));
            // purchasable list: the player's XP, the tier prices, the items (id, price tier, kind)
            case 40961 -> s.send(worker(40962).l(u.xp).s(3).l(100).l(250).l(500).s(2)
                    .b(0).b(1).b(0).b(1).b(2).b(1));
            default -> log("unhandled worker message " + id + " from " + s.id);
        }
    }
}

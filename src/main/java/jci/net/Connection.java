/*
 * Runs one server session over a framed socket. connect or reconnect bumps a generation counter
 * and starts a thread that opens the socket, does the handshake, flushes the messages queued
 * meanwhile and then reads and dispatches frames until the link fails. Callers send through the
 * createMessage and sendMessage pair, which share one pending slot, so the two calls belong
 * together. All flags live under lock, and every frame write also holds writeLock so frames never
 * interleave. Any path that gives up a socket bumps the generation, so the old thread's later
 * frames or failure are dropped without a report.
 */
package jci.net;

import app.log.Log;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The socket link to the poker server, used by JciProxy.
 *
 * <h3>Framing</h3>
 * Both directions send frames: an int length (big-endian, the number of bytes that follow it,
 * at least 3), one unsigned byte group, an unsigned short type, then the payload
 * (length - 3 bytes, encoded as described in MessageStream). Game messages use the groups
 * JciProxy passes (1 scores, 2 user, 4 game, or the group a server form names); the server sends
 * its messages in group 1, 2, 4 or 8 and the client ignores the group of incoming game messages.
 * Group 0 is reserved for the session itself:
 * <ul>
 * <li>0/1 HELLO, client to server, first frame of every socket: UTF protocol name "PKR1", UTF
 * the client id of the session to resume ("" for a new session).</li>
 * <li>0/2 WELCOME, server to client, answer to HELLO: UTF client id, boolean resumed (true when
 * the server continued the session named in HELLO, keeping its signed-in user).</li>
 * <li>0/3 NOTICE, server to client: unsigned byte category, short type, UTF text; handed to
 * JciProxy.onServerMessage(category, type, text).</li>
 * <li>0/4 ERROR, server to client: unsigned short type, short error code, UTF text; handed to
 * JciProxy.onServerError(type, error, text) (type 8192 is the critical error).</li>
 * <li>0/5 BYE, both ways: client: the user ends the session (the server forgets it); server:
 * UTF reason, the server closes the socket (e.g. the session was taken over).</li>
 * </ul>
 * Every other incoming frame goes to JciProxy.processMessage(type, stream) on the reader thread.
 *
 * <h3>Life cycle</h3>
 * connect() starts a thread that opens socket://host:port (host and port from the settings,
 * i.e. the JAD keys Server-Host / Server-Port), sends HELLO, waits for WELCOME (then
 * isConnected(), getClientID()) and reads frames until the socket ends. Messages created while
 * the connection is still being set up are queued and sent right after the handshake, so a
 * caller may send (e.g. sendIsRegistered) straight after connect(). Nothing is sent by the
 * connection itself apart from HELLO and BYE.
 *
 * A connect that fails (no address, socket refused, handshake refused) or a socket that drops
 * is reported once, from the connection thread: JciProxy.onServerError(0, code, text) with
 * code ERR_SETTINGS, ERR_CONNECT, ERR_PROTOCOL or ERR_LOST, then GameController.onSessionLost().
 * Exceptions never leave the thread. disconnect(), pause() and close() are silent.
 *
 * isReady() means "the session was lost and can be resumed": a session had been set up (the
 * client id is kept) and the socket is gone without disconnect() (dropped, failed reconnect, or
 * pause()). reconnect() (and connect() in that state) opens a new socket and resumes the session
 * by its id; disconnect() forgets the id, so the next connect() starts a new session.
 */
public final class Connection {
    /** Group reserved for session frames. */
    public static final int GROUP_SESSION = 0;
    public static final int SESSION_HELLO = 1;
    public static final int SESSION_WELCOME = 2;
    public static final int SESSION_NOTICE = 3;
    public static final int SESSION_ERROR = 4;
    public static final int SESSION_BYE = 5;
    public static final String PROTOCOL = "PKR1";

    /** Error codes passed to onServerError (type 0) when the link fails. */
    public static final int ERR_CONNECT = 1;
    public static final int ERR_LOST = 2;
    public static final int ERR_PROTOCOL = 3;
    public static final int ERR_SETTINGS = 4;

    /**
     * The largest accepted frame length is 1 << 20 = 1048576 bytes; a longer length is treated as
     * a broken stream.
     */
    private static final int MAX_FRAME = 1 << 20;

    private final GameController controller;
    private final String host;
    private final int port;

    /** Guards the state below. Lock order: writeLock before lock. */
    private final Object lock = new Object();
    private final Object writeLock = new Object();

    private StreamConnection socket;
    private InputStream in;
    private OutputStream out;
    /** Increased whenever the current socket is given up; a thread of an older one stays silent. */
    private int generation;
    /**
     * Set by start and cleared only by disconnect.
     */
    private boolean initialized;
    private boolean connecting;
    /**
     * The socket is opened and the handshake may still be running; connected turns true only after
     * WELCOME.
     */
    private boolean open;
    private boolean connected;
    private boolean loggedIn;
    /**
     * A session id exists and its socket went away without disconnect; connect() then resumes the
     * session instead of starting a fresh one.
     */
    private boolean lost;
    /**
     * Set by close(); after that, connect, reconnect and createMessage do nothing.
     */
    private boolean closed;
    private String clientId;
    /**
     * The reason text from the server's BYE, used as the error text when the socket then ends.
     */
    private String closeReason;
    /**
     * The one message between createMessage and sendMessage, shared by all callers.
     */
    private MessageStream pending;
    /**
     * Messages sent while the handshake runs, kept in send order and flushed after WELCOME.
     */
    private final Vector queue = new Vector();

    /**
     * settings = { host, port } (PokerGame.getConnectionSettings, from the JAD). Missing or bad
     * settings are reported when connect() is called.
     */
    public Connection(GameController controller, String[] settings) {
        this.controller = controller;
        String h = null;
        int p = -1;
        if (settings != null && settings.length >= 2) {
            // A host made only of blanks counts as missing, like null.
            h = settings[0] != null ? settings[0].trim() : null;
            if (h != null && h.length() == 0) {
                h = null;
            }
            try {
                // An unparsable port becomes -1, which runLink rejects as ERR_SETTINGS, together
                // with any port outside 1..65535.
                p = settings[1] != null ? Integer.parseInt(settings[1].trim()) : -1;
            } catch (NumberFormatException e) {
                p = -1;
            }
        }
        this.host = h;
        this.port = p;
    }

    /** Opens the link on its own thread; does nothing while connecting or connected. */
    public void connect() {
        synchronized (lock) {
            // A second connect while one is running or established does nothing, so no second
            // reader thread starts.
            if (closed || connecting || connected) {
                return;
            }
            // The stored client id is offered only when the session was lost; otherwise HELLO
            // carries an empty id and a new session starts.
            start(lost ? clientId : null);
        }
    }

    /** Drops the current socket (if any) and opens a new one, resuming the session if known. */
    public void reconnect() {
        StreamConnection old;
        InputStream oldIn;
        OutputStream oldOut;
        synchronized (lock) {
            if (closed) {
                return;
            }
            // The old streams are taken out under the lock but closed after it, so a slow close
            // does not hold up other callers.
            old = socket;
            oldIn = in;
            oldOut = out;
            socket = null;
            in = null;
            out = null;
            // start bumps the generation first, so the old reader, whose read fails once its
            // socket is closed below, stays silent. A null client id here gives a fresh session.
            start(clientId);
        }
        closeQuietly(old, oldIn, oldOut);
    }

    /** Ends the session: tells the server, closes the socket and forgets the client id. */
    public void disconnect() {
        boolean wasConnected;
        StreamConnection old;
        InputStream oldIn;
        OutputStream oldOut;
        synchronized (lock) {
            // Read before dropState clears it: BYE goes out only on a socket that finished the
            // handshake.
            wasConnected = connected;
            old = socket;
            oldIn = in;
            oldOut = out;
            // Bumping the generation here silences the reader thread, so closing the socket
            // reports no loss.
            dropState();
            initialized = false;
            lost = false;
            clientId = null;
        }
        if (wasConnected && oldOut != null) {
            try {
                MessageStream bye = new MessageStream(GROUP_SESSION, SESSION_BYE);
                bye.writeUTF("");
                // writeLock is taken without lock held, which keeps the lock order writeLock
                // before lock.
                synchronized (writeLock) {
                    // A failed write only skips the goodbye; the socket is closed either way.
                    bye.writeFrame(oldOut);
                }
            } catch (IOException e) {
                // closing anyway
            }
        }
        closeQuietly(old, oldIn, oldOut);
    }

    /**
     * Closes the socket without ending the session (the MIDlet is paused): the client id is kept,
     * isReady() turns true when a session existed, and connect() or reconnect() resumes it.
     */
    public void pause() {
        StreamConnection old;
        InputStream oldIn;
        OutputStream oldOut;
        synchronized (lock) {
            old = socket;
            oldIn = in;
            oldOut = out;
            dropState();
            // lost is set only when a session id exists, so pausing before any WELCOME leaves
            // isReady false.
            lost = clientId != null;
        }
        closeQuietly(old, oldIn, oldOut);
    }

    /** disconnect(), and the connection cannot be used again. */
    public void close() {
        disconnect();
        synchronized (lock) {
            closed = true;
        }
    }

    /**
     * Starts an outgoing message; fill it and call sendMessage(). Returns null when the link is
     * neither connected nor connecting (JciProxy then reports the send as failed).
     */
    public MessageStream createMessage(int group, int type) {
        synchronized (lock) {
            // A message is still accepted while connecting; sendMessage then queues it.
            if (closed || !(connected || connecting)) {
                // A refused call also drops any message still pending from an earlier
                // createMessage.
                pending = null;
                return null;
            }
            pending = new MessageStream(group, type);
            return pending;
        }
    }

    /** Sends the message made by the last createMessage (queued while the handshake runs). */
    public void sendMessage() {
        // writeLock is held across the whole send, so frames from different threads never
        // interleave and a send cannot overtake the flush of the queue in runLink.
        synchronized (writeLock) {
            MessageStream m;
            OutputStream os;
            int gen;
            synchronized (lock) {
                m = pending;
                pending = null;
                if (m == null) {
                    return;
                }
                // Before WELCOME the message waits in the queue; with no connection at all it is
                // logged and dropped.
                if (!connected) {
                    if (connecting) {
                        queue.addElement(m);
                    } else {
                        Log.info("E> Connection: message " + m.getType() + " dropped, not connected");
                    }
                    return;
                }
                os = out;
                // The generation of the socket taken here lets write tell, after a failure,
                // whether that socket is still current.
                gen = generation;
            }
            write(gen, os, m);
        }
    }

    public String getClientID() {
        synchronized (lock) {
            return clientId;
        }
    }

    /** Handshake done and the socket is up. */
    public boolean isConnected() {
        synchronized (lock) {
            return connected;
        }
    }

    /** The socket is open (possibly still in the handshake). */
    public boolean isOpen() {
        synchronized (lock) {
            return open;
        }
    }

    /** connect() was called and the session was not ended by disconnect() since. */
    public boolean isInitialized() {
        synchronized (lock) {
            return initialized;
        }
    }

    /** The server authenticated the user on this socket (1282 seen, no 1283 after it). */
    public boolean isLoggedIn() {
        synchronized (lock) {
            return loggedIn;
        }
    }

    /** The session was lost (socket gone without disconnect) and a reconnect can resume it. */
    public boolean isReady() {
        synchronized (lock) {
            // After a failed first connect clientId is still null, so isReady stays false even
            // though the link failed.
            return lost && !closed && clientId != null;
        }
    }

    // ------------------------------------------------------------------ internals

    /** Caller holds lock. */
    private void start(String resumeId) {
        // The new generation comes first: any thread of the previous socket sees the mismatch and
        // goes quiet.
        generation++;
        initialized = true;
        connecting = true;
        open = false;
        connected = false;
        loggedIn = false;
        lost = false;
        closeReason = null;
        // Messages queued for an earlier attempt are dropped, not carried over.
        queue.removeAllElements();
        // The thread gets its generation and resume id as final locals, so later changes to the
        // fields do not reach it.
        final int gen = generation;
        final String resume = resumeId;
        Thread t = new Thread(new Runnable() {
            public void run() {
                runLink(gen, resume);
            }
        });
        t.start();
    }

    /** Caller holds lock. Forgets the socket and its flags, silencing its thread. */
    private void dropState() {
        // The generation bump is what silences the reader; callers close the streams they took out
        // beforehand.
        generation++;
        socket = null;
        in = null;
        out = null;
        connecting = false;
        open = false;
        connected = false;
        loggedIn = false;
        pending = null;
        queue.removeAllElements();
    }

    private void runLink(int gen, String resumeId) {
        StreamConnection sc = null;
        InputStream is = null;
        OutputStream os = null;
        // stage follows the progress of the link and picks the error code and text if anything
        // throws: ERR_CONNECT while opening, ERR_PROTOCOL during the handshake and ERR_LOST once
        // reading.
        int stage = ERR_CONNECT;
        String reason = null;
        try {
            // The settings are checked here, on the thread, so a bad address is reported like any
            // other failure.
            if (host == null || port <= 0 || port > 65535) {
                stage = ERR_SETTINGS;
                throw new IOException("no server address (Server-Host / Server-Port)");
            }
            String url = "socket://" + host + ":" + port;
            Log.info("I> Connection: opening " + url);
            // Connector.open with timeouts enabled (third argument true) blocks this thread, not
            // the caller of connect.
            sc = (StreamConnection) Connector.open(url, Connector.READ_WRITE, true);
            is = sc.openInputStream();
            os = sc.openOutputStream();
            synchronized (lock) {
                // disconnect, pause or reconnect may have run during the blocking open; then this
                // socket is closed and the thread ends without a report.
                if (gen != generation) {
                    closeQuietly(sc, is, os);
                    return;
                }
                socket = sc;
                in = is;
                out = os;
                open = true;
            }
            stage = ERR_PROTOCOL;
            MessageStream hello = new MessageStream(GROUP_SESSION, SESSION_HELLO);
            hello.writeUTF(PROTOCOL);
            hello.writeUTF(resumeId != null ? resumeId : "");
            synchronized (writeLock) {
                // HELLO is the first frame on every socket and is written under writeLock like
                // every other frame.
                hello.writeFrame(os);
            }
            DataInputStream din = new DataInputStream(is);
            MessageStream welcome = readFrame(din);
            // Anything but WELCOME as the first frame fails the handshake; a BYE also supplies its
            // reason as the error text.
            if (welcome.getGroup() != GROUP_SESSION || welcome.getType() != SESSION_WELCOME) {
                if (welcome.getGroup() == GROUP_SESSION && welcome.getType() == SESSION_BYE) {
                    reason = welcome.readUTF();
                }
                throw new IOException("no welcome from the server");
            }
            String id = welcome.readUTF();
            boolean resumed = welcome.readBoolean();
            Log.info("I> Connection: session " + id + (resumed ? " resumed" : " started"));
            // writeLock is taken before lock here too. Holding it while connected turns true and
            // the queue is written keeps any sendMessage waiting until the queued messages have
            // gone out in order.
            synchronized (writeLock) {
                Vector waiting = new Vector();
                synchronized (lock) {
                    if (gen != generation) {
                        return;
                    }
                    clientId = id;
                    connecting = false;
                    connected = true;
                    // The queue is copied and emptied under lock but written outside it, since
                    // writing may block.
                    for (int i = 0; i < queue.size(); i++) {
                        waiting.addElement(queue.elementAt(i));
                    }
                    queue.removeAllElements();
                }
                for (int i = 0; i < waiting.size(); i++) {
                    write(gen, os, (MessageStream) waiting.elementAt(i));
                }
            }
            // From here on, any exception means the running link dropped.
            stage = ERR_LOST;
            while (true) {
                MessageStream m = readFrame(din);
                synchronized (lock) {
                    // Checked after every read, so a frame that arrives after the socket was given
                    // up is discarded.
                    if (gen != generation) {
                        return;
                    }
                }
                dispatch(m);
            }
        } catch (Throwable e) {
            // A BYE received while reading left its reason in closeReason, and it becomes the
            // error text.
            if (reason == null) {
                synchronized (lock) {
                    reason = closeReason;
                }
            }
            linkFailed(gen, stage, sc, is, os, e, reason);
        }
    }

    private static MessageStream readFrame(DataInputStream din) throws IOException {
        int len = din.readInt();
        // The length counts group, type and payload, so it must be at least 3: a length of 10
        // carries 7 payload bytes. A length over MAX_FRAME is refused before any buffer is
        // allocated.
        if (len < 3 || len > MAX_FRAME) {
            throw new IOException("bad frame length " + len);
        }
        byte[] body = new byte[len];
        din.readFully(body);
        int group = body[0] & 0xff;
        // The type is big-endian: bytes 0x05 and 0x02 give 1282.
        int type = ((body[1] & 0xff) << 8) | (body[2] & 0xff);
        return new MessageStream(group, type, body, 3, len - 3);
    }

    private void dispatch(MessageStream m) {
        JciProxy messenger = getMessenger();
        try {
            if (m.getGroup() == GROUP_SESSION) {
                int kind = m.getType();
                if (kind == SESSION_NOTICE) {
                    // The category is one unsigned byte, and the notice type is read as a signed
                    // short.
                    int category = m.read();
                    int type = m.readShort();
                    String text = m.readUTF();
                    if (messenger != null) {
                        messenger.onServerMessage(category, type, text);
                    }
                } else if (kind == SESSION_ERROR) {
                    // The mask keeps the unsigned type in 0..65535: a short of -1 becomes 65535.
                    int type = m.readShort() & 0xffff;
                    int error = m.readShort();
                    String text = m.readUTF();
                    if (messenger != null) {
                        messenger.onServerError(type, error, text);
                    }
                } else if (kind == SESSION_BYE) {
                    // The reason is optional, and without a payload closeReason becomes null. The
                    // link is not closed here; the read loop ends when the server closes the
                    // socket.
                    String text = m.available() > 0 ? m.readUTF() : null;
                    synchronized (lock) {
                        closeReason = text;
                    }
                } else {
                    Log.info("E> Connection: unknown session frame " + kind);
                }
                return;
            }
            int type = m.getType();
            // Frames 1282 and 1283 set or clear loggedIn before the messenger sees them, so a
            // handler already reads the new state.
            if (type == 1282 || type == 1283) {
                synchronized (lock) {
                    loggedIn = type == 1282;
                }
            }
            if (messenger != null) {
                messenger.processMessage(type, m);
            } else {
                Log.info("E> Connection: no messenger for message " + type);
            }
        } catch (Throwable e) {
            // a faulty message or handler must not end the link
            Log.info("E> Connection: handling message " + m.getType() + " failed: " + e);
        }
    }

    /** Writes one frame; a failed write closes the socket so the reader reports the loss. */
    private void write(int gen, OutputStream os, MessageStream m) {
        if (os == null) {
            return;
        }
        try {
            m.writeFrame(os);
        } catch (IOException e) {
            Log.info("E> Connection: write failed: " + e);
            StreamConnection sc = null;
            InputStream is = null;
            synchronized (lock) {
                // A failure on a socket that was already given up is left to whoever gave it up,
                // so the current socket is never closed by mistake.
                if (gen != generation) {
                    return;
                }
                sc = socket;
                is = in;
            }
            // Closing makes the reader's blocked read fail, and the reader then reports the loss
            // once through linkFailed.
            closeQuietly(sc, is, os);
        }
    }

    private void linkFailed(int gen, int stage, StreamConnection sc, InputStream is, OutputStream os, Throwable e, String reason) {
        boolean report;
        synchronized (lock) {
            // Only the thread of the current generation reports; a socket that was given up just
            // gets closed.
            report = gen == generation;
            if (report) {
                dropState();
                // With a session id the session becomes resumable; a failed first connect leaves
                // lost false.
                lost = clientId != null;
            }
        }
        closeQuietly(sc, is, os);
        if (!report) {
            return;
        }
        Log.info("E> Connection: link ended (" + stage + "): " + e);
        String text;
        // The server's own reason wins over the stock texts chosen by stage.
        if (reason != null && reason.length() > 0) {
            text = reason;
        } else if (stage == ERR_SETTINGS) {
            text = "The server address is not set.";
        } else if (stage == ERR_CONNECT) {
            text = "Could not connect to the server " + host + ":" + port + ".";
        } else if (stage == ERR_PROTOCOL) {
            text = "The server did not accept the connection.";
        } else {
            text = "The connection to the server was lost.";
        }
        // Each callback runs in its own try, so a failing error handler does not stop
        // onSessionLost.
        try {
            JciProxy messenger = getMessenger();
            if (messenger != null) {
                messenger.onServerError(0, stage, text);
            }
        } catch (Throwable t) {
            Log.info("E> Connection: onServerError failed: " + t);
        }
        try {
            GameController c = GameController.getInstance();
            if (c == null) {
                c = controller;
            }
            if (c != null) {
                c.onSessionLost();
            }
        } catch (Throwable t) {
            Log.info("E> Connection: onSessionLost failed: " + t);
        }
    }

    private JciProxy getMessenger() {
        // The current GameController instance is preferred; the one passed to the constructor is
        // only a fallback.
        GameController c = GameController.getInstance();
        if (c == null) {
            c = controller;
        }
        return c != null ? c.getMessenger() : null;
    }

    private static void closeQuietly(StreamConnection sc, InputStream is, OutputStream os) {
        // Input, output and then the connection are closed one by one, each failure ignored, so
        // one failing close does not skip the others.
        if (is != null) {
            try {
                is.close();
            } catch (Throwable e) {
                // ignore
            }
        }
        if (os != null) {
            try {
                os.close();
            } catch (Throwable e) {
                // ignore
            }
        }
        if (sc != null) {
            try {
                sc.close();
            } catch (Throwable e) {
                // ignore
            }
        }
    }
}

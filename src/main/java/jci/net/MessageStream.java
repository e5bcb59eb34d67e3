/*
 * Holds the payload of one protocol message, either as a read cursor over received bytes or as a
 * growable buffer being written. Incoming messages share the caller's array, and buf[start..count)
 * is the payload. Outgoing messages start at 0, grow on demand, and writeFrame wraps them in a
 * length, group and type header. The typed reads and writes use matching big-endian layouts, so a
 * value written by writeX comes back unchanged through readX. Reads check their length before they
 * consume anything, and a failed read moves the cursor to the end.
 */
package jci.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Hashtable;

/**
 * The payload of one protocol message (see Connection for the framing).
 *
 * The same class serves both directions. An incoming message wraps the payload bytes of one
 * received frame and is read from the start (read methods, mark/reset). An outgoing message is
 * created by Connection.createMessage(group, type), filled with the write methods and sent by
 * Connection.sendMessage().
 *
 * Encoding (all big-endian, as java.io.DataInput/DataOutput):
 * boolean = 1 byte (0 false, anything else true), byte = 1, short = 2, int = 4, long = 8,
 * UTF = unsigned short byte length + modified UTF-8 bytes (DataOutput.writeUTF),
 * byte array (writeByteArray) = unsigned short length + the bytes (the same layout the server
 * uses for the form data of a form message, so sendForm echoes the data back with its length),
 * properties block (readProperties) = unsigned byte count, then count pairs of UTF key, UTF value.
 *
 * Reads past the end of the payload throw EOFException, except read() and read(byte[]), which
 * return -1 like an InputStream. The writes never throw a RuntimeException: a null string is
 * written as "" and a null array as length 0, because JciProxy only catches IOException while a
 * message is open.
 */
public final class MessageStream {
    /**
     * The largest byte length that fits the unsigned short prefix of a UTF string.
     */
    private static final int MAX_UTF = 65535;

    /**
     * An outgoing buffer is replaced by a larger copy as it grows; an incoming buffer is the
     * caller's array, shared without copying.
     */
    private byte[] buf;
    /** first byte of the payload inside buf */
    private final int start;
    /** read position (incoming) */
    private int pos;
    /** end of the payload inside buf (incoming) or number of bytes written (outgoing) */
    private int count;
    /**
     * Absolute index into buf, like pos.
     */
    private int markPos;
    /**
     * Incoming messages are read-only: ensure makes every write method throw IOException on them.
     */
    private final boolean outgoing;
    private final int group;
    private final int type;

    /** A new outgoing message of the given group and type, empty. */
    MessageStream(int group, int type) {
        // Starts at 64 bytes; ensure doubles the buffer as needed.
        this.buf = new byte[64];
        this.start = 0;
        this.pos = 0;
        this.count = 0;
        this.markPos = 0;
        this.outgoing = true;
        this.group = group;
        this.type = type;
    }

    /** An incoming message: len payload bytes of data starting at off (not copied). */
    MessageStream(int group, int type, byte[] data, int off, int len) {
        this.buf = data;
        this.start = off;
        this.pos = off;
        // count is an absolute end index: with off 7 and len 10, reading spans buf[7..17) and
        // size() is 10.
        this.count = off + len;
        this.markPos = off;
        this.outgoing = false;
        this.group = group;
        this.type = type;
    }

    /** The message group (category) of the frame. */
    public int getGroup() {
        return group;
    }

    /** The message type of the frame. */
    public int getType() {
        return type;
    }

    /** Payload length in bytes. */
    public int size() {
        return count - start;
    }

    /** Bytes left to read (incoming). */
    public int available() {
        return count - pos;
    }

    /** Copy of the payload bytes. */
    byte[] toByteArray() {
        // For an outgoing message start is 0, so this copies exactly the bytes written.
        byte[] out = new byte[count - start];
        System.arraycopy(buf, start, out, 0, out.length);
        return out;
    }

    // ------------------------------------------------------------------ reading

    /** Remembers the read position; the limit is not needed, the whole payload is in memory. */
    public void mark(int limit) {
        // The limit is ignored, so reset can always return to the mark however much has been read
        // since.
        markPos = pos;
    }

    /** Goes back to the position of the last mark (the payload start when never marked). */
    public void reset() throws IOException {
        // Never fails; reads after a reset see the same bytes again.
        pos = markPos;
    }

    /** Next byte as 0..255, or -1 at the end of the payload. */
    public int read() throws IOException {
        if (pos >= count) {
            return -1;
        }
        return buf[pos++] & 0xff;
    }

    /**
     * Reads up to b.length bytes; returns how many were read, or -1 when nothing is left (and b is
     * not empty).
     */
    public int read(byte[] b) throws IOException {
        // A null or empty array returns 0, even at the end of the payload.
        if (b == null || b.length == 0) {
            return 0;
        }
        int n = count - pos;
        if (n <= 0) {
            return -1;
        }
        if (n > b.length) {
            n = b.length;
        }
        System.arraycopy(buf, pos, b, 0, n);
        pos += n;
        return n;
    }

    /**
     * On failure the cursor jumps to the end, so nothing of a partial value is consumed and every
     * later read also hits the end.
     */
    private void need(int n) throws EOFException {
        if (pos + n > count) {
            pos = count;
            throw new EOFException();
        }
    }

    public boolean readBoolean() throws IOException {
        need(1);
        return buf[pos++] != 0;
    }

    public byte readByte() throws IOException {
        need(1);
        return buf[pos++];
    }

    public short readShort() throws IOException {
        need(2);
        // Sign is kept: the bytes FF FE give -2.
        int v = ((buf[pos] & 0xff) << 8) | (buf[pos + 1] & 0xff);
        pos += 2;
        return (short) v;
    }

    private int readUnsignedShort() throws IOException {
        // Masking turns the signed value into 0..65535: -2 becomes 65534.
        return readShort() & 0xffff;
    }

    public int readInt() throws IOException {
        need(4);
        int v = ((buf[pos] & 0xff) << 24) | ((buf[pos + 1] & 0xff) << 16) | ((buf[pos + 2] & 0xff) << 8) | (buf[pos + 3] & 0xff);
        pos += 4;
        return v;
    }

    public long readLong() throws IOException {
        // Both halves are masked so that a negative low word does not sign-extend over the high
        // word: hi 0 and lo -1 give 4294967295, not -1.
        long hi = readInt() & 0xffffffffL;
        long lo = readInt() & 0xffffffffL;
        return (hi << 32) | lo;
    }

    /** Modified UTF-8 with an unsigned short byte length, as DataInput.readUTF. */
    public String readUTF() throws IOException {
        int len = readUnsignedShort();
        // The whole string must be present before decoding starts; len also bounds the char count,
        // since every byte yields at most one char.
        need(len);
        char[] chars = new char[len];
        int n = 0;
        int i = pos;
        int end = pos + len;
        while (i < end) {
            int c = buf[i] & 0xff;
            if (c < 0x80) {
                chars[n++] = (char) c;
                i++;
            } else if ((c & 0xe0) == 0xc0) {
                // A two-byte sequence needs one continuation byte (10xxxxxx) inside this string.
                if (i + 1 >= end || (buf[i + 1] & 0xc0) != 0x80) {
                    // On any decoding error the cursor skips the entire string, so reads stay
                    // aligned on the next field.
                    pos = end;
                    throw new UTFDataFormatException();
                }
                // For example C3 A9 gives ((0x03) << 6) | 0x29 = 0xE9.
                chars[n++] = (char) (((c & 0x1f) << 6) | (buf[i + 1] & 0x3f));
                i += 2;
            } else if ((c & 0xf0) == 0xe0) {
                if (i + 2 >= end || (buf[i + 1] & 0xc0) != 0x80 || (buf[i + 2] & 0xc0) != 0x80) {
                    pos = end;
                    throw new UTFDataFormatException();
                }
                chars[n++] = (char) (((c & 0x0f) << 12) | ((buf[i + 1] & 0x3f) << 6) | (buf[i + 2] & 0x3f));
                i += 3;
            } else {
                pos = end;
                throw new UTFDataFormatException();
            }
        }
        pos = end;
        return new String(chars, 0, n);
    }

    /**
     * Reads a properties block into table: an unsigned byte count, then count pairs of UTF key and
     * UTF value, put as strings (a lobby entry's keys start with '$', e.g. "$max_players"). The
     * connection is not needed for this plain format; it may be null.
     */
    public void readProperties(Connection connection, Hashtable table) throws IOException {
        // The count is one unsigned byte, so at most 255 pairs; -1 means the payload ended.
        int n = read();
        if (n < 0) {
            throw new EOFException();
        }
        for (int i = 0; i < n; i++) {
            String key = readUTF();
            String value = readUTF();
            // With a null table the pairs are still read, so the cursor ends after the block.
            if (table != null) {
                table.put(key, value);
            }
        }
    }

    // ------------------------------------------------------------------ writing

    private void ensure(int n) throws IOException {
        if (!outgoing) {
            throw new IOException("message is read-only");
        }
        // Grows to double the size, or to exactly what is needed if that is more: count 60, buf
        // 64, n 10 gives 128; n 200 gives 260.
        if (count + n > buf.length) {
            int size = buf.length << 1;
            if (size < count + n) {
                size = count + n;
            }
            byte[] grown = new byte[size];
            System.arraycopy(buf, 0, grown, 0, count);
            buf = grown;
        }
    }

    public void writeBoolean(boolean v) throws IOException {
        writeByte(v ? 1 : 0);
    }

    public void writeByte(int v) throws IOException {
        ensure(1);
        buf[count++] = (byte) v;
    }

    public void writeShort(int v) throws IOException {
        ensure(2);
        // Only the low 16 bits of v are written.
        buf[count++] = (byte) (v >> 8);
        buf[count++] = (byte) v;
    }

    public void writeInt(int v) throws IOException {
        ensure(4);
        buf[count++] = (byte) (v >> 24);
        buf[count++] = (byte) (v >> 16);
        buf[count++] = (byte) (v >> 8);
        buf[count++] = (byte) v;
    }

    public void writeLong(long v) throws IOException {
        // The high word goes first, matching readLong.
        writeInt((int) (v >> 32));
        writeInt((int) v);
    }

    /** Modified UTF-8 with an unsigned short byte length; null is written as "". */
    public void writeUTF(String v) throws IOException {
        if (v == null) {
            v = "";
        }
        int strlen = v.length();
        int utflen = 0;
        for (int i = 0; i < strlen; i++) {
            int c = v.charAt(i);
            // Char 0 falls to the two-byte case (C0 80) as in modified UTF-8, so an encoded string
            // never contains a zero byte; 'é' (0xE9) counts 2, and chars above 0x7FF count 3.
            if (c >= 0x0001 && c <= 0x007f) {
                utflen++;
            } else if (c > 0x07ff) {
                utflen += 3;
            } else {
                utflen += 2;
            }
        }
        // The length is checked before ensure, so a string that is too long leaves the message
        // unchanged.
        if (utflen > MAX_UTF) {
            throw new UTFDataFormatException();
        }
        // One ensure covers the 2-byte prefix and the body, so the loop below cannot overrun buf.
        ensure(2 + utflen);
        buf[count++] = (byte) (utflen >> 8);
        buf[count++] = (byte) utflen;
        for (int i = 0; i < strlen; i++) {
            int c = v.charAt(i);
            if (c >= 0x0001 && c <= 0x007f) {
                buf[count++] = (byte) c;
            } else if (c > 0x07ff) {
                // Surrogate chars are encoded one by one as three bytes each, like
                // DataOutput.writeUTF.
                buf[count++] = (byte) (0xe0 | ((c >> 12) & 0x0f));
                buf[count++] = (byte) (0x80 | ((c >> 6) & 0x3f));
                buf[count++] = (byte) (0x80 | (c & 0x3f));
            } else {
                buf[count++] = (byte) (0xc0 | ((c >> 6) & 0x1f));
                buf[count++] = (byte) (0x80 | (c & 0x3f));
            }
        }
    }

    /** Unsigned short length, then the bytes; null is written as length 0. */
    public void writeByteArray(byte[] b) throws IOException {
        int n = b == null ? 0 : b.length;
        // Rejected before the length is written, so nothing is written on failure.
        if (n > 0xffff) {
            throw new IOException("byte array too long");
        }
        writeShort(n);
        if (n > 0) {
            ensure(n);
            System.arraycopy(b, 0, buf, count, n);
            count += n;
        }
    }

    /** Writes the frame of this outgoing message (see Connection) into out. */
    void writeFrame(java.io.OutputStream out) throws IOException {
        // The length covers the group byte, the two type bytes and the payload, but not the four
        // length bytes themselves: a 5-byte payload gives len 8 and a 12-byte frame.
        int len = 3 + count;
        byte[] frame = new byte[4 + len];
        frame[0] = (byte) (len >> 24);
        frame[1] = (byte) (len >> 16);
        frame[2] = (byte) (len >> 8);
        frame[3] = (byte) len;
        // The group is cut to one byte and the type to two.
        frame[4] = (byte) group;
        frame[5] = (byte) (type >> 8);
        frame[6] = (byte) type;
        System.arraycopy(buf, 0, frame, 7, count);
        // The header and payload go out in one write call, then flush pushes the frame on at once.
        out.write(frame);
        out.flush();
    }
}

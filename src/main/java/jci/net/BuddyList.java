/*
 * Keeps buddies in three parallel vectors (names, online flags, ids) that always change size
 * together, so one index addresses all three. A full list arrives as setSize followed by setBuddy
 * for each index. Single changes come through updateBuddy and removeBuddy, which both find their
 * entry by the case-insensitive match in indexOf. Padding entries hold nulls, which the getters
 * turn into null, false and 0.
 */
package jci.net;

import java.util.Vector;

/**
 * The user's buddies as the server reports them (JciProxy: full list 1289 through setSize and
 * setBuddy, single changes 1295 through updateBuddy). Each entry holds the name (device form,
 * as JciProxy.fromNetworkName gives it), the online flag and, for an online buddy, the id the
 * server sent with it: the id of the table the buddy is at (0 when not at a table), which is
 * what JciProxy.sendJoinBuddy(id, ...) takes.
 *
 * Written on the connection thread and read by the screens, so every method is synchronized.
 * An index outside 0..getCount()-1 gives null / false / 0.
 */
public final class BuddyList {
    private final Vector names = new Vector();
    private final Vector online = new Vector();
    private final Vector ids = new Vector();

    /** Sets the number of entries: new entries are empty (null name, offline), extra ones go. */
    public synchronized void setSize(int n) {
        if (n < 0) {
            n = 0;
        }
        // Vector.setSize pads with nulls or cuts from the end, and it is applied to all three
        // vectors so the indices stay aligned.
        names.setSize(n);
        online.setSize(n);
        ids.setSize(n);
    }

    /** Fills entry i (the list grows when i is past the end). */
    public synchronized void setBuddy(int i, String name, boolean isOnline, int id) {
        if (i < 0) {
            return;
        }
        if (i >= names.size()) {
            // Growing pads the gap with empty entries: setBuddy(5, ...) on a list of 2 leaves
            // entries 2 to 4 empty.
            setSize(i + 1);
        }
        names.setElementAt(name, i);
        online.setElementAt(isOnline ? Boolean.TRUE : Boolean.FALSE, i);
        // An offline buddy's id is stored as 0 whatever was passed, which keeps isAtTable false
        // for it.
        ids.setElementAt(new Integer(isOnline ? id : 0), i);
    }

    /** Updates the entry with this name (ignoring case), or adds it at the end when unknown. */
    public synchronized void updateBuddy(String name, boolean isOnline, int id) {
        if (name == null) {
            return;
        }
        int i = indexOf(name);
        if (i < 0) {
            // An unknown name becomes a new last entry.
            i = names.size();
        }
        setBuddy(i, name, isOnline, id);
    }

    /** Removes the entry with this name (ignoring case); false when there is none. */
    public synchronized boolean removeBuddy(String name) {
        int i = indexOf(name);
        if (i < 0) {
            return false;
        }
        // The entry leaves all three vectors, so every later entry moves down one index.
        names.removeElementAt(i);
        online.removeElementAt(i);
        ids.removeElementAt(i);
        return true;
    }

    /** Empties the list. */
    public synchronized void clear() {
        setSize(0);
    }

    public synchronized int getCount() {
        return names.size();
    }

    /** The name of entry i, or null. */
    public synchronized String getEntry(int i) {
        if (i < 0 || i >= names.size()) {
            return null;
        }
        return (String) names.elementAt(i);
    }

    /** Same as getEntry. */
    public String getName(int i) {
        return getEntry(i);
    }

    public synchronized boolean isOnline(int i) {
        if (i < 0 || i >= online.size()) {
            return false;
        }
        Boolean b = (Boolean) online.elementAt(i);
        // A padding entry holds null here and counts as offline.
        return b != null && b.booleanValue();
    }

    /** The id sent with an online buddy: its table id, 0 when not at a table or offline. */
    public synchronized int getId(int i) {
        if (i < 0 || i >= ids.size()) {
            return 0;
        }
        Integer v = (Integer) ids.elementAt(i);
        return v != null ? v.intValue() : 0;
    }

    /** Whether entry i is online and at a table (so sendJoinBuddy(getId(i), ...) can join it). */
    public boolean isAtTable(int i) {
        return isOnline(i) && getId(i) != 0;
    }

    public synchronized int getOnlineCount() {
        int n = 0;
        for (int i = 0; i < names.size(); i++) {
            // isOnline takes the same monitor again, which Java allows for the thread that already
            // holds it.
            if (isOnline(i)) {
                n++;
            }
        }
        return n;
    }

    /** Index of the entry with this name (ignoring case), or -1. */
    public synchronized int indexOf(String name) {
        if (name == null) {
            return -1;
        }
        // The comparison is on upper-cased forms, so "abc" and "ABC" match; empty (null) entries
        // never match.
        String key = name.toUpperCase();
        for (int i = 0; i < names.size(); i++) {
            String n = (String) names.elementAt(i);
            if (n != null && n.toUpperCase().equals(key)) {
                return i;
            }
        }
        return -1;
    }
}

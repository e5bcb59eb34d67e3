/*
 * Writes messages to standard output through static methods that share one Date and one prefix
 * string. Every path ends in log, which drops severities above 2, prints a banner with the start
 * date on its first call and an HH:mm:ss prefix after that, and turns severity 0 into a thrown
 * IllegalArgumentException. checkAssertion raises a failed check to an Error after logging it.
 */
package app.log;

import java.util.Date;
import java.util.Vector;

public final class Log {
    public static final void info(final String message) {
        log(message, 2);
    }

    public static final void log(final String message, final int severity) {
        if (severity > 2) {
            return;
        }
        
        boolean showHeader = false;
        
        // Only the very first logged call gets the banner, and that call has no time prefix.
        if (logDate == null) {
        	logDate = new Date();
        	showHeader = true;
        }
        logDate.setTime(System.currentTimeMillis());
        if (showHeader) {
        	logLine = "\n\n=========================================================================================\n";
        	logLine += ( "Log started on " + logDate.toString() + "\n" );
        	logLine += "=========================================================================================\n\n\n";
        } else {
        	// Date.toString has the form "EEE MMM dd HH:mm:ss zzz yyyy", so characters 11 to 19
        	// are the HH:mm:ss time of day.
        	logLine = logDate.toString().substring(11, 19) + ": ";
        }
        
        // Severity 0 is fatal: the message is thrown instead of printed.
        if (severity == 0) {
            throw new IllegalArgumentException(logLine + message);
        }
        // Null is only checked after the fatal branch, so a null message with severity 0 still
        // throws, with the text "null" after the prefix.
        if (message == null) {
            System.out.println("NULL message logged!");
            return;
        }
        System.out.println(logLine + message);
    }

    public static final void logError(final String message, final Throwable e) {
        log(message, 2);
        logException(e);
    }

    public static final void logException(final Throwable e) {
        if (e.getMessage() != null) {
            log(e.getMessage(), 2);
        }
        else {
            log(e.toString(), 2);
        }
        e.printStackTrace();
    }

    public static final void checkAssertion(final boolean check, final String message) {
        if (!check) {
            log("Assertion failed:", 2);
            // The message is wrapped in an exception only so that logException prints it with a
            // stack trace; the caller then gets an Error with no message.
            try {
                throw new IllegalArgumentException(message);
            } catch (IllegalArgumentException ex) {
                logException(ex);
                throw new Error();
            }
        }
    }
    
    private static Vector sTmpCal = new Vector();
    
    private static Date logDate = null;
    
    private static String logLine = "";
}

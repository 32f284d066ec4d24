/*
 * Static wrappers over android.util.Log. The one-argument forms use a fixed tag and the
 * two-argument forms take a tag from the caller. The level-named String methods replace a null
 * message with the text "null", print when the constant isDebug is set, and then call dumpLog,
 * whose body is empty, so nothing reaches a file. The Throwable and Error overloads log the text
 * and send the stack trace to standard error rather than through Log.
 */
package com.kyleduo.icomet.demo;

import android.util.Log;

public class Loger {
    /**
     * Compile-time switch checked by every method except l; when it is false, the level methods
     * still call dumpLog but print nothing.
     */
    private static final boolean isDebug = true;
    private static final String LOGTAG = "CokeAndroid";
    private static final boolean isDebugDump = false;

    private static FileWriter fileWriter = null;

    public static void v(String log) {
        if (log == null) {
            log = "null";
        }
        if (isDebug)
            Log.v(LOGTAG, log);
        dumpLog(log, LOGTAG, "V");
    }

    public static void i(String log) {
        if (log == null) {
            log = "null";
        }
        if (isDebug)
            Log.i(LOGTAG, log);
        dumpLog(log, LOGTAG, "I");
    }

    public static void d(String log) {
        if (log == null) {
            log = "null";
        }
        if (isDebug)
            Log.d(LOGTAG, log);
        dumpLog(log, LOGTAG, "D");
    }

    public static void w(String log) {
        if (log == null) {
            log = "null";
        }
        if (isDebug)
            Log.w(LOGTAG, log);
        dumpLog(log, LOGTAG, "W");
    }

    public static void e(String log) {
        if (log == null) {
            log = "null";
        }
        if (isDebug)
            Log.e(LOGTAG, log);
        dumpLog(log, LOGTAG, "E");
    }

    public static void v(String tag, String log) {
        if (log == null) {
            log = "null";
        }
        if (isDebug)
            Log.v(tag, log);
        dumpLog(log, tag, "V");
    }

    public static void i(String tag, String log) {
        if (log == null) {
            log = "null";
        }
        if (isDebug)
            Log.i(tag, log);
        dumpLog(log, tag, "I");
    }

    public static void d(String tag, String log) {
        if (log == null) {
            log = "null";
        }
        if (isDebug)
            Log.d(tag, log);
        dumpLog(log, tag, "D");
    }

    /**
     * Java picks the non-varargs d(tag, log) for exactly two String arguments, so d("x %s", "y")
     * logs "y" under tag "x %s" without formatting. A non-String argument, as in d("n=%d", 5), or
     * a third argument reaches this path, which uses the fixed tag at debug level.
     */
    public static void d(String message, Object... args) {
        log(Log.DEBUG, null, message, args);
    }

    public static void w(String tag, String log) {
        if (log == null) {
            log = "null";
        }
        if (isDebug)
            Log.w(tag, log);
        dumpLog(log, tag, "W");
    }

    public static void e(String tag, String log) {
        if (log == null) {
            log = "null";
        }
        if (isDebug)
            Log.e(tag, log);
        dumpLog(log, tag, "E");
    }

    public static void e(String log, Error e) {
        if (log == null) {
            log = "null";
        }
        if (isDebug) {
            Log.e(LOGTAG, log);
            e.printStackTrace();
        }
    }

    public static void e(String log, final Throwable e) {
        if (isDebug) {
            Log.e(LOGTAG, log);
            e.printStackTrace();
        }
    }

    public static void e(String tag, String log, final Throwable e) {
        if (isDebug) {
            Log.e(tag, log);
            e.printStackTrace();
        }
    }

    // Logs long messages in chunks of maxLength characters.
    public static void l(String tag, String log) {
        // Each pass logs the slice from i*1000 up to min((i+1)*1000, length) at verbose level,
        // without checking isDebug. For a 2500-character message, i runs from 0 to 2, giving
        // slices 0-1000, 1000-2000 and 2000-2500.
        int maxLength = 1000;
        for (int i = 0; i <= log.length() / maxLength; i++) {
            int bengin = i * maxLength;
            int end = (i + 1) * maxLength;
            end = end > log.length() ? log.length() : end;
            String sub = log.substring(bengin, end);
            Log.v(tag, sub);
        }
    }

    // Dumping logs to a file is disabled.
    private static void dumpLog(String msg, String TAG, String type) {
    }

    private static void log(int priority, Throwable ex, String message, Object... args) {
        // Tag.
        String tag = LOGTAG;

        // Message.
        if (args.length > 0) {
            // Formatting happens only when arguments are given, so a message containing a literal
            // percent sign and no arguments is printed unchanged.
            message = String.format(message, args);
        }

        // With an exception, the text becomes the message, or the exception's own message when
        // none is given, followed by a newline and the full stack trace.
        if (ex != null) {
            String logMessage = message == null ? ex.getMessage() : message;
            String logBody = Log.getStackTraceString(ex);
            message = logMessage + "\n" + logBody;
        }

        if (isDebug)
            Log.println(priority, tag, message == null ? "null" : message);
    }
}

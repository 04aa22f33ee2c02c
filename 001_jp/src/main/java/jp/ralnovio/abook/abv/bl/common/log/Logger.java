/*
 * Provides static logging that filters by one process-wide minimum level and writes through
 * android.util.Log.println. Each level method forwards either to log, which formats with optional
 * arguments and treats a trailing Throwable argument as a stack trace, or to logThrowable, which
 * joins a plain message with a stack trace. Both check the level before doing any work, so a
 * disabled call costs only one comparison.
 */
package jp.ralnovio.abook.abv.bl.common.log;

import java.util.IllegalFormatException;

import android.util.Log;

/**
 * アプリのログ出力です。android.util.Log に出力し、設定したレベル未満のログは出力しません。
 * メッセージに引数を渡した場合は String.format の書式として扱います。
 * タグを省略した形（メッセージのみ）は既定のタグ "ABook" で出力します。
 */
public class Logger {

    private static final String DefaultTag = "ABook";

    /**
     * Shared by all threads; volatile makes a level set on one thread visible to the others. It
     * starts at debug, so verbose output is dropped until the level is lowered.
     */
    private static volatile LogLevel logLevel = LogLevel.debug;

    /**
     * 出力するログレベルを設定します。null は info として扱います。
     */
    public static void setLogLevel(LogLevel level) {
        // Example: after setLogLevel(null), isDebugEnabled() returns false, because debug (3) is
        // below info (4).
        logLevel = level != null ? level : LogLevel.info;
    }

    public static LogLevel getLogLevel() {
        return logLevel;
    }

    public static boolean isVerboseEnabled() {
        return isEnabled(LogLevel.verbose);
    }

    public static boolean isDebugEnabled() {
        return isEnabled(LogLevel.debug);
    }

    private static boolean isEnabled(LogLevel level) {
        // A call passes when its priority is at least the current one. With warn set, warn and
        // error pass and info is dropped.
        return level.level() >= logLevel.level();
    }

    // ---- verbose ----

    public static void v(String message) {
        log(LogLevel.verbose, DefaultTag, message, null);
    }

    public static void v(String tag, String message) {
        log(LogLevel.verbose, tag, message, null);
    }

    /**
     * A call with exactly a message and one Throwable binds to the Throwable overload below. With
     * more arguments, a trailing Throwable arrives here and is handled inside log.
     */
    public static void v(String tag, String format, Object... args) {
        log(LogLevel.verbose, tag, format, args);
    }

    public static void v(String tag, String message, Throwable tr) {
        logThrowable(LogLevel.verbose, tag, message, tr);
    }

    public static void v(String tag, Throwable tr) {
        logThrowable(LogLevel.verbose, tag, null, tr);
    }

    // ---- debug ----

    public static void d(String message) {
        log(LogLevel.debug, DefaultTag, message, null);
    }

    public static void d(String tag, String message) {
        log(LogLevel.debug, tag, message, null);
    }

    public static void d(String tag, String format, Object... args) {
        log(LogLevel.debug, tag, format, args);
    }

    public static void d(String tag, String message, Throwable tr) {
        logThrowable(LogLevel.debug, tag, message, tr);
    }

    public static void d(String tag, Throwable tr) {
        logThrowable(LogLevel.debug, tag, null, tr);
    }

    // ---- info ----

    public static void i(String message) {
        log(LogLevel.info, DefaultTag, message, null);
    }

    public static void i(String tag, String message) {
        log(LogLevel.info, tag, message, null);
    }

    public static void i(String tag, String format, Object... args) {
        log(LogLevel.info, tag, format, args);
    }

    public static void i(String tag, String message, Throwable tr) {
        logThrowable(LogLevel.info, tag, message, tr);
    }

    public static void i(String tag, Throwable tr) {
        logThrowable(LogLevel.info, tag, null, tr);
    }

    // ---- warn ----

    public static void w(String message) {
        log(LogLevel.warn, DefaultTag, message, null);
    }

    public static void w(String tag, String message) {
        log(LogLevel.warn, tag, message, null);
    }

    public static void w(String tag, String format, Object... args) {
        log(LogLevel.warn, tag, format, args);
    }

    public static void w(String tag, String message, Throwable tr) {
        logThrowable(LogLevel.warn, tag, message, tr);
    }

    public static void w(String tag, Throwable tr) {
        logThrowable(LogLevel.warn, tag, null, tr);
    }

    // ---- error ----

    public static void e(String message) {
        log(LogLevel.error, DefaultTag, message, null);
    }

    public static void e(String tag, String message) {
        log(LogLevel.error, tag, message, null);
    }

    public static void e(String tag, String format, Object... args) {
        log(LogLevel.error, tag, format, args);
    }

    public static void e(String tag, String message, Throwable tr) {
        logThrowable(LogLevel.error, tag, message, tr);
    }

    public static void e(String tag, Throwable tr) {
        logThrowable(LogLevel.error, tag, null, tr);
    }

    // ---- 共通 ----

    private static void log(LogLevel level, String tag, String format, Object[] args) {
        if (!isEnabled(level)) {
            return;
        }
        // 最後の引数が例外ならスタックトレースも出力する
        Throwable tr = null;
        // Example: d(tag, "id=%d", 5, ex) formats "id=5", because String.format ignores the extra
        // throwable argument, and then appends the stack trace on a new line.
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            tr = (Throwable) args[args.length - 1];
        }
        String message = format(format, args);
        if (tr != null) {
            message = message + '\n' + Log.getStackTraceString(tr);
        }
        // Passes the numeric priority straight to Android, so the LogLevel values must stay equal
        // to the Log constants.
        Log.println(level.level(), tagOf(tag), message);
    }

    private static void logThrowable(LogLevel level, String tag, String message, Throwable tr) {
        if (!isEnabled(level)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // With a null message and a null throwable an empty line is printed; the newline is added
        // only when both parts are present.
        if (message != null) {
            sb.append(message);
        }
        if (tr != null) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(Log.getStackTraceString(tr));
        }
        Log.println(level.level(), tagOf(tag), sb.toString());
    }

    private static String format(String format, Object[] args) {
        // A null format prints the literal text "null" instead of failing.
        if (format == null) {
            return "null";
        }
        // Without arguments the text is printed as it is, so a stray % in a plain message does not
        // throw.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            // 書式に合わない場合は書式と引数をそのまま並べる
            StringBuilder sb = new StringBuilder(format);
            // Example: "%d" with the argument "abc" fails conversion, so the fallback prints "%d
            // abc".
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
            return sb.toString();
        }
    }

    private static String tagOf(String tag) {
        return tag == null ? DefaultTag : tag;
    }
}

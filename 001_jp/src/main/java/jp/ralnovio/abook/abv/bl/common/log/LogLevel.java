/*
 * Defines the log levels as Android Log priorities and converts a raw priority back to a level,
 * clamping values outside the range.
 */
package jp.ralnovio.abook.abv.bl.common.log;

import android.util.Log;

/**
 * ログレベルです。値は android.util.Log の優先度（VERBOSE=2 … ERROR=6）と同じで、
 * リソースの log_level もこの値で指定します。
 */
public enum LogLevel {
    verbose(Log.VERBOSE),
    debug(Log.DEBUG),
    info(Log.INFO),
    warn(Log.WARN),
    error(Log.ERROR);

    private final int level;

    private LogLevel(int level) {
        this.level = level;
    }

    public int level() {
        return level;
    }

    /**
     * 値に対応するレベルを返します。verbose より小さい値は verbose、error より大きい値は error です。
     */
    public static LogLevel level(int value) {
        // Example: 0 or 2 gives verbose and 5 matches warn, while 7 or 100 matches nothing and
        // becomes error.
        if (value <= verbose.level) {
            return verbose;
        }
        for (LogLevel logLevel : values()) {
            if (logLevel.level == value) {
                return logLevel;
            }
        }
        return error;
    }
}

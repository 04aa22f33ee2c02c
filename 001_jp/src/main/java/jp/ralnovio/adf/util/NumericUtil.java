/*
 * Converts text to an int after trimming surrounding whitespace, returning a fallback instead of
 * throwing; the one-argument form falls back to 0.
 */
package jp.ralnovio.adf.util;

/**
 * 数値変換のユーティリティです。
 */
public class NumericUtil {

    /**
     * 整数に変換します。null や数値でない文字列は 0 になります。
     */
    public static int parseInt(String value) {
        return parseInt(value, 0);
    }

    /**
     * 整数に変換します。null や数値でない文字列は defaultValue になります。
     */
    public static int parseInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            // Because of trim(), " 42 " gives 42; an out-of-range value such as "2147483648" also
            // throws NumberFormatException and yields the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}

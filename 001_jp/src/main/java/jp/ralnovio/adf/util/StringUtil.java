/*
 * Null-tolerant string helpers: tests for emptiness, blankness, equality and membership, trimming
 * and truncation, joining and regex extraction, digit and ASCII checks, URL encoding and grouped
 * number display. The membership checks contains and equalsAny share equals, so null matches only
 * null. Helpers that take a null string mostly return null, false or "" rather than throwing.
 */
package jp.ralnovio.adf.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文字列操作のユーティリティです。null を受け付けるメソッドは null を空文字と同じに扱います。
 */
public class StringUtil {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNullOrWhiteSpace(String value) {
        // trim() strips only characters up to U+0020, so tabs and newlines count as blank but a
        // full-width space (U+3000) does not.
        return value == null || value.trim().length() == 0;
    }

    /**
     * 末尾のスラッシュと空白を取り除きます（"http://a/b/ " → "http://a/b"）。
     */
    public static String trimLastSlashOrSpace(String value) {
        if (value == null) {
            return null;
        }
        int end = value.length();
        // Walks backwards from the end and stops at the first other character, so only trailing
        // characters go: "a/ b" stays unchanged and "/ /" becomes "".
        while (end > 0) {
            char c = value.charAt(end - 1);
            if (c == '/' || Character.isWhitespace(c)) {
                end--;
            } else {
                break;
            }
        }
        return value.substring(0, end);
    }

    public static void clear(StringBuffer buffer) {
        // setLength(0) empties the buffer but keeps its allocated capacity for reuse.
        buffer.setLength(0);
    }

    public static void clear(StringBuilder builder) {
        builder.setLength(0);
    }

    /**
     * 値の文字列表現を返します。null は空文字になります。
     */
    public static String toString(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * 正規表現に最初に一致した部分の指定グループを返します。一致しない場合は null です。
     */
    public static String extractRegexString(String value, String regex, int group) {
        if (value == null) {
            return null;
        }
        // The pattern is compiled on every call; an invalid regex throws PatternSyntaxException.
        Matcher matcher = Pattern.compile(regex).matcher(value);
        // A group number above groupCount() returns null instead of throwing; a group that exists
        // but did not take part in the match also comes back null from group().
        if (matcher.find() && group <= matcher.groupCount()) {
            return matcher.group(group);
        }
        return null;
    }

    public static String join(String separator, Object[] values) {
        if (values == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // append(Object) writes a null element as "null", so join(",", {"a", null}) gives
            // "a,null".
            sb.append(values[i]);
        }
        return sb.toString();
    }

    public static String join(String separator, Collection<?> values) {
        if (values == null) {
            return "";
        }
        // The array from toArray() follows the collection's iteration order.
        return join(separator, values.toArray());
    }

    /**
     * value が candidates のいずれかと等しいかどうかを返します。
     */
    public static boolean contains(String value, String[] candidates) {
        if (candidates == null) {
            return false;
        }
        for (String candidate : candidates) {
            // Two nulls compare equal, so contains(null, {"x", null}) is true.
            if (equals(value, candidate)) {
                return true;
            }
        }
        return false;
    }

    public static boolean equalsAny(String value, String... candidates) {
        return contains(value, candidates);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean endsWithAny(String value, String... suffixes) {
        if (value == null || suffixes == null) {
            return false;
        }
        for (String suffix : suffixes) {
            // Null suffixes are skipped; an empty suffix matches any non-null value.
            if (suffix != null && value.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 3桁ごとにカンマで区切った表示文字列にします（1234567 → "1,234,567"）。
     */
    public static String numberDispFormatComma(long value) {
        // The grouping symbol comes from the default locale, and negative values get a leading
        // minus.
        return new DecimalFormat("#,##0").format(value);
    }

    /**
     * 半角文字のみで構成されているかどうかを返します。
     * @param value 対象文字列
     * @param allowAlphabet 半角英字を許可する
     * @param allowNumber 半角数字を許可する
     * @return 許可された半角英数字のみならtrue（空文字もtrue）
     */
    public static boolean isHankaku(String value, boolean allowAlphabet, boolean allowNumber) {
        if (value == null) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean alphabet = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
            boolean number = c >= '0' && c <= '9';
            // Each character must be an ASCII letter or digit that its flag allows; spaces and
            // symbols are always rejected, and with both flags false any non-empty string fails.
            if (!((allowAlphabet && alphabet) || (allowNumber && number))) {
                return false;
            }
        }
        return true;
    }

    public static String urlEncode(String value, String charset) {
        if (value == null) {
            return null;
        }
        try {
            // The charset is looked up by name, and an unknown name becomes an
            // IllegalArgumentException; spaces are encoded as "+".
            return URLEncoder.encode(value, charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 数字（0-9）のみで構成されているかどうかを返します。
     */
    public static boolean isNumber(String value) {
        if (isNullOrEmpty(value)) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only ASCII digits pass, so signs, decimal points and full-width digits fail; a long
            // digit string can still be too large for int or long.
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * maxLength を超える場合は切り詰めて末尾を "..." にします。
     */
    public static String abbreviate(String value, int maxLength) {
        if (value == null || value.length() <= maxLength) {
            return value;
        }
        // With three or fewer characters there is no room for "...", so the text is only cut;
        // abbreviate("abcdef", 5) gives "ab...", exactly 5 characters.
        if (maxLength <= 3) {
            return value.substring(0, maxLength);
        }
        return value.substring(0, maxLength - 3) + "...";
    }
}

/*
 * Writes values as JSON text by recursion into a single StringBuilder, with depth counting nesting
 * levels for indentation. Objects are walked through keys() and opt, arrays by index; numbers go
 * through numberToString and strings through quote. With indent 2, {"a":[1]} comes out as "{",
 * then "  \"a\": [", then "    1", then "  ]", then "}", one per line.
 */
package org.json.adf;

import java.util.Iterator;

/**
 * 値をJSON文字列に書き出します。indent が 0 なら改行なし、正の数なら入れ子ごとにその数の空白で字下げします。
 */
class JSONWriter {

    static String write(Object value, int indent) {
        StringBuilder sb = new StringBuilder();
        write(sb, value, indent, 0);
        return sb.toString();
    }

    static void write(StringBuilder sb, Object value, int indent, int depth) {
        // Java null and JSONObject.NULL are both written as null.
        if (value == null || value == JSONObject.NULL) {
            sb.append("null");
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            sb.append('{');
            Iterator<String> keys = object.keys();
            boolean first = true;
            while (keys.hasNext()) {
                String key = keys.next();
                if (!first) {
                    sb.append(',');
                }
                first = false;
                // Every entry starts on its own line, one level deeper; newline writes nothing
                // when indent is 0.
                newline(sb, indent, depth + 1);
                quote(sb, key);
                // The space after the colon appears only when pretty-printing.
                sb.append(indent > 0 ? ": " : ":");
                write(sb, object.opt(key), indent, depth + 1);
            }
            // Closing brace moves to its own line only when the object had entries, so an empty
            // object stays "{}" even when indented.
            if (!first) {
                newline(sb, indent, depth);
            }
            sb.append('}');
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            sb.append('[');
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                newline(sb, indent, depth + 1);
                write(sb, array.opt(i), indent, depth + 1);
            }
            // Same rule for arrays: an empty array stays "[]".
            if (array.length() > 0) {
                newline(sb, indent, depth);
            }
            sb.append(']');
        } else if (value instanceof Number) {
            sb.append(numberToString((Number) value));
        } else if (value instanceof Boolean) {
            sb.append(value.toString());
        } else {
            // Strings and any other object are written as quoted text through toString.
            quote(sb, value.toString());
        }
    }

    /**
     * 数値を書き出します。整数値の double は小数点なしになります（3.0 → "3"）。
     */
    static String numberToString(Number number) {
        if (number instanceof Double || number instanceof Float) {
            double d = number.doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new JSONException("JSON does not allow non-finite numbers.");
            }
            // Integral doubles below 1e15 in magnitude lose their fraction: 3.0 gives "3" and -0.0
            // gives "0"; 1e15 itself goes through Double.toString as "1.0E15".
            if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                return Long.toString((long) d);
            }
            return Double.toString(d);
        }
        // Integer, Long and any other Number use their own toString.
        return number.toString();
    }

    static void quote(StringBuilder sb, String text) {
        sb.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    // Other control characters and U+2028/U+2029 become four-digit lowercase hex
                    // escapes, e.g. char 0x01 as backslash-u0001; '/' is left as is.
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        sb.append('"');
    }

    private static void newline(StringBuilder sb, int indent, int depth) {
        if (indent <= 0) {
            return;
        }
        sb.append('\n');
        // Writes indent × depth spaces, e.g. indent 2 at depth 3 gives six.
        for (int i = 0; i < indent * depth; i++) {
            sb.append(' ');
        }
    }
}

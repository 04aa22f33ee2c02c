/*
 * Turns one JSON text into values through recursive descent over the string, with the index pos as
 * the parser's only mutable state. parseWhole is the entry point; nextValue looks at the first
 * non-blank character and hands off to the object, array, string or literal reader. The object and
 * array readers call nextValue again for each member, so nesting depth follows the text, and they
 * build their containers directly through putValue and addValue. Each reader leaves pos just past
 * what it consumed, and every error reports the pos at the moment it is created.
 */
package org.json.adf;

/**
 * JSON文字列を JSONObject / JSONArray / String / Boolean / 数値 / JSONObject.NULL に変換します。
 * 数値は小数部・指数部があれば Double、なければ int に収まるものは Integer、long に収まるものは Long、
 * それ以外は Double になります。
 */
class JSONParser {

    private final String source;
    /**
     * Index of the next unread character; readers advance it only past input they accept.
     */
    private int pos;

    JSONParser(String source) {
        if (source == null) {
            throw new JSONException("JSON text is null.");
        }
        this.source = source;
        // 先頭のBOMは読み飛ばす
        this.pos = source.startsWith("\uFEFF") ? 1 : 0;
    }

    /**
     * 値を1つ読み、その後に空白以外が残っていれば失敗します。
     */
    Object parseWhole() {
        // A value followed by anything but whitespace fails: in "{} x" the error reports character
        // 3, where the x is.
        Object value = nextValue();
        skipWhitespace();
        if (pos < source.length()) {
            throw syntaxError("Unexpected text after the value");
        }
        return value;
    }

    Object nextValue() {
        skipWhitespace();
        // Empty or whitespace-only input fails here.
        if (pos >= source.length()) {
            throw syntaxError("Unexpected end of text");
        }
        char c = source.charAt(pos);
        switch (c) {
            case '{':
                return readObject();
            case '[':
                return readArray();
            case '"':
                return readString();
            default:
                // Covers true, false, null and numbers, and also stray characters: a leading '}'
                // makes readLiteral collect empty text and report "Expected a value".
                return readLiteral();
        }
    }

    private JSONObject readObject() {
        JSONObject object = new JSONObject();
        // The caller has already seen '{' at pos; this skips it.
        pos++; // '{'
        skipWhitespace();
        // peek fails at end of text, so an unclosed "{" reports "Unexpected end of text".
        if (peek() == '}') {
            pos++;
            return object;
        }
        while (true) {
            skipWhitespace();
            // Also catches a trailing comma: in {"a":1,} the '}' after the comma is not a quote.
            if (peek() != '"') {
                throw syntaxError("Expected a quoted name");
            }
            String name = readString();
            skipWhitespace();
            // next consumes the character before the check, so for {"a" 1} the error names
            // character 6, one past the '1'.
            if (next() != ':') {
                throw syntaxError("Expected ':' after a name");
            }
            // The value is stored as parsed; a repeated name replaces the earlier value.
            object.putValue(name, nextValue());
            skipWhitespace();
            char c = next();
            if (c == '}') {
                return object;
            }
            if (c != ',') {
                throw syntaxError("Expected ',' or '}'");
            }
        }
    }

    private JSONArray readArray() {
        JSONArray array = new JSONArray();
        pos++; // '['
        skipWhitespace();
        if (peek() == ']') {
            pos++;
            return array;
        }
        while (true) {
            // A trailing comma as in [1,] reaches nextValue at ']' and fails with "Expected a
            // value".
            array.addValue(nextValue());
            skipWhitespace();
            char c = next();
            if (c == ']') {
                return array;
            }
            if (c != ',') {
                throw syntaxError("Expected ',' or ']'");
            }
        }
    }

    private String readString() {
        pos++; // '"'
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= source.length()) {
                throw syntaxError("Unterminated string");
            }
            // Post-increment: pos already points past c when the closing quote returns.
            char c = source.charAt(pos++);
            if (c == '"') {
                return sb.toString();
            }
            if (c == '\\') {
                if (pos >= source.length()) {
                    throw syntaxError("Unterminated escape");
                }
                char e = source.charAt(pos++);
                switch (e) {
                    case '"':
                    case '\\':
                    case '/':
                        sb.append(e);
                        break;
                    case 'b':
                        sb.append('\b');
                        break;
                    case 'f':
                        sb.append('\f');
                        break;
                    case 'n':
                        sb.append('\n');
                        break;
                    case 'r':
                        sb.append('\r');
                        break;
                    case 't':
                        sb.append('\t');
                        break;
                    case 'u':
                        if (pos + 4 > source.length()) {
                            throw syntaxError("Bad unicode escape");
                        }
                        try {
                            // Each escape gives one UTF-16 unit, so a surrogate pair written as
                            // two escapes is appended as two chars that together form the pair.
                            sb.append((char) Integer.parseInt(source.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw syntaxError("Bad unicode escape");
                        }
                        // Advances past the four hex digits only after they parsed.
                        pos += 4;
                        break;
                    default:
                        throw syntaxError("Illegal escape '\\" + e + "'");
                }
            } else if (c < 0x20) {
                throw syntaxError("Control character in string");
            } else {
                sb.append(c);
            }
        }
    }

    private Object readLiteral() {
        int start = pos;
        while (pos < source.length()) {
            char c = source.charAt(pos);
            // Only these characters and whitespace end a literal, so "true{" is read as one piece
            // and refused.
            if (c == ',' || c == '}' || c == ']' || c == ':' || Character.isWhitespace(c)) {
                break;
            }
            pos++;
        }
        String text = source.substring(start, pos);
        if (text.length() == 0) {
            throw syntaxError("Expected a value");
        }
        if (text.equals("true")) {
            return Boolean.TRUE;
        }
        if (text.equals("false")) {
            return Boolean.FALSE;
        }
        if (text.equals("null")) {
            return JSONObject.NULL;
        }
        Number number = toNumber(text);
        if (number == null) {
            // Moves pos back so the error points where the literal began: "[tru]" reports
            // character 1.
            pos = start;
            throw syntaxError("Illegal value '" + text + "'");
        }
        return number;
    }

    /**
     * JSONの数値書式に合う場合だけ数値にします。
     */
    static Number toNumber(String text) {
        // JSON grammar only: no leading '+', no leading zero as in "01", and no bare "1." or ".5";
        // those give null.
        if (!text.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
            return null;
        }
        // No fraction or exponent, so the text is an integer.
        if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
            try {
                long value = Long.parseLong(text);
                // Narrows to Integer when the value fits: "2147483647" gives Integer, "2147483648"
                // gives Long.
                if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                    return Integer.valueOf((int) value);
                }
                return Long.valueOf(value);
            } catch (NumberFormatException e) {
                // long に収まらない整数は Double にする
            }
        }
        // Fractions and exponents become Double ("1e2" gives 100.0), as do integers beyond long,
        // e.g. "9223372036854775808" gives 9.223372036854776E18.
        return Double.valueOf(text);
    }

    private void skipWhitespace() {
        // Character.isWhitespace accepts more than JSON's space, tab, CR and LF, so a form feed
        // also counts.
        while (pos < source.length() && Character.isWhitespace(source.charAt(pos))) {
            pos++;
        }
    }

    private char peek() {
        // Keeps the end-of-text check in one place so readers can look ahead without their own
        // bounds checks.
        if (pos >= source.length()) {
            throw syntaxError("Unexpected end of text");
        }
        return source.charAt(pos);
    }

    private char next() {
        char c = peek();
        pos++;
        return c;
    }

    private JSONException syntaxError(String message) {
        // pos is read at creation, so errors raised after next() name the position just past the
        // offending character.
        return new JSONException(message + " at character " + pos);
    }
}

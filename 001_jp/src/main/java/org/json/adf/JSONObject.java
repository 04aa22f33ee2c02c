/*
 * Holds one JSON object as an insertion-ordered map of names to values that are already in JSON
 * form. Values entering through put or the Map constructor pass through wrap, which turns Java
 * maps, collections, arrays and boxed types into JSON types. Parsed text comes from JSONParser,
 * which fills a fresh object through putValue; the String constructor then copies that map. Reads
 * go through opt, then get (which throws on a missing name), then toBoolean or toNumber for loose
 * conversion. Output goes through JSONWriter, which walks keys() and opt.
 */
package org.json.adf;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 名前と値の組の集まり（JSONオブジェクト）です。名前の順序は追加した順に保たれます。
 * 値は JSONObject、JSONArray、String、Boolean、Integer/Long/Double、NULL のいずれかです。
 * 取得系の getXxx は名前がない場合や型が合わない場合に JSONException（非検査例外）を投げます。
 */
public class JSONObject {

    /**
     * JSONの null を表す値です。
     */
    public static final Object NULL = new Object() {
        @Override
        public boolean equals(Object o) {
            // Counts Java null as equal as well, so NULL.equals(x) is true both for this sentinel
            // and for a missing value (null).
            return o == this || o == null;
        }

        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public String toString() {
            return "null";
        }
    };

    /**
     * LinkedHashMap keeps first-insertion order for keys(), names() and written output; putting an
     * existing name again replaces its value but keeps its original position.
     */
    private final Map<String, Object> map = new LinkedHashMap<String, Object>();

    public JSONObject() {
    }

    /**
     * JSON文字列を解析します。オブジェクトでない場合や書式が誤っている場合は JSONException です。
     */
    public JSONObject(String source) {
        // parseWhole fails on any text after the value, so "{} x" is refused rather than read as
        // {}.
        Object value = new JSONParser(source).parseWhole();
        if (!(value instanceof JSONObject)) {
            throw new JSONException("A JSONObject text must begin with '{'");
        }
        // Copies the parsed object's entries into this instance; the values are the parsed objects
        // themselves, and the temporary wrapper is dropped.
        map.putAll(((JSONObject) value).map);
    }

    /**
     * Map の内容から作成します。入れ子の Map や Collection も変換します。null の値は入れません。
     */
    public JSONObject(Map<?, ?> values) {
        if (values != null) {
            for (Map.Entry<?, ?> entry : values.entrySet()) {
                // Null map values are skipped, so the name is absent entirely rather than stored
                // as NULL.
                if (entry.getValue() != null) {
                    // Keys go through String.valueOf, so an Integer key 1 becomes the name "1" and
                    // a null key becomes "null".
                    map.put(String.valueOf(entry.getKey()), wrap(entry.getValue()));
                }
            }
        }
    }

    /**
     * 解析時の追加（値はそのまま）
     */
    void putValue(String name, Object value) {
        // Used by JSONParser, whose values are already JSON types, so wrap and checkNumber are
        // skipped; for a repeated name in the text the last value wins and keeps the first
        // position.
        map.put(name, value);
    }

    /**
     * Java の値をJSONで扱う型に変換します。Map は JSONObject、Collection と配列は JSONArray、
     * 数値・文字列・真偽値・JSONの型はそのまま、その他は文字列にします。
     */
    static Object wrap(Object value) {
        // Reached from the List/array paths as well as put, so null elements become NULL rather
        // than being dropped.
        if (value == null) {
            return NULL;
        }
        if (value instanceof JSONObject || value instanceof JSONArray || value == NULL
                || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            // Widened so that only Integer, Long, Double and other untouched Number types remain;
            // (short) 7 is stored as Integer 7.
            if (value instanceof Byte || value instanceof Short) {
                return Integer.valueOf(((Number) value).intValue());
            }
            if (value instanceof Float) {
                // Goes through the float's decimal text so 0.1f becomes Double 0.1, not the
                // 0.10000000149011612 that doubleValue would give.
                return Double.valueOf(Double.parseDouble(value.toString()));
            }
            return value;
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Map) {
            // Recursion: nested maps become nested JSONObjects through the Map constructor.
            return new JSONObject((Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            return new JSONArray((Collection<?>) value);
        }
        // Reflection covers primitive arrays too; an int[] {1, 2} becomes a two-element JSONArray
        // through array.put.
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                array.put(Array.get(value, i));
            }
            return array;
        }
        // Any other object is stored as whatever its toString returns, and is later written as a
        // quoted string.
        return value.toString();
    }

    static void checkNumber(Object value) {
        // Only Double needs checking because wrap has already turned Float into Double; put("x",
        // Float.NaN) wraps to Double NaN and fails here.
        if (value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite())) {
            throw new JSONException("JSON does not allow non-finite numbers.");
        }
    }

    /**
     * 値を設定します。null を渡すとその名前を取り除きます。
     */
    public JSONObject put(String name, Object value) {
        // A null name is refused because the map would otherwise hold a key that get and opt never
        // look up.
        if (name == null) {
            throw new JSONException("Null key.");
        }
        // A null value deletes the name instead of storing NULL; to keep a JSON null, pass
        // JSONObject.NULL.
        if (value == null) {
            map.remove(name);
            return this;
        }
        // Wrap first so that a Float infinity has become a Double before checkNumber sees it.
        Object wrapped = wrap(value);
        checkNumber(wrapped);
        map.put(name, wrapped);
        return this;
    }

    public JSONObject put(String name, boolean value) {
        return put(name, Boolean.valueOf(value));
    }

    public JSONObject put(String name, int value) {
        return put(name, Integer.valueOf(value));
    }

    public JSONObject put(String name, long value) {
        return put(name, Long.valueOf(value));
    }

    public JSONObject put(String name, double value) {
        // A NaN or infinite double fails in checkNumber, after wrap returns the boxed Double
        // unchanged.
        return put(name, Double.valueOf(value));
    }

    public Object remove(String name) {
        return map.remove(name);
    }

    public boolean has(String name) {
        return map.containsKey(name);
    }

    /**
     * 名前がない、または値が NULL の場合に true です。
     */
    public boolean isNull(String name) {
        // An absent name counts as null too, so isNull cannot tell "missing" from "present with
        // JSON null"; use has for that.
        Object value = map.get(name);
        return value == null || value == NULL;
    }

    public int length() {
        return map.size();
    }

    public Iterator<String> keys() {
        return map.keySet().iterator();
    }

    public Set<String> keySet() {
        return map.keySet();
    }

    /**
     * 名前の一覧を返します。空の場合は null です。
     */
    public JSONArray names() {
        // Returns null rather than an empty array when there are no names, so callers must check
        // before iterating.
        return map.isEmpty() ? null : new JSONArray(map.keySet());
    }

    public Object opt(String name) {
        // A null name gives null directly, so get then reports it as not found.
        return name == null ? null : map.get(name);
    }

    public Object get(String name) {
        Object value = opt(name);
        // Only an absent name fails; a name holding NULL returns NULL, so get succeeds on a JSON
        // null.
        if (value == null) {
            throw new JSONException("JSONObject[" + quote(name) + "] not found.");
        }
        return value;
    }

    /**
     * 文字列で取得します。文字列以外の値はその文字列表現を返します。
     */
    public String getString(String name) {
        // A JSON null gives "null" through NULL.toString, and Double 3.0 gives "3" through
        // numberToString.
        return stringOf(get(name));
    }

    public String optString(String name) {
        return optString(name, "");
    }

    public String optString(String name, String fallback) {
        Object value = opt(name);
        // Missing and NULL both give the fallback, so optString on a JSON null returns "" while
        // getString returns "null".
        return value == null || value == NULL ? fallback : stringOf(value);
    }

    public boolean getBoolean(String name) {
        // toBoolean also accepts the strings "true"/"false" in any case, so "TRUE" reads as true.
        Boolean result = toBoolean(get(name));
        if (result == null) {
            throw typeError(name, "Boolean");
        }
        return result.booleanValue();
    }

    public boolean optBoolean(String name, boolean fallback) {
        Boolean result = toBoolean(opt(name));
        return result == null ? fallback : result.booleanValue();
    }

    public double getDouble(String name) {
        Number result = toNumber(get(name));
        if (result == null) {
            throw typeError(name, "number");
        }
        return result.doubleValue();
    }

    public double optDouble(String name, double fallback) {
        Number result = toNumber(opt(name));
        return result == null ? fallback : result.doubleValue();
    }

    public int getInt(String name) {
        Number result = toNumber(get(name));
        if (result == null) {
            throw typeError(name, "int");
        }
        // intValue truncates and wraps: Double 2.9 gives 2, and Long 4294967297 gives 1.
        return result.intValue();
    }

    public int optInt(String name, int fallback) {
        Number result = toNumber(opt(name));
        return result == null ? fallback : result.intValue();
    }

    public long getLong(String name) {
        Number result = toNumber(get(name));
        if (result == null) {
            throw typeError(name, "long");
        }
        return result.longValue();
    }

    public long optLong(String name, long fallback) {
        Number result = toNumber(opt(name));
        return result == null ? fallback : result.longValue();
    }

    public JSONObject getJSONObject(String name) {
        Object value = get(name);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw typeError(name, "JSONObject");
    }

    public JSONObject optJSONObject(String name) {
        Object value = opt(name);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public JSONArray getJSONArray(String name) {
        Object value = get(name);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        throw typeError(name, "JSONArray");
    }

    public JSONArray optJSONArray(String name) {
        Object value = opt(name);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    /**
     * オブジェクトの値を順に文字列にして返します（入れ子の値はJSON文字列になります）。
     */
    public static List<String> getValues(JSONObject object) {
        // A null object gives an empty list rather than an exception.
        List<String> result = new ArrayList<String>();
        if (object == null) {
            return result;
        }
        for (Object value : object.map.values()) {
            // Strings are added raw, without quotes; every other value becomes compact JSON, so
            // NULL becomes "null" and a nested object its "{...}" text.
            if (value instanceof String) {
                result.add((String) value);
            } else {
                result.add(JSONWriter.write(value, 0));
            }
        }
        return result;
    }

    /**
     * 文字列をJSONの文字列リテラル（引用符付き、エスケープ済み）にします。
     */
    public static String quote(String text) {
        StringBuilder sb = new StringBuilder();
        // A null text is quoted as the empty string, giving two quote characters.
        JSONWriter.quote(sb, text == null ? "" : text);
        return sb.toString();
    }

    /**
     * 値の文字列表現です。数値はJSONと同じ書き方になります。
     */
    static String stringOf(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        // Numbers are formatted as JSONWriter formats them, so an integral Double prints without
        // ".0"; Booleans, NULL and nested values use their toString.
        return value instanceof Number ? JSONWriter.numberToString((Number) value) : value.toString();
    }

    static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String s = (String) value;
            if (s.equalsIgnoreCase("true")) {
                return Boolean.TRUE;
            }
            if (s.equalsIgnoreCase("false")) {
                return Boolean.FALSE;
            }
        }
        // Anything else, including null from a missing name, gives null, which callers turn into a
        // fallback or a type error.
        return null;
    }

    static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            // Trimmed first, then tried in the strict JSON form so " 12 " gives Integer 12; only
            // on failure does Double.valueOf accept looser text such as "+5", giving 5.0.
            String s = ((String) value).trim();
            Number number = JSONParser.toNumber(s);
            if (number != null) {
                return number;
            }
            try {
                return Double.valueOf(s);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private JSONException typeError(String name, String type) {
        return new JSONException("JSONObject[" + quote(name) + "] is not a " + type + ".");
    }

    /**
     * 改行なしのJSON文字列を返します。
     */
    @Override
    public String toString() {
        // Indent 0 makes JSONWriter add no newlines or spaces.
        return JSONWriter.write(this, 0);
    }

    /**
     * 指定数の空白で字下げしたJSON文字列を返します。
     */
    public String toString(int indentSpaces) {
        return JSONWriter.write(this, indentSpaces);
    }
}

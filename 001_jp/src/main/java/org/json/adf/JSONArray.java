/*
 * Ordered container of JSON values. It can be built empty, from text through JSONParser, or from a
 * Collection whose elements pass through JSONObject.wrap. Writes go through wrap and checkNumber.
 * get-style reads throw JSONException for a missing index or an incompatible type, while opt-style
 * reads return null or "". Text output is delegated to JSONWriter.
 */
package org.json.adf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 値の並び（JSON配列）です。値の型は JSONObject と同じです。
 * 取得系の getXxx は範囲外や型が合わない場合に JSONException（非検査例外）を投げます。
 */
public class JSONArray {

    /**
     * opt returns null for an index outside the list, and get reports both that case and a stored
     * null as not found; JSONObject.NULL is the value for an explicit JSON null.
     */
    private final List<Object> list = new ArrayList<Object>();

    public JSONArray() {
    }

    /**
     * JSON文字列を解析します。配列でない場合や書式が誤っている場合は JSONException です。
     */
    public JSONArray(String source) {
        // The parsed value must itself be a JSONArray; its elements are copied into this
        // instance's list.
        Object value = new JSONParser(source).parseWhole();
        if (!(value instanceof JSONArray)) {
            throw new JSONException("A JSONArray text must begin with '['");
        }
        list.addAll(((JSONArray) value).list);
    }

    public JSONArray(Collection<?> values) {
        if (values != null) {
            for (Object value : values) {
                // Elements are wrapped one by one, without the checkNumber step that put applies.
                list.add(JSONObject.wrap(value));
            }
        }
    }

    /**
     * 解析時の追加（値はそのまま）
     */
    void addValue(Object value) {
        // Stores the value exactly as given, with no wrapping or number check.
        list.add(value);
    }

    public int length() {
        return list.size();
    }

    public JSONArray put(Object value) {
        Object wrapped = JSONObject.wrap(value);
        // Wrapping and checking both happen before the list is touched, and the check sees the
        // value in its stored form.
        JSONObject.checkNumber(wrapped);
        list.add(wrapped);
        return this;
    }

    public JSONArray put(boolean value) {
        return put(Boolean.valueOf(value));
    }

    public JSONArray put(int value) {
        return put(Integer.valueOf(value));
    }

    public JSONArray put(long value) {
        return put(Long.valueOf(value));
    }

    public JSONArray put(double value) {
        return put(Double.valueOf(value));
    }

    /**
     * 指定位置に値を設定します。長さを超える位置の場合、間は NULL で埋めます。
     */
    public JSONArray put(int index, Object value) {
        if (index < 0) {
            throw new JSONException("JSONArray[" + index + "] not found.");
        }
        Object wrapped = JSONObject.wrap(value);
        JSONObject.checkNumber(wrapped);
        // With length 2, put(5, x) adds NULL at 2, 3 and 4, then appends x at 5, giving length 6.
        while (list.size() < index) {
            list.add(JSONObject.NULL);
        }
        // An index equal to the current size appends; a smaller index replaces the existing
        // element.
        if (index == list.size()) {
            list.add(wrapped);
        } else {
            list.set(index, wrapped);
        }
        return this;
    }

    public Object remove(int index) {
        if (index < 0 || index >= list.size()) {
            // Unlike get, an out-of-range index returns null instead of throwing.
            return null;
        }
        return list.remove(index);
    }

    public boolean isNull(int index) {
        Object value = opt(index);
        // An index out of range also counts as null here.
        return value == null || value == JSONObject.NULL;
    }

    public Object opt(int index) {
        if (index < 0 || index >= list.size()) {
            return null;
        }
        return list.get(index);
    }

    public Object get(int index) {
        Object value = opt(index);
        if (value == null) {
            throw new JSONException("JSONArray[" + index + "] not found.");
        }
        return value;
    }

    public String getString(int index) {
        return JSONObject.stringOf(get(index));
    }

    public String optString(int index) {
        Object value = opt(index);
        // A missing element or JSONObject.NULL gives "", not "null".
        return value == null || value == JSONObject.NULL ? "" : JSONObject.stringOf(value);
    }

    public boolean getBoolean(int index) {
        // toBoolean returns null when the value cannot be read as a boolean, which is turned into
        // a type error.
        Boolean result = JSONObject.toBoolean(get(index));
        if (result == null) {
            throw typeError(index, "Boolean");
        }
        return result.booleanValue();
    }

    public double getDouble(int index) {
        Number result = JSONObject.toNumber(get(index));
        if (result == null) {
            throw typeError(index, "number");
        }
        return result.doubleValue();
    }

    public int getInt(int index) {
        Number result = JSONObject.toNumber(get(index));
        if (result == null) {
            throw typeError(index, "int");
        }
        // intValue narrows the number, so a double 3.9 gives 3.
        return result.intValue();
    }

    public long getLong(int index) {
        Number result = JSONObject.toNumber(get(index));
        if (result == null) {
            throw typeError(index, "long");
        }
        return result.longValue();
    }

    public JSONObject getJSONObject(int index) {
        Object value = get(index);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw typeError(index, "JSONObject");
    }

    public JSONObject optJSONObject(int index) {
        Object value = opt(index);
        // Any value that is not a JSONObject, including NULL, gives null here.
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public JSONArray getJSONArray(int index) {
        Object value = get(index);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        throw typeError(index, "JSONArray");
    }

    /**
     * 要素をJSON表記で区切り文字を挟んで連結します（文字列は引用符付き）。
     */
    public String join(String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // Each element is written into the same builder in JSON form, so ["a", 1] joined with
            // ", " gives "\"a\", 1".
            JSONWriter.write(sb, list.get(i), 0, 0);
        }
        return sb.toString();
    }

    private JSONException typeError(int index, String type) {
        return new JSONException("JSONArray[" + index + "] is not a " + type + ".");
    }

    @Override
    public String toString() {
        return JSONWriter.write(this, 0);
    }

    public String toString(int indentSpaces) {
        return JSONWriter.write(this, indentSpaces);
    }
}

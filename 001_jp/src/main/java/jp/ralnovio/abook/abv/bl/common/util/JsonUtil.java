/*
 * Wraps JSONObject getters so that a missing member, a null member or a null object yields null or
 * a supplied default instead of an exception. Every getter first asks absent, and only present,
 * non-null values reach the typed getter.
 */
package jp.ralnovio.abook.abv.bl.common.util;

import org.json.adf.JSONArray;
import org.json.adf.JSONObject;

/**
 * 名前がない場合や値が null の場合に例外にしない JSON 取得のユーティリティです。
 * 既定値を取らない形はその場合 null を返し、既定値を取る形は既定値を返します。
 * 型が合わない値は JSONException（非検査例外）になります。
 */
public class JsonUtil {

    private static boolean absent(JSONObject json, String name) {
        // isNull is true both for a missing name and for an explicit JSON null, so callers cannot
        // tell the two cases apart.
        return json == null || json.isNull(name);
    }

    public static String getString(JSONObject json, String name) {
        return absent(json, name) ? null : json.getString(name);
    }

    public static String getString(JSONObject json, String name, String defaultValue) {
        return absent(json, name) ? defaultValue : json.getString(name);
    }

    public static Integer getInt(JSONObject json, String name) {
        // The boxed forms return null for absent values, so unboxing the result into an int
        // without a check throws NullPointerException.
        return absent(json, name) ? null : Integer.valueOf(json.getInt(name));
    }

    public static int getInt(JSONObject json, String name, int defaultValue) {
        return absent(json, name) ? defaultValue : json.getInt(name);
    }

    public static Long getLong(JSONObject json, String name) {
        return absent(json, name) ? null : Long.valueOf(json.getLong(name));
    }

    public static long getLong(JSONObject json, String name, long defaultValue) {
        return absent(json, name) ? defaultValue : json.getLong(name);
    }

    public static Float getFloat(JSONObject json, String name) {
        // Reads the value as a double and narrows it to float, so any precision beyond float is
        // lost; for example, 0.1 comes back as the nearest float.
        return absent(json, name) ? null : Float.valueOf((float) json.getDouble(name));
    }

    public static float getFloat(JSONObject json, String name, float defaultValue) {
        return absent(json, name) ? defaultValue : (float) json.getDouble(name);
    }

    public static Boolean getBoolean(JSONObject json, String name) {
        return absent(json, name) ? null : Boolean.valueOf(json.getBoolean(name));
    }

    public static boolean getBoolean(JSONObject json, String name, boolean defaultValue) {
        return absent(json, name) ? defaultValue : json.getBoolean(name);
    }

    public static JSONArray getJSONArray(JSONObject json, String name) {
        return absent(json, name) ? null : json.getJSONArray(name);
    }

    public static JSONObject getJSONObject(JSONObject json, String name) {
        return absent(json, name) ? null : json.getJSONObject(name);
    }
}

/*
 * Static helpers over Android SharedPreferences for two stores: the app's default preferences and
 * a private file named "user_info". Each call looks up its store again, reads with the caller's
 * default when the key is absent, and writes through a new editor that is committed at once. No
 * state is held between calls.
 */
package jp.ralnovio.abook.abv.cl.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Preference保存／読み出し
 *
 */
public class PreferenceUtil {

	/**
	 * プリファレンス取得
	 *
	 * @param key プリファレンスのキー
	 * @param defValue 取得できなければデフォルトの値
	 * @return プリファレンス値
	 */
	public static String get(final Context context, final String key, final String defValue){
		// Reads from the default store. If the key holds a value of a different type,
		// SharedPreferences throws ClassCastException.
		return getPref(context).getString(key, defValue);
	}

	/**
	 * プリファレンス取得
	 *
	 * @param key プリファレンスのキー
	 * @param defValue 取得できなければデフォルトの値(文字列)
	 * @return プリファレンス値(int)
	 */
	public static int getInt(final Context context, final String key, final String defValue){
		// The value is stored as a string and the default is also a string, for example "10".
		final String value = get(context, key, defValue);
		// Parses the string, so "10" becomes 10. A non-numeric stored value or default throws
		// NumberFormatException.
		return Integer.parseInt(value);
	}

	/**
	 * プリファレンス取得
	 *
	 * @param key プリファレンスのキー
	 * @param defValue 取得できなければデフォルトの値
	 * @return プリファレンス値
	 */
	public static int get(final Context context, final String key, final int defValue){
		// Reads a value stored as an int. A number saved through put with a String cannot be read
		// here; use getInt for that.
		return getPref(context).getInt(key, defValue);
	}

	/**
	 * プリファレンス取得
	 *
	 * @param key プリファレンスのキー
	 * @param defValue 取得できなければデフォルトの値
	 * @return プリファレンス値
	 */
	public static boolean get(final Context context, final String key, final boolean defValue){
		return getPref(context).getBoolean(key, defValue);
	}

	/**
	 * プリファレンス存在チェック
	 * @param key キー
	 * @return 有無
	 */
	public static boolean contains(final Context context, final String key){
		return getPref(context).contains(key);
	}

	/**
	 * プリファレンス追加
	 *
	 * @param key プリファレンスのキー
	 * @param value プリファレンスの値
	 */
	public static void put(final Context context, final String key, final boolean value){
		// commit writes synchronously on the calling thread. Its boolean result is ignored here,
		// as it is in every other put.
		getEditor(context).putBoolean(key, value).commit();
	}

	/**
	 * プリファレンス追加
	 *
	 * @param key プリファレンスのキー
	 * @param value プリファレンスの値
	 */
	public static void put(final Context context, final String key, final int value){
		getEditor(context).putInt(key, value).commit();
	}

	/**
	 * プリファレンス追加
	 *
	 * @param key プリファレンスのキー
	 * @param value プリファレンスの値
	 */
	public static void put(final Context context, final String key, final String value){
		getEditor(context).putString(key, value).commit();
	}

	/**
	 * プリファレンスすべて削除
	 */
	public static void clear(final Context context){
		// Clears only the default store. The "user_info" file is cleared by clearUserPref.
		getEditor(context).clear().commit();
	}


	/**
	 * プリファレンス内容をcommitするためなので、メソッド外部で頻発しないこと
	 *
	 * @return プリファレンスのエディタを返す
	 */
	public static SharedPreferences.Editor getEditor(final Context context){
		// Every call returns a new Editor, and its changes are saved only after commit or apply.
		return getPref(context).edit();
	}

	/**
	 * プリファレンス取得
	 */
	public static SharedPreferences getPref(final Context context){
		// The default store is the per-app file that PreferenceManager names.
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static SharedPreferences getUserPreference(Context context)
	{
		// MODE_PRIVATE makes this file readable only by this app. It is separate from the default
		// store, so the same key can hold different values in each.
		return context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getUserEditor(Context context)
	{
		return getUserPreference(context).edit();
	}

	public static boolean getUserPref(Context context, String key, boolean defValue) {
		return getUserPreference(context).getBoolean(key, defValue);
	}

	public static int getUserPref(Context context, String key, int defValue) {
		return getUserPreference(context).getInt(key, defValue);
	}

	/**
	 * The long getter only reads values written by the long putUserPref; a mismatched type throws
	 * ClassCastException.
	 */
	public static long getUserPref(Context context, String key, long defValue) {
		return getUserPreference(context).getLong(key, defValue);
	}

	public static String getUserPref(Context context, String key, String defValue) {
		return getUserPreference(context).getString(key, defValue);
	}

	public static float getUserPref(Context context, String key, float defValue) {
		return getUserPreference(context).getFloat(key, defValue);
	}

	public static void putUserPref(Context context, String key, boolean value) {
		// The putUserPref overloads each open an editor, set one key and commit it synchronously.
		SharedPreferences.Editor editor = getUserEditor(context);
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static void putUserPref(Context context, String key, int value) {
		SharedPreferences.Editor editor = getUserEditor(context);
		editor.putInt(key, value);
		editor.commit();
	}

	public static void putUserPref(Context context, String key, long value) {
		SharedPreferences.Editor editor = getUserEditor(context);
		editor.putLong(key, value);
		editor.commit();
	}

	public static void putUserPref(Context context, String key, String value) {
		SharedPreferences.Editor editor = getUserEditor(context);
		editor.putString(key, value);
		editor.commit();
	}

	public static void putUserPref(Context context, String key, float value) {
		SharedPreferences.Editor editor = getUserEditor(context);
		editor.putFloat(key, value);
		editor.commit();
	}

	public static void clearUserPref(Context context) {
		SharedPreferences.Editor editor = getUserEditor(context);
		// Removes every key in "user_info" and leaves the default store untouched.
		editor.clear().commit();
	}

	public static boolean userPrefContains(Context context, String key) {
		return getUserPreference(context).contains(key);
	}

	public static void removeUserPref(Context context, String key) {
		// Removes only this key, and commits at once.
		getUserEditor(context).remove(key).commit();
	}

}

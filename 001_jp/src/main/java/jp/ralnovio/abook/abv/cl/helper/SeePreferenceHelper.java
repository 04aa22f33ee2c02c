/*
 * Stores flags and timestamps for see mode in a private SharedPreferences file named "seeMode",
 * reached through one lazily created instance. init must be called with a Context before any
 * getter or setter, because every accessor opens the file through that Context. Each setter writes
 * one key and commits synchronously. clearSeeModeData wipes the whole file at once, so afterwards
 * every getter returns its default again.
 */
package jp.ralnovio.abook.abv.cl.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/***
 * seeモード用のpref
 */
public class SeePreferenceHelper {

	private final static String TAG = "SeePreferenceHelper";
	/**
	 * Null until init runs; getSeePref dereferences it, so any access before init throws
	 * NullPointerException.
	 */
	private Context mContext;

	private static SeePreferenceHelper instance;
	/**
	 * Creates the instance on first use and checks again inside the class lock, so two threads
	 * racing on the first call still share one object.
	 */
	public static SeePreferenceHelper getInstance() {
		if (instance == null) {
			synchronized (SeePreferenceHelper.class) {
				if (instance == null) {
					instance = new SeePreferenceHelper();
				}
			}
		}
		return instance;
	}

	/**
	 * 必ずコンテキストを初期化しないといけない。
	 * @param context
	 */
	public void init(Context context) {
		mContext = context;
	}

	private SharedPreferences getSeePref() {
		return mContext.getSharedPreferences("seeMode", Context.MODE_PRIVATE);
	}

	public boolean isCalling() {
		SharedPreferences prefs = getSeePref();
		// Returns false when the key was never written or after clearSeeModeData.
		return prefs.getBoolean("seeCalling", false);
	}

	/**
	 * 電話帳など外部アプリを表示しているとき、ダイアログ表示防止によるトースト表示抑制のためのフラグ。
	 * @return
	 */
	public boolean isPhoneShowing() {
		SharedPreferences prefs = getSeePref();
		return prefs.getBoolean("phoneShowing", false);
	}

	public void setPhoneShowing(boolean settingValue) {
		Editor edit = getSeePref().edit();
		edit.putBoolean("phoneShowing", settingValue);
		// commit writes to disk before returning; its success result is not checked here.
		edit.commit();
	}

	/**
	 * 画質が変更されたかどうかを一時的に保存する
	 * @param settingValue
	 */
	public void setImageQualityChange(boolean settingValue) {
		Editor edit = getSeePref().edit();
		edit.putBoolean("imageQualityChange", settingValue);
		edit.commit();
	}
	
	/**
	 * 画質が変更されたかどうか
	 * @return
	 */
	public boolean isImageQualityChange() {
		SharedPreferences prefs = getSeePref();
		return prefs.getBoolean("imageQualityChange", false);
	}
	
	/**
	 * 通話が終わったときに呼び出す
	 */
	public void clearSeeModeData() {
		Editor edit = getSeePref().edit();
		// clear removes every key in the file, including the room list and user group timestamps,
		// not only the call flags.
		edit.clear();
		edit.commit();
	}

	public void setCalling(boolean settingValue) {
		Editor edit = getSeePref().edit();
		edit.putBoolean("seeCalling", settingValue);
		edit.commit();
	}

	/***
	 * seeモードのプッシュが画面復帰通知部品が表示したかどうかを判定
	 * @return 既に表示したのならばtrue, ダイアログはまだ未表示ならfalse
	 */
	public boolean isPushArrived() {
		SharedPreferences prefs = getSeePref();
		return prefs.getBoolean("arrived", false);
	}

	public void setPushArrived(boolean settingValue) {
		Editor edit = getSeePref().edit();
		edit.putBoolean("arrived", settingValue);
		edit.commit();
	}

	public boolean isShowNoticeToUseUSBCamera() {
		SharedPreferences prefs = getSeePref();
		// Defaults to true, so the notice shows until setHideNoticeToUseUSBCamera stores false;
		// only clearSeeModeData brings back the true default.
		return prefs.getBoolean("showNotification", true);
	}

	public void setHideNoticeToUseUSBCamera() {
		Editor edit = getSeePref().edit();
		edit.putBoolean("showNotification", false);
		edit.commit();
	}
	
	/**
	 * seeルーム情報最終更新日時を設定する
	 * @param lastUpdateTime
	 */
	public void setSeeRoomListInforLastUpdateTime(String lastUpdateTime){
		Editor edit = getSeePref().edit();
		// The string is stored as given, with no format check.
		edit.putString("seeRoomListLastUpdateTime", lastUpdateTime);
		edit.commit();
	}
	
	/**
	 * seeルーム情報最終更新日時を取得する。
	 * @return
	 */
	public String getSeeRoomListInforLastUpdateTime(){
		// Passes null as the default, so callers get null when no time has been saved.
		return getSeeRoomListInforLastUpdateTime(null);
	}
	
	/**
	 * seeルーム情報最終更新日時を取得する。
	 * @param defValue 最終更新日時がnullの場合はdefValueが返る。
	 * @return
	 */
	public String getSeeRoomListInforLastUpdateTime(String defValue){
		SharedPreferences prefs = getSeePref();
		return prefs.getString("seeRoomListLastUpdateTime", defValue);
	}
	
	/**
	 * ユーザーグループの最終更新日時を設定する。
	 * @param lastUpdateDate
	 */
	public void setSeeUserGroupLastUpdateDate(String lastUpdateDate){
		Editor edit = getSeePref().edit();
		edit.putString("seeUserGroupLastUpdateDate", lastUpdateDate);
		edit.commit();
	}
	
	/**
	 * ユーザーグループの最終更新日時を取得する。
	 * @return
	 */
	public String getSeeUserGroupLastUpdateDate(){
		// Same as the room list getter: null is returned when nothing has been saved.
		return getSeeUserGroupLastUpdateDate(null);
	}
	
	/**
	 * ユーザーグループの最終更新日時を取得する。
	 * @param defValue 最終更新日時がnullの場合はdefValueが返る。
	 * @return
	 */
	public String getSeeUserGroupLastUpdateDate(String defValue){
		SharedPreferences prefs = getSeePref();
		return prefs.getString("seeUserGroupLastUpdateDate", defValue);
	}
}

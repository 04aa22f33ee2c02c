/*
 * Holds the app version, app ID, user ID and ma value alongside the session ID, for the call that
 * fetches the newest app version. All four are set once in the constructor and returned unchanged
 * by the getters.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

/**
 * アプリの最新バージョン取得で使うパラメータ
 */
public class AppLastVersionParameters extends AcmsParameters {

	/**
	 * アプリバージョン
	 */
	private String _appVersion;
	/**
	 * アプリID
	 */
	private String _appId;
	/**
	 * ユーザーID
	 */
	private String _uid;
	/**
	 * MA
	 */
	private String _ma;

	public AppLastVersionParameters(String sid,String appVersion,String appId,String uid,String ma){
		super(sid);
		_appVersion = appVersion;
		_appId = appId;
		_uid = uid;
		_ma = ma;
	}

	public String getAppVersion(){
		return _appVersion;
	}

	public String getAppId(){
		return _appId;
	}

	public String getUid() {
		return _uid;
	}

	public String getMa() {
		return _ma;
	}
}

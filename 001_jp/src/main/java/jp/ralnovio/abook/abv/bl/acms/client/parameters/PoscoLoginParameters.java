/*
 * Login parameters for a separate login call, built on the plain HTTP parameter base without a
 * session ID. They hold a login ID, device type, app ID and version, a phone number, a UDID and an
 * auth token, all read-only after construction.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

import jp.ralnovio.adf.net.http.HttpParameterObject;

/**
 * ポスコACMSログインWEBAPIに渡すパラメータ
 */
public class PoscoLoginParameters extends HttpParameterObject {

	/**
	 * ログインID
	 */
	private String loginId;
	
	/**
	 * 端末種別
	 */
	private int deviceTypeId;
	
	/**
	 * アプリID
	 */
	private int appId;
	
	/**
	 * アプリバージョン
	 */
	private String appVersion;
	
	/**
	 * デバイストークン
	 */
	private String deviceToken;
	
	/**
	 * 携帯番号
	 */
	private String min;
	
	/**
	 * UDID
	 */
	private String udid;
	
	/**
	 * 認証トークン
	 */
	private String authToken;
	

	public PoscoLoginParameters(String loginId, int deviceTypeId, int appId, String appVersion, String min, String udid, String token) {
		
		this.loginId = loginId;
		this.deviceTypeId = deviceTypeId;
		this.appId = appId;
		this.appVersion = appVersion;
		// No device token is accepted; it is always the empty string, so getDeviceToken never
		// returns null.
		this.deviceToken = "";
		this.min = min;
		this.udid = udid;
		// The constructor's token argument is kept here as the auth token.
		this.authToken = token;
	}
	
	public String getLoginId() {
		return loginId;
	}

	public int getDeviceTypeId() {
		return deviceTypeId;
	}

	public int getAppId() {
		return appId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public String getMin() {
		return min;
	}

	public String getUdid() {
		return udid;
	}

	public String getAuthToken() {
		return authToken;
	}

}

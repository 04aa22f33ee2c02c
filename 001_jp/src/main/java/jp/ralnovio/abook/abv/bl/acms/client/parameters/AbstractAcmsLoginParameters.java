/*
 * Holds the fields shared by login requests, all set in the constructor. Afterwards only loginId
 * and password have setters. ma is protected so subclasses can change it. Values are stored as
 * given, without checks.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

import jp.ralnovio.adf.net.http.HttpParameterObject;

/**
 * ログイン系APIに共通のパラメータ
 */
public abstract class AbstractAcmsLoginParameters extends HttpParameterObject {

	/**
	 * ログインID
	 */
	private String loginId;

	/**
	 * パスワード
	 */
	private String password;

	/**
	 * アプリID
	 */
	private int appId;

	/**
	 * アプリバージョン
	 */
	private String appVersion;

	/**
	 * デバイスの種類
	 */
	private int deviceTypeId;

	/**
	 * デバイストークン
	 */
	private String deviceToken;

	/**
	 * MACアドレス（サブクラスで消す場合がある）
	 */
	protected String ma;

	/**
	 * @param loginId ログインID
	 * @param password パスワード
	 * @param appId アプリID
	 * @param appVersion アプリバージョン
	 * @param deviceTypeId デバイスの種類
	 * @param deviceToken デバイストークン
	 * @param ma MACアドレス
	 */
	public AbstractAcmsLoginParameters(String loginId, String password, int appId, String appVersion, int deviceTypeId, String deviceToken, String ma) {
		this.loginId = loginId;
		this.password = password;
		this.appId = appId;
		this.appVersion = appVersion;
		this.deviceTypeId = deviceTypeId;
		this.deviceToken = deviceToken;
		this.ma = ma;
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getAppId() {
		return appId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public int getDeviceTypeId() {
		return deviceTypeId;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	/**
	 * May be null when a subclass passes null, as NewAppStoreLoginParameters does.
	 */
	public String getMa() {
		return ma;
	}
}

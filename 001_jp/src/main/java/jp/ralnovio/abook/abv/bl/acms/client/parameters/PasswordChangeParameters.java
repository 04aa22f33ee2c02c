/*
 * Carries a password change request: login ID, current and new password, app version and app ID,
 * plus the inherited session ID.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

import java.util.Locale;

/**
 * ACMSのパスワードを変更を行うWEB-API用のSettingオブジェクト
 */
public class PasswordChangeParameters extends AcmsParameters {
	
	/**
	 * ログインID
	 */
	private String loginId;
	
	/**
	 * パスワード
	 */
	private String password;

	/**
	 * 新しいパスワード
	 */
	private String newPassword;

	/**
	 * ログインしているアプリケーションのバージョン
	 */
	private String appVersion;
	/**
	 * APPID
	 */
	private int appId;

	public PasswordChangeParameters(String sid, String loginId, String password, String newPassword, String appVersion, int appId) {
		super(sid);

		this.loginId = loginId;
		this.password = password;
		this.newPassword = newPassword;
		this.appVersion = appVersion;
		this.appId = appId;
	}

	public String getLoginId() {
		return loginId;
	}

	public String getPassword() {
		return password;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public String getAppVersion() {
		return this.appVersion;
	}

	public int getAppId() {
		return this.appId;
	}

	/**
	 * Read from the JVM's default locale on each call rather than stored, so a locale change
	 * between construction and sending alters the value; a Japanese default locale gives "ja".
	 */
	public String getLanguage(){
		return Locale.getDefault().getLanguage();
	}
}

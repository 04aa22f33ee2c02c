/*
 * Carries the session ID plus the device identity, token, type and app version for a token update.
 * uid and ma are both stored as given, and nothing here checks that only one of them is set.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

/**
 * デバイストークン更新で使うパラメータ。端末はuid（UUID）かma（MACアドレス）のどちらかで特定する。
 */
public class UpdateDeviceTokenParameters extends AcmsParameters {

	private String uid;
	private String ma;
	private String deviceToken;
	private int deviceTypeId;
	private String appVersion;

	/**
	 * @param sid セッションID
	 * @param uid UUID（MACアドレスで特定する場合null）
	 * @param ma MACアドレス（UUIDで特定する場合null）
	 * @param deviceToken デバイストークン
	 * @param deviceTypeId デバイスの種類
	 * @param appVersion アプリバージョン
	 */
	public UpdateDeviceTokenParameters(String sid, String uid, String ma, String deviceToken, int deviceTypeId, String appVersion) {
		super(sid);
		this.uid = uid;
		this.ma = ma;
		this.deviceToken = deviceToken;
		this.deviceTypeId = deviceTypeId;
		this.appVersion = appVersion;
	}

	public String getUid() {
		return uid;
	}

	public String getMa() {
		return ma;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public int getDeviceTypeId() {
		return deviceTypeId;
	}

	public String getAppVersion() {
		return appVersion;
	}
}

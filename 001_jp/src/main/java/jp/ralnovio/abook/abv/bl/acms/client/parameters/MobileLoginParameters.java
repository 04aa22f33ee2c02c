/*
 * Deprecated login parameters that hold a login ID, password, UDID and device type directly,
 * without a session ID. The constructor first passes the first three values to
 * SecurityUtil.validateLoginInformation. If that call throws, construction stops before any field
 * is set. Otherwise all four values are stored and are read-only afterwards.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

import jp.ralnovio.abook.abv.bl.common.util.SecurityUtil;
import jp.ralnovio.adf.net.http.HttpParameterObject;

/**
 * 携帯電話アプリのログイン時に使うパラメータ
 */
@Deprecated
public class MobileLoginParameters extends HttpParameterObject {

	/**
	 * ACMSのログインID
	 */
	private String loginId;
	/**
	 * ACMSのパスワード
	 */
	private String password;
	/**
	 * UDID
	 */
	private String udid;
	/**
	 * 端末種別
	 */
	private int  deviceTypeId;

	public MobileLoginParameters(String loginId, String password, String udid, int deviceTypeId)throws IllegalArgumentException {
		SecurityUtil.validateLoginInformation(loginId, password, udid);

		this.loginId = loginId;
		this.password = password;
		this.udid = udid;
		this.deviceTypeId = deviceTypeId;
	}

	public String getLoginId() {
		return loginId;
	}

	public String getPassword() {
		return password;
	}

	public String getUdid() {
		return udid;
	}

	public int getDeviceTypeId() {
		return deviceTypeId;
	}
}

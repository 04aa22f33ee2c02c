/*
 * Carries the URL parameters for sending a survey reply: content and survey IDs, reply time and
 * device type. A reader's key and login ID can also be set after construction. The reply time is
 * formatted in GMT each time it is read.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

import java.sql.Timestamp;

import jp.ralnovio.adf.util.DateTimeUtil;

/**
 * アンケート回答送信のURLに付けるパラメータ（回答本体は PostEnqueteReplyParameters）
 */
public class GetEnqueteReplyParameters extends AcmsContentParameters {

	/**
	 * 認証トークン（リーダー）
	 */
	private String key;
	/**
	 * ログインID（リーダー）
	 */
	private String loginId;
	private long enqueteId;
	private Timestamp replyDate;
	private int deviceTypeId;

	public GetEnqueteReplyParameters(String sid, long contentId, long enqueteId, Timestamp replyDate, int deviceTypeId) {
		super(sid, contentId);
		this.enqueteId = enqueteId;
		this.replyDate = replyDate;
		this.deviceTypeId = deviceTypeId;
	}

	public long getEnqueteId() {
		return enqueteId;
	}

	/**
	 * GMTの "yyyy-MM-dd HH:mm:ss,GMT"（null の場合 null）
	 */
	public String getReplyDate() {
		if (replyDate == null) return null;
		// The time is formatted in GMT whatever the device zone, and ",GMT" is appended. Example:
		// 18:30:00 on a UTC+9 device gives a time part of 09:30:00 followed by ",GMT".
		return DateTimeUtil.toStringInTimeZone(replyDate, "yyyy-MM-dd HH:mm:ss", "GMT") + ",GMT";
	}

	public int getDeviceTypeId() {
		return deviceTypeId;
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}

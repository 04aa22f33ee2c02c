/*
 * Carries a device type and a last sync timestamp with the session ID, for background image
 * updates.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

import java.sql.Timestamp;

import jp.ralnovio.adf.util.DateTimeUtil;

/**
 * 背景画像を更新した場合に使用する
 */
public class BackgroundPicParameters extends AcmsParameters {

	/**
	 * 端末種別
	 */
	private String _type;
	
	/**
	 * 最終同期日
	 */
	private Timestamp _lastFetchDate;
	public BackgroundPicParameters(String sid,String type,Timestamp lastFetchDate){
		super(sid);
		_type = type;
		_lastFetchDate = lastFetchDate;
	}
	
	public String getType() {
		return _type;
	}

	/**
	 * A null timestamp stays null; otherwise it is formatted in GMT, and the ",GMT" suffix names
	 * that zone whatever the device's own time zone is.
	 */
	public String getLastFetchDate() {
		if (_lastFetchDate == null) return null;
		return DateTimeUtil.toStringInTimeZone(_lastFetchDate, "yyyy-MM-dd HH:mm:ss", "GMT") + ",GMT";
	}
}

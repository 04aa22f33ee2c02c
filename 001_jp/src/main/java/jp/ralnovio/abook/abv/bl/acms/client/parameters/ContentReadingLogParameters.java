/*
 * Describes one content reading session for the reading log: start and end times, reading time in
 * seconds, device type, location, mode, and three optional JSON logs for pages, objects and custom
 * events. Everything except the login ID and key comes in through the constructor, and those two
 * are set afterwards. The getters convert the data to the text that is sent: timestamps become GMT
 * strings and JSON objects their string form, with null passed through as null.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

import java.sql.Timestamp;

import jp.ralnovio.adf.util.DateTimeUtil;

import org.json.adf.JSONObject;

/**
 * 閲覧ログ送信に使うパラメータ
 */
public class ContentReadingLogParameters extends AcmsContentParameters {

	/**
	 * 認証トークン
	 */
	private String key;
	/**
	 * ログインID
	 */
	private String loginId;
	/**
	 * 閲覧開始日時
	 */
	private Timestamp readingStartDate;
	/**
	 * 閲覧終了日時
	 */
	private Timestamp readingEndDate;
	/**
	 * 閲覧時間(秒)
	 */
	private int readingTime;
	/**
	 * 端末種別
	 */
	private int deviceTypeId;
	/**
	 * 緯度
	 */
	private Double latitude;
	/**
	 * 経度
	 */
	private Double longitude;
	/**
	 * executionModeType
	 */
	private int mode;
	/**
	 * ページログ
	 */
	private JSONObject pageLog;
	/**
	 * オブジェクトログ
	 */
	private JSONObject objectLog;
	/**
	 * カスタムログ
	 */
	private JSONObject customLog;

	public ContentReadingLogParameters(String sid, long contentId, Timestamp readingStartDate, Timestamp readingEndDate, int readingTime, int deviceTypeId, Double latitude, Double longitude, int mode, JSONObject pageLog, JSONObject objectLog, JSONObject customLog)	{
		super(sid, contentId);
										   
		this.readingStartDate = readingStartDate;
		this.readingEndDate = readingEndDate;
		this.readingTime = readingTime;
		this.deviceTypeId = deviceTypeId;
		// Latitude and longitude are boxed, so either may be null when no position is known; the
		// getters return them as they are.
		this.latitude = latitude;
		this.longitude = longitude;
		this.mode = mode;
		this.pageLog = pageLog;
		this.objectLog = objectLog;
		this.customLog = customLog;
	}

	public String getReadingStartDate() {
		if (readingStartDate == null) return null;
		return DateTimeUtil.toStringInTimeZone(readingStartDate, "yyyy-MM-dd HH:mm:ss", "GMT") + ",GMT";
	}

	public String getReadingEndDate() {
		if (readingEndDate == null) return null;
		return DateTimeUtil.toStringInTimeZone(readingEndDate, "yyyy-MM-dd HH:mm:ss", "GMT") + ",GMT";
	}

	public int getReadingTime() {
		return readingTime;
	}

	public int getDeviceTypeId(){
		return deviceTypeId;
	}
	
	public Double getLatitude(){
		return latitude;
	}
	
	public Double getLongitude(){
		return longitude;
	}
	
	public int getMode(){
		return mode;
	}
	
	/**
	 * Each JSON log getter returns null for a missing log and otherwise the object's JSON text
	 * from toString.
	 */
	public String getPageLog(){
		
		if(pageLog == null){
			return null;
		}
		
		return pageLog.toString();
	}
	
	public String getObjectLog(){
		
		if(objectLog == null){
			return null;
		}
		
		return objectLog.toString();
	}
	
	public String getCustomLog(){
		
		if(customLog == null){
			return null;
		}
		
		return customLog.toString();
	}

	public String getLoginId(){
		return loginId;
	}
	
	public void setLoginId(String loginId){
		this.loginId = loginId;
	}

	public String getKey(){
		return key;
	}
	
	public void setKey(String key){
		this.key = key;
	}
}

/*
 * Describes one content download for the download log sent to the server. The constructor records
 * start time, resource version, device type and status. End time and size start as null and are
 * filled in by setters once the download finishes, and the login ID and key are set separately.
 * The getters turn the timestamps into GMT text and the status into a flag string.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

import java.sql.Timestamp;

import jp.ralnovio.abook.abv.bl.acms.type.DownloadStatusType;
import jp.ralnovio.adf.util.DateTimeUtil;

/**
 * ダウンロードログ送信に使うパラメータ
 */
public class ContentDownloadLogParameters extends AcmsContentParameters {

	/**
	 * 認証トークン
	 */
	private String key;
	/**
	 * ログインID
	 */
	private String loginId;
	/**
	 * ダウンロード開始時間
	 */
	private Timestamp _downloadTime;
	/**
	 * ダウンロード終了時間
	 */
	private Timestamp _downloadEndTime;
	/**
	 * コンテンツバージョン
	 */
	private int _resourceVersion;
	/**
	 * ダウンロード容量
	 */
	private Long _downloadSize;
	/**
	 * 端末種別
	 */
	private int _deviceTypeId;
	/**
	 * ダウンロード結果
	 */
	private DownloadStatusType _downloadStatus;

	public ContentDownloadLogParameters(String sid, long contentId, Timestamp downloadTime, int resourceVersion, int deviceTypeId, DownloadStatusType downloadStatus) {
		super(sid, contentId);

		_downloadTime = downloadTime;
		// Stays null until setDownloadEndtime is called, so getDownloadEndTime returns null for a
		// log built before the download ends.
		_downloadEndTime = null;
		_resourceVersion = resourceVersion;
		_downloadSize = null;
		_deviceTypeId = deviceTypeId;
		_downloadStatus = downloadStatus;
	}

	public void setDownloadEndtime(Timestamp downloadTime){
		_downloadEndTime = downloadTime;
	}
	
	public void setDownloadSize(Long downloadSize){
		_downloadSize = downloadSize;
	}
	
	public void setDownloadStatus(DownloadStatusType downloadStatus){
		_downloadStatus = downloadStatus;
	}

	public String getDownloadTime() {
		if (_downloadTime == null) return null;
		return DateTimeUtil.toStringInTimeZone(_downloadTime, "yyyy-MM-dd HH:mm:ss", "GMT") + ",GMT";
	}

	public String getDownloadEndTime() {
		if (_downloadEndTime == null) return null;
		return DateTimeUtil.toStringInTimeZone(_downloadEndTime, "yyyy-MM-dd HH:mm:ss", "GMT") + ",GMT";
	}
	
	public int getResourceVersion() {
		return _resourceVersion;
	}

	public Long getDownloadSize() {
		return _downloadSize;
	}

	public int getDeviceTypeId() {
		return _deviceTypeId;
	}

	/**
	 * Maps the status to a text flag: Succeeded gives "1" and every other value gives "0". A null
	 * status throws NullPointerException at the switch.
	 */
	public String getDownloadStatus() {
		switch (_downloadStatus) {
		case Succeeded:
			return "1";
		default:
			return "0";
		}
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

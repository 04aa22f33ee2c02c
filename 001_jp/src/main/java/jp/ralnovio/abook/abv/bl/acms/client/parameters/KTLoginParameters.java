/*
 * Login parameters for a separate login path. The class extends the plain HTTP parameter base
 * rather than AcmsParameters, so it carries no session ID; an auth key and a URL path identify the
 * request instead. The constructor checks those two before storing anything, and the remaining app
 * and device values are stored without checks. After construction every field is read-only through
 * its getter.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

import jp.ralnovio.adf.net.http.HttpParameterObject;
import jp.ralnovio.adf.util.StringUtil;

/**
 * KTライブラリバージョンのログイン時に使うパラメータ
 */
public class KTLoginParameters extends HttpParameterObject {

	/**
	 * 認証キー
	 */
	private String authKey;

	/**
	 * URLパス
	 */
	private String urlPath;
	
	/**
	 * アプリID
	 */
	private int appId;
	
	/**
	 * アプリのバージョン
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
	 * ユーザーID
	 */
	private String uid;

	/**
	 * KTLoginParametersコンストラクタ
	 * @param urlPath URLパス
	 * @param authKey 認証キー
	 * @param appId アプリID
	 * @param appVersion アプリのバージョン
	 * @param deviceTypeId デバイスの種類
	 * @param deviceToken デバイストークン
	 * @param uid ユーザーID
	 * @throws IllegalArgumentException パスと認証キーがnullまたは空白の場合にthrowされる。
	 */
	public KTLoginParameters(String urlPath, String authKey, int appId, String appVersion, int deviceTypeId, String deviceToken, String uid) throws IllegalArgumentException {
		
		// Checked in this order, so when both values fail StringUtil.isNullOrWhiteSpace, the
		// urlPath message is the one thrown and nothing is assigned.
		if(StringUtil.isNullOrWhiteSpace(urlPath)) {
			throw new IllegalArgumentException("argument urlPath not allowed null or white space.");
		}
		
		if(StringUtil.isNullOrWhiteSpace(authKey)) {
			throw new IllegalArgumentException("argument authKey not allowed null or white space.");
		}
		
		this.urlPath = urlPath;
		this.authKey = authKey;
		this.appId = appId;
		this.appVersion = appVersion;
		this.deviceTypeId = deviceTypeId;
		this.deviceToken = deviceToken;
		this.uid = uid;
	}
	
	public String getAuthKey(){
		return this.authKey;
	}
	
	public String getUrlPath(){
		return this.urlPath;
	}

	public int getAppId(){
		return this.appId ;
	}
	
	public String getAppVersion(){
		return this.appVersion;
	}
	
	public int getDeviceTypeId(){
		return this.deviceTypeId;
	}
	
	public String getDeviceToken(){
		return this.deviceToken;
	}

	public String getUid() {
		return uid;
	}
}

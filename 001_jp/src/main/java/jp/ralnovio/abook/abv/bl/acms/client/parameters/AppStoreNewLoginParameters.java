package jp.ralnovio.abook.abv.bl.acms.client.parameters;

import jp.ralnovio.adf.util.StringUtil;

/**
 * AppStoreでのログイン時に使うパラメータ
 */
public class AppStoreNewLoginParameters extends AbstractAcmsLoginParameters {

	/**
	 * ユーザーID
	 */
	private String _uid;
	
	/**
	 * URL部分
	 */
	private String urlPath;

	/**
	 * AppStoreNewLoginParametersコンストラクタ
	 * @param urlPath URL部分
	 * @param sid セッションID
	 * @param appToken アプリトークン
	 * @param appId アプリID
	 * @param appVersion アプリバージョン
	 * @param deviceTypeId デバイスの種類
	 * @param deviceToken デバイストークン
	 * @param uid ユーザーID
	 * @throws IllegalArgumentException urlPathがnullまたは空白の場合にthrowされる。
	 */
	public AppStoreNewLoginParameters(String urlPath, String sid, String appToken, int appId, String appVersion, int deviceTypeId, String deviceToken, String uid) throws IllegalArgumentException {
		// The superclass receives null as its last argument; uid is kept only in this class's own
		// field.
		super(sid, appToken, appId, appVersion, deviceTypeId, deviceToken, null);

		// A null, empty or whitespace-only urlPath is rejected, but only after the superclass
		// constructor has already run.
		if(StringUtil.isNullOrWhiteSpace(urlPath)) {
			throw new IllegalArgumentException("argument urlPath not allowed null or white space.");
		}


		// ma is cleared after the superclass constructor, whatever that constructor set it to.
		ma = null;
		_uid = uid;
		this.urlPath = urlPath;
	}

	public String getUrlPath(){
		return urlPath;
	}

	public String getUid() {
		return _uid;
	}
	
}

package jp.ralnovio.abook.abv.bl.acms.client.parameters;

import jp.ralnovio.adf.util.StringUtil;

/**
 * 新ストア版のログイン時に使うパラメータ
 */
public class NewAppStoreLoginParameters extends AbstractAcmsLoginParameters {

	/**
	 * ユーザーID（端末ID）
	 */
	private String uid;

	/**
	 * URL部分
	 */
	private String urlPath;

	/**
	 * NewAppStoreLoginParametersコンストラクタ
	 * @param urlPath URL部分
	 * @param loginId ログインID
	 * @param password パスワード
	 * @param appId アプリID
	 * @param appVersion アプリバージョン
	 * @param deviceTypeId デバイスの種類
	 * @param deviceToken デバイストークン
	 * @param uid ユーザーID（端末ID）
	 * @throws IllegalArgumentException urlPathがnullまたは空白の場合にthrowされる。
	 */
	public NewAppStoreLoginParameters(String urlPath, String loginId, String password, int appId, String appVersion, int deviceTypeId, String deviceToken, String uid) throws IllegalArgumentException {
		super(loginId, password, appId, appVersion, deviceTypeId, deviceToken, null);

		if (StringUtil.isNullOrWhiteSpace(urlPath)) {
			throw new IllegalArgumentException("argument urlPath not allowed null or white space.");
		}

		this.uid = uid;
		this.urlPath = urlPath;
	}

	public String getUrlPath() {
		return urlPath;
	}

	public String getUid() {
		return uid;
	}
}

/*
 * Holds a single key set at construction and read back with getKey.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

import jp.ralnovio.adf.net.http.HttpParameterObject;

/**
 * サーバー時刻取得で使うパラメータ（ログイン前にも使うのでセッションIDは無い）
 */
public class ServerTimeParameters extends HttpParameterObject {

	/**
	 * キー（ABVEnvironment.getServerTimeKey()）
	 */
	private String key;

	public ServerTimeParameters(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}

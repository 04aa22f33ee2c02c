/*
 * Sends only the session ID and adds nothing to AcmsParameters.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

/**
 * ログファイル送信フラグ確認で使うパラメータ
 */
public class CheckSendLogParameters extends AcmsParameters {

	public CheckSendLogParameters(String sid) {
		super(sid);
	}
}

/*
 * Holds the survey answer form and writes it as a body of name=value pairs joined by &, in key
 * order.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

import java.util.Map;
import java.util.TreeMap;

import jp.ralnovio.adf.net.http.HttpParameterObject;

/**
 * アンケート回答の本体（フォーム項目）。値は AcmsClient.enqueteReply でURLエンコード済み。
 */
public class PostEnqueteReplyParameters extends HttpParameterObject {

	private Map<String, String> form;

	public PostEnqueteReplyParameters(Map<String, String> form) {
		// キー順にして送信内容を一定にする
		this.form = new TreeMap<String, String>(form);
	}

	/**
	 * フォーム項目を name=value を&で繋いだ形にする（値はエンコード済みなのでそのまま使う）。
	 */
	@Override
	public String toHttpParameterString(String charset) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : form.entrySet()) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			// Keys and values are written as they are. Example: {b=2, a=1} gives "a=1&b=2", with
			// no & before the first pair.
			sb.append(entry.getKey()).append("=").append(entry.getValue());
		}
		return sb.toString();
	}
}

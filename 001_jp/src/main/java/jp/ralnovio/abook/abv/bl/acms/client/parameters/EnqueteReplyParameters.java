/*
 * Wraps a reply already serialized as JSON text; it extends the plain HTTP parameter base
 * directly, so no session ID is carried.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

import jp.ralnovio.adf.net.http.HttpParameterObject;

/**
 * アンケートの回答時に使用するWEB-API用のSettingオブジェクト
 */
public class EnqueteReplyParameters extends HttpParameterObject {
	
	/**
	 * Json形式の回答内容
	 */
	private final String enqueteParam;
	
	public EnqueteReplyParameters(String enqueteParam){
		this.enqueteParam = enqueteParam;
	}

	public String getEnqueteParam() {
		return enqueteParam;
	}
}

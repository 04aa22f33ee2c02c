/*
 * Base of these parameter objects: stores the session ID given at construction, and with no setter
 * it stays fixed afterwards.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

import jp.ralnovio.adf.net.http.HttpParameterObject;

/**
 * ACMSのWEB-APIに渡すパラメータクラス
 */
public class AcmsParameters extends HttpParameterObject {
	
	/**
	 * セッションID
	 */
	private String _sid;
	
	public AcmsParameters(String sid){
		_sid = sid;
	}

	public String getSid() {
		return _sid;
	}
}

/*
 * Carries a device UDID and an app ID with the inherited session ID; all three are fixed at
 * construction and only read back through getters.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

/**
 * ログイン情報を初期化する為のACMSに渡すパラメータ
 */
public class AccountInitializeParameters extends AcmsParameters {

	/**
	 * UDID
	 */
	private String _udid;

	/**
	 * App_ID
	 */
	private String _appId;
	
	public AccountInitializeParameters(String sid, String udid, String appId){
		super(sid);

		_udid = udid;
		_appId = appId;
	}

	public String getUdid() {
		return _udid;
	}
	
	public String getAppId(){
		return _appId;
	}
}

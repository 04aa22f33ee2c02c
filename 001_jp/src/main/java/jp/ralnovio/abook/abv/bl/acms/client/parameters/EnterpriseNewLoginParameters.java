package jp.ralnovio.abook.abv.bl.acms.client.parameters;

/**
 * エンタープライズバージョンのログイン時に使うパラメータ
 */
public class EnterpriseNewLoginParameters extends AbstractAcmsLoginParameters {

	/**
	 * ユーザーID
	 */
	private String uid;

	/**
	 * インストールタイプ
	 */
	private int installType;
	
	/**
	 * ゲスト
	 */
	private int guest;
	
	/**
	 * EnterpriseNewLoginParametersコンストラクタ
	 * @param sid セッションID
	 * @param appToken アプリトークン
	 * @param appId アプリID
	 * @param appVersion アプリバージョン
	 * @param deviceTypeId デバイスの種類
	 * @param deviceToken デバイストークン
	 * @param uid ユーザーID
	 * @param guest ゲスト
	 * @throws IllegalArgumentException
	 */
	public EnterpriseNewLoginParameters(String sid, String appToken, int appId, String appVersion, int deviceTypeId, String deviceToken, String uid, int guest) throws IllegalArgumentException {
		// uid goes both to the superclass and to this class's own field; ma is then cleared.
		super(sid, appToken, appId, appVersion, deviceTypeId, deviceToken, uid);
		ma = null;

		this.uid = uid;

		// Install type has no constructor argument and is always 0.
		this.installType = 0;

		// guest is stored as given, with no range check.
		this.guest = guest;
	}

	public String getUid() {
		return uid;
	}

	public int getInstallType(){
		return this.installType;
	}

	public int getGuest() {
		return guest;
	}
}

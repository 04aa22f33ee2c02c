package jp.ralnovio.abook.abv.bl.acms.client.parameters;

import jp.ralnovio.abook.abv.bl.acms.type.InstallType;

/**
 * エンタープライズバージョンのログイン時に使うパラメータ
 */
public class EnterpriseLoginParameters extends AbstractAcmsLoginParameters {

	/**
	 * インストールタイプ
	 */
	private InstallType installType;

	/**
	 * EnterpriseLoginParametersコンストラクタ
	 * @param sid セッションID
	 * @param acmsid ACMSID
	 * @param appId アプリID
	 * @param appVersion アプリバージョン
	 * @param deviceTypeId デバイスの種類
	 * @param deviceToken デバイストークン
	 * @param ma MDM
	 * @param installType インストールタイプ
	 * @throws IllegalArgumentException installTypeがnullの場合にthrowされる。
	 */
	public EnterpriseLoginParameters(String sid, String acmsid, int appId, String appVersion, int deviceTypeId, String deviceToken, String ma, InstallType installType) throws IllegalArgumentException {
		// The superclass constructor runs before the null check, so it also runs for a rejected
		// call.
		super(sid, acmsid, appId, appVersion, deviceTypeId, deviceToken, ma);

		if(installType == null) {
			throw new IllegalArgumentException("argument installType not allowed null or white space.");
		}

		this.installType = installType;
	}

	/**
	 * Returns the numeric code from InstallType; the constructor guarantees installType is set.
	 */
	public int getInstallType(){
		return this.installType.type();
	}
}

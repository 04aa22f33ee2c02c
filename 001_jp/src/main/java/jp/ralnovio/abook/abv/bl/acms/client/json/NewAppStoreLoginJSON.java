/*
 * Parses a login response into a session ID, user name and password-change code, plus optional
 * user ID, authority level and worker code. The parent class reads the boolean result fields
 * first.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json;

import jp.ralnovio.abook.abv.bl.acms.type.RequirePasswordChangeCode;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;

import org.json.adf.JSONObject;

public class NewAppStoreLoginJSON extends AcmsBooleanResultJSON {

	public static final String Sid = "sid";
	public static final String UserName = "userName";
	public static final String UserId = "userId";
	public static final String ProjectAuthLevel = "projectAuthLevel";
	public static final String WorkerCode = "workerCode";

	/** セッションID */
	public String sid;
	/** ログインユーザ名 */
	public String userName;
	/** パスワード変更区分 */
	public RequirePasswordChangeCode requirePasswordChange;
	/** ユーザID */
	public int userId;
	/** Asp側 userList.userLevel */
	public Integer projectAuthLevel;
	/** ワーカーコード */
	public String workerCode;

	public NewAppStoreLoginJSON(String jsonText) throws AcmsException {
		super(jsonText);
	}

	@Override
	protected void parse(JSONObject obj) throws JSONValidationException {
		super.parse(obj);

		sid= getString(obj, Sid);
		userName= getString(obj, UserName, "");

		// The numeric code is turned into its decimal string before the enum lookup. For example,
		// 1 is looked up as "1".
		requirePasswordChange = RequirePasswordChangeCode.parse(String.valueOf(getInt(obj, "requirePasswordChange")));

		// When userId is absent it stays 0. When projectAuthLevel is absent it stays null, since
		// it is an Integer, so callers can tell "not sent" apart from a value.
		if (obj.has(UserId)) {
			userId= getInt(obj, UserId);
		}

		if (obj.has(ProjectAuthLevel)) {
			projectAuthLevel= getInt(obj, ProjectAuthLevel);
		}

		// workerCode stays null when the key is missing, but becomes "" when the key is present
		// with no usable value.
		if (obj.has(WorkerCode)) {
			workerCode= getString(obj, WorkerCode, "");
		}
	}
}

/*
 * Parses the backup-file-list response. AcmsCommonJSON handles the shared fields first, then the
 * raw fileList array is kept as-is for callers to walk.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json;

import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;

import org.json.adf.JSONArray;
import org.json.adf.JSONObject;

/**
 * 「バックアップファイル一覧取得」レスポンスを持つクラス。
 * <code>
 * {"httpStatus":200,"fileList":[{"userName":"testuser","fileName":"201604221237_0480_tb.dat","createDate":"2016-04-22 12:36:00","size":1504},{...}],"version":"0.3.2","errorMessage":"","adapterMenuList":[]}
 * </code>
 *
 */
public class GetBackupFileListJSON extends AcmsCommonJSON {
	public static final String FileList = "fileList";

	public JSONArray fileList;

	public GetBackupFileListJSON(String jsonText) throws AcmsException {
		super(jsonText);
	}

	@Override
	protected void parse(JSONObject obj) throws JSONValidationException {
		// The common response fields are read before the list.
		super.parse(obj);
		// When the key is absent, fileList stays null rather than being set to an empty array.
		if (obj.has(FileList)) {
			fileList = obj.getJSONArray(FileList);
		}
	}
}

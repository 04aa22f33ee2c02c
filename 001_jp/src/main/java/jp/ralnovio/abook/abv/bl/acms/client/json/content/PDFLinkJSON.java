/*
 * Finds the link objects of one PDF page by scanning the pages array for the entry whose page
 * value equals the requested number.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json.content;

import jp.ralnovio.abook.abv.bl.common.util.JsonUtil;

import org.json.adf.JSONArray;
import org.json.adf.JSONObject;

/**
 * PDFに埋め込まれたリンク（link.json）。
 * <code>{"pages":[{"page":1,"objects":[{"linkKind":0,"linkLocationX":..,"linkLocationY":..,"linkLocationWidth":..,
 * "linkLocationHeight":..,"destPageNumber":3,"destURI":""}]},...]}</code>
 */
public class PDFLinkJSON extends AbstractJSON {
	public static final String KEY_PAGES = "pages";
	public static final String KEY_PAGE = "page";
	public static final String KEY_OBJECTS = "objects";

	public PDFLinkJSON(String data) {
		super(data);
	}

	/**
	 * @param pageNo 1始まりのページ番号
	 * @return ページのリンク一覧、無い場合null
	 */
	public JSONArray getPageObject(int pageNo) {
		// JsonUtil.getJSONArray may yield null here, which is passed on to the caller as no links.
		JSONArray pages = JsonUtil.getJSONArray(root, KEY_PAGES);
		if (pages == null) {
			return null;
		}
		// Linear search in which the first matching entry wins, so later entries with the same
		// page number are never read. Example: asking for page 3 returns that entry's objects, or
		// whatever JsonUtil gives when the entry has none.
		for (int i = 0; i < pages.length(); i++) {
			JSONObject page = pages.getJSONObject(i);
			if (page.getInt(KEY_PAGE) == pageNo) {
				return JsonUtil.getJSONArray(page, KEY_OBJECTS);
			}
		}
		return null;
	}
}

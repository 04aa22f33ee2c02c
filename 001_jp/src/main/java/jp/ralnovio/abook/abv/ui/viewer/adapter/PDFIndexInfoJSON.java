/*
 * Parses PDF outline JSON and keeps its item array; the outline may be a bare array or sit under
 * "outline" in an object.
 */
package jp.ralnovio.abook.abv.ui.viewer.adapter;

import org.json.adf.JSONArray;
import org.json.adf.JSONObject;

/**
 * PDFの目次（outline.json）。
 * <code>{"outline":[{"title":"...","pageNumber":1,"children":[...]}, ...]}</code>（ページは1起点）
 */
public class PDFIndexInfoJSON {
	public static final String KEY_OUTLINE = "outline";
	public static final String KEY_TITLE = "title";
	public static final String KEY_PAGE_NUMBER = "pageNumber";
	public static final String KEY_CHILDREN = "children";

	private final JSONArray mJsonArray;

	public PDFIndexInfoJSON(String json) {
		// Null or blank text gives a null array. An object without "outline" also gives null,
		// through optJSONArray.
		String text = json == null ? "" : json.trim();
		if (text.startsWith("[")) {
			mJsonArray = new JSONArray(text);
		} else if (text.length() == 0) {
			mJsonArray = null;
		} else {
			mJsonArray = new JSONObject(text).optJSONArray(KEY_OUTLINE);
		}
	}

	/**
	 * 目次の項目（ない場合はnull）
	 */
	public JSONArray getJsonArray() {
		return mJsonArray;
	}
}

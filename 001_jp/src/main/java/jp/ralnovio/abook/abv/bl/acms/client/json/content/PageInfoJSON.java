/*
 * Reads each page's authoring width and height once, in the constructor, into a list indexed from
 * 0, so the first array entry is index 0. The page field is not read: position in the array alone
 * decides the index.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json.content;

import java.util.ArrayList;
import java.util.List;

import org.json.adf.JSONArray;
import org.json.adf.JSONObject;

/**
 * PDFコンテンツのページごとのオーサリングサイズ（pageInfo.json）。
 * <code>{"pages":[{"page":1,"pageWidth":595,"pageHeight":842},...]}</code>
 * ページは先頭から順に並ぶ。
 */
public class PageInfoJSON extends AbstractJSON {
	public static final String KEY_PAGES = "pages";
	public static final String KEY_PAGE_WIDTH = "pageWidth";
	public static final String KEY_PAGE_HEIGHT = "pageHeight";

	/**
	 * 1ページ分のサイズ
	 */
	public static class PageInfoJSONData {
		public int pageWidth;
		public int pageHeight;
	}

	private List<PageInfoJSONData> pages = new ArrayList<PageInfoJSONData>();

	public PageInfoJSON(String data) {
		super(data);
		// Every entry needs pageWidth and pageHeight, and pages must exist. Otherwise the
		// constructor fails with JSONException and no object is made.
		JSONArray array = root.getJSONArray(KEY_PAGES);
		for (int i = 0; i < array.length(); i++) {
			JSONObject page = array.getJSONObject(i);
			PageInfoJSONData pageData = new PageInfoJSONData();
			pageData.pageWidth = page.getInt(KEY_PAGE_WIDTH);
			pageData.pageHeight = page.getInt(KEY_PAGE_HEIGHT);
			pages.add(pageData);
		}
	}

	/**
	 * @param pageIndex 0始まりのページ番号
	 * @return ページのサイズ、範囲外の場合null
	 */
	public PageInfoJSONData getPageData(int pageIndex) {
		// Example: with three pages, index 2 returns the third page, while 3 or -1 returns null.
		if (pageIndex < 0 || pageIndex >= pages.size()) {
			return null;
		}
		return pages.get(pageIndex);
	}
}

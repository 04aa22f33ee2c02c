/*
 * Wraps one page object. On each call, the getters build new LocationJSON, MediaInfoJSON and
 * ActionInfoJSON wrappers over the matching child objects. pageNumber is the only state the class
 * keeps for itself, and it stays 0 until setPageNumber is called.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json.content;

import org.json.adf.JSONObject;

/**
 * コンテンツJSON（ContentJSON.getPageObject）のページオブジェクト1件。
 * <code>{"mediaType":1,"location":{...},"media":{...},"action":{"actionType":3,"objectId":1,...}}</code>
 * ページ番号はJSONに無く、呼び出し側が setPageNumber で設定する。
 */
public class PageObjectJSON extends AbstractJSON {
	public static final String KEY_MEDIA_TYPE = "mediaType";
	public static final String KEY_LOCATION = "location";
	public static final String KEY_MEDIA = "media";
	public static final String KEY_ACTION = "action";

	private int pageNumber;

	public PageObjectJSON(JSONObject root) {
		super(root);
	}

	/**
	 * MediaInfoJSON の *_TYPE
	 */
	public int getMediaType() {
		return root.getInt(KEY_MEDIA_TYPE);
	}

	public LocationJSON getLocation() {
		// Each call makes a new wrapper, but all of them share the same child JSONObject inside
		// root.
		return new LocationJSON(root.getJSONObject(KEY_LOCATION));
	}

	public MediaInfoJSON getMediaInfo() {
		return new MediaInfoJSON(root.getJSONObject(KEY_MEDIA));
	}

	public ActionInfoJSON getActionInfo() {
		return new ActionInfoJSON(root.getJSONObject(KEY_ACTION));
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}
}

/*
 * Wraps one related-content entry and reads its ID and name from root on each call, without
 * caching.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json.content;

import org.json.adf.JSONObject;

/**
 * 関連コンテンツ1件。<code>{"contentId":2,"contentName":"..."}</code>
 */
public class ContentLinkJSON extends AbstractJSON {

	public ContentLinkJSON(JSONObject root) {
		super(root);
	}

	public long getContentId() {
		return root.getLong("contentId");
	}

	public String getContentName() {
		return root.getString("contentName");
	}
}

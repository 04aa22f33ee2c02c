/*
 * Base for readers of JSON stored inside content. It holds the parsed object in root, either built
 * from a string or taken as an object that is already parsed, and subclasses read their values
 * from it.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json.content;

import org.json.adf.JSONObject;

/**
 * コンテンツに含まれるJSON（content.json など）を読むクラスの基底です。
 * 解析したオブジェクトを root に持ち、サブクラスはそこから値を取り出します。
 * 書式が誤っている場合は JSONException（非検査例外）になります。
 */
public abstract class AbstractJSON {

    protected JSONObject root;

    public AbstractJSON(String json) {
        this.root = new JSONObject(json);
    }

    public AbstractJSON(JSONObject root) {
        this.root = root;
    }

    @Override
    public String toString() {
        // Only the JSONObject constructor can leave root null, hence the check.
        return root == null ? "null" : root.toString();
    }
}

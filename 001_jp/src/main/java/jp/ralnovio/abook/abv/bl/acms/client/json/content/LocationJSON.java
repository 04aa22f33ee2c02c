package jp.ralnovio.abook.abv.bl.acms.client.json.content;

import org.json.adf.JSONObject;

/**
 * ページオブジェクトの配置（オーサリングサイズでの座標とサイズ）。
 * <code>{"x":10,"y":20,"width":100,"height":50}</code>
 */
public class LocationJSON extends AbstractJSON {

	public LocationJSON(JSONObject root) {
		super(root);
	}

	public float getX() {
		return (float) root.getDouble("x");
	}

	public float getY() {
		return (float) root.getDouble("y");
	}

	public float getWidth() {
		return (float) root.getDouble("width");
	}

	public float getHeight() {
		return (float) root.getDouble("height");
	}
}

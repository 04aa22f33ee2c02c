/*
 * Reads a page object's placement in authoring size from root on each call.
 */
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

	public int getX() {
		// Read as a double and then cast, so fractions are truncated toward zero. Example: 10.9
		// gives 10, and -0.5 gives 0.
		return (int) root.getDouble("x");
	}

	public int getY() {
		return (int) root.getDouble("y");
	}

	public int getWidth() {
		return (int) root.getDouble("width");
	}

	public int getHeight() {
		return (int) root.getDouble("height");
	}
}

/*
 * Turns one shared marking stroke from JSON into display units. The color is taken as it is, while
 * the constructor multiplies the line width and every point coordinate by scale, so the getters
 * return values ready to draw.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.util.JsonUtil;

import org.json.adf.JSONArray;
import org.json.adf.JSONObject;

/**
 * 会議で共有されるマーキングの描画1件（"marking" の DRAW）。座標と線幅はオーサリングサイズで送られ、
 * scale を掛けて端末の表示サイズにする。
 * <code>{"action":"DRAW","color":-65536,"width":4,"points":[[10,20],[12,24],...]}</code>
 */
public class MarkingJson {
	public static final String KEY_COLOR = "color";
	public static final String KEY_WIDTH = "width";
	public static final String KEY_POINTS = "points";

	private int color;
	private float width;
	private List<float[]> points = new ArrayList<float[]>();

	public MarkingJson(JSONObject json, float scale) {
		color = json.getInt(KEY_COLOR);
		Float w = JsonUtil.getFloat(json, KEY_WIDTH);
		// When getFloat yields null the width counts as 1 before scaling. Example: width 4 at
		// scale 0.5 gives 2, and no width at scale 2 gives 2.
		width = (w == null ? 1f : w) * scale;
		JSONArray array = json.getJSONArray(KEY_POINTS);
		for (int i = 0; i < array.length(); i++) {
			JSONArray point = array.getJSONArray(i);
			// Each point is an array [x, y], and any further elements are not read. Example:
			// [10,20] at scale 1.5 becomes {15, 30}.
			points.add(new float[]{(float) point.getDouble(0) * scale, (float) point.getDouble(1) * scale});
		}
	}

	/** ARGBの色 */
	public int getColor() {
		return color;
	}

	/** 表示サイズの線幅 */
	public float getWidth() {
		return width;
	}

	/** 表示サイズの座標 {x, y} の並び */
	public List<float[]> getPoints() {
		// Returns the list held by this object itself, so changes made by a caller show up in
		// later calls.
		return points;
	}
}

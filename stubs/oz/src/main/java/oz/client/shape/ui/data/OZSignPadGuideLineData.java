/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): the guide line of
 * a sign pad, read from the component's custom UI JSON, e.g.
 *   {"guideline": {"shape": 2, "linetype": 1, "color": "#808080", "thickness": 1}}
 * shape 1 none, 2 base line, 3 rectangle; linetype 0 solid, 1 dashed; thickness in dp.
 */
package oz.client.shape.ui.data;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public class OZSignPadGuideLineData {

	private int m_shapeType = 1;
	private int m_lineType;
	private int m_color = Color.GRAY;
	private float m_thickness = 1;
	private boolean m_valid = true;

	public OZSignPadGuideLineData(String customUIJson) {
		if (customUIJson == null || customUIJson.isEmpty()) {
			return;
		}
		try {
			JSONObject guide = new JSONObject(customUIJson).optJSONObject("guideline");
			if (guide != null) {
				m_shapeType = guide.optInt("shape", 1);
				m_lineType = guide.optInt("linetype", 0);
				m_thickness = (float) guide.optDouble("thickness", 1);
				m_color = Color.parseColor(guide.optString("color", "#808080"));
			}
		} catch (JSONException e) {
			m_valid = false;
		} catch (IllegalArgumentException e) {
			m_valid = false;
		}
	}

	public int getShapeType() {
		return m_shapeType;
	}

	public void setShapeType(int shapeType) {
		m_shapeType = shapeType;
	}

	public int getLineType() {
		return m_lineType;
	}

	public int getColor() {
		return m_color;
	}

	public float getThickness() {
		return m_thickness;
	}

	public boolean isValid() {
		return m_valid && m_thickness > 0;
	}
}

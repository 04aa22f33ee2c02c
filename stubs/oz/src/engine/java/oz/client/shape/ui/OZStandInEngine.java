/*
 * Stand-in for the report viewer's native engine ("ozrv", "skia_android"), reached through the
 * Robolectric shadows beside this file: it opens a form, shows its fields with the given input
 * components and saves what was entered as an .ozd file.
 *
 * Form file and saved document (.ozd) share one plain format, UTF-8 JSON:
 *
 *   {"fields": [
 *     {"id": "switch", "type": "combo", "caption": "Power switch", "x": 40, "y": 60, "w": 240, "h": 28,
 *      "items": ["On", "Off"], "value": ""},
 *     {"id": "result", "type": "toggle", "items": ["Not done", "Done"], "value": "Not done", ...}
 *   ]}
 *
 * Every field has an id, a type (combo: a list to choose from; toggle: a tap moves on to the next
 * item), its rectangle on an A4 page (x, y, w, h in points), its items, and may have a caption
 * (shown while it is empty) and a value (the chosen item, "" = empty). Saving ("save" with
 * export.format=ozd) writes the document with every field's current value to
 * export.path/export.filename.ozd. A file that is missing, not JSON or without "fields" does not open.
 */
package oz.client.shape.ui;

import android.util.Log;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import oz.api.OZReportCommandListener;
import oz.main.MainFrameView;
import oz.main.OZPageView;

public class OZStandInEngine {

	private static final String TAG = "OZViewer";

	/** A field of the open document and the window that shows it. */
	static class Field {
		final JSONObject json;
		final String[] items;
		OZComponentWnd wnd;

		Field(JSONObject json) throws JSONException {
			this.json = json;
			JSONArray a = json.getJSONArray("items");
			items = new String[a.length()];
			for (int i = 0; i < items.length; i++) {
				items[i] = a.getString(i);
			}
		}

		String value() {
			return json.optString("value");
		}

		int indexOf(String v) {
			for (int i = 0; i < items.length; i++) {
				if (items[i].equals(v)) {
					return i;
				}
			}
			return -1;
		}
	}

	private final ViewGroup m_parent;
	private JSONObject m_document;
	private OZPageView m_page;
	private OZReportCommandListener m_listener;

	public OZStandInEngine(ViewGroup parent) {
		m_parent = parent;
	}

	public void setListener(OZReportCommandListener listener) {
		m_listener = listener;
	}

	/** Parameters "key=value" separated by delimiter. */
	public static Map<String, String> parseParams(String param, String delimiter) {
		Map<String, String> map = new HashMap<String, String>();
		for (String entry : param.split(java.util.regex.Pattern.quote(delimiter))) {
			int eq = entry.indexOf('=');
			if (eq > 0) {
				map.put(entry.substring(0, eq), entry.substring(eq + 1));
			}
		}
		return map;
	}

	/** Opens the form file connection.openfile names. */
	public void open(Map<String, String> params) {
		File file = new File(String.valueOf(params.get("connection.openfile")));
		try {
			JSONObject doc = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			JSONArray fields = doc.getJSONArray("fields");
			MainFrameView frame = new MainFrameView(m_parent.getContext());
			m_parent.addView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			m_page = frame.addPage(595, 842);
			for (int i = 0; i < fields.length(); i++) {
				add(new Field(fields.getJSONObject(i)));
			}
			m_document = doc;
		} catch (IOException | JSONException e) {
			Log.e(TAG, "form file not readable: " + file, e);
		}
	}

	public boolean isOpened() {
		return m_document != null;
	}

	private void add(Field f) throws JSONException {
		OZInputComponent comp;
		if ("combo".equals(f.json.getString("type"))) {
			ICComboWnd c = new ICComboWnd(m_parent.getContext());
			for (String item : f.items) {
				c.addComponentText(item);
			}
			c.addComponentTextFlush();
			c.setComponentSelectIndex(f.indexOf(f.value()));
			comp = c;
		} else {
			comp = new ICToggleButtonWnd(m_parent.getContext());
		}
		ShadowOZInputComponent shadow = Shadow.extract(comp);
		shadow.bind(this, f);
		comp.setIsEform(true);
		float x = (float) f.json.getDouble("x"), y = (float) f.json.getDouble("y");
		f.wnd = new OZComponentWnd(m_parent.getContext(), new android.graphics.RectF(x, y, x + (float) f.json.getDouble("w"),
				y + (float) f.json.getDouble("h")), comp, 12);
		f.wnd.setContentDescription(f.json.optString("caption"));
		setValue(f, f.value());
		m_page.addComponent(f.wnd);
	}

	/** The field's value, shown over it (its caption while empty). */
	void setValue(Field f, String value) {
		try {
			f.json.put("value", value);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		f.wnd.setDisplayText(value, f.json.optString("caption"));
	}

	void onSelect(Field f, int index) {
		setValue(f, index >= 0 && index < f.items.length ? f.items[index] : "");
	}

	/** A toggle tap moves on to its next item. */
	void onToggleNext(Field f) {
		onSelect(f, (f.indexOf(f.value()) + 1) % f.items.length);
	}

	/** Writes the document as export.path/export.filename.ozd; 1 when written, -1 when not. */
	public int export(Map<String, String> params) {
		File file = new File(params.get("export.path"), params.get("export.filename") + ".ozd");
		boolean ok = m_document != null && "ozd".equals(params.get("export.format"));
		try {
			if (ok) {
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), m_document.toString(2).getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException | JSONException e) {
			Log.e(TAG, "ozd save failed: " + file, e);
			ok = false;
		}
		if (m_listener != null) {
			m_listener.OZExportCommand("save", String.valueOf(params.get("export.format")), file.getPath(), String.valueOf(ok), "");
		}
		return ok ? 1 : -1;
	}
}

/*
 * Stand-in for the report viewer's native engine ("ozrv", "skia_android"), reached through the
 * Robolectric shadows beside this file: it opens a form, shows its components with the given input
 * components and saves what was entered as an .ozd file.
 *
 * Form file (.ozr) and saved document (.ozd) share one plain format, UTF-8 JSON:
 *
 *   {
 *     "title": "Daily inspection",
 *     "width": 595, "height": 842,         paper size in points (default A4)
 *     "prevnext": true,                    prev/next buttons in the input popups (default true)
 *     "fields": [
 *       {"id": "weather", "type": "combo", "caption": "Weather", "x": 40, "y": 60, "w": 240, "h": 28,
 *        "items": ["Sunny", "Cloudy", "Rain"], "allowEmpty": true, "value": ""},
 *       {"id": "day", "type": "datetime", "pattern": "yyyy-MM-dd", "min": "2000-01-01", "max": "2099-12-31", ...},
 *       {"id": "result", "type": "toggle", "items": ["OK", "NG"], ...},
 *       {"id": "sign", "type": "signpad", ...},
 *       {"id": "memo", "type": "voice", "limit": 60, ...},
 *       {"id": "photo", "type": "imagepicker", ...}
 *     ]
 *   }
 *
 * Every field has an id (unique), a type (combo, datetime, toggle, signpad, voice, imagepicker), its
 * rectangle on the paper (x, y, w, h in points) and may have a caption (shown while it is empty),
 * a tooltip (title of its popup), a fontSize (points, default 12) and a value (text, "" = empty):
 * combo and toggle the chosen item, datetime the date in its pattern, signpad the pad's path data
 * ("data:image/ozvp;...") or a PNG data URL, voice and imagepicker a data URL of the recording or
 * image. Saving ("save" with export.format=ozd) writes the document with every field's current
 * value, plus "savedAt", to export.path/export.filename.ozd. A file that is missing, not JSON or
 * without "fields" does not open.
 */
package oz.client.shape.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oz.api.OZReportCommandListener;
import oz.main.MainFrameView;
import oz.main.OZPageView;
import oz.main.OZStorage;

public class OZStandInEngine {

	private static final String TAG = "OZViewer";
	private static final float A4_WIDTH = 595, A4_HEIGHT = 842;

	/** A field of the open document and the components that show it. */
	static class Field {
		final JSONObject json;
		final String id;
		final String type;
		final RectF rect;
		final String caption;
		final String[] items;
		OZInputComponent comp;
		OZComponentWnd wnd;

		Field(JSONObject json) throws JSONException {
			this.json = json;
			id = json.getString("id");
			type = json.getString("type");
			float x = (float) json.optDouble("x", 0), y = (float) json.optDouble("y", 0);
			rect = new RectF(x, y, x + (float) json.optDouble("w", 200), y + (float) json.optDouble("h", 30));
			caption = json.optString("caption", id);
			JSONArray a = json.optJSONArray("items");
			items = new String[a != null ? a.length() : 0];
			for (int i = 0; i < items.length; i++) {
				items[i] = a.getString(i);
			}
		}

		String value() {
			return json.optString("value", "");
		}

		String tooltip() {
			return json.optString("tooltip", caption);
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
	private final List<Field> m_fields = new ArrayList<Field>();
	private JSONObject m_document;
	private MainFrameView m_frame;
	private OZPageView m_page;
	private OZReportCommandListener m_listener;
	private boolean m_opened;

	public OZStandInEngine(ViewGroup parent) {
		m_parent = parent;
	}

	public void setListener(OZReportCommandListener listener) {
		m_listener = listener;
	}

	/** Parameters "key=value" separated by delimiter, in order. */
	public static Map<String, String> parseParams(String param, String delimiter) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (param == null) {
			return map;
		}
		String sep = delimiter == null || delimiter.isEmpty() ? "\n" : delimiter;
		int from = 0;
		while (from <= param.length()) {
			int to = param.indexOf(sep, from);
			String entry = param.substring(from, to < 0 ? param.length() : to);
			int eq = entry.indexOf('=');
			if (eq > 0) {
				map.put(entry.substring(0, eq).trim(), entry.substring(eq + 1));
			}
			if (to < 0) {
				break;
			}
			from = to + sep.length();
		}
		return map;
	}

	/** The form file the parameters name: connection.openfile, or reportname under the local root. */
	static File formFile(Map<String, String> params) {
		String open = params.get("connection.openfile");
		if (open != null && !open.isEmpty()) {
			return new File(open);
		}
		String name = params.get("connection.reportname");
		if (name == null || name.isEmpty()) {
			return null;
		}
		String root = params.get("repository_agent.local.root_path");
		return root != null ? new File(root, name) : new File(name);
	}

	public boolean open(Map<String, String> params) {
		m_opened = false;
		File file = formFile(params);
		if (file == null || !file.isFile()) {
			Log.e(TAG, "form file not found: " + file);
			return false;
		}
		try {
			JSONObject doc = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			JSONArray fields = doc.getJSONArray("fields");
			m_fields.clear();
			for (int i = 0; i < fields.length(); i++) {
				m_fields.add(new Field(fields.getJSONObject(i)));
			}
			m_document = doc;
		} catch (IOException | JSONException e) {
			Log.e(TAG, "form file not readable: " + file, e);
			return false;
		}
		build();
		m_opened = true;
		return true;
	}

	public boolean isOpened() {
		return m_opened;
	}

	public String getTitle() {
		return m_document != null ? m_document.optString("title", "") : "";
	}

	public float getPaperWidth() {
		return m_document != null ? (float) m_document.optDouble("width", A4_WIDTH) : 0;
	}

	public float getPaperHeight() {
		return m_document != null ? (float) m_document.optDouble("height", A4_HEIGHT) : 0;
	}

	private void build() {
		Context context = m_parent.getContext();
		m_frame = new MainFrameView(context);
		m_parent.addView(m_frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		m_page = m_frame.addPage(getPaperWidth(), getPaperHeight());
		for (Field f : m_fields) {
			OZInputComponent comp = createComponent(context, f);
			if (comp == null) {
				Log.w(TAG, "field of unknown type skipped: " + f.id + " (" + f.type + ")");
				continue;
			}
			f.comp = comp;
			ShadowOZInputComponent shadow = Shadow.extract(comp);
			shadow.bind(this, f);
			comp.setComponentId(f.id);
			comp.setIsEform(true);
			comp.setShowPrevNextBtn(m_document.optBoolean("prevnext", true));
			comp.setTooltipText(f.tooltip());
			f.wnd = new OZComponentWnd(context, f.rect, comp, (float) f.json.optDouble("fontSize", 12));
			f.wnd.setContentDescription(f.caption);
			showValue(f);
			m_page.addComponent(f.wnd);
		}
	}

	private OZInputComponent createComponent(Context context, Field f) {
		String value = f.value();
		if ("combo".equals(f.type)) {
			ICComboWnd c = new ICComboWnd(context);
			for (String item : f.items) {
				c.addComponentText(item);
			}
			c.addComponentTextFlush();
			c.setComponentSelectIndex(f.indexOf(value));
			c.setAllowedEmpty(f.json.optBoolean("allowEmpty", true));
			c.setComponentGravity(Gravity.LEFT);
			return c;
		}
		if ("toggle".equals(f.type)) {
			ICToggleButtonWnd c = new ICToggleButtonWnd(context);
			for (String item : f.items) {
				c.addComponentText(item);
			}
			c.addComponentTextFlush();
			int index = f.indexOf(value);
			c.setComponentSelectIndex(index);
			c.setComponentText(index >= 0 ? f.items[index] : "", false);
			c.setComponentGravity(Gravity.CENTER);
			c.setAllowedEmpty(f.json.optBoolean("allowEmpty", false));
			c.setComponentColor(0xFFFFFF, 0x000000, 255, false);
			return c;
		}
		if ("datetime".equals(f.type)) {
			ICDateTimePickerWnd c = new ICDateTimePickerWnd(context);
			String pattern = f.json.optString("pattern", "yyyy-MM-dd");
			long millis = System.currentTimeMillis();
			boolean empty = value.isEmpty();
			if (!empty) {
				try {
					millis = new SimpleDateFormat(normalizedPattern(c, pattern), OZStorage.getViewerLocale()).parse(value).getTime();
				} catch (ParseException e) {
					empty = true;
				}
			}
			c.setComponentText(pattern, millis, empty);
			c.setMinDate(f.json.optString("min", "1753-01-01"));
			c.setMaxDate(f.json.optString("max", "9998-12-31"));
			c.setAllowedEmpty(f.json.optBoolean("allowEmpty", true));
			return c;
		}
		if ("voice".equals(f.type)) {
			ICVoiceRecorderWnd c = new ICVoiceRecorderWnd(context);
			c.setComponentColor(0xFFFFFF, 0x000000, 255, false);
			c.setComponentText(f.caption, f.json.optString("recordedCaption", f.caption + " \u266a"));
			c.setComponentGravity(Gravity.CENTER, true);
			c.setComponentData(value);
			return c;
		}
		if ("signpad".equals(f.type)) {
			ICSignPadWnd c = new ICSignPadWnd(context);
			c.setComponentColor(0xFFFFFF, 0x000000, 255, false);
			c.setComponentSize(f.rect.width(), f.rect.height());
			c.setSignPadType(ICSignPadWnd.SIGNMODE_DIALOG, ICSignPadWnd.SIGN_VIEW_TYPE_KEEPRATIO);
			c.setComponentGroupName("", 0);
			c.setSignPenColor(0x000000);
			c.setComponentPenWidth(2f, 0f, 2f, false);
			c.setComponentText(f.caption);
			c.setComponentGravity(Gravity.CENTER, true);
			if (value.startsWith("data:image/ozvp")) {
				c.setComponentPath(pathFromData(value, 1f, 1f), 0, value, ICSignPadWnd.SIGN_POINT_EXTBYTES_LENGTH_DEFAULT, ICSignPadWnd.PRESSURE_NONE, null);
			} else if (!value.isEmpty()) {
				c.setSignDrawMode(ICSignPadWnd.SIGNDRAW_BITMAP);
				c.setComponentBitmap(decodeImage(value, 0));
			}
			return c;
		}
		if ("imagepicker".equals(f.type)) {
			ICImagePickerWnd c = new ICImagePickerWnd(context);
			c.setComponentSize(f.rect.width(), f.rect.height());
			if (!value.isEmpty()) {
				c.setComponentImage(decodeImage(value, 0));
			}
			return c;
		}
		return null;
	}

	private static String normalizedPattern(ICDateTimePickerWnd c, String pattern) {
		c.setComponentText(pattern, 0, true);
		return c.m_pattern;
	}

	/* ---- values ---- */

	void setValue(Field f, String value) {
		try {
			f.json.put("value", value != null ? value : "");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		showValue(f);
	}

	/**
	 * What the page shows over a field: combo and datetime their value (or the caption while
	 * empty), signpad and imagepicker their caption while empty; toggle and voice draw their own text.
	 */
	private void showValue(Field f) {
		String v = f.value();
		if ("combo".equals(f.type) || "datetime".equals(f.type)) {
			f.wnd.setDisplayText(v, f.caption);
		} else if ("signpad".equals(f.type) || "imagepicker".equals(f.type)) {
			f.wnd.setDisplayText("", v.isEmpty() ? f.caption : "");
		} else {
			f.wnd.setDisplayText("", "");
		}
		if (m_page != null) {
			m_page.repaint();
		}
	}

	void onComboSelect(Field f, int index) {
		setValue(f, index >= 0 && index < f.items.length ? f.items[index] : "");
	}

	/** A toggle tap moves on to its next item. */
	void onToggleNext(Field f) {
		if (f.items.length == 0) {
			return;
		}
		ICToggleButtonWnd c = (ICToggleButtonWnd) f.comp;
		int index = (f.indexOf(f.value()) + 1) % f.items.length;
		c.setComponentSelectIndex(index);
		c.setComponentText(f.items[index], c.isTextBold());
		setValue(f, f.items[index]);
	}

	void onDateChosen(Field f, long millis, boolean isEmpty) {
		ICDateTimePickerWnd c = (ICDateTimePickerWnd) f.comp;
		String pattern = f.json.optString("pattern", "yyyy-MM-dd");
		c.setComponentText(pattern, millis, isEmpty);
		setValue(f, isEmpty ? "" : new SimpleDateFormat(c.m_pattern, OZStorage.getViewerLocale()).format(new Date(millis)));
	}

	void onSignBitmap(Field f, Bitmap bitmap) {
		setValue(f, bitmap != null ? "data:image/png;base64," + Base64.encodeToString(png(bitmap), Base64.NO_WRAP) : "");
	}

	/** The component's state as its value (after nativeUpdateIC). */
	void commit(Field f) {
		OZInputComponent c = f.comp;
		if (c instanceof ICComboWnd) {
			onComboSelect(f, ((ICComboWnd) c).m_selectedIndex);
		} else if (c instanceof ICImagePickerWnd) {
			Bitmap image = ((ICImagePickerWnd) c).getComponentImage();
			if (image == null) {
				setValue(f, "");
			}
		} else if (c instanceof ICSignPadWnd) {
			ICSignPadWnd s = (ICSignPadWnd) c;
			if (s.isSignDrawBitmapMode()) {
				onSignBitmap(f, s.getSignBitmap());
			} else {
				setValue(f, s.hasSignPathData() ? s.getImagePathData() : "");
			}
		}
	}

	/** The gallery's answer for the image picker that asked; isNull when no image was chosen. */
	public void onPickedImage(boolean isNull, byte[] data, String path, int rotation) {
		ICImagePickerWnd picker = ICImagePickerWnd.takeGalleryOwner();
		if (picker == null || isNull || data == null) {
			return;
		}
		for (Field f : m_fields) {
			if (f.comp == picker) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bitmap == null) {
					return;
				}
				picker.isUpdateValue = true;
				picker.setComponentImage(rotate(bitmap, rotation));
				setValue(f, "data:" + imageMime(data, path) + ";base64," + Base64.encodeToString(data, Base64.NO_WRAP));
			}
		}
	}

	/* ---- prev/next ---- */

	Field neighbour(Field f, boolean next) {
		int i = m_fields.indexOf(f);
		for (int j = next ? i + 1 : i - 1; j >= 0 && j < m_fields.size(); j += next ? 1 : -1) {
			if (m_fields.get(j).comp != null) {
				return m_fields.get(j);
			}
		}
		return null;
	}

	/** Opens the component before or after f, as its popup's prev/next button asks. */
	void openNeighbour(Field f, boolean next) {
		Field n = neighbour(f, next);
		if (n != null) {
			n.comp.addStatus(OZInputComponent.STATUS_PREVNEXT);
			n.comp.OnShowPrevNextClick();
		}
	}

	ICSignPadWnd[] signGroup(Field f) {
		return new ICSignPadWnd[]{(ICSignPadWnd) f.comp};
	}

	/* ---- save ---- */

	/** Writes the document as export.path/export.filename.ozd; 1 when written, -1 when not. */
	public int export(Map<String, String> params) {
		String format = params.get("export.format");
		String dir = params.get("export.path");
		String name = params.get("export.filename");
		if (!m_opened || !"ozd".equalsIgnoreCase(format) || dir == null || dir.isEmpty() || name == null || name.isEmpty()) {
			notifyExport(format, null, false);
			return -1;
		}
		File file = new File(dir, name + ".ozd");
		try {
			byte[] data = exportBytes();
			File parent = file.getParentFile();
			if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
				throw new IOException("cannot create " + parent);
			}
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException | JSONException e) {
			Log.e(TAG, "ozd save failed: " + file, e);
			notifyExport(format, file, false);
			return -1;
		}
		notifyExport(format, file, true);
		return 1;
	}

	/** The document with the entered values, as an .ozd. */
	public byte[] exportBytes() throws JSONException {
		JSONObject out = new JSONObject(m_document.toString());
		out.put("savedAt", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(new Date()));
		return out.toString(2).getBytes(StandardCharsets.UTF_8);
	}

	private void notifyExport(String format, File file, boolean ok) {
		if (m_listener != null) {
			m_listener.OZExportCommand("save", format != null ? format : "", file != null ? file.getPath() : "", String.valueOf(ok), "");
		}
	}

	/** Closes whatever popup a component has open. */
	public void closeAll() {
		if (m_page != null && m_page.getOpenComponent() != null) {
			m_page.getOpenComponent().closeComponent();
		}
	}

	public void dispose() {
		closeAll();
		if (m_frame != null) {
			m_frame.removeAllObject();
			if (m_frame.getParent() instanceof ViewGroup) {
				((ViewGroup) m_frame.getParent()).removeView(m_frame);
			}
		}
		m_fields.clear();
		m_opened = false;
	}

	/* ---- sign path data ---- */

	/** The path of sign path data ("M x y [#extra] L x y ..."), scaled. */
	static Path pathFromData(String data, float scaleX, float scaleY) {
		Path path = new Path();
		fillPath(path, data, scaleX, scaleY);
		return path;
	}

	static void fillPath(Path path, String data, float scaleX, float scaleY) {
		path.reset();
		if (data == null) {
			return;
		}
		int m = data.indexOf('M');
		if (m < 0) {
			return;
		}
		String[] tokens = data.substring(m).trim().split("\\s+");
		for (int i = 0; i + 1 < tokens.length; i++) {
			String t = tokens[i];
			char cmd = t.charAt(0);
			if ((cmd != 'M' && cmd != 'L') || t.length() < 2) {
				continue;
			}
			try {
				float x = Float.parseFloat(t.substring(1)) * scaleX;
				float y = Float.parseFloat(tokens[i + 1]) * scaleY;
				if (cmd == 'M') {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
				i++;
			} catch (NumberFormatException e) {
				// not a point
			}
		}
	}

	/* ---- images ---- */

	private static Bitmap decodeImage(String dataUrl, int rotation) {
		int comma = dataUrl.indexOf(";base64,");
		if (comma < 0) {
			return null;
		}
		byte[] data = Base64.decode(dataUrl.substring(comma + ";base64,".length()), Base64.NO_WRAP);
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		return bitmap != null ? rotate(bitmap, rotation) : null;
	}

	private static Bitmap rotate(Bitmap bitmap, int rotation) {
		if (rotation == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.setRotate(rotation);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	private static byte[] png(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static String imageMime(byte[] data, String path) {
		if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
			return "image/png";
		}
		if (path != null && path.toLowerCase(Locale.ENGLISH).endsWith(".png")) {
			return "image/png";
		}
		return "image/jpeg";
	}
}

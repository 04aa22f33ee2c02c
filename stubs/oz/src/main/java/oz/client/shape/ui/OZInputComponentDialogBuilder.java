/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): builds the popup
 * of an input component. The custom view it builds has these view ids:
 *
 *   9999  root (vertical)
 *     10000  top area (vertical)
 *       11000  title row: 11221 title text, 11121 end spacer
 *       11200  button bar: 11210 left group, 11220 middle group (takes the free width), 11230 right group
 *       11100  second row (shown when the bar is split, see OZInputComponent.onDialogChangeOrientationResult)
 *     12000  content (vertical)
 *
 * Views and buttons go into one of the groups (or 12000) by id, ordered by their position and then
 * by the order they were added. setUseCustomTitle(0) leaves the title row out (the AlertDialog
 * builder's own title is used then); any other value shows it.
 */
package oz.client.shape.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import oz.main.OZStorage;
import oz.util.OZButton;

public class OZInputComponentDialogBuilder {

	private static final int NO_CUSTOM_TITLE = 0;
	private static final int TITLE_DEFAULT = -1;

	private final OZInputComponent m_component;
	private final Context m_context;
	private final AlertDialog.Builder m_builder;
	private final List<Entry> m_entries = new ArrayList<Entry>();

	private boolean m_useCustomView;
	private int m_customTitle = TITLE_DEFAULT;
	private String m_title;
	private int m_titleColor = Color.BLACK;
	private float m_titleSize;
	private int m_titleAlign = -1;
	private int m_minWidth;
	private Dialog m_dialog;

	private static final class Entry {
		final View view;
		final int groupId;
		final int position;
		final int order;

		Entry(View view, int groupId, int position, int order) {
			this.view = view;
			this.groupId = groupId;
			this.position = position;
			this.order = order;
		}
	}

	public OZInputComponentDialogBuilder(OZInputComponent component, Context context) {
		m_component = component;
		m_context = context;
		m_builder = new AlertDialog.Builder(context);
		m_titleSize = getDefaultTitleTextSize();
	}

	public AlertDialog.Builder getBuilder() {
		return m_builder;
	}

	public void setUseCustomView(boolean useCustomView) {
		m_useCustomView = useCustomView;
	}

	public void setUseCustomTitle(int customTitle) {
		m_customTitle = customTitle;
	}

	public void setTitle(String title) {
		m_title = title;
	}

	public void setTitleTextColor(int color) {
		m_titleColor = color;
	}

	public void setTitleTextSize(float size) {
		m_titleSize = size;
	}

	public float getDefaultTitleTextSize() {
		return m_component != null ? m_component.getOZInputComponentTitleTextSize() : 21f;
	}

	public void setTitleTextAlign(int gravity) {
		m_titleAlign = gravity;
	}

	public void setMinWidth(int minWidth) {
		m_minWidth = minWidth;
	}

	public void addView(View view, int groupId) {
		addView(view, groupId, 0);
	}

	public void addView(View view, int groupId, int position) {
		m_entries.add(new Entry(view, groupId, position, m_entries.size()));
	}

	public void addButton(OZButton button, int groupId, final DialogInterface.OnClickListener listener) {
		addButton(button, groupId, 0, toViewListener(listener, DialogInterface.BUTTON_NEUTRAL));
	}

	public void addButton(OZButton button, int groupId, View.OnClickListener listener) {
		addButton(button, groupId, 0, listener);
	}

	public void addButton(OZButton button, int groupId, int position, View.OnClickListener listener) {
		button.setOnClickListener(listener);
		addView(button, groupId, position);
	}

	public void addPrevNextButton(OZButton prev, OZButton next, int prevGroupId, int nextGroupId,
			DialogInterface.OnClickListener prevListener, DialogInterface.OnClickListener nextListener) {
		addPrevNextButton(prev, next, prevGroupId, nextGroupId, 0, 0,
				toViewListener(prevListener, DialogInterface.BUTTON_NEGATIVE), toViewListener(nextListener, DialogInterface.BUTTON_POSITIVE));
	}

	public void addPrevNextButton(OZButton prev, OZButton next, int prevGroupId, int nextGroupId,
			View.OnClickListener prevListener, View.OnClickListener nextListener) {
		addPrevNextButton(prev, next, prevGroupId, nextGroupId, 0, 0, prevListener, nextListener);
	}

	/** A button stays without listener while there is no component in its direction. */
	public void addPrevNextButton(OZButton prev, OZButton next, int prevGroupId, int nextGroupId, int prevPosition, int nextPosition,
			View.OnClickListener prevListener, View.OnClickListener nextListener) {
		boolean hasPrev = m_component == null || m_component.isShowPrevBtn();
		boolean hasNext = m_component == null || m_component.isShowNextBtn();
		OZStorage.setOZButtonOnClickListener(prev, prevListener, hasPrev);
		OZStorage.setOZButtonOnClickListener(next, nextListener, hasNext);
		addView(prev, prevGroupId, prevPosition);
		addView(next, nextGroupId, nextPosition);
	}

	private View.OnClickListener toViewListener(final DialogInterface.OnClickListener listener, final int which) {
		if (listener == null) {
			return null;
		}
		return new View.OnClickListener() {
			public void onClick(View v) {
				listener.onClick(m_dialog, which);
			}
		};
	}

	private boolean showsTitleRow() {
		if (m_customTitle == NO_CUSTOM_TITLE) {
			return false;
		}
		return m_customTitle != TITLE_DEFAULT || (m_title != null && m_title.length() > 0);
	}

	public View createCustomView() {
		LinearLayout root = vertical(9999);
		root.setBackgroundColor(Color.WHITE);
		root.setMinimumWidth(m_minWidth);

		LinearLayout top = vertical(10000);
		root.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout titleRow = horizontal(11000);
		titleRow.setGravity(Gravity.CENTER_VERTICAL);
		TextView title = new TextView(m_context);
		title.setId(11221);
		title.setText(m_title != null ? m_title : "");
		title.setTextColor(m_titleColor);
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, m_titleSize);
		int align = m_titleAlign != -1 ? m_titleAlign : (m_component != null ? m_component.getOZInputComponentTitleTextAlign() : -1);
		title.setGravity(align != -1 ? align : Gravity.CENTER);
		title.setPadding(OZStorage.padding_10, OZStorage.padding_5, OZStorage.padding_10, OZStorage.padding_5);
		titleRow.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		View titleEnd = new View(m_context);
		titleEnd.setId(11121);
		titleRow.addView(titleEnd, new LinearLayout.LayoutParams(0, 0));
		titleRow.setVisibility(showsTitleRow() ? View.VISIBLE : View.GONE);
		top.addView(titleRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout bar = horizontal(11200);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout left = horizontal(11210);
		LinearLayout middle = horizontal(11220);
		middle.setGravity(Gravity.CENTER);
		LinearLayout right = horizontal(11230);
		right.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		bar.addView(left, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		bar.addView(middle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		bar.addView(right, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		top.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout secondRow = horizontal(11100);
		secondRow.setVisibility(View.GONE);
		top.addView(secondRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout content = vertical(12000);
		root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		List<Entry> sorted = new ArrayList<Entry>(m_entries);
		Collections.sort(sorted, new Comparator<Entry>() {
			public int compare(Entry a, Entry b) {
				return a.position != b.position ? (a.position < b.position ? -1 : 1) : (a.order < b.order ? -1 : (a.order == b.order ? 0 : 1));
			}
		});
		for (Entry e : sorted) {
			ViewGroup group = (ViewGroup) root.findViewById(e.groupId);
			if (group == null) {
				group = content;
			}
			if (e.view.getParent() instanceof ViewGroup) {
				((ViewGroup) e.view.getParent()).removeView(e.view);
			}
			if (e.view.getLayoutParams() != null) {
				group.addView(e.view, e.view.getLayoutParams());
			} else if (group == content) {
				group.addView(e.view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			} else {
				group.addView(e.view);
			}
		}
		return root;
	}

	/** The popup: the custom view in a plain dialog, or the AlertDialog the caller set up. */
	public Dialog create() {
		if (!m_useCustomView) {
			m_dialog = m_builder.create();
			return m_dialog;
		}
		Dialog dialog = new Dialog(m_context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_dialog = dialog;
		dialog.setContentView(createCustomView());
		return dialog;
	}

	private LinearLayout vertical(int id) {
		LinearLayout layout = new LinearLayout(m_context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setId(id);
		return layout;
	}

	private LinearLayout horizontal(int id) {
		LinearLayout layout = vertical(id);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		return layout;
	}
}

/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): a form component
 * as placed on a page. It covers the component's rectangle, shows the text the engine renders for
 * it (the value, or the field's caption as a hint while empty) and opens its input component when
 * tapped. OZPageView draws the input component through it.
 */
package oz.client.shape.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class OZComponentWnd extends TextView {

	private final RectF m_docRect;
	private final OZInputComponent m_input;
	private final float m_fontSize;

	/**
	 * @param docRect  the component's rectangle on the paper, in points
	 * @param input    its input component, or null for a component without input
	 * @param fontSize text size in points
	 */
	public OZComponentWnd(Context context, RectF docRect, OZInputComponent input, float fontSize) {
		super(context);
		m_docRect = new RectF(docRect);
		m_input = input;
		m_fontSize = fontSize;
		setBackgroundColor(Color.TRANSPARENT);
		setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		setSingleLine(true);
		setPadding(4, 0, 4, 0);
		if (input != null) {
			setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					m_input.onTouchDirect();
				}
			});
		}
	}

	public RectF getDocRect() {
		return m_docRect;
	}

	public OZInputComponent getInputComponent() {
		return m_input;
	}

	public float getFontSize() {
		return m_fontSize;
	}

	/** Shows the value, or the caption in grey while the value is empty. */
	public void setDisplayText(String value, String caption) {
		boolean empty = value == null || value.length() == 0;
		setText(empty ? (caption != null ? caption : "") : value);
		setTextColor(empty ? Color.GRAY : Color.BLACK);
	}

	/** Delay (ms) before a zoomed sign pad opens over this component: none. */
	public long getReplyShowTimeDelay() {
		return 0;
	}

	public void drawInput(Canvas canvas, RectF rect, float scale) {
		m_input.realDraw(canvas, rect.left, rect.top, rect.right, rect.bottom, scale, (int) m_fontSize, Typeface.DEFAULT);
	}
}

/*
 * An image button that can draw a caption over its image, centred, white, bold and shadowed.
 * setText stores the caption and asks for a redraw, and onDraw paints it on top of the image at a
 * size worked out from the button's own size.
 */
package jp.ralnovio.abook.abv.ui.viewer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageButton;

/**
 * ページ上のオブジェクト（リンク・動画・アンケート等）のボタン。
 * 画像の上に文字（アンケート・テスト・クイズの名前など）を中央に重ねて表示できます。
 */
public class ActionButton extends ImageButton {

	private String mText;
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ActionButton(Context context) {
		super(context);
		// Zero padding with FIT_XY stretches the image over the whole button, so the caption is
		// centred on the image itself.
		setPadding(0, 0, 0, 0);
		setScaleType(ScaleType.FIT_XY);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setFakeBoldText(true);
		mTextPaint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
	}

	public void setText(String text) {
		mText = text;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A null or empty caption leaves just the image.
		if (mText == null || mText.length() == 0) {
			return;
		}
		// ボタンの高さの3分の1の文字で、幅に収まらなければ縮める
		float textSize = getHeight() / 3f;
		mTextPaint.setTextSize(textSize);
		float textWidth = mTextPaint.measureText(mText);
		// Example: a button 90 px high and 100 px wide starts with 30 px text; if the caption
		// measures 120 px, the limit is 90 px, so the size becomes 30 * 90 / 120 = 22.5 px. The
		// textWidth > 0 check keeps the division away from zero.
		if (textWidth > getWidth() * 0.9f && textWidth > 0) {
			mTextPaint.setTextSize(textSize * getWidth() * 0.9f / textWidth);
		}
		// Ascent is negative and descent positive, so subtracting their average from half the
		// height puts the middle of the glyphs on the vertical centre.
		float y = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
		canvas.drawText(mText, getWidth() / 2f, y, mTextPaint);
	}
}

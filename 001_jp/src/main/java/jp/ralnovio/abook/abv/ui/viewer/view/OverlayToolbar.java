/*
 * Static helpers that build a horizontal, vertically centred bar with a chosen background, then
 * append buttons with white text and transparent backgrounds. Call create first, then addButton
 * once per button; buttons line up left to right in call order, each at its own wrap-content size.
 */
package jp.ralnovio.abook.abv.ui.viewer.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * ページの上に重ねる画面（マーキング、アンケート）の、文字のボタンを横に並べた道具バー。
 */
final class OverlayToolbar {

	/**
	 * Private so the class is used only through its static methods.
	 */
	private OverlayToolbar() {
	}

	static LinearLayout create(Context context, int backgroundColor) {
		LinearLayout toolbar = new LinearLayout(context);
		toolbar.setOrientation(LinearLayout.HORIZONTAL);
		toolbar.setGravity(Gravity.CENTER_VERTICAL);
		toolbar.setBackgroundColor(backgroundColor);
		return toolbar;
	}

	static Button addButton(LinearLayout toolbar, String text, View.OnClickListener listener) {
		Button button = new Button(toolbar.getContext());
		button.setText(text);
		button.setTextColor(Color.WHITE);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setOnClickListener(listener);
		toolbar.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return button;
	}
}

/*
 * Styles an end-call image button with the end icon, small padding and fit-center scaling. The
 * bottom padding is 5 pixels larger than the other sides.
 */
package com.mb.gui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.view.ABVImageButton;

public class EndCallButton extends ABVImageButton {

	public EndCallButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.ic_end_btn);
		int padding = getResources().getDimensionPixelSize(R.dimen.space_small);
		setPadding(padding, padding, padding, padding+5);
		setScaleType(ImageView.ScaleType.FIT_CENTER);
	}
}

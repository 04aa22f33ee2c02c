/*
 * A compound view that inflates a call menu into itself and switches between a collapsed state,
 * where only the show button is visible, and an expanded menu panel. The constructor wires clicks
 * to onClick, which changes the visibility of the show button and the menu panel and forwards a
 * reduction click to the registered PhoneCallActionListenner.
 */
package com.mb.gui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import jp.ralnovio.abook.abv.launcher.android.R;

public class VideoMenu extends LinearLayout implements View.OnClickListener {

	Context mContext = null;

	public VideoMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.voip_label_videomenu, this, true);
		findViewById(R.id.ibt_show).setOnClickListener(this);
		findViewById(R.id.ibt_hide).setOnClickListener(this);
		findViewById(R.id.tv_menu).setOnClickListener(this);
		// Running the hide branch once leaves the menu collapsed at start: the show button is
		// visible and linear_menu is gone. It must come after inflate, or the views would not
		// exist yet.
		onClick(findViewById(R.id.ibt_hide));
		findViewById(R.id.showContentList).setOnClickListener(this);
		findViewById(R.id.reduction).setOnClickListener(this);
	}

	/**
	 * A reduction click calls this listener directly, so it must be set before that button can be
	 * pressed.
	 */
	PhoneCallActionListenner mListener;

	public void setOnePhoneCallActionListenner(PhoneCallActionListenner listenner) {
		mListener = listenner;
	}


	public void onClick(View view) {
		if (view.getId() == R.id.ibt_show) {
			findViewById(R.id.ibt_show).setVisibility(View.GONE);
			findViewById(R.id.linear_menu).setVisibility(View.VISIBLE);
		} else if (view.getId() == R.id.ibt_hide) {
			findViewById(R.id.ibt_show).setVisibility(View.VISIBLE);
			findViewById(R.id.linear_menu).setVisibility(View.GONE);
		} else if (view.getId() == R.id.reduction) {
			// Only the reduction item reaches the listener; show and hide are handled entirely
			// inside this view.
			mListener.layoutReduction();
		}
	}

	public interface PhoneCallActionListenner {
		public void layoutReduction();
	}
}

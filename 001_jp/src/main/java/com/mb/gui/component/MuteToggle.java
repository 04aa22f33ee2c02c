/*
 * A button that mutes or unmutes the outgoing audio channel in MediaEngineAudioDB; selected means
 * muted.
 */
package com.mb.gui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.mb.mediaengine.MediaEngineAudioDB;

import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.view.ABVImageButton;

public class MuteToggle extends ABVImageButton implements View.OnClickListener {

	public MuteToggle(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.btn_mute);
		setOnClickListener(this);
		int padding = getResources().getDimensionPixelSize(R.dimen.space_small);
		setPadding(padding, padding, padding, padding);
		setScaleType(ImageView.ScaleType.FIT_CENTER);
		
	}

	@Override
	public void onClick(View v) {
		// Flips the stored mute flag and sets the selected state to the new value in the same
		// step.
		if (MediaEngineAudioDB.isSendChannelMute() == true) {
			MediaEngineAudioDB.setSendChannelMute(false);
			setSelected(false);
		} else {
			MediaEngineAudioDB.setSendChannelMute(true);
			setSelected(true);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Re-syncs with the stored flag, which may have changed while the view was detached.
		setSelected(MediaEngineAudioDB.isSendChannelMute());
	}
}

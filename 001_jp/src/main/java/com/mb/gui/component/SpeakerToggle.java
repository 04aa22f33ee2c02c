/*
 * A speakerphone button whose selected state mirrors the speaker flag in MediaEngineAudioDB. A
 * click flips the speakerphone only when neither a wired nor a Bluetooth headset is connected. The
 * static update lets other code refresh the attached button after the speaker state changes
 * elsewhere.
 */
package com.mb.gui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.mb.api.VideoPhone;
import com.mb.item.HeadsetManager;
import com.mb.mediaengine.MediaEngineAudioDB;
import com.mb.mediaengine.MediaEngineAudioWrapper;
import com.mb.voipclient.Option;

import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.view.ABVImageButton;

public class SpeakerToggle extends ABVImageButton implements View.OnClickListener {
	static final String     LOG_TAG = SpeakerToggle.class.getSimpleName();
	/**
	 * Last constructed or attached instance, cleared on detach, so the static update can refresh it from other classes.
	 */
	static SpeakerToggle me = null;

	public SpeakerToggle(Context context, AttributeSet attrs) {
		super(context, attrs);
		me = this;
		setImageResource(R.drawable.video_icon_speaker);
		setBackgroundResource(android.R.color.transparent);
		setScaleType(ImageView.ScaleType.FIT_CENTER);
		setOnClickListener(this);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		me = this;
		update();
	}

	@Override
	protected void onDetachedFromWindow() {
		if (me == this) {
			me = null;
		}
		super.onDetachedFromWindow();
	}
	
	static public void update(){
		if(null != me){
			me.setSelected(MediaEngineAudioDB.isbIsSpeakerOn());
		}
	}

	@Override
	public void onClick(final View v) {
		boolean isOn = MediaEngineAudioDB.isbIsSpeakerOn();

		int audioRecordDeviceManagerId = MediaEngineAudioWrapper.getAudioReceiverChannelID();
		boolean isHead = (HeadsetManager.isConnectedHeadset() || HeadsetManager.isConnectedBluetooth());
		// With a headset connected, the click changes nothing but still refreshes the icon.
		if(!isHead){
			if (isOn) {
				MediaEngineAudioWrapper.enableSpeakerphone(false);
			} else {
				MediaEngineAudioWrapper.enableSpeakerphone(true);
			}
			// When Option.PHONE is false, the receiver channel is muted (1) as the speaker is
			// turned off and unmuted (0) as it is turned on.
			if (Option.PHONE == false) {
				if (isOn) {
					VideoPhone.setMute(audioRecordDeviceManagerId, 1);
				} else {
					VideoPhone.setMute(audioRecordDeviceManagerId, 0);
				}
			}
		}
		// The icon is read back from the stored flag rather than set from isOn.
		update();
	}

}

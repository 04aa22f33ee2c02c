/*
 * Static wrappers over AudioManager audio focus for the music stream: requestFocus asks for
 * lasting focus, requestTransient for short-term focus, and abandonFocus releases it. The listener
 * passed to a request must be the same instance later passed to abandonFocus, since AudioManager
 * matches the release by listener.
 */
package com.mb.usb.binterface;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;

public class AudioFocusUtils {

	/**
	 * 
	 * @param context Context
	 * @param onAudioFocusChangeListener focus를 받는 객체
	 * @return focus 요청 성공 유무
	 */
	public static boolean requestFocus(Context context, OnAudioFocusChangeListener onAudioFocusChangeListener) {
		
		AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		int nFocusReqResult = mAudioManager.requestAudioFocus(onAudioFocusChangeListener,
   		        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		
		// requestAudioFocus returns 0 (AUDIOFOCUS_REQUEST_FAILED) on refusal, so any nonzero
		// result counts as success.
		return (nFocusReqResult != 0);
	}
	
	public static boolean requestTransient(Context context, OnAudioFocusChangeListener onAudioFocusChangeListener) {
		
		AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		int nFocusReqResult = mAudioManager.requestAudioFocus(onAudioFocusChangeListener,
   		        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		
		return (nFocusReqResult != 0);
	}
	
	/**
	 * 사용완료했다고 알려주기
	 * @param context Context
	 * @param onAudioFocusChangeListener focus를 받는 객체
	 */
	public static void abandonFocus(Context context, OnAudioFocusChangeListener onAudioFocusChangeListener) {
		AudioManager mAudioManager =	(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mAudioManager.abandonAudioFocus(onAudioFocusChangeListener);
	}
}

/*
 * Central static store of audio settings for the media engine. Some values live in fields here:
 * the speaker flags, VAD, send mute, codec and SILK defaults. The rest, such as device buffer
 * sizes, delay, output mode, sample rate, gains, AEC, AGC and noise suppression, are read and
 * written straight through to MBVoipGlobalDB. MBAudioDeviceAndroid reads the buffer sizes in its
 * Init methods and uses the two speaker flags to apply speaker mode once per playback session.
 * Setters that return an int hand back MBVoipGlobalDB's result unchanged.
 */
package com.mb.mediaengine;

import com.mb.api.VideoPhone;
import com.mb.config.MBVoipGlobalDB;

/**
 * 媒体引擎声音数据类
 */
public class MediaEngineAudioDB {

	static String LOG_TAG = MediaEngineAudioDB.class.getSimpleName();

	/**
	 * Public switches that callers change directly; no method in this class reads them.
	 */
	public static int ME_Used_Audio_PLC = 1;
	public static int ME_Used_Java_Audio_Device = 1;

	/**
	 * Speaker setting, on by default; PlayAudio applies it to the device only while
	 * bEableSpeakerAfterInitPlay is false.
	 */
	private static boolean bIsSpeakerOn = true;
	/**
	 * Becomes true once speaker mode has been applied after playback started; StopPlayback sets it
	 * back to false.
	 */
	private static boolean bEableSpeakerAfterInitPlay = false;

	/**
	 * Defaults returned by the two getters below; because they are public, they can also be
	 * changed directly.
	 */
	public static int iSILKSample = 8000;
	public static int iSILKTargetBitrate = 15000;

	public static int getISILKSample() {
		return iSILKSample;
	}

	public static int getISILKTargetBitrate() {
		return iSILKTargetBitrate;
	}

	/** 播放开始后是否已启用Speaker */
	public static boolean isbEableSpeakerAfterInitPlay() {
		return bEableSpeakerAfterInitPlay;
	}

	/** 设置播放开始后是否已启用Speaker */
	public static void setbEableSpeakerAfterInitPlay(boolean bEableSpeakerAfterInitPlay) {
		MediaEngineAudioDB.bEableSpeakerAfterInitPlay = bEableSpeakerAfterInitPlay;
	}

	/** 是否启用Speaker */
	public static boolean isbIsSpeakerOn() {
		return bIsSpeakerOn;
	}

	/** 设置是否启用Speaker */
	public static void setbIsSpeakerOn(boolean bIsSpeakerOn) {
		MediaEngineAudioDB.bIsSpeakerOn = bIsSpeakerOn;
	}

	/** 获取当前录音接口Buffer大小 */
	public static int getAudioRecordDeviceBuffSize() {
		// The value may be below the platform minimum; InitRecording raises it when the minimum
		// check is on.
		return MBVoipGlobalDB.getRecordBuffer();
	}

	/** 设置当前录音Buffer大小 */
	public static void setAudioRecordDeviceBuffSize(int audioRecordDeviceBuffSize) {
		MBVoipGlobalDB.setRecordBuffer(audioRecordDeviceBuffSize);
	}

	/** 获取当前播放接口Buffer大小 */
	public static int getAudioTrackDeviceBuffSize() {
		// As with the record size, InitPlayback raises this to the platform minimum when the check
		// is on.
		return MBVoipGlobalDB.getTrackBuffer();
	}

	/** 设置当前播放接口Buffer大小 */
	public static void setAudioTrackDeviceBuffSize(int audioTrackDeviceBuffSize) {
		MBVoipGlobalDB.setTrackBuffer(audioTrackDeviceBuffSize);
	}

	/** 获取默认延时数量 */
	public static int getDefaultAudioDelay() {
		return MBVoipGlobalDB.getAudioDelay();
	}

	/** 设置默认延时数量 */
	public static void setDefaultAudioDelay(int defaultAudioDelay) {
		MBVoipGlobalDB.setAudioDelay(defaultAudioDelay);
	}

	/** 获取当前的Audio输出模式 */
	public static int getCurrentAudioMode() {
		return MBVoipGlobalDB.getAudioMode();
	}

	/** 设置当前的Audio输出模式 */
	public static void setCurrentAudioMode(int currentAudioMode) {
		MBVoipGlobalDB.setAudioMode(currentAudioMode);
	}

	/** 获取音频采样率 */
	public static int getAudioSampleRate() {
		return MBVoipGlobalDB.getAudioSampleRate();
	}

	/** 设置音频采样率 */
	public static int setAudioSampleRate(int iAudioSampleRate) {
		return MBVoipGlobalDB.setAudioSampleRate(iAudioSampleRate);
	}

	// 是否启用发送端的VAD语音检测
	private static boolean iVad = false;

	public static boolean isVad() {
		return iVad;
	}

	public static void setVad(boolean iVad) {
		MediaEngineAudioDB.iVad = iVad;
	}

	// 是否静音
	private static boolean bSendAudioMute = false;

	public static boolean isSendChannelMute() {
		return bSendAudioMute;
	}

	public static void setSendChannelMute(boolean bSendAudioMute) {
		MediaEngineAudioDB.bSendAudioMute = bSendAudioMute;

		// Besides storing the flag, this pushes it to the native sender channel as 1 for muted and
		// 0 for not, so the two stay in step.
		VideoPhone.setMute(MediaEngineAudioWrapper.getAudioSenderChannelID(), bSendAudioMute ? 1 : 0);
	}

	/**
	 * A VAD switch separate from iVad; setting one leaves the other unchanged.
	 */
	private static boolean iVad_SP = false;

	public static boolean isVad_SP() {
		return iVad_SP;
	}

	public static void setVad_SP(boolean iVad) {
		MediaEngineAudioDB.iVad_SP = iVad;
	}

	/**
	 * The _SP accessors go through their own MBVoipGlobalDB methods, apart from the plain gain
	 * accessors below.
	 */
	public static float getSoftSpeakerVolume_SP() {
		return MBVoipGlobalDB.getSpeakerVolume_SP();
	}

	public static float getMicGainBeforeAECVolume_SP() {
		return MBVoipGlobalDB.getMicGainBeforeVolume_SP();
	}

	public static float getMicGainAfterAECVolume_SP() {
		return MBVoipGlobalDB.getMicGainAfterVolume_SP();
	}

	public static int setSoftSpeakerVolume_SP(float gain) {
		return MBVoipGlobalDB.setSpeakerVolume_SP(gain);
	}

	public static int setMicGainBeforeAECVolume_SP(float gain) {
		return MBVoipGlobalDB.setMicGainBeforeVolume_SP(gain);
	}

	public static int setMicGainAfterAECVolume_SP(float gain) {
		return MBVoipGlobalDB.setMicGainAfterValue_SP(gain);
	}

	/** 获取软件Speaker音量 */
	public static float getSoftSpeakerVolume() {
		return MBVoipGlobalDB.getSpeakerVolume();
	}

	/** 获取AEC前麦克风音量 */
	public static float getMicGainBeforeAECVolume() {
		return MBVoipGlobalDB.getMicGainBeforeVolume();
	}

	/**
	 * Codec id kept only in this class; it stays 0 until setCodec is called.
	 */
	private static int iCodec;

	public static int getCodec() {
		return iCodec;
	}

	public static void setCodec(int iCodec) {
		MediaEngineAudioDB.iCodec = iCodec;
	}

	/** 设置软件Speaker音量 */
	public static int setSoftSpeakerVolume(float gain) {
		return MBVoipGlobalDB.setSpeakerVolume(gain);
	}

	/** 设置AEC前麦克风音量 */
	public static int setMicGainBeforeAECVolume(float gain) {
		return MBVoipGlobalDB.setMicGainBeforeVolume(gain);
	}

	/** 获取当前选择的AEC值 */
	public static int getSelectAECValue() {
		return MBVoipGlobalDB.getAEC();
	}

	/** 设置当前的AEC值 */
	public static int setSelectAECValue(int iSelectAEC) {
		return MBVoipGlobalDB.setAEC(iSelectAEC);
	}

	/** 获取当前选择的AGC值 */
	public static int getSelectAGCValue() {
		return MBVoipGlobalDB.getAGC();
	}

	/** 设置当前的AGC值 */
	public static int setSelectAGCValue(int iSelectAGC) {
		return MBVoipGlobalDB.setAGC(iSelectAGC);
	}

	/** 获取AEC后麦克风音量 */
	public static float getMicGainAfterAECVolume() {
		return MBVoipGlobalDB.getMicGainAfterVolume();
	}

	/** 设置AEC后麦克风音量 */
	public static int setMicGainAfterAECVolume(float gain) {
		return MBVoipGlobalDB.setMicGainAfterVolume(gain);
	}

	/** 获得噪声抑制的值 */
	public static int getNR() {
		return MBVoipGlobalDB.getNR();
	}

	/** 设置噪声抑制的值 */
	public static void setNR(int iNR) {
		MBVoipGlobalDB.setNR(iNR);
	}

}

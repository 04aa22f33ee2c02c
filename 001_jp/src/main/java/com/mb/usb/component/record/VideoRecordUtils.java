/*
 * Holds the encoder settings and the static checks that decide whether this device can record
 * H.264 ("video/avc") video. isVaildRecord calls selectCodec, which returns the first encoder that
 * lists the MIME type. It then calls selectColorFormat, which returns the first of that encoder's
 * color formats that isRecognizedFormat accepts. Recording counts as valid only when that format
 * is planar or semi-planar YUV420. isSupportRecord is a separate check on the API level alone.
 */
package com.mb.usb.component.record;

import android.annotation.SuppressLint;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Log;

public class VideoRecordUtils {
	public static int AUDIO_SAMPLE_RATE = 44100;// 44.1khz
	public static String AUDIO_ENCODE_TYPE = "audio/mp4a-latm";
	
	public static String VIDEO_ENCODE_TYPE = "video/avc";
	public static final int VIDEO_FRAME_RATE = 30;
	public static final int VIDEO_BITRATE = 4096000;

	/**
	 * Alarm values are in milliseconds, and each longer one is a multiple of the 15000 ms base;
	 * for example 15000 * 8 = 120000 ms.
	 */
	public static final int VIDEO_RECORD_ALARM_15 = 15000;// 15sec
	public static final int VIDEO_RECORD_ALARM_30 = VIDEO_RECORD_ALARM_15 * 2;// 30sec
	public static final int VIDEO_RECORD_ALARM_60 = VIDEO_RECORD_ALARM_15 * 4;// 1min

	public static final int VIDEO_RECORD_ALARM_120 = VIDEO_RECORD_ALARM_15 * 8;// 2min

	public static boolean isVaildRecord() {
		MediaCodecInfo mediaCodecInfo = selectCodec(VIDEO_ENCODE_TYPE);
		if (mediaCodecInfo == null) {
			return false;
		}
		int selectColorFormat = selectColorFormat(mediaCodecInfo, VIDEO_ENCODE_TYPE);
		
		// selectColorFormat returns 0 when no recognized format exists, and 0 matches neither
		// constant, so the result is false.
		return selectColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar || selectColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
	}

	/**
	 * Walks the codec list in order and returns the first encoder, so decoders are never chosen
	 * even when they support the type.
	 */
	@SuppressLint("NewApi")
	public static MediaCodecInfo selectCodec(String mimeType) {

		int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

			if (!codecInfo.isEncoder()) {
				continue;
			}

			String[] types = codecInfo.getSupportedTypes();
			for (String type : types) {
				// The comparison ignores case, so an advertised "VIDEO/AVC" still matches
				// "video/avc".
				if (type.equalsIgnoreCase(mimeType)) {
					Log.i("selectCodec", "SelectCodec : " + codecInfo.getName());
					return codecInfo;
				}
			}
		}
		// Null means no encoder handles the type, and isVaildRecord reports false.
		return null;
	}

	@SuppressLint("NewApi")
	public static int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
		// A null codec returns 0, which callers read as "no usable format".
		if (codecInfo == null) {
			return 0;
		}
		MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
		// Returns the first recognized format in the order the capabilities list them, not a
		// preferred one.
		for (int i = 0; i < capabilities.colorFormats.length; i++) {
			int colorFormat = capabilities.colorFormats[i];
			if (isRecognizedFormat(colorFormat)) {
				return colorFormat;
			}
		}
		return 0;
	}

	public static boolean isSupportRecord() {
		// True for API level 18 and above.
		return Build.VERSION.SDK_INT > 17 ? true : false;
	}

	public static boolean isRecognizedFormat(int colorFormat) {
		// Only the two YUV420 layouts pass; every other color format returns false.
		switch (colorFormat) {
		// these are the formats we know how to handle
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
			return true;
		default:
			return false;
		}
	}
}

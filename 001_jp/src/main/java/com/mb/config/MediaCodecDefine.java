/*
 * Integer codes for media type, channel direction and codec: audio codecs are numbered 0 to 11,
 * H.264 is 14, and 12 and 13 are not assigned here.
 */
package com.mb.config;

public class MediaCodecDefine {
	public static final int MEDIA_TYPE_AUDIO			= 0;
	public static final int MEDIA_TYPE_VIDEO			= 1;
	
	public static final int MEDIA_CHANNEL_RECEIVER		= 0;
	public static final int MEDIA_CHANNEL_SENDER		= 1;
	
	/**
	 * VoipConfig passes the G722 and G711_PCMA codes to MBVoipGlobalDB.getUseAudioCodec when it
	 * builds the audio settings.
	 */
	public static final int	MEDIA_CODEC_G711_PCMU		= 0;
	public static final int MEDIA_CODEC_G711_PCMA		= 1;
	public static final int MEDIA_CODEC_G729			= 2;
	public static final int MEDIA_CODEC_G723			= 3;
	public static final int MEDIA_CODEC_AMR_NB			= 4;
	public static final int MEDIA_CODEC_AMR_WB			= 5;
	public static final int MEDIA_CODEC_AAC				= 6;
	public static final int MEDIA_CODEC_PCMWB			= 7;
	public static final int MEDIA_CODEC_ILBC			= 8;
	public static final int MEDIA_CODEC_SILK			= 9;
	public static final int MEDIA_CODEC_GSM				= 10;
	public static final int MEDIA_CODEC_G722			= 11;
	
	public static final int MEDIA_CODEC_H264			= 14;
}

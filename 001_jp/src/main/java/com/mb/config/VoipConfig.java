/*
 * Lists the VoIP configuration groups, each with an integer code, and pushes the stored call
 * settings into the native engine through VideoPhone. init does its work only on its first call.
 * That work enables logging, loads default video quality values, stores the local IP and sends all
 * settings with updateConfig. It then creates the audio engine and sets video codec parameters
 * only when wrapperInitMediaEngineLib returns 0. updateConfig reads MBVoipGlobalDB each time, so
 * it can be called again later to resend changed values.
 */
package com.mb.config;

import android.content.Context;

import com.mb.api.VideoPhone;
import com.mb.mediaengine.MELog;
import com.mb.mediaengine.MediaEngineAudioWrapper;
import com.mb.mediaengine.MediaEngineVideoDB;
import com.mb.mediaengine.MediaEngineVideoWrapper;
import com.mb.voipclient.Option;

public enum VoipConfig {
	GroupTypeUnknown(-1),
	GroupTypeSystem(0),
	GroupTypeNetwork(1),
	GroupTypeSecurity(2),
	GroupTypeIdentity(3),
	GroupTypeVideo(4),
	GroupTypeAudio(5),
	GroupTypePreferences(6),
	GroupTypeJitter(7),
	GroupTypeRtcp(8),
	GroupTypeDebugging(9),
	GroupTypeLog(10),
	GroupTypeNotifications(11),
	GroupTypeCallInfo(12),
	GroupTypeClientStatus(13),
	GroupTypeLicense(14),
	GroupTypeApplication(15),
	GroupTypeApplicationIndications(16),
	GroupTypeCalculated(17),
	GroupTypeLdap(18),
	GroupTypeASF(19),
	GroupTypeMgmt(20),
	GroupTypeNatTraversal(21),
	;

	private int value;
	
	/**
	 * Becomes true after the first init even when the native library did not return 0, so later
	 * init calls only log.
	 */
	static boolean isInit = false;
	
	VoipConfig(int value)
	{
		this.value = value;
	}
	public int get()
	{
		return value;
	}
	
	/**
	 * Linear search by code, e.g. set(4) returns GroupTypeVideo and set(99) returns null, so
	 * callers must handle null.
	 */
	public static VoipConfig set(int value)
    {
    	for(VoipConfig type : values())
    	{
    		if(type.get() == value)
    		{
    			return type;
    		}
    	}
    	return null;
    }
	
	/**
	 * Parameter names sent to the engine inside a group; for use_video_mini_iframe_interval the
	 * constant name and its string differ.
	 */
	static final String use_audio_g722 = "use_audio_g722";
	static final String use_audio_g711 = "use_audio_g711";
	static final String use_h264 = "use_h264";
	static final String use_video_sw_encoder = "use_video_sw_encoder";
	static final String use_video_sw_decoder = "use_video_sw_decoder";
	static final String local_ip = "local_ip";
	static final String local_port = "local_port";
	static final String register_ip = "register_ip";
	static final String register_port = "register_port";
	static final String display_name = "display_name";
	static final String user_domain = "user_domain";
	static final String user_name = "user_name";
	static final String user_password = "user_password";
	static final String use_video_fec = "use_video_fec";
	static final String use_video_mini_iframe_interval = "use_video_minimum_iframe_interval";
	public static final String non_use_any_audio_resource = "non_use_any_audio_resource";
	
	public static void init(Context context) {
		
		if(!isInit)
		{
			MELog.Enable(Option.LOG_ENABLE);
			MediaEngineVideoWrapper.LoadDefaultVideoQualityValues();
			MBVoipGlobalDB.setLocalIp(Option.getMyIp());
			updateConfig();
			
			if(VideoPhone.wrapperInitMediaEngineLib() == 0)
			{
				MediaEngineAudioWrapper.getMediaEngineAudioWrapper().createMediaEngine(context);
				MediaEngineAudioWrapper.getMediaEngineAudioWrapper().ConfigAudioConfig();
				
				MediaEngineVideoWrapper.setVideoCodecParameter();
			}
			
			MELog.LogD(VoipConfig.class.getSimpleName(), "initialization execute.");
			isInit = true;
		}
		else
		{
			MELog.LogI(VoipConfig.class.getSimpleName(), "already initialized");
		}
	}
	public static void updateConfig()
	{
		// local_ip is sent as the fixed string 0.0.0.0. The other values are concatenated with "",
		// so a null getter result becomes the text "null".
		VideoPhone.MbSetVoipConfigParam(GroupTypeNetwork, local_ip, "0.0.0.0");
		VideoPhone.MbSetVoipConfigParam(GroupTypeNetwork, local_port, MBVoipGlobalDB.getLocalPort() + "");
		VideoPhone.MbSetVoipConfigParam(GroupTypeNetwork, display_name, MBVoipGlobalDB.getDisplayName() + "");
		VideoPhone.MbSetVoipConfigParam(GroupTypeNetwork, user_domain, MBVoipGlobalDB.getDomainName() + "");
		VideoPhone.MbSetVoipConfigParam(GroupTypeNetwork, user_name, MBVoipGlobalDB.getUserName() + "");
		VideoPhone.MbSetVoipConfigParam(GroupTypeNetwork, user_password, MBVoipGlobalDB.getPassword() + "");
		VideoPhone.MbSetVoipConfigParam(GroupTypeNetwork, register_ip, MBVoipGlobalDB.getRegistrarIp() + "");
		VideoPhone.MbSetVoipConfigParam(GroupTypeNetwork, register_port, MBVoipGlobalDB.getRegistrarPort() + "");

		// Only the audio group is cleared before its keys are set; network and video keys are
		// simply written again.
		VideoPhone.MbClearVoipConfigParams(GroupTypeAudio);
        VideoPhone.MbSetVoipConfigParam(GroupTypeAudio, use_audio_g722,  (MBVoipGlobalDB.getUseAudioCodec(MediaCodecDefine.MEDIA_CODEC_G722) + ""));
        VideoPhone.MbSetVoipConfigParam(GroupTypeAudio, use_audio_g711,  (MBVoipGlobalDB.getUseAudioCodec(MediaCodecDefine.MEDIA_CODEC_G711_PCMA) + ""));
		// The flag is inverted: with audio resources enabled, non_use_any_audio_resource is sent
		// as "false".
		VideoPhone.MbSetVoipConfigParam(GroupTypeAudio, non_use_any_audio_resource, (!MBVoipGlobalDB.getAudioResourceEnable() + ""));
		
		VideoPhone.MbSetVoipConfigParam(GroupTypeVideo, use_h264,  (MBVoipGlobalDB.getH264Enable() + ""));
		VideoPhone.MbSetVoipConfigParam(GroupTypeVideo, use_video_sw_encoder,  (MBVoipGlobalDB.getSWEncoderEnable()+ ""));
		VideoPhone.MbSetVoipConfigParam(GroupTypeVideo, use_video_sw_decoder,  (MBVoipGlobalDB.getSWDecoderEnable()+ ""));

		// The only integer parameter here is getIFrameRequest() times 1000, e.g. 2 becomes 2000.
		VideoPhone.MbSetVoipConfigParamInt(GroupTypeVideo, use_video_mini_iframe_interval,  (MediaEngineVideoDB.getIFrameRequest() * 1000));
	}
}

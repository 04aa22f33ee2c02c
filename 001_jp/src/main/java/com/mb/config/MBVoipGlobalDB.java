/*
 * Keeps the VoIP client's SIP, audio, video, camera-rotation and service settings in a static
 * store backed by Android SharedPreferences. init must run first: it keeps the Context, opens the
 * preference file named by Option.PREF_FILE_NAME once, loads XML defaults through
 * PreferenceManager, records the service state and wipes stored settings when the app's version
 * code has risen. Every accessor looks up its key through a string resource on the shared Context.
 * Most numbers are written as strings and parsed back on read. Several getters try a typed read
 * first and fall back to parsing a string when the stored type differs.
 */
package com.mb.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.mb.mediaengine.MELog;
import com.mb.voipclient.Option;

import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.launcher.android.R;

/**
 * Every member is static, so the class acts as one process-wide settings store. Every getter and
 * setter other than isInit, getWebServer and setServiceState dereferences mContext or mPrefs, so
 * calling one before init throws NullPointerException.
 */
public class MBVoipGlobalDB {
	/**
	 * Tag string for logging; checkToUpdate logs under the class's simple name instead.
	 */
	static final String LOG_TAG = "MBVoipGlobalDB";
	/**
	 * Opened by the first init call and reused by every later read and write; it stays null until
	 * then.
	 */
	static SharedPreferences mPrefs = null;	
	/**
	 * Replaced on every init call. It resolves resource keys and defaults, and it is the only
	 * thing isInit and getWebServer test to decide whether init has run.
	 */
	static Context mContext = null;
		
	public static boolean isInit(){
		// Tests only the Context, not mPrefs. Because init sets the Context before opening the
		// preferences, a non-null Context means init was entered.
		return (mContext != null) ? true : false;
	}
	
	/**
	 * May be called more than once. Each call swaps in the new Context, but the preference file,
	 * the defaults, the service state and the version check are handled only on the first call,
	 * while mPrefs is still null. It always returns 0.
	 */
	public static int init(Context context) {
		mContext = context;
		
		// Guarding on mPrefs keeps a second init from reapplying defaults or rerunning
		// checkToUpdate, which would otherwise clear settings again.
		if (mPrefs == null) {
			// Create an instance of the shared preference
			mPrefs = context.getSharedPreferences(Option.PREF_FILE_NAME, 0);
			
			// With readAgain false, PreferenceManager skips an XML file whose defaults it has
			// already applied, so values the user changed are not overwritten on later launches.
			PreferenceManager.setDefaultValues(context, R.xml.pref_main, false);
			PreferenceManager.setDefaultValues(context, R.xml.pref_audio, false);
			PreferenceManager.setDefaultValues(context, R.xml.pref_sip, false);
			PreferenceManager.setDefaultValues(context, R.xml.pref_video, false);
			PreferenceManager.setDefaultValues(context, R.xml.pref_rotate, false);
			PreferenceManager.setDefaultValues(context, R.xml.pref_sound, false);
			
			// Written before checkToUpdate. When the version has risen, the clear in checkToUpdate
			// removes this entry again, and getServiceState then falls back to its default, which
			// is the same SERVICE_STATE_STARTED.
			setServiceState(SERVICE_STATE_STARTED);
			
			int version = 0;
			try {
				// If the package lookup fails, version stays 0. That is still greater than the -1
				// that checkToUpdate uses for a missing stored version, so a first run still
				// clears and records version 0.
				version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			checkToUpdate(version);
		}
		
		return 0;
	}
	
//===================SIP==================//		
	public static void setWebServer(String webServer) {
		// commit writes synchronously on the calling thread, so the value is stored once this
		// setter returns.
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_web_server), webServer);
		edit.commit();
	}
	
	public static String getWebServer() {
		String ret = null;
		
		// This is the only getter that tolerates a missing init. It returns null instead of
		// throwing when the Context has not been set.
		if(mContext != null)
		{
			String defaultServer = mContext.getResources().getString(R.string.default_server);
			// The server defaults to the same resource string that getDomainName uses as its
			// default domain.
			ret = mPrefs.getString(mContext.getResources().getString(R.string.key_web_server), defaultServer);
		}
		
		return ret;
	}
	
	public static void setRegistrarIp(String regIp) {
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_registrar_ip), regIp);
		edit.commit();
	}
		
	public static String getRegistrarIp() {
		String defaultIp = "0.0.0.0";
		return mPrefs.getString(mContext.getResources().getString(R.string.key_registrar_ip), defaultIp);
	}
	
	public static void setRegistrarPort(String regPort) {
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_registrar_port), regPort);
		edit.commit();
	}

	public static String getRegistrarPort() {
		String ret = null;
		// Ports are kept as strings. The default comes from a string resource, so callers must
		// parse the result themselves.
		String defaultPort = mContext.getResources().getString(R.string.default_register_port);
		ret = mPrefs.getString(mContext.getResources().getString(R.string.key_registrar_port), defaultPort);
		
		return ret;
	}
		
	public static void setLocalPort(String port) {
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_local_port), port);
		edit.commit();
	}
	
	public static String getLocalPort() {
		String ret = null;
		String defaultPort = mContext.getResources().getString(R.string.default_local_port);
		ret = mPrefs.getString(mContext.getResources().getString(R.string.key_local_port), defaultPort);
		
		return ret;
	}
		
	public static void setDisplayName(String name) {
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_display_name), name);
		edit.commit();
	}
	
	public static String getDisplayName() {
		// An unset display name reads back as an empty string, not null.
		String defaultName = "";
		return mPrefs.getString(mContext.getResources().getString(R.string.key_display_name), defaultName);
	}

	public static void setDomainName(String domain) {
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_domain_name), domain);
		edit.commit();
	}
	
	public static String getDomainName() {
		String defaultDomain = mContext.getResources().getString(R.string.default_server);
		return mPrefs.getString(mContext.getResources().getString(R.string.key_domain_name), defaultDomain);
	}

	public static void setUserName(String userName) {
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_user_name), userName);
		edit.commit();
	}

	public static String getUserName() {
		// Does not read the value written by setUserName. It builds the name from the userId in
		// the cached member info, and string concatenation turns it into text.
		String userName = "" + ABVDataCache.getInstance().getMemberInfo().userId;
		return userName;
	}
	
	public static void setPassword(String password) {
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_password), password);
		edit.commit();
	}
	
	public static String getPassword() {
		// An unset password reads back as an empty string.
		String defaultPwd = "";
		return mPrefs.getString(mContext.getResources().getString(R.string.key_password), defaultPwd);		
	}
		
	public static void setBackgroundSIP(boolean backgroundSIP){
		String key = mContext.getResources().getString(R.string.key_background_sip);
		Editor edit = mPrefs.edit();
		edit.putBoolean(key, backgroundSIP);
		edit.commit();
	}
	
	public static boolean getBackgroundSIP(){
		String key = mContext.getResources().getString(R.string.key_background_sip);
		// Background SIP is off until it is set explicitly.
		return mPrefs.getBoolean(key, false);
	}
	
	/**
	 * Codes stored under SERVICE_STATE_KEY by setServiceState. getServiceState returns STARTED
	 * when nothing is stored.
	 */
	public static final int SERVICE_STATE_FAILED = -1;
	public static final int SERVICE_STATE_STARTED = 0;
	public static final int SERVICE_STATE_RUNNING = 1;
	public static final int SERVICE_STATE_STOPPED = 2;		
	
	public static void setRecordBuffer(int buffer){
		// Zero and negative sizes are ignored without any error return, so the previously stored
		// size stays in place.
		if(buffer > 0){
			Editor edit = mPrefs.edit();
			edit.putString(mContext.getResources().getString(R.string.key_record_buffer), buffer+"");
			edit.commit();
		}		
	}
	
	public static int getRecordBuffer(){
		String key = mContext.getResources().getString(R.string.key_record_buffer);
		String defBuffer = "0";		
		// The default "0" makes an unset buffer read as 0. A stored string that is not an integer
		// makes Integer.parseInt throw NumberFormatException.
		String sizeStr = mPrefs.getString(key, defBuffer);
		return Integer.parseInt(sizeStr);
	}
	
	public static void setTrackBuffer(int buffer) {
		if (buffer > 0) { 
			Editor edit = mPrefs.edit();
			edit.putString(mContext.getResources().getString(R.string.key_track_buffer), buffer+"");
			edit.commit();
		}
	}
	
	public static int getTrackBuffer(){
		String key = mContext.getResources().getString(R.string.key_track_buffer);
		String defBuffer = "0";
		String sizeStr = mPrefs.getString(key, defBuffer);
		return Integer.parseInt(sizeStr);
	}
	
	public static void setAudioDelay(int delay) {
		Editor edit = mPrefs.edit();
		// Unlike the buffer setters, this stores any delay, including zero or a negative number,
		// as a decimal string.
		edit.putString(mContext.getResources().getString(R.string.key_audio_delay), delay+"");
		edit.commit();
	}
	
	public static int getAudioDelay() {
		String key = mContext.getResources().getString(R.string.key_audio_delay);
		String defDelay = "0";
		String delayStr = mPrefs.getString(key, defDelay);
		return Integer.parseInt(delayStr);
	}
	
	public static void setAudioMode(int mode) {
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_audio_mode), mode+"");
		edit.commit();
	}
	
	public static int getAudioMode() {
		String key = mContext.getResources().getString(R.string.key_audio_mode);
		// An unset audio mode reads back as 2.
		String def = "2";
		String modeStr = mPrefs.getString(key, def);
		return Integer.parseInt(modeStr);
	}
	
	public static int setAudioSampleRate(int sampleRate) {
		// Only four rates are accepted. For example, 22050 returns -1 and leaves the stored rate
		// unchanged, while 16000 is saved as "16000" and returns 0.
		if (sampleRate!=8000 && sampleRate!=16000
			&& sampleRate!=44100 && sampleRate!=48000)
			return -1;
		
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_audio_sample_rate), sampleRate+"");
		edit.commit();
		
		return 0;
	}
	
	public static int getAudioSampleRate() {
		String key = mContext.getResources().getString(R.string.key_audio_sample_rate);
		// The integer resource default is turned into a string so that stored and default values
		// share the same parseInt path.
		int defSampleRate = mContext.getResources().getInteger(R.integer.default_sample_rate);
		String defaultRate = "" + defSampleRate;
		String rateStr = mPrefs.getString(key, defaultRate);
		return Integer.parseInt(rateStr);
	}
		
	/**
	 * Gains and volumes must lie in the inclusive range 0.1 to 3.0. For example, 3.5 returns -1
	 * without writing, and 3.0 is accepted.
	 */
	public static final float MIN_MIC_VALUE = (float)0.1;
	public static final float MAX_MIC_VALUE = (float)3.0;
	
	public static final float MIN_SPEAKER_VALUE = (float)0.1;
	public static final float MAX_SPEAKER_VALUE = (float)3.0;	
	public static int setMicGainBeforeVolume(float value) {
		if(value<MIN_MIC_VALUE || value>MAX_MIC_VALUE)
			return -1;
		
		Editor edit = mPrefs.edit();
		// The float is saved through string concatenation, so 1.5f is stored as "1.5".
		edit.putString(mContext.getResources().getString(R.string.key_mic_gain_before_volume), value+"");
		edit.commit();
		return 0;
	}
	
	public static float getMicGainBeforeVolume() {
		String key = mContext.getResources().getString(R.string.key_mic_gain_before_volume);
		// An unset gain reads as 0.0, which is below MIN_MIC_VALUE. Callers cannot tell an unset
		// gain from a stored one by range alone.
		String def = "0";
		String valueStr = mPrefs.getString(key, def);		
		return Float.parseFloat(valueStr);
	}
	
	public static int setMicGainAfterVolume(float value){
		if(value<MIN_MIC_VALUE || value>MAX_MIC_VALUE)
			return -1;
		
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_mic_gain_after_volume), value+"");
		edit.commit();
		return 0;
	}
	
	public static float getMicGainAfterVolume() {
		String key = mContext.getResources().getString(R.string.key_mic_gain_after_volume);
		String def = "0";
		String valueStr = mPrefs.getString(key, def);
		return Float.parseFloat(valueStr);
	}
	
	public static int setSpeakerVolume(float value){
		if(value<MIN_SPEAKER_VALUE || value>MAX_SPEAKER_VALUE)
			return -1;
		
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_speaker_volume), value+"");
		edit.commit();
		return 0;
	}
		
	public static float getSpeakerVolume(){
		String key = mContext.getResources().getString(R.string.key_speaker_volume);

		float ret = 0.0f;
		// setSpeakerVolume stores a string, and getFloat throws ClassCastException when the stored
		// type is not a float. Values written by the setter therefore come back through the catch
		// block, while a float stored by other means is read directly.
		try {
			ret = mPrefs.getFloat(key, 0.0f);
		} catch(ClassCastException e) {
			String valueStr = mPrefs.getString(key, "0");
			ret = Float.parseFloat(valueStr);
		}
		return ret;
	}
	
	/**
	 * AEC accepts levels 0 to 4 inclusive, AGC 0 to 15, and NR 0 to 4.
	 */
	public static final int MIN_AEC_VALUE = 0;
	public static final int MAX_AEC_VALUE = 4;
	
	public static int setAEC(int value){
		if(value<MIN_AEC_VALUE || value>MAX_AEC_VALUE)
			return -1;
		
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_aec), value+"");
		edit.commit();
		return 0;
	}
	
	public static int getAEC(){
		String key = mContext.getResources().getString(R.string.key_aec);
		// The default comes from an integer resource. It is used by the typed read and, as a
		// string, by the fallback read.
		int def = mContext.getResources().getInteger(R.integer.default_aec);
		
		int ret = 0;
		try {
			// setAEC stores a string, so this getInt normally throws ClassCastException and the
			// string branch parses the value. A stored int is returned as it is.
			ret = mPrefs.getInt(key, def);
		} catch(ClassCastException e) {
			String valueStr = mPrefs.getString(key, ""+def);
			ret = Integer.parseInt(valueStr);
		}
		return ret;
	}
	
	public static final int MIN_AGC_VALUE = 0;
	public static final int MAX_AGC_VALUE = 15;
	
	public static int setAGC(int value){
		if(value<MIN_AGC_VALUE || value>MAX_AGC_VALUE)
			return -1;
		
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_agc), value+"");
		edit.commit();
		return 0;
	}
	
	public static int getAGC(){
		String key = mContext.getResources().getString(R.string.key_agc);
		int def = mContext.getResources().getInteger(R.integer.default_agc);
		
		int ret = 0;
		try {
			ret = mPrefs.getInt(key, def);
		} catch(ClassCastException e) {
			String valueStr = mPrefs.getString(key, ""+def);
			ret = Integer.parseInt(valueStr);
		}
		return ret;
	}
	
	public static final int MIN_NR_VALUE = 0;
	public static final int MAX_NR_VALUE = 4;
		
	public static int setNR(int value){
		if(value<MIN_NR_VALUE || value>MAX_NR_VALUE)
			return -1;
		
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_nr), value+"");
		edit.commit();
		return 0;
	}
	
	public static int getNR(){
		String key = mContext.getResources().getString(R.string.key_nr);
		int def = mContext.getResources().getInteger(R.integer.default_nr);
		
		// Unlike getAEC and getAGC, this reads only as a string, which matches what setNR writes.
		String valueStr = mPrefs.getString(key, ""+def);
		return Integer.parseInt(valueStr);
	}
	
	/**
	 * The _SP variants keep a second, separate set of gains and volumes under their own keys, with
	 * the same ranges and string storage as the plain ones.
	 */
	public static int setMicGainBeforeVolume_SP(float value) {
		if(value<MIN_MIC_VALUE || value>MAX_MIC_VALUE)
			return -1;
		
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_mic_gain_before_volume_for_sp_mode), value+"");
		edit.commit();
		return 0;
	}
	
	public static float getMicGainBeforeVolume_SP() {
		String key = mContext.getResources().getString(R.string.key_mic_gain_before_volume_for_sp_mode);
		
		float ret = 0.0f;
		try {
			// Same typed-then-string read as getSpeakerVolume. An unset value yields 0.0.
			ret = mPrefs.getFloat(key, 0.0f);
		} catch(ClassCastException e) {
			String valueStr = mPrefs.getString(key, "0");
			ret = Float.parseFloat(valueStr);
		}
		return ret;
	}
	
	public static int setMicGainAfterValue_SP(float value){
		if(value<MIN_MIC_VALUE || value>MAX_MIC_VALUE)
			return -1;
		
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_mic_gain_after_volume_for_sp_mode), value+"");
		edit.commit();
		return 0;
	}
	
	public static float getMicGainAfterVolume_SP() {
		String key = mContext.getResources().getString(R.string.key_mic_gain_after_volume_for_sp_mode);
		
		float ret = 0.0f;
		try {
			ret = mPrefs.getFloat(key, 0.0f);
		} catch(ClassCastException e) {
			String valueStr = mPrefs.getString(key, "0");
			ret = Float.parseFloat(valueStr);
		}
		return ret;		
	}
	
	public static int setSpeakerVolume_SP(float value){
		if(value<MIN_SPEAKER_VALUE || value>MAX_SPEAKER_VALUE)
			return -1;
		
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_speaker_volume_for_sp_mode), value+"");
		edit.commit();
		return 0;
	}
	
	public static float getSpeakerVolume_SP(){
		String key = mContext.getResources().getString(R.string.key_speaker_volume_for_sp_mode);

		float ret = 0.0f;
		try {
			ret = mPrefs.getFloat(key, 0.0f);
		} catch(ClassCastException e) {
			String valueStr = mPrefs.getString(key, "0");
			ret = Float.parseFloat(valueStr);
		}
		return ret;				
	}
	
	/**
	 * Takes a string, not a boolean, and stores it as is. The getter below parses it back.
	 */
	public static void setAudioResourceEnable(String audioResource)
	{
		String key = mContext.getResources().getString(R.string.key_audio_resource_enable);
		Editor edit = mPrefs.edit();
		edit.putString(key, audioResource);
		edit.commit();	
	}
	
	public static boolean getAudioResourceEnable()
	{
		String key = mContext.getResources().getString(R.string.key_audio_resource_enable);
		boolean ret = true;
		try {
			// The fallback uses Boolean.parseBoolean, so "TRUE" or "true" gives true and any other
			// stored text, such as "1", gives false. An unset key gives true.
			ret = mPrefs.getBoolean(key, true);
		} catch(ClassCastException e) {
			ret = Boolean.parseBoolean(mPrefs.getString(key, "true"));
		}
		return ret;
	}
	
	public static void setUseAudioCodec(int codecType, boolean value) {
		String key = null;
		
		Editor edit = mPrefs.edit();
		// PCMU and PCMA map to the same G.711 key, so enabling or disabling either one applies to
		// both.
		switch (codecType) {
		case MediaCodecDefine.MEDIA_CODEC_G711_PCMU:
		case MediaCodecDefine.MEDIA_CODEC_G711_PCMA:
			// G.711
			key = mContext.getResources().getString(R.string.key_g711_enable);
			break;
		case MediaCodecDefine.MEDIA_CODEC_G722:
			// G.722
			key = mContext.getResources().getString(R.string.key_g722_enable);			
			break;
		}	
		
		// For a codec type outside the cases above, no key is chosen and nothing is written. The
		// commit then saves an empty edit.
		if (key!=null)
			edit.putBoolean(key, value);
		edit.commit();	
	}
	
	public static boolean getUseAudioCodec(int codecType) {
		String key = null;
		boolean defValue = false;
		boolean ret = false;
				
		switch (codecType) {
		case MediaCodecDefine.MEDIA_CODEC_G711_PCMU:
		case MediaCodecDefine.MEDIA_CODEC_G711_PCMA:
			// G.711
			key = mContext.getResources().getString(R.string.key_g711_enable);
			// Each codec's default comes from a boolean resource. A codec type that matches no
			// case returns false without reading the preferences.
			defValue = mContext.getResources().getBoolean(R.bool.default_g711_enable);
			break;
		case MediaCodecDefine.MEDIA_CODEC_G722:
			// G.722
			key = mContext.getResources().getString(R.string.key_g722_enable);
			defValue = mContext.getResources().getBoolean(R.bool.default_g722_enable);
			break;
		}	
		
		if (key!=null)
			ret = mPrefs.getBoolean(key, defValue);
				
		return ret;
	}
	
	public static boolean getH264Enable(){
		// Video switches are read-only here and default to boolean resources. They can be written
		// through other code using the same keys, such as the preference screens loaded in init.
		return mPrefs.getBoolean(mContext.getResources().getString(R.string.key_h264_enable), mContext.getResources().getBoolean(R.bool.default_h264_enable));
	}
	
	public static boolean getSWEncoderEnable(){
		return mPrefs.getBoolean(mContext.getResources().getString(R.string.key_sw_encoder_enable), mContext.getResources().getBoolean(R.bool.default_sw_encoder_enable));
	}
	
	public static boolean getSWDecoderEnable(){
		return mPrefs.getBoolean(mContext.getResources().getString(R.string.key_sw_decoder_enable), mContext.getResources().getBoolean(R.bool.default_sw_decoder_enable));
	}
	
	public static void setBitrate(int bitrate){
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_bitrate), bitrate+"");
		edit.commit();	
	}
	
	public static int getBitrate(){
		String key = mContext.getResources().getString(R.string.key_bitrate);
		// Video numbers follow one pattern: stored as strings, defaulted from integer resources
		// and parsed with Integer.parseInt.
		int defBitrate = mContext.getResources().getInteger(R.integer.default_bitrate);
		String defaultBitrate = "" + defBitrate;
		return Integer.parseInt(mPrefs.getString(key, defaultBitrate));
	}
	
	public static void setIFrameRequest(int iFrameRequest){
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_iframe_request), iFrameRequest+"");
		edit.commit();	
	}
	
	public static int getIFrameRequest(){
		String key = mContext.getResources().getString(R.string.key_iframe_request);
		int defIFrameRequest = mContext.getResources().getInteger(R.integer.default_iframe_request);
		String defaultIFrameRequest = "" + defIFrameRequest;
		return Integer.parseInt(mPrefs.getString(key, defaultIFrameRequest));
	}
	
	public static void setIFrameInterval(int iFrameInterval){
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_iframe_interval), iFrameInterval+"");
		edit.commit();	
	}
	
	public static int getIFrameInterval(){
		String key = mContext.getResources().getString(R.string.key_iframe_interval);
		int defIFrameInterval = mContext.getResources().getInteger(R.integer.default_iframe_interval);
		String defaultIFrameInterval = "" + defIFrameInterval;
		return Integer.parseInt(mPrefs.getString(key, defaultIFrameInterval));		
	}
	
	public static void setFramerate(int framerate){
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_framerate), framerate+"");
		edit.commit();	
	}
	
	public static int getFramerate(){
		String key = mContext.getResources().getString(R.string.key_framerate);
		int defFramerate = mContext.getResources().getInteger(R.integer.default_framerate);
		String defaultFramerate = "" + defFramerate;
		return Integer.parseInt(mPrefs.getString(key, defaultFramerate));		
	}
	
	public static void setResolution(String resolution){
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_resolution), resolution);
		edit.commit();	
	}
	
	public static String getResolution(){
		// Reads the image_quality key from the application's default shared preferences instead of
		// mPrefs, with the VGA resolution string as the default. The key_resolution entry written
		// by setResolution is not consulted here.
		String key = mContext.getResources().getString(R.string.image_quality);
		String defaultResolution = mContext.getResources().getString(R.string.resolution_vga);
		SharedPreferences lPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		return lPrefs.getString(key, defaultResolution);
	}
	
	public static void setH264Profile(String profile){
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_h264_profile), profile);
		edit.commit();	
	}
	
	public static int getH264Profile(){
		String id_profile_base = mContext.getResources().getString(R.string.profile_base);
		String id_profile_main = mContext.getResources().getString(R.string.profile_main);
		String id_profile_high = mContext.getResources().getString(R.string.profile_high);
		String key = mContext.getResources().getString(R.string.key_h264_profile);
		String defaultProfile =  mContext.getResources().getString(R.string.default_h264_profile);
		// The stored value is a profile name and is compared against the three profile resource
		// strings. Anything else leaves profile at 0.
		String h264Profile = mPrefs.getString(key, defaultProfile);
		int profile = 0;
		if(h264Profile.equals(id_profile_base)){
			// 66, 77 and 100 are the H.264 profile_idc numbers for Baseline, Main and High.
			profile = 66;
		}
		else if(h264Profile.equals(id_profile_main)){
			profile = 77;
		}
		else if(h264Profile.equals(id_profile_high)){
			profile = 100;
		}
		// The profile number goes into the bits from 16 upward and 57344 fills the low 16 bits.
		// For example, Main gives 77*65536+57344 = 5103616, and an unmatched name gives just
		// 57344.
		return profile*65536+57344;
	}
	
	public static boolean getYuvRotateEnable(){
		return mPrefs.getBoolean(mContext.getResources().getString(R.string.key_yuv_rotate_enable), mContext.getResources().getBoolean(R.bool.default_yuv_rotate_enable));
	}
	public static int getFrontPortrait(){
		// Each camera and orientation pair has its own rotation entry, stored as a string that
		// defaults to "0". A non-numeric stored value makes parseInt throw.
		return Integer.parseInt(mPrefs.getString(mContext.getResources().getString(R.string.key_front_portrait), "0"));
	}
	public static int getFrontLandscape(){
		return Integer.parseInt(mPrefs.getString(mContext.getResources().getString(R.string.key_front_landscape), "0"));
	}
	public static int getFrontLandscapeReverse(){
		return Integer.parseInt(mPrefs.getString(mContext.getResources().getString(R.string.key_front_landscape_reverse), "0"));
	}
	public static int getFrontPortraitReverse(){
		return Integer.parseInt(mPrefs.getString(mContext.getResources().getString(R.string.key_front_portrait_reverse), "0"));
	}
	public static int getBackPortrait(){
		return Integer.parseInt(mPrefs.getString(mContext.getResources().getString(R.string.key_back_portrait), "0"));
	}
	public static int getBackLandscape(){
		return Integer.parseInt(mPrefs.getString(mContext.getResources().getString(R.string.key_back_landscape), "0"));
	}
	public static int getBackLandscapeReverse(){
		return Integer.parseInt(mPrefs.getString(mContext.getResources().getString(R.string.key_back_landscape_reverse), "0"));
	}
	public static int getBackPortraitReverse(){
		return Integer.parseInt(mPrefs.getString(mContext.getResources().getString(R.string.key_back_portrait_reverse), "0"));
	}
	
	public static void setYuvRotateEnable(boolean enable){
		Editor edit = mPrefs.edit();
		edit.putBoolean(mContext.getResources().getString(R.string.key_yuv_rotate_enable), enable);
		edit.commit();
	}
	
	public static void setFrontPortrait(int value){
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_front_portrait), value+"");
		edit.commit();
	}
	public static void setFrontLandscape(int value){
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_front_landscape), value+"");
		edit.commit();
	}
	public static void setFrontLandscapeReverse(int value){
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_front_landscape_reverse), value+"");
		edit.commit();
	}
	public static void setFrontPortraitReverse(int value){
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_front_portrait_reverse), value+"");
		edit.commit();
	}
	public static void setBackPortrait(int value){
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_back_portrait), value+"");
		edit.commit();
	}
	public static void setBackLandscape(int value){
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_back_landscape), value+"");
		edit.commit();
	}
	public static void setBackLandscapeReverse(int value){
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_back_landscape_reverse), value+"");
		edit.commit();
	}
	public static void setBackPortraitReverse(int value){
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_back_portrait_reverse), value+"");
		edit.commit();
	}
	
//=================Service===============//
	private final static String SERVICE_STATE_KEY = "service key";
	
	public static int getServiceState() {
		// The state is kept as an int under the fixed key "service key", not under a resource key.
		// getInt would throw ClassCastException if a different type were stored there.
		int state = mPrefs.getInt(SERVICE_STATE_KEY, SERVICE_STATE_STARTED);
		return state;
	}
	
	public static void setServiceState(int state) {
		// Unlike the other setters, this returns quietly when init has not opened the preferences
		// yet.
		if (mPrefs==null)
			return;
		
		Editor edit = mPrefs.edit();
		edit.putInt(SERVICE_STATE_KEY, state);
		edit.commit();	
	}

	public static void setLocalIp(String localIp) {
		Editor edit = mPrefs.edit();
		edit.putString(mContext.getResources().getString(R.string.key_local_ip), localIp);
		edit.commit();			
	}

	public static String getLocalIp() {
		String strIp = new String(mPrefs.getString(mContext.getResources().getString(R.string.key_local_ip), "0.0.0.0"));
		return strIp;
	}
	

	public static void setInitializeAudio(boolean isInit)
	{		
		Editor edit = mPrefs.edit();
		edit.putBoolean(mContext.getResources().getString(R.string.key_initialize_audio), isInit);
		edit.commit();
	}
	
	public static boolean getInitializeAudio(){
		String key = mContext.getResources().getString(R.string.key_initialize_audio);		
		// The audio and video initialization flags are both false until they are set.
		return mPrefs.getBoolean(key, false);
	}	
	
	public static void setInitializeVideo(boolean isInit){
		Editor edit = mPrefs.edit();
		edit.putBoolean(mContext.getResources().getString(R.string.key_initialize_video), isInit);
		edit.commit();
	}
	
	public static boolean getInitializeVideo(){
		String key = mContext.getResources().getString(R.string.key_initialize_video);
		return mPrefs.getBoolean(key, false);
	}
	
	public static void checkToUpdate(int version) {
		String key = mContext.getResources().getString(R.string.key_version);
		// Versions are stored as strings. A missing entry reads as -1, so any real version code,
		// including 0, counts as newer on first run.
		int oldVersion = Integer.parseInt(mPrefs.getString(key, "-1"));
		
		// Only a strictly higher version triggers the reset. For example, stored "12" with version
		// 13 clears everything, while 12 or 11 leaves the settings as they are.
		if (version > oldVersion) {			
			Editor edit = mPrefs.edit();
			// clear empties this whole preference file: SIP, audio, video and service entries
			// alike. Only the new version number is put back in the same commit.
			edit.clear();
			edit.putString(mContext.getResources().getString(R.string.key_version), version+"");
			edit.commit();
			
			// Logged at error level with both numbers, for example "update(-1->13)" on a first
			// install.
			MELog.LogE(MBVoipGlobalDB.class.getSimpleName(), "update("+oldVersion+"->"+version+")");
		}
	}
	
	public static final String HIDDEN_CODE_1 = "28787";
	public static final String HIDDEN_CODE_2 = "287872";
	public static final String HIDDEN_CODE_3 = "287873";
	public static final String HIDDEN_CODE_4 = "287874";
	public static final String HIDDEN_CODE_5 = "287875";
	
}

/*
 * Static bridge between Java callers and the native VoIP library. The static initializer logs
 * device details, loads the native library and runs native_init. After that, most public methods
 * pass their arguments to one private native method and return its result unchanged; a few derive
 * an argument first. Native code reports events back through postEventFromNative, which passes
 * them to VTCallsManager and to the one registered listener of each kind. The listeners, the
 * media-engine init flag and the display format held in MediaEngineVideoDB are static state shared
 * by every caller.
 */
package com.mb.api;

import android.graphics.Bitmap;

import com.mb.config.VoipConfig;
import com.mb.mediaengine.MBAudioParams;
import com.mb.mediaengine.MBCameraParams;
import com.mb.mediaengine.MBVideoParams;
import com.mb.mediaengine.MELog;
import com.mb.mediaengine.MediaEngineVideoDB;

public class VideoPhone {

	/**
	 * Receives arg1 and arg2 of an EVENT_ERROR event from postEventFromNative; arg3 is not passed
	 * on.
	 */
	public interface OnErrorListener {
		void onError(int i, int j); // what, extra
	}
	
	/**
	 * Receives arg1 and arg2 of an EVENT_INFO event from postEventFromNative, in that order.
	 */
	public interface OnInfoListener {
		void onInfo(int i, int j);  // what, extra
	}
	
	/**
	 * Called with arg1 as the call id and arg2 as a VoipState code, after VTCallsManager has been
	 * given the same change; MessageSent and MessageReceived never reach it.
	 */
	public interface OnVTCallStateListener {
		void onVTCallStateChanged(int callid, int callState);
	}
	
	/**
	 * Called only for VoipState.Disconnected.
	 */
	public interface OnDisconnectedListener {
		void onDisconnected(int callid);
	}
	
	/**
	 * Fired by localDisplayChange and remoteDisplayChange only when the new size differs from the
	 * stored one.
	 */
	public interface OnResolutionChangeListener {
		void onLocalResolutionChanged(int width, int height, int callid);
		void onRemoteResolutionChanged(int width, int height, int callid);
	}
	
	/**
	 * Gets arg2 of an EVENT_DTMF event; arg1 is not passed on.
	 */
	public interface OnDTMFListener {
		void onDTMF(int dtmf);
	}

	// event types posted from native code
	static final int EVENT = 1;
	static final int EVENT_ERROR = 2;
	static final int EVENT_INFO = 3;
	static final int EVENT_STATE = 4;
	/**
	 * No case in postEventFromNative handles this code or EVENT, so both reach the default branch
	 * and are only logged as unknown.
	 */
	static final int EVENT_AUDIO = 5;
	static final int EVENT_DTMF = 6;

	public static final int VIDEO_PHONE_INFO_UNKNOWN = -1;

	/**
	 * One listener per kind for the whole process. A setter replaces the previous listener, and
	 * null stops dispatch for that kind, because each dispatch branch checks for null first.
	 */
	static OnErrorListener onErrorListener = null;
	static OnInfoListener onInfoListener = null;
	static OnVTCallStateListener onStateChangeListener = null;
	static OnDisconnectedListener onDisconnectedListener = null;
	static OnResolutionChangeListener onResolutionChangeListener = null;
	static OnDTMFListener onDTMFListener = null;
	/**
	 * Set by wrapperInitMediaEngineLib before its native call; nothing in this class resets it.
	 */
	static boolean isInitMediaEngineLib = false;
	
	static final String LOG_TAG = "VideoPhone";

	public static void setOnStateChangeListener(
			OnVTCallStateListener listener) {
		onStateChangeListener = listener;
	}
	
	public static void setOnDisconnectedListener(
			OnDisconnectedListener listener) {
		onDisconnectedListener = listener;
	}
	
	public static void setOnResolutionChangeListener(
			OnResolutionChangeListener listener) {
		onResolutionChangeListener = listener;
	}
	
	public static void setOnDTMFListener(OnDTMFListener listener) {
		onDTMFListener = listener;
	}

	public static void setOnErrorListener(OnErrorListener listener) {
		onErrorListener = listener;
	}

	public static void setOnInfoListener(OnInfoListener listener) {
		onInfoListener = listener;
	}

	static {
		// Runs once, when the class is first used, and every native method below depends on the
		// library loaded here. A caught Exception is only printed.
		try {
			MELog.LogD(LOG_TAG, "=================================");
			MELog.LogD(LOG_TAG, " the android phone's information ");
			MELog.LogD(LOG_TAG, "=================================");
			MELog.LogD(LOG_TAG, " manufacturer is:" + android.os.Build.MANUFACTURER);
			MELog.LogD(LOG_TAG, " product : " + android.os.Build.PRODUCT);
			MELog.LogD(LOG_TAG, " model : " + android.os.Build.MODEL);
			MELog.LogD(LOG_TAG, " build : " + android.os.Build.VERSION.SDK_INT);
			MELog.LogD(LOG_TAG, " incremental : "
					+ android.os.Build.VERSION.INCREMENTAL);
			MELog.LogD(LOG_TAG, "=================================");
			
			System.loadLibrary("MBVoipClientJNI41");
			MELog.LogI(LOG_TAG, "native library loading Success->" + "MBVoipClientJNI41");
			
			// native_init is itself native, so it can run only after loadLibrary.
			native_init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	// native methods
	native private static int jniInitVoip();
	
	native private static int jniStartVoip();
	
	native private static int jniStopVoip();
	
	native private static int jniRestartVoip();
	
	native private static int jniReleaseVoip();

	native private static int jniSetRegTime(int timeOut, int reg_retry_duration, int reg_retry_count, int refresh_time);

	native private static int jniMakeCall(String userURI, int vtCallType);	
	
	native private static int jniATCall(String tel_uri);
	
	native private static int jniBTCall(String tel_uri);

	native private static int jniRejectCall(int callId);

	native private static int jniAnswerCall(int callId, int callType);

	native private static int jniDropCall(int callId);

	native private static int jniHoldCall(int callId);

	native private static int jniUnholdCall(int callId);

	native private static int jniMuteCall(int callId);

	native private static int jniUnmuteCall(int callId);
	
	native private static int jniSetMute(int callId, int mode);
	
	native private static int jniGetNativeChannelId(int callId, int type);
	
	native private static String jniGetRemoteDisplayName(int callId);
	
	native private static String jniGetRemoteUserName(int callId);
	
	// dtmf
	native private static int jniDTMFVoip(int callId, String book, int mode);

	native private static String jniGetVersion();

	native private static int[] jniGetStatus();

	native private static int jniSetSpecVideoResolution(final int width,
			final int height);
	
	native private static int jniSetRealResolution(final int width, final int height);

	native private static int jniSetAudioCapability(final int codec,final int count); 

	native private static int jniSetViewCallId(final int callId);

	//jni interface for media engine
	native private static int jniInitMediaEngineLib();
	native private static int jniReleaseMediaEngineLib();
	native private static int jniGetDecodedDataWithRGB565(int callid, byte[] m_imageFrame,
			int screenwidth, int screenheight);
	
	native private static int jniTransferVideoDataIntoEngine(byte [] imgData, int width, int height,int datatype,int orientationAngle, boolean bflip);
	
	native private static int jniGetDecodedDataWidth();
	native private static int jniGetDecodedDataHeight();
	
	native private static int jniSetMutePicture(boolean audioFrame, boolean videoFrame, int imgWidth[]);
	
	native private static int jniSetRemoteSurfaceSize(int width, int height);
	
	native private static int jniGetCameraParams(Object cameraParams);
	//end for media interface
	
	//start for download upload
	native private static int jniDownloadFile(String sourceURI, String destFldrPathname, String fileName, String userTag, String passWord);
	
	native private static int jniUploadFile(String destURI, String sourceFilePathname, int fileSize, String userTag, String passWord, String clientName);
	//end for download upload
	
	//for some config parameters
	native private static int jniSetCameraRotate(int rotate, boolean flip);
	native private static int jniSetOnlyLandscape(boolean bLandscape);
	native private static int jniSetProductInfo(String manufacturer, String productName, String deviceId, String sdkVersion);
	native private static int jniSetVideoCodecType(final int videoCodecType, final int videoOrientation,
			final int videoWidth, final int videoHeight,
			final int videoFramerate, final int videoBitRate,
			final int videoH264Profile, final int videoH264Level,
			final int formatType, final int videoPlayerReserveCount, final int videoRecordReserveCount);
	
	native private static int jniMBLogEnable(final int enable);
	native private static int jniMBSetUseJavaAudioDriver(final int bUseJavaDriver);
	native private static int jniMBSetPlayDevice(final int on);
	native private static float jniMBSetMicGainAfterAECVolume(float level);
	native private static int jniMBSetCNGStatus(final int value);
	
	native private static int jniSetSpeakerOn(int on);
	native private static int jniSetSpeakerSampleRate(int sr);
	native private static int jniSetAudioEffect(int imode, int aecMode, int agcMode, int nsMode, int eperror);
	native private static int jniSetVad(int on);
	native private static int jniSetNoDataDisconnectTime(int minSecond);
	native private static float jniSetMicGainBeforeAECVolume(float level);
	native private static float jniSetAudioVolume(float level);
	
	native private static int jniConfigAudioRecordAndTrackBufferSize(int recordAT, int playAT);
	native private static int jniSetAudioDelayTime(int milliSecond);
	//end for config parameters
	
	native private static int jniSendMessage(String sender, String content, int contentType);
	native private static int jniSendSubscription(String sender, int eventType, int expiry);
	
	native private static final void jniSetRemoteSurface(Object remoteView);
	native private static final void jniSetLocalSurface(Object localView);
	
	native private static final int jniMBSetVoipConfigParam(int pConfig, String key, String value);
	native private static final int jniMBSetVoipConfigParamInt(int pConfig, String key, int value);
	native private static final int jniMBClearVoipConfigParams(int pConfig);
	native private static final int jniMBSetParamsKeyInt(int config, int key, int value);
	native private static final int jniMBGetParamsKeyInt(int config, int key);
	
	native private static int jniMBSetAudioCodecSampleRateAndTargetBit(int type, int sampleRate, int TargetBit);

	public static void Init(OnErrorListener listerErr, OnInfoListener listerInfo){
		setOnErrorListener(listerErr);
		setOnInfoListener(listerInfo);
		
		// The two listeners are stored before native_setup runs.
		native_setup();
	}

	public static int setOnlyLandscape(boolean bLandscape){
		return jniSetOnlyLandscape(bLandscape);
	}
	
	public static int setRealResolution(int width, int height) {
		return jniSetRealResolution(width, height);
	}
	
	/**
	 * Sends the rotation and flip flag that MediaEngineVideoDB holds at this moment. Later changes
	 * there are not passed on until this is called again.
	 */
	public static int updateCameraRotate() {
		boolean bflip = MediaEngineVideoDB.getCameraRotateType();
		int rotate = MediaEngineVideoDB.getCameraRotate();
		
		return jniSetCameraRotate(rotate, bflip);
	}
	/**
	 * Stores the size and notifies only on a change. For example, with a stored size of 640x480, a
	 * report of 640x480 does nothing. A report of 1280x720 first updates MediaEngineVideoDB and
	 * then calls onRemoteResolutionChanged, so the listener already sees the new stored size.
	 */
	static void remoteDisplayChange(int width, int height, int callid){
		int oldWidth = MediaEngineVideoDB.getIRemoteWidth();
		int oldHeight = MediaEngineVideoDB.getIRemoteHeight();
		
		MELog.LogW(LOG_TAG, "remoteDisplayChange width: "+width+", height:"+height + 
				" remotewidth: "+ oldWidth+", remoteheight:"+oldHeight);
		
		if( (oldWidth != width) ||
				(oldHeight != height)) {
			MediaEngineVideoDB.setIRemoteWidth(width);
			MediaEngineVideoDB.setIRemoteHeight(height);
			
			if(null != onResolutionChangeListener){
				onResolutionChangeListener.onRemoteResolutionChanged(width, height, callid);
			}
		}
	}
	
	/**
	 * Same change check as remoteDisplayChange, but the stored size lives in MBCameraParams and
	 * the callback is onLocalResolutionChanged.
	 */
	static void localDisplayChange(int width, int height, int callid) {
		int oldWidth = MBCameraParams.getWidth();
		int oldHeight = MBCameraParams.getHeight();
		MELog.LogW(LOG_TAG, "localDisplayChange width: "+width+", height:"+height + 
				" localwidth: "+ oldWidth+", localheight:"+oldHeight);
		
		if( (oldWidth != width) ||
				(oldHeight != height)) {
			MBCameraParams.setWidth(width);
			MBCameraParams.setHeight(height);
			
			if(null != onResolutionChangeListener){
				onResolutionChangeListener.onLocalResolutionChanged(width, height, callid);
			}
		}
	}
	
	//public methods
	public static int setRegTime(int timeOut, int reg_retry_duration, int reg_retry_count, int refresh_time) {
		// VoipClientApp.InitVoipClient passes 200, 60, 15 and 180 here before it calls
		// initVideoPhone.
		return jniSetRegTime(timeOut, reg_retry_duration, reg_retry_count, refresh_time);
	}
	
	public static int initVideoPhone() {
		return jniInitVoip();
	}
	
	public static int startVideoPhone() {
		return jniStartVoip();
	}
	
	public static int stopVideoPhone() {
		return jniStopVoip();
	}
	
	public static int restartVideoPhone() {
		return jniRestartVoip();
	}
	
	public static int releaseVideoPhone() {
		return jniReleaseVoip();
	}
	
	/**
	 * vtCallType is 1 from VoipClientApp.DialVideo and 0 from DialVoiceOnly. The number is not
	 * checked here.
	 */
	public static int makeVideoCall(String number, int vtCallType) {
		return jniMakeCall(number, vtCallType);
	}
	
	public static int answerVideoCall(int callId, int callType){
		return jniAnswerCall(callId, callType);
	}
	
	public static int rejectVideoCall(int callId){
		return jniRejectCall(callId);
	}
	
	/**
	 * VoipClientApp.DropOrRejectCall uses this for calls not marked incoming and uses
	 * rejectVideoCall for incoming ones.
	 */
	public static int endVideoCall(int callId){
		return jniDropCall(callId);
	}
	
	public static int inputDTMF(int callId, String book) {
		// The mode is fixed at 90; callers cannot choose it.
		return jniDTMFVoip(callId, book, 90);
	}
	
	public static int setMute(int callId, int mode) {
		return jniSetMute(callId, mode);
	}
	
	public static int getNativeChannelId(int callId, int type) {
		return jniGetNativeChannelId(callId, type);
	}
	
	public static String getRemoteName(int callId) {
		return jniGetRemoteDisplayName(callId);
	}
	
	public static String getRemoteCallNumber(int callId) {
		return jniGetRemoteUserName(callId);
	}
	

	public static int setNoDataDisconnectTime(int timeOutSeconds) {
		// InitVoipClient passes 30*60*1000, which is 1,800,000.
		return jniSetNoDataDisconnectTime(timeOutSeconds);
	}
	
	public static int getDecodedData(int callid, byte[] m_imageFrame,
			int screenwidth, int screenheight) {
		return jniGetDecodedDataWithRGB565(callid, m_imageFrame, screenwidth, screenheight);
	}

	public static int transferVideoDataIntoEngine(byte[] imgData, int width, int height,int orientationAngle,boolean bflip) {
		// formatType is 0 when the display format is Bitmap.Config.RGB_565 and 1 for any other
		// value, null included; ARGB_8888 gives 1, for example. setVideoCodecType derives it the
		// same way, so both native calls get the same format.
		int formatType = (Bitmap.Config.RGB_565 == MediaEngineVideoDB.getDisplayFormat()) ? 0:1;
		
		return jniTransferVideoDataIntoEngine(imgData, width, height, formatType, orientationAngle, bflip);
	}
	
	public static int getDecodeDataWidth() {
		return jniGetDecodedDataWidth();
	}
	
	public static int getDecodeDataHeight() {
		return jniGetDecodedDataHeight();
	}

	public static int getCameraParams(MBCameraParams videoParams) {
		return jniGetCameraParams(videoParams);
	}
    
	public static int setRemoteSize(int width, int height){
		return jniSetRemoteSurfaceSize(width, height);
	}
	
	public static int setProductInfo(String manufacturer, String productName, String deviceId, String sdkVersion) {
		return jniSetProductInfo(manufacturer, productName, deviceId, sdkVersion);
	}
	
	public static int setVideoCodecType(final int videoCodecType, final int videoOrientation,
			final int videoWidth, final int videoHeight,
			final int videoFramerate, final int videoBitRate,
			final int videoH264Profile, final int videoH264Level,
			final int videoPlayerReserveCount, final int videoRecordReserveCount) {
		// Same rule as transferVideoDataIntoEngine, so callers never supply formatType.
		int formatType = (Bitmap.Config.RGB_565 == MediaEngineVideoDB.getDisplayFormat()) ? 0:1;
		return jniSetVideoCodecType(videoCodecType, videoOrientation,
				videoWidth, videoHeight, videoFramerate, videoBitRate,
				videoH264Profile, videoH264Level, formatType,
				videoPlayerReserveCount, videoRecordReserveCount);
	}
	
	public static void LogEnable(boolean enalbe)
	{
		// The native side takes an int: true becomes 1 and false becomes 0.
		jniMBLogEnable(enalbe ? 1 : 0);
	}
	
	public static int wrapperSetUseJavaAudioDriver(int value)
	{
		return jniMBSetUseJavaAudioDriver(value);
	}
	
	public static int setSpeakerSampleRate(int sampleRate)
	{
		return jniSetSpeakerSampleRate(sampleRate);
	}
	
	public static int setAudioEffect(int iMode, int aecMode, int agcMode,
			int nsMode, int eperror) {
		return jniSetAudioEffect(iMode, aecMode, agcMode, nsMode, eperror);
	}

	public static int wrapperSetCNGStatus(int isvalue)
	{
		return jniMBSetCNGStatus(isvalue);
	}

	public static float wrapperSetMicGainBeforeAECVolume(float level)
	{
		return jniSetMicGainBeforeAECVolume(level);
	}
	
	public static int setPlayDeviceId(final int deviceID){
		return jniMBSetPlayDevice(deviceID);
	}
	
	public static int setRecordAndTrackBufferSize(int recordAT, int playAT) {
		return jniConfigAudioRecordAndTrackBufferSize(recordAT, playAT);
	}
	
	public static int setAudioDelayTime(int milliSecond) {
		return jniSetAudioDelayTime(milliSecond);
	}
	
	public static float setAudioVolume(float volume){
		return jniSetAudioVolume(volume);
	}
	
	public static float wrapperSetMicGainAfterAECVolume(float level)
	{
		return jniMBSetMicGainAfterAECVolume(level);
	}
	
	public static int setSpeakerOn(int on) {
		return jniSetSpeakerOn(on);
	}
	
	public static int MbClearVoipConfigParams(VoipConfig config)
	{
		// config.get() supplies the int passed to native code. A null config throws
		// NullPointerException before any native call, here and in the next four methods.
		return jniMBClearVoipConfigParams(config.get());
	}
	
	public static int MbSetVoipConfigParam(VoipConfig config, String key, String value)
	{
		return jniMBSetVoipConfigParam(config.get(), key, value);
	}
	
	public static int MbSetVoipConfigParamInt(VoipConfig config, String key, int value)
	{
		return jniMBSetVoipConfigParamInt(config.get(), key, value);
	}
	
	public static int MBSetParamsInt(VoipConfig config, MBAudioParams key, int value)
	{
		// The two overloads differ only in the key enum. Both pass key.getValue() to the same
		// native setter, while MBGetParamsInt takes the raw int key.
		return jniMBSetParamsKeyInt(config.get(), key.getValue(), value);
	}
	
	public static int MBSetParamsInt(VoipConfig config, MBVideoParams key, int value)
	{
		return jniMBSetParamsKeyInt(config.get(), key.getValue(), value);
	}
	
	public static int MBGetParamsInt(VoipConfig config, int key)
	{
		return jniMBGetParamsKeyInt(config.get(), key);
	}
	
	public static int SendMessage(String sender, String content)
	{
		// contentType is fixed at 1.
		return jniSendMessage(sender, content, 1);
	}
	
	public static int wrapperInitMediaEngineLib(){
		// The flag is set before the native call. Every call after the first therefore returns -1
		// without reaching native code, whatever the first call returned.
		if(!isInitMediaEngineLib) {
			isInitMediaEngineLib = true;
		} else {
			return -1;
		}
		
		return jniInitMediaEngineLib();
	}
	//use this function in C code
	private static void postEventFromNative(int what, int arg1, int arg2, int arg3)
	{
		// Logs every event, including arg3, which no branch uses.
		MELog.LogD(LOG_TAG, "postEventFromNative["+what+"] ["+arg1 + "] ["+arg2+"] ["+arg3+"]");
		switch (what)
		{
			// arg1 is the call id and arg2 a VoipState code.
			case EVENT_STATE:
			{
				// Messages sent and received are dropped before the call manager and listeners see
				// them.
				if(VoipState.MessageReceived == arg2 || VoipState.MessageSent == arg2){
					return;
				}

				// VTCallsManager is updated before, and regardless of, any listener, so it follows
				// the event even when no listener is registered.
				VTCallsManager.onVTCallStateChanged(arg1, arg2);
				if (null != onStateChangeListener)
				{
					onStateChangeListener.onVTCallStateChanged(arg1,
							arg2);
				}
				// The disconnect listener runs after the state listener has already had the event.
				if (arg2 == VoipState.Disconnected && null != onDisconnectedListener) {
					onDisconnectedListener.onDisconnected(arg1);
				}
				break;
			}
			case EVENT_ERROR:
			{
				if (null != onErrorListener)
				{
					// arg1 and arg2 are passed as what and extra; arg3 is dropped.
					onErrorListener.onError(arg1, arg2);
				}
				break;
			}
			case EVENT_INFO:
			{
				if (null != onInfoListener)
				{
					onInfoListener.onInfo(arg1, arg2);
				}
				break;
			}
			case EVENT_DTMF:
			{
				if (null != onDTMFListener) {
					// Only arg2 is passed on.
					onDTMFListener.onDTMF(arg2);
				}
				break;
			}
			default:
			{
				// Reached by EVENT, EVENT_AUDIO and any code not listed above.
				MELog.LogE(LOG_TAG, "Unknown message type " + what);

			}
			break;
		}
	}
	
	private static void postReceiveMessage(int what, int arg1, int arg2, Object obj){
		// Only logs; nothing is passed to listeners.
		MELog.LogD(LOG_TAG, "receiveMessage["+what+"] ["+arg1 + "] ["+arg2+"] ["+obj+"]");
	}
	
	/**
	 * Called from Init, after the error and info listeners are stored.
	 */
	private static final native void native_setup();

	/**
	 * Called from the static initializer right after loadLibrary.
	 */
	private static final native void native_init();
}

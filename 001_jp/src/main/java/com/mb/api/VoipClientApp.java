/*
 * Thin layer over VideoPhone. It guards initialization and release with a static flag and sets
 * fixed registration and no-data timeouts before native init. It turns away null or empty numbers
 * before dialing, and it asks VTCallsManager whether a call is incoming to choose between
 * rejecting and dropping it.
 */
package com.mb.api;

import com.mb.mediaengine.MELog;
import com.mb.voipclient.VoipService;

public class VoipClientApp {
	static boolean isInitialized = false;
	
	static VoipService service;
	
	public static void registerService(VoipService s) {
		service = s;
	}
	
	public static int InitVoipClient() {
		// The flag is set after initVideoPhone whatever that call returns. A failed init still
		// makes later calls return -1 until ReleaseVoipClient clears the flag.
		if(isInitialized) {
			MELog.LogD(VoipClientApp.class.getSimpleName(), "already initialized.");
			return -1;
		}
		
		VideoPhone.setRegTime(200, 60, 15, 180);
		VideoPhone.setNoDataDisconnectTime(30*60*1000); //默认30分钟
		int result = VideoPhone.initVideoPhone();
		isInitialized = true;
		
		MELog.LogD(VoipClientApp.class.getSimpleName(), "initialization execute.");
		return result;
	}
	
	public static int StartVoipClient() {
		return VideoPhone.startVideoPhone();
	}
	
	public static int RestartVoipClient() {
		return VideoPhone.restartVideoPhone();
	}
	
	public static void ReleaseVoipClient() {
		if(isInitialized == false) {
			MELog.LogD(VoipClientApp.class.getSimpleName(), "already released.");
			return;
		}
		// The flag is cleared before releaseVideoPhone, and that call's result is ignored.
		isInitialized = false;
		VideoPhone.releaseVideoPhone();
		
		MELog.LogD(VoipClientApp.class.getSimpleName(), "released execute.");
	}
	
	public static int DialVideo(String callNumber) {
		// Null and empty strings both return -1 before any native call. A string of one space
		// passes.
		if(callNumber == null) {
			return -1;
		}
		if (callNumber.length() <= 0) {
			return -1;
		}
		
		return VideoPhone.makeVideoCall(callNumber, 1);
	}
	
	public static int DialVoiceOnly(String callNumber) {
		if(callNumber == null) {
			return -1;
		}
		if (callNumber.length() <= 0) {
			return -1;
		}
		
		return VideoPhone.makeVideoCall(callNumber, 0);
	}

	public static int DropOrRejectCall(int callId) {
		int result = 0;
		// An id that VTCallsManager does not know returns 0 with no native call.
		VTCall vtCall = VTCallsManager.getVTCall(callId);
		if(vtCall != null) {
			if(vtCall.type == VTCall.CallType.Incoming) {
				result = VideoPhone.rejectVideoCall(vtCall.callid);
			} else {
				result = VideoPhone.endVideoCall(vtCall.callid);
			}
		}
		return result;
	}
	
	/**
	 * Same as RestartVoipClient.
	 */
	public static int AutoStart() {
		return RestartVoipClient();
	}
	
	public static int Answer(int callId, int type) {
		return VideoPhone.answerVideoCall(callId, type);
	}
}

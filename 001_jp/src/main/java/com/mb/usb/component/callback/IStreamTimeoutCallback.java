package com.mb.usb.component.callback;

/**
 * Implemented by code that must react when video frames stop arriving.
 */
public interface IStreamTimeoutCallback {
	/**
	 * 영상 타임아웃이 났을 경우 호출되는 함수
	 */
	public void onStreamTimeout();
}

package com.mb.usb.component.callback;

import java.nio.ByteBuffer;

/**
 * VideoCall 콜백이다.
 */
public interface IVideoCallCallback {

	/**
	 * 프리뷰 프레임 콜백이다.
	 *
	 * @param frame 프레임 data
	 */
	public void onVideoCallFrame(ByteBuffer frame);

}

package com.mb.usb.component.callback;

import java.nio.ByteBuffer;

/**
 * 카메라 프리뷰 콜백이다.
 */
public interface IPreviewCallback {

	/**
	 * 프리뷰 프레임 콜백이다.
	 *
	 * @param frame 프레임 data
	 */
	public void onPreviewFrame(ByteBuffer frame);

}

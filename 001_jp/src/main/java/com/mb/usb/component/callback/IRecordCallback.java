package com.mb.usb.component.callback;

import java.nio.ByteBuffer;

/**
 * 녹화 프레임 콜백이다.
 */
public interface IRecordCallback {

	/**
	 * 웹캠 프리뷰 callback(녹화에서도 사용)
	 *
	 * @param rgbaBuf
	 */
	void onRecordFrame(ByteBuffer rgbaBuf);

}

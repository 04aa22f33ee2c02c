package com.mb.usb.component.callback;

import java.nio.ByteBuffer;

/**
 * Api call치면서 내려오는 Status callback
 */
public interface IStatusCallback {

	/**
	 * 상태 콜백이다.
	 *
	 * @param type 콜백 타입
	 * @param value 값1
	 * @param value2 값2
	 * @param value3 값3
	 */
	void onStatus(int type, int value, int value2, int value3, ByteBuffer buffer);

}

/*
 * Callback through which a captured frame is delivered as a ByteBuffer.
 */
package com.mb.usb.component.callback;

import java.nio.ByteBuffer;

public interface ICaptureCallback {
	public void onCaptureFrame(ByteBuffer jpegBuffer);
}

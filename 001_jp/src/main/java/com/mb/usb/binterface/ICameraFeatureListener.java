/*
 * Callback contract through which a caller asks a camera owner to switch its preview surface,
 * toggle flash, run or release autofocus, and step or stop zoom.
 */
package com.mb.usb.binterface;

import android.hardware.Camera;
import android.view.SurfaceHolder;

public interface ICameraFeatureListener {
	void change(SurfaceHolder holder);
	void flash();
	void autoFocus(Camera.AutoFocusCallback autoFocusCallback);
	void releaseAutoFocus();
	void zoomIncrease();
	void zoomDecrease();
	void zoomStop();
}

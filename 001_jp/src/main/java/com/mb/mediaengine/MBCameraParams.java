/*
 * Keeps one shared instance whose width, height and frame rate are filled in by
 * VideoPhone.getCameraParams when update is called, and exposes static accessors over it. Until
 * update succeeds or a setter runs, all three fields are 0.
 */
package com.mb.mediaengine;

import com.mb.api.VideoPhone;

/**
 * 摄像头参数类
 * 
 */
public class MBCameraParams {
	final static String LOG_TAG = MBCameraParams.class.getSimpleName();

	public int width;
	public int height;
	public int framerate;
	static MBCameraParams me = new MBCameraParams();

	/** 获取摄像头参数 */
	public static int update() {
		int nRet = VideoPhone.getCameraParams(me);
		if (nRet == 0) {
			MELog.LogD(LOG_TAG, "Camera Parameters load complete."
					+ "width=" + me.width + ",height=" + me.height
					+ ",framerate=" + me.framerate);
		} else {
			MELog.LogE(LOG_TAG, "Camera Parameters load failed.");
		}
		return nRet;
	}

	/** 获取camera分辨率 */
	public static int getResolution() {
		// For example, 640 by 480 gives 307200 pixels.
		return me.width * me.height;
	}

	/** 是否横屏 */
	public static boolean isLandscape() {
		// A square frame counts as not landscape.
		return me.width > me.height;
	}

	/** 设置摄像头宽度 */
	public static void setWidth(int width) {
		me.width = width;
	}

	/** 获取摄像头宽度 */
	public static int getWidth() {
		return me.width;
	}

	/** 设置摄像头高度 */
	public static void setHeight(int height) {
		me.height = height;
	}

	/** 获取摄像头高度 */
	public static int getHeight() {
		return me.height;
	}
}

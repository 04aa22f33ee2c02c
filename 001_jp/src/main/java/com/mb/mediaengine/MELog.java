/*
 * Wraps android.util.Log so that messages at every level are dropped while the static flag is
 * false; the flag starts out true.
 */
package com.mb.mediaengine;

import android.util.Log;

import com.mb.api.VideoPhone;
import com.mb.voipclient.Option;

public class MELog {
	private static boolean bEnable = true;	// 是否要打印Log消息
	
	/** 设置是否要Debug */
	public static void Enable(boolean bEnable){
		// Only the local flag takes the argument; the native logger receives Option.LOG_ENABLE,
		// whatever value is passed here.
		MELog.bEnable = bEnable;
		
		// 也要设置到VideoPhone中，这样底层也打印Debug
		VideoPhone.LogEnable(Option.LOG_ENABLE);
	}
	
	/** 是否已经设置了Debug */
	public static boolean IsEnable(){
		return MELog.bEnable;
	}
	
	/** 打印信息log */
	public static void LogV(String tag, String msg){
		if (bEnable){
			Log.v(tag, msg);
		}
	}
	
	/** 打印警告log */
	public static void LogW(String tag, String msg){
		if (bEnable){
			Log.w(tag, msg);
		}
	}

	/** 打印错误log */
	public static void LogE(String tag, String msg){
		if (bEnable){
			Log.e(tag, msg);
		}
	}

	/** 打印提示log */
	public static void LogI(String tag, String msg){
		if (bEnable){
			Log.i(tag, msg);
		}
	}
	
	/** 打印调试log */
	public static void LogD(String tag, String msg){
		if (bEnable){
			Log.d(tag, msg);
		}
	}
}

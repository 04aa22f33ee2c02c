/*
 * Plays the given raw sound once, then shows the message as a short toast.
 */
package com.mb.usb.component.utils;

import android.content.Context;
import android.widget.Toast;

import com.mb.usb.binterface.RingOnce;

public class Utils {
	
	public static void showToastPlay(Context _activity, String meg, int raw_rec_fail) {
		RingOnce.playOnce(_activity, raw_rec_fail);
		Toast.makeText(_activity, meg, Toast.LENGTH_SHORT).show();
	}
}

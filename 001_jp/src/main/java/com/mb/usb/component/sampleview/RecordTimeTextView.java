/*
 * A text view that shows the elapsed recording time as hours:minutes:seconds. It is visible only
 * between the start and stop notifications.
 */
package com.mb.usb.component.sampleview;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.mb.usb.component.record.OnRecordStatusListener;

import java.util.concurrent.TimeUnit;

public class RecordTimeTextView extends TextView implements OnRecordStatusListener {
	Context mContext;

	public RecordTimeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	@Override
	public void onStartRecord() {
		setVisibility(View.VISIBLE);
	}
		
	@Override
	public void onStopRecord(int doSave) {
		setVisibility(View.GONE);
	}

	@Override
	public void onUpdate(long pastTime, long writeSize, long targetSize) {
		// Hours are neither padded nor wrapped, while minutes and seconds are taken modulo 60 with
		// two digits. For example, 3725000 ms becomes "1:02:05".
		String time = TimeUnit.MILLISECONDS.toHours(pastTime) + ":";
		time+= String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(pastTime) % 60, TimeUnit.MILLISECONDS.toSeconds(pastTime) % 60);
		
		setText(time);
	}

}

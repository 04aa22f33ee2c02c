/*
 * A text view that shows recording progress as the bytes written over the target size. It becomes
 * visible on start and disappears on stop.
 */
package com.mb.usb.component.sampleview;

import android.content.Context;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.mb.usb.component.record.OnRecordStatusListener;

public class RecordFileSizeTextView extends TextView implements OnRecordStatusListener {
	private Context mContext;

	public RecordFileSizeTextView(Context context, AttributeSet attrs) {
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
		// Both sizes are formatted into readable units such as kB or MB and joined with " / ".
		// pastTime is not shown here.
		setText(String.format("%s / %s", Formatter.formatFileSize(mContext, writeSize), Formatter.formatFileSize(mContext, targetSize)));
	}

}

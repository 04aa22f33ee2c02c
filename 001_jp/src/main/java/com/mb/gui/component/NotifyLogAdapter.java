/*
 * A list adapter that shows each string of the given list as a plain TextView in bright holo blue.
 */
package com.mb.gui.component;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class NotifyLogAdapter extends ArrayAdapter<String>{

	Context mContext = null;
	int textColor = android.graphics.Color.WHITE;
	List<String> data = null;
	
	public NotifyLogAdapter(Context context, List<String> data) {
		// The layout id is -1 because getView builds its own row view.
		super(context, -1 , data);
		mContext = context;
		Resources res = mContext.getResources();
		textColor = res.getColor(android.R.color.holo_blue_bright);
		this.data = data;
	}
	
	@Override
	public View getView(int position, View cnvtView, ViewGroup prnt) {
		// A new TextView is made on every call, and the recycled cnvtView is not reused.
		TextView tv = new TextView(mContext);
		tv.setTextColor(textColor);
		tv.setText(data.get(position));
		return tv;
	}
}

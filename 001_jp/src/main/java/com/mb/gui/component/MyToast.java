/*
 * A toast with a custom inflated layout whose message text is set on each call. Only the latest
 * toast stays on screen, because show cancels the one kept in the static me before taking its
 * place.
 */
package com.mb.gui.component;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import jp.ralnovio.abook.abv.launcher.android.R;

public class MyToast extends Toast {
    
    private TextView message = null;
    private Context mContext = null;
    Handler handler          = new Handler();
    static MyToast me        = null;
    
    public MyToast(Context context) {
    	super(context);
    	mContext = context;
    	 LayoutInflater mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	 View layout = mInflater.inflate(R.layout.voip_toast_bnp, null);
    	 message         = (TextView) layout.findViewById(R.id.message);
         this.setView(layout);
    }

	public void show(String msg) {
		if (me != null) {
			me.cancel();
		}
		MyToast.me = this;
		message.setText(msg);
		// The actual show is posted to the handler, which belongs to the thread that built this
		// toast.
		handler.post(new Runnable(){
			@Override
			public void run(){
				show();
			}
		});
	}
}

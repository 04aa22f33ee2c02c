/*
 * Binds to VoipService and talks to it through Messenger objects: bindService requests the bind,
 * onServiceConnected wraps the binder and sends a registration message whose replyTo is this
 * client's messenger, and sendMessageToService forwards any message once connected. The static
 * register, stopService and isRunning act on the instance stored in me, which only the Handler
 * constructor sets, so they depend on that constructor having been used.
 */
package com.mb.item;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.mb.mediaengine.MELog;
import com.mb.voipclient.VoipService;

public class VoipServiceConnection implements ServiceConnection {
	private final static String LOG_TAG = "VoipServiceConnection";

	private Intent mIntent = null;
	private Messenger mService = null;
	private Messenger mMessenger = null;

	private static Context mContext = null;
	private static VoipServiceConnection me = null;
	private static boolean isConnected = false;

	/**
	 * Handler for the no-argument constructor; it reads the message code and takes no action.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
		}
	};

	public VoipServiceConnection() {
		mMessenger = new Messenger(mHandler);
	}

	public VoipServiceConnection(Handler handler) {
		me = this;
		mMessenger = new Messenger(handler);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = new Messenger(service);

		register();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	static public void register() {
		try {
			// 101: register this client with the service
			Message msg = Message.obtain(null, 101);
			msg.replyTo = me.mMessenger;
			me.mService.send(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void sendMessageToService(int what, int arg1, int arg2, Bundle data)
			throws RemoteException {
		MELog.LogD(LOG_TAG, "Enter sendMessageToService");
		// Before onServiceConnected or after a disconnect there is no service messenger, so the
		// message is logged and dropped.
		if (mService == null) {
			MELog.LogE(LOG_TAG, "sendMessageToService - no mService");
			return;
		}
		Message msg = Message.obtain(null, what, arg1, arg2, data);
		msg.replyTo = mMessenger;

		mService.send(msg);

		MELog.LogD(LOG_TAG, "Leave sendMessageToService");
	}

	public void bindService(Context context) {
		mContext = context;
		mIntent = new Intent(mContext, VoipService.class);

		mContext.getApplicationContext().bindService(
				mIntent, this, Context.BIND_AUTO_CREATE);
		
		// Set as soon as the bind is requested, before the connection callback, so stopService
		// unbinds even when no service messenger exists yet.
		isConnected =true;
	}

	public static void stopService() {
		if(!isConnected){
			return;
		}
		
		if (me.mService != null) {
			try {
				// 102: ask the service to stop
				Message msg = Message.obtain(null, 102);
				msg.replyTo = me.mMessenger;
				me.mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		mContext.getApplicationContext().unbindService(me);
		isConnected=false;
	}

	public static boolean isRunning() {
		return me !=null;
	}

}

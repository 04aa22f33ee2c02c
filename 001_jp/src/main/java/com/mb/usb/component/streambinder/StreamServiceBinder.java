/*
 * Manages one process-wide binding to a remote stream service and wraps its calls. All state is
 * static. On connect, mConnection registers the frame callback from StreamConnection and starts
 * the broadcast, then marks the binding and forwards the event to the caller's listener in
 * gConnection. wrapbindVoiceCallService starts a bind; once connected, it drops the binding if no
 * device is open, then sets _CONNECTION_BINDED and wakes waiters on _BindLock.
 * waitVoicecallBindService blocks on that lock for up to five seconds and reports whether a device
 * is open. The call wrappers return a fallback value when unbound or when the remote call throws.
 */
package com.mb.usb.component.streambinder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.mb.usb.binterface.ALOG;
import com.mb.usb.binterface.BInterface;
import com.mb.usb.binterface.DeviceUtils;
import com.mb.usb.binterface.IStreamAidl;

public class StreamServiceBinder  {
	private final static String LOG_TAG = StreamServiceBinder.class.getSimpleName();
	/**
	 * Set only after the callback was registered and the broadcast started; cleared on unbind or
	 * disconnect.
	 */
	private static boolean mBound;
	private static IStreamAidl mService;
	/**
	 * Guards mService, mBound and gConnection during bind, unbind and the connection callbacks.
	 */
	private static Object _Lock = new Object();
	public static final Object _BindLock = new Object();
	/**
	 * Set by the connect callback of wrapbindVoiceCallService, so a waiter that arrives after the
	 * notify does not block; waitVoicecallBindService resets it.
	 */
	public static boolean _CONNECTION_BINDED = false;
	/**
	 * Caller's listener, replaced on each doStreamBindService call.
	 */
	private static ServiceConnection gConnection;
	private static ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			synchronized (_Lock) {
				// A null binder leaves mBound false, so the wrappers keep returning their fallback
				// values.
				if (service == null)
				// error
				return;
				try {
					mService = IStreamAidl.Stub.asInterface(service);
					mService.registerCallback(StreamConnection.getInstance()
							.getCallback());
					// If registering or starting the broadcast throws, mBound stays false and the
					// caller's listener is not called.
					mService.beginBroadcast();
				} catch (RemoteException e) {
					e.printStackTrace();
					return;
				}
				mBound = true;
				if (gConnection != null) {
					// The caller's listener runs while _Lock is still held.
					gConnection.onServiceConnected(className, service);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			synchronized (_Lock) {
				try {
					// Cleared before the remote call, so the wrappers stop using the service even
					// if unregistering throws.
					mBound = false;
					mService.unregisterCallback(StreamConnection
							.getInstance().getCallback());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				mService = null;
				if (gConnection != null) {
					gConnection.onServiceDisconnected(arg0);
				}
			}
		}
	};
	
	public static void doStreamBindService(Context req, ServiceConnection connect) {
		// An existing binding is released first, so a new bind replaces the old one.
		if (mBound && mService != null) {
			ALOG.DEBUG_TRACE(LOG_TAG, "Exists the StreamServiceExcutor");
			unBuindService(req);
		}
		synchronized (_Lock) {
			gConnection = connect;
			Intent intent = new Intent("com.mb.voipclient.service.ACTION_USB_STREAM_SERVICE");
			intent.setClassName("com.mb.voipclient.service","com.mb.services.UsbStreamService");
			Context context = req.getApplicationContext();
			// BIND_AUTO_CREATE creates the service if needed; the connection result arrives later
			// on mConnection, not when this returns.
			context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			ALOG.DEBUG_TRACE(LOG_TAG, "Bind VideoCallService");
		}
	}
	
	public static void unBuindService(Context req) {
		synchronized (_Lock) {
			// When not bound this does nothing, so a second call has no effect.
			if (mBound) {
				mBound = false;
				ALOG.DEBUG_TRACE(LOG_TAG, "Do unbind the VideoCallService");
				Context context = req.getApplicationContext();
				context.unbindService(mConnection);
				mService = null;
			}
		}
	}
	
	public static boolean isBind() {
		return mBound;
	}
	
	public static boolean IsOpenDevice() {
        if (mBound && mService != null) {
            boolean ret = false;
            try {
                ret = mService.IsOpenDevice();
            } catch (RemoteException e) {
            	ALOG.DEBUG_TRACE(LOG_TAG, "Can't call IsOpenDevice. service not bound");
                e.printStackTrace();
            }
            return ret;
        }
        return false;
    }
    public static int StartStream(int width, int height, int frameMax_size) {
        if (mBound && mService != null) {
            // -99 is returned both when unbound and when the remote call throws, so callers cannot
            // tell these cases apart.
            int ret = -99;
            try {
                ret = mService.StartStream(width, height, frameMax_size);
            } catch (RemoteException e) {
            	ALOG.DEBUG_TRACE(LOG_TAG, "Can't call StartStream. service not bound");
                e.printStackTrace();
            }
            return ret;
        }
        return -99;
    }
    public static int StopStream() {
        if (mBound && mService != null) {
            int ret = -99;
            try {
                ret = mService.StopStream();
            } catch (RemoteException e) {
                ALOG.DEBUG_TRACE(LOG_TAG, "Can't call StopStream. service not bound");
                e.printStackTrace();
            }
           return ret;
        }
        return -99;
    }

    public static int ResumePreviewThread() {
        if (mBound && mService != null) {
            // Pause and resume fall back to 0, not -99.
            int ret = 0;
            try {
                ret = mService.ResumePreviewThread();
            } catch (RemoteException e) {
            	ALOG.DEBUG_TRACE(LOG_TAG, "Can't call ResumePreviewThread. service not bound");
                e.printStackTrace();
            }
            return ret;
        }
        return 0;
    }

    public static int PausePreviewThread() {
        if (mBound && mService != null) {
            int ret = 0;
            try {
                ret = mService.PausePreviewThread();
            } catch (RemoteException e) {
            	ALOG.DEBUG_TRACE(LOG_TAG, "Can't call PausePreviewThread. service not bound");
                e.printStackTrace();
            }
            return ret;
        }
        
        return 0;
    }
    
	public static boolean waitVoicecallBindService(Context p_mActivity) {
		// Block until the stream service has connected, at most 5 seconds
		if (DeviceUtils.isAttachedUsb(p_mActivity) != null) {
			synchronized (StreamServiceBinder._BindLock) {
				// The wait is skipped if already bound or if the connect callback already ran;
				// wait releases _BindLock so that callback can enter and notify.
				if (!StreamServiceBinder.isBind()
						&& !StreamServiceBinder._CONNECTION_BINDED) {
					try {
						StreamServiceBinder._BindLock.wait(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Reset so that the next call waits again instead of returning on an old signal.
		StreamServiceBinder._CONNECTION_BINDED = false;
		// After a timeout with no binding this returns false, because IsOpenDevice reports false
		// while unbound.
		return StreamServiceBinder.IsOpenDevice();
	}
    
    public static void wrapbindVoiceCallService(final Context p_mActivity) {
    	synchronized (StreamServiceBinder._BindLock) {
			// The attach check and the bind request both run under _BindLock, so a waiter cannot
			// check the flags between them.
			if (BInterface.isAttachedUsb(p_mActivity) != null) {
				StreamServiceBinder
						.doStreamBindService(p_mActivity,
								new ServiceConnection() {
									@Override
									public void onServiceDisconnected(
											ComponentName arg0) {
									}

									@Override
									public void onServiceConnected(
											ComponentName arg0, IBinder arg1) {
										synchronized (StreamServiceBinder._BindLock) {
											// A connection with no open device is released at
											// once, but waiters are still woken so they do not sit
											// out the full timeout.
											if (!StreamServiceBinder
													.IsOpenDevice()) {
												StreamServiceBinder
														.unBuindService(p_mActivity);
											}
											StreamServiceBinder._CONNECTION_BINDED = true;
											StreamServiceBinder._BindLock.notifyAll();
										}
									}
								});
			}
		}
    }
}

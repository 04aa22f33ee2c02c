/*
 * Receives video frames from a remote service and hands them to the native converter. The service
 * gets the binder callback from getCallback. Each OnFrame call copies the frame from the passed
 * file descriptor into one shared buffer, then passes that buffer and its size to the converter
 * singleton.
 */
package com.mb.usb.component.streambinder;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.mb.usb.binterface.IFrameCallbacksAidl;
import com.mb.usb.component.bnative.MultiThreadConvertNative;

import java.io.IOException;

/**
 * Description : Connect native part
 */
public class StreamConnection {
	private final String LOG_TAG = this.getClass().getSimpleName();
	private static StreamConnection _Instance = null;
	/**
	 * Fixed-size buffer reused by every frame, so each call overwrites the previous frame's bytes.
	 */
	private byte[] byteFrame = new byte[3686400];
	private IFrameCallbacksAidl mCallback = new IFrameCallbacksAidl.Stub() {
		@Override
		public void OnFrame(ParcelFileDescriptor pfd, int dwFrameSize) throws RemoteException {
			if(mConvertorEngine != null) {
				getSharedMemFrame(pfd, byteFrame, dwFrameSize);
				mConvertorEngine.coreDoFrame(byteFrame, dwFrameSize);
			}
		}
		
	};
	private MultiThreadConvertNative mConvertorEngine = MultiThreadConvertNative.getInstance();
	
	
	public static StreamConnection getInstance() {
		if (_Instance == null) {
			_Instance = new StreamConnection();
		}
		return _Instance;
	}
	
	public IFrameCallbacksAidl getCallback() {
		return mCallback;
	}
	
	private static void getSharedMemFrame(ParcelFileDescriptor pfd,final byte[] _array, int offset) {
		// Closing the auto-close stream also closes the descriptor, so each pfd is consumed by one
		// call.
		ParcelFileDescriptor.AutoCloseInputStream reader = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
		try {
			// A single read fills at most the buffer's length, starting at index 0 of the array.
			reader.read(_array);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}

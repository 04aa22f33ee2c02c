/*
 * Binder interface in the standard AIDL stub/proxy layout for passing a frame as a
 * ParcelFileDescriptor plus its byte size across processes. A client obtains the interface through
 * Stub.asInterface and calls OnFrame on the returned Proxy, which parcels the arguments and
 * transacts. Stub.onTransact reads them back in the same order and calls the implementer's
 * OnFrame.
 */
package com.mb.usb.binterface;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface IFrameCallbacksAidl extends IInterface {
	
	public void OnFrame(ParcelFileDescriptor parcelFileDescriptor, int nFrameSize) throws RemoteException;
	
	public static abstract class Stub extends Binder implements IFrameCallbacksAidl {
		
		private static final String DESCRIPTOR = "com.mb.usb.binterface.IFrameCallbacksAidl";
		static final int TRANSACTION_OnFrame = IBinder.FIRST_CALL_TRANSACTION;
		
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Returns the local object when the binder lives in this process, so calls skip parceling;
		 * otherwise it wraps the binder in a Proxy, and a null binder yields null.
		 */
		public static IFrameCallbacksAidl asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			
			IInterface intf = obj.queryLocalInterface(DESCRIPTOR);
			if (((intf != null)
					&& (intf instanceof IFrameCallbacksAidl))) {
				return ((IFrameCallbacksAidl)intf);
			}
			
			return new Proxy(obj);
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_OnFrame:
			{
				data.enforceInterface(DESCRIPTOR);
				int _arg1;
				ParcelFileDescriptor _arg0;
				// A leading int flag (1 present, 0 null) comes before the descriptor, mirroring
				// Proxy.OnFrame; the read order must match the write order exactly.
				if ((0 != data.readInt())) {
					_arg0 = ParcelFileDescriptor.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				_arg1 = data.readInt();
				this.OnFrame(_arg0, _arg1);
				// Lets the proxy's readException see that the call succeeded.
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
		
		private static class Proxy implements IFrameCallbacksAidl {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void OnFrame(ParcelFileDescriptor parcelFileDescriptor, int nFrameSize) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((parcelFileDescriptor != null)) {
						_data.writeInt(1);
						parcelFileDescriptor.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeInt(nFrameSize);
					// Flags 0 makes this a blocking two-way call that returns only after the
					// remote OnFrame finishes; readException then rethrows any exception the
					// remote reported.
					mRemote.transact(Stub.TRANSACTION_OnFrame, _data, _reply, 0);
					_reply.readException();
				} finally {
					// Parcels come from a pool and are handed back in finally even if transact
					// throws.
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}

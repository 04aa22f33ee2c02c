/*
 * Defines a Binder contract for controlling a USB video stream and its frame callbacks, plus both
 * ends that carry it between processes. A service subclasses Stub and implements the methods; a
 * client passes the service's IBinder to Stub.asInterface and calls the returned object. Across
 * processes, Proxy writes the interface token and the arguments into a Parcel and sends it under a
 * numbered transaction code. On the service side, onTransact checks the token, reads the arguments
 * in the same order, calls the implementation, and writes back a no-exception header and an int.
 * Booleans travel as 1 or 0, and any nonzero value reads back as true.
 */
package com.mb.usb.binterface;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because, through Proxy, each call is a blocking Binder
 * transaction to another process.
 */
public interface IStreamAidl extends IInterface {

    /**
     * The callback is sent as its binder, so the service receives its own handle to the client's
     * callback object.
     */
    boolean registerCallback(IFrameCallbacksAidl iFrameCallbacks) throws RemoteException;

    boolean unregisterCallback(IFrameCallbacksAidl iFrameCallbacks) throws RemoteException;

    boolean beginBroadcast() throws RemoteException;

    boolean IsOpenDevice() throws RemoteException;

    /**
     * The three ints are marshalled in exactly this order, usbId, width, height, and the stub
     * reads them back in the same order.
     */
    int StartStream(int usbId, int width, int height) throws RemoteException;

    int StopStream() throws RemoteException;

    int ResumePreviewThread() throws RemoteException;

    int PausePreviewThread() throws RemoteException;

    /**
     * Service-side base class: it is itself the Binder object, and it routes incoming transaction
     * codes to the abstract interface methods.
     */
    abstract class Stub extends Binder implements IStreamAidl {
        /**
         * Written as the interface token on every outgoing call and checked on every incoming one.
         * It is also the key for the same-process lookup, so it must be identical on both sides.
         */
        private static final String DESCRIPTOR = "com.mb.usb.binterface.IStreamAidl";
        /**
         * Codes 1 to 8 are IBinder.FIRST_CALL_TRANSACTION plus 0 to 7.
         */
        static final int TRANSACTION_IsOpenDevice = 4;
        static final int TRANSACTION_PausePreviewThread = 8;
        static final int TRANSACTION_ResumePreviewThread = 7;
        static final int TRANSACTION_StartStream = 5;
        static final int TRANSACTION_StopStream = 6;
        static final int TRANSACTION_beginBroadcast = 3;
        /**
         * Proxy and onTransact must map each method to the same code. Changing one side alone
         * would make a client's call run a different method on the service.
         */
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_unregisterCallback = 2;

        public Stub(){
            // Registers this object under DESCRIPTOR, so that queryLocalInterface in asInterface
            // can return it directly to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. Otherwise it returns the local implementation when the
         * binder lives in this process, and a Proxy that marshals every call when it does not.
         */
        public static IStreamAidl asInterface(IBinder ibinder){
            if (ibinder == null)
            {
                return null;
            }
            IInterface iinterface = ibinder.queryLocalInterface(DESCRIPTOR);
            if (iinterface != null && (iinterface instanceof IStreamAidl))
            {
                return (IStreamAidl)iinterface;
            } else
            {
                return new Proxy(ibinder);
            }
        }

        /**
         * Client side of a remote service: it holds only the remote IBinder, and each method packs
         * its call into a Parcel for that binder.
         */
        private static class Proxy implements IStreamAidl{

            private IBinder mRemote;

            Proxy(IBinder ibinder){
                mRemote = ibinder;
            }

            public int PausePreviewThread() throws RemoteException{
                // parcel1 carries the request and parcel carries the reply; both come from
                // Parcel's shared pool and must be returned to it.
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel = Parcel.obtain();
                try {
                    // The token written here is what enforceInterface on the service side checks
                    // before it reads any arguments.
                    parcel1.writeInterfaceToken(getInterfaceDescriptor());
                    // Flags 0 makes this a two-way call, so the thread blocks here until the
                    // service has written its reply.
                    mRemote.transact(Stub.TRANSACTION_PausePreviewThread, parcel1, parcel, 0);
                    // Rethrows any exception recorded at the head of the reply, and only then
                    // reads the result. This matches the stub, which writes the header before the
                    // int.
                    parcel.readException();
                    int result = parcel.readInt();
                    return result;
                } finally {
                    parcel.recycle();
                    parcel1.recycle();
                }
            }

            public int ResumePreviewThread() throws android.os.RemoteException{
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken(getInterfaceDescriptor());
                    mRemote.transact(Stub.TRANSACTION_ResumePreviewThread, parcel1, parcel, 0);
                    parcel.readException();
                    int result = parcel.readInt();
                    return result;
                } finally {
                    parcel.recycle();
                    parcel1.recycle();
                }
            }

            public int StopStream() throws android.os.RemoteException
            {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken(getInterfaceDescriptor());
                    mRemote.transact(Stub.TRANSACTION_StopStream, parcel1, parcel, 0);
                    parcel.readException();
                    int result = parcel.readInt();
                    return result;
                } finally {
                    parcel.recycle();
                    parcel1.recycle();
                }
            }

            public int StartStream(int usbId, int width, int height) throws android.os.RemoteException
            {
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken(getInterfaceDescriptor());
                    // The order of these writes is the wire format. Swapping width and height here
                    // without changing the stub would swap them on the service.
                    parcel1.writeInt(usbId);
                    parcel1.writeInt(width);
                    parcel1.writeInt(height);
                    mRemote.transact(Stub.TRANSACTION_StartStream, parcel1, parcel, 0);
                    parcel.readException();
                    int result = parcel.readInt();
                    return result;
                } finally {
                    parcel.recycle();
                    parcel1.recycle();
                }
            }

            public boolean IsOpenDevice() throws android.os.RemoteException
            {
                boolean result = false;
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken(getInterfaceDescriptor());
                    mRemote.transact(Stub.TRANSACTION_IsOpenDevice, parcel1, parcel, 0);
                    parcel.readException();
                    // Decodes the 1 or 0 written by the stub; any nonzero int counts as true.
                    result = parcel.readInt() != 0;
                    return result;
                } finally {
                    parcel.recycle();
                    parcel1.recycle();
                }
            }

            public boolean beginBroadcast() throws android.os.RemoteException
            {
                boolean result = false;
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken(getInterfaceDescriptor());
                    mRemote.transact(Stub.TRANSACTION_beginBroadcast, parcel1, parcel, 0);
                    parcel.readException();
                    result = parcel.readInt() != 0;
                    return result;
                } finally {
                    parcel.recycle();
                    parcel1.recycle();
                }
            }

            public boolean unregisterCallback(IFrameCallbacksAidl iframecallbacks)
                    throws android.os.RemoteException
            {
                boolean result = false;
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken(getInterfaceDescriptor());
                    // A null callback is sent as a null binder rather than causing an exception on
                    // this side.
                    parcel1
                            .writeStrongBinder(iframecallbacks != null ? iframecallbacks
                                    .asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, parcel1, parcel, 0);
                    parcel.readException();
                    result = parcel.readInt() != 0;
                    return result;
                } finally {
                    parcel.recycle();
                    parcel1.recycle();
                }
            }

            public boolean registerCallback(IFrameCallbacksAidl iframecallbacks)
                    throws android.os.RemoteException
            {
                boolean result = false;
                Parcel parcel1 = Parcel.obtain();
                Parcel parcel = Parcel.obtain();
                try {
                    parcel1.writeInterfaceToken(getInterfaceDescriptor());
                    parcel1
                            .writeStrongBinder(iframecallbacks != null ? iframecallbacks
                                    .asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registerCallback, parcel1, parcel, 0);
                    parcel.readException();
                    result = parcel.readInt() != 0;
                    return result;
                } finally {
                    parcel.recycle();
                    parcel1.recycle();
                }
            }

            /**
             * Returns the remote binder rather than this Proxy, so the interface can be passed on
             * through another Parcel.
             */
            public android.os.IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

        }

        /**
         * The stub is its own binder, so passing it through a Parcel sends this object to the
         * other process.
         */
        public android.os.IBinder asBinder()
        {
            return this;
        }

        /**
         * Dispatches one incoming call by its code. It returns true once it has handled the code
         * and written the reply.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch(code){
                // Answers a descriptor query with the interface name, without checking any token.
                case INTERFACE_TRANSACTION:{
                    reply.writeString("com.mb.usb.binterface.IStreamAidl");
                    return true;
                }
                case TRANSACTION_registerCallback:{
                    // Throws, and calls no method, if the caller's token does not equal this
                    // interface name.
                    data.enforceInterface("com.mb.usb.binterface.IStreamAidl");
                    boolean resultint = 
                            registerCallback(com.mb.usb.binterface.IFrameCallbacksAidl.Stub.asInterface(data.readStrongBinder()));
                          reply.writeNoException();
                          // The boolean is encoded as 1 or 0, which the proxy decodes with a
                          // nonzero test.
                          reply.writeInt(resultint?(1):(0));
                    return true;
                }
                
                case TRANSACTION_unregisterCallback:{
                    data.enforceInterface("com.mb.usb.binterface.IStreamAidl");
                    boolean resultint = 
                            unregisterCallback(com.mb.usb.binterface.IFrameCallbacksAidl.Stub.asInterface(data.readStrongBinder()));
                          reply.writeNoException();
                          reply.writeInt(resultint?(1):(0));
                    return true;
                }
                
                case TRANSACTION_beginBroadcast:{
                    data.enforceInterface("com.mb.usb.binterface.IStreamAidl");
                    boolean resultint = beginBroadcast();
                          reply.writeNoException();
                          reply.writeInt(resultint?(1):(0));
                    return true;
                }
                
                case TRANSACTION_IsOpenDevice:{
                    data.enforceInterface("com.mb.usb.binterface.IStreamAidl");
                    boolean resultint = IsOpenDevice();
                          reply.writeNoException();
                          reply.writeInt(resultint?(1):(0));
                    return true;
                }
                
                case TRANSACTION_StartStream:{
                    data.enforceInterface("com.mb.usb.binterface.IStreamAidl");
                    int resultint = 
                            StartStream(data.readInt(),  data.readInt(),  data.readInt());
                          reply.writeNoException();
                          reply.writeInt(resultint);
                    return true;
                }
                
                case TRANSACTION_StopStream:{
                    data.enforceInterface("com.mb.usb.binterface.IStreamAidl");
                    int resultint = StopStream();
                          reply.writeNoException();
                          reply.writeInt(resultint);
                    return true;
                }
                
                case TRANSACTION_ResumePreviewThread:{
                    data.enforceInterface("com.mb.usb.binterface.IStreamAidl");
                    int resultint = ResumePreviewThread();
                          reply.writeNoException();
                          reply.writeInt(resultint);
                    return true;
                }
                case TRANSACTION_PausePreviewThread:{
                    data.enforceInterface("com.mb.usb.binterface.IStreamAidl");
                    int resultint = PausePreviewThread();
                          reply.writeNoException();
                          reply.writeInt(resultint);
                    return true;
                }
            }

            // Binder's default handles codes not listed here, and it returns false for any code it
            // does not recognise.
            return super.onTransact(code, data, reply, flags);
        }
	}
}

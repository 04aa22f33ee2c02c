/*
 * Gives Java code a single entry point to the native converter library. Its callback setters hand
 * preview, capture, record and video-call callback objects to native code, and coreDoFrame passes
 * raw frame bytes. The public core methods forward unchanged to private native methods, returning
 * native's int results. The library loads when the class is first initialised, so it is in place
 * before any native call.
 */
package com.mb.usb.component.bnative;

import com.mb.usb.component.callback.ICaptureCallback;
import com.mb.usb.component.callback.IPreviewCallback;
import com.mb.usb.component.callback.IRecordCallback;
import com.mb.usb.component.callback.IVideoCallCallback;

public class MultiThreadConvertNative {

   static
   {
      // Runs once, when the class is first initialised. If the library cannot be found, class
      // initialisation fails with UnsatisfiedLinkError and no method here can be called.
      System.loadLibrary("MultiThreadConvertor");
   }

   /**
    * Each setter passes its int options and the callback object through to native code as they
    * are. The int it returns comes straight from native code.
    */
   private native int SetPreviewFrameCallback(int decfmt, int yuyvfmt, IPreviewCallback callback);
   private native int SetCaptureFrameCallback(ICaptureCallback callback, int snapshotmode);
   private native int SetRecordFrameCallback(int decfmt, int yuyvfmt, IRecordCallback callback, int testdoframerate);
   private native int SetVideoCallFrameCallback(int decfmt, int yuyvfmt, IVideoCallCallback callback);
   private native void DoFrame(byte[] data, int size);

   public int coreSetPreviewFrameCallback(int decfmt, int yuyvfmt, IPreviewCallback callback) {
	   return SetPreviewFrameCallback(decfmt, yuyvfmt, callback);
   }
   public int coreSetCaptureFrameCallback(ICaptureCallback callback, int snapshotmode) {
	   return SetCaptureFrameCallback(callback, snapshotmode);
   }
   public int coreSetRecordFrameCallback(int decfmt, int yuyvfmt, IRecordCallback callback, int testdoframerate) {
	   return SetRecordFrameCallback(decfmt, yuyvfmt, callback, testdoframerate);
   }
   public int coreSetVideoCallFrameCallback(int decfmt, int yuyvfmt, IVideoCallCallback callback) {
	   return SetVideoCallFrameCallback(decfmt, yuyvfmt, callback);
   }
   /**
    * Passes the byte array and a separate size straight to native code, which receives both as
    * given.
    */
   public void coreDoFrame(byte[] data, int size) {
	   DoFrame(data, size);
   }
   
   private static MultiThreadConvertNative _ENGINE;
   /**
    * Creates the instance lazily on the first call and returns that same instance on every later
    * call.
    */
   public static MultiThreadConvertNative getInstance(){
      if(_ENGINE==null){
         _ENGINE = new MultiThreadConvertNative();
      }
      return _ENGINE;
   }
}

/*
 * Handles looper-thread messages for an ICImagePickerWnd: a seal message passes its byte array to
 * the window, then posts a request to re-register the window's handler for the next frame. A quit
 * message stops processing and ends this thread's looper, after which every message is ignored.
 */
package oz.client.shape.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.foxit.sdk.R;

public class OZImagePickerHandler extends Handler {
    public final static int seal=jp.ralnovio.abookplus.R.drawable.abc_ab_share_pack_holo_dark, quit=R.drawable.abc_btn_check_to_on_mtrl_015 ;
    ICImagePickerWnd wnd;
    private boolean running = true;

    public OZImagePickerHandler(ICImagePickerWnd ocr_activity) {
        wnd = ocr_activity;
    }

    @Override
    public void handleMessage(Message message) {
        if(!running) return;
        int what = message.what;
        if (what == seal) {
            decode((byte[]) message.obj);
        } else if (what == quit) {
            running=false;
            Looper.myLooper().quit();
        }
    }

    private void decode(byte[] data) {
        wnd.onPreviewFrameInternal(data);


        //Data consumed, resend
        post(new Runnable() {
            @Override
            public void run() {
                wnd.setHandler(wnd.sealThread.getHandler(), seal);
            }
        });
    }
}

/*
 * Keeps a single static ProgressDialog shared across screens. Both show and close go through
 * runOnMain, so the field is only read or written on the main thread. Showing first dismisses any
 * dialog still open and then builds a new indeterminate spinner; closing dismisses it and clears
 * the field. Failures while showing or dismissing are logged and leave the field null, so the next
 * call starts fresh.
 */
package jp.ralnovio.abook.abv.ui.common.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.launcher.android.R;

/**
 * 画面に依らない処理中ダイアログ（同時に1つ）。どのスレッドから呼んでもメインスレッドで表示・消去します。
 */
public class ProgressDialogHelper {
    private static final String TAG = "ProgressDialogHelper";

    /**
     * Bound to the main looper, so runnables posted from any thread run on the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static ProgressDialog progressDialog;

    /**
     * @param cancelable 戻るキーで閉じられるようにする場合true
     */
    public static void showProgressPopup(Context context, boolean cancelable) {
        showProgressPopup(context, cancelable, context.getString(R.string.progress));
    }

    public static void showProgressPopup(final Context context, final boolean cancelable, final String message) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Dismissing first keeps at most one dialog alive, even when show is called twice
                // without a close in between.
                dismiss();
                if (context instanceof Activity && ((Activity) context).isFinishing()) {
                    return;
                }
                try {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage(message);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(cancelable);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.show();
                } catch (RuntimeException e) {
                    Logger.e(TAG, "showProgressPopup failed.", e);
                    progressDialog = null;
                }
            }
        });
    }

    public static void closeProgressPopup() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    private static void dismiss() {
        if (progressDialog != null) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (RuntimeException e) {
                Logger.e(TAG, "closeProgressPopup failed.", e);
            }
            // Cleared even when dismiss threw, so a broken dialog is never reused.
            progressDialog = null;
        }
    }

    private static void runOnMain(Runnable runnable) {
        // Runs inline when already on the main thread, so a show and then a close from the UI
        // thread take effect in that order without waiting for the queue.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}

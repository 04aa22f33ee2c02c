/*
 * Base loader that caches its last result. Starting hands back the cached data and reloads only
 * when the content has changed or nothing is cached. Each delivered result is stored but forwarded
 * only while the loader is started; stopping cancels a running load, and resetting clears the
 * cache. Subclasses share the SeeModeManager singleton and can report errors from their background
 * thread through showErrorDialog.
 */
package jp.ralnovio.abook.abv.ui.see.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

import java.lang.ref.WeakReference;

import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;

/**
 * ビデオ通話画面の一覧を別スレッドで読み込むローダーの基底クラス。<br>
 * 読み込んだ結果を保持し、画面に戻ったときはそれを渡す。エラーは読み込んだ画面にダイアログで表示する。
 */
public abstract class AbstractAsyncTaskLoader<D> extends AsyncTaskLoader<D> {

    protected SeeModeManager seeModeManager = SeeModeManager.getInstance();

    /** ローダーを作った画面（Loader#getContextはアプリケーションのContextを返すため） */
    private final WeakReference<Context> mContext;
    private D mData;

    public AbstractAsyncTaskLoader(Context context) {
        super(context);
        mContext = new WeakReference<Context>(context);
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        // A load that produced null leaves nothing cached, so every start runs the load again.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(D data) {
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mData = null;
    }

    /**
     * 読み込み中のエラーを画面に表示する（別スレッドから呼べる）。
     */
    protected void showErrorDialog(final int messageResId) {
        // Dialogs must be built on the main thread, so the work is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Context context = mContext.get();
                // The dialog is skipped when the screen is gone, finishing or being recreated,
                // since there is then no screen to show it on.
                if (context == null || (context instanceof Activity
                        && (((Activity) context).isFinishing() || ((Activity) context).isChangingConfigurations()))) {
                    return;
                }
                ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(context, R.string.app_name, messageResId);
                dialog.setPositiveButton(R.string.ok, null);
                dialog.show();
            }
        });
    }
}

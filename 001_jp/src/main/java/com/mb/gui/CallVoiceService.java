/*
 * Runs the voice-only call screen on top of the shared overlay service. The layout is inflated
 * from a fixed resource and needs no setup before it is added, so initLayout is empty. Showing and
 * hiding change only the view's visibility, while the shrunken download view and full screen
 * change wmParam and apply it to the window. On rotation, only a shown and shrunken screen has its
 * reduced height recomputed.
 */
package com.mb.gui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mb.gui.component.EndCallButton;

import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;
import jp.ralnovio.abook.abv.launcher.android.R;

/**
 *   Android用のViService
 *   ここでは画面の回転によるレイアウトの変更、通話の開始・終了などを管理します。
 */
public class CallVoiceService extends CallService {

    /** 音声通話レイアウト */
    private LinearLayout mLayout;

    private final IBinder mBinder = new MyServiceLocalBinder();

    private final String TAG = "CallVoiceService";

    public class MyServiceLocalBinder extends Binder
    {
        public CallVoiceService getService()
        {
            return CallVoiceService.this;
        }
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        // The superclass starts the status-2 health check; the local binder replaces its null
        // result.
        super.onBind(intent);
        return this.mBinder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * @see CallService#getCallLayout()
     */
    @Override
    public View getCallLayout() {
        // Inflated with no parent; the superclass adds the returned view to the WindowManager.
        mLayout = (LinearLayout) LayoutInflater.from(this)
                .inflate(R.layout.voip_voice_call, null);

        return mLayout;
    }

    /**
     * @see CallService#showPhoneLayout()
     */
    @Override
    public void showPhoneLayout() {
        isContentDownloadDialogShowing = false;

        // Owners get the menu back; others have it hidden again, because it may have been shown
        // before.
        if (seeModeManager.isOwner()) {
            mLayout.findViewById(R.id.menuPhoneCallLayout).setVisibility(View.VISIBLE);
        } else {
            hideMenu();
        }

        mLayout.setVisibility(View.VISIBLE);
    }

    /**
     * @see CallService#hidePhoneLayout()
     */
    @Override
    public void hidePhoneLayout() {
        isContentDownloadDialogShowing = false;
        // Only the view is hidden; the window keeps its size and position.
        mLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void showContentDownloadConfirmLayout() {
        isContentDownloadDialogShowing = true;
        wmParam.width = LayoutParams.MATCH_PARENT;
        wmParam.height = getReductionHeight();
        wmParam.x = 0;
        // Example: at density 3.0 the shrunken window starts 750 px (250 dp) from the top and has
        // the display height minus 840 px.
        wmParam.y = convertFromDpToPx(250);
        wm.updateViewLayout(mLayout, wmParam);
    }

    @Override
    protected void showPhoneLayoutFullScreen() {
        wmParam.width = LayoutParams.MATCH_PARENT;
        wmParam.height = LayoutParams.MATCH_PARENT;
        wmParam.x = 0;
        wmParam.y = 0;
        // Unlike the other show and hide methods, this one leaves isContentDownloadDialogShowing
        // as it is.
        wm.updateViewLayout(mLayout, wmParam);
    }

    @Override
    public void initLayout() {
    }

    /**
     * @see CallService#setActionButton()
     */
    @Override
    public void setActionButton() {
        // The end-call button here has the id exit, not endCall as in the video layout.
        EndCallButton endCall = (EndCallButton) mLayout
                .findViewById(R.id.exit);
        ImageView reduction = (ImageView) mLayout
                .findViewById(R.id.reduction);

        reduction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                phoneCallClose();
            }
        });

        endCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListenner.endCall();
            }
        });
    }

    /**
     * @see CallService#hideMenu()
     */
    @Override
    protected void hideMenu()
    {
        // GONE removes the menu from layout as well as hiding it.
        mLayout.findViewById(R.id.menuPhoneCallLayout).setVisibility(View.GONE);
    }

    @Override
    public boolean onUnbind(final Intent intent)
    {
        super.onUnbind(intent);
        // Returning false means onRebind is not called when a client binds again.
        return false;
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // DisplayMetricsのインスタンス化
        dm = new DisplayMetrics();

        // DisplayMetrics設定
        final Display defaultDisplay = wm.getDefaultDisplay();
        defaultDisplay.getMetrics(dm);

        // 縮小表示中の場合は縮小時の高さを再設定する
        if (SeePreferenceHelper.getInstance().isPhoneShowing() && isContentDownloadDialogShowing) {
            wmParam.height = getReductionHeight(); // 縮小
            wmParam.width = LayoutParams.MATCH_PARENT;
            wm.updateViewLayout(mLayout, wmParam);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Removes the overlay after the superclass has scheduled room closing and the final health
        // check.
        wm.removeView(mLayout);
    }


}

/*
 * Shows the call screen as an overlay window above other apps and runs a server health check while
 * a client is bound. onCreate gets the mode manager and a main-thread handler, then init builds
 * the window parameters and reads the display metrics. It then lets the subclass prepare its
 * views, adds the subclass's layout to the window, hides the room-close menu for non-owners and
 * wires the buttons. onBind starts a check every 60 seconds with status 2. onDestroy closes the
 * rooms of an ended call, sends a last check with status 3, then stops the timer one second later.
 * Subclasses supply the layout and its show, hide and shrink steps, and all of them share wmParam,
 * dm and isContentDownloadDialogShowing.
 */
package com.mb.gui;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;
import jp.ralnovio.abook.abv.launcher.android.ABVApplication;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVContentViewActivity;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;
import jp.ralnovio.abook.abv.ui.see.helper.SeeModeManager;

/**
 * 通話時に前面に表示するUIの表示制御を行うクラス
 *
 */
public abstract class CallService extends Service {

    /**
     * Created lazily by healthCheck and reused, so the periodic task from onBind and the final
     * task from onDestroy run on one timer; onDestroy cancels it and sets it back to null one
     * second after the final check is scheduled.
     */
    protected Timer checkHealthTimer;

    /** デバイスのLCD情報 */
    protected DisplayMetrics dm;
    /** サービスを加える変数 */
    protected WindowManager.LayoutParams wmParam;
    /** WindowManagerインスタンス */
    protected WindowManager wm;
    /** モード管理クラス */
    protected SeeModeManager seeModeManager;

    /**
     * Created in onCreate, so it is bound to the service's main thread; timer and executor threads
     * post UI work such as toasts and timer cancellation through it.
     */
    protected Handler mHandler;

    /**
     * Set by subclasses while the shrunken layout for content download is shown and cleared when
     * the call is shown or hidden; configuration handlers read it to reapply the reduced height.
     */
    protected boolean isContentDownloadDialogShowing;

    /**
     * Delay in milliseconds between scheduling the final status-3 check in onDestroy and
     * cancelling the timer.
     */
    private final int WAITTIME = 1000;

    /**
     * Starts true, so only the first phoneCallClose made outside the content viewer moves to the
     * home screen; later closes only shrink the overlay.
     */
    private boolean isFirstTapped = true;

    private static final String TAG = "CallService";

    /**
     * コントロールセンターからの通話終了、終了ボタンによる通話終了、<br>
     * ルームクローズ失敗を通知するためのインターフェイス。
     *
     */
    public interface CallingActionListenner {
        /** コントロールセンターからの通話終了を通知する */
        void controlCenterEndCall();

        /** 終了ボタンによる通話終了を通知する  */
        void endCall();

        /** ルームクローズ失敗の旨を通知する */
        void closeSeeRoomFailed();
    }

    /** 通話操作のリスナ */
    protected CallingActionListenner mListenner;

    public CallService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        seeModeManager = SeeModeManager.getInstance();

        mHandler = new Handler();

        // Must follow the assignment of seeModeManager, because init asks it whether this user is
        // the owner.
        init();

        // Sent only after the overlay window has been added and the buttons wired.
        sendBroadcast(new Intent("accessComplete"));
    }

    @Nullable
    @Override
    public IBinder onBind(final Intent intent) {
        // The check runs on the shared executor and passes 2 as the communication status;
        // subclasses call this and then return their own binder instead of null.
        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {
                healthCheck(2);
            }
        });
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Room cleanup runs only when the manager has flagged the call as ended: the
                // meeting room is always closed, and an owner also closes the See room identified
                // by the number held in the application object.
                if (seeModeManager.isEndPhoneCall()) {
                    seeModeManager.closeMeetingRoom();
                    if (seeModeManager.isOwner()) {
                        try {
                            seeModeManager.closeSeeRoom(getSeeRoomNumber());
                        } catch (Exception e) {
                            Logger.e(TAG, e);
                            // A failed room close is logged and reported to the listener, and the
                            // end-call flag is still cleared below.
                            mListenner.closeSeeRoomFailed();
                        }
                    }
                    // Clearing the flag means a later destroy skips the room close unless the call
                    // is flagged as ended again.
                    seeModeManager.setEndPhoneCall(false);
                }
                Logger.d(TAG, "[run]: healthCheck Out");
                // Adds a second fixed-rate task to the same timer with status 3; its first run has
                // zero delay, and the timer is cancelled before its 60-second repeat comes round.
                healthCheck(3);

                // After WAITTIME (1000 ms), cancelling the timer stops both the periodic status-2
                // task and the status-3 task; setting it to null lets a later healthCheck create a
                // fresh timer.
                mHandler.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        checkHealthTimer.cancel();
                        checkHealthTimer = null;
                    }
                }, WAITTIME);
            }
        });
    }

    /**
     * 他インスタンスで実装したCallingActionListennerをインスタンス変数へ格納する。
     *
     * @param listenner
     *            インスタンス
     */
    public void setCallingActionListenner(CallingActionListenner listenner) {
        mListenner = listenner;
    }

    /**
     * UIの初期化メソッド<br>
     * 各LAYOUT毎にLayoutを定義し、共通メソッドは本メソッドに実装してください。
     */
    private void init() {
        // Layout設定
        wmParam = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);


        // dm is filled from the default display of this WindowManager; subclasses read its pixel
        // sizes, and getReductionHeight subtracts from its height.
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        // DisplayMetricsのインスタンス化
        dm = new DisplayMetrics();

        // DisplayMetrics設定
        final Display defaultDisplay = wm.getDefaultDisplay();
        defaultDisplay.getMetrics(dm);
        // initLayout must come before getCallLayout, because the video subclass creates the camera
        // container and surfaces there that getCallLayout then attaches to its layout.
        initLayout();
        // wmParam makes the window a full-screen, translucent system alert that takes no focus and
        // is not touch-modal, so touches outside its bounds go to the windows behind it.
        wm.addView(getCallLayout(), wmParam);

        // オーナーではない場合はルームクローズメニューは消す
        if (!seeModeManager.isOwner()) {
            // onConfigurationChanged repeats this hide for non-owners after a rotation.
            hideMenu();
        }

        // Must follow getCallLayout, which sets the subclass layout field that setActionButton
        // searches for its buttons.
        setActionButton();

        // This preference flag tells the subclasses' configuration handlers whether to rebuild the
        // visible call screen or to defer the work.
        SeePreferenceHelper.getInstance().setPhoneShowing(true);
    }

    /**
     * 既に通話が始まっている通話画面をタップ後選んだ時に、<br>
     * 通話画面を表示されるようにするためのメソッド。
     */
    public void resetLayout() {
        showPhoneLayout();

        SeePreferenceHelper.getInstance().setPhoneShowing(true);
    }

    /**
     * 画面のサイズを返す。
     *
     * @return 画面の座標情報
     */
    private Point getDefaultDisplay() {
        // The display is queried on each call instead of using dm, so the size matches the current
        // rotation.
        Display defaultDisplay = wm.getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);

        return point;
    }


    /**
     * 高さが縮小された時の高さを返すメソッド
     *
     * @return 縮小時の高さ
     */
    protected int getReductionHeight() {
        // Example: with heightPixels 1920 and density 3.0, 280 dp is 840 px, giving a reduced
        // height of 1080 px.
        return (dm.heightPixels - convertFromDpToPx(280));
    }

    protected int convertFromDpToPx(int pixcel) {
        float scale = getResources().getDisplayMetrics().density;

        // The argument is a dp count; adding 0.5 before truncating rounds to the nearest pixel,
        // e.g. 230 dp at density 2.0 gives 460.5 and then 460.
        return (int) (pixcel * scale + 0.5f);
    }

    /**
     * 通話画面を隠すメソッド
     */
    public void phoneCallClose() {
        // Cleared first so that a configuration change during or after closing is treated as
        // happening while the call is hidden.
        SeePreferenceHelper.getInstance().setPhoneShowing(false);

        // Inside the content viewer the overlay shrinks and the other side is told through
        // "closeCall"; anywhere else no message is sent.
        if (ActivityHandlingHelper.getInstance().getCurrentActivity() instanceof ABVContentViewActivity) {
            reductionLayoutAndSendMessage();
        } else {
            // 初回のみホーム画面へ移動する
            if (isFirstTapped) {
                moveToHome();
                isFirstTapped = false;
            }

            reductionLayout();
        }
    }

    /**
     * 通話画面を画面左下へ移動し、非表示にする。
     */
    public void reductionLayout() {
        wmParam.x = 0;
        // The y offset uses whatever height wmParam has before hidePhoneLayout changes it.
        wmParam.y = getDefaultDisplay().y - wmParam.height;
        wmParam.gravity = Gravity.LEFT;
        hidePhoneLayout();
    }

    /**
     * 通話画面を画面左下へ移動し、非表示にする。<br>
     * また、縮小ボタンを押したことをSeeServerへ伝える。
     */
    public void reductionLayoutAndSendMessage() {
        reductionLayout();
        sendMeetingMessege();
    }

    /**
     * 共有メッセージを送るメソッド
     */
    private void sendMeetingMessege() {
        // Nothing is sent when the manager reports the channel is not sendable; the four nulls
        // leave the message's extra fields empty.
        if (seeModeManager.isSendable()) {
            seeModeManager.sendWs("closeCall", null, null, null, null);
        }
    }

    /**
     * ホーム画面へ移動するメソッド
     */
    public void moveToHome() {
        Intent intent = new Intent(getApplicationContext(), HomeUIActivity.class);
        // A Service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private long getSeeRoomNumber() {
        // The same room number is used for the periodic health check and for closing the See room.
        return ((ABVApplication) getApplication()).getSeeRoomNumber();
    }

    /**
     * Called once by init and again by subclasses when they rebuild; the returned view is what
     * gets added to the WindowManager.
     */
    public abstract View getCallLayout();

    /**
     * サービスが実行されている時に定期的にヘルスチェックを行う
     *
     * @param communicationStatus
     *            サービス終了する場合3を渡す（通信ステータス）
     */
    private void healthCheck(final int communicationStatus) {

        // Timer(true) runs on a daemon thread, so it does not keep the process alive.
        if(checkHealthTimer == null) {
            checkHealthTimer = new Timer(true);
        }

        // Each call adds another task that runs at once and then every 60000 ms until the timer is
        // cancelled; a result of 0 shows a connection-failure toast on the main thread and, if a
        // listener is set, calls controlCenterEndCall from the timer thread.
        checkHealthTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                try {
                    int result = seeModeManager.healthCheck(getSeeRoomNumber(),
                            communicationStatus);
                    if (result == 0) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                ABVToastUtil.showMakeText(
                                        getApplicationContext(),
                                        R.string.control_center_personnel_connect_fail, Toast.LENGTH_LONG);
                            }
                        });
                        if(mListenner != null) {
                            mListenner.controlCenterEndCall();
                        }
                    }
                } catch (NetworkDisconnectedException e) {
                    // Network and server errors are only logged, so the task runs again at the
                    // next 60-second tick.
                    Logger.e(TAG, e);
                } catch (AcmsException e) {
                    Logger.e(TAG, e);
                }
            }
        }, 0, 60 * 1000);
    }

    /**
     * 各LAYOUT毎の初期化を行う。<br>
     * 通話レイアウトの生成前に呼ばれる。
     */
    protected abstract void initLayout();

    /**
     * コンテンツ画面ダウンロード時に表示する画面が必要な場合実装<br>
     * 設定サイズは縮小サイズでお願いします。
     */
    protected abstract void showContentDownloadConfirmLayout();

    /** 通話画面を表示する */
    protected abstract void showPhoneLayout();

    /** 通話画面を全画面で表示する */
    protected abstract void showPhoneLayoutFullScreen();

    /**
     * 通話画面を非表示にする
     */
    protected abstract void hidePhoneLayout();

    /**
     * ルームクローズメニューを隠す
     */
    protected abstract void hideMenu();

    /**
     * 各ボタンのクリック処理を設定する
     */
    protected abstract void setActionButton();

    /** 画面の向きが変更された場合実行 */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Subclasses may replace the layout while handling the rotation, so the menu is hidden
        // again for non-owners; the video subclass calls this last so the hide applies to its
        // rebuilt layout.
        if (!seeModeManager.isOwner()) {
            hideMenu();
        }
    }
}

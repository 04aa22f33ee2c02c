/*
 * Runs the video call screen on top of the shared overlay service. initLayout creates the camera
 * container and the local, preview and remote surfaces. getCallLayout then builds a portrait or
 * landscape layout for the current orientation and attaches those surfaces to it. Show, hide and
 * shrink change wmParam, apply it with updateVideoView and pass the screen size and a mirror flag
 * to the media engine through setScreenSize. Remote resolution changes, a 90 to 270 degree flip
 * and its own layout callback re-add the window through updateLayout, while configuration changes
 * rebuild it through changeLayout. A configuration change while the call is hidden is held back
 * until the next showPhoneLayout.
 */
package com.mb.gui;

import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.mb.api.VideoPhone;
import com.mb.gui.component.EndCallButton;
import com.mb.gui.component.LocalSurfaceView;
import com.mb.gui.component.PreviewSurfaceView;
import com.mb.gui.component.RemoteSurfaceView;
import com.mb.gui.component.VideoPhoneLandscape;
import com.mb.gui.component.VideoPhoneLayout;
import com.mb.gui.component.VideoPhonePortrait;
import com.mb.mediaengine.MBCameraParams;
import com.mb.mediaengine.MediaEngineVideoDB;
import com.mb.usb.binterface.CommonDefine;
import com.mb.usbcamera.BaseCamera;
import com.mb.usbcamera.MBCameraContainer;
import com.mb.usbcamera.UsbActionReceiveService;

import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;
import jp.ralnovio.abook.abv.launcher.android.R;

/**
 * Android用のViService
 * ここでは画面の回転によるレイアウトの変更、通話の開始・終了などを管理します。
 */
public class CallVideoService extends CallService implements
		VideoPhone.OnResolutionChangeListener,
		BaseCamera.OnCameraDeviceChanged,
		UsbActionReceiveService.OnCameraButtonClickListener {

    /**
     * Created once in initLayout and handed to each new layout by getCallLayout, so rebuilt
     * layouts reuse the same surfaces.
     */
    private LocalSurfaceView localSurface;
    private RemoteSurfaceView remoteSurface;
    private PreviewSurfaceView previewSurface;

    /**
     * This service registers for camera device changes on it; onDestroy releases its cameras.
     */
    private MBCameraContainer mbCameraContainer;

    /** 前回のディスプレイの向き */
    private int preOrientation = -1;

    /**
     * Time of the last remote resolution change that was acted on; changes within WAIT_TIME of it
     * are dropped.
     */
    private long tappedTime;

    /** レイアウト */
    private VideoPhoneLayout mLayout;

    /**
     * Local binder returned from every onBind so clients in the same process can reach this
     * instance.
     */
    private final IBinder mBinder = new MyServiceLocalBinder();

    /**
     * Set on each configuration change while the call is hidden, so the next showPhoneLayout
     * rebuilds the layout.
     */
    private boolean isConfigurationChanged = false;

    private final int WAIT_TIME = 1000;

    private final String TAG = "CallVideoService";

    /**
     * Created and enabled in onCreate by orientationListenerStart and disabled in onDestroy.
     */
    private OrientationEventListener orientationEventListener;

    /** 表示・非表示を切り替え用リスナ */
    public VideoPhoneLayout.PhoneLayoutUpdateListenner layoutUpdateListenner = new VideoPhoneLayout.PhoneLayoutUpdateListenner() {

        @Override
        public void layoutUpdate() {
            // Lets the layout itself ask for the window to be removed and re-added with the
            // current parameters.
            updateLayout();
        }
    };

    @Override
    public boolean onCameraButtonClicked(final int keyCode) {
        // Only a closed USB device is handled, and it returns true whether or not the camera was
        // removed; other key codes return false as unhandled.
        switch (keyCode) {
            case CommonDefine.IUsbActionTypes.USB_DEVICE_CLOSED:
                if (mLayout.deviceSwitch != null
                        && mbCameraContainer.isUSBCameraSupport()) {
                    // When the layout has a device switch and USB cameras are supported, the USB
                    // camera is removed and the switch is clicked in code.
                    mbCameraContainer.removeUsbCamera();
                    mLayout.deviceSwitch.callOnClick();
                }

                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The superclass starts the status-2 health check; the local binder is returned instead of
        // its null.
        super.onBind(intent);
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    /**
     * @see CallService#getCallLayout()
     */
    @Override
    public View getCallLayout() {
        // A new layout object is created on every call; changeLayout relies on this to rebuild for
        // a new orientation, which is read from the current resource configuration.
        if (isOrientationPortrait()) {
            mLayout = new VideoPhonePortrait(getApplicationContext(), layoutUpdateListenner);
        } else {
            mLayout = new VideoPhoneLandscape(getApplicationContext(), layoutUpdateListenner);
        }

        mLayout.setMbCameraContainer(mbCameraContainer);
        mLayout.setLocalSurface(localSurface);
        mLayout.setPreviewSurface(previewSurface);
        mLayout.setRemoteSurface(remoteSurface);
        // Runs after all surfaces and the camera container are attached, so the video layout can
        // place them.
        mLayout.setVideoLayout();

        return mLayout;
    }

    /**
     * @see CallService#showContentDownloadConfirmLayout()
     */
    @Override
    protected void showContentDownloadConfirmLayout() {
        // Example: on a 1080x1920 display at density 3.0 the window becomes 1080 px high (1920
        // minus 840) and sits 690 px (230 dp) from the top; the media engine gets the full width
        // and that reduced height.
        isContentDownloadDialogShowing = true;
        wmParam.height = getReductionHeight(); // 縮小
        setScreenSize(dm.widthPixels, wmParam.height);

        wmParam.width = LayoutParams.MATCH_PARENT;
        wmParam.x = 0;
        wmParam.y = convertFromDpToPx(230);
        updateVideoView();
    }

    /**
     * @see CallService#showPhoneLayoutFullScreen()
     */
    @Override
    protected void showPhoneLayoutFullScreen() {
        isContentDownloadDialogShowing = false;
        wmParam.height = LayoutParams.MATCH_PARENT;
        wmParam.width = LayoutParams.MATCH_PARENT;
        wmParam.x = 0;
        wmParam.y = 0;
        updateVideoView();
    }

    /**
     * @see CallService#showPhoneLayout()
     */
    @Override
    public void showPhoneLayout() {
        // The window and media engine screen size return to the full display, but x and y are not
        // reset here.
        wmParam.height = LayoutParams.MATCH_PARENT;
        wmParam.width = LayoutParams.MATCH_PARENT;
        setScreenSize(dm.widthPixels, dm.heightPixels);

        // オーナーの場合のみメニューを表示する
        if (seeModeManager.isOwner()) {
            mLayout.showLayoutMenu();
        } else {
            mLayout.hideLayoutMenu();
        }
        // A configuration change that came while hidden needs a full rebuild for the new
        // orientation; otherwise resizing the existing layout is enough.
        if (isConfigurationChanged) {
            changeLayout();
            isConfigurationChanged = false;
        } else {
            updateVideoView();
        }
    }

    /**
     * @see CallService#hidePhoneLayout()
     */
    @Override
    public void hidePhoneLayout() {
        // The window stays added but shrinks to 1 dp square, and the media engine is given a
        // minimal 2x3 or 3x2 size.
        isContentDownloadDialogShowing = false;
        setScreenSizeWhenHidePhoneLayout();

        wmParam.height = convertFromDpToPx(1);
        wmParam.width = convertFromDpToPx(1);

        updateVideoView();
    }

    /**
     * @see CallService#initLayout()
     */
    @Override
    public void initLayout() {
        // Runs before the camera container and surfaces are created.
        MBCameraParams.update();

        // 縦・横を設定する
        setScreenSize(dm.widthPixels, dm.heightPixels);

        // カメラコンテナを生成する
        mbCameraContainer = new MBCameraContainer();
        mbCameraContainer.setOnCameraDeviceChanged(this);

        localSurface = new LocalSurfaceView(this, mbCameraContainer);
        previewSurface = new PreviewSurfaceView(this, mbCameraContainer);
        remoteSurface = new RemoteSurfaceView(this);

        // カメラ初期化後(View作成後)にUSBキーイベントリスナを設定する
        UsbActionReceiveService.setOnCameraButtonClickListener(this);
    }

    /**
     * @see CallService#setActionButton()
     */
    @Override
    public void setActionButton() {
        // The buttons belong to the current layout, so this must run again after every
        // changeLayout, which creates new ones.
        EndCallButton endCall = (EndCallButton) mLayout
                .findViewById(R.id.endCall);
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
                // Relies on a listener having been set through setCallingActionListenner before
                // the user taps the button.
                mListenner.endCall();
            }
        });
    }

    /**
     * @see CallService#hideMenu()
     */
    @Override
    protected void hideMenu() {
        mLayout.hideVideoMenu();
    }

    private void setScreenSize(int width, int height) {
        // Passes the size and the 0/1 mirror flag from isCameraReverse to the media engine on
        // every layout change.
        MediaEngineVideoDB.setScreenSize(width, height, isCameraReverse());
    }

    /**
     * カメラを反転処理をするかのフラグを返します。<br>
     * カメラをオープンをする前にこのメソッドを呼び出してください。
     * @return 反転する場合1、しない場合0
     */
    private int isCameraReverse() {
        // Portrait returns 0 for ROTATION_0 or ROTATION_270 and 1 for 90 or 180; landscape returns
        // 0 for 0 or 90 and 1 for 180 or 270, e.g. landscape at ROTATION_270 gives 1.
        int rotation = wm.getDefaultDisplay().getRotation();
        boolean isReverse = true;
        if (isOrientationPortrait()) {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                isReverse = false;
            }
        } else {
            if (rotation == Surface.ROTATION_0
                    || rotation == Surface.ROTATION_90) {
                isReverse = false;
            }
        }
        return isReverse ? 1 : 0;
    }

    public boolean isOrientationPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * 相手からのResolutionが切り替わった場合呼び出し、レイアウトを更新します。
     */
    @Override
    public void onRemoteResolutionChanged(final int videoType, final int width, final int height) {

        // 連続した呼び出しを防ぐため1秒間は無効
        if (System.currentTimeMillis() - tappedTime < WAIT_TIME) {
            // Example: a change at t=0 is handled, one at t=400 ms is dropped, and one at t=1200
            // ms is handled; a dropped call does not move tappedTime.
            return;
        }

        tappedTime = System.currentTimeMillis();

        // The window update is posted to the handler created in onCreate, so it runs on the main
        // thread.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                updateLayout();
            }
        });
    }

    @Override
    public void onLocalResolutionChanged(final int videoType, final int width, final int height) {
        // Unlike the remote case, local resolution changes are not debounced.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                updateLayout();
            }
        });
    }

    @Override
    public void onDeviceChanged(MBCameraContainer.CameraType cameraType, int deviceStatus) {
        // Only the opened state is handled: the camera toggle is hidden for an external camera and
        // shown for a built-in one, if the layout has a toggle.
        switch (deviceStatus) {
            case CAMERA_DEVICE_OPENED:
                // 外部カメラの場合、カメラtoggle が不要
                if(cameraType == MBCameraContainer.CameraType.eExternalCamera) {
                    if (mLayout.cameraToggle != null) {
                        mLayout.cameraToggle.setVisibility(View.GONE);
                    }
                } else { // 内部カメラの場合
                    if (mLayout.cameraToggle != null) {
                        mLayout.cameraToggle.setVisibility(View.VISIBLE);
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * 現在の画面のサイズがNORMALの場合true
     * @return NORMALはtrue,LARGE、XLARGEはFalseが返る。
     */
    public boolean isNormalSize() {
        // The mask keeps only the screen-size bits, so only NORMAL returns true; SMALL, LARGE and
        // XLARGE all return false.
        int screenSize = getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;

        return screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    /**
     * レイアウトの大きさを変更します
     * WindowManagerのupdateViewLayoutを実行します。
     * 相手からの画像サイズが変更したり、画面を回転したときなどに変更してください
     */
    public void updateVideoView() {
        // Resizes the existing layout in place with the current wmParam; the window is not
        // removed.
        mLayout.setVideoLayout();
        wm.updateViewLayout(mLayout, wmParam);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate, so the layout and surfaces already exist when resolution and
        // orientation callbacks begin.
        VideoPhone.setOnResolutionChangeListener(this);
        orientationListenerStart();
    }

    public void orientationListenerStart() {
        if (orientationEventListener == null) {
            orientationEventListener = new OrientationEventListener(this,
                    SensorManager.SENSOR_DELAY_NORMAL) {

                @Override
                public void onOrientationChanged(int orientation) {

                    // Only a direct swap between ROTATION_90 and ROTATION_270 is acted on;
                    // resending the screen size lets isCameraReverse pick up the new rotation,
                    // which flips its landscape result between 0 and 1.
                    int rotation = wm.getDefaultDisplay().getRotation();

                    // 90度と270度の間で反転した場合は画面サイズとレイアウトを更新する
                    if ((preOrientation == Surface.ROTATION_90 && rotation == Surface.ROTATION_270)
                            || (preOrientation == Surface.ROTATION_270 && rotation == Surface.ROTATION_90)) {

                        // Skipped until initLayout has created the surfaces.
                        if ((localSurface != null) && (remoteSurface != null)) {
                            setScreenSize(dm.widthPixels, dm.heightPixels);
                            updateLayout();
                        }
                    }

                    preOrientation = rotation;
                }
            };
        }
        // The listener is enabled only when the device has a sensor that can report orientation.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }
    }

    /**
     * レイアウトをWindowManagerから外し、再設定して追加し直します。
     */
    public void updateLayout() {
        // Removes and re-adds the same view object, unlike changeLayout, which replaces it.
        wm.removeView(mLayout);
        mLayout.setVideoLayout();
        wm.addView(mLayout, wmParam);
    }

    /**
     * 画面の向きが変わった時などに実行される<br>
     * 内部的にレイアウトを最初から作成し直す<br>
     */
    public void changeLayout() {
        // The old layout is released and emptied before leaving the window; getCallLayout then
        // replaces mLayout, the buttons are rewired and the new layout is added with the current
        // wmParam.
        mLayout.release();
        mLayout.removeAllViews();

        wm.removeView(mLayout);

        getCallLayout();
        setActionButton();

        wm.addView(mLayout, wmParam);
    }

    /**
     * 通話画面を隠している時にサイズを変更するのに使う。
     */
    private void setScreenSizeWhenHidePhoneLayout() {
        // 小さい画面サイズを設定する
        if (isOrientationPortrait()) { // 縦最小サイズ
            // Tiny sizes that keep the portrait or landscape aspect while the call is hidden.
            setScreenSize(2, 3);
        } else { // 横最小サイズ
            setScreenSize(3, 2);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // DisplayMetricsのインスタンス化
        dm = new DisplayMetrics();

        // DisplayMetrics設定
        final Display defaultDisplay = wm.getDefaultDisplay();
        // dm must be refreshed before it is used below, because the width and height swap when the
        // screen rotates.
        defaultDisplay.getMetrics(dm);

        // 通話画面表示中の場合はレイアウトを作り直す
        if (SeePreferenceHelper.getInstance()
                .isPhoneShowing()) {
            // While the download view is shown, the reduced height is recomputed from the new
            // display height.
            if (isContentDownloadDialogShowing) {
                wmParam.height = getReductionHeight(); // 縮小
                wmParam.width = LayoutParams.MATCH_PARENT;
            }
            setScreenSize(dm.widthPixels, dm.heightPixels);

            // レイアウトを再設定
            changeLayout();
        } else {
            // The rebuild is held back; the next showPhoneLayout sees this flag and calls
            // changeLayout.
            isConfigurationChanged = true;

            setScreenSizeWhenHidePhoneLayout();
        }

        // Called last so the superclass hides the menu on the rebuilt layout for non-owners.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        // The superclass schedules room closing and the final health check on a background thread
        // before the cameras and window are released here.
        super.onDestroy();

        localSurface = null;

        if(mbCameraContainer != null) {
            mbCameraContainer.releaseCameras();
        }
        mbCameraContainer = null;
        previewSurface = null;

        wm.removeView(mLayout);

        // カメラリスナ登録解除（他の画面が登録し直したものはそのまま）
        if (UsbActionReceiveService.getOnCameraButtonClickListener() == this) {
            UsbActionReceiveService.setOnCameraButtonClickListener(null);
        }

        // Stops orientation events, so updateLayout is no longer called after the view has left
        // the window.
        orientationEventListener.disable();
    }

    // BinderでService接続
    public class MyServiceLocalBinder extends Binder {
        public CallVideoService getService() {
            // Returns the running service itself, not a copy.
            return CallVideoService.this;
        }
    }

}

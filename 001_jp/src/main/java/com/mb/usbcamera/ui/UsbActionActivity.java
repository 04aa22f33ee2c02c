/*
 * Full-screen activity launched by UsbActionReceiveService for one USB action type. It shows a
 * capture, guide or record view chosen from that type and binds a stream service started at the
 * resolution stored in MBUsbGlobalDB. Registering as the camera button listener cancels the
 * service's launch timeout, and later button events go first to the current view, otherwise
 * switching the view or finishing. Lifecycle calls are forwarded to the current view, and
 * onDestroy stops the stream, unbinds and drops its listener registration.
 */
package com.mb.usbcamera.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;

import com.mb.config.MBUsbGlobalDB;
import com.mb.usb.binterface.CommonDefine;
import com.mb.usb.component.receiver.SampleViewScreenProtector;
import com.mb.usb.component.sampleview.CaptureView;
import com.mb.usb.component.sampleview.GuideView;
import com.mb.usb.component.sampleview.RecordView;
import com.mb.usb.component.sampleview.SampleView;
import com.mb.usb.component.streambinder.StreamServiceBinder;
import com.mb.usb.component.utils.Utils;
import com.mb.usbcamera.UsbActionReceiveService;

import jp.ralnovio.abook.abv.abooksee.R;
import jp.ralnovio.abook.abv.bl.common.log.Logger;

public class UsbActionActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener,
		UsbActionReceiveService.OnCameraButtonClickListener,
		CommonDefine.ICommandModes {
	public static final int REQUEST_SETTING_CODE = 10;
	private final String LOG_TAG = this.getClass().getSimpleName();
	/**
	 * The one view currently shown; setContentViewButtonType destroys the previous view before
	 * creating the next.
	 */
	private SampleView mCurrentView;
	private int mWidth;
	private int mHeight;
	private SampleViewScreenProtector mScreenProtector;
	private boolean isGuideRetain = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.e("USBTest","UsbActionActivity");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		mScreenProtector = new SampleViewScreenProtector(this);
		// Registering here cancels the service's launch timeout, so the service is not stopped
		// while this screen runs.
		UsbActionReceiveService.setOnCameraButtonClickListener(this);
		hideNavigatorBar();

		// The array holds width at index 0 and height at index 1; these sizes are passed to the
		// views and to StartStream.
		int[] res = MBUsbGlobalDB.getExternalResolution(this);
		mWidth = res[0];
		mHeight = res[1];
		// Assumes the launching intent has extras; the service's PendingIntent always sets
		// action_type.
		setContentViewButtonType(getIntent().getExtras().getInt(
				"action_type"));

		
		// The stream starts only in the connection callback, after the view is already set.
		bindStreamService();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (mCurrentView != null)
			mCurrentView.onConfigrationChanged();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * When the screen protector reports isTurnOn, finishing is scheduled 300 ms after the activity
	 * stops, through mFinishHandler.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		boolean isGuide = mCurrentView instanceof GuideView;
		if ((!isGuideRetain || !isGuide)) {
			if (mScreenProtector.isTurnOn()) {
				isGuideRetain = false;
				mFinishHandler.sendEmptyMessageDelayed(0, 300);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCurrentView != null)
			mCurrentView.onDestroy();
		if (mScreenProtector != null)
			mScreenProtector.destroy();

		StreamServiceBinder.StopStream();
		StreamServiceBinder.unBuindService(getApplicationContext());
		// Only this activity's own registration is cleared; a screen registered since keeps its own.
		if (UsbActionReceiveService.getOnCameraButtonClickListener() == this)
			UsbActionReceiveService.setOnCameraButtonClickListener(null);
	}

	/**
	 * Bound to the main looper because it is created with the activity; it only finishes the
	 * activity after the delay.
	 */
	private Handler mFinishHandler = new Handler() {
		public void handleMessage(Message msg) {
			finish();
		};
	};

	/**
	 * USB_DEVICE_CLOSED finishes the activity instead of building a view, and an unknown type
	 * leaves no view at all.
	 */
	private void setContentViewButtonType(int buttonType) {
		if (mCurrentView != null) {
			mCurrentView.onDestroy();
			mCurrentView = null;
		}
		switch (buttonType) {
		case CommonDefine.IUsbActionTypes.USB_BUTTON_CLICK:
			int shotmode = MBUsbGlobalDB.getPictureShooting(this);
			mCurrentView = new CaptureView(this, buttonType, mWidth, mHeight,
					shotmode);
			mCurrentView.init(this, this);
			setContentView(mCurrentView);
			break;
		case CommonDefine.IUsbActionTypes.USB_DEVICE_OPENED:
			mCurrentView = new GuideView(this, buttonType, mWidth, mHeight);
			mCurrentView.init(this, this);
			setContentView(mCurrentView);
			break;
		case CommonDefine.IUsbActionTypes.USB_BUTTON_DOUBLECLICK:
			int videoTick = MBUsbGlobalDB.getVideoRecordAlarm(this);
			mCurrentView = new RecordView(this, buttonType, mWidth, mHeight, videoTick);
			mCurrentView.init(this, this);
			setContentView(mCurrentView);
			break;
		case CommonDefine.IUsbActionTypes.USB_DEVICE_CLOSED:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * On connect, the stream starts at mWidth by mHeight with 30 as the third argument. A nonzero
	 * code, for example 5, shows the toast "5 UVC Error" with a sound, unbinds and finishes.
	 */
	private void bindStreamService() {
		StreamServiceBinder.doStreamBindService(this.getApplicationContext(),
				new ServiceConnection() {

					@Override
					public void onServiceDisconnected(ComponentName name) {

					}

					@Override
					public void onServiceConnected(ComponentName name,
							IBinder service) {
						int errorcode = StreamServiceBinder.StartStream(mWidth,
								mHeight, 30);
						
						if (errorcode != 0) {
							String err_desc = errorcode + " " +"UVC Error";
							Utils.showToastPlay(UsbActionActivity.this,
									err_desc, R.raw.reco_fail);
							StreamServiceBinder
									.unBuindService(getApplicationContext());
							finish();
						}
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

	@Override
	protected void onPause() {
		if (mCurrentView != null)
			mCurrentView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mCurrentView != null)
			mCurrentView.onResume();
		super.onResume();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Each touch-down hides the navigation bar again.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			hideNavigatorBar();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * From KitKat on, hides the navigation bar in sticky immersive mode, and the listener
	 * reapplies this whenever visibility returns to SYSTEM_UI_FLAG_VISIBLE. On older versions the
	 * listener is set but changes nothing.
	 */
	private void hideNavigatorBar() {
		View decorView = getWindow().getDecorView();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			decorView = getWindow().getDecorView();
			decorView
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}

		decorView
				.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
								getWindow()
										.getDecorView()
										.setSystemUiVisibility(
												View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
														| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
							}
						}
					}
				});
	}

	private int changeResolution(int nwidth, int nheight, String resolution) {
		if (mWidth == nwidth && mHeight == nheight)
			return 0;
		if (mCurrentView != null)
			mCurrentView.onPause();
		StreamServiceBinder.StopStream();
		mWidth = nwidth;
		mHeight = nheight;
		int errorcode = 0;
		errorcode = StreamServiceBinder.StartStream(mWidth, mHeight, 30);

		if (errorcode != 0) {
			String err_desc =errorcode + " "+ "UVC Error";
			throw new RuntimeException(err_desc);
		}
		if (mCurrentView != null)
			mCurrentView.onResolutionChanged(nwidth, nheight);

		MBUsbGlobalDB.setPreviewResolution(this, resolution);
		return 0;
	}

	/**
	 * The current view decides first: true from onCameraButton finishes the activity, and the same
	 * button type as the view's own refreshes it. Otherwise click and double-click replace the
	 * view, for example RecordView becomes CaptureView on a click, while close and long-click
	 * finish. Only the cases the view consumed return true.
	 */
	@Override
	public boolean onCameraButtonClicked(int btnType) {
		if (mCurrentView != null) {
			boolean deteach = mCurrentView.onCameraButton(btnType);
			if (deteach) {
				finish();
				return true;
			} else if (mCurrentView.getButtonType() == btnType) {
				mCurrentView.onUpdateView();
				return true;
			}
		}
		switch (btnType) {
		case CommonDefine.IUsbActionTypes.USB_DEVICE_CLOSED:
			finish();
			break;
		case CommonDefine.IUsbActionTypes.USB_BUTTON_DOUBLECLICK:
		case CommonDefine.IUsbActionTypes.USB_BUTTON_CLICK:
			setContentViewButtonType(btnType);
			break;

		case CommonDefine.IUsbActionTypes.USB_BUTTON_LONGCLICK:
			finish();
			break;
		default:
			break;

		}
		
		return false;
	}

}

/*
 * Shows a dialog in an overlay window above other apps, either as a normal visible dialog or, when
 * isShown is false, as a zero-sized transparent window that swallows touches. The constructor sets
 * the window type, creates the Handler and looks up the status bar collapse method by reflection.
 * When the window loses focus, onWindowFocusChanged broadcasts the close-system-dialogs action and
 * starts a timed loop that calls collapseStatusBar until focus returns, the dialog is paused or a
 * retry limit is reached. isPaused, set by onStop or setPaused, stops that loop.
 */
package jp.ralnovio.abook.abv.ui.common.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.ui.common.util.ViewUtil;

/**
 * 画面の前面に表示するダイアログクラス。
 */
public class OverlayDialog extends ABookAlertDialog {

	private static final String TAG = "OverlayDialog";

	private Handler handler;

	private int repeatCount;

	private boolean currentFocus;

	/**
	 * volatile so that a value written through setPaused or onStop is seen by the collapse loop
	 * running on the handler's looper.
	 */
	private volatile boolean isPaused;

	/**
	 * Filled by createCollapseMethod with the "statusbar" system service, on which the reflected
	 * collapse method is invoked.
	 */
	private Object sbservice;

	private Method collapse;

	/**
	 * When false the dialog is invisible and swallows touches; see the constructor, onCreate and
	 * dispatchTouchEvent.
	 */
	private boolean isShown = true;

	public boolean isPaused() {
		return this.isPaused;
	}

	public void setPaused(final boolean isPaused) {
		this.isPaused = isPaused;
	}

	@Override
	protected void onStop() {
		super.onStop();
		isPaused = true;
	};

	/**
	 * 初期化
	 * 
	 * @param owner
	 *            呼び出し元Activity
	 * @param isShown
	 *            ダイアログを表示する場合true
	 */
	public OverlayDialog(final Activity owner, final boolean isShown) {
		super(owner);
		this.isShown = isShown;
		if (getWindow() != null) {

			// ダイアログで表示するために、WindowManager.LayoutParamsを設定

			final WindowManager.LayoutParams params = getWindow().getAttributes();
			// From API O on, app overlay windows must use TYPE_APPLICATION_OVERLAY; older levels
			// use TYPE_SYSTEM_ERROR.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			} else {
				params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
			}
			if (isShown == false) {
				// WindowManager.LayoutParamsのサイズを0に、背景の暗さを0に設定
				params.dimAmount = 0f;
				params.width = 0;
				params.height = 0;
				// The hidden window may show over the lock screen and, because it is not
				// touch-modal, lets touches outside its zero area pass to the windows behind it.
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, 0xFFFFFF);
			}
			params.gravity = Gravity.CENTER;
			getWindow().setAttributes(params);

			// Must come before createCollapseMethod, which reads getOwnerActivity to fetch the
			// status bar service.
			setOwnerActivity(owner);
			setCancelable(false);

			// Statusbar操作に必要なmethodをobjectを取得
			this.handler = new Handler();
			// A lookup failure is logged and rethrown unchecked, so construction fails instead of
			// going on without the method.
			try {
				createCollapseMethod();
			} catch (final Exception e) {
				Logger.e(TAG, "createCollapseMethod failed.", e);
				throw new RuntimeException(e.toString());
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent event) {
		// When hidden, every touch is reported as handled without being dispatched, so no view in
		// the dialog reacts.
		if (isShown)
			return super.dispatchTouchEvent(event);

		// タッチイベントが発生してもcallされないようにここでtrueを返して処理を抜ける
		return true;
	}

	/**
	 * onCreate
	 */
	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isShown == false) {
			// 透明なダミーcontentViewをセット
			final FrameLayout frame = new FrameLayout(getContext());
			frame.setBackgroundColor(Color.TRANSPARENT);
			setContentView(frame);
		}
		if (getOwnerActivity() != null) {
			ViewUtil.configureFullScreen(this.getOwnerActivity().findViewById(android.R.id.content));
		}
		if(getWindow() != null) {
			ViewUtil.configureFullScreen(this.getWindow().getDecorView());
		}
	}

	// ウインドウのフォーカスが変化した場合
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		Logger.d(TAG, "Focus changed. hasuFous=%s", hasFocus);
		this.currentFocus = hasFocus;
		super.onWindowFocusChanged(hasFocus);
		// Gaining focus only records the flag, which ends any running loop; losing focus closes
		// system dialogs and starts the collapse loop.
		if (!hasFocus) {
			try {
				if (getOwnerActivity() != null) {
					getOwnerActivity().sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
				}
				// ステータスバー制御
				repeatCallCollapseStatusBar();
			} catch (final Exception e) {
				Logger.e(TAG, "onWindowFocusChanged error.", e);
			}
		}
	}

	private void repeatCallCollapseStatusBar() {
		if (currentFocus || isPaused) {
			return;
		}

		// Trace: the first run comes after 200 ms and raises the count to 2; the runs at counts 2
		// through 100 each collapse the status bar 100 ms apart, giving at most 99 collapses over
		// about 10 seconds, and the run that reaches 101 resets the count to 0 and stops.
		repeatCount = 1;

		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					repeatCount++;
					Logger.v(TAG, "repeatCount %d", repeatCount);
					if (repeatCount > 100) {
						repeatCount = 0;
						return;
					}
					// The collapse happens before the focus and pause check, so each scheduled run
					// collapses once even if focus came back after it was posted.
					collapseStatusBar();
					if (currentFocus || isPaused) {
						return;
					}
					handler.postDelayed(this, 100);
				} catch (final Exception e) {
					Logger.e(TAG, "repeatCallCollapseStatusBar error.", e);
				}
			}
		};

		handler.postDelayed(runnable, 200);
	}

	private void collapseStatusBar() {
		Logger.v(TAG, "collapseStatusBar");
		// Exceptions from the reflective call are only logged, so the loop in
		// repeatCallCollapseStatusBar keeps running.
		try {
			// StatusbarのcollapseをcallしてStatusbarを隠す
			collapse.invoke(sbservice);
		} catch (final Exception e) {
			Logger.e(TAG, "collapseStatusBar error.", e);
		}
	}

	private void createCollapseMethod() throws ClassNotFoundException, NoSuchMethodException {
		if (getOwnerActivity() != null) {
			sbservice = getOwnerActivity().getSystemService("statusbar");
		}
		final Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");

		String method = "collapse";
		// From JELLY_BEAN_MR1 on, StatusBarManager exposes collapsePanels; earlier levels use
		// collapse, and getMethod throws NoSuchMethodException if the name is absent.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			method = "collapsePanels";
		}
		collapse = statusbarManager.getMethod(method);
	}
}

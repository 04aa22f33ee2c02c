/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): viewer-wide
 * settings (screen metrics and paddings filled in by OZReportViewerImpl.storage) and the display,
 * resource and thread helpers the components use.
 */
package oz.main;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import oz.util.OZButton;

public class OZStorage {

	/** Camera position value meaning the camera sits at the top in landscape. */
	public static final int CAMERA_POSITION_LANDSCAPE_TOP = 1;
	/** Device name or model → camera position, for devices the built-in rule gets wrong. */
	public static Hashtable<String, Integer> DEVICE_CAMERA_POSITION_PRIORITY = new Hashtable<String, Integer>();

	public static int m_androidApi;
	public static int m_dpi;
	public static float m_xdpi;
	public static float m_ydpi;
	public static int m_width;
	public static int m_height;
	public static float m_scaledDensity;
	public static int m_screenWidth;
	public static int m_screenHeight;
	public static Point m_SignPadiconMargin = new Point();
	public static Point m_SignPadPrevNexticonMargin = new Point();
	public static String tmpCacheDir;
	public static String Language;
	/** Viewer locale as language_COUNTRY, e.g. "ja_JP". */
	public static String m_strLan;
	public static String m_helpURL;

	public static float padding_1;
	public static int padding_3;
	public static int padding_5;
	public static int padding_10;
	public static int padding_20;

	private static Context m_context;
	private static Handler m_uiHandler;

	public static void nativeSetAndroidApi(int api) {
		m_androidApi = api;
	}

	/** The application the viewer runs in; custom resources are looked up there. */
	public static void setApplicationContext(Context context) {
		m_context = context.getApplicationContext();
	}

	/** Pixels per dp; 1 until the metrics are known. */
	public static float getDensityDPI() {
		return m_dpi > 0 ? m_dpi / (float) DisplayMetrics.DENSITY_DEFAULT : 1f;
	}

	public static float getScreenDPI() {
		return m_dpi > 0 ? m_dpi : DisplayMetrics.DENSITY_DEFAULT;
	}

	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/** Pixels per dp, from the horizontal or the vertical dpi. */
	public static float DpPerPx(Context context, boolean isWidth) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float dpi = isWidth ? dm.xdpi : dm.ydpi;
		return dpi > 0 ? dpi / DisplayMetrics.DENSITY_DEFAULT : dm.density;
	}

	public static int DpToPx(Context context, int dp, boolean isWidth) {
		return DpToPx(context, (float) dp, isWidth, false, false);
	}

	public static int DpToPx(Context context, int dp, boolean isWidth, boolean fitScreen, boolean keepMargin) {
		return DpToPx(context, (float) dp, isWidth, fitScreen, keepMargin);
	}

	/**
	 * dp to pixels. With fitScreen the result is at most the screen side in that direction, less
	 * 10 % on each side with keepMargin.
	 */
	public static int DpToPx(Context context, float dp, boolean isWidth, boolean fitScreen, boolean keepMargin) {
		int px = (int) (dp * DpPerPx(context, isWidth));
		if (fitScreen) {
			Point size = getScreenSize(context);
			int side = isWidth ? size.x : size.y;
			if (keepMargin) {
				side = (int) (side * 0.8f);
			}
			px = Math.min(px, side);
		}
		return px;
	}

	public static float PxToDp(Context context, int px, boolean isWidth) {
		return px / DpPerPx(context, isWidth);
	}

	public static float getPadding(float value) {
		return value * (padding_1 > 0 ? padding_1 : 1f);
	}

	public static int getPaddingInt(int value) {
		return (int) getPadding(value);
	}

	public static Point getScreenSize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	public static boolean IsDisplayLandscape(Context context) {
		Point size = getScreenSize(context);
		return size.x > size.y;
	}

	/** Phones: the shorter screen side is under 600 dp. */
	public static boolean isSmallDevice(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
	}

	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/**
	 * Height of the soft keyboard: the part of the screen below the window's visible frame, 0 when
	 * no keyboard covers it.
	 */
	public static int getKeyBoardSize(Context context) {
		if (!(context instanceof Activity)) {
			return 0;
		}
		View decor = ((Activity) context).getWindow().getDecorView();
		Rect visible = new Rect();
		decor.getWindowVisibleDisplayFrame(visible);
		if (visible.isEmpty()) {
			return 0;
		}
		int covered = decor.getRootView().getHeight() - visible.bottom;
		return covered > getStatusBarHeight(context) ? covered : 0;
	}

	/** The orientation to lock the activity in: the one it shows now. */
	public static int getLockScreenOrientation(Activity activity) {
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	/**
	 * Resource id an application supplies for a key: a key "R.type.name" names the resource
	 * itself, any other key is a system property holding such a name or an id. -1 when none.
	 */
	public static int getCustomID(String key) {
		if (key == null) {
			return -1;
		}
		String name = key.startsWith("R.") ? key : System.getProperty(key);
		if (name == null) {
			return -1;
		}
		if (!name.startsWith("R.")) {
			try {
				return Integer.parseInt(name.trim());
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		String[] parts = name.split("\\.");
		if (parts.length != 3 || m_context == null) {
			return -1;
		}
		int id = m_context.getResources().getIdentifier(parts[2], parts[1], m_context.getPackageName());
		return id != 0 ? id : -1;
	}

	/** Asset path of a viewer image. */
	public static String getImagePath(String path) {
		return path;
	}

	public static Drawable getDrawable(InputStream is) {
		try {
			return Drawable.createFromStream(is, null);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * A viewer image from the assets, or null when missing. With scaleToDensity the image is
	 * taken as drawn for 2x screens; size, when given, is the bounds to set.
	 */
	public static Drawable GetAssetImage(Context context, String path, boolean scaleToDensity, boolean filter, Point size) {
		try {
			Drawable d = getDrawable(context.getAssets().open(getImagePath(path)));
			if (d instanceof BitmapDrawable) {
				((BitmapDrawable) d).setFilterBitmap(filter);
				if (scaleToDensity) {
					((BitmapDrawable) d).setTargetDensity((int) (DisplayMetrics.DENSITY_XHIGH * getDensityDPI() / 2));
				}
			}
			if (d != null && size != null) {
				d.setBounds(0, 0, size.x, size.y);
			}
			return d;
		} catch (IOException e) {
			return null;
		}
	}

	public static String getLanguage() {
		return Language != null ? Language : Locale.getDefault().getLanguage();
	}

	public static Locale getViewerLocale() {
		if (m_strLan == null || m_strLan.isEmpty()) {
			return Locale.getDefault();
		}
		String[] parts = m_strLan.split("_");
		return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
	}

	public static boolean isViewerLanguageEquals(Locale locale) {
		Locale viewer = getViewerLocale();
		return viewer.getLanguage().equals(locale.getLanguage())
				&& (locale.getCountry().isEmpty() || viewer.getCountry().equals(locale.getCountry()));
	}

	public static boolean isDeviceIncludedInModels(String[] models) {
		for (String model : models) {
			if (Build.MODEL != null && Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith(model.toUpperCase(Locale.ENGLISH))) {
				return true;
			}
		}
		return false;
	}

	public static boolean isUIThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static void workUIThread(Runnable r) {
		workUIThread(r, 0, false);
	}

	/**
	 * Runs r on the UI thread after delay ms; at once when called there with no delay. With wait,
	 * a call from another thread returns only after r ran.
	 */
	public static void workUIThread(final Runnable r, int delay, boolean wait) {
		if (delay <= 0 && isUIThread()) {
			r.run();
			return;
		}
		if (m_uiHandler == null) {
			m_uiHandler = new Handler(Looper.getMainLooper());
		}
		if (!wait || isUIThread()) {
			m_uiHandler.postDelayed(r, Math.max(delay, 0));
			return;
		}
		final CountDownLatch done = new CountDownLatch(1);
		m_uiHandler.postDelayed(new Runnable() {
			public void run() {
				try {
					r.run();
				} finally {
					done.countDown();
				}
			}
		}, Math.max(delay, 0));
		try {
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void setOZButtonOnClickListener(OZButton button, View.OnClickListener listener) {
		setOZButtonOnClickListener(button, listener, true);
	}

	/** A button that is not to be shown as usable gets no listener and is not clickable. */
	public static void setOZButtonOnClickListener(OZButton button, View.OnClickListener listener, boolean isEnable) {
		if (button == null) {
			return;
		}
		button.setOnClickListener(isEnable ? listener : null);
		button.setClickable(isEnable);
	}
}

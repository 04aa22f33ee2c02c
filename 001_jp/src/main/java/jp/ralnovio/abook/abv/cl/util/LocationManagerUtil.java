/*
 * Gets one location fix and reports it once through the listener. startLocationService checks
 * permission and provider state, sets mRunning, registers mLocationListener on the main looper for
 * each enabled provider, and posts mTimeout. The first location or the timeout, whichever comes
 * first, calls stopLocationService; that clears mRunning, cancels the timeout and unregisters the
 * listener, so the other path then does nothing. showLoactionServiceAlert is separate and only
 * offers the settings screen when both providers are off.
 */
package jp.ralnovio.abook.abv.cl.util;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;

/**
 * 端末の位置情報を1回取得します。取得できればリスナーの onGetLocation、
 * 位置情報サービスが使えない・権限がない・一定時間内に取得できない場合は onGetLocationFailed を呼びます。
 */
public class LocationManagerUtil {
    private static final String TAG = "LocationManagerUtil";

    /**
     * 位置の取得を待つ時間（ミリ秒）
     */
    private static final long TIMEOUT = 30 * 1000;

    public interface LocationManagerUtilListener {
        void onGetLocation(Location location);

        void onGetLocationFailed();
    }

    private final Context mContext;
    private final LocationManagerUtilListener mListener;
    private final LocationManager mLocationManager;
    /**
     * The timeout runs on the main looper, the same looper the location updates are delivered on.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * True only between a successful start and the first stop; it keeps both callbacks from
     * reporting a second result.
     */
    private boolean mRunning = false;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Updates that were already queued after a stop, such as one from the second provider,
            // are dropped here.
            if (!mRunning) {
                return;
            }
            // Stopping before calling the listener means that a listener which calls
            // startLocationService again is not undone by this stop.
            stopLocationService();
            Logger.d(TAG, "location latitude=%s, longitude=%s", location.getLatitude(), location.getLongitude());
            if (mListener != null) {
                mListener.onGetLocation(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            // Does nothing if a location has already arrived or stopLocationService has already
            // been called.
            if (mRunning) {
                Logger.w(TAG, "location timeout.");
                stopLocationService();
                failed();
            }
        }
    };

    /**
     * The listener may be null; in that case results are only logged.
     */
    public LocationManagerUtil(Context context, LocationManagerUtilListener listener) {
        mContext = context;
        mListener = listener;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * 位置の取得を始めます。GPS とネットワークのうち有効な方から取得します。
     */
    public void startLocationService() {
        // Without permission, the failure is reported inside this call and nothing is registered.
        if (!hasPermission()) {
            Logger.w(TAG, "no location permission.");
            failed();
            return;
        }
        boolean gps = isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gps && !network) {
            Logger.w(TAG, "location service is disabled.");
            failed();
            return;
        }
        // Set before registering so that the listener accepts the first update.
        mRunning = true;
        try {
            // Each enabled provider is registered with 0 ms and 0 m minimums, so the first fix
            // from either one is used.
            if (network) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener, Looper.getMainLooper());
            }
            if (gps) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            Logger.e(TAG, "requestLocationUpdates failed.", e);
            stopLocationService();
            failed();
            return;
        }
        // The timeout is posted only after registration has succeeded.
        mHandler.postDelayed(mTimeout, TIMEOUT);
    }

    /**
     * 位置の取得をやめます。
     */
    public void stopLocationService() {
        // Can be called when nothing is running or more than once; each step then has nothing to
        // undo.
        mRunning = false;
        mHandler.removeCallbacks(mTimeout);
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

    /**
     * 位置情報サービスがオフなら、設定画面を開くかどうかを尋ねるダイアログを表示します。
     */
    public void showLoactionServiceAlert() {
        // The dialog is shown only when both providers are off.
        if (isProviderEnabled(LocationManager.GPS_PROVIDER) || isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return;
        }
        ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(mContext, R.string.location_services_disabled);
        dialog.setMessage(R.string.location_services_disabled_message);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    private boolean isProviderEnabled(String provider) {
        try {
            // An IllegalArgumentException from the lookup is treated as the provider being off.
            return mLocationManager != null && mLocationManager.isProviderEnabled(provider);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private boolean hasPermission() {
        // Either a fine or a coarse location grant is enough.
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void failed() {
        if (mListener != null) {
            mListener.onGetLocationFailed();
        }
    }
}

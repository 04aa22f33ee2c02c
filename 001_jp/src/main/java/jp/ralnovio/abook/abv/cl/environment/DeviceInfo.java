/*
 * Derives device identifiers, encryption keys, screen size strings and storage figures from
 * Android system services and private preferences. The device id is tried in a fixed order: first
 * the encrypted Wi-Fi MAC, then a cached ANDROID_ID, then a cached random UUID. getDeviceIdType
 * follows the same order and reports which source won. The encryption keys are MD5 hashes of one
 * of these identifiers. Both identifier caches live in a preferences file named after
 * NetworkAdapter, and a separate device UUID is kept in the user preferences.
 */
package jp.ralnovio.abook.abv.cl.environment;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import java.util.UUID;

import jp.ralnovio.abook.abv.bl.common.exception.ABVException;
import jp.ralnovio.abook.abv.bl.common.exception.ABVExceptionCode;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.util.SecurityUtil;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.adf.util.StringUtil;

public class DeviceInfo {

	private static final String TAG = "DeviceInfo";

    /**
     * 네이티브 힙 크기를 출력한다.
     */
    public static void printNativeHeapStatus() {
		// The three native heap figures are read one after another, so they come from slightly
		// different moments and need not add up exactly.
		final long heapSize = android.os.Debug.getNativeHeapSize();
		final long heapFreeSize = android.os.Debug.getNativeHeapFreeSize();
		final long heapAllocatedSize = android.os.Debug.getNativeHeapAllocatedSize();
		
		Logger.d(TAG, "Heap size : %d, %d free, %d allocated.", heapSize, heapFreeSize, heapAllocatedSize);
	}

    /**
     * ACMS 파라메터로 전달할 현재 screen 크기를 문자열로 반환한다.
     * @param context
     * @return e.g. "800x600"
     */
    @SuppressLint("NewApi")
    public static String getScreenSizeForAcmsParam(Context context) {
    	// The display size is measured in pixels and then normalised to landscape. For example, a
    	// reported 600x928 on a newer API becomes 600x976, and after the swap it is returned as
    	// "976x600".
    	Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;

        // On API levels above HONEYCOMB_MR1, 48 is added to the reported height before the
        // orientation check.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
        	height += 48;
        }

        // Portrait 는 가로를 세로로 변경
        if (width <= height) {
        	// When width equals height, the swap still runs but has no effect.
        	int temp = width;
        	width = height;
        	height = temp;
        }

		return String.format("%dx%d", width, height);
    }
    
    public static boolean isForegrdound(Context context) {
        // Only the most recent task is inspected. The check passes when its top activity's package
        // name contains this app's package as a substring, so for app package "a.b" the package
        // "a.b.viewer" also counts as foreground.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
        if (cn.getPackageName().indexOf(context.getPackageName()) > -1) 
            return true;

        return false;
    } 
    
    private static boolean isEmulator() {
    	// The PRODUCT value is compared case-insensitively against "sdk".
    	return android.os.Build.PRODUCT.toLowerCase().equals("sdk");
    }

    /**
     * Mirrors the fallback order of getDeviceId: 0 means the MAC was used, 1 means ANDROID_ID, and
     * 2 means the UUID. Any change to one method must be made in the other as well.
     */
    public static int getDeviceIdType(Context context, boolean useOnEmulator) throws ABVException {
    	int deviceType = 0;

    	String wifiMacAddress = getWiFiMacAddress(context, useOnEmulator);

		// Below M, a missing MAC never reaches this point, because getWiFiMacAddressNoEncrypt
		// throws ABVException first.
		if (wifiMacAddress == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			deviceType = 1;  // MarshMallow 이상에서 wifi MAC Address 를 얻지 못한 경우, androidId 사용
			String androidId = getAndroidId(context);
			if (StringUtil.isNullOrEmpty(androidId)) {
				deviceType = 2;
			}
		}

		return deviceType;
    }
    
    /**
     * The returned id is the URL-encoded Base64 form of the encrypted MAC. On M and above, a null
     * MAC falls back to the ANDROID_ID string, and an empty one of those falls back to the
     * generated UUID.
     */
    public static String getDeviceId(Context context, boolean useOnEmulator) throws ABVException {
        String deviceId = getWiFiMacAddress(context, useOnEmulator);

		if (deviceId == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		deviceId = getAndroidId(context);
			if (StringUtil.isNullOrEmpty(deviceId)) {
				deviceId = getUUId(context);
			}
		}

		return deviceId; 
    }

    /**
     * The raw MAC is encrypted with SecurityUtil's ECB routine, Base64-encoded on a single line,
     * and then URL-encoded as UTF-8. The result is null whenever the raw MAC is null.
     */
    private static String getWiFiMacAddress(Context context, boolean useOnEmulator) throws ABVException {
    	String mac = null;

    	String macAddr = getWiFiMacAddressNoEncrypt(context, useOnEmulator);
        if (macAddr != null) {
			byte[] encode = SecurityUtil.encryptECB(macAddr, SecurityUtil.generateKey("PLACEHOLDER_KEY0"));
			mac = StringUtil.urlEncode((new String(Base64.encodeToString(encode, Base64.NO_WRAP))), "UTF-8");
		}

		return mac;
	}

    /**
     * The value is read once from Settings.Secure, given the ".androidid" suffix, and cached under
     * "androidid". Later calls return the cached string without querying the system again.
     */
    private static String getAndroidId(Context context) {
    	String androidId = null;
    	SharedPreferences settings = context.getSharedPreferences(NetworkAdapter.class.getSimpleName(), Context.MODE_PRIVATE);

    	androidId = settings.getString("androidid", null);

		if (androidId == null) {

			String id = android.provider.Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);

			androidId = id + ".androidid";

			SharedPreferences.Editor editor = settings.edit();
			editor.putString("androidid", androidId);
			// commit writes synchronously, so the value is on disk before this method returns.
			editor.commit();
		}

		return androidId;
	}

    /**
     * A random UUID with a ".uuid" suffix is generated only when the "uuid" entry is null or
     * empty. From then on it stays stable across calls until the app's preferences are cleared.
     */
    private static String getUUId(Context context) {
    	String uuId = null;
    	SharedPreferences settings = context.getSharedPreferences(NetworkAdapter.class.getSimpleName(), Context.MODE_PRIVATE);

    	uuId = settings.getString("uuid", null);
		if (StringUtil.isNullOrEmpty(uuId)) {

			String id = UUID.randomUUID().toString();

			uuId = id + ".uuid";

			SharedPreferences.Editor editor = settings.edit();
			editor.putString("uuid", uuId);
			editor.commit();
			Logger.d("uuid is saved Preferences!");
		}
		return uuId;
	}

	/**
	 * This UUID is separate from getUUId: it has no suffix, is stored under "deviceUuid" in the
	 * user preferences, and is created on the first call that finds it empty.
	 */
	public static String getDeviceUUID(Context context) {
    	String deviceUuid = "";
    	deviceUuid = PreferenceUtil.getUserPref(context, "deviceUuid", "");
		if (deviceUuid.isEmpty()) {
			deviceUuid = UUID.randomUUID().toString();
			PreferenceUtil.putUserPref(context, "deviceUuid", deviceUuid);
		}
		return deviceUuid;
	}

    /**
     * 동적 암호화 키 생성용 device id 를 이용하여 md5 hash 생성
     */
    public static String getEncryptKey(Context context, boolean useOnEmulator) throws ABVException {
        // The key is the MD5 of whichever identifier getDeviceId chose, so it depends on that
        // fallback order.
        String deviceId = getDeviceId(context, useOnEmulator);

        String encryptKey = SecurityUtil.getMd5Hash(deviceId);

        return encryptKey;
    }

    public static String getEncryptKeyByMacAddress(Context context, boolean useOnEmulator) throws ABVException {
        // Hashes the raw MAC, or "on-emulator", rather than the encrypted form used by
        // getDeviceId.
        String deviceId = getWiFiMacAddressNoEncrypt(context, useOnEmulator);

        String encryptKey = SecurityUtil.getMd5Hash(deviceId);

        return encryptKey;
    }

    public static String getEncryptKeyByUUID(Context context) {
        // The key is the MD5 of the value from getDeviceUUID, so it stays the same for as long as
        // the "deviceUuid" preference is kept.
        String deviceUuId = getDeviceUUID(context);

        String encryptKey = SecurityUtil.getMd5Hash(deviceUuId);

        return encryptKey;
    }

    /**
     * MAC 주소 반환
     * @param context
     * @return
     * @throws ABVException
     */
    private static String getWiFiMacAddressNoEncrypt(Context context, boolean useOnEmulator) throws ABVException {
    	String mac = null;

    	// The emulator placeholder is used only when the caller allows it and the product is
    	// "sdk".
    	if (useOnEmulator && isEmulator()) {
    		mac = "on-emulator";
		} else {
			// The shared NetworkAdapter instance is given fresh managers from this context before
			// every MAC read.
			NetworkAdapter instance = NetworkAdapter.getInstance();
			instance.setConnectivityManager(
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
			instance.setWifiManager((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
			mac = instance.getWifiAdapterMacAddress(context);
		}

    	// Only below M does a blank MAC become an error. From M onward a null result is returned,
    	// so callers can fall back to the other identifiers.
    	if(StringUtil.isNullOrWhiteSpace(mac) && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
    		throw new ABVException(ABVExceptionCode.C_E_SYSTEM_0004, "Wi-Fi network is unavailable. Please check your Wi-Fi status.");
    	}

    	return mac;
    }

    /**
     * 저장장치에서 데이터를 위한 총 공간 (내부)
     * 
     * @return Bytes
     */
    public static long getFreeExternalStorageSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        // Both factors are widened to long before multiplying, because block size times block
        // count can exceed the int range. For example, 4096 × 3,000,000 is 12,288,000,000. This
        // method returns the total size of the internal data partition.
        long bytesTotal = (long)stat.getBlockSize() * (long)stat.getBlockCount();

        return bytesTotal;
    }

    /**
     * 저장장치에서 데이터를 위한 여유 공간 (내부)
     * @return Bytes
     */
    public static long getFreeStorageSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        // Counts only the blocks available to the app on the internal data partition.
        long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
    	
    	return bytesAvailable;
    }
    
    /**
     * 저장장치의 총 공간 (외부, 공유)
     * @return Bytes
     */
    public static long getTotalExternalStorageSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        // Returns the total size of the external or shared storage volume.
        long bytesTotal = (long)stat.getBlockSize() * (long)stat.getBlockCount();
        
        return bytesTotal;
    }
    
    /**
     * 저장장치의 여유 공간 (외부, 공유)
     * 
     * @return Bytes
     */
    public static long getTotalStorageSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        // Counts the available blocks on the external or shared storage volume.
        long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
        
        return bytesAvailable;
    }
}

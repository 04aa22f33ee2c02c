/*
 * Checks whether a companion service package is installed and how its version code compares with a
 * built-in list of accepted versions. It can also install an APK bundled in the app's assets or
 * open a market page. checkAPK builds on isInstalledUSB and getVersions, which both query
 * PackageManager for the same package name, and installAPK only delegates to installAssertAPK. The
 * accepted-version list is static and is reordered in place by checkAPK, so every call shares and
 * changes it.
 */
package com.mb.usbcamera;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UsbAPKInstaller {
	/**
	 * Serves both as the asset folder name and as the file extension that installAssertAPK
	 * matches.
	 */
	private static String EXT_APK = "apk";
	public static boolean UPDATE_USB_ONLY = true;
	public static eReleaseType RELEASE_TYPE = eReleaseType.SITE;
	public enum eReleaseType {
		MARKET, SITE
	}
	;
	/**
	 * Result codes returned by checkAPK.
	 */
	public interface IAPKErrorList {
		int APK_MATCH = 0;
		int APK_NOT_EXIST = 1;
		int APK_UPDATE_USB = 2;
	}
	/**
	 * Accepted version codes as decimal strings, copied into a mutable ArrayList that checkAPK
	 * sorts and reverses.
	 */
	private static String[] VERSION_LIST = { "1" };
	static List<String> versionlist = Arrays.asList(VERSION_LIST);
	private static ArrayList<String> SERVICE_VERISON = new ArrayList<String>(
			versionlist);

	/**
	 * Opens the store page through a market: URI; issvc picks the service package instead of the
	 * client package.
	 */
	public static void goMarket(Context context, boolean issvc) {
		if (issvc) {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.mb.voipclient.service")));
		} else {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.mb.voipclient")));
		}
	}

	public static void installAPK(Context context) {
		installAssertAPK(context);
	}

	/**
	 * Returns APK_NOT_EXIST when the service package is missing, and APK_MATCH when its version
	 * string equals any listed one. Otherwise the result depends on how it compares with the
	 * greatest listed string. With the list {"1"}, installed versionCode 1 gives APK_MATCH, and
	 * versionCode 2 makes "1".compareTo("2") negative, which gives APK_UPDATE_USB.
	 */
	public static int checkAPK(Context context) {
		if (isInstalledUSB(context)) {
			String currentver = null;
			currentver = getVersions("com.mb.voipclient.service", context);
			for (String ver : SERVICE_VERISON) {
				if (currentver != null && ver.compareTo(currentver) == 0) {
					return IAPKErrorList.APK_MATCH;
				}
			}
			// Sorting and then reversing puts the greatest string at index 0. This permanently
			// reorders the shared static list.
			Collections.sort(SERVICE_VERISON);
			Collections.reverse(SERVICE_VERISON);
			if (SERVICE_VERISON.get(0) != null && currentver != null
					&& SERVICE_VERISON.get(0).compareTo(currentver) > 0) {
				return IAPKErrorList.APK_UPDATE_USB;
			} else if (SERVICE_VERISON.get(0) != null && currentver != null
					&& SERVICE_VERISON.get(0).compareTo(currentver) < 0) {
				if (RELEASE_TYPE == eReleaseType.SITE) {
					return IAPKErrorList.APK_UPDATE_USB;
				} else {
					return IAPKErrorList.APK_UPDATE_USB;
				}
			} else {
				// Also reached when currentver is null, that is, when the version lookup failed
				// after the install check succeeded.
				return IAPKErrorList.APK_MATCH;
			}
		} else {
			return IAPKErrorList.APK_NOT_EXIST;
		}

	}

	/**
	 * Returns the package's versionCode as a decimal string, or null when PackageManager does not
	 * know the package.
	 */
	public static String getVersions(String pkgname, Context context) {
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					pkgname, 0);
			return String.valueOf(pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Copies the first asset under "apk/" that has an .apk extension into the Download folder of the
	 * app's cache, then opens the package installer on its content URI from the app's FileProvider.
	 * Returns false when no such asset exists or copying fails.
	 */
	public static boolean installAssertAPK(Context context) {
		File folder = context.getCacheDir().getAbsoluteFile();
		String downloadPath = folder + "/" + "Download";
		File innerfolder = null;
		InputStream i = null;
		OutputStream o = null;
		String filename = null;

		try {
			// Lists the entries of the "apk" asset folder; the first name whose extension is
			// exactly "apk" is used.
			String[] files = context.getAssets().list(EXT_APK);
			for (String s : files) {
				if (MimeTypeMap.getFileExtensionFromUrl(s).equals(EXT_APK)) {
					filename = s;
					break;
				}
			}
			if (filename == null)
				return false;
			i = context.getAssets().open(EXT_APK + "/" + filename);
			innerfolder = new File(downloadPath);
			if (!innerfolder.exists()) {
				// mkdir creates only the last path level, so the cache folder must already
				// exist.
				innerfolder.mkdir();
			}
			// Overwrites any earlier copy with the same name in the cache Download folder.
			o = new FileOutputStream(downloadPath + "/" + filename);
			byte[] buffer = new byte[1024];
			int read;
			while ((read = i.read(buffer)) != -1) {
				o.write(buffer, 0, read);
			}
			i.close();
			o.flush();
			o.close();
		} catch (IOException e) {
			e.printStackTrace();
			// Either stream may still be null or already closed here; closeQuietly tolerates both
			// and swallows close errors.
			closeQuietly(i);
			closeQuietly(o);
			return false;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The authority is the package name plus ".provider", so the manifest must declare a
		// FileProvider with that authority whose paths cover the cache Download folder, or
		// getUriForFile throws.
		intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".provider",
				new File(downloadPath + "/" + filename)), "application/vnd.android.package-archive");
		// NEW_TASK lets the installer start even when context is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Without this grant the package installer could not read the content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(intent);

		return true;
	}

	/**
	 * Any exception from the lookup, including an unknown package, counts as not installed.
	 */
	public static boolean isInstalledUSB(Context context) {
		PackageInfo info = null;
		try {
			info = context.getPackageManager().getPackageInfo(
					"com.mb.voipclient.service", 0);
		} catch (Exception e) {
			return false;
		}
		if (info == null)
			return false;
		else
			return true;
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
}

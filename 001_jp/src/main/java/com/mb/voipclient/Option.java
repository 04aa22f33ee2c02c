/*
 * Finds the device's local IPv4 address by probing network interfaces in order of preference, and
 * holds app settings as mutable static fields. getMyIp picks candidate interface names, and
 * getIpByName runs ifconfig on each and parses its text output. Both shell-reading paths pass
 * their reader and process to release in a finally block. Errors are printed or swallowed rather
 * than thrown, so callers get null when nothing usable is found.
 */
package com.mb.voipclient;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.mb.mediaengine.MELog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.regex.Pattern;

public class Option {
	public static int PASS_INPUT = 2;
	public static boolean PASS_COMPLEXITY;
	public static String PREF_FILE_NAME = "Preferences.pref";
	/**
	 * Computed once when the class loads.
	 */
	public static String SAVE_DIRECTORY = Environment.getExternalStorageDirectory() + "/VoipClient/";
	public static int DEFAULT_CAMERA_ID = 1;
	public static boolean PHONE = true;

	public static boolean LOG_ENABLE = true;
	public static String LOG_TAG = "Option";

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}
	
	public static String getDirectoryPath(Context context) {
		return context.getFilesDir().getPath();
	}

	public static String getMyIp() {
		String localIp = null;
		String ifname = null;
		// prefer a VPN tunnel interface
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface iface = interfaces.nextElement();
				// Matches only tun0 to tun9; a tunnel without a usable address is skipped and the
				// loop goes on.
				if (Pattern.matches("tun[0-9]", iface.getName())) {
					ifname = iface.getName();
					localIp = getIpByName(ifname);
					if (localIp == null || localIp.equals("0.0.0.0")) {
						ifname = null;
					} else
						break;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		// then the Wi-Fi interface
		if (ifname == null) {
			try {
				Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
				while (interfaces.hasMoreElements()) {
					NetworkInterface iface = interfaces.nextElement();
					if (Pattern.matches("wlan0", iface.getName())) {
						ifname = iface.getName();
						localIp = getIpByName(ifname);
						if (localIp == null || localIp.equals("0.0.0.0")) {
							ifname = null;
						} else
							break;
					}
				}
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
		// then the interface of a default route
		if (ifname == null) {
			Process process = null;
			BufferedReader reader = null;
			try {
				process = Runtime.getRuntime().exec("ip route show");
				reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String pk = null;
				while ((pk = reader.readLine()) != null) {
					String[] parts = pk.split(" ");
					if (parts.length < 5)
						continue;
					if (parts[0].equals("default")) {
						if (!(parts[4].equals("wlan0"))) {
							ifname = parts[4];
							localIp = getIpByName(ifname);
							if (localIp == null || localIp.equals("0.0.0.0")) {
								ifname = null;
							} else
								break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				release(reader, process);
			}
		}

		// last resort: default routes of all routing tables
		if (ifname == null) {
			Process process = null;
			BufferedReader reader = null;
			try {
				// Same parsing, over every routing table.
				process = Runtime.getRuntime().exec("ip route show table all");
				reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String pk = null;
				while ((pk = reader.readLine()) != null) {
					String[] parts = pk.split(" ");
					if (parts.length < 5)
						continue;
					if (parts[0].equals("default")) {
						if (!(parts[4].equals("wlan0"))) {
							ifname = parts[4];
							localIp = getIpByName(ifname);
							if (localIp == null || localIp.equals("0.0.0.0")) {
								ifname = null;
							} else
								break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				release(reader, process);
			}
		}
		MELog.LogD(LOG_TAG, "return Local Ip->" + ifname + " : " + localIp);
		return localIp;
	}

	static String getIpByName(String ifname) {
		if (ifname == null)
			return null;
		String ipAddress = null;
		Process process = null;
		BufferedReader reader = null;
		try {
			process = Runtime.getRuntime().exec("ifconfig " + ifname);
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String pk = null;
			// From M onward the address is taken from an addr:value token; before M, the third
			// token of the first output line is taken.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				while ((pk = reader.readLine()) != null) {
					pk = pk.trim();
					String[] parts = pk.split(" ");
					if (parts.length < 6) {
						continue;
					}
					parts = parts[1].split(":"); // inet addr:111.222.333.444
					if (parts.length >= 2) {
						if (parts[0].equals("addr")) {
							ipAddress = parts[1];
							break;
						}
					}
				}
			} else {
				while ((pk = reader.readLine()) != null) {
					String[] parts = pk.split(" ");
					// A short first line ends the lookup with null.
					if(parts.length < 3) return null;
					ipAddress = parts[2];
					break;
				}
			}
		} catch (Exception e) {
			// ipAddress is set only just before breaking, so an exception leaves null.
			e.fillInStackTrace();
		} finally {
			release(reader, process);
		}
		return ipAddress;
	}

	/**
	 * A close failure is printed but does not stop destroy from running.
	 */
	private static void release(BufferedReader reader, Process process) {
		try {
			if (reader != null)
				reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (process != null)
			process.destroy();
	}
}

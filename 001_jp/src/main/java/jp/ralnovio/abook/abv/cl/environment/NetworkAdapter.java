/*
 * Reads connectivity and address details from Android services handed in through the setters, for
 * the business layer's network interface. Connectivity queries report no network while no
 * ConnectivityManager is set or no network is active. Address lookups prefer the Wi-Fi service and
 * fall back to the system's network interfaces.
 */
package jp.ralnovio.abook.abv.cl.environment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Locale;

import jp.ralnovio.abook.abv.bl.common.log.Logger;

/**
 * 端末のネットワーク状態を業務ロジック（bl.common.nw.NetworkAdapter）に提供します。
 * 使う前に setConnectivityManager / setWifiManager で端末のサービスを渡します。
 */
public class NetworkAdapter implements jp.ralnovio.abook.abv.bl.common.nw.NetworkAdapter {
    private static final String TAG = "NetworkAdapter";

    /**
     * Android 6.0 以降、アプリから読めない MAC アドレスの代わりに返される値
     */
    private static final String UNAVAILABLE_MAC_ADDRESS = "02:00:00:00:00:00";

    private static NetworkAdapter instance;

    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;

    private NetworkAdapter() {
    }

    public static synchronized NetworkAdapter getInstance() {
        if (instance == null) {
            instance = new NetworkAdapter();
        }
        return instance;
    }

    public void setConnectivityManager(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    public void setWifiManager(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    @Override
    public boolean isNetworkConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public int getActiveNetworkType() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            // -1 stands for no connected network; otherwise the ConnectivityManager type constant
            // is returned.
            return -1;
        }
        return info.getType();
    }

    @Override
    public String getLocalIpAddress() {
        // Wi-Fi 接続中はそのアドレス、それ以外は最初に見つかったループバック以外の IPv4 アドレス
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // getIpAddress packs the first octet into the lowest byte, so 0x0101A8C0 prints as
            // 192.168.1.1. A value of 0 means there is no Wi-Fi address, and the code falls
            // through to the interface scan.
            int ip = wifiInfo != null ? wifiInfo.getIpAddress() : 0;
            if (ip != 0) {
                return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
            }
        }
        try {
            // Returns the first IPv4 address of the first interface that is up and not loopback,
            // in the order the system lists them; IPv6 addresses are skipped.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // A failure during the scan is logged and ends in null.
            Logger.w(TAG, "getLocalIpAddress failed.", e);
        }
        return null;
    }

    /**
     * Wi-Fi アダプタの MAC アドレスを返します。読めない場合（Android 6.0 以降など）は null です。
     */
    public String getWifiAdapterMacAddress(Context context) {
        if (wifiManager == null) {
            return null;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String mac = wifiInfo != null ? wifiInfo.getMacAddress() : null;
        // Blank values and the placeholder both become null, giving callers a single way to see an
        // unknown address.
        if (mac == null || mac.trim().length() == 0 || UNAVAILABLE_MAC_ADDRESS.equals(mac)) {
            return null;
        }
        return mac;
    }

    private NetworkInfo getActiveNetworkInfo() {
        // Without a ConnectivityManager, every connectivity query reports no network.
        if (connectivityManager == null) {
            return null;
        }
        return connectivityManager.getActiveNetworkInfo();
    }
}

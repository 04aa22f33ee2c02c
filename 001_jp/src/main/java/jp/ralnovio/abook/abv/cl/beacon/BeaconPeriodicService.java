/*
 * Runs periodic short Bluetooth LE scans for iBeacons and announces the nearest new one. Each
 * start goes onStartCommand, init, execTask, iBeaconScan; the scan runs through CommonExecutor,
 * fills beaconList from the scan callback for half a second, then sendBeaconBroadcast picks the
 * strongest beacon and makeNextPlan sets an alarm that restarts the service for the next round.
 * beaconList is rebuilt every round and guarded by beaconListLock because the callback and the
 * scan code both touch it. sentBeaconList survives between rounds, so a beacon is not announced
 * again until it has been absent for a while.
 */
package jp.ralnovio.abook.abv.cl.beacon;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.BeaconHistoryDao;
import jp.ralnovio.abook.abv.bl.dto.BeaconHistoryDto;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.activity.SplashScreenActivity;

/**
 *
 * ビーコンバッググランドスキャンサービス
 * 目的は、アラームマネージャーを利用して。定期的にBeaconをスキャンするためだけに利用されるサービス
 *
 *
 */
public class BeaconPeriodicService extends Service {

    private final String TAG = BeaconPeriodicService.class.getSimpleName();

    /**
     * beaconList stays null until the first leScan; sentBeaconList lives as long as this instance
     * and is only touched inside beaconListLock.
     */
    private List<Beacon> beaconList, sentBeaconList = new ArrayList<Beacon>();
    private final Object beaconListLock = new Object();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;

    /**
     * Milliseconds a sent beacon must be unseen before it can be announced again.
     */
    private int containInterval = 20000;

    /**
     * Set to the instance on each execTask and never cleared in this class.
     */
    public static BeaconPeriodicService activeService;

    protected void execTask() {
        activeService = this;
        iBeaconScan();
    }

    protected void makeNextPlan() {
        scheduleNextTime();
    }

    protected final IBinder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i(TAG, "onCreate");

        // On Android O and later the service runs in the foreground, shown by a notification on a
        // low-importance channel without vibration, lights or badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (mgr != null) {
                String channelId = getApplicationContext().getPackageName();
                NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_NONE);
                channel.enableVibration(false);
                channel.enableLights(false);
                channel.setShowBadge(false);
                mgr.createNotificationChannel(channel);

                // The clock value truncated to int serves as both the notification ID and the
                // PendingIntent request code.
                final int notificationId = (int) System.currentTimeMillis();
                Intent notificationIntent = new Intent();
                notificationIntent.setClassName(getApplicationContext(), SplashScreenActivity.class.getName());
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification.Builder notificationBuilder = new Notification.Builder(this, channelId);
                notificationBuilder.setSmallIcon(R.drawable.icon)
                        .setAutoCancel(true)
                        .setContentTitle(getString(R.string.backgroud_service_running_getits))
                        .setContentIntent(pendingIntent)
                        .setChannelId(channelId);
                Notification notification = notificationBuilder.build();
                startForeground(notificationId, notification);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        init();
        execTask();
        // START_STICKY asks the system to recreate the service if it is killed; the alarm chain
        // restarts it between rounds.
        return START_STICKY;
    }

    public void scheduleNextTime() {
        long currentTime = System.currentTimeMillis();
        // Request code 0 and an intent for this class give an equal PendingIntent each time, so
        // each call replaces the pending alarm rather than adding another.
        PendingIntent pi = PendingIntent.getService(this, 0, new Intent(this, getClass()), 0);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (am != null) {
            // RTC alarms use wall-clock time and do not wake the device; the delay is read from
            // the beacon_scan_interval integer resource.
            am.set(AlarmManager.RTC, currentTime + getResources().getInteger(R.integer.beacon_scan_interval), pi);
        }
    }

    public void stopResident(Context context) {
        // Builds a PendingIntent matching the one from scheduleNextTime so cancel removes the
        // pending restart before the service stops.
        PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context, getClass()), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if (am != null) {
            am.cancel(pi);
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.i(TAG, "onDestroy");
    }

    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
    private synchronized void iBeaconScan() {
        Context context = getApplicationContext();
        BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(BLUETOOTH_SERVICE);
        if (mBluetoothManager != null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }

        // When Bluetooth is off or missing, no scan runs but the next round is still scheduled, so
        // polling continues.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            CommonExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    leScan();
                }
            });
        } else {
            makeNextPlan();
        }
    }

    private String IntToHex(int i) {
        char[] buf32 = new char[2];
        // Writes the low 8 bits as two lowercase hex digits, e.g. 10 becomes 0a and 255 becomes
        // ff; callers mask bytes with 0xff so negative bytes map to 0..255.
        buf32[0] = Character.forDigit((i >> 4) & 0x0F, 16);
        buf32[1] = Character.forDigit(i & 0x0F, 16);

        return new String(buf32);
    }

    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void init() {
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
                // iBeacon のアドバタイズ (Apple 社 ID 0x004C, 種別 0x02, 長さ 0x15) のみを対象とする
                if (bytes.length > 30 && bytes[5] == (byte) 0x4c && bytes[6] == (byte) 0x00 && bytes[7] == (byte) 0x02 && bytes[8] == (byte) 0x15) {
                    // Bytes 9 to 24 are the 16-byte UUID, grouped 4-2-2-2-6 bytes with dashes into
                    // the 8-4-4-4-12 hex form.
                    String UUID = IntToHex(bytes[9] & 0xff) + IntToHex(bytes[10] & 0xff) + IntToHex(bytes[11] & 0xff) + IntToHex(bytes[12] & 0xff) + "-" + IntToHex(bytes[13] & 0xff) + IntToHex(bytes[14] & 0xff) + "-" + IntToHex(bytes[15] & 0xff) + IntToHex(bytes[16] & 0xff) + "-" + IntToHex(bytes[17] & 0xff) + IntToHex(bytes[18] & 0xff) + "-" + IntToHex(bytes[19] & 0xff) + IntToHex(bytes[20] & 0xff) + IntToHex(bytes[21] & 0xff) + IntToHex(bytes[22] & 0xff) + IntToHex(bytes[23] & 0xff) + IntToHex(bytes[24] & 0xff);

                    // Drops beacons whose UUID is not in the Beacon_UUID resource list before any
                    // Beacon is built.
                    if (!isAvailableServiceUUID(UUID)) {
                        return;
                    }

                    // Major and minor are two bytes each, kept as four lowercase hex digits such
                    // as 00a2.
                    String Major = IntToHex(bytes[25] & 0xff) + IntToHex(bytes[26] & 0xff);
                    String Minor = IntToHex(bytes[27] & 0xff) + IntToHex(bytes[28] & 0xff);
                    Beacon beacon = new Beacon();
                    beacon.uuid = UUID;
                    beacon.major = Major;
                    beacon.minor = Minor;
                    beacon.rssi = rssi;
                    beacon.receiveTime = System.currentTimeMillis();

                    Logger.d(TAG, "Beacon received UUID:" + beacon.uuid + ", Major:" + beacon.major + ", Minor: " + beacon.minor + ", Rssi: " + beacon.rssi);

                    synchronized (beaconListLock) {
                        // Keeps only the first near sighting of each beacon in a round; a later,
                        // stronger sighting of the same beacon does not replace it.
                        if (!isBeaconListContains(beaconList, beacon) && beacon.isNear()) {
                            beaconList.add(beacon);
                        }
                    }
                }
            }
        };
    }

    private boolean isBeaconListContains(List<Beacon> beaconList, Beacon beacon) {
        for (Beacon mBeacon : beaconList) {
            if (beacon.isSameBeacon(mBeacon)) {
                return true;
            }
        }
        return false;
    }


    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
    private synchronized void leScan() {
        synchronized (beaconListLock) {
            // A fresh list per round means the nearest beacon is chosen only from this round's
            // sightings.
            beaconList = new ArrayList<Beacon>();
        }

        Logger.d(TAG, "startLeScan");
        mBluetoothAdapter.startLeScan(mLeScanCallback);
        try {
            // The scan window is 500 ms; an interrupt just ends it early.
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        Logger.d(TAG, "stoptLeScan");
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        // Holding the lock stops the callback from adding to beaconList while it is iterated.
        synchronized (beaconListLock) {
            sendBeaconBroadcast();
        }
        makeNextPlan();
    }

    private void sendBeaconBroadcast() {
        // While the splash screen is on top, nothing is announced and sentBeaconList is not pruned
        // this round.
        if (isSplashScreenForground(this)) {
            return;
        }

        Beacon nearestBeacon = getNearestBeacon();
        if (nearestBeacon != null && isUnSentBeacon(nearestBeacon)) {
            sendBroadcastBeaconMessage(nearestBeacon);
            saveBeaconHistory(nearestBeacon);
        }
        // Pruning runs every round even when nothing was sent, refreshing the last-seen time of
        // sent beacons still in range.
        resetSentBeaconList();
    }

    private Beacon getNearestBeacon() {
        Beacon nearestBeacon = null;
        for (Beacon beacon : beaconList) {
            // The strictly greater RSSI wins, so between -60 and -55 the -55 beacon is chosen, a
            // tie keeps the earlier sighting, and an empty list gives null.
            if (nearestBeacon == null || nearestBeacon.rssi < beacon.rssi) {
                nearestBeacon = beacon;
            }
        }
        return nearestBeacon;
    }

    private boolean isUnSentBeacon(Beacon beacon) {
        if (!isBeaconListContains(sentBeaconList, beacon)) {
            return true;
        } else {
            return false;
        }
    }

    private void sendBroadcastBeaconMessage(Beacon beacon) {
        Logger.d(TAG, "SendBroadcastBeaconMessage UUID:" + beacon.uuid + ", Major:" + beacon.major + ", Minor: " + beacon.minor + ", Rssi: " + beacon.rssi);

        Intent mIntent = new Intent(this, BeaconBroadcastReceiver.class);
        mIntent.setAction("jp.ralnovio.abook.action.Receive_iBeacon_Message");
        // Upper-cases the hex so receivers get e.g. 00A2 rather than 00a2.
        mIntent.putExtra("major", beacon.major.toUpperCase());
        mIntent.putExtra("minor", beacon.minor.toUpperCase());
        sendBroadcast(mIntent);
        sentBeaconList.add(beacon);
    }

    private void saveBeaconHistory(Beacon beacon) {
        BeaconHistoryDto dto = new BeaconHistoryDto();
        // Parses the hex text back to numbers, e.g. 00a2 becomes 162.
        dto.major = Integer.parseInt(beacon.major, 16);
        dto.minor = Integer.parseInt(beacon.minor, 16);
        AbstractDao.getDao(BeaconHistoryDao.class).insertOrUpdate(dto);
    }

    private void resetSentBeaconList() {
        // Walks backwards so remove(i) only shifts entries already checked.
        for (int i = sentBeaconList.size() - 1; i >= 0; i--) {
            Beacon sendBeacon = sentBeaconList.get(i);

            boolean isContainsInBeaconList = false;
            for (Beacon beacon : beaconList) {
                if (sendBeacon.isSameBeacon(beacon)) {
                    isContainsInBeaconList = true;
                    sendBeacon.receiveTime = beacon.receiveTime;
                    break;
                }
            }

            // Removes a beacon only when it is absent from this round and was last seen over 20 s
            // ago: seen at 100000 with now 121000 gives 120000 < 121000, so it is removed; at
            // 119000 it stays.
            if (!isContainsInBeaconList && sendBeacon.receiveTime + containInterval < System.currentTimeMillis()) {
                Logger.d(TAG, "Remove UUID:" + sendBeacon.uuid + ", Major:" + sendBeacon.major + ", Minor: " + sendBeacon.minor + ", Rssi: " + sendBeacon.rssi);
                sentBeaconList.remove(i);
            }
        }
    }

    private boolean isAvailableServiceUUID(String UUID) {
        String[] serviceUUIDs = getResources().getStringArray(R.array.Beacon_UUID);
        for (int i = 0; i < serviceUUIDs.length; i++) {
            // The comparison ignores letter case, so resource UUIDs may be written in either case.
            if (UUID.toUpperCase().equals(serviceUUIDs[i].toUpperCase())) {
                return true;
            }
        }
        return false;
    }

    private boolean isSplashScreenForground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        // Only the top task is queried; the result is true only if its top activity is this app's
        // SplashScreenActivity.
        List<ActivityManager.RunningTaskInfo> taskInfo = manager.getRunningTasks(1);
        if (taskInfo.size() > 0) {
            ComponentName topActivity = taskInfo.get(0).topActivity;
            if (topActivity.getPackageName().equals(context.getPackageName()) && topActivity.getClassName().equals(SplashScreenActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

}

package com.mb.usbcamera.ui;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;

import com.mb.usb.binterface.ALOG;
import com.mb.usb.binterface.CommonDefine;
import com.mb.usb.component.sampleview.RecordTimeTextView;
import com.mb.usbcamera.UsbAPKInstaller;
import com.mb.usbcamera.UsbActionReceiveService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import jp.ralnovio.abook.abv.abooksee.R;
import jp.ralnovio.adf.util.FileUtil;
import jp.ralnovio.stubs.shadows.UsbStreamServiceStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J23: the USB camera's button opens the camera screen, which previews the companion's frames and
 * saves a still; a double click records a clip until the next click.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbCameraTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Environment.getExternalStorageDirectory().mkdirs();
        // the camera's folder (one path for the class's tests) starts empty
        FileUtil.delete(ALOG.APP_DIRECTORY);
        UsbStreamServiceStandIn.install(app);
        addEncoders();
    }

    @Test
    public void buttonOpensScreenThatPreviewsCapturesAndRecords() throws Exception {
        // the device's storage: 2 GB free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        // the companion app reports a click of the camera button
        ActivityController<UsbActionActivity> screen = open(10);
        List<File> stills = waitForFiles(new File(ALOG.APP_DIRECTORY), ".png");
        assertEquals(1, stills.size());
        // the still is a picture of the camera at the screen's resolution (HD)
        Bitmap still = BitmapFactory.decodeFile(stills.get(0).getPath());
        assertEquals(CommonDefine.HD_RESOLUTION.x, still.getWidth());
        assertEquals(CommonDefine.HD_RESOLUTION.y, still.getHeight());

        // a double click switches to recording (a clip with data), the next click stops it and closes the screen
        press(12);
        assertEquals(1, waitForFiles(new File(ALOG.APP_DIRECTORY), ".mp4").size());
        press(12);
        assertTrue(screen.get().isFinishing());
        assertEquals(app.getString(R.string.speech_video_record_stop), ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();
    }

    @Test
    public void recordingStopsWhenStorageRunsShort() throws Exception {
        // 400 MB free: less than the 500 MB a recording leaves free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 100 << 10, 100 << 10);
        ActivityController<UsbActionActivity> screen = open(12);
        for (int i = 0; i < 50 && !app.getString(R.string.speech_insufficient_storage).equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.speech_insufficient_storage), ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();
    }

    @Test
    public void buttonStaysWithTheScreenThatTookItAfterTheCameraScreenCloses() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ActivityController<UsbActionActivity> screen = open(10);
        // another screen takes the camera button, then the camera screen closes (its finish after stop)
        final int[] pressed = {0};
        UsbActionReceiveService.setOnCameraButtonClickListener(btnType -> {
            pressed[0] = btnType;
            return true;
        });
        try {
            // (as on a device, the screen's unbinding calls no onServiceDisconnected)
            shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
            screen.pause().stop().destroy();
            press(12);
            assertEquals(12, pressed[0]);
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            UsbActionReceiveService.setOnCameraButtonClickListener(null);
        }
    }

    @Test
    public void recordingTimeShowsTheElapsedTime() {
        // a device in India (UTC+5:30), 1 min 5 s into a recording
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            RecordTimeTextView time = new RecordTimeTextView(app, null);
            time.onUpdate(65000, 0, 0);
            assertEquals("0:01:05", time.getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void companionPackageReachesTheInstallerFromTheAppsOwnFolder() throws Exception {
        // the settings' driver install: the companion's package bundled in the assets
        assertTrue(UsbAPKInstaller.installAssertAPK(app));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // handed over through the app's provider, with leave to read it
        assertEquals(app.getPackageName() + ".provider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream handed = app.getContentResolver().openInputStream(install.getData());
             InputStream bundled = app.getAssets().open("apk/UsbCameraService.apk")) {
            assertArrayEquals(bundled.readAllBytes(), handed.readAllBytes());
        }
    }

    private ActivityController<UsbActionActivity> open(int actionType) {
        press(actionType);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(UsbActionActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<UsbActionActivity> screen = Robolectric.buildActivity(UsbActionActivity.class, open).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void press(int actionType) {
        Intent button = new Intent("com.mb.voipclient.service.ACTION_USB_ACTION");
        button.putExtra("action_type", actionType);
        Robolectric.buildService(UsbActionReceiveService.class, button).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the device's encoders: a plain codec whose output is the start of each input */
    private static void addEncoders() {
        ShadowMediaCodec.CodecConfig.Codec plain = new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                int n = Math.min(in.remaining(), Math.min(out.remaining(), 512));
                for (int i = 0; i < n; i++) {
                    out.put(in.get());
                }
            }
        };
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1280 * 720 * 3 / 2, 512, plain));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(65536, 512, plain));
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1280, 720)).setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build()).build());
    }

    /** the files with data the screen wrote, waited for while the companion streams (worker threads) */
    private static List<File> waitForFiles(File dir, String suffix) throws InterruptedException {
        List<File> found = new ArrayList<File>();
        for (int i = 0; i < 100 && found.isEmpty(); i++) {
            Thread.sleep(100);
            collect(dir, suffix, found);
        }
        return found;
    }

    private static void collect(File dir, String suffix, List<File> found) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) collect(f, suffix, found);
            else if (f.getName().endsWith(suffix) && f.length() > 0) found.add(f);
        }
    }
}

/*
 * Helpers for saving snapshots and checking storage. makeCaptureFileFromMjpeg gets a dated folder
 * under ALOG.APP_DIRECTORY from makeCustomeFolder and writes the buffer to a time-stamped file
 * there. It then announces the file through scanFile and plays the capture sound.
 * getAvailableSpace reports the free bytes on external storage.
 */
package com.mb.usb.component.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.mb.usb.binterface.ALOG;
import com.mb.usb.binterface.RingOnce;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.ralnovio.abook.abv.abooksee.R;

public class FileUtils {
    public static final String BNP_SCAN_FILE = "BNP_SCAN_FILE";
    /** max data of just  1.5 GB */
    public static final long MAX_RECORD_BYTE_SIZE = 1610612736L;
    /** enough data of just  500 MB */
    public static final long ENOUGH_STORAGE_SIZE = 524288000L;//524288 * 1000
    
    public static void scanFile(Context activity, String path) {
        Uri uri = Uri.parse("file://" + path);
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        activity.sendBroadcast(scanFileIntent);
        // A second broadcast sends the custom action with the same URI to receivers the app
        // defines.
        Intent videoCallIntent = new Intent(BNP_SCAN_FILE, uri);
        activity.sendBroadcast(videoCallIntent);
    }
    
    @SuppressLint("SimpleDateFormat")
    private static String getDate() {
    	// The brackets are part of the pattern, so each folder name is the year-month-day date
    	// inside square brackets.
    	SimpleDateFormat sdf = new java.text.SimpleDateFormat("[yyyy-MM-dd]");
        java.util.Date date = new java.util.Date();
        return sdf.format(date);
    }
    
    
    public static String makeCustomeFolder() {
        String extPath = ALOG.APP_DIRECTORY ;
        File fileTarget = new File(extPath);
        if (!fileTarget.exists()) {
            // mkdir creates only one level, so the parent of APP_DIRECTORY must already exist.
            fileTarget.mkdir();
        }
        
        fileTarget = new File(extPath, getDate());
        if (!fileTarget.exists()) {
            fileTarget.mkdir();
        }
        
        return fileTarget.getAbsolutePath();
    }
    
    public static boolean makeCaptureFileFromMjpeg(Context activity, final ByteBuffer bitmap) {
        String path = makeCustomeFolder();
        // Names are snapshot plus epoch milliseconds, so two captures within the same millisecond
        // use the same file name.
        File fileTarget = new File(path, "/snapshot" + (new Date()).getTime() + ".png");
        FileOutputStream foutStream = null;
        try {
            foutStream = new FileOutputStream(fileTarget);
            FileChannel channelTarget = foutStream.getChannel();
            // Writes the buffer's bytes from its current position and advances that position, so
            // the caller's buffer is left consumed.
            channelTarget.write(bitmap);
            channelTarget.close();
            foutStream.flush();
            foutStream.close();
            
            scanFile(activity, fileTarget.getAbsolutePath());
            RingOnce.playOnce(activity, R.raw.capture);
            return true;
        } catch (IOException e) {
            // On failure the stream is closed and false is returned; nothing is scanned and no
            // sound plays.
            if (foutStream != null) {
                try {
                    foutStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                    return false;
                }
            }
            e.printStackTrace();
        }
        return false;
    }
    
    @SuppressLint("NewApi")
    public static long getAvailableSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        // Before API 18 the int values are widened before multiplying: 1,000,000 blocks of 4096
        // bytes gives 4,096,000,000, above the int maximum.
        return (Build.VERSION.SDK_INT >= 18 ? stat.getAvailableBlocksLong()*stat.getBlockSizeLong() : ((long) stat.getAvailableBlocks()*stat.getBlockSize()));
    }
}

/*
 * Tracks a recording in progress. A Timer ticks every second from construction. Each tick plays a
 * sound whenever elapsed time passes another multiple of the alarm period, and posts elapsed time,
 * current file length and the size limit to the listener on the Handler's thread. destroy cancels
 * the timer and any pending posts.
 */
package com.mb.usb.component.record;

import android.content.Context;
import android.os.Handler;

import com.mb.usb.binterface.RingOnce;
import com.mb.usb.component.utils.FileUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import jp.ralnovio.abook.abv.abooksee.R;

/**
 * 녹화파일을 검사한다.
 * 
 */
public class RecordFileChecker {

	private Timer mTimer;
	private long mStartedTime;
	private OnRecordStatusListener mListener;
	private File mRecordFile;
	Context mContext;
	private volatile long mCurrentTime;
	private long nCurrentSize;
	private long nMaxSize;
	/**
	 * Binds to the looper of the thread that constructs this object; AvRecordEncoder constructs it
	 * on the UI thread.
	 */
	private Handler mUiHandler = new Handler();
	private long mFreqAlarm;

	/**
	 * @param oContext
	 * @param oRecordFile
	 * @param freqAlarm 
	 */
	public RecordFileChecker(Context oContext, long startedTime, File oRecordFile, OnRecordStatusListener listener, long freqAlarm) {

		mContext = oContext;
		mListener = listener;
		mRecordFile = oRecordFile;
		nMaxSize = getMaxSize();
		mTimer = new Timer();
		mStartedTime = startedTime;
		mFreqAlarm = freqAlarm;

		initTimer();
	}

	public void destroy() {
		if (mTimer != null) {
			mTimer.cancel();
		}

		if (mUiHandler != null) {
			mUiHandler.removeCallbacksAndMessages(null);
		}
	}

	private void initTimer() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();

		// With a 60000 ms period, the sound plays on the first ticks at or after 60 s, 120 s, and
		// so on. A period of 0 keeps alarmTime at 0, so the sound plays on every tick.
		mTimer.scheduleAtFixedRate(new TimerTask() {

			final long alarmFrequency = mFreqAlarm;
			int alarmCount = 1;
			long alarmTime = alarmFrequency * alarmCount;

			@Override
			public void run() {

				long currentTime = System.currentTimeMillis() - mStartedTime;

				if (currentTime >= alarmTime) {
					alarmCount++;
					alarmTime = alarmFrequency * alarmCount;
					RingOnce.playOnce(mContext, R.raw.record);
				}

				mCurrentTime = currentTime;

				/** UI update */
				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mListener != null)
							mListener.onUpdate(mCurrentTime, mRecordFile.length(), nMaxSize);
					}
				});

			}
		}, /* delay */0, /* period */1 * 1000);

	}

	public long getTimeStamp() {
		return mCurrentTime;
	}

	/**
	 * 녹화 최대 사이즈는 1.5기가, 공간이 부족할 경우 부족한 공간에 맞추어서 적당히 정한다.
	 */
	private long getMaxSize() {
		long deletedSize = 500 * 1024 * 1024;
		long possibleRecordSize = FileUtils.getAvailableSpace() - deletedSize;
		// Keeps 500 MiB free and caps the result at 1.5 GiB (1610612736 bytes). For example, 1 GiB
		// free gives 549453824 bytes, and less than 500 MiB free gives a negative value.
		possibleRecordSize = possibleRecordSize < (1024 * 1024 * 1024) * 1.5 ? possibleRecordSize : (long) ((1024 * 1024 * 1024) * 1.5);
		return possibleRecordSize;
	}
}

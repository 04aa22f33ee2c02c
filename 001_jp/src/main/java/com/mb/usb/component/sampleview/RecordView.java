/*
 * A recording screen that shows the live preview and starts recording video as soon as init runs.
 * The AvRecordEncoder reports back through OnRecordStatusListener. This view forwards start, stop
 * and progress to the time and file-size text views, and the stop event to the thumbnail.
 * Recording ends on the camera button, on onDestroy, or when the written size passes the target.
 * stopRecord sets the encoder to null, so only the first stop announces anything.
 */
package com.mb.usb.component.sampleview;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.mb.usb.binterface.CommonDefine;
import com.mb.usb.component.callback.IPreviewCallback;
import com.mb.usb.component.record.AvRecordEncoder;
import com.mb.usb.component.record.OnRecordStatusListener;
import com.mb.usb.component.utils.Utils;

import java.nio.ByteBuffer;

import jp.ralnovio.abook.abv.abooksee.R;

public class RecordView extends SampleView implements IPreviewCallback, OnRecordStatusListener {
	private final String LOG_TAG = getClass().getSimpleName();
	
	private ImageView mSettingView;
	private ImageView mHDView;
	private ImageView mWVGAView;
	private SurfacePreView mSurfacePreView;
	private ThumbnailView mThumbnailView;

	private RecordFileSizeTextView mRecordFileSizeTextView;
	private RecordTimeTextView mRecordTimeTextView;
	
	private AvRecordEncoder mAvRecordEncoder = null;
	/**
	 * Passed unchanged to each new AvRecordEncoder.
	 */
	private long mRecordFreqAlarm = 0;

	public RecordView(Context context, int buttonType, int width, int height, long recordAlarm) {
		super(context, R.layout.record_view, buttonType, width, height);
		mRecordFreqAlarm = recordAlarm;
	}

	public void init(OnClickListener listener, CompoundButton.OnCheckedChangeListener checkListener) {
		mSettingView = (ImageView)findViewById(R.id.sample_setting_view);
		mSettingView.setOnClickListener(listener);

		mHDView = (ImageView)findViewById(R.id.sample_hd_view);
		mHDView.setOnClickListener(listener);
		// Both resolution buttons are disabled, so the size cannot be changed from them during
		// recording. They still show which size is selected.
		mHDView.setEnabled(false);
		mWVGAView = (ImageView)findViewById(R.id.sample_wvga_view);
		mWVGAView.setOnClickListener(listener);
		mWVGAView.setEnabled(false);

		mSurfacePreView = (SurfacePreView)findViewById(R.id.sample_surfaceView);
		mSurfacePreView.startPreviewFrame(mWidth, mHeight);
		
		mThumbnailView = (ThumbnailView)findViewById(R.id.sample_thumbnail);
		mThumbnailView.setOnClickListener(listener);
		
		mRecordFileSizeTextView = (RecordFileSizeTextView)findViewById(R.id.sample_record_filesize);
		mRecordTimeTextView = (RecordTimeTextView)findViewById(R.id.sample_record_time);
		
		onConfigrationChanged();

		setResolutionView(mWidth, mHeight);
		
		mConvertNative.coreSetPreviewFrameCallback(mWidth, mHeight, this);
		
		// Recording starts last, so the text views and thumbnail that the status callbacks use are
		// already set.
		startRecord(mWidth, mHeight);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.sample_thumbnail) {
			final ThumbnailData thumbData = mThumbnailView.getThumbnail();
			moveGallary(thumbData);
			return;
		}
	}

	private void setResolutionView(int width, int height) {
		mWidth = width;
		mHeight = height;

		if(mWidth == CommonDefine.HD_RESOLUTION.x) {
			mHDView.setSelected(true);
			mWVGAView.setSelected(false);
		}
		else if(mWidth == CommonDefine.WVGA_RESOLUTION.x) {
			mHDView.setSelected(false);
			mWVGAView.setSelected(true);
		}
	}
	
	@Override
	public void onResume() {
		mSurfacePreView.startPreviewFrame(mWidth, mHeight);
		mConvertNative.coreSetPreviewFrameCallback(mWidth, mHeight, this);
	}

	@Override
	public void onPause() {
		mSurfacePreView.stopPreviewFrame();
	}

	@Override
	public void onDestroy() {
		mConvertNative.coreSetPreviewFrameCallback(mWidth, mHeight, null);
		// The preview callback is removed first, and then recording stops with the normal-stop
		// announcement.
		stopRecord(RECORD_STOP_NORMAL);
	}

	@Override
	public void onConfigrationChanged() {
	}

	@Override
	public void onResolutionChanged(int width, int height) {
		onPause();

		setResolutionView(width, height);

		onResume();
	}

	@Override
	public void onPreviewFrame(final ByteBuffer buffer) {
		if(mSurfacePreView.isShown()) {
			mSurfacePreView.onPreviewFrame(buffer);
		}
	}

	@Override
	public void onUpdateView() {
	}

	@Override
	public boolean onCameraButton(int keyCode) {
		// The camera button stops recording and returns true.
		stopRecord(RECORD_STOP_NORMAL);
		return true;
	}
	
	private void startRecord(int width, int height) {
		// Any earlier encoder is stopped before it is replaced, so only one recording runs at a
		// time.
		if(mAvRecordEncoder != null) {
			mAvRecordEncoder.stopRecord(RECORD_STOP_NORMAL);
		}
		mAvRecordEncoder = new AvRecordEncoder(mContext, this, mRecordFreqAlarm);

		// A failed start plays the failure message and sound. A successful start plays the
		// record-start message and sound.
		if(!mAvRecordEncoder.startRecord(width, height)) {
			String speeach = mContext.getString(R.string.usb_videorecord_fail);
			Utils.showToastPlay(mContext, speeach, R.raw.reco_fail);
		} else {
			Utils.showToastPlay(mContext, mContext.getString(R.string.speech_video_record_start), R.raw.record);
		}
	}

	private void stopRecord(int doSave) {
		// Setting the encoder to null makes later calls return early, so a second stop neither
		// stops anything nor speaks.
		if(mAvRecordEncoder != null) {
			mAvRecordEncoder.stopRecord(doSave);
			mAvRecordEncoder = null;
		} else {
			return;
		}

		// A stop code that matches no case still stops the encoder but makes no announcement. An
		// audio-focus stop and a normal stop speak the same message.
		switch (doSave) {
		case RECORD_STOP_AUDIO_FOCUS_CHANGED:
			String speech = mContext.getString(R.string.speech_video_record_stop);
			Utils.showToastPlay(mContext, speech, R.raw.record);			
			break;
		case RECORD_STOP_USER_CANCEL:
			speech = mContext.getString(R.string.speech_video_record_cancel);
			Utils.showToastPlay(mContext, speech, R.raw.record);
			break;
		case RECORD_STOP_INSUFFICEIENT_MEMORY:
			// stopped because the storage limit was exceeded
			speech = mContext.getString(R.string.speech_insufficient_storage);
			Utils.showToastPlay(mContext, speech, R.raw.record);
			break;
		case RECORD_STOP_NORMAL:
			speech = mContext.getString(R.string.speech_video_record_stop);
			Utils.showToastPlay(mContext, speech, R.raw.record);
			break;
		}
	}

	@Override
	public void onStartRecord() {
		mRecordFileSizeTextView.onStartRecord();
		mRecordTimeTextView.onStartRecord();
	}
	
	@Override
	public void onStopRecord(int doSave) {
		mRecordFileSizeTextView.onStopRecord(doSave);
		mRecordTimeTextView.onStopRecord(doSave);
		mThumbnailView.onStopRecord(doSave);
	}

	@Override
	public void onUpdate(long pastTime, long writeSize, long targetSize) {
	
		// Only a strictly larger size stops the recording. With a 100 MB target, exactly 100 MB
		// still updates the views, while one byte more stops with the insufficient-storage message
		// and skips this update.
		if(writeSize > targetSize) {
			stopRecord(RECORD_STOP_INSUFFICEIENT_MEMORY);
			return;
		}
		mRecordFileSizeTextView.onUpdate(pastTime, writeSize, targetSize);
		mRecordTimeTextView.onUpdate(pastTime, writeSize, targetSize);
	}
}

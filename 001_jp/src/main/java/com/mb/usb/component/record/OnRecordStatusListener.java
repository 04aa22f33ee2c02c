package com.mb.usb.component.record;

/**
 * 녹화상태에 대한 리스너이다.
 */
public interface OnRecordStatusListener {

	/** 영상녹화 중 오류를 알립니다. */
	public static final int RECORD_STOP_INSUFFICEIENT_MEMORY = -1;
	public static final int RECORD_STOP_USER_CANCEL = -2;
	/**
	 * Sent by AvRecordEncoder when audio focus is lost permanently.
	 */
	public static final int RECORD_STOP_AUDIO_FOCUS_CHANGED = -3;
	/**
	 * 0 is a normal stop. Negative values give the reason passed to onStopRecord.
	 */
	public static final int RECORD_STOP_NORMAL = 0;
	
	/**
	 * 녹화시작 콜백이다.
	 */
	void onStartRecord();

	/**
	 * 녹화중 콜백이다.
	 *
	 * @param currentPos
	 * @param currentFileSize
	 * @param possibleRecordSize
	 */
	void onUpdate(long currentPos, long currentFileSize, long possibleRecordSize);

	/**
	 * 녹화종료 콜백이다.
	 *
	 * @param which
	 */
	void onStopRecord(int which);

}

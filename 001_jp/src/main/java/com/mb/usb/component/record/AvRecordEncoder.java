/*
 * Records an MP4 from two sources: video frames pushed in through onRecordFrame, and microphone
 * PCM read on a background thread. Each source goes to its own MediaCodec encoder, and both write
 * into one MediaMuxer. startRecord sets the recording flag, then init creates the file and muxer,
 * starts both codecs, registers the native frame callback and launches the audio thread. The muxer
 * starts only after both encoders have reported their output format; realStartRecord then notifies
 * the listener and starts a RecordFileChecker. Encoding and close all run under _RecordLock.
 * stopRecord unregisters the callback, stops the checker and closes everything.
 */
package com.mb.usb.component.record;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Process;

import com.mb.usb.binterface.ALOG;
import com.mb.usb.binterface.CommonDefine;
import com.mb.usb.component.bnative.MultiThreadConvertNative;
import com.mb.usb.component.callback.IRecordCallback;
import com.mb.usb.component.utils.FileUtils;
import com.mb.usb.component.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import jp.ralnovio.abook.abv.abooksee.R;

@SuppressLint("NewApi")
public class AvRecordEncoder implements IRecordCallback {

	private final String LOG_TAG = AvRecordEncoder.class.getSimpleName();

	/**
	 * Timeout for MediaCodec dequeue calls, in microseconds, so each wait lasts at most 1 ms.
	 */
	private final int OUTBUFF_TIMEOUT = 1000;
	private MediaCodec videoCodec;
	private MediaCodec audioCodec;
	/**
	 * Number of muxer tracks (video and audio) that must be added before the muxer may start.
	 */
	private final int TRACK_COUNT = 2;
	/**
	 * Counts the tracks added so far. Whichever encode method adds the second track also starts
	 * the muxer.
	 */
	private int m_nTrackNum = 0;
	private int mVideoTrackIndex;
	private int mAudioTrackIndex;
	/**
	 * Set once the video encoder's format track is added. Together with mMuxerStarted, it drops
	 * frames while the muxer is still waiting for the audio track.
	 */
	private boolean mVideoEncodeInit = false;
	private boolean mAudioEncodeInit = false;
	/**
	 * Encoded samples are written only after this becomes true.
	 */
	private boolean mMuxerStarted = false;
	private MediaMuxer mMuxer;
	private boolean isRecording = false;
	private Context mContext = null;
	String mOutputPath = null;
	private AudioRecord m_oAudioRecord;
	byte[] buffer = null;
	/**
	 * Serializes videoEncode, audioEncode and close, which run on different threads; the audio
	 * thread calls audioEncode.
	 */
	private final ReentrantLock _RecordLock = new ReentrantLock();
	private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener;

	/**
	 * Debug counter: cTime marks the start of the current one-second window, and fCount counts the
	 * video samples written within it.
	 */
	long cTime = System.currentTimeMillis();
	int fCount = 0;
	/**
	 * Alarm period, passed unchanged to each RecordFileChecker.
	 */
	long mFreqAlarm;

	public AvRecordEncoder(Context context, OnRecordStatusListener listener, long freqAlarm) {
		mContext = context;
		mRecordStatusListener = listener;
		mFreqAlarm = freqAlarm;
		// Only a full focus loss is reported, as RECORD_STOP_AUDIO_FOCUS_CHANGED; the actual stop
		// is left to the listener.
		mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusChange) {

				ALOG.DEBUG_TRACE(LOG_TAG, "onAudioFocusChange " + focusChange);
				if (AudioManager.AUDIOFOCUS_LOSS == focusChange) {
					if (null != mRecordStatusListener) {
						mRecordStatusListener.onStopRecord(OnRecordStatusListener.RECORD_STOP_AUDIO_FOCUS_CHANGED);
					}

					ALOG.DEBUG_TRACE(LOG_TAG, "AUDIOFOCUS_LOSS " + focusChange);
				}
			}
		};
	}

	/**
	 * 비디오 녹화를 시작한다.
	 */
	public boolean startRecord(int width, int height) {

		// The flag must be set before init, because init starts the audio thread, whose loop runs
		// only while the flag is true. Returns false if a codec cannot be created or the
		// microphone fails to initialize; a muxer or file failure throws instead.
		isRecording = true;
		return init(width, height);
	}

	/**
	 * Runs once the muxer starts. mContext must be an Activity or the cast throws. The
	 * RecordFileChecker is built on the UI thread, so its Handler posts updates there.
	 */
	private void realStartRecord(final String filename, final long startedTime) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				// 녹화가 시작 되었습니다.
				File file = new File(filename);
				mRecordFileChecker = new RecordFileChecker(mContext, startedTime, file, mRecordStatusListener, mFreqAlarm);

				if (mRecordStatusListener != null) {
					mRecordStatusListener.onStartRecord();
				}
			}
		});
		
	}

	public boolean stopRecord(int error) {

		// The native frame callback is cleared first (zero size, null target) so that no frame
		// arrives while the codecs are being released. The method always returns true.
		MultiThreadConvertNative.getInstance().coreSetRecordFrameCallback(0, 0, null, 0);
		
		if (mRecordFileChecker != null) {
			mRecordFileChecker.destroy();
		}

		close();
	
		return true;
	}

	private boolean isRecord() {
		return isRecording;
	}

	/**
	 * Stays null until the muxer starts, which is why stopRecord checks it before calling destroy.
	 */
	RecordFileChecker mRecordFileChecker;
	OnRecordStatusListener mRecordStatusListener;

	@Override
	public void onRecordFrame(ByteBuffer rgbaBuf) {
		// Each frame is encoded synchronously on the thread that delivers it.
		videoEncode(rgbaBuf);
	}

	/**
	 * Presentation time of the last sample written, shared by both tracks. Any new input whose
	 * clock time is not later than this is dropped.
	 */
	long mPreviousTimeStamp = 0;

	@SuppressLint("NewApi")
	private boolean init(int width, int height) {

		// Audio/video handle
		try {
			// The file is named record followed by the current epoch milliseconds and .mp4, inside
			// FileUtils.makeCustomeFolder().
			mOutputPath = FileUtils.makeCustomeFolder() + "/record" + new Date().getTime() + ".mp4"; 
			
			File f = new File(mOutputPath);
			if (!f.getParentFile().exists()) {
				// Only the direct parent directory is created, since mkdir does not create missing
				// ancestors.
				f.getParentFile().mkdir();
			}
			if (!f.exists()) {
				f.createNewFile();
			}

			mMuxer = new MediaMuxer(mOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

		} catch (IOException ioe) {
			throw new RuntimeException("MediaMuxer creation failed", ioe);
		}

		// Both track indices stay -1 until each encoder reports its output format.
		mVideoTrackIndex = -1;
		mAudioTrackIndex = -1;

		try {
			audioCodecinit();
			// videoCodecinit registers the native frame callback only after the video codec has
			// started, so frames never reach an unstarted codec.
			videoCodecinit(width, height);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return onAudioRecordThread();
	}

	private void audioCodecinit() throws IOException {

		// Mono input at VideoRecordUtils.AUDIO_SAMPLE_RATE, with a bit rate of 0x10000 (65536
		// bit/s) and the AAC HE profile.
		audioCodec = MediaCodec.createEncoderByType(VideoRecordUtils.AUDIO_ENCODE_TYPE);
		MediaFormat format = new MediaFormat();
		format.setString(MediaFormat.KEY_MIME, VideoRecordUtils.AUDIO_ENCODE_TYPE);
		format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
		format.setInteger(MediaFormat.KEY_SAMPLE_RATE, VideoRecordUtils.AUDIO_SAMPLE_RATE);
		format.setInteger(MediaFormat.KEY_BIT_RATE, 0x10000);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectHE);
		audioCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		audioCodec.start();
	}

	/**
	 * Opens the mic with the minimum buffer size for mono 16-bit PCM. It then starts a thread
	 * that, while recording, reads up to one buffer, encodes it and sleeps 20 ms. If the mic
	 * cannot initialize, it returns false and leaves no AudioRecord behind.
	 */
	private boolean onAudioRecordThread() {

		int bufferSize = AudioRecord.getMinBufferSize(VideoRecordUtils.AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		m_oAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, VideoRecordUtils.AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);

		if (m_oAudioRecord.getState() != android.media.AudioRecord.STATE_INITIALIZED) {
			ALOG.DEBUG_TRACE(LOG_TAG, "audioRecord not initialized");
			m_oAudioRecord.release();
			m_oAudioRecord = null;
			return false;
		}
		m_oAudioRecord.startRecording();

		buffer = new byte[bufferSize];
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				while (isRecord()) {
					// buffer 인코딩하기
					AudioRecord audioRecord = m_oAudioRecord;
					// The field is read into a local because close may null it at any time. Only
					// positive read counts are passed on for encoding.
					if (audioRecord != null && audioRecord.read(buffer, 0, buffer.length) > 0) {
						audioEncode(buffer);
					}
					try {
						// 20msec 간격으로 인코딩한다
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		t.setPriority(Thread.MAX_PRIORITY);

		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		t.start();
		return true;
	}

	private void videoCodecinit(int width, int height) throws IOException {
		// VideoRecordUtils picks the color format for the VIDEO_ENCODE_TYPE encoder. The same
		// value is later handed to the native side along with the frame size.
		int mColorFormat = VideoRecordUtils.selectColorFormat(VideoRecordUtils.selectCodec(VideoRecordUtils.VIDEO_ENCODE_TYPE), VideoRecordUtils.VIDEO_ENCODE_TYPE);

		videoCodec = MediaCodec.createEncoderByType(VideoRecordUtils.VIDEO_ENCODE_TYPE);
		MediaFormat mediaFormat = MediaFormat.createVideoFormat(VideoRecordUtils.VIDEO_ENCODE_TYPE, width, height);
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, VideoRecordUtils.VIDEO_BITRATE);
		mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, VideoRecordUtils.VIDEO_FRAME_RATE);
		mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
		// Requests a key frame every 5 seconds.
		mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
		// Allows 1.5 bytes per pixel; for example, 640x480 gives 460800 bytes.
		mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height * 3 / 2);
		videoCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		videoCodec.start();

		MultiThreadConvertNative.getInstance().coreSetRecordFrameCallback(width, height, this,mColorFormat);
	
		ALOG.DEBUG_TRACE(LOG_TAG, "video recording : width = " + width + " / height = " + height + " / colorFormat " + mColorFormat);
	}

	/**
	 * Runs under the lock, so no encode call can see half-released codecs. Clearing isRecording
	 * ends the audio thread's loop. The codecs are released before the muxer is stopped. Always
	 * returns true.
	 */
	public boolean close() {

		synchronized (_RecordLock) {
			isRecording = false;

			if (null != m_oAudioRecord) {
				m_oAudioRecord.stop();
				m_oAudioRecord.release();
				m_oAudioRecord = null;
			}

			if (videoCodec != null) {
				ALOG.DEBUG_TRACE(LOG_TAG, "videoCodec closed");
				videoCodec.stop();
				videoCodec.release();
				videoCodec = null;
			}

			if (null != m_oAudioRecord) {
				m_oAudioRecord.stop();
				m_oAudioRecord.release();
				m_oAudioRecord = null;
			}

			if (audioCodec != null) {
				ALOG.DEBUG_TRACE(LOG_TAG, "audioCodec closed");
				audioCodec.stop();
				audioCodec.release();
				audioCodec = null;
			}

			if (mMuxer != null) {
				ALOG.DEBUG_TRACE(LOG_TAG, "Muxer closed");

				mMuxerStarted = false;

				try {
					mMuxer.stop(); // 파일을 생성한다.
					mMuxer.release();
					mMuxer = null;

					FileUtils.scanFile(mContext, mOutputPath);
				} catch (IllegalStateException e) {
					// MediaMuxer.stop throws IllegalStateException if the muxer never started, for
					// example when only one track was added. In that case a failure toast is shown
					// and the muxer is still released.
					Utils.showToastPlay(mContext, mContext.getString(R.string.usb_videorecord_fail), R.raw.reco_fail);
					e.printStackTrace();
					mMuxer.release();
					mMuxer = null;
				}
			}
		}

		return true;
	}

	/**
	 * Feeds one frame to the video codec, then drains the ready output into the muxer, all in one
	 * locked pass.
	 */
	public void videoEncode(ByteBuffer rgbaBuf) {

		synchronized (_RecordLock) {
			// Frames that arrive before init or after close are only logged.
			if (!isRecord() || mMuxer == null) {
				ALOG.i(LOG_TAG, "Video can't write sample");
			}else{
			
				ByteBuffer[] inputBuffers = videoCodec.getInputBuffers();
				ByteBuffer[] outputBuffers = videoCodec.getOutputBuffers();

				// Once the video track is added but the muxer is still waiting for audio, frames
				// are dropped before they reach the codec.
				if (!mMuxerStarted && mVideoEncodeInit) {
					return;
				}
				// The timestamp is monotonic time in microseconds and must be later than the last
				// written sample, or the frame is dropped.
				long presentationTimeUs = getCurrentTimeStamp();
				if (!isTimestampValid(presentationTimeUs)) {
					return;
				}

				int inputBufferIndex = videoCodec.dequeueInputBuffer(OUTBUFF_TIMEOUT);
				ALOG.i(LOG_TAG, "Video inputBufferIndex-->" + inputBufferIndex);

				// If no input buffer frees up within 1 ms, the frame is not queued, but pending
				// output is still drained.
				if (inputBufferIndex >= 0) {
					ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
					inputBuffer.clear();
					// put copies rgbaBuf from its position to its limit, while the queued size is
					// its limit, so the sizes match only when the position is 0.
					inputBuffer.put(rgbaBuf);
					videoCodec.queueInputBuffer(inputBufferIndex, 0, rgbaBuf.limit(), presentationTimeUs, 0);
				}

				MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
				int outputBufferIndex = videoCodec.dequeueOutputBuffer(mBufferInfo, OUTBUFF_TIMEOUT);
				ALOG.i(LOG_TAG, "Video outputBufferIndex-->" + outputBufferIndex);

				// MediaCodec's buffers-changed and format-changed codes are negative, so after
				// either one the loop ends. Any remaining output is left for the next call.
				do {
					if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						outputBuffers = videoCodec.getOutputBuffers();
						ALOG.i(LOG_TAG, "Video INFO_OUTPUT_BUFFERS_CHANGED");
					} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						MediaFormat newFormat = videoCodec.getOutputFormat();
						ALOG.i(LOG_TAG, "Audio INFO_OUTPUT_FORMAT_CHANGED");
						// On the first format change the video track is added. If audio was
						// already added, m_nTrackNum goes from 1 to 2 and the muxer starts here.
						mVideoEncodeInit = true;
						mVideoTrackIndex = mMuxer.addTrack(newFormat);
						m_nTrackNum++;
						if (TRACK_COUNT == m_nTrackNum) {
							ALOG.DEBUG_TRACE(LOG_TAG, "Muxer Start");
							mMuxer.start();
							mMuxerStarted = true;

							// Captured as finals for the UI-thread runnable inside
							// realStartRecord.
							final String filename = mOutputPath;
							final long startTime = System.currentTimeMillis();
							realStartRecord(filename, startTime);
						}
					} else if (outputBufferIndex < 0) {
						break;
					} else {
						// Until both tracks exist, the method returns at the first encoded buffer.
						if (TRACK_COUNT != m_nTrackNum) {
							return;
						}

						ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
						final byte[] data = new byte[mBufferInfo.size];
						outputBuffer.get(data);

						// Samples with a zero timestamp or zero size are released without being
						// written, and the next output is fetched.
						if (mBufferInfo.presentationTimeUs == 0 || mBufferInfo.size == 0) {
							videoCodec.releaseOutputBuffer(outputBufferIndex, false);
							outputBufferIndex = videoCodec.dequeueOutputBuffer(mBufferInfo, OUTBUFF_TIMEOUT);
							continue;
						}

						// get above advanced the buffer position, so the position and limit are
						// reset to the sample's range before writing.
						outputBuffer.position(mBufferInfo.offset);
						outputBuffer.limit(mBufferInfo.offset + mBufferInfo.size);

						mMuxer.writeSampleData(mVideoTrackIndex, outputBuffer, mBufferInfo);
						outputBuffer.clear();

						// Updating the shared timestamp means the next input on either track needs
						// a later clock time.
						mPreviousTimeStamp = mBufferInfo.presentationTimeUs;
						
						// Debug builds only: logs the number of video samples written per second.
						if (CommonDefine._USBDEBUG) {
							if (System.currentTimeMillis() - cTime > 1000) {
								ALOG.DEBUG_TRACE("FPS[Record]", "" + fCount);
								cTime = System.currentTimeMillis();
								fCount = 0;
							}
							fCount++;
						}
						
						ALOG.i(LOG_TAG, "Video sent " + mBufferInfo.size + " bytes to muxer");
						// The buffer is returned to the codec before the next output is dequeued.
						videoCodec.releaseOutputBuffer(outputBufferIndex, false);
						outputBufferIndex = videoCodec.dequeueOutputBuffer(mBufferInfo, OUTBUFF_TIMEOUT);
					}

				} while (outputBufferIndex >= 0);
			}
		}
	}

	/**
	 * Same flow as videoEncode for one PCM chunk, with three differences. A missing input buffer
	 * flushes the codec. Output is drained only after input was queued. Any exception is caught
	 * and printed, so the audio thread keeps running.
	 */
	@SuppressLint("NewApi")
	public void audioEncode(byte[] data) {

		synchronized (_RecordLock) {
			try {
				if (!isRecord() || mMuxer == null) {
					ALOG.i(LOG_TAG, "Audio can't write sample");
				} else {

					ByteBuffer[] inputBuffers = audioCodec.getInputBuffers();
					ByteBuffer[] outputBuffers = audioCodec.getOutputBuffers();

					// Drops audio while its track is added but the muxer is still waiting for
					// video.
					if (!mMuxerStarted && mAudioEncodeInit) {
						return;
					}
					long presentationTimeUs = getCurrentTimeStamp();
					if (!isTimestampValid(presentationTimeUs)) {
						return;
					}

					int inputBufferIndex = audioCodec.dequeueInputBuffer(OUTBUFF_TIMEOUT);
					ALOG.i(LOG_TAG, "Audio inputBufferIndex--> " + inputBufferIndex);

					if (inputBufferIndex < 0) {
						// flush discards everything queued in the codec, both input and output.
						audioCodec.flush();
					} else {
						// Valid input buffer
						ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];

						inputBuffer.clear();
						inputBuffer.put(data);

						audioCodec.queueInputBuffer(inputBufferIndex, 0, data.length, presentationTimeUs, 0);

						MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
						int outputBufferIndex = audioCodec.dequeueOutputBuffer(mBufferInfo, OUTBUFF_TIMEOUT);
						ALOG.i(LOG_TAG, "Audio outputBufferIndex--> " + outputBufferIndex);

						do {
							if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
								outputBuffers = audioCodec.getOutputBuffers();
								ALOG.i(LOG_TAG, "Audio INFO_OUTPUT_BUFFERS_CHANGED");
							} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
								MediaFormat newFormat = audioCodec.getOutputFormat();
								ALOG.i(LOG_TAG, "Audio INFO_OUTPUT_FORMAT_CHANGED");
								// On the first format change the audio track is added; if video
								// was already added, this call starts the muxer.
								mAudioEncodeInit = true;
								mAudioTrackIndex = mMuxer.addTrack(newFormat);
								m_nTrackNum++;
								if (TRACK_COUNT == m_nTrackNum) {
									ALOG.DEBUG_TRACE(LOG_TAG, "Muxer Start");
									mMuxer.start();
									mMuxerStarted = true;

									final String filename = mOutputPath;
									final long startTime = System.currentTimeMillis();
									realStartRecord(filename, startTime);
								}
							} else if (outputBufferIndex < 0) {
								break;
							} else {
								if (TRACK_COUNT != m_nTrackNum) {
									return;
								}

								ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
								byte[] outData = new byte[mBufferInfo.size];
								outputBuffer.get(outData);

								// Samples with a zero timestamp or zero size are skipped, as in
								// videoEncode.
								if (mBufferInfo.presentationTimeUs == 0 || mBufferInfo.size == 0) {
									audioCodec.releaseOutputBuffer(outputBufferIndex, false);
									outputBufferIndex = audioCodec.dequeueOutputBuffer(mBufferInfo, OUTBUFF_TIMEOUT);
									continue;
								}

								outputBuffer.position(mBufferInfo.offset);
								outputBuffer.limit(mBufferInfo.offset + mBufferInfo.size);

								mMuxer.writeSampleData(mAudioTrackIndex, outputBuffer, mBufferInfo);
								outputBuffer.clear();

								ALOG.i(LOG_TAG, "Audio sent " + mBufferInfo.size + " bytes to muxer");
								// Audio samples advance the same shared timestamp that video
								// frames are checked against.
								mPreviousTimeStamp = mBufferInfo.presentationTimeUs;
								audioCodec.releaseOutputBuffer(outputBufferIndex, false);
								outputBufferIndex = audioCodec.dequeueOutputBuffer(mBufferInfo, OUTBUFF_TIMEOUT);
							}

						} while (outputBufferIndex >= 0);

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public long getCurrentTimeStamp() {
		// Monotonic clock time in microseconds (nanoseconds divided by 1000), not wall-clock time.
		return System.nanoTime() / 1000;
	}

	public boolean isTimestampValid(long timeStamp) {
		// The comparison is strict: after 5000000 is written, 5000000 is rejected and 5000001 is
		// accepted.
		return ((mPreviousTimeStamp < timeStamp)) ? true : false;
	}

	private short getShort(byte argB1, byte argB2) {
		// Little-endian pair: getShort(0x34, 0x12) gives 0x1234.
		return (short) (argB1 & 0xff | (argB2 << 8));
	}

	private byte[] getByteFromShort(short nValue) {
		// Reverses getShort: 0x1234 becomes {0x34, 0x12}.
		byte[] abValue = { (byte) (nValue & 0xff), (byte) ((nValue >> 8) & 0xff) };
		return abValue;
	}
}

/*
 * Drives one shared AudioRecord and one shared AudioTrack for a voice call, both 16-bit mono PCM
 * at a chosen sample rate. Each side follows its own cycle. Init builds the device with a buffer
 * size taken from MediaEngineAudioDB and raised to the platform minimum when required, Start
 * begins capture or playback, RecordAudio or PlayAudio then move data through the static byte
 * arrays on each call, and Stop tears the device down. The record and play locks keep Stop and
 * Restart from releasing or restarting a device in the middle of a read or write, which is why the
 * data methods check for null again once locked. Stop also re-arms a flag so that the next thread
 * to read or write raises its own priority once.
 */
package com.mb.mediaengine;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 音频设备类
 * 
 */
class MBAudioDeviceAndroid {
	final static String LOG_TAG = MBAudioDeviceAndroid.class.getSimpleName();
	/**
	 * When true, both Init methods replace a stored buffer size below the platform minimum with
	 * that minimum; when false the stored size goes to the constructor as is.
	 */
	static boolean ME_Audio_Check_AudioFlinger_Min_BuffSize = true;

	/**
	 * Set by the Stop methods and cleared on the first PlayAudio or RecordAudio call, so thread
	 * priority is raised once per session, on whichever thread makes that first call.
	 */
	private static boolean _doPlayInit = true;
	private static boolean _doRecInit = true;
	private static int _recordSampleRate = 8000;
	private static int _trackSampleRate = 8000;
	/**
	 * PlayAudio sends the first lengthInBytes bytes of this array to the track, and RecordAudio
	 * reads into the other array; both are reused on every call rather than allocated per frame.
	 */
	private static byte[] _tempBufPlay = new byte[2880];
	private static byte[] _tempBufRec = new byte[2880];
	private static final ReentrantLock _playLock = new ReentrantLock();
	private static final ReentrantLock _recLock = new ReentrantLock();

	private static AudioRecord _audioRecord;
	private static AudioTrack _audioTrack;
	/**
	 * Last playback head position read from the track, updated after each write.
	 */
	private static int _playPosition = 0;

	/**
	 * Initializes the AudioRecord device
	 */
	public static int InitRecording(int sampleRate) {
		MELog.LogW(LOG_TAG, "--- Init Recording ---" + "sampleRate=" + sampleRate);

		// A zero or negative rate keeps the rate from the previous call, which is 8000 at first.
		if (sampleRate > 0) {
			_recordSampleRate = sampleRate;
		}

		int minRecBufSize = AudioRecord.getMinBufferSize(_recordSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

		// 获取用户设置的RecordBuffer
		int recBufSize = MediaEngineAudioDB.getAudioRecordDeviceBuffSize();

		MELog.LogW(LOG_TAG, "InitRecording:min buffsize:" + minRecBufSize + ",recBufSize:" + recBufSize);

		// 检查AudioFlinger的Min Buffer Size，如果设置的Buffer大小没有到达这个大小，那么就强制设置为这个值
		if (ME_Audio_Check_AudioFlinger_Min_BuffSize) {
			// For example, a stored size of 1024 with a reported minimum of 1280 becomes 1280.
			if (recBufSize < minRecBufSize) {
				recBufSize = minRecBufSize;
			}
		}

		// Only one recorder exists at a time, so a repeat call releases the earlier one first.
		if (_audioRecord != null) {
			_audioRecord.release();
			_audioRecord = null;
		}

		try {
			MELog.LogW(LOG_TAG, "InitRecording id:" + MediaRecorder.AudioSource.VOICE_COMMUNICATION + ",buffer:" + recBufSize + ",sample:" + _recordSampleRate);
			_audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, _recordSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recBufSize);
		} catch (Exception e) {
			MELog.LogW(LOG_TAG, e.getMessage());
			return -1;
		}

		// check that the audioRecord is ready to be used
		if (_audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			// Log the state
			MELog.LogW(LOG_TAG, "AudioSource " + MediaRecorder.AudioSource.VOICE_COMMUNICATION + " is initialized - success");
		} else {
			MELog.LogW(LOG_TAG, "AudioSource " + MediaRecorder.AudioSource.VOICE_COMMUNICATION + " is not initialized");
			_audioRecord.release();
		}

		// Returns -1 when the platform refused the settings; on success the caller gets the buffer
		// size actually used rather than 0.
		if (_audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			return -1;
		}

		return recBufSize;
	}

	/**
	 * Starts the AudioRecord device
	 */
	public static int StartRecording() {
		MELog.LogW(LOG_TAG, "--- Start Recording ---");

		// InitRecording must have succeeded first.
		if (_audioRecord == null) {
			MELog.LogW(LOG_TAG, "_audioRecord is NULL");
			return -1;
		}

		// 设置Record
		try {
			_audioRecord.startRecording();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			MELog.LogW(LOG_TAG, "JAVA startRecording is fail");
			return -1;
		}

		return 0;
	}

	/**
	 * Restart Recording
	 * 
	 * @return int
	 */
	public static int RestartRecording() {
		// Held so that RecordAudio cannot be reading while the recorder is stopped and started
		// again.
		_recLock.lock();
		MELog.LogW(LOG_TAG, "--- Restart Recording ---");

		try {
			_audioRecord.stop();
			_audioRecord.startRecording();
		} catch (IllegalStateException e) {
			MELog.LogE(LOG_TAG, "Restart recording failed: " + e.getMessage());
			// Released here as well because this path returns before reaching the unlock below.
			_recLock.unlock();
			return -1;
		}

		_recLock.unlock();

		return 0;
	}

	/**
	 * Initial AudioTrack Object
	 */
	public static int InitPlayback(int sampleRate) {
		MELog.LogW(LOG_TAG, "--- Init play back ---" + " rate" + sampleRate);

		if (sampleRate > 0) {
			_trackSampleRate = sampleRate;
		}

		int minPlayBufSize = AudioTrack.getMinBufferSize(_trackSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

		MELog.LogI(LOG_TAG, "min play buf size is " + minPlayBufSize);

		// 获取用户设置的playbuffer大小
		int playBufSize = MediaEngineAudioDB.getAudioTrackDeviceBuffSize();
		MELog.LogI(LOG_TAG, "InitPlayback: min playbuff:" + minPlayBufSize + ",play buf size:" + playBufSize);

		// 检查AudioFlinger的Min Buffer Size，如果设置的Buffer大小没有到达这个大小，那么就强制设置为这个值
		if (ME_Audio_Check_AudioFlinger_Min_BuffSize) {
			if (playBufSize < minPlayBufSize) {
				playBufSize = minPlayBufSize;
			}
		}

		// An earlier track is flushed, stopped and released before a new one is built; stop may
		// throw when the track was never playing, and that case is ignored so the release still
		// runs.
		if (_audioTrack != null) {
			_audioTrack.flush();

			try {
				_audioTrack.stop();
			} catch (IllegalStateException e) {

			}

			_audioTrack.release();
			_audioTrack = null;
		}
		MELog.LogI(LOG_TAG, "InitPlayback:playBufSize = " + playBufSize);

		try {
			MELog.LogI(LOG_TAG, "trackType=" + AudioManager.STREAM_VOICE_CALL + ", sampleRate=" + _trackSampleRate + ", playBufSize=" + playBufSize);
			_audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, _trackSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, playBufSize, AudioTrack.MODE_STREAM);
		} catch (Exception e) {
			MELog.LogW(LOG_TAG, e.getMessage());
			return -1;
		}
		// check that the audioTrack is ready to be used
		if (_audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
			MELog.LogW(LOG_TAG, "play not initialized " + _trackSampleRate);
			return -1;
		}

		MELog.LogI(LOG_TAG, "play sample rate set to " + _trackSampleRate + ",playBufSize" + playBufSize);

		// As in InitRecording, success returns the buffer size in bytes and failure returns -1.
		return playBufSize;
	}

	/**
	 * Startup AudioTrack Object
	 */
	public static int StartPlayback() {
		MELog.LogI(LOG_TAG, "--- Start Playback ---");

		// InitPlayback must have succeeded first.
		if (_audioTrack == null) {
			MELog.LogW(LOG_TAG, "_audioTrack is NULL");
			return -1;
		}

		// 设置Track
		try {
			_audioTrack.play();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return -1;
		}

		return 0;
	}

	/**
	 * Stop AudioRecord Object
	 */
	public static int StopRecording() {
		// The null check comes before the lock, so a second call after a completed stop returns -1
		// at once.
		if (_audioRecord == null) {
			MELog.LogW(LOG_TAG, "_audioRecord is NULL");
			return -1;
		}

		_recLock.lock();

		try {
			MELog.LogW(LOG_TAG, "--- Stop Recording ---");

			// stop is called only while capturing. If it throws, the method returns -1 with the
			// recorder still held, though the finally block still unlocks and re-arms the priority
			// flag.
			if (_audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				try {
					_audioRecord.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					return -1;
				}
			}

			_audioRecord.release();
			_audioRecord = null;
		} finally {
			// Ensure we always unlock
			_doRecInit = true;
			_recLock.unlock();
		}

		return 0;
	}

	/**
	 * Exit AudioTrack Object
	 */
	public static int StopPlayback() {
		// Cleared first, even when no track exists, so the first PlayAudio after the next
		// InitPlayback applies speaker mode again.
		MediaEngineAudioDB.setbEableSpeakerAfterInitPlay(false);
		if (_audioTrack == null) {
			MELog.LogW(LOG_TAG, "_audioTrack is NULL");
			return -1;
		}

		_playLock.lock();

		try {
			MELog.LogW(LOG_TAG, "--- Stop Playback ---");

			// Only a playing track is stopped and flushed; a paused or stopped track is released
			// directly.
			if (_audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				try {
					_audioTrack.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					return -1;
				}

				_audioTrack.flush();
			}
			_audioTrack.release();
			_audioTrack = null;
		} finally {
			// Ensure we always unlock
			_doPlayInit = true;
			_playLock.unlock();
		}

		return 0;
	}

	/**
	 * Play AudioTrack
	 */
	public static int PlayAudio(int lengthInBytes) {
		// Speaker mode is pushed to MediaEngineAudioWrapper once per playback session, on the
		// first call made while the speaker setting is on; the flag set here is cleared in
		// StopPlayback.
		if (MediaEngineAudioDB.isbIsSpeakerOn()) {
			if (!MediaEngineAudioDB.isbEableSpeakerAfterInitPlay()) {
				MediaEngineAudioWrapper.setSpeakermode(MediaEngineAudioDB.isbIsSpeakerOn());
				MediaEngineAudioDB.setbEableSpeakerAfterInitPlay(true);
			}
		}

		int write = 0;

		if (_audioTrack == null) {
			MELog.LogW(LOG_TAG, "_audioTrack is null");
			return -1;
		}

		_playLock.lock();
		
		try {

			// Check again since play may have terminated when we were waiting
			if (_audioTrack == null) {
				return -2;
			}

			if (_doPlayInit) {
				try {
					// Urgent Audio
					android.os.Process.setThreadPriority(-19);
					MELog.LogI(LOG_TAG, "set Play thread priority - Urgent Audio");
				} catch (Exception e) {
					MELog.LogW(LOG_TAG, "Set play thread priority failed: " + e.getMessage());
				}

				_doPlayInit = false;
			}

			// Blocking write in stream mode. Any count other than lengthInBytes, including a
			// negative error code, is reported as -1 after the head position has been recorded.
			write = _audioTrack.write(_tempBufPlay, 0, lengthInBytes);
			int decentPlayPos = _audioTrack.getPlaybackHeadPosition();
			if (decentPlayPos < _playPosition) {
				_playPosition = 0;
			}
			_playPosition = decentPlayPos;

			if (write != lengthInBytes) {
				MELog.LogW(LOG_TAG, "Could not write all data to sc (written = " + write + ", length = " + lengthInBytes + ")");
				return -1;
			}

		} finally {
			_playLock.unlock();
		}

		// On success this equals lengthInBytes.
		return write;
	}

	/**
	 * PushInAudioRecord Data
	 */
	public static int RecordAudio(int lengthInBytes) {
		// -1 means there was no recorder before locking; -2 means StopRecording released it while
		// this call waited for the lock.
		if (_audioRecord == null) {
			MELog.LogW(LOG_TAG, "_audioRecord is NULL");
			return -1;
		}

		int readSamples = 0;
		_recLock.lock();

		try {
			if (_audioRecord == null) {
				MELog.LogW(LOG_TAG, "AudioRecord is null ");
				return -2;
			}

			if (_doRecInit) {
				try {
					// Urgent Audio
					MELog.LogW(LOG_TAG, "set Rec thread priority - Urgent Audio ");
					android.os.Process.setThreadPriority(-19);
				} catch (Exception e) {
					MELog.LogW(LOG_TAG, "Set rec thread priority failed: " + e.getMessage());
				}

				_doRecInit = false;
			}

			// The byte-array overload of read is used, so the result is a byte count despite the
			// variable name.
			readSamples = _audioRecord.read(_tempBufRec, 0, lengthInBytes);

			if (readSamples != lengthInBytes) {
				MELog.LogW(LOG_TAG, "Could not read all data from sc (read = " + readSamples + ", length = " + lengthInBytes + ")");
				return -1;
			}
		} catch (Exception e) {
			// The exception is only logged, and the method then returns readSamples, which is
			// still 0 if read itself threw.
			MELog.LogE(LOG_TAG, "RecordAudio try failed: " + e.getMessage());
		} finally {
			_recLock.unlock();
		}
		return readSamples;
	}
}

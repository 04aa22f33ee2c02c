/*
 * Chooses per-device audio tuning for a VoIP call engine, stores it in the static
 * MediaEngineAudioDB, and hands it to the native engine through VideoPhone. createMediaEngine,
 * reached through the lazily built singleton, copies the android.os.Build identifiers into fields.
 * On first global initialization it runs the normal-call table and then the speakerphone table,
 * and both branch only on those fields. ConfigAudioConfig later pushes the stored values to the
 * engine. The static getters and setters pick the speakerphone or normal set from the DB speaker
 * flag. The AudioManager methods need the shared static manager that createMediaEngine fills.
 */
package com.mb.mediaengine;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import com.mb.api.VideoPhone;
import com.mb.config.MBVoipGlobalDB;
import com.mb.config.VoipConfig;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Only the Build identifiers and the lock live in each instance. The audio manager, the creation
 * flag and all tuning values are static or stored in MediaEngineAudioDB, so every caller shares
 * them whichever instance it holds.
 */
public class MediaEngineAudioWrapper {
	protected final static String LOG_TAG = "MediaEngineAudioWrapper";

	/**
	 * These six values are copied from android.os.Build in createMediaEngine and are the only
	 * inputs the two Load methods branch on. Before that call the strings are null and the API
	 * level is 0, so a Load method called earlier takes its null-manufacturer path.
	 */
	private String _strCompany; //Phone Manufacturer.
	private String _strProduct; //Product name
	private String _strDevice; //Industrial design name
	private String _strModel; //End-user-visible model
	private int _intSDKBuildVersion; //The android Device API Level
	private String _strIncremental; //the value used by the underlying source control

	/**
	 * Public and static, so any code can reach or replace it. createMediaEngine fills it only when
	 * it is null. enableSpeakerphone, enableVoipAudioMode and getCurrentAudioMode test it for null
	 * first, while setBluetoothHeadsetEnable and setSpeakermode call it directly and need it
	 * already set.
	 */
	public static AudioManager mAudioManager;
	/**
	 * Taken only by createMediaEngine. Being an instance field, it serializes callers that go
	 * through the same singleton object.
	 */
	private final ReentrantLock _EngineLock = new ReentrantLock();
	/**
	 * Built on the first call to getMediaEngineAudioWrapper and then handed out unchanged. Nothing
	 * in this class clears it.
	 */
	private static MediaEngineAudioWrapper instance = null;
	/**
	 * Static creation flag, set at the end of a successful createMediaEngine. Nothing in this
	 * class resets it, so every later call returns -1 before reading Build or loading tables.
	 */
	private static boolean _IsCreate = false;

	/**
	 * Lazily constructs the single instance on the first call. Every later call returns that same
	 * object.
	 */
	public static MediaEngineAudioWrapper getMediaEngineAudioWrapper() {
		if (instance != null) {
			return instance;
		}
		instance = new MediaEngineAudioWrapper();
		return instance;
	}

	/**
	 * Returns 0 on success and -1 when the engine was already created or the context is null. Both
	 * early returns sit inside the try, so the finally block still releases the lock. The creation
	 * flag is written last, so an exception thrown part way leaves it false and a later call can
	 * run the whole sequence again.
	 */
	public int createMediaEngine(Context context) { //Initial audio config.
		int result = 0;

		MELog.LogD(LOG_TAG, "Engine Lock - CreateMediaEngine");
		// The lock is taken before the try, so the finally block only ever unlocks a lock this
		// thread actually holds.
		_EngineLock.lock();

		try {
			if (_IsCreate) {
				return -1;
			}

			// A null context is refused before the AudioManager lookup that needs it. The creation
			// flag is not yet set at this point, so a later call with a valid context still
			// proceeds.
			if (context == null)
				return -1;

			// Keeps any AudioManager already stored, whether it came from an earlier call or from
			// direct assignment to the public field. Otherwise it asks the Context for the audio
			// system service.
			if (mAudioManager == null) {
				mAudioManager = (AudioManager) context
						.getSystemService(Context.AUDIO_SERVICE);
			}

			// These reads must come before the Load calls below, because those methods read
			// nothing else to pick a profile. If they ran first, every identifier would be null
			// and only the generic defaults would apply.
			_strCompany = android.os.Build.MANUFACTURER;
			_strProduct = android.os.Build.PRODUCT;
			_strDevice = android.os.Build.DEVICE;
			_strModel = android.os.Build.MODEL;
			_intSDKBuildVersion = android.os.Build.VERSION.SDK_INT;
			_strIncremental = android.os.Build.VERSION.INCREMENTAL;

			MELog.LogD(LOG_TAG, "=================================");
			MELog.LogD(LOG_TAG, " the android phone's information ");
			MELog.LogD(LOG_TAG, "=================================");
			MELog.LogD(LOG_TAG, " manufacturer is:" + _strCompany);
			MELog.LogD(LOG_TAG, " product : " + _strProduct);
			MELog.LogD(LOG_TAG, " device : " + _strDevice);
			MELog.LogD(LOG_TAG, " model : " + _strModel);
			MELog.LogD(LOG_TAG, " build : " + _intSDKBuildVersion);
			MELog.LogD(LOG_TAG, " incremental : " + _strIncremental);
			MELog.LogD(LOG_TAG, "=================================");

			// The guard flag lives in MBVoipGlobalDB, so the tables run once for as long as that
			// flag stays true. Order matters: the speakerphone table runs second, so any setting
			// both tables write, such as the audio mode in one of its branches, ends with the
			// speakerphone value. When the flag is already set, the DB keeps its current values
			// and only the logging below runs.
			if (!MBVoipGlobalDB.getInitializeAudio()) {
				// Initialize Audio Wrapper
				LoadDefaultAudioQualityValues();
				LoadDefaultAudioQualityForSP();
				MELog.LogD(LOG_TAG, "Initialize Audio Wrapper");
				MBVoipGlobalDB.setInitializeAudio(true);
			} else {
				MELog.LogD(LOG_TAG,
						"Audio Initialization has already been completed");
			}

			// The log block reads the DB after the optional load, so it shows the values now in
			// effect, whether they were just loaded or left from an earlier initialization.
			MELog.LogD(LOG_TAG, "--------------------------------------------------");
			MELog.LogD(LOG_TAG, "Audio Option for Common");
			MELog.LogD(LOG_TAG,
					"AEC : " + MediaEngineAudioDB.getSelectAECValue()
							+ " AGE : "
							+ MediaEngineAudioDB.getSelectAGCValue() + " NR : "
							+ MediaEngineAudioDB.getNR());
			MELog.LogD(LOG_TAG, "--------------------------------------------------");
			MELog.LogD(LOG_TAG, "Audio Option for Normal Call");
			MELog.LogD(LOG_TAG,
					"TrackBuffer Size : "
							+ MediaEngineAudioDB.getAudioTrackDeviceBuffSize());
			MELog.LogD(LOG_TAG,
					"RecordBuffer Size : "
							+ MediaEngineAudioDB.getAudioRecordDeviceBuffSize());
			MELog.LogD(LOG_TAG, "AudioDelay : "
					+ MediaEngineAudioDB.getDefaultAudioDelay());
			MELog.LogD(LOG_TAG, "MicGainBeforeAEC : "
					+ MediaEngineAudioDB.getMicGainBeforeAECVolume());
			MELog.LogD(LOG_TAG, "MicGainAfterAEC : "
					+ MediaEngineAudioDB.getMicGainAfterAECVolume());
			MELog.LogD(LOG_TAG, "SWSpeakerVolume : "
					+ MediaEngineAudioDB.getSoftSpeakerVolume());
			MELog.LogD(LOG_TAG, "--------------------------------------------------");
			MELog.LogD(LOG_TAG, "Audio Option for SpeakerPhone Call");
			MELog.LogD(LOG_TAG, "MicGainBeforeAEC : "
					+ MediaEngineAudioDB.getMicGainBeforeAECVolume_SP());
			MELog.LogD(LOG_TAG, "MicGainAfterAECValue : "
					+ MediaEngineAudioDB.getMicGainAfterAECVolume_SP());
			MELog.LogD(LOG_TAG, "SWSpeakerVolume : "
					+ MediaEngineAudioDB.getSoftSpeakerVolume_SP());
			MELog.LogD(LOG_TAG, "--------------------------------------------------");

			// This product check runs on every successful creation, whatever the manufacturer and
			// whatever the initialization flag. The decoder concealment parameter therefore
			// reaches the native engine even when the tables were skipped. The normal-call table
			// performs the same step inside one of its manufacturer branches.
			if (_strProduct != null && _strProduct.indexOf("SHW-M305W") != -1) {
				// disable packet loss concealment on the decoder
				MediaEngineAudioDB.ME_Used_Audio_PLC = 0;
				VideoPhone
						.MBSetParamsInt(
								VoipConfig.GroupTypeAudio,
								MBAudioParams.ME_Params_Voice_Generic_Decode_PLC,
								MediaEngineAudioDB.ME_Used_Audio_PLC);
			}

			// Reached only after every step above has finished without throwing. This is what
			// makes any later call return -1.
			_IsCreate = true;
		} finally {
			MELog.LogD(LOG_TAG, "Engine UNLock - CreateME");
			_EngineLock.unlock();
		}

		return result;
	}

	/**
	 * Fills the three speakerphone values: speaker volume, before-AEC mic gain and after-AEC mic
	 * gain. It starts all three at 1.0 and walks a manufacturer chain, with model, product or
	 * build checks nested inside. Each branch overwrites only what it sets, so an omitted value
	 * keeps 1.0 or whatever an earlier step in the same call wrote. It relies on createMediaEngine
	 * having filled the Build fields.
	 */
	public void LoadDefaultAudioQualityForSP() {
		MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.0f);
		MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(1.0f);
		MediaEngineAudioDB.setMicGainAfterAECVolume_SP(1.0f);
		// In this branch equalsIgnoreCase tests need the whole identifier, while indexOf tests
		// match a substring and so also catch variants with extra suffixes. The first chain
		// applies at most one entry. A second, independent chain follows and can overwrite what
		// the first chain set.
		if (_strCompany != null && _strCompany.equalsIgnoreCase("samsung")) {
			MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.0f);
			MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(1.0f);
			MediaEngineAudioDB.setMicGainAfterAECVolume_SP(1.0f);
			if (_strProduct != null
					&& (_strProduct.equalsIgnoreCase("GT-P1000") || _strProduct
							.indexOf("SHW-M180") != -1)) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(1.0f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(2.0f);
			} else if (_strProduct != null
					&& _strProduct.equalsIgnoreCase("GT-I9000")) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(1.0f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(2.0f);
			} else if (_strProduct != null
					&& (_strProduct.equalsIgnoreCase("GT-I9003") || _strProduct
							.equalsIgnoreCase("GT-I9003"))) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(0.3f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(2.0f);
			} else if ((_strProduct != null && _strProduct
					.equalsIgnoreCase("SHW-M300W"))
					|| (_strProduct != null && _strProduct
							.equalsIgnoreCase("SHW-M380S"))) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.2f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(1.0f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(1.0f);
			} else if (_strModel != null && _strModel.indexOf("GT-I9100") != -1) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(0.3f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(1.5f);
			}

			// This chain is tested after the first one, so a device matching entries in both ends
			// up with the second chain's values for every key that chain writes. Within the
			// product entry, the build incremental string picks the values. An incremental that
			// matches none of the listed ones leaves the earlier results untouched.
			if (_strProduct != null
					&& _strProduct.equalsIgnoreCase("SHW-M110S")) {
				if (_strIncremental != null
						&& (_strIncremental.equalsIgnoreCase("TB23") || _strIncremental
								.equalsIgnoreCase("SL28"))) {
					MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.0f);
					MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(1.8f);
					MediaEngineAudioDB.setMicGainAfterAECVolume_SP(2.0f);
				} else if (_strIncremental != null
						&& (_strIncremental.equalsIgnoreCase("TC22"))) {
					MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(1.8f);
					MediaEngineAudioDB.setMicGainAfterAECVolume_SP(2.0f);
				} else if (_strIncremental != null
						&& (_strIncremental.equalsIgnoreCase("VE03") || _strIncremental
								.equalsIgnoreCase("VF24"))) {
					MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(1.0f);
					MediaEngineAudioDB.setMicGainAfterAECVolume_SP(2.0f);
				}
			} else if (_strModel != null && _strModel.equalsIgnoreCase("SHW-M100S")) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(0.2f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(0.2f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(2.0f);
			} else if (_strModel != null && _strModel.equalsIgnoreCase("SHW-M130L")) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(0.2f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(0.2f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(2.0f);
			} else if (_strModel != null
					&& _strModel.indexOf("SHW-M250") != -1) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(1.8f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(1.8f);
			} else if (_strModel != null
					&& _strModel.indexOf("SHV-E120") != -1) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(1.2f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(1.8f);
			} else if (_strModel != null
					&& _strModel.indexOf("GT-S5830") != -1) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(0.2f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(2.0f);
			} else if (_strModel != null
					&& _strModel.indexOf("SHV-E160") != -1) {
				// The speaker volume depends on API level. For example, API 16 or higher gives
				// 2.0, while API 15 gives 0.7. The before-AEC gain is not written here and stays
				// at 1.0 from the top of the branch.
				if (_intSDKBuildVersion >= 16) {
					MediaEngineAudioDB.setSoftSpeakerVolume_SP(2.0f);
				} else {
					MediaEngineAudioDB.setSoftSpeakerVolume_SP(0.7f);
				}
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(1.4f);
			} else if (_strModel != null
					&& _strModel.indexOf("SHV-E210") != -1) {
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(0.5f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(0.7f);
			} else if (_strModel != null
					&& (_strModel.indexOf("EK-KC120") != -1 || _strModel
							.indexOf("EK-GC110") != -1)) {
				// 스피커폰 음성 Gain 조절
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(2.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(0.7f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(0.7f);
			} else if (_strModel != null
					&& _strModel.indexOf("SHV-E250") != -1) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(0.3f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(1.0f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(1.0f);
			} else if (_strModel != null
					&& _strModel.indexOf("SHV-E300") != -1) {
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(0.7f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(1.0f);
			}
		} else if (_strCompany != null
				&& _strCompany.equalsIgnoreCase("Sk telesys")) {
			MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(0.2f);
			MediaEngineAudioDB.setMicGainAfterAECVolume_SP(2.0f);
		} else if (_strCompany != null
				&& _strCompany.equalsIgnoreCase("motorola")) {

			MediaEngineAudioDB.setSoftSpeakerVolume_SP(2.6f);
			MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(1.2f);
			MediaEngineAudioDB.setMicGainAfterAECVolume_SP(1.2f);

			// shadow keeps the values above
			if (_strProduct != null
					&& _strProduct.equalsIgnoreCase("cdma_shadow")) {

			} else if (_strModel != null && _strModel.equalsIgnoreCase("XT626")) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(2.6f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(1.2f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(1.2f);
			}
		} else if (_strCompany != null
				&& _strCompany.equalsIgnoreCase("meizu")) {
			// Only one product of this manufacturer gets new gains. Any other product keeps the
			// 1.0 defaults and 1.0 speaker volume.
			if (_strProduct != null
					&& _strProduct.equalsIgnoreCase("meizu_m9")) {
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(0.35f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(2.0f);
			}
		} else if (_strCompany != null
				&& _strCompany.equalsIgnoreCase("Xiaomi")) {
			MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.0f);
			MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(1.0f);
			MediaEngineAudioDB.setMicGainAfterAECVolume_SP(1.0f);
		} else if (_strCompany != null
				&& _strCompany.equalsIgnoreCase("QUANTA")
				&& _strProduct != null
				&& _strProduct.equalsIgnoreCase("ventana")) {
			// Besides the three speakerphone values, this branch writes the audio mode and sample
			// rate. Because this method runs after LoadDefaultAudioQualityValues, the mode stored
			// here replaces the one that method chose for the same device. The 44100 Hz rate
			// matches what that method already stored.
			MediaEngineAudioDB.setCurrentAudioMode(4);
			MediaEngineAudioDB.setAudioSampleRate(44100);
			MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.0f);
			MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(0.5f);
			MediaEngineAudioDB.setMicGainAfterAECVolume_SP(1.0f);
		} else if (_strCompany != null && _strCompany.equalsIgnoreCase("SUTL")) {
			if (_strProduct != null && _strProduct.equalsIgnoreCase("ventana")) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(0.5f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(1.0f);
			}
		} else if (_strCompany != null && _strCompany.equalsIgnoreCase("HTC")) {
			// Manufacturer-wide values are written first and each model entry then replaces them,
			// so an unmatched model ends with 1.5, 0.3 and 2.0.
			MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.5f);
			MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(0.3f);
			MediaEngineAudioDB.setMicGainAfterAECVolume_SP(2.0f);

			if (_strProduct != null && _strProduct.equalsIgnoreCase("htc_ace")) {
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(0.35f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(2.0f);
			} else if (_strModel != null
					&& _strModel.equalsIgnoreCase("Nexus One")) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.5f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(1.5f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(2.0f);
			} else if (_strModel != null
					&& _strModel.equalsIgnoreCase("HTC Desire")) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.5f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(0.3f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(2.0f);
			} else if (_strModel != null
					&& _strModel.equalsIgnoreCase("HTC Incredible S")) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.5f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(0.1f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(2.0f);
			} else if (_strModel != null
					&& _strModel.equalsIgnoreCase("HTC Wildfire S A510e")) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(0.2f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(2.0f);
			}
		} else if (_strCompany != null
				&& _strCompany.equalsIgnoreCase("PANTECH")) {
			// The model tests here are not one chain. The second substring test stands alone, and
			// the last two form their own chain, so a model containing substrings from both groups
			// receives the later group's values.
			MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.0f);
			MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(0.3f);
			MediaEngineAudioDB.setMicGainAfterAECVolume_SP(2.0f);

			if (_strModel != null && _strModel.equalsIgnoreCase("SKY IM-A650S")) {

			}
			if (_strModel != null && _strModel.indexOf("IM-A800") != -1) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.2f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(0.7f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(2.0f);
			}
			if (_strModel != null && _strModel.indexOf("IM-A810") != -1) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(0.3f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(2.0f);
			} else if (_strModel != null
					&& _strModel.indexOf("IM-A880") != -1) {
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(0.4f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(1.0f);
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(2.5f);
			}
		} else if (_strCompany != null && _strCompany.equalsIgnoreCase("LGE")) {
			MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.5f);
			MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(0.8f);
			MediaEngineAudioDB.setMicGainAfterAECVolume_SP(0.8f);

			if (_strModel != null && _strModel.equalsIgnoreCase("LG-SU660")) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(0.5f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(2.0f);

			} else if (_strModel != null
					&& _strModel.indexOf("LG-F200") != -1) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.5f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(0.8f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(0.8f);
			} else if (_strModel != null
					&& _strModel.indexOf("LG-F180") != -1) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.5f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(1.0f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(1.0f);
			} else if (_strModel != null
					&& _strModel.indexOf("LG-LU5400") != -1) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(2.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(0.4f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(1.0f);

			} else if (_strModel != null
					&& _strModel.indexOf("LG-F320") != -1) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(2.5f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(0.6f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(0.6f);

			} else if (_strModel != null
					&& _strModel.indexOf("LG-V500") != -1) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(2.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(0.7f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(0.7f);

			} else if (_strModel != null
					&& _strModel.indexOf("LG-F400") != -1) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(2.0f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(2.0f);
			}
		} else if (_strCompany != null
				&& _strCompany.equalsIgnoreCase("Sony Ericsson")) {
			MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.0f);
			MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(1.0f);
			MediaEngineAudioDB.setMicGainAfterAECVolume_SP(1.0f);

			if (_strModel != null && _strModel.equalsIgnoreCase("E15i")) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.5f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(0.2f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(2.0f);

			} else if (_strProduct != null
					&& _strProduct.equalsIgnoreCase("X10i_1232-9897")) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(3.0f);
			}
		} else if (_strCompany != null && _strCompany.equalsIgnoreCase("asus")) {
			// The reduced values apply to every model except the one named in the test. A null
			// model skips the block and keeps the 1.0 defaults from the top of the method.
			if (_strModel != null && !_strModel.equalsIgnoreCase("Nexus 7")) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(0.5f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(0.2f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(0.2f);
			}
		} else if (_strCompany != null
				&& _strCompany.equalsIgnoreCase("unknown")) {
			// This branch matches the manufacturer string Android reports as Build.UNKNOWN. Every
			// path here writes 1.0 for all three values, except one named model that gets a 1.5
			// speaker volume and an after-AEC gain of 0.0.
			MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.0f);
			MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(1.0f);
			MediaEngineAudioDB.setMicGainAfterAECVolume_SP(1.0f);

			if (_strModel != null && _strModel.equalsIgnoreCase("M705CUS")) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.5f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(1.0f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(0.0f);

			} else if (_strModel != null
					&& _strModel.equalsIgnoreCase("TabletPC")) {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(1.0f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(1.0f);

			} else {
				MediaEngineAudioDB.setSoftSpeakerVolume_SP(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(1.0f);
				MediaEngineAudioDB.setMicGainAfterAECVolume_SP(1.0f);
			}
		}
	}

	/**
	 * Builds the normal-call profile in two layers. First come generic defaults for every device,
	 * then one manufacturer branch chosen by the first matching test in a long else-if chain, with
	 * model, product or device checks nested inside. Besides gains and volume it sets the sample
	 * rate, the AEC, AGC and NR selections, the delay value, the AudioManager mode and the record
	 * and track buffer sizes. It ends by telling the native engine the final sample rate.
	 */
	public void LoadDefaultAudioQualityValues() {
		MediaEngineAudioDB.setAudioSampleRate(44100);
		MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);
		MediaEngineAudioDB.setMicGainBeforeAECVolume(1.0f);
		MediaEngineAudioDB.setMicGainAfterAECVolume(1.0f);
		MediaEngineAudioDB.setSelectAECValue(4);
		MediaEngineAudioDB.setSelectAGCValue(0);
		MediaEngineAudioDB.setNR(0); // indicate NR Off
		MediaEngineAudioDB.setDefaultAudioDelay(120);
		// A device that matches no branch, or a branch that does not write the mode, keeps
		// MODE_IN_COMMUNICATION.
		MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_IN_COMMUNICATION);

		// The buffer sizes are computed from the rate just stored, and a later rate change does
		// not update them. A branch that changes the rate afterwards has to recompute or write
		// both sizes itself, as the 8000 Hz and 48000 Hz branches here do.
		setDefaultMinimBufferSize(MediaEngineAudioDB.getAudioSampleRate(),
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, 2);

		// This branch restates the generic defaults except the AEC selection, which becomes 0. It
		// then chooses the mode from the API level and recomputes the buffers at 44100 Hz.
		if (_strCompany != null && _strCompany.equalsIgnoreCase("samsung")) {
			MediaEngineAudioDB.setAudioSampleRate(44100);
			MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);
			MediaEngineAudioDB.setMicGainBeforeAECVolume(1.0f);
			MediaEngineAudioDB.setMicGainAfterAECVolume(1.0f);
			MediaEngineAudioDB.setSelectAECValue(0);
			MediaEngineAudioDB.setSelectAGCValue(0);
			MediaEngineAudioDB.setDefaultAudioDelay(120);

			// Worked cases: API 7 gives MODE_IN_CALL, API 13 gives mode 4, and API 9 or 15 falls
			// to MODE_IN_COMMUNICATION.
			if (_intSDKBuildVersion < 8)
				MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_IN_CALL);
			else if (_intSDKBuildVersion >= 12 && _intSDKBuildVersion < 15)
				MediaEngineAudioDB.setCurrentAudioMode(4);
			else
				MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_IN_COMMUNICATION);

			setDefaultMinimBufferSize(MediaEngineAudioDB.getAudioSampleRate(),
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, 2);

			// Within this manufacturer the first matching entry wins. Most entries write explicit
			// buffer sizes that replace the computed minimums. Entries that omit them, such as the
			// mode-only entry further down, keep the sizes computed just above.
			if (_strProduct != null
					&& (_strProduct.equalsIgnoreCase("GT-P1000") || _strProduct
							.indexOf("SHW-M180") != -1)) {
				MediaEngineAudioDB.setAudioSampleRate(44100);
				MediaEngineAudioDB.setSoftSpeakerVolume(0.2f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.2f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(2.0f);
				MediaEngineAudioDB.setSelectAECValue(0);
				MediaEngineAudioDB.setSelectAGCValue(0);

				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(8840);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(4420);

			} else if (_strProduct != null
					&& (_strProduct.equalsIgnoreCase("GT-I9003") || _strProduct
							.equalsIgnoreCase("GT-I9003"))) {
				MediaEngineAudioDB.setAudioSampleRate(44100);
				MediaEngineAudioDB.setSoftSpeakerVolume(0.2f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.2f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(2.0f);
				MediaEngineAudioDB.setSelectAECValue(0);
				MediaEngineAudioDB.setSelectAGCValue(0);

				MediaEngineAudioDB.setDefaultAudioDelay(210);
				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(4096);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(4096);

			} else if (_strProduct != null
					&& _strProduct.equalsIgnoreCase("GT-I9000")) {
				MediaEngineAudioDB.setAudioSampleRate(44100);
				MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.5f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(2.0f);
				MediaEngineAudioDB.setSelectAECValue(2);
				MediaEngineAudioDB.setSelectAGCValue(1);
				MediaEngineAudioDB.setDefaultAudioDelay(160);
				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(8820);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(4410);

			} else if (_strProduct != null
					&& _strProduct.equalsIgnoreCase("SHW-M300W")) {
				MediaEngineAudioDB.setAudioSampleRate(44100);
				MediaEngineAudioDB.setSoftSpeakerVolume(0.1f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(1.0f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(2.8f);

				MediaEngineAudioDB.setSelectAECValue(0);
				MediaEngineAudioDB.setSelectAGCValue(0);

				MediaEngineAudioDB.setCurrentAudioMode(4);

			} else if (_strProduct != null
					&& _strProduct.indexOf("SHW-M380") != -1) {
				MediaEngineAudioDB.setAudioSampleRate(44100);
				MediaEngineAudioDB.setSoftSpeakerVolume(1.5f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.6f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(0.6f);

				MediaEngineAudioDB.setSelectAECValue(2);
				MediaEngineAudioDB.setSelectAGCValue(0);

				MediaEngineAudioDB.setCurrentAudioMode(1);

				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(4096);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(4096);

				MediaEngineAudioDB.setDefaultAudioDelay(180);

			} else if (_strProduct != null
					&& _strProduct.indexOf("GT-P7300") != -1) {
				MediaEngineAudioDB.setAudioSampleRate(44100);
				MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(1.0f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(1.0f);

				MediaEngineAudioDB.setSelectAECValue(0);
				MediaEngineAudioDB.setSelectAGCValue(0);
				MediaEngineAudioDB.setCurrentAudioMode(4);

			} else if (_strModel != null
					&& (_strModel.indexOf("SHV-E160") != -1
							|| _strModel.indexOf("SHV-E210") != -1 || _strModel
								.indexOf("SHV-E300") != -1)) {

				MediaEngineAudioDB
						.setCurrentAudioMode(AudioManager.MODE_IN_COMMUNICATION);

			} else if (_strModel != null
					&& _strModel.indexOf("EK-KC120") != -1) {

				// 스피커폰 음성 Gain 조절
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.9f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(0.9f);

				MediaEngineAudioDB.setCurrentAudioMode(4);

				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(8192);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(8192);

			} else if (_strProduct != null
					&& _strProduct.indexOf("SHW-M305W") != -1) {
				// disable packet loss concealment on the decoder
				MediaEngineAudioDB.ME_Used_Audio_PLC = 0;
				VideoPhone
						.MBSetParamsInt(
								VoipConfig.GroupTypeAudio,
								MBAudioParams.ME_Params_Voice_Generic_Decode_PLC,
								MediaEngineAudioDB.ME_Used_Audio_PLC);

				MediaEngineAudioDB.setAudioSampleRate(44100);
				MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.8f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(1.0f);

				MediaEngineAudioDB.setSelectAGCValue(0);
				MediaEngineAudioDB.setCurrentAudioMode(4);
				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(4096);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(4096);

				MediaEngineAudioDB.setDefaultAudioDelay(180);

			} else if (_strProduct != null
					&& _strProduct.equalsIgnoreCase("soju")) {
				MediaEngineAudioDB.setAudioSampleRate(44100);
				MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.5f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(2.0f);
				MediaEngineAudioDB.setSelectAECValue(0);
				MediaEngineAudioDB.setSelectAGCValue(1);

				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(4096);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(4410);

				MediaEngineAudioDB.setDefaultAudioDelay(160);

			} else if (_strProduct != null
					&& _strProduct.equalsIgnoreCase("SHW-M110S")) {

				// The build incremental selects one of four tunings. Any other incremental keeps
				// this manufacturer's base values, including the buffers computed at 44100 Hz.
				if (_strIncremental != null
						&& _strIncremental.equalsIgnoreCase("SK22")) {
					MediaEngineAudioDB.setAudioSampleRate(44100);
					MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);
					MediaEngineAudioDB.setMicGainBeforeAECVolume(0.6f);
					MediaEngineAudioDB.setMicGainAfterAECVolume(2.0f);
					MediaEngineAudioDB.setSelectAGCValue(15);
					MediaEngineAudioDB.setDefaultAudioDelay(160);

				} else if (_strIncremental != null
						&& (_strIncremental.equalsIgnoreCase("TB23")
								|| _strIncremental.equalsIgnoreCase("SL28") || _strIncremental
									.equalsIgnoreCase("VC22"))) {
					MediaEngineAudioDB.setAudioSampleRate(44100);
					MediaEngineAudioDB.setSoftSpeakerVolume(1.2f);
					MediaEngineAudioDB.setMicGainBeforeAECVolume(0.4f);
					MediaEngineAudioDB.setMicGainAfterAECVolume(2.0f);
					MediaEngineAudioDB.setSelectAECValue(2);
					MediaEngineAudioDB.setSelectAGCValue(10);

					MediaEngineAudioDB.setAudioRecordDeviceBuffSize(8820);
					MediaEngineAudioDB.setAudioTrackDeviceBuffSize(4410);

					MediaEngineAudioDB.setDefaultAudioDelay(160);

				} else if (_strIncremental != null
						&& _strIncremental.equalsIgnoreCase("TC22")) {
					MediaEngineAudioDB.setAudioSampleRate(44100);
					MediaEngineAudioDB.setSoftSpeakerVolume(1.2f);
					MediaEngineAudioDB.setMicGainBeforeAECVolume(0.4f);
					MediaEngineAudioDB.setMicGainAfterAECVolume(2.0f);
					MediaEngineAudioDB.setSelectAECValue(2);
					MediaEngineAudioDB.setSelectAGCValue(10);

					MediaEngineAudioDB.setAudioRecordDeviceBuffSize(4160);
					MediaEngineAudioDB.setAudioTrackDeviceBuffSize(4470);

					MediaEngineAudioDB.setDefaultAudioDelay(210);

				} else if (_strIncremental != null
						&& (_strIncremental.equalsIgnoreCase("VE03")
								|| _strIncremental.equalsIgnoreCase("VF24") || _strIncremental
									.equalsIgnoreCase("VG14"))) {
					MediaEngineAudioDB.setAudioSampleRate(44100);
					MediaEngineAudioDB.setSoftSpeakerVolume(1.2f);
					MediaEngineAudioDB.setMicGainBeforeAECVolume(1.0f);
					MediaEngineAudioDB.setMicGainAfterAECVolume(2.0f);
					MediaEngineAudioDB.setSelectAECValue(2);
					MediaEngineAudioDB.setSelectAGCValue(15);

					MediaEngineAudioDB
							.setCurrentAudioMode(AudioManager.MODE_IN_COMMUNICATION);

					MediaEngineAudioDB.setAudioRecordDeviceBuffSize(8192);
					MediaEngineAudioDB.setAudioTrackDeviceBuffSize(4096);

					MediaEngineAudioDB.setDefaultAudioDelay(210);

				}

			} else if (_strModel != null
					&& _strModel.equalsIgnoreCase("SHW-M100S")) {
				MediaEngineAudioDB.setAudioSampleRate(44100);

				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.3f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(2.0f);

				MediaEngineAudioDB.setSelectAECValue(2);
				MediaEngineAudioDB.setSelectAGCValue(4);

				MediaEngineAudioDB
						.setCurrentAudioMode(AudioManager.MODE_IN_COMMUNICATION);

				MediaEngineAudioDB.setDefaultAudioDelay(210);

			} else if (_strModel != null
					&& _strModel.equalsIgnoreCase("SHW-M130L")) {
				MediaEngineAudioDB.setAudioSampleRate(44100);

				MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.3f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(2.0f);

				MediaEngineAudioDB.setSelectAECValue(2);
				MediaEngineAudioDB.setSelectAGCValue(4);

				MediaEngineAudioDB
						.setCurrentAudioMode(AudioManager.MODE_IN_COMMUNICATION);

				MediaEngineAudioDB.setDefaultAudioDelay(210);

			} else if (_strModel != null
					&& _strModel.indexOf("SHW-M250") != -1
					&& !_strModel.equalsIgnoreCase("SHW-M250K")) {

				MediaEngineAudioDB.setAudioSampleRate(44100);
				MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.4f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(2.0f);

				MediaEngineAudioDB.setSelectAECValue(0);
				MediaEngineAudioDB.setSelectAGCValue(0);

				MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_IN_COMMUNICATION);

				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(4100);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(8200);

				MediaEngineAudioDB.setDefaultAudioDelay(120);

			} else if (_strModel != null
					&& _strModel.indexOf("SHV-E120") != -1) {
				MediaEngineAudioDB.setAudioSampleRate(44100);
				MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.4f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(2.0f);

				MediaEngineAudioDB.setSelectAECValue(0);
				MediaEngineAudioDB.setSelectAGCValue(0);

				MediaEngineAudioDB.setCurrentAudioMode(4);

				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(4100);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(4800);

				MediaEngineAudioDB.setDefaultAudioDelay(120);
				
			} else if (_strModel != null
					&& _strModel.equalsIgnoreCase("SHW-M250K")) {
				MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.4f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(2.0f);

				MediaEngineAudioDB.setSelectAECValue(0);
				MediaEngineAudioDB.setSelectAGCValue(15);
				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(4192);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(4096);
				MediaEngineAudioDB.setDefaultAudioDelay(120);
				
			} else if (_strModel != null
					&& _strModel.indexOf("SHW-M250") != -1) {

				MediaEngineAudioDB.setAudioSampleRate(8000);
				MediaEngineAudioDB.setSoftSpeakerVolume(1.5f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.6f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(1.5f);

				MediaEngineAudioDB.setSelectAECValue(0);
				MediaEngineAudioDB.setSelectAGCValue(0);

				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(1024);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(1486);

				MediaEngineAudioDB.setDefaultAudioDelay(100);
			} else if (_strModel != null
					&& _strModel.indexOf("GT-I9100") != -1) {

				MediaEngineAudioDB.setAudioSampleRate(44100);
				MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.3f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(2.5f);

				MediaEngineAudioDB.setSelectAECValue(1);
				MediaEngineAudioDB.setSelectAGCValue(15);

				MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_IN_COMMUNICATION);

				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(4100);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(4164);

				MediaEngineAudioDB.setDefaultAudioDelay(120);

			} else if (_strModel != null
					&& _strModel.equalsIgnoreCase("Nexus S")) {

				MediaEngineAudioDB.setAudioSampleRate(44100);
				MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.2f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(2.0f);

				MediaEngineAudioDB.setSelectAECValue(2);
				MediaEngineAudioDB.setSelectAGCValue(1);

				MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_IN_COMMUNICATION);

			} else if (_strModel != null
					&& _strModel.indexOf("GT-S5830") != -1) {

				MediaEngineAudioDB.setAudioSampleRate(44100);
				MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.2f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(2.0f);
				MediaEngineAudioDB
						.setCurrentAudioMode(AudioManager.MODE_IN_CALL);

				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(4334);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(4846);

				MediaEngineAudioDB.setDefaultAudioDelay(150);
			} else if (_strModel != null
					&& _strModel.equalsIgnoreCase("SHW-M480W")) {
				MediaEngineAudioDB.setAudioSampleRate(44100);
				MediaEngineAudioDB.setSoftSpeakerVolume(0.8f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.7f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(0.7f);
				MediaEngineAudioDB.setSelectAECValue(2);
				MediaEngineAudioDB.setSelectAGCValue(0);
				MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_IN_CALL);
				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(8192);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(4096);
				MediaEngineAudioDB.setDefaultAudioDelay(200);
			} else if (_strModel != null
					&& (_strModel.indexOf("SHW-M480") != -1 || _strModel
							.indexOf("SHV-E230") != -1)) {
				MediaEngineAudioDB.setAudioSampleRate(44100);
				MediaEngineAudioDB.setSoftSpeakerVolume(0.8f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.7f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(0.7f);
				MediaEngineAudioDB.setSelectAECValue(2);
				MediaEngineAudioDB.setSelectAGCValue(0);
				MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_IN_CALL);
				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(8192);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(4096);
				MediaEngineAudioDB.setDefaultAudioDelay(200);
			} else if (_strModel != null
					&& _strModel.indexOf("SHV-E250") != -1) {
				MediaEngineAudioDB.setAudioSampleRate(44100);
				MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(1.0f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(1.4f);
				MediaEngineAudioDB.setDefaultAudioDelay(120);
				MediaEngineAudioDB.setSelectAGCValue(0);
				MediaEngineAudioDB.setSelectAECValue(0);
				MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_IN_CALL);
				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(12288);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(8192);
			} else if (_strModel != null) {
				MELog.LogW(LOG_TAG, _strCompany + ", but unknown model=" + _strModel);
			} else { // null _strModel
				MELog.LogW(LOG_TAG, _strCompany + ", but null model");
			}
		} else if (_strCompany != null && _strCompany.equalsIgnoreCase("QUANTA")
				&& _strProduct != null
				&& _strProduct.equalsIgnoreCase("ventana")) {
			// Only the mode, rate, AEC selection and after-AEC gain change here. The other generic
			// defaults stay, including the buffers computed for 44100 Hz.
			// LoadDefaultAudioQualityForSP writes the mode again for this same device.
			MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_IN_CALL);
			MediaEngineAudioDB.setAudioSampleRate(44100);
			MediaEngineAudioDB.setSelectAECValue(0);
			MediaEngineAudioDB.setMicGainAfterAECVolume(1.0f);
		} else if (_strCompany != null && _strCompany.equalsIgnoreCase("motorola")) {
			// The rate drops to 8000 Hz, so the buffers are recomputed right after for that rate.
			// The entries below then adjust this base.
			MediaEngineAudioDB.setAudioSampleRate(8000);
			MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);
			MediaEngineAudioDB.setMicGainBeforeAECVolume(1.0f);
			MediaEngineAudioDB.setDefaultAudioDelay(120);
			MediaEngineAudioDB.setMicGainAfterAECVolume(1.0f);
			MediaEngineAudioDB.setSelectAECValue(0);
			MediaEngineAudioDB.setSelectAGCValue(0);
			MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_IN_CALL);

			setDefaultMinimBufferSize(MediaEngineAudioDB.getAudioSampleRate(),
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, 2);

			// Two products share this entry. Both get fixed buffer sizes that replace the 8000 Hz
			// minimums, and both use MODE_NORMAL.
			if( _strProduct != null && (_strProduct.equalsIgnoreCase("cdma_shadow")
					|| _strProduct.equalsIgnoreCase("umts_sholes"))){
        	    MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_NORMAL); // audioMode
                MediaEngineAudioDB.setDefaultAudioDelay(120);

                MediaEngineAudioDB.setMicGainBeforeAECVolume(1.0f);
                MediaEngineAudioDB.setMicGainAfterAECVolume(2.0f);
                MediaEngineAudioDB.setSoftSpeakerVolume(1.3f);
                MediaEngineAudioDB.setSelectAECValue(0);
        		MediaEngineAudioDB.setSelectAGCValue(0);
                MediaEngineAudioDB.setAudioRecordDeviceBuffSize(1600);
                MediaEngineAudioDB.setAudioTrackDeviceBuffSize(1486);

            }else if( _strProduct != null && _strProduct.equalsIgnoreCase("libra_umts_sholes")) {
                MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);

                MediaEngineAudioDB.setMicGainBeforeAECVolume(0.35f);
                MediaEngineAudioDB.setMicGainAfterAECVolume(2.0f);
                MediaEngineAudioDB.setSelectAECValue(0);
                MediaEngineAudioDB.setSelectAGCValue(0);
				MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_NORMAL);
                MediaEngineAudioDB.setAudioRecordDeviceBuffSize(1600);
                MediaEngineAudioDB.setAudioTrackDeviceBuffSize(1486);

                MediaEngineAudioDB.setDefaultAudioDelay(220);

			}else if (_strModel != null && _strModel.equalsIgnoreCase("MB525")) {
				MediaEngineAudioDB.setMicGainBeforeAECVolume(1.0f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(2.0f);
				MediaEngineAudioDB.setSelectAGCValue(0);
				MediaEngineAudioDB.setSelectAECValue(2);

			} else if (_strModel != null && (_strModel.equalsIgnoreCase("XT800W") ||_strModel.equalsIgnoreCase("XT-800W"))) {
				MediaEngineAudioDB.setMicGainAfterAECVolume(1.0f);
				MediaEngineAudioDB.setSoftSpeakerVolume(0.4f);
				MediaEngineAudioDB.setSelectAGCValue(0);
				MediaEngineAudioDB.setSelectAECValue(0);
                MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_NORMAL);

			} else if( _strModel!= null && _strModel.equalsIgnoreCase("MB501")){

				MediaEngineAudioDB.setSelectAGCValue(0);
				MediaEngineAudioDB.setSelectAECValue(0);

			} else if (_strModel != null &&
			(_strModel.equalsIgnoreCase("MB861") || _strModel.equalsIgnoreCase("MB860"))) {
				MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_IN_CALL);

				// Example with multiplier 4: a record minimum of 640 bytes gives 2560, against
				// 1280 with the usual multiplier 2. The track size is derived exactly as in the
				// other calls.
				MediaEngineAudioDB.setAudioSampleRate(8000);

                // record buffer is four times the minimum
                setDefaultMinimBufferSize(MediaEngineAudioDB.getAudioSampleRate(),
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 4);
			} else if (_strModel != null && _strModel.equalsIgnoreCase("XT626")) {
                // This entry switches back to 44100 Hz and writes both buffer sizes explicitly, so
                // the 8000 Hz minimums computed above are fully replaced.
                MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_NORMAL);
    			MediaEngineAudioDB.setAudioSampleRate(44100);

				MediaEngineAudioDB.setSelectAGCValue(0);
				MediaEngineAudioDB.setSelectAECValue(2);

				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(4800);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(4096);
 				MediaEngineAudioDB.setDefaultAudioDelay(340);

            }
		} else if (_strCompany != null
				&& _strCompany.equalsIgnoreCase("Sony Ericsson")) {
			// Base profile at 8000 Hz with recomputed buffers. The two entries below replace the
			// rate, buffers, mode and delay for their devices.
			MediaEngineAudioDB.setAudioSampleRate(8000);
			MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);
			MediaEngineAudioDB.setMicGainBeforeAECVolume(1.0f);
			MediaEngineAudioDB.setMicGainAfterAECVolume(2.0f);
			MediaEngineAudioDB.setSelectAECValue(0);
			MediaEngineAudioDB.setSelectAGCValue(0);
			MediaEngineAudioDB
					.setCurrentAudioMode(AudioManager.MODE_IN_CALL);

			setDefaultMinimBufferSize(MediaEngineAudioDB.getAudioSampleRate(),
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, 2);

			MediaEngineAudioDB.setDefaultAudioDelay(120);

			if (_strProduct != null
					&& _strProduct.equalsIgnoreCase("X10i_1232-9897")) {
				MediaEngineAudioDB.setAudioSampleRate(44100);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.5f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(2.0f);
				MediaEngineAudioDB.setSelectAECValue(2);
				MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_NORMAL);

				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(8192);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(8700);

				MediaEngineAudioDB.setDefaultAudioDelay(250);

			} else if (_strModel != null && _strModel.equalsIgnoreCase("E15i")) {
			    MediaEngineAudioDB.setSoftSpeakerVolume(3.0f);
                MediaEngineAudioDB.setAudioSampleRate(8000);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.5f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(3.0f);
				MediaEngineAudioDB.setSelectAECValue(1);
				MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_NORMAL);

				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(4140);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(1866);

				MediaEngineAudioDB.setDefaultAudioDelay(350);

			}
		} else if (_strCompany != null && _strCompany.equalsIgnoreCase("meizu")) {

			// The buffers are computed with the rate stored at this point, which is the generic
			// 44100 Hz. The entry below sets 16000 Hz together with explicit sizes, while other
			// products keep the 44100 Hz profile.
			setDefaultMinimBufferSize(MediaEngineAudioDB.getAudioSampleRate(),
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, 2);
			if (_strProduct != null
					&& _strProduct.equalsIgnoreCase("meizu_m9")) {

				MediaEngineAudioDB.setAudioSampleRate(16000);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.25f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(2.0f);
				MediaEngineAudioDB.setSelectAECValue(2);
				MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_IN_CALL);

				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(2560);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(2972);

				MediaEngineAudioDB.setDefaultAudioDelay(300);
			}
		} else if (_strCompany != null && _strCompany.equalsIgnoreCase("Xiaomi")) {

			// This branch writes fixed buffer sizes directly instead of computing minimums, and
			// leaves the speaker volume at the generic 1.0.
			MediaEngineAudioDB.setAudioSampleRate(44100);
			MediaEngineAudioDB.setMicGainBeforeAECVolume(1.0f);
			MediaEngineAudioDB.setMicGainAfterAECVolume(1.0f);
			MediaEngineAudioDB.setSelectAECValue(0);
			MediaEngineAudioDB.setSelectAGCValue(0);
			MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_IN_COMMUNICATION);
			MediaEngineAudioDB.setAudioRecordDeviceBuffSize(1024);
			MediaEngineAudioDB.setAudioTrackDeviceBuffSize(2400);
			MediaEngineAudioDB.setDefaultAudioDelay(120);

		} else if (_strCompany != null
				&& _strCompany.equalsIgnoreCase("HTC")) {
			// Base profile at 8000 Hz with recomputed buffers. Each model entry below adjusts it,
			// and an unmatched model keeps it unchanged.
			MediaEngineAudioDB.setAudioSampleRate(8000);
			MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);
			MediaEngineAudioDB.setMicGainBeforeAECVolume(1.0f);
			MediaEngineAudioDB.setMicGainAfterAECVolume(2.0f);
			MediaEngineAudioDB.setSelectAECValue(0);
			MediaEngineAudioDB.setSelectAGCValue(0);
			MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_IN_CALL);

			setDefaultMinimBufferSize(MediaEngineAudioDB.getAudioSampleRate(),
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, 2);

			MediaEngineAudioDB.setDefaultAudioDelay(120);

			// This entry switches back to 44100 Hz and recomputes the buffers so they match the
			// new rate.
			if (_strProduct != null && _strProduct.equalsIgnoreCase("htc_ace")) {
				MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_IN_CALL);
				MediaEngineAudioDB.setAudioSampleRate(44100);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.35f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(2.0f);
				MediaEngineAudioDB.setSelectAECValue(0);
				setDefaultMinimBufferSize(
						MediaEngineAudioDB.getAudioSampleRate(),
						AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, 2);
				MediaEngineAudioDB.setDefaultAudioDelay(100);
			} else if (_strModel != null
					&& _strModel.equalsIgnoreCase("Nexus One")) {
				MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_NORMAL);
				MediaEngineAudioDB.setAudioSampleRate(8000);
				MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(1.0f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(1.0f);
				MediaEngineAudioDB.setSelectAECValue(0);
				MediaEngineAudioDB.setSelectAGCValue(2);
				setDefaultMinimBufferSize(MediaEngineAudioDB.getAudioSampleRate(),
						AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, 2);
				MediaEngineAudioDB.setDefaultAudioDelay(360);
			} else if (_strModel != null && _strModel.equalsIgnoreCase("HTC Desire")) {
				MediaEngineAudioDB.setAudioSampleRate(44100);
				MediaEngineAudioDB.setSoftSpeakerVolume(2.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.3f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(2.0f);
				MediaEngineAudioDB.setSelectAECValue(1);
				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(3262);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(6150);
				MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_IN_CALL);
				// This recomputation replaces the explicit record and track sizes written just
				// above with the 44100 Hz minimums, so the final sizes are the computed ones.
				setDefaultMinimBufferSize(MediaEngineAudioDB.getAudioSampleRate(),
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, 2);
				MediaEngineAudioDB.setDefaultAudioDelay(240);
			} else if (_strModel != null
					&& _strModel.equalsIgnoreCase("HTC Incredible S")) {
				MediaEngineAudioDB.setAudioSampleRate(44100);
				MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.3f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(2.0f);
				MediaEngineAudioDB.setSelectAECValue(0);
				MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_IN_CALL);

				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(3286);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(6250);
				MediaEngineAudioDB.setDefaultAudioDelay(200);
			} else if (_strModel != null
					&& _strModel.equalsIgnoreCase("HTC Wildfire S A510e")) {
				MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_IN_CALL);
				MediaEngineAudioDB.setAudioSampleRate(44100);
				MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.2f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(2.0f);
				MediaEngineAudioDB.setSelectAECValue(1);
				setDefaultMinimBufferSize(MediaEngineAudioDB.getAudioSampleRate(),
						AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, 2);
				MediaEngineAudioDB.setDefaultAudioDelay(130);
			}

		} else if (_strCompany != null && _strCompany.equalsIgnoreCase("PANTECH")) {
			// Base profile: MODE_NORMAL at 8000 Hz with NR 0 and recomputed buffers. Unmatched
			// models keep it and are logged.
			MediaEngineAudioDB.setAudioSampleRate(8000);
			MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);
			MediaEngineAudioDB.setMicGainBeforeAECVolume(1.0f);
			MediaEngineAudioDB.setMicGainAfterAECVolume(1.0f);
			MediaEngineAudioDB.setSelectAECValue(0);
			MediaEngineAudioDB.setSelectAGCValue(0); // 0-off
			MediaEngineAudioDB.setNR(0);
			MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_NORMAL);

			setDefaultMinimBufferSize(MediaEngineAudioDB.getAudioSampleRate(),
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, 2);

			MediaEngineAudioDB.setDefaultAudioDelay(120);
			// enableVoipAudioMode returns without calling setMode when it is given -2.
			if (_strModel != null && _strModel.equalsIgnoreCase("SKY IM-A650S")) {
				// -2 leaves the system audio mode unchanged
				MediaEngineAudioDB.setCurrentAudioMode(-2);
				MediaEngineAudioDB.setSelectAECValue(0);
			} else if (_strModel != null && _strModel.indexOf("IM-A800") != -1) {
				MediaEngineAudioDB.setSoftSpeakerVolume(0.7f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.5f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(2.0f);
				MediaEngineAudioDB.setSelectAECValue(2);
				MediaEngineAudioDB.setSelectAGCValue(15);
				MediaEngineAudioDB.setNR(5);
				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(2048);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(2048);
				MediaEngineAudioDB.setDefaultAudioDelay(240);

			} else if (_strModel != null && _strModel.indexOf("IM-A810") != -1) {
				MediaEngineAudioDB.setSoftSpeakerVolume(0.8f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.3f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(1.0f);
				MediaEngineAudioDB.setSelectAECValue(2);
				MediaEngineAudioDB.setSelectAGCValue(7);
				MediaEngineAudioDB.setNR(5);
				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(8192);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(2468);
				MediaEngineAudioDB.setDefaultAudioDelay(320);

			} else if (_strModel != null && _strModel.indexOf("EF47") != -1) {
				// This entry uses 48000 Hz and recomputes the buffers from that rate instead of
				// writing fixed sizes.
				MediaEngineAudioDB.setAudioSampleRate(48000);
				MediaEngineAudioDB.setSoftSpeakerVolume(1.7f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(1.0f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(1.0f);
				MediaEngineAudioDB.setSelectAECValue(0);
				MediaEngineAudioDB.setSelectAGCValue(0);
				MediaEngineAudioDB.setNR(0);
				setDefaultMinimBufferSize(MediaEngineAudioDB.getAudioSampleRate(),
						AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, 2);
				MediaEngineAudioDB.setDefaultAudioDelay(160);
			} else if (_strModel != null && _strModel.indexOf("IM-A880") != -1) {
				MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.5f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(1.0f);
				MediaEngineAudioDB.setSelectAECValue(0);
				MediaEngineAudioDB.setSelectAGCValue(0);
				MediaEngineAudioDB.setNR(0);
				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(1024);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(1024);
				MediaEngineAudioDB.setDefaultAudioDelay(60);
			} else if (_strModel != null) {
				MELog.LogW(LOG_TAG, _strCompany + ", but unknown model=" + _strModel);
			} else { // null _strModel
				MELog.LogW(LOG_TAG, _strCompany + ", but null model");
			}

		} else if (_strCompany != null && _strCompany.equalsIgnoreCase("LGE")) {

			// Base profile: 8000 Hz, AEC selection 2, NR 4 and recomputed buffers.
			MediaEngineAudioDB.setAudioSampleRate(8000);
			MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);
			MediaEngineAudioDB.setMicGainBeforeAECVolume(1.0f);
			MediaEngineAudioDB.setMicGainAfterAECVolume(1.0f);
			MediaEngineAudioDB.setSelectAECValue(2);
			MediaEngineAudioDB.setSelectAGCValue(0);
			MediaEngineAudioDB.setNR(4);
			MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_IN_COMMUNICATION);

			setDefaultMinimBufferSize(MediaEngineAudioDB.getAudioSampleRate(),
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,  2);
			MediaEngineAudioDB.setDefaultAudioDelay(120);

			// The first two entries need an exact model match. Both set 44100 Hz with fixed buffer
			// sizes, replacing the 8000 Hz base.
			if (_strModel != null && _strModel.equalsIgnoreCase("LG-SU660")) {

				MediaEngineAudioDB.setAudioSampleRate(44100);
				MediaEngineAudioDB.setSoftSpeakerVolume(0.5f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.3f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(1.0f);
				MediaEngineAudioDB.setSelectAECValue(2);
				MediaEngineAudioDB.setSelectAGCValue(7);

				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(4100);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(4164);

			} else if (_strModel != null && _strModel.equalsIgnoreCase("LG-LU8300")) {
				MediaEngineAudioDB.setAudioSampleRate(44100);
				MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.3f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(1.0f);
				MediaEngineAudioDB.setSelectAECValue(1);
				MediaEngineAudioDB.setSelectAGCValue(0);
				MediaEngineAudioDB
						.setCurrentAudioMode(AudioManager.MODE_NORMAL);

				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(4100);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(4800);

			} else if (_strProduct != null && _strProduct.equalsIgnoreCase("lu3000")) {
				MediaEngineAudioDB.setSoftSpeakerVolume(1.6f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(1.0f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(1.5f);
				MediaEngineAudioDB.setSelectAGCValue(0);
				MediaEngineAudioDB.setSelectAECValue(0);
				MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_IN_CALL);
				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(1740);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(1740);

			} else if (_strDevice != null && _strDevice.equalsIgnoreCase("lu6800")) {
				MediaEngineAudioDB.setAudioSampleRate(8000);
				MediaEngineAudioDB.setSoftSpeakerVolume(2.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(1.0f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(1.0f);
				MediaEngineAudioDB.setSelectAGCValue(4);
				MediaEngineAudioDB.setSelectAECValue(2);
				MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_NORMAL);
				setDefaultMinimBufferSize(MediaEngineAudioDB.getAudioSampleRate(),
										AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,  2);
				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(2048);
			} else if (_strDevice != null && _strDevice.equalsIgnoreCase("ku5900")) {
				MediaEngineAudioDB.setAudioSampleRate(8000);
				MediaEngineAudioDB.setSoftSpeakerVolume(1.5f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(1.0f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(1.0f);
				MediaEngineAudioDB.setSelectAGCValue(5);
				MediaEngineAudioDB.setSelectAECValue(2);
				MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_IN_CALL);
				setDefaultMinimBufferSize(MediaEngineAudioDB.getAudioSampleRate(),
										AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,  2);
				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(2048);
				MediaEngineAudioDB.setDefaultAudioDelay(160);
			} else if (_strModel != null && (_strModel.equalsIgnoreCase("lg-su370") || _strModel.equalsIgnoreCase("su370"))) {
				MediaEngineAudioDB.setAudioSampleRate(8000);
				MediaEngineAudioDB.setSoftSpeakerVolume(2.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.8f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(0.8f);
				MediaEngineAudioDB.setSelectAGCValue(0);
				MediaEngineAudioDB.setSelectAECValue(0);
				MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_NORMAL);
				setDefaultMinimBufferSize(MediaEngineAudioDB.getAudioSampleRate(),
										AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,  2);
				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(2048);
				MediaEngineAudioDB.setDefaultAudioDelay(160);
			} else if (_strModel != null && _strModel.indexOf("LG-F200") != -1) {
				MediaEngineAudioDB.setAudioSampleRate(44100);
				MediaEngineAudioDB.setSoftSpeakerVolume(1.5f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.6f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(0.6f);
				MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_NORMAL);
				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(8466);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(7680);
				MediaEngineAudioDB.setDefaultAudioDelay(120);

			} else if (_strModel != null
					&& _strModel.indexOf("LG-F180") != -1) {
				MediaEngineAudioDB.setAudioSampleRate(8000);
				MediaEngineAudioDB.setSoftSpeakerVolume(0.8f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.7f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(0.7f);
				MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_IN_COMMUNICATION);
				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(2048);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(2048);
				MediaEngineAudioDB.setDefaultAudioDelay(120);

			} else if (_strModel != null
					&& _strModel.indexOf("LG-LU5400") != -1) {
				MediaEngineAudioDB.setAudioSampleRate(44100);
				MediaEngineAudioDB.setSoftSpeakerVolume(0.8f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.4f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(0.4f);
				MediaEngineAudioDB.setSelectAGCValue(0);
				MediaEngineAudioDB.setSelectAECValue(1);
				MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_NORMAL);
				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(8192);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(8192);
				MediaEngineAudioDB.setDefaultAudioDelay(120);

			} else if (_strModel != null && _strModel.indexOf("LG-F320") != -1) {

				MediaEngineAudioDB.setAudioSampleRate(48000);
				MediaEngineAudioDB.setSoftSpeakerVolume(2.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(1.0f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(1.0f);
				MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_IN_COMMUNICATION);
				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(2048);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(2048);
				MediaEngineAudioDB.setDefaultAudioDelay(100);

			} else if (_strModel != null && _strModel.indexOf("LG-V500") != -1) {
				MediaEngineAudioDB.setAudioSampleRate(48000);
				MediaEngineAudioDB.setSoftSpeakerVolume(2.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(2.0f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(2.0f);
				MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_IN_COMMUNICATION);
				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(2048);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(2048);
				MediaEngineAudioDB.setDefaultAudioDelay(100);

			} else if (_strModel != null
					&& _strModel.indexOf("LG-F400") != -1) {
				MediaEngineAudioDB.setAudioSampleRate(48000);
				MediaEngineAudioDB.setSoftSpeakerVolume(2.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(1.0f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(1.0f);
				MediaEngineAudioDB.setSelectAECValue(2);
				MediaEngineAudioDB.setSelectAGCValue(0);
				MediaEngineAudioDB.setNR(4);
				MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_IN_COMMUNICATION);
				MediaEngineAudioDB.setAudioRecordDeviceBuffSize(2048);
				MediaEngineAudioDB.setAudioTrackDeviceBuffSize(2048);
				MediaEngineAudioDB.setDefaultAudioDelay(80);
			} else if (_strModel != null) {
				MELog.LogW(LOG_TAG, _strCompany + ", but unknown model=" + _strModel);
			} else { // null _strModel
				MELog.LogW(LOG_TAG, _strCompany + ", but null model");
			}

		} else if (_strCompany != null && _strCompany.equalsIgnoreCase("SUTL")) {

			// The mode is set for every product of this manufacturer. The rest of the profile
			// changes only for the one product below, so others keep the generic 44100 Hz values
			// with MODE_IN_CALL.
			MediaEngineAudioDB
					.setCurrentAudioMode(AudioManager.MODE_IN_CALL);

			if (_strProduct != null && _strProduct.equalsIgnoreCase("ventana")) {
				MediaEngineAudioDB.setAudioSampleRate(8000);
				MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.5f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(1.0f);
				MediaEngineAudioDB.setSelectAECValue(0);
				MediaEngineAudioDB
						.setCurrentAudioMode(AudioManager.MODE_IN_CALL);

				setDefaultMinimBufferSize(
						MediaEngineAudioDB.getAudioSampleRate(),
						AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, 2);

				MediaEngineAudioDB.setDefaultAudioDelay(200);
			}

		} else if (_strCompany != null && _strCompany.equalsIgnoreCase("SUTL")) {

			MediaEngineAudioDB
					.setCurrentAudioMode(AudioManager.MODE_IN_CALL);

			if (_strProduct != null && _strProduct.equalsIgnoreCase("ventana")) {
				MediaEngineAudioDB.setAudioSampleRate(8000);
				MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.5f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(1.0f);
				MediaEngineAudioDB.setSelectAECValue(0);
				MediaEngineAudioDB
						.setCurrentAudioMode(AudioManager.MODE_IN_CALL);

				setDefaultMinimBufferSize(
						MediaEngineAudioDB.getAudioSampleRate(),
						AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, 2);

				MediaEngineAudioDB.setDefaultAudioDelay(200);
			}

		} else if (_strCompany != null && _strCompany.equalsIgnoreCase("asus")) {
			// Sets a 44100 Hz base with recomputed buffers. The model that the speakerphone table
			// excludes is the one that gets its own 8000 Hz profile here, again with recomputed
			// buffers.
			MELog.LogW(LOG_TAG, "ASUS");
			MediaEngineAudioDB.setAudioSampleRate(44100);
			MediaEngineAudioDB.setSoftSpeakerVolume(0.5f);
			MediaEngineAudioDB.setMicGainBeforeAECVolume(0.2f);
			MediaEngineAudioDB.setMicGainAfterAECVolume(0.2f);
			MediaEngineAudioDB.setSelectAECValue(0);

			MediaEngineAudioDB.setSelectAGCValue(0);
			MediaEngineAudioDB.setNR(0);
			MediaEngineAudioDB
					.setCurrentAudioMode(AudioManager.MODE_IN_COMMUNICATION);

			setDefaultMinimBufferSize(MediaEngineAudioDB.getAudioSampleRate(),
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, 2);

			MediaEngineAudioDB.setDefaultAudioDelay(100);

			if (_strModel != null
					&& _strModel.equalsIgnoreCase("Nexus 7")) {
				MediaEngineAudioDB.setAudioSampleRate(8000);
				MediaEngineAudioDB.setSoftSpeakerVolume(0.7f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(0.7f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(0.7f);
				MediaEngineAudioDB.setSelectAECValue(4);
				MediaEngineAudioDB.setSelectAGCValue(0); 
				MediaEngineAudioDB.setNR(0); 
				MediaEngineAudioDB
						.setCurrentAudioMode(AudioManager.MODE_IN_CALL);
				MediaEngineAudioDB
						.setCurrentAudioMode(AudioManager.MODE_IN_COMMUNICATION);

				setDefaultMinimBufferSize(MediaEngineAudioDB.getAudioSampleRate(),
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, 2);
			}

		} else if (_strCompany != null && _strCompany.equalsIgnoreCase("unknown")) {
			// Devices that report the Build.UNKNOWN manufacturer get an 8000 Hz MODE_IN_CALL
			// profile. The two named models restate it and change only the delay value to 200.
			MELog.LogW(LOG_TAG, "unknown company device=" + _strCompany);
			MediaEngineAudioDB.setAudioSampleRate(8000);
			MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);
			MediaEngineAudioDB.setMicGainBeforeAECVolume(1.0f);
			MediaEngineAudioDB.setMicGainAfterAECVolume(1.0f);
			MediaEngineAudioDB.setSelectAECValue(0);
			MediaEngineAudioDB.setSelectAGCValue(0);
			MediaEngineAudioDB.setNR(0);
			MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_IN_CALL);

			setDefaultMinimBufferSize(MediaEngineAudioDB.getAudioSampleRate(),
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, 2);
			MediaEngineAudioDB.setDefaultAudioDelay(160);

			if (_strModel != null
					&& _strModel.equalsIgnoreCase("M705CUS")) {

				MediaEngineAudioDB.setAudioSampleRate(8000);
				MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(1.0f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(1.0f);
				MediaEngineAudioDB.setSelectAECValue(0);

				MediaEngineAudioDB
						.setCurrentAudioMode(AudioManager.MODE_IN_CALL);

				setDefaultMinimBufferSize(MediaEngineAudioDB.getAudioSampleRate(),
						AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, 2);

				MediaEngineAudioDB.setDefaultAudioDelay(200);

			} else if (_strModel != null
					&& _strModel.equalsIgnoreCase("TabletPC")) {

				MediaEngineAudioDB.setAudioSampleRate(8000);
				MediaEngineAudioDB.setSoftSpeakerVolume(1.0f);
				MediaEngineAudioDB.setMicGainBeforeAECVolume(1.0f);
				MediaEngineAudioDB.setMicGainAfterAECVolume(1.0f);
				MediaEngineAudioDB.setSelectAECValue(0);

				MediaEngineAudioDB
						.setCurrentAudioMode(AudioManager.MODE_IN_CALL);

				setDefaultMinimBufferSize(MediaEngineAudioDB.getAudioSampleRate(),
						AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, 2);

				MediaEngineAudioDB.setDefaultAudioDelay(200);
			}
		} else if (_strModel != null
				&& _strModel.indexOf("DroidPC Dual Core") != -1) {
			MediaEngineAudioDB.setCurrentAudioMode(AudioManager.MODE_NORMAL);
			MediaEngineAudioDB.setSelectAECValue(2);
			MediaEngineAudioDB.setAudioSampleRate(16000);
			MediaEngineAudioDB.setAudioTrackDeviceBuffSize(3000);
			MediaEngineAudioDB.setAudioRecordDeviceBuffSize(1600);
			MediaEngineAudioDB.setDefaultAudioDelay(140);
			MediaEngineAudioDB.setSoftSpeakerVolume(0.7f);
			MediaEngineAudioDB.setMicGainAfterAECVolume(0.7f);
			MediaEngineAudioDB.setMicGainBeforeAECVolume(0.8f);

		} else if (_strCompany != null) {

			// The remaining cases only log. The generic defaults and buffers computed at the top
			// of the method stay in force.
			if (_strModel != null) {
				MELog.LogW(LOG_TAG, _strCompany
						+ " is unknown company and unknown model=" + _strModel);
			} else { // null _strModel
				MELog.LogW(LOG_TAG, _strCompany + " is unknown company and null model");
			}
		} else if (_strModel != null) {
			MELog.LogW(LOG_TAG, "null company and unknown model=" + _strModel);
		} else {
			MELog.LogW(LOG_TAG, "null company and null model");
		}

		// Runs after the whole chain, so the native speaker rate equals the final sample rate
		// stored by this method.
		VideoPhone.setSpeakerSampleRate(MediaEngineAudioDB.getAudioSampleRate());

		MELog.LogW(LOG_TAG, "current audio mode =" + MediaEngineAudioDB.getCurrentAudioMode());
	}

	/**
	 * Stores track and record buffer sizes derived from the platform minimums. The track minimum
	 * is doubled when it is 6000 bytes or less, and the record minimum is multiplied by
	 * multipleBufSize. Example: a track minimum of 1024 becomes 2048, one of 7000 stays 7000, and
	 * a record minimum of 640 with multiplier 2 becomes 1280.
	 */
	private void setDefaultMinimBufferSize(int samplerate, int _channels,
			int bit, int multipleBufSize) {

        int _nTrack = 0;
        int _nRecord = 0;

		// getMinBufferSize returns a negative error code for unsupported parameters. Such a value
		// also passes the 6000 test and is doubled, so it stays negative.
		_nTrack = AudioTrack.getMinBufferSize(samplerate,
				_channels, bit);

		// small track buffers are doubled
		if (_nTrack <= 6000)
			_nTrack *= 2;

		// the mono output mask is mapped to the mono input mask for recording
		_nRecord = (AudioRecord.getMinBufferSize(samplerate,
				(_channels == AudioFormat.CHANNEL_OUT_MONO ? AudioFormat.CHANNEL_IN_MONO
						: _channels), bit) * multipleBufSize);
		// Both sizes are overwritten together. ConfigAudioConfig forwards them only when both are
		// positive, so a negative result here means setRecordAndTrackBufferSize is never called.
		MediaEngineAudioDB.setAudioTrackDeviceBuffSize(_nTrack);
		MediaEngineAudioDB.setAudioRecordDeviceBuffSize(_nRecord);

		MELog.LogW(LOG_TAG, "setBufferSize ------SampleRate " + samplerate
				+ " bits " + bit + " Track-" +  _nTrack + " Record-" + _nRecord);
	}

	/**
	 * Sends the stored profile to the native engine. It only reads the DB, so it must run after
	 * createMediaEngine has loaded the tables. The soft speaker volume is not sent here;
	 * enableSpeakerphone and setSoftSpeakerVolume send it.
	 */
	public void ConfigAudioConfig() {

		// The gains go through this class's getters, so the set that matches the current speaker
		// flag is the one sent.
		VideoPhone.wrapperSetMicGainBeforeAECVolume(getMicGainBeforeAECVolume());
		VideoPhone.wrapperSetMicGainAfterAECVolume(getMicGainAfterAECVolume());
		VideoPhone.setSpeakerSampleRate(MediaEngineAudioDB.getAudioSampleRate());
		VideoPhone.wrapperSetUseJavaAudioDriver(1);
		// The AEC, NR and AGC selections come from the DB, with two literal values between them.
		// enableSpeakerphone repeats this same call with the same literals.
		VideoPhone.setAudioEffect(MediaEngineAudioDB.getSelectAECValue(),
				MediaEngineAudioDB.getNR(), 0, 2,
				MediaEngineAudioDB.getSelectAGCValue());

		VideoPhone.wrapperSetCNGStatus(1); // 1: CNG_On, 0: CNG_OFF

		VideoPhone.setPlayDeviceId(0);

		int nAudioRecordDeviceBuffSize = MediaEngineAudioDB.getAudioRecordDeviceBuffSize();
		int nAudioTrackDeviceBuffSize = MediaEngineAudioDB.getAudioTrackDeviceBuffSize();

		// The sizes are forwarded only when both are positive. A zero or negative size in either,
		// such as a negative error result kept by setDefaultMinimBufferSize, skips the call for
		// both.
		if ((nAudioTrackDeviceBuffSize > 0 && nAudioRecordDeviceBuffSize > 0))
			VideoPhone.setRecordAndTrackBufferSize(nAudioRecordDeviceBuffSize,
					nAudioTrackDeviceBuffSize);

		VideoPhone.setAudioDelayTime(MediaEngineAudioDB.getDefaultAudioDelay());
	}

	/**
	 * Both channel-ID getters call the same native method and differ only in the second argument:
	 * 1 here and 0 for the receiver.
	 */
	public static int getAudioSenderChannelID(){
		int channelId = VideoPhone.getNativeChannelId(0, 1);
		return channelId;
	}

	public static int getAudioReceiverChannelID(){
		int channelId = VideoPhone.getNativeChannelId(0, 0);
		return channelId;
	}

	/**
	 * Returns the speakerphone value when the DB speaker flag is set and the normal value
	 * otherwise. enableSpeakerphone writes that flag, so the result follows the routing last
	 * chosen there.
	 */
	public static float getSoftSpeakerVolume(){
		if(MediaEngineAudioDB.isbIsSpeakerOn()){
			return MediaEngineAudioDB.getSoftSpeakerVolume_SP();
		}else{
			return MediaEngineAudioDB.getSoftSpeakerVolume();
		}
	}

	/**
	 * Stores the value only in the set that is active now. It pushes the value to the engine only
	 * when the DB setter returns 0; any other result is returned and the engine is not told. The
	 * inactive set is untouched, so after a routing switch enableSpeakerphone sends that set's
	 * stored value instead.
	 */
	public static int setSoftSpeakerVolume(float volume){
		int result = 0;
		if(MediaEngineAudioDB.isbIsSpeakerOn()){
			result = MediaEngineAudioDB.setSoftSpeakerVolume_SP(volume);
		}else{
			result = MediaEngineAudioDB.setSoftSpeakerVolume(volume);
		}

		if(result == 0)
			VideoPhone.setAudioVolume(volume);

		return result;
	}

	/**
	 * Like getSoftSpeakerVolume, this picks the speakerphone or normal value from the current DB
	 * speaker flag.
	 */
	public static float getMicGainBeforeAECVolume(){
		if(MediaEngineAudioDB.isbIsSpeakerOn()){
			return MediaEngineAudioDB.getMicGainBeforeAECVolume_SP();
		}else{
			return MediaEngineAudioDB.getMicGainBeforeAECVolume();
		}
	}

	public static float getMicGainAfterAECVolume(){
		if(MediaEngineAudioDB.isbIsSpeakerOn()){
			return MediaEngineAudioDB.getMicGainAfterAECVolume_SP();
		}else{
			return MediaEngineAudioDB.getMicGainAfterAECVolume();
		}
	}
	/**
	 * Same pattern as setSoftSpeakerVolume: it writes only the active set and forwards to the
	 * engine only when the DB setter returns 0. setMicGainAfterAECVolume below works the same way.
	 */
	public static int setMicGainBeforeAECVolume(float volume){
		int result = 0;

		if(MediaEngineAudioDB.isbIsSpeakerOn()){
			result = MediaEngineAudioDB.setMicGainBeforeAECVolume_SP(volume);
		}else{
			result = MediaEngineAudioDB.setMicGainBeforeAECVolume(volume);
		}

		if(result == 0)
			VideoPhone.wrapperSetMicGainBeforeAECVolume(volume);

		return result;
	}

	public static int setMicGainAfterAECVolume(float volume){
		int result = 0;

		if(MediaEngineAudioDB.isbIsSpeakerOn()){
			result = MediaEngineAudioDB.setMicGainAfterAECVolume_SP(volume);
		}else{
			result = MediaEngineAudioDB.setMicGainAfterAECVolume(volume);
		}

		if(result == 0)
			VideoPhone.wrapperSetMicGainAfterAECVolume(volume);

		return result;
	}

	/**
	 * Does nothing, not even the flag update, when no AudioManager is set, so createMediaEngine
	 * must have run first. The system speakerphone call is skipped when it already has the
	 * requested state.
	 */
	public static void enableSpeakerphone(boolean enable) {
		if(mAudioManager == null) return;
		if (enable != mAudioManager.isSpeakerphoneOn()) {
			mAudioManager.setSpeakerphoneOn(enable);
		}
		// The flag must be written before the getters below run, because they choose between the
		// speakerphone and normal sets from it. Reordering would resend the previous routing's
		// values.
		MediaEngineAudioDB.setbIsSpeakerOn(enable);

		VideoPhone.wrapperSetMicGainBeforeAECVolume(getMicGainBeforeAECVolume());
		VideoPhone.wrapperSetMicGainAfterAECVolume(getMicGainAfterAECVolume());
		VideoPhone.setAudioVolume(getSoftSpeakerVolume());
		VideoPhone.setAudioEffect(MediaEngineAudioDB.getSelectAECValue(), MediaEngineAudioDB.getNR(), 0,  2,
					MediaEngineAudioDB.getSelectAGCValue());

		VideoPhone.setSpeakerOn(enable? 1:0);
	}

	/**
	 * Enabling starts SCO and turns speakerphone off, so the normal set is sent. Disabling stops
	 * SCO and turns speakerphone on, so the speakerphone set is sent rather than any earlier
	 * routing. mAudioManager must already be set.
	 */
	public static void setBluetoothHeadsetEnable(boolean enable){
		if (enable){
			mAudioManager.startBluetoothSco();
			enableSpeakerphone(false);
		}else{
			mAudioManager.stopBluetoothSco();
			enableSpeakerphone(true);
		}
	}

	/**
	 * Changes only the system speakerphone state. Unlike enableSpeakerphone, it leaves the DB flag
	 * and the engine's gains and volume as they were, so the getters keep returning the previous
	 * set.
	 */
	public static void setSpeakermode(boolean enable) {
	    mAudioManager.setSpeakerphoneOn(enable);

	}

	/**
	 * Applies an AudioManager mode and then blocks the calling thread until the mode reads back or
	 * five seconds pass. It returns early when the global audio-resource flag is off, when no
	 * manager exists, when -2 is passed, or when the mode is already current.
	 */
	public static void enableVoipAudioMode(int audioMode) {
	    if(!MBVoipGlobalDB.getAudioResourceEnable()){
			MELog.LogW(LOG_TAG, "non use audio device had been use, will exit.");
			return;
		}

		if(mAudioManager == null) {
			MELog.LogW(LOG_TAG, "AudioManager is null");
			return;
		}

		// -2 means keep the current system audio mode
		if(audioMode == -2)
		{
			MELog.LogW(LOG_TAG, "set AudioManager mode. not change");
			return;
		}

        if(mAudioManager.getMode() == audioMode) {
			return;
		}
		else {
			mAudioManager.setMode(audioMode);
			MELog.LogI(LOG_TAG, "set AudioManager mode."+audioMode);
		}

		// wait up to 5 seconds for the mode change to take effect
    	long startft = System.currentTimeMillis();
    	// Polls every 100 ms. The first check runs right after setMode, so a change that becomes
    	// visible after 250 ms is seen on the fourth check, at about 300 ms. About 50 checks
    	// happen before the failure log. An interrupt during sleep is printed and polling
    	// continues.
    	while(System.currentTimeMillis() - startft < 5000)
    	{
    		if(getCurrentAudioMode() == audioMode)
    		{
    			MELog.LogI(LOG_TAG, "setMode Change Complete");
    			return;
    		}
    		try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
    	}

    	MELog.LogW(LOG_TAG, "setMode Change Failed!:mode="+audioMode);
    }

    /**
     * Returns -1 when no manager has been set. Otherwise it returns the live system mode, not the
     * mode stored in MediaEngineAudioDB.
     */
    public static int getCurrentAudioMode(){
    	if(mAudioManager == null) return -1;

    	return mAudioManager.getMode();
    }


}

/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): the panel of the
 * voice recorder popup. Record/stop records with the microphone into a file under the viewer's
 * temp folder (at most the component's time limit), play hands the recording to an audio player,
 * save gives it to the component and the engine (as a data URL), "no input" clears the value and
 * cancel leaves it as it was.
 */
package oz.client.shape.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import oz.main.OZStorage;
import oz.resource.OZAndroidResource;

public class OZVoiceDialog extends LinearLayout {

	/** The popup this panel is shown in (set by the component). */
	public Dialog m_dialog;
	/** True once a recording was made in this popup. */
	public boolean isStart;

	private final ICVoiceRecorderWnd m_wnd;
	private final TextView m_status;
	private final Button m_record;
	private final Button m_play;
	private MediaRecorder m_recorder;
	private File m_file;
	private byte[] m_data;

	public OZVoiceDialog(Context context, AttributeSet attrs, ICVoiceRecorderWnd wnd) {
		super(context, attrs);
		m_wnd = wnd;
		m_data = wnd.m_data;
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);

		m_status = new TextView(context);
		m_status.setGravity(Gravity.CENTER);
		m_status.setTextSize(20);
		addView(m_status);

		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER);
		m_record = button(row, "voice.record", new OnClickListener() {
			public void onClick(android.view.View v) {
				if (isRecording()) {
					performRecordStopBtnClick();
				} else {
					performRecordBtnClick();
				}
			}
		});
		m_play = button(row, "voice.play", new OnClickListener() {
			public void onClick(android.view.View v) {
				performPlayBtnClick();
			}
		});
		addView(row);

		LinearLayout row2 = new LinearLayout(context);
		row2.setGravity(Gravity.CENTER);
		button(row2, "60014", new OnClickListener() {
			public void onClick(android.view.View v) {
				saveVoice();
			}
		});
		button(row2, "voice.empty", new OnClickListener() {
			public void onClick(android.view.View v) {
				performDontInputBtnClick();
			}
		});
		button(row2, "60015", new OnClickListener() {
			public void onClick(android.view.View v) {
				performCancelBtnClick();
			}
		});
		addView(row2);
		updateState();
	}

	private Button button(LinearLayout row, String text, OnClickListener listener) {
		Button b = new Button(getContext());
		b.setText(OZAndroidResource.getResource(text));
		b.setOnClickListener(listener);
		row.addView(b);
		return b;
	}

	private void updateState() {
		m_record.setText(OZAndroidResource.getResource(isRecording() ? "voice.stop" : "voice.record"));
		m_play.setEnabled(!isRecording() && existRecordData());
		m_status.setText(isRecording() ? "\u25cf REC" : (existRecordData() ? m_data.length + " bytes" : "-"));
	}

	public boolean isRecording() {
		return m_recorder != null;
	}

	public boolean existRecordData() {
		return m_data != null;
	}

	public void performRecordBtnClick() {
		if (isRecording()) {
			return;
		}
		File dir = new File(OZStorage.tmpCacheDir != null ? OZStorage.tmpCacheDir : getContext().getCacheDir().getPath());
		dir.mkdirs();
		m_file = new File(dir, "OZVoiceRecorder.m4a");
		MediaRecorder recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(m_file.getPath());
			int limit = m_wnd.getRecordTimeLimit();
			if (limit > 0) {
				recorder.setMaxDuration(limit * 1000);
			}
			recorder.prepare();
			recorder.start();
			m_recorder = recorder;
			isStart = true;
		} catch (IOException | RuntimeException e) {
			Log.e("OZViewer", "voice recording failed", e);
			recorder.release();
		}
		updateState();
	}

	public void performRecordStopBtnClick() {
		stopRecord();
	}

	/** Stops a running recording and keeps it; -1 when none was running, else its size in bytes. */
	public int stopRecord() {
		if (!isRecording()) {
			return -1;
		}
		try {
			m_recorder.stop();
		} catch (RuntimeException e) {
			Log.e("OZViewer", "voice recording stop failed", e);
		}
		m_recorder.release();
		m_recorder = null;
		m_data = readFile(m_file);
		updateState();
		return m_data != null ? m_data.length : 0;
	}

	/** Plays the recording in an audio player; the file is deleted when the player returns. */
	public void performPlayBtnClick() {
		if (!existRecordData()) {
			return;
		}
		File file = new File(OZStorage.tmpCacheDir != null ? OZStorage.tmpCacheDir : getContext().getCacheDir().getPath(), "OZVoiceRecorder_history.m4a");
		try {
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(m_data);
			out.close();
		} catch (IOException e) {
			Log.e("OZViewer", "voice play failed", e);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), m_wnd.m_mimeType.startsWith("audio/") ? "audio/*" : m_wnd.m_mimeType);
		try {
			getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w("OZViewer", "no player for the recording", e);
		}
	}

	/** Gives the recording to the component and closes the popup. */
	public void saveVoice() {
		stopRecord();
		if (m_data != null) {
			m_wnd.isUpdateValue = true;
			m_wnd.setVoiceData(m_data);
			m_wnd.nativeOnVoiceRecorderData(m_wnd.Base64Encode(m_data));
		}
		close();
	}

	public void performDontInputBtnClick() {
		stopRecord();
		m_data = null;
		m_wnd.isUpdateValue = true;
		m_wnd.setVoiceData(null);
		m_wnd.nativeOnVoiceRecorderData("");
		close();
	}

	public void performCancelBtnClick() {
		if (isRecording()) {
			m_recorder.release();
			m_recorder = null;
		}
		close();
	}

	private void close() {
		if (m_dialog != null && m_dialog.isShowing()) {
			m_dialog.dismiss();
		}
		m_wnd.closeInputComponentDialog();
	}

	private static byte[] readFile(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(file);
			byte[] data = new byte[(int) file.length()];
			int off = 0;
			while (off < data.length) {
				int n = in.read(data, off, data.length - off);
				if (n < 0) {
					break;
				}
				off += n;
			}
			in.close();
			return data;
		} catch (IOException e) {
			return null;
		}
	}
}

/*
 * Plays one audio file, given by the FILEPATH extra, on a panel built in code with a title, a
 * play/pause button, a seek bar and a time line. onCreate prepares the player synchronously. If
 * preparing fails, it releases the player, sets it to null and calls initError without building
 * the panel. Otherwise playback starts at once. While the player is playing, mProgressUpdater
 * reposts itself on handler, refreshing the seek bar and time text. It stops reposting once
 * playback stops. Leaving the screen pauses playback, and destroying it cancels the updater before
 * releasing the player.
 */
package jp.ralnovio.abook.abv.ui.viewer.activity;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.ui.viewer.view.ABVMediaPlayer;

/**
 * 音声コンテンツの再生画面。コンテンツ名、再生・一時停止、再生位置と時間を表示し、開くとすぐ再生します。
 */
public class AudioPlayActivity extends NoPdfViewActivity {
	private static final String TAG = "AudioPlayActivity";

	/**
	 * Refresh period in milliseconds, so the time text lags playback by at most half a second.
	 */
	private static final int PROGRESS_INTERVAL = 500;

	private ABVMediaPlayer mPlayer;
	private ImageButton mPlayButton;
	private SeekBar mSeekBar;
	private TextView mTimeText;

	private final Runnable mProgressUpdater = new Runnable() {
		@Override
		public void run() {
			// The player is null after a failed prepare or after onDestroy, so an updater post
			// that is still queued does nothing.
			if (mPlayer == null) {
				return;
			}
			updateProgress();
			// Reposts only while playing; after pause or completion the loop ends until play()
			// posts it again.
			if (mPlayer.isPlaying()) {
				handler.postDelayed(this, PROGRESS_INTERVAL);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String filePath = getIntent().getStringExtra(FILEPATH);
		mPlayer = new ABVMediaPlayer(false);
		try {
			mPlayer.setDataSource(filePath);
			// prepare() is synchronous, so the duration is known when the seek bar maximum is set
			// below.
			mPlayer.prepare();
		} catch (IOException e) {
			Logger.e(TAG, "audio not playable. path=" + filePath, e);
			mPlayer.release();
			mPlayer = null;
			initError();
			return;
		} catch (RuntimeException e) {
			Logger.e(TAG, "audio not playable. path=" + filePath, e);
			mPlayer.release();
			mPlayer = null;
			initError();
			return;
		}
		// On completion the button shows the play icon again, and one last refresh moves the bar
		// to the final position. The updater stops by itself because isPlaying() is now false.
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mPlayButton.setImageResource(android.R.drawable.ic_media_play);
				updateProgress();
			}
		});

		LinearLayout panel = new LinearLayout(this);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setGravity(Gravity.CENTER);
		panel.setPadding(40, 40, 40, 40);

		TextView title = new TextView(this);
		title.setText(getIntent().getStringExtra("contentName"));
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		title.setTextColor(Color.WHITE);
		title.setGravity(Gravity.CENTER);
		panel.addView(title);

		mPlayButton = new ImageButton(this);
		mPlayButton.setBackgroundColor(Color.TRANSPARENT);
		mPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The player cannot be null here, because the panel is only built after a
				// successful prepare.
				if (mPlayer.isPlaying()) {
					pause();
				} else {
					play();
				}
			}
		});
		panel.addView(mPlayButton);

		mSeekBar = new SeekBar(this);
		// The maximum is the duration in milliseconds, so bar progress and player position use the
		// same unit.
		mSeekBar.setMax(mPlayer.getDuration());
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek. Without this check, the setProgress call in updateProgress
				// would call back here and seek the player to its own position.
				if (fromUser) {
					mPlayer.seekTo(progress);
					updateProgress();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		panel.addView(mSeekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mTimeText = new TextView(this);
		mTimeText.setTextColor(Color.WHITE);
		mTimeText.setGravity(Gravity.CENTER);
		panel.addView(mTimeText);

		addViewToMainFrame(panel);
		play();
	}

	private void play() {
		mPlayer.start();
		mPlayButton.setImageResource(android.R.drawable.ic_media_pause);
		handler.post(mProgressUpdater);
	}

	private void pause() {
		mPlayer.pause();
		mPlayButton.setImageResource(android.R.drawable.ic_media_play);
		updateProgress();
	}

	private void updateProgress() {
		int position = mPlayer.getCurrentPosition();
		mSeekBar.setProgress(position);
		// Example: at 75000 ms of a 200000 ms file, the text reads "1:15 / 3:20".
		mTimeText.setText(formatTime(position) + " / " + formatTime(mPlayer.getDuration()));
	}

	/**
	 * ミリ秒を「分:秒」にします（例：75000 → 1:15）。
	 */
	private static String formatTime(int msec) {
		// Negative input is clamped to 0 and truncated to whole seconds. Minutes are not wrapped
		// into hours: 3725000 ms gives 3725 s, shown as "62:05". Locale.US keeps the digits ASCII.
		int seconds = Math.max(0, msec) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses only a live, playing player; a failed prepare leaves it null.
		if (mPlayer != null && mPlayer.isPlaying()) {
			pause();
		}
	}

	@Override
	protected void onDestroy() {
		// Removes the updater before releasing, so no queued run touches a released player.
		handler.removeCallbacks(mProgressUpdater);
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		super.onDestroy();
	}
}

/*
 * Plays one video, from the FILEPATH extra, in a full-size VideoView with a MediaController.
 * Playback starts at once and the screen is kept on. Completion clears the keep-on flag and shows
 * the toolbar. An error logs and switches to initError, and returning true tells VideoView the
 * error is handled. Leaving the screen while playing stores the position; coming back seeks there
 * and plays again.
 */
package jp.ralnovio.abook.abv.ui.viewer.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import jp.ralnovio.abook.abv.bl.common.log.Logger;

/**
 * 動画コンテンツの再生画面。開くとすぐ再生し、タップで再生操作を表示します。
 * 再生中は画面を消しません。
 */
public class VideoViewActivity extends NoPdfViewActivity {
	private static final String TAG = "VideoViewActivity";

	private VideoView mVideoView;
	/** 一時停止（画面を離れた）時の再生位置 */
	private int mPausedPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String filePath = getIntent().getStringExtra(FILEPATH);
		// Without a path no view is created, so mVideoView stays null and the lifecycle methods
		// below skip it.
		if (filePath == null) {
			initError();
			return;
		}
		mVideoView = new VideoView(this);
		MediaController controller = new MediaController(this);
		controller.setAnchorView(mVideoView);
		mVideoView.setMediaController(controller);
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				getToolbar().setVisibility(View.VISIBLE);
			}
		});
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Logger.e(TAG, "video error. what=%s extra=%s", what, extra);
				initError();
				return true;
			}
		});
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		mVideoView.setLayoutParams(params);
		addViewToMainFrame(mVideoView);

		mVideoView.setVideoPath(filePath);
		mVideoView.start();
		// Cleared again on completion and in onDestroy.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mVideoView != null && mVideoView.isPlaying()) {
			// Example: leaving at 42000 ms stores 42000; onResume seeks to 42000, restarts and
			// resets the value to -1.
			mPausedPosition = mVideoView.getCurrentPosition();
			mVideoView.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mVideoView != null && mPausedPosition >= 0) {
			mVideoView.seekTo(mPausedPosition);
			mVideoView.start();
			mPausedPosition = -1;
		}
	}

	@Override
	protected void onDestroy() {
		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}
		// Cleared here as well, because playback can end by closing the screen without reaching
		// completion.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}
}

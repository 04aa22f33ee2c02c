/*
 * A full-screen player with a title bar and close button at the top, a VideoControlBar at the
 * bottom and a VideoView between them; the constructor sets the path and starts playback at once.
 * A main-thread Runnable copies the playback position into the control bar every 500 ms while
 * playing, and is posted again on prepare and on resume. Play, pause and seek end are sent to the
 * meeting when sending is allowed. close() runs once: it stops polling and playback, ends the
 * object log, removes the view and notifies the listener.
 */
package jp.ralnovio.abook.abv.ui.viewer.view;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.websocket.MeetingManager;
import jp.ralnovio.abook.abv.cl.util.ContentLogUtil;

import org.json.adf.JSONObject;

/**
 * 動画オブジェクトを画面全体で再生するビュー（上にタイトルと閉じるボタン、下に再生・一時停止と再生位置）。
 * 作るとすぐ再生を始めます。ミーティングの発表者の操作は参加者に送ります。
 */
public class FullVideoView extends RelativeLayout {
	private static final String TAG = "FullVideoView";

	/**
	 * Milliseconds between updates of the position shown in the control bar.
	 */
	private static final int PROGRESS_INTERVAL = 500;

	/**
	 * 閉じたときに呼ばれます。
	 */
	public interface OnCloseListener {
		void onClose();
	}

	private final long mContentId;
	private final int mPageNumber;
	private final long mObjectId;
	private final int mObjectLogId;
	private final MeetingManager mMeetingManager = MeetingManager.getInstance();
	/**
	 * Main-looper handler, so the position updater always runs on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final VideoView mVideoView;
	private final VideoControlBar mControlBar;
	private OnCloseListener mOnCloseListener;
	/**
	 * Set by the first close, so later calls return at once.
	 */
	private boolean mClosed;

	private final Runnable mProgressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reposts itself only while playing, so polling stops on pause, completion or error
			// and has to be posted again to restart.
			mControlBar.setPosition(mVideoView.getCurrentPosition());
			if (mVideoView.isPlaying()) {
				mHandler.postDelayed(this, PROGRESS_INTERVAL);
			}
		}
	};

	public FullVideoView(Context context, String videoPath, String contentName, Long contentId, Integer pageNumber,
			Long objectId, boolean isNormalSize, int objectLogId) {
		super(context);
		mContentId = contentId;
		mPageNumber = pageNumber;
		// A null objectId is stored as -1, and that value is sent in meeting messages.
		mObjectId = objectId == null ? -1L : objectId;
		mObjectLogId = objectLogId;
		setBackgroundColor(Color.BLACK);
		// 下のページへのタッチを止める
		setClickable(true);

		// タイトルと閉じるボタン
		LinearLayout titleBar = new LinearLayout(context);
		// Generated IDs let the VideoView be placed below the title bar and above the control bar
		// by ID.
		titleBar.setId(View.generateViewId());
		titleBar.setOrientation(LinearLayout.HORIZONTAL);
		titleBar.setGravity(Gravity.CENTER_VERTICAL);
		titleBar.setBackgroundColor(0xC0202020);
		TextView title = new TextView(context);
		title.setText(contentName);
		title.setTextColor(Color.WHITE);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, isNormalSize ? 14 : 18);
		title.setSingleLine(true);
		title.setPadding(16, 0, 16, 0);
		titleBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		ImageButton closeButton = new ImageButton(context);
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the button sends closePopup; close() itself sends nothing, so closing from
				// other callers isn't broadcast.
				if (mMeetingManager.isSendable()) {
					mMeetingManager.sendWs("closePopup", mContentId, mPageNumber, mObjectId, null);
				}
				close();
			}
		});
		titleBar.addView(closeButton);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleParams.addRule(ALIGN_PARENT_TOP);
		addView(titleBar, titleParams);

		// 再生・一時停止と再生位置
		mControlBar = new VideoControlBar(context, new VideoControlBar.Listener() {
			@Override
			public void onPlayPauseClick() {
				// isPlaying decides which way the toggle goes; the action is sent after the local
				// change, so playTime reflects the current position.
				if (mVideoView.isPlaying()) {
					pauseVideo();
					sendMovieAction("PAUSE");
				} else {
					restartVideo();
					sendMovieAction("START");
				}
			}

			@Override
			public void onSeekStart() {
			}

			// Seeking moves playback only; the new position reaches the meeting once, in
			// onSeekStop.
			@Override
			public void onSeekTo(int msec) {
				mVideoView.seekTo(msec);
			}

			@Override
			public void onSeekStop() {
				// Sends START or PAUSE with the position after the seek, so participants land on
				// the same spot in the same state.
				sendMovieAction(mVideoView.isPlaying() ? "START" : "PAUSE");
			}
		});
		mControlBar.setId(View.generateViewId());
		RelativeLayout.LayoutParams controlParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		controlParams.addRule(ALIGN_PARENT_BOTTOM);
		addView(mControlBar, controlParams);

		mVideoView = new VideoView(context);
		RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		videoParams.addRule(BELOW, titleBar.getId());
		videoParams.addRule(ABOVE, mControlBar.getId());
		videoParams.addRule(CENTER_IN_PARENT);
		addView(mVideoView, videoParams);
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The duration is known only once the video is prepared. Any pending updater is
				// removed before posting, so only one copy runs.
				mControlBar.setDuration(mVideoView.getDuration());
				mHandler.removeCallbacks(mProgressUpdater);
				mHandler.post(mProgressUpdater);
			}
		});
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The updater stops by itself at its next tick, because isPlaying is then false.
				mControlBar.setPlaying(false);
			}
		});
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Logger.e(TAG, "video error. what=%s extra=%s", what, extra);
				mControlBar.setPlaying(false);
				// Returning true marks the error as handled, so VideoView shows no error dialog of
				// its own and the completion listener is not called.
				return true;
			}
		});
		mVideoView.setVideoPath(videoPath);
		mVideoView.start();
		// First poll right away; it reposts only if playback is already running, otherwise
		// onPrepared starts it again.
		mHandler.post(mProgressUpdater);
	}

	public void setOnCloseListener(OnCloseListener listener) {
		mOnCloseListener = listener;
	}

	/**
	 * 再生を止めて閉じ、オブジェクトの閲覧ログを終えます。
	 */
	public void close() {
		if (mClosed) {
			return;
		}
		mClosed = true;
		mHandler.removeCallbacks(mProgressUpdater);
		mVideoView.stopPlayback();
		// -1 means no object log was started, so there is nothing to end.
		if (mObjectLogId != -1) {
			ContentLogUtil.getInstance().endObjectLog(mContentId, mObjectLogId);
		}
		// The view removes itself from its parent, so callers don't have to.
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) {
			parent.removeView(this);
		}
		if (mOnCloseListener != null) {
			mOnCloseListener.onClose();
		}
	}

	/**
	 * 一時停止した所から再生します。
	 */
	public void restartVideo() {
		// Polling stopped on pause, so the updater is posted again here.
		mVideoView.start();
		mControlBar.setPlaying(true);
		mHandler.post(mProgressUpdater);
	}

	public void pauseVideo() {
		mVideoView.pause();
		mControlBar.setPlaying(false);
	}

	/**
	 * 指定の位置（ミリ秒）へ移ります。
	 */
	public void jump(int msec) {
		// The bar is updated directly because the updater may be stopped while paused; jumps are
		// not sent to the meeting.
		mVideoView.seekTo(msec);
		mControlBar.setPosition(msec);
	}

	private void sendMovieAction(String type) {
		if (!mMeetingManager.isSendable()) {
			return;
		}
		JSONObject json = new JSONObject();
		json.put("type", type);
		// playTime is in whole seconds; e.g. 12,345 ms is sent as 12.
		json.put("playTime", mVideoView.getCurrentPosition() / 1000);
		mMeetingManager.sendWs("movieAction", mContentId, mPageNumber, mObjectId, json);
	}
}

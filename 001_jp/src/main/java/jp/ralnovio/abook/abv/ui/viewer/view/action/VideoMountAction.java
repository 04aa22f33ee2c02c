/*
 * Drives one video frame on a page: configureVideoView builds a black container holding a
 * VideoView and a hidden VideoControlBar, and addVideoIcon adds a play icon that calls start. The
 * playback methods keep the icon, bar, progress timer and object log in step, and report changes
 * through notifyStatus to the VideoMountActionListener with the index and current file. showMax
 * and showDefault swap the container between full-layout and saved frame parameters. User actions
 * are sent as movieAction messages when MeetingManager allows sending. configureVideoView must run
 * before the playback methods, which use the view and bar directly.
 */
package jp.ralnovio.abook.abv.ui.viewer.view.action;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.client.json.content.PageObjectJSON;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.websocket.MeetingManager;
import jp.ralnovio.abook.abv.cl.util.BitmapUtil;
import jp.ralnovio.abook.abv.cl.util.ContentLogUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVContentViewActivity;
import jp.ralnovio.abook.abv.ui.viewer.view.ActionImageView;
import jp.ralnovio.abook.abv.ui.viewer.view.VideoControlBar;
import jp.ralnovio.abook.abv.ui.viewer.view.ZoomRelativeLayout;

import org.json.adf.JSONObject;

/**
 * ページに埋め込んだ動画（埋め込み動画、およびトリガーで切り替わる差替動画）。
 * <p>
 * ページ上の枠に動画と操作バー（再生・一時停止、位置、最大化）を置き、再生アイコンのタップで再生します。
 * 最大化するとページ全体に広げ、状態の変化（STATUS_MAX など）をリスナーに知らせます。
 * ミーティングの発表者の操作は "movieAction" として参加者に送ります。
 */
public class VideoMountAction {
	private static final String TAG = "VideoMountAction";

	/** 状態：再生 */
	public static final int STATUS_PLAY = 1001;
	/** 状態：一時停止 */
	public static final int STATUS_PAUSE = 1002;
	/** 状態：停止 */
	public static final int STATUS_STOP = 1003;
	/** 状態：再生終了 */
	public static final int STATUS_COMPLETE = 1004;
	/** 状態：元の大きさ */
	public static final int STATUS_DEFAULT = 1005;
	/** 状態：最大化 */
	public static final int STATUS_MAX = 1006;

	/** 再生アイコンの標準の大きさ（px） */
	private static final int DEFAULT_ICON_SIZE = 196;
	/** 再生位置の更新間隔（ミリ秒） */
	private static final int PROGRESS_INTERVAL = 500;

	/**
	 * 再生状態の変化を受け取ります。
	 */
	public interface VideoMountActionListener {
		void changeStatus(int index, String filePath, int status);
	}

	/**
	 * 再生位置のバーをなぞり始め・終えたときに呼ばれます。
	 */
	public interface SeekBarTouchListener {
		void onStartTrackingTouch();

		void onStopTrackingTouch();
	}

	/** 閲覧ログID */
	public int readingLogId;

	private final Context mContext;
	private final long mContentId;
	private final PageObjectJSON mPageObject;
	private final ZoomRelativeLayout mLayout;
	private final MeetingManager mMeetingManager = MeetingManager.getInstance();
	/**
	 * Main-looper handler, so the progress updater touches views on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private int mIndex;
	private long mId;
	private List<String> mFileNames = new ArrayList<String>();
	/**
	 * When true, stopVideo forgets mVideoFile, so the next icon tap goes back to the first file in
	 * mFileNames.
	 */
	private boolean mIsChangeVideo;

	private RelativeLayout mContainer;
	/**
	 * The scaled frame position is kept so showDefault and setDefaultPosition can put the
	 * container back after maximising.
	 */
	private RelativeLayout.LayoutParams mDefaultParams;
	private VideoView mVideoView;
	private VideoControlBar mControlBar;
	private ImageButton mIcon;

	private String mVideoFile;
	/**
	 * Set only by the prepared callback, and cleared whenever a new path is loaded or playback
	 * stops; seeks from the bar and playTime depend on it.
	 */
	private boolean mPrepared;
	private boolean mMax;
	/**
	 * -1 means no object log is open; endObjectLog checks for it before closing.
	 */
	private int mObjectLogId = -1;

	private VideoMountActionListener mActionListener;
	private SeekBarTouchListener mSeekBarListener;

	/**
	 * Reschedules itself every 500 ms only while the video is playing, so a pause ends the chain
	 * and start or pauseAfterStartVideo must post it again.
	 */
	private final Runnable mProgressUpdater = new Runnable() {
		@Override
		public void run() {
			if (mVideoView != null && mPrepared && mControlBar != null) {
				mControlBar.setPosition(mVideoView.getCurrentPosition());
			}
			if (mVideoView != null && mVideoView.isPlaying()) {
				mHandler.postDelayed(this, PROGRESS_INTERVAL);
			}
		}
	};

	public VideoMountAction(Context context, long contentId, PageObjectJSON pageObject, ZoomRelativeLayout layout, int readingLogId) {
		mContext = context;
		mContentId = contentId;
		mPageObject = pageObject;
		mLayout = layout;
		this.readingLogId = readingLogId;
	}

	public void setIndex(int index) {
		mIndex = index;
	}

	public int getIndex() {
		return mIndex;
	}

	public void setID(long id) {
		mId = id;
	}

	public long getID() {
		return mId;
	}

	public void setFileNames(List<String> fileNames) {
		mFileNames = fileNames;
	}

	/**
	 * 指定番号の動画のファイル名（コンテンツディレクトリからの相対）
	 */
	public String getFileName(int index) {
		return ActionImageView.fileNameAt(mFileNames, index);
	}

	public void setChangeVideo(boolean isChangeVideo) {
		mIsChangeVideo = isChangeVideo;
	}

	public long getObjectId() {
		return mPageObject.getActionInfo().getObjectId();
	}

	public void setActionListener(VideoMountActionListener listener) {
		mActionListener = listener;
	}

	public void setSeekBarListener(SeekBarTouchListener listener) {
		mSeekBarListener = listener;
	}

	/**
	 * ページ上の動画の枠を作ります。
	 * @param path 埋め込み動画のファイル（差替動画はnull）
	 */
	public void configureVideoView(int x, int y, int w, int h, float scale, String path) {
		mVideoFile = path;
		mContainer = new RelativeLayout(mContext);
		mContainer.setBackgroundColor(Color.BLACK);
		// Authoring coordinates are multiplied by scale and truncated: x 100 and w 320 at scale
		// 1.5 give a 150-pixel left margin and a 480-pixel width.
		mDefaultParams = new RelativeLayout.LayoutParams((int) (w * scale), (int) (h * scale));
		mDefaultParams.setMargins((int) (x * scale), (int) (y * scale), 0, 0);

		mVideoView = new VideoView(mContext);
		RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mContainer.addView(mVideoView, videoParams);
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mPrepared = true;
				// The duration becomes the seek bar maximum, so bar progress and setPosition share
				// millisecond units.
				mControlBar.setDuration(mVideoView.getDuration());
				// Removing first keeps only one updater chain running when start has already
				// posted it.
				mHandler.removeCallbacks(mProgressUpdater);
				mHandler.post(mProgressUpdater);
			}
		});
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mControlBar.setPlaying(false);
				// The log is closed before listeners hear STATUS_COMPLETE.
				endObjectLog();
				notifyStatus(STATUS_COMPLETE);
			}
		});
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Logger.e(TAG, "video error. file=%s what=%s extra=%s", mVideoFile, what, extra);
				stopVideo();
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// the completion listener.
				return true;
			}
		});

		mControlBar = new VideoControlBar(mContext, new VideoControlBar.Listener() {
			@Override
			public void onPlayPauseClick() {
				// The toggle reads the view's live state; resuming goes through
				// pauseAfterStartVideo, which does nothing when no file is loaded.
				if (mVideoView.isPlaying()) {
					pauseVideo();
					sendMovieAction("PAUSE");
				} else {
					pauseAfterStartVideo();
					sendMovieAction("START");
				}
			}

			@Override
			public void onSeekStart() {
				if (mSeekBarListener != null) {
					mSeekBarListener.onStartTrackingTouch();
				}
			}

			@Override
			public void onSeekTo(int msec) {
				// Drags before preparation are ignored.
				if (mPrepared) {
					mVideoView.seekTo(msec);
				}
			}

			@Override
			public void onSeekStop() {
				if (mSeekBarListener != null) {
					mSeekBarListener.onStopTrackingTouch();
				}
				// After a drag, the current play state and position are sent so participants jump
				// to the new point.
				sendMovieAction(mVideoView.isPlaying() ? "START" : "PAUSE");
			}
		});
		mControlBar.addButton(android.R.drawable.ic_menu_crop, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMax) {
					showDefault();
				} else {
					showMax();
				}
				// A null type sends only the position and the new full-screen flag, leaving
				// participants' play state alone.
				sendMovieAction(null);
			}
		});
		// Hidden until start shows it or a tap on the frame toggles it.
		mControlBar.setVisibility(View.GONE);
		RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		barParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mContainer.addView(mControlBar, barParams);

		// 動画の枠をタップすると操作バーを出し入れする
		mContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling needs a loaded file that is prepared or playing, so a fresh frame
				// showing only the icon ignores taps.
				if (mVideoFile != null && (mPrepared || mVideoView.isPlaying())) {
					mControlBar.setVisibility(mControlBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				}
			}
		});

		mLayout.addView(mContainer, mDefaultParams);
	}

	/**
	 * 再生アイコンを置きます。
	 * @param scale 標準の大きさに対する倍率
	 * @param position 2桁の位置（10の位：縦 1上 2中 3下、1の位：横 1左 2中 3右）
	 */
	public void addVideoIcon(float scale, String position) {
		// At scale 0.5 the icon is 98 pixels square; the floor of 1 keeps a tiny scale from asking
		// for a zero-size bitmap.
		int size = Math.max(1, (int) (DEFAULT_ICON_SIZE * scale));
		Bitmap icon = BitmapUtil.getResizedBitmapResource(mContext.getResources(), R.drawable.play, size, size, Bitmap.Config.RGB_565, false);
		mIcon = new ImageButton(mContext);
		mIcon.setBackgroundColor(Color.TRANSPARENT);
		mIcon.setImageDrawable(new BitmapDrawable(mContext.getResources(), icon));
		mIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String file = mVideoFile;
				// The path is the content directory plus the first listed name; with an empty list
				// nothing starts.
				if (file == null && !mFileNames.isEmpty()) {
					// 差替動画は最初の動画を再生する
					file = getFileDirectory() + "/" + mFileNames.get(0);
				}
				if (file != null) {
					start(file, 0);
					sendMovieAction("START");
				}
			}
		});
		// 22 centres the icon both ways and is kept when position is not a number. For "31", 31 /
		// 10 is 3 (bottom) and 31 % 10 is 1 (left); a digit other than 1 or 3 means centre on that
		// axis.
		int code = 22;
		try {
			code = Integer.parseInt(position);
		} catch (NumberFormatException e) {
			Logger.w(TAG, "invalid icon position " + position);
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(code % 10 == 1 ? RelativeLayout.ALIGN_PARENT_LEFT : code % 10 == 3 ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(code / 10 == 1 ? RelativeLayout.ALIGN_PARENT_TOP : code / 10 == 3 ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.CENTER_VERTICAL);
		mContainer.addView(mIcon, params);
	}

	/**
	 * 動画を指定位置から再生し、オブジェクトの閲覧ログを取ります。
	 */
	public void start(String filePath, int msec) {
		// Opens an object log here and hands its id to the three-argument start, which then owns
		// closing it.
		int logId = ContentLogUtil.getInstance().insertContentObjectLog(mContentId, readingLogId, mPageObject);
		start(filePath, msec, logId);
	}

	/**
	 * 動画を指定位置から再生します（閲覧ログは呼び出し側で取ったもの）。
	 */
	public void start(String filePath, int msec, int logId) {
		// Any log still open from earlier playback is closed before the new id is stored.
		endObjectLog();
		mObjectLogId = logId;
		// The path is reloaded only for a different file or when not yet prepared; restarting a
		// prepared file just seeks and resumes, so mPrepared stays true.
		if (!filePath.equals(mVideoFile) || !mPrepared) {
			mPrepared = false;
			mVideoView.setVideoPath(filePath);
		}
		mVideoFile = filePath;
		mVideoView.setVisibility(View.VISIBLE);
		mVideoView.seekTo(msec);
		mVideoView.start();
		if (mIcon != null) {
			mIcon.setVisibility(View.GONE);
		}
		mControlBar.setVisibility(View.VISIBLE);
		mControlBar.setPlaying(true);
		mHandler.post(mProgressUpdater);
		notifyStatus(STATUS_PLAY);
	}

	public void pauseVideo() {
		// Only a playing video is paused, so STATUS_PAUSE is not sent twice.
		if (mVideoView != null && mVideoView.isPlaying()) {
			mVideoView.pause();
			mControlBar.setPlaying(false);
			notifyStatus(STATUS_PAUSE);
		}
	}

	/**
	 * 一時停止した動画の再生を再開します。
	 */
	public void pauseAfterStartVideo() {
		if (mVideoView == null || mVideoFile == null) {
			return;
		}
		// No path is set here, so this resumes the file already loaded.
		mVideoView.start();
		if (mIcon != null) {
			mIcon.setVisibility(View.GONE);
		}
		mControlBar.setPlaying(true);
		mHandler.post(mProgressUpdater);
		notifyStatus(STATUS_PLAY);
	}

	/**
	 * 再生を止めて最初の状態（再生アイコン）に戻します。最大化していれば元の大きさに戻します。
	 */
	public void stopVideo() {
		if (mVideoView == null) {
			return;
		}
		// Captured before stopPlayback ends playback, so STATUS_STOP is reported only when
		// something was playing or prepared.
		boolean wasActive = mVideoView.isPlaying() || mPrepared;
		mVideoView.stopPlayback();
		mPrepared = false;
		mHandler.removeCallbacks(mProgressUpdater);
		if (mIsChangeVideo) {
			mVideoFile = null;
		}
		mControlBar.setVisibility(View.GONE);
		if (mIcon != null) {
			mIcon.setVisibility(View.VISIBLE);
		}
		endObjectLog();
		// When maximised, listeners get STATUS_DEFAULT before STATUS_STOP.
		if (mMax) {
			showDefault();
		}
		if (wasActive) {
			notifyStatus(STATUS_STOP);
		}
	}

	public void seekTo(int msec) {
		if (mVideoView != null) {
			mVideoView.seekTo(msec);
		}
	}

	public boolean isPrepared() {
		return mPrepared;
	}

	public String getVideoFile() {
		return mVideoFile;
	}

	public void setSurfaceVisibility(int visibility) {
		if (mVideoView != null) {
			mVideoView.setVisibility(visibility);
		}
	}

	public int getSurfaceVisibility() {
		return mVideoView == null ? View.GONE : mVideoView.getVisibility();
	}

	/**
	 * 動画をページ全体に広げます。
	 */
	public void showMax() {
		if (mContainer == null) {
			return;
		}
		mMax = true;
		// Full-size parameters drop the frame margins; bringToFront then puts the container above
		// the other page objects.
		mContainer.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mContainer.bringToFront();
		notifyStatus(STATUS_MAX);
	}

	/**
	 * 動画を元の大きさに戻します。
	 */
	public void showDefault() {
		if (mContainer == null) {
			return;
		}
		mMax = false;
		mContainer.setLayoutParams(mDefaultParams);
		notifyStatus(STATUS_DEFAULT);
	}

	/**
	 * ページの拡大を戻したときなどに、動画を元の位置に置き直します（最大化中はそのまま）。
	 */
	public void setDefaultPosition() {
		// While maximised the full-size parameters are kept, so only a framed video is put back.
		if (mContainer != null && !mMax) {
			mContainer.setLayoutParams(mDefaultParams);
		}
	}

	/**
	 * 再生を止めて動画の枠を取り除きます。
	 */
	public void release() {
		// Unlike stopVideo, no status is sent and the icon is left as it is; the container is also
		// detached from its parent.
		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}
		mHandler.removeCallbacks(mProgressUpdater);
		endObjectLog();
		if (mContainer != null && mContainer.getParent() != null) {
			((ViewGroup) mContainer.getParent()).removeView(mContainer);
		}
	}

	private void notifyStatus(int status) {
		if (mActionListener != null) {
			// For a change video, STATUS_STOP reports a null file, because stopVideo clears
			// mVideoFile before notifying.
			mActionListener.changeStatus(mIndex, mVideoFile, status);
		}
	}

	private void endObjectLog() {
		if (mObjectLogId != -1) {
			ContentLogUtil.getInstance().endObjectLog(mContentId, mObjectLogId);
			mObjectLogId = -1;
		}
	}

	/**
	 * 発表者の操作を参加者に送ります。
	 * @param type START、PAUSE、または null（再生状態は変えない）
	 */
	private void sendMovieAction(String type) {
		if (!mMeetingManager.isSendable()) {
			return;
		}
		JSONObject json = new JSONObject();
		if (type != null) {
			json.put("type", type);
		}
		// playTime is in whole seconds: 12345 ms is sent as 12, and 0 is sent when not prepared.
		json.put("playTime", mPrepared ? mVideoView.getCurrentPosition() / 1000 : 0);
		json.put("isFullScreen", mMax);
		// The message carries the content id, the page object's page number and the object id
		// along with the JSON body.
		mMeetingManager.sendWs("movieAction", mContentId, mPageObject.getPageNumber(), getObjectId(), json);
	}

	/**
	 * 動画ファイルのディレクトリ（埋め込み動画と同じ、コンテンツの展開先）
	 */
	private String getFileDirectory() {
		if (mContext instanceof ABVContentViewActivity) {
			return ((ABVContentViewActivity) mContext).getContentDir();
		}
		// Outside ABVContentViewActivity the directory is empty, so a change video path starts
		// with a bare slash.
		return "";
	}
}

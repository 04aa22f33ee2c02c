/*
 * Wraps the base player's completion and stop so both pass through endObjectLog, which closes the
 * log named by tapPlayerObjectLogId once and then resets it to -1.
 */
package jp.ralnovio.abook.abv.ui.viewer.view.action;

import android.media.MediaPlayer;

import jp.ralnovio.abook.abv.cl.util.ContentLogUtil;
import jp.ralnovio.abook.abv.ui.viewer.view.ABVMediaPlayer;

/**
 * ページ上の音声オブジェクトをタップしたときの効果音プレイヤー。
 * 再生の終わり（繰り返しなし）・停止で、再生したオブジェクトの閲覧ログを閉じます。
 */
public class TapMediaPlayer extends ABVMediaPlayer {

	/**
	 * 再生終了を受け取ります。
	 */
	public interface OnCompletionListener {
		void onCompletion(TapMediaPlayer tapPlayer);
	}

	/** 再生したオブジェクトの閲覧ログID（記録しない場合は-1） */
	public int tapPlayerObjectLogId = -1;

	private final long mContentId;

	public TapMediaPlayer(long contentId) {
		super(false);
		mContentId = contentId;
	}

	public void setOnCompletionListener(final OnCompletionListener listener) {
		super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The log is closed before the caller's listener runs, and a null listener still
				// gets it closed.
				endObjectLog();
				if (listener != null) {
					listener.onCompletion(TapMediaPlayer.this);
				}
			}
		});
	}

	@Override
	public void stop() throws IllegalStateException {
		super.stop();
		endObjectLog();
	}

	private void endObjectLog() {
		if (tapPlayerObjectLogId != -1) {
			ContentLogUtil.getInstance().endObjectLog(mContentId, tapPlayerObjectLogId);
			// Resetting to -1 makes a later stop after completion a no-op for logging.
			tapPlayerObjectLogId = -1;
		}
	}
}

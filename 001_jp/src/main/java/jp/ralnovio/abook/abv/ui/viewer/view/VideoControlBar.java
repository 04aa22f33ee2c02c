/*
 * Horizontal control strip for a video: a play/pause button, a seek bar that takes the remaining
 * width, and any extra buttons appended to the right. User actions go out to the Listener given at
 * construction, and the owner pushes state back through setPlaying, setDuration and setPosition.
 * The seek bar works in milliseconds because setDuration sets its maximum.
 */
package jp.ralnovio.abook.abv.ui.viewer.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * 動画の操作バー（再生・一時停止のボタンと再生位置のバー）。右端にボタンを足せます。
 */
public class VideoControlBar extends LinearLayout {

	/**
	 * 操作を受け取ります。
	 */
	public interface Listener {
		/** 再生・一時停止のボタン */
		void onPlayPauseClick();

		/** 再生位置をなぞり始めた */
		void onSeekStart();

		/** 再生位置をなぞって変えた（ミリ秒） */
		void onSeekTo(int msec);

		/** 再生位置をなぞり終えた */
		void onSeekStop();
	}

	private final ImageButton mPlayButton;
	private final SeekBar mSeekBar;

	public VideoControlBar(Context context, final Listener listener) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// ARGB colour with alpha 0x80 over black, so content behind the bar stays partly visible.
		setBackgroundColor(0x80000000);

		// The button starts with the pause icon; setPlaying swaps it afterwards.
		mPlayButton = createButton(context, android.R.drawable.ic_media_pause);
		mPlayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onPlayPauseClick();
			}
		});
		addView(mPlayButton);

		mSeekBar = new SeekBar(context);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags reach onSeekTo, so setPosition calls from the owner do not loop
				// back into seeks.
				if (fromUser) {
					listener.onSeekTo(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				listener.onSeekStart();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				listener.onSeekStop();
			}
		});
		// Zero width with weight 1 lets the seek bar fill whatever space the play button and later
		// addButton buttons leave.
		addView(mSeekBar, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
	}

	/**
	 * 右端にボタンを足します。
	 */
	public ImageButton addButton(int iconResId, OnClickListener listener) {
		ImageButton button = createButton(getContext(), iconResId);
		button.setOnClickListener(listener);
		addView(button);
		return button;
	}

	/**
	 * ボタンを再生中（一時停止の印）か停止中（再生の印）の表示にします。
	 */
	public void setPlaying(boolean playing) {
		mPlayButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
	}

	public void setDuration(int msec) {
		mSeekBar.setMax(msec);
	}

	public void setPosition(int msec) {
		mSeekBar.setProgress(msec);
	}

	private static ImageButton createButton(Context context, int iconResId) {
		ImageButton button = new ImageButton(context);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setImageResource(iconResId);
		return button;
	}
}

/*
 * MediaPlayer on the music stream that sets its loop flag again after every prepare, so a player
 * that is reset and prepared again keeps looping.
 */
package jp.ralnovio.abook.abv.ui.viewer.view;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * コンテンツの音声（BGM・効果音）を再生するプレイヤー。
 * 繰り返し再生を指定した場合は、準備のたびに（reset後も）繰り返しを設定し直します。
 */
public class ABVMediaPlayer extends MediaPlayer {

	private final boolean mLoop;

	public ABVMediaPlayer() {
		this(false);
	}

	/**
	 * @param loop 繰り返し再生する場合true（BGM）
	 */
	public ABVMediaPlayer(boolean loop) {
		super();
		mLoop = loop;
		setAudioStreamType(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void prepare() throws IOException, IllegalStateException {
		super.prepare();
		// Set after super.prepare so it applies to the newly prepared source.
		setLooping(mLoop);
	}
}

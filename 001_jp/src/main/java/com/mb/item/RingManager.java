package com.mb.item;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays the ring tone of a call in a loop until stop() is called. One tone at a time: a new play
 * replaces the one that is sounding. The call screens stop it once they are shown.
 */
public class RingManager
{
    static MediaPlayer mediaPlayer;

    /**
     * Starts looping the raw sound resId on the ring stream. If the player can't be created,
     * nothing plays.
     */
    public static synchronized void play(Context context, int resId)
    {
        stop();
        AssetFileDescriptor afd = context.getResources().openRawResourceFd(resId);
        if (afd == null) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            mediaPlayer.release();
            mediaPlayer = null;
        } finally {
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setLooping(true);
        mediaPlayer.start();
    }

    /**
     * Stops and frees the ringing player. Does nothing when no tone is sounding.
     */
    public static synchronized void stop()
    {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}

/*
 * Plays a sound resource at most one at a time, through a single shared MediaPlayer that is
 * released on completion or when the next sound starts.
 */
package com.mb.usb.binterface;

import android.content.Context;
import android.media.MediaPlayer;

public class RingOnce {
    private static MediaPlayer mediaPlayer;


    public static void playOnce(Context context, int id) {
        // Starting a new sound first releases the player that is still held, which stops any sound
        // already playing.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = MediaPlayer.create(context, id);

        // MediaPlayer.create returns null when it fails; in that case nothing plays and the field
        // stays null.
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    // Clears the field only if it still points at this player, so it does not drop
                    // a newer player started in the meantime.
                    if (mediaPlayer == mp) {
                        mediaPlayer = null;
                    }
                }
            });
            mediaPlayer.start();
        }
    }
}

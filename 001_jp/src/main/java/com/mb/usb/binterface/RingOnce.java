package com.mb.usb.binterface;

import android.content.Context;
import android.media.MediaPlayer;

public class RingOnce {
    private static MediaPlayer mediaPlayer;


    /**
     * If create returns null, nothing plays and no error is raised.
     */
    public static void playOnce(Context context, int id) {
        mediaPlayer = MediaPlayer.create(context, id);

        if (mediaPlayer != null) {
            mediaPlayer.setLooping(false);
            mediaPlayer.start();
        }
    }
}

/*
 * Device stand-in: what the device's media player (MediaPlayer, run by Robolectric's ShadowMediaPlayer, which
 * plays no sound and knows only the media it is told of) finds playable. An existing file (a path or a file:
 * URI) plays for its length where the JDK reads it (WAV, AU, AIFF), any other file, which this device can't
 * decode (e.g. MP3), a file the app opened itself (a file descriptor, e.g. a sound of its resources) and an
 * http(s) URL play for UNKNOWN_LENGTH_MS; anything else (e.g. a missing file) is refused by setDataSource, as
 * on a device.
 */
package jp.ralnovio.stubs.device;

import android.net.Uri;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

final class PlayableMedia {

    static final int UNKNOWN_LENGTH_MS = 60000;
    /** how a file descriptor's source is named (Robolectric's default name is its descriptor's toString) */
    private static final String DESCRIPTOR = "fd:";

    private PlayableMedia() {
    }

    static void install() {
        DataSource.setFileDescriptorTransform((fd, offset) -> DESCRIPTOR + fd + "@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(PlayableMedia::info);
    }

    private static ShadowMediaPlayer.MediaInfo info(DataSource source) {
        // the path or URI the app gave, or the name of the file descriptor it gave
        String name = ReflectionHelpers.getField(source, "dataSource");
        if (name.startsWith(DESCRIPTOR) || name.startsWith("http://") || name.startsWith("https://")) {
            return new ShadowMediaPlayer.MediaInfo(UNKNOWN_LENGTH_MS, 0);
        }
        File file = new File(name.startsWith("file:") ? Uri.parse(name).getPath() : name);
        return file.isFile() ? new ShadowMediaPlayer.MediaInfo(length(file), 0) : null;
    }

    private static int length(File file) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
            float rate = format.getFormat().getFrameRate();
            if (format.getFrameLength() > 0 && rate > 0) {
                return (int) Math.ceil(format.getFrameLength() * 1000.0 / rate);
            }
        } catch (UnsupportedAudioFileException | IOException e) {
            // not a format the JDK reads
        }
        return UNKNOWN_LENGTH_MS;
    }
}

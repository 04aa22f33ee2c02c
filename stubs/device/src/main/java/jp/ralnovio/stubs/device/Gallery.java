/*
 * Device stand-in: the other apps that answer the app's requests for a result, a gallery
 * (ACTION_PICK, ACTION_GET_CONTENT) and a camera (IMAGE_CAPTURE), also as the choices of a chooser
 * (ACTION_CHOOSER: EXTRA_INTENT and EXTRA_INITIAL_INTENTS). Such a request waits for the user:
 * 'pick <file>' answers it as the gallery does, RESULT_OK with the file as a content://media URI of the
 * device's media store (MediaStoreStandIn, whose _data is the file's path); 'pick camera <file>' as the
 * camera does, the file written to the request's EXTRA_OUTPUT (RESULT_OK, no data; without an
 * EXTRA_OUTPUT the file's media URI); 'back' cancels it (RESULT_CANCELED).
 */
package jp.ralnovio.stubs.device;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

final class Gallery {

    /** Hands the result to the app's activity that waits for it. */
    interface Answer {
        void give(int resultCode, Intent data);
    }

    private final PrintStream out;
    private Application app;
    private MediaStoreStandIn media;
    private Intent request;
    private Answer answer;

    Gallery(PrintStream out) {
        this.out = out;
    }

    /** The device's media store, for the app's ContentResolver. */
    void install(Application app) {
        this.app = app;
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /** Keeps a request that the gallery or the camera answers, for the user; false for any other request. */
    boolean await(Intent intent, Answer answer) {
        if (choice(intent, false) == null && choice(intent, true) == null) {
            return false;
        }
        cancel();
        request = intent;
        this.answer = answer;
        out.println("[device] the app asks another app for a file (" + intent.getAction()
                + "): 'pick <file>' as the gallery, 'pick camera <file>' as the camera, 'back' cancels");
        return true;
    }

    /** Cancels the waiting request; false when none waits. */
    boolean cancel() {
        if (answer == null) {
            return false;
        }
        out.println("[device] the other app is left: RESULT_CANCELED");
        finish(Activity.RESULT_CANCELED, null);
        return true;
    }

    /** pick [camera] <file> */
    void pick(List<String> args) throws IOException {
        boolean camera = args.size() > 2 && args.get(1).equals("camera");
        if (args.size() < 2 || (camera && args.size() < 3)) {
            out.println("[device] usage: pick [camera] <file>");
            return;
        }
        if (answer == null) {
            out.println("[device] no app waits for a file");
            return;
        }
        File file = new File(args.get(camera ? 2 : 1));
        Intent chosen = choice(request, camera);
        if (!file.isFile()) {
            out.println("[device] no file " + file);
            return;
        }
        if (chosen == null) {
            out.println("[device] the request offers no " + (camera ? "camera" : "gallery"));
            return;
        }
        Uri output = camera ? (Uri) chosen.getParcelableExtra(MediaStore.EXTRA_OUTPUT) : null;
        Intent data = null;
        if (output != null) {
            try (OutputStream o = app.getContentResolver().openOutputStream(output)) {
                Files.copy(file.toPath(), o);
            }
        } else {
            data = new Intent().setData(media.add(file, collection(chosen, file)));
        }
        out.println("[device] " + (camera ? "the camera" : "the gallery") + " gives " + file
                + (output != null ? " (written to " + output + ")" : " as " + data.getData()) + ": RESULT_OK");
        finish(Activity.RESULT_OK, data);
    }

    private void finish(int resultCode, Intent data) {
        Answer a = answer;
        answer = null;
        request = null;
        a.give(resultCode, data);
    }

    /** The gallery's (camera false) or the camera's intent of a request: itself or one of a chooser's. */
    private static Intent choice(Intent intent, boolean camera) {
        List<Intent> options = new ArrayList<>();
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (target != null) {
                options.add(target);
            }
            Parcelable[] initial = intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
            for (int i = 0; initial != null && i < initial.length; i++) {
                options.add((Intent) initial[i]);
            }
        } else {
            options.add(intent);
        }
        for (Intent o : options) {
            String action = o.getAction();
            if (camera ? MediaStore.ACTION_IMAGE_CAPTURE.equals(action)
                    : Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
                return o;
            }
        }
        return null;
    }

    /** The media collection of the picked file: the one the request names, else the file's kind's. */
    private static Uri collection(Intent chosen, File file) {
        Uri asked = chosen.getData();
        if (asked != null && MediaStore.AUTHORITY.equals(asked.getAuthority())) {
            return asked;
        }
        String type = String.valueOf(URLConnection.guessContentTypeFromName(file.getName()));
        return type.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : type.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : type.startsWith("audio/") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Files.getContentUri("external");
    }
}

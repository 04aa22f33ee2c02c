/*
 * Device stand-in: the device's media store (authority "media") as the app's ContentResolver reaches it.
 * Its rows are the files a gallery or a camera (Gallery) handed to the app, each
 * content://media/external/<images|video|audio>/media/<id>: query answers the columns asked (_id, _data,
 * _display_name, mime_type, _size) for a row, openFile opens the row's file. insert into the images
 * (a camera's output, made before the capture) adds a row for a new file in the external storage's
 * Pictures folder, which the camera then writes through openFile.
 */
package jp.ralnovio.stubs.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MediaStoreStandIn extends ContentProvider {

    private static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE};

    private final Map<Long, File> files = new LinkedHashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A row for the file in the collection (e.g. MediaStore.Images.Media.EXTERNAL_CONTENT_URI); its URI. */
    synchronized Uri add(File file, Uri collection) {
        long id = files.size() + 1;
        files.put(id, file.getAbsoluteFile());
        return ContentUris.withAppendedId(collection, id);
    }

    private synchronized File file(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? files.get(Long.parseLong(last)) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        File file = file(uri);
        if (file != null) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case MediaStore.MediaColumns._ID: row[i] = ContentUris.parseId(uri); break;
                    case MediaStore.MediaColumns.DATA: row[i] = file.getPath(); break;
                    case MediaStore.MediaColumns.DISPLAY_NAME: row[i] = file.getName(); break;
                    case MediaStore.MediaColumns.MIME_TYPE: row[i] = getType(uri); break;
                    case MediaStore.MediaColumns.SIZE: row[i] = file.length(); break;
                    default: break;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = file(uri);
        return file == null ? null : URLConnection.guessContentTypeFromName(file.getName());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
            return null;
        }
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        synchronized (this) {
            return add(new File(pictures, "IMG_" + (files.size() + 1) + ".jpg"), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        if (!mode.equals("r")) {
            file.getParentFile().mkdirs();
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}

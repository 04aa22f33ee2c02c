/*
 * Serves a content's extracted files to other apps as read-only content URIs, and only until the
 * static expiry time. openFile and query both resolve the URI through getFile. getFile checks the
 * expiry, checks that the path has exactly two segments, and checks that the canonical file lies
 * inside that content's cache directory. insert, delete and update always throw, so nothing can be
 * written through this provider. A sender must set expired before handing out a URI, because every
 * request is refused while it is null.
 */
package jp.ralnovio.abook.abv.launcher.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;

/**
 * メールに添付したコンテンツのPDFを、受け取ったアプリに読み取り専用で渡すプロバイダ。
 * <p>
 * URIは content://（パッケージ名）.pdffileprovider/（コンテンツID）/（ファイル名）で、
 * コンテンツの展開先のファイルを返します。送信時に設定する有効期限（expired）を過ぎると渡しません。
 */
public class PDFFileProvider extends ContentProvider {
	private static final String TAG = "PDFFileProvider";

	/** 添付ファイルを渡せる期限（送信時に設定） */
	public static Date expired;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = getFile(uri);
		// The requested mode is ignored, so even a "w" or "rw" request gets a descriptor opened
		// read-only.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = getFile(uri);
		// A null projection falls back to display name and size, the two columns OpenableColumns
		// defines.
		String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
		MatrixCursor cursor = new MatrixCursor(columns);
		Object[] row = new Object[columns.length];
		for (int i = 0; i < columns.length; i++) {
			// Any requested column other than name or size stays null in the row. For example,
			// {DISPLAY_NAME, "foo"} yields {file name, null}.
			if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
				row[i] = file.getName();
			} else if (OpenableColumns.SIZE.equals(columns[i])) {
				row[i] = file.length();
			}
		}
		// Exactly one row is returned for the single file the URI names.
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// Always the PDF type, without checking the URI or the expiry.
		return "application/pdf";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}

	/**
	 * URIのファイル。期限切れ、形式違い、コンテンツの外を指す場合は見つからない扱いにします。
	 */
	private File getFile(Uri uri) throws SecurityException {
		// Expiry is checked before the path, so an expired link fails even when the file exists.
		// after() is strict, so a request at exactly the expiry instant still passes.
		if (expired == null || new Date().after(expired)) {
			throw new SecurityException("expired. uri=" + uri);
		}
		List<String> segments = uri.getPathSegments();
		// For example, /123/doc.pdf gives ["123", "doc.pdf"]. Both /123 and /123/sub/doc.pdf are
		// rejected.
		if (segments.size() != 2) {
			throw new IllegalArgumentException("invalid uri. " + uri);
		}
		// A non-numeric first segment makes Long.parseLong throw NumberFormatException.
		long contentId = Long.parseLong(segments.get(0));
		File dir = new File(ABVEnvironment.getInstance().getContentCacheDirectoryPath(contentId));
		File file = new File(dir, segments.get(1));
		try {
			// Adding the separator to the prefix rejects "../" escapes and sibling directories.
			// For example, a directory /c/12 must not accept /c/123/x. isFile additionally rejects
			// directories and missing files.
			if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator) || !file.isFile()) {
				throw new IllegalArgumentException("file not found. " + uri);
			}
		} catch (IOException e) {
			Logger.e(TAG, "getCanonicalPath failed. " + uri, e);
			throw new IllegalArgumentException("file not found. " + uri);
		}
		return file;
	}
}

/*
 * Reads and writes per-page marking images as PNG files named after the page number, with two
 * possible copies per content: a saved one under the content's marking directory that has a
 * matching row in the marking DAO, and a remote one under a separate directory that has no row.
 * loadMarking checks the remote file before the saved one. saveMarking writes or deletes the saved
 * file and then inserts, updates or deletes its row to match. copyMarkingFile carries saved files
 * and their rows over to another content. deleteRemoteMarkingFile drops the whole remote directory
 * at once.
 */
package jp.ralnovio.abook.abv.cl.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentMarkingDao;
import jp.ralnovio.abook.abv.bl.dto.ContentMarkingDto;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.FileUtil;

/**
 * ページのマーキング画像（ページ番号.png）を扱います。
 * <p>
 * 保存したマーキングはコンテンツのマーキングディレクトリに置き、t_content_marking に記録します。
 * ミーティングで受け取り、保存の指示がなかったマーキングはリモート用ディレクトリに置き、
 * コンテンツを閉じるときに削除します。
 */
public class ContentMarkingFileHelper {
	private static final String TAG = "ContentMarkingFileHelper";

	/**
	 * Looked up once per helper instance and shared by every method that reads or writes marking
	 * rows.
	 */
	private final ContentMarkingDao mContentMarkingDao = AbstractDao.getDao(ContentMarkingDao.class);

	/**
	 * The file name comes only from the page number, so page 3 of any content is "3.png" inside
	 * that content's directory.
	 */
	public String getMarkingFilePath(long contentId, int pageNum) {
		return ABVEnvironment.getInstance().getContentMarkingDirectoryPath(contentId, true) + "/" + getFileName(pageNum);
	}

	public String getRemoteMarkingFilePath(long contentId, int pageNum) {
		return ABVEnvironment.getInstance().getContentRemoteMarkingDirectoryPath(contentId, true) + "/" + getFileName(pageNum);
	}

	/**
	 * マーキング画像を読みます。ミーティングで受け取ったものがあればそちらを優先します。
	 * @return ない場合はnull
	 */
	public Bitmap loadMarking(long contentId, int pageNum) {
		String remotePath = getRemoteMarkingFilePath(contentId, pageNum);
		if (FileUtil.exists(remotePath)) {
			// If the remote file exists but cannot be decoded, decodeFile returns null and the
			// saved file is not tried.
			return BitmapFactory.decodeFile(remotePath);
		}
		String path = getMarkingFilePath(contentId, pageNum);
		if (FileUtil.exists(path)) {
			return BitmapFactory.decodeFile(path);
		}
		return null;
	}

	/**
	 * マーキングを保存して記録します。bitmapがnull（何も描かれていない）の場合は保存済みのマーキングを削除します。
	 */
	public void saveMarking(long contentId, int pageNum, Bitmap bitmap) throws IOException {
		String path = getMarkingFilePath(contentId, pageNum);
		// The row is read before the null check so that both the delete branch and the write
		// branch know whether a record already exists.
		ContentMarkingDto dto = mContentMarkingDao.getMarking(contentId, pageNum);
		if (bitmap == null) {
			// The file is deleted even when no row exists, so a file left without a record is
			// removed too.
			FileUtil.delete(path);
			if (dto != null) {
				mContentMarkingDao.deleteMarking(contentId, pageNum);
			}
			return;
		}
		// The file is written before the row is touched, so an IOException from writing leaves the
		// row as it was.
		writePng(bitmap, path);
		Date now = DateTimeUtil.getCurrentUTCDate();
		if (dto == null) {
			dto = new ContentMarkingDto();
			dto.contentId = contentId;
			dto.pageNum = pageNum;
			// A new row gets a random UUID and equal insert and update times; later saves of the
			// same page only move updateDate.
			dto.markingId = UUID.randomUUID().toString();
			dto.fileName = getFileName(pageNum);
			dto.insertDate = now;
			dto.updateDate = now;
			mContentMarkingDao.insertMarking(dto);
		} else {
			dto.updateDate = now;
			mContentMarkingDao.updateMarking(dto);
		}
	}

	/**
	 * ミーティングで受け取ったマーキングを、閲覧中だけの画像として保存します。
	 */
	public void saveRemoteMarking(long contentId, int pageNum, Bitmap bitmap) throws IOException {
		// Remote markings have no row, so only the file is written or removed.
		String path = getRemoteMarkingFilePath(contentId, pageNum);
		if (bitmap == null) {
			FileUtil.delete(path);
			return;
		}
		writePng(bitmap, path);
	}

	/**
	 * ミーティングで受け取ったマーキングを全て削除します。
	 */
	public void deleteRemoteMarkingFile(long contentId) {
		// Removes every remote page of the content in one call rather than page by page.
		FileUtil.delete(ABVEnvironment.getInstance().getContentRemoteMarkingDirectoryPath(contentId, false));
	}

	/**
	 * 保存したマーキングを別のコンテンツへコピーします（画像と記録）。
	 */
	public void copyMarkingFile(long srcContentId, long distContentId) throws IOException {
		File srcDir = ABVEnvironment.getInstance().getContentMarkingDirectory(srcContentId, false);
		// listFiles returns null when the directory does not exist or cannot be read, and then
		// there is nothing to copy.
		File[] files = srcDir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName();
			// Only names made of digits plus ".png" are taken, e.g. "12.png" gives page 12, while
			// "a.png" or "12.png.bak" are skipped, as is a page with no source row.
			if (!name.matches("\\d+\\.png")) {
				continue;
			}
			int pageNum = Integer.parseInt(name.substring(0, name.length() - ".png".length()));
			ContentMarkingDto src = mContentMarkingDao.getMarking(srcContentId, pageNum);
			if (src == null) {
				continue;
			}
			// The image is copied first; then the destination gets a new row, or its existing row
			// takes the source's updateDate.
			FileUtil.copy(file.getPath(), getMarkingFilePath(distContentId, pageNum), true);
			ContentMarkingDto dist = mContentMarkingDao.getMarking(distContentId, pageNum);
			if (dist == null) {
				// The source DTO object itself is inserted with only contentId switched, so its
				// markingId, fileName and dates are carried over unchanged.
				src.contentId = distContentId;
				mContentMarkingDao.insertMarking(src);
			} else {
				dist.updateDate = src.updateDate;
				mContentMarkingDao.updateMarking(dist);
			}
			Logger.d(TAG, "copyMarkingFile page=%s %s -> %s", pageNum, srcContentId, distContentId);
		}
	}

	private static String getFileName(int pageNum) {
		return pageNum + ".png";
	}

	/**
	 * Creates the parent directories first; PNG is lossless, so the quality value 100 has no
	 * effect, and the stream is closed in finally even if compress throws.
	 */
	private static void writePng(Bitmap bitmap, String path) throws IOException {
		FileUtil.createParentDirectory(path);
		FileOutputStream out = new FileOutputStream(path);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}

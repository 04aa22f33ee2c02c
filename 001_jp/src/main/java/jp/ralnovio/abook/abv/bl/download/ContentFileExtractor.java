/*
 * Unpacks content zips into each content's resource directory and builds the per-content cache
 * that viewing reads from. initializeContent replaces the resources from a downloaded zip.
 * configureContent, doContentResource and getContentCacheDirWithExtract then reach extractCache.
 * Under content protection extractCache copies the resources into a separate cache directory, and
 * in every case it expands each top-level x.zip into x/ and writes a .extracted marker. While the
 * marker exists, later calls return at once; removeContentCash deletes it. getPassword picks the
 * password: an explicit one first, then a fixed default for abk files, then a ZipKey value from
 * the content id.
 */
package jp.ralnovio.abook.abv.bl.download;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.client.json.content.ContentJSON;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.zip.ZipKey;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentLogic;
import jp.ralnovio.adf.util.FileUtil;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

/**
 * コンテンツのzipの展開と、閲覧用のキャッシュディレクトリの準備を行うクラス。
 * <ul>
 * <li>サーバーのzip（コンテンツ情報、資材、詳細、プロジェクトのファイル）は、暗号化されている場合
 * ZipKey でコンテンツIDから作ったパスワードで展開する。</li>
 * <li>資材は資材ディレクトリ（resources）に展開し、閲覧用のキャッシュディレクトリでは資材の中の
 * zip（HTML、パノラマ、アンケート、タスクなど x.zip）を x/ に展開する。コンテンツ保護がない場合、
 * キャッシュディレクトリは資材ディレクトリそのもの。</li>
 * </ul>
 */
public class ContentFileExtractor {
	private static final String TAG = "ContentFileExtractor";

	/** キャッシュの展開が完了したことを示すファイル */
	private static final String ExtractCompletedFileName = ".extracted";
	/** ガイドPDFのファイル名 */
	private static final String GuidePDFFileName = "ABookCheckManual.pdf";

	/**
	 * Created lazily by getInstance. The class has no other mutable fields, so the extraction
	 * methods share state only through the file system.
	 */
	private static ContentFileExtractor instance;

	private ContentFileExtractor() {
	}

	public static ContentFileExtractor getInstance() {
		if (instance == null) {
			synchronized (ContentFileExtractor.class) {
				if (instance == null) {
					instance = new ContentFileExtractor();
				}
			}
		}
		return instance;
	}

	/**
	 * サーバーのzipを展開する。
	 * @param contentId コンテンツID（パスワードの元）
	 * @param zipFilePath zipファイル
	 * @param outputPath 展開先ディレクトリ
	 */
	public void extractZipFile(long contentId, String zipFilePath, String outputPath) throws ZipException, IOException, NoSuchAlgorithmException {
		extractZipFile(contentId, zipFilePath, outputPath, null, true);
	}

	/**
	 * zipを展開する。
	 * @param contentId コンテンツID
	 * @param zipFilePath zipファイル
	 * @param outputPath 展開先ディレクトリ
	 * @param password パスワード（null の場合は isContentZip に従う）
	 * @param isContentZip サーバーのzipの場合true（パスワードはコンテンツIDから作る）、
	 *                     abkファイルの場合false（パスワードが無ければ既定のパスワード）
	 */
	public void extractZipFile(long contentId, String zipFilePath, String outputPath, String password, boolean isContentZip) throws ZipException, IOException, NoSuchAlgorithmException {
		Logger.d(TAG, "extractZipFile contentId=%s, zip=%s, output=%s", contentId, zipFilePath, outputPath);
		ZipFile zipFile = new ZipFile(zipFilePath);
		// Fails with a ZipException when the file is not a valid zip, before the output directory
		// is created.
		if (!zipFile.isValidZipFile()) {
			throw new ZipException("invalid zip file. " + zipFilePath);
		}
		// A password is set only for encrypted archives, and plain zips extract without one.
		if (zipFile.isEncrypted()) {
			zipFile.setPassword(getPassword(contentId, password, isContentZip).toCharArray());
		}
		// The target is created if needed but not emptied here. initializeContent and extractCache
		// delete it beforehand.
		FileUtil.createNewDirectory(outputPath);
		zipFile.extractAll(outputPath);
	}

	/**
	 * abkファイルのパスワードを確認する。
	 * @param zipFilePath abkファイル
	 * @param outputPath 確認用に1ファイル展開するディレクトリ（失敗した場合は消す）
	 * @param password 入力されたパスワード（null の場合は既定のパスワード）
	 * @return 暗号化されていない、またはパスワードが合っている場合true
	 */
	public boolean checkPassword(String zipFilePath, String outputPath, String password) throws ZipException, IOException, NoSuchAlgorithmException {
		ZipFile zipFile = new ZipFile(zipFilePath);
		if (!zipFile.isValidZipFile()) {
			throw new ZipException("invalid zip file. " + zipFilePath);
		}
		if (!zipFile.isEncrypted()) {
			return true;
		}
		// contentId -1 and isContentZip false make getPassword return the given password or the
		// abk default, never a key from the content id.
		zipFile.setPassword(getPassword(-1, password, false).toCharArray());
		// Extracting one real file is enough to test the password. Directories are skipped, the
		// first file entry decides the result, and an archive holding only directories counts as
		// passing.
		for (FileHeader header : zipFile.getFileHeaders()) {
			if (header.isDirectory()) {
				continue;
			}
			try {
				zipFile.extractFile(header, outputPath);
				return true;
			} catch (ZipException e) {
				// A wrong password may leave a partial file, so that file is deleted. Any other
				// zip error is passed to the caller.
				if (e.getType() == ZipException.Type.WRONG_PASSWORD) {
					FileUtil.delete(outputPath + File.separator + header.getFileName());
					return false;
				}
				throw e;
			}
		}
		return true;
	}

	/**
	 * ダウンロードした資材zipを資材ディレクトリに展開する（古い資材とキャッシュは消す）。
	 * @param contentId コンテンツID
	 * @param downloadFileName ダウンロード中のファイル
	 * @param outputFileName ダウンロードが終わったファイル
	 * @param content コンテンツ（resourcePath が展開先）
	 */
	public void initializeContent(long contentId, String downloadFileName, String outputFileName, ContentDto content) throws ZipException, IOException, NoSuchAlgorithmException {
		// Uses the finished file when it exists, and otherwise the file still under its download
		// name.
		String zipFilePath = (outputFileName != null && FileUtil.exists(outputFileName)) ? outputFileName : downloadFileName;
		String resourcePath = content.resourcePath != null ? content.resourcePath : ABVEnvironment.getInstance().getContentResourcesDirectoryPath(contentId, false);

		// The cache is removed first so no .extracted marker is left for the old resources. The
		// resource directory is then emptied so only the new zip's files remain.
		removeContentCash(contentId);
		FileUtil.delete(resourcePath);
		extractZipFile(contentId, zipFilePath, resourcePath);
	}

	/**
	 * ダウンロードが終わったコンテンツを閲覧できるようにする（キャッシュを準備する）。
	 */
	public void configureContent(long contentId) throws ZipException, IOException, NoSuchAlgorithmException {
		// Uses the default resource directory for the id, not ContentDto.resourcePath.
		doContentResource(contentId, ABVEnvironment.getInstance().getContentResourcesDirectoryPath(contentId, false));
	}

	/**
	 * 資材ディレクトリに置かれた資材からキャッシュを作り直す。
	 * @param contentId コンテンツID
	 * @param resourceDirectory 資材ディレクトリ
	 */
	public void doContentResource(long contentId, String resourceDirectory) throws ZipException, IOException, NoSuchAlgorithmException {
		removeContentCash(contentId);
		extractCache(contentId, resourceDirectory);
	}

	/**
	 * 閲覧用のキャッシュディレクトリを取得する。展開されていない場合は展開する。
	 * @return キャッシュディレクトリ、資材が無い場合や展開に失敗した場合null
	 */
	public String getContentCacheDirWithExtract(long contentId) {
		try {
			// Any failure, including a missing digest algorithm, is logged and returned as null,
			// so callers need only a null check.
			return extractCache(contentId, ABVEnvironment.getInstance().getContentResourcesDirectoryPath(contentId, false));
		} catch (Exception e) {
			Logger.e(TAG, "extract content cache failed. contentId=" + contentId, e);
			return null;
		}
	}

	/**
	 * キャッシュの展開が完了しているか
	 */
	public boolean isCompleteContentExtract(long contentId) {
		return new File(ABVEnvironment.getInstance().getContentCacheDirectoryPath(contentId), ExtractCompletedFileName).exists();
	}

	/**
	 * コンテンツのキャッシュを消す。コンテンツ保護がある場合はキャッシュディレクトリごと、無い場合は
	 * 資材の中のzipから展開したディレクトリを消す（資材は残す）。
	 */
	public synchronized void removeContentCash(long contentId) {
		ABVEnvironment env = ABVEnvironment.getInstance();
		String cacheDirectory = env.getContentCacheDirectoryPath(contentId);
		// Under protection the cache is a separate copy and the whole directory can go. Otherwise
		// the cache is the resource directory, so only the marker and each x/ expanded from an
		// x.zip are removed, and the zips stay for re-extraction.
		if (env.isContentProtected) {
			FileUtil.delete(cacheDirectory);
			return;
		}
		FileUtil.delete(new File(cacheDirectory, ExtractCompletedFileName).getPath());
		File[] files = new File(cacheDirectory).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile() && file.getName().toLowerCase().endsWith(".zip")) {
					FileUtil.delete(new File(cacheDirectory, FileUtil.getFilenameWithoutExt(file.getName())).getPath());
				}
			}
		}
	}

	/**
	 * 全コンテンツのキャッシュを消す。
	 */
	public synchronized void removeAllContentCash() {
		ABVEnvironment env = ABVEnvironment.getInstance();
		// Under protection the caches are subdirectories of cacheDirectory. Otherwise they are the
		// content directories, found as siblings of content 0's directory.
		File parent = env.isContentProtected ? new File(env.cacheDirectory) : new File(env.getContentDirectoryPath(0, false)).getParentFile();
		File[] dirs = parent == null ? null : parent.listFiles();
		if (dirs != null) {
			for (File dir : dirs) {
				// Only directories named entirely by digits, such as 123, are taken as content
				// ids, and every other entry is ignored.
				if (dir.isDirectory() && dir.getName().matches("\\d+")) {
					removeContentCash(Long.parseLong(dir.getName()));
				}
			}
		}
	}

	/**
	 * PDFコンテンツのPDFファイルのパスを取得する。
	 * @return PDFファイル、無い場合null
	 */
	public String getPdfPath(long contentId) throws IOException {
		String cacheDirectory = getContentCacheDirWithExtract(contentId);
		// The cache is resolved first and extracted if needed. A null directory gives a null JSON
		// and so a null path.
		ContentJSON json = getContentJSON(cacheDirectory, contentId);
		if (json == null || !json.isPdf()) {
			return null;
		}
		String path = cacheDirectory + "/" + json.getPdfFileName();
		return FileUtil.exists(path) ? path : null;
	}

	/**
	 * 動画コンテンツの動画ファイルのパスを取得する。
	 * @return 動画ファイルのリスト（動画コンテンツでない場合は空）
	 */
	public List<String> getMoviePathList(long contentId) throws IOException {
		List<String> result = new ArrayList<String>();
		String cacheDirectory = getContentCacheDirWithExtract(contentId);
		ContentJSON json = getContentJSON(cacheDirectory, contentId);
		// At most one path is returned: the file named in the content JSON, and only when it
		// exists on disk.
		if (json != null && ContentJSON.KEY_MOVIE_TYPE.equals(json.getContentType())) {
			String path = cacheDirectory + "/" + json.getFileName();
			if (FileUtil.exists(path)) {
				result.add(path);
			}
		}
		return result;
	}

	/**
	 * ガイドPDFを置くパスを取得する（キャッシュディレクトリに作る）。
	 */
	public String getGuidePDFFilePath(long contentId) {
		String cacheDirectory = ABVEnvironment.getInstance().getContentCacheDirectoryPath(contentId);
		// The directory is created so the PDF can be written there. Under protection
		// removeContentCash deletes it together with the cache.
		FileUtil.createNewDirectory(cacheDirectory);
		return cacheDirectory + "/" + GuidePDFFileName;
	}

	private synchronized String extractCache(long contentId, String resourceDirectory) throws ZipException, IOException, NoSuchAlgorithmException {
		ABVEnvironment env = ABVEnvironment.getInstance();
		// Without resources there is nothing to cache, and null reaches callers of
		// getContentCacheDirWithExtract.
		if (!new File(resourceDirectory).isDirectory()) {
			Logger.w(TAG, "resource directory not found. contentId=%s, path=%s", contentId, resourceDirectory);
			return null;
		}
		String cacheDirectory = env.getContentCacheDirectoryPath(contentId);
		// The marker shows that an earlier run finished, so expansion is skipped.
		if (isCompleteContentExtract(contentId)) {
			return cacheDirectory;
		}

		if (env.isContentProtected) {
			// 保護されたコンテンツは資材をキャッシュディレクトリにコピーしてから展開する
			FileUtil.delete(cacheDirectory);
			FileUtil.copy(resourceDirectory, cacheDirectory, true);
		}

		// Only zips lying directly in the cache directory are expanded, not those in subfolders.
		// For example, x.zip becomes x/ after any old x/ is deleted.
		File[] files = new File(cacheDirectory).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile() && file.getName().toLowerCase().endsWith(".zip")) {
					String outputPath = new File(cacheDirectory, FileUtil.getFilenameWithoutExt(file.getName())).getPath();
					FileUtil.delete(outputPath);
					extractZipFile(contentId, file.getPath(), outputPath);
				}
			}
		}
		// The marker is written last, so an interrupted run leaves no marker and the next call
		// extracts again.
		FileUtil.createFile(new File(cacheDirectory, ExtractCompletedFileName).getPath(), "");
		Logger.d(TAG, "content cache extracted. contentId=%s, path=%s", contentId, cacheDirectory);
		return cacheDirectory;
	}

	private ContentJSON getContentJSON(String cacheDirectory, long contentId) throws IOException {
		if (cacheDirectory == null) {
			return null;
		}
		// Reader builds look up the content JSON by the CMS content id mapped from the local id.
		long jsonId = ABVEnvironment.getInstance().isReader ? ContentLogic.getCmsContentId(contentId) : contentId;
		return AbstractLogic.getLogic(ContentLogic.class).getContentInfoJson(cacheDirectory, jsonId);
	}

	/**
	 * 展開に使うパスワードを決める。
	 */
	private String getPassword(long contentId, String password, boolean isContentZip) throws NoSuchAlgorithmException {
		// The order is: an explicit password, then the abk default for zips that are not content
		// zips, then ZipKey from the content id with the matching prefix. In reader builds the
		// content id is first mapped to the CMS id.
		if (password != null) {
			return password;
		}
		if (!isContentZip) {
			return ABVEnvironment.AbkDefaultZipPassword;
		}
		ABVEnvironment env = ABVEnvironment.getInstance();
		if (env.isReader) {
			return ZipKey.getOutZipPassword(String.valueOf(ContentLogic.getCmsContentId(contentId)), ABVEnvironment.ZipPasswordPrefixForReader);
		}
		return ZipKey.getOutZipPassword(String.valueOf(contentId), ABVEnvironment.ZipPasswordPrefix);
	}
}

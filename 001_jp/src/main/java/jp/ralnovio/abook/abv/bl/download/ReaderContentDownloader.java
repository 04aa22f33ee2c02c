/*
 * Downloads reader content from a server download URL as up to three zip parts, chosen by the
 * filePattern query value: 1 for the content info, 3 for the PDF detail, and 2 for the main
 * content, which is handed to ContentDownloader. Each request carries a key made by encrypting the
 * current time in milliseconds, and the key is rebuilt on every call. downloadContent and
 * registrationDownloadContent both first run downloadContentInforAndContentDetail. That step
 * downloads and extracts the info zip, stores the ID mapping through ContentIdConvDao and, for PDF
 * content, fetches the detail zip. The first method then starts the full download, while the
 * second only reserves it. executeDownload reads that stored mapping back to build its pattern-2
 * URL.
 */
package jp.ralnovio.abook.abv.bl.download;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Locale;

import jp.ralnovio.abook.abv.bl.acms.client.AcmsClient;
import jp.ralnovio.abook.abv.bl.acms.client.json.reader.ReaderContentJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.reader.ReaderContentVersionJSON;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.ContentDownloadLogParameters;
import jp.ralnovio.abook.abv.bl.acms.type.ContentZipType;
import jp.ralnovio.abook.abv.bl.acms.type.DownloadStatusType;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.exception.ABVException;
import jp.ralnovio.abook.abv.bl.common.exception.ABVExceptionCode;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.util.SecurityUtil;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentIdConvDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.ContentIdConvDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentLogic;
import jp.ralnovio.adf.net.http.HttpDownloadState;
import jp.ralnovio.adf.net.http.HttpFileDownloader;
import jp.ralnovio.adf.net.http.HttpResponse;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.FileUtil;
import jp.ralnovio.adf.util.StringUtil;

public class ReaderContentDownloader {

	private static final String TAG = "ReaderContentDownloader";

	private static final String ENCRYPT_KEY = "YOUR_ENCRYPT_KEY";

	/**
	 * Created lazily by getInstance and shared by every caller; the fields below are filled once
	 * in the constructor from the other components' singletons.
	 */
	private static ReaderContentDownloader instance;

	private ContentDownloader contentDownloader;
	private ContentLogic contentLogic;

	private ContentDao contentDao;

	private ContentFileExtractor contentFileExtractor;

	private ABVDataCache cache;

	private ReaderContentDownloader(){
		contentDownloader = ContentDownloader.getInstance();
		contentLogic = AbstractLogic.getLogic(ContentLogic.class);
		contentDao = AbstractDao.getDao(ContentDao.class);

		contentFileExtractor = ContentFileExtractor.getInstance();

		cache = ABVDataCache.getInstance();
	}

	/**
	 * Double-checked locking: the unlocked null test skips the lock once the object exists, and
	 * the second test inside the lock stops two threads that both saw null from constructing
	 * twice. The lock is taken on ContentDownloader.class.
	 */
	public static ReaderContentDownloader getInstance() {
		if (instance == null) {
			synchronized (ContentDownloader.class) {
				if (instance == null) {
					instance = new ReaderContentDownloader();
				}
			}
		}
		return instance;
	}

	/**
	 * Builds the full-content URL (filePattern=2) from the ContentIdConvDto stored for
	 * dto.contentId, starts the download through ContentDownloader, and then sends a download log
	 * to the server with status Downloading.
	 */
	HttpFileDownloader executeDownload(ContentDto dto) throws AcmsException {
		ContentIdConvDao idao = AbstractDao.getDao(ContentIdConvDao.class);
		ContentIdConvDto iDto = idao.getDto(dto.contentId);

		// A fresh key per request, derived from the current time in milliseconds, so two calls
		// made at different moments send different keys.
		String key = SecurityUtil.getEncryptString(ENCRYPT_KEY, System.currentTimeMillis() + "", true);

		// For example, with cmsContentId 42 the query becomes
		// ?contentId=42&filePattern=2&key=<key>, appended to the stored downloadUrl.
		final String url = iDto.downloadUrl + "?contentId=" + iDto.cmsContentId + "&filePattern=2&key=" + key;
		HttpFileDownloader ret = contentDownloader.executeDownload(dto, url);

		// The login ID is passed as null. The resource version and device type let the server tell
		// which build of the content was fetched.
		ContentDownloadLogParameters param = new ContentDownloadLogParameters(null,//userLoginId
				dto.contentId, DateTimeUtil.getCurrentTimestamp(),
				dto.resourceVersion, ABVEnvironment.DeviceTypeId, DownloadStatusType.Downloading);
		// The download has already started at this point. A NetworkDisconnectedException while
		// logging is only logged, so the caller still gets the downloader; an AcmsException from
		// the log call propagates instead.
		try {
			AcmsClient.getInstance(cache.getUrlPath(),ABVEnvironment.getInstance().networkAdapter).contentDownloadLog(param);
		} catch (NetworkDisconnectedException e) {
			Logger.e(TAG, "contentDownloadLog " + param, e);
		}

		return ret;
	}

	/**
	 * Queries the given URL for the content's version, adds the key and the device's language to
	 * the query, and parses the response body into a ReaderContentVersionJSON.
	 */
	public ReaderContentVersionJSON getContentVersion(String url, long contentId) throws AcmsException, NetworkDisconnectedException{
		String key = SecurityUtil.getEncryptString(ENCRYPT_KEY, System.currentTimeMillis() + "", true);

		// The language comes from the JVM default locale, for example "ja" for a Japanese locale,
		// so the server can answer in that language.
		url = url + "?contentId=" + contentId + "&key=" + key + "&language=" + Locale.getDefault().getLanguage();

		HttpResponse hRes = AcmsClient.getInstance(ABVEnvironment.getInstance().networkAdapter).send(url, "", null);
		return new ReaderContentVersionJSON(hRes.httpResponseBody);
	}

	/**
	 * Unpacks the JSON fields and runs the full path: info, mapping, PDF detail, then an immediate
	 * content download.
	 */
	public void downloadContent(ReaderContentJSON json) throws Exception{
		downloadContent( json.siteId,
				json.cmsContentId ,
				json.downloadUrl ,
				json.contractId ,
				json.contractContentId,
				json.shortUrl);
	}

	/**
	 * Runs the same preparation as downloadContent, but queues the content with
	 * ContentDownloader.reserveDownload instead of starting the download.
	 */
	public void registrationDownloadContent(ReaderContentJSON json) throws Exception {
		long contentId = downloadContentInforAndContentDetail( json.siteId,
				json.cmsContentId ,
				json.downloadUrl ,
				json.contractId ,
				json.contractContentId,
				json.shortUrl);
		contentDownloader.reserveDownload(contentId, false);
	}

	/**
	 * Shared preparation step: it fetches and applies the info zip, upserts the ID mapping, and
	 * fetches the detail zip for PDF content. It returns the local content ID that both callers
	 * then pass on to ContentDownloader.
	 */
	private long downloadContentInforAndContentDetail(int siteId, long cmsContentId, String downloadUrl, int contractId, int contractContentId, String shortUrl) throws Exception{
		// Derives the local content ID from the pair of site ID and CMS content ID; the same pair
		// always yields the same ID for the DAO calls below.
		long contentId = ContentLogic.getReaderContentId(siteId, cmsContentId);
		// One key is built here and reused for both the pattern-1 and the pattern-3 URL.
		String key = SecurityUtil.getEncryptString(ENCRYPT_KEY, System.currentTimeMillis() + "", true);

		final String url_1 = downloadUrl + "?contentId=" + cmsContentId + "&filePattern=1&key=" + key;

		// Runs before the DAO reads below, so the content row they see is the one left after
		// saveContentInfo has processed the new info zip.
		downloadContentInfo(contentId, url_1);

		// 設定が無い場合は現在と同じにする
		if(contractContentId == -1){
			// A contractContentId of -1 means "keep the stored value", so it is taken from the
			// existing content row instead of being overwritten.
			ContentDto oldDto = contentDao.getContent(contentId);
			contractContentId = oldDto.contractContentId;
		}
		// Uses the seven-argument constructor, so targetAppVersion, exportDate and
		// cmsContentUpdateId stay null in the row that is inserted or updated.
		ContentIdConvDto cDto = new ContentIdConvDto(contentId, siteId, contractId, cmsContentId, contractContentId, downloadUrl, shortUrl);
		ContentIdConvDao idao = AbstractDao.getDao(ContentIdConvDao.class);
		idao.insertOrUpdateupdate(cDto);

		// This can be null, because downloadContentInfo logs extraction errors without throwing;
		// in that case the detail step is skipped.
		ContentDto contentDto = contentDao.getContent(contentId);
		if (contentDto != null) {
			if (contentDto.isPdf()) {
				// Pattern 3 is requested only for PDF content; other types have no detail zip
				// fetched here.
				final String url_3 = downloadUrl + "?contentId=" + cmsContentId + "&filePattern=3&key=" + key;
				downloadContentDetail(contentId, url_3);
			}
		}
		return contentId;
	}

	public void downloadContent(int siteId, long cmsContentId , String downloadUrl , int contractId , int contractContentId, String shortUrl) throws Exception{
		long contentId = downloadContentInforAndContentDetail(siteId, cmsContentId, downloadUrl, contractId,  contractContentId,  shortUrl);
		//全体版
		contentDownloader.download(contentId);

	}

	/**
	 * Downloads the info zip synchronously into the downloads directory, unpacks it over the
	 * content's main directory, and saves the parsed info. The content ID is marked as refreshing
	 * in ContentRefresher for the duration.
	 */
	public void downloadContentInfo(long contentId, String url) throws Exception {
		ABVEnvironment env = ABVEnvironment.getInstance();
		// For example, contentId 120 gives <downloads dir>/ContentInfo_120.zip.
		String outputFileName = String.format("%s/%s_%s.zip",
												env.getContentDownloadsDirectoryPath(), ContentZipType.ContentInfo.name(), contentId);

		ContentRefresher.getInstance().addRefreshingContentId(contentId);

		HttpFileDownloader downloader = null;
		Logger.d(TAG, "[url : %s], [contentId : %s]", url, contentId);
		downloader = new HttpFileDownloader(url, null, outputFileName);
		downloader.downloadSync();


		// When the download did not finish, the refreshing mark is cleared here, because the
		// throws below leave before the finally block that normally clears it.
		if (downloader.getState() != HttpDownloadState.finished) {
			ContentRefresher.getInstance().removeRefreshingContentId(contentId);
		}
		// A failed state rethrows the downloader's own error; any other state that is not finished
		// becomes a NetworkDisconnectedException below.
		if (downloader.getState() == HttpDownloadState.failed) {
			throw downloader.getError();
		}

		if (downloader.getState() != HttpDownloadState.finished) {
			Logger.e(TAG, "download failed. [url : %s], [contentId : %s] state=%s", url, contentId, downloader.getState());
			throw new NetworkDisconnectedException();
		}

		String path = "";
		try {
			path = ABVEnvironment.getInstance().getContentDirectoryPath(contentId, false);

			String directoryPath = path + File.separator;

			// Deletes only the files in the main directory before extraction, so files left over
			// from the previous version are not mixed with the new ones; contentFileExtractor's
			// cache for this content is dropped for the same reason.
			FileUtil.deleteFileOnly(directoryPath);//メインのフォルダのものを削除
			contentFileExtractor.removeContentCash(contentId);
			contentFileExtractor.extractZipFile(contentId, outputFileName, directoryPath);

			//資材から情報を取得
			contentLogic.saveContentInfo(directoryPath, contentId, false, false);

		}catch(Exception e){
			//コンテンツの照会時に例外が発生
			Logger.e("Can't extract zip file. detail : ", e);
		}finally{
			// Runs whether or not the extraction and the save succeeded, so the zip never stays in
			// the downloads directory after a finished download.
			FileUtil.delete(outputFileName);
			// The info is in (or failed): the content no longer counts as refreshing.
			ContentRefresher.getInstance().removeRefreshingContentId(contentId);
		}
	}


	/**
	 * Downloads the detail zip, unpacks it into the content's detail directory, and saves the
	 * detail through ContentLogic. Every exception is caught and logged inside the method, so
	 * callers do not see download or extraction failures.
	 */
	public void downloadContentDetail(long contentId, String url) throws MalformedURLException,InterruptedException, ABVException {
		ABVEnvironment env = ABVEnvironment.getInstance();
		String outputFileName = String.format("%s/%s_%s.zip", env.getContentDownloadsDirectoryPath(), ContentZipType.ContentDetail, contentId);
		Logger.d(TAG, "call api : getContentForAndroid [getContentInfoReader] " + url + " outputFilePath=" + outputFileName);

		HttpFileDownloader downloader = null;
		String directoryPath = null;
		String extractFile = null;

		try {

				downloader = new HttpFileDownloader(url, null, outputFileName);
				downloader.downloadSync();

			if (downloader.getState() != HttpDownloadState.finished) {
				// This is caught by the method's own catch block; directoryPath and extractFile
				// are still null at that point, so nothing is deleted there.
				throw new ABVException(ABVExceptionCode.C_E_CONTENT_1002, downloader.getError());
			}

			//資材から情報を取得
			String detailDirectoryPath = env.getContentDetailDirectoryPath(contentId, false);
				// Clears the old detail directory first, so the extracted files fully replace the
				// previous detail.
				FileUtil.delete(detailDirectoryPath);
				contentFileExtractor.extractZipFile(contentId, downloader.getOutputFileName(), detailDirectoryPath);
				extractFile = null;
				// Both paths are set only after extraction succeeds, so a failure in
				// saveContentDetail removes the new detail directory and the zip, while a failure
				// during extraction deletes neither.
				extractFile = downloader.getOutputFileName();
				// 展開後の失敗時のみ削除対象にする
				directoryPath = detailDirectoryPath;

			// On success the zip is deleted right after the save; the extracted directory is kept.
			contentLogic.saveContentDetail(contentId, directoryPath);
			FileUtil.delete(extractFile);
		} catch (Exception e) {
			// The blank checks skip cleanup for whatever paths were never set before the failure.
			Logger.e(TAG, "downloadContentDetailForReader failed", e);
			if (!StringUtil.isNullOrWhiteSpace(directoryPath)) {
				FileUtil.delete(directoryPath);
			}
			if (!StringUtil.isNullOrWhiteSpace(extractFile)) {
				FileUtil.delete(extractFile);
			}
		}
	}
}

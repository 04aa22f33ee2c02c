/*
 * Handles a scanned QR code string and picks what to do with it based on the app mode. In Reader
 * mode a URL on the repository host opens shared content, and any other URL offers to open it in a
 * browser. In business mode the content ID is taken from the URL and looked up locally, and a
 * shared alert dialog offers to download, resume, update or open it. Content IDs whose downloads
 * were started here are tracked, and the class stays registered as a download listener only while
 * that list is non-empty.
 */
package jp.ralnovio.abook.abv.ui.home.helper;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ralnovio.abook.abv.bl.acms.type.DownloadStatusType;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.download.ContentDownloadListener;
import jp.ralnovio.abook.abv.bl.download.ContentDownloader;
import jp.ralnovio.abook.abv.bl.download.ContentZipDownloadNotification;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVUIActivity;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.adf.net.http.HttpDownloadSimpleNotification;
import jp.ralnovio.adf.util.StringUtil;

public class ContentDownloadByQRCodeHelper implements ContentDownloadListener {

	/**
	 * One dialog is reused for every message, so each show method sets its message and buttons
	 * again before calling show.
	 */
	private ABookAlertDialog mAlertDialog;
	private ABVUIActivity mActivity;
	private static final String TAG = ContentDownloadByQRCodeHelper.class.getSimpleName();

	/**
	 * Created lazily in the business path before any download can start. It holds IDs this helper
	 * started downloading so that completion events for other content are ignored.
	 */
	private List<Long> contentIdList;
	private ContentDownloader contentDownloader = ContentDownloader.getInstance();

	/**
	 * コンストラクタ
	 *
	 * @param activity
	 */
	public ContentDownloadByQRCodeHelper(ABVUIActivity activity) {
		mActivity = activity;
		mAlertDialog = AlertDialogUtil.createABookAlertDialog(mActivity);
		mAlertDialog.setTitle(R.string.qr_code_reader_title);
	}

    /**
     * QRコードの読み込む
	 * @param urlCode URLコード
     *
     * */
	private void showResultQRCodeForReader(String urlCode) {
		if(isURLReaderFormat(urlCode)) {
			mActivity.contentOpenByShareUrl(urlCode, null, null, true);
		} else {
			showDisableURLMessageDialog(urlCode);
		}
	}

	/**
	 * コンテンツをダウンロードする
	 * @param contentId コンテンツID
	 * */
	private void downloadContent(long contentId) {

		// Registering before the download starts means no status notification for this content is
		// missed; adding the same listener again for a second download relies on the downloader's
		// own handling of duplicates.
		contentDownloader.addContentDownloadListener(this);

		mActivity.contentValidCheckAndDownload(contentId);
		contentIdList.add(contentId);
	}

	private void checkRemoveContentDownloadListener(long contentId) {
		// The argument is boxed to Long, so this removes the matching element, not an index; the
		// listener is dropped only after the last tracked ID is gone.
		contentIdList.remove(contentId);

		if(contentIdList.isEmpty()) {
			contentDownloader.removeContentDownloadListener(this);
		}
	}

	/**
	 * Resumes a paused download and tracks its ID the same way downloadContent does, so the same
	 * completion handling applies.
	 */
	private void resumeDownloadContent(ContentDto contentDto) {
		contentDownloader.addContentDownloadListener(this);

		mActivity.contentDownloadResume(contentDto);
		contentIdList.add(contentDto.contentId);
	}

	/**
	 * ダウンロードの可否を表示する
	 * @param contentId コンテンツID
	 * @return なし
	 */
	private void showDownloadDialog(final long contentId) {

		mAlertDialog.setMessage(R.string.no_content3);
		mAlertDialog.setNegativeButton(R.string.cancel, null);
		mAlertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downloadContent(contentId);
			}
		});
		mAlertDialog.show();
	}

	private void showDownloadContinueDialog(final ContentDto contentDto) {
		mAlertDialog.setMessage(R.string.continue_download);
		mAlertDialog.setNegativeButton(R.string.cancel, null);
		mAlertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				resumeDownloadContent(contentDto);
			}
		});
		mAlertDialog.show();
	}

	/**
	 * アップデートの可否を表示する
	 * @return なし
	 */
	private void showUpdateDialog(final ContentDto contentDto) {

		String message = String.format(mActivity.getResources().getString(R.string.reader_confirm_overwrite),
								contentDto.contentName);

		mAlertDialog.setMessage(message);
		mAlertDialog.setNegativeButton(R.string.cancel, null);
		// The neutral button opens the already downloaded version without updating it.
		mAlertDialog.setNeutralButton(R.string.open, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mActivity.startContentViewActivity(contentDto.contentId);

				dialog.dismiss();
			}
		});
		mAlertDialog.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downloadContent(contentDto.contentId);
			}
		});

		mAlertDialog.show();
	}

	private void showDownloadingWarningDialog() {
		mAlertDialog.setMessage(R.string.content_downloading);
		mAlertDialog.setPositiveButton(R.string.ok, null);
		mAlertDialog.show();
	}

	/**
	 * ビジネス向け：urlCodeの型を判定して結果を表示する
	 * @param urlCode urlCode URLコード
	 */
	private void showResultQRCodeForBiz(String urlCode) {
		if (isURLBizFormat(urlCode)) {

			// Only runs after isURLBizFormat has passed, so the ID capture group is present and
			// parsing cannot see a missing value.
			ContentDto contentDto = AbstractDao.getDao(ContentDao.class).getContent(getContentIdFromURLCode(urlCode));
			if (contentDto == null) {
				showContentNotExistDialog();
				return;
			} else {
				// The list must exist before any dialog button can start a download, because
				// downloadContent and the listener callbacks add to and read from it.
				if(contentIdList == null) {
					contentIdList = new ArrayList<Long> ();
				}
				//ダウンロード中フラグがある場合
				if (contentDto.downloadingFlg){
					// A content with the downloading flag set is either paused, which offers a
					// resume, or still running, which only shows a warning; neither case starts a
					// second download.
					if(contentDto.isDownloadPaused()) {
						showDownloadContinueDialog(contentDto);
					} else {
						showDownloadingWarningDialog();
					}
					return;
				}

				//ダウンロード済みでない場合
				if (!contentDto.downloadedFlg) {
					showDownloadDialog(contentDto.contentId);
					return;

				} else {
					//アップデートあり
					if (contentDto.updatedFlg) {
						showUpdateDialog(contentDto);

					} else {
						mActivity.startContentViewActivity(contentDto.contentId);
					}
				}
			}

		} else {
			showDisableURLMessageDialog(urlCode);
		}
	}

	/**
	 * QRコードが有効な内容の場合、対応した処理を呼び出す
	 * @param urlCode
	 * @return なし
	 */
	public void showResultQRCode(String urlCode) {

		//QR-Codeとして有効な内容か確認
		if (StringUtil.isNullOrEmpty(urlCode)) {
			return;
		}

		//ABookReaderの場合
		if (ABVEnvironment.getInstance().isReader) {
			showResultQRCodeForReader(urlCode);
		} else {
			//ビジネス向けの場合
			showResultQRCodeForBiz(urlCode);
		}
	}

	/**
	 * URLコードからコンテンツIDを抜き取る
	 * @param urlCode URLコード
	 * @return コンテンツID
	 */
	private long getContentIdFromURLCode(String urlCode) {
		// Group 1 of the business regex is the trailing digit run. For example, a URL ending in
		// "/open/uri/123" yields "123", which is trimmed and parsed to 123L.
		String contentId = StringUtil.extractRegexString(urlCode, getRegexForBiz(), 1);
		contentId = (contentId != null) ? contentId.trim() : null;
		return Long.parseLong(contentId);
	}

	/**
	 * URLコードの型を判定する正規表現
	 * @return 正規表現
	 */
	private String getRegexForBiz() {
		// Built from the server address plus the cached URL path, so it matches only URLs on the
		// configured server. Slashes and dots are escaped so that the dots in the host name match
		// literally; the digit group is anchored to the end of the string.
		String contentURL = ABVEnvironment.getInstance().acmsAddress + ABVDataCache.getInstance().getUrlPath() + "/open/uri/(\\d+$)";
		return "^" + contentURL.replace("/", "\\/").replace(".", "\\.");
	}

	/**
	 * ABookReader
	 * @return 正規表現
	 */
	private String getRegexForReader() {
		return "https?://([^/]+)/(.+)";
	}

	/**
	 * 無効なURLのメッセージダイアログ表示
	 *
	 * */
	private void showDisableURLMessageDialog(final String urlCode) {
		if(ABVEnvironment.getInstance().isReader) {
			// The scanned text is appended to the message so the user can see which URL would be
			// opened.
			mAlertDialog.setMessage(mActivity.getString(R.string.open_in_browser) + urlCode);
			mAlertDialog.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The raw scanned string becomes a VIEW intent, so the system picks the app
					// that handles the URL.
					Uri uri = Uri.parse(urlCode);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					mActivity.startActivity(intent);
				}
			});
			mAlertDialog.setNegativeButton(R.string.cancel, null);
		} else {
			mAlertDialog.setMessage(mActivity.getString(R.string.disable_qrcode) + urlCode);
			mAlertDialog.setPositiveButton(R.string.ok, null);
		}

		mAlertDialog.show();
	}

	private void showContentNotExistDialog() {
		mAlertDialog.setMessage(R.string.no_content);
		mAlertDialog.setPositiveButton(R.string.ok, null);
		mAlertDialog.show();
	}

	/**
	 * リポジトリーのFQDNだけに合致しているURLかを判定する
	 * URLがReader形式で、かつリポジトリーのFQDNのみ、該当コンテンツ開くように
	 * @param url URL
	 * @return リポジトリーのFQDNだけに合致しているURLの場合：true
	 * 		   リポジトリーのFQDNだけに合致していないURLの場合：false
	 */
	private boolean isURLReaderFormat(String url) {
		// Accepts only http or https on the configured repository host, followed by one path
		// segment of word characters, such as host plus "/abc123". Deeper paths or query strings
		// fail the end anchor.
		String regex = "^https?://" + mActivity.getString(R.string.repository_fqdn) + "/\\w+$";
		regex = regex.replace("/", "\\/").replace(".", "\\.");

		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(url);

		return matcher.find();
	}

	/**
	 * ACMS共通FQDNだけに合致しているURLかを判定する
	 * @param url URL
	 * @return ACMS共通FQDNだけに合致しているURLの場合：true
	 * 		   ACMS共通FQDNだけに合致していないURLの場合：false
	 */
	private boolean isURLBizFormat(String url) {
		// Uses the same pattern as getRegexForBiz but without a capture group, so the check and
		// the extraction agree on which URLs are valid.
		String contentURL = "^" + ABVEnvironment.getInstance().acmsAddress + ABVDataCache.getInstance().getUrlPath() + "/open/uri/\\d+$";
		contentURL = contentURL.replace("/", "\\/").replace(".", "\\.");

		Pattern pattern = Pattern.compile(contentURL);
		Matcher matcher = pattern.matcher(url);

		return matcher.find();
	}

	@Override
	public void onAuthenticationFailed() {}

	@Override
	public void onDownloadedContentDetail(HttpDownloadSimpleNotification n) {}

	@Override
	public void onRefreshedContent(boolean remoteContentExists, long contentId, Exception e) {
	}


	@Override
	public void onDownloadingContentZip(ContentZipDownloadNotification n) {

		// Any ending other than success drops the ID from tracking, so a cancelled, failed or
		// paused download does not keep the listener registered. A resume registers it again.
		if(n.downloadStatus == DownloadStatusType.Canceled
				|| n.downloadStatus == DownloadStatusType.Failed
				|| n.downloadStatus == DownloadStatusType.Paused
				|| n.downloadStatus == DownloadStatusType.AutoPaused) {

			// Callbacks may arrive off the UI thread. Posting to the UI thread keeps contentIdList
			// changes on the same thread as the dialog clicks that add to it.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					checkRemoveContentDownloadListener(n.contentId);
				}
			});
		} else if(n.downloadStatus == DownloadStatusType.Succeeded) {

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					boolean isAddContentFromOtherApp = false;
					// Only downloads started from a QR scan are acted on, and a match removes that
					// ID, which may also unregister the listener.
					for(Long contentId :contentIdList) {
						if(contentId == n.contentId) {
							isAddContentFromOtherApp = true;
							checkRemoveContentDownloadListener(contentId);
							break;
						}
					}

					// The viewer is opened only while the home screen is in front, so a finished
					// download does not interrupt another screen.
					if(ActivityHandlingHelper.getInstance().getCurrentActivity() instanceof HomeUIActivity) {
						if(isAddContentFromOtherApp) {
							mActivity.startContentViewActivity(n.contentId);
						}
					}
				}
			});

		}
	}
}

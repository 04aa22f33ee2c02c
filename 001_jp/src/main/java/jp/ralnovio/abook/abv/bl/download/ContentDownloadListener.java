package jp.ralnovio.abook.abv.bl.download;

import jp.ralnovio.adf.net.http.HttpDownloadSimpleNotification;

/**
 * コンテンツのダウンロード、コンテンツ一覧の更新の通知を受けるリスナー。
 */
public interface ContentDownloadListener {

	/**
	 * コンテンツ（資材zip）のダウンロード状況が変わった時に呼ばれる。
	 */
	void onDownloadingContentZip(ContentZipDownloadNotification notification);

	/**
	 * コンテンツ詳細のダウンロードが終わった時に呼ばれる（成功、失敗とも）。
	 * 追加情報はコンテンツID。
	 */
	void onDownloadedContentDetail(HttpDownloadSimpleNotification notification);

	/**
	 * コンテンツ一覧の更新（またはコンテンツ情報の取得）が終わった時に呼ばれる。
	 * @param success 成功した場合true
	 * @param contentId コンテンツID、一覧全体の場合-1
	 * @param e 失敗した場合の例外
	 */
	void onRefreshedContent(boolean success, long contentId, Exception e);

	/**
	 * 認証（セッション）が切れていた時に呼ばれる。
	 */
	void onAuthenticationFailed();
}

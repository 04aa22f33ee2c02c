package jp.ralnovio.abook.abv.ui.common.appinfo.options;

/**
 * Feature switches for the home, settings and viewer screens. Implementations use 1 for shown and
 * 0 for hidden. getLocationMode, getViewModeType and getHomeMenuDefault return mode values
 * instead. The QR switch is a boolean, and the two methods taking contentId may read that
 * content's records.
 */
public interface IOptions {
	
	/** 位置情報モードの設定 */
	int getLocationMode();
	
	/** 検索機能の使用可否 */
	int getHomeToolbarSearch();
	
	/** 編集機能の使用可否 */
	int getHomeToolbarEdit();
	
	/** フィルタ機能の使用可否 */
	int getHomeToolbarFilter();
	
	/** ソート機能の使用可否 */
	int getHomeToolbarSort();
	
	/** 設定画面の使用可否 */
	int getHomeMenuSettting();
	
	/** お気に入りフィルタ機能の使用可否 */
	int getFilerFavorite();
	
	/** 未更新フィルタ機能の使用可否 */
	int getFilerUpdate();
	
	/** 動画種別フィルタ機能の使用可否 */
	int getFilerContentType();
	
	/** 表示モードの表示/非表示 */
	int getViewModeType();
	
	/** デフォルトで表示するホームメニュー */
	int getHomeMenuDefault();
	
	/** ランドスケープ ホーム画面左側のメニューバーの使用可否 */
	int getHomeLeftMenu();
	
	/** ランドスケープ ホーム画面右側のメニューバーの使用可否 */
	int getHomeRightMenu();
	
	/** ランドスケープ メニューバーの「並び替え」の使用可否 */
	int getHomeRightMenuSort();
	
	/** ポートレイト トップ画面の使用可否 */
	int getHomeMenuDashboard();
	
	/** 最新情報 */
	int getHomeMenuTop();
	
	/** グループ */
	int getHomeMenuGroup();
	
	/** カテゴリ */
	int getHomeMenuCategory();
	
	/** マイフォルダ */
	int getHomeMenuMyfolder();
	
	/** マイデータ */
	int getHomeMenuMydata();
	
	/** ミーティング */
	int getHomeMenuMeeting();
	
	/** 設定、全体設定 */
	int getSettingMenuGeneral();
	
	/** 設定、ビューア設定 */
	int getSettingMenuViewer();
	
	/** 設定、アカウント画面 */
	int getSettingMenuAccount();
	
	/** 設定、アプリケーション情報画面 */
	int getSettingMenuAppInfo();
	
	/** ログ情報出力画面 */
	int getSettingMenuLogInfo();
	
	/** 設定、ログアウト画面 */
	int getSettingMenuLogout();
	
	/** 設定・パスワード設定画面 */
	int getSettingMenuPasswordChange();
	
	/** 設定、バックアップ */
	int getSettingMenuBackup();
	
	/** エラー送信 */
	int getSettingMenuErrorSend();
	
	/** ビューア "アプリを閉じる" */
	int getViewerMenuExit();
	
	/** ビューア "閲覧履歴" */
	int getViewerMenuHistory();
	
	/** ビューア "目次" */
	int getViewerMenuIndex();
	
	/** ビューア "全文検索" */
	int getViewerMenuSearch();
	
	/** ビューア "共有" */
	int getViewerMenuShare(long contentId);
	
	/** ビューア "pdf:メール送信" */
	int getViewerMenuPdfSendMail(long contentId);
	
	/** ビューア "テキスト書き出し" */
	int getViewerMenuTextcopy();
	
	/** ビューア "カーソル" */
	int getViewerMenuCursor();
	
	/** ビューア "メモ" */
	int getViewerMenuMemo();
	
	/** ビューア "マーキング" */
	int getViewerMenuMarking();
	
	/** ビューア "ブックマーク" */
	int getViewerMenuBookmark();
	
	/** QRの有効・無効 */
	boolean getIsEnableQRCodeFlag();

	/* サイネージ同期 */
	int getSettingSignageSync();
	
	
}

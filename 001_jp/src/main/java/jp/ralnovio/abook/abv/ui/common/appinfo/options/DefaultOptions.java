/*
 * Fixed option set that reads no resources and no service options: nearly every query returns a
 * constant, and search, settings and latest information are among the few home items set to 1.
 * Only three answers vary. Text copy and marking return 1 in reader mode and 0 otherwise. Sharing
 * is decided per content by getContentShareVisibility in AbstractOptions.
 */
package jp.ralnovio.abook.abv.ui.common.appinfo.options;

import android.content.Context;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;

public class DefaultOptions extends AbstractOptions {

	public DefaultOptions(Context context) {
		super(context);
	}

	/** 位置情報モードの設定 */
	@Override
	public int getLocationMode() {
		return 0;
	}

	/** 検索機能の使用可否 */
	@Override
	public int getHomeToolbarSearch() {
		return 1;
	}

	/** 編集機能の使用可否 */
	@Override
	public int getHomeToolbarEdit() {
		return 0;
	}

	/** フィルタ機能の使用可否 */
	@Override
	public int getHomeToolbarFilter() {
		// The filter toolbar is 0, and the filter sub-options below return 0 directly rather than
		// deriving their value from this one as ABVFunctionOptions does.
		return 0;
	}

	/** ソート機能の使用可否 */
	@Override
	public int getHomeToolbarSort() {
		return 0;
	}

	/** 設定画面の使用可否 */
	@Override
	public int getHomeMenuSettting() {
		return 1;
	}

	/** お気に入りフィルタ機能の使用可否 */
	@Override
	public int getFilerFavorite() {
		return 0;
	}

	/** 未更新フィルタ機能の使用可否 */
	@Override
	public int getFilerUpdate() {
		return 0;
	}

	/** 動画種別フィルタ機能の使用可否 */
	@Override
	public int getFilerContentType() {
		return 0;
	}

	/** 表示モードの表示/非表示 */
	@Override
	public int getViewModeType() {
		// Always 2, the value the other option classes return only when the payment service option
		// is set.
		return 2;
	}

	/** デフォルトで表示するホームメニュー */
	@Override
	public int getHomeMenuDefault() {
		return 0;
	}

	/** ランドスケープ ホーム画面左側のメニューバーの使用可否 */
	@Override
	public int getHomeLeftMenu() {
		return 0;
	}

	/** ランドスケープ ホーム画面右側のメニューバーの使用可否 */
	@Override
	public int getHomeRightMenu() {
		return 0;
	}

	/** ランドスケープ メニューバーの「並び替え」の使用可否 */
	@Override
	public int getHomeRightMenuSort() {
		return 0;
	}

	/** ポートレイト トップ画面の使用可否 */
	@Override
	public int getHomeMenuDashboard() {
		return 0;
	}

	/** 最新情報 */
	@Override
	public int getHomeMenuTop() {
		return 1;
	}

	/** グループ */
	@Override
	public int getHomeMenuGroup() {
		return 0;
	}

	/** カテゴリ */
	@Override
	public int getHomeMenuCategory() {
		return 0;
	}

	/** マイフォルダ */
	@Override
	public int getHomeMenuMyfolder() {
		return 0;
	}

	/** マイデータ */
	@Override
	public int getHomeMenuMydata() {
		return 0;
	}

	/** ミーティング */
	@Override
	public int getHomeMenuMeeting() {
		return 0;
	}

	/** 設定、全体設定 */
	@Override
	public int getSettingMenuGeneral() {
		return 0;
	}

	/** 設定、ビューア設定 */
	@Override
	public int getSettingMenuViewer() {
		return 1;
	}

	/** 設定、アカウント画面 */
	@Override
	public int getSettingMenuAccount() {
		// Returns 1 even in reader mode, unlike ABVFunctionOptions, which returns 0 there.
		return 1;
	}

	/** 設定、アプリケーション情報画面 */
	@Override
	public int getSettingMenuAppInfo() {
		return 1;
	}

	/** 設定、ログアウト画面 */
	@Override
	public int getSettingMenuLogout() {
		return 0;
	}

	/** 設定・パスワード設定画面 */
	@Override
	public int getSettingMenuPasswordChange() {
		return 0;
	}

	/** 設定、バックアップ */
	@Override
	public int getSettingMenuBackup() {
		return 0;
	}

	/** ログ情報出力画面 */
	@Override
	public int getSettingMenuLogInfo() {
		return 1;
	}

	/** ビューア "アプリを閉じる" */
	@Override
	public int getViewerMenuExit() {
		return 1;
	}

	/** ビューア "閲覧履歴" */
	@Override
	public int getViewerMenuHistory() {
		return 1;
	}

	/** ビューア "目次" */
	@Override
	public int getViewerMenuIndex() {
		return 0;
	}

	/** ビューア "全文検索" */
	@Override
	public int getViewerMenuSearch() {
		return 1;
	}

	/** ビューア "共有" */
	@Override
	public int getViewerMenuShare(long contentId) {
		// This is the only content-dependent answer in this class; each call still queries
		// ContentDao and ContractLogic.
		return getContentShareVisibility(contentId);
	}

	/** ビューア "pdf:メール送信" */
	@Override
	public int getViewerMenuPdfSendMail(long contentId) {
		// PDF mail is fixed at 0 without looking at the content or contract, unlike the share
		// check above.
		return 0;
	}

	/** ビューア "テキスト書き出し" */
	@Override
	public int getViewerMenuTextcopy() {
		// Depends only on reader mode: 1 there, 0 otherwise. Marking below follows the same rule.
		if (ABVEnvironment.getInstance().isReader) {
			return 1;
		}
		return 0;
	}

	/** ビューア "カーソル" */
	@Override
	public int getViewerMenuCursor() {
		return 0;
	}

	/** ビューア "メモ" */
	@Override
	public int getViewerMenuMemo() {
		return 0;
	}

	/** ビューア "マーキング" */
	@Override
	public int getViewerMenuMarking() {
		if (ABVEnvironment.getInstance().isReader) {
			return 1;
		}
		return 0;
	}

	/** ビューア "ブックマーク" */
	@Override
	public int getViewerMenuBookmark() {
		return 0;
	}
	
	/** サイネージ同期設定 */
	@Override
	public int getSettingSignageSync() {
		// Signage sync is off, the same as in LargeOptions.
		return 0;
	}

}

/*
 * Full option set that reads no bundled resources. Most menus and toolbars return a constant 1.
 * The rest come directly from the service option in the ABVDataCache singleton or from reader mode
 * in ABVEnvironment. Share and PDF mail always use the per-content checks in AbstractOptions.
 * Meeting, cursor and signage sync are the only constant 0 answers.
 */
package jp.ralnovio.abook.abv.ui.common.appinfo.options;

import android.content.Context;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;

public class LargeOptions extends AbstractOptions {
	
	public LargeOptions(Context context){
		super(context);
	}

	/** 位置情報モードの設定 */
	public int getLocationMode() {
		// Location mode always comes from the cached service option; there is no resource fallback
		// as in ABVFunctionOptions.
		return ABVDataCache.getInstance().serviceOption.getDeviceLocationMode();
	}

	/** 検索機能の使用可否 */
	public int getHomeToolbarSearch() {
		return 1;
	}

	/** 編集機能の使用可否 */
	public int getHomeToolbarEdit() {
		// Edit is the inverse of the payment flag: payment gives 0, otherwise 1.
		return ABVDataCache.getInstance().serviceOption.isPayment() ? 0 : 1;
	}

	/** フィルタ機能の使用可否 */
	public int getHomeToolbarFilter() {
		return 1;
	}

	/** ソート機能の使用可否 */
	public int getHomeToolbarSort() {
		return 1;
	}

	/** 設定画面の使用可否 */
	public int getHomeMenuSettting() {
		return 1;
	}

	/** お気に入りフィルタ機能の使用可否 */
	public int getFilerFavorite() {
		return 1;
	}

	/** 未更新フィルタ機能の使用可否 */
	public int getFilerUpdate() {
		// Returned as 1 without checking the filter toolbar. This stays consistent only because
		// getHomeToolbarFilter is also fixed at 1 here.
		return 1;
	}

	/** 動画種別フィルタ機能の使用可否 */
	public int getFilerContentType() {
		return ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(54) ? 1 : 0;
	}

	/** 表示モードの表示/非表示 */
	public int getViewModeType() {
		// Payment gives 2 and anything else gives 0; 1 is never returned.
		return ABVDataCache.getInstance().serviceOption.isPayment() ?  2 : 0;
	}

	/** デフォルトで表示するホームメニュー */
	public int getHomeMenuDefault() {
		return ABVDataCache.getInstance().serviceOption.getHomeMenuDefault();
	}

	/** ランドスケープ ホーム画面左側のメニューバーの使用可否 */
	public int getHomeLeftMenu() {
		return 1;
	}

	/** ランドスケープ ホーム画面右側のメニューバーの使用可否 */
	public int getHomeRightMenu() {
		return 1;
	}

	/** ランドスケープ メニューバーの「並び替え」の使用可否 */
	public int getHomeRightMenuSort() {
		return 1;
	}

	/** ポートレイト トップ画面の使用可否 */
	public int getHomeMenuDashboard() {
		return 1;
	}

	/** 最新情報 */
	public int getHomeMenuTop() {
		return 1;
	}

	/** グループ */
	public int getHomeMenuGroup() {
		// Uses the group flag even when the service option is signage, unlike ABVFunctionOptions,
		// which falls back to a resource in that case.
		return ABVDataCache.getInstance().serviceOption.isUseGroup() ? 1 : 0;
	}

	/** カテゴリ */
	public int getHomeMenuCategory() {
		return ABVDataCache.getInstance().serviceOption.isUseGenre() ? 1 : 0;
	}

	/** マイフォルダ */
	public int getHomeMenuMyfolder() {
		return 1;
	}

	/** マイデータ */
	public int getHomeMenuMydata() {
		return 1;
	}

	/** ミーティング */
	public int getHomeMenuMeeting() {
		return 0;
	}

	/** 設定、全体設定 */
	public int getSettingMenuGeneral() {
		return 1;
	}

	/** 設定、ビューア設定 */
	public int getSettingMenuViewer() {
		return 1;
	}

	/** 設定、アカウント画面 */
	public int getSettingMenuAccount() {
		return 1;
	}

	/** 設定、アプリケーション情報画面 */
	public int getSettingMenuAppInfo() {
		return 1;
	}

	/** 設定、ログアウト画面 */
	public int getSettingMenuLogout() {
		return 1;
	}

	/** 設定・パスワード設定画面 */
	public int getSettingMenuPasswordChange() {
		return 1;
	}

	/** 設定、バックアップ */
	public int getSettingMenuBackup() {
		// Backup is exactly service option 28 mapped to 1 or 0, with no resource to narrow it.
		if (ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(28)){
			return 1;
		}else{
			return 0;
		}
	}

	/** ログ情報出力画面 */
	public int getSettingMenuLogInfo() {
		return 1;
	}

	/** ビューア "アプリを閉じる" */
	public int getViewerMenuExit() {
		return 1;
	}

	/** ビューア "閲覧履歴" */
	public int getViewerMenuHistory() {
		return 1;
	}

	/** ビューア "目次" */
	public int getViewerMenuIndex() {
		return 1;
	}

	/** ビューア "全文検索" */
	public int getViewerMenuSearch() {
		return 1;
	}

	/** ビューア "共有" */
	public int getViewerMenuShare(long contentId) {
		return getContentShareVisibility(contentId);
	}

	/** ビューア "pdf:メール送信" */
	public int getViewerMenuPdfSendMail(long contentId) {
		// Delegates unconditionally. The result is still 0 in reader mode and on any error inside
		// getPdfSendMailVisibility.
		return getPdfSendMailVisibility(contentId);
	}

	/** ビューア "テキスト書き出し" */
	public int getViewerMenuTextcopy() {
		// Reader mode returns 1 before service option 42 is read.
		if (ABVEnvironment.getInstance().isReader) {
			return 1;
		}
		return ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(42) ? 1 : 0;
	}

	/** ビューア "カーソル" */
	public int getViewerMenuCursor() {
		return 0;
	}

	/** ビューア "メモ" */
	public int getViewerMenuMemo() {
		return 1;
	}

	/** ビューア "マーキング" */
	public int getViewerMenuMarking() {
		// Reader mode gives 1 whatever the marking service option says.
		if (ABVEnvironment.getInstance().isReader) {
			return 1;
		}
		return ABVDataCache.getInstance().serviceOption.isMarking() ? 1 : 0;
	}

	/** ビューア "ブックマーク" */
	public int getViewerMenuBookmark() {
		return 1;
	}

	@Override
	public int getSettingSignageSync() {
		return 0;
	}

}

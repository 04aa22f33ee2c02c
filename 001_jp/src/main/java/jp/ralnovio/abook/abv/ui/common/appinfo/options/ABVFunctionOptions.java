/*
 * Answers each IOptions query from the app's bundled Android resources, with one switch: when the
 * boolean resource follow_service_option is true, several answers (location mode, content-type
 * filter, default home menu, group, category, share, PDF mail and marking) come instead from the
 * service option held in the ABVDataCache singleton. Some answers are gated whatever that switch
 * says. A payment service option forces edit to 0 and view mode to 2. Service option 28 gates
 * backup, and option 42 decides text copy. Reader mode in ABVEnvironment overrides the account,
 * text copy and marking answers. Every call reads the resources and cache afresh, so each answer
 * reflects their state at that moment.
 */
package jp.ralnovio.abook.abv.ui.common.appinfo.options;

import android.content.Context;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.launcher.android.R;

public class ABVFunctionOptions extends AbstractOptions {

	public ABVFunctionOptions(Context context) {
		super(context);
	}
	
	/** 位置情報モードの設定 */
	@Override
	public int getLocationMode() {
		// While following the service option, the location_mode resource is never read.
		if(context.getResources().getBoolean(R.bool.follow_service_option)) {
			return ABVDataCache.getInstance().serviceOption.getDeviceLocationMode();
		}
		return context.getResources().getInteger(R.integer.location_mode);
	}
	
	/** 検索機能の使用可否 */
	@Override
	public int getHomeToolbarSearch() {
		return context.getResources().getInteger(R.integer.home_toolbar_search);
	}
	
	/** 編集機能の使用可否 */
	@Override
	public int getHomeToolbarEdit() {
		// Payment wins over the resource and is checked before the follow switch. Edit returns 0
		// even when home_toolbar_edit is 1.
		if (ABVDataCache.getInstance().serviceOption.isPayment()) {
			return 0;
		}
		return context.getResources().getInteger(R.integer.home_toolbar_edit);
	}
	
	/** フィルタ機能の使用可否 */
	@Override
	public int getHomeToolbarFilter() {
		return context.getResources().getInteger(R.integer.home_toolbar_filter);
	}
	
	/** ソート機能の使用可否 */
	@Override
	public int getHomeToolbarSort() {
		return context.getResources().getInteger(R.integer.home_toolbar_sort);
	}
	
	/** 設定画面の使用可否 */
	@Override
	public int getHomeMenuSettting() {
		return context.getResources().getInteger(R.integer.home_menu_settting);
	}
	
	/** お気に入りフィルタ機能の使用可否 */
	@Override
	public int getFilerFavorite() {
		return context.getResources().getInteger(R.integer.filer_favorite);
	}
	
	/** 未更新フィルタ機能の使用可否 */
	@Override
	public int getFilerUpdate() {
		// This option depends on the filter toolbar. If getHomeToolbarFilter gives 0, this returns
		// 0 without reading filer_update, so the resource alone cannot turn it on.
		if (getHomeToolbarFilter() == 0) return 0;
		
		return context.getResources().getInteger(R.integer.filer_update);
	}
	
	/** 動画種別フィルタ機能の使用可否 */
	@Override
	public int getFilerContentType() {
		// Same gate as getFilerUpdate. Only once the filter toolbar is on does the follow switch
		// choose between service option 54, mapped to 1 or 0, and the filer_content_type resource.
		if (getHomeToolbarFilter() == 0) return 0;
		
		if(context.getResources().getBoolean(R.bool.follow_service_option)) {
			return ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(54) ? 1 : 0;
		}
		return context.getResources().getInteger(R.integer.filer_content_type);
	}
	
	/** 表示モードの表示/非表示 */
	@Override
	public int getViewModeType() {
		// Payment forces 2 before view_mode_type is read. DefaultOptions always returns 2, and
		// LargeOptions returns 2 under payment.
		if (ABVDataCache.getInstance().serviceOption.isPayment()) {
			return 2;
		}
		return context.getResources().getInteger(R.integer.view_mode_type);
	}
	
	/** デフォルトで表示するホームメニュー */
	@Override
	public int getHomeMenuDefault() {
		if(context.getResources().getBoolean(R.bool.follow_service_option)) {
			return ABVDataCache.getInstance().serviceOption.getHomeMenuDefault();
		}
		return context.getResources().getInteger(R.integer.home_menu_default);
	}
	
	/** ランドスケープ ホーム画面左側のメニューバーの使用可否 */
	@Override
	public int getHomeLeftMenu() {
		return context.getResources().getInteger(R.integer.home_left_menu);
	}
	
	/** ランドスケープ ホーム画面右側のメニューバーの使用可否 */
	@Override
	public int getHomeRightMenu() {
		return context.getResources().getInteger(R.integer.home_right_menu);
	}
	
	/** ランドスケープ メニューバーの「並び替え」の使用可否 */
	@Override
	public int getHomeRightMenuSort() {
		return context.getResources().getInteger(R.integer.home_right_menu_sort);
	}
	
	/** ポートレイト トップ画面の使用可否 */
	@Override
	public int getHomeMenuDashboard() {
		return context.getResources().getInteger(R.integer.home_menu_dashboard);
	}
	
	/** 最新情報 */
	@Override
	public int getHomeMenuTop() {
		return context.getResources().getInteger(R.integer.home_menu_top);
	}
	
	/** グループ */
	@Override
	public int getHomeMenuGroup() {
		if (context.getResources().getBoolean(R.bool.follow_service_option) &&
				!ABVDataCache.getInstance().serviceOption.isSignage()) {
			// フォロー：ある かつ サイネージ無し　場合、契約オプションからの判断にする
			return ABVDataCache.getInstance().serviceOption.isUseGroup() ? 1 : 0;
		}
		// Reached when following is off or the service option is signage. For example, follow true
		// with signage true returns home_menu_group, not the group flag.
		return context.getResources().getInteger(R.integer.home_menu_group);
	}
	
	/** カテゴリ */
	@Override
	public int getHomeMenuCategory() {
		// A resource value of 2 also defers to the genre flag when following is off, so this never
		// returns 2. For example, follow false with resource 2 and genre in use gives 1, while
		// follow false with resource 0 gives 0.
		if (context.getResources().getBoolean(R.bool.follow_service_option) ||
				context.getResources().getInteger(R.integer.home_menu_category) == 2) {
			return ABVDataCache.getInstance().serviceOption.isUseGenre() ? 1 : 0;
		}
		return context.getResources().getInteger(R.integer.home_menu_category);
	}
	
	/** マイフォルダ */
	@Override
	public int getHomeMenuMyfolder() {
		return context.getResources().getInteger(R.integer.home_menu_myfolder);
	}
	
	/** マイデータ */
	@Override
	public int getHomeMenuMydata() {
		return context.getResources().getInteger(R.integer.home_menu_mydata);
	}
	
	/** ミーティング */
	@Override
	public int getHomeMenuMeeting() {
		return context.getResources().getInteger(R.integer.home_menu_meeting);
	}
	
	/** 設定、全体設定 */
	@Override
	public int getSettingMenuGeneral() {
		return context.getResources().getInteger(R.integer.setting_menu_general);
	}
	
	/** 設定、ビューア設定 */
	@Override
	public int getSettingMenuViewer() {
		return context.getResources().getInteger(R.integer.setting_menu_viewer);
	}
	
	/** 設定、アカウント画面 */
	@Override
	public int getSettingMenuAccount() {
		// ビューア内部コンテンツはアカウントなし
		if (ABVEnvironment.getInstance().isReader) return 0;
		
		// Outside reader mode only the resource decides; follow_service_option has no effect here.
		return context.getResources().getInteger(R.integer.setting_menu_account);
	}
	
	/** 設定、アプリケーション情報画面 */
	@Override
	public int getSettingMenuAppInfo() {
		return context.getResources().getInteger(R.integer.setting_menu_app_info);
	}
	
	/** 設定、ログアウト画面 */
	@Override
	public int getSettingMenuLogout() {
		return context.getResources().getInteger(R.integer.setting_menu_logout);
	}
	
	/** 設定・パスワード設定画面 */
	@Override
	public int getSettingMenuPasswordChange() {
		return context.getResources().getInteger(R.integer.setting_menu_password_change);
	}
	
	/** 設定、バックアップ */
	@Override
	public int getSettingMenuBackup() {
		// Service option 28 must be on whatever the follow switch says. Without it, a
		// setting_menu_backup value of 1 still yields 0.
		if (ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(28)) {
			return context.getResources().getInteger(R.integer.setting_menu_backup);
		}else{
			return 0;
		}
	}
	
	/** ログ情報出力画面 */
	@Override
	public int getSettingMenuLogInfo() {
		return context.getResources().getInteger(R.integer.setting_menu_log_info);
	}
	
	/** ビューア "アプリを閉じる" */
	@Override
	public int getViewerMenuExit() {
		return context.getResources().getInteger(R.integer.viewer_menu_exit);
	}
	
	/** ビューア "閲覧履歴" */
	@Override
	public int getViewerMenuHistory() {
		return context.getResources().getInteger(R.integer.viewer_menu_history);
	}
	
	/** ビューア "目次" */
	@Override
	public int getViewerMenuIndex() {
		return context.getResources().getInteger(R.integer.viewer_menu_index);
	}
	
	/** ビューア "全文検索" */
	@Override
	public int getViewerMenuSearch() {
		return context.getResources().getInteger(R.integer.viewer_menu_search);
	}
	
	/** ビューア "共有" */
	@Override
	public int getViewerMenuShare(long contentId) {
		// When following, the answer depends on the given content through
		// getContentShareVisibility. Otherwise contentId is ignored.
		if(context.getResources().getBoolean(R.bool.follow_service_option)) {
			// 動的にアイコンの表示設定を変更します。
			return getContentShareVisibility(contentId);
		}
		return context.getResources().getInteger(R.integer.viewer_menu_share);
	}
	
	/** ビューア "pdf:メール送信" */
	@Override
	public int getViewerMenuPdfSendMail(long contentId) {
		// When following, getPdfSendMailVisibility returns 0 in reader mode and on any error.
		// Otherwise contentId is unused.
		if(context.getResources().getBoolean(R.bool.follow_service_option)) {
			return getPdfSendMailVisibility(contentId);
		}
		return context.getResources().getInteger(R.integer.viewer_menu_pdf_send_mail);
	}
	
	/** ビューア "テキスト書き出し" */
	@Override
	public int getViewerMenuTextcopy() {
		// Text copy never reads a resource or the follow switch. Reader mode gives 1; otherwise
		// service option 42 maps to 1 or 0.
		if (ABVEnvironment.getInstance().isReader) {
			return 1;
		}
		
		return ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(42) ? 1 : 0;
	}
	
	/** ビューア "カーソル" */
	@Override
	public int getViewerMenuCursor() {
		return context.getResources().getInteger(R.integer.viewer_menu_cursor);
	}
	
	/** ビューア "メモ" */
	@Override
	public int getViewerMenuMemo() {
		return context.getResources().getInteger(R.integer.viewer_menu_memo);
	}
	
	/** ビューア "マーキング" */
	@Override
	public int getViewerMenuMarking() {
		// Reader mode is checked first, so marking is 1 there even when the service option or
		// resource says 0.
		if (ABVEnvironment.getInstance().isReader) return 1;
		
		if(context.getResources().getBoolean(R.bool.follow_service_option)) {
			return ABVDataCache.getInstance().serviceOption.isMarking() ? 1 : 0;
		}
		return context.getResources().getInteger(R.integer.viewer_menu_marking);
	}
	
	/** ビューア "ブックマーク" */
	@Override
	public int getViewerMenuBookmark() {
		return context.getResources().getInteger(R.integer.viewer_menu_bookmark);
	}
	
	@Override
	public int getSettingSignageSync() {
		return context.getResources().getInteger(R.integer.setting_menu_signage_sync);
	}

}

/*
 * Keeps per-user screen settings in memory and writes each change through to user-level
 * preferences via PreferenceUtil, keyed by fixed strings. The constructor and clear() both run
 * init, which reloads the persisted values, builds empty navigation stacks and takes the content
 * share type from ContractLogic. Most getters return the cached field. The content-type, home-menu
 * and dashboard-menu getters read preferences again on every call and may fall back to Options or
 * service-option defaults. Public fields and the return-id list hold session state that is not
 * persisted.
 */
package jp.ralnovio.abook.abv.launcher.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.dto.CategoryDto;
import jp.ralnovio.abook.abv.bl.dto.FolderDto;
import jp.ralnovio.abook.abv.bl.dto.GroupDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContractLogic;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.ui.common.appinfo.AppDefType.ContentLocationType;
import jp.ralnovio.abook.abv.ui.common.appinfo.options.Options;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.StringUtil;

public class ABVUIDataCache {
	
	/**
	 * Used for every preference read and write and for Options lookups, so it must be valid for
	 * the whole life of the cache.
	 */
	private Context context;
	
	//PreferenceUtilに永続化
	private boolean favoriteFlag; //お気に入り画面かどうか
	private boolean updateTargetFlag; //更新対象画面かどうか
	
	public int preScale;
	public boolean preIsCatalogEdition;
	public boolean preUseGenre;
	public boolean preUseGroup;
	public int preDeviceLocationMode;
	/**
	 * These three stacks are never saved; init replaces them with new empty stacks, so clear()
	 * drops any navigation history they held.
	 */
	public Stack<GroupDto> groupStack;
	public Stack<CategoryDto> categoryStack;
	public Stack<FolderDto> folderStack;
		
	/******** DashBoard情報 ********/
	private int mSelectedHomeMenuType;
	private boolean mSelectedDashboardMenu = false;
	private int contentLocationType;
	private boolean mContentLocationTypeEnable = true;
	private int viewMode;

	private int sortConditionAll;
	private int sortConditionCloud;
	private int sortConditionDevice;

	private ArrayList<Integer> mContentTypes;
	private ArrayList<Integer> mContentTypesForMyData;
	
	private String myDataSubmenu;
	private int homeContractId;
	private int homeSiteId;
	/**
	 * Stays -1 until saveLastUpdateTime runs; init does not reload it.
	 */
	public long lastUpdateTime = -1;
	public boolean isFirstLaunching = true;
	public boolean checkLocationServiceFlg = true;
	private static final String TAG = "ABVUIDataCache";
	public String searchText;

	public int contentShareType = 0;
	public long srcContentId = -1;

	public ABVUIDataCache(Context context) {
		super();
		this.context = context;
		
		// Each persisted field gets its value here, so a new instance or clear() reflects whatever
		// was last saved under the user's preferences.
		init();
	}
	
	private void init() {
		favoriteFlag = loadFavoriteFlag();
		updateTargetFlag = loadUpdateTargetFlag();
		
		groupStack = new Stack<GroupDto>();
		categoryStack = new Stack<CategoryDto>();
		folderStack = new Stack<FolderDto>();
		
		contentLocationType = loadContentLocationType();
		viewMode = loadViewMode();
		
		loadSortCondition();
		loadMyDataSubmenu();
		loadHomeContractId();
		loadHomeSiteId();
		loadContentLocationTypeEnable();
		// Comes from ContractLogic rather than preferences, and is fetched again on each clear().
		contentShareType = AbstractLogic.getLogic(ContractLogic.class).getContentShareType();
	}
	
	public boolean getFavoriteFlag() {
		return favoriteFlag;
	}
	
	public boolean getUpdateTargetFlag() {
		return updateTargetFlag;
	}
	
	/**
	 * お気に入りフラグを設定する
	 * <p>
	 * また、SharedPreferenceにもお気に入りフラグを保存する
	 * @param favoriteFlag
	 */
	public void setFavoriteFlag(boolean favoriteFlag) {
		this.favoriteFlag = favoriteFlag;
		// Written under the same "favoriteFlag" key that loadFavoriteFlag reads, so the value
		// survives a new instance.
		PreferenceUtil.putUserPref(this.context, "favoriteFlag", this.favoriteFlag);
	}
	
	/**
	 * 更新対象画面フラグを設定する
	 * <p>
	 * また、SharedPreferenceに更新対象フラグを保存する
	 * @param updateTargetFlag
	 */
	public void setUpdateTargetFlag(boolean updateTargetFlag) {
		this.updateTargetFlag = updateTargetFlag;
		// The stored key is "updateFlag", not the field name; loadUpdateTargetFlag reads that same
		// key.
		PreferenceUtil.putUserPref(this.context, "updateFlag", this.updateTargetFlag);
	}	
	
	
	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
		PreferenceUtil.putUserPref(this.context, "viewMode", this.viewMode);
	}
	
	private void loadContentLocationTypeEnable() {
		// Defaults to true when nothing has been saved.
		mContentLocationTypeEnable = PreferenceUtil.getUserPref(this.context, "contentLocationTypeEnable", true);
	}	
	public boolean isContentLocationTypeEnable() {
		return mContentLocationTypeEnable;
	}

	public void saveContentLocationTypeEnable(boolean enable) {
		mContentLocationTypeEnable = enable;
		PreferenceUtil.putUserPref(this.context, "contentLocationTypeEnable", mContentLocationTypeEnable);
	}
	
	/**
	 * A stored value wins. With no stored value and an Options home default of 5, true is saved,
	 * so later calls take the stored branch. Otherwise the in-memory field is returned unchanged,
	 * which is false on a fresh instance.
	 */
	public boolean isSelectedDashboardMenu() {
		// ユーザレベルのPreferenceにセット．
		// 設定値が保存されている場合はそのまま読み込み，なければOptionsの値を読み込む．
		if (PreferenceUtil.userPrefContains(this.context, "selectedDashboardMenu")) {
			mSelectedDashboardMenu = PreferenceUtil.getUserPref(this.context, "selectedDashboardMenu", false);

		} else {
			// Optionsのホーム初期表示がダッシュボードの場合はダッシュボード選択を保存する
			if (Options.getInstance(this.context).getHomeMenuDefault() == 5) {
				saveSelectedDashboardMenu(true);
			}
		}
		return mSelectedDashboardMenu;
	}

	public void saveSelectedDashboardMenu(boolean selected) {
		mSelectedDashboardMenu = selected;
		// ユーザレベルのPreferenceにセット．
		PreferenceUtil.putUserPref(this.context, "selectedDashboardMenu", mSelectedDashboardMenu);
	}
	

	private int loadViewMode() {
		// Defaults to 1 when no view mode has been saved.
		return PreferenceUtil.getUserPref(this.context, "viewMode", 1);
	}
	
	private boolean loadFavoriteFlag() {
		return PreferenceUtil.getUserPref(this.context, "favoriteFlag", false);
	}	
	
	private boolean loadUpdateTargetFlag() {
		return PreferenceUtil.getUserPref(this.context, "updateFlag", false);
	}	
	
	public int getContentLocationType() {
		return contentLocationType;
	}
	
	public void setContentLocationType(int contentLocationType) {
		this.contentLocationType = contentLocationType;
		PreferenceUtil.putUserPref(this.context, "contentLocationType", this.contentLocationType);
	}

	private int loadContentLocationType() {
		return PreferenceUtil.getUserPref(this.context, "contentLocationType", ContentLocationType.ALL);
	}	

	/**
	 * Reads preferences on every call, so changes made through another instance are seen here. An
	 * absent key gives the computed defaults, while a stored empty string gives an empty list,
	 * because the single empty piece from split is skipped.
	 */
	public ArrayList<Integer> getContentTypes() {
		
		String strContentTypes = PreferenceUtil.getUserPref(this.context, "contentTypes", null);
		
		if (strContentTypes != null) {
			ArrayList<Integer> types = new ArrayList<Integer>();
			
			for (String strType : strContentTypes.split(",")) {
				if (!StringUtil.isNullOrEmpty(strType)) {
					// Values come from setContentTypes, so each non-empty piece is a decimal int;
					// any other text would make parseInt throw NumberFormatException.
					types.add(Integer.parseInt(strType));
				}
			}
			
			mContentTypes = types;
			
		} else {
			// The defaults are not written back, so they are rebuilt on each call until
			// setContentTypes saves a list.
			mContentTypes = resetContentTypes();
		}
		
		return mContentTypes;
	}

	public void setContentTypes(ArrayList<Integer> types) {
		mContentTypes = types;
		String strTypes = "";
		
		// コンテントタイプの選択肢はカンマ区切りでSharedPreferenceに保存する
		// 選択肢が１つもない場合は空文字を保存する
		if (types.size() > 0) {
			StringBuffer strBuf = new StringBuffer();
			for (int type : types) {
				strBuf.append(type).append(",");
			}
			// Drops the trailing comma: [0, 1, 12] builds "0,1,12," and stores "0,1,12". An empty
			// list stores "", which getContentTypes reads back as an empty list, not as the
			// defaults.
			strTypes = strBuf.substring(0, strBuf.length() - 1);
		}
		
		PreferenceUtil.putUserPref(this.context, "contentTypes", strTypes);
	}
	
	public ArrayList<Integer> getContentTypesForMyData() {
		
		String strContentTypes = PreferenceUtil.getUserPref(this.context, "contentTypesForMyData", null);
		// Unlike getContentTypes, the list is made before the null check, but the default branch
		// replaces it with resetContentTypesForMyData's list.
		ArrayList<Integer> types = new ArrayList<Integer>();
		
		if (strContentTypes != null) {
			for (String strType : strContentTypes.split(",")) {
				if (!StringUtil.isNullOrEmpty(strType)) {
					types.add(Integer.parseInt(strType));
				}
			}
			
			mContentTypesForMyData = types;
			
		} else {
			mContentTypesForMyData = resetContentTypesForMyData();
		}
		
		return mContentTypesForMyData;
	}
	
	public void setContentTypesForMyData(ArrayList<Integer> types) {
		mContentTypesForMyData = types;
		String strTypes = "";
		
		// コンテントタイプの選択肢はカンマ区切りでSharedPreferenceに保存する
		// 選択肢が１つもない場合は空文字を保存する
		if (types.size() > 0) {
			StringBuffer strBuf = new StringBuffer();
			for (int type : types) {
				strBuf.append(type).append(",");
			}
			// Same encoding as setContentTypes, under the separate "contentTypesForMyData" key.
			strTypes = strBuf.substring(0, strBuf.length() - 1);
		}
		
		PreferenceUtil.putUserPref(this.context, "contentTypesForMyData", strTypes);
	}

	/**
	 * Builds the default filter list in a fixed order. Which numbers are added depends on the
	 * service options, the Options filter setting and the reader environment.
	 */
	public ArrayList<Integer> resetContentTypes() {
		
		ArrayList<Integer> types = new ArrayList<Integer>();
		ABVDataCache cache  = ABVDataCache.getInstance();
		
		// コンテントリスト画面のコンテントタイプ絞込条件
		if (cache.serviceOption.isCatalogEdition() && cache.serviceOption.getContractScale() != 2) {
			
			types.add(0);
			types.add(1);
			if (ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(139)) {
				types.add(12);
			}
			if (ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(140)) {
				types.add(13);
			}
			if (ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(154)) {
				types.add(14);
			}
			types.add(2);
			types.add(3);
			types.add(4);
			types.add(5);
			types.add(6);
			types.add(8);
			types.add(9);
			types.add(7);
			return types;
		}
		
		types.add(0);

		// When the Options filter setting is not 1, only 0 is returned. For example, a non-catalog
		// setup with that setting at 2 yields [0].
		if (Options.getInstance(context).getFilerContentType() == 1) {
			types.add(1);
			
			// Readerでは常に対象、それ以外はサービスオプションが有効な場合のみ対象
			if (ABVEnvironment.getInstance().isReader
					|| ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(139)) {
				types.add(12);
			}
			if (ABVEnvironment.getInstance().isReader
					|| ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(140)) {
				types.add(13);
			}
			if (ABVEnvironment.getInstance().isReader
					|| ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(154)) {
				types.add(14);
			}
			types.add(2);
			types.add(3);
			types.add(4);
			types.add(5);
			types.add(6);
			
			if (ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(45)) {
				types.add(8);
			}
			
			if (ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(128)) {
				types.add(9);
			}
			
			if (ABVEnvironment.getInstance().isReader
					|| ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(68)) {
				types.add(7);
			}
			
		}
		
		return types;
	}
	
	public ArrayList<Integer> resetContentTypesForMyData() {
		
		ArrayList<Integer> types = new ArrayList<Integer>();
		types.add(0);

		// Gives [0, 6] when the Options filter setting is 1, otherwise [0].
		if (Options.getInstance(context).getFilerContentType() == 1) {
			types.add(6);
		}
		
		return types;
	}
	
	public long saveLastUpdateTime() {
		// The same millisecond value is stored and returned, so the caller and preferences agree.
		lastUpdateTime = DateTimeUtil.getCurrentDate().getTime();
		PreferenceUtil.putUserPref(context, "lastUpdateTime", lastUpdateTime);
		return lastUpdateTime;
	}
	
	/**
	 * Each location type keeps its own sort condition; an unknown type falls back to the ALL
	 * value.
	 */
	public int getSortCondition() {
		
		switch (this.contentLocationType) {
		case ContentLocationType.ALL:	// all
			return sortConditionAll;
		case ContentLocationType.CLOUD:	// cloud
			return sortConditionCloud;
		case ContentLocationType.DEVICE:	// device
			return sortConditionDevice;
		default:
			return sortConditionAll;
		}
	}
	/**
	 * A location type outside the three cases stores nothing and changes none of the three values.
	 */
	public void saveSortCondition(int sortCondition) {

		switch (this.contentLocationType) {
		case ContentLocationType.ALL: // all
			sortConditionAll = sortCondition;
			PreferenceUtil.putUserPref(this.context, "sortConditionAll", this.sortConditionAll);
			break;
		case ContentLocationType.CLOUD: // cloud
			sortConditionCloud = sortCondition;
			PreferenceUtil.putUserPref(this.context, "sortConditionCloud", this.sortConditionCloud);
			break;
		case ContentLocationType.DEVICE: // device
			sortConditionDevice = sortCondition;
			PreferenceUtil.putUserPref(this.context, "sortConditionDevice", this.sortConditionDevice);
			break;
		}
	}	
	
	/**
	 * Unsaved sort conditions default to 2, or to 4 in a reader build; the same default applies to
	 * all three location types.
	 */
	private void loadSortCondition() {
	    if (!ABVEnvironment.getInstance().isReader) {
			sortConditionAll = PreferenceUtil.getUserPref(this.context, "sortConditionAll", 2);
			sortConditionCloud = PreferenceUtil.getUserPref(this.context, "sortConditionCloud", 2);
			sortConditionDevice = PreferenceUtil.getUserPref(this.context, "sortConditionDevice", 2);
		} else {
			sortConditionAll = PreferenceUtil.getUserPref(this.context, "sortConditionAll", 4);
			sortConditionCloud = PreferenceUtil.getUserPref(this.context, "sortConditionCloud", 4);
			sortConditionDevice = PreferenceUtil.getUserPref(this.context, "sortConditionDevice", 4);
		}
	}
	
	/**
	 * A stored choice wins. Otherwise the Options default is used, with 5 mapped to 0, since that
	 * case is covered by isSelectedDashboardMenu. The result is not saved, so Options is consulted
	 * again next time.
	 */
	public int getSelectedHomeMenu() {

		// 初回起動時(設定画面でHome表示の設定を行っていない状態)はOptionsの値を読み込む
		if (PreferenceUtil.userPrefContains(this.context, "selectedHomeMenu")) {
			mSelectedHomeMenuType = PreferenceUtil.getUserPref(this.context, "selectedHomeMenu", 0);

		} else {
			mSelectedHomeMenuType = Options.getInstance(this.context).getHomeMenuDefault();
			// Optionsの値がダッシュボードの場合は0にする
			if(mSelectedHomeMenuType == 5){
				mSelectedHomeMenuType = 0;
			}
		}
		if (mSelectedHomeMenuType == 10) {
			// Only the in-memory flag changes; setFavoriteFlag is not called, so the stored
			// "favoriteFlag" value stays as it was.
			favoriteFlag = true;
		}
		return mSelectedHomeMenuType;
	}
	public void setSelectedHomeMenu(int selected) {
		mSelectedHomeMenuType = selected;
		// ユーザレベルのPreferenceにセット．
		PreferenceUtil.putUserPref(this.context, "selectedHomeMenu", mSelectedHomeMenuType);
	}

	
	public String getMyDataSubmenu() {
		return this.myDataSubmenu;
	}

	public void setMyDataSubmenu(String who) {
		this.myDataSubmenu = who;
		PreferenceUtil.putUserPref(this.context, "myDataSubmenu", this.myDataSubmenu);
		
	}
	
	/**
	 * Reloads from preferences rather than wiping them, so persisted settings survive; only the
	 * stacks and contentShareType are rebuilt. Public fields that init does not touch keep their
	 * values.
	 */
	public void clear() {
		Logger.i(TAG,"clear all data");
		init();
	}

	private void loadMyDataSubmenu() {
		// Defaults to "bookmark" when no submenu has been saved.
		this.myDataSubmenu = PreferenceUtil.getUserPref(this.context, "myDataSubmenu", "bookmark");
	}

	public int getHomeContractId() {
		return this.homeContractId;
	}
	
	public void setHomeContractId(int contractId) {
		this.homeContractId = contractId;
		PreferenceUtil.putUserPref(this.context, "homeContractId", homeContractId);
	}
	
	private void loadHomeContractId() {
		this.homeContractId = PreferenceUtil.getUserPref(this.context, "homeContractId", 0);
	}

	public int getHomeSiteId() {
		return this.homeSiteId;
	}
	
	/**
	 * The Integer is unboxed on assignment, so passing null throws NullPointerException.
	 */
	public void setHomeSiteId(Integer siteId) {
		this.homeSiteId = siteId;
		PreferenceUtil.putUserPref(this.context, "homeSiteId", homeSiteId);
	}
	
	private void loadHomeSiteId() {
		this.homeSiteId = PreferenceUtil.getUserPref(this.context, "homeSiteId", 0);
	}
	
	/**
	 * Read straight from preferences on each call; no setter for this key appears here.
	 */
	public boolean getPermissionAccessLocation() {
		return PreferenceUtil.getUserPref(this.context, "permissionAccessLocation", false);
	}
	
	public boolean isShowedPermissionAccessLocationAlert() {
		return PreferenceUtil.getUserPref(this.context, "showedPermissionAccessLocationAlert", false);
	}
	
	public int getViewMode() {
		return viewMode;
	}
	
	private boolean isAdminMode = false;
	
	public void setAdminMode(boolean isAdminMode) {
		this.isAdminMode = isAdminMode;
		PreferenceUtil.putUserPref(this.context, "adminMode", this.isAdminMode);
	}
	
	public boolean isAdminMode() {
		return isAdminMode;
	}	
	
	private boolean mCallingFlag = false;
	
	/**
	 * Kept only in memory, so it resets to false with each new instance but not on clear().
	 */
	public void setCallingFlag(boolean callingFlag){
		this.mCallingFlag = callingFlag;
	}
	
	public boolean isCalling() {
		return mCallingFlag;
	}

	public List<long[]> returnContentIdList = new ArrayList<long[]>();
	
	/**
	 * Each call appends one two-element pair, {langId, DocumentType}, with the int widened to
	 * long. Duplicates are kept and order follows the calls.
	 */
	public void setReturnContentIdList(long langId,int DocumentType){
		
		long[] prams = new long[2];
		prams[0] = langId;
		prams[1] = DocumentType;
		this.returnContentIdList.add(prams);
	}
	
	public List<long[]> getReturnContentIdList(){
		// Returns the live list, so callers that change it change the cache's list too.
		return returnContentIdList;
	}
	
	public void resetReturnContentIdList(){
		if(this.returnContentIdList.size() != 0){
			this.returnContentIdList.clear();
		}
	}
	/**
	 * Null until some caller sets it; nothing here updates it.
	 */
	public String visibleActivityName = null;

}

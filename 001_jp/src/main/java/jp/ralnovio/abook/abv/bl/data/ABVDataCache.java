/*
 * Process-wide singleton that caches login member info, service option rows, default category and
 * group ids, the server URL path, the dashboard list, the last server present time and the UTC
 * offset. Several getters fill themselves on demand from DAOs: member info by logged-in status,
 * service options from ServiceOptionDao, and the URL path from AcmsDao. The inner ServiceOption
 * class reads feature flags and values from the cached option list, and isServiceOptionEnable
 * reloads that list from the DB when an id is missing. removeCache clears the login-dependent
 * state but keeps lastPresentTime and diffMinFromUTC. Only the option-list, dashboard and clear
 * methods are synchronized.
 */
package jp.ralnovio.abook.abv.bl.data;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.type.LoginStatus;
import jp.ralnovio.abook.abv.bl.acms.type.SecurityPolicyType;
import jp.ralnovio.abook.abv.bl.acms.type.ServiceOption.ServiceOptionId;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.util.SecurityUtil;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.AcmsDao;
import jp.ralnovio.abook.abv.bl.data.dao.MemberInfoDao;
import jp.ralnovio.abook.abv.bl.data.dao.ServiceOptionDao;
import jp.ralnovio.abook.abv.bl.dto.DashboardDto;
import jp.ralnovio.abook.abv.bl.dto.MemberInfoDto;
import jp.ralnovio.abook.abv.bl.dto.ServiceOptionDto;
import jp.ralnovio.abook.abv.bl.logic.ContractLogic;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.NumericUtil;
import jp.ralnovio.adf.util.StringUtil;

/** 簡単なキャッシュを実装するためのシングルトンクラスです。
 */
public class ABVDataCache
{
	private static final String TAG = "Cache";

    /**
     * Inner-class instance bound to this cache, so its flag getters always read this singleton's
     * option list.
     */
    public ServiceOption serviceOption = null;

	/**
	 * Null means not loaded yet; the no-argument getMemberInfo reloads it from the DB on the next
	 * call.
	 */
	private MemberInfoDto memberInfoDto = null;
	/**
	 * Stays null until the first option is added; addServiceOption keeps at most one entry per
	 * serviceOptionId.
	 */
	private List<ServiceOptionDto> serviceOptionDtoList = null;
	/**
	 * -1 marks "not set" here and in defaultGroupId, and removeCache restores that value.
	 */
	private int defaultCategoryId = -1;
	private int defaultGroupId = -1;
	private String urlPath;
	/**
	 * Minutes east of UTC; null until setDiffMinFromUTC runs, and removeCache does not reset it.
	 */
	private Integer diffMinFromUTC;

	public ArrayList<DashboardDto> dashboardList = null;
	/**
	 * Starts as the time the singleton was created, so checkSysDateDiff measures against that time
	 * until setLastPresentTime supplies a server time.
	 */
	private Date lastPresentTime = DateTimeUtil.getCurrentDate();

	/**
	 * Half-width of the tolerance window in checkSysDateDiff, applied on both sides of the current
	 * time.
	 */
	private static final int SEVER_ALERT_INTERVAL = 30;  // アラートを表示するサーバとの時差[分]

	/** シングルトンインスタンス */
	private static ABVDataCache instance;

	/** 外部クラスで勝手にインスタンスを作らせないようにprivateに。 */
	private ABVDataCache()
	{
        serviceOption = new ServiceOption();
	}

	/** 複数スレッドでのインスタンス作成の同期をとる。 */
	public static synchronized ABVDataCache getInstance()
	{
		// The synchronized modifier ensures two threads cannot both see null and create separate
		// caches.
		if(instance == null){
			instance = new ABVDataCache();
		}
		return instance;
	}

	/**
	 * キャッシュに、指定したloginIdとpasswordに対応したMemberInfoが保持されているかどうかチェックします。
	 * 保持されていればそのMemberInfoのインスタンスを、その他の場合nullを返します。
	 */
	public MemberInfoDto getMemberInfo(String loginId, String password)
	{
		// Unlike the no-argument overload, this never loads from the DB; it only matches against
		// what is already cached.
		if(StringUtil.isNullOrWhiteSpace(loginId) || StringUtil.isNullOrWhiteSpace(password)){
			return null;
		}

		if(memberInfoDto != null && memberInfoDto.loginId.equals(loginId) && memberInfoDto.password.equals(password)){
			return memberInfoDto;
		}

		return null;
	}

	public int getServiceOptionCount() {
		// Returns 0 both before any option is loaded and after removeCache.
		return serviceOptionDtoList != null ? serviceOptionDtoList.size() : 0;
	}

	public synchronized ServiceOptionDto getServiceOption(int serviceOptionId) {
		if(serviceOptionDtoList != null) {
			// A linear scan that returns the first entry with the id, or null. Sharing the monitor
			// with addServiceOption and removeCache keeps the list from changing during the scan.
			Collection<ServiceOptionDto> unModifiableList = Collections.unmodifiableCollection(serviceOptionDtoList);
			for(ServiceOptionDto dto : unModifiableList) {
				if(dto.serviceOptionId == serviceOptionId) {
					return dto;
				}
			}
		}
		return null;
	}

	/** MemberInfoのインスタンスを返します。 */
	public MemberInfoDto getMemberInfo()
	{
		// If the DB has no logged-in row, the field stays null and every later call queries the DB
		// again.
		if(this.memberInfoDto == null){
			refreshMemberInfo();
		}
		return memberInfoDto;
	}

	/** ログイン状態かどうかを返します。 */
	public boolean isLogin()
	{
		MemberInfoDto dto = getMemberInfo();

		// Logged in means a logged-in member row exists and it carries a session id.
		return dto != null && dto.sid != null;
	}


	/** デフォルトのカテゴリIDを返します。 */
	public int getDefaultCategoryId()
	{
		return defaultCategoryId;
	}

	/** デフォルトのグループIDを返します。 */
	public int getDefaultGroupId()
	{
		return defaultGroupId;
	}

	public synchronized void addServiceOption(ServiceOptionDto dto) {
		// An existing id is replaced in place; otherwise the dto is appended. For example, with
		// ids [5, 7] cached, adding id 7 overwrites slot 1 and adding id 9 appends a third entry.
		boolean addFlag = false;
		if(serviceOptionDtoList != null){
			for (int i = 0; i < serviceOptionDtoList.size(); i++) {
				if(serviceOptionDtoList.get(i).serviceOptionId == dto.serviceOptionId){
					serviceOptionDtoList.set(i, dto);
					addFlag = true;
					break;
				}
			}
		}else{
			serviceOptionDtoList = new ArrayList<>();
		}

		if(!addFlag) {
			// Only the appended path clones; the replacement path stores the given object itself.
			serviceOptionDtoList.add((ServiceOptionDto) dto.clone());
		}
	}

	public void addServiceOptions(List<ServiceOptionDto> dtos) {
		if(dtos != null) {
			for (ServiceOptionDto dto : dtos) {
				// Each dto is cloned before it is passed on, so whether it replaces or appends,
				// the cache never holds the caller's own instance.
				addServiceOption((ServiceOptionDto) dto.clone());
			}
		}
	}


	/** MembeInfoのキャッシュを更新します。 */
	public void refreshMemberInfo(MemberInfoDto dto)
	{
		// Passing null clears the cache, which makes the next getMemberInfo() read from the DB.
		this.memberInfoDto = dto;
	}

	/** ログイン中のMemberInfoをDBから取得してキャッシュします。 */
	private void refreshMemberInfo()
	{
		MemberInfoDao memberInfoDao = AbstractDao.getDao(MemberInfoDao.class);
		// Only the member row whose status code is LoggedIn is loaded; no such row gives null.
		MemberInfoDto dto = memberInfoDao.getMemberInfo(LoginStatus.LoggedIn.statusCode());

		this.memberInfoDto = dto;
	}

	/** デフォルトのカテゴリIDを更新します。 */
	public void refreshDefaultCategoryId(int categoryId)
	{
		this.defaultCategoryId = categoryId;
	}

	/** デフォルトのグループIDを更新します。 */
	public void refreshDefaultGroupId(int groupId)
	{
		this.defaultGroupId = groupId;
	}

	/** DBからサービスオプションを読み込みキャッシュに追加します。 */
	public boolean refreshServiceOptions()
	{
		boolean res = false;

		try
		{
			ServiceOptionDao serviceOptionDao = AbstractDao.getDao(ServiceOptionDao.class);
			List<ServiceOptionDto> serviceOptions = serviceOptionDao.getServiceOptions();
			// DB rows are merged into the existing list, so ids that are no longer in the DB stay
			// cached. True is returned only when at least one row was read.
			if (serviceOptions != null && serviceOptions.size() > 0)
			{
				for (ServiceOptionDto dto : serviceOptions) {
					addServiceOption(dto);
				}

				res = true;
			}
		}
		catch (Exception e)
		{
			// Failures are logged and reported as false; they are not rethrown.
			Logger.e(TAG, "refreshServiceOptions failed.", e);
		}

		return res;
	}

	public void setUrlPath(String urlPath) {
		this.urlPath = urlPath;
	}

	public String getUrlPath() {
		// Without a cached member, the DB is checked for a logged-in row without caching that row.
		// If the check throws, memberCacheNull stays true.
		boolean memberCacheNull = this.memberInfoDto == null;  // memberInfoDto objectに値がセットされていない(=未ログイン状態)
		if(memberCacheNull){
			try
			{
				MemberInfoDao memberInfoDao = AbstractDao.getDao(MemberInfoDao.class);
				memberCacheNull = memberInfoDao.getMemberInfo(LoginStatus.LoggedIn.statusCode()) == null;
			}
			catch (Exception e)
			{
			}
		}

		// With no logged-in member, the stored path is wiped and null is returned. Otherwise an
		// empty path is loaded from AcmsDao on demand.
		if(memberCacheNull){
			urlPath = null;
		}
		else if(StringUtil.isNullOrEmpty(urlPath)) {
			refreshUrlPath();
		}
		return urlPath;
	}

	public boolean refreshUrlPath()
	{
		boolean res;

		try
		{
			AcmsDao acmsDao = AbstractDao.getDao(AcmsDao.class);
			// On an exception the previous urlPath is kept and false is returned.
			this.urlPath = acmsDao.getUrlPath();
			res = true;
		}
		catch (Exception e)
		{
			Logger.e(TAG, "refreshUrlPath failed.", e);
			res = false;
		}

		return res;
	}

	/** キャッシュを全削除します。 */
	public synchronized void removeCache()
	{
		// lastPresentTime, diffMinFromUTC and the serviceOption helper survive this call.
		memberInfoDto = null;
		serviceOptionDtoList = null;
		defaultCategoryId = -1;
		defaultGroupId = -1;
		urlPath = null;
		dashboardList = null;
	}

	/**
	 * アプリが保持している最終 presentTime を返す。
	 */
	public Date getLastPresentTime() {
		return lastPresentTime;
	}

	/**
	 * アプリの最終 presentTime を更新する。nullの場合は更新しない。
	 */
	public void setLastPresentTime(Date dt) {
		// Null is ignored, so the last good server time is kept.
		if (dt != null) {
			lastPresentTime = dt;
		}
	}

	public synchronized void addDashboardList(ArrayList<DashboardDto> dashboardList) {
		try{
			// Once past the equality check, the field refers to the caller's list itself, not a
			// copy, so later changes the caller makes show up here. An equal list leaves the
			// current reference in place.
			if(this.dashboardList == null) {
				this.dashboardList = new ArrayList<DashboardDto>();
			}else if(this.dashboardList.equals(dashboardList)){
				return;
			}
			this.dashboardList = dashboardList;
		}catch (Exception e){
			Logger.e(TAG, e.toString());
		}
	}

	public ArrayList<DashboardDto> getDashboardList(){
		return dashboardList;
	}

	public void setDiffMinFromUTC(String val) {
		// The input is expected as "GMT ±HH:MM"; a zero offset written without a sign is
		// normalized so the fixed character positions below still hold.
		if (val.equals("GMT 00:00")) {
			val = "GMT +00:00";
		}

		// Any character other than '-' at index 4 counts as positive. The string needs at least 10
		// characters or substring throws.
		int sign = val.charAt(4) == '-' ? -1 : 1;

		// The result is in minutes. For example, "GMT +09:00" gives 540 and "GMT -05:30" gives
		// -(5*60+30) = -330.
		diffMinFromUTC = sign * (Integer.parseInt(val.substring(5, 7)) * 60
				+ Integer.parseInt(val.substring(8, 10)));
	}

	public Integer getDiffMinFromUTC() {
		// Null until setDiffMinFromUTC has been called.
		return diffMinFromUTC;
	}

    /** サーバから取得したURLパスとログインユーザIDから一意になるキーを取得する
     * @return dummy key (MD5: Hash) */
    public String getAdummyKey() {
        String userId = null;
        // In reader mode, or when getUrlPath yields null, the result is null. Otherwise the key is
        // the MD5 of the URL path followed by loginId.
        if (!ABVEnvironment.getInstance().isReader && getUrlPath() != null) userId = getMemberInfo().loginId;

        // getUrlPath and getMemberInfo run again here, so their DB lookups may repeat.
        return (userId != null ? SecurityUtil.getMd5Hash(getUrlPath() + getMemberInfo().loginId) : null);
    }

	/**
     * 	サーバとの時差を確認する。
     *  アラート表示が必要な場合にtrueを返す。
     * */
	public boolean checkSysDateDiff()
	{
		// アラート表示まで時差を許容する
		Calendar calBase = Calendar.getInstance();
		// The window is now ±30 minutes. For example, at 12:00 the window is 11:30–12:30: a
		// lastPresentTime of 11:20 returns true and 12:10 returns false.
		calBase.setTime(lastPresentTime);

		Calendar firstBias = Calendar.getInstance();
		Calendar endBias = Calendar.getInstance();
		firstBias.add(Calendar.MINUTE, -SEVER_ALERT_INTERVAL);//指定した時間前にセットする
		endBias.add(Calendar.MINUTE, SEVER_ALERT_INTERVAL);

		// 基準日時より許容日時前である場合
		// または
		// 基準日時より許容日時より後の場合
		return calBase.compareTo(firstBias) < 0 || calBase.compareTo(endBias) > 0;
	}

    /** サービスオプションに関して */
    public class ServiceOption {

        /** アップロード不能データ削除の使用可否 */
        public boolean isUndelivarableDelete() {
            // Boolean flags like this go through isServiceOptionEnable, so a missing id triggers
            // one DB reload per call.
            return isServiceOptionEnable(ServiceOptionId.UndeliverableDelete);
        }

        /** 未承認ユーザーデータ削除の使用可否 */
        public boolean isNoAuthDelete() {
            return isServiceOptionEnable(ServiceOptionId.NoauthDelete);
        }

        /** ネットワーク検出の使用可否 */
        public boolean isDetectExtConnect() {
            return isServiceOptionEnable(ServiceOptionId.DetectExtConnect);
        }

        /** ログイン時のパスワード変更強制の種別 */
        public SecurityPolicyType getForcePwChangeOnLogin(){
            SecurityPolicyType type = SecurityPolicyType.None;

            // A missing option gives SecurityPolicyType.None. This lookup never reloads from the
            // DB, unlike the boolean flags.
            ServiceOptionDto serviceOption = getServiceOption(ServiceOptionId.ForcePwChangeOnLogin);
            if(serviceOption != null){
                type = SecurityPolicyType.parse(NumericUtil.parseInt(serviceOption.val));
            }
            return type;
        }

        /** パスワードセキュリティポリシー(定期的変更促し)の種別 */
        public SecurityPolicyType getForcePwChangePeriodically(){
            SecurityPolicyType type = SecurityPolicyType.None;

            ServiceOptionDto serviceOption = getServiceOption(ServiceOptionId.ForcePwChangePeriodically);
            if(serviceOption != null){
                type = SecurityPolicyType.parse(NumericUtil.parseInt(serviceOption.val));
            }
            return type;
        }

        /** 一定時間毎にログインを強制するか */
        public boolean isForceLoginPeriodically() {
            return isServiceOptionEnable(ServiceOptionId.ForceLoginPeriodically);
        }

        /** 端末ユーザID変更の使用可否 */
        public boolean isUseridUdidOverwrite() {
            return isServiceOptionEnable(ServiceOptionId.UseridUdidOverwrite);
        }

        /** マーキングが使用可能であるか */
        public boolean isMarking() {
            return isServiceOptionEnable(ServiceOptionId.Marking);
        }

        /** PDF用リンク表示の使用可否 */
        public boolean isPdfLinkDisp() {
            return isServiceOptionEnable(ServiceOptionId.PdfLinkDisp);
        }

        /** ダッシュボードの使用可否 */
        public boolean isUsableDashboard() {
            return isServiceOptionEnable(ServiceOptionId.UsableDashboard);
        }

        /**
         * サイネージが使用可能かどうか。
         */
        public boolean isSignage() {
            return isServiceOptionEnable(ServiceOptionId.Signage);
        }

        /**
         * カタログエディションかどうかを取得します。
         * true: カタログエディション, false: カタログエディション以外
         */
        public boolean isCatalogEdition() {
            return isServiceOptionEnable(ServiceOptionId.CatalogEdition);
        }

        /**
         * ビジネスエディションか判定します。
         * true: ビジネスエディション, false: ビジネスエディション以外
         */
        public boolean isBizEdition() {
            // Business edition means neither the catalog nor the publisher flag is on; each of the
            // two checks may reload from the DB.
            return isServiceOptionEnable(ServiceOptionId.CatalogEdition) == false && isServiceOptionEnable(ServiceOptionId.Publisher) == false;
        }

        /** ABookCheckが使用可能か */
        public boolean isABookCheck() {
            return isServiceOptionEnable(ServiceOptionId.ABookCheck);
        }

        /** GPS発信の使用可否 */
        public boolean isReportGPS() {
            return isServiceOptionEnable(ServiceOptionId.REPORT_GPS);
        }

        /** 点検タスク報告が使用可能か */
        public boolean isInspectTaskReport() {
            return isServiceOptionEnable(ServiceOptionId.ProjectReportType);
        }

        /** 決済が使用可能か */
        public boolean isPayment() {
            // Uses the numeric id directly rather than a ServiceOptionId constant.
            return isServiceOptionEnable(106);
        }

        /** 自動ロック機能の使用可否 */
        public boolean isUseAutoLock() {
            return isServiceOptionEnable(ServiceOptionId.UseAutoLock);
        }

        /** アンケートが使用可能か */
        public boolean isEnquete() {
            return isServiceOptionEnable(ServiceOptionId.Enquete);
        }

        /** 試験が使用可能か */
        public boolean isExam() {
            return isServiceOptionEnable(ServiceOptionId.Exam);
        }

        /** 小テストが使用可能か */
        public boolean isQuiz() {
            return isServiceOptionEnable(ServiceOptionId.Quiz);
        }

        /** 天気予報の使用可否 */
        public boolean isUseWeatherForecast() {
            return isServiceOptionEnable(ServiceOptionId.UseWeather);
        }

        /** 独自ログの取得 true:取得OK false:取得NG */
        public boolean doUseCustomLog() {
            return isServiceOptionEnable(ServiceOptionId.UseCustomLog);
        }

        /** 試験の結果をオフライン時に送信するか */
        public boolean isTransmitExamAtOffline() {
            return isServiceOptionEnable(ServiceOptionId.TransmitExamAtOfflLine);
        }

        /** ユーザ情報の暗号化  true:暗号化をする, false:暗号化をしない*/
        public boolean isEncryptUserInfo() {
            return isServiceOptionEnable(ServiceOptionId.EncryptUserInfo);
        }

        /** プッシュ配信を全員が購読か */
        public boolean isAutoSubscriptionAll() {
            ServiceOptionDto serviceOption = getServiceOption(ServiceOptionId.AutoSubscriptionAll);
            if(serviceOption != null) {
                // Only bit value 2 is tested: a value of 3 gives 3 & 2 = 2, so true, and 1 gives
                // false.
                return (NumericUtil.parseInt(serviceOption.val) & 2) == 2;
            }
            return false;
        }

        /** 契約規模 */
        public int getContractScale() {
            // Returns 0 when the option is not cached; there is no DB reload.
            ServiceOptionDto serviceOption = getServiceOption(98);
            if(serviceOption != null) {
                return NumericUtil.parseInt(serviceOption.val);
            }
            return 0;
        }

        /** 端末位置の投稿時の設定モード */
        public int getDeviceLocationMode() {
            ServiceOptionDto serviceOption = getServiceOption(ServiceOptionId.DeviceLocationMode);
            if(serviceOption != null) {
                return NumericUtil.parseInt(serviceOption.val);
            }
            return 0;
        }

        /** ホームメニューの既定値 */
        public int getHomeMenuDefault() {
            ServiceOptionDto serviceOption = getServiceOption(ServiceOptionId.HomeMenuDefault);
            if(serviceOption != null) {
                return NumericUtil.parseInt(serviceOption.val);
            }
            return 0;
        }

        /** グループ機能を使用するか true:使用する, false:使用しない */
        public boolean isUseGroup() {
            return isServiceOptionEnable(ServiceOptionId.UseGroup);
        }

        /** ジャンル機能を使用するか true:使用する, false:使用しない */
        public boolean isUseGenre() {
            return isServiceOptionEnable(ServiceOptionId.UseGenre);
        }

        /** パノラマ機能を使用するか true:使用する, false:使用しない */
        public boolean isPanoImage() {
            return isServiceOptionEnable(ServiceOptionId.PanoImage);
        }

        /**
         * ServiceOptionが使用可能かどうか取得。
         * ServiceOptionのキャッシュが存在しない場合は一度取得を試みる。
         *
         * @param serviceOptionId
         * @return true=使用可能
         */
        public boolean isServiceOptionEnable(int serviceOptionId) {
            // The first lookup uses the cache. On a miss the whole option list is reloaded once
            // and the lookup is retried, and an id absent from the DB as well gives false. That
            // reload repeats on every call for such an id.
            ServiceOptionDto serviceOption = getServiceOption(serviceOptionId);
            if(serviceOption != null) {
                return ContractLogic.getBooleanValue(serviceOption.val);
            }

            //データが存在しない場合のみrefreshServiceOptionsを実行
            refreshServiceOptions();
            serviceOption = getServiceOption(serviceOptionId);
            if(serviceOption != null) {
                return ContractLogic.getBooleanValue(serviceOption.val);
            }

            return false;
        }

        /** 自動ダウンロードの可否取得 */
        public boolean isAutoDownloadOptionEnable() {
            // Only the literal values "1" and "2" count as enabled; a missing option or any other
            // value gives false.
            ServiceOptionDto serviceOption = getServiceOption(ServiceOptionId.AutoDownload);
            if(serviceOption != null
                    && serviceOption.val != null
                    && (serviceOption.val.equals("1") || serviceOption.val.equals("2"))) {
                return true;
            } else {
                return false;
            }
        }

        /** 配信区分可否取得 */
        public boolean isDeliveryTypeSelectable() {
            ServiceOptionDto serviceOption = getServiceOption(ServiceOptionId.DeliveryType);
            // Only "2" makes the delivery type selectable.
            if(serviceOption != null && serviceOption.val != null && serviceOption.val.equals("2")) {
                return true;
            } else {
                return false;
            }
        }

        /** 配信区分種別取得 */
        public int getDeliveryType() {
            ServiceOptionDto serviceOption = getServiceOption(ServiceOptionId.DeliveryType);
            int deliveryType = 0;

            try{
                // A missing option or a non-numeric value falls into the catch and leaves 0.
                deliveryType = Integer.parseInt(serviceOption.val);
            }catch (Exception e){}

            return deliveryType;
        }

        /** 間隔更新単位を取得 (既定値60) */
        public int getModeInterval() {
            ServiceOptionDto serviceOption = getServiceOption(ServiceOptionId.ModeInterval);
            if(serviceOption != null) {
                // 60 is passed as the fallback, and 60 is also returned when the option is absent.
                return NumericUtil.parseInt(serviceOption.val, 60);
            }
            return 60;
        }

        /** キャッシュ機能の使用可否 true:使用しない false:使用する */
        public boolean isDisableAndroidCache() {
            // True here means the cache feature is not to be used.
            return isServiceOptionEnable(ServiceOptionId.DisableAndroidCache);
        }
    }

}

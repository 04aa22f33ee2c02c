/*
 * Reads and stores contract-level settings for the app. Service options, fetched from ACMS or
 * passed in, are written to the local table and the session cache, and typed getters read single
 * options by id through a cache-first lookup. The class also keeps the ACMS URL path in both cache
 * and database, stamps the date of the periodic password-change announcement, maps a content id to
 * its contract, and saves push-message flags both locally and to the repository. Option values are
 * strings: flags count as set only when equal to "Y", numeric options are parsed to int, and an
 * absent option gives false, 0 or SecurityPolicyType.None.
 */
package jp.ralnovio.abook.abv.bl.logic;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.client.AcmsClient;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.AcmsParameters;
import jp.ralnovio.abook.abv.bl.acms.type.SecurityPolicyType;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.Constant;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.AcmsDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentIdConvDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ServiceOptionDao;
import jp.ralnovio.abook.abv.bl.dto.AcmsDto;
import jp.ralnovio.abook.abv.bl.dto.ContentIdConvDto;
import jp.ralnovio.abook.abv.bl.dto.ContractDto;
import jp.ralnovio.abook.abv.bl.dto.ServiceOptionDto;
import jp.ralnovio.abook.abv.bl.repo.RepoClient;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.NumericUtil;
import jp.ralnovio.adf.util.StringUtil;

/**
 * 契約機能に関するロジックを集約したクラスです。
 */
public class ContractLogic extends AbstractLogic {
	private static final String TAG = "ContractLogic";

	/**
	 * The only string getBooleanValue treats as true. The comparison is exact and case-sensitive,
	 * so "y", "N", an empty string or null all give false.
	 */
	private static final String True = "Y";

	/**
	 * Package-private, so instances can only be created from code in this package.
	 */
	ContractLogic() {}
	/**
	 * Each DAO is fetched once, when the instance is created, and is shared by all methods below.
	 */
	private ServiceOptionDao serviceOptionDao = AbstractDao.getDao(ServiceOptionDao.class);
	private AcmsDao acmsDao = AbstractDao.getDao(AcmsDao.class);
	private ContractDao contractDao = AbstractDao.getDao(ContractDao.class);

	/**
	 * ACMSからサービスオプションを取得・再設定します。
	 */
	public void initializeContractServiceOption() throws NetworkDisconnectedException, AcmsException {
		// Requires a logged-in member in the session cache, because its sid is sent with the
		// request; the ACMS client is built from the cached URL path.
		AcmsParameters parameters = new AcmsParameters(cache.getMemberInfo().sid);
		List<ServiceOptionDto> serviceOptionList =
				AcmsClient.getInstance(cache.getUrlPath(), networkAdapter).serviceOption(parameters);
		// A null or empty reply leaves the stored options and the cache untouched rather than
		// wiping them.
		if (serviceOptionList != null && serviceOptionList.size() > 0) {
			try {
				serviceOptionDao.beginTransaction();
				// Delete and insert run in one transaction, so the table is replaced as a whole.
				// The cache is updated only after commit, so a failure keeps both the old rows and
				// the old cache, and the error is rethrown unchecked after rollback.
				serviceOptionDao.deleteServiceOptions();
				serviceOptionDao.insertServiceOptions(serviceOptionList);
				serviceOptionDao.commit();
				cache.addServiceOptions(serviceOptionList);
			} catch (Exception e) {
				serviceOptionDao.rollback();
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Same replace-all storage as initializeContractServiceOption, but for a list the caller
	 * already holds and with no network call; null or empty input does nothing.
	 */
	public void insertServiceOption(List<ServiceOptionDto> serviceOptionList) {
		if (serviceOptionList != null && serviceOptionList.size() > 0) {
			try {
				serviceOptionDao.beginTransaction();
				serviceOptionDao.deleteServiceOptions();
				serviceOptionDao.insertServiceOptions(serviceOptionList);
				serviceOptionDao.commit();
				cache.addServiceOptions(serviceOptionList);
			} catch (Exception e) {
				serviceOptionDao.rollback();
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * サービスオプション（ID：14）に基づき、認証されていないコンテンツをユーザ端末上で削除するかを判断します。
	 * @return サーバよって許可されていないコンテンツをユーザ端末上から削除する場合、{@code true}を返します。
	 */
	public boolean isDeleteNoAuthContent(){
		ServiceOptionDto dto = getServiceOptionFromId(14);
		return dto != null ? getBooleanValue(dto.val): false;
	}

	/**
	 * サービスオプション（ID：21）に基づき、ログイン時のパスワード変更機能が有効化するかを取得します。
	 * @return ログイン時のパスワード変更機能が有効化するかどうか。
	 */
	public SecurityPolicyType getForcePwChangeOnLogin(){
		SecurityPolicyType result = SecurityPolicyType.None;
		ServiceOptionDto dto = getServiceOptionFromId(21);
		// An absent option gives None. Otherwise the stored string is converted with
		// NumericUtil.parseInt and mapped by SecurityPolicyType.parse.
		return (dto != null) ? SecurityPolicyType.parse(NumericUtil.parseInt(dto.val)) : result;
	}
	/**
	 * サービスオプション（ID：22）に基づき、定期的なパスワード変更機能が有効化するかを取得します。
	 * @return 定期的なパスワード変更機能が有効化するかどうか。
	 */
	public SecurityPolicyType getForcePwChangePeriodically(){
		SecurityPolicyType result = SecurityPolicyType.None;
		ServiceOptionDto dto = getServiceOptionFromId(22);
		return (dto != null) ? SecurityPolicyType.parse(NumericUtil.parseInt(dto.val)) : result;
	}
	/**
	 * サービスオプション（ID：23）に基づき、定期的な再ログイン機能が有効化するかを取得します。
	 * @return 定期的な再ログイン機能が有効化するかどうか。
	 */
	public boolean getForceLoginPeriodically(){
		ServiceOptionDto dto = getServiceOptionFromId(23);
		return (dto != null) ? getBooleanValue(dto.val) : false;
	}

	/**
	 * サービスオプション（ID：58）に基づき、オフライン時の再ログイン処理（上記「定期的な再ログイン機能」の「オフライン時」種別）が有効化するかを取得します。
	 * @return オフライン時の再ログイン処理（上記「定期的な再ログイン機能」の「オフライン時」種別）が有効化するかどうか。
	 */
	public boolean getForceOfflineLogout(){
		ServiceOptionDto dto = getServiceOptionFromId(58);
		return (dto != null) ? getBooleanValue(dto.val) : false;
	}

	/**
	 * サービスオプション（ID：59）に基づき、オフライン閲覧期間を取得します。
	 * @return オフライン閲覧期間。単位は（日）。
	 */
	public int getForceOfflineWait(){
		ServiceOptionDto dto = getServiceOptionFromId(59);
		// Integer.valueOf throws NumberFormatException if the stored value is not a plain integer,
		// unlike the NumericUtil parse used for the password policies; the boxed result is unboxed
		// to int.
		return (dto != null) ? Integer.valueOf(dto.val) : 0;
	}

	/**
	 * サービスオプション（ID：33）に基づき、コンテンツ閲覧時の画面要素が有効化するかを取得します。
	 * @return コンテンツ閲覧時の画面要素が有効化するかどうか。
	 */
	public boolean getMarking(){
		ServiceOptionDto dto = getServiceOptionFromId(33);
		return (dto != null) ? getBooleanValue(dto.val) : false;
	}

	/**
	 * サービスオプション（ID：34）に基づき、ビューワーと書架の自動連動機能が有効化するかを取得します。
	 * @return ビューワーと書架の自動連動機能が有効化するかどうか。
	 */
	public boolean getViewerSync(){
		ServiceOptionDto dto = getServiceOptionFromId(34);
		return (dto != null) ? getBooleanValue(dto.val) : false;
	}

	/**
	 * サービスオプション（ID：37）に基づき、定期的なコンテンツ更新通知機能が有効化するかを取得します。
	 * @return 定期的なコンテンツ更新通知機能が有効化するかどうか。
	 */
	public boolean getContentAlert(){
		ServiceOptionDto dto = getServiceOptionFromId(37);
		return (dto != null) ? getBooleanValue(dto.val) : false;
	}

	/**
	 * サービスオプション（ID：62）に基づき、ダッシュボードのカスタマイズ機能が有効化するかを取得します。
	 * @return ダッシュボードのカスタマイズ機能が有効化するかどうか。
	 */
	public boolean getUsableDashboard(){
		ServiceOptionDto dto = getServiceOptionFromId(62);
		return (dto != null) ? getBooleanValue(dto.val) : false;
	}

	/**
	 * サービスオプション(ID：71)に基づき、GPS情報を閲読ログに含めるかどうかを取得します．
	 * @return 閲読ログにGPSを含めるかどうか
	 */
	public boolean getUsableReadinglogGps() {
		ServiceOptionDto dto = getServiceOptionFromId(71);
		return (dto != null) ? getBooleanValue(dto.val) : false;
	}

	/**
	 * サービスオプション(ID：72)に基づき、閲読した対象(コンテンツ・オブジェクト)を閲読ログに含めるかどうかを取得します．
	 * @return 閲読ログに閲読対象を含めるかどうか
	 */
	public boolean getUsableReadinglogObject() {
		ServiceOptionDto dto = getServiceOptionFromId(72);
		return (dto != null) ? getBooleanValue(dto.val) : false;
	}

	/**
	 * サービスオプション (ID:28) に基づき、バックアップが有効かを取得します。
	 * @return バックアップが有効かどうか。
	 */
	public boolean getBackup() {
		ServiceOptionDto dto = getServiceOptionFromId(28);
		return (dto != null) ? getBooleanValue(dto.val) : false;
	}

	/**
	 * サービスオプション(ID：31)に基づき、PDF送信機能が有効化するかを取得します。
	 * @return PDF送信機能が有効化するかどうか。
	 */
	public boolean getPdfSendMail(){
		ServiceOptionDto dto = getServiceOptionFromId(31);
		return (dto != null) ? getBooleanValue(dto.val) : false;
	}
	/**
	 * サービスオプション(ID：32)に基づき、PDF内のリンク表示機能が有効化するかを取得します。
	 * @return PDF内のリンク表示機能が有効化するかを取得します。
	 */
	public boolean getPdfLinkDisp(){
		ServiceOptionDto dto = getServiceOptionFromId(32);
		return (dto != null) ? getBooleanValue(dto.val) : false;
	}
	/**
	 * サービスオプション(ID：42)に基づき、PDFコンテンツの文字列コピーが有効化するかを取得します。
	 * @return PDFコンテンツの文字列コピーが有効化するかどうか。
	 */
	public boolean getPdfTextCopy(){
		ServiceOptionDto dto = getServiceOptionFromId(42);
		return (dto != null) ? getBooleanValue(dto.val) : false;
	}

	/**
	 * サービスオプション(ID：26)に基づき、ログイン時のUDIDを上書きするが取得します。
	 * @return ログイン時のUDIDを上書きするが取得します。
	 */
	public boolean getUDIDOverwiteFlag(){
		ServiceOptionDto dto = getServiceOptionFromId(26);
		return (dto != null) ? getBooleanValue(dto.val) : false;
	}

	/**
	 * サービスオプション(ID：78)に基づき、コンテンツ共有タイプを取得します。
	 * @return コンテンツ共有タイプ。取得できない場合は0を返します。
	 */
	public int getContentShareType(){
		ServiceOptionDto dto = getServiceOptionFromId(78);
		// As with getForceOfflineWait, a non-numeric value throws NumberFormatException instead of
		// falling back; only an absent option gives 0.
		return (dto != null) ? Integer.valueOf(dto.val) : 0;
	}

	/**
	 * サービスオプションを識別IDで取得します。
	 * @param optionId サービスオプションの識別ID
	 * @return {@code optionId}に対応したサービスオプション。取得できない場合は{@code null}を返します。
	 */
	private ServiceOptionDto getServiceOptionFromId(int optionId){
		// Cache-first lookup: a miss falls back to the database, and a row found there is cached
		// so later calls skip the query. A missing row is not cached, so each call for an absent
		// id queries the database again and returns null.
		ServiceOptionDto dto = cache.getServiceOption(optionId);
		if(dto == null){
			dto = serviceOptionDao.getServiceOptionFromId(optionId);
			if(dto != null){
				cache.addServiceOption(dto);
			}
		}
		return dto;
	}

	/**
	 * セッションキャッシュ上からACMSのURLパスを取得します。
	 * @return ACMSのURLパス
	 */
	public String getUrlPath() {
		// A path found in the database is returned but not copied into the cache;
		// initializeUrlPath is what fills the cache.
		String urlPath = cache.getUrlPath();
		if(StringUtil.isNullOrEmpty(urlPath)) {
			urlPath = acmsDao.getUrlPath(); 
		}
		return urlPath;
	}

	/**
	 * ログインか定期的なパスワード変更のアナウンスを送る日かどうか。
	 * @return 定期的なパスワード変更のアナウンスをする日ならtrueを返す。
	 */
	public boolean isTodayLastAnnounceChangePasswordDate() {
		try {
			// The value returned is the one read before any update. When it is false, the stored
			// announce date is updated in its own transaction before returning; any failure,
			// including one from the commit, is logged and rethrown as RuntimeException.
			boolean isTodayLastAnnounceChangePasswordDate = acmsDao.isTodayLastAnnounceChangePasswordDate();
			// 今日は告知をする日だったら今日を告知した日にする。
			if (!isTodayLastAnnounceChangePasswordDate) {
				acmsDao.beginTransaction();
				acmsDao.updateLastAnnounceChangePasswordDate();
				acmsDao.commit();
			}
			return isTodayLastAnnounceChangePasswordDate;
		} catch (Exception e) {
			Logger.e("getUrlPath failed.", e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * ACMSのURLパスとドメインを初期化します。ACMSのURLパスはセッションキャッシュとSQLiteの両方に保存します。
	 * ドメインはSQLiteに保存します。
	 * @param urlPath ACMSから取得したURLパス
	 */
	public void initializeUrlPath(String urlPath){
		// Null or empty input changes nothing.
		if (!StringUtil.isNullOrEmpty(urlPath)) {
			// A row is inserted only when none holds a URL path yet, pairing the path with the
			// server addresses from ABVEnvironment. Once a path is stored, a later different path
			// reaches the cache but not the database.
			if (StringUtil.isNullOrEmpty(acmsDao.getUrlPath())) {
				ABVEnvironment e = ABVEnvironment.getInstance();
				AcmsDto acmsDto = new AcmsDto(urlPath, e.acmsAddress, e.downloadServerAddress,
						e.websocketServerHttpUrl, e.websocketServerWsUrl);
				acmsDao.insert(acmsDto);
			}
			cache.setUrlPath(urlPath);
		}
	}

	/**
	 * 与えられたACMSの文字列値を真偽に変換します。
	 * @param str ACMSから返却された文字列
	 * @return ACMSのサービスオプションとして文字列を真偽に変換した結果
	 */
	public static boolean getBooleanValue(String str){
		// Applied to the value field of each flag option; for example "Y" gives true, while "N",
		// "1" or null give false.
		return True.equals(str);
	}

	/**
	 * contentIdから契約情報を取得します
	 *
	 * @param contentId
	 */
	public ContractDto getContractByContentId(long contentId) {
		// Two-step lookup: the content id is mapped to a site id and a contract id, which then key
		// the contract row. Returns null when no mapping exists; when a mapping exists, the result
		// is whatever contractDao.getDto returns for that pair.
		ContentIdConvDao contentIdConvDao = AbstractDao.getDao(ContentIdConvDao.class);
		ContentIdConvDto convDto = contentIdConvDao.getDto(contentId);
		if (convDto == null) {
			Logger.e(TAG, "contentId not found in ContentIdConv" + contentId);
			return null;
		}
		return contractDao.getDto(convDto.siteId, convDto.contractId);
	}

	/**
	 * push通知送信フラグを変更して、リポジトリに送信します
	 *
	 * @param threadId
	 * @param password
	 * @param contractDto
	 * @throws NetworkDisconnectedException
	 * @throws AcmsException
	 */
	public void updateReceivePushMessage(String threadId, String password, ContractDto contractDto)
			throws AcmsException, NetworkDisconnectedException {
		try {
			contractDao.beginTransaction();
			// The changed contract is stamped and saved first, and the permitted contracts are
			// then queried inside the same open transaction, so the list sent to the repository is
			// read after this update.
			contractDto.userUpdateDate = DateTimeUtil.getCurrentDate();
			contractDao.update(contractDto);
			List<ContractDto> pushMessages = contractDao.findByReceivePushMessage(Constant.ReaderConstant.ReceivePushMessage.PERMIT);
			RepoClient.getInstance().sendReaderUserAccount(threadId, password, pushMessages);
			// The commit happens only after the repository send succeeds; an ACMS or network
			// failure rolls back the local update and rethrows the same exception.
			contractDao.commit();
		} catch (AcmsException e) {
			contractDao.rollback();
			throw e;
		} catch (NetworkDisconnectedException e) {
			contractDao.rollback();
			throw e;
		}

	}

	/**
	 * Batch variant with the opposite order. The permitted entries are picked from the given list
	 * itself, not from the database, and sent first; only after the send succeeds are all given
	 * contracts, permitted or not, stamped and saved in one transaction. For example, three
	 * contracts with one PERMIT send one account entry and update all three.
	 */
	public void updateReceivePushMessage(String threadId, String password, List<ContractDto> contractDtoList)
			throws AcmsException, NetworkDisconnectedException {
		try {
			ArrayList<ContractDto> list = new ArrayList<>();
			for (ContractDto dto : contractDtoList) {
				if (dto.receivePushMessage == Constant.ReaderConstant.ReceivePushMessage.PERMIT) {
					list.add(dto);
				}
			}
			RepoClient.getInstance().sendReaderUserAccount(threadId, password, list);
			contractDao.beginTransaction();
			for (ContractDto contractDto : contractDtoList) {
				contractDto.userUpdateDate = DateTimeUtil.getCurrentDate();
				contractDao.update(contractDto);
			}
			contractDao.commit();
		} catch (AcmsException e) {
			contractDao.rollback();
			throw e;
		} catch (NetworkDisconnectedException e) {
			contractDao.rollback();
			throw e;
		}

	}

}

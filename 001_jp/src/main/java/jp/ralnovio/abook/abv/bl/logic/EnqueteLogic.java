package jp.ralnovio.abook.abv.bl.logic;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.client.AcmsClient;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.EnqueteReplyParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.GetEnqueteReplyParameters;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.EnqueteDao;
import jp.ralnovio.abook.abv.bl.dto.EnqueteDto;

/**
 * アンケートに関するロジックを集約したクラスです。
 */
public class EnqueteLogic extends AbstractLogic {

    private EnqueteDao dao = AbstractDao.getDao(EnqueteDao.class);

    EnqueteLogic() {}

	/**
	 * コンテンツとアンケートIDからアンケート情報を取得します。
	 * @param contentId コンテンツID
	 * @param enqueteId アンケートID
	 * @return 取得したアンケート
	 */
	public List<EnqueteDto> getEnquete(long contentId, long enqueteId) {
		return dao.getEnqueteList(contentId, enqueteId);
	}

	/**
	 * 回答していないアンケートを取得します
	 */
	public List<EnqueteDto> getReplyEnquete() {
		return dao.getReplyEnquete();
	}

	/**
     * アンケート回答結果を保存します。
     * @param enqueteData　保存するアンケート回答結果
     */
	public void insertEnquete(EnqueteDto enqueteData) {
		dao.insertEnquete(enqueteData);
	}

	/**
     * アンケート回答結果をアップデートします。
     * @param enqueteData　保存するアンケート回答結果
     */
	public boolean updateEnquete(EnqueteDto enqueteData) {
		return dao.updateEnquete(enqueteData);
	}

	/**
	 * アンケート回答結果をコンテンツIDまたは、アンケートIDでチェックします。
	 * @param contentId　コンテンツID
	 * @param enqueteId　アンケートID
	 * @return　既存データが存在：true, 存在しない:false
	 */
	public boolean getCheckEnqueteId(long contentId, long enqueteId) {
		return dao.isCheckEnqueteId(contentId, enqueteId);
	}

	/**
	 * DBのアンケートリミットを確認します。
	 * @param contentId　コンテンツID
	 * @param enqueteId　アンケートID
	 * @return　既存データが存在：true, 存在しない:false
	 */
	public boolean getLimitEnquete(long contentId, long enqueteId) {
		// True as soon as at least one stored row exists for this content and enquete pair.
		return dao.getEnqueteList(contentId, enqueteId).size() > 0 ? true : false;
	}

	/**
	 * アンケート回答送信
	 *
	 * @param contentId
	 * @param enqueteId
	 * @param endDate
	 * @param answer
	 * @return 送信に成功した場合、true
	 * @throws NetworkDisconnectedException
	 * @throws AcmsException
	 */
	public boolean enqueteReply(long contentId, long enqueteId, Date endDate, String answer)
			throws AcmsException, NetworkDisconnectedException {
		AcmsClient client = AcmsClient.getInstance(cache.getUrlPath(), this.networkAdapter);
		EnqueteReplyParameters param = new EnqueteReplyParameters(answer);
		// A null endDate throws NullPointerException here.
		Timestamp endDateStr = new Timestamp(endDate.getTime());
		// Reader builds send no member id; other builds send the session sid.
		String memberId = ABVEnvironment.getInstance().isReader ? null : cache.getMemberInfo().sid;
		GetEnqueteReplyParameters param2 = new GetEnqueteReplyParameters(memberId, contentId, enqueteId,
				endDateStr, 3);
		String result = client.enqueteReply(param, param2);
		// Any reply other than exactly "success" is reported as false.
		return result.equals("success");
	}

}

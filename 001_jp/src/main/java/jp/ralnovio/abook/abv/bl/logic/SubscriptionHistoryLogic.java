/*
 * Syncs subscription purchase history between the local SubscriptionHistoryDao and the server.
 * restoreSubscriptionHistory pulls server records into the local table, sendHistory pushes each
 * unsent local record and marks it sent, and refreshSubscription pushes first, then pulls
 * subscription states, stores each one and sets the environment's allSubscriptionProductId. All
 * server calls use the cached URL path, the network adapter and the member sid.
 */
package jp.ralnovio.abook.abv.bl.logic;

import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.client.AcmsClient;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.SubscriptionHistoryParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.SubscriptionHistorySendParameters;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.SubscriptionHistoryDao;
import jp.ralnovio.abook.abv.bl.download.ContentDownloader;
import jp.ralnovio.abook.abv.bl.dto.SubscriptionDto;
import jp.ralnovio.abook.abv.bl.dto.SubscriptionHistoryDto;
import jp.ralnovio.adf.util.StringUtil;

/**
 * 購読のログに関するビジネスロジックです。
 * 
 */
public class SubscriptionHistoryLogic extends AbstractLogic {

	private final static String TAG = "SubscriptionHistoryLogic"; //$NON-NLS-1$

	private SubscriptionHistoryDao subscriptionHistoryDao;

	public SubscriptionHistoryLogic() {
		subscriptionHistoryDao = AbstractDao.getDao(SubscriptionHistoryDao.class);
	}

	/**
	 * ABOOK基盤リポジトリにサーバーにある購読状況を復旧します。
	 * @param subscriptionInfo
	 * @throws AcmsException
	 * @throws NetworkDisconnectedException
	 */
	public void restoreSubscriptionHistory(String subscriptionInfo) throws AcmsException, NetworkDisconnectedException {
		List<SubscriptionHistoryDto> list = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter)
				.getSubscriptionHistory(new SubscriptionHistoryParameters(cache.getMemberInfo().sid, subscriptionInfo)).dtoList;
		// A null dtoList leaves the table unchanged; each record goes through insertOrUpdate
		// rather than a plain insert.
		if (list != null)
			for (SubscriptionHistoryDto dto: list) {
				Logger.d(TAG, "restore parchaseToke=%s", dto.purchaseToken); //$NON-NLS-1$
				subscriptionHistoryDao.insertOrUpdate(dto);
			}
	}

	/**
	 * ABOOK基盤リポジトリにローカルの未送信の購読状況を送信します。
	 * @throws AcmsException
	 * @throws NetworkDisconnectedException
	 */
	public void sendHistory() throws AcmsException, NetworkDisconnectedException {
		List<SubscriptionHistoryDto> unsentList = subscriptionHistoryDao.getUnsentList();
		// Records are sent one at a time and each is marked sent only after its send call returns;
		// if a call throws, that record and the ones after it stay unsent and are read again by
		// the next call.
		for (SubscriptionHistoryDto dto: unsentList) {
			AcmsClient.getInstance(cache.getUrlPath(), networkAdapter)
					.sendHistory(new SubscriptionHistorySendParameters(cache.getMemberInfo().sid, ContentDownloader.getInstance().account, dto));

			subscriptionHistoryDao.updateAsSent(dto.subscriptionHistoryId);
		}
	}

	/**
	 * ABOOK基盤リポジトリにローカルの未送信の購読状況を送信して、その結果ローカルの購読状況を更新します。
	 * @param subscriptionInfo
	 * @throws NetworkDisconnectedException
	 * @throws AcmsException
	 */
	public void refreshSubscription(String subscriptionInfo) throws NetworkDisconnectedException, AcmsException {
		// Pending local records go out first; if that throws, no state is fetched and the
		// environment value is not cleared.
		sendHistory();

		List<SubscriptionDto> list = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter)
				.contentSet(new SubscriptionHistoryParameters(cache.getMemberInfo().sid, subscriptionInfo));

		// The environment value is cleared before the loop, so it ends null unless some
		// subscription below qualifies.
		ABVEnvironment.getInstance().allSubscriptionProductId = null;
		long now = System.currentTimeMillis();

		for (SubscriptionDto sub : list) {
			// Every returned subscription is stored locally, even after the environment value has
			// been set.
			AbstractDao.getDao(SubscriptionHistoryDao.class).update(sub);

			// 入っていないときだけ処理を行う
			if (ABVEnvironment.getInstance().allSubscriptionProductId == null) {
				// 削除されてなくて、終了していない期間が一つもないものを見つけたら、そのproductIdを設定する
				boolean active = false;
				if (sub.delFlg == 0 && StringUtil.isNullOrEmpty(sub.productId) == false) {
					if (sub.historyList != null) {
						for (SubscriptionDto.Period period : sub.historyList) {
							// A period counts as unfinished when its end is later than now in
							// epoch milliseconds; e.g. end = now + 1000 sets active and stops the
							// scan.
							if (period.end > now) {
								active = true;
								break;
							}
						}
					}

					if (active == false) {
						// The first subscription that is not deleted, has a product id and has no
						// unfinished period sets the value, and the null check above stops later
						// ones from overwriting it; a null historyList counts as having no
						// unfinished period.
						ABVEnvironment.getInstance().allSubscriptionProductId = sub.productId;
					}
				}
			}
		}
	}
}

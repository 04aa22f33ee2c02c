/*
 * Adds a delivery start date to the session and content IDs; unlike the log parameter classes, the
 * getter returns the Date itself without formatting it.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

import java.util.Date;

/**
 * コンテンツ配信開始日をチェックする処理でACMSに渡すパラメータ
 */
public class ContentCheckDeliveryStartDateParameters extends AcmsContentParameters {
	
	/**
	 * コンテンツ配信開始日
	 */
	private Date _deliveryStartDate;

	public ContentCheckDeliveryStartDateParameters(String sid, long contentId, Date deliveryStartDate) {
		super(sid, contentId);
		
		_deliveryStartDate = deliveryStartDate;
	}

	public Date getDeliveryStartDate() {
		return _deliveryStartDate;
	}	
}

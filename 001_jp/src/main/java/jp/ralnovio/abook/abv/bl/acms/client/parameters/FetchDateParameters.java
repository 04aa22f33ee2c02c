/*
 * Carries a last sync date as a preformatted string with the session ID; unlike the
 * Timestamp-based classes, no conversion happens here.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

/**
 * 最終同期日を渡すパラメータ
 */
public class FetchDateParameters extends AcmsParameters {
	
	/**
	 * 最終同期日
	 */
	private String _lastFetchDate;

	public FetchDateParameters(String sid, String lastFetchDate){
		super(sid);
										   
		_lastFetchDate = lastFetchDate;
	}

	public String getLastFetchDate(){
		return _lastFetchDate;
	}
}

/*
 * Builds the log and enquete send URLs for a content from its site's URL template and its
 * contract's URL path, found through the content's id mapping. Both URL methods run the same
 * checks in order: missing mapping, deleted site, missing or placeholder-free template, deleted
 * contract. Unmapped or deleted cases return the marker "NOSEND" while a bad template returns
 * null, so callers must tell the two apart. getLastUpdate merges the last update times of the site
 * and contract tables.
 */
package jp.ralnovio.abook.abv.bl.logic;

import java.util.Date;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentIdConvDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContractDao;
import jp.ralnovio.abook.abv.bl.data.dao.SiteDao;
import jp.ralnovio.abook.abv.bl.dto.ContentIdConvDto;
import jp.ralnovio.abook.abv.bl.dto.ContractDto;
import jp.ralnovio.abook.abv.bl.dto.SiteDto;
import jp.ralnovio.adf.util.StringUtil;

public class SiteLogic extends AbstractLogic {

	private static final String TAG = "SiteLogic"; //$NON-NLS-1$
	
	private SiteDao siteDao;
    private ContractDao contractDao;
    
    public SiteLogic() {
        siteDao = AbstractDao.getDao(SiteDao.class);
        contractDao = AbstractDao.getDao(ContractDao.class);
    }
    
    /**
     * Returns the later of the two times, or whichever one is present; e.g. a site time T1 before
     * a contract time T2 gives T2, and when both are null the result is null.
     */
    public Date getLastUpdate() {
    	Date d1 = siteDao.getLastUpdate();
    	Date d2 = contractDao.getLastUpdate();
    	if (d1 == null)
    		return d2;
    	if (d2 == null)
    		return d1;
    	return d1.after(d2) ? d1 : d2;
    }

	public String getLogUrl(long contentId, boolean logging) {
		ContentIdConvDto contentIdConvDto = AbstractDao.getDao(ContentIdConvDao.class).getDto(contentId);
		if (contentIdConvDto == null) {
			Logger.e(TAG, "contentId not found in ContentIdConv" + contentId); //$NON-NLS-1$
			return "NOSEND"; // Chiamataを送信しないための特殊な値 //$NON-NLS-1$
		}
		
		SiteDto siteDto = siteDao.getDto(contentIdConvDto.siteId);
		// Any non-zero delFlg counts as deleted, not just one particular value.
		if (siteDto.delFlg != 0) {
			Logger.e(TAG, "site is deleted. siteId=" + contentIdConvDto.siteId); //$NON-NLS-1$
			return "NOSEND"; // Chiamataを送信しないための特殊な値 //$NON-NLS-1$
		}
		
		// URLの中に{URLPATH}というプレースホルダがない場合
		if (StringUtil.isNullOrEmpty(siteDto.logSendUrl) || siteDto.logSendUrl.contains("{URLPATH}") == false) { //$NON-NLS-1$
			Logger.e(TAG, "logSendUrl not found or invalid. siteId=" + contentIdConvDto.siteId + " contentId=" + contentId); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return null;
		}
		
		// The contract is looked up by both the site id and the contract id taken from the
		// mapping.
		ContractDto contractDto = contractDao.getDto(contentIdConvDto.siteId, contentIdConvDto.contractId);
		if (contractDto.delFlg != 0) {
			Logger.e(TAG, "contract is deleted. contractId=" + contentIdConvDto.contractId); //$NON-NLS-1$
			return "NOSEND"; // Chiamataを送信しないための特殊な値 //$NON-NLS-1$
		}
		
		String url;
		// When logging is false the text contentReadingLog in the template is replaced by
		// contentDownloadLog, so one stored template serves both cases; a template without that
		// text is used as it is.
		if (logging == false)
			url = siteDto.logSendUrl.replace("contentReadingLog", "contentDownloadLog"); //$NON-NLS-1$ //$NON-NLS-2$
		else
			url = siteDto.logSendUrl;
		
		// Every {URLPATH} occurrence is replaced with the contract's urlPath, e.g. a/{URLPATH}/b
		// with urlPath c gives a/c/b.
		url = url.replace("{URLPATH}", contractDto.urlPath); //$NON-NLS-1$
		return url;
	}

    /**
     * @param contentId
     * @return nullの場合はurlが見つからないかURLが不正
     * "NOSEND" の場合はcontentIdが見つからないかsiteかcontractが消されているのでChiamataを送信しない。
     */
	public String getEnqueteSendUrl(long contentId) {
		ContentIdConvDto contentIdConvDto = AbstractDao.getDao(ContentIdConvDao.class).getDto(contentId);
		if (contentIdConvDto == null) {
			Logger.e(TAG, "contentId not found in ContentIdConv" + contentId); //$NON-NLS-1$
			return "NOSEND"; // Chiamataを送信しないための特殊な値 //$NON-NLS-1$
		}
		
		SiteDto siteDto = siteDao.getDto(contentIdConvDto.siteId);
		if (siteDto.delFlg != 0) {
			Logger.e(TAG, "site is deleted. siteId=" + contentIdConvDto.siteId); //$NON-NLS-1$
			return "NOSEND"; // Chiamataを送信しないための特殊な値 //$NON-NLS-1$
		}
		
		// URLの中に{URLPATH}というプレースホルダがない場合
		if (StringUtil.isNullOrEmpty(siteDto.enqueteSendUrl) || siteDto.enqueteSendUrl.contains("{URLPATH}") == false) { //$NON-NLS-1$
			Logger.e(TAG, "enqueteSendUrl not found or invalid. siteId=" + contentIdConvDto.siteId + " contentId=" + contentId); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return null;
		}
		
		ContractDto contractDto = contractDao.getDto(contentIdConvDto.siteId, contentIdConvDto.contractId);
		if (contractDto.delFlg != 0) {
			Logger.e(TAG, "contract is deleted. contractId=" + contentIdConvDto.contractId); //$NON-NLS-1$
			return "NOSEND"; // Chiamataを送信しないための特殊な値 //$NON-NLS-1$
		}
		
		// Unlike getLogUrl there is no second form of the template here; only {URLPATH} is filled
		// in.
		String url = siteDto.enqueteSendUrl.replace("{URLPATH}", contractDto.urlPath); //$NON-NLS-1$
		return url;
	}

}

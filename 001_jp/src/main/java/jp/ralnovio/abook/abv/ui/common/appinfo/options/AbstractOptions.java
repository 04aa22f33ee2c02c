/*
 * Base for the option sets. It keeps the application context for resource lookups and supplies the
 * two per-content checks that subclasses delegate to. It also provides the QR code and error-send
 * answers. The content checks read the content row through ContentDao and consult ContractLogic
 * and reader mode. The PDF check also reads the downloaded content info.
 */
package jp.ralnovio.abook.abv.ui.common.appinfo.options;

import android.content.Context;

import jp.ralnovio.abook.abv.bl.acms.client.json.DownloadedContentInfoJSON;
import jp.ralnovio.abook.abv.bl.acms.type.DeliveryType;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.util.ContentFileUtil;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentIdConvDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContractLogic;
import jp.ralnovio.abook.abv.launcher.android.R;

/** 各オプションの基底クラス */
public abstract class AbstractOptions implements IOptions {
	/** コンテキスト */
	protected Context context;
	
	public AbstractOptions(Context context) {
		// Keeping the application context instead of the one passed in means an options object
		// never holds an Activity alive.
		this.context = context.getApplicationContext();
	}
	
	/** コンテンツの共有が可能かを設定から判断し表示可能なら1 */
	protected int getContentShareVisibility(long contentId) {
		ABVEnvironment env = ABVEnvironment.getInstance();
		ContractLogic contractLogic = AbstractLogic.getLogic(ContractLogic.class);
		
		int shareType = contractLogic.getContentShareType();
		int visibility = 0;
		ContentDto content = AbstractDao.getDao(ContentDao.class).getContent(contentId);
		// In reader mode only the URLs matter: the result is 1 when either the converted short URL
		// or the content's shareUrl is non-null.
		if (env.isReader) {
			// 短縮URLも共有URLもなければ非表示
			if(AbstractDao.getDao(ContentIdConvDao.class).getDto(contentId).shortUrl == null && content.shareUrl == null){
				visibility = 0;
			}else{
				visibility = 1;
			}
		} else {
			boolean reader = content.readerShareFlg;
			// 配信タイプが1なら非表示
			if (content.deliveryType == DeliveryType.STREAMING) {
				visibility = 0;
			}
			else{
				// 共有タイプ1なら表示
				if (shareType == 1) {
					visibility = 1;
				}
				// 共有タイプ2ならビューア共有可のときのみ表示
				if (shareType == 2) {
					visibility = (reader) ? 1 : 0;
				}
			}
		}
		return visibility;
	}
	/** PDFメール送信機能の可否 */
	protected int getPdfSendMailVisibility(long contentId) {
		if (ABVEnvironment.getInstance().isReader) return 0;
		
		ContractLogic contractLogic = AbstractLogic.getLogic(ContractLogic.class);
		ContentDto content = AbstractDao.getDao(ContentDao.class).getContent(contentId);
		// Any exception here, including one from reading the downloaded info, is logged and
		// becomes 0.
		try {
			DownloadedContentInfoJSON downloadedContentInfo;
			downloadedContentInfo = ContentFileUtil.getDownloadedContentInfoJSON(contentId);
			
			// All three conditions must hold: the content type equals "pdf" exactly, the contract
			// allows PDF mail, and pdfSendMailFlg is set.
			if (content.contentType.equals("pdf") && contractLogic.getPdfSendMail()){
				if(downloadedContentInfo.pdfSendMailFlg){
					return 1;
				}else{
					return 0;
				}
			}else{
				return 0;
			}
		} catch (Exception e) {
			Logger.e("PdfSendMail", "error", e);
		}
		return 0;
	}
	
	@Override
	public boolean getIsEnableQRCodeFlag() {
		boolean flag = true;
		if (ABVEnvironment.getInstance().isReader) {
			return flag;
		}
		// Reader mode has already returned true. When following, service option 76 decides;
		// otherwise only a home_qrcode value of exactly 1 gives true, so 0 or 2 give false.
		if (context.getResources().getBoolean(R.bool.follow_service_option)) {
			return ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(76);
		} else {
			int result = context.getResources().getInteger(R.integer.home_qrcode);
			if (result == 1) {
				flag = true;
			} else {
				flag = false;
			}
		}
		return flag;
	}
	
	@Override
	public int getSettingMenuErrorSend() {
		// None of ABVFunctionOptions, DefaultOptions or LargeOptions overrides this, so each of
		// them reports 1.
		return 1;
	}
	
}

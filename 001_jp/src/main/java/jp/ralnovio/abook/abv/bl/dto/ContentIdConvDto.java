/*
 * Row object mapping a local content ID to its site, contract, CMS content and contract content
 * IDs, plus the download URL and short URL. ReaderContentDownloader upserts it from server JSON
 * and reads it back to build download URLs.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.Date;

public class ContentIdConvDto extends AbstractDto {
	public long contentId;		// コンテンツＩＤ
	public int siteId;		// サイトＩＤ
	public int contractId;		// 契約ＩＤ
	public long cmsContentId;		// ＣＭＳコンテンツＩＤ
	public int contractContentId;		// 契約コンテンツＩＤ
	public String downloadUrl;		// ダウンロードＵＲＬ
	public String targetAppVersion;		// 対象アプリバージョン
	public Date exportDate;		// エクスポート日時
	public String cmsContentUpdateId;		// ＣＭＳコンテンツ更新ＩＤ
	public String shortUrl;
	public Date insertDate;
    public Date updateDate;

	public ContentIdConvDto() {
	}

	public ContentIdConvDto(long contentId, int siteId, int contractId, long cmsContentId, int contractContentId, String downloadUrl, String targetAppVersion, Date exportDate, String cmsContentUpdateId, String shortUrl) {
		this.contentId = contentId;
		this.siteId = siteId;
		this.contractId = contractId;
		this.cmsContentId = cmsContentId;
		this.contractContentId = contractContentId;
		this.downloadUrl = downloadUrl;
		this.targetAppVersion = targetAppVersion;
		this.exportDate = exportDate;
		this.cmsContentUpdateId = cmsContentUpdateId;
		this.shortUrl = shortUrl;
	}

	/**
	 * Short form used by ReaderContentDownloader; targetAppVersion, exportDate and
	 * cmsContentUpdateId stay null, and because getUpdateValues includes them, an update through
	 * this form writes nulls to those columns.
	 */
	public ContentIdConvDto(long contentId, int siteId, int contractId, long cmsContentId, int contractContentId, String downloadUrl, String shortUrl) {
		this.contentId = contentId;
		this.siteId = siteId;
		this.contractId = contractId;
		this.cmsContentId = cmsContentId;
		this.contractContentId = contractContentId;
		this.downloadUrl = downloadUrl;
		this.shortUrl = shortUrl;
	}

	@Override
	public String[] getKeyValues() {
		return new String[] { "" + contentId };
	}

	@Override
	public Object[] getInsertValues() {
		// insertDate and updateDate appear in neither value array, so these arrays never write
		// them.
		return new Object[] {
				contentId,
				siteId,
				contractId,
				cmsContentId,
				contractContentId,
				downloadUrl,
				targetAppVersion,
				exportDate,
				cmsContentUpdateId,
				shortUrl
		};
	}

	@Override
	public Object[] getUpdateValues() {
		// Same order as the insert array without contentId, which is moved to the end as the key
		// of the updated row.
		return new Object[] {
				siteId,
				contractId,
				cmsContentId,
				contractContentId,
				downloadUrl,
				targetAppVersion,
				exportDate,
				cmsContentUpdateId,
				shortUrl,
				contentId
		};
	}
}

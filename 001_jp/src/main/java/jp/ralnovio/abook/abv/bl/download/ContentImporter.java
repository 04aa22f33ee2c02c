/*
 * Imports a password-protected content archive into local storage and the database. init extracts
 * the archive into a new timestamped import directory, reads meta.json and derives the local
 * content id and directory; it must succeed before alreadyExists or importFromAbk, which depend on
 * the fields it sets. importFromAbk registers any missing site and contract, replaces the content
 * directory with the extracted files, saves content info and the id mapping, moves page files into
 * the detail directory and processes resources. deleteOldImportDir separately removes import
 * directories older than one hour.
 */
package jp.ralnovio.abook.abv.bl.download;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.exception.ABVException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentIdConvDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContractDao;
import jp.ralnovio.abook.abv.bl.data.dao.SiteDao;
import jp.ralnovio.abook.abv.bl.dto.ContentIdConvDto;
import jp.ralnovio.abook.abv.bl.dto.ContractDto;
import jp.ralnovio.abook.abv.bl.dto.SiteDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentLogic;
import jp.ralnovio.abook.abv.bl.repo.RepoClient;
import jp.ralnovio.adf.util.FileUtil;
import jp.ralnovio.adf.util.StringUtil;

import net.lingala.zip4j.exception.ZipException;

import org.json.adf.JSONObject;

public class ContentImporter {
	private String TAG = "ContentImporter";

	private String importDir;
	private JSONObject metaJson;

	private Integer siteId;
	private Integer contractId;
	private Integer contractContentId;
	private Long cmsContentId;
	/**
	 * Local reader id computed in init from siteId and cmsContentId; it keys every directory path
	 * and database call below.
	 */
	private long contentId;
	private String contentInfoDir;
	private String repositoryFqdn;
	
	private ContentLogic contentLogic;

	public boolean init(String path, String password, String repositoryFqdn) throws NoSuchAlgorithmException, ZipException, IOException, ABVException {
		// The directory name is the current time in milliseconds, which deleteOldImportDir later
		// parses to judge age; the delete clears any leftover directory with the same name before
		// it is recreated.
		importDir = ABVEnvironment.getInstance().getImportDirectory() + System.currentTimeMillis() + "/";
		FileUtil.delete(importDir);
		FileUtil.createNewDirectory(importDir);

		// On a wrong password init returns false before extraction, leaving the empty import
		// directory and every field except importDir unset.
		if(!ContentFileExtractor.getInstance().checkPassword(path, importDir, password))
			return false;

		ContentFileExtractor.getInstance().extractZipFile(-1, path, importDir, password, false);

		metaJson = new JSONObject(FileUtil.readTextFile(importDir + "meta.json"));

		siteId = metaJson.getInt("siteId");
		contractId = metaJson.getInt("contractId");
		contractContentId = metaJson.getInt("contractContentId");
		cmsContentId = metaJson.getLong("contentId");

		// The archive's own site and CMS content ids are mapped to the reader id, which then
		// selects the content directory.
		contentId = ContentLogic.getReaderContentId(siteId, cmsContentId);
		contentInfoDir = ABVEnvironment.getInstance().getContentDirectory(contentId) + "/";

		contentLogic = AbstractLogic.getLogic(ContentLogic.class);
		
		this.repositoryFqdn = repositoryFqdn;
		
		return true;
	}

	public boolean alreadyExists() {
		return AbstractDao.getDao(ContentDao.class).exists(contentId);
	}

	public void deleteOldImportDir()
	{
		File[] importDir = FileUtil.getChildDirectories(ABVEnvironment.getInstance().getImportDirectory());
		if(importDir != null)
		{
			for(File file : importDir)
			{
				// Only numerically named directories are considered, and the cutoff is 60*60*1000
				// = 3,600,000 ms before now; for example, one named 1000 is deleted once the clock
				// passes 3,601,000.
				if(StringUtil.isNumber(file.getName()) && 
					Long.parseLong(file.getName()) < System.currentTimeMillis() - 60*60*1000)
				{
					Logger.i(TAG, "delete old import dir: " + file.getName());
					FileUtil.delete(file);
				}
			}
		}
	}
	
	public void importFromAbk() throws ZipException, NoSuchAlgorithmException, IOException, ABVException {
		// The site and contract are registered first, so they exist before any content rows for
		// this import are written.
		registerContract();

		// The old content directory and its cached extraction are removed before the import
		// directory moves into its place, so files from a previous import do not remain mixed in.
		FileUtil.delete(contentInfoDir);
		ContentFileExtractor.getInstance().removeContentCash(contentId);
		FileUtil.move(importDir, contentInfoDir, true);

		// The metadata is renamed to json.txt inside the content directory before saveContentInfo
		// is called on that directory.
		FileUtil.move(contentInfoDir + "meta.json", contentInfoDir + "json.txt", true);
		contentLogic.saveContentInfo(contentInfoDir, contentId, true, true);

		ContentIdConvDto contentIdConv = new ContentIdConvDto(contentId, siteId, contractId, cmsContentId, contractContentId, null, null);
		AbstractDao.getDao(ContentIdConvDao.class).insertOrUpdateupdate(contentIdConv);

		String contentDetailDir = ABVEnvironment.getInstance().getContentDetailDirectoryPath(contentId, false);
		File infoDir = new File(contentInfoDir);
		File[] files = infoDir.listFiles();
		// move page texts and page images into the detail directory
		if (files != null)
			for (File file : files) {
				// Names such as pageText_3.txt or page_12.jpg match; page_a.jpg or page_1.png stay
				// in the info directory.
				if (file.isFile() && file.getName().matches("pageText_\\d+\\.txt|page_\\d+\\.jpg"))
					file.renameTo(new File(contentDetailDir + "/" + file.getName()));
			}
		contentLogic.saveContentDetail(contentId, contentDetailDir);

		String contentResourceDirectory = ABVEnvironment.getInstance().getContentResourcesDirectoryPath(contentId, false);
		// The resource path is stored on the content row first, then the same path is passed to
		// doContentResource.
		AbstractDao.getDao(ContentDao.class).updateForAbkImport(contentId, contentResourceDirectory);

		ContentFileExtractor.getInstance().doContentResource(contentId, contentResourceDirectory);
	}
	
    private void registerContract() {
        // now holds the epoch, not the current time, and serves as every insert and update date
        // below.
        Date now = new Date(0);
        SiteDao sd = AbstractDao.getDao(SiteDao.class);
        // The master transfer is attempted only for an unknown site; any exception is swallowed,
        // and the site then gets a placeholder whose two name fields are the site id as text.
        if (sd.getDto(siteId) == null) {
        	boolean isSuccess = true;
        	try {
        		RepoClient.getInstance().transferMaster(repositoryFqdn);
			} catch (Exception e) {
				isSuccess = false;
			}
        	
        	// register a placeholder site when the master transfer failed
        	if(!isSuccess) {
	            SiteDto site = new SiteDto(siteId, siteId + "", siteId + "", "", "", "", 0, now, now);
	            sd.insert(site);
        	}
        }

        ContractDao cd = AbstractDao.getDao(ContractDao.class);
        ContractDto contract;
        // An existing contract is left unchanged; only a missing one is built from meta.json
        // fields.
        if ((contract = cd.getDto(siteId, contractId)) == null) {
            contract = new ContractDto();
            contract.siteId = siteId;
            contract.contractId = contractId;
            contract.companyName = metaJson.getString("companyName");
            contract.urlPath = metaJson.getString("urlPath");
            contract.undeliverableDelete = metaJson.getString("undeliverableDelete");
            contract.usablePushMessage = metaJson.getString("usablePushMessage");
            contract.usableReadinglogGps = metaJson.getString("usableReadinglogGps");
            contract.usableReadinglogObject = metaJson.getString("usableReadinglogObject");
            contract.delFlg = 0;
            contract.insertDate = now;
            contract.receivePushMessage = 0;
            contract.updateDate = now;
            cd.insertOrUpdate(contract);
        }
    }
}

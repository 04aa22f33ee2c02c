/*
 * Moves backup data between the device and the ACMS server, and keeps the last backup and restore
 * times locally. Each server call gets an AcmsClient for the cached URL path and network adapter
 * and sends the cached member session id. Downloads are saved in the backup directory as
 * ContentMemo.json, Marking.json or Bookmark.json, the same names isRestoreItem looks for in the
 * server list. setBackupRestoreTime stores the last time and the auto-backup setting as small text
 * files in a "time" subfolder, and getBackupRestoreTime reads them back. Restored memo rows are
 * written to the database through ContentMemoDao.
 */
package jp.ralnovio.abook.abv.bl.logic;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;

import jp.ralnovio.abook.abv.bl.acms.client.AcmsClient;
import jp.ralnovio.abook.abv.bl.acms.client.json.GetBackupFileListJSON;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.AcmsParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.GetBackupFileParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.UploadBackupFileParameters;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentMemoDao;
import jp.ralnovio.abook.abv.bl.dto.ContentMemoDto;
import jp.ralnovio.adf.util.FileUtil;

import org.json.adf.JSONObject;

public class BackupRestoreLogic extends AbstractLogic {
	
	private static final String TAG = "BackupRestoreLogic";
	/**
	 * Looked up once in the constructor; restoreMemo only delegates to it.
	 */
	private ContentMemoDao contentMemoDao;
	
	public BackupRestoreLogic() {
		super();
		contentMemoDao = AbstractDao.getDao(ContentMemoDao.class);
	}

	/**
	 * バックアップ・復元するファイルの一覧をサーバーから取得する。
	 * @return GetBackupFileListJSON
	 * @throws AcmsException
	 * @throws NetworkDisconnectedException
	 */
	public GetBackupFileListJSON getBackupFileList() throws AcmsException, NetworkDisconnectedException {
		// Needs member info in the cache, since its sid is read for every request.
		AcmsClient acmsClient = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter);
		GetBackupFileListJSON getBackupFileListJson = acmsClient.getBackupFileList(new AcmsParameters(cache.getMemberInfo().sid));
		return getBackupFileListJson;
	}

	/**
	 * バックアップ・復元するファイル(一つ)をサーバーから取得する。
	 * @param sType
	 * @return boolean
	 * @throws MalformedURLException
	 */
	public boolean getBackupFile(String sType) throws MalformedURLException {
		String sBackupDirPath = ABVEnvironment.getInstance().getBackupFileDirectoryPath();
		File f = new File(sBackupDirPath);
		// mkdir creates only the last directory level, and its result is not checked.
		if (!f.exists()) {
			f.mkdir();
		}
		
		AcmsClient acmsClient = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter);
		GetBackupFileParameters getBackupFileParameters = new GetBackupFileParameters(cache.getMemberInfo().sid, sType);
		String sFileName = sBackupDirPath;
		// Only codes "1", "2" and "4" add a file name, giving the memo, marking and bookmark files
		// that isRestoreItem matches.
		if(sType.equals("1")){
			sFileName = sFileName + "/ContentMemo.json";
		} else if(sType.equals("2")){
			sFileName = sFileName + "/Marking.json";
		} else if(sType.equals("4")){
			sFileName = sFileName + "/Bookmark.json";
		}
		// 既に同じ名前ファイルが存在するのか確認
		File file = new File(sFileName);
		// An earlier download of the same type is removed first, so the client writes a fresh
		// file.
		if (file.exists()) {
			file.delete();
		}

		boolean blnResult = acmsClient.getBackupFile(getBackupFileParameters, sFileName);
		return blnResult;
	}

	/**
	 * バックアップファイルをサーバーにアップロードする。
	 * @param inputFile
	 * @return boolean
	 * @throws AcmsException
	 * @throws NetworkDisconnectedException
	 * @throws IOException
	 */
	public boolean uploadBackupFile(File inputFile) throws AcmsException, NetworkDisconnectedException, IOException {
        AcmsClient acmsClient = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter);
        UploadBackupFileParameters uploadBackupFileParameters = new UploadBackupFileParameters(cache.getMemberInfo().sid, inputFile);
        String sResult = acmsClient.uploadBackupFile(uploadBackupFileParameters);
        // Only the exact reply "success" counts as success; any other text returns false.
        if (sResult.equals("success")) {
        	// アップロド成功の場合
        	return true;
        } else {
        	return false;
        }
	}
	
	/**
	 * バックアップ開始をサーバーに通知する。
	 * @param sUpdate
	 * @return String
	 * @throws AcmsException
	 * @throws NetworkDisconnectedException
	 */
	public String notifyBackupStart(String sUpdate) throws AcmsException, NetworkDisconnectedException {
        AcmsClient acmsClient = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter);
        // sUpdate goes into the slot where getBackupFile passes the type code.
        GetBackupFileParameters getBackupFileParameters = new GetBackupFileParameters(cache.getMemberInfo().sid,sUpdate);
        return acmsClient.notifyBackupStart(getBackupFileParameters);
	}
	
	/**
	 * バックアップ完了をサーバーに通知する。
	 * @param sUpdate
	 * @return String
	 * @throws AcmsException
	 * @throws NetworkDisconnectedException
	 */
	public String notifyBackupFinish(String sUpdate) throws AcmsException, NetworkDisconnectedException {
		AcmsClient acmsClient = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter);
        GetBackupFileParameters getBackupFileParameters = new GetBackupFileParameters(cache.getMemberInfo().sid,sUpdate);
        return acmsClient.notifyBackupFinish(getBackupFileParameters);
	}
	
	/**
	 * サーバーから取得した復元項目一覧の中で、存在すれば判定する。
	 * @param getBackupFileListJson
	 * @return boolean[]
	 */
	public boolean[] isRestoreItem(GetBackupFileListJSON getBackupFileListJson) {
		String fileName;
		// Slots 0, 1 and 2 stand for memo, marking and bookmark; a missing file list leaves all
		// three false.
		boolean[] blnRestoreItems = {false, false, false};
		
		if (getBackupFileListJson.fileList == null) {
			return blnRestoreItems;
		}
		for(int i = 0; i < getBackupFileListJson.fileList.length(); i++) {
			// Unknown file names are ignored, and a repeated name just sets the same slot again.
			JSONObject jsonInfo = (JSONObject)getBackupFileListJson.fileList.get(i);
			fileName = jsonInfo.getString("filename");
			if (fileName.equals("ContentMemo.json")) {
				blnRestoreItems[0] = true;
			} else if (fileName.equals("Marking.json")) {
				blnRestoreItems[1] = true;
			} else if (fileName.equals("Bookmark.json")) {
				blnRestoreItems[2] = true;
			}
		}
		return blnRestoreItems;
	}

	/**
	 * バックアップデータファイルを削除する。
	 */
	public void deleteBackupFile() {
		String sBackupDirPath = ABVEnvironment.getInstance().getBackupFileDirectoryPath();
		File f = new File(sBackupDirPath);
		if (f.exists()) {
			// Deletes only the entries directly inside the backup directory and keeps the
			// directory itself. listFiles gives null when the path is not a readable directory.
			File[] files = f.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					files[i].delete();
				}
			}
		}
	}
	
	/**
	 * 復元したメモデータをDBに登録する。
	 * @param contentMemoDto
	 */
	public void restoreMemo(ContentMemoDto contentMemoDto) {
		contentMemoDao.restoreMemo(contentMemoDto);
	}
	
	/**
	 * 最後のバックアップ/復元時刻と自動バックアップ設定をローカルのファイルに保存する。
	 * @param sType
	 * @param nBackupbookmark
	 */
	public void setBackupRestoreTime(String sType, int nBackupbookmark) {
		try{
			// The "time" subfolder is shared with getBackupRestoreTime and
			// deleteBackupRestoreTime, which build the same paths.
			String baseDirectoryPath = ABVEnvironment.getInstance().getBackupTimeDirectoryPath();
			String timeDirectoryPath = baseDirectoryPath + "/time";
			File f = new File(timeDirectoryPath);
			if (!f.exists()) {
				f.mkdir();
			}
			
			String sbackupTimeFilePath = timeDirectoryPath + "/backupTime.txt";
			String srestoreTimeFilePath = timeDirectoryPath + "/restoreTime.txt";
			String sbackupTimeFilePath2 = timeDirectoryPath + "/backupTime2.txt";
			String srestoreTimeFilePath2 = timeDirectoryPath + "/restoreTime2.txt";
	
			// 最終バックアップ時刻を取得
			Calendar now = Calendar.getInstance();
			// Calendar months start at 0, hence the +1, so month index 0 prints as "01". The text
			// has the form yyyy/MM/dd HH:mm in the default time zone.
			String strTimestamp = String.format("%04d/%02d/%02d", now.get(Calendar.YEAR), 
										now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH))
							+ " "
							+ String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
			// 自動バックアップ設定
			String strbackUpbookmark = "2";
			// A flag of 1 stores "1"; every other value, including 0, stores "2".
			if(nBackupbookmark == 1){
				strbackUpbookmark = "1";
			}
	
			FileWriter fileWriter = null;
			File file = null;
			File file2 = null;
			
			// A type other than "backup" or "restore" leaves file null, so nothing is written.
			if(sType.equals("backup")){
				file = new File(sbackupTimeFilePath);
				file2 = new File(sbackupTimeFilePath2);
			} else if(sType.equals("restore")){
				file = new File(srestoreTimeFilePath);
				file2 = new File(srestoreTimeFilePath2);
			}
			if(file != null) {
				try {
					// FileWriter overwrites, so each file holds only the latest value.
					fileWriter = new FileWriter(file);
					fileWriter.write(strTimestamp);	// 最終バックアップ/復元時刻の書き込み
					fileWriter.flush();
					// The first writer is closed before the variable is reused. The finally block
					// therefore closes the second writer, or the first one if writing it failed.
					fileWriter.close();
					fileWriter = new FileWriter(file2);
					fileWriter.write(strbackUpbookmark);	// 自動バックアップ設定の書き込み
				} catch (Exception e) {
					// Write errors are logged and swallowed, so the caller gets no sign of
					// failure.
					Logger.e(TAG, e.toString());
				} finally {
					if (fileWriter != null) {
						try {
							fileWriter.flush();
							fileWriter.close();
						} catch (Exception e) {
						}
					}
				}
			}
		}catch(Throwable t){
			throw t;
		}
	}
	
	/**
	 * 最後のバックアップ/復元時刻と自動バックアップ設定をローカルのファイルから取得する。
	 * @param sType
	 * @return 時刻と自動バックアップ設定のリスト
	 * @throws IOException
	 */
	public ArrayList<String> getBackupRestoreTime(String sType) throws IOException {

		ArrayList<String> times = new ArrayList<String>();

		String baseDirectoryPath = ABVEnvironment.getInstance().getBackupTimeDirectoryPath();
		String timeDirectoryPath = baseDirectoryPath + "/time";
		String sbackupTimeFilePath = timeDirectoryPath + "/backupTime.txt";
		String srestoreTimeFilePath = timeDirectoryPath + "/restoreTime.txt";
		String sbackupTimeFilePath2 = timeDirectoryPath + "/backupTime2.txt";
		String srestoreTimeFilePath2 = timeDirectoryPath + "/restoreTime2.txt";
		
		
		File file;
		File file2;
		
		// Any type other than "backup" reads the restore files, whereas the setter writes nothing
		// for unknown types.
		if(sType.equals("backup")){
			file = new File(sbackupTimeFilePath);
			file2 = new File(sbackupTimeFilePath2);
		}
		else{
			file = new File(srestoreTimeFilePath);
			file2 = new File(srestoreTimeFilePath2);
		}

		String sTime;
		String nbaKup;
		
		sTime = FileUtil.readTextFile(file.getPath());
		nbaKup = FileUtil.readTextFile(file2.getPath());
		// The order is fixed: index 0 holds the time text and index 1 the auto-backup setting.
		times.add(sTime);
		times.add(nbaKup);
		
		return times;
	}

	/**
	 * 最後のバックアップ/復元時刻発と自動バックアップデータ設定を削除する。
	 */
	public void deleteBackupRestoreTime() {
		String baseDirectoryPath = ABVEnvironment.getInstance().getBackupTimeDirectoryPath();
		String timeDirectoryPath = baseDirectoryPath + "/time";
		File f = new File(timeDirectoryPath);
		// Removes the time and setting files for both backup and restore but keeps the folder.
		if (f.exists()) {
			File[] files = f.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					files[i].delete();
				}
			}
		}
    }
}

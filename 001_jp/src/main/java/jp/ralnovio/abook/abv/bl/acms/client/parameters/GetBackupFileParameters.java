/*
 * Sends the session ID with a file type string that picks which backup file to fetch; the value is
 * stored without checks.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

/**
 * バックアップファイルの取得処理で使うパラメータ
 */
public class GetBackupFileParameters extends AcmsParameters {

	/**
	 * 欲しいファイルのタイプ
	 */
	private String _fileType;
	
	public GetBackupFileParameters(String sid,String fileType){
		super(sid);
		
		_fileType = fileType;
	}

	public String getFileType(){
		return _fileType;
	}
}

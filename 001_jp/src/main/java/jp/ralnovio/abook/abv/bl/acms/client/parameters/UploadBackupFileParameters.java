/*
 * Pairs the session ID with the backup File to upload. The file is held as given and is not opened
 * here.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

import java.io.File;

/**
 * バックアップファイルのアップロードで使うパラメータ（マルチパートで送信する）
 */
public class UploadBackupFileParameters extends AcmsParameters {

	private File file;

	public UploadBackupFileParameters(String sid, File file) {
		super(sid);
		this.file = file;
	}

	public File getFile() {
		return file;
	}
}

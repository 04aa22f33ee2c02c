/*
 * Appends timestamped, tab-separated key and value lines to one log file in the save directory,
 * creating the directory and file on first construction. The file handle is static, so every
 * instance writes to the same file, and addLine opens, appends to and closes it on each call.
 */
package com.mb.item;

import android.annotation.SuppressLint;

import com.mb.mediaengine.MELog;
import com.mb.voipclient.Option;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class FileLogger {

	static File file = null;
	static File dir = new File(Option.SAVE_DIRECTORY);
	final String filename = "log_13.txt";

	public FileLogger() {

		// Only the first instance sets up the file; later instances reuse the static handle.
		if (file == null) {
			if (!dir.exists())
				dir.mkdirs();

			file = new File(dir, filename);
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@SuppressLint("SimpleDateFormat")
	public void addLine(String key, String value) {

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("M'월' dd'일' H'시' mm'분' ss'초'");
			String time = sdf.format(new Date(System.currentTimeMillis()));

			// Opening in append mode on each call keeps earlier lines; an IOException is only
			// printed, so the line is dropped and the MELog message is skipped.
			BufferedWriter bufWriter = new BufferedWriter(new FileWriter(file, true));
			bufWriter.write(time + "\t" + key + "\t" + value);
			bufWriter.newLine();
			bufWriter.close();

			MELog.LogI(this.getClass().getSimpleName(), "addLine->" + key + "\t" + value);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

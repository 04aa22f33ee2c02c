/*
 * Wraps android.util.Log and adds two on-disk records under external storage: an appended,
 * timestamped debug log written by DEBUG_TRACE through WRITE_LOG, and a crash file that
 * printException overwrites. Each keeps one backup, because copyFile copies the current file to an
 * _old path before it is replaced. The debug log is rotated only once it grows past MAX_SIZE.
 * DEBUG_TRACE reads the switches in CommonDefine, not the same-named ones in BInterface, to choose
 * the Logcat format and whether to write to disk.
 */
package com.mb.usb.binterface;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Calendar;

public class ALOG {
	
	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes; WRITE_LOG checks the size before appending, so a file
	 * can pass this by one entry and is rotated on the next call.
	 */
	private static final int MAX_SIZE = 10 * 1024 * 1024;
	
	public static String DEBUG_FPS_TAG = "SmartSeeFPS";
	
	/**
	 * Resolved once when the class loads, so every path below is fixed for the life of the
	 * process.
	 */
	public static final String APP_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BNP";
	public static final String LOG_DIRECTORY = APP_DIRECTORY + "/Logs";
	public static final String LOG_FILE_PATH = LOG_DIRECTORY + "/VoipClientLog.txt";
	public static final String LOG_OLD_FILE_PATH = LOG_DIRECTORY + "/VoipClientLog_old.txt";
	
	public static final String CRASH_FILE_PATH = LOG_DIRECTORY + "/voipcrash.txt";
	public static final String CRASH_OLD_FILE_PATH = LOG_DIRECTORY + "/voipcrash_old.txt";
	
	/**
	 * Creates the app directory and then the Logs directory in that order, because mkdir does not
	 * create missing parents, then creates an empty log file if none exists; failures are only
	 * printed, and the File is returned either way.
	 */
	private static File getLogFile(){
		String path = APP_DIRECTORY;
		File file = new File(path);
		if (!file.exists()) {
			file.mkdir();
		}
		file = new File(LOG_DIRECTORY);
		if (!file.exists()) {
			file.mkdir();
		}
		file = new File(LOG_FILE_PATH);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return file;
	}
	
	public static String getFilePath() {
		return LOG_FILE_PATH;
	}
	
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
	
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
	
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
	
	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}
	
	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}
	
	public static void printException(Throwable exception) {
		// Any existing crash file is copied to CRASH_OLD_FILE_PATH before PrintStream truncates
		// it, so only the latest crash and the one before it are kept.
		File originFile = new File(CRASH_FILE_PATH);
		if (originFile.exists()) {
			copyFile(originFile.getAbsoluteFile(), CRASH_OLD_FILE_PATH);
		}
		
		try {
			PrintStream printStream = new PrintStream(originFile);
			exception.printStackTrace(printStream);
			printStream.flush();
			printStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public static void printException(String s) {
		// Same rotation as the Throwable overload; the text also goes to Logcat under the tag
		// "Crash" before it is written.
		File originFile = new File(CRASH_FILE_PATH);
		if (originFile.exists()) {
			copyFile(originFile.getAbsoluteFile(), CRASH_OLD_FILE_PATH);
		}
		
		try {
			Log.e("Crash", s);
			PrintStream printStream = new PrintStream(originFile);
			printStream.print(s);
			printStream.flush();
			printStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Frame 4 of the current thread's stack supplies the file name, method name and line number,
	 * e.g. "[Foo.java](onStart) 42 : msg"; only Logcat gets this decorated form, and the file
	 * receives the plain message in both branches.
	 */
	public static void DEBUG_TRACE(String tag, String message) {
		StackTraceElement[] arrayStackTrace = Thread.currentThread().getStackTrace();
		final String logs = "[%s](%s) %s : %s";
		String log = String.format(logs, arrayStackTrace[4].getFileName(), arrayStackTrace[4].getMethodName(),
		arrayStackTrace[4].getLineNumber(), message);
		if(CommonDefine._USBDEBUG) {
			Log.e(tag, log);
			if (CommonDefine._LOG_FILE_WRITE) {
				WRITE_LOG(tag, message);
			}
		} else {
			Log.e(tag, message);
			if (CommonDefine._LOG_FILE_WRITE) {
				WRITE_LOG(tag, message);
			}
		}
	}

	private static void WRITE_LOG(String tag, String message) {
		File logFile = getLogFile();
		// When the file exceeds MAX_SIZE its contents overwrite the _old copy, the file is
		// deleted, and getLogFile recreates it empty before this entry is appended.
		if (logFile.length() > MAX_SIZE) {
			copyFile(logFile.getAbsoluteFile(), LOG_OLD_FILE_PATH);
			logFile.delete();
			logFile = getLogFile();
		}
		
		// Calendar.MONTH counts from 0, hence the +1; fields are not zero-padded, so 07:05:03.045
		// on March 7 prints as 3-7 7:5:3.45.
		Calendar calendar = Calendar.getInstance(); 
		String time = String.valueOf(calendar.get(Calendar.MONTH) + 1) + "-"
					+ String.valueOf(calendar.get(Calendar.DATE)) + " "
					+ String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)) + ":"
					+ String.valueOf(calendar.get(Calendar.MINUTE)) + ":"
					+ String.valueOf(calendar.get(Calendar.SECOND)) + "."
					+ String.valueOf(calendar.get(Calendar.MILLISECOND));
		String loggerInfo = String.format("%s | %s | %s", time, tag, message);
		BufferedWriter out;
		try {
			// Opened in append mode and closed after each line, so every call reopens the file.
			out = new BufferedWriter(new FileWriter(logFile, true));
			out.append(loggerInfo);
			out.newLine();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Streams the source to destinatiomPath in 1 KB chunks, overwriting whatever is already there;
	 * it returns false only for a null or missing source.
	 */
	private static boolean copyFile(File sourceFile, String destinatiomPath) {
		boolean bFilecoppy = false;
		if(sourceFile != null) {
			if(sourceFile.exists()) {
				try {
					FileInputStream in = new FileInputStream(sourceFile);
					FileOutputStream out = new FileOutputStream(destinatiomPath);
					byte[] buffer = new byte[1024];
					while(true)  {
						int readcount = in.read(buffer, 0, 1024);
						if (readcount == -1) {
							break;
						}
						out.write(buffer, 0, readcount);
					}
					out.close();
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				bFilecoppy = true;
			}
		}
		return bFilecoppy;
	}
}

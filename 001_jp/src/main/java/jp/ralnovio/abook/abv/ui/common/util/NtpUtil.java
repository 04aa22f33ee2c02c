/*
 * Corrects the device clock from a network time source. It runs under a class-wide lock, and only
 * when the network is up and both DateTimeUtil.isAbnormalYear() and RuntimeUtil.deviceRootCheck()
 * return true. In that case synchronizingNtpServerDate fetches a JSON time reading over HTTPS,
 * turns it into a date command and hands it to runAsRoot, which feeds the command to a su shell.
 * Failures are logged and not returned to the caller.
 */
package jp.ralnovio.abook.abv.ui.common.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.adf.net.http.HttpRequestSender;
import jp.ralnovio.adf.net.http.HttpResponse;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.RuntimeUtil;

import org.json.adf.JSONObject;

public class NtpUtil{

	private static final String TAG = "NtpUtil";
	
	public static void synchronizingNtpServerDate() {
		// Locking on the class serializes callers, so two threads cannot fetch and set the clock
		// at once.
		synchronized(NtpUtil.class) {
			if(!ABVEnvironment.getInstance().networkAdapter.isNetworkConnected()) {
				return;
			}
			
			if(DateTimeUtil.isAbnormalYear() && RuntimeUtil.deviceRootCheck()) {
				try {
					URL ntpUrl = new URL("https://ntp-a1.nict.go.jp/cgi-bin/json");
					HttpResponse response = HttpRequestSender.get(ntpUrl);
					Logger.d(TAG, "[synchronizingNtpServerDate]:url=%s, httpResponseCode=%s", ntpUrl, response.httpResponseCode);
					
	                if (response.httpResponseCode == HttpURLConnection.HTTP_OK) {
						JSONObject jsonObject = new JSONObject(response.httpResponseBody);

						//JSON は double で表されるため、秒単位の小数点以下の値を足す
						Double d = ((Double) jsonObject.get("st"));
						// The seconds value is scaled to milliseconds for Timestamp, and the cast
						// truncates the result, e.g. 12.3456 becomes 12345.
						Long ntpTime = (long) (d * 1000);

						/**
						 *  su に コマンドを、DataOutputStreamを使って渡す。
						 *  MMDDhhmmYYYY.ss は月/日/時/分/年.秒 の構成。
						 *  su はroot権限のシェルの起動。
						 */
						String cmd = "date "+ DateTimeUtil.toString(new Timestamp(ntpTime), "MMddHHmmyyyy.ss");
						Logger.d(TAG, "Current Date=%s,Command=%s, NtpDate=%s",
								DateTimeUtil.toString(DateTimeUtil.getCurrentDate(), "yyyy/MM/dd HH:mm:ss"), cmd ,
								DateTimeUtil.toString(new Timestamp(ntpTime), "yyyy/MM/dd HH:mm:ss"));
						runAsRoot(cmd);
					}
				} catch (IOException e) {
					Logger.e(TAG, "synchronizingNtpServerDate error.", e);
				}
			}
		}
	}

    private static final void runAsRoot(String cmd) {
        Process process = null;
        try {
			process = Runtime.getRuntime().exec("su");

            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            // Sending exit after the command ends the shell, so waitFor can return. The finally
            // block destroys the process however the call ended.
            os.writeBytes(cmd + "\n");
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            process.waitFor();
		} catch (IOException e) {
			// rootじゃない時に発生してもそのまま無視する
			Logger.w(TAG, "runAsRoot error.", e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
    }
}

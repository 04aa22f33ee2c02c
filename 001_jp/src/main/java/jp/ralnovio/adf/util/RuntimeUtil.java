/*
 * Runs external commands to completion and reports their exit code, and probes a fixed list of su
 * file paths. exec starts the process, consumes its combined output until end of stream, then
 * waits for it to exit.
 */
package jp.ralnovio.adf.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * OSコマンドの実行と端末状態の確認を行うユーティリティです。
 */
public class RuntimeUtil {

    /**
     * su コマンドが置かれる代表的な場所
     */
    private static final String[] SuPaths = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"
    };

    /**
     * コマンドを実行し、終了を待って終了コードを返します。待機中に割り込まれた場合は -1 です。
     * @param command コマンドとその引数（1つずつ。空白を含むパスも1つの引数のまま渡ります）
     * @throws IOException コマンドを実行できない場合
     */
    public static int exec(String... command) throws IOException {
        try {
            // Merging stderr into stdout lets the single drain below consume both streams, so
            // neither can fill up and block the child.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // 出力を読み捨てないとバッファが一杯になり終了しないことがある（エラー出力も同じ流れで読む）
            drain(process.getInputStream());
            // waitFor runs only after drain has reached end of stream, which normally means the
            // child has closed its output.
            return process.waitFor();
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by the exception, so callers further up can
            // still see the interruption.
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    private static void drain(InputStream in) throws IOException {
        byte[] buffer = new byte[1024];
        try {
            while (in.read(buffer) != -1) {
                // 読み捨て
            }
        } finally {
            // Closing in finally releases the stream even if a read fails.
            in.close();
        }
    }

    /**
     * 端末がroot化されている（suコマンドがある）かどうかを返します。
     */
    public static boolean deviceRootCheck() {
        for (String path : SuPaths) {
            // The first path that exists ends the search with true; the order of SuPaths only
            // affects how soon that happens.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}

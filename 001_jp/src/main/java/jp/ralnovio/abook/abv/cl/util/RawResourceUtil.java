/*
 * Reads raw resources as text. getShortGitHash finds the "git_hash" raw resource by name at run
 * time, reads it through readAsString, trims it and cuts it to 7 characters, returning "" when the
 * resource is missing or cannot be read.
 */
package jp.ralnovio.abook.abv.cl.util;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.ralnovio.abook.abv.bl.common.log.Logger;

/**
 * res/raw のファイルの読み込み
 */
public class RawResourceUtil {
    private static final String TAG = "RawResourceUtil";

    /**
     * ビルドしたソースのコミットを記録する raw リソースの名前
     */
    private static final String GIT_HASH_RESOURCE = "git_hash";

    /**
     * raw リソースを UTF-8 の文字列として読み込みます。読めない場合は null です。
     */
    public static String readAsString(Context context, int resId) {
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(resId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 4 KB chunks until read returns -1, so a resource of any length is read in
            // full.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The bytes are decoded once at the end, so a multibyte UTF-8 character split across
            // two chunks stays intact.
            return out.toString("UTF-8");
        } catch (IOException | Resources.NotFoundException e) {
            Logger.e(TAG, "readAsString failed. resId=" + resId, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nop
                }
            }
        }
    }

    /**
     * ビルドしたコミットの短いハッシュ（先頭7文字）を返します。記録がない場合は空文字です。
     */
    public static String getShortGitHash(Context context) {
        // getIdentifier returns 0 when no raw resource has that name, and the method then returns
        // "".
        int resId = context.getResources().getIdentifier(GIT_HASH_RESOURCE, "raw", context.getPackageName());
        if (resId == 0) {
            return "";
        }
        String hash = readAsString(context, resId);
        if (hash == null) {
            return "";
        }
        hash = hash.trim();
        // A value longer than 7 characters after trimming is cut to its first 7; a shorter value
        // is returned whole.
        return hash.length() > 7 ? hash.substring(0, 7) : hash;
    }
}

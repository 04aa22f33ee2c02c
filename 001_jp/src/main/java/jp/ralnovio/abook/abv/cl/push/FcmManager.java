/*
 * Returns the push token to register with the server: the fixed NONE_ID when the push_message
 * integer resource is not 1, otherwise the Firebase instance token.
 */
package jp.ralnovio.abook.abv.cl.push;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.launcher.android.R;

/**
 * プッシュ通知（FCM）のトークン
 */
public class FcmManager {
    private static final String TAG = "FcmManager";

    /**
     * プッシュ通知を使わない設定のときのトークン
     */
    public static final String NONE_ID = "noneId";

    /**
     * サーバーに登録するプッシュ通知のトークンを返します。
     * プッシュ通知を使わない設定（push_message が 1 以外）なら "noneId"、
     * 端末がトークンを発行できない場合は null（FCM 非対応）です。
     */
    public static String getFcmToken(Context context) {
        if (context.getResources().getInteger(R.integer.push_message) != 1) {
            return NONE_ID;
        }
        String token = FirebaseInstanceId.getInstance().getToken();
        // A null token is only logged and is still returned, so callers must handle null.
        if (token == null) {
            Logger.w(TAG, "FCM token is not available.");
        }
        return token;
    }
}

/*
 * Base class for helpers that open content, with two shared steps: checking whether the current
 * meeting state allows content that participants cannot follow, and launching a URL explicitly in
 * Chrome.
 */
package jp.ralnovio.abook.abv.ui.home.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import jp.ralnovio.abook.abv.bl.websocket.MeetingManager;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;

/**
 * コンテンツを開く処理のヘルパーの基底クラスです。
 */
public class ABookHelper {

    /**
     * 会議の主催者として接続中は、参加者が一緒に見られないコンテンツ（ストリーミング、アンケート、リンク、その他）を開かせません。
     * @return 開いてよい場合true。主催者として会議に接続中ならメッセージを表示してfalse
     */
    protected boolean checkOwner(Context context) {
        MeetingManager meetingManager = MeetingManager.getInstance();
        // Both conditions are needed, so a participant, or an owner who is no longer connected,
        // may still open the content.
        if (meetingManager.isConnected() && meetingManager.isOwner()) {
            ABVToastUtil.showMakeText(context, R.string.msg_content_not_allowed_at_meeting, Toast.LENGTH_LONG);
            return false;
        }
        return true;
    }

    /**
     * URL を Chrome で開きます。
     * @throws android.content.ActivityNotFoundException Chrome がない場合
     */
    protected void startChrome(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage("com.android.chrome");
        // Starting an activity from a non-Activity context, such as the application context,
        // requires the new-task flag.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}

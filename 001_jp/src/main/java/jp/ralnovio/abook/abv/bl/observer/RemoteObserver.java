package jp.ralnovio.abook.abv.bl.observer;

import java.util.Observer;

/**
 * 会議（MeetingManager）から届くリモート操作を受け取るオブザーバ。
 * update の data は受信した JSONObject、または状態を表す文字列。
 */
public interface RemoteObserver extends Observer {
}

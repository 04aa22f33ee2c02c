/*
 * Holds one process-wide NaviConsts value that any caller can read or replace through the static
 * accessors; it starts as Right.
 */
package jp.ralnovio.abook.abv.ui.common.appinfo;

import jp.ralnovio.abook.abv.ui.common.constant.NaviConsts;

/**
 * 最後に行った画面遷移のアニメーション種別を保持します。
 */
public class AppNaviType {

    private static NaviConsts after = NaviConsts.Right;

    public static NaviConsts getAfter() {
        return after;
    }

    public static void setAfter(NaviConsts navi) {
        after = navi;
    }
}

package jp.ralnovio.abook.abv.ui.common.constant;

/**
 * 画面遷移のアニメーション種別です。ActivityHandlingHelper.transitionNavi が種別ごとのアニメーションを選びます。
 */
public enum NaviConsts {
    /** 右から左へスライド */
    Right,
    /** 左から右へスライド */
    Left,
    /** 上へスライド */
    Up,
    /** 下へスライド */
    Down,
    /** フェードイン・フェードアウト */
    Alpha
}

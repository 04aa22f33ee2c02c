package jp.ralnovio.abook.abv.bl.acms.type;

/**
 * ログイン状態。m_member_info.login_status に statusCode() の値で保存される。
 */
public enum LoginStatus {
    /** ログアウト済み（新しい MemberInfoDto の初期値 0 と同じ） */
    LoggedOut(0),
    /** ログイン中 */
    LoggedIn(1),
    /** ログイン制限によるログアウト */
    LimitLogin(2),
    /** 強制ログアウト */
    ForceLoggedOut(3);

    private final int statusCode;

    LoginStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int statusCode() {
        return statusCode;
    }
}

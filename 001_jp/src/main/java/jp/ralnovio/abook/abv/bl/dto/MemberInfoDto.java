/*
 * Holds the logged-in member's m_member_info row keyed by loginId, with session, failure counter,
 * dates and authority values; requiredPasswordChange is not among the bound values.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.Date;

import jp.ralnovio.abook.abv.bl.acms.type.RequirePasswordChangeCode;

/**
 * ログインユーザ情報（m_member_info）
 */
public class MemberInfoDto extends AbstractDto {
    /** ログインID */
    public String loginId;
    /** 暗号化済みパスワード */
    public String password;
    /** ユーザ名 */
    public String memberName;
    /** セッションID */
    public String sid;
    /** ログイン状態（LoginStatus.statusCode()） */
    public int loginStatus;
    /** パスワード失敗回数 */
    public short invalidPasswordCount;
    /** 最終ログイン日時 */
    public Date lastLoginDate;
    /** 最終パスワード変更日 */
    public Date lastChangePasswordDate;
    /** 最終CMSアクセス日時 */
    public Date lastCMSAccessDate;
    /** パスワード有効期限 */
    public Date passwordExpiryDate;
    /** ユーザID */
    public Integer userId;
    /** プロジェクト権限レベル（無い場合null） */
    public Integer projectAuthLevel;
    /** ワーカーコード */
    public String workerCode;
    /** パスワード変更区分（DBには保存しない） */
    public RequirePasswordChangeCode requiredPasswordChange;

    /**
     * The only setter; every other field is written directly.
     */
    public void setLastChangePasswordDate(Date lastChangePasswordDate) {
        this.lastChangePasswordDate = lastChangePasswordDate;
    }

    @Override
    public Object[] getInsertValues() {
        // Thirteen values in field order, from loginId to workerCode; userId and projectAuthLevel
        // are boxed and may bind null.
        return new Object[]{loginId, password, memberName, sid, loginStatus, invalidPasswordCount, lastLoginDate,
                lastChangePasswordDate, lastCMSAccessDate, passwordExpiryDate, userId, projectAuthLevel, workerCode};
    }

    @Override
    public Object[] getUpdateValues() {
        // loginId moves to the end as the key, so an update through these values can't change the
        // login ID.
        return new Object[]{password, memberName, sid, loginStatus, invalidPasswordCount, lastLoginDate,
                lastChangePasswordDate, lastCMSAccessDate, passwordExpiryDate, userId, projectAuthLevel, workerCode, loginId};
    }

    @Override
    public String[] getKeyValues() {
        // loginId alone identifies the row.
        return new String[]{loginId};
    }
}

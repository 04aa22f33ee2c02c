/*
 * Holds the password failure count and lock start for the row with the given id, and lists them
 * for SQL binding with id as the key.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.Date;

/**
 * パスワードロック情報（m_password_lock_info）
 */
public class PasswordLockInfoDto extends AbstractDto {
    public int id;
    /** パスワード失敗回数 */
    public short invalidPasswordCount;
    /** ロック開始日時（ロックされていない場合null） */
    public Date passwordLockDate;

    @Override
    public Object[] getInsertValues() {
        return new Object[]{id, invalidPasswordCount, passwordLockDate};
    }

    @Override
    public Object[] getUpdateValues() {
        // id comes last as the update key.
        return new Object[]{invalidPasswordCount, passwordLockDate, id};
    }

    @Override
    public String[] getKeyValues() {
        return new String[]{"" + id};
    }
}

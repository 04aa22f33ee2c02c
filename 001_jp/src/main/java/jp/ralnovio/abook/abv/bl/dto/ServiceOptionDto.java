/*
 * Holds one service option row keyed by serviceOptionId, and supports shallow copies through
 * clone.
 */
package jp.ralnovio.abook.abv.bl.dto;

/**
 * サービスオプション（m_service_option）
 */
public class ServiceOptionDto extends AbstractDto implements Cloneable {
    public int serviceOptionId;
    public String serviceOptionName;
    public String serviceOptionDispName;
    /** 値 */
    public String val;

    /**
     * キャッシュに入れる複製を作る。
     */
    @Override
    public Object clone() {
        try {
            // Object.clone makes a shallow copy; the fields are ints and immutable Strings, so the
            // copy and the original share no mutable state.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    @Override
    public Object[] getInsertValues() {
        return new Object[]{serviceOptionId, serviceOptionName, serviceOptionDispName, val};
    }

    @Override
    public Object[] getUpdateValues() {
        return new Object[]{serviceOptionName, serviceOptionDispName, val, serviceOptionId};
    }

    @Override
    public String[] getKeyValues() {
        return new String[]{"" + serviceOptionId};
    }
}

/*
 * Base class for DTOs whose values DAOs bind as SQL parameters; subclasses override these three
 * getters, and the two Object[] defaults share one empty array.
 */
package jp.ralnovio.abook.abv.bl.dto;

/**
 * DTOの基底クラスです。DAOはここで返す値をSQL文のパラメータに順にバインドします。
 * 登録・更新・キー指定に使わないDTOは既定の空配列のままにします。
 */
public abstract class AbstractDto {

    private static final Object[] NoValues = new Object[0];

    /**
     * INSERT文のパラメータ（列の順）を返します。
     */
    public Object[] getInsertValues() {
        return NoValues;
    }

    /**
     * UPDATE文のパラメータ（SET句の列の順、続けてキー）を返します。
     */
    public Object[] getUpdateValues() {
        return NoValues;
    }

    /**
     * 主キーの値を返します。
     */
    public String[] getKeyValues() {
        // Unlike the shared NoValues, this builds a new empty array on each call.
        return new String[0];
    }
}

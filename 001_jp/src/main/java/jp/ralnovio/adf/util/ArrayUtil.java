/*
 * A null-tolerant equals check over varargs candidates, and a join that hands off to StringUtil.
 */
package jp.ralnovio.adf.util;

/**
 * 配列のユーティリティです。
 */
public class ArrayUtil {

    /**
     * value が candidates のいずれかと等しい（equals）かどうかを返します。
     */
    @SafeVarargs
    public static <T> boolean equalsAny(T value, T... candidates) {
        if (candidates == null) {
            return false;
        }
        for (T candidate : candidates) {
            // A null value matches only a null candidate; a null array gives false.
            if (value == null ? candidate == null : value.equals(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 要素を区切り文字で連結します。
     */
    public static String join(Object[] values, String separator) {
        return StringUtil.join(separator, values);
    }
}

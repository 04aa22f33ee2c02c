/*
 * Null-tolerant collection checks: a null collection counts as empty and contains nothing, so
 * callers need no separate null test.
 */
package jp.ralnovio.adf.util;

import java.util.Collection;

/**
 * コレクションのユーティリティです。
 */
public class CollectionUtil {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean contains(Collection<?> collection, Object value) {
        return collection != null && collection.contains(value);
    }
}

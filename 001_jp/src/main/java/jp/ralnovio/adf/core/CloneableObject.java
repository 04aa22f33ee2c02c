/*
 * Base class whose public clone() returns Object.clone()'s copy, so subclasses can copy without
 * handling the checked exception.
 */
package jp.ralnovio.adf.core;

/**
 * clone() を public にした基底クラスです。コピーはフィールドの浅いコピーです。
 */
public class CloneableObject implements Cloneable {

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Cloneable を実装しているので発生しない
            throw new InternalError(e.toString());
        }
    }
}

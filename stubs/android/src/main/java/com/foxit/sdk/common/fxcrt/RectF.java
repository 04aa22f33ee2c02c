/*
 * Stand-in for the PDF engine's rectangle (com.foxit.sdk.common.fxcrt), whose engine no registry
 * here serves: a rectangle on a PDF page in page units, y growing upwards from the page's bottom,
 * so top is greater than bottom (e.g. a text hit returned by the project's PDF core search).
 */
package com.foxit.sdk.common.fxcrt;

public class RectF {

    private final float mLeft;
    private final float mBottom;
    private final float mRight;
    private final float mTop;

    public RectF(float left, float bottom, float right, float top) {
        mLeft = left;
        mBottom = bottom;
        mRight = right;
        mTop = top;
    }

    public float getLeft() {
        return mLeft;
    }

    public float getTop() {
        return mTop;
    }

    public float width() {
        return mRight - mLeft;
    }

    public float height() {
        return mTop - mBottom;
    }

    @Override
    public String toString() {
        return "RectF(left=" + mLeft + ", bottom=" + mBottom + ", right=" + mRight + ", top=" + mTop + ")";
    }
}

/*
 * Image button that drops to half opacity while pressed and returns to full opacity when released.
 */
package jp.ralnovio.abook.abv.ui.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * 押している間は半透明になる画像ボタンです（背景画像だけのボタンでも押したことが分かるように）。
 */
public class ABVImageButton extends ImageButton {

    private static final float PRESSED_ALPHA = 0.5f;

    public ABVImageButton(Context context) {
        super(context);
    }

    public ABVImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ABVImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setPressed(boolean pressed) {
        // The superclass updates the pressed state first, and the alpha then follows the same
        // flag.
        super.setPressed(pressed);
        setAlpha(pressed ? PRESSED_ALPHA : 1.0f);
    }
}

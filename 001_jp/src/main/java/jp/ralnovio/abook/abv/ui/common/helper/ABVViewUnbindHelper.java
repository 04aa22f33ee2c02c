/*
 * Walks a view tree depth-first and detaches the callback of each background drawable. It also
 * clears the drawable of each ImageView, so that images held by a screen being left can be
 * reclaimed sooner.
 */
package jp.ralnovio.abook.abv.ui.common.helper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * 画面を離れるときにビューが持つ画像の参照を外し、メモリを早く解放できるようにします。
 */
public class ABVViewUnbindHelper {

    /**
     * ビューとその子孫の背景と画像の参照を外します。null なら何もしません。
     */
    public static void unbindReferences(View view) {
        if (view == null) {
            return;
        }
        unbindViewReferences(view);
        // AdapterView subclasses are not descended into, so rows managed by their adapter keep
        // their images; every other ViewGroup recurses into each child.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindReferences(group.getChildAt(i));
            }
        }
    }

    private static void unbindViewReferences(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            if (imageView.getDrawable() != null) {
                imageView.getDrawable().setCallback(null);
            }
            // The image is set to null even when there was no drawable, so every visited ImageView
            // ends up empty.
            imageView.setImageDrawable(null);
        }
    }
}

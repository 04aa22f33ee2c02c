/*
 * Image view that skips drawing when its bitmap has already been recycled, because drawing a
 * recycled bitmap throws; other drawables and live bitmaps draw normally.
 */
package jp.ralnovio.abook.abv.ui.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * サムネイル表示用の ImageView です。リストの再利用で画像が解放（recycle）済みになっていても落ちずに空白で描きます。
 */
public class ABVThumbnailImageView extends ImageView {

    public ABVThumbnailImageView(Context context) {
        super(context);
    }

    public ABVThumbnailImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ABVThumbnailImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            // Returning early draws nothing for this frame, so only the background shows. A null
            // bitmap still goes to the superclass.
            if (bitmap != null && bitmap.isRecycled()) {
                return;
            }
        }
        super.onDraw(canvas);
    }
}

/*
 * Loads, resizes, splits, measures and saves bitmaps, and builds QR code images and video frame
 * thumbnails. The resizing loaders first read only the image bounds, pick a power-of-two
 * inSampleSize with calcSampleSize so that less memory is used while decoding, and then hand the
 * decoded bitmap to scale for the final exact or aspect-kept size. getTotalBitmapSize uses the
 * same bounds-only read to estimate memory without decoding any pixels. createMovieThumbnail
 * chains getMovieThumbnail and outputFile.
 */
package jp.ralnovio.abook.abv.cl.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.adf.util.FileUtil;

/**
 * 画像（Bitmap）の読み込み・縮小・保存、QRコードと動画サムネイルの作成
 */
public class BitmapUtil {
    private static final String TAG = "BitmapUtil";

    /**
     * 画像ファイルを読み込みます。ファイルがない・読めない場合は null です。
     */
    public static Bitmap getBitmap(String path, Bitmap.Config config) {
        // A null or missing path returns null before decoding; decodeFile also returns null for
        // data it cannot decode.
        if (path == null || !new File(path).exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * リソースの画像を読み込みます。
     */
    public static Bitmap getBitmapResource(Resources res, int resId, Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * 画像ファイルを読み込まずに幅・高さ（outWidth, outHeight）だけを取得します。
     */
    public static BitmapFactory.Options getBitmapDimensions(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeFile only fills outWidth and outHeight and returns no
        // bitmap; with a null path they stay 0, and callers treat any non-positive size as
        // unreadable.
        options.inJustDecodeBounds = true;
        if (path != null) {
            BitmapFactory.decodeFile(path, options);
        }
        return options;
    }

    public static Bitmap getResizedBitmap(String path, int width, int height) {
        // Uses ARGB_8888 and the exact target size, without keeping the aspect ratio.
        return getResizedBitmap(path, width, height, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap getResizedBitmap(String path, int width, int height, Bitmap.Config config) {
        return getResizedBitmap(path, width, height, config, false);
    }

    /**
     * 画像ファイルを指定サイズに縮小（拡大）して読み込みます。ファイルがない・読めない場合は null です。
     * @param keepAspect trueなら縦横比を保ったまま指定サイズに収めます。falseなら指定サイズちょうどにします。
     */
    public static Bitmap getResizedBitmap(String path, int width, int height, Bitmap.Config config, boolean keepAspect) {
        // A zero or negative target size returns null here, whereas resizeBitmap and scale return
        // their input in that case.
        if (path == null || !new File(path).exists() || width <= 0 || height <= 0) {
            return null;
        }
        BitmapFactory.Options bounds = getBitmapDimensions(path);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        // Example: a 4000x3000 file with a 900x600 target gets sample size 4 and decodes at about
        // 1000x750; scale then makes it exactly 900x600, or 800x600 with keepAspect, because
        // min(0.9, 0.8) = 0.8.
        options.inSampleSize = calcSampleSize(bounds.outWidth, bounds.outHeight, width, height);
        // decodeFile can return null here, and scale passes null through.
        Bitmap src = BitmapFactory.decodeFile(path, options);
        return scale(src, width, height, keepAspect);
    }

    public static Bitmap getResizedBitmapResource(Resources res, int resId, int width, int height, Bitmap.Config config) {
        return getResizedBitmapResource(res, resId, width, height, config, false);
    }

    /**
     * リソースの画像を指定サイズに縮小（拡大）して読み込みます。
     */
    public static Bitmap getResizedBitmapResource(Resources res, int resId, int width, int height, Bitmap.Config config, boolean keepAspect) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        // If the bounds or the target are not positive, inSampleSize is left unset and the
        // resource decodes at full size.
        if (bounds.outWidth > 0 && bounds.outHeight > 0 && width > 0 && height > 0) {
            options.inSampleSize = calcSampleSize(bounds.outWidth, bounds.outHeight, width, height);
        }
        Bitmap src = BitmapFactory.decodeResource(res, resId, options);
        return scale(src, width, height, keepAspect);
    }

    /**
     * Bitmap の左上 srcWidth x srcHeight の範囲を width x height に拡大縮小した Bitmap を返します。
     * @param filter 拡大縮小時にフィルタをかける場合true
     */
    public static Bitmap resizeBitmap(Bitmap src, int width, int height, int srcWidth, int srcHeight, boolean filter) {
        if (src == null || width <= 0 || height <= 0) {
            // An invalid target returns the same bitmap object, not a copy.
            return src;
        }
        Bitmap part = src;
        // Crops only when the requested area is smaller than the bitmap, and Math.min clamps an
        // oversized area; e.g. a 500x400 bitmap with srcWidth 300 and srcHeight 600 is cropped to
        // the top-left 300x400 before scaling.
        if (srcWidth < src.getWidth() || srcHeight < src.getHeight()) {
            part = Bitmap.createBitmap(src, 0, 0, Math.min(srcWidth, src.getWidth()), Math.min(srcHeight, src.getHeight()));
        }
        return Bitmap.createScaledBitmap(part, width, height, filter);
    }

    /**
     * 横長の Bitmap を幅 maxWidth ごとに分割します（描画できる最大幅を超える画像のため）。
     * 幅が maxWidth 以下なら元の Bitmap だけのリストです。
     */
    public static List<Bitmap> splitWidthBitmap(Bitmap src, int maxWidth, int width) {
        List<Bitmap> list = new ArrayList<Bitmap>();
        // A non-positive maxWidth also returns the bitmap unsplit; width comes from the caller and
        // is not read from src.
        if (maxWidth <= 0 || width <= maxWidth) {
            list.add(src);
            return list;
        }
        // Strips are cut left to right at full height, and the last strip holds the remainder;
        // e.g. width 2500 with maxWidth 1000 gives strips 1000, 1000 and 500 wide.
        for (int x = 0; x < width; x += maxWidth) {
            list.add(Bitmap.createBitmap(src, x, 0, Math.min(maxWidth, width - x), src.getHeight()));
        }
        return list;
    }

    /**
     * 画像ファイルを読み込んだときのメモリ量（バイト）の合計を返します。読めないファイルは数えません。
     */
    public static long getTotalBitmapSize(List<String> paths, Bitmap.Config config) {
        long total = 0;
        int bytesPerPixel = getBytesPerPixel(config);
        for (String path : paths) {
            BitmapFactory.Options options = getBitmapDimensions(path);
            if (options.outWidth > 0 && options.outHeight > 0) {
                // The long cast makes the product use long arithmetic, so large sizes such as
                // 30000x30000x4 = 3,600,000,000 do not overflow int.
                total += (long) options.outWidth * options.outHeight * bytesPerPixel;
            }
        }
        return total;
    }

    /**
     * URL の QRコード画像（白地に黒、size x size）を作ります。
     */
    public static Bitmap createQrCode(String contents, int size) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        // UTF-8 lets non-ASCII text be encoded, and MARGIN 1 keeps a one-module quiet zone around
        // the code.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, size, size, hints);
        // The size is read back from the matrix, which QRCodeWriter can make larger than size when
        // the code needs more modules.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Pixels are stored row by row at index y*w+x, matching setPixels with a stride of
                // w.
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Bitmap をファイルに保存します。拡張子が png なら PNG、それ以外は JPEG です。
     * @param overwrite falseの場合、既にファイルがあれば保存せずにtrueを返します
     * @return 保存できた場合true
     */
    public static boolean outputFile(Bitmap bitmap, String path, boolean overwrite) {
        if (bitmap == null || path == null) {
            return false;
        }
        File file = new File(path);
        if (file.exists() && !overwrite) {
            // An existing file with overwrite false counts as success without its contents being
            // checked.
            return true;
        }
        FileUtil.createParentDirectory(path);
        // The extension check ignores case, so ".PNG" also gives PNG; every other name, including
        // ".jpg" and a name with no extension, gives JPEG.
        Bitmap.CompressFormat format = path.toLowerCase(Locale.US).endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 90 only matters for JPEG; the result is compress's own success flag, and a
            // failure to open the file returns false through the IOException catch.
            return bitmap.compress(format, 90, out);
        } catch (IOException e) {
            Logger.e(TAG, "outputFile failed. path=" + path, e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nop
                }
            }
        }
    }

    /**
     * 動画の指定位置のフレームを返します。取得できない場合は null です。
     * @param timeMs 位置（ミリ秒）。負の値なら最後のフレーム
     * @param mediaPlayer 再生中のプレーヤー（あれば長さをそこから取ります）
     */
    public static Bitmap getMovieThumbnail(String moviePath, long timeMs, MediaPlayer mediaPlayer) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(moviePath);
            // A negative time means the last frame: the player's duration if a player is given,
            // otherwise the duration metadata, otherwise 0.
            long position = timeMs;
            if (position < 0) {
                if (mediaPlayer != null) {
                    position = mediaPlayer.getDuration();
                } else {
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    position = duration != null ? Long.parseLong(duration) : 0;
                }
            }
            // getFrameAtTime takes microseconds, so e.g. 2500 ms becomes 2,500,000;
            // OPTION_CLOSEST_SYNC returns the sync frame nearest that time.
            return retriever.getFrameAtTime(position * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (RuntimeException e) {
            Logger.w(TAG, "getMovieThumbnail failed. path=" + moviePath, e);
            return null;
        } finally {
            try {
                // The retriever is released even after a failure, and errors from release are
                // ignored.
                retriever.release();
            } catch (Exception e) {
                // nop
            }
        }
    }

    /**
     * 動画の指定位置のフレームを画像ファイルに保存します。
     * @return 保存できた場合true
     */
    public static boolean createMovieThumbnail(String moviePath, long timeMs, MediaPlayer mediaPlayer, String imagePath) {
        Bitmap bitmap = getMovieThumbnail(moviePath, timeMs, mediaPlayer);
        if (bitmap == null) {
            return false;
        }
        // Always overwrites an existing image file.
        return outputFile(bitmap, imagePath, true);
    }

    /**
     * Doubles the sample size while halving again would still keep both sides at or above the
     * target, so the decoded image never falls below the requested size; e.g. 800x600 with a
     * 1000x1000 target stays at 1.
     */
    private static int calcSampleSize(int srcWidth, int srcHeight, int width, int height) {
        int sampleSize = 1;
        while (srcWidth / (sampleSize * 2) >= width && srcHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * With keepAspect the image fits inside the target by the smaller ratio, with at least 1 pixel
     * per side; if the size already matches, src itself is returned and no copy is made.
     */
    private static Bitmap scale(Bitmap src, int width, int height, boolean keepAspect) {
        if (src == null || width <= 0 || height <= 0) {
            return src;
        }
        int w = width;
        int h = height;
        if (keepAspect) {
            float rate = Math.min((float) width / src.getWidth(), (float) height / src.getHeight());
            w = Math.max(1, Math.round(src.getWidth() * rate));
            h = Math.max(1, Math.round(src.getHeight() * rate));
        }
        if (src.getWidth() == w && src.getHeight() == h) {
            return src;
        }
        return Bitmap.createScaledBitmap(src, w, h, true);
    }

    /**
     * Gives 4 for ARGB_8888, 1 for ALPHA_8, and 2 for any other config, including null.
     */
    private static int getBytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ARGB_8888) {
            return 4;
        } else if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        }
        return 2;
    }
}

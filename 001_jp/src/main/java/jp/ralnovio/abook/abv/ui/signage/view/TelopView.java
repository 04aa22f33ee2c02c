/*
 * Draws a ticker image that scrolls right to left along the bottom of a transparent surface placed
 * on top of its window. The two public run methods load telop.png from a playlist or playlist-item
 * directory, falling back to a bundled error image when decoding fails. runTelop then scales the
 * image to the ticker height, splits it into pieces and registers for surface callbacks.
 * surfaceCreated starts a render thread that draws a frame about every 16 ms and wraps to the
 * first piece after the last; surfaceDestroyed stops it by clearing telopTask. currenLocation and
 * telopTask are written on the calling thread and read by the render thread.
 */
package jp.ralnovio.abook.abv.ui.signage.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.cl.util.BitmapUtil;

public class TelopView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    private static final String TAG = "TelopView";
    private static final String TELOP_ERROR = "telop_error.png";
    private final int standartSpeed = 1;
    private final double telopSizeHeightRatio = 0.1;
    private int mTelopSizeHeight;
    /**
     * X at which the current piece has fully left the screen: the negative of its width.
     */
    private int mTelopEndLocation;
    private int telopSpeed;
    private SurfaceHolder holder;
    private Thread telopTask;
    /**
     * X of the current piece's left edge. It starts at the view's right edge and drops by
     * telopSpeed each frame.
     */
    private int currenLocation;
    private List<Bitmap> mTelopImageList;

    public TelopView(Context context) {
        // Like the other constructors, this one calls init() to set holder and telop height.
        super(context);
        init();
    }

    public TelopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TelopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        holder = getHolder();
        holder.setFormat(PixelFormat.TRANSLUCENT);
        currenLocation = getWidth();
        setZOrderOnTop(true);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Configuration config = getResources().getConfiguration();

        // Landscape uses the height and portrait the width, so both use the shorter side; a
        // 1920x1080 screen gives 108 px either way.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mTelopSizeHeight = (int) (metrics.heightPixels * telopSizeHeightRatio);
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mTelopSizeHeight = (int) (metrics.widthPixels * telopSizeHeightRatio);
        }
    }

    /**
     * Speeds 1 to 3 move that many dp per frame; any other value falls back to standartSpeed.
     */
    private void setTelopSpeed(int speed) {
        switch (speed) {
            case 1:
                telopSpeed = toPixelFromDp(1);
                break;
            case 2:
                telopSpeed = toPixelFromDp(2);
                break;
            case 3:
                telopSpeed = toPixelFromDp(3);
                break;
            default:
                telopSpeed = toPixelFromDp(standartSpeed);
                break;
        }
    }

    private void runTelop(int telopSpeed, Bitmap telopBitmap) {
        currenLocation = getWidth();
        setTelopSpeed(telopSpeed);

        if (telopBitmap == null) {
            telopBitmap = getErrorTelopImage();
        }

        int telopSizeWidth = telopBitmap.getWidth();
        int telopSizeHeight = telopBitmap.getHeight();
        // The scale keeps the aspect ratio. A 2000x50 image with a 108 px ticker height gives a
        // rate of 2.16 and a width of 4320.
        float resizeRate = (float) mTelopSizeHeight / telopSizeHeight;
        // The compound assignment truncates the float product back to int.
        telopSizeWidth *= resizeRate;
        Bitmap shrinkTelopBitmap = BitmapUtil.resizeBitmap(telopBitmap, telopSizeWidth, mTelopSizeHeight, telopBitmap.getWidth(), telopBitmap.getHeight(), false);
        Canvas canvas = new Canvas();
        int maxSizeWidth = canvas.getMaximumBitmapWidth();
        // The canvas's maximum bitmap width is passed to splitWidthBitmap as the piece limit.
        mTelopImageList = BitmapUtil.splitWidthBitmap(shrinkTelopBitmap, maxSizeWidth, shrinkTelopBitmap.getWidth());

        if(mTelopImageList.get(0).getWidth() > 0){
            mTelopEndLocation = -mTelopImageList.get(0).getWidth();
        }

        // Drawing starts only once the surface exists and surfaceCreated starts the thread.
        holder.addCallback(this);
        holder.setFixedSize(-1, mTelopSizeHeight);
    }

    public void runPlaylistTelop(int speed, int playlistID) {
        Bitmap telopBitmap = getTelopBitmap(getTelopPathForPlaylist(playlistID));
        runTelop(speed, telopBitmap);
    }

    public void runPlaylistDetailTelop(int speed, int playlistID, int listOrder) {
        Bitmap telopBitmap = getTelopBitmap(getTelopPathForPlaylistDetail(playlistID, listOrder));
        runTelop(speed, telopBitmap);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        currenLocation = getWidth();
        // A new thread is started each time. Any earlier one exits at its next loop check, because
        // telopTask no longer refers to it.
        telopTask = new Thread(this);
        telopTask.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing telopTask makes the running loop's identity check fail, so the thread ends
        // after its current frame.
        telopTask = null;
        currenLocation = getWidth();
    }

    /**
     * @param dp size in dp
     * @return size in pixels
     */
    private int toPixelFromDp(int dp) {
        // Rounds to the nearest pixel. With density 1.5, 1 dp gives 1.5 + 0.5 = 2 px.
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * decodeFile returns null for a missing or undecodable file, and runTelop replaces null with
     * the error image.
     */
    private Bitmap getTelopBitmap(String filePath) {
        return BitmapFactory.decodeFile(filePath);
    }

    private String getTelopPathForPlaylist(int playlistId) {
        return ABVEnvironment.getInstance().getPlaylistIDDirectory(playlistId) + "/telop.png";
    }

    private String getTelopPathForPlaylistDetail(int playlistId, int listOrder) {
        return ABVEnvironment.getInstance().getListOrderDirectory(playlistId, listOrder) + "/telop.png";
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
        // 16 ms per frame targets about 60 frames per second.
        final int sleepTime = 16;
        boolean mIsTelopLengthSingle = false;
        int mTelopCurrentIndex = 0;
        int nextLocation = 0;
        // The width is read once, so a later resize does not affect a loop that is already
        // running.
        int scalerDisplayWidth = getWidth();

        if(mTelopImageList.get(0).getWidth() > 0){
            mTelopEndLocation = -mTelopImageList.get(0).getWidth();
        }

        while (telopTask == Thread.currentThread()) {
            long startProcessingTimestamp = System.currentTimeMillis();
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                // Clearing to transparent each frame stops earlier positions from showing behind
                // the moving image.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                canvas.drawBitmap(mTelopImageList.get(mTelopCurrentIndex), currenLocation, (getHeight() - mTelopSizeHeight), null);
                if (mIsTelopLengthSingle && mTelopCurrentIndex != mTelopImageList.size() - 1 && mTelopImageList.size() != 0) {
                    canvas.drawBitmap(mTelopImageList.get(mTelopCurrentIndex + 1), nextLocation, getHeight() - mTelopSizeHeight, null);
                }
                holder.unlockCanvasAndPost(canvas);
            }

            // Once the current piece's right edge is on screen, the next piece starts at the right
            // edge. From then on both move together, so the pieces appear joined. This is skipped
            // for the last piece and for a single piece.
            if (!mIsTelopLengthSingle && currenLocation <= (mTelopEndLocation + scalerDisplayWidth) && mTelopCurrentIndex != mTelopImageList.size() - 1 && mTelopImageList.size() != 1) {
                nextLocation = scalerDisplayWidth;
                mIsTelopLengthSingle = true;
            }

            // Example: with a 1000 px view and pieces of 4096 and 224, piece 1 starts at 1000 when
            // piece 0 reaches -3096. When piece 0 reaches -4096, piece 1 is at 0 and becomes
            // current. After the last piece, index 0 restarts at the right edge.
            if (currenLocation <= mTelopEndLocation) {
                if (mTelopImageList.size() == 1 || mTelopCurrentIndex == mTelopImageList.size() - 1) {
                    mTelopCurrentIndex = 0;
                    currenLocation = scalerDisplayWidth;
                } else {
                    currenLocation = nextLocation;
                    mIsTelopLengthSingle = false;
                    mTelopCurrentIndex++;
                }
                mTelopEndLocation = -mTelopImageList.get(mTelopCurrentIndex).getWidth();
            }
            if (mIsTelopLengthSingle) {
                nextLocation -= telopSpeed;
            }
            currenLocation -= telopSpeed;

            long endProcessingTimestamp = System.currentTimeMillis();
            // A 5 ms frame sleeps 11 ms; a frame of 16 ms or more does not sleep.
            long sleepInterval = sleepTime - (endProcessingTimestamp - startProcessingTimestamp);
            if (sleepInterval > 0) {
                try {
                    Thread.sleep(sleepInterval);
                } catch (Exception e) {
                    Logger.e(TAG, e);
                }
            }
        }
    }

    private Bitmap getErrorTelopImage() {
        Bitmap bitmap = null;
        InputStream inputStream = null;
        try {
            // The stream is closed in finally whether or not decoding succeeds. An open failure is
            // logged and null is returned.
            inputStream = getContext().getAssets().open(TELOP_ERROR);
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            Logger.e(TAG, e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.e(TAG, e);
                }
            }
        }
        return bitmap;
    }
}

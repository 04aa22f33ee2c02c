/*
 * Shows an Android camera preview inside a horizontal layout of three children and chooses the
 * camera's preview size, picture size, display rotation, focus and flash mode. The owner passes an
 * opened Camera to setCamera, which filters the preview sizes and requests layout. onMeasure and
 * onLayout then pick a preview size if none is set yet and place the SurfaceView (child 1) against
 * the crop rectangle that the parent window exposes in m_cLeft, m_cTop, m_cRight and m_cBottom.
 * When the surface reports its size, surfaceChanged applies the camera parameters, installs the
 * flash and facing button handlers once, and may ask the parent to start the preview. The parent's
 * camera type selects the sizing rules throughout, and the public size, position and ratio fields
 * carry the results back to the parent.
 */
package oz.client.shape.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oz.main.OZStorage;

public class OZImagePickerView extends LinearLayout implements
        SurfaceHolder.Callback {

    SurfaceHolder mHolder;

    Camera mCamera;
    /**
     * Parameters last read in surfaceChanged or by the flash button handler. While this is still
     * null, getOptimalPreviewSizeDefault reads picture sizes from parent.mCamera instead, and
     * setRecordingHint does nothing.
     */
    Camera.Parameters parameters;

    /**
     * Preview sizes reported by the camera, narrowed in setCamera. Null until setCamera runs with
     * a camera and again after removeAllObject.
     */
    List mSupportedPreviewSizes;
    SurfaceView mSurfaceView;

    /**
     * Assigned only while null, by onMeasure, onLayout or surfaceChanged, so it keeps its first
     * value until removeAllObject clears it.
     */
    Camera.Size mPreviewSize;
    Camera.Size mPictureSize;

    /**
     * Owning picker window. It supplies the camera type, crop rectangle, dpi and flash state, and
     * it starts and stops the preview.
     */
    ICImagePickerWnd parent;

    /**
     * Degrees passed to setDisplayOrientation, recomputed on every surfaceChanged.
     */
    public int rotationResult = 0;
    public int pictureWidth, pictureHeight;
    /**
     * Picture size divided by preview size on each axis, set in surfaceChanged. For example, a
     * 4032x2268 picture over a 1920x1080 preview gives 2.1 on both axes.
     */
    public float pictureRatioW;
    public float pictureRatioH = 1f;
    /**
     * Preview size in the view's orientation from the latest onLayout; layoutResizeWithIDRunnable
     * reads previewHeight later.
     */
    public int previewWidth, previewHeight;

    /**
     * Set to 1 after a type-0 layout that centred a width-fitted preview, and to 2 after one that
     * centred a height-fitted preview. The overflow branches leave it unchanged.
     */
    public float flagLayout = 0;
    /**
     * Offset and size of the preview from the latest onLayout. For type 0 these give the placed
     * position; for other types the offsets are half the overflow of the scaled preview beyond the
     * crop rectangle.
     */
    public float posLeft, posTop;
    public float scaledChildWidth, scaledChildHeight;

    int m_width, m_height;

    /**
     * Threshold that calcSupportPictureSizeToDPI must reach on both axes. It is 96 until
     * surfaceChanged copies parent.m_dpi for camera types other than 4 and 7.
     */
    int dpi = 96;

    /**
     * Adds the children in the order leftTop, surface, rightBottom. onLayout addresses them as
     * indices 0, 1 and 2, so this order must stay, and the holder callback lets the surface events
     * drive the camera.
     */
    public OZImagePickerView(Context context, ICImagePickerWnd _parent) {
        super(context);
        parent = _parent;

        mSurfaceView = new SurfaceView(context);

        LinearLayout leftTop = new LinearLayout(context);
        LinearLayout rightBottom = new LinearLayout(context);

        mSurfaceView.bringToFront();

        addView(leftTop);
        addView(mSurfaceView);
        addView(rightBottom);

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = mSurfaceView.getHolder();
        mHolder.addCallback(this);
        // The push-buffers type is ignored on newer platform levels but is needed for camera
        // preview on old ones.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Guards the one-time installation of the flash and facing button listeners in surfaceChanged.
     */
    boolean isFirst = true;

    private PointF calcSupportPictureSizeToDPI(Camera.Size _pict) {
        Rect rect = new Rect();
        // For camera types 99, 4 and 7 only computeCenterSize runs and the rect stays empty. The
        // result is then (0, 0), so isSupportPictureSize rejects the size whenever dpi is
        // positive.
        if (parent.getCameraType() == 99 || parent.getCameraType() == 4 || parent.getCameraType() == 7) {
            parent.computeCenterSize();
            Log.e("OZViewer", "calcSupportPictureSize NOT_YET(" +
                    "ICImagePickerWnd.CAMERA_STYLE_CENTER, " +
                    "ICImagePickerWnd.CAMERA_STYLE_SEAL, " +
                    "ICImagePickerWnd.CAMERA_STYLE_ID)");
        } else {
            // calc => picture size
            rect.set(parent.computeAllSize(_pict, mPreviewSize));
        }

        // Multiplies each side by 72 over parent.m_sWidth or m_sHeight. A 1000-pixel-wide rect
        // with m_sWidth 720 gives 1000 / 10 = 100, which passes the default dpi of 96.
        return new PointF(rect.width() / (parent.m_sWidth / 72.f), rect.height() / (parent.m_sHeight / 72.f));
    }

    /**
     * True when _p is smaller: a narrower width, or an equal width with a lower height. Equal
     * sizes give false.
     */
    private boolean minSize(Camera.Size _p, Camera.Size _n) {
        if (_p.width < _n.width)
            return true;
        else if (_p.width == _n.width)
            if (_p.height < _n.height)
                return true;
        return false;
    }

    /**
     * Sorts in place into descending order, widest first and taller first on equal widths, by
     * swapping each adjacent pair whose first entry is smaller. It returns the same list object,
     * so the caller's list is reordered; [640x480, 1920x1080, 1280x720] becomes [1920x1080,
     * 1280x720, 640x480].
     */
    private List bubble_sort(List _s, int _size) {
        List r = _s;
        int i, j;
        Camera.Size temp_p;
        Camera.Size temp_n;
        for (i = 0; i < _size; i++) {
            for (j = 1; j < _size - i; j++) {
                temp_p = (Camera.Size) r.get(j - 1);
                temp_n = (Camera.Size) r.get(j);
                if (minSize(temp_p, temp_n)) {
                    r.set(j - 1, temp_n);
                    r.set(j, temp_p);
                }
            }
        }
        return r;
    }

    /**
     * Sets the recording hint through reflection only on API 14 and above, only for camera types
     * 99, 4 and 7, and only once parameters has been read. Any lookup or invocation failure is
     * printed and ignored. surfaceChanged calls this before setParameters, so the hint is applied
     * together with the other settings.
     */
    private void setRecordingHint() {
        if (Build.VERSION.SDK_INT >= 14
                && (parent.getCameraType() == 99 || parent.getCameraType() == 4 || parent.getCameraType() == 7)
                && parameters != null) {
            try {
                Method method = parameters.getClass().getMethod(
                        "setRecordingHint", new Class[] {boolean.class });
                method.invoke(parameters, new Object[] {true });
                System.out.println("Camera parameter : "
                        + "setRecordingHint(true);");
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Maps flash index 0, 1 and 2 to off, on and auto, each only when the parent's matching
     * support flag is set and the camera lists that mode. Any other index, or an unlisted mode,
     * leaves the flash mode unchanged, and the caller must still call setParameters.
     */
    final void doSetTorch(Camera.Parameters parameters, int flash) {
        String flashMode = null;
        switch (flash) {
            case 0:
                if (parent.supportFlashModeOff)
                    flashMode = findSettableValue(
                            parameters.getSupportedFlashModes(),
                            new String[] { Camera.Parameters.FLASH_MODE_OFF });
                break;
            case 1:
                if (parent.supportFlashModeOn)
                    flashMode = findSettableValue(
                            parameters.getSupportedFlashModes(),
                            new String[] { Camera.Parameters.FLASH_MODE_ON });
                break;
            case 2:
                if (parent.supportFlashModeAuto)
                    flashMode = findSettableValue(
                            parameters.getSupportedFlashModes(),
                            new String[] { Camera.Parameters.FLASH_MODE_AUTO });
                break;
        }

        if (flashMode != null) {
            parameters.setFlashMode(flashMode);
        }
    }

    /**
     * Returns the first desired value, in the caller's order, that the supported collection
     * contains. Returns null when the collection is null or nothing matches, and callers then
     * leave that setting alone.
     */
    private String findSettableValue(Collection<String> supportedValues,
            String... desiredValues) {
        Log.i("OZViewer", "Supported values: " + supportedValues);
        String result = null;
        if (supportedValues != null) {
            for (String desiredValue : desiredValues) {
                if (supportedValues.contains(desiredValue)) {
                    result = desiredValue;
                    break;
                }
            }
        }
        Log.i("OZViewer", "Settable value: " + result);
        return result;
    }

    private List findSameRatioSize(List _lst, Camera.Size _size) {
        float ratio = _size.width / (float) _size.height;
        return findSameRatioSize(_lst, ratio);
    }

    /**
     * Keeps the sizes whose width/height ratio lies within 0.01 of the target, in a new list. With
     * 1920x1080 (1.778), both 1280x720 and 1600x900 match, but 640x480 (1.333) does not.
     */
    private List findSameRatioSize(List _lst, float ratio) {
        List r = new ArrayList();
        for (int i = 0; i < _lst.size(); i++)
            if (Math.abs(ratio - (((Camera.Size) _lst.get(i)).width / (float) ((Camera.Size) _lst.get(i)).height)) < 0.01f)
                r.add(_lst.get(i));
        return r;
    }

    // Preview size와 같은 비율의 Picture 크기 중 DPI 기준을 만족하는 가장 작은 크기를 찾는다.
    // 같은 비율이 없으면 전체 Picture 크기 중에서 찾는다.
    private Camera.Size getSupportPictureSize(List _listPicture,
            Camera.Size _pview) {
        // surfaceChanged sorts _listPicture largest first, so scanning from the end returns the
        // smallest size that meets dpi. When no size has the same ratio, the result may be null,
        // and the caller then falls back to the largest size.
        Camera.Size r = null;
        List temp = findSameRatioSize(_listPicture, _pview);
        if (temp.size() == 0) {
            for (int i = _listPicture.size() - 1; i >= 0; i--) {
                if (isSupportPictureSize((Camera.Size) _listPicture.get(i))) {
                    r = (Camera.Size) _listPicture.get(i);
                    break;
                }
            }
        } else {
            // 사이즈 큰것 부터 정렬되어 있으므로 끝에서 부터...
            for (int i = temp.size() - 1; i >= 0; i--) {
                if (isSupportPictureSize((Camera.Size) temp.get(i))) {
                    r = (Camera.Size) temp.get(i);
                    break;
                }
            }
            // 같은 비율의 사진사이즈가 모두 해상도가 너무 낮으면
            // DPI에 가장 근접한 사진 사이즈를 선택
            if (r == null) {
                // Picks the same-ratio size whose calcSupportPictureSizeToDPI point lies nearest
                // (dpi, dpi) by squared distance. With dpi 96, a point of (90, 80) scores 36 + 256
                // = 292; on a tie the earlier, larger size is kept.
                float min = Float.MAX_VALUE;
                int minId = -1;
                for (int i = 0; i < temp.size(); i++) {
                    // 기본 DPI size와 sample size의 차이를 계산
                    PointF _pt = calcSupportPictureSizeToDPI((Camera.Size) temp
                            .get(i));
                    float _dist = (_pt.x - dpi) * (_pt.x - dpi)
                            + (_pt.y - dpi) * (_pt.y - dpi);
                    if (_dist < min) {
                        minId = i;
                        min = _dist;
                    }
                }
                r = (Camera.Size) temp.get(minId);
            }
        }
        return r;
    }

    private boolean isSupportPictureSize(Camera.Size _size) {
        boolean r = false;
        PointF _pt = calcSupportPictureSizeToDPI(_size);
        if (_pt.x >= dpi && _pt.y >= dpi)
            r = true;
        return r;
    }

    /**
     * Camera type 4 aims at 1280x720 through the ratio-and-height search, and type 7 takes the
     * smallest size with at least full-HD area. Every other type uses the picture-count vote.
     */
    private Camera.Size getOptimalPreviewSize(List list) {
        if (parent.getCameraType() == 4) {
            return getOptimalPreviewSizeDefault(list, 1280, 720);
        } else if (parent.getCameraType() == 7) {
            // full-hd 이상 중 가장 작은 값을 사용
            List list2 = bubble_sort(list, list.size());
            // The sort reorders the caller's list in place. Scanning from the smallest size, the
            // first whose area reaches 1920*1080 wins, so 2560x1080 qualifies; if none does, the
            // largest size at index 0 is used, which requires a non-empty list.
            for (int i = list2.size() - 1; i >= 0; i--) {
                Camera.Size size = (Camera.Size) list2.get(i);
                if (size.height * size.width >= 1920 * 1080) {
                    return size;
                }
            }
            return (Camera.Size) list2.get(0);
        } else {
            return getOptimalPreviewSizeDefault(list);
        }
    }

    // 지원하는 Picture 크기가 가장 많은 비율의 Preview 크기를 선택한다.
    private Camera.Size getOptimalPreviewSizeDefault(List list) {
        // The screen ratio is taken as long side over short side to match how camera sizes are
        // listed, so a 1080x2400 screen gives 2.22.
        Camera.Size result = null;
        int targetWidth = 0, targetHeight = 0;
        // 화면의 긴 변을 가로로 사용
        if (OZStorage.m_screenHeight > OZStorage.m_screenWidth) {
            targetWidth = OZStorage.m_screenHeight;
            targetHeight = OZStorage.m_screenWidth;
        } else {
            targetWidth = OZStorage.m_screenWidth;
            targetHeight = OZStorage.m_screenHeight;
        }
        float targetRatio = (float) targetWidth / targetHeight;

        // picture size
        List lstPicture;
        if (parameters == null)
            lstPicture = parent.mCamera.getParameters()
                    .getSupportedPictureSizes();
        else {
            lstPicture = parameters.getSupportedPictureSizes();
        }

        // These arrays are indexed by distinct ratio, not by list position. n maps each distinct
        // ratio back to the list index of the first preview size with that ratio, and that size is
        // what gets returned.
        float[] ratio = new float[list.size()];
        int[] count = new int[list.size()];
        int[] n = new int[list.size()];
        int select = 0;

        for (int i = 0, cnt = 0; i < list.size(); ++i) {
            boolean bEqual = false;

            Camera.Size size = (Camera.Size) list.get(i);
            // cnt advances only for a new ratio, so when a size repeats a ratio, its value in
            // ratio[cnt] is overwritten by the next size.
            ratio[cnt] = size.width / (float) size.height;

            // 중복 체크
            for (int j = 0; j < cnt; j++)
                if (Math.abs(ratio[j] - ratio[cnt]) < 0.01f) {
                    bEqual = true;
                    break;
                }
            if (bEqual)
                continue;

            // 화면 비율에 가까운 비율에 가중치를 줌
            if (Math.abs(targetRatio - ratio[cnt]) < 0.2f)
                count[cnt] = (int) (findSameRatioSize(lstPicture, ratio[cnt])
                        .size() * 1.5f);
            else
                count[cnt] = findSameRatioSize(lstPicture, ratio[cnt]).size();

            // The weighted count is truncated. On a 1920x1080 screen, a 16:9 ratio with 3 picture
            // sizes scores int(4.5) = 4 and ties a 4:3 ratio with 4; only a strictly greater count
            // moves select, so the ratio met first in the list wins.
            n[cnt] = i;
            if (count[cnt] > count[select])
                select = cnt;
            cnt++;
        }

        // The list must be non-empty, since n[select] is read from index 0 otherwise unset.
        result = (Camera.Size) list.get(n[select]);

        return result;
    }

    /**
     * Among sizes within 0.1 of w/h, returns the one whose height is nearest h, keeping the
     * earliest on ties. For a 1280x720 target, 1920x1080 and 960x540 both qualify, and 960x540
     * wins with a gap of 180 against 360; a null or empty list gives null.
     */
    private Camera.Size getOptimalPreviewSizeDefault(List sizes, int w, int h) {
        double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / (double) h;
        if (sizes == null)
            return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        int targetHeight = h;

        // Try to find the size closest in height whose aspect ratio matches
        // the requested aspect ratio.
        for (Iterator iter = sizes.iterator(); iter.hasNext();) {
            Camera.Size size = (Camera.Size) iter.next();
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement.
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Iterator iter = sizes.iterator(); iter.hasNext();) {
                Camera.Size size = (Camera.Size) iter.next();
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Removes in place each entry whose ratio is not within 0.05 of some preview size the camera
     * reports, logging each removal. It walks backwards so that removing index i does not shift
     * entries still to be visited.
     */
    private void checkSupportedPictureSizeAtPreviewSize(List pictSizes) {
        List previewSizes = mCamera
                .getParameters().getSupportedPreviewSizes();
        double pictRatio;
        double previewRatio;
        int pictWidth;
        int pictHeight;
        int previewWidth;
        int previewHeight;
        Camera.Size pictSize;
        Camera.Size previewSize;
        boolean isUseable = false;

        for (int i = pictSizes.size() - 1; i >= 0; i--) {
            isUseable = false;
            pictSize = (Camera.Size) pictSizes.get(i);
            pictWidth = pictSize.width;
            pictHeight = pictSize.height;
            pictRatio = (double) pictWidth / (double) pictHeight;

            for (int j = previewSizes.size() - 1; j >= 0; j--) {
                previewSize = (Camera.Size) previewSizes.get(j);
                previewWidth = previewSize.width;
                previewHeight = previewSize.height;
                previewRatio = (double) previewWidth / (double) previewHeight;

                if (Math.abs(pictRatio - previewRatio) < 0.05) {
                    isUseable = true;
                    break;
                }
            }
            if (!isUseable) {
                pictSizes.remove(i);
                Log.e("OZViewer", "remove picture size : " + pictSize.width
                        + ", " + pictSize.height);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Type 0 forces the view to the parent's m_w by m_h and picks the preview size here, so
        // onLayout already has it. Other types measure normally and choose the preview size in
        // onLayout.
        if (parent.getCameraType() == 0) {
            setMeasuredDimension(parent.m_w, parent.m_h);
            if (mSupportedPreviewSizes != null && mPreviewSize == null)
                mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Releases the camera and drops the surface and size state. Later surface callbacks then find
     * mCamera null and do nothing.
     */
    public void removeAllObject() {
        if (mSurfaceView != null)
            removeView(mSurfaceView);
        mSurfaceView = null;
        mHolder = null;

        mPreviewSize = null;
        mSupportedPreviewSizes = null;

        if (mCamera != null)
            mCamera.release();
        mCamera = null;
    }

    /**
     * Passing null only clears mCamera and leaves the size lists as they were.
     */
    public void setCamera(Camera camera) {
        mCamera = camera;
        if (mCamera != null) {
            mSupportedPreviewSizes = mCamera.getParameters()
                    .getSupportedPreviewSizes();

            // 가로, 세로 모두 화면의 긴 변보다 큰 preview size는 제외
            Point screenSize = OZStorage.getScreenSize(getContext());
            // screenMinLength holds the longer screen side. A size is dropped only when both of
            // its sides exceed it, so on a 1920x1080 screen 1920x1080 stays and 4000x3000 goes.
            int screenMinLength = Math.max(screenSize.x, screenSize.y);
            List removeSizeList = new ArrayList();
            for (int i = 0; i < mSupportedPreviewSizes.size(); i++) {
                Camera.Size size = (Camera.Size) mSupportedPreviewSizes.get(i);
                if (screenMinLength < size.width
                        && screenMinLength < size.height) {
                    Log.i("OZViewer", String.format(
                            "remove preview size(%d, %d)", size.width,
                            size.height));
                    continue;
                }
                removeSizeList.add(size);
            }
            mSupportedPreviewSizes = removeSizeList;

            // Here the preview sizes themselves are checked against the camera's full preview
            // list, so an entry survives when any reported preview size shares its ratio.
            checkSupportedPictureSizeAtPreviewSize(mSupportedPreviewSizes);

            // The layout pass that follows runs onMeasure and onLayout, which choose the preview
            // size from the filtered list.
            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Type 0 letterboxes the preview: it is fitted inside the view and centred within the
        // parent's crop band, and children 0 and 2 are painted black over the unused part of the
        // band.
        if (parent.getCameraType() == 0) {
            if (changed && getChildCount() > 0) {
                final View child = getChildAt(1);

                final int width = r - l;
                final int height = b - t;

                previewWidth = width;
                previewHeight = height;
                // The preview size is swapped when the view is taller than wide, so a 1280x720
                // preview counts as 720x1280 on a portrait view. With no size chosen yet, the
                // view's own size is used.
                if (mPreviewSize != null) {
                    if (previewWidth < previewHeight) {
                        previewWidth = mPreviewSize.height;
                        previewHeight = mPreviewSize.width;
                    } else {
                        previewWidth = mPreviewSize.width;
                        previewHeight = mPreviewSize.height;
                    }
                }

                posTop = posLeft = 0;
                // Integer cross-multiplication compares aspect ratios, and true means the preview
                // is fitted to the full height. For a 1000x1000 view and a 1280x720 preview,
                // 720000 is not greater than 1280000, so the else branch gives a height of 720 *
                // 1000 / 1280 = 562 after integer division.
                if (previewHeight * width > previewWidth * height) {
                    // The preview is short and thin, we need to decrease the width
                    scaledChildWidth = (previewWidth * height) / previewHeight;
                    scaledChildHeight = height;

                    // If the fitted width would pass the right edge when started at m_cLeft, the
                    // preview is right-aligned to m_cRight when it is narrower than m_cRight, and
                    // otherwise starts at 0. The black panels are not laid out in this case.
                    if ((parent.m_cLeft + scaledChildWidth) > width) {
                        if (scaledChildWidth < parent.m_cRight)
                            posLeft = parent.m_cRight - scaledChildWidth;

                        child.layout((int) posLeft, (int) posTop, (int) (posLeft + scaledChildWidth), height);
                    } else {
                        posLeft = parent.m_cLeft;
                        // The spare band width is split evenly. For a band from 100 to 900 and a
                        // width of 600, posLeft becomes 200, and the panels cover 100 to 200 and
                        // 800 to 900.
                        if (parent.m_cRight - parent.m_cLeft > scaledChildWidth) {
                            posLeft += ((parent.m_cRight - parent.m_cLeft) - scaledChildWidth) / 2;
                            getChildAt(0).layout((int) parent.m_cLeft, (int) parent.m_cTop, (int) posLeft, (int) parent.m_cBottom);
                            getChildAt(0).setBackgroundColor(Color.BLACK);

                            getChildAt(2).layout((int) (posLeft + scaledChildWidth), (int) parent.m_cTop, (int) parent.m_cRight, (int) parent.m_cBottom);
                            getChildAt(2).setBackgroundColor(Color.BLACK);
                        }
                        child.layout((int) posLeft, (int) posTop, (int) (posLeft + scaledChildWidth), height);
                        flagLayout = 1;
                    }
                } else {
                    // The preview is low and wide, we need to decrease the height
                    scaledChildHeight = (previewHeight * width) / previewWidth;
                    scaledChildWidth = width;

                    // Vertical counterpart of the width case: on overflow the preview is
                    // bottom-aligned to m_cBottom, or starts at 0.
                    if ((parent.m_cTop + scaledChildHeight) > height) {
                        if (scaledChildHeight < parent.m_cBottom)
                            posTop = (int) (parent.m_cBottom - scaledChildHeight);

                        child.layout((int) posLeft, (int) posTop, width, (int) (posTop + scaledChildHeight));
                    } else {
                        posTop = parent.m_cTop;
                        if (parent.m_cBottom - parent.m_cTop > scaledChildHeight) {
                            // A band from 0 to 1000 with a height of 562 gives posTop 219, with
                            // panels covering 0 to 219 and 781 to 1000.
                            posTop += ((parent.m_cBottom - parent.m_cTop) - scaledChildHeight) / 2;
                            getChildAt(0).layout((int) parent.m_cLeft, (int) parent.m_cTop, (int) parent.m_cRight, (int) posTop);
                            getChildAt(0).setBackgroundColor(Color.BLACK);

                            getChildAt(2).layout((int) parent.m_cLeft, (int) (posTop + scaledChildHeight), (int) parent.m_cRight, (int) parent.m_cBottom);
                            getChildAt(2).setBackgroundColor(Color.BLACK);
                        }
                        child.layout((int) posLeft, (int) posTop, width, (int) (posTop + scaledChildHeight));
                        flagLayout = 2;
                    }
                }
            }
        } else if (changed && getChildCount() > 0) {
            // Other types fill the crop rectangle: the preview is scaled until it covers the
            // rectangle on both axes and overflows on one of them.
            final View child = getChildAt(1);

            final int width = r - l;
            final int height = b - t;

            previewWidth = width;
            previewHeight = height;

            // The preview size may first be chosen here, because onMeasure picks it only for type
            // 0.
            if (mSupportedPreviewSizes != null && mPreviewSize == null)
                mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes);

            // These locals shadow the fields and hold the crop rectangle's size, while
            // this.previewWidth and this.previewHeight hold the preview size.
            float previewWidth = parent.m_cRight - parent.m_cLeft;
            float previewHeight = parent.m_cBottom - parent.m_cTop;

            if (mPreviewSize != null) {
                // At this point this.previewWidth and this.previewHeight still equal the view's
                // width and height, so the swap follows the view's orientation.
                if (this.previewWidth < this.previewHeight) {
                    this.previewWidth = mPreviewSize.height;
                    this.previewHeight = mPreviewSize.width;
                } else {
                    this.previewWidth = mPreviewSize.width;
                    this.previewHeight = mPreviewSize.height;
                }
            }

            // True when the preview is relatively taller than the crop rectangle, so width is
            // matched and height overflows. For an 800x600 rectangle and a 1280x720 preview,
            // 576000 is below 768000, so height is matched at 600 and width becomes 1280 * 600 /
            // 720 = 1066.67.
            if (this.previewHeight * previewWidth > this.previewWidth * previewHeight) {
                // The preview is short and thin, we need to decrease the width
                scaledChildHeight = (this.previewHeight * previewWidth) / this.previewWidth;
                scaledChildWidth = previewWidth;
            } else {
                // The preview is low and wide, we need to decrease the height
                scaledChildWidth = (this.previewWidth * previewHeight) / this.previewHeight;
                scaledChildHeight = previewHeight;
            }

            // Make the preview fill the view
            posLeft = (scaledChildWidth - previewWidth) / 2;
            // One of the two offsets is always zero, because one side matches the rectangle. In
            // the example posLeft is (1066.67 - 800) / 2 = 133.33, half the overflow.
            posTop = (scaledChildHeight - previewHeight) / 2;

            // Type 4 shrinks the surface to one pixel at the crop origin. Type 7 centres the
            // scaled preview over the crop rectangle by shifting it back by the half overflow
            // (m_cLeft - 133 in the example), and other types place it at the view origin.
            if (parent.getCameraType() == 4) {
                child.layout((int) parent.m_cLeft, (int) parent.m_cTop, (int) parent.m_cLeft + 1, (int) parent.m_cTop + 1);
            } else if (parent.getCameraType() == 7) {
                int childLeft = (int) (parent.m_cLeft - posLeft);
                int childTop = (int) (parent.m_cTop - posTop);
                child.layout(
                        childLeft,
                        childTop,
                        (int) (childLeft + scaledChildWidth),
                        (int) (childTop + scaledChildHeight));
            } else {
                child.layout(0, 0, (int) scaledChildWidth, (int) scaledChildHeight);
            }

            // Records the scaled preview size as this view's measured size, from within the layout
            // pass.
            setMeasuredDimension((int) scaledChildWidth, (int) scaledChildHeight);
        }
    }

    /**
     * Reapplies the camera settings on each surface change: it sets the display orientation
     * directly, collects picture size, preview size, focus, flash and the recording hint into one
     * setParameters call, and then may start the preview. It does nothing until setCamera has
     * supplied a camera, and it needs mSupportedPreviewSizes to yield a preview size.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (mCamera != null) {

            parameters = mCamera.getParameters();

            Display display = ((Activity) getContext()).getWindowManager()
                    .getDefaultDisplay();
            int rotation = display.getRotation();
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }

            // 후면 : camera degree - device degree,
            // 전면 : 360 - (camera degree + device degree)
            int mDegrees = 90;
            // Without CameraInfo, the sensor angle is taken from isLandscapeTop as 0 or 90, and
            // the camera is handled as rear-facing.
            if (parent.mCameraInfo != null) {
                mDegrees = parent.mCameraInfo.orientation;
            } else {
                mDegrees = isLandscapeTop(getContext()) ? 0 : 90;
            }
            if (parent.mCameraInfo != null
                    && parent.mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Front example: a sensor angle of 270 with display rotation 0 gives 270, then
                // (360 - 270) % 360 = 90. Rear example: sensor 90 with display 90 gives (90 - 90 +
                // 360) % 360 = 0, where adding 360 keeps the result non-negative.
                rotationResult = (mDegrees + degrees) % 360;
                rotationResult = (360 - rotationResult) % 360;
            } else {
                rotationResult = (mDegrees - degrees + 360) % 360;
            }
            mCamera.setDisplayOrientation(rotationResult);
            // The preview size is usually chosen during layout already; this covers a surface
            // change that arrives first.
            if (mPreviewSize == null) {
                mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes);
            }
            List pictSizesTemp = mCamera.getParameters()
                    .getSupportedPictureSizes();
            // preview에서 지원하는 비율이 아닐 경우 picture size 제외
            checkSupportedPictureSizeAtPreviewSize(pictSizesTemp);
            // Sorting largest first is what lets getSupportPictureSize and the loop below scan
            // from the end for the smallest qualifying size.
            List pictSizes = bubble_sort(pictSizesTemp, pictSizesTemp.size());
            Camera.Size pictSize = null;
            // Types 4 and 7 take the smallest picture with at least 1280*720 pixels of area, and
            // fall back to the largest.
            if (parent.getCameraType() == 4 || parent.getCameraType() == 7) {
                for (int i = pictSizes.size() - 1; i >= 0; i--) {
                    Camera.Size size = (Camera.Size) pictSizes.get(i);
                    if (size.width * size.height >= 1280 * 720) {
                        pictSize = (Camera.Size) pictSizes.get(i);
                        break;
                    }
                }
                if (pictSize == null) pictSize = (Camera.Size) pictSizes.get(0);
            } else {
                // Other types first adopt the parent's dpi, then apply the DPI test.
                dpi = parent.m_dpi;
                pictSize = getSupportPictureSize(pictSizes, mPreviewSize);
                if (pictSize == null)
                    pictSize = (Camera.Size) pictSizes.get(0);
            }
            mPictureSize = pictSize;

            // mPreviewSize must be non-null here; it comes from mSupportedPreviewSizes, which
            // setCamera fills.
            parameters.setPictureSize(mPictureSize.width,
                    mPictureSize.height);
            parameters.setPreviewSize(mPreviewSize.width,
                    mPreviewSize.height);

            String focusMode = findSettableValue(
                    parameters.getSupportedFocusModes(),
                    Camera.Parameters.FOCUS_MODE_AUTO);
            if (focusMode != null) {
                parameters.setFocusMode(focusMode);
            }

            // Listeners are installed once per view. They read mCamera and parameters at click
            // time, so they act on whatever camera is current.
            if(isFirst){
                parent.setOZButtonOnClickListener(parent.OZImagePickerFlashButton, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCamera == null)
                            return;
                        // The parameters are re-read so the flash change starts from the camera's
                        // current state.
                        parameters = mCamera.getParameters();

                        // A null flash mode only changes the background id; doSetTorch is still
                        // applied with the unchanged index.
                        if (parameters.getFlashMode() == null) {
                            // Camera do not support flash
                            parent.backgroundLayoutId = parent.mActivity.getResources().getIdentifier("ozimagepicker_customflashdefault_bg", "drawable", parent.mActivity.getPackageName());
                        } else {
                            String flashMode = parameters.getFlashMode();
                            Log.i("OZViewer", "old flash mode: " + flashMode);

                            final int FLASH_MODE_OFF = 0;
                            final int FLASH_MODE_MAX = 1;

                            // The mode index advances on each tap, wrapping from 1 back to 0.
                            if (parent.m_flashMode >= FLASH_MODE_MAX)
                                parent.m_flashMode = FLASH_MODE_OFF;
                            else
                                parent.m_flashMode++;
                        }
                        // Taps only ever leave the index at 0 or 1, so repeated taps alternate
                        // between off and on.
                        doSetTorch(parameters, parent.m_flashMode);
                        mCamera.setParameters(parameters);

                        parent.backgroundLayoutId = parent.mActivity.getResources().getIdentifier(parent.getFacingBGDefaultPath(), "drawable", parent.mActivity.getPackageName());
                        parent.getOZButtonFromResouce(parent.OZImagePickerFacingButton, null, parent.getFacingBGDefaultPath(), null, false);
                    }
                });

                parent.setOZButtonOnClickListener(parent.OZImagePickerFacingButton, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Becomes the facing of a camera other than the active one, else stays on
                        // the active facing.
                        int currentFacing = parent.mCameraInfo != null
                                ? parent.mCameraInfo.facing : Camera.CameraInfo.CAMERA_FACING_BACK;
                        parent.whatCameraButton = currentFacing;
                        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                            Camera.CameraInfo info = new Camera.CameraInfo();
                            Camera.getCameraInfo(i, info);
                            if (info.facing != currentFacing) {
                                parent.whatCameraButton = info.facing;
                                break;
                            }
                        }

                        // 버튼 위치 교차
                        if (parent.whatCameraButton != 0
                                && Camera.getNumberOfCameras() >= 2) {
                            // CAMERA_FACING_BACK is 0, so the button ids and backgrounds swap only
                            // when switching to a non-back camera on a device with two or more
                            // cameras.
                            int temp = parent.OZImagePickerFacingButton;
                            parent.OZImagePickerFacingButton = parent.OZImagePickerFlashButton;
                            parent.OZImagePickerFlashButton = temp;

                            temp = parent.OZImagePickerFacingBackgroundLayoutId;
                            parent.OZImagePickerFacingBackgroundLayoutId = parent.OZImagePickerFlashBackgroundLayoutId;
                            parent.OZImagePickerFlashBackgroundLayoutId = temp;
                        }
                        parent.setFocusable(false);
                        // After the parent switches to the chosen facing, this view is removed and
                        // added again as the holder's callback, with the push-buffers type reset
                        // as in the constructor.
                        parent.initCameraAgain(parent.whatCameraButton);
                        mHolder.removeCallback(OZImagePickerView.this);
                        mHolder = mSurfaceView.getHolder();
                        mHolder.addCallback(OZImagePickerView.this);
                        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                    }
                });
                isFirst = false;
            }
            parent.getOZButtonFromResouce(parent.OZImagePickerFacingButton, null, parent.getFacingBGDefaultPath(), null, false);
            // Flash is set from the parent's current index, so the chosen mode survives a surface
            // change.
            doSetTorch(parameters, parent.m_flashMode);
            Log.d("OZViewer", "selectPreviewSize(" + mPreviewSize.width
                    + "," + mPreviewSize.height
                    + ") selectPictureSize("
                    + pictSize.width + "," + pictSize.height + ")");

            requestLayout();

            pictureWidth = pictSize.width;
            pictureHeight = pictSize.height;
            pictureRatioW = pictureWidth / (float) mPreviewSize.width;
            pictureRatioH = pictureHeight / (float) mPreviewSize.height;

            setRecordingHint();

            // One call applies the picture size, preview size, focus, flash and recording hint
            // together.
            mCamera.setParameters(parameters);

            // ContentDescription이 shutter인지 비교
            if (parent.OZButton1 != null && parent.OZButton1.getAction() == 1 ? "shutter".equals(parent.OZButton1.getContentDescription()) : parent.OZButton2 == null || parent.OZButton2.getAction() != 1 || "shutter".equals(parent.OZButton2.getContentDescription())) {
                parent.startCameraPreview();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, tell the camera where to draw.
        try {
            // A failure is only logged, and surfaceChanged still runs afterwards.
            if (mCamera != null)
                mCamera.setPreviewDisplay(holder);
        } catch (IOException exception) {
            Log.e("OZViewer", "IOException caused by setPreviewDisplay()",
                    exception);
        }
    }

    /**
     * Preview stopping goes through the parent, which also starts the preview from surfaceChanged.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return, so stop the preview.
        if (mCamera != null)
            parent.stopPreview();
    }

    /**
     * 가로방향 기본 끝단이 위(top)인 기기 여부를 리턴
     */
    public boolean isLandscapeTop(Context context) {
        // 기기별로 지정된 카메라 위치 설정을 우선 적용
        if (OZStorage.DEVICE_CAMERA_POSITION_PRIORITY != null && OZStorage.DEVICE_CAMERA_POSITION_PRIORITY.size() > 0) {
            // The first key in the map's iteration order that equals Build.DEVICE or Build.MODEL,
            // ignoring case, decides the result. Its value must equal
            // CAMERA_POSITION_LANDSCAPE_TOP for true; any other value gives false.
            Set devices = OZStorage.DEVICE_CAMERA_POSITION_PRIORITY.keySet();
            for (Iterator it = devices.iterator(); it.hasNext();) {
                String str = (String) it.next();
                if(Build.DEVICE.equalsIgnoreCase(str) || Build.MODEL.equalsIgnoreCase(str))
                    return ((Integer)OZStorage.DEVICE_CAMERA_POSITION_PRIORITY.get(str)).intValue() == OZStorage.CAMERA_POSITION_LANDSCAPE_TOP;
            }
        }
        // 다음 기기들은 가로 top이 아님
        if(OZStorage.isDeviceIncludedInModels(new String[]{
                "SHW-M180", "SHW-M500", "NEXUS 7", "NEXUS 9", "SM-T330", "SM-T550", "SM-P550", "SM-P555", "SM-T700", "SM-T705"}))
            return false;
        // 그 외 large, xlarge 화면 기기는 가로 top
        boolean isXLarge = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        boolean isLarge = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
        // A true result makes surfaceChanged assume a sensor angle of 0 instead of 90 when no
        // CameraInfo is available.
        return (isXLarge || isLarge);
    }

    /**
     * isResize 파라미터가 true 일경우 배경 크기를 preview 크기에 맞춰 조절한다.<br/>
     * UI 스레드가 아니면 post로 실행한다.
     */
    public void layoutResizeWithID(boolean isResize) {
        // On the UI thread the resize finishes before this method returns; otherwise post runs it
        // later on the UI thread, with sizes already captured.
        Runnable runable = new layoutResizeWithIDRunnable(this, isResize);
        if (OZStorage.isUIThread()) {
            runable.run();
            return;
        } else {
            post(runable);
        }
    }

    private class layoutResizeWithIDRunnable implements Runnable {

        private boolean isResize;
        private int m_previewWidth;
        private int m_previewHeight;

        public layoutResizeWithIDRunnable(OZImagePickerView view, boolean isResize) {
            this.isResize = isResize;
            // Sizes are captured when the runnable is built, from the previewHeight of the latest
            // layout. previewHeight 1080 with SRD 1.5 gives 1620 wide and 1620 / 1.5 = 1080 high,
            // each truncated to int.
            m_previewWidth = (int) (previewHeight * parent.SRD);
            m_previewHeight = (int) (m_previewWidth / parent.SRD);
        }

        public void run() {
            if (isResize) {
                setBackgroundResize();
            }
        }

        private void setBackgroundResize() {
            Animation an = parent.mImagePickerView.getAnimation();
            // The resize applies only when an animation is attached. That animation is cleared,
            // then target size over current size is set at once; for example, 1620 over a width of
            // 1200 gives scaleX 1.35.
            if (an != null) {
                parent.mImagePickerView.clearAnimation();
                parent.mImagePickerView.animate().scaleX(m_previewWidth / (parent.mImagePickerView.getWidth() * 1.0f)).scaleY(m_previewHeight / (parent.mImagePickerView.getHeight() * 1.0f)).setDuration(0).start();
                parent.mImagePickerView.requestLayout();
            }
        }
    }
}

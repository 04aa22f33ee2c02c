/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): the image picker
 * input component, as the given image picker classes use it: the chosen image, the image editor's
 * options and filter, and the camera members of OZImagePickerView, the camera preview of the
 * camera-style pickers (types 4, 7, 99).
 */
package oz.client.shape.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;

import oz.util.OZButton;

public class ICImagePickerWnd extends OZInputComponent {

	/** True from starting the gallery until its result was handed to the engine. */
	public static boolean isStartGallay;
	/** True while the gallery is open, so closing the popup does not close the component. */
	public static boolean isStartGallayForNotClosePopup;

	/** A camera screen button; its action 1 is the shutter. */
	public static class ActionButton extends OZButton {
		private final int m_action;

		public ActionButton(Context context, int action) {
			super(context);
			m_action = action;
		}

		public int getAction() {
			return m_action;
		}
	}

	/** Thread that receives camera preview frames for a scan. */
	public class SealThread extends HandlerThread {
		private OZImagePickerHandler m_handler;

		SealThread() {
			super("OZImagePickerSeal");
		}

		public synchronized OZImagePickerHandler getHandler() {
			if (m_handler == null) {
				m_handler = new OZImagePickerHandler(ICImagePickerWnd.this);
			}
			return m_handler;
		}
	}

	public Activity mActivity;
	public Camera mCamera;
	public Camera.CameraInfo mCameraInfo;
	public View mImagePickerView;
	public SealThread sealThread;
	public ActionButton OZButton1;
	public ActionButton OZButton2;
	/** View ids of the facing and flash buttons of the camera screen, and their backgrounds. */
	public int OZImagePickerFacingButton;
	public int OZImagePickerFlashButton;
	public int OZImagePickerFacingBackgroundLayoutId;
	public int OZImagePickerFlashBackgroundLayoutId;
	public int backgroundLayoutId;
	public int whatCameraButton = Camera.CameraInfo.CAMERA_FACING_BACK;
	public int m_flashMode;
	public boolean supportFlashModeOff = true;
	public boolean supportFlashModeOn = true;
	public boolean supportFlashModeAuto = true;
	/** Capture frame on the preview (px) and the preview size. */
	public float m_cLeft, m_cTop, m_cRight, m_cBottom;
	public int m_w, m_h;
	/** Size of the image area on the paper (points) and its width/height ratio. */
	public float m_sWidth, m_sHeight;
	public float SRD = 1f;
	public int m_dpi = 96;
	/** True when the picker holds a chosen image. */
	public boolean m_isChoiced;

	private Bitmap m_bitmap;
	private final Paint m_paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Handler m_frameHandler;
	private int m_frameWhat;
	private byte[] m_lastFrame;
	private int m_filterWidth, m_filterHeight;

	public ICImagePickerWnd(Context context) {
		super(context, IMAGEPICKER);
		if (context instanceof Activity) {
			mActivity = (Activity) context;
		}
	}

	/** The camera style (4, 7, 99: camera-style pickers); 0, the plain picker, until the engine sets one. */
	public int getCameraType() {
		return 0;
	}

	/** Shows the chosen image, or none. */
	public void setComponentImage(Bitmap bitmap) {
		if (m_bitmap != null && m_bitmap != bitmap) {
			m_bitmap.recycle();
		}
		m_bitmap = bitmap;
		m_isChoiced = bitmap != null;
		UpdateValue();
	}

	/** The editor places the edited image beside the original (the engine sets no other option). */
	public boolean IsEditablePlacementOverwrite() {
		return false;
	}

	/** The edited image is saved as JPEG. */
	public boolean IsEditableFormatJPEG() {
		return true;
	}

	/** The size the image filter renders at. */
	public void nativeImageFilterBitmapSetRect(int width, int height) {
		m_filterWidth = width;
		m_filterHeight = height;
	}

	/** This viewer has no image filters: the image comes back decoded at the filter size. */
	public Bitmap nativeApplyImageFilter(byte[] data, int width, int height) {
		Bitmap decoded = android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length);
		if (decoded == null || width <= 0 || height <= 0) {
			return decoded;
		}
		return Bitmap.createScaledBitmap(decoded, width, height, true);
	}

	public void nativeImageFilterBitmapClear() {
		m_filterWidth = 0;
		m_filterHeight = 0;
	}

	/** Closes the camera; with isDispose the component is done. */
	public void closeWindow(boolean isDispose) {
		stopPreview();
		if (isDispose && mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
	}

	public void removeAllObject() {
		if (sealThread != null) {
			sealThread.quit();
			sealThread = null;
		}
		if (m_bitmap != null) {
			m_bitmap.recycle();
			m_bitmap = null;
		}
		mImagePickerView = null;
		m_lastFrame = null;
	}

	@Override
	protected void realDraw(Canvas canvas, float left, float top, float right, float bottom, float scale, int fontSize, Typeface typeface) {
		setComponentBounds(left, top, right, bottom, scale);
		if (m_bitmap == null || m_bitmap.isRecycled()) {
			return;
		}
		RectF dst = new RectF(left, top, right, bottom);
		float bw = m_bitmap.getWidth(), bh = m_bitmap.getHeight();
		if (dst.width() * bh < dst.height() * bw) {
			dst.inset(0, (dst.height() - bh * dst.width() / bw) / 2);
		} else {
			dst.inset((dst.width() - bw * dst.height() / bh) / 2, 0);
		}
		canvas.drawBitmap(m_bitmap, null, dst, m_paint);
	}

	/* ---- camera (OZImagePickerView) ---- */

	public void startCameraPreview() {
		if (mCamera != null) {
			mCamera.startPreview();
		}
	}

	public void stopPreview() {
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}

	/** Opens the camera facing the given way instead of the current one. */
	public void initCameraAgain(int facing) {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				mCamera = Camera.open(i);
				mCameraInfo = info;
				return;
			}
		}
	}

	public String getFacingBGDefaultPath() {
		return whatCameraButton == Camera.CameraInfo.CAMERA_FACING_FRONT
				? "resource/imagepicker_facing_front@2x.png" : "resource/imagepicker_facing_back@2x.png";
	}

	/** The capture frame: the largest rectangle of the paper area's ratio centred on the preview. */
	public void computeCenterSize() {
		float ratio = SRD > 0 ? SRD : 1f;
		float w = m_w, h = m_w / ratio;
		if (h > m_h) {
			h = m_h;
			w = m_h * ratio;
		}
		m_cLeft = (m_w - w) / 2;
		m_cTop = (m_h - h) / 2;
		m_cRight = m_cLeft + w;
		m_cBottom = m_cTop + h;
	}

	/** The capture frame in picture pixels, for a picture of that size taken from that preview. */
	public Rect computeAllSize(Camera.Size picture, Camera.Size preview) {
		if (m_w <= 0 || m_h <= 0) {
			return new Rect(0, 0, picture.width, picture.height);
		}
		float sx = picture.width / (float) m_w;
		float sy = picture.height / (float) m_h;
		return new Rect((int) (m_cLeft * sx), (int) (m_cTop * sy), (int) (m_cRight * sx), (int) (m_cBottom * sy));
	}

	/** Sends the camera's next preview frame to handler as a message what. */
	public void setHandler(Handler handler, int what) {
		m_frameHandler = handler;
		m_frameWhat = what;
		if (mCamera != null) {
			mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				public void onPreviewFrame(byte[] data, Camera camera) {
					if (m_frameHandler != null) {
						Message.obtain(m_frameHandler, m_frameWhat, data).sendToTarget();
					}
				}
			});
		}
	}

	/** A preview frame of a scan; the latest is kept for the capture. */
	public void onPreviewFrameInternal(byte[] data) {
		m_lastFrame = data;
	}

	public void setOZButtonOnClickListener(int buttonId, View.OnClickListener listener) {
		View button = mActivity != null ? mActivity.findViewById(buttonId) : null;
		if (button instanceof OZButton) {
			setOZButtonOnClickListener((OZButton) button, listener);
		}
	}

	public OZButton getOZButtonFromResouce(int buttonId, String[] customKey, String defKey, String text, boolean usingOpacityFilter) {
		View button = mActivity != null ? mActivity.findViewById(buttonId) : null;
		return button instanceof OZButton ? getOZButtonFromResouce((OZButton) button, customKey, defKey, text, usingOpacityFilter) : null;
	}
}

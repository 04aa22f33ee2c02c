/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): the image picker
 * input component. Tapping it opens a popup to choose an image from the gallery (through
 * OZReportAPI, whose result goes to OZReportViewerImpl.onActivityResult and from there to the
 * engine, which hands the image back with setComponentImage) or to clear it. The camera members
 * serve OZImagePickerView, the camera preview of the camera-style pickers (types 4, 7, 99), which
 * this stand-in does not open: every picker takes its image from the gallery.
 */
package oz.client.shape.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.TextView;

import oz.api.OZReportAPI;
import oz.main.OZStorage;
import oz.resource.OZAndroidResource;
import oz.util.OZButton;

public class ICImagePickerWnd extends OZInputComponent {

	/** Request code of the gallery; OZReportViewerImpl.onActivityResult answers it. */
	public static final int REQUEST_GALLERY = 13001;

	/** True from starting the gallery until its result was handed to the engine. */
	public static boolean isStartGallay;
	/** True while the gallery is open, so closing the popup does not close the component. */
	public static boolean isStartGallayForNotClosePopup;
	/** The picker that started the gallery (the engine gives it the chosen image). */
	static ICImagePickerWnd s_galleryOwner;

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

	private int m_cameraType;
	private Bitmap m_bitmap;
	private Dialog m_dialog;
	private final Paint m_paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Handler m_frameHandler;
	private int m_frameWhat;
	private byte[] m_lastFrame;
	private int m_filterWidth, m_filterHeight;
	private boolean m_placementOverwrite;
	private boolean m_formatJPEG = true;

	public ICImagePickerWnd(Context context) {
		super(context, IMAGEPICKER);
		if (context instanceof Activity) {
			mActivity = (Activity) context;
		}
	}

	public int getCameraType() {
		return m_cameraType;
	}

	protected void setCameraType(int type) {
		m_cameraType = type;
	}

	protected void setComponentSize(float width, float height) {
		m_sWidth = width;
		m_sHeight = height;
		SRD = height > 0 ? width / height : 1f;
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

	public Bitmap getComponentImage() {
		return m_bitmap;
	}

	/** The editor writes over the image (true) or places the edited image beside it. */
	public boolean IsEditablePlacementOverwrite() {
		return m_placementOverwrite;
	}

	public boolean IsEditableFormatJPEG() {
		return m_formatJPEG;
	}

	protected void setEditableOption(boolean placementOverwrite, boolean formatJPEG) {
		m_placementOverwrite = placementOverwrite;
		m_formatJPEG = formatJPEG;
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

	@Override
	protected void Open() {
		super.Open();
		onClick();
	}

	public void onClick() {
		if (!getComponentEnabled() || m_dialog != null) {
			setStatus(0);
			return;
		}
		if (!ableOpenInputComponentDialog()) {
			if (isInputRender() && getOpenDialogComponent() != this) {
				onCloseInputComponent(false);
			}
			setStatus(0);
			return;
		}
		openInputComponentDialog(this);
		nativeOnFocus(true);
		if (isStatus(new int[]{64, 32})) {
			nativeOnFocus(false);
			closeInputComponentDialog();
			return;
		}
		OZInputComponentDialogBuilder builder = new OZInputComponentDialogBuilder(this, getContext());
		builder.setUseCustomView(true);
		builder.setTitle(getTooltip_2());
		builder.setMinWidth(OZStorage.DpToPx(getContext(), 550, true, true, true));

		TextView gallery = new TextView(getContext());
		gallery.setText(OZAndroidResource.getResource("imagepicker.gallery"));
		gallery.setTextSize(20);
		gallery.setPadding(OZStorage.padding_20, OZStorage.padding_20, OZStorage.padding_20, OZStorage.padding_20);
		gallery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startGallery();
			}
		});
		builder.addView(gallery, 12000);

		nativeFindPrevNextComponent();
		setEnableInitBtn(m_isChoiced);
		initBtn = getInitButton(!isEnableInitBtn());
		builder.addButton(initBtn, 11230, new View.OnClickListener() {
			public void onClick(View v) {
				if (m_isChoiced) {
					isUpdateValue = true;
					setComponentImage(null);
					nativeUpdateIC();
					closeInputComponentDialog();
				}
			}
		});
		builder.addButton(getCancelButton(), 11230, new View.OnClickListener() {
			public void onClick(View v) {
				closeInputComponentDialog();
			}
		});
		if (isEnablePrevNext() && isShowPrevNextBtn()) {
			builder.addPrevNextButton(getPrevButton(), getNextButton(), 11210, 11210, new View.OnClickListener() {
				public void onClick(View v) {
					closePrevNextComponent(getPrevCompId(), true, ICImagePickerWnd.this, m_dialog);
				}
			}, new View.OnClickListener() {
				public void onClick(View v) {
					closePrevNextComponent(getNextCompId(), false, ICImagePickerWnd.this, m_dialog);
				}
			});
		}
		m_dialog = builder.create();
		m_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				m_dialog = null;
				if (!isStartGallayForNotClosePopup && getOpenDialogComponent() == ICImagePickerWnd.this) {
					closeInputComponentDialog();
				}
			}
		});
		m_dialog.show();
		onDialogChangeOrientation(m_dialog);
	}

	private void startGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		isStartGallay = true;
		isStartGallayForNotClosePopup = true;
		s_galleryOwner = this;
		if (!OZReportAPI.startActivityForResult(getContext(), intent, REQUEST_GALLERY)) {
			isStartGallay = false;
			s_galleryOwner = null;
		}
		closeInputComponentDialog();
		isStartGallayForNotClosePopup = false;
	}

	/** The picker waiting for the gallery's image, once: the engine takes it when the image arrives. */
	static ICImagePickerWnd takeGalleryOwner() {
		ICImagePickerWnd owner = s_galleryOwner;
		s_galleryOwner = null;
		return owner;
	}

	@Override
	protected void closeInputComponentDialog() {
		if (m_dialog != null) {
			Dialog d = m_dialog;
			m_dialog = null;
			d.dismiss();
		}
		super.closeInputComponentDialog();
	}

	/** Closes the popup and the camera; with isDispose the component is done. */
	public void closeWindow(boolean isDispose) {
		if (m_dialog != null) {
			m_dialog.dismiss();
			m_dialog = null;
		}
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

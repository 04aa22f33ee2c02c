/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): the state of the
 * image editor of an image picker: the picker, the crop insets (in bitmap pixels from each edge,
 * null while not cropping) and where the image is drawn.
 */
package oz.viewer.ui.edit;

import android.graphics.Bitmap;
import android.graphics.RectF;

import oz.client.shape.ui.ICImagePickerWnd;

public class AEditableBaseView {

	private final ICImagePickerWnd m_picker;
	private final RectF m_dstRect = new RectF();
	private RectF m_cropRect;

	public AEditableBaseView(ICImagePickerWnd picker) {
		m_picker = picker;
	}

	public ICImagePickerWnd getICImagePickerWnd() {
		return m_picker;
	}

	public RectF getCropRect() {
		return m_cropRect;
	}

	public RectF getDstRect() {
		return m_dstRect;
	}

	/** Starts cropping with nothing cut off yet. */
	public void editImageCroppingStart() {
		m_cropRect = new RectF();
	}

	/** The edited image becomes the picker's value. */
	public void changeBitmap(Bitmap bitmap) {
		m_cropRect = null;
		m_picker.setComponentImage(bitmap);
		m_picker.isUpdateValue = true;
		m_picker.nativeUpdateIC();
	}
}

/*
 * An abstract base for the sample screens. It inflates a given layout into itself and keeps the
 * frame size, button type, context and the native converter from getInstance. Subclasses implement
 * the lifecycle hooks, and the host is expected to call init before the others. Shared helpers
 * report orientation, read a frame from a file descriptor and open a captured file in a viewer.
 */
package com.mb.usb.component.sampleview;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mb.usb.component.bnative.MultiThreadConvertNative;

import java.io.File;
import java.io.IOException;

import jp.ralnovio.abook.abv.abooksee.R;

public abstract class SampleView extends RelativeLayout implements View.OnClickListener {
	/**
	 * Each view takes the converter from getInstance. The screens register their callbacks on it
	 * and remove them in onDestroy.
	 */
	protected MultiThreadConvertNative mConvertNative = MultiThreadConvertNative.getInstance();
	protected int mWidth;
	protected int mHeight; 
	protected int mButtonType;
	protected Context mContext;
	
	public SampleView(Context context, int res, int buttonType, int width, int height) {
		super(context);
		mWidth = width;
		mHeight = height;
		mButtonType = buttonType;
		mContext = context;

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, the inflated children become direct children of this layout, so
		// subclass findViewById calls find them.
		inflater.inflate(res, this, true);
	}

	public abstract void init(OnClickListener clickListener, CompoundButton.OnCheckedChangeListener checkListener);
	public abstract void onConfigrationChanged();
	public abstract void onResume();
	public abstract void onPause();
	public abstract void onDestroy();
	public abstract void onResolutionChanged(int width, int height);
	public abstract void onUpdateView();
	public abstract boolean onCameraButton(int keyCode);

	public int getButtonType() {
		return mButtonType;
	}
	
	protected boolean isLandscape() {
		Configuration cf = mContext.getResources().getConfiguration();
	    boolean ls = (cf.orientation == Configuration.ORIENTATION_LANDSCAPE);
		return ls;
	}
	
	/**
	 * Makes one read into buf, up to buf.length bytes. Closing the auto-close stream also closes
	 * fd. On an IOException, buf keeps whatever was read.
	 */
	protected void getSharedMemFrame(ParcelFileDescriptor fd, byte[] buf, int size) {
		ParcelFileDescriptor.AutoCloseInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd);
		try {
			in.read(buf);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	protected void moveGallary(ThumbnailData data) {
		// An empty path opens the device's image list instead of a single file.
		if(data._path.equals("")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/internal/images/media"));
			mContext.startActivity(intent);
		} else {
			File file = new File(data._path);
			if(file.exists()) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				// The MIME type comes from the file extension; for example, ".jpg" gives
				// "image/jpeg". An unknown extension leaves the type null.
				String extension = MimeTypeMap.getFileExtensionFromUrl(data._path);
				String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				intent.setDataAndType(Uri.fromFile(file), mimetype);
				mContext.startActivity(intent);
			} else {
				// If the path no longer exists on disk, only a toast is shown.
				Toast.makeText(mContext, mContext.getString(R.string.usb_str_not_exist_file), Toast.LENGTH_SHORT).show();
			}
		}
	}
}

/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): the window a sign
 * pad opens in. The settings (content, size, gravity, position, background, touch handling) are
 * collected first and applied by show().
 */
package oz.client.shape.ui.controller;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import oz.client.shape.ui.ICSignPadWnd;

public abstract class SignPadWndDialogController {

	protected final ICSignPadWnd m_signPad;
	protected View m_contentView;
	protected int m_width = ViewGroup.LayoutParams.MATCH_PARENT;
	protected int m_height = ViewGroup.LayoutParams.WRAP_CONTENT;
	protected int m_gravity = Gravity.CENTER;
	protected int m_x;
	protected int m_y;
	protected Drawable m_background;
	protected boolean m_outsideTouchable;
	protected View.OnTouchListener m_touchInterceptor;
	protected DialogInterface.OnDismissListener m_dismissListener;

	protected SignPadWndDialogController(ICSignPadWnd signPad) {
		m_signPad = signPad;
	}

	public abstract void show();

	public abstract void dismiss();

	public abstract boolean isShowing();

	public View getContentView() {
		return m_contentView;
	}

	public void setContentView(View view) {
		m_contentView = view;
	}

	public void setWidth(int width) {
		m_width = width;
	}

	public void setHeight(int height) {
		m_height = height;
	}

	public void setGravity(int gravity) {
		m_gravity = gravity;
	}

	public void setX(int x) {
		m_x = x;
	}

	public void setY(int y) {
		m_y = y;
	}

	public void setBackgroundDrawable(Drawable background) {
		m_background = background;
	}

	public void setOutsideTouchable(boolean outsideTouchable) {
		m_outsideTouchable = outsideTouchable;
	}

	public void setTouchInterceptor(View.OnTouchListener listener) {
		m_touchInterceptor = listener;
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		m_dismissListener = listener;
	}
}

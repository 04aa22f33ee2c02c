/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): one page of a
 * report. It draws the paper, the value boxes of its components and whatever the input components
 * draw themselves (realDraw), scaled so the paper fills the page width (zoom scale). Input
 * components and their OZComponentWnd views sit in the component layer above the page, at their
 * rectangles times the zoom scale.
 */
package oz.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;
import java.util.List;

import oz.client.shape.ui.OZComponentWnd;
import oz.client.shape.ui.OZInputComponent;

public class OZPageView extends View {

	/** Nesting count of beginIgnoreScrollEvent; while positive the frame does not scroll. */
	public int _isIgnoreScrollEvent;

	private final MainFrameView m_mainFrame;
	private final float m_paperWidth;
	private final float m_paperHeight;
	private final List<OZComponentWnd> m_components = new ArrayList<OZComponentWnd>();
	private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF m_rect = new RectF();
	private AbsoluteLayout m_layer;
	private OZInputComponent m_openComponent;
	private float m_zoomScale = 1f;
	private boolean m_fitWidth = true;
	private float m_scrollSizeX;
	private float m_scrollSizeY;
	private boolean m_notInvalidate;

	/**
	 * Base class of the callbacks findComp calls for each component; a callback may leave a
	 * result for the caller.
	 */
	public static abstract class OnFindCompWndListenerBase {
		private Object m_result;

		public abstract void OnComponent(OZComponentWnd component, float pageWidth, float pageHeight);

		public void setResultObj(Object result) {
			m_result = result;
		}

		public Object getObjResult() {
			return m_result;
		}
	}

	public OZPageView(Context context, MainFrameView mainFrame, float paperWidth, float paperHeight) {
		super(context);
		m_mainFrame = mainFrame;
		m_paperWidth = paperWidth;
		m_paperHeight = paperHeight;
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/** 0: components draw with Android paints (OZPaintSkia is used for 1). */
	public static int getGraphicType() {
		return 0;
	}

	void setComponentLayer(AbsoluteLayout layer) {
		m_layer = layer;
	}

	public MainFrameView getMainFrameView() {
		return m_mainFrame;
	}

	/** Puts a component on this page: its window and its input component, both over its rectangle. */
	public void addComponent(OZComponentWnd wnd) {
		m_components.add(wnd);
		m_layer.addView(wnd);
		if (wnd.getInputComponent() != null) {
			m_layer.addView(wnd.getInputComponent());
		}
		layoutComponent(wnd);
	}

	/** Calls listener for every component of the page (also the hidden ones when includeHidden). */
	public void findComp(OnFindCompWndListenerBase listener, boolean includeHidden) {
		for (OZComponentWnd wnd : new ArrayList<OZComponentWnd>(m_components)) {
			if (includeHidden || wnd.getVisibility() == View.VISIBLE) {
				listener.OnComponent(wnd, m_paperWidth * m_zoomScale, m_paperHeight * m_zoomScale);
			}
		}
	}

	public OZInputComponent getOpenComponent() {
		return m_openComponent;
	}

	public void setOpenComponent(OZInputComponent component) {
		m_openComponent = component;
	}

	/** Lays out the component's window if the page has not placed it yet. */
	public void checkInputControl(int pageWidth, int pageHeight, OZInputComponent component) {
		for (OZComponentWnd wnd : m_components) {
			if (wnd.getInputComponent() == component) {
				layoutComponent(wnd);
			}
		}
	}

	private void layoutComponent(OZComponentWnd wnd) {
		RectF r = wnd.getDocRect();
		ViewGroup.LayoutParams lp = new AbsoluteLayout.LayoutParams((int) (r.width() * m_zoomScale), (int) (r.height() * m_zoomScale),
				(int) (r.left * m_zoomScale), (int) (r.top * m_zoomScale));
		wnd.setLayoutParams(lp);
		wnd.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, wnd.getFontSize() * m_zoomScale);
		OZInputComponent input = wnd.getInputComponent();
		if (input != null) {
			input.setLayoutParams(new AbsoluteLayout.LayoutParams(lp));
			input.setComponentBounds(r.left * m_zoomScale, r.top * m_zoomScale, r.right * m_zoomScale, r.bottom * m_zoomScale, m_zoomScale);
		}
	}

	/** Closes a component that plays media (the open video player). */
	public void closeVideoPlayingComponent() {
		if (m_openComponent != null && m_openComponent.getComponentType() == OZInputComponent.VIDEOPLAYER) {
			m_openComponent.closeComponent();
		}
	}

	public void beginIgnoreScrollEvent() {
		_isIgnoreScrollEvent++;
	}

	public void endIgnoreScrollEvent() {
		if (_isIgnoreScrollEvent > 0) {
			_isIgnoreScrollEvent--;
		}
	}

	public boolean isIgnoreScrollEvent() {
		return _isIgnoreScrollEvent > 0;
	}

	/** While set, repaint requests are dropped (a sign pad draws on its own meanwhile). */
	public void isNotInvalidate(boolean notInvalidate) {
		m_notInvalidate = notInvalidate;
		if (!notInvalidate) {
			repaint();
		}
	}

	public void repaint() {
		if (!m_notInvalidate) {
			postInvalidate();
		}
	}

	public float getZoomScale() {
		return m_zoomScale;
	}

	/** A set zoom scale replaces fitting the paper to the width. */
	public void setZoomScale(float zoomScale) {
		if (zoomScale > 0) {
			m_zoomScale = zoomScale;
			m_fitWidth = false;
			requestLayout();
		}
	}

	public float getScrollPositionX() {
		return getScrollView() != null ? getScrollView().getScrollX() : 0;
	}

	public float getScrollPositionY() {
		return getScrollView() != null ? getScrollView().getScrollY() : 0;
	}

	public void setScrollPositionX(float x) {
		if (getScrollView() != null) {
			getScrollView().scrollTo((int) x, getScrollView().getScrollY());
		}
	}

	public void setScrollPositionY(float y) {
		if (getScrollView() != null) {
			getScrollView().scrollTo(getScrollView().getScrollX(), (int) y);
		}
	}

	public float getScrollSizeX() {
		return m_scrollSizeX > 0 ? m_scrollSizeX : m_paperWidth * m_zoomScale;
	}

	public float getScrollSizeY() {
		return m_scrollSizeY > 0 ? m_scrollSizeY : m_paperHeight * m_zoomScale;
	}

	public void setScrollSize(boolean isZoom, float sizeX, float sizeY) {
		m_scrollSizeX = sizeX;
		m_scrollSizeY = sizeY;
	}

	/** After a zoom the components move to the new scale. */
	public void onEndZoom(boolean isEnd) {
		if (isEnd) {
			m_scrollSizeX = 0;
			m_scrollSizeY = 0;
			for (OZComponentWnd wnd : m_components) {
				layoutComponent(wnd);
			}
			invalidate();
		}
	}

	/** A sign pad's zoom animation starts or ends; the page draws the same either way. */
	public void setNowAnimation(boolean nowAnimation) {
	}

	public void removeAllObject() {
		for (OZComponentWnd wnd : m_components) {
			if (wnd.getInputComponent() != null) {
				m_layer.removeView(wnd.getInputComponent());
			}
			m_layer.removeView(wnd);
		}
		m_components.clear();
		m_openComponent = null;
	}

	private View getScrollView() {
		View v = this;
		while (v.getParent() instanceof View) {
			v = (View) v.getParent();
			if (v instanceof android.widget.ScrollView) {
				return v;
			}
		}
		return null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || width == 0) {
			width = (int) (m_paperWidth * m_zoomScale);
		}
		float zoom = m_fitWidth && m_paperWidth > 0 ? width / m_paperWidth : m_zoomScale;
		setMeasuredDimension(width, (int) (m_paperHeight * zoom));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (m_fitWidth && m_paperWidth > 0 && w > 0) {
			m_zoomScale = w / m_paperWidth;
		}
		post(new Runnable() {
			public void run() {
				for (OZComponentWnd wnd : m_components) {
					layoutComponent(wnd);
				}
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeWidth(1);
		for (OZComponentWnd wnd : m_components) {
			RectF r = wnd.getDocRect();
			m_rect.set(r.left * m_zoomScale, r.top * m_zoomScale, r.right * m_zoomScale, r.bottom * m_zoomScale);
			m_paint.setColor(Color.GRAY);
			canvas.drawRect(m_rect, m_paint);
			OZInputComponent input = wnd.getInputComponent();
			if (input != null) {
				wnd.drawInput(canvas, m_rect, m_zoomScale);
			}
		}
	}
}

/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): the viewer's main
 * frame (view id 52520725). It scrolls the report's pages vertically; each page is a container
 * holding the OZPageView and, above it, the layer of its components (so a component finds its page
 * among its grandparent's children). The overlay layout on top shows comment images; the bottom
 * layout holds a tooltip bar while an edit box is open.
 */
package oz.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class MainFrameView extends FrameLayout {

	public static final int VIEW_ID = 52520725;

	/** True when the image opened for a comment was a PNG (set before getCommentManager().openImage). */
	public boolean m_isPng;

	private final LinearLayout m_pages;
	private final OverlayLayout m_overlay;
	private final BottomLayoutManager m_bottom;
	private final List<OZPageView> m_pageViews = new ArrayList<OZPageView>();

	public MainFrameView(Context context) {
		super(context);
		setId(VIEW_ID);
		ScrollView scroll = new ScrollView(context) {
			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				// A component that asked to ignore scrolling keeps its touches.
				for (OZPageView page : m_pageViews) {
					if (page.isIgnoreScrollEvent()) {
						return false;
					}
				}
				return super.onInterceptTouchEvent(ev);
			}
		};
		m_pages = new LinearLayout(context);
		m_pages.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(m_pages, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		m_overlay = new OverlayLayout(context);
		addView(m_overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		m_bottom = new BottomLayoutManager(context);
		addView(m_bottom, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	/** Adds a page of the given paper size (in points) and returns its view. */
	public OZPageView addPage(float paperWidth, float paperHeight) {
		FrameLayout container = new FrameLayout(getContext());
		OZPageView page = new OZPageView(getContext(), this, paperWidth, paperHeight);
		AbsoluteLayout layer = new AbsoluteLayout(getContext());
		container.addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		container.addView(layer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		page.setComponentLayer(layer);
		m_pages.addView(container, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		m_pageViews.add(page);
		return page;
	}

	public OverlayLayout getOverlayLayout() {
		return m_overlay;
	}

	public BottomLayoutManager getBottomLayoutManager() {
		return m_bottom;
	}

	/** Offset of this frame in its parent, where popups placed over it start. */
	public int getParentLeftMargin() {
		int[] loc = new int[2];
		getLocationInWindow(loc);
		return loc[0];
	}

	public int getParentTopMargin() {
		int[] loc = new int[2];
		getLocationInWindow(loc);
		return loc[1];
	}

	public void removeAllObject() {
		for (OZPageView page : m_pageViews) {
			page.removeAllObject();
		}
		m_pageViews.clear();
		m_overlay.getCommentManager().clear();
	}

	/** Layer over the pages for comments. */
	public static class OverlayLayout extends FrameLayout {
		private final CommentManager m_comments = new CommentManager(this);

		OverlayLayout(Context context) {
			super(context);
		}

		public CommentManager getCommentManager() {
			return m_comments;
		}
	}

	/** Images placed as comments over the pages; each new image is shown centred on top. */
	public static class CommentManager {
		private final OverlayLayout m_layout;
		private final List<ImageView> m_images = new ArrayList<ImageView>();

		CommentManager(OverlayLayout layout) {
			m_layout = layout;
		}

		public void openImage(Bitmap bitmap) {
			ImageView image = new ImageView(m_layout.getContext());
			image.setImageBitmap(bitmap);
			image.setAdjustViewBounds(true);
			m_layout.addView(image, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			m_images.add(image);
		}

		void clear() {
			for (ImageView image : m_images) {
				m_layout.removeView(image);
			}
			m_images.clear();
		}
	}

	/** Bar at the bottom of the frame; after waitNextLayout it keeps its height until the next layout or the timeout. */
	public static class BottomLayoutManager extends LinearLayout {
		private long m_waitUntil;
		private int m_keptHeight;

		BottomLayoutManager(Context context) {
			super(context);
			setOrientation(VERTICAL);
		}

		public void waitNextLayout(long timeout) {
			m_keptHeight = getHeight();
			m_waitUntil = android.os.SystemClock.uptimeMillis() + timeout;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			if (android.os.SystemClock.uptimeMillis() < m_waitUntil) {
				m_waitUntil = 0;
				setMeasuredDimension(getMeasuredWidth(), Math.max(getMeasuredHeight(), m_keptHeight));
			}
		}
	}
}

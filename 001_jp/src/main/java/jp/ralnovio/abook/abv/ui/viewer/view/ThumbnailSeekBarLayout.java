/*
 * Builds the page seek bar under the viewer and turns touches on it into page previews and page
 * jumps. createThumbnail lays out a strip of slots for evenly spread pages. Their images come from
 * loadThumbnail, which renders on one background thread and hands results back on the main thread,
 * caching them per page in mThumbnails. Dragging maps the finger's x to a page, shows a balloon
 * and the page number through the host activity, and lifting the finger jumps there.
 * clearImageView and destroy detach images before recycling the cache; after destroy no new loads
 * start and late results are recycled.
 */
package jp.ralnovio.abook.abv.ui.viewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.activity.GuideViewActivity;
import jp.ralnovio.abook.abv.ui.viewer.activity.ContentViewActivity;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.FoxitPdfCore;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.PdfImageProvider;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.PdfThumbnailProvider;

/**
 * ビューア下部のページ移動用シークバー。
 * <p>
 * ページのサムネイルを横に並べ、現在のページを枠付きのサムネイルで示します。
 * バーをなぞると指の位置のページを吹き出し（大きいサムネイル）とページ番号で示し、
 * 指を離すとそのページへ移動します。
 */
public class ThumbnailSeekBarLayout extends RelativeLayout {
	private static final String TAG = "ThumbnailSeekBarLayout";

	/** 吹き出しのページ番号表示の高さ（px） */
	private static final int BALLOON_TEXT_HEIGHT = 30;
	/** 吹き出し内の余白（px） */
	private static final int BALLOON_PADDING = 10;
	/**
	 * Colour of the frame drawn around the current-page thumbnail.
	 */
	private static final int MARKER_COLOR = 0xFF3399FF;

	private final Context mContext;
	private final long mContentId;
	private final int mPageCount;
	private final boolean mIsLandscape;
	private final int mDisplayWidth;
	private final boolean mIsNormalSize;
	private final RelativeLayout mPageNumberLayout;

	/**
	 * Null when no PDF core was given; slots then show page numbers and no thumbnails are loaded.
	 */
	private final PdfThumbnailProvider mThumbnailProvider;
	/**
	 * A single thread renders thumbnails one at a time in request order.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/** 読み込んだサムネイル（ページ番号ごと） */
	private final SparseArray<Bitmap> mThumbnails = new SparseArray<Bitmap>();

	private LinearLayout mThumbnailStrip;
	/** 並べたサムネイルが表すページ */
	private int[] mSlotPages;
	private ImageView mMidThumb;

	/**
	 * True from the first touch down or move until up or cancel.
	 */
	private boolean mIsSeeking;
	/**
	 * Page under the finger while seeking, or -1; the balloon is rebuilt only when this changes.
	 */
	private int mSeekPage = -1;
	private boolean mDestroyed;

	public ThumbnailSeekBarLayout(Context context, FoxitPdfCore core, long contentId, int pageCount,
			boolean isLandscape, int displayWidth, int displayHeight, boolean isNormalSize, RelativeLayout pageNumberLayout) {
		super(context);
		mContext = context;
		mContentId = contentId;
		mPageCount = pageCount;
		mIsLandscape = isLandscape;
		mDisplayWidth = displayWidth;
		mIsNormalSize = isNormalSize;
		mPageNumberLayout = pageNumberLayout;
		setBackgroundColor(0xB0000000);

		if (core != null) {
			mThumbnailProvider = new PdfThumbnailProvider(context, core, contentId, isNormalSize);
			mThumbnailProvider.setIsLandscape(isLandscape);
		} else {
			mThumbnailProvider = null;
		}
	}

	public void setPdfImageProvider(PdfImageProvider pdfImageProvider) {
		if (mThumbnailProvider != null) {
			mThumbnailProvider.setPdfImageProvider(pdfImageProvider);
		}
	}

	/**
	 * ページを指でなぞっている間true
	 */
	public boolean isSeeking() {
		return mIsSeeking;
	}

	/**
	 * サムネイルを並べ、画像の読み込みを始めます（作成済みの場合は読み込まれていないものだけ）。
	 */
	public void createThumbnail() {
		if (mThumbnailStrip == null) {
			int barHeight = getBarHeight();
			// Slots take a 4:3 shape in landscape and 3:4 otherwise, at least 1 px wide.
			int slotWidth = Math.max(1, mIsLandscape ? barHeight * 4 / 3 : barHeight * 3 / 4);
			// Example: bar height 70 in landscape gives slot width 93, and a 1200 px display fits
			// 12 slots; with 100 pages that stays 12, but with 5 pages only 5.
			int slotCount = Math.max(1, Math.min(mPageCount, mDisplayWidth / slotWidth));
			mSlotPages = new int[slotCount];

			mThumbnailStrip = new LinearLayout(mContext);
			mThumbnailStrip.setOrientation(LinearLayout.HORIZONTAL);
			mThumbnailStrip.setGravity(Gravity.CENTER_VERTICAL);
			for (int i = 0; i < slotCount; i++) {
				// Pages are spread evenly from 0: with 100 pages and 12 slots they are 0, 8, 16,
				// 25 and so on. The long cast keeps the product from overflowing.
				mSlotPages[i] = (int) ((long) i * mPageCount / slotCount);
				View slot = createSlotView(mSlotPages[i]);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
				params.setMargins(1, 4, 1, 4);
				mThumbnailStrip.addView(slot, params);
			}
			addView(mThumbnailStrip, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// On a repeat call this reloads only pages missing from the cache, since cached ones are
		// handed back at once; text slots are skipped.
		for (int i = 0; i < mSlotPages.length; i++) {
			final View slot = mThumbnailStrip.getChildAt(i);
			if (slot instanceof ImageView) {
				final int page = mSlotPages[i];
				loadThumbnail(page, new ThumbnailCallback() {
					@Override
					public void onLoaded(Bitmap bitmap) {
						((ImageView) slot).setImageBitmap(bitmap);
					}
				});
			}
		}
	}

	/**
	 * 現在のページを、バー上のページ位置に枠付きのサムネイルで示します。
	 */
	public void showMidThum(final int page) {
		int barHeight = getBarHeight();
		// Same 4:3 or 3:4 shape as the strip slots.
		int thumbWidth = Math.max(1, mIsLandscape ? barHeight * 4 / 3 : barHeight * 3 / 4);
		if (mMidThumb == null) {
			mMidThumb = new ImageView(mContext);
			mMidThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
			GradientDrawable frame = new GradientDrawable();
			frame.setColor(Color.WHITE);
			frame.setStroke(3, MARKER_COLOR);
			mMidThumb.setBackgroundDrawable(frame);
			mMidThumb.setPadding(3, 3, 3, 3);
		}
		// The marker is added once and then only moved.
		if (mMidThumb.getParent() == null) {
			addView(mMidThumb, new RelativeLayout.LayoutParams(thumbWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		int width = getWidth() > 0 ? getWidth() : mDisplayWidth;
		// Spreads pages across the bar so page 0 sits at the left edge and the last page at the
		// right, e.g. width 1200, thumb 93, 100 pages: page 99 sits at 1107. A single page stays
		// at 0.
		int left = mPageCount <= 1 ? 0 : (int) ((long) (width - thumbWidth) * page / (mPageCount - 1));
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMidThumb.getLayoutParams();
		params.width = thumbWidth;
		params.leftMargin = left;
		mMidThumb.setLayoutParams(params);
		// May be null until the load below delivers the image.
		mMidThumb.setImageBitmap(mThumbnails.get(page));
		if (mThumbnails.get(page) == null) {
			loadThumbnail(page, new ThumbnailCallback() {
				@Override
				public void onLoaded(Bitmap bitmap) {
					if (mMidThumb != null) {
						mMidThumb.setImageBitmap(bitmap);
					}
				}
			});
		}
	}

	/**
	 * 表示中のサムネイルを外します（バーを隠すとき）。
	 */
	public void clearImageView() {
		// Images are taken off the views before the cache is recycled, so no view is left drawing
		// a recycled bitmap.
		if (mThumbnailStrip != null) {
			for (int i = 0; i < mThumbnailStrip.getChildCount(); i++) {
				View slot = mThumbnailStrip.getChildAt(i);
				if (slot instanceof ImageView) {
					((ImageView) slot).setImageDrawable(null);
				}
			}
		}
		if (mMidThumb != null) {
			mMidThumb.setImageDrawable(null);
		}
		recycleThumbnails();
	}

	/**
	 * 読み込みを止め、画像を解放します。
	 */
	public void destroy() {
		mDestroyed = true;
		// Queued loads are dropped; a load already running still posts its result, which is
		// recycled because mDestroyed is set first.
		mExecutor.shutdownNow();
		clearImageView();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int width = getWidth();
		if (width <= 0 || mPageCount <= 0) {
			return false;
		}
		// Example: width 1000 and 50 pages put x = 999 on page 49; touches past either edge are
		// clamped to the first or last page.
		int page = (int) (event.getX() * mPageCount / width);
		page = Math.max(0, Math.min(mPageCount - 1, page));

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// Stops ancestors from taking over the gesture while the user seeks.
				getParent().requestDisallowInterceptTouchEvent(true);
				mIsSeeking = true;
				if (page != mSeekPage) {
					mSeekPage = page;
					showBalloon(page, event.getX());
					setPageNumberText(page);
				}
				return true;
			case MotionEvent.ACTION_UP:
				mIsSeeking = false;
				mSeekPage = -1;
				removeBalloon();
				// Only a lift jumps; cancel just clears the preview.
				jumpToPage(page);
				return true;
			case MotionEvent.ACTION_CANCEL:
				mIsSeeking = false;
				mSeekPage = -1;
				removeBalloon();
				return true;
			default:
				return true;
		}
	}

	/**
	 * 指の上に、ページの大きいサムネイルとページ番号の吹き出しを出します。
	 */
	private void showBalloon(final int page, float x) {
		removeBalloon();
		final int balloonSize = getBalloonSize();
		int width = getWidth();
		// Centres the balloon on the finger but keeps it inside the bar's width.
		int left = (int) Math.max(0, Math.min(width - balloonSize, x - balloonSize / 2f));
		// Places the balloon above the bar in the parent's coordinates, leaving room for the page
		// number text and padding, and lifts it further when the page number layout is visible.
		int top = getTop() - (balloonSize + BALLOON_TEXT_HEIGHT + BALLOON_PADDING);
		if (mPageNumberLayout != null && mPageNumberLayout.getVisibility() == View.VISIBLE) {
			top -= mPageNumberLayout.getHeight();
		}
		// Arrow position measured from the balloon's left edge, so it points at the finger.
		int arrowLeft = (int) x - left;

		Bitmap bitmap = mThumbnails.get(page);
		Drawable drawable;
		if (bitmap != null && !bitmap.isRecycled()) {
			drawable = new BitmapDrawable(getResources(), bitmap);
			int inner = balloonSize - BALLOON_PADDING * 2;
			// Fits the thumbnail inside the padded square, keeping its shape: balloon 200, inner
			// 180, bitmap 90x120 gives scale 1.5, a 135x180 image at (32, 10).
			float scale = Math.min((float) inner / bitmap.getWidth(), (float) inner / bitmap.getHeight());
			int w = (int) (bitmap.getWidth() * scale);
			int h = (int) (bitmap.getHeight() * scale);
			int l = (balloonSize - w) / 2;
			int t = (balloonSize - h) / 2;
			drawable.setBounds(l, t, l + w, t + h);
		} else {
			// An empty drawable with zero bounds stands in until the thumbnail is loaded.
			drawable = new GradientDrawable();
			drawable.setBounds(0, 0, 0, 0);
			// 読み込み後に指がまだ同じページにあれば出し直す
			final float touchX = x;
			loadThumbnail(page, new ThumbnailCallback() {
				@Override
				public void onLoaded(Bitmap loaded) {
					if (mIsSeeking && mSeekPage == page) {
						showBalloon(page, touchX);
					}
				}
			});
		}

		// Only the two viewer activities can show the balloon; any other context shows nothing.
		if (mContext instanceof ContentViewActivity) {
			((ContentViewActivity) mContext).createLargeThumView(page, left, top, arrowLeft, BALLOON_TEXT_HEIGHT, drawable);
		} else if (mContext instanceof GuideViewActivity) {
			((GuideViewActivity) mContext).createLargeThumView(page, left, top, arrowLeft, BALLOON_TEXT_HEIGHT, drawable);
		}
	}

	private void removeBalloon() {
		if (mContext instanceof ContentViewActivity) {
			((ContentViewActivity) mContext).removeLargeThumView();
		} else if (mContext instanceof GuideViewActivity) {
			((GuideViewActivity) mContext).removeLargeThumView();
		}
	}

	private void jumpToPage(int page) {
		// Any other host gets no jump.
		if (mContext instanceof ContentViewActivity) {
			((ContentViewActivity) mContext).jumpToPage(page);
		} else if (mContext instanceof GuideViewActivity) {
			((GuideViewActivity) mContext).jumpToPage(page);
		}
	}

	private void setPageNumberText(int page) {
		if (mPageNumberLayout == null) {
			return;
		}
		TextView text = (TextView) mPageNumberLayout.findViewById(R.id.txt_page_number);
		if (text != null) {
			// Page numbers are shown 1-based, e.g. page index 4 of 20 reads "5 / 20".
			text.setText((page + 1) + " / " + mPageCount);
		}
		mPageNumberLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 吹き出しの幅（ビューアの大きいサムネイルの大きさ）
	 */
	private int getBalloonSize() {
		if (mContext instanceof ContentViewActivity) {
			return ((ContentViewActivity) mContext).getLThumViewSize();
		}
		// Without a viewer activity to supply the size, the balloon is the bar height times
		// 200/70, e.g. 70 px gives 200 px.
		return (int) (getBarHeight() * 200f / 70f);
	}

	private int getBarHeight() {
		// Before layout the height is 0, so a 35 or 70 dp fallback is used, e.g. 140 px at density
		// 2 for the larger bar.
		if (getHeight() > 0) {
			return getHeight();
		}
		float density = getResources().getDisplayMetrics().density;
		return (int) ((mIsNormalSize ? 35 : 70) * density);
	}

	private View createSlotView(int page) {
		if (mThumbnailProvider == null) {
			// PDF以外はページ番号だけを表示する
			TextView text = new TextView(mContext);
			text.setText(String.valueOf(page + 1));
			text.setTextColor(Color.WHITE);
			text.setGravity(Gravity.CENTER);
			return text;
		}
		ImageView image = new ImageView(mContext);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		return image;
	}

	private interface ThumbnailCallback {
		void onLoaded(Bitmap bitmap);
	}

	/**
	 * サムネイルを裏で読み込み、画面のスレッドで渡します（読み込み済みならすぐ渡す）。
	 */
	private void loadThumbnail(final int page, final ThumbnailCallback callback) {
		// Neither case calls the callback, so the caller's view keeps what it shows.
		if (mThumbnailProvider == null || mDestroyed) {
			return;
		}
		Bitmap cached = mThumbnails.get(page);
		if (cached != null && !cached.isRecycled()) {
			callback.onLoaded(cached);
			return;
		}
		// The cache is checked before queueing, so one page can be requested more than once; the
		// main-thread step below keeps the first result.
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap;
				try {
					bitmap = mThumbnailProvider.getThumbnail(page, true);
				} catch (Exception e) {
					Logger.e(TAG, "getThumbnail failed. contentId=" + mContentId + " page=" + page, e);
					return;
				}
				if (bitmap == null) {
					return;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The result arrived after destroy, so it is freed instead of cached.
						if (mDestroyed) {
							bitmap.recycle();
							return;
						}
						Bitmap old = mThumbnails.get(page);
						if (old == null || old.isRecycled()) {
							mThumbnails.put(page, bitmap);
							callback.onLoaded(bitmap);
						} else {
							// Another load for the same page finished first; the duplicate is
							// freed and the cached copy is passed on.
							bitmap.recycle();
							callback.onLoaded(old);
						}
					}
				});
			}
		});
	}

	private void recycleThumbnails() {
		for (int i = 0; i < mThumbnails.size(); i++) {
			Bitmap bitmap = mThumbnails.valueAt(i);
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		// Emptied so later calls load fresh copies instead of handing out recycled ones.
		mThumbnails.clear();
	}
}

/*
 * Extends GridView so that full-width header views can sit above the adapter's items. Each header
 * is wrapped in a frame that measures itself to the grid's inner width. The caller's adapter is
 * wrapped in HeaderAdapter, which reserves one whole row per header: the first cell of that row
 * returns the frame and the other cells return spacer views matching its height. Positions after
 * the reserved cells are shifted back and passed to the wrapped adapter.
 */
package jp.ralnovio.abook.abv.ui.home.library;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 先頭にヘッダー（バナー等）を置けるグリッド。
 * ヘッダーは一行全体を使い、その行の残りの列は同じ高さの空きで埋める。
 * ヘッダーは FrameLayout に入れて置くので、ヘッダーには FrameLayout.LayoutParams を指定できる。
 */
public class HeaderGridView extends GridView {

	private final List<FullWidthLayout> mHeaders = new ArrayList<FullWidthLayout>();
	/**
	 * The caller's own adapter, kept so that headers added later can rewrap it.
	 */
	private ListAdapter mAdapter;

	public HeaderGridView(Context context) {
		super(context);
	}

	/**
	 * 一覧の先頭にヘッダーを追加します。
	 */
	public void addHeaderView(View view) {
		FullWidthLayout container = new FullWidthLayout(getContext());
		container.addView(view);
		mHeaders.add(container);
		if (mAdapter != null) {
			// Rewrapping makes the grid see the new slot count at once; with no adapter yet,
			// wrapping waits for setAdapter.
			super.setAdapter(new HeaderAdapter(mAdapter));
		}
	}

	public int getHeaderViewCount() {
		return mHeaders.size();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		// Without headers, or for a null adapter, the adapter is passed straight through, so
		// positions match the caller's.
		super.setAdapter(mHeaders.isEmpty() || adapter == null ? adapter : new HeaderAdapter(adapter));
	}

	private int getColumnCount() {
		int columns = getNumColumns();
		// A non-positive column count is treated as one column, so the slot arithmetic never
		// divides by zero.
		return columns > 0 ? columns : 1;
	}

	/**
	 * ヘッダーを入れる枠。列の幅ではなくグリッドの幅で測る。
	 */
	private class FullWidthLayout extends FrameLayout {
		FullWidthLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// This is the grid width minus its horizontal padding; before the grid has been
			// measured it is not positive, and the column-sized spec is kept.
			int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
			if (width > 0) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * ヘッダー行の残りの列。ヘッダーと同じ高さを取る。
	 */
	private static class SpaceView extends View {
		private final View mHeader;

		SpaceView(Context context, View header) {
			super(context);
			mHeader = header;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeader.getMeasuredHeight());
		}
	}

	/**
	 * ヘッダーの枠（列数ぶん）の後に元のアダプタの項目を並べるアダプタ。
	 */
	private class HeaderAdapter implements ListAdapter {
		private final ListAdapter mWrapped;

		HeaderAdapter(ListAdapter wrapped) {
			mWrapped = wrapped;
		}

		private int headerSlots() {
			// One full row is reserved per header, so 2 headers in a 3-column grid take 6
			// positions and wrapped item 0 sits at position 6.
			return mHeaders.size() * getColumnCount();
		}

		@Override
		public int getCount() {
			return headerSlots() + mWrapped.getCount();
		}

		@Override
		public Object getItem(int position) {
			return position < headerSlots() ? null : mWrapped.getItem(position - headerSlots());
		}

		@Override
		public long getItemId(int position) {
			return position < headerSlots() ? -1 : mWrapped.getItemId(position - headerSlots());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < headerSlots()) {
				// With 3 columns, position 4 is the second cell of header 1: 4 / 3 picks header 1,
				// and 4 % 3 = 1 gives a spacer.
				FullWidthLayout header = mHeaders.get(position / getColumnCount());
				if (position % getColumnCount() == 0) {
					return header;
				}
				return new SpaceView(getContext(), header);
			}
			return mWrapped.getView(position - headerSlots(), convertView, parent);
		}

		@Override
		public int getItemViewType(int position) {
			// ヘッダーの枠は使い回さない
			return position < headerSlots() ? ITEM_VIEW_TYPE_IGNORE : mWrapped.getItemViewType(position - headerSlots());
		}

		@Override
		public int getViewTypeCount() {
			return mWrapped.getViewTypeCount();
		}

		@Override
		public boolean hasStableIds() {
			return mWrapped.hasStableIds();
		}

		@Override
		public boolean isEmpty() {
			return getCount() == 0;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return position >= headerSlots() && mWrapped.isEnabled(position - headerSlots());
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mWrapped.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mWrapped.unregisterDataSetObserver(observer);
		}
	}
}

/*
 * Lists contents to choose from, each row showing a scaled thumbnail and a checkable title whose
 * check state mirrors ContentDto.isChecked. The filter narrows rows to those whose contentName
 * starts with the constraint, ignoring case. On first use it snapshots the unfiltered list, so
 * each later constraint starts from the full set, and an empty constraint restores it.
 * mListContent is what getCount, getItem, getView and getItems all read, and the filter swaps it
 * for each result.
 */
package jp.ralnovio.abook.abv.ui.home.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.cl.util.BitmapUtil;
import jp.ralnovio.abook.abv.launcher.android.R;

/**
 * 複合コンテンツ情報表示リストアダプタクラス
 *
 */
public class ContentChoiceAdapter extends BaseAdapter implements Filterable {

    /** インフレーターオブジェクト */
	private final LayoutInflater mInflater;
	/** コンテンツ情報dtoリスト */
    private List<ContentDto> mListContent;
    /** コンテンツ情報dtoオリジナルリスト */
    private List<ContentDto> mOriginalListContent;
    /** コンテンツサムネール画像用サイズ*/
    private final int mThumbnailSize;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param list コンテンツ情報dtoリスト
     */
	public ContentChoiceAdapter(final Context context, final List<ContentDto> list) {
        //インフレーター取得とリスト情報の保存
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The list is kept by reference until the first filter result replaces it.
		mListContent = list;
		mThumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.content_thumbnail_image_size);
	}

	@Override
	public int getCount() {
		return mListContent.size();
	}

	@Override
	public ContentDto getItem(final int position) {
		return mListContent.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// The id is the position, so the same content gets a different id after filtering moves
		// it.
		return position;
	}

	/**
	 * コンテンツ情報リスト表示イメージデータクラス
	 */
	private static class ViewHolder {
		ImageView contentThumbnail;
		CheckedTextView title;
	}

	public List<ContentDto> getItems() {
		return mListContent;
	}

	/* (非 Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder holder;
		// A layout is inflated only when no recycled row is supplied; its holder is stored in the
		// view's tag so recycled rows skip findViewById.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_content_choice, null);
			holder = new ViewHolder();
			holder.contentThumbnail = (ImageView)convertView.findViewById(R.id.content_thumbnail);
			holder.title =  (CheckedTextView)convertView.findViewById(R.id.text1);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}

		final ContentDto item = getItem(position);

		holder.title.setText(item.contentName);


		// A recycled row's previous bitmap is released before the new one is loaded. The cast
		// requires a BitmapDrawable, which the setImageBitmap call below is what puts in place.
		if (holder.contentThumbnail.getDrawable() != null) {
            final Drawable imageDrawable = holder.contentThumbnail.getDrawable();
            final Bitmap bitmap = ((BitmapDrawable)imageDrawable).getBitmap();
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		// The thumbnail is decoded to a mThumbnailSize square in RGB_565, which uses 2 bytes per
		// pixel.
		final Bitmap bitmap = BitmapUtil.getResizedBitmap(item.thumbnailNormalPath, mThumbnailSize, mThumbnailSize, Bitmap.Config.RGB_565);
		holder.contentThumbnail.setImageBitmap(bitmap);

		// The check state is reset from the DTO on every bind, because a recycled row still
		// carries its previous row's state.
		holder.title.setChecked(item.isChecked);

		return convertView;
	}

	/**
	 * フィルター処理インタフェースクラスメソッド
	 */
	@Override
	public Filter getFilter() {
		return new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(final CharSequence constraint, final FilterResults results) {
				// Runs on the UI thread; it swaps the shown list and redraws the view.
				mListContent = (List<ContentDto>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
 				final ArrayList<ContentDto> filteredArrList = new ArrayList<ContentDto>();

                //オリジナルリストが未保存なら保存
                if (null == mOriginalListContent) {
                	// The snapshot is taken only once, at the first filter. It holds the same DTO
                	// objects, so check marks set while filtered survive later filters.
                	mOriginalListContent = new ArrayList<ContentDto>(mListContent); // saves the original data in mOriginalListContent
                }

                if (constraint == null || constraint.length() == 0) {
                    // set the Original result to return
                	results.count = mOriginalListContent.size();
                	// The snapshot itself becomes the shown list, not a copy.
                	results.values = mOriginalListContent;
                } else {
                	// The constraint is lowercased once before the loop. For example, "Ab" becomes
                	// "ab", so "About" matches and "Tab" does not.
                	constraint = constraint.toString().toLowerCase();
                    //前方一致するコンテンツを対象
                    for (int i = 0; i < mOriginalListContent.size(); i++) {
                    	final ContentDto dto = mOriginalListContent.get(i);
                        if (dto.contentName.toLowerCase().startsWith(constraint.toString()))  {
                            filteredArrList.add(dto);
                        }
                    }
                    // set the Filtered result to return
                    results.count = filteredArrList.size();
                    results.values = filteredArrList;
                }
                return results;
			}
		};
	}
}

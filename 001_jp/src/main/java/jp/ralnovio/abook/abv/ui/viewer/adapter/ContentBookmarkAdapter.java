/*
 * Lists the bookmarks of one content, filtered from the full list returned by BookmarkLogic and
 * sorted by page. For a PDF, the constructor first goes through every bookmarked page whose small
 * ("s") thumbnail file is missing and calls the thumbnail provider for it, on the calling thread.
 * The provider is created only at the first missing file. getView then decodes thumbnails from
 * those files and shows one-based page titles.
 */
package jp.ralnovio.abook.abv.ui.viewer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.util.ContentFileUtil;
import jp.ralnovio.abook.abv.bl.dto.ContentBookmarkDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.BookmarkLogic;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.PdfThumbnailProvider;

/**
 * ビューアのしおり一覧（ページ順）。PDFはページのサムネイルも表示します。
 */
public class ContentBookmarkAdapter extends BaseAdapter {
	private static final String TAG = "ContentBookmarkAdapter";

	private final Context mContext;
	private final long mContentId;
	private final boolean mIsPdf;
	private final List<ContentBookmarkDto> mBookmarks = new ArrayList<ContentBookmarkDto>();

	/**
	 * @throws IOException PDFのサムネイルを作れない場合
	 */
	public ContentBookmarkAdapter(Context context, long contentId, boolean isPdf) throws IOException {
		mContext = context;
		mContentId = contentId;
		mIsPdf = isPdf;
		// A null result leaves the list empty, and the adapter shows no rows.
		List<ContentBookmarkDto> all = AbstractLogic.getLogic(BookmarkLogic.class).getContentBookmark();
		if (all != null) {
			for (ContentBookmarkDto dto : all) {
				if (dto.contentId == contentId) {
					mBookmarks.add(dto);
				}
			}
		}
		Collections.sort(mBookmarks, new Comparator<ContentBookmarkDto>() {
			@Override
			public int compare(ContentBookmarkDto a, ContentBookmarkDto b) {
				// Sorts by ascending pageNum: 3 against 10 gives -7, so page 3 comes first.
				// Collections.sort is stable, so bookmarks on the same page keep their list order.
				return a.pageNum - b.pageNum;
			}
		});
		if (mIsPdf) {
			// しおりを付けたときに作れなかったサムネイルを作っておく
			PdfThumbnailProvider provider = null;
			for (ContentBookmarkDto dto : mBookmarks) {
				if (!new File(ContentFileUtil.getPdfThumbnailPath(contentId, dto.pageNum, "s")).exists()) {
					// No PDF provider is opened when every thumbnail file already exists; creating
					// one is where the documented IOException can come from.
					if (provider == null) {
						provider = new PdfThumbnailProvider(context, contentId, true);
					}
					Bitmap bitmap = provider.getThumbnail(dto.pageNum, true);
					if (bitmap != null) {
						// The returned bitmap is not kept, so it is recycled at once; rows read
						// the thumbnail file instead.
						bitmap.recycle();
					}
				}
			}
		}
	}

	@Override
	public int getCount() {
		return mBookmarks.size();
	}

	@Override
	public ContentBookmarkDto getItem(int position) {
		return mBookmarks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the zero-based page number.
		return mBookmarks.get(position).pageNum;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PageRow row = PageRow.of(convertView, mContext);
		ContentBookmarkDto dto = getItem(position);
		// Cleared first so a reused row never shows the previous page's thumbnail.
		row.thumbnail.setImageBitmap(null);
		if (mIsPdf) {
			String path = ContentFileUtil.getPdfThumbnailPath(mContentId, dto.pageNum, "s");
			if (new File(path).exists()) {
				// Decoded on the calling thread for every bind; decoded bitmaps are not cached.
				row.thumbnail.setImageBitmap(BitmapFactory.decodeFile(path));
			} else {
				Logger.w(TAG, "thumbnail not found. " + path);
			}
		}
		row.thumbnail.setVisibility(mIsPdf ? View.VISIBLE : View.GONE);
		// Pages are stored zero-based, so pageNum 0 shows "Page 1".
		row.title.setText("Page " + (dto.pageNum + 1));
		row.detail.setVisibility(View.GONE);
		return row.root;
	}
}

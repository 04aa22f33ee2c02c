/*
 * Shows content search hits, each as a "Page n" title, the HTML-formatted text around the keyword
 * and a page thumbnail. Thumbnails are loaded on a static single-thread executor shared by every
 * instance, so loads run one at a time in request order. Results are posted to the main looper.
 * Each row's ImageView is tagged with its page number, and a finished bitmap is applied only if
 * the tag still matches. A null page list shows no rows, and a null provider shows no thumbnails.
 */
package jp.ralnovio.abook.abv.ui.viewer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.dto.ContentPageDto;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.PdfThumbnailProvider;

/**
 * ビューアの本文検索の結果（ページ、ページのサムネイル、キーワードの前後の文）。
 * サムネイルは裏で読み込みます。
 */
public class ContentSearchPageAdapter extends BaseAdapter {
	private static final String TAG = "ContentSearchPageAdapter";

	/**
	 * Static, so all adapter instances queue their thumbnail loads on this one thread.
	 */
	private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

	private final Context mContext;
	private final long mContentId;
	private final List<ContentPageDto> mPages;
	private final PdfThumbnailProvider mThumbnailProvider;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public ContentSearchPageAdapter(Context context, long contentId, List<ContentPageDto> pages, PdfThumbnailProvider thumbnailProvider) {
		mContext = context;
		mContentId = contentId;
		mPages = pages;
		mThumbnailProvider = thumbnailProvider;
	}

	@Override
	public int getCount() {
		return mPages == null ? 0 : mPages.size();
	}

	@Override
	public Object getItem(int position) {
		return mPages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mPages.get(position).pageNum;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PageRow row = PageRow.of(convertView, mContext);
		final ContentPageDto dto = mPages.get(position);
		// 結果のページ番号は1起点
		row.title.setText("Page " + dto.pageNum);
		// searchResult is parsed as HTML, so markup around the keyword is rendered as styling;
		// null shows empty text.
		row.detail.setText(dto.searchResult == null ? "" : Html.fromHtml(dto.searchResult));

		final ImageView image = row.thumbnail;
		image.setImageBitmap(null);
		// The tag records which page this ImageView is showing now; the posted result compares
		// against it.
		image.setTag(dto.pageNum);
		if (mThumbnailProvider != null) {
			sExecutor.execute(new Runnable() {
				@Override
				public void run() {
					final Bitmap bitmap;
					try {
						// Search pages are one-based and the provider is zero-based: hit page 5
						// loads thumbnail 4. A failure is logged and the row keeps an empty image.
						bitmap = mThumbnailProvider.getThumbnail(dto.pageNum - 1, true);
					} catch (Exception e) {
						Logger.e(TAG, "getThumbnail failed. contentId=" + mContentId + " page=" + dto.pageNum, e);
						return;
					}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// 行が別のページに使い回されていなければ表示する
							if (Integer.valueOf(dto.pageNum).equals(image.getTag())) {
								image.setImageBitmap(bitmap);
							}
						}
					});
				}
			});
		}
		return row.root;
	}
}

/*
 * Lists sections, one per CategoryContentDto, each showing the category name above a GridView of
 * that category's contents. On every bind, getView makes a new ProjectRelatedContentPanelAdapter
 * for the section's contentDtoArray and sets one or two columns from the size flag. It also gives
 * that adapter a listener that forwards each action to this adapter's own listener. mViewHolderMap
 * keeps the last holder for each category name, so updateDownloadView can pass a download change
 * to the panel adapter inside that section.
 */
package jp.ralnovio.abook.abv.ui.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.dto.CategoryContentDto;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.launcher.android.R;

public class ProjectRelatedContentSectionAdapter extends BaseAdapter {

	private final String TAG = "ProjectRelatedContentSectionAdapter";
	
	/**
	 * The grid gets 2 columns when mNomalSizeFlg is false and 1 column when it is true.
	 */
	private final static int LARGE_SIZE_COLUMN = 2;			//大きいサイズのカラムの数
	private final static int NORMAL_SIZE_COLUMN = 1;	//小さいサイズのカラムの数


	private Context mContext;

	private LayoutInflater mInflater;
	private List<CategoryContentDto> categoryContentDtorArray;
	private boolean mNomalSizeFlg;

	private ProjectRelatedContentSectionListener mListener;
	/**
	 * Holds only the panel adapter created by the most recent getView call; updateDownloadView
	 * reads each section's adapter from its GridView instead.
	 */
	private ProjectRelatedContentPanelAdapter mProjectRelatedContentPanelAdapter;
	
	/**
	 * Keyed by category name, so two sections with the same name share one entry and the later
	 * bind wins.
	 */
	private ConcurrentHashMap<String, ViewHolder> mViewHolderMap;

	// ダウンロードボタン押下リスナー
	public interface ProjectRelatedContentSectionListener {
		public boolean onContentDownload(long contentId);
        public void onOpenContentView(long contentId);

		public void onContentDownloadPause(ContentDto contentDto);
		public void onContentDownloadResume(ContentDto contentDto);
		public void onContentDelete(ContentDto contentDto);
		public void onContentDownloadCancel(ContentDto contentDto);
	}

	public void setAdapterListener(ProjectRelatedContentSectionListener listener) {
		mListener = listener;
	}
	
	/**
	 * アダプタのコンストラクタ
	 *
	 * @param context
	 * @param categoryContentDtorArray
     * @param nomalSizeFlg
	 */
	public ProjectRelatedContentSectionAdapter(Context context, List<CategoryContentDto> categoryContentDtorArray, boolean nomalSizeFlg) {
		this.mContext = context;
		this.categoryContentDtorArray = categoryContentDtorArray;
        this.mNomalSizeFlg = nomalSizeFlg;

        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mViewHolderMap = new ConcurrentHashMap<>();
	}
	
	private static class ViewHolder {
		public TextView categoryNameTextView;
		public GridView contentListGridView;
	}

	/**
	 * データ件数を返す
	 */
	@Override
	public int getCount() {
		return categoryContentDtorArray.size();
	}
	
	/**
	 * データを返す
	 */
	@Override
	public CategoryContentDto getItem(final int position) {
		return categoryContentDtorArray.get(position);
	}
	
	/**
	 * データのIDを返す
	 */
	@Override
	public long getItemId(final int position) {
		// Every section reports id 0.
		return 0;
	}

	public List<CategoryContentDto> getListItem() {
		return categoryContentDtorArray;
	}

	/**
	 * ビューを返す
	 */
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		View view = convertView;
		ViewHolder holder;

		if (view == null) {
			// リスト項目のレイアウトファイルからViewを作成
			view = mInflater.inflate(R.layout.item_related_content_section, parent, false);
			holder = new ViewHolder();
			holder.categoryNameTextView = (TextView)view.findViewById(R.id.tv_category_name);
			holder.contentListGridView = (GridView)view.findViewById(R.id.gv_content_list);
			view.setTag(holder);
		} else {
			holder = (ViewHolder)view.getTag();
		}

		final CategoryContentDto categoryContentDto = getItem(position);
		holder.categoryNameTextView.setText(categoryContentDto.categoryName);

		Logger.d(TAG, "holder.mProjectRelatedContentPanelAdapter == null");
		// A new panel adapter is built on each bind, so a recycled row never shows the previous
		// section's contents, and its per-content holder map starts empty.
		mProjectRelatedContentPanelAdapter = new ProjectRelatedContentPanelAdapter(mContext, categoryContentDto.contentDtoArray);
		holder.contentListGridView.setAdapter(mProjectRelatedContentPanelAdapter);
        if (mNomalSizeFlg) {
            holder.contentListGridView.setNumColumns(NORMAL_SIZE_COLUMN);
        } else {
            holder.contentListGridView.setNumColumns(LARGE_SIZE_COLUMN);
        }

		// The forwarding listener reads mListener only when a button is clicked, so
		// setAdapterListener must have run before then.
		mProjectRelatedContentPanelAdapter.setAdapterListener(new ProjectRelatedContentPanelAdapter.ProjectRelatedContentPanelListener() {

			@Override
			public boolean onContentDownload(long contentId) {

				return mListener.onContentDownload(contentId);
			}

			@Override
			public void onContentDownloadPause(ContentDto contentDto) {
				mListener.onContentDownloadPause(contentDto);
			}

			@Override
			public void onContentDownloadResume(ContentDto contentDto) {
				mListener.onContentDownloadResume(contentDto);
			}

			@Override
			public void onContentDelete(ContentDto contentDto) {
				mListener.onContentDelete(contentDto);
			}

			@Override
			public void onContentDownloadCancel(ContentDto contentDto) {
				mListener.onContentDownloadCancel(contentDto);
			}

			@Override
			public void onOpenContentView(long contentId) {
				mListener.onOpenContentView(contentId);
			}
		});

		mViewHolderMap.put(categoryContentDto.categoryName, holder);
		return view;
	}

	/**
	 * コンテンツダウンロード状況表示の変更
	 * 
	 * @param contentDto
	 */
	public void updateDownloadView(ContentDto contentDto) {

		// Finds a section only if contentDto.categoryNames equals a categoryName stored by
		// getView; otherwise nothing is updated. The grid's adapter is cast back to the panel
		// adapter that getView set on it.
		ViewHolder holder = mViewHolderMap.get(contentDto.categoryNames);

		if (holder != null) {
			((ProjectRelatedContentPanelAdapter) holder.contentListGridView.getAdapter()).updateDownloadView(contentDto);
		}
	}

}

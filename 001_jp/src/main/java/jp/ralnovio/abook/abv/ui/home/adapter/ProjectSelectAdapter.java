/*
 * Shows a list of projects, one row per ProjectDto with its name and a next-level arrow, and
 * reuses rows through a ViewHolder.
 */
package jp.ralnovio.abook.abv.ui.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.dto.ProjectDto;
import jp.ralnovio.abook.abv.launcher.android.R;

public class ProjectSelectAdapter extends BaseAdapter
{
	private static final String TAG = "ProjectSelectAdapter";

	private Context mContext;
	private LayoutInflater mInflater;
	private List<ProjectDto> mListItem = new ArrayList<ProjectDto>();

	public ProjectSelectAdapter(Context context, List<ProjectDto> listItem) 
	{
		super();

		mContext = context;
		mListItem = listItem;

		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * データそのものを取得する
	 */
	public List<ProjectDto> getData()
	{
		// Returns the adapter's own list reference, not a copy.
		return mListItem;
	}

	/**
	 * データ件数を返す
	 */
	@Override
	public int getCount()
	{
		return mListItem.size();
	}

	/**
	 * データを返す
	 */
	@Override
	public ProjectDto getItem(final int position)
	{
		return mListItem.get(position);
	}

	/**
	 * データのIDを返す
	 */
	@Override
	public long getItemId(final int position)
	{
		// Row ids are the projects' projectId values.
		return mListItem.get(position).projectId;
	}

	public void setItem(List<ProjectDto> listItem)
	{
		// Replaces the list without calling notifyDataSetChanged, so the caller must call it for
		// the list to redraw.
		mListItem = listItem;		
	}

	/**
	 * ビューを返す
	 */
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{

		View view = convertView;
		ViewHolder holder;

		if (view == null)
		{
			// リスト項目のレイアウトファイルからViewを作成
			view = mInflater.inflate(R.layout.item_project_select, parent, false);

			holder = new ViewHolder();
			holder.tvProjectName = (TextView)view.findViewById(R.id.project_name); // PJ名
			holder.ivNaviNext = (ImageView)view.findViewById(R.id.nextLevel);
			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)view.getTag();
		}			

		final ProjectDto projectMaster = getItem(position);
		// For a null item the name is left unchanged, so a reused row keeps the previous project's
		// name.
		if(projectMaster != null){
			holder.tvProjectName.setText(projectMaster.projectName);
		}

		return view;
	}

	private static class ViewHolder
	{
		public TextView tvProjectName;
		/**
		 * Cached with the holder but not changed by getView.
		 */
		public ImageView ivNaviNext;	// 次へいくボタン
	}
}

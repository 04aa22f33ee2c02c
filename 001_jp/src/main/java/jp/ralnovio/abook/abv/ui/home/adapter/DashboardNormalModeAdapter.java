/*
 * List adapter with one row per dashboard list, each showing a title, a button for the full list,
 * and one page of thumbnails in a grid. The constructor reads every list's contents once, passes
 * them through UnAuthorizedContentLogic.hashContentList when the see_mode resource is true, and
 * stores them on each DTO as pages of pageSize items. getView shows the page at the DTO's
 * lastViewPage, and the previous and next buttons change that index and redraw. Paging state lives
 * in the DTOs, not in the adapter, so it survives view recycling.
 */
package jp.ralnovio.abook.abv.ui.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.DashBoardListDto;
import jp.ralnovio.abook.abv.bl.logic.UnAuthorizedContentLogic;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.helper.DashBoardContentListHelper;

/**
 * ダッシュボード(通常モード)のリストアダプター。
 * 1行が1つのダッシュボードリストで、タイトル、全件表示ボタン、コンテンツのサムネイルを1ページ分表示します。
 * ページはcontent_grid_size件ずつに区切り、前後のボタンで切り替えます(表示中のページはlastViewPage)。
 */
public class DashboardNormalModeAdapter extends BaseAdapter {

	/**
	 * サムネイルのタップと全件表示ボタンの通知先
	 */
	public interface DashboardAdapterListener {
		/**
		 * @param pContentDto タップされたコンテンツ
		 * @param adapter そのサムネイルを表示しているアダプター
		 */
		void onThumbnailClick(ContentDto pContentDto, BaseAdapter adapter);

		/**
		 * @param pDto 全件表示するダッシュボードリスト
		 */
		void onFullBottunClick(DashBoardListDto pDto);
	}

	private Context context;
	private LayoutInflater inflater;
	private List<DashBoardListDto> listItem;
	private DashboardAdapterListener listener;
	/**
	 * Items per page and also the grid's column count, so one page fills exactly one grid row.
	 */
	private final int pageSize;

	/**
	 * context must be a DashboardActivity (DashboardFullModeAdapter reads download icons from it).
	 * Each list's contents are read here and split into pages.
	 */
	public DashboardNormalModeAdapter(Context context, List<DashBoardListDto> listItem, DashboardAdapterListener listener) {
		this.context = context;
		this.listItem = listItem;
		this.listener = listener;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pageSize = context.getResources().getInteger(R.integer.content_grid_size);

		DashBoardContentListHelper helper = new DashBoardContentListHelper();
		boolean seeMode = context.getResources().getBoolean(R.bool.see_mode);
		for (DashBoardListDto dto : listItem) {
			List<ContentDto> contents = helper.getContentList(dto);
			if (seeMode) {
				contents = new UnAuthorizedContentLogic().hashContentList(contents);
			}
			// Any earlier pages on the DTO are replaced, so a new adapter over the same DTOs pages
			// them again.
			dto.contentList = new ArrayList<List<ContentDto>>();
			// Example: 7 contents with pageSize 3 give pages [0-2], [3-5] and [6]. An empty list
			// gives no pages, which getView shows as the no-content case.
			for (int i = 0; i < contents.size(); i += pageSize) {
				// Each page is copied into its own ArrayList instead of staying a subList view of
				// the source list.
				dto.contentList.add(new ArrayList<ContentDto>(contents.subList(i, Math.min(i + pageSize, contents.size()))));
			}
		}
	}

	@Override
	public int getCount() {
		return listItem.size();
	}

	@Override
	public DashBoardListDto getItem(int position) {
		return listItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches a row's child views so a recycled row skips the findViewById lookups.
	 */
	private static class ViewHolder {
		TextView title;
		ImageButton btnFull;
		ImageButton btnPrev;
		ImageButton btnNext;
		TextView page;
		TextView noContent;
		GridView gridView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.dashboard_list_normalmode_render, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.txt_board_group_title);
			holder.btnFull = (ImageButton) convertView.findViewById(R.id.btn_mode_change);
			holder.btnPrev = (ImageButton) convertView.findViewById(R.id.btn_prev_page);
			holder.btnNext = (ImageButton) convertView.findViewById(R.id.btn_next_page);
			holder.page = (TextView) convertView.findViewById(R.id.txt_page);
			holder.noContent = (TextView) convertView.findViewById(R.id.txt_no_content);
			holder.gridView = (GridView) convertView.findViewById(R.id.gv_board_child_list);
			// Set only when the row is inflated, because pageSize never changes for this adapter.
			holder.gridView.setNumColumns(pageSize);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final DashBoardListDto dto = listItem.get(position);
		holder.title.setText(DashBoardContentListHelper.convertListTitle(context, dto));
		// Listeners are set again on every bind because a recycled row may now show a different
		// DTO.
		holder.btnFull.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onFullBottunClick(dto);
			}
		});

		int pageCount = dto.contentList.size();
		// With no pages, the grid gives way to the no-content text and both paging buttons are
		// hidden; INVISIBLE keeps their space in the layout.
		if (pageCount == 0) {
			// コンテンツがないリスト
			holder.gridView.setVisibility(View.GONE);
			holder.noContent.setVisibility(View.VISIBLE);
			holder.page.setText("");
			holder.btnPrev.setVisibility(View.INVISIBLE);
			holder.btnNext.setVisibility(View.INVISIBLE);
			return convertView;
		}

		// Clamps a stale index: a lastViewPage of 4 with only 3 pages becomes 2.
		if (dto.lastViewPage >= pageCount) {
			dto.lastViewPage = pageCount - 1;
		}
		holder.gridView.setVisibility(View.VISIBLE);
		holder.noContent.setVisibility(View.GONE);
		// A new grid adapter is built on every bind, holding only the current page.
		holder.gridView.setAdapter(new DashboardFullModeAdapter(context, dto.contentList.get(dto.lastViewPage), listener));
		// Shown one-based: index 0 of 3 pages reads "1 / 3".
		holder.page.setText((dto.lastViewPage + 1) + " / " + pageCount);
		// Previous shows only after the first page and next only before the last, which keeps the
		// decrement and increment below within 0 to pageCount - 1.
		holder.btnPrev.setVisibility(dto.lastViewPage > 0 ? View.VISIBLE : View.INVISIBLE);
		holder.btnNext.setVisibility(dto.lastViewPage < pageCount - 1 ? View.VISIBLE : View.INVISIBLE);
		holder.btnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dto.lastViewPage--;
				// Rebinding the rows rebuilds the grid for the new page.
				notifyDataSetChanged();
			}
		});
		holder.btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dto.lastViewPage++;
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
}

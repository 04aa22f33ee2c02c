/*
 * Binds each ContentDto of one list to a grid cell showing its number, last delivery date, name,
 * New mark, thumbnail, a download progress bar and the action buttons that fit its download state.
 * getView builds or reuses a ViewHolder and loads the thumbnail. It then runs createDownloadView,
 * which sets the progress bar and calls configureOperationButton to pick the buttons. Clicks go to
 * the listener set by setAdapterListener: download, pause and resume call it on an AsyncTask
 * worker thread, and the other actions call it on the click thread. viewHolderMap remembers the
 * last holder bound for each contentId, so updateDownloadView can refresh one row without
 * rebinding the whole list.
 */
package jp.ralnovio.abook.abv.ui.home.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.cl.util.BitmapUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.adf.util.DateTimeUtil;

public class ProjectRelatedContentPanelAdapter extends BaseAdapter {

	private final String TAG = "ProjectRelatedContentPanelAdapter";

	private Context context;
	private List<ContentDto> listItem = new ArrayList<>();
	private LayoutInflater inflater;

	private int categoryId;

	/**
	 * Receives every button action. The click handlers call it without a null check, so it must be
	 * set before any button in a cell can be clicked.
	 */
	private ProjectRelatedContentPanelListener mListener;
	
	/**
	 * Maps a contentId to the holder that getView last bound to it. A recycled holder can stay
	 * filed under an older id, which is why updateDownloadView also compares holder.contentId.
	 */
	private ConcurrentHashMap<Long, ViewHolder> viewHolderMap;

	// ダウンロードボタン押下リスナー
	public interface ProjectRelatedContentPanelListener {
		public boolean onContentDownload(long contentId);
		public void onOpenContentView(long contentId);

		public void onContentDownloadPause(ContentDto contentDto);
		public void onContentDownloadResume(ContentDto contentDto);
		public void onContentDelete(ContentDto contentDto);
		public void onContentDownloadCancel(ContentDto contentDto);
	}

	public void setAdapterListener(ProjectRelatedContentPanelListener listener) {
		mListener = listener;
	}

	private final int padding;
	private final int thumbnailSizeWidth;
	private final int thumbnailSizeHeight;

	/**
	 * アダプタのコンストラクタ
	 * 
	 * @param context
	 * @param listItem
	 */
	public ProjectRelatedContentPanelAdapter(Context context, List<ContentDto> listItem) {
		this.context = context;
		this.listItem = listItem;
		// Converts 4 dp to pixels with rounding: at density 2.0, 4 * 2.0 + 0.5 = 8.5, which
		// truncates to 8 px. The thumbnail frame is this much larger than the bitmap, so the
		// thumbnail bounds below subtract it from the cell dimensions.
		this.padding = (int)(4 * context.getResources().getDisplayMetrics().density + 0.5f);
		this.thumbnailSizeWidth = context.getResources().getDimensionPixelSize(R.dimen.content_panel_image_size_width) - padding;
		this.thumbnailSizeHeight = context.getResources().getDimensionPixelSize(R.dimen.content_panel_image_size_height) - padding;


		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		viewHolderMap = new ConcurrentHashMap<>();
	}

	/**
	 * Caches a cell's child views so findViewById runs only when the cell is first inflated;
	 * contentId records which item the holder was last bound to.
	 */
	private static class ViewHolder {
		public TextView tvContentId;
		public TextView tvLastDeliveryDate;
		public TextView tvNewContentMark;
		public TextView tvContentName;
		public TextView tvGenreName; //ジャンル

		public RelativeLayout thumbnailLayout;
		public ImageView ivThumbnail;

		public ProgressBar downloadProgressBar;

		public LinearLayout operationLayout;
		public Button btnSaveContent;
		public Button btnOpenContent;
		public Button btnUpdateContent;
		public Button btnDeleteContent;
		public Button btnPauseSave;
		public Button btnRestartSave;
		public Button btnCancelSave;

		public long contentId;
	}

	/**
	 * Starts a first download or an update. It marks the item as downloading and refreshes its row
	 * at once on the click thread, then calls the listener's onContentDownload on a worker thread.
	 */
	private class OnDownloadButtonClickListener implements OnClickListener {

		private ContentDto contentDto;
		
		public OnDownloadButtonClickListener(ContentDto contentDto) {
			this.contentDto = contentDto;
		}

		@Override
		public void onClick(View v) {
			contentDto.downloadingFlg = true;
			updateDownloadView(contentDto);

			AsyncTask<Params, Void, Result> execute = new AsyncTask<ProjectRelatedContentPanelAdapter.Params, Void, ProjectRelatedContentPanelAdapter.Result>() {

				@Override
				protected Result doInBackground(Params... params) {

					Logger.i(TAG, "onContentDownload start ......");
					Result result = new Result();
					result.result = mListener.onContentDownload(params[0].contentId);

					return result;
				}

				@Override
				protected void onPostExecute(Result result) {
					Logger.i(TAG, "onContentDownload after ......");
					// A false result means the download did not start, so the flag is cleared.
					// Only the flag changes here; the row's buttons follow on its next getView or
					// updateDownloadView call.
					if (!result.result) {
						contentDto.downloadingFlg = false;
					}
				}
			};

			Params params = new Params();
			params.contentId = contentDto.contentId;
			execute.execute(params);
		}
	}

	/**
	 * Carriers for the AsyncTask argument and result. The pause and resume tasks pass the captured
	 * ContentDto to the listener and do not read Params.
	 */
	class Params {
		long contentId;
	}

	class Result {
		boolean result;
	}

	/**
	 * Calls onContentDownloadPause on a worker thread. The row itself is not changed here; it
	 * changes only when updateDownloadView or getView runs again.
	 */
	private class OnDownloadPauseButtonClickListener implements OnClickListener {

		private ContentDto contentDto;
		public OnDownloadPauseButtonClickListener(ContentDto contentDto) {
			this.contentDto = contentDto;
		}

		@Override
		public void onClick(View v) {
			AsyncTask<Params, Void, Void> execute = new AsyncTask<ProjectRelatedContentPanelAdapter.Params, Void, Void>() {

				@Override
				protected Void doInBackground(Params... params) {

					Logger.i(TAG, "onContentDownloadPause start ......");
					mListener.onContentDownloadPause(contentDto);
					
					return null;
				}
			};

			Params params = new Params();
			params.contentId = contentDto.contentId;
			execute.execute(params);
		}
	}
	
	/**
	 * Calls onContentDownloadResume on a worker thread and, like the pause listener, leaves the
	 * row's buttons as they are until the row is refreshed.
	 */
	private class OnDownloadResumeButtonClickListener implements OnClickListener {

		private ContentDto contentDto;
		public OnDownloadResumeButtonClickListener(ContentDto contentDto) {
			this.contentDto = contentDto;
		}

		@Override
		public void onClick(View v) {
			AsyncTask<Params, Void, Void> execute = new AsyncTask<ProjectRelatedContentPanelAdapter.Params, Void, Void>() {

				@Override
				protected Void doInBackground(Params... params) {

					Logger.i(TAG, "onContentDownloadResume start ......");
					mListener.onContentDownloadResume(contentDto);
					
					return null;
				}
			};

			Params params = new Params();
			params.contentId = contentDto.contentId;
			execute.execute(params);
		}
	}
	

	/**
	 * データ件数を返す
	 */
	@Override
	public int getCount() {
		return listItem.size();
	}

	/**
	 * データを返す
	 */
	@Override
	public ContentDto getItem(final int position) {
		return listItem.get(position);
	}

	/**
	 * データのIDを返す
	 */
	@Override
	public long getItemId(final int position) {
		// Uses the content's contentId as the row id, the same key that viewHolderMap uses.
		return listItem.get(position).contentId;
	}

	/**
	 * Returns the adapter's own list, not a copy, so changes made through it appear on the next
	 * getView.
	 */
	public List<ContentDto> getListItem() {
		return listItem;
	}


	/**
	 * ビューを返す
	 */
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		Logger.i(TAG, "ProjectRelatedContentPanelAdapter getView ......");

		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();

			// Devices whose model string is SHT-W09 get a separate cell layout, so both layouts
			// must define every id looked up below. The view is inflated without a parent, so the
			// root's XML layout parameters are not applied.
			if (Build.MODEL.equals("SHT-W09")) {
				view = inflater.inflate(R.layout.item_related_content_panel_render_sht_w09, null);
			} else {
				view = inflater.inflate(R.layout.item_related_content_panel_render, null);
			}
			holder.tvContentId = (TextView) view.findViewById(R.id.content_id);
			holder.tvLastDeliveryDate = (TextView) view.findViewById(R.id.last_delivery_date);
			holder.tvNewContentMark = (TextView) view.findViewById(R.id.new_content_mark);
			holder.tvContentName = (TextView) view.findViewById(R.id.content_name);
			holder.thumbnailLayout = (RelativeLayout) view.findViewById(R.id.content_thumbnail_layout);
			holder.ivThumbnail = (ImageView) view.findViewById(R.id.content_thumbnail);
			holder.downloadProgressBar = (ProgressBar) view.findViewById(R.id.content_download_progress);
			holder.operationLayout = (LinearLayout) view.findViewById(R.id.operation_layout);
			holder.btnSaveContent = (Button) view.findViewById(R.id.save_content);
			holder.btnOpenContent = (Button) view.findViewById(R.id.open_content);
			holder.btnUpdateContent = (Button) view.findViewById(R.id.update_content);
			holder.btnDeleteContent = (Button) view.findViewById(R.id.delete_content);
			holder.btnPauseSave = (Button) view.findViewById(R.id.pause_save);
			holder.btnRestartSave = (Button) view.findViewById(R.id.restart_save);
			holder.btnCancelSave = (Button) view.findViewById(R.id.cancel_save);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final ContentDto contentDto = getItem(position);


		holder.tvContentId.setText(context.getString(R.string.content_num) +" " + contentDto.contractContentId);
		
		// When the formatter gives null, the text is cleared so that a reused cell does not keep
		// the previous item's date.
		String lastDeliveryDate = DateTimeUtil.toString(contentDto.lastDeliveryDate, "yyyy/MM/dd");
		if (lastDeliveryDate != null) {
			holder.tvLastDeliveryDate.setText(
					lastDeliveryDate + " " +
					context.getString(R.string.content_update));
		} else {
			holder.tvLastDeliveryDate.setText("");
		}

		holder.tvContentName.setText(" " + contentDto.contentName);

		// 画像のリサイズ
		if(holder.ivThumbnail.getDrawable() != null) {
			// Recycles the bitmap left in a reused cell before the new one is loaded. This relies
			// on the drawable being a BitmapDrawable, which is what setImageBitmap below puts
			// there.
			Bitmap recycledBitmap = ((BitmapDrawable)holder.ivThumbnail.getDrawable()).getBitmap();
			recycledBitmap.recycle();
		}
		
		Bitmap sourceBitmap = BitmapUtil.getResizedBitmap(contentDto.thumbnailNormalPath,
				thumbnailSizeWidth, thumbnailSizeHeight, Bitmap.Config.RGB_565);
		// When the thumbnail file can't be loaded, the not_exist_thumbnail resource is scaled to
		// the same bounds instead.
		if (sourceBitmap == null){
			sourceBitmap = BitmapUtil.getResizedBitmapResource(context.getResources(), 
					R.drawable.not_exist_thumbnail,
					thumbnailSizeWidth, thumbnailSizeHeight, Bitmap.Config.RGB_565);
		}
		// Sizes the thumbnail frame to the bitmap plus padding: an 80 x 60 bitmap with 8 px
		// padding gives an 88 x 68 frame. The existing params object is changed in place.
		final ViewGroup.LayoutParams layoutParams = holder.thumbnailLayout.getLayoutParams();
		layoutParams.width = sourceBitmap.getWidth() + padding;
		layoutParams.height = sourceBitmap.getHeight() + padding;
		holder.ivThumbnail.setImageBitmap(sourceBitmap);

		// createDownloadView already ends by calling configureOperationButton. Because that method
		// hides every button before choosing, the second call below shows the same buttons.
		createDownloadView(holder, contentDto);
		
		// 保存状況管理データの登録
		configureOperationButton(holder, contentDto);

		// Records which item this holder now shows, then files it under that id, replacing any
		// older holder for the same content.
		holder.contentId = getItemId(position);

		viewHolderMap.put(contentDto.contentId, holder);
		return view;
	}

	/**
	 * 保存状況管理データの登録
	 */
	public void configureOperationButton(final ViewHolder holder, final ContentDto contentDto) {

		Logger.i(TAG, "configureOperationButton ......");
		// Everything is hidden first so a recycled cell never keeps buttons or the New mark from
		// its previous item; each branch below then shows only its own buttons.
		holder.tvNewContentMark.setVisibility(View.GONE);

		holder.operationLayout.setVisibility(View.VISIBLE);		// 操作領域の表示/非表示
		holder.btnSaveContent.setVisibility(View.GONE);			// 保存ボタン
		holder.btnDeleteContent.setVisibility(View.GONE);		// 削除ボタン
		holder.btnOpenContent.setVisibility(View.GONE);			// 表示ボタン
		holder.btnUpdateContent.setVisibility(View.GONE);		// 更新ボタン
		holder.btnPauseSave.setVisibility(View.GONE);			// ダウンを一時停止するボタン
		holder.btnRestartSave.setVisibility(View.GONE);			// ダウンを再開するボタン
		holder.btnCancelSave.setVisibility(View.GONE);			// ダウンをキャンセルボタン
		// New
		setNewRibbon(holder, contentDto);

		// ダウンロード中
		if (contentDto.downloadingFlg && !contentDto.isDownloadPaused()) {
			// The branches are tried in order, the first match wins, and every combination of the
			// flags reaches exactly one of them. Example: downloadingFlg true and paused skips
			// this branch and the next two. The fourth branch then shows Open and Delete if
			// downloadedFlg is true and updatedFlg is false; otherwise the last branch shows
			// Resume and Cancel.
			Logger.i(TAG, "isPauseDownloading ......");
			holder.btnPauseSave.setVisibility(View.VISIBLE);
			holder.btnPauseSave.setOnClickListener(new OnDownloadPauseButtonClickListener(contentDto));
		}
		// 配信可能時
		else if (!contentDto.downloadedFlg && !contentDto.isDownloadPaused()) {
			Logger.i(TAG, "isDownloadable ......");
			holder.btnSaveContent.setVisibility(View.VISIBLE);
			holder.btnSaveContent.setOnClickListener(new OnDownloadButtonClickListener(contentDto));
		}
		// 何回目かの保存完了時
		else if (contentDto.downloadedFlg && contentDto.updatedFlg && !contentDto.isDownloadPaused()) {
			Logger.i(TAG, "isOpenable & isDeletable & isUpdatable......");

			holder.btnOpenContent.setVisibility(View.VISIBLE);
			holder.btnOpenContent.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onOpenContentView(contentDto.contentId);
				}
			});

			holder.btnDeleteContent.setVisibility(View.VISIBLE);
			holder.btnDeleteContent.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mListener.onContentDelete(contentDto);
				}
			});

			holder.btnUpdateContent.setVisibility(View.VISIBLE);
			// Update reuses the download listener, so it runs onContentDownload for this contentId
			// just as a first download does.
			holder.btnUpdateContent.setOnClickListener(new OnDownloadButtonClickListener(contentDto));
		}
		// 配信完了時
		else if (contentDto.downloadedFlg && !contentDto.updatedFlg) {
			// This branch does not check isDownloadPaused, so a downloaded, non-updated item shows
			// Open and Delete even while paused.
			Logger.i(TAG, "isOpenable & isDeletable......");
			holder.btnOpenContent.setVisibility(View.VISIBLE);
			holder.btnOpenContent.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mListener.onOpenContentView(contentDto.contentId);
				}
			});
			holder.btnDeleteContent.setVisibility(View.VISIBLE);
			holder.btnDeleteContent.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mListener.onContentDelete(contentDto);
				}
			});
		}
		// 配信途中
		else if (contentDto.isDownloadPaused()) {
			// Reached only for paused items that the downloaded, non-updated branch did not
			// already take.
			Logger.i(TAG, "isDownloadPaused & isCancelable......");
			holder.btnRestartSave.setVisibility(View.VISIBLE);
			holder.btnRestartSave.setOnClickListener(new OnDownloadResumeButtonClickListener(contentDto));

			holder.btnCancelSave.setVisibility(View.VISIBLE);
			holder.btnCancelSave.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mListener.onContentDownloadCancel(contentDto);
				}
			});
		}
	}

	// New
	private void setNewRibbon(ViewHolder holder, ContentDto contentDto) {
		// The New mark shows only for items flagged new that are not yet downloaded.
		if(!contentDto.downloadedFlg && contentDto.newFlg){
			holder.tvNewContentMark.setVisibility(View.VISIBLE);
			holder.tvNewContentMark.setText(context.getResources().getString(R.string.new_content));
		} else {
			holder.tvNewContentMark.setVisibility(View.GONE);
		}
	}

	/**
	 * コンテンツダウンロード状況表示の変更
	 * 
	 * @param contentDto
	 */
	public void updateDownloadView(ContentDto contentDto) {

		Logger.i(TAG, "updateDownloadView ......");
		ViewHolder holder = viewHolderMap.get(contentDto.contentId);
		// The id check skips a holder that has since been rebound to a different item, so that
		// cell is not redrawn with this content.
		if (holder != null && holder.contentId == contentDto.contentId) {
			createDownloadView(holder, contentDto);
			// indexOf matches by equals. The whole grid is asked to redraw only when this item is
			// first in the list; any other row changes only through its holder.
			if(listItem.indexOf(contentDto) == 0){
				notifyDataSetChanged();
			}
		}
	}
	
	
	private void createDownloadView(final ViewHolder holder, final ContentDto contentDto) {

		Logger.i(TAG, "createDownloadView ......");
		ProgressBar downloadProgressBar = holder.downloadProgressBar;

		holder.ivThumbnail.setEnabled(false);

		// The bar shows only while downloadingFlg is set. A paused download keeps its progress but
		// the bar is disabled; initializing and running downloads enable it.
		if (contentDto.downloadingFlg) {
			if (contentDto.isDownloadPaused()) { // PAUSE

				downloadProgressBar.setEnabled(false);

			} else if (contentDto.isDownloadInitializing()) {

				downloadProgressBar.setEnabled(true);

			} else {
				downloadProgressBar.setEnabled(true);
			}
			downloadProgressBar.setProgress(contentDto.downloadProgress);
			downloadProgressBar.setVisibility(View.VISIBLE);

		} else {
			// Otherwise progress resets to 0 and the bar goes INVISIBLE, which keeps its space in
			// the layout so the cell does not change size.
			downloadProgressBar.setProgress(0);
			downloadProgressBar.setVisibility(View.INVISIBLE);
		}

		// 保存状況管理データの登録
		this.configureOperationButton(holder, contentDto);
	}
}

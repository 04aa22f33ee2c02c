/*
 * Binds grouped my-data records to a two-level expandable list, with one group row per content and
 * one child row per record under it. The caller supplies parallel lists (groupContents and
 * childData), and each row's layout, thumbnail, page label and date all depend on the record's
 * item string: "readingdate", "memo" or anything else. Taps are not handled here: they are
 * forwarded to an OnMyDataTransferListener as either an open request (content id plus page) or a
 * remove request (record plus positions). The public isEditMode flag changes how taps behave and
 * shows a per-row check mark that toggles the record's editFlg.
 */
package jp.ralnovio.abook.abv.ui.home.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.util.ContentFileUtil;
import jp.ralnovio.abook.abv.bl.dto.MydataDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.MyDataLogic;
import jp.ralnovio.abook.abv.cl.util.BitmapUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.common.view.ABVThumbnailImageView;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.PdfThumbnailProvider;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.FileUtil;

public class ContentMyDataAdapter extends BaseExpandableListAdapter {
	private static final String TAG = "ContentMyDataAdapter";

	/**
	 * The adapter neither opens content nor deletes records itself; it only reports the content id
	 * and page to open, or the record and its group/child positions to remove.
	 */
	public interface OnMyDataTransferListener {
		void onMyDataRunTransfer(long contentId, int pageNum);
		void onMyDataRemoveTransfer(MydataDto dto, int groupPosition, int childPosition);
	}

	// Logic
	private MyDataLogic myDataLogic = AbstractLogic.getLogic(MyDataLogic.class);
	/**
	 * Set through setMyDataTransferListener. Every click handler calls it without a null check, so
	 * it must be set before any row can be tapped.
	 */
	private OnMyDataTransferListener mOnMyDataTransferListener;

	// View
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Read from the list_thumbnail_width dimension in pixels. It is both the target for scaling
	 * thumbnails and the fixed width and height of the image view and its frame.
	 */
	private int thumbnailSize = 0;
	int layoutId;
	/**
	 * Index i of childData holds the children of group i. Both lists must stay the same length, or
	 * the group and child lookups go out of range.
	 */
	private List<MydataDto> groupContents = null;
	private List<List<MydataDto>> childData = null;
	private String createDate;
	private String readingDate;
	/**
	 * The pattern puts literal dots between year, month and day and a space before the time.
	 */
	String dateFormat = "yyyy'.'MM'.'dd' 'HH:mm:ss";
	/**
	 * Read both when a row is bound and when a click happens. Rows already on screen only show or
	 * hide their check mark after they are bound again.
	 */
	public boolean isEditMode = false;

	/**
	 * 生成する
	 *
	 * @param context コンテキスト
	 * @param layoutId レイアウト
	 * @param groupContents グループコンテンツ
	 * @param childData 子データ
	 */
	public ContentMyDataAdapter(Context context, int layoutId, List<MydataDto> groupContents, List<List<MydataDto>> childData, String item) {
		this.context = context;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutId = layoutId;
		this.thumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.list_thumbnail_width);
		this.groupContents = groupContents;
		this.childData = childData;
		this.createDate = context.getResources().getString(R.string.create_date);
		this.readingDate = context.getResources().getString(R.string.reading_date);
	}

	public void setMyDataTransferListener(OnMyDataTransferListener l) {
		mOnMyDataTransferListener = l;
	}

	/**
	 * Both lists are swapped together, so the parallel indexing holds, and notifyDataSetChanged
	 * makes the list rebind every row.
	 */
	public void setItem(List<MydataDto> groupContents, List<List<MydataDto>> childData) {
		this.groupContents = groupContents;
		this.childData = childData;
		notifyDataSetChanged();
	}

	public void setItemId(int id) {

	}

	/**
	 * Positions serve as ids, which is consistent with hasStableIds returning false.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	public MydataDto getGroup(int groupPosition) {
		return groupContents.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.groupContents.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_content_mydata_group_render, parent, false);
		}
		TextView contentNameView = (TextView)convertView.findViewById(R.id.mydata_content_name);
		contentNameView.setText(getGroup(groupPosition).contentName);

		TextView contentCountView = (TextView)convertView.findViewById(R.id.mydata_content_count);
		// 閲覧履歴の場合
		if (getGroup(groupPosition).item.equals("readingdate")) {
			if (childData.get(groupPosition).size() > 0) {
				contentCountView.setText(childData.get(groupPosition).get(0).readingCount + "");
			}
		} else {
			contentCountView.setText(childData.get(groupPosition).size() + "");
		}

		convertView.setClickable(false);

		return convertView;
	}

	@Override
	public MydataDto getChild(int groupPosition, int childPosition) {
		return this.childData.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this.childData.get(groupPosition).size();
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Compares the one-based position with the child count; for 3 children only childPosition 2
	 * gives 3 == 3.
	 */
	public boolean isLastChildPosition(int groupPosition, int childPosition){
		return getChildrenCount(groupPosition) == childPosition + 1;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		View view;

		// A fresh view is inflated from the constructor's layoutId and its sub-views are looked up
		// once into a ViewHolder. Recycled views reuse the holder stored in the tag.
		if (convertView == null) {
			view = inflater.inflate(layoutId, parent, false);
			holder = new ViewHolder();

			holder.imgView = (ABVThumbnailImageView)view.findViewById(R.id.img_main);
			holder.selected = (ImageView)view.findViewById(R.id.mydata_selected);
			holder.root = (LinearLayout)view.findViewById(R.id.root);
			holder.imageFrame = (FrameLayout)view.findViewById(R.id.imageframe);
			holder.delButton = (ImageButton)view.findViewById(R.id.btn_delete);
			holder.txtContent = (TextView)view.findViewById(R.id.txt_content);
			holder.txtContentDate = (TextView)view.findViewById(R.id.txt_content_date);
			holder.txtPageText = (TextView)view.findViewById(R.id.txt_page_num);
			holder.linearPaading = (LinearLayout)view.findViewById(R.id.linear_padding);

			view.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
			view = convertView;
		}

		final MydataDto dto = getChild(groupPosition, childPosition);
		final long contentId = dto.contentId;
		final int pageNum = dto.pageNum;
    	String filePath = null;
		// 閲覧履歴の場合
		if (dto.item.equals("readingdate")) {
			filePath = dto.content;
		} else {
	    	filePath = ContentFileUtil.getPdfThumbnailPath(contentId, pageNum, "l");
		}
		BitmapFactory.Options bitmapOptions = BitmapUtil.getBitmapDimensions(filePath);
		// The larger of the two ratios scales the image so its shorter side reaches thumbnailSize.
		// For example, with thumbnailSize 100 and a 200x400 image the ratios are 0.5 and 0.25, so
		// rate is 0.5 and the target becomes 100x200, with +0.5f rounding.
		float rate = Math.max((float)thumbnailSize / bitmapOptions.outWidth, (float)thumbnailSize / bitmapOptions.outHeight);
        int bitmapWidth = (int) (bitmapOptions.outWidth * rate + 0.5f);
        int bitmapHeight = (int) (bitmapOptions.outHeight * rate + 0.5f);

        // There are three outcomes. An existing file is decoded at the computed size. Otherwise
        // the PDF provider renders the page, and if that yields null, no_image is used. Any
        // exception also falls back to no_image.
        if (FileUtil.exists(filePath)) {
			// マイデータ指定のページのサムネイル取得
            Bitmap bitmap = BitmapUtil.getResizedBitmap(filePath, bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565);
            holder.imgView.setImageBitmap(bitmap);
			// 画像を全体的に表示する
			holder.imgView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        else {
        	try {
                // The context is cast to HomeUIActivity; if it is another type, the
                // ClassCastException lands in the catch below and no_image is shown.
                PdfThumbnailProvider provider = new PdfThumbnailProvider(context, contentId, ((HomeUIActivity)context).isNormalSize());
                Bitmap bitmap = provider.getThumbnail(pageNum,false);
                // サムネイルを取得できない場合は no_image を表示
                if (bitmap == null) {
                	bitmap = BitmapUtil.getResizedBitmapResource(this.context.getResources(), R.drawable.no_image, bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565, false);
                }
    			holder.imgView.setImageBitmap(bitmap);
    			// 画像を全体的に表示する
    			holder.imgView.setScaleType(ImageView.ScaleType.FIT_XY);
        	}
        	catch (Exception e) {
        		// サムネイルの取得に失敗したら no_image を表示
        		Bitmap noImage = BitmapUtil.getBitmapResource(context.getResources(), R.drawable.no_image, Bitmap.Config.RGB_565);
        		// The size is recomputed from the decoded no_image bitmap, because the earlier
        		// bitmapWidth/bitmapHeight came from the missing file's dimensions.
        		float rate2 = Math.max((float)thumbnailSize / noImage.getWidth(), (float)thumbnailSize / noImage.getHeight());
                int bitmapWidth2 = (int) (noImage.getWidth() * rate2 + 0.5f);
                int bitmapHeight2 = (int) (noImage.getHeight() * rate2 + 0.5f);
                Bitmap bitmap2 = BitmapUtil.getResizedBitmapResource(this.context.getResources(), R.drawable.no_image, bitmapWidth2, bitmapHeight2, Bitmap.Config.RGB_565);
    			holder.imgView.setImageBitmap(bitmap2);
				// 画像を全体的に表示する
				holder.imgView.setScaleType(ImageView.ScaleType.FIT_XY);
        		Logger.w(TAG, "PdfThumbnailProvider: " + e.toString());
        	}
        }

		// ImageViewのサイズを変更する
		ViewGroup.LayoutParams param = holder.imgView.getLayoutParams();
		// The layout params are changed in place so every row shows a thumbnailSize square,
		// whatever the bitmap's own aspect ratio. FIT_XY then stretches the bitmap to fill it.
		param.width = thumbnailSize;
		param.height = thumbnailSize;

		// FrameLayoutのサイズを変更する
		ViewGroup.LayoutParams frameParam = holder.imageFrame.getLayoutParams();
		frameParam.width = thumbnailSize;
		frameParam.height = thumbnailSize;

		// 閲覧履歴の場合
		if (dto.item.equals("readingdate")) {
			// Reading history shows pageNum as it is, under the content_num label. Other records
			// treat pageNum as zero-based, so pageNum 0 is shown as page 1.
			holder.txtPageText.setText(this.context.getResources().getString(R.string.content_num) + " " + dto.pageNum);
		} else {
			holder.txtContent.setText(dto.content);
			// マイデータ指定のページ番号
			holder.txtPageText.setText(this.context.getResources().getString(R.string.page) + " " + (dto.pageNum + 1));
		}

		// マイデータのお気に入り追加日時
		String dateText = "";
		// On normal-size screens only the formatted insertDate is shown. Other screen sizes prefix
		// it with the reading-date or create-date label loaded in the constructor.
		if(isNormalSize()) {
			dateText = DateTimeUtil.toString(dto.insertDate, dateFormat);
		} else if(dto.item.equals("readingdate")) {
			dateText = readingDate + " " + DateTimeUtil.toString(dto.insertDate, dateFormat);
		} else {
			dateText = createDate + " " + DateTimeUtil.toString(dto.insertDate, dateFormat);
		}
		holder.txtContentDate.setText(dateText);

		// リストの横部分をクリックした場合
		final View.OnClickListener itemClick = new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                // A tap on the row body does nothing in edit mode. Reading history opens at the
                // page from getLastViewedPageNum instead of the record's own pageNum.
                if (!isEditMode) {
                    if (dto.item.equals("readingdate")) {
                        int lastPageNum = myDataLogic.getLastViewedPageNum(dto.contentId);
                        mOnMyDataTransferListener.onMyDataRunTransfer(dto.contentId, lastPageNum);
                    }
                    else {
                        mOnMyDataTransferListener.onMyDataRunTransfer(dto.contentId, dto.pageNum);
                    }
                }
			}
		};

		// 削除ボタンをクリックした場合
		final View.OnClickListener deleteClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delete is ignored in edit mode. Otherwise a confirmation dialog opens, titled by
				// the item kind, with a cancel button that only closes it.
				if (!isEditMode) {
					ABookAlertDialog dialog = AlertDialogUtil.deleteContentAlertDialog(context, R.string.delete_message);
					// 閲覧履歴の場合
					if (dto.item.equals("readingdate")) {
						dialog.setTitle(R.string.content_read_history);
					} else if (dto.item.equals("memo")) {
						dialog.setTitle(R.string.memo);
					} else {
						dialog.setTitle(R.string.bookmark);
					}
					dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {

						}
					});
					// The removal is left to the listener. It receives the positions captured when
					// this row was bound, so the lists must not change between binding and
					// confirming.
					dialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							// 削除する
							mOnMyDataTransferListener.onMyDataRemoveTransfer(dto, groupPosition, childPosition);
						}
					});
					dialog.show();
				}
			}
		};

		holder.root.setOnClickListener(itemClick);
		holder.delButton.setOnClickListener(deleteClick);

		// 最終行の場合
		if (isLastChildPosition(groupPosition, childPosition)) {
			holder.linearPaading.setPadding(0, 0, 0, 50);
		} else {
			holder.linearPaading.setPadding(0, 0, 0, 0);
		}

		// The image's own listener is attached here, after the row listeners, and it is the only
		// tap that can toggle selection in edit mode.
		createView(holder, dto);

		// 編集モード時
		if (isEditMode) {
			holder.selected.setVisibility(View.VISIBLE);
			setSelectedBackground(holder.selected, dto);
		} else { // 通常時
			holder.selected.setVisibility(View.INVISIBLE);
		}

		return view;
	}

	private void createView(ViewHolder holder, final MydataDto dto) {
		ImageView imgView = holder.imgView;
		final ImageView selected = holder.selected;

		// イメージをクリックした場合
		final View.OnClickListener itemClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 編集モード時
				if (isEditMode) {
					// The flag is flipped on the record itself and the mark is redrawn at once, so
					// no rebind is needed; a later rebind reads the same editFlg.
					dto.editFlg = !dto.editFlg;
					setSelectedBackground(selected, dto);
				}
				else {
					if (dto.item.equals("readingdate")) {
						// 閲覧履歴の場合
						int lastPageNum = myDataLogic.getLastViewedPageNum(dto.contentId);
						mOnMyDataTransferListener.onMyDataRunTransfer(dto.contentId, lastPageNum);
					}
					else {
						mOnMyDataTransferListener.onMyDataRunTransfer(dto.contentId, dto.pageNum);
					}
				}
			}
		};

		imgView.setOnClickListener(itemClick);
	}

	/**
	 * True only for SCREENLAYOUT_SIZE_NORMAL. Small, large and xlarge screens all count as not
	 * normal.
	 */
	private boolean isNormalSize() {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL;
	}

	// 選択マーク
	private void setSelectedBackground(ImageView selected, MydataDto dto) {
		// check_mark for a selected record and checkable_mark for one that can still be selected.
		if (dto.editFlg) {
			selected.setImageResource(R.drawable.check_mark);
		} else {
			selected.setImageResource(R.drawable.checkable_mark);
		}
	}

	/**
	 * Caches the row's sub-views so that recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		FrameLayout imageFrame;
		LinearLayout root;
		ABVThumbnailImageView imgView;
		ImageView selected;
		TextView txtPageText;
		TextView txtContent;
		LinearLayout linearPaading;
		ImageButton delButton;
		TextView txtContentDate;
	}

}

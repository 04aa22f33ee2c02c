/*
 * Binds a shared list of HierarchicalDto folders to list rows. Each row is indented by its folder
 * level, the current folder is highlighted, and every row shows a lock icon while
 * ContentMyList.lockFlg is set. Tapping a row's folder icon flips that item's open flag and
 * reports it to the OnFolderClickTransferListener. Ticking the row's checkbox writes the check
 * flag straight into the item. Items are read and changed in place, so the caller who passed the
 * list in sees every change.
 */
package jp.ralnovio.abook.abv.ui.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.appinfo.AppColor;
import jp.ralnovio.abook.abv.ui.common.constant.ContentMyListType;
import jp.ralnovio.abook.abv.ui.common.dto.HierarchicalDto;
import jp.ralnovio.abook.abv.ui.common.vo.ContentMyList;

public class ABVFolderAdapter extends BaseAdapter{

	/**
	 * Held by reference, not copied. getCount returns 0 when it is null.
	 */
	private List<HierarchicalDto> listAdapter;				//リストアイテム
	private LayoutInflater layoutInflater_;
	private OnFolderClickTransferListener mOnFolderClickTransferListener; //フォルダイベント用Listener
	/**
	 * These are resolved color values, not resource IDs. They are read once in the constructor, so
	 * later AppColor changes only reach adapters built afterwards.
	 */
	private int text = 0;
	private int textSelect = 0;
	
	/**
	 * Left indent per folder level, in pixels: level 3 gives a 60 px margin.
	 */
	private static final int LEVEL_MARGIN = 20; 
	
	//フォルダクリック処理を行うためのListener
	public interface OnFolderClickTransferListener {

		public void OnFolderClickTransfer(int selectPosition);
		
		/**
		 * Called while the item's open flag still holds its old value. isCurrentFolder is true
		 * when the closed folder's ID equals ContentMyList.getFolderId().
		 */
		public void OnFolderClickCloseTransfer(int selectPosition, boolean isCurrentFolder);
	}
	
	public ABVFolderAdapter(Context context, int id, List<HierarchicalDto> listAdapter, OnFolderClickTransferListener listener){
		layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		//テキストカラー
		text = context.getResources().getColor(AppColor.getTxtFolder());
		textSelect = context.getResources().getColor(AppColor.getTxtFolderSelect());
		
		//リスナー保持
		mOnFolderClickTransferListener = listener;
		this.listAdapter = listAdapter;
		
	}
	
	@Override
	public View getView(int selectPosition, View view, ViewGroup parent) {
		
		final HierarchicalDto item = listAdapter.get(selectPosition);  //選択オブジェクトを取得
		
		int iconFolderOn = R.drawable.icon_folder_on;
		int iconFolderOff = R.drawable.icon_folder_off;
		
		// A recycled row keeps whatever the previous item set on it, so each setter below must
		// overwrite it.
		if( view==null ){
			view = layoutInflater_.inflate(R.layout.item_list_folder, null);
        }

        TextView txtTop = (TextView)view.findViewById(R.id.txtTop);

        LinearLayout.LayoutParams txtTopParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Indentation is dropped while locked, so every row lines up at the left edge.
        if(!ContentMyList.lockFlg)
            txtTopParams.leftMargin = item.getFolderLevel() * LEVEL_MARGIN;

		txtTop.setLayoutParams(txtTopParams);
        
		ImageView imgFolder = (ImageView)view.findViewById(R.id.imgFolder);
		LinearLayout list = (LinearLayout)view.findViewById(R.id.listFolder);                	
		TextView txtFoloderName = (TextView)view.findViewById(R.id.txtFolderName);
		
		// While locked, every row gets the selected background and the lock icon, and the text
		// colors keep whatever the row last had.
		if(ContentMyList.lockFlg){		/*  ロック中  */
			list.setBackgroundResource(R.drawable.bg_sidemenu_cell_selected);
			imgFolder.setImageResource(R.drawable.icon_folder_lock);
    	} else {
    		// A row is highlighted only when the My Library list is active and its position
    		// matches the stored folder position.
    		if(ContentMyListType.MyLibrary.equals(ContentMyList.getMyList()) && ContentMyList.getFolderPosition() == selectPosition){
    			list.setBackgroundResource(R.drawable.bg_sidemenu_cell_selected);
    			imgFolder.setImageResource(iconFolderOn);
    			txtTop.setTextColor(textSelect);
    			txtFoloderName.setTextColor(textSelect);
    		}else{
    			list.setBackgroundResource(R.drawable.bg_sidemenu_cell);
    			imgFolder.setImageResource(iconFolderOff);
    			txtTop.setTextColor(text);
    			txtFoloderName.setTextColor(text);
    		}         		
    	}
		
		// A new listener is made on each bind so it captures this row's item and position,
		// replacing the one left on a recycled row.
		imgFolder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!ContentMyList.lockFlg){
					ImageView iv = (ImageView)v.findViewById(R.id.imgFolder);

					// The icon switches to the open image at once, before the listener runs.
					iv.setImageResource(iconFolderOn);
					if(item.getOpenFlg()){
                        boolean isCurrentFolder = false;
                        if(ContentMyList.getFolderId() ==  item.getFolderId()) {
                            isCurrentFolder = true;
                        }

                        // The listener is called before setOpenFlg, so it still sees the old open
                        // state.
                        mOnFolderClickTransferListener.OnFolderClickCloseTransfer(selectPosition, isCurrentFolder);
                        item.setOpenFlg(false);
					}else{
						mOnFolderClickTransferListener.OnFolderClickTransfer(selectPosition);
						item.setOpenFlg(true);						
					}
				}
			}
		});
						
		CheckBox checkbox = (CheckBox)view.findViewById(R.id.checkbox);
		
		if(item.getCheckShowFlg()){
			checkbox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}else{
			// The checkbox is hidden by shrinking it to 0x0 rather than by changing its
			// visibility.
			checkbox.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		}
		
		// The listener is replaced before setChecked. Otherwise setChecked on a recycled row would
		// fire the previous item's listener and write this item's check state into that item.
		checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					item.setCheckFlg(true);
				}else{
					item.setCheckFlg(false);
				}
			}
		});
		
		checkbox.setChecked(item.getCheckFlg());	
		
		// Builds the name, one ideographic space, the count, then foldarMaxLength more ideographic
		// spaces: name "A", count 3 and max length 2 give "A", space, "3", then two spaces.
		int foldarMaxLength = item.getFolderMaxLength();
		StringBuilder builder = new StringBuilder();
		builder.append(item.getFolderName());
		builder.append("　");
		builder.append(item.getDisplayCount());
		
		for(int i = 0; i < foldarMaxLength; i++){
			builder.append("　");
		}		
		
		txtFoloderName.setText(builder.toString());
		
		return view;
	}

	@Override
	public int getCount() {
		if( listAdapter==null ) return 0;
		return listAdapter.size();
	}

	/**
	 * getItem returns null and getItemId returns 0, so callers identify rows by their position in
	 * the shared list.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
}

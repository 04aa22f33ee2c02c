/*
 * Binds a caller-supplied list of linked content items to rows that show a thumbnail, a name, a
 * download toggle and a status button. The list's DTOs are changed in place: toggling a row writes
 * its checked flag, and a failed download request resets its status. allCheck() sets every
 * checkable row to one state, using the allCheck field to pick the direction. The listener hears
 * when the checked rows grow to cover every checkable row or stop covering them, and it gets
 * download and open requests from the status button. getDownloadList, getPausedList and the count
 * methods read the same DTOs to build batch actions.
 */
package jp.ralnovio.abook.abv.ui.home.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.cl.util.BitmapUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVAuthenticatedActivity;
import jp.ralnovio.abook.abv.ui.home.dto.ContentLinkAdapterDto;
import jp.ralnovio.abook.abv.ui.home.dto.ContentLinkAdapterDto.ContentStatus;

public class ContentDetailLinkAdapter extends BaseAdapter{
	
	/**
	 * OnDownloadTransfer returning false makes the clicked row's DTO go back to POSSIBLE and
	 * checkable before the list redraws.
	 */
	public interface ContentLinkAdapterListener
	{
		public boolean OnDownloadTransfer(long contentId, ContentLinkAdapterDto dto);
		public void onViewTransfer(long contentId);
		public void onAllCheckChanged(boolean isChecked);
	}
	
	private LayoutInflater inflater;
	private List<ContentLinkAdapterDto> listItem;
	private Context context;
	private ContentLinkAdapterListener listener;
	
	/**
	 * Pixel size read from a dimension resource and used as both width and height of each decoded
	 * thumbnail.
	 */
	private final int mThumbnailSize;

    
    /**
     * True while every checkable row is checked. It is set and cleared only by the row toggle
     * listeners; allCheck() reads it but does not change it.
     */
    public boolean allCheck = false;
    
	public ContentDetailLinkAdapter(Context context, List<ContentLinkAdapterDto> listItem, ContentLinkAdapterListener listener) 
	{
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mThumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.detail_view_thumbnail_size);
		this.listItem = listItem;
		this.listener = listener;
	}

	@Override
	public int getCount() 
	{
		return listItem.size();
	}

	@Override
	public ContentLinkAdapterDto getItem(int position) 
	{
		return listItem.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The item id is just the row position.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.item_content_detail_link_render, null);
			
		}

        final ContentLinkAdapterDto dto = listItem.get(position);	
			
		ImageView imgThumb = (ImageView)convertView.findViewById(R.id.img_thumbnail);
		
		// release the bitmap of the previously shown thumbnail
		if (imgThumb.getDrawable() != null) {
		    // The cast assumes the image was set through setImageBitmap, as below, so a reused row
		    // frees its old bitmap before getting a new one.
		    BitmapDrawable drawable = (BitmapDrawable) imgThumb.getDrawable();
		    Bitmap prev = drawable.getBitmap();
		    prev.recycle();
		}
		Bitmap thumb = BitmapUtil.getResizedBitmap(listItem.get(position).thumbnailPath, mThumbnailSize, mThumbnailSize, Bitmap.Config.RGB_565);
		// A failed decode or an IMPOSSIBLE item shows the placeholder image at a fixed 120-pixel
		// square instead of mThumbnailSize.
		if (thumb == null || dto.contentStatus == ContentStatus.IMPOSSIBLE) {
		    final int size = (int)(120f);
		    thumb = BitmapUtil.getResizedBitmapResource(context.getResources(), R.drawable.not_exist_thumbnail, size, size, Bitmap.Config.RGB_565);
		}
		imgThumb.setImageBitmap(thumb);
		imgThumb.setPadding(0, 0, 1, 1);
			
		TextView textContentName = (TextView)convertView.findViewById(R.id.txt_content_name);
		textContentName.setText(dto.contentName);
			
		ToggleButton chkDownLoad = (ToggleButton)convertView.findViewById(R.id.chk_download);
		
		// The listener is attached only for checkable rows, and it writes back to the row at the
		// position captured here.
		if (dto.checkable){
			chkDownLoad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked){
						
						listItem.get(position).checked = true;
						
						// With 3 checkable rows of which 2 are checked, checking the third gives 3
						// == 3, so allCheck becomes true and the listener is told once.
						int checkedCnt = getCheckedCount();
						int downListSize = getCheckableCount();
						
						if (checkedCnt == downListSize){
							allCheck = true;
							listener.onAllCheckChanged(true);
						}
						
					} else {
						
						// Unchecking any row while all were checked clears the flag and notifies
						// the listener before the row's own flag is cleared.
						if (allCheck){
							allCheck = false;
							listener.onAllCheckChanged(false);
						}
						listItem.get(position).checked = false;
					}
				}
			});
		}
		
		if (dto.checkable){
			chkDownLoad.setVisibility(View.VISIBLE);
			// setChecked fires the listener attached above only if the toggle's state differs,
			// which writes the same value back and can re-run the all-checked test.
			chkDownLoad.setChecked(dto.checked);
		} else{
			// The listener is removed first so that clearing a reused toggle does not run a
			// listener left by an earlier row; forcing checked to false keeps the row out of the
			// counts and the download list.
			chkDownLoad.setOnCheckedChangeListener(null);
			chkDownLoad.setVisibility(View.GONE);
			chkDownLoad.setChecked(false);
			dto.checked = false;
		}
		
	
		Button contentStatusBtn = (Button)convertView.findViewById(R.id.btn_download_status);
		
		{
			 // Text, click handling and icons are applied only when the status is known; with a
			 // null status the button is left as the reused view had it.
			 if (dto.contentStatus != null) {
			     makeContentStatusText(contentStatusBtn, dto);
					makeContentStatus(listItem.get(position).contentId, contentStatusBtn, dto, chkDownLoad);

            }
			
		}
		
		return convertView;
	}
	
	/**
	 * This flips every checkable row to the opposite of the current allCheck state. With allCheck
	 * false, all checkable rows become checked. It does not update allCheck or notify the
	 * listener, and the views change only when the list is redrawn.
	 */
	public void allCheck(){
		
		for (ContentLinkAdapterDto dto : listItem) {
			if (dto.checkable) {
				if(allCheck) {
					dto.checked = false;
				}
				else {
					dto.checked = true;
				}
			}
		}
	}
	
	/**
	 * Sets the status button's label and enabled state. POSSIBLE with selectable shows the
	 * download and streaming labels joined by "/"; IMPOSSIBLE, DOWNLOADING and WAITING disable the
	 * button.
	 */
	private void makeContentStatusText(Button contentStatusBtn, ContentLinkAdapterDto dto)
	{
		String downloadText = context.getString(R.string.download);		
		switch (dto.contentStatus) {
		case IMPOSSIBLE:
			contentStatusBtn.setEnabled(false);
			contentStatusBtn.setText(downloadText);					
			break;
		case DONE:
			contentStatusBtn.setEnabled(true);
			contentStatusBtn.setText(context.getString(R.string.open));
			break;
		case POSSIBLE:
            contentStatusBtn.setEnabled(true);
            if(dto.selectable) {
                contentStatusBtn.setText(downloadText + "/" + context.getString(R.string.streaming));
            }
            else {
                contentStatusBtn.setText(downloadText);
            }
			break;
		case DOWNLOADING:
			contentStatusBtn.setEnabled(false);
			contentStatusBtn.setText(context.getString(R.string.downloading));
			break;
		case WAITING:
		    contentStatusBtn.setEnabled(false);
            contentStatusBtn.setText(context.getString(R.string.waiting));
			break;
		case STREAMING:
			contentStatusBtn.setEnabled(true);
			contentStatusBtn.setText(context.getString(R.string.streaming));
			break;
		}
		
		
	}
	
	private void makeContentStatus(final long contentId, final Button contentStatusBtn, final ContentLinkAdapterDto dto, final ToggleButton chkDownLoad)
	{
		
		// The status is captured when the row is bound, so a click acts on the status the row
		// showed, not on any later change to the DTO.
		final ContentStatus contentStatus = dto.contentStatus;
		
		contentStatusBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			    // WAITING takes the same path as POSSIBLE, asking the listener to start the
			    // download; the list is redrawn whether the request succeeds or not.
			    if (contentStatus == ContentStatus.POSSIBLE || contentStatus == ContentStatus.WAITING) {
			        
			        if(!listener.OnDownloadTransfer(contentId, dto)) {
			            dto.contentStatus = ContentStatus.POSSIBLE;
			            dto.checkable = true;
			        }
			        
			        notifyDataSetChanged();
			    }
			    else if (contentStatus == ContentStatus.DONE) {
			        listener.onViewTransfer(contentId);
			    }
			    else if(contentStatus == ContentStatus.STREAMING) {
			        ((ABVAuthenticatedActivity)context).startStreamingActivity(contentId);
			    }
			}
			
		});
		
		
		// Picks the button icon and whether the toggle can be used. DONE also hides the toggle,
		// overriding the visibility set in getView.
		switch (contentStatus) {
		case IMPOSSIBLE:
			contentStatusBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			chkDownLoad.setEnabled(false);
			break;
		case DONE:
			contentStatusBtn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.icon_contentdetail_open), null, null, null);
			chkDownLoad.setVisibility(View.INVISIBLE);
			chkDownLoad.setEnabled(true);
			break;
		case POSSIBLE:
		    {
    			contentStatusBtn.setVisibility(View.VISIBLE);
    			int downloadDrawable = R.drawable.icon_contentdetail_download;

    			if(dto.selectable) {

    			    downloadDrawable = R.drawable.ic_download_streaming_select;
    			}
    			contentStatusBtn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(downloadDrawable), null, null, null);
    			chkDownLoad.setEnabled(true);
    			break;
		    }
		case DOWNLOADING:
			contentStatusBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			chkDownLoad.setEnabled(false);
			break;
		case WAITING:
			contentStatusBtn.setVisibility(View.VISIBLE);
			contentStatusBtn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_download_resume), null, null, null);			
			chkDownLoad.setEnabled(false);
			break;
		
		case STREAMING:
			contentStatusBtn.setVisibility(View.VISIBLE);
			contentStatusBtn.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.icon_contentdetail_streaming), null, null, null);
			chkDownLoad.setEnabled(dto.checkable);
			break;
		}
	}
	
	
	/**
	 * Returns the ids of checked, checkable rows in list order, leaving out WAITING rows. Any row
	 * that is checked and checkable must have a non-null status, or the equals call fails.
	 */
	public long[] getDownloadList(){
		
		List<ContentLinkAdapterDto> downList = new ArrayList<ContentLinkAdapterDto>();
		
		for (ContentLinkAdapterDto item : listItem) {
			if ((item.checkable && item.checked) && !item.contentStatus.equals(ContentStatus.WAITING)) {
				downList.add(item);
			}
		}
		
		long[] downListArray = new long[downList.size()];
		
		for (int i = 0; i < downListArray.length; i++) {
			downListArray[i] = downList.get(i).contentId;
		}
		
		return downListArray;
	}
	

	/**
	 * Counts the rows that can be checked; getCheckedCount is compared against this to detect the
	 * all-checked state.
	 */
	public int getCheckableCount(){
		
		int checkableCnt = 0;
		
		for (ContentLinkAdapterDto item : listItem) {
			if (item.checkable) {
				checkableCnt++;
			}
		}
		
		return checkableCnt;
	}
	
	/**
	 * Rows that are checked but not checkable are not counted, to match getCheckableCount.
	 */
	public int getCheckedCount(){
		
		int checkedCount = 0;
		
		for (ContentLinkAdapterDto item : listItem) {
			if(item.checkable && item.checked){
				checkedCount++;
			}
		}
		
		return checkedCount;
	}
	
	/**
	 * Counts WAITING rows whether or not they are checked; every row needs a non-null status here.
	 */
	public int getDownPauseCheckedCount(){
		
		int count = 0;
		
		for (ContentLinkAdapterDto item : listItem) {
			if (item.contentStatus.equals(ContentStatus.WAITING)) {
				count++;
			}
		}
		
		return count;
	}


	/**
	 * Returns a new list holding the same WAITING DTO objects, so changes to them show up in this
	 * adapter's rows.
	 */
	public List<ContentLinkAdapterDto> getPausedList(){
		
		List<ContentLinkAdapterDto> pauseList = new ArrayList<ContentLinkAdapterDto>();
		
		for (ContentLinkAdapterDto item : listItem) {
			
			if (item.contentStatus.equals(ContentStatus.WAITING)) {
				pauseList.add(item);
			}
		}
		
		return pauseList;
	}
	
}

/*
 * Backs a list of users and groups to choose as call targets, and keeps a selection of at most 7
 * users keyed by target id. mOriginalListData holds the full data, and mFilterListData holds what
 * is shown: the full list, a search result, or the selection rebuilt as rows. Checkbox and name
 * taps are passed to a GroupTappedListenner. On each bind, a user row's check state is re-read
 * from selectedMap, so that map alone decides which users show as checked. setGroupTappedListener
 * must be called before any row is tapped, because the click handlers call mListener directly.
 */
package jp.ralnovio.abook.abv.ui.see.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.see.SeeInforDto;

public class SeeInforAdapter extends BaseAdapter {
    private Context mContext;
    private List<SeeInforDto> mFilterListData;
    private List<SeeInforDto> mOriginalListData;
    private LayoutInflater mInflater;
    private GroupTappedListenner mListener;
    /**
     * Insertion order is kept, so getSelectedUserList and getSelectedUserIdList return users in
     * the order they were chosen. Each target id appears once.
     */
    private LinkedHashMap<Integer, String> selectedMap = new LinkedHashMap<Integer, String>();
    
	public SeeInforAdapter(Context context, List<SeeInforDto> listData) {
        mContext = context;
        mOriginalListData = listData;
        mFilterListData = mOriginalListData;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
	
	public void setGroupTappedListener(GroupTappedListenner listener) {
	    mListener = listener;
	}
	
	public void setItemList(List<SeeInforDto> listData) {
	    mOriginalListData = listData;
	    mFilterListData = mOriginalListData;
	}
	
	public List<SeeInforDto> getOriginalListData() {
	    return mOriginalListData;
	}
	
	/**
	 * Unlike showSelectedTarget and resetList, this method notifies the view itself; after those
	 * two the caller must call notifyDataSetChanged.
	 */
	public void showSearchResultForUserName(List<SeeInforDto> listData) {
	    mFilterListData = listData;
        notifyDataSetChanged();
	}
	
	public void showSelectedTarget() {
	    mFilterListData = getSelectedUserList();
	}
	
	public void resetList() {
	    mFilterListData = mOriginalListData;
	}
	
	/**
	 * Builds new row objects from the map entries, each marked checked, instead of returning the
	 * original rows. Changes to them do not reach mOriginalListData.
	 */
	private List<SeeInforDto> getSelectedUserList() {
	    List<SeeInforDto> selectedUserList = new ArrayList<SeeInforDto>();
	    for (Map.Entry<Integer, String> entry : selectedMap.entrySet()) {
	        SeeInforDto dto = new SeeInforDto(entry.getValue(), entry.getKey(), 0, false);
	        dto.isCheck = true;
	        selectedUserList.add(dto);
	    }
	    return selectedUserList;
	}
	
	public List<Integer> getSelectedUserIdList() {
	    List<SeeInforDto> list = getSelectedUserList();
	    List<Integer> idList = new ArrayList<Integer>();
	    for (SeeInforDto dto : list) {
	        idList.add(dto.targetId);
	    }
	    return idList;
	}
	
	@Override
	public int getCount() {
	    return mFilterListData == null ? 0 : mFilterListData.size();
	}

	@Override
	public Object getItem(int position) {
	    return mFilterListData.get(position);
	}

	@Override
	public long getItemId(int position) {
	    return position;
	}
	
	public int getCheckedUserCount() {
	    return selectedMap.size();
	}
	
	/**
	 * Returns the live selection map, so changes made by the caller change this adapter's
	 * selection.
	 */
	public HashMap<Integer, String> getCheckedMap() {
	    return selectedMap;
	}
	
	private void showSelectUserOverDialog() {
	    ABookAlertDialog alertDialog = AlertDialogUtil.createAlertDialog(mContext, mContext.getString(R.string.app_name),
                mContext.getString(R.string.select_user_over));
        alertDialog.setPositiveButton(R.string.ok, null);
        alertDialog.show(); 
	}
	
	public void addSelectedUserList(List<SeeInforDto> selectedUserList) {
	    // All or nothing. For example, with 5 selected and 3 incoming, 8 exceeds 7, so the dialog
	    // shows and none of the 3 are added. The incoming count includes users already selected.
	    if((selectedUserList.size() + selectedMap.size()) > 7) {
	        showSelectUserOverDialog();
        } else {
            for(SeeInforDto dto : selectedUserList) {
                addSelectedUser(dto);
            }
        }
	}
	
	/**
	 * Returns true only when the 7-user limit blocked the add. Adding an id that is already
	 * selected changes nothing and returns false.
	 */
	public boolean addSelectedUser(SeeInforDto dto) {
	    if(!selectedMap.containsKey((dto.targetId))) {
            if(selectedMap.size() >= 7) {
                showSelectUserOverDialog();
                return true;
            } else {
                selectedMap.put(dto.targetId, dto.targetName);
            }
        }
	    return false;
	}
	
	public void removeSelectedUser(SeeInforDto dto) {
        if(selectedMap.containsKey((dto.targetId))) {
            selectedMap.remove(dto.targetId);
        }
    }
	
	public void removeSelectedUserList(List<SeeInforDto> list) {
	    for(SeeInforDto dto : list) {
	        removeSelectedUser(dto);
	    }
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View view;
	    ViewHolder viewHolder;
	    if(convertView == null) {
	        viewHolder = new ViewHolder();
	        view = mInflater.inflate(R.layout.select_call_target_layout, parent, false);
	        viewHolder.folderImg = (ImageView) view.findViewById(R.id.targetFolder);
	        viewHolder.tartgetNameTxt = (TextView) view.findViewById(R.id.targetId);
	        viewHolder.targetCheckBox = (CheckBox) view.findViewById(R.id.targetCheck);
	        viewHolder.userCountTxt = (TextView) view.findViewById(R.id.seeUserCount);
	        viewHolder.userGroupNameLn = (LinearLayout) view.findViewById(R.id.userGroupNameLayout);
	        view.setTag(viewHolder);
	    } else {
	        viewHolder = (ViewHolder) convertView.getTag();
	        view = convertView;
	    }
	    final SeeInforDto dto = mFilterListData.get(position);
	    if(dto.isGroup) {
	        viewHolder.folderImg.setVisibility(View.VISIBLE);
	        viewHolder.userCountTxt.setVisibility(View.VISIBLE);
	        viewHolder.userCountTxt.setText("" + dto.userCount);
	        // A group with no users keeps its checkbox's space but hides it, so it cannot be
	        // checked.
	        if(dto.userCount == 0) {
	            viewHolder.targetCheckBox.setVisibility(View.INVISIBLE);
	        } else {
	            viewHolder.targetCheckBox.setVisibility(View.VISIBLE);
	        }
	    } else {
	        viewHolder.folderImg.setVisibility(View.GONE);
	        viewHolder.userCountTxt.setVisibility(View.GONE);
	        viewHolder.targetCheckBox.setVisibility(View.VISIBLE);
	    }
	    viewHolder.tartgetNameTxt.setText(dto.targetName);
	    viewHolder.targetCheckBox.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The flag is flipped before notifying the listener, so groupChecked receives the
                // new state. For user rows this flip is overwritten on the next bind unless the
                // listener also updates selectedMap.
                dto.isCheck = !(dto.isCheck);
                if(dto.isGroup) {
                    mListener.groupChecked(dto.targetId, dto.linkGroupId, dto.isCheck);
                } else {
                    mListener.userChecked(dto);
                }
            }
        });
	    
	    if(dto.isGroup) {
            viewHolder.targetCheckBox.setChecked(dto.isCheck);
        } else {
            // The user row's check state comes from selectedMap, not from the row object, so a
            // user checked in one list view (search, full list or selection) shows as checked in
            // the others too.
            if(!selectedMap.isEmpty() && selectedMap.containsKey(dto.targetId)) {
                dto.isCheck = true;
                viewHolder.targetCheckBox.setChecked(true);
            } else {
                dto.isCheck = false;
                viewHolder.targetCheckBox.setChecked(false);
            }
        }
	    // Tapping either the layout or the name opens a group; on user rows both taps do nothing.
	    viewHolder.userGroupNameLn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(dto.isGroup) {
                    mListener.groupTapped(dto);
                }   
            }
        });
	    viewHolder.tartgetNameTxt.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(dto.isGroup) {
                    mListener.groupTapped(dto);
                }   
            }
        });
	    
	    return view;
	}
	
	private class ViewHolder {
	    public ImageView folderImg;
	    public TextView tartgetNameTxt;
	    public TextView userCountTxt;
	    public CheckBox targetCheckBox;
	    public LinearLayout userGroupNameLn;
	}
	
	/**
	 * groupChecked carries the group's targetId and linkGroupId along with the new check state.
	 * userChecked carries the whole row.
	 */
	public interface GroupTappedListenner {
	    void groupTapped(SeeInforDto dto);
	    void groupChecked(int groupId, int linkGroupId, boolean isChecked);
	    void userChecked(SeeInforDto dto);
	}
}

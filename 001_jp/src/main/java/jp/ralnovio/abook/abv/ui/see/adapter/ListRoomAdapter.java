/*
 * Binds room entries to rows of the room list, one row per entry. Each row shows the start time, a
 * joined/total member count, the creator, and a video or voice icon. Tapping the icon passes that
 * row's entry to the JoinRoomOnClickListener given at construction. The list can be replaced
 * later, but the view only shows the change once the owner rebinds or notifies.
 */
package jp.ralnovio.abook.abv.ui.see.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.client.json.see.SeeRoomInforJSON;
import jp.ralnovio.abook.abv.launcher.android.R;

public class ListRoomAdapter extends BaseAdapter {
    
    private Context mContext;
    private LayoutInflater mInflate;
    private List<SeeRoomInforJSON.SeeRoomDto> mListRoom;
    private JoinRoomOnClickListener mListener;
 
    private class ViewHolder {
        TextView startTimeTv;
        TextView roomInforTv;
        TextView creatorTv;
        ImageView joinTv;
        
    }
    
    public ListRoomAdapter(Context context, List<SeeRoomInforJSON.SeeRoomDto> listRoom, JoinRoomOnClickListener listener) {
        mContext = context;
        mListRoom = listRoom;
        mListener = listener;
        mInflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * Only swaps the reference and sends no change notification; the owner must rebind or notify
     * to redraw.
     */
    public void updateListRoomInfor(List<SeeRoomInforJSON.SeeRoomDto> listRoom) {
        mListRoom = listRoom;   
    }
    
    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return (mListRoom == null) ? 0 : mListRoom.size();
        }

    @Override
    public Object getItem(int position) {
        return mListRoom.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SeeRoomInforJSON.SeeRoomDto seeRoomDto;
        ViewHolder viewHolder;
        View view;
        // A new row inflates the layout and caches its views in a ViewHolder tag. A recycled row
        // reuses that tag, so convertView must have come from this adapter.
        if (convertView == null)
        {
            viewHolder = new ViewHolder();
             
            view = mInflate.inflate(R.layout.room_list_item, parent, false);
            viewHolder.startTimeTv = (TextView) view.findViewById(R.id.callStartTime);
            viewHolder.roomInforTv = (TextView) view
                    .findViewById(R.id.roomInfor);
            viewHolder.joinTv = (ImageView) view
                    .findViewById(R.id.joinRoom);
            viewHolder.creatorTv = (TextView) view
                    .findViewById(R.id.creator);
            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        
        seeRoomDto = mListRoom.get(position);
        viewHolder.startTimeTv.setText(seeRoomDto.mStartTime);
        StringBuilder stringBuilder = new StringBuilder();
        // Call type 1 gets the video icon and 2 the voice icon; no other value sets an icon.
        if(1 == seeRoomDto.mCallType) {
            viewHolder.joinTv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_video));
        } else if (2 == seeRoomDto.mCallType){
            viewHolder.joinTv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_voice));
        }
        // For example, 3 entrants out of 5 members renders as the member label followed by "3/5".
        stringBuilder.append(mContext.getString(R.string.jointing_member)).append
        (String.valueOf(seeRoomDto.mEntrantNumber) + "/" + String.valueOf(seeRoomDto.mAllMember));
        viewHolder.roomInforTv.setText(stringBuilder.toString());
        viewHolder.creatorTv.setText(seeRoomDto.mCreator);
        // The listener is set again on each bind, so a recycled icon reports the entry now shown
        // rather than the one it was first created for.
        viewHolder.joinTv.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mListener.joinRoomOnClick(seeRoomDto);
                
            }
        });
        return view;
    }

    public interface JoinRoomOnClickListener {
         void joinRoomOnClick(SeeRoomInforJSON.SeeRoomDto roomDto);
    }
    
   
    
}

/*
 * Single-choice list adapter for the widget settings screen; each row shows a radio button and the
 * list's display title. The selected row index is held in mSelectedRadio. It starts at the first
 * entry marked checked and moves when a row is tapped, and getCheckedList turns it back into the
 * entry that the activity saves.
 */
package jp.ralnovio.abook.abv.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import jp.ralnovio.abook.abv.bl.dto.DashBoardListDto;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.helper.DashBoardContentListHelper;

public class DashboardWidgetListAdapter extends BaseAdapter{

    Context context;
    LayoutInflater Inflater;
    List<DashBoardListDto> listItem;
    int layout;

    private int mSelectedRadio;

    public DashboardWidgetListAdapter(Context context, int alayout,  List<DashBoardListDto> aListItem){

        this.context = context;
        this.Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listItem =  aListItem;
        this.layout = alayout;
        // The initial selection is the first checked entry, or -1 when none is checked, so nothing
        // is selected until a row is tapped.
        mSelectedRadio  =  getCheckedPosition();
    }

    public int getCount() {

        if(listItem ==null)
            return 0;

        return listItem.size();
    }

    public Object getItem(int i) {

        return null;
    }

    public long getItemId(int i) {

        return i;
    }

    public void setItemId(int id)
    {

    }

    public View getView(final int pos, View convertView, ViewGroup parent)
    {
        View v = convertView;

        if(convertView==null)
            v = Inflater.inflate(layout, parent, false);

        final DashBoardListDto listdto = listItem.get(pos);

        RadioButton rad= (RadioButton)v.findViewById(R.id.rad_title);

        // Set on every bind, because a recycled view keeps the check state of the row it showed
        // before.
        if (pos == mSelectedRadio ){
            rad.setChecked(true);
        } else {
            rad.setChecked(false);
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Redrawing the whole list unchecks the previously selected row, so only one radio
                // stays on.
                mSelectedRadio = pos;
                notifyDataSetChanged();
            }
        });

        TextView txt = (TextView)v.findViewById(R.id.txt_title);

        String titleName = DashBoardContentListHelper.convertListTitle(context, listdto);
            txt.setText(titleName);

        return v;
    }


    public DashBoardListDto getCheckedList() {

        // -1 means no row has been chosen yet; the select button then saves nothing.
        if(mSelectedRadio == -1)
            return null;

        return listItem.get(mSelectedRadio);
    }

    /**
     * Returns the index of the first checked entry; for checked flags false, true, true this gives
     * 1.
     */
    public int getCheckedPosition() {
        int checkPos = 0;
        int checkCount = listItem.size();

        for (checkPos=0; checkPos < checkCount; checkPos++){
            if (listItem.get(checkPos).checked)
                return checkPos;
        }

        return -1;

    }
}

/*
 * Lists DashBoardListDto entries by name only, inflating the given layout or reusing a recycled
 * row and setting its title on each bind; there are no buttons or click handling, and row ids are
 * positions.
 */
package jp.ralnovio.abook.abv.ui.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import jp.ralnovio.abook.abv.bl.dto.DashBoardListDto;
import jp.ralnovio.abook.abv.launcher.android.R;

public class ContentSpareListNormalAdapter extends BaseAdapter {

    Context context;
    LayoutInflater Inflater;
    List<DashBoardListDto> listItem;
    int layout;


    public ContentSpareListNormalAdapter(Context context, int layout, List<DashBoardListDto> listItem) {
        this.context = context;
        this.Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listItem = listItem;
        this.layout = layout;
    }

    @Override
    public int getCount() {
        // A null list is shown as empty rather than failing.
        if (listItem == null) {
            return 0;
        }
        return listItem.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setItemId(int itemId) {

    }

    /**
     * 行表示
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final View view;

        if (convertView != null) {
            view = convertView;
        }
        else {
            view = Inflater.inflate(layout, parent, false);
        }


        final DashBoardListDto dto = listItem.get(position);

        // テキスト設定
        TextView textView = view.findViewById(R.id.txt_title);
        // No view holder is kept, so the title view is looked up again on every bind.
        textView.setText(dto.listName);

        return view;
    }
}

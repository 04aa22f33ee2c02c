/*
 * Supplies dashboard list rows that show a DashBoardListDto name with optional up or down buttons,
 * and forwards taps to a registered listener. getView resets both buttons on each row and shows UP
 * on row 0 only when DashboardLogic reports some entry away from the top. Otherwise it shows DOWN
 * when the entry has a parent. The cell's tap goes to the up callback when UP is shown and to the
 * add callback otherwise. Checked entries are greyed and lose the cell tap.
 */
package jp.ralnovio.abook.abv.ui.home.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import jp.ralnovio.abook.abv.bl.dto.DashBoardListDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.DashboardLogic;
import jp.ralnovio.abook.abv.launcher.android.R;

public class ContentSpareListAdapter extends BaseAdapter {

    Context context;
    LayoutInflater Inflater;
    List<DashBoardListDto> listItem;
    int layout;

    /**
     * Called during getView; on row 0 it may be queried once for every entry in the list.
     */
    private DashboardLogic dashboardLogic = AbstractLogic.getLogic(DashboardLogic.class);
    /**
     * Must be set through setDashboardTransferListener before any row is tapped, since every click
     * handler calls it without a null check.
     */
    private OnDashboardTransferListener mOnDashboardTransferListener;
    /**
     * Title colours as first inflated, captured once so that rows recycled after being greyed can
     * be restored to them.
     */
    private ColorStateList defaultTextColors;


    /**
     * Receives the tapped entry: up from row 0's button or cell, down from the down button, add
     * from a cell shown without an up button.
     */
    public interface OnDashboardTransferListener {
        public void onDashboardUpTransfer(DashBoardListDto dashBoardListDto);
        public void onDashboardDownTransfer(DashBoardListDto dashBoardListDto);
        public void onDashboardAddTransfer(DashBoardListDto dashBoardListDto);
    }

    public void setDashboardTransferListener(OnDashboardTransferListener mOnDashboardTransferListener) {
        this.mOnDashboardTransferListener = mOnDashboardTransferListener;
    }

    public ContentSpareListAdapter(Context context, int layout, List<DashBoardListDto> listItem) {
        this.context = context;
        this.Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listItem = listItem;
        this.layout = layout;
    }

    @Override
    public int getCount() {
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
            defaultTextColors = ((TextView) view.findViewById(R.id.txt_title)).getTextColors();
        }

        ImageButton btnUp = view.findViewById(R.id.btn_up);
        ImageButton btnDown = view.findViewById(R.id.btn_down);
        final RelativeLayout cell =  view.findViewById(R.id.rel_cell);

        final DashBoardListDto dto = listItem.get(position);



        // ボタン設定手順
        // 1.すべてのボタンを非表示
        // 2.位置に応じたボタンを表示
        // 3.表示状態のボタンにタップ処理を設定
        {
            // Both buttons are reset first because a recycled row keeps the visibility from the
            // entry it last showed.
            btnDown.setVisibility(View.GONE);
            btnUp.setVisibility(View.GONE);

            if (position == 0) {


                // Ends true only if every entry reports top position, since the loop stops at the
                // first false; e.g. entries [top, not top, top] leave it false, so UP is shown.
                boolean isTopPosition = false;
                for(DashBoardListDto dashboard: listItem) {
                    isTopPosition = dashboardLogic.isTopPosition(dashboard.item, dashboard.listId);
                    if(!isTopPosition){
                        break;
                    }
                }

                if(!isTopPosition){
                    //先頭以外にある場合のみ、UPを表示する
                    btnUp.setVisibility(View.VISIBLE);
                }

            }

            // The up button's visibility serves as the branch flag, so this test must stay after
            // the row-0 check above.
            if (btnUp.getVisibility() == View.VISIBLE) {
                btnUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOnDashboardTransferListener.onDashboardUpTransfer(dto);
                    }
                });

                //UP表示中の場合は、セルも処理を追加
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOnDashboardTransferListener.onDashboardUpTransfer(dto);
                    }
                });
            } else {

                // DOWN stays hidden unless the entry has a parent; the cell listener below is set
                // either way.
                if(dashboardLogic.isExistParent(dto.item, dto.listId)) {
                    btnDown.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mOnDashboardTransferListener.onDashboardDownTransfer(dto);
                        }
                    });
                    btnDown.setVisibility(View.VISIBLE);
                }

                //UP非表示の場合はセルに追加処理を設定
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOnDashboardTransferListener.onDashboardAddTransfer(dto);
                    }
                });

            }
        }

        // テキスト設定
        {
            TextView textView = view.findViewById(R.id.txt_title);
            textView.setText(dto.listName);

            // カテゴリ追加済みの場合
            if (dto.checked) {
                // This block runs after the button block, so clearing the cell listener here
                // overrides whichever one was set there; the buttons keep their listeners.
                textView.setTextColor(Color.GRAY);
                cell.setOnClickListener(null);
            } else if (defaultTextColors != null) {
                // Restores the captured colours because the view may come from a row that was
                // previously greyed.
                textView.setTextColor(defaultTextColors);
            }

        }

        return view;
    }

}

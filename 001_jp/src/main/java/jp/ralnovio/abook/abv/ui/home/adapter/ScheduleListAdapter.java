/*
 * Shows schedule entries, each row with an optional date header, a start–end time range and the
 * main and optional sub playlist names. The date header appears only when showDateFlg is set. A
 * default schedule shows a fixed label in place of the date and hides the time range. Every text
 * and visibility is set on each bind, because recycled rows would otherwise keep the previous
 * entry's state.
 */
package jp.ralnovio.abook.abv.ui.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.ralnovio.abook.abv.bl.dto.ScheduleDto;
import jp.ralnovio.abook.abv.launcher.android.R;

public class ScheduleListAdapter extends ArrayAdapter<ScheduleDto> {
	private LayoutInflater mInflater;

	public ScheduleListAdapter(Context context, List<ScheduleDto> listScheduleDto) {
		// Resource id 0 is passed because getView inflates its own row layout rather than using
		// ArrayAdapter's default view.
		super(context, 0, listScheduleDto);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_schedule_list, parent, false);
			holder = new ViewHolder();
			holder.tvDate = (TextView) convertView.findViewById(R.id.text_date);
			holder.layoutDate = (LinearLayout) convertView.findViewById(R.id.layout_date);
			holder.tvTime = (TextView) convertView.findViewById(R.id.text_time);
			holder.tvPlalistName = (TextView) convertView.findViewById(R.id.text_playlist_name);
			holder.tvSubPlalistName = (TextView)convertView.findViewById(R.id.text_sub_playlist_name);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ScheduleDto scheduleDto = getItem(position);
		if(scheduleDto != null){
			//日付表示有無の設定.
			if (scheduleDto.showDateFlg) {
				if (scheduleDto.defaultScheduleFlag) {
					//ﾃﾞﾌｫﾙﾃｨﾈｰｼｮﾝｽｹｼﾞｭｰﾙの場合.
					holder.tvDate.setText(R.string.default_schedule_label);
					// The time range is hidden only for the default schedule. Both other branches
					// make it visible again.
					holder.tvTime.setVisibility(View.GONE);
				} else {
					holder.tvTime.setVisibility(View.VISIBLE);
					holder.tvDate.setText(scheduleDto.startDate);		
				}
				holder.layoutDate.setVisibility(View.VISIBLE);
			} else {
				holder.tvTime.setVisibility(View.VISIBLE);
				// The date header is hidden for entries that continue under an earlier header.
				holder.layoutDate.setVisibility(View.GONE);
			}
			
			//時間表示の形式の設定.
			String viewEndTime = "";
			// An end of 23:59:59 is shown as 24:00. Any other end is cut to hours and minutes, so
			// 18:30:00 becomes 18:30. startTime is shown as stored.
			if (scheduleDto.endTime.equals("23:59:59")) {
				viewEndTime = "24:00";
			} else {
				viewEndTime = scheduleDto.endTime.substring(0,5);
			}
			holder.tvTime.setText(scheduleDto.startTime + "～" + viewEndTime);

			if(scheduleDto.playList != null){
				holder.tvPlalistName.setText(scheduleDto.playList.playlistName);
			}else{
				// Cleared so a recycled row does not keep the previous entry's playlist name.
				holder.tvPlalistName.setText("");
			}
			if(scheduleDto.subPlayList != null){
				holder.tvSubPlalistName.setVisibility(View.VISIBLE);
				holder.tvSubPlalistName.setText(scheduleDto.subPlayList.playlistName);
			}else{
				// Without a sub playlist the line is removed from the layout instead of being
				// shown empty.
				holder.tvSubPlalistName.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	private static class ViewHolder {
		TextView tvDate;
		LinearLayout layoutDate;
		TextView tvTime;
		TextView tvPlalistName;
		TextView tvSubPlalistName;
	}

}

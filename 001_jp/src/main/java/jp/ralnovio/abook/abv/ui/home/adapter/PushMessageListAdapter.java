/*
 * Shows push messages as rows with the project name, send time, message text and a detail button.
 * A tap on the button passes that row's PushMessageDto to a registered listener. getView reuses
 * inflated rows through a ViewHolder stored as the view tag, and settingDisplay fills in the
 * fields. setItem swaps the whole backing list and asks for a redraw. The click handler calls
 * whichever listener setAdapterListener last stored.
 */
package jp.ralnovio.abook.abv.ui.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import jp.ralnovio.abook.abv.bl.dto.PushMessageDto;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.adf.util.DateTimeUtil;

public class PushMessageListAdapter extends BaseAdapter {

	private static final String TAG = PushMessageListAdapter.class
			.getSimpleName();

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Package-private, and replaced as a whole by setItem.
	 */
	List<PushMessageDto> mListItem;

	/**
	 * Callback that receives the message whose detail button was tapped.
	 */
	public interface PushMessageListAdapterListener {
		void onDetailView(PushMessageDto pushMessageDto);
	}

	private PushMessageListAdapterListener listener;

	public PushMessageListAdapter(Context context,
			List<PushMessageDto> listItem) {
		mContext = context;
		mListItem = listItem;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mListItem.size();
	}

	@Override
	public PushMessageDto getItem(int position) {
		return mListItem.get(position);
	}

	/**
	 * Stores the new list reference as given. notifyDataSetChanged makes the ListView query
	 * getCount and getView again.
	 */
	public void setItem(List<PushMessageDto> items) {
		mListItem = items;
		notifyDataSetChanged();
	}
	
	@Override
	public long getItemId(int position) {
		// The row id is the message's own pushMessageId, so it follows the message rather than its
		// position in the list.
		return mListItem.get(position).pushMessageId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			// The parent is passed with attachToRoot false. The row's layout params from XML then
			// apply, and the ListView attaches the view itself.
			convertView = mInflater.inflate(R.layout.item_push_message_list,
					parent, false);

			viewHolder = new ViewHolder();
			viewHolder.projectNameTextView = (TextView) convertView
					.findViewById(R.id.tv_project_name);
			viewHolder.sendDateTextView = (TextView) convertView
					.findViewById(R.id.tv_send_date);
			viewHolder.messageTextView = (TextView) convertView
					.findViewById(R.id.tv_message);
			viewHolder.detailButton = (Button) convertView
					.findViewById(R.id.btn_detail);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		settingDisplay(viewHolder, getItem(position));

		return convertView;
	}

	private void settingDisplay(final ViewHolder viewHolder,
			final PushMessageDto pushMessageDto) {
		// For a null entry no view is touched, so a recycled row keeps what it showed before.
		if (pushMessageDto != null) {
			// プロジェクト名
			viewHolder.projectNameTextView.setText(pushMessageDto.projectName);

			// 送信日
			viewHolder.sendDateTextView.setText(DateTimeUtil.toString(
					pushMessageDto.pushSendDate, "yyyy/MM/dd HH:mm"));

			// プッシュメッセージ
			viewHolder.messageTextView
					.setText(pushMessageDto.pushMessage);

			// The label is set again on every bind, together with the read-state background below.
			viewHolder.detailButton.setText(mContext
					.getString(R.string.detail));
			// A read message gets the plain background; an unread one gets the background with a
			// badge.
			if (pushMessageDto.readingFlg) {
				viewHolder.detailButton
						.setBackgroundResource(R.drawable.btn_detail);
			} else {
				viewHolder.detailButton
						.setBackgroundResource(R.drawable.btn_detail_with_badge);
			}
			// Calling findViewById on the button matches its own id and returns the button itself.
			// The click listener is replaced on every bind so that a recycled row opens the
			// message it shows now.
			viewHolder.detailButton.findViewById(R.id.btn_detail)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.onDetailView(pushMessageDto);
						}
					});
		}
	}

	public void setAdapterListener(PushMessageListAdapterListener listener) {
		this.listener = listener;
	}

	private class ViewHolder {
		TextView projectNameTextView;
		TextView sendDateTextView;
		TextView messageTextView;
		Button detailButton;
	}
}

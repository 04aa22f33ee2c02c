/*
 * Lists contracts, each with an on/off switch, so the user can choose per contract whether to
 * receive push messages. The constructor changes every receivePushMessage of 0 to 2. After that an
 * item holds 1 for on, while 2 or any other value shows as off. The adapter edits the caller's
 * ContractDto objects in place: flipping a switch writes straight into the item. The code that
 * passed the list reads the user's choices back from those same objects.
 */
package jp.ralnovio.abook.abv.ui.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import jp.ralnovio.abook.abv.bl.dto.ContractDto;
import jp.ralnovio.abook.abv.launcher.android.R;

public class PushMessageContractListAdapter extends BaseAdapter {
	/**
	 * Public, and the same list object the caller passed in. Items are changed in place rather
	 * than copied.
	 */
	public List<ContractDto> listItem;
	private LayoutInflater inflater;
	private Context context;

	public PushMessageContractListAdapter(Context context,
			List<ContractDto> listItem) {
		this.context = context;
		this.listItem = listItem;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Runs once at construction, so a value of 0 seen later would stay as it is until a new
		// adapter is built.
		for (ContractDto contractDto : listItem) {
			if (contractDto.receivePushMessage.intValue() == 0) {
				// 未設定の場合はプッシュメッセージを受信しない
				contractDto.receivePushMessage = 2;
			}
		}

	}

	@Override
	public int getCount() {
		return listItem.size();
	}

	@Override
	public Object getItem(int position) {
		return listItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A new row is inflated only when there is no recycled view. Its two child views are
		// cached in a ViewHolder tag so later binds skip the lookups.
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.item_push_message_contract, null);
			viewHolder = new ViewHolder();
			viewHolder.tvContractName = (TextView) convertView
					.findViewById(R.id.tv_contract_name);
			viewHolder.swContract = (Switch) convertView
					.findViewById(R.id.sw_contract);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		final ContractDto contractDto = listItem.get(position);

		// 会社名[サイトID-契約ID]
		viewHolder.tvContractName.setText(contractDto.companyName + "[" + contractDto.siteId + "-" + contractDto.contractId +"]");
		
		// The listener has to be replaced before setChecked below. A recycled switch still holds
		// the previous row's listener, and setChecked fires it, so that row's ContractDto would be
		// overwritten with this row's state.
		viewHolder.swContract.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					contractDto.receivePushMessage = 1;
				} else {
					contractDto.receivePushMessage = 2;
				}
			}
		});
		
		// Only 1 turns the switch on; 2 and every other value leave it off.
		if (1 == contractDto.receivePushMessage.intValue()) {
			viewHolder.swContract.setChecked(true);
		} else {
			viewHolder.swContract.setChecked(false);
		}
		return convertView;
	}

	private static class ViewHolder {
		TextView tvContractName;
		Switch swContract;
	}
}

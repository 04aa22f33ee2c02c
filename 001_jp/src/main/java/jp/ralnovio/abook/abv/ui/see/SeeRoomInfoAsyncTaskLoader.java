/*
 * Background loader that fetches the room list through the inherited seeModeManager. On success it
 * stamps the current time in SeePreferenceHelper as the room list's last-update time. An
 * AcmsException or NetworkDisconnectedException shows an error dialog instead of propagating.
 */
package jp.ralnovio.abook.abv.ui.see;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.client.json.see.SeeRoomInforJSON;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.see.helper.AbstractAsyncTaskLoader;
import jp.ralnovio.adf.util.DateTimeUtil;

public class SeeRoomInfoAsyncTaskLoader extends
		AbstractAsyncTaskLoader<List<SeeRoomInforJSON.SeeRoomDto>> {
	private static final String TAG = SeeRoomInfoAsyncTaskLoader.class.getSimpleName();

	public SeeRoomInfoAsyncTaskLoader(Context context) {
		super(context);
	}

	@Override
	public List<SeeRoomInforJSON.SeeRoomDto> loadInBackground() {
		
		// This empty list is what gets returned when either caught exception occurs.
		List<SeeRoomInforJSON.SeeRoomDto> seeRoomList = new ArrayList<SeeRoomInforJSON.SeeRoomDto>();
		
		try {
			seeRoomList = seeModeManager.getSeeRoomList();
			// Runs only after getSeeRoomList succeeds, so a failed fetch keeps the previous
			// timestamp. The time is formatted as year-month-day hour:minute:second on a 24-hour
			// clock.
			setLastUpdateDate(DateTimeUtil.toString(new Date(), "yyyy-MM-dd HH:mm:ss"));
			
		} catch(AcmsException e) {
			showErrorDialog(R.string.L120);
		} catch (NetworkDisconnectedException e) {
			showErrorDialog(R.string.msg_network_offline);
		} 
		
		return seeRoomList;
	}
	

	/**
	 * 最終更新日時を記録する
	 * @param updateDate - 最終更新日時
	 */
	private void setLastUpdateDate(String updateDate) {
		SeePreferenceHelper.getInstance().setSeeRoomListInforLastUpdateTime(
				updateDate);
	}
}

/*
 * Background loader that syncs user and group data incrementally. It passes the stored last-update
 * date to seeModeManager.saveSeeInfor and stores the date that call returns. It then builds a list
 * of the root group's users followed by its groups. A sync failure shows an error dialog, but the
 * list is still built afterwards.
 */
package jp.ralnovio.abook.abv.ui.see;

import android.content.Context;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.see.helper.AbstractAsyncTaskLoader;

public class SeeUserGroupInforAsyncTaskLoader extends AbstractAsyncTaskLoader<List<SeeInforDto>>{
	
	private static final String TAG = SeeUserGroupInforAsyncTaskLoader.class.getSimpleName();
	
	public SeeUserGroupInforAsyncTaskLoader(Context context) {
		super(context);
	}
	
	@Override
	public List<SeeInforDto> loadInBackground() {
		
		final String lastUpdated = getLastUpdateDate();
		
		try {
			String newLastUpdateDate = seeModeManager.saveSeeInfor(lastUpdated);
			// Skipped when saveSeeInfor throws, so the stored date stays unchanged and the next
			// load resends the old date.
			setLastUpdateDate(newLastUpdateDate);
			
		} catch (AcmsException e) {
			Logger.e(TAG, e);
			showErrorDialog(R.string.L120);
		} catch (NetworkDisconnectedException e) {
			showErrorDialog(R.string.msg_network_offline);
		}
		
		// Reached on both the success and the failure paths.
		return getTargetList();
	}
	
	/**
	 * ルートのグループ情報からユーザ、グループの情報を取得する
	 */
	private List<SeeInforDto> getTargetList() {
		
		final int groupId = seeModeManager.getRootGroupId();
		final List<SeeInforDto> list = seeModeManager.getUserTargetDto(groupId);
		final List<SeeInforDto> groupList = seeModeManager.getGroupTargetDto(groupId);
		// Appends the groups after the users, so users come first; this changes the list that
		// getUserTargetDto returned.
		list.addAll(groupList);
		return list;
	}
	
	/**
	 * ユーザ、グループ情報の最終更新日時
	 * @return - 最終更新日時
	 */
	private String getLastUpdateDate() {
		return SeePreferenceHelper.getInstance().getSeeUserGroupLastUpdateDate();
	}
	
	/**
	 * ユーザ、グループ情報の最終更新日時を記録する
	 * @param updateDate - 最終更新日時
	 */
	private void setLastUpdateDate(String updateDate) {
		SeePreferenceHelper.getInstance().setSeeUserGroupLastUpdateDate(
				updateDate);
	}
}

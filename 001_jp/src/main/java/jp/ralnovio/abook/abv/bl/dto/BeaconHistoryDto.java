/*
 * Row object for a beacon history record keyed by beaconHistoryId, storing a major and minor value
 * with insert and update timestamps.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.Date;

public class BeaconHistoryDto extends AbstractDto {

	/** 主キー */
	public int beaconHistoryId;
	/** メジャー */
	public int major;
	/** マイナー */
	public int minor;
	/** 登録日時*/
	public Date insertDate;
	/** 更新日時*/
	public Date updateDate;

	public BeaconHistoryDto() {
	}

	@Override
	public String[] getKeyValues() {
		return new String[] { beaconHistoryId + "" };
	}

	@Override
	public Object[] getInsertValues() {
		return new Object[] { beaconHistoryId, major, minor, insertDate, updateDate };
	}

	@Override
	public Object[] getUpdateValues() {
		// Only the update timestamp and the major and minor values are written on update; the row
		// is found through getKeyValues.
		return new Object[] { updateDate, major, minor };
	}
}

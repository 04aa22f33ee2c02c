/*
 * Holds service options in m_service_option as an id, a name, a display name and a text value. The
 * stored set is replaced by calling deleteServiceOptions and then insertServiceOptions. Reads
 * return either the whole list in id order or one option by id.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.ServiceOptionDto;

/**
 * サービスオプション（m_service_option）のDAO
 */
public class ServiceOptionDao extends AbstractDao {

	ServiceOptionDao() {
	}

	@Override
	protected ServiceOptionDto convert(Cursor cursor) {
		ServiceOptionDto dto = new ServiceOptionDto();

		int idx = cursor.getColumnIndex("service_option_id");
		// Each field is copied only when its column was selected.
		if (idx != -1) dto.serviceOptionId = cursor.getInt(idx);

		idx = cursor.getColumnIndex("service_option_name");
		if (idx != -1) dto.serviceOptionName = cursor.getString(idx);

		idx = cursor.getColumnIndex("service_option_disp_name");
		if (idx != -1) dto.serviceOptionDispName = cursor.getString(idx);

		idx = cursor.getColumnIndex("val");
		if (idx != -1) dto.val = cursor.getString(idx);

		return dto;
	}

	public List<ServiceOptionDto> getServiceOptions() {
		return rawQueryGetDtoList("select * from m_service_option order by service_option_id", null, ServiceOptionDto.class);
	}

	/**
	 * @return 指定したIDのサービスオプション、無い場合null
	 */
	public ServiceOptionDto getServiceOptionFromId(int serviceOptionId) {
		return rawQueryGetDto("select * from m_service_option where service_option_id=?", new String[]{serviceOptionId + ""}, ServiceOptionDto.class);
	}

	public void insertServiceOptions(List<ServiceOptionDto> serviceOptionList) {
		// Passes the whole list to the list form of insert in AbstractDao, and each DTO supplies
		// its four values in column order.
		insert("insert into m_service_option (service_option_id, service_option_name, service_option_disp_name, val) values (?,?,?,?)", serviceOptionList);
	}

	public void deleteServiceOptions() {
		// Null where and arguments delete every option row.
		delete("m_service_option", null, null);
	}
}

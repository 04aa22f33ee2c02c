/*
 * Maps rows of t_playlist to PlaylistDto objects and back, with playlist_id as the key. Reads go
 * through convert, which fills only the fields whose columns the cursor carries. Writes take their
 * bind arguments from the DTO's getInsertValues, getUpdateValues and getKeyValues, so those arrays
 * must list values in the same order as the column lists in the SQL here.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.PlaylistDto;
import jp.ralnovio.adf.util.DateTimeUtil;

/**
 * プレイリストデータを操作するDao<br />
 * 1レコードの詳細情報を取得して返す
 * 
 */
public class PlaylistDao extends AbstractDao {

	/**
	 * cosntructor
	 */
	PlaylistDao() {
		super();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected PlaylistDto convert(Cursor cursor) {
		// データセット
		PlaylistDto dto = new PlaylistDto();

		int colIndex;

		// Each column is looked up by name and skipped when getColumnIndex returns -1, so a query
		// that selects only some columns leaves the other fields at their defaults.
		colIndex = cursor.getColumnIndex("playlist_id");
		if (colIndex != -1) {
			dto.playlistId = cursor.getInt(colIndex);
		}
		colIndex = cursor.getColumnIndex("playlist_name");
		if (colIndex != -1) {
			dto.playlistName = cursor.getString(colIndex);
		}
		colIndex = cursor.getColumnIndex("update_date");
		if (colIndex != -1) {
			// update_date is stored as text in the "yyyy-MM-dd HH:mm:ss" form and read as a UTC
			// time.
			dto.updateDate = DateTimeUtil.toDate(cursor.getString(colIndex),
					"UTC", "yyyy-MM-dd HH:mm:ss");
		}
		colIndex = cursor.getColumnIndex("display_telop");
		if (colIndex != -1) {
			dto.displayTelop = toBool(cursor.getInt(colIndex));
		}
		colIndex = cursor.getColumnIndex("telop_speed");
		if (colIndex != -1) {
			dto.telopSpeed = cursor.getInt(colIndex);
		}
		colIndex = cursor.getColumnIndex("display_weather_forecast");
		if (colIndex != -1) {
			dto.displayWeatherForecast = toBool(cursor.getInt(colIndex));
		}

		return dto;
	}

	/**
	 * プレイリストを参照する
	 * 
	 * @param playlistId
	 * @return
	 */
	public PlaylistDto getPlaylist(int playlistId) {
		PlaylistDto dto = rawQueryGetDto(
				"select * from t_playlist where playlist_id=?",
				new String[] { playlistId + "" }, PlaylistDto.class);
		return dto;
	}

	/**
	 * プレイリストを挿入する
	 * 
	 * @param dto
	 */
	public void insert(PlaylistDto dto) {
		insert(
				"insert into t_playlist (playlist_id, playlist_name, update_date, telop_speed, display_telop, display_weather_forecast) values (?,?,?,?,?,?)",
				dto.getInsertValues());
	}

	/**
	 * プレイリストを更新する
	 * 
	 * @param dto
	 * @return 処理に成功したかどうか
	 */
	public boolean update(final PlaylistDto dto) {
		long result = update(
				"update t_playlist set playlist_name=?, update_date=?, telop_speed = ?, display_telop = ?, display_weather_forecast = ? where playlist_id=?",
				dto.getUpdateValues());

		// A count of zero means no row had that playlist_id, and that is reported as false.
		return result > 0;
	}

	/**
	 * プレイリストを削除する
	 * 
	 * @param dto
	 */
	public boolean delete(PlaylistDto dto) {
		long result = delete("t_playlist", "playlist_id=?", dto.getKeyValues());

		return result > 0;
	}

	/**
	 * 全てのプレイリストを削除する
	 * 
	 */
	public void deleteAll() {
		// A null where clause with null arguments removes every row of t_playlist.
		delete("t_playlist", null, null);
	}
}

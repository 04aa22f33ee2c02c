/*
 * Reads and writes t_playlist_detail rows as PlaylistDetailDto objects, each row keyed by the pair
 * playlist_id and list_order. convert fills fields only for columns present in the cursor. Lookups
 * bind the key values as strings, and writes draw their bind arrays from the DTO, whose order must
 * match the column lists in the SQL. deleteByContentId also clears the t_interactive_info rows
 * tied to each matching detail before it removes the details themselves.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.PlaylistDetailDto;

/**
 * プレイリスト詳細データを操作するDao<br />
 * 複数レコードをリストで取得し返す
 * 
 */
public class PlaylistDetailDao extends AbstractDao {

	/** 構築子 */
	PlaylistDetailDao() {
		super();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected PlaylistDetailDto convert(Cursor cursor) {
		// データセット
		PlaylistDetailDto dto = new PlaylistDetailDto();

		int colIndex;

		// A column absent from the result (index -1) leaves its field at the default value.
		colIndex = cursor.getColumnIndex("playlist_id");
		if (colIndex != -1) {
			dto.playlistId = cursor.getInt(colIndex);
		}
		colIndex = cursor.getColumnIndex("list_order");
		if (colIndex != -1) {
			dto.listOrder = cursor.getInt(colIndex);
		}
		colIndex = cursor.getColumnIndex("content_id");
		if (colIndex != -1) {
			// content_id is read as a long, unlike the int key columns.
			dto.contentId = cursor.getLong(colIndex);
		}
		colIndex = cursor.getColumnIndex("slide");
		if (colIndex != -1) {
			dto.slide = cursor.getInt(colIndex);
		}
		colIndex = cursor.getColumnIndex("stay");
		if (colIndex != -1) {
			dto.stay = cursor.getInt(colIndex);
		}

		colIndex = cursor.getColumnIndex("telop_speed");
		if (colIndex != -1) {
			dto.telopSpeed = cursor.getInt(colIndex);
		}
		colIndex = cursor.getColumnIndex("display_telop_status");
		if (colIndex != -1) {
			dto.displayTelopStatus = cursor.getInt(colIndex);
		}
		colIndex = cursor.getColumnIndex("weather_forecast_status");
		if (colIndex != -1) {
			dto.weatherForecastStatus = cursor.getInt(colIndex);
		}

		return dto;
	}

	/**
	 * プレイリスト詳細データを参照する
	 * 
	 * @param playlistId
	 *            プレイリストID
	 * @param listOrder
	 *            リスト表示順
	 * @return PlaylistDetailDto データ。参照できない場合はnull。
	 */
	public PlaylistDetailDto getPlaylistDetail(int playlistId, int listOrder) {
		PlaylistDetailDto dto = rawQueryGetDto(
				"select * from t_playlist_detail where playlist_id=? and list_order=?",
				new String[] { playlistId + "", listOrder + "" }, PlaylistDetailDto.class);
		return dto;
	}

	/**
	 * プレイリストIDによってプレイリスト詳細データを参照する
	 * 
	 * @param playlistId
	 *            プレイリストID
	 * @return List 一つのプレイリストIDに従うPlaylistDetailDto のリスト
	 */
	public List<PlaylistDetailDto> findByPlaylistId(int playlistId) {
		// Rows come back sorted by list_order ascending, so the list follows the playlist's
		// sequence.
		List<PlaylistDetailDto> list = rawQueryGetDtoList(
				"select * from t_playlist_detail where playlist_id=? order by list_order asc",
				new String[] { playlistId + "" }, PlaylistDetailDto.class);
		return list;
	}

	/**
	 * プレイリスト詳細を挿入する
	 * 
	 * @param dto
	 */
	public void insert(PlaylistDetailDto dto) {
		insert(
				"insert into t_playlist_detail (playlist_id, list_order, content_id, slide, stay, telop_speed, display_telop_status, weather_forecast_status) values (?,?,?,?,?, ?, ?, ?)",
				dto.getInsertValues());
	}

	/**
	 * プレイリスト詳細を更新する
	 * 
	 * @param dto
	 * @return 処理に成功したかどうか
	 */
	public boolean update(final PlaylistDetailDto dto) {
		// getUpdateValues must end with playlist_id and then list_order, after the six set values,
		// to match the where clause.
		long result = update(
				"update t_playlist_detail set content_id=?, slide=?, stay=?, telop_speed = ? , display_telop_status = ? , weather_forecast_status = ? where playlist_id=? and list_order=?",
				dto.getUpdateValues());

		return result > 0;
	}

	/**
	 * プレイリスト詳細を削除する
	 * 
	 * @param dto
	 */
	public boolean delete(PlaylistDetailDto dto) {
		long result = delete("t_playlist_detail",
				"playlist_id=? and list_order=?", dto.getKeyValues());

		return result > 0;
	}

	/**
	 * 全てのプレイリスト詳細を削除する
	 * 
	 */
	public void deleteAll() {
		delete("t_playlist_detail", null, null);
	}

	/**
	 * コンテントIDからプレイリスト詳細を削除する
	 * 
	 * @param contentId
	 *            コンテントID
	 * @return 削除できたかどうか
	 */
	public boolean deleteByContentId(long contentId) {
		boolean ret = false;

		// The details are fetched first because t_interactive_info is keyed by playlist_id and
		// list_order, not by content_id; deleting the details first would lose those keys.
		List<PlaylistDetailDto> list = rawQueryGetDtoList(
				"select * from t_playlist_detail where content_id=?",
				new String[] { contentId + "" }, PlaylistDetailDto.class);

		for (PlaylistDetailDto p : list) {
			// For example, a content used at order 2 of playlist 5 removes the t_interactive_info
			// rows with playlist_id 5 and list_order 2.
			delete("t_interactive_info", "playlist_id=? and list_order=?",
					new String[] { p.playlistId + "", p.listOrder + "" });
		}

		long result = delete("t_playlist_detail", "content_id=?",
				new String[] { contentId + "" });

		// The result reflects only the t_playlist_detail delete; the t_interactive_info deletes
		// above do not affect it.
		ret = result > 0;

		return ret;
	}
}

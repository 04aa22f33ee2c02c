/*
 * Playlist header keyed by playlistId, with name, update time, and telop and weather display
 * settings. The detail list and the decoded telop image are not written into the arrays.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.Date;
import java.util.List;

public class PlaylistDto extends AbstractDto {
    public int playlistId;
    public String playlistName;
    public Date updateDate;
    public int telopSpeed;
    public boolean displayTelop;
    public boolean displayWeatherForecast;
    public List<PlaylistDetailDto> plsylistDetailList;
    public String decodedTelopImage; //Telop画像1つ目をデコードした物

    @Override
    public Object[] getInsertValues() {
        return new Object[]{playlistId, playlistName, updateDate, telopSpeed, displayTelop, displayWeatherForecast};
    }

    @Override
    public Object[] getUpdateValues() {
        // playlistId moves from first to last, after the five changeable values.
        return new Object[]{playlistName, updateDate, telopSpeed, displayTelop, displayWeatherForecast, playlistId};
    }

    @Override
    public String[] getKeyValues() {
        return new String[]{("" + playlistId)};
    }
}

/*
 * One playlist entry, identified by playlistId plus listOrder, with its display settings. The
 * linked content, interactive links, parent playlist, decoded telop image and the two UI flags are
 * never placed in the arrays.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.List;

public class PlaylistDetailDto extends AbstractDto {
    public int playlistId;
    public int listOrder;
    public long contentId;
    public int slide;
    public int stay;
    public int telopSpeed;
    public int displayTelopStatus;
    public int weatherForecastStatus;
    public ContentDto content;
    public List<InteractiveInfoDto> interactiveInfoList;
    public PlaylistDto playlist;

    public String decodedTelopImage; //Telop画像1つ目をデコードした物

    public boolean showPlaylistNameFlg = false;
    public boolean readyToPlay = false;

    @Override
    public Object[] getInsertValues() {
        return new Object[]{playlistId, listOrder, contentId, slide, stay, telopSpeed, displayTelopStatus, weatherForecastStatus};
    }

    @Override
    public Object[] getUpdateValues() {
        // Puts the six settings first and the two key parts last, in the same order as
        // getKeyValues.
        return new Object[]{contentId, slide, stay, telopSpeed, displayTelopStatus, weatherForecastStatus, playlistId, listOrder};
    }

    @Override
    public String[] getKeyValues() {
        return new String[]{("" + playlistId), ("" + listOrder)};
    }
}

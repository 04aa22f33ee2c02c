/*
 * Parses a schedule response in three passes: schedules, then playlists, then contents, and each
 * pass fills its own list. Each playlist's contents become detail rows linked back to it by
 * playlistId, and each content's interactive entries are linked by playlistId and listOrder. The
 * weather setting from ABVDataCache is read once and can switch off the weather display at both
 * the playlist and detail level. Each list is recreated by parse, so values from a previous parse
 * are not kept.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json;

import java.util.ArrayList;

import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.util.JsonUtil;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.InteractiveInfoDto;
import jp.ralnovio.abook.abv.bl.dto.PlaylistDetailDto;
import jp.ralnovio.abook.abv.bl.dto.PlaylistDto;
import jp.ralnovio.abook.abv.bl.dto.ScheduleDto;
import jp.ralnovio.adf.util.DateTimeUtil;

import org.json.adf.JSONArray;
import org.json.adf.JSONObject;

public class ScheduleJSON extends AcmsCommonJSON {

    /**
     * スケジュールリスト <br>
     */
    public final static String ScheduleList = "scheduleList";
    public final static String Start = "start";
    public final static String End = "end";
    public final static String PlayListIds = "playListIds";
    /**
     * デフォルトの配信スケジュール<br>
     */
    public final static String DefaultScheduleFlag = "defaultScheduleFlag";

    /**
     * プレイリスト <br>
     */
    public final static String PlayList = "playList";
    public final static String PlayListId = "playListId";
    public final static String PlayListName = "playListName";
    public final static String Contents = "contents";
    /**
     * アップデート日時 <br>
     */
    public final static String UpdateDate = "updateDate";

    /**
     * テロップ用画像<br>
     * 無い場合または空の場合はテロップを表示しない
     */
    public final static String TelopImage = "telopImage";
    /**
     * テロップ用画像スピード<br>
     */
    public final static String TelopSpeed = "telopSpeed";
    public final static String ShowWeather = "showWeather";

    /**
     * コンテンツID <br>
     */
    public final static String ContentId = "contentId";
    /**
     * コンテンツ名 <br>
     */
    public final static String ContentName = "contentName";
    /**
     * コンテンツ表示スライド時間（秒）<br>
     */
    public final static String Sliede = "slide";
    /**
     * 滞在時間（秒）<br>
     */
    public final static String Stay = "stay";
    /**
     * ファイルの表示順 <br>
     */
    public final static String DispOrder = "dispOrder";
    /**
     * 契約コンテンツID
     */
    public final static String ContractContentId = "contractContentId";
    /**
     * インタラクティブ情報<br>
     * 連動コンテンツ情報
     */
    public final static String InteractiveInfo = "interactiveInfo";
    public final static String DstContentId = "dstContentId";
    public final static String Mapping = "mapping";

    /**
     * スケジュールID <br>
     */
    public final static String ScheduleId = "scheduleId";

    /**
     * コンテンツリスト<br>
     */
    public final static String ContentList = "contentList";

    /**
     * スケジュールリスト
     */
    public ArrayList<ScheduleDto> scheduleList;
    /**
     * The playlist, detail and interactive-info lists are rebuilt together in the playlist pass.
     * The interactive rows refer to detail rows through playlistId and listOrder.
     */
    public ArrayList<PlaylistDto> playlistList;
    public ArrayList<PlaylistDetailDto> playlistDetailList;
    public ArrayList<InteractiveInfoDto> interactiveInfoList;
    public ArrayList<ContentDto> contentList;

    public ScheduleJSON(String jsonText) throws AcmsException {
        super(jsonText);
    }

    /**
     * All three top-level arrays are read with getJSONArray and no has check.
     */
    @Override
    protected void parse(JSONObject obj) {
        /**
         * スケジュールリスト
         */
        JSONArray schedules = obj.getJSONArray(ScheduleList);
        scheduleList = new ArrayList<ScheduleDto>();
        for (int jdx = 0; jdx < schedules.length(); ++jdx) {
            JSONObject sched = schedules.getJSONObject(jdx);
            ScheduleDto scheduleDto = new ScheduleDto();
            // Date型にする
            scheduleDto.start = DateTimeUtil.toDate(sched.getString(Start), "yyyy/MM/dd HH:mm:ss");
            scheduleDto.end = DateTimeUtil.toDate(sched.getString(End), "yyyy/MM/dd HH:mm:ss");
            scheduleDto.defaultScheduleFlag = JsonUtil.getInt(sched, DefaultScheduleFlag) != 0;
            // Only the first two IDs are kept. For example, [4,7,9] gives playlistId 4 and
            // subPlaylistId 7, and 9 is ignored. An empty array leaves both IDs at their defaults.
            JSONArray playListIds = sched.getJSONArray(PlayListIds);
            for (int cijdx = 0; cijdx < playListIds.length(); ++cijdx) {
                if (cijdx == 0) {
                    scheduleDto.playlistId = playListIds.getInt(cijdx);
                } else if (cijdx == 1) {
                    scheduleDto.subPlaylistId = playListIds.getInt(cijdx);
                }
            }
            scheduleList.add(scheduleDto);
        }
        /**
         * プレイリスト
         */
        JSONArray playList = obj.getJSONArray(PlayList);
        playlistList = new ArrayList<PlaylistDto>();
        playlistDetailList = new ArrayList<PlaylistDetailDto>();
        interactiveInfoList = new ArrayList<InteractiveInfoDto>();
        // Read once before the loop, and applied to every playlist and every content below.
        boolean isUseWeather = ABVDataCache.getInstance().serviceOption.isUseWeatherForecast();
        for (int pidx = 0; pidx < playList.length(); ++pidx) {
            JSONObject plist = playList.getJSONObject(pidx);
            // プレイリスト
            PlaylistDto playlistDto = new PlaylistDto();
            playlistDto.playlistId = plist.getInt(PlayListId);
            playlistDto.playlistName = plist.getString(PlayListName);
            playlistDto.updateDate = DateTimeUtil.toDate(plist.getString(UpdateDate), "yyyy-MM-dd HH:mm:ss");
            // テロップ
            if (plist.has(TelopImage) && !plist.getString(TelopImage).isEmpty()) {
                playlistDto.telopSpeed = plist.getInt(TelopSpeed);
                playlistDto.displayTelop = true;
                playlistDto.decodedTelopImage = plist.getString(TelopImage);
            } else {
                playlistDto.displayTelop = false;
            }
            // 天気
            if (plist.has(ShowWeather)) {
                // A nonzero showWeather turns the forecast on, unless the service option disables
                // weather overall.
                playlistDto.displayWeatherForecast = plist.getInt(ShowWeather) != 0;
                if (!isUseWeather) {
                    playlistDto.displayWeatherForecast = false;
                }
            } else {
                playlistDto.displayWeatherForecast = false;
            }
            JSONArray contents = plist.getJSONArray(Contents);
            for (int cidx = 0; cidx < contents.length(); ++cidx) {
                JSONObject cont = contents.getJSONObject(cidx);
                // プレイリスト詳細
                PlaylistDetailDto playlistDetaiDto = new PlaylistDetailDto();
                // The detail row takes its parent's playlistId, and its display order becomes
                // listOrder.
                playlistDetaiDto.playlistId = playlistDto.playlistId;
                playlistDetaiDto.listOrder = cont.getInt(DispOrder);
                playlistDetaiDto.contentId = cont.getLong(ContentId);
                playlistDetaiDto.slide = cont.getInt(Sliede);
                playlistDetaiDto.stay = cont.getInt(Stay);
                // テロップ
                if (cont.has(TelopImage)) {
                    if (cont.getString(TelopImage).isEmpty()) {
                        playlistDetaiDto.displayTelopStatus = 1;
                    } else {
                        playlistDetaiDto.displayTelopStatus = 2;
                        playlistDetaiDto.telopSpeed = cont.getInt(TelopSpeed);
                        playlistDetaiDto.decodedTelopImage = cont.getString(TelopImage);
                    }
                } else {
                    playlistDetaiDto.displayTelopStatus = 0;
                }
                // 天気
                if (cont.has(ShowWeather)) {
                    if (cont.getInt(ShowWeather) == 0) {
                        playlistDetaiDto.weatherForecastStatus = 1;
                    } else {
                        playlistDetaiDto.weatherForecastStatus = 2;
                    }
                    if (!isUseWeather) {
                        playlistDetaiDto.weatherForecastStatus = 0;
                    }
                } else {
                    playlistDetaiDto.weatherForecastStatus = 0;
                }
                playlistDetailList.add(playlistDetaiDto);

                // Every content must carry an interactiveInfo array, even an empty one. Each entry
                // is tied to the content by playlistId and listOrder.
                JSONArray infos = cont.getJSONArray(InteractiveInfo);
                for (int iidx = 0; iidx < infos.length(); ++iidx) {
                    JSONObject info = infos.getJSONObject(iidx);
                    InteractiveInfoDto interactiveInfoDto = new InteractiveInfoDto();
                    interactiveInfoDto.playlistId = playlistDetaiDto.playlistId;
                    interactiveInfoDto.listOrder = playlistDetaiDto.listOrder;
                    interactiveInfoDto.dstContentId = info.getLong(DstContentId);
                    String mapping = info.getString(Mapping);
                    // JSONのmappingに有効な情報がある場合は設定する
                    // 1-3:5-7みたいな形式のJSONが密かに飛んで来るので面倒でも分解して在るなしチェックをする様に
                    String[] pageinfo = mapping.split(":");
                    if (pageinfo.length >= 2) {
                        // 比較元ページ
                        String[] fromPage = pageinfo[0].split("-");
                        if (fromPage.length >= 2) {
                            interactiveInfoDto.pageFrom = Integer.parseInt(fromPage[0]);
                            interactiveInfoDto.pageTo = Integer.parseInt(fromPage[1]);
                        } else if (fromPage.length == 1) {
                            interactiveInfoDto.pageFrom = Integer.parseInt(fromPage[0]);
                            interactiveInfoDto.pageTo = Integer.parseInt(fromPage[0]);
                        }
                        // 比較先ページ
                        String[] dstPage = pageinfo[1].split("-");
                        if (dstPage.length >= 2) {
                            interactiveInfoDto.dstPageFrom = Integer.parseInt(dstPage[0]);
                            interactiveInfoDto.dstPageTo = Integer.parseInt(dstPage[1]);
                        } else if (dstPage.length >= 1) {
                            interactiveInfoDto.dstPageFrom = Integer.parseInt(dstPage[0]);
                            interactiveInfoDto.dstPageTo = Integer.parseInt(dstPage[0]);
                        }
                    }
                    // The entry is added even when the mapping held no usable pages.
                    interactiveInfoList.add(interactiveInfoDto);
                }
            }
            // The playlist is added only after all of its contents and interactive entries have
            // been processed.
            playlistList.add(playlistDto);
        }

        /**
         * コンテンツリスト
         */
        JSONArray content = obj.getJSONArray(ContentList);
        // Each content row carries only its ID, name and contract content ID. No other ContentDto
        // field is set here.
        contentList = new ArrayList<ContentDto>();
        for (int jdx = 0; jdx < content.length(); ++jdx) {
            JSONObject cont = content.getJSONObject(jdx);
            ContentDto contentDto = new ContentDto();

            contentDto.contentId = cont.getLong(ContentId);
            contentDto.contentName = cont.getString(ContentName);
            contentDto.contractContentId = cont.getInt(ContractContentId);

            // リストに追加
            contentList.add(contentDto);
        }
    }

}

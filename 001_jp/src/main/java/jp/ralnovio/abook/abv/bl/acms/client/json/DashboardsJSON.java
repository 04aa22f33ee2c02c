/*
 * Parses the dashboard list into DashboardDto objects, reading each entry's type, status, display
 * order and optional genre id. It does not call super.parse, so httpStatus and presentTime are
 * left unset for this reply.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json;

import java.util.ArrayList;

import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;
import jp.ralnovio.abook.abv.bl.dto.DashboardDto;

import org.json.adf.JSONArray;
import org.json.adf.JSONObject;

/**
 ダッシュボードレスポンスJSON
 */
public class DashboardsJSON extends AcmsCommonJSON {

    public static final String DashboardList = "dashboardList";
    public static final String Type = "type";
    public static final String Status = "status";
    public static final String DispOrder = "dispOrder";
    public static final String GenreId = "genreId";

    public ArrayList<DashboardDto> dashboardList;

    public DashboardsJSON(String jsonString) throws AcmsException {
        super(jsonString);
    }

    @Override
    protected void parse(JSONObject jsonObject) throws JSONValidationException {
        // dashboardList is required; a missing key aborts the parse.
        if (!jsonObject.has(DashboardList)) {
            throw new JSONValidationException(jsonObject.toString(), String.format("%s property not found.", DashboardList));
        }

        JSONArray dashboards = jsonObject.getJSONArray(DashboardList);
        int count = dashboards.length();
        dashboardList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            JSONObject dashboard = dashboards.getJSONObject(i);

            // type, status and dispOrder are required for every entry, so one incomplete entry
            // fails the whole reply instead of being skipped.
            String type = getString(dashboard, Type);
            int status = getInt(dashboard, Status);
            int dispOrder = getInt(dashboard, DispOrder);
            // genreIdは返ってこない場合もあるので、デフォルトで-1を指定
            int genreId = -1;
            if (dashboard.has(GenreId)) {
                genreId = getInt(dashboard, GenreId);
            }
            // Entries are kept in the order the server sent them; dispOrder is stored but not used
            // for sorting here.
            dashboardList.add(new DashboardDto(type, status, dispOrder, genreId));
        }

    }
}

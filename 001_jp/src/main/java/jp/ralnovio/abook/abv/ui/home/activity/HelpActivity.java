/*
 * Shows a help screen whose content is picked by the integer "helpViewType" intent extra, which
 * defaults to 0. onCreate inflates the layout and calls setDisplayData, which fills
 * mMainDescription and mHelpDisplayInfoList for that type. onCreate then hides or shows the
 * headline text and its divider depending on whether a description was set, and hands the list to
 * a HelpAdapter on a ListView. Each row pairs a help string with a drawable id and is built by
 * settingHelpDisplayInfo. Every type except 0, 1 and 2 also puts the window into fullscreen, and
 * the close handler just finishes the activity.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.dto.HelpDisplayInfoDto;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVUIActivity;
import jp.ralnovio.abook.abv.ui.home.adapter.HelpAdapter;

public class HelpActivity extends ABVUIActivity {
    private static final String TAG = "HelpActivity";

    /**
     * Rows for the list view, in display order; created in onCreate before setDisplayData appends
     * to it, and the same instance is handed to the adapter.
     */
    private List<HelpDisplayInfoDto> mHelpDisplayInfoList;
    private ListView mHelpListView;
    /**
     * Headline text above the list; null means the headline and its divider line are hidden, which
     * happens for type 3 and any value outside 0 to 17.
     */
    private String mMainDescription;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.i(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_help_dialog);

        // A missing extra yields 0, so the screen falls back to the first project-list help set.
        int helpViewType = getIntent().getIntExtra("helpViewType", 0);
        // Must exist before setDisplayData runs, since every case adds to it directly; creating it
        // later would throw a NullPointerException.
        mHelpDisplayInfoList = new ArrayList<>();

        // Runs before the view lookups below because they read mMainDescription, which this call
        // sets.
        setDisplayData(helpViewType);

        TextView helpDetail = (TextView) findViewById(R.id.tv_help_detail);
        View lineView = findViewById(R.id.v_line);

        // For example, helpViewType 3 leaves the description null, so both the text view and the
        // divider collapse with GONE rather than leaving blank space.
        if (mMainDescription == null){
            helpDetail.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
        } else {
            helpDetail.setVisibility(View.VISIBLE);
            lineView.setVisibility(View.VISIBLE);

            helpDetail.setText(mMainDescription);
        }

        mHelpListView = (ListView) findViewById(R.id.lv_help);
        // The list is already complete here, so the adapter sees every row at creation; adding
        // rows after this point would need the adapter to be notified.
        mHelpListView.setAdapter(new HelpAdapter(this, mHelpDisplayInfoList));
        mHelpListView.invalidate();
        // Rows are illustrations only; the list is made non-clickable.
        mHelpListView.setClickable(false);
    }

    /**
     * HelpViewの表示内容を設定
     *
     * @param helpViewType 表示内容名
     */
	private void setDisplayData(int helpViewType) {
        // Reset first so that any type without a matching case ends with no headline.
        mMainDescription = null;

        // Types 0 and 1 share most rows: 0 adds the pano row and uses the direction text on the
        // direct icon, while 1 drops the pano row and shows the report text on that same icon,
        // giving 8 and 7 rows.
        switch (helpViewType) {
            case 0:
                mMainDescription = getString(R.string.msg_help_project_list_main);
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_communication_menu), R.drawable.ic_help_commuication_menu));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_project_list_search), R.drawable.ic_help_direction_list_search));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_project_list_setting), R.drawable.ic_help_direction_list_config));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_common_content_menu), R.drawable.ic_help_common_content_menu));

                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_project_list_pano), R.drawable.ic_help_direction_list_scene));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_project_list_sync), R.drawable.ic_help_direction_list_sync));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_project_list_direction), R.drawable.ic_help_direction_list_direct));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_project_list_detail), R.drawable.ic_help_direction_list_detail));
                break;

            case 1:
                mMainDescription = getString(R.string.msg_help_project_list_main);
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_communication_menu), R.drawable.ic_help_commuication_menu));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_project_list_search), R.drawable.ic_help_direction_list_search));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_project_list_setting), R.drawable.ic_help_direction_list_config));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_common_content_menu), R.drawable.ic_help_common_content_menu));

                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_project_list_sync), R.drawable.ic_help_direction_list_sync));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_project_list_report), R.drawable.ic_help_direction_list_direct));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_project_list_detail), R.drawable.ic_help_direction_list_detail));
                break;

            // Type 2 has a headline and a single home row.
            case 2:
                mMainDescription = getString(R.string.msg_help_project_detail_main);
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_project_home),R.drawable.ic_help_detail_home));
                break;

            // Type 3 sets no description, so only its four rows are shown, with no headline.
            case 3:
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_project_home),R.drawable.ic_help_detail_home));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_pano_edit_add),R.drawable.ic_help_edit_360type_local_add));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_pano_edit_server_add),R.drawable.ic_help_edit_360type_server_add));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_pano_edit_server_save),R.drawable.ic_help_edit_360type_save));
                break;

            case 4:
                mMainDescription = getString(R.string.msg_help_list_main);
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_project_home), R.drawable.ic_help_detail_home));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_director_report_search), R.drawable.ic_help_direct_list_search));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_director_add), R.drawable.ic_help_direct_list_add));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_director_edit), R.drawable.ic_help_direction_list_direct));
                break;

            case 5:
                mMainDescription = getString(R.string.msg_help_list_main);
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_project_home), R.drawable.ic_help_detail_home));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_director_report_search), R.drawable.ic_help_direct_list_search));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_report_task_show_director), R.drawable.ic_help_direction_list_detail));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_report_task_show_report), R.drawable.ic_help_direction_list_direct));
                break;

            // Types 6 and 7 show identical rows and differ only in the headline string.
            case 6:
            case 7:
                if (helpViewType == 6) {
                    mMainDescription = getString(R.string.msg_help_drawing_director_main);
                } else {
                    mMainDescription = getString(R.string.msg_help_drawing_report_main);
                }

                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_project_home),R.drawable.ic_help_detail_home));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_task_director_list),R.drawable.ic_help_pano_direct_list));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_task_code_hide),R.drawable.ic_help_task_code_hide));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_drawing_zoom),R.drawable.ic_help_pano_direct_control));
                break;

            // No break here: type 8 sets its headline and falls into case 9, whose check below
            // only overwrites the headline for 9, so both get the same four rows with the pano
            // zoom text.
            case 8:
                mMainDescription = getString(R.string.msg_help_pano_director_main);
            case 9:
                if (helpViewType == 9) {
                    mMainDescription = getString(R.string.msg_help_pano_report_main);
                }
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_project_home),R.drawable.ic_help_detail_home));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_task_director_list),R.drawable.ic_help_pano_direct_list));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_task_code_hide),R.drawable.ic_help_task_code_hide));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_task_pano_zoom),R.drawable.ic_help_pano_direct_control));
                break;

            // Both types share the task headline; type 11 puts a confirm row first, giving 10 rows
            // against 9 for type 10.
            case 10:
            case 11:
                mMainDescription = getString(R.string.msg_help_director_task_main);

                if (helpViewType == 11) {
                    mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_report_task_comfirm), R.drawable.ic_help_direction_confirm));
                }

                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_task_related_content), R.drawable.ic_help_task_related_content));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_task_form_explain), R.drawable.ic_help_task_form_explain));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_task_save), R.drawable.ic_help_task_save));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_task_delete), R.drawable.ic_help_task_delete));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_task_prev), R.drawable.ic_help_task_prev));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_task_next), R.drawable.ic_help_task_next));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_task_first_back), R.drawable.ic_help_task_first_back));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_task_end_go), R.drawable.ic_help_task_end_go));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_task_close), R.drawable.ic_help_task_close));
                break;

            // Types 12 and 13 produce exactly the same headline and five rows.
            case 12:
            case 13:
                mMainDescription = getString(R.string.msg_help_dicrector_task_list_main);
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_dicrector_task_list_search), R.drawable.ic_help_direct_list_search));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_dicrector_task_list_scene_move), R.drawable.ic_help_task_scene_move));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_dicrector_task_list_down), R.drawable.ic_hele_task_down));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_dicrector_task_show_list_up), R.drawable.ic_help_task_up));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_dicrector_task_list_close), R.drawable.ic_help_task_close));
                break;

            case 14:
                mMainDescription = getString(R.string.msg_help_report_task_director_main);
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_report_task_director_input), R.drawable.ic_help_input_task_report));
                break;

            case 15:
                mMainDescription = getString(R.string.msg_help_common_content);
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_project_home), R.drawable.ic_help_detail_home));
                break;

            case 16:
                mMainDescription = getString(R.string.msg_help_inspect_list_main);
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_project_home), R.drawable.ic_help_detail_home));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_inspect_list_refresh), R.drawable.ic_help_direct_list_refresh));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_report_task_show_report), R.drawable.ic_help_direction_list_direct));
                break;

            // Same headline and nine rows as type 10.
            case 17:
                mMainDescription = getString(R.string.msg_help_director_task_main);
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_task_related_content), R.drawable.ic_help_task_related_content));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_task_form_explain), R.drawable.ic_help_task_form_explain));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_task_save), R.drawable.ic_help_task_save));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_task_delete), R.drawable.ic_help_task_delete));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_task_prev), R.drawable.ic_help_task_prev));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_task_next), R.drawable.ic_help_task_next));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_task_first_back), R.drawable.ic_help_task_first_back));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_task_end_go), R.drawable.ic_help_task_end_go));
                mHelpDisplayInfoList.add(settingHelpDisplayInfo(getString(R.string.msg_help_task_close), R.drawable.ic_help_task_close));
                break;
        }

        // Types 0, 1 and 2 keep the status bar; every other value, including ones no case matched,
        // gets FLAG_FULLSCREEN on the window during onCreate.
        if (helpViewType != 0 &&
                helpViewType != 1 &&
                helpViewType != 2) {
            //ステータスバーの非表示
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * ヘルプ表示のための共通処理
     *
     * @param helpDescription ヘルプ説明文
     * @param resourceId 図解画像のId
     */
    private HelpDisplayInfoDto settingHelpDisplayInfo(String helpDescription, int resourceId) {
        // Fills the DTO's public fields directly; each call returns a new object, so no rows share
        // state.
        HelpDisplayInfoDto helpDisplayInfo = new HelpDisplayInfoDto();
        helpDisplayInfo.helpDescription = helpDescription;
        helpDisplayInfo.resourceId = resourceId;
        return helpDisplayInfo;
    }

    /**
     * 閉じるボタン
     */
    public void onClickCloseView(View v) {
        // Public with a single View parameter, the shape Android requires for a layout onClick
        // handler; closing returns to whatever started this screen.
        finish();
    }
}

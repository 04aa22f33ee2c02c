package jp.ralnovio.abook.abv.editions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import jp.ralnovio.abook.abv.bl.BlTestEnvironment;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.TaskDao;
import jp.ralnovio.abook.abv.bl.dto.CategoryContentDto;
import jp.ralnovio.abook.abv.bl.dto.ProjectDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ProjectLogic;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.activity.ProjectListActivity;
import jp.ralnovio.abook.abv.ui.home.activity.ProjectRelatedContentActivity;
import jp.ralnovio.abook.abv.ui.viewer.activity.ContentViewActivity;
import jp.ralnovio.abook.abv.ui.viewer.view.ActionProjectTaskPin;
import jp.ralnovio.abook.abv.ui.viewer.view.ProjectTaskLayout;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * J19 (Check edition) from the launcher: the project list refreshed from the server, its search (a
 * start date after the end date refused once), a project's related contents, the task pin on the
 * project's PDF, the task data sent back (the next sync keeps one row per task) and a push message
 * sent to the project. The edition is set as the Initializer reads it
 * (edition_type 5 on ABVEnvironment); the sample site has the Check option (161).
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProjectJobTest {

    @After
    public void tearDown() {
        AppRun.reset();
    }

    @Test
    public void projectsSearchRelatedContentsTaskPinAndSync() throws Exception {
        AppRun.prepare(5, false);
        final ProjectListActivity projects = AppRun.startUntil(ProjectListActivity.class);
        final ListView list = listed(projects);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Monthly inspection", ((TextView) row.findViewById(R.id.project_name)).getText().toString());

        // search: a start date after the end date is refused once, then a name finds the project
        projects.findViewById(R.id.btn_search).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        TextView start = (TextView) search.findViewById(R.id.start_date);
        TextView end = (TextView) search.findViewById(R.id.end_date);
        end.setText("2024/01/31");
        start.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, 1, 10);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle(100);
        assertEquals(projects.getString(R.string.msg_date_validation), ShadowToast.getTextOfLatestToast());
        assertEquals("", start.getText().toString());
        end.setText("");
        ((TextView) search.findViewById(R.id.project_name)).setText("Monthly");
        search.findViewById(R.id.btn_search).performClick();
        AppRun.idle(100);
        assertEquals(String.format(projects.getString(R.string.project_search_count), "1"), ShadowToast.getTextOfLatestToast());

        // the project's related contents
        row.findViewById(R.id.btn_document_reference).performClick();
        ProjectRelatedContentActivity related = (ProjectRelatedContentActivity) AppRun.follow();
        ListView relatedList = (ListView) related.findViewById(R.id.lv_content_list);
        CategoryContentDto section = (CategoryContentDto) relatedList.getAdapter().getItem(0);
        assertEquals(2L, section.contentDtoArray.get(0).contentId);
        related.finish();

        // update, work and the task pin (openTask)
        ContentViewActivity viewer = openTask(list);

        // the task form reports the task done: the report reaches the server
        // q_2_*: the task status (2: done), other items as entered
        String report = Uri.encode("{\"task\":{\"q_2_1\":2,\"q_3_1\":\"switch checked\"},\"attached\":{}}");
        link(viewer, "abookcheck-api://?cmd=insertTaskReport&taskKey=task-0001&taskId=1&attachedChangeFlag=0&hotspot=&taskReport=" + report);
        AppRun.await("the task report on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return serverState("projects.json").contains("switch checked")
                        && AbstractLogic.getLogic(ProjectLogic.class).getProject(1L).needSyncFlg;
            }
        });
        viewer.finish();

        // the project list's next 情報更新 takes the task back from the server: it succeeds and
        // keeps one row per task
        update(list);
        assertEquals(1, AbstractDao.getDao(TaskDao.class).selectAllTaskByProjectId(1L).size());

        // a push message to the project's members, through the communication menu
        projects.findViewById(R.id.btn_communication_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_item_push_message).performClick();
        ListView select = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_project_select);
        select.performItemClick(select.getAdapter().getView(0, null, select), 0, 0);
        Dialog send = ShadowDialog.getLatestDialog();
        ((TextView) send.findViewById(R.id.message)).setText("Inspection finished");
        send.findViewById(R.id.send_btn).performClick();
        AppRun.await("the push message on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return serverState("pushMessages.json").contains("Inspection finished");
            }
        });
    }

    /** The list of the sample's two projects: the inspection (row 0) and, started earlier, the panorama project. */
    static ListView listed(ProjectListActivity projects) throws Exception {
        final ListView list = ((PullToRefreshListView) projects.findViewById(R.id.projectListView)).getRefreshableView();
        AppRun.await("the projects listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 2;
            }
        });
        return list;
    }

    /**
     * Update (the project's PDF downloaded, its tasks and the task's report form received), then
     * work: the project's PDF opens with the task pin, whose tap opens the task page.
     */
    static ContentViewActivity openTask(ListView list) throws Exception {
        View row = update(list);
        list.getAdapter().getView(0, row, list).findViewById(R.id.btn_work).performClick();
        final ContentViewActivity viewer = (ContentViewActivity) AppRun.follow();
        AppRun.await("the task pin", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppRun.find(viewer.getWindow().getDecorView(), ActionProjectTaskPin.class) != null;
            }
        });
        AppRun.find(viewer.getWindow().getDecorView(), ActionProjectTaskPin.class)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AppRun.idle(300);
        assertTrue(viewer.getOpenedProjestTask());
        return viewer;
    }

    /** 情報更新 on the project's row, awaited until the project is synchronised; returns the row. */
    private static View update(ListView list) throws Exception {
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.btn_information_update).performClick();
        AppRun.await("the project synchronised", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ProjectDto project = AbstractLogic.getLogic(ProjectLogic.class).getProject(1L);
                return project != null && !project.needSyncFlg;
            }
        });
        return row;
    }

    /** Hands a URL to the task page's web view client, as a tap on a link of the page does. */
    static void link(ContentViewActivity viewer, String url) {
        WebView page = AppRun.find(AppRun.find(viewer.getWindow().getDecorView(), ProjectTaskLayout.class), WebView.class);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    private static String serverState(String name) throws Exception {
        Path file = BlTestEnvironment.serverState().resolve(name);
        return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
    }
}

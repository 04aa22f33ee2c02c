/*
 * Covers the content detail screen in two independent tests. The first opens the detail screen
 * through content 1's sub-menu on the home screen. From there it downloads and opens the content,
 * then switches to the linked-contents tab and downloads content 2 from its row. The second test
 * writes page text and thumbnail files into content 1's detail directory. It then checks how
 * saveContentDetail turns those file names into per-page records, including a page that has text
 * but no image.
 */
package jp.ralnovio.abook.abv.ui.home;

import static jp.ralnovio.abook.abv.ui.home.HomeTestSupport.waitFor;
import static jp.ralnovio.abook.abv.ui.home.ScreensRun.click;
import static jp.ralnovio.abook.abv.ui.home.ScreensRun.next;
import static jp.ralnovio.abook.abv.ui.home.ScreensRun.text;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.BlTestEnvironment;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentPageDao;
import jp.ralnovio.abook.abv.bl.dto.ContentPageDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentLogic;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.activity.ContentDetailViewActivity;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.abook.abv.ui.home.adapter.ContentCheckListTypeItem;
import jp.ralnovio.abook.abv.ui.viewer.activity.ContentViewActivity;

/**
 * J6: the detail screen of a listed content, its download and opening from there, and its linked
 * contents.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentDetailJobTest {

    /**
     * Obtained when the test instance is built, before startAtHome or BlTestEnvironment.init runs
     * in either test.
     */
    private final ContentDao contentDao = AbstractDao.getDao(ContentDao.class);

    @Test
    public void detailDownloadsOpensAndListsLinks() throws Exception {
        HomeUIActivity home = HomeTestSupport.startAtHome();
        // the content's menu (a long press on it): its first item opens the detail screen
        home.showSubMenuDialog(contentDao.getContent(1));
        ListView items = ScreensRun.listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Item id 0 is checked first so that clicking position 0 below is known to hit the detail
        // entry.
        assertEquals(0, ((ContentCheckListTypeItem) items.getItemAtPosition(0)).id);
        // performItemClick passes these arguments to the list's item-click listener; next() then
        // picks up the activity that listener starts.
        items.performItemClick(null, 0, 0);
        final ContentDetailViewActivity detail = next(ContentDetailViewActivity.class);
        assertEquals("Product guide", text(detail, R.id.txt_detail_menu_title));
        // The detail screen is expected to show 3 as content 1's page count.
        assertEquals("3", text(detail, R.id.txt_all_page_num));

        click(detail, R.id.btn_download_status);
        // The download finishes off the main thread, so the test waits for the open button to
        // become visible before clicking it.
        waitFor("the open button", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.findViewById(R.id.btn_content_open_status).getVisibility() == View.VISIBLE;
            }
        });
        click(detail, R.id.btn_content_open_status);
        // nextIntent takes the started intent without launching the viewer, so only its target
        // class and contentId extra are checked.
        Intent open = ScreensRun.nextIntent();
        assertEquals(ContentViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1L, open.getLongExtra("contentId", 0));

        // the linked contents' tab lists content 2, which is downloaded from there
        ((TabHost) detail.findViewById(R.id.tab_content_detail)).setCurrentTab(1);
        GridView links = (GridView) detail.findViewById(R.id.grid_link_view);
        assertEquals(1, links.getAdapter().getCount());
        // getView with a null convertView builds a fresh, detached row; clicking its button runs
        // the listener the adapter set on that row.
        View row = links.getAdapter().getView(0, null, links);
        assertEquals("Office photo", ((TextView) row.findViewById(R.id.txt_content_name)).getText().toString());
        row.findViewById(R.id.btn_download_status).performClick();
        waitFor("the linked content's download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The content is read from the database on every poll, so the condition turns true
                // once the download is saved.
                return contentDao.getContent(2).downloadedFlg;
            }
        });
    }

    @Test
    public void pageThumbnailsGoToThePagesTheirNamesGive() throws Exception {
        // This test never opens a screen, so the business-layer environment is set up directly.
        BlTestEnvironment.init();
        // a detail with texts for pages 1 and 2 and thumbnails for pages 2 and 3
        File dir = new File(ABVEnvironment.getInstance().getContentDetailDirectoryPath(1, false));
        dir.mkdirs();
        // Each file's contents are just its own name; the assertions below depend only on the
        // names.
        for (String name : new String[] {"pageText_1.txt", "pageText_2.txt", "page_2.png", "page_3.png"}) {
            Files.write(new File(dir, name).toPath(), name.getBytes("UTF-8"));
        }
        AbstractLogic.getLogic(ContentLogic.class).saveContentDetail(1, dir.getPath());
        // Keyed by page number, so a page listed twice would overwrite its entry and change the
        // size checked below.
        Map<Integer, String> thumbnails = new HashMap<Integer, String>();
        for (ContentPageDto page : AbstractDao.getDao(ContentPageDao.class).getContentPages(1)) {
            thumbnails.put(page.pageNum, page.pageThumbnailName);
        }
        // Pages come from both kinds of file: 1 and 2 from the texts, 2 and 3 from the images, so
        // there are 3 in all. Page 1 has text but no image, so its thumbnail name is null.
        assertEquals(3, thumbnails.size());
        assertEquals(null, thumbnails.get(1));
        assertEquals("page_2.png", thumbnails.get(2));
        assertEquals("page_3.png", thumbnails.get(3));
    }
}

/*
 * Each test starts from a fresh viewer: setUp downloads content 1 and its detail, asserts that
 * ActivityHandlingHelper routes it to ContentViewActivity, then builds that activity and settles
 * it, and tearDown destroys it. The tests build MotionEvents by hand and dispatch them either to
 * the activity, where the coordinates are window coordinates, or straight to a view, where they
 * are local to that view. After each gesture, settle() runs the main looper and draws frames so
 * that page turns, renders and dialogs take effect before the asserts. A page's container view has
 * the page index (counted from 0) as its view id, which the zoom(int) and find helpers rely on.
 */
package jp.ralnovio.abook.abv.ui.viewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentMemoDao;
import jp.ralnovio.abook.abv.bl.dto.ContentMemoDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.BookmarkLogic;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.view.ABVPopupListWindow;
import jp.ralnovio.abook.abv.ui.viewer.ViewerTestContents;
import jp.ralnovio.abook.abv.ui.viewer.view.ActionButton;
import jp.ralnovio.abook.abv.ui.viewer.view.MarkingLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.MarkingView;
import jp.ralnovio.abook.abv.ui.viewer.view.PageView;
import jp.ralnovio.abook.abv.ui.viewer.view.ZoomRelativeLayout;

/**
 * The PDF viewer on the sample PDF content (three pages, an outline, a page link from page 1 to
 * page 3) as downloaded and extracted by the app, driven by touches and its toolbar.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentViewActivityTest {

    /**
     * Content id 1 of the sample contents, the three-page PDF.
     */
    private static final long PDF = ViewerTestContents.PDF;

    /**
     * Kept so tearDown can take the same activity through pause, stop and destroy.
     */
    private ActivityController<ContentViewActivity> controller;
    private ContentViewActivity activity;

    @Before
    public void setUp() throws Exception {
        // Blocks until content 1 has downloaded, with each wait giving up after 30 s; a failed
        // download fails setUp.
        ViewerTestContents.download(PDF);
        // the page texts the search looks in come with the content's detail
        ViewerTestContents.downloadDetail(PDF);
        Intent intent = ViewerTestContents.viewerIntent(PDF);
        // Checking the routing here makes a change in ActivityHandlingHelper fail in setUp rather
        // than somewhere inside a test.
        assertEquals(ContentViewActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(ContentViewActivity.class, intent);
        // setup() runs create, start and resume; pages render in the background, so the settle
        // below is needed before any page is inspected.
        activity = controller.setup().get();
        settle();
    }

    @After
    public void tearDown() {
        // Without this, each test's viewer would stay alive into the next test's setUp.
        controller.pause().stop().destroy();
    }

    @Test
    public void opensThePdfOnItsFirstPageRendered() {
        // Page numbers are indexes from 0, so 0 is the page shown as "1 / 3".
        assertEquals(0, activity.getCurrentPageNumber());
        // View id 0 is the container of the first page; find searches depth-first down to its
        // PageView.
        PageView page = find((ViewGroup) activity.findViewById(0), PageView.class);
        Bitmap image = page.getImageBitmap();
        // the A4 portrait page fills the width of the portrait screen
        assertEquals(activity.getWindow().getDecorView().getWidth(), image.getWidth());
        assertTrue(image.getHeight() > image.getWidth());
    }

    @Test
    public void swipesPageByPageWithinThePdf() throws Exception {
        // A finger moving from x 300 to x 20 swipes left and turns to the next page. Trace: 0 → 1,
        // two swipes back → 0 (the second does nothing), three forward → 2 (the third does
        // nothing).
        swipe(300, 20);
        assertEquals(1, activity.getCurrentPageNumber());
        swipe(20, 300);
        swipe(20, 300);
        // there is no page before the first one
        assertEquals(0, activity.getCurrentPageNumber());
        swipe(300, 20);
        swipe(300, 20);
        swipe(300, 20);
        // nor after the last one
        assertEquals(2, activity.getCurrentPageNumber());
        // The page number label is only read while the toolbar is shown.
        tap(160, 200);
        assertEquals("3 / 3", text(R.id.txt_page_number));
    }

    @Test
    public void doubleTapZoomsThePage() throws Exception {
        ZoomRelativeLayout zoom = zoom(0);
        assertEquals(1f, zoom.getScaleFactor(), 0.01f);
        long t = SystemClock.uptimeMillis();
        // Two taps at the same point 150 ms apart, each with its own down time, land inside the
        // double-tap timeout, so they count as one double tap and not two single taps.
        touch(activity, t, t, MotionEvent.ACTION_DOWN, 160, 200);
        touch(activity, t, t + 50, MotionEvent.ACTION_UP, 160, 200);
        touch(activity, t + 150, t + 150, MotionEvent.ACTION_DOWN, 160, 200);
        touch(activity, t + 150, t + 200, MotionEvent.ACTION_UP, 160, 200);
        settle();
        assertTrue(zoom.isZooming());
        // The double tap takes the scale from 1 to 2.
        assertEquals(2f, zoom.getScaleFactor(), 0.01f);
    }

    @Test
    public void tapShowsTheToolbarWithTheThumbnailSeekBar() throws Exception {
        View bookmark = activity.findViewById(R.id.btn_bookmark);
        // isShown is true only when the view and all of its ancestors are visible, so this shows
        // that the toolbar starts hidden.
        assertFalse(bookmark.isShown());
        tap(160, 200);
        assertTrue(bookmark.isShown());
        assertEquals("Product guide", text(R.id.txt_content_title));
        assertEquals("1 / 3", text(R.id.txt_page_number));
        ViewGroup seekBar = (ViewGroup) activity.findViewById(R.id.seekbar_layout_id);
        assertTrue(seekBar.isShown());
        ImageView thumbnail = find(seekBar, ImageView.class);
        assertTrue(((BitmapDrawable) thumbnail.getDrawable()).getBitmap() != null);

        // the finger lifted at the right end of the bar opens the last page
        long t = SystemClock.uptimeMillis();
        // The events go straight to the seek bar layout, so x and y are local to it: two pixels
        // inside its right edge, 5 px down.
        float x = seekBar.getWidth() - 2;
        touch(seekBar, t, t, MotionEvent.ACTION_DOWN, x, 5);
        touch(seekBar, t, t + 50, MotionEvent.ACTION_UP, x, 5);
        settle();
        assertEquals(2, activity.getCurrentPageNumber());

        // A second tap on the page hides the toolbar again.
        tap(160, 200);
        assertFalse(bookmark.isShown());
    }

    @Test
    public void bookmarksAPageAndJumpsToItFromTheBookmarkList() throws Exception {
        // Move to index 1 first, so the bookmark is saved for a page other than the one the viewer
        // opens on.
        swipe(300, 20);
        tap(160, 200);
        activity.findViewById(R.id.btn_bookmark).performClick();
        settle();
        BookmarkLogic bookmarks = AbstractLogic.getLogic(BookmarkLogic.class);
        // The bookmark is looked up by content id and page index 1.
        assertTrue(bookmarks.isExsitContentBookmark(PDF, 1));

        swipe(20, 300);
        assertEquals(0, activity.getCurrentPageNumber());
        chooseFromIndexMenu(activity.getString(R.string.bookmark));
        // The bookmark list holds only the one bookmark, at position 0.
        clickItem(ShadowDialog.getLatestDialog(), 0);
        assertEquals(1, activity.getCurrentPageNumber());
    }

    @Test
    public void jumpsToAnEntryOfThePdfIndex() throws Exception {
        chooseFromIndexMenu(activity.getString(R.string.index));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        // One outline entry per page; entry 2, "Contact", leads to page index 2.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Contact", list.getAdapter().getItem(2));
        clickItem(dialog, 2);
        assertEquals(2, activity.getCurrentPageNumber());
    }

    @Test
    public void searchesAKeywordListsThePagesAndMarksTheHitsOnTheChosenPage() throws Exception {
        tap(160, 200);
        // The search button sits on the toolbar, which the tap above has just shown.
        activity.findViewById(R.id.btn_search).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_search)).setText("contact");
        dialog.findViewById(R.id.search_button).performClick();
        settle();
        ListView results = (ListView) dialog.findViewById(R.id.result_list);
        // "contact" is on the first and the last page
        assertEquals(2, results.getAdapter().getCount());
        // Position 1 is the second hit, which is on the last page, index 2.
        results.performItemClick(null, 1, 1);
        settle();
        assertEquals(2, activity.getCurrentPageNumber());
        // Choosing a result also closes the search dialog.
        assertFalse(dialog.isShowing());
        // one highlight over the word on that page
        assertEquals(1, count(zoom(2), ImageView.class));
    }

    @Test
    public void searchWithAnEmptyKeywordSearchesNothing() throws Exception {
        tap(160, 200);
        activity.findViewById(R.id.btn_search).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The keyword field is left untouched, so the search runs with an empty keyword.
        dialog.findViewById(R.id.search_button).performClick();
        settle();
        assertTrue(dialog.isShowing());
        // With no adapter, the result list was never filled.
        assertNull(((ListView) dialog.findViewById(R.id.result_list)).getAdapter());
        assertEquals(0, activity.getCurrentPageNumber());
    }

    @Test
    public void longPressOnThePageWritesAMemo() throws Exception {
        long t = SystemClock.uptimeMillis();
        // settle() runs the main looper for 2 s between DOWN and UP, which is past the long-press
        // timeout, so the press counts as a long press.
        touch(activity, t, t, MotionEvent.ACTION_DOWN, 160, 200);
        settle();
        touch(activity, t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 160, 200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("check the box");
        ((android.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        // The memos of content 1 on page index 0.
        List<ContentMemoDto> memos = AbstractDao.getDao(ContentMemoDao.class).getMemoList(PDF, 0);
        assertEquals(1, memos.size());
        assertEquals("check the box", memos.get(0).memo);
        // its icon is put on the page
        assertTrue(zoom(0).findViewWithTag(memos.get(0).memoId) instanceof ImageButton);
    }

    @Test
    public void markingDrawnOnThePageIsSaved() throws Exception {
        tap(160, 200);
        // The marking button adds a MarkingLayout over the page; its first child is the surface
        // that takes the strokes.
        activity.findViewById(R.id.btn_marking).performClick();
        settle();
        MarkingLayout marking = find(activity.getWindow().getDecorView(), MarkingLayout.class);
        View canvas = marking.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // One stroke in the surface's own coordinates, from (50,100) through (150,150) to
        // (250,200).
        touch(canvas, t, t, MotionEvent.ACTION_DOWN, 50, 100);
        touch(canvas, t, t + 50, MotionEvent.ACTION_MOVE, 150, 150);
        touch(canvas, t, t + 100, MotionEvent.ACTION_UP, 250, 200);
        clickButton(marking, activity.getString(R.string.save));
        settle();

        // Saving removes the overlay, so it is no longer in the view tree.
        assertNull(marking.getParent());
        assertTrue(find(zoom(0), MarkingView.class).isMarkingExist());
    }

    @Test
    public void pageLinkOpensItsTargetPage() throws Exception {
        // The sample's page link from page 1 to page 3 is the ActionButton on the first page.
        find(zoom(0), ActionButton.class).performClick();
        settle();
        assertEquals(2, activity.getCurrentPageNumber());
    }

    /**
     * Shows the toolbar, opens the index menu popup and clicks the entry whose label equals item;
     * throws AssertionError when no entry matches.
     */
    private void chooseFromIndexMenu(String item) throws InterruptedException {
        tap(160, 200);
        activity.findViewById(R.id.btn_index_list).performClick();
        // Robolectric keeps the most recent popup window, which is the menu opened just above.
        ABVPopupListWindow menu = (ABVPopupListWindow) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    private void clickItem(Dialog dialog, int position) throws InterruptedException {
        // Clicks the first ListView found depth-first in the dialog, at the given position and
        // with that same number as its id.
        find(dialog.getWindow().getDecorView(), ListView.class).performItemClick(null, position, position);
        settle();
    }

    /**
     * Searches depth-first for a Button whose text equals label exactly, and clicks it.
     */
    private static void clickButton(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && label.equals(((Button) child).getText().toString())) {
                child.performClick();
                return;
            } else if (child instanceof ViewGroup) {
                clickButton((ViewGroup) child, label);
            }
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The page index doubles as the view id of that page's container.
     */
    private ZoomRelativeLayout zoom(int page) {
        return find((ViewGroup) activity.findViewById(page), ZoomRelativeLayout.class);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Counts only direct children whose class is exactly type, so subclasses such as ImageButton
     * are not counted.
     */
    private static int count(ViewGroup group, Class<?> type) {
        int n = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i).getClass() == type) {
                n++;
            }
        }
        return n;
    }

    /**
     * Four events at y 200 over 300 ms of event time, with a midpoint move; fromX greater than toX
     * is a swipe to the left.
     */
    private void swipe(float fromX, float toX) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        touch(activity, t, t, MotionEvent.ACTION_DOWN, fromX, 200);
        touch(activity, t, t + 100, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200);
        touch(activity, t, t + 200, MotionEvent.ACTION_MOVE, toX, 200);
        touch(activity, t, t + 300, MotionEvent.ACTION_UP, toX, 200);
        settle();
    }

    private void tap(float x, float y) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        touch(activity, t, t, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, t, t + 50, MotionEvent.ACTION_UP, x, y);
        settle();
    }

    /**
     * An activity gets the event through its window, in window coordinates; a view gets it in its
     * own coordinates.
     */
    private static void touch(Object target, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        if (target instanceof ContentViewActivity) {
            ((ContentViewActivity) target).dispatchTouchEvent(event);
        } else {
            ((View) target).dispatchTouchEvent(event);
        }
        // The event goes back to the pool and must not be used after this.
        event.recycle();
    }

    /**
     * Lets the page loading (background rendering, delayed page adds) finish, drawing frames as the
     * screen would (scroll animations advance when drawn).
     */
    private void settle() throws InterruptedException {
        View screen = activity.getWindow().getDecorView();
        // The canvas has the size of the whole screen, so draw() lays out and draws every page as
        // one frame would.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Eight rounds add up to 2 s of main-looper time; each draw advances the scroll
        // animations, and each 50 ms sleep gives the background rendering threads real time to
        // run.
        for (int i = 0; i < 8; i++) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            screen.draw(canvas);
            Thread.sleep(50);
        }
    }
}

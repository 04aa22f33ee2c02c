package jp.ralnovio.abook.abv.ui.home;

import static jp.ralnovio.abook.abv.ui.home.HomeTestSupport.idle;
import static jp.ralnovio.abook.abv.ui.home.HomeTestSupport.shownNames;
import static jp.ralnovio.abook.abv.ui.home.HomeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.data.dao.FolderDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.view.ABVListDialog;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;

/**
 * J12: my folders. With a content downloaded, a folder is made in the folder dialog (an empty name is refused), opened, and a
 * content is put into it from the edit menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFolderTest {

    @Test
    public void folderMadeOpenedAndFilled() throws Exception {
        HomeUIActivity home = HomeTestSupport.startAtHome();
        // folders hold contents on the device: the guide is downloaded first
        home.contentValidCheckAndDownload(1);
        waitFor("the guide is downloaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AbstractDao.getDao(ContentDao.class).getContent(1).downloadedFlg;
            }
        });
        home.findViewById(R.id.menu_myfolder).performClick();
        idle(200);
        int lastFolder = AbstractDao.getDao(FolderDao.class).getFolderMax();

        // the folder dialog's add button gives a name field; an empty name is not taken
        home.findViewById(R.id.main_title).performClick();
        ABVListDialog dialog = (ABVListDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.popup_right_image).performClick();
        EditText name = (EditText) dialog.findViewById(R.id.newFolderText);
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(100);
        assertEquals(lastFolder, AbstractDao.getDao(FolderDao.class).getFolderMax());
        assertTrue(dialog.isShowing());

        name.setText("Manuals to read");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(200);
        assertEquals(lastFolder + 1, AbstractDao.getDao(FolderDao.class).getFolderMax());

        // the dialog is shown again with the new folder, which is opened
        ListView list = ((ABVListDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Manuals to read", list.getAdapter().getItem(0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle(200);
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(Arrays.asList(), shownNames(home));

        // edit menu "add": the guide is picked and put into the folder
        home.onClickEditMenu(home.findViewById(R.id.edit_content_add));
        ABVListDialog pick = (ABVListDialog) ShadowDialog.getLatestDialog();
        idle(100);
        ListView contents = pick.getListView();
        for (int i = 0; i < contents.getAdapter().getCount(); i++) {
            if ("Product guide".equals(((ContentDto) contents.getAdapter().getItem(i)).contentName)) {
                contents.performItemClick(contents.getChildAt(i), i, i);
            }
        }
        pick.findViewById(R.id.popup_right_title).performClick();
        idle(300);
        assertEquals(Arrays.asList("Product guide"), shownNames(home));
    }
}

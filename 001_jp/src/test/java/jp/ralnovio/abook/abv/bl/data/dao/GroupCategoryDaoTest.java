/*
 * Exercises the category, group and folder DAOs against the database BlTestEnvironment.init
 * prepares before each test. Paths are built from parent ids, and deleting a node moves its
 * content links to the id passed as the second argument. A folder's count covers only content in
 * its own subtree.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

import jp.ralnovio.abook.abv.bl.BlTestEnvironment;
import jp.ralnovio.abook.abv.bl.dto.CategoryDto;
import jp.ralnovio.abook.abv.bl.dto.ContentFolderDto;
import jp.ralnovio.abook.abv.bl.dto.FolderDto;
import jp.ralnovio.abook.abv.bl.dto.GroupDto;

/**
 * Group and category trees: paths from the root, and contents kept in the default one when theirs
 * is deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupCategoryDaoTest {

    @Before
    public void setUp() throws Exception {
        BlTestEnvironment.init();
    }

    @Test
    public void categoryPathsAndDeletion() {
        CategoryDao dao = AbstractDao.getDao(CategoryDao.class);
        // Grandchild 3 is inserted before its parent 2, so its path can only be right once
        // regenerateCategoryPath runs over all the rows.
        dao.insertCategory(1, 0, (short) -1, "Top");
        dao.insertCategory(3, 2, (short) 1, "Grandchild");
        dao.insertCategory(2, 1, (short) 1, "Child");
        dao.regenerateCategoryPath();
        // The chain 1 → 2 → 3 gives path "1/2/3" and level 2. The level passed at insert was 1, so
        // it is recomputed from depth.
        assertEquals("1/2/3", dao.getCategory(3).categoryPath);
        assertEquals(2, dao.getCategory(3).categoryLevel);

        AbstractDao.getDao(ContentCategoryDao.class).insertContentCategory(3, 100L);
        // Content 100 was linked only to category 3, and afterwards it is found in category 1
        // alone.
        dao.deleteCategory(dao.getCategory(3), 1);
        List<CategoryDto> categories = dao.getExistContentCategory(100L);
        assertEquals(1, categories.size());
        assertEquals(1, categories.get(0).categoryId);
    }

    @Test
    public void groupPathsAndDeletion() {
        GroupDao dao = AbstractDao.getDao(GroupDao.class);
        dao.insertGroup(1, 0, "All", 0, false);
        // Group paths are built at insert, without a regenerate step. getGroupId returns 2, the
        // only group inserted with true as its last argument.
        dao.insertGroup(2, 1, "Sales", 1, true);
        assertEquals("1/2", dao.getGroup(2).groupPath);
        assertEquals(2, dao.getGroupId());

        ContentGroupDao contentGroups = AbstractDao.getDao(ContentGroupDao.class);
        contentGroups.insertContentGroup(2, 100L);
        contentGroups.insertContentGroup(2, 101L);
        // Content 101 is already in group 1, so moving group 2's links to 1 must leave it with one
        // group, not a duplicate.
        contentGroups.insertContentGroup(1, 101L);
        dao.deleteGroup(dao.getGroup(2), 1);
        List<GroupDto> groups = dao.getExistContentGroup(100L);
        assertEquals(1, groups.size());
        assertEquals(1, groups.get(0).groupId);
        assertEquals(1, dao.getExistContentGroup(101L).size());
        // With group 2 gone, no group remains for getGroupId to return, so it gives -1.
        assertEquals(-1, dao.getGroupId());
    }

    @Test
    public void folderCountsOnlyItsOwnSubTree() {
        FolderDao dao = AbstractDao.getDao(FolderDao.class);
        dao.insertFolder(4, 0, "Four", 1);
        // Folder 45's id starts with the digits of folder 4. The expected counts show that 45's
        // content is not counted under 4.
        dao.insertFolder(45, 0, "FortyFive", 2);
        ContentFolderDto link = new ContentFolderDto();
        link.folderId = 45;
        link.contentId = 100L;
        link.insertDate = link.updateDate = new java.util.Date();
        AbstractDao.getDao(ContentFolderDao.class).insertContentFolder(link);
        for (FolderDto folder : dao.getFolderList(new int[]{0})) {
            // The folder name is the failure message, so an error names the folder. Folder 4
            // expects 0/0 and folder 45 expects 1/1 for its one linked content.
            assertEquals(folder.folderName, folder.folderId == 4 ? "0/0" : "1/1", folder.displayCount);
        }
    }
}

/*
 * Keeps the dashboard item list in the session cache and answers navigation questions about the
 * three list hierarchies it can show. The list either comes from ACMS for the logged-in member or
 * is built locally from item type strings. The navigation methods switch on the item string
 * "group", "genre" or "myfolder" and delegate to the matching DAO. Any other string yields an
 * empty list, 0, false or {0, -1}, and a null string throws NullPointerException.
 */
package jp.ralnovio.abook.abv.bl.logic;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.client.AcmsClient;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.AcmsParameters;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.CategoryDao;
import jp.ralnovio.abook.abv.bl.data.dao.FolderDao;
import jp.ralnovio.abook.abv.bl.data.dao.GroupDao;
import jp.ralnovio.abook.abv.bl.dto.CategoryDto;
import jp.ralnovio.abook.abv.bl.dto.DashBoardListDto;
import jp.ralnovio.abook.abv.bl.dto.DashboardDto;
import jp.ralnovio.abook.abv.bl.dto.FolderDto;
import jp.ralnovio.abook.abv.bl.dto.GroupDto;

/**
 * ダッシュボードに関するロジックを集約したクラスです。
 */
public class DashboardLogic extends AbstractLogic {
	/**
	 * One DAO per hierarchy, chosen by the item string in each method below.
	 */
	private GroupDao groupDao = AbstractDao.getDao(GroupDao.class);
	private CategoryDao categoryDao = AbstractDao.getDao(CategoryDao.class);
	private FolderDao folderDao = AbstractDao.getDao(FolderDao.class);

    /**
     * ダッシュボード情報を取得して、セッションキャッシュにダッシュボード情報をセットします
     *
     * @throws NetworkDisconnectedException
     *				ネットワークが切断されている場合
     * @throws AcmsException
     *				ACMSのエラーが発生した場合
     */
    public void setDashboard() throws AcmsException, NetworkDisconnectedException {
    	// Needs a logged-in member in the cache, whose sid is sent to ACMS; the returned list is
    	// passed to the cache as is.
    	AcmsParameters param = new AcmsParameters(cache.getMemberInfo().sid);
    	ArrayList<DashboardDto> dashboardList =
    			AcmsClient.getInstance(cache.getUrlPath(), networkAdapter).getDashboardList(param);

    	cache.addDashboardList(dashboardList);
    }

    /**
     * ダッシュボード情報をリーダーに合わせてセットします
     *
     */
    public void setReaderDashboard(String[] READER_DASHBOARD_ITEMS) {
		// Each type string becomes one entry whose display order is its array index and whose
		// status is 1; for example {"a", "b"} gives a with order 0 and b with order 1.
		ArrayList<DashboardDto> list = new ArrayList<DashboardDto>();
		for (int i = 0; i < READER_DASHBOARD_ITEMS.length; ++i) {
			DashboardDto dto = new DashboardDto();
			dto.dispOrder = i;
			dto.status = 1;
			dto.type = READER_DASHBOARD_ITEMS[i];
			list.add(dto);
		}
		cache.addDashboardList(list);
    }

    /**
     * セッションキャッシュからダッシュボード情報を取得します
     *
     */
	public ArrayList<DashboardDto> getDashboard() {
		return cache.getDashboardList();
	}

	/**
     * ダッシュボード表示の空きがあるリスト（グループ、ジャンル、マイフォルダ）情報を取得します
     *
     * @param item
     * 			リストの種類（グループ、ジャンル、マイフォルダ）
     * @param page
     *          ページ番号
     * @param maxlines
     * 			取得行数（1ページに表示する最大行数）
     * @return
     * 			空きがあるリスト（グループ、ジャンル、マイフォルダ）情報
     */
	public List<DashBoardListDto> getSpareList(String item, int page, int maxlines) {
		List<DashBoardListDto> list = new ArrayList<DashBoardListDto>();
		// Each DAO row is converted to a generic entry tagged with the same item string, so
		// callers can treat the three hierarchies alike; page and maxlines are passed to the DAO
		// unchanged.
		if (item.equals("group")) {
			List<GroupDto> dto = groupDao.getGroupSpareList(page, maxlines);
			for (GroupDto gDto : dto) {
				DashBoardListDto sDto = new DashBoardListDto();
				sDto.item = "group";
				sDto.listId = gDto.groupId;
				sDto.listName = gDto.groupName;
				list.add(sDto);
			}
		} else if (item.equals("genre")) {
			List<CategoryDto> dto = categoryDao.getCategorySpareList(page, maxlines);
			for (CategoryDto cDto : dto) {
				DashBoardListDto sDto = new DashBoardListDto();
				sDto.item = "genre";
				sDto.listId = cDto.categoryId;
				sDto.listName = cDto.categoryName;
				list.add(sDto);
			}
		} else if (item.equals("myfolder")) {
			List<FolderDto> dto = folderDao.getFolderSpareList(page, maxlines);
			for (FolderDto fDto : dto) {
				DashBoardListDto sDto = new DashBoardListDto();
				sDto.item = "myfolder";
				sDto.listId = fDto.folderId;
				sDto.listName = fDto.folderName;
				list.add(sDto);
			}
		}

		return list;
	}


	/**
	 * 一覧の最上位のID（リーダーアプリの場合にしか使用しない）
	 *
	 * @param item リストの種類（グループ、ジャンル）
	 * @return 最上位のID
	 */
	public int[] getTopId(String item) {
		// Index 0 holds the top entry's id and index 1 its parent id. Any item other than group or
		// genre, myfolder included, gives {0, -1}, and a parent of -1 is what isTopPosition counts
		// as top for a folder.
		int[] topId = new int[2];

		if (item.equals("group")) {
			// The DAO is queried once per field and must return a row, since the result is
			// dereferenced directly.
			topId[0] = groupDao.getTopGroupInfo().groupId;
			topId[1] = groupDao.getTopGroupInfo().parentGroupId;
		} else if (item.equals("genre")) {
			topId[0] = categoryDao.getTopCategoryInfo().categoryId;
			topId[1] = categoryDao.getTopCategoryInfo().parentCategoryId;
		} else {
			topId[0] = 0;
			topId[1] = -1;
		}

		return topId;
	}

	/**
	 * 自身の親IDを取得
	 *
	 * @param item リストの種類（グループ、ジャンル、マイフォルダ）
	 * @param id 一覧ID
	 * @return 自身の親ID
	 */
	public int getMyparentId(String item, int id) {
		// The id must exist in the chosen table, because each DAO result is dereferenced directly;
		// an unknown item string returns 0.
		int myParentId = 0;

		if (item.equals("group")) {
			// グループ
			myParentId = groupDao.getGroup(id).parentGroupId;
		} else if (item.equals("genre")) {
			// ジャンル
			myParentId = categoryDao.getCategory(id).parentCategoryId;
		} else if (item.equals("myfolder")) {
			// マイフォルダ
			myParentId = folderDao.getFolderInfo(id).parentFolderId;
		}

		return myParentId;
	}

	/**
	 * 親IDが最上位かどうか
	 *
	 * @param item リストの種類（グループ、ジャンル、マイフォルダ）
	 * @param id 一覧ID
	 * @return 最上位の場合、true
	 */
	public boolean isTopPosition(String item, int id) {
		boolean top = false;

		int myParentId = getMyparentId(item, id);

		// Top is judged from the parent id: groups and genres are at the top when their parent is
		// 0, folders when their parent is -1. For example, a folder whose parent is 0 is not at
		// the top, while a group whose parent is 0 is.
		if (item.equals("group")) {
			// グループ
			top = myParentId == 0;
		} else if (item.equals("genre")) {
			// ジャンル
			top = myParentId == 0;
		} else if (item.equals("myfolder")) {
			// マイフォルダ
			top = myParentId == -1;
		}

		return top;
	}

	/**
	 * 選択した一覧の親がいるかどうか（リーダーアプリの場合にしか使用しない）
	 *
	 * @param item リストの種類（グループ、ジャンル、マイフォルダ）
	 * @param id 一覧ID
	 * @return 親を持っている場合、true
	 */
	public boolean isExistParent(String item, int id) {
		// Delegates to each DAO's own parent check instead of comparing parent ids as
		// isTopPosition does.
		boolean exist = false;

		if (item.equals("group")) {
			// グループ
			exist = groupDao.isExistParent(id);
		} else if (item.equals("genre")) {
			// ジャンル
			exist = categoryDao.isExistParent(id);
		} else if (item.equals("myfolder")) {
			// マイフォルダ
			exist = folderDao.isExistParent(id);
		}

		return exist;
	}



}

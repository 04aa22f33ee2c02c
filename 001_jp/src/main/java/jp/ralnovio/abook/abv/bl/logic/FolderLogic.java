/*
 * Manages user folders and the links between contents and folders. Descendants are gathered level
 * by level, and new folders get their id from the DAO. Deleting folders first re-links their
 * contents to folder 0 and then removes the folder rows, and reassigning contents drops old links
 * before adding new ones. Link work runs in transactions on contentDao and folder rows in
 * transactions on folderDao, each committed separately.
 */
package jp.ralnovio.abook.abv.bl.logic;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentFolderDao;
import jp.ralnovio.abook.abv.bl.data.dao.FolderDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.ContentFolderDto;
import jp.ralnovio.abook.abv.bl.dto.FolderDto;
import jp.ralnovio.adf.util.DateTimeUtil;

public class FolderLogic extends AbstractLogic {

	 /**
	  * Each DAO is fetched once per instance; link rows are written through contentFolderDao but
	  * committed through contentDao's transaction.
	  */
	 private FolderDao folderDao = AbstractDao.getDao(FolderDao.class);
	 private ContentDao contentDao = AbstractDao.getDao(ContentDao.class);
	 private ContentFolderDao contentFolderDao = AbstractDao.getDao(ContentFolderDao.class);

	/**
	 * フォルダ一覧を取得します。
	 */
	public List<FolderDto> getAllFolderChildren(int folderId) {
		// 選択した一覧の一覧IDを親IDとし、一覧情報を取得
		List<FolderDto> list = folderDao.getFolderList(new int[]{folderId});

		// 子フォルダの一覧を取得
		for (int i = 0; i < list.size(); i++) {
			FolderDto dto = list.get(i);
			// Iterates by index because the list grows inside the loop; every added folder is
			// visited in turn, so all deeper levels are collected.
			List<FolderDto> dpdto = folderDao.getFolderList(new int[]{dto.folderId});
			for (FolderDto dodto : dpdto) {
				list.add(dodto);
			}
		}

		// The result excludes the starting folder and lists descendants level by level; for
		// example, if folder 1 has children 2 and 3 and folder 2 has child 4, starting at 1 gives
		// [2, 3, 4].
		return list;
	}

	/**
	 * フォルダを登録します
	 */
	public void insertFolder(FolderDto dto) {
		// The id comes from getFolderMax and is written back to dto for the caller. The dates are
		// set on dto only: the insert receives a fresh getFolderMax value plus parent, name and
		// display order.
		dto.folderId = folderDao.getFolderMax();
		dto.insertDate = DateTimeUtil.getCurrentDate();
		dto.updateDate = DateTimeUtil.getCurrentDate();
		folderDao.insertFolder(folderDao.getFolderMax(), dto.parentFolderId, dto.folderName, dto.dispOrder);
	}

	/**
	 * フォルダを削除します
	 */
	public void deleteFolder(List<FolderDto> list) {
		try{
			// コンテンツフォルダ情報削除処理
			contentDao.beginTransaction();

			if (list != null) {
				// For each folder, its contents are found, their existing links removed, and each
				// content re-linked to folder 0, so no content is left pointing at a folder about
				// to be deleted.
				ContentLogic logic = getLogic(ContentLogic.class);
				for (FolderDto dto : list) {
					List<ContentDto> cdto = logic.getContentListByFolder(true, null, null, dto.folderId, null, null, false, null);
					deleteContentFolder(cdto);
					if (cdto != null) {
						for (ContentDto cDto : cdto) {
							ContentFolderDto nDto = new ContentFolderDto();
							nDto.folderId = 0;
							nDto.contentId = cDto.contentId;
							nDto.insertDate = DateTimeUtil.getCurrentDate();
							nDto.updateDate = DateTimeUtil.getCurrentDate();
							contentFolderDao.insertContentFolder(nDto);
						}
					}
				}
			}

			contentDao.commit();
		}catch (Exception e) {
			contentDao.rollback();
			throw new RuntimeException(e);
		}

		// Folder rows are deleted in a second, separate transaction, so if it fails the content
		// re-links already committed above stay in place. A null list runs both transactions with
		// no work.
		try{
			// フォルダ情報削除処理
			folderDao.beginTransaction();

			if (list != null) {
				for (FolderDto dto : list) {
					folderDao.deleteFolder(dto.folderId);
				}
            }

			folderDao.commit();
		}catch (Exception e) {
			folderDao.rollback();
			throw new RuntimeException(e);
		}
	}

	/**
	 * フォルダ内のコンテンツを更新します
	 */
	public void updateContentFolder(int folderId, List<ContentDto> list) {
		try{
			// コンテンツフォルダ情報削除処理
			deleteContentFolder(list);

			// The old links were removed and committed by deleteContentFolder before this
			// transaction begins. For example, a content in folder 5 moved to folder 7 loses its
			// link to 5 and gains one to 7.
			contentDao.beginTransaction();

			if (list != null) {
				for (ContentDto dto : list) {
					ContentFolderDto nDto = new ContentFolderDto();
					nDto.folderId = folderId;
					nDto.contentId = dto.contentId;
					nDto.insertDate = DateTimeUtil.getCurrentDate();
					nDto.updateDate = DateTimeUtil.getCurrentDate();
					contentFolderDao.insertContentFolder(nDto);
				}
			}

			contentDao.commit();
		}catch (Exception e) {
			contentDao.rollback();
			throw new RuntimeException(e);
		}
	}

	/**
	 * コンテンツフォルダを削除します
	 */
	public void deleteContentFolder(List<ContentDto> list) {
		try{
			// コンテンツフォルダ情報削除処理
			contentDao.beginTransaction();
			// Deletes by content id alone, not by folder; null input commits an empty transaction.
			if (list != null) {
				for (ContentDto dto : list) {
					contentFolderDao.deleteContentFolder(dto.contentId);
				}
            }

			contentDao.commit();
		}catch (Exception e) {
			contentDao.rollback();
			throw new RuntimeException(e);
		}
	}

	/**
	 * フォルダを移動します
	 */
	public void updateFolderMove(FolderDto dto) {
		// The current path is read before the parent changes and is then passed with the id to
		// updateFolderMove; the final commit covers both updates.
		String path = folderDao.getFolderPath(dto.folderId);
		// 親フォルダID更新
		folderDao.updateFolder(dto.folderId, dto.parentFolderId, dto.folderName);
		// フォルダパス更新
		folderDao.updateFolderMove(dto.folderId, path);
		folderDao.commit();
	}


}

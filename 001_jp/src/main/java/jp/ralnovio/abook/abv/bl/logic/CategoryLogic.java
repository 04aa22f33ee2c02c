/*
 * Syncs the local category table with the category list from the ACMS server. initializeCategories
 * sends the member's stored last-update marker along with the session id. With no marker it runs a
 * full sync, matching server categories against every local one and deleting leftovers; otherwise
 * it runs an incremental sync that upserts the sent categories and deletes the listed ids. Both
 * paths write inside a categoryDao transaction that is rolled back and rethrown on any exception.
 * The category with display order -1 is recorded in the cache as the default, and that cached id
 * is handed to each delete.
 */
package jp.ralnovio.abook.abv.bl.logic;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.client.AcmsClient;
import jp.ralnovio.abook.abv.bl.acms.client.json.CategoriesJSON;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.see.CategoriesParameters;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.CategoryDao;
import jp.ralnovio.abook.abv.bl.data.dao.MemberInfoDao;
import jp.ralnovio.abook.abv.bl.dto.CategoryDto;
import jp.ralnovio.adf.util.StringUtil;

public class CategoryLogic extends AbstractLogic {
    private CategoryDao categoryDao;

    public CategoryLogic() {
        super();
        categoryDao = AbstractDao.getDao(CategoryDao.class);
    }
    
	/**
	 * 既存の「コンテンツに対するカテゴリ情報」を取得する。
	 * @param contentId カテゴリ情報を取得対象のコンテンツID
	 * @return 「コンテンツに対するカテゴリ情報」のArrayList[String]
	 */
	public ArrayList<String> getExistContentsCategoryInfo(long contentId) {
		// Returns only category names, in the order the DAO gives them, without ids.
		List<CategoryDto> existContentCategoryList = categoryDao.getExistContentCategory(contentId);
		ArrayList<String> menuIconArrayList = new ArrayList<String>();
		for (CategoryDto categoryDto : existContentCategoryList) {
			menuIconArrayList.add(categoryDto.categoryName);
		}
		return menuIconArrayList;
	}

    /**
     * カテゴリ一覧をサーバーから取得し、DBに反映する。
     * @throws Exception 
     */
    public void initializeCategories() throws Exception {
    	MemberInfoDao memberInfoDao = AbstractDao.getDao(MemberInfoDao.class);
    	// A null marker means no sync has been stored yet and selects the full sync below.
    	String sLastUpdateInfor = memberInfoDao.getLastUpdateInfor();
        CategoriesParameters categoriesParameters = new CategoriesParameters(cache.getMemberInfo().sid, sLastUpdateInfor);
        AcmsClient acmsClient = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter);
        CategoriesJSON categoriesJson = acmsClient.category(categoriesParameters);
        
        if (sLastUpdateInfor == null) {
        	initializeCategories(categoriesJson);
        } else {
        	initializeCategories(categoriesJson, sLastUpdateInfor);
        }
        
    }
    
    private void initializeCategories(CategoriesJSON categoriesJson, String sLastUpdateInfor) throws Exception {
        // 追加・更新も削除もない場合は最終更新日時のみ更新する
        if ((categoriesJson.categoryList == null || categoriesJson.categoryList.isEmpty())
        		&& (categoriesJson.dellCategoryList == null || categoriesJson.dellCategoryList.isEmpty())) {
        	updateLastUpdateDate(categoriesJson.updateDate);
        	return;
        }
        
        try{
            categoryDao.beginTransaction();
            
            if (categoriesJson.categoryList != null && !categoriesJson.categoryList.isEmpty()) {
	            for (CategoryDto newCategoryDto : categoriesJson.categoryList) {
	            	//１回だけ処理すればよい
	            	if (newCategoryDto.dispOrder == -1) {
	            		// Display order -1 marks the default category; its id is refreshed in the
	            		// cache before the deletes below read it.
	            		cache.refreshDefaultCategoryId(newCategoryDto.categoryId);
	            	}
	            	
	                // The public caller routes a null marker to the full sync, so this branch runs
	                // only for a stored empty marker, and then it inserts without checking for
	                // existing rows.
	                if (StringUtil.isNullOrEmpty(sLastUpdateInfor)) {
	                	categoryDao.insertCategory(
	                			newCategoryDto.categoryId, 
	                			newCategoryDto.parentCategoryId, 
	                			newCategoryDto.dispOrder, 
	                			newCategoryDto.categoryName);
	                } else {
	                	// The row is looked up by id, and its current parent id is passed to
	                	// updateCategory together with the new one.
	                	CategoryDto  existCategoryDto = categoryDao.getCategory(newCategoryDto.categoryId);
	                	if (existCategoryDto == null) {
	                		categoryDao.insertCategory(
		                			newCategoryDto.categoryId, 
		                			newCategoryDto.parentCategoryId, 
		                			newCategoryDto.dispOrder, 
		                			newCategoryDto.categoryName);
	                	} else {
	                		categoryDao.updateCategory(
		                			newCategoryDto.categoryId, 
		                			newCategoryDto.parentCategoryId, 
		                			newCategoryDto.dispOrder, 
		                			newCategoryDto.categoryName,
		                			existCategoryDto.parentCategoryId);
	                	}
	                	
	                }
	            	// Paths are regenerated once per category inside the loop, not once after it.
	            	categoryDao.regenerateCategoryPath();
	            }
            }
            
            
            if (categoriesJson.dellCategoryList != null && !categoriesJson.dellCategoryList.isEmpty()) {
	            for (int i = 0; i < categoriesJson.dellCategoryList.size(); i++) {
	            	// The delete list holds ids, and ids with no local row are skipped.
	            	CategoryDto delCategoryDto = categoryDao.getCategory(categoriesJson.dellCategoryList.get(i));
	            	if (delCategoryDto != null) {
	            		categoryDao.deleteCategory(delCategoryDto, cache.getDefaultCategoryId());
	            	}
	            }
            }

            // The new marker is stored only after all adds and deletes succeed; an exception
            // before this point leaves the old marker in place.
            updateLastUpdateDate(categoriesJson.updateDate);
        	
            categoryDao.commit();
            
        } catch (Exception e) {
            categoryDao.rollback();
            throw e;
        }
    }

    private void initializeCategories(CategoriesJSON categoriesJson) throws Exception {
    	List<CategoryDto> newCategoriesList = categoriesJson.categoryList;
        // A missing or empty list returns without touching the table: nothing is deleted and no
        // marker is stored.
        if (newCategoriesList == null || newCategoriesList.size() <= 0) {
            return;
        }

        try {
            categoryDao.beginTransaction();

            List<CategoryDto> existCategoriesList = categoryDao.getAllCategories();
            for (CategoryDto newCategoryDto : newCategoriesList) {
            	boolean found = false;
            	//１回だけ処理すればよい
            	if (newCategoryDto.dispOrder == -1) {
            		cache.refreshDefaultCategoryId(newCategoryDto.categoryId);
            	}
            	
                if (existCategoriesList != null) {
                 // Matching relies on CategoryDto.equals.
                 iterExists:
                    for (CategoryDto existCategoryDto : existCategoriesList) {
                        if (newCategoryDto.equals(existCategoryDto)) {
                            categoryDao.updateCategory(
                            		newCategoryDto.categoryId, 
                            		newCategoryDto.parentCategoryId, 
                            		newCategoryDto.dispOrder, 
                            		newCategoryDto.categoryName,
                            		existCategoryDto.parentCategoryId);
                            // The removal is followed at once by break, so iteration never
                            // continues over the changed list. What remains afterwards are local
                            // categories the server no longer sends.
                            existCategoriesList.remove(existCategoryDto);
                            found = true;
                            break iterExists;
                        }
                    }
                }
                
                // 既存カテゴリーに無ければ追加する
                if (!found) {
                	categoryDao.insertCategory(
                			newCategoryDto.categoryId, 
                			newCategoryDto.parentCategoryId, 
                			newCategoryDto.dispOrder, 
                			newCategoryDto.categoryName);
                }
            }
            
            // After paths are rebuilt, every category is updated again, with its new parent passed
            // as the previous parent too.
            categoryDao.regenerateCategoryPath();
            for (CategoryDto newCategoryDto : newCategoriesList) {
            	categoryDao.updateCategory(
            			newCategoryDto.categoryId, 
            			newCategoryDto.parentCategoryId, 
            			newCategoryDto.dispOrder, 
            			newCategoryDto.categoryName, 
            			newCategoryDto.parentCategoryId);
            }

            // どこにも引っかからなかった既存カテゴリーを削除する。
            if (existCategoriesList != null) {
	            // Leftovers are deleted using the cached default id, which the loop above may have
	            // just refreshed.
	            for (CategoryDto categoryDto : existCategoriesList) {
	            	categoryDao.deleteCategory(categoryDto, cache.getDefaultCategoryId());
	            }
            }
            // Unlike the incremental path, the full sync does not store a new marker.
            categoryDao.commit();
        } catch (Exception e) {
        	categoryDao.rollback();
        	throw e;
        }
    }
    
    private void updateLastUpdateDate(String sLastUpdateInfor) {
    	// 最終更新日時の更新
    	MemberInfoDao memberInfoDao = AbstractDao.getDao(MemberInfoDao.class);
    	// getLastUpdateInfor reads this value back on the next sync.
    	memberInfoDao.updateLastUpdateInfor(sLastUpdateInfor);
        
    }
}

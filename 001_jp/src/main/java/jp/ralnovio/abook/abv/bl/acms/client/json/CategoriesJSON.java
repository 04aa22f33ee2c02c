/*
 * Parses the category data sent by the server into CategoryDto objects and sorts them into
 * ascending categoryLevel order. It also reads an optional list of deleted category ids and an
 * optional update date. It does not call super.parse, so httpStatus and presentTime are left unset
 * and the cached present time is not updated.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;
import jp.ralnovio.abook.abv.bl.dto.CategoryDto;

import org.json.adf.JSONArray;
import org.json.adf.JSONObject;

/**
 ACMS共通カテゴリレスポンスjson。
 */
public class CategoriesJSON extends AcmsCommonJSON {

    public static final String CategoryList = "categoryList";
    public static final String CategoryId = "categoryId";
    public static final String CategoryName = "categoryName";
    public static final String DispOrder = "dispOrder";
    public static final String ParentCategoryId = "parentCategoryId";
    public static final String CategoryLevel = "categoryLevel";
    public static final String CategoryDellList = "categoryDelList";
    public static final String UpdateDate = "updateDate";

    /**
     カテゴリリスト（カテゴリレベル昇順になっているので注意）
     */
    public ArrayList<CategoryDto> categoryList;

    /**
     削除カテゴリリスト
     */
    public List<Integer> dellCategoryList;

    /**
     更新日付
     */
    public String updateDate;

    /**
     コンストラクタ。
     @param jsonString json文字列
     @throws AcmsException 発生し得る例外
     */
    public CategoriesJSON(String jsonString) throws AcmsException {
        super(jsonString);
    }

    @Override
    protected void parse(JSONObject jsonObject) throws JSONValidationException {

        // カテゴリリストを解析
        if (!jsonObject.has(CategoryList)) {
            throw new JSONValidationException(jsonObject.toString(), String.format("%s property not found.", CategoryList));
        }
        JSONArray categoryArray = jsonObject.getJSONArray(CategoryList);
        int count = categoryArray.length();
        this.categoryList = new ArrayList<CategoryDto>();
        for (int i = 0; i < count; i++) {
            JSONObject categoryJSONObject = categoryArray.getJSONObject(i);
            int categoryId = getInt(categoryJSONObject, CategoryId);
            String categoryName = getString(categoryJSONObject, CategoryName);
            // The int is narrowed to short, so values outside -32768..32767 wrap: 40000 becomes
            // -25536.
            short dispOrder = (short) getInt(categoryJSONObject, DispOrder);
            int parentCategoryId = getInt(categoryJSONObject, ParentCategoryId);

            CategoryDto cDto = new CategoryDto(categoryId, categoryName, dispOrder, parentCategoryId);
            // categoryLevel is optional per entry. When it is absent, the DTO keeps whatever level
            // its constructor set, and that level decides its place in the sort.
            if (categoryJSONObject.has(CategoryLevel)) {
                cDto.categoryLevel = categoryJSONObject.getInt(CategoryLevel);
            }
            categoryList.add(cDto);
        }
        // Collections.sort is stable, so categories with the same level keep the order the server
        // sent them in.
        Collections.sort(categoryList, new CategoryLevelComparator());

        // 削除カテゴリーリストを解析
        if(jsonObject.has(CategoryDellList)){
            dellCategoryList = new ArrayList<Integer>();
            JSONArray dellArray = jsonObject.getJSONArray(CategoryDellList);
            int length = dellArray.length();
            for (int i = 0; i < length; i++) {
                int dellCategoryId = dellArray.getInt(i);
                dellCategoryList.add(dellCategoryId);
            }
        }

        // 更新日付を解析
        if (jsonObject.has(UpdateDate)) {
            updateDate = jsonObject.getString(UpdateDate);
        }
    }

    private class CategoryLevelComparator implements Comparator<CategoryDto> {

        @Override
        public int compare(CategoryDto dto1, CategoryDto dto2) {
            int levelDto1 = dto1.categoryLevel;
            int levelDto2 = dto2.categoryLevel;
            // The explicit three-way comparison gives ascending level order. Levels 2 and 1 return
            // 1, which puts level 1 first.
            return (levelDto1 > levelDto2) ? 1 : (levelDto1 == levelDto2) ? 0 : -1;
        }
    }
}

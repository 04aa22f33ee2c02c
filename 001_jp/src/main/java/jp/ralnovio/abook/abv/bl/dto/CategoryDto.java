/*
 * Holds one m_category relation row. equals and hashCode use only the category and parent IDs, so
 * a renamed or reordered category still counts as the same one, while the row key is
 * categoryRelationId.
 */
package jp.ralnovio.abook.abv.bl.dto;

/**
 * カテゴリ（m_category）
 */
public class CategoryDto extends AbstractDto {
    public int categoryRelationId;
    public int categoryId;
    public int parentCategoryId;
    public String categoryName;
    /** 表示順（-1はデフォルトカテゴリ） */
    public short dispOrder;
    public String categoryPath;
    /** カテゴリの階層（トップが0） */
    public int categoryLevel;

    public CategoryDto() {
    }

    /**
     * Leaves categoryRelationId, categoryPath and categoryLevel at their defaults.
     */
    public CategoryDto(int categoryId, String categoryName, short dispOrder, int parentCategoryId) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.dispOrder = dispOrder;
        this.parentCategoryId = parentCategoryId;
    }

    /**
     * カテゴリIDと親カテゴリIDが同じなら同じカテゴリ（名前と表示順は更新対象）。
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CategoryDto)) {
            return false;
        }
        CategoryDto other = (CategoryDto) o;
        return categoryId == other.categoryId && parentCategoryId == other.parentCategoryId;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: category 5 under parent 2 hashes to 5*31+2 = 157.
        return categoryId * 31 + parentCategoryId;
    }

    @Override
    public Object[] getInsertValues() {
        return new Object[]{categoryRelationId, categoryId, parentCategoryId, categoryName, dispOrder, categoryPath};
    }

    @Override
    public Object[] getUpdateValues() {
        // categoryRelationId comes last as the key, and categoryLevel is in neither array.
        return new Object[]{categoryId, parentCategoryId, categoryName, dispOrder, categoryPath, categoryRelationId};
    }

    @Override
    public String[] getKeyValues() {
        // String concatenation turns the int into its decimal text.
        return new String[]{"" + categoryRelationId};
    }
}

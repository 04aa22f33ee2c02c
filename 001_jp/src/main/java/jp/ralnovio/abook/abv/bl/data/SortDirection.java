/*
 * Two sort directions, each holding the keyword text that ContentBookmarkDao.orderBy appends to
 * ORDER BY.
 */
package jp.ralnovio.abook.abv.bl.data;

/**
 * 並び順の方向です。direction() はSQLの ORDER BY に付けるキーワードです。
 */
public enum SortDirection {
    ASC("ASC"),
    DESC("DESC");

    private final String direction;

    private SortDirection(String direction) {
        this.direction = direction;
    }

    public String direction() {
        return direction;
    }
}

/*
 * Holds an id and a name for one entry in a list of choices; toString returns the name, so
 * adapters that show objects through toString display the name. The static toArray builders wrap a
 * string array into items by index: the first leaves every id at 0, and the second takes each id
 * from the id array at the same index.
 */
package jp.ralnovio.abook.abv.ui.home.adapter;

/**
 * コンテンツ表示リスト情報dtoアイテム情報クラス
 * チェックコンテンツ書き込み削除用データ一時保持
 *
 */
public class ContentCheckListTypeItem {

    public int id;
    public String name;

    public ContentCheckListTypeItem() {}

    public ContentCheckListTypeItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * 作成情報再格納
     * @param item 作成情報名
     * @return 作成情報ブジェクトアイテム
     */
    public static ContentCheckListTypeItem[] toArray(String[] item) {
        // Makes one item per string, and the array length follows item.length. ids keep their
        // default of 0.
        final ContentCheckListTypeItem[] array = new ContentCheckListTypeItem[item.length];
        for (int idx = 0; idx < array.length; ++idx) {
            final ContentCheckListTypeItem obj = new ContentCheckListTypeItem();
            obj.name = item[idx];
            array[idx] = obj;
        }
        return array;
    }

    /**
     * 作成情報再格納
     * @param id id情報
     * @param item 作成情報名
     * @return 作成情報ブジェクトアイテム
     */
    public static ContentCheckListTypeItem[] toArray(int[] id, String[] item) {
        // The length comes from item, and id is read at each of the same indexes, so id needs at
        // least as many entries as item.
        final ContentCheckListTypeItem[] array = new ContentCheckListTypeItem[item.length];
        for (int idx = 0; idx < array.length; ++idx) {
            final ContentCheckListTypeItem obj = new ContentCheckListTypeItem();
            obj.name = item[idx];
            obj.id = id[idx];
            array[idx] = obj;
        }
        return array;
    }

    @Override
    public String toString() {
        // The name is the display text; it is null for an item built with the no-argument
        // constructor and never given a name.
        return this.name;
    }
}

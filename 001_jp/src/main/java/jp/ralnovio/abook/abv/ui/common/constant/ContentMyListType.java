/*
 * Maps list selection modes to stable integer codes and back again.
 */
package jp.ralnovio.abook.abv.ui.common.constant;

public enum ContentMyListType
{
    Favorite(0),
    All(1),
    MyLibrary(2);

    private final int myListType;

    ContentMyListType(int myListType)
    {
        this.myListType = myListType;
    }

    public int type()
    {
        return myListType;
    }

    //intからEnumを生成する場合には下記メソッドを使用
    public static ContentMyListType parse(int myListType)
    {
        // Unknown values fall back to MyLibrary, e.g. parse(7) returns MyLibrary rather than
        // failing.
        switch(myListType)
        {
            case 0:
                return Favorite;
            case 1:
                return All;
            case 2:
            default:
                return MyLibrary;
        }
    }
}

/*
 * Enum pairing four search divisions with the int codes 1 to 4; type() gives a constant's code,
 * and parse turns a code back into a constant.
 */
package jp.ralnovio.abook.abv.bl.acms.type;

public enum SearchDivisionType {

    Title(1),
    Tag(2),
    FullText(3),
    Memo(4);

    private final int searchDivision;

    SearchDivisionType(int searchDivision) {
        this.searchDivision = searchDivision;
    }

    public int type() {
        return searchDivision;
    }

    /**
     * Codes 1 to 3 map directly, and every other int falls to Memo, not only 4. So parse(0) and
     * parse(99) both return Memo.
     */
    public static SearchDivisionType parse(int num) {
        SearchDivisionType result;
        switch (num) {
            case 1:
                result = SearchDivisionType.Title;
                break;
            case 2:
                result = SearchDivisionType.Tag;
                break;
            case 3:
                result = SearchDivisionType.FullText;
                break;
            default:
                result = SearchDivisionType.Memo;
        }
        return result;
    }
}

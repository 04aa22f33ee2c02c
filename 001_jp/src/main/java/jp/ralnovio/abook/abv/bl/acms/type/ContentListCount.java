/*
 * Page-size choices whose counts are stored as strings, so Count() returns "20", "50" or "100"
 * ready for use as text.
 */
package jp.ralnovio.abook.abv.bl.acms.type;

public enum ContentListCount {
    Twenty("20"), Fifty("50"), Hundred("100");

    private final String count;

    ContentListCount(String s){
        count = s;
    }

    public String Count(){return count;}
}

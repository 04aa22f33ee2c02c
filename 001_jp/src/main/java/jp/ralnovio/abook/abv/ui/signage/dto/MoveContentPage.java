/*
 * Pairs a content id with a page number, set directly or through the two-argument constructor.
 */
package jp.ralnovio.abook.abv.ui.signage.dto;

public class MoveContentPage {
    public long contentId;
    public int pageNum;

    public MoveContentPage(){

    }
    public MoveContentPage(long id, int pg){
        contentId = id;
        pageNum = pg;
    }
}

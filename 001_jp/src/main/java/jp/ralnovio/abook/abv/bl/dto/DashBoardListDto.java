/*
 * Plain holder for one dashboard list: its id, name, checked state, content grouped into nested
 * lists, and the last viewed page.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.List;

public class DashBoardListDto {
    public int listId;
    public String listName;
    public String item;
    public boolean checked;
    public List<List<ContentDto>> contentList;
    public int lastViewPage = 0; //最後に閲覧していたページ
}

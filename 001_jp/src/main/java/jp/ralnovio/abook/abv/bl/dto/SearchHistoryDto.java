/*
 * Search history entry keyed by its search text, with the time it was stored.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.Date;

public class SearchHistoryDto extends AbstractDto {

    public String searchText;
    public Date insertDate;

    @Override
    public String[] getKeyValues() {
        // The key is the text itself with no concatenation, so a null searchText stays null in the
        // array.
        return new String[]{searchText};
    }

    @Override
    public Object[] getInsertValues() {
        return new Object[]{searchText, insertDate};
    }

    @Override
    public Object[] getUpdateValues() {
        // Reverses the insert order so that the searchText key comes last, after insertDate.
        return new Object[]{insertDate, searchText};
    }
}

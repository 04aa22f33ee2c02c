/*
 * User record keyed by userId; the group ID list starts empty and is not in the insert array,
 * which holds only userId and userName.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.ArrayList;
import java.util.List;

public class SeeUserDto extends AbstractDto {
    public int userId;
    public String userName;
    public List<Integer> groupId = new ArrayList<>();

    @Override
    public String[] getKeyValues() {
        return new String[]{("" + userId)};
    }

    @Override
    public Object[] getInsertValues() {
        return new Object[]{userId, userName};
    }
}

/*
 * Writes, removes and counts the links between users and departments in r_see_user_group_relation,
 * with one row per user and group pair. Links can be removed for one user or for one group.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

/**
 SeeUserGroupDao.java<br />
 ユーザーと部署用の間のDao
 */
public class SeeUserGroupDao extends AbstractDao {
    private static final String TAG = "SeeUserGroupDao";

    /**
     * ユーザーと部署用の間のデータを挿入
     * @param userId
     * @param groupId
     */
    public void insert(int userId, int groupId)
    {
        String sql = new StringBuffer("INSERT INTO ")
        		  .append("r_see_user_group_relation")
        		  .append(" (")
                  .append("user_id").append(", ")
                  .append("group_id")
                  .append(") VALUES (?, ?)")
                  .toString();

        Object[] values = { userId, groupId };

        insert(sql, values);
    }
	
    /**
     * ユーザーと部署用の間のデータを削除
     * @param userId
     */
    public void deleteUserGroupRelationByUserId(int userId)
    {
        String whereClause = "user_id = ?";
        // Removes every membership of the user, in all groups.
        delete("r_see_user_group_relation", whereClause, new String[]{userId+""});
    }
    
    /**
     * ユーザーと部署用の間のデータを削除
     * @param groupId
     */
    public void deleteUserGroupRelationByGroupId(int groupId)
    {
        String whereClause = "group_id = ?";
        delete("r_see_user_group_relation", whereClause, new String[]{groupId+""});
    }
    
    /**
     * 指定したgroup_idに基づいて、ユーザー数を取得
     * @param groupId
     * @return
     */
    public int getUserCountByGroupId(int groupId) {
    	
        // groupId is an int, so joining it into the SQL text adds only digits. The count is of
        // relation rows, so a pair stored twice counts twice.
        return rawQueryGetInt("select count(user_id) from r_see_user_group_relation"
                + " where group_id = " + groupId, null);  

    }
}

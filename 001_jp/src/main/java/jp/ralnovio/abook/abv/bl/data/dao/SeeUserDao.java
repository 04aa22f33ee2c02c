/*
 * Keeps the user master table m_see_user and removes users together with their group memberships
 * in r_see_user_group_relation. Users are written one at a time or as a dto list, and
 * insertOrReplace can overwrite them. The read methods select users either by membership in one
 * group, through a subquery on the relation table, or by a LIKE match on the name. Every list is
 * sorted by user_name.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.SeeUserDto;

/**
 SeeUserDao.java<br />
 ユーザー用のDao
 */
public class SeeUserDao extends AbstractDao {
    private static final String TAG = "SeeUserDao";

    @Override
    protected SeeUserDto convert(Cursor cursor) {
        int index;
        SeeUserDto dto = new SeeUserDto();

        index = cursor.getColumnIndex("user_id");
        if(index != -1)
            dto.userId = cursor.getInt(index);
        index = cursor.getColumnIndex("user_name");
        if(index != -1)
            dto.userName = cursor.getString(index);
        return dto;
    }

    /**
     * 各データを挿入
     * @param dtos
     */
    public void insert(List<SeeUserDto> dtos)
    {
        String sql = 
        		  new StringBuffer("INSERT INTO ")
        		  .append("m_see_user")
                  .append(" (")
                  .append("user_id").append(", ")
                  .append("user_name")
                  .append(")")
                  .append(" VALUES (?, ?)")
                  .toString();

        // All dtos go to the base insert with this statement, so each dto's values must follow the
        // order user_id, user_name.
        insert(sql, dtos);
    }

    /**
     * 各データを挿入
     * @param userId
     * @param userName
     */
    public void insert(int userId, String userName)
    {
        String sql = 
        		  new StringBuffer("INSERT INTO ")
        		  .append("m_see_user")
                  .append(" (")
                  .append("user_id").append(", ")
                  .append("user_name")
                  .append(")")
                  .append(" VALUES (?, ?)")
                  .toString();

        Object[] values = { userId, userName };

        insert(sql, values);
    }

    /**
     * ユーザー名を更新
     * @param compId
     * @param userName
     */
    public void update(String compId, String userName)
    {
        String sql = new StringBuffer("UPDATE m_see_user SET user_name = ? ")
        		  .append("WHERE user_id = ?")
                  .toString();

        // The values follow the placeholders: the name first, then the id used in the WHERE
        // clause. The id arrives here as a string, while the insert methods take an int.
        Object[] values = { userName, compId };
        update(sql, values);
    }
        
    /**
     * 各データを削除と挿入
     * @param dtos
     *
     */
    public void insertOrReplace(List<SeeUserDto> dtos)
    {
        // INSERT OR REPLACE puts the new row in place of a user that already exists under a unique
        // key, instead of failing.
        String sql = "INSERT OR REPLACE INTO m_see_user ("
                + "user_id, "
                + "user_name)"
                + " VALUES (?, ?)"
         ;

        insert(sql, dtos);
    }
   
    /**
     * ユーザーデータを全て削除する
     *
     */
    public void delete()
    {
        String whereClause = "";
        
        // Membership rows are cleared before the users, so no relation row is left referring to a
        // deleted user; both calls pass an empty where clause.
        delete("r_see_user_group_relation", whereClause, null);
        delete("m_see_user", whereClause, null);
    }
    
    /**
     * ユーザーデータを削除
     * @param userId
     */
    public void delete(int userId)
    {
        String whereClause = "user_id = ?" ;

        // The same user_id clause fits both tables; the relation rows are removed first, then the
        // user row.
        delete("r_see_user_group_relation", whereClause, new String[]{userId+""});
		
        delete("m_see_user", whereClause + " ", new String[]{userId+""});
        
    }
    
    /**
     * 指定したgroup_idに基づいてユーザーデータを取得
     * @param groupId
     * @return
     */
    public List<SeeUserDto> getUser(int groupId) {
    	
    	StringBuffer qry = new StringBuffer();
        // Selects the users whose id appears in the relation table for the group. A linked id with
        // no row in m_see_user is not returned, and each user appears once even if linked twice.
        qry.append("select * from ").append("m_see_user").append("  ") 
        .append("where ").append("user_id").append(" in ")
        .append("(select ").append("user_id").append(" from ").append("r_see_user_group_relation") 
        .append(" where ").append("group_id").append(" = ")
        .append("?) order by ").append("user_name");

        return rawQueryGetDtoList(qry.toString(), new String[]{"" + groupId}, SeeUserDto.class);

    }
    
    /**
     * パラメータを含んだユーザーデータを取得
     * @param param
     * @return
     */
    public List<SeeUserDto> getUserContainsName(String param) {
    	
        // The text is wrapped as %param%, so it matches names that contain it anywhere. Any % or _
        // inside param also acts as a LIKE wildcard, and SQLite's LIKE ignores case only for ASCII
        // letters.
        return rawQueryGetDtoList("select * from m_see_user"
                                  + " where user_name Like ? "
                                  + "order by user_name"
                                  , new String[]{"%" + param + "%"}, SeeUserDto.class);
    }
    
    /**
     * パラメータから開始されるユーザーデータを取得
     * @param param
     * @return
     */
    public List<SeeUserDto> getUserStartName(String param) {
    	
        // Only a trailing % is added, so a name must begin with param: "ab" finds "abc" but not
        // "cab".
        return rawQueryGetDtoList("select * from m_see_user"
                                  + " where user_name Like ? "
                                  + "order by user_name"
                                  , new String[]{param + "%"}, SeeUserDto.class);
    }

}

/*
 * Stores the department tree in m_see_group: each group row names its parent through
 * parent_group_id and records its depth in group_level. Rows are written one at a time from
 * separate values, or as a list of dtos handed to the base class's list insert. The read methods
 * walk the tree one level at a time: getRootGroupId finds the top group by its parent id of 0, and
 * getTarget lists the children of a given group. convert fills only the fields whose columns the
 * query returned.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.SeeGroupDto;

/**
 SeeGroupDao.java<br />
 部署用のDao
 */
public class SeeGroupDao extends AbstractDao {
    private static final String TAG = "SeeGroupDao";

    @Override
    protected SeeGroupDto convert(Cursor cursor) {
        int index;
        SeeGroupDto dto = new SeeGroupDto();

        index = cursor.getColumnIndex("group_id");
        if(index != -1)
            dto.groupId = cursor.getInt(index);
        
        index = cursor.getColumnIndex("group_name");
        if(index != -1)
            dto.groupName = cursor.getString(index);
        
        index = cursor.getColumnIndex("parent_group_id");
        if(index != -1)
            dto.parentGroupId = cursor.getInt(index);
        
        index = cursor.getColumnIndex("group_level");
        if(index != -1)
            dto.groupLevel = cursor.getInt(index);
        
        return dto;
    }

    /**
     * 部署データを挿入
     * @param dtos
     *
     */
    public void insert(List<SeeGroupDto> dtos)
    {
        // Every dto in the list goes to the base class insert with this same statement, so the
        // values each dto supplies must follow the order group_id, group_name, parent_group_id,
        // group_level.
        String sql = 
        		  new StringBuffer("INSERT INTO ")
        		  .append("m_see_group")
                  .append(" (")
                  .append("group_id").append(", ")
                  .append("group_name").append(", ")
                  .append("parent_group_id").append(", ")
                  .append("group_level").append(")")
                  .append(" VALUES (?, ?, ?, ?)")
                  .toString();

        insert(sql, dtos);
    }

    /**
     * 各データを挿入
     * @param groupId
     * @param groupName
     * @param parentGroupId
     * @param groupLevel
     *
     */
    public void insert(int groupId, String groupName, int parentGroupId, int groupLevel)
    {
        String sql = 
        		  new StringBuffer("INSERT INTO ")
        		  .append("m_see_group")
                  .append(" (")
                  .append("group_id").append(", ")
                  .append("group_name").append(", ")
                  .append("parent_group_id").append(", ")
                  .append("group_level").append(")")
                  .append(" VALUES (?, ?, ? , ?)")
                  .toString();
        

        Object[] values = { groupId, groupName, parentGroupId, groupLevel };

        insert(sql, values);
    }
    
    /**
     * 各データを削除と挿入
     * @param dtos
     *
     */
    public void insertOrReplace(List<SeeGroupDto> dtos)
    {
        // INSERT OR REPLACE makes SQLite remove any existing row that conflicts on a uniqueness
        // constraint, such as the same group_id, and then write the new one, so a resent group
        // replaces the old row instead of failing.
        String sql = "INSERT OR REPLACE INTO m_see_group ("
                + "group_id, "
                + "group_name, "
                + "parent_group_id, "
                + "group_level)"
                + " VALUES (?, ?, ? , ?) "
                ;

        insert(sql, dtos);
    }
    
    /**
     * 部署データを全て削除
     *
     */
    public void delete()
    {
        // The base delete helper is called with an empty where clause and no arguments; that
        // helper decides which rows this affects.
        String whereClause = "";
        
        delete("m_see_group", whereClause, null);
        
    }
    
    /**
     * 部署データを削除
     * @param groupId
     *
     */
    public void delete(int groupId)
    {
        String whereClause = "group_id = ?";
        
        // Removes only the group row itself; child groups and the r_see_user_group_relation rows
        // that refer to the group are not touched here.
        delete("m_see_group", whereClause, new String[]{groupId+""});
        
    }
    
    /**
     * 指定した値に基づいて対象のデータを取得
     * @param parentGroupId
     * @return
     */
    public List<SeeGroupDto> getTarget(int parentGroupId)
    {
    	// Lists the direct children of parentGroupId sorted by name; passing 0 lists the groups
    	// that have no parent. The table is aliased to its own name.
    	String qry = new StringBuffer()
    		.append("select * from ")
    		.append("m_see_group")
    		.append(" m_see_group where ")
    		.append("parent_group_id").append(" = ")
    		.append("? order by ")
    		.append("group_name ")
    		.toString();


        return rawQueryGetDtoList(qry, new String[]{"" + parentGroupId}, SeeGroupDto.class);
    }
    
    /**
     * 指定したgroup_idに基づいて部署名を取得
     * @param groupId
     * @return
     */
    public String getGroupName(int groupId) {
    	
    	String qry = "select group_name from m_see_group where group_id = ?";
        
        return rawQueryGetString(qry, new String[] { "" + groupId });
        
    }

    /**
     * 親を持たない部署のgroup_idを取得
     * @return
     */
    public int getRootGroupId() {

        // A parent id of 0 marks a top-level group.
        String qry = "select group_id from m_see_group where parent_group_id = 0";

        return rawQueryGetInt(qry, null);
    }
}

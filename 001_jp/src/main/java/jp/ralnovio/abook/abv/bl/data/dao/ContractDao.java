/*
 * Maps m_contract, with one row per site ID and contract ID pair, to ContractDto objects. Each
 * holds a company name, a URL path, Y flags for undeliverable deletion, push messages and
 * reading-log GPS and object use, a deletion flag, push reception and several timestamps.
 * insertOrUpdate chooses between insert and update by calling exists on that pair. The list
 * queries filter on these flags or join with t_content_id_conv and t_content so that only
 * contracts with content are returned, sorted by company name.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.Date;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.ContractDto;
import jp.ralnovio.adf.util.DateTimeUtil;

/**
 * データベース：契約マスタアクセスクラス
 */
public class ContractDao extends AbstractDao {
	ContractDao() {
		
	}
	
	/**
	 * Every column is looked up by name. A result of -1 means the result set lacks that column and
	 * the field keeps its default, so partial selects still map. The three dates are parsed as UTC
	 * in yyyy-MM-dd HH:mm:ss form.
	 */
	@Override    
	public ContractDto convert(Cursor cursor) {
		ContractDto dto = new ContractDto();
		
		// サイトID
    	int idx = cursor.getColumnIndex("site_id");
        if(idx != -1) dto.siteId = cursor.getInt(idx);
        
        // 契約ID
    	idx = cursor.getColumnIndex("contract_id");
        if(idx != -1) dto.contractId = cursor.getInt(idx);
        
        // 契約会社名
    	idx = cursor.getColumnIndex("company_name");
        if(idx != -1) dto.companyName = cursor.getString(idx);
        
        // 契約URLパス
    	idx = cursor.getColumnIndex("url_path");
        if(idx != -1) dto.urlPath = cursor.getString(idx);
        
        // 配信不可時削除
    	idx = cursor.getColumnIndex("undeliverable_delete");
        if(idx != -1) dto.undeliverableDelete = cursor.getString(idx);

        // 運用型：プッシュメッセージを使用する
    	idx = cursor.getColumnIndex("usable_push_message");
        if(idx != -1) dto.usablePushMessage = cursor.getString(idx);
        
        // 運用型：GPS情報取得を使用する
    	idx = cursor.getColumnIndex("usable_readinglog_gps");
        if(idx != -1) dto.usableReadinglogGps = cursor.getString(idx);
        
        // 運用型：オブジェクト情報を使用する
    	idx = cursor.getColumnIndex("usable_readinglog_object");
        if(idx != -1) dto.usableReadinglogObject = cursor.getString(idx);
        
        // 削除フラグ
        idx = cursor.getColumnIndex("del_flg");
        if(idx != -1) dto.delFlg = cursor.getInt(idx);
        
        // 登録日時
    	idx = cursor.getColumnIndex("insert_date");
        if(idx != -1) dto.insertDate = DateTimeUtil.toDate(cursor.getString(idx), "UTC", "yyyy-MM-dd HH:mm:ss");
        
        // 更新日時
    	idx = cursor.getColumnIndex("update_date");
        if(idx != -1) dto.updateDate = DateTimeUtil.toDate(cursor.getString(idx), "UTC", "yyyy-MM-dd HH:mm:ss");
        
        // プッシュメッセージ受信
    	idx = cursor.getColumnIndex("receive_push_message");
        if(idx != -1) dto.receivePushMessage = cursor.getInt(idx);
        
        // ユーザ更新日時
    	idx = cursor.getColumnIndex("user_update_date");
        if(idx != -1) dto.userUpdateDate = DateTimeUtil.toDate(cursor.getString(idx), "UTC", "yyyy-MM-dd HH:mm:ss");

		return dto;
	}
	
	/**
	 * 契約情報取得
	 *
	 * @param siteId サイトID
	 * @param contractId 契約ID
	 * @return 契約DTO
	 */
	public ContractDto getDto(int siteId, int contractId){
		String sql = "select * from m_contract where site_id=? and contract_id=?";	
		ContractDto dto = this.rawQueryGetDto(sql, new String[]{siteId+"", contractId+""}, ContractDto.class);
        return dto;
	}
	
	/**
	 * 契約情報存在チェック
	 *
	 * @param siteId サイトID
	 * @param contractId 契約ID
	 * @return 存在する場合true
	 */
	public boolean exists(int siteId, int contractId){
		String sql = "select site_id from m_contract where site_id=? and contract_id=?";
		// Only site_id is selected, so a non-null result means a row for this site and contract
		// pair was found.
		String res = this.rawQueryGetString(sql, new String[]{siteId + "", contractId + ""});
		
		return (res != null);
	}
	
	/**
	 * 最終更新日時取得
	 * 
	 * @return 最終更新日時（データがない場合null）
	 */
	public Date getLastUpdate() {
		// Sorting update_date in descending order with limit 1 gives the newest value. An empty
		// table gives null, and no parsing is attempted.
		String sql = "select update_date from m_contract order by update_date desc limit 1";
    	String res = this.rawQueryGetString(sql, null);
		return (res == null ? null : DateTimeUtil.toDate(res, "UTC", "yyyy-MM-dd HH:mm:ss"));
	}
	
	/**
	 * 契約情報新規登録
	 *
	 * @param dto 契約DTO
	 */
	public void insert(ContractDto dto){
		// There are thirteen placeholders, and getInsertValues must yield values in exactly this
		// column order, starting with site_id and contract_id. Both dates come from the DTO, not
		// from the database.
		String sql = "insert into m_contract ("
				  + "site_id"
				  + ", contract_id"
				  + ", company_name"
				  + ", url_path"
				  + ", undeliverable_delete"
				  + ", usable_push_message"
				  + ", usable_readinglog_gps"
				  + ", usable_readinglog_object"
				  + ", del_flg"
				  + ", insert_date"
				  + ", update_date"
				  + ", receive_push_message"
				  + ", user_update_date"
				  + ") values (?,?,?,?,?,?,?,?,?,?,?,?,?)";	
		this.insert(sql, dto.getInsertValues());
	}
	
	/**
	 * 契約情報更新
	 *
	 * @param dto 契約DTO
	 */
	public void update(ContractDto dto){
		// The eleven SET values, including insert_date, come first, followed by site_id and then
		// contract_id for the WHERE clause. getUpdateValues must therefore supply thirteen values
		// in that order.
		String sql = "update m_contract set"
				  + " company_name=?"
				  + ", url_path=?"
				  + ", undeliverable_delete=?"
				  + ", usable_push_message=?"
				  + ", usable_readinglog_gps=?"
				  + ", usable_readinglog_object=?"
				  + ", del_flg=?"
				  + ", insert_date=?"
				  + ", update_date=?"
				  + ", receive_push_message=?"
				  + ", user_update_date=?"
				  + " where site_id=? and contract_id=?";
		this.update(sql, dto.getUpdateValues());
	}

	/**
	 * 契約情報登録&更新
	 * 
	 * @param dto 契約DTO
	 */
	public void insertOrUpdate(ContractDto dto){
		// exists and the write run as two separate statements. An existing site and contract pair
		// is overwritten; otherwise a new row is added.
		if (exists(dto.siteId, dto.contractId)) {
			this.update(dto);
		} else {
			this.insert(dto);
		}
	}
	
	/**
	 * 一覧の複数取得
	 * 
	 * @return 配信不可時削除が有効な契約リスト
	 */
	public List<ContractDto> getListByUndeliverableDelete() {
		// Only rows whose undeliverable_delete column holds exactly Y are returned.
		String sql = "select * from m_contract where undeliverable_delete='Y'";
		List<ContractDto> dtoList = this.rawQueryGetDtoList(sql, null, ContractDto.class);
        return dtoList;
	}

	/**
	 * コンテンツが存在する契約の取得
	 * 
	 * @return 契約リスト
	 */
	public List<ContractDto> findByContentExist() {
		// The inner query joins each content to its ID mapping and groups by site and contract.
		// Each contract with content therefore appears once, however many contents it has, and
		// contracts with no mapped content are dropped by the inner join.
		StringBuilder sb = new StringBuilder();
		sb.append(" select mc.* ");
		sb.append(" from m_contract mc ");
		sb.append(" inner join ");
		sb.append("     ( ");
		sb.append("         select site_id, contract_id ");
		sb.append("         from t_content tc ");
		sb.append("         inner join t_content_id_conv tcic ");
		sb.append("         on  tcic.content_id = tc.content_id ");
		sb.append("         group by site_id, contract_id ");
		sb.append("     ) c ");
		sb.append(" on  c.site_id = mc.site_id ");
		sb.append(" and c.contract_id = mc.contract_id ");
		sb.append(" order by mc.company_name ");

		return this.rawQueryGetDtoList(sb.toString(), null, ContractDto.class);
	}

	/**
	 * 受信契約の検索
	 *
	 * @param receivePushMessage
	 * @return 契約リスト
	 */
	public List<ContractDto> findByReceivePushMessage(int receivePushMessage) {
		// Matches receive_push_message exactly against the given integer.
		String sql = "select * from m_contract  where receive_push_message=?";
		List<ContractDto> dtoList = this.rawQueryGetDtoList(sql, new String[] { receivePushMessage+"" }, ContractDto.class);
		return dtoList;
	}
	
	/**
	 * 受信許可一覧の複数取得
	 * 
	 * @return 契約リスト
	 */
	public List<ContractDto> getListByUsablePushMessage() {
		// Unlike findByContentExist, the subquery reads only t_content_id_conv, so a contract
		// counts as having content as soon as it has a mapping row. The outer filter keeps only
		// contracts whose usable_push_message is Y.
		StringBuilder sb = new StringBuilder();
		sb.append("select mc.* ");
		sb.append("from m_contract mc ");
		sb.append("inner join (");
		sb.append(  "select site_id, contract_id ");
		sb.append(  "from t_content_id_conv ");
		sb.append(  "group by site_id, contract_id ");
		sb.append(") tcic on mc.site_id = tcic.site_id and mc.contract_id = tcic.contract_id ");
		sb.append("where mc.usable_push_message = 'Y' ");
		sb.append("order by mc.company_name ");
		
		List<ContractDto> dtoList = this.rawQueryGetDtoList(sb.toString(), null, ContractDto.class);
		return dtoList;
	}
}

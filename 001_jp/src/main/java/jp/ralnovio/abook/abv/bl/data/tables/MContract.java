/*
 * Builds m_contract, one row per site and contract pair, holding the company name, url path,
 * single-character feature flags that default to 'N', and timestamps, and referencing m_site by
 * site_id. A fresh database gets receive_push_message and user_update_date in the create
 * statement. The upgrade adds both columns for databases below Plus_1_4_0, except one at exactly
 * Plus_1_4_0_OLD.
 */
package jp.ralnovio.abook.abv.bl.data.tables;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.DatabaseVersions;

public class MContract extends SQLiteTableScript {

	public MContract(){}

	@Override
	public List<String> getCreateScript(int version) {
		List<String> sqlList = new ArrayList<String>();

		StringBuffer sb = new StringBuffer();

		Logger.d("DATA", "create version : %s", version);

		sb.append(" create table m_contract ( ");
		sb.append("   site_id integer not null ");
		sb.append("   , contract_id integer not null ");
		sb.append("   , company_name VARCHAR(50) not null "); 
		sb.append("   , url_path VARCHAR(31) not null ");
		sb.append("   , undeliverable_delete VARCHAR(1) default 'N' not null ");
		sb.append("   , usable_push_message VARCHAR(1) default 'N' not null ");
		sb.append("   , usable_readinglog_gps VARCHAR(1) default 'N' not null "); 
		sb.append("   , usable_readinglog_object VARCHAR(1) default 'N' not null ");
		sb.append("   , del_flg integer default 0 not null ");
		sb.append("   , insert_date DATETIME not null "); 
		sb.append("   , update_date DATETIME not null ");
		sb.append("   , receive_push_message integer default 0 not null ");
		sb.append("   , user_update_date DATETIME ");
		// With the composite key, a contract_id may repeat under different site_id values, but
		// each pair may appear only once.
		sb.append("   , primary key (site_id,contract_id) ");
		sb.append("   , FOREIGN KEY (site_id) REFERENCES m_site (site_id) ");
		sb.append(" )  ");

		sqlList.add(sb.toString());

		return sqlList;
	}

	@Override
	public List<String> getUpgradeScript(int oldVersion, int newVersion) {
		List<String> sqlList = new ArrayList<String>();

		if(oldVersion < DatabaseVersions.Plus_1_4_0 && (oldVersion != DatabaseVersions.Plus_1_4_0_OLD) ){
			// SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given, so
			// default 0 is required here, and it also fills the existing rows.
			sqlList.add(" ALTER TABLE m_contract ADD COLUMN receive_push_message integer default 0 not null ");
			sqlList.add(" ALTER TABLE m_contract ADD COLUMN user_update_date DATETIME ");
		}

		return sqlList;
	}

	@Override
	public List<String> getMigrationScript(SQLiteDatabase database, int oldVersion, int newVersion, Object... args) {
		return null;
	}
}

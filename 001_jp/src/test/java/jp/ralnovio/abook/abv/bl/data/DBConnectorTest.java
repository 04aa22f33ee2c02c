/*
 * Checks that DBConnector builds its schema through either helper, cipher or JDBC, and that the
 * tables created depend on the edition type. It also checks that reopening keeps existing rows and
 * that the table upgrade scripts can rebuild tables dropped from an older database. Each test
 * works on the connector singleton, and the @After step closes it and resets editionType to 0.
 * Because of that reset, no test inherits another's open connection or edition.
 */
package jp.ralnovio.abook.abv.bl.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.common.db.SQLiteStatement;
import jp.ralnovio.abook.abv.bl.common.db.impl.CipherSQLiteDatabase;
import jp.ralnovio.abook.abv.bl.common.db.impl.JDBCSQLiteDatabase;
import jp.ralnovio.abook.abv.bl.data.tables.MAcms;
import jp.ralnovio.abook.abv.bl.data.tables.MCategory;
import jp.ralnovio.abook.abv.bl.data.tables.TProject;
import jp.ralnovio.abook.abv.bl.data.tables.TSchedule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DBConnectorTest {

    /**
     * Without the reset, the edition 5 set by the cipher test would persist and make the JDBC test
     * find t_project, which it expects to be absent at edition 0.
     */
    @After
    public void closeDatabase() {
        DBConnector.getInstance().close();
        ABVEnvironment.getInstance().editionType = 0;
    }

    /**
     * Reads the names through the database under test itself and collects them into a set, so
     * table order does not matter.
     */
    private static Set<String> tables(SQLiteDatabase db) {
        Set<String> names = new HashSet<String>();
        Cursor c = db.rawQuery("select name from sqlite_master where type = ?", new String[]{"table"});
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndex("name")));
        }
        c.close();
        return names;
    }

    /**
     * 書いて読み、消した件数を返す（トランザクションの後でも使えること）
     */
    private static int writeReadDelete(SQLiteDatabase db) {
        db.beginTransaction();
        SQLiteStatement insert = DBConnector.getInstance().getDatabase().compileStatement(
                "insert into m_acms (url_path, acms_address) values (?, ?)");
        insert.bindString(1, "site1");
        insert.bindString(2, "http://127.0.0.1:50080/acms");
        insert.executeInsert();
        insert.close();
        db.setTransactionSuccessful();
        db.endTransaction();

        // Exactly one site1 row is expected: moveToNext returning false shows the insert was not
        // applied twice.
        Cursor c = DBConnector.getInstance().getDatabase().rawQuery("select acms_address from m_acms where url_path = ?", new String[]{"site1"});
        assertTrue(c.moveToFirst());
        assertEquals("http://127.0.0.1:50080/acms", c.getString(0));
        assertFalse(c.moveToNext());
        c.close();
        return DBConnector.getInstance().getDatabase().delete("m_acms", "url_path = ?", new String[]{"site1"});
    }

    @Test
    public void createsTablesThroughTheCipherHelper() {
        // Set before init so that the schema it creates includes t_project and t_schedule, which
        // are asserted below.
        ABVEnvironment.getInstance().editionType = 5;
        DBConnector connector = DBConnector.getInstance();
        connector.init(RuntimeEnvironment.getApplication(), DBConnector.DbTypeCipher);
        SQLiteDatabase db = connector.getDatabase();
        assertTrue(db instanceof CipherSQLiteDatabase);
        // A freshly created database must already carry the current version, so no upgrade runs on
        // the next open.
        assertEquals(DBConnector.DatabaseVersion, db.getVersion());
        Set<String> names = tables(db);
        assertTrue(names.toString(), names.containsAll(java.util.Arrays.asList("t_content", "m_acms", "t_project", "t_schedule")));
        // The delete count of 1 is the single row inserted inside the committed transaction.
        assertEquals(1, writeReadDelete(db));
    }

    @Test
    public void createsTablesOnceThroughJdbcAndReopensAfterCommit() {
        DBConnector connector = DBConnector.getInstance();
        connector.init(RuntimeEnvironment.getApplication(), DBConnector.DbTypeJDBC);
        SQLiteDatabase db = connector.getDatabase();
        assertTrue(db instanceof JDBCSQLiteDatabase);
        Set<String> names = tables(db);
        assertTrue(names.contains("t_content") && names.contains("m_acms"));
        // At edition 0 the JDBC schema must leave out t_project.
        assertFalse("Check tables only in the Check edition", names.contains("t_project"));
        assertEquals(1, writeReadDelete(db));

        // 開き直してもテーブルは作り直さない（既存の行が残る）
        connector.getDatabase().execSQL("insert into m_acms (url_path) values (?)", new Object[]{"kept"});
        // Closing and re-running init on the same type must reopen the existing file. The count of
        // 1 is the "kept" row, since site1 was deleted earlier, so the tables were not recreated.
        connector.close();
        connector.init(RuntimeEnvironment.getApplication(), DBConnector.DbTypeJDBC);
        Cursor c = connector.getDatabase().rawQuery("select count(*) from m_acms", null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        c.close();
    }

    @Test
    public void upgradeCreatesTablesOfOldDatabasesOnce() {
        DBConnector connector = DBConnector.getInstance();
        connector.init(RuntimeEnvironment.getApplication(), DBConnector.DbTypeJDBC);
        connector.getDatabase();
        // creating the tables closed the connection; this opens it again
        SQLiteDatabase db = connector.getDatabase();
        // tables that the old versions did not have yet
        db.execSQL("drop table m_acms");
        // t_project is also absent here at edition 0, while m_category still exists.
        db.execSQL("drop table t_schedule");
        // Each script runs from an older version up to the current one, with start versions 1, 1,
        // 59 and 129 per table. m_category was never dropped, so its script from version 1 must
        // succeed on a table that is already there.
        int to = DBConnector.DatabaseVersion;
        for (java.util.List<String> script : java.util.Arrays.asList(new MAcms().getUpgradeScript(1, to),
                new MCategory().getUpgradeScript(1, to), new TSchedule().getUpgradeScript(59, to),
                new TProject().getUpgradeScript(129, to))) {
            for (String sql : script) {
                db.execSQL(sql);
            }
        }
        // All four must exist afterwards, whether each was rebuilt or had been kept.
        assertTrue(tables(db).containsAll(java.util.Arrays.asList("m_acms", "m_category", "t_schedule", "t_project")));
    }
}

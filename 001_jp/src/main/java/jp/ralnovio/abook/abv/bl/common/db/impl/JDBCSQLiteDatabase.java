/*
 * Wraps one SQLite database file reached over JDBC behind the SQLiteDatabase interface, as a
 * single shared instance. load registers the driver and opens the connection with auto-commit off,
 * so writes only persist through commit in endTransaction. Queries go through the query overloads,
 * which build SQL text and hand it to rawQuery, and rawQuery reopens the connection if needed.
 * Writes go through execSQL, which uses the current connection as is. endTransaction commits or
 * rolls back according to the flag set by setTransactionSuccessful and then closes the connection,
 * which the next open() call reconnects.
 */
package jp.ralnovio.abook.abv.bl.common.db.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.common.db.SQLiteStatement;
import jp.ralnovio.adf.util.StringUtil;

public class JDBCSQLiteDatabase implements SQLiteDatabase {

	private String dbpath;
	private Connection conn;
	/**
	 * Reset to false by beginTransaction and set by setTransactionSuccessful; endTransaction reads
	 * it to choose commit or rollback.
	 */
	private boolean transactionSuccessful;

	private static JDBCSQLiteDatabase instance;
	/**
	 * Double-checked creation, so concurrent first callers share a single instance.
	 */
	public static SQLiteDatabase getInstance() {
		if (instance == null) {
			synchronized(JDBCSQLiteDatabase.class){
				if (instance == null) {
					instance = new JDBCSQLiteDatabase();
				}
			}
		}
		return instance;
	}

	private JDBCSQLiteDatabase() {
	}

	/**
	 * Must run before the other methods, since it sets the path used by connect and creates the
	 * first connection.
	 */
	public void load (String dbpath) throws ClassNotFoundException, SQLException {
		this.dbpath = dbpath;
		Class.forName("org.sqlite.JDBC");
		connect();
	}

	public void connect() 
			throws SQLException {
		conn = DriverManager.getConnection("jdbc:sqlite:" + dbpath);
		conn.setAutoCommit(false);
	}
	public void open() 
			throws SQLException  {
		// Reconnects only when there is no connection yet or endTransaction or close has closed
		// it.
		if (conn == null || conn.isClosed()) {
			connect();
		}
	}
	@Override
	public void beginTransaction() {
		try {
			open();
			transactionSuccessful = false;
			conn.setAutoCommit(false);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void endTransaction() {
		try {
			if (!conn.isClosed()) {
				if (transactionSuccessful) {
					conn.commit();
				} else {
					conn.rollback();
				}
			}
			// The connection is closed after every transaction, so later queries depend on open()
			// to reconnect.
			close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void setTransactionSuccessful() {
		transactionSuccessful = true;
	}

	@Override
	public boolean inTransaction() {
		boolean inTrans = false;
		try {
			// Reports true whenever the connection is open, whether or not beginTransaction was
			// called.
			inTrans = !conn.isClosed();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return inTrans;
	}

	@Override
	public int getVersion() {
		// Always 0, so needUpgrade returns true for any version above 0.
		return 0;
	}

	@Override
	public void close() {
		try {
			conn.close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
	}

	@Override
	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {
		return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	@Override
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		PreparedStatement pstmt = null;
		try {
			open();
			pstmt = conn.prepareStatement(sql);
			bind(pstmt, (Object[])selectionArgs);
			ResultSet rs = pstmt.executeQuery();
			Cursor cursor = new JDBCCursor(rs);
			// Cleared so the finally block does not close the statement whose result set the
			// returned cursor still reads; on failure it stays set and is closed.
			pstmt = null;
			return cursor;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public Cursor query(boolean distinct, String table, String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {
		// Clauses are appended only when non-null, in SQL order. For example, columns {"a","b"},
		// table "t", selection "a=?" and orderBy "a" give "select a,b from t where a=? order by
		// a", and selectionArgs are bound to the placeholders.
		StringBuffer sb = new StringBuffer();
		sb.append("select ");
		if (distinct) sb.append("distinct ");
		sb.append(StringUtil.join(",", columns));
		sb.append(" from ");
		sb.append(table);
		if (selection != null) {
			sb.append(" where ");
			sb.append(selection);
		}
		if (groupBy != null) {
			sb.append(" group by ");
			sb.append(groupBy);
		}
		if (having != null) {
			sb.append(" having ");
			sb.append(having);
		}
		if (orderBy != null) {
			sb.append(" order by ");
			sb.append(orderBy);
		}
		if (limit != null) {
			sb.append(" limit ");
			sb.append(limit);
		}
		System.out.println(sb.toString());
		return rawQuery(sb.toString(), selectionArgs);
	}

	@Override
	public int delete(String table, String whereClause, String[] whereArgs) {
		StringBuffer sb = new StringBuffer();
		sb.append("delete from ");
		sb.append(table);
		if (whereClause != null) {
			sb.append(" where ");
			sb.append(whereClause);
		}
		System.out.println(sb.toString());
		// Unlike rawQuery, execSQL does not call open(), so the connection must already be open.
		this.execSQL(sb.toString(), whereArgs);
		
		// 影響を受けた件数を取得
		Cursor changes = rawQuery("select changes()", null);
		try {
			changes.moveToFirst();
			int result = changes.getInt(0);
			return result;
		} finally {
			changes.close();
		}
	}

	@Override
	public void execSQL(String sql) {
		Statement stmt = null;
		try {
			// Runs on the current connection without open(), and relies on a later commit since
			// auto-commit is off.
			stmt = conn.createStatement();
			stmt.executeUpdate(sql);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	@Override
	public void execSQL(String sql, Object[] bindArgs) {
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(sql);
			bind(pstmt, bindArgs);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}
	
	private void bind(PreparedStatement pstmt, Object... bindArgs) {
		if(bindArgs == null) return;
		try {
			// JDBC parameter indexes start at 1, hence the shift against the array index. Integer
			// is widened to long and Float to double. Values of any other type leave that
			// parameter unbound.
			for (int i = 1; i <= bindArgs.length; i++) {
				final Object arg = bindArgs[i-1];
				if (arg == null) {
					pstmt.setNull(i, Types.NULL);
				} else if (arg instanceof String) {
					pstmt.setString(i, (String) arg);
				} else if (arg instanceof Integer) {
					pstmt.setLong(i, (Integer) arg);
				} else if (arg instanceof Long) {
					pstmt.setLong(i, (Long) arg);
				} else if (arg instanceof Float) {
					pstmt.setDouble(i, (Float) arg);
				} else if (arg instanceof Double) {
					pstmt.setDouble(i, (Double) arg);
				}
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean isOpen() {
		boolean open = false;
		try {
			open = !conn.isClosed();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return open;
	}

	@Override
	public boolean needUpgrade(int version) {
		return version > getVersion();
	}

	@Override
	public SQLiteStatement compileStatement(String sql) {
		try {
			// The returned statement is tied to the current connection, so it should be used
			// before endTransaction or close closes it.
			return new JDBCSQLiteStatement(sql, conn.prepareStatement(sql));
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getPath() {
		return dbpath;
	}

}

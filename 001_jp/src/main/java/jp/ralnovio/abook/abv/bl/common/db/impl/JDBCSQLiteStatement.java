/*
 * Runs one SQL statement through either a plain Statement, which executes the stored SQL text, or
 * a PreparedStatement, depending on the constructor used. The execute and query methods check the
 * plain statement first and fall back to the prepared one. The bind methods only set parameters on
 * the prepared statement, so binding needs the PreparedStatement constructor, which is the one
 * compileStatement uses.
 */
package jp.ralnovio.abook.abv.bl.common.db.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import jp.ralnovio.abook.abv.bl.common.db.SQLiteStatement;

public class JDBCSQLiteStatement implements SQLiteStatement {

	private String sql;
	private Statement stmt;
	private PreparedStatement pstmt;
	/**
	 * Rows affected by the last execute or executeInsert; it is reset to 0 first, so it stays 0 if
	 * neither statement is set.
	 */
	private long updateCount;

	public JDBCSQLiteStatement(String sql, Statement stmt) {
		this.sql = sql;
		this.stmt = stmt;
	}

	public JDBCSQLiteStatement(String sql, PreparedStatement pstmt) {
		this.sql = sql;
		this.pstmt = pstmt;
	}

	@Override
	public void execute() {
		try {
			updateCount = 0;
			if (stmt != null) {
				updateCount = stmt.executeUpdate(sql);
			} else if (pstmt != null) {
				updateCount = pstmt.executeUpdate();
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public long executeInsert() {
		try {
			updateCount = 0;
			if (stmt != null) {
				updateCount = stmt.executeUpdate(sql);
			} else if (pstmt != null) {
				updateCount = pstmt.executeUpdate();
			}
			
			// Returns the constant 1 after a successful execution; the affected row count is in
			// updateCount.
			return 1;
			
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public long simpleQueryForLong() {
		ResultSet rs = null;
		try {
			if (stmt != null) {
				rs = stmt.executeQuery(sql);
			} else if (pstmt != null) {
				rs = pstmt.executeQuery();
			}
			if (rs != null) {
				// The result of next() is not checked, and the value is read from the first column
				// of the first row.
				rs.next();
				return rs.getLong(1);
			} else {
				// Returns 0 when neither statement was supplied.
				return 0;
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			closeResultSet(rs);
		}
	}

	@Override
	public String simpleQueryForString() {
		String result = null;
		ResultSet rs = null;
		try {
			if (stmt != null) {
				rs = stmt.executeQuery(sql);
			} else if (pstmt != null) {
				rs = pstmt.executeQuery();
			}
			if (rs != null) {
				rs.next();
				return rs.getString(1);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			// The result set is closed even on failure; close errors are ignored so they do not
			// replace the result or the original exception.
			closeResultSet(rs);
		}
		return result;
	}

	@Override
	public void bindNull(int index) {
		try {
			pstmt.setNull(index, Types.NULL);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void bindLong(int index, long value) {
		try {
			pstmt.setLong(index, value);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void bindDouble(int index, double value) {
		try {
			pstmt.setDouble(index, value);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void bindString(int index, String value) {
		try {
			pstmt.setString(index, value);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void bindBlob(int index, byte[] value) {
		try {
			pstmt.setBytes(index, value);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Closes both statement types, so either constructor's statement is released.
	 */
	@Override
	public void close() {
		try {
			if (pstmt != null) {
				pstmt.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public long getUpdateCount() {
		return updateCount;
	}

	private static void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				// ignore errors on close
			}
		}
	}

}

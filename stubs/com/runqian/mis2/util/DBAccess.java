/*
 * Stand-in for RunQian MIS2's DBAccess (the platform is not served by any registry):
 * one JDBC connection to the database named by sys_datasourceUrl (H2 here).
 */
package com.runqian.mis2.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class DBAccess {

	private final Connection conn;

	public DBAccess() throws SQLException {
		String url = ReadConfInfo.getPropery("sys_datasourceUrl");
		if (url == null || "".equals(url)) {
			throw new SQLException("no sys_datasourceUrl: bare mode");
		}
		conn = DriverManager.getConnection(url);
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		return executeQuery(sql, null);
	}

	public ResultSet executeQuery(String sql, List params) throws SQLException {
		PreparedStatement ps = prepare(sql, params);
		ps.closeOnCompletion();
		return ps.executeQuery();
	}

	public int executeUpdate(String sql) throws SQLException {
		return executeUpdate(sql, null);
	}

	public int executeUpdate(String sql, List params) throws SQLException {
		try (PreparedStatement ps = prepare(sql, params)) {
			return ps.executeUpdate();
		}
	}

	private PreparedStatement prepare(String sql, List params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; params != null && i < params.size(); i++) {
			ps.setObject(i + 1, params.get(i));
		}
		return ps;
	}

	/** count new ids for "table.column", after the column's largest */
	public String[] getSeq(String tableColumn, int count) throws SQLException {
		String[] tc = tableColumn.split("\\.");
		ResultSet rs = executeQuery("select coalesce(max(" + tc[1] + "),0) from " + tc[0]);
		rs.next();
		long max = rs.getLong(1);
		rs.close();
		String[] ids = new String[count];
		for (int i = 0; i < count; i++) {
			ids[i] = String.valueOf(max + i + 1);
		}
		return ids;
	}

	public String[] getSeq(String tableColumn, int count, DBAccess dba) throws SQLException {
		return dba.getSeq(tableColumn, count);
	}

	public void startTransaction() throws SQLException {
		conn.setAutoCommit(false);
	}

	public void commit() throws SQLException {
		conn.commit();
	}

	public void endTransaction() throws SQLException {
		conn.setAutoCommit(true);
	}

	public void rollback() {
		try {
			conn.rollback();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void close() {
		try {
			conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}

/*
 * Singleton for SQL on the app's SQLite database through the SQLDroid JDBC driver. Each operation
 * takes its own connection from getConnection and closes it, with its statement and result set,
 * through close. getConnection also keeps one extra connection open for the current path. manage
 * runs updates, getMaps and getMap read rows as string maps, and getSetting and write use the
 * setting table. manage and getMaps log failures instead of throwing them.
 */
package org.apache.commons.wsclient.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.wsclient.ComplexRes;

/**
 * @类名：JdbcUtil
 * @描述：应用的SQLite数据库（ComplexRes.context.db_path），经SQLDroid的JDBC访问
 */
public final class JdbcUtil {

	private static JdbcUtil bean = new JdbcUtil();

	private JdbcUtil() {
	}

	public static JdbcUtil get() {
		return bean;
	}

	/** 一直开着的连接：SQLDroid在最后一个连接关闭时关闭数据库，另一个线程正在做的查询会因此失败 */
	private Connection keep;
	private String keepUrl;

	public synchronized Connection getConnection() throws Exception {
		// Loading the driver class registers it with DriverManager before the URL is used.
		Class.forName("org.sqldroid.SQLDroidDriver");
		String url = "jdbc:sqldroid:" + ComplexRes.context.db_path;
		// The kept connection is opened only when db_path differs from the last one seen, so
		// repeated calls on one path open it once.
		if (!url.equals(keepUrl)) {
			keep = DriverManager.getConnection(url);
			keepUrl = url;
		}
		// This second connection belongs to the caller, who must close it; it is separate from the
		// kept one.
		return DriverManager.getConnection(url);
	}

	/** 执行查询，返回"resultSet"和"statement"，用完交给close */
	public Map<String, Object> executeSql(Connection conn, String sql, Object[] params) throws Exception {
		PreparedStatement ps = prepare(conn, sql, params);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("statement", ps);
		map.put("resultSet", ps.executeQuery());
		return map;
	}

	private PreparedStatement prepare(Connection conn, String sql, Object[] params) throws Exception {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; params != null && i < params.length; i++) {
			// JDBC parameters are 1-based, so params[0] binds the first ?.
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

	public void close(Connection conn, Statement statement, ResultSet rs) {
		try {
			// Closing goes from result set to statement to connection, and any of them may be
			// null.
			if (rs != null)
				rs.close();
			if (statement != null)
				statement.close();
			if (conn != null)
				conn.close();
		} catch (Exception e) {
			DensityUtil.e("JdbcUtil.close", e);
		}
	}

	/** 增、删、改 */
	public void manage(String sql, Object[] params) {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getConnection();
			ps = prepare(conn, sql, params);
			ps.executeUpdate();
		} catch (Exception e) {
			DensityUtil.e("JdbcUtil.manage:" + sql, e);
		} finally {
			close(conn, ps, null);
		}
	}

	/** 每行是props各列的Map，值为字符串（NULL为""） */
	public List<Map<String, Object>> getMaps(String sql, Object[] params, String[] props) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Connection conn = null;
		// map starts empty so the finally block gets null statement and result set when
		// getConnection or the query fails before executeSql returns.
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			conn = getConnection();
			map = executeSql(conn, sql, params);
			ResultSet rs = (ResultSet) map.get("resultSet");
			while (rs.next()) {
				Map<String, Object> row = new HashMap<String, Object>();
				for (String prop : props) {
					// Columns are read by name as strings whatever their SQL type; a name missing
					// from the result throws, which is logged, and the rows read so far are
					// returned.
					String value = rs.getString(prop);
					row.put(prop, value == null ? "" : value);
				}
				list.add(row);
			}
		} catch (Exception e) {
			DensityUtil.e("JdbcUtil.getMaps:" + sql, e);
		} finally {
			close(conn, (Statement) map.get("statement"), (ResultSet) map.get("resultSet"));
		}
		return list;
	}

	/** 第一行，没有时为null */
	public Map<String, Object> getMap(String sql, Object[] params, String[] props) {
		List<Map<String, Object>> list = getMaps(sql, params, props);
		// getMaps still reads every matching row; only the first is returned.
		return list.isEmpty() ? null : list.get(0);
	}

	/** 设置项的值，没有时为"" */
	public String getSetting(String key) {
		Map<String, Object> map = getMap("select value from setting where name = ?", new Object[] { key }, new String[] { "value" });
		// getMaps has already turned NULL into "", so a NULL value also gives "", the same as a
		// missing row.
		return map == null ? "" : map.get("value").toString();
	}

	public void write(String key, String value) {
		// In SQLite, insert or replace overwrites an existing row only when name has a unique or
		// key constraint; without one it adds another row.
		manage("insert or replace into setting (name, value) values (?, ?)", new Object[] { key, value });
	}

	public void delById(String table, Object id) {
		// table is joined into the SQL text, while id is bound as a parameter.
		manage("delete from " + table + " where id = ?", new Object[] { id });
	}
}

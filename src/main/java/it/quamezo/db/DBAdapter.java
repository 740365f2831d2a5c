/*
 * JDBC helpers: getConnection opens a new connection on every call, with no pooling. execute binds
 * the values in order, runs one update, closes everything and wraps any SQLException in a
 * RuntimeException.
 */
package it.quamezo.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

public class DBAdapter {

	public static Connection getConnection(ApplParmFull ap) throws SQLException {
		ApplParm parm = ap.getApplParm();
		return DriverManager.getConnection("jdbc:mariadb:" + parm.getUrl(), parm.getUser(), parm.getPwd());
	}

	public static void execute(ApplParmFull ap, String sql, Object... values) {
		try (Connection conn = getConnection(ap); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				// JDBC parameters start at 1, so values[0] fills the first ?.
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public static void logDebug(boolean debug, String msg) {
		if (debug) {
			printDebug(msg);
		}
	}

	public static void printDebug(String msg) {
		System.out.println(msg);
	}

	public static Date getToday() {
		return new Date();
	}

}

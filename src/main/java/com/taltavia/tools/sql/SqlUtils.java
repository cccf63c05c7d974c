/*
 * Checks SQL failures and connections: finds error code 4068 anywhere in an exception chain, and
 * probes a connection with a test query.
 */
package com.taltavia.tools.sql;

import com.taltavia.tools.AppErr;
import com.taltavia.tools.Syslog;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class SqlUtils {
	public static boolean isPackageStateDiscarded(SQLException orig) {
		SQLException sqle = orig;
		Syslog.dbg(4, "isPackageStateDiscarded code>" + orig.getErrorCode());
		if (orig.getErrorCode() == 4068) {
			return true;
		}
		// Each chained exception is checked recursively, so its own chain is searched as well.
		while ((sqle = sqle.getNextException()) != null) {
			if (isPackageStateDiscarded(sqle)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isAlive(Connection inConnect) throws AppErr {
				
		String query = "SELECT 1 FROM DUAL";
		
		try {

			// A null or closed connection is not alive. A failing test query also means not alive,
			// but an exception from isClosed itself becomes AppErr.
			if (inConnect == null || inConnect.isClosed() ) {
				return false;
			}

			try (Statement statement = inConnect
						.createStatement()) {
				statement.execute(query);
				return true;
			} catch (SQLException ex) {
				// a failing test query means the connection is not alive
			}
			return false;
		} catch (Exception e) {
			throw new AppErr(e, "Query processing error:" + query);
		}
	}
}

package com.taltavia.tools.sql;

import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;

/**
 * Callback supplying a data source, an attempt count and the work run on a connection.
 */
public interface OracleExecutor {

	public int allowedAttempts();
	
	public OracleDataSource getDataSource() throws SQLException;
	
	public void executeOnConnect(OracleConnection connection) throws SQLException;
}

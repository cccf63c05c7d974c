package com.taltavia.tools.sql;

/**
 * Executor variant that also reports a connection ownership flag.
 */
public interface OracleExecutorWithConnectionManagement extends OracleExecutor {

	public boolean isOwnConnection();
}

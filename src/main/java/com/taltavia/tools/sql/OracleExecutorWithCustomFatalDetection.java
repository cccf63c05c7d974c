package com.taltavia.tools.sql;

import java.sql.SQLException;

/**
 * Executor variant that supplies its own test for a fatal SQLException.
 */
public interface OracleExecutorWithCustomFatalDetection extends OracleExecutor {

	public boolean checkFatal(SQLException e);
}

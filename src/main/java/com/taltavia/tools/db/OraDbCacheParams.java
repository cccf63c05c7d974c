package com.taltavia.tools.db;

/**
 * Database cache model support and access.
 */
public interface OraDbCacheParams {
	/**
	 * Time (seconds) idle connection staying unused in cache before to be closed.
	 * @return inactivity timeout in seconds.
	 */
	public int getInactivityTimeout();
}

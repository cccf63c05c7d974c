/*
 * Names the property keys for two sets of connection settings, a db set and an app set. Also
 * declares the four values that OraConnectionPool reads to build its cache.
 */
package com.taltavia.tools.db;

/**
 * Interface contains common constants names for DB connection
 */
public interface OraDbAccess {
	String DB_URL_PARAM = "dbURL";
    String DB_USER_PARAM = "dbUser";
    String DB_PASSWORD_PARAM = "dbPassword";
	
    String DB_CONNECTION_CACHE_SIZE = "dbConnectionCacheSize";
    String DB_INACTIVE_CONNECTION_TIMEOUT = "dbInactiveConnectionTimeout";
	
	String DB_CACHE_FIFO = "dbConnectionCacheFIFO";
	
	String DB_CACHE_MIN_LIMIT = "dbConnectionCacheMinLimit";
	
	String DB_CACHE_INIT_LIMIT = "dbConnectionCacheInitLimit";
	
	String DB_CACHE_MAX_LIMIT = "dbConnectionCacheMaxLimit";
	
    String DB_CACHE_WAIT_TIME = "dbConnectionWaitTime";
	
	String DB_CACHE_REFRESH_PERIOD = "dbConnectionCacheRefreshPeriod";
	
	String APP_URL_PARAM = "appURL";
    String APP_USER_PARAM = "appUser";
    String APP_PASSWORD_PARAM = "appPassword";

    String APP_CONNECTION_CACHE_SIZE = "connectionCacheSize";
    String APP_INACTIVE_CONNECTION_TIMEOUT = "inactiveConnectionTimeout";
	
	String APP_CACHE_FIFO = "connectionCacheFIFO";
	
	String APP_CACHE_MIN_LIMIT = "connectionCacheMinLimit";
	
	String APP_CACHE_INIT_LIMIT = "connectionCacheInitLimit";
	
	String APP_CACHE_MAX_LIMIT = "connectionCacheMaxLimit";
	
    String APP_CACHE_WAIT_TIME = "connectionWaitTime";
	
	String APP_CACHE_REFRESH_PERIOD = "connectionCacheRefreshPeriod";

	/**
	 * OraConnectionPool calls all four of these. A minimum limit of zero makes it skip setMinLimit
	 * and keep the driver's default.
	 */
	public String getDbUrl();
	public String getDbUser();
	public String getDbPassword();
	public int getConnectionMinLimit();
}

package com.taltavia.tools.db;

/**
 * Database cache model support and access. Extended interface contains parameters
 * supported by Oracle driver.
 */
public interface OraDbCacheParamsEx {
	/**
	 * FIFO (true) or FILO (false) cache scheme.
	 * @return scheme scheme selection.
	 */
	public boolean isCacheFIFO();
	
	/**
	 * Number of cached connection made on start-up.
	 * Default to minimal (lower) limit of cache size.
	 * @return int initial limit value.
	 */
	public int getCacheInitialLimit();
	
	/**
	 * Total number of connections allowed in cache. Zero value means no limits.
	 * @return total number of connections allowed.
	 */	
	public int getCacheMaxLimit();

		/**
	 * Time to wait for a request if DB connection cache is full. Zero means return immediately.
	 * Value less than zero means wait forever until a free connection is given back to cache.
	 * @return int time in milliseconds it can be spend waiting for a connection from cache.
	 */
	public int getConnectionWaitTime();
	
	/**
	 * Unique Uri defining particular connection pool.
	 * @return String uri.
	 */	
	public String getURI();

	/**
	 * Time interval in seconds to wait before broken connections will be deleted from cache.
	 * @return the refreshPeriod
	 */
	public int getRefreshPeriod();
}

/*
 * Wraps an Oracle data source with connection caching turned on and registers a named cache for it
 * with the cache manager, passing the given properties as the cache settings. Connections come
 * straight from the data source, and reconnect works on that named cache.
 */
package com.taltavia.tools.sql;

import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.pool.OracleConnectionCacheManager;
import oracle.jdbc.pool.OracleDataSource;

public class ConnectionDataSource {

	private OracleDataSource ods = new OracleDataSource();
    private String cacheName;
    /**
     * Static, so all instances share it; each constructor reassigns it from the manager's
     * singleton.
     */
    private static OracleConnectionCacheManager occm;

	public ConnectionDataSource(String inURL, String inUser, String inPasswd, Properties prop) throws SQLException, FileNotFoundException
	{
		ods.setURL(inURL);
		ods.setUser(inUser);
		ods.setPassword(inPasswd);
	    occm = OracleConnectionCacheManager.getConnectionCacheManagerInstance();
	    ods.setConnectionCachingEnabled(true);
	    cacheName = occm.createCache(ods, prop);
	}

	public Connection getConnection() throws SQLException
	{
		return ods.getConnection();
	}
	
	public void close()
	{
	}

	public void reconnect() throws SQLException
	{
		// Discards the cached connections, then asks the manager to refresh the same named cache.
		occm.purgeCache(cacheName, true);
		occm.refreshCache(cacheName, 8192);
	}
	
	public String toString()
	{
		// Any exception from the manager queries becomes part of the returned text instead of
		// propagating.
		try{
			return "ConnectionDataSource.toString>"+
					"active size="+occm.getNumberOfActiveConnections(cacheName)+
					", available size="+occm.getNumberOfAvailableConnections(cacheName);
		}
		catch(Exception ex){
			return "ConnectionDataSource.toString>"+ex.toString();
		}
	}
}

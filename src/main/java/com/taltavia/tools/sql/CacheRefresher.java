/*
 * Periodically borrows one connection from an Oracle data source and closes it again, logging how
 * long each round takes. The data source is held only through a weak reference, so the loop ends
 * once it has been garbage collected. An interrupt during the sleep also ends the thread.
 */
package com.taltavia.tools.sql;

import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;

import org.apache.log4j.Logger;

class CacheRefresher implements Runnable
{
	private final Logger logger = Logger.getLogger(getClass());
	/**
	 * Weak so that this refresher does not keep the data source alive; it is checked both before
	 * and after each sleep.
	 */
	private final WeakReference	ds;
	/**
	 * Sleep interval in milliseconds before each refresh.
	 */
	private final long 		time;
	
	public CacheRefresher(OracleDataSource ds, long time)
	{
		if (logger.isDebugEnabled()) logger.debug("CacheRefresher: <- ");
		this.time = time;
		this.ds = new WeakReference(ds);
		if (logger.isDebugEnabled()) logger.debug("CacheRefresher: -> ");
	}
	
	public void run()
	{
		if (logger.isDebugEnabled()) logger.debug("run: <- ");
		DataSource dataSource = null;
		try{
			while (ds.get() != null)
			{
				if (logger.isDebugEnabled()) logger.debug("run: Going to sleep for "+time+" ms.");
				Thread.sleep (time);
				dataSource = (DataSource) ds.get();
				// The referent may have been collected during the sleep, so it is read and checked
				// again here.
				if (dataSource == null) break;
			Connection conn = null;
			long start = System.currentTimeMillis();
			try{
				if (logger.isDebugEnabled()) logger.debug("run: Get connection...");
		    	conn = dataSource.getConnection();
		    	if (logger.isDebugEnabled()) logger.debug("run: conn time="+(System.currentTimeMillis()-start));
			}
			catch(SQLException e){
				logger.error("run: get connection error", e);
			}
			finally{
				if (conn != null){
				  	try{
				  		conn.close();
				  	}
				  	catch(SQLException e){
						logger.error("run: close connection error", e);
				  	}
				}
		    	if (logger.isInfoEnabled()) logger.info("run: refresh time="+(System.currentTimeMillis()-start));
		    	// Drops the strong reference before the next sleep so the data source can still be
		    	// collected while this thread waits.
		    	dataSource = null;
			}
			}
		}
		catch(InterruptedException e){
			logger.error("run: ", e);
		}
		finally{
			if (logger.isInfoEnabled()) logger.info("run: I'm exit...");
		}
		if (logger.isDebugEnabled()) logger.debug("run: -> ");
	}
}

/*
 * Builds Oracle data sources with connection caching enabled, and reuses them for later calls with
 * an equal OraDbAccess descriptor. Cache properties are taken from the descriptor. The reuse map
 * is a static one when no ContextConfig is current, otherwise a map stored in that context, so
 * each context keeps its own data sources. Lookup and creation run under the map's lock, so
 * concurrent callers with equal descriptors get one instance. Purge and refresh helpers clear the
 * named connection cache, and refreshing by descriptor first obtains the data source, creating it
 * if needed.
 */
package com.taltavia.tools.sql;

import com.taltavia.tools.Cfg;
import com.taltavia.tools.db.OraDbAccess;
import com.taltavia.tools.db.OraDbAccessImpl;
import com.taltavia.tools.db.OraDbCacheParams;
import com.taltavia.tools.db.OraDbCacheParamsEx;
import com.taltavia.tools.loader.ContextConfig;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.pool.OracleConnectionCacheManager;
import oracle.jdbc.pool.OracleDataSource;

import org.apache.log4j.Logger;

public class OracleDataSourceFactory {
	
	private final static String MIN_LIMIT_CACHE_PARAM = "MinLimit";
	private final static String MAX_LIMIT_CACHE_PARAM = "MaxLimit";
	private final static String INITIAL_LIMIT_CACHE_PARAM = "InitialLimit";
	private final static String VALIDATE_CONNECTION_CACHE_PARAM = "ValidateConnection";
	private final static String INACTIVITY_TIMEOUT_CACHE_PARAM = "InactivityTimeout";
	private final static String PROPERTY_CHECK_INTERVAL_CACHE_PARAM = "PropertyCheckInterval";
	private final static String CONNECTION_WAIT_TIMEOUT_CACHE_PARAM = "ConnectionWaitTimeout";
	private final static String ORACLE_JDBC_TCP_NO_DELAY_CONN_PARAM = "oracle.jdbc.TcpNoDelay";
	private final static String CACHE_FIFO_PARAM = "CacheFIFO";
	
	private final static String BOOLEAN_VALUE_TRUE = "true";
	
	/**
	 * Guards finding or creating the per-context map, so two threads in one context cannot each
	 * store a different map.
	 */
	private final static Object locker = new Object();
	/**
	 * Object's toString appends the lock's hash code, so separately loaded copies of this class
	 * are unlikely to share a context key.
	 */
	private final static String CONTEXT_INSTANCES_KEY =
        (new StringBuilder(String.valueOf(OracleDataSourceFactory.class.getName())))
        .append(locker.toString()).toString();
	/**
	 * Used only when there is no current context.
	 */
	private final static HashMap instances = new HashMap();
	
	
	public static OracleDataSource getDataSource(OraDbAccess dbInfo) throws SQLException{
		return getDataSource(dbInfo,Logger.getLogger(OracleDataSourceFactory.class));
	}
	
	/**
	 * Any log call is skipped when log is null; a null descriptor is logged and rejected with
	 * SQLException.
	 */
	public static OracleDataSource getDataSource(OraDbAccess dbInfo, Logger log) throws SQLException{

		if(log!= null && log.isDebugEnabled()){
			log.debug((new StringBuilder()).append("getDataSource: dbinfo=").append(dbInfo).toString());
		}
		if(dbInfo==null){
			if(log!= null){
				log.error("getDataSource: dbinfo not defined");
			}
			throw new SQLException("unspecified argument : null");
		}
		
		long start = System.currentTimeMillis();
		OracleDataSource instance = null;
		ContextConfig conf = Cfg.getContext();
		Map instances = null;
		if(conf == null)
        {
			if(log!= null && log.isDebugEnabled()){
				log.debug("getDataSource: No context");
			}
            instances = OracleDataSourceFactory.instances;
        } else
        {
            synchronized(locker)
            {
            	if(log!= null && log.isDebugEnabled()){
    				log.debug("getDataSource: Context defined");
    			}
                instances = (Map)conf.getValue(CONTEXT_INSTANCES_KEY);
                if(instances == null)
                {
                	if(log!= null && log.isDebugEnabled()){
          				log.debug("getDataSource: Create context instances");
          			}
                    instances = new HashMap();
                    conf.put(CONTEXT_INSTANCES_KEY, instances);
                }
            }
        }
		// Locking the chosen map makes the get, create and put one step for that context.
		synchronized (instances) {
			// Lookup relies on the descriptor's equals and hashCode.
			instance = (OracleDataSource)instances.get(dbInfo);
			if(instance == null){
				if(log!= null && log.isDebugEnabled()){
   				log.debug("getDataSource: create new data source");
				}
			
				instance = new OracleDataSource();
				instance.setURL(dbInfo.getDbUrl());
				instance.setUser(dbInfo.getDbUser());
				instance.setPassword(dbInfo.getDbPassword());
				
				instance.setDataSourceName(dbInfo.toString());
				instance.setConnectionCachingEnabled(true);
				
				Properties props = new Properties();
				props.put(MIN_LIMIT_CACHE_PARAM, String.valueOf(dbInfo.getConnectionMinLimit()));
				// InitialLimit defaults to the minimum limit and is replaced below for extended
				// descriptors.
				props.put(INITIAL_LIMIT_CACHE_PARAM,String.valueOf(dbInfo.getConnectionMinLimit()));
				props.put(VALIDATE_CONNECTION_CACHE_PARAM, BOOLEAN_VALUE_TRUE);
				
				if(dbInfo instanceof OraDbCacheParamsEx){
					props.put(INITIAL_LIMIT_CACHE_PARAM,
							String.valueOf(((OraDbCacheParamsEx)dbInfo).getCacheInitialLimit()));
					
					props.put(CACHE_FIFO_PARAM, (new StringBuilder()).append("").append(((OraDbCacheParamsEx)dbInfo).isCacheFIFO()).toString());
					
					int max = ((OraDbCacheParamsEx)dbInfo).getCacheMaxLimit();
					// A negative maximum omits MaxLimit; zero is still passed on.
					if(max>=0){
						props.put(MAX_LIMIT_CACHE_PARAM, String.valueOf(max));
					}
					
					int wait = ((OraDbCacheParamsEx)dbInfo).getConnectionWaitTime();
					if(wait>=0){
						props.put(CONNECTION_WAIT_TIMEOUT_CACHE_PARAM, String.valueOf(wait));
					}
				}
				
				if(dbInfo instanceof OraDbCacheParams){
					int inactive = ((OraDbCacheParams)dbInfo).getInactivityTimeout();
					// Check interval is half the inactivity timeout with a floor of 5, so 30 gives
					// 15 and 8 gives 4, raised to 5; zero or negative sets neither.
					if(inactive>0){
						props.put(INACTIVITY_TIMEOUT_CACHE_PARAM,String.valueOf(inactive));
						
						inactive/=2;
						if(inactive<5){
							inactive = 5;
						}
						props.put(PROPERTY_CHECK_INTERVAL_CACHE_PARAM,String.valueOf(inactive));
					}
				}
				
				Properties connprops = new Properties();
				// TcpNoDelay comes from the same-named system property, defaulting to true.
				connprops.put(ORACLE_JDBC_TCP_NO_DELAY_CONN_PARAM, System.getProperty(ORACLE_JDBC_TCP_NO_DELAY_CONN_PARAM, BOOLEAN_VALUE_TRUE));
				
				
				if(log!= null && log.isDebugEnabled()){
       				log.debug("getDataSource: data source cache params - "+props);
       				log.debug("getDataSource: connection params - "+connprops);
				}

				instance.setConnectionProperties(connprops);
				
				// The cache is created before the instance is stored, so if createCache throws
				// nothing is cached and the next call retries.
				OracleConnectionCacheManager.getConnectionCacheManagerInstance().createCache(instance, props);
				instances.put(dbInfo,instance);
				// A refresher runs only for extended descriptors with a positive refresh period;
				// as a daemon thread it does not keep the JVM alive.
				if(dbInfo instanceof OraDbCacheParamsEx && 
						((OraDbCacheParamsEx)dbInfo).getRefreshPeriod()>0){
					if(log!= null && log.isInfoEnabled()){
						log.info("getDataSource: Start refresher...");
					}
					Thread thread = new Thread(new CacheRefresher(instance,((OraDbCacheParamsEx)dbInfo).getRefreshPeriod()),
							(new StringBuilder()).append("Refresher ").append(((OraDbCacheParamsEx)dbInfo).getURI()).toString());
	                thread.setDaemon(true);
	                thread.start();
				}
			}else{
				if(log!= null && log.isDebugEnabled()){
	   				log.debug("getDataSource: use existing data source");
				}
			}	
		}// synch
		// The logged time includes any wait for the locks above.
		if(log!= null && log.isInfoEnabled()){
			log.info((new StringBuilder()).append("getDataSource: ds time=").append(System.currentTimeMillis() - start).toString());
		}
		return instance;		
	}
	
	/**
	 * A null data source is ignored; a purge failure is logged when a log is given and never
	 * thrown.
	 */
	public static void purgeDataSource(OracleDataSource ds,Logger log) {
		if(ds!=null){
			try{
				if(log!= null && log.isInfoEnabled()){
					log.info((new StringBuilder()).append("purgeDataSource: ds=").append(ds).toString());
				}
				OracleConnectionCacheManager.getConnectionCacheManagerInstance().purgeCache(ds.getConnectionCacheName(), false);
			}catch (SQLException e) {
				if(log!= null){
					log.error("purgeDataSource: ",e);
				}
			}		
		}
	}
	
	public static void refreshDataSource(OracleDataSource ds, int mode,Logger log) {
		// Only mode 8192 triggers a purge; any other mode does nothing.
		if(ds!=null && mode==8192){
			purgeDataSource(ds,log);
		}		
	}

	public static void refreshDataSource(OracleDataSource ds, int mode) {
		refreshDataSource(ds, mode, null);		
	}
	
	public static void refreshDataSource(OraDbAccess dbAccess, int mode, Logger log) {
		try{
			// Uses the class logger for lookup, and may create and cache the data source if none
			// exists yet.
			OracleDataSource ds = getDataSource(dbAccess);
		
			refreshDataSource(ds,mode, log);
		}catch(SQLException e){
			if(log!= null){
				log.error("refreshDataSource: ", e);
			}
		}
	}
	
	public static void refreshDataSource(OraDbAccess dbAccess, int mode) {
		refreshDataSource(dbAccess, mode, null);
	}
	
	/**
	 * Manual load test: five threads are released together by a latch and repeatedly run a query
	 * for up to 90 seconds, while main sleeps 60 seconds.
	 */
	public static void main(String[] args) throws java.sql.SQLException,InterruptedException {
		
		OraDbAccessImpl access = new OraDbAccessImpl("jdbc:oracle:thin:@db-dev.example:1522:dev","dbuser","PASSWORD");
		access.setConnectionMinLimit(0);
		access.setCacheInitialLimit(5);
		access.setRefreshPeriod(1000);
		access.setCacheFIFO(true);
		access.setCacheMaxLimit(5);
		access.setConnectionWaitTime(1);
		
		final OracleDataSource ds = getDataSource(access);
		OracleConnectionHelper ch = new OracleConnectionHelper();
		ch.setFatalConnectionTime(60000);
		
        final CountDownLatch startSignal = new CountDownLatch(1);
        final long start = System.currentTimeMillis(); 
        for (int i = 0; i < 5; i++)      // create and start threads
        {
        	int finalI = i;
        	 new Thread(new Runnable () {
 	            public void run() {
 	                try {
 	                	
 	                    startSignal.await();
 	                    
 	                    while((System.currentTimeMillis()-start)<90000){
 	                    	try{
 	                    		ch.executeOnce(new OracleExecutor () {
 	                			
 	                			public int allowedAttempts() {
 	                				return 0;
 	                			}
 	            	
 	                			public OracleDataSource getDataSource() throws SQLException {
 	                				return ds;
 	                			}
 	            	
 	                			public void executeOnConnect(OracleConnection connection)
 	                					throws SQLException {
 	                				
 	                				OraclePreparedStatement stmt = null;
 	                    			
 	            			        long start = System.currentTimeMillis();
 	            			        	
 	                    			try{
 	                    	        	stmt = (OraclePreparedStatement)connection.prepareStatement("SELECT 'x' FROM DUAL");
 	                    	        	ResultSet rs = stmt.executeQuery();
 	                    	        
 	                    	        	// Holding the statement for two seconds keeps each
 	                    	        	// connection checked out, so the threads compete for the
 	                    	        	// limited cache.
 	                    	        	Thread.sleep(2000);
 	                    	        	rs.close();
 	                    			}catch (InterruptedException e) {
 	                    				e.printStackTrace();
 	                    			}finally{
 	                    	        	ch.closeStatementNoThrows(stmt);
 	                    	        }
 	                    			      			
 	                			}
 	                		});
 	                    	}catch (Exception e) {
 	                    		e.printStackTrace();
							}
 	                    }
 	                } catch (Exception e) {               
 	                	e.printStackTrace();
 	                }
 	            }
 	        }).start();  
        }
       
        startSignal.countDown();      // let all threads proceed
        Thread.sleep(60000);
        int i = 0;	
	}
	
}

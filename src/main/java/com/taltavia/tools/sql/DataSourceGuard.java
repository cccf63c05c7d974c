package com.taltavia.tools.sql;

import com.taltavia.tools.Cfg;
import com.taltavia.tools.db.OraDbAccess;
import com.taltavia.tools.loader.ContextConfig;

import java.rmi.server.UID;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.jdbc.pool.OracleConnectionCacheManager;
import oracle.jdbc.pool.OracleDataSource;

import org.apache.log4j.Logger;

/**
 * One guard exists per distinct OraDbAccess. It owns an Oracle connection cache and tracks the
 * connections it handed out and the statements registered as lockers.
 */
public class DataSourceGuard {
	
    /** synchronization object */
    public final static Object locker = new Object();
	
    /** the key in the global Context under which all instances are stored */
    public final static String CONTEXT_INSTANCES_KEY =
        DataSourceGuard.class.getName() + locker.toString();
	
    /**
     * Keep the list of all available instances in class variable so we can
     * easily access it and keep track of them.
     */
    private static HashMap instances = new HashMap();
    
    
    /**
     * OracleDataSource used for creating connections.
     */
    private OracleDataSource ds = null;
    
    
    /** DataSource names of the handed out connections */
    private Hashtable dsNames = new Hashtable();
	
    /** Statements associated with the DS */
    private Hashtable dsLockers = new Hashtable();
	
    /** misc. connection properties */
    private Properties props = new Properties();
	
    /** the name of the Oracle connection cache associated with this instance */
    private String cacheName = null;
	
	/** database information */
	private OraDbAccess dbInfo = null;
	
	/** Logging */
	protected Logger log = Logger.getLogger(DataSourceGuard.class);



/**
 * Returns a DataSourceGuard for the database parameters, leveraging 
 * a singleton for each unique set of parameters.  
 * 
 * @param dbInf database information
 * @return the DataSourceGuard for these parameters
 */
	public static DataSourceGuard getInstance(OraDbAccess dbInf) throws SQLException {

		if (dbInf == null) {
			throw new SQLException("unspecified argument : null");
		}

		// try to retrieve the instance of interest from the context
		// first, find the global context, or fallback on a static table
		DataSourceGuard instance = null;
		// Without a context the static map is used. Otherwise the map is stored in the context and
		// shared by everything using that context.
		ContextConfig conf = Cfg.getContext();

		Map instances = null;
		if (conf == null) {
			instances = DataSourceGuard.instances;
		} else {
			// Makes the check-and-create of the context map atomic, so two threads cannot install
			// different maps.
			synchronized (locker) {
				instances =
					(Map) conf.getValue(CONTEXT_INSTANCES_KEY);

				if (instances == null) {
					instances = new HashMap();
					conf.put(CONTEXT_INSTANCES_KEY, instances);
				}
			}
		}

		// Lookup uses OraDbAccess equals and hashCode, so equal parameter sets share one guard.
		synchronized (instances) {

			// search the cache
			instance =
				(DataSourceGuard) instances.get(dbInf);

			if (instance == null) {

				// create and store
				instance = new DataSourceGuard(dbInf);
                // init datasource
                instance.init();
				// init() runs before the put. If it throws, nothing is cached and the next call
				// tries again.
				instances.put(dbInf, instance);
			}
		}
		return instance;
	}


    /**
     * Private constructor - don't want people creating their own
     * DataSourceGuards, it would beat the purpose if they weren't cached.
     * 
     * @param dbInf
     */
    private DataSourceGuard(OraDbAccess dbInf) {
        if (log.isDebugEnabled()) {
            log.debug("DataSourceGuard: <- dbInfo="+dbInf);
        }

		dbInfo = dbInf;

        if (log.isDebugEnabled()) {
            log.debug("DataSourceGuard: -> ");
        }
    }
    
    
/**
 * Create a DataSource instance and store its name. 
 */    
    private void init() throws SQLException {
         if (log.isDebugEnabled()) {
             log.debug("init: <- ");
         }
        
        // Repeated init is a no-op; the tracking tables are cleared only when a new source is
        // really created.
        if (ds != null) {
            log.warn("init: -> DataSource already opened");
            return;
        }
        
        ds = new OracleDataSource();
        // A fresh UID names each data source generation, so after a reset markFataled can tell old
        // connections from new ones.
        ds.setDataSourceName(new UID().toString());
        ds.setConnectionCachingEnabled(true);
        ds.setConnectionProperties(props);
		ds.setURL(dbInfo.getDbUrl());
		ds.setUser(dbInfo.getDbUser());
		ds.setPassword(dbInfo.getDbPassword());
        OracleConnectionCacheManager occm = OracleConnectionCacheManager.getConnectionCacheManagerInstance();
        // The returned name is needed later to purge and remove this cache.
        cacheName = occm.createCache(ds,props);
        
        dsNames.clear();
        dsLockers.clear();
        
        if (log.isDebugEnabled()) {
            log.debug("init: -> dsName="+ds.getDataSourceName());
        }
    }
    
    /**
     * Делает закрытие всех ресурсов, то есть источник с его баферизированными коннектами
     * кеш, установленные локеры.
     * Внимание2: для каждого локера выполняется коннект который так же зависает на локере.
     * после выполнения анлока он освобождается
     */
    private void close() {
        if (ds == null) {
            if (log.isDebugEnabled()) {
                log.debug("close: <- ");
            }
            log.warn("close: -> DataSource doesn't opened");
            return;
        }
        
        if (log.isDebugEnabled()) {
            log.debug("close: <- dsName="+ds.getDataSourceName());
        }
        
        // Lockers are cancelled before the cache is purged and removed, so statements blocked on a
        // lock are interrupted while their connections still exist.
        closeLockers();
        purgeCache();
        closeDataSource();
        closeCache();
        
        if (log.isDebugEnabled()) {
            log.debug("close: -> ");
        }
        
    }
    
    
    private void closeDataSource() {
        if (log.isDebugEnabled()) {
            log.debug("closeDataSource: <- ");
        }
        try {
            ds.close();
        }
        catch (Exception e) {
            log.error("closeDataSource: "+e.getMessage(), e);
        }
        
        // Cleared even if close failed, so the next popConnection re-initialises.
        ds = null;
        dsNames.clear();
        
        if (log.isDebugEnabled()) {
            log.debug("closeDataSource: -> ");
        }
    }
    
    private void closeCache() {
        if (log.isDebugEnabled()) {
            log.debug("closeCache: <- ");
        }
        try {
            OracleConnectionCacheManager occm;
            occm = OracleConnectionCacheManager.getConnectionCacheManagerInstance();
            if (cacheName != null && occm.existsCache(cacheName)) {
                // Discard all physical connections and
                // all logical connections in the cache
                occm.removeCache(cacheName, 0);
            }
        }
        catch (Exception e) {
            log.error("closeCache: "+e.getMessage(), e);
        }
        
        cacheName = null;
        
        if (log.isDebugEnabled()) {
            log.debug("closeCache: -> ");
        }
    }
    
    private void purgeCache() {
        if (log.isDebugEnabled()) {
            log.debug("closeCache: <- ");
        }
        try {
            OracleConnectionCacheManager occm;
            occm = OracleConnectionCacheManager.getConnectionCacheManagerInstance();
            if (cacheName != null && occm.existsCache(cacheName)) {
                // Discard all actives physical connections
                occm.purgeCache(cacheName, true);
            }
        }
        catch (Exception e) {
            log.error("closeCache: "+e.getMessage(), e);
        }
        
        if (log.isDebugEnabled()) {
            log.debug("closeCache: -> ");
        }
    }
    
    private void closeLockers() {
        if (log.isDebugEnabled()) {
            log.debug("closeLockers: <- ");
        }
        
        Connection lockConn;
        Statement lockStm;

		// if we've got any lockers associated with this datasource,
        // cancel them, close their statement and close their connection
        Enumeration lockers = dsLockers.keys();
        // The table is not changed inside the loop; it is cleared afterwards. A failure on one
        // locker is logged and the rest are still processed.
        while (lockers.hasMoreElements()) {
            lockStm = (Statement) lockers.nextElement();
            
            if (log.isDebugEnabled()) {
                log.debug("closeLockers: canceling locker...");
            }
            
			try { lockStm.cancel(); } catch (Exception e) {
                log.error("closeLockers: "+e.getMessage(), e);
            }
            
            try { lockStm.close();  } catch (Exception e) {
                log.error("closeLockers: "+e.getMessage(), e);
            }
            
            lockConn = null;
            
            if (log.isDebugEnabled()) {
                log.debug("closeLockers: closing locker connection");
            }
            
			try {
				// dsLockers maps each statement to the connection it runs on.
				lockConn = (Connection) dsLockers.get(lockStm);
				lockConn.setAutoCommit(false);
			}
			catch (Exception exp) {
                log.error("closeLockers: "+exp.getMessage(), exp);
			}
			
			if (lockConn != null) {
				try { lockConn.close();     }
				catch (SQLException exp) {
                    log.error("closeLockers: "+exp.getMessage(), exp);
                }
			}
		}

		dsLockers.clear();

        if (log.isDebugEnabled()) {
            log.debug("closeLockers: -> ");
        }
    }

	/**
	 * Return a JDBC Connection with autocommit flag as as DB Source.
	 * 
	 * @return the checked out Connection.
	 * @throws SQLException if DataSource exception occurs.
	 */
	public Connection popConnection() throws SQLException {
		// A null flag leaves auto-commit as the cache delivered the connection.
		return popConnection(null);
	}
    
    /**
     * Return a JDBC Connection with autocommit flag.
     * 
     * @param autocommit The transaction auto-commit boolean.
     * @return the checked out Connection.
     * @throws SQLException if DataSource exception occurs.
     */
    public Connection popConnection(boolean autocommit) throws SQLException {
        // Boxing lets the private overload tell "leave as is" (null) from an explicit true or
        // false.
        return popConnection(new Boolean(autocommit)); 
    }
	

    /**
	 * Pushes the Connection us back to the pool after being used.
	 * 
	 * @param jdbc The Connection object to ready and check back in.
	 */
	public void pushConnection(Connection jdbc) {
		pushConnection(jdbc, null); 
	}


	/**
	 * Pushes the Connection us back to the pool after being used.  Sets
	 * the autocommit flag to the given value first.
	 * 
	 * @param jdbc The Connection object to ready and check back in.
	 * @param autocommit The transaction auto-commit boolean.
	 */
	public void pushConnection(Connection jdbc, boolean autocommit) {
		pushConnection(jdbc, new Boolean(autocommit)); 
	}


	/**
     * @param autocommit The transaction auto-commit boolean.
     * @return the checked out Connection.
     * @throws SQLException if DataSource exception occurs.
     */
    private Connection popConnection(Boolean autocommit) throws SQLException {
        if (log.isDebugEnabled()) {
            log.debug("popConnection: <- autocommint="+autocommit);
        }
        
        Connection result = null;

        // Lazily re-initialises after a reset. dsNames records which data source generation each
        // connection came from.
        synchronized (this) {
            if (ds == null) { init(); }
            result = ds.getConnection();
            dsNames.put(result, ds.getDataSourceName());
        }

        if (autocommit != null) {
            result.setAutoCommit( autocommit.booleanValue() );
        }
        
        if (log.isDebugEnabled()) {
            log.debug("popConnection: -> ");
        }

        return result;
    }


	/**
	 * Pushes the Connection us back to the pool after being used.  Sets
	 * the autocommit flag first if it is given.
	 * 
	 * @param jdbc The Connection object to ready and check back in.
	 * @param autocommit The transaction auto-commit boolean.
	 */
	private void pushConnection(Connection jdbc, Boolean autocommit) {
        if (log.isDebugEnabled()) {
            log.debug("pushConnection: <- autocommit="+autocommit);
        }
		
		if (jdbc == null) {
            if (log.isDebugEnabled()) {
                log.debug("pushConnection: NULL connection");
            }
            return;
        }

		// cleanup from behind
		try {
			// Closing a cached logical connection returns it to the cache. Errors are only
			// debug-logged and never reach the caller.
			if (! jdbc.isClosed()) {
				try {
					if (autocommit != null) {
						jdbc.setAutoCommit(autocommit.booleanValue());
					}
				}
				finally {
					jdbc.close();
				}
			}
		}
		catch (Exception exp) {
            if (log.isDebugEnabled()) {
                log.debug("pushConnection: "+exp.toString());
            }
        }

        synchronized (this) {
            dsLockers.values().removeAll(Collections.singleton(jdbc));
            dsNames.remove(jdbc);
        }
        
        if (log.isDebugEnabled()) {
            log.debug("pushConnection: -> ");
        }
	}

	/**
	 * Resets the DataSource in case of fatal error.  If the connection is
	 * null, then the datasource will be reset, otherwise only if the
	 * connection belongs to the current datasource.
	 * 
	 * @param jdbc The Connection to determine if the datasource should be reset.
	 */
	public void markFataled(Connection jdbc) {
        if (log.isDebugEnabled()) {
            log.debug("markFataled: <- ");
        }

		synchronized (this) {
			// A null connection always resets. Otherwise only a connection from the current
			// generation resets, so a stale one cannot tear down a newer source.
			if (jdbc == null) { this.close(); }
			else {
				String dsName = (String) dsNames.get(jdbc);
				if ((ds != null) && (dsName != null)) {
					if (dsName.equals(ds.getDataSourceName())) {
						this.close();
					}
				}
			}
		}

        if (log.isDebugEnabled()) {
            log.debug("markFataled: -> ");
        }
	}

	
	/**
	 * Adds a Stament Locker associated with a particular connection.
	 * 
	 * @param stmt The locker.
	 * @param jdbc Thw connection on which the locker was established.
	 * @throws SQLException On error.
	 */
	public void addLocker(Statement stmt, Connection jdbc) 
	throws SQLException {
        if (log.isDebugEnabled()) {
            log.debug("addLocker: <- ");
        }

		// Accepts only connections handed out by popConnection and not yet pushed back.
		synchronized(this) {
			// make sure we can add to the listeners from that specific
			// datasource
			String dsName = (String) dsNames.get(jdbc);
			if (dsName == null) {
                log.error("addLocker: Unable to add locker on non-existent datasource");
				throw new SQLException("Unable to add locker on non-existent datasource");
			}
			dsLockers.put(stmt, jdbc);
		}

        if (log.isDebugEnabled()) {
            log.debug("addLocker: -> ");
        }
	}


    /**
     * Removes a Statement Locker from the list of active Lockers.
     * 
     * @param stmt The locker.
     */
	public void releaseLocker(Statement stmt) {
        if (log.isDebugEnabled()) {
            log.debug("releaseLocker: <- ");
        }
		
		synchronized (this) {
			dsLockers.remove(stmt);
		}
		
        if (log.isDebugEnabled()) {
            log.debug("releaseLocker: -> ");
        }
	}

	/**
	 * Rolls back work done on the connection.
	 * 
	 * @param jdbc The Connection to roll back.
	 */
	public void rollbackConnection(Connection jdbc) {
        if (log.isDebugEnabled()) {
            log.debug("rollbackConnection: <- ");
        }
		
		if (jdbc == null) {
            log.warn("rollbackConnection: NULL connection");
            return;
        }

		// cleanup from behind
		try {
			if (! jdbc.isClosed()) {
				jdbc.rollback();
			}
		}
		catch (Exception exp) { 
            if (log.isDebugEnabled()) {
                log.debug("rollbackConnection: "+exp.toString());
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("rollbackConnection: -> ");
        }
	}


	/**
	 * Closes the Statement.
	 * 
	 * @param stmt The Statement to close.
	 */
	public void closeStatement(PreparedStatement stmt) {
        if (log.isDebugEnabled()) {
            log.debug("closeStatement: <- ");
        }
		
		if (stmt == null) {
            if (log.isDebugEnabled()) {
                log.debug("closeStatement: NULL statement");
            }
            return;
        }

		// cleanup from behind
		try { stmt.close(); } catch (Exception exp) { 
            if (log.isDebugEnabled()) {
                log.debug("closeStatement: "+exp.toString());
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("closeStatement: -> ");
        }
	}

	

	/**
	 * Returns if this is a connection fatal event.  Currently no exception
	 * is classified as fatal.
	 * 
	 * @param exp The exception thrown.
	 * @return always false.
	 */
	public static boolean isODBCFatal(NullPointerException exp) {
		// Returns false for every argument, null included.
		if (exp == null) { return false; }

		return false;
	}
	
	
	/**
	 * Returns the string detailing the Datasource including
	 * driver connectivity information.  This method is primarily available
	 * to assist in logging.
	 * 
	 * @return The String representation of the datasource parameters.
	 */
	public String toCredentialsString() {
		return dbInfo.toString();
	}
	
	
    /**
     * @return the OracleDataSource
     */
    public DataSource getDataSource() {
        // Reads under the same monitor as init and close. May return null after a reset until the
        // next popConnection.
        synchronized (this) {
            return ds;
        }
    }

}

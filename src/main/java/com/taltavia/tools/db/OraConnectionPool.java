/*
 * Builds one Oracle connection cache lazily from the URL, user, password and minimum limit that an
 * OraDbAccess supplies. The constructor builds it at once. fatalReport closes and drops it, and
 * the next getDataSource call builds a fresh one from the same settings.
 */
package com.taltavia.tools.db;

import java.sql.SQLException;

import oracle.jdbc.pool.OracleConnectionCacheImpl;

import org.apache.log4j.Logger;

public class OraConnectionPool {
    private OraDbAccess dbAccess;
    /**
     * Volatile, so a cache assigned under the lock is seen by threads that then skip the lock.
     */
    private volatile OracleConnectionCacheImpl dataSource;
    private static final Object lock = new Object();
    private Logger syslog = Logger.getLogger(OraConnectionPool.class);

    public OraConnectionPool(OraDbAccess dbAccess) throws SQLException {
        this.dbAccess = dbAccess;
        initDataSource();
    }

    private void initDataSource() throws SQLException {
        if (dataSource == null) {
            synchronized (lock) {
                // Checked again inside the lock, so threads racing past the first check still
                // build only one cache.
                if (dataSource == null) {
                    syslog.debug("initDataSource : <-");
                    OracleConnectionCacheImpl ds = new OracleConnectionCacheImpl();
                    ds.setURL(dbAccess.getDbUrl());
                    ds.setUser(dbAccess.getDbUser());
                    ds.setPassword(dbAccess.getDbPassword());
                    // With a minimum of zero, setMinLimit is never called, so the driver's own
                    // minimum stays.
                    if (dbAccess.getConnectionMinLimit() != 0) {
                        ds.setMinLimit(dbAccess.getConnectionMinLimit());
                    }

                    // dynamic cache scheme
                    ds.setCacheScheme(1);
                    // Assigned only after URL, user, password and limits are set, so no reader
                    // sees a half-configured cache.
                    dataSource = ds;

                    if (syslog.isDebugEnabled()) {
                        syslog.debug("initDataSource : -> dbUrl=" + dbAccess.getDbUrl() + ", " +
                                "dbUser=" + dbAccess.getDbUser() + ", " +
                                "minLimit=" + dbAccess.getConnectionMinLimit()
                        );
                    }
                }
            }
        }
    }

    /**
     * Close errors are logged, not thrown, and in that case the field keeps the old cache.
     */
    public void fatalReport() {
        try {
            if (dataSource != null) {
                dataSource.close();
                dataSource = null;
            }
        } catch (SQLException e) {
            syslog.error(e, e);
        }
    }

    public OracleConnectionCacheImpl getDataSource() throws java.sql.SQLException {
        if (dataSource == null)
            initDataSource();
        return dataSource;
    }

    public static String classVersion() {
        return "$Id: OraConnectionPool.java,v 1.6 2006/11/07 10:03:11 jdoe Exp $";
    }
}

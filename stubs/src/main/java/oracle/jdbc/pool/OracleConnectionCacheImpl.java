/*
 * Stand-in for the connection cache of the old Oracle JDBC driver, which ojdbc6 no longer has: an
 * OracleDataSource of ojdbc6 with its implicit connection cache, sized by the limits and scheme
 * set here.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class OracleConnectionCacheImpl extends OracleDataSource {
    public static final int DYNAMIC_SCHEME = 1;
    public static final int FIXED_WAIT_SCHEME = 2;
    public static final int FIXED_RETURN_NULL_SCHEME = 3;

    private final Properties cacheProperties = new Properties();
    private int minLimit = 0;
    private int maxLimit = 1;
    private int cacheScheme = DYNAMIC_SCHEME;
    private boolean started = false;

    public OracleConnectionCacheImpl() throws SQLException {
        super();
    }

    public void setMinLimit(int minLimit) {
        this.minLimit = minLimit;
    }

    public int getMinLimit() {
        return minLimit;
    }

    public void setMaxLimit(int maxLimit) {
        this.maxLimit = maxLimit;
    }

    public int getMaxLimit() {
        return maxLimit;
    }

    /**
     * DYNAMIC_SCHEME opens connections beyond the maximum; FIXED_WAIT_SCHEME waits for a free one;
     * FIXED_RETURN_NULL_SCHEME gives none at once.
     */
    public void setCacheScheme(int cacheScheme) {
        this.cacheScheme = cacheScheme;
    }

    public int getCacheScheme() {
        return cacheScheme;
    }

    /** The connections given out and not yet closed. */
    public int getActiveSize() {
        return count(true);
    }

    /** All connections the cache holds, given out or free. */
    public int getCacheSize() {
        return count(true) + count(false);
    }

    private int count(boolean active) {
        if (!started)
            return 0;
        try {
            OracleConnectionCacheManager m = OracleConnectionCacheManager.getConnectionCacheManagerInstance();
            return active ? m.getNumberOfActiveConnections(getConnectionCacheName())
                    : m.getNumberOfAvailableConnections(getConnectionCacheName());
        } catch (SQLException e) {
            return 0;
        }
    }

    public synchronized Connection getConnection() throws SQLException {
        if (!started) {
            cacheProperties.setProperty("MinLimit", Integer.toString(minLimit));
            cacheProperties.setProperty("MaxLimit", Integer.toString(cacheScheme == DYNAMIC_SCHEME ? Integer.MAX_VALUE : maxLimit));
            cacheProperties.setProperty("ConnectionWaitTimeout", cacheScheme == FIXED_WAIT_SCHEME ? "3600" : "0");
            setConnectionCachingEnabled(true);
            setConnectionCacheProperties(cacheProperties);
            started = true;
        }
        return super.getConnection();
    }
}

/*
 * Holds Oracle connection settings: a URL, user and password fixed at construction, plus cache
 * tuning values that start at defaults and can be changed through setters. Equality and hashing
 * use only the URL, user, password and FIFO flag, so two instances that differ only in limits or
 * timeouts compare equal.
 */
package com.taltavia.tools.db;

import com.taltavia.tools.utils.StringUtils;

import java.sql.SQLException;

public class OraDbAccessImpl implements OraDbAccess, OraDbCacheParams, OraDbCacheParamsEx {
    private String dbUrl;
    private String dbUser;
    private String dbPassword;
	private int connectionMinLimit = 5;
	private int cacheMaxLimit = -1;
    private int connectionWaitTime = -1;
	private int inactiveTimeout = 0;

	/**
	 * A negative value means unset, and getCacheInitialLimit then falls back to
	 * connectionMinLimit.
	 */
	private int cacheInitialLimit = -1;
	private boolean cacheFIFO = false;
	private int refreshPeriod = -1;
	
    /**
     * Fields are assigned before the null check, so the exception message built by toString shows
     * which of the URL or user was null. The password is never printed.
     */
    public OraDbAccessImpl(String dbUrl, String dbUser, String dbPassword) throws SQLException {
        this.dbUrl = dbUrl;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
        if ((dbUrl == null) || (dbUser == null) || (dbPassword == null)) {
            throw new SQLException("Invalid values: " + toString());
		}
    }

	public int getConnectionMinLimit() {
		return connectionMinLimit;
	}

	public void setConnectionMinLimit(int connectionMinLimit) {
		this.connectionMinLimit = connectionMinLimit;
	}

	public int getCacheMaxLimit() {
		return cacheMaxLimit;
	}

	public void setCacheMaxLimit(int cacheMaxLimit) {
		this.cacheMaxLimit = cacheMaxLimit;
	}

    public int getConnectionWaitTime() {
		return connectionWaitTime;
	}

	public void setConnectionWaitTime(int connectionWaitTime) {
		this.connectionWaitTime = connectionWaitTime;
	}

	public boolean isCacheFIFO() {
		return cacheFIFO;
	}

	public void setCacheFIFO(boolean cacheFIFO) {
		this.cacheFIFO = cacheFIFO;
	}

	/**
	 * With the defaults this returns 5. After setCacheInitialLimit(3) it returns 3, whatever the
	 * minimum limit is.
	 */
	public int getCacheInitialLimit() {
		if (cacheInitialLimit < 0) {
			return connectionMinLimit;
		}
		return cacheInitialLimit;
	}

	/**
	 * Negative arguments are ignored silently. Once an initial limit is set, it can never return
	 * to the minimum-limit fallback.
	 */
	public void setCacheInitialLimit(int cacheInitialLimit) {
		if (cacheInitialLimit >= 0) {
			this.cacheInitialLimit = cacheInitialLimit;
		}
	}

	public String getURI() {
		return dbUser + '@' + StringUtils.substringAfter(dbUrl, "@");
	}

    public int getRefreshPeriod() {
		return refreshPeriod;
	}

	public void setRefreshPeriod(int refreshPeriod) {
		this.refreshPeriod = refreshPeriod;
	}

	public String getDbUrl() {
        return dbUrl;
    }

    public String getDbUser() {
        return dbUser;
    }

    public String getDbPassword() {
        return dbPassword;
    }

	/**
	 * Limits, timeouts and refresh period are not compared. The constructor's null checks keep
	 * these equals calls from failing.
	 */
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof OraDbAccessImpl)) return false;

		OraDbAccessImpl that = (OraDbAccessImpl) o;

		if (cacheFIFO != that.cacheFIFO) return false;
		if (!dbPassword.equals(that.dbPassword)) return false;
		if (!dbUrl.equals(that.dbUrl)) return false;
		if (!dbUser.equals(that.dbUser)) return false;

		return true;
	}

	/**
	 * Combines the same four fields that equals compares, so equal objects always get equal
	 * hashes.
	 */
	public int hashCode() {
		int result;
		result = dbUrl.hashCode();
		result = 31 * result + dbUser.hashCode();
		result = 31 * result + dbPassword.hashCode();
		result = 31 * result + (cacheFIFO ? 1 : 0);
		return result;
	}

	public static String classVersion() {
        return "$Id: OraDbAccessImpl.java,v 1.5 2011/09/01 08:31:08 asmith Exp $";
    }

	public String toString() {
		return "OraDbAccessImpl{" +
				"dbUrl='" + dbUrl + '\'' +
				", dbUser='" + dbUser + '\'' +
				", connectionMinLimit=" + connectionMinLimit +
				", cacheMaxLimit=" + cacheMaxLimit +
				", connectionWaitTime=" + connectionWaitTime +
				", inactiveTimeout=" + inactiveTimeout +
				", cacheInitialLimit=" + cacheInitialLimit +
				", cacheFIFO=" + cacheFIFO +
				", refreshPeriod=" + refreshPeriod +
				'}';
	}

	public int getInactivityTimeout() {
		return inactiveTimeout;
	}

	/**
	 * Zero is accepted and negative values throw, unlike setCacheInitialLimit, which ignores them.
	 */
	public void setInactiveTimeout(int inactiveTimeout) {
		if (inactiveTimeout < 0) throw new IllegalArgumentException("Negative timeout");
		this.inactiveTimeout = inactiveTimeout;
	}
}

package com.taltavia.tools.utils;

import com.taltavia.tools.db.OraConnectionPool;
import com.taltavia.tools.db.OraDbAccess;
import com.taltavia.tools.db.OraDbAccessImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * Some utils for JDBC.
 *
 **/
public class DbUtils {
    // static fields
    /**
     * OraConnectionPool instances
     */
    private final static HashMap instances = new HashMap();
    private final static Object lock = new Object();
    private final static String ENCODING_QUERY = "SELECT value FROM nls_database_parameters WHERE parameter = ?";

    /**
     * Gets OraConnectionPool for some DB access object.
     *
     * @param dbAccess an object that contains access information for some
     * Oracle DB
     *
     * @return OraConnectionPool
     *
     * @exception SQLException if any DB error occured
     *
     **/
    public static OraConnectionPool getPool(OraDbAccess dbAccess) throws SQLException {
        if (dbAccess==null) 
            throw new SQLException("unspecified argument : null");
        // init a new interface if need
        final OraDbAccess key = new OraDbAccessImpl(dbAccess.getDbUrl()
            , dbAccess.getDbUser(), dbAccess.getDbPassword());
        OraConnectionPool instance;
        synchronized(lock) {
            instance = (OraConnectionPool)instances.get(key);
            if (instance==null) {
              instance = new OraConnectionPool(key);
              instances.put(key, instance);
            }
        }
        return instance;
    }

    /* for test purpose only */
    public static void main(String... args) throws Exception {
        OraDbAccess testAccess = new OraDbAccess() {
            public String getDbUrl() {
                return "jdbc:oracle:thin:@db.example:1526:dev";
            }
            public String getDbUser() {
                return "devuser";
            }
            public String getDbPassword() {
                return "<password>";
            }
            public int getConnectionMinLimit() {
                return 10;
            }
        };
        System.out.println(DbUtils.getDbEncoding(testAccess));
    }
    
    /**
     * Gets encoding for Oracle type DBs.
     *
     * @param dbAccess access information for Oracle DB
     *
     * @return DB encoding oracle name, or the "dbEncoding" system property
     * if the DB does not report it
     *
     * @exception SQLException if some DB errors occured or the encoding
     * can't be determined
     *
     **/
    public static String getDbEncoding(OraDbAccess dbAccess) throws SQLException {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            connection = getPool(dbAccess).getDataSource().getConnection();
            statement = connection.prepareStatement(ENCODING_QUERY);
            statement.setString(1, "NLS_CHARACTERSET");
            resultSet = statement.executeQuery();
            if (resultSet.next())
                return resultSet.getString(1);
            // not oracle
            if (System.getProperty("dbEncoding")==null)
                throw new SQLException("Can't get oracle DB encoding");
            else
                return System.getProperty("dbEncoding");
        } finally {
            DbUtils.close(connection, statement, resultSet);
        }
    }
    
    /**
     * Adds the given type map entries to the connection's type map.
     *
     * @param connection the connection to initialize
     *
     * @param typeMap type map
     *
     * @exception SQLException if any JDBC error occured
     *
     **/
    public static void initConnection(Connection connection,
        Map typeMap) throws SQLException {
        Map connectionMap = new HashMap(connection.getTypeMap());
        connectionMap.putAll(typeMap);
        connection.setTypeMap(connectionMap);
    }
    /**
     * Closes resultSet, statement, and connection without exception, just hiding them.
     * @param resultSet ResultSet to close
     * @param statement Statement
     * @param connection Connection to close
     */
    public static void close(Connection connection, Statement statement, ResultSet resultSet) {
        try { if (resultSet!=null) resultSet.close(); } catch (SQLException exc) {}
        close(connection, statement);
    }
    /**
     * Closes statement and connection without exception, just hiding them.
     * @param statement Statement
     * @param connection Connection to close
     */
    public static void close(Connection connection, Statement statement) {
        try {
            if (statement!=null) statement.close();
        } catch (SQLException exc) {}
        try {
            if (connection!=null && !connection.isClosed()) connection.close();
        } catch (SQLException exc) {}
    }
    /**
     * Closes statement without exception, just hiding them.
     * @param statement Statement
     */
    public static void close(Statement statement) {
        try {
            if (statement!=null) statement.close();
        } catch (SQLException exc) {}
    }
    /**
     * Returns class CVS version.
     * @return CVS version string
     */
   public static String classVersion() {
        return "$Id: DbUtils.java,v 1.4 2008/07/04 10:32:48 devuser Exp $";    }

}

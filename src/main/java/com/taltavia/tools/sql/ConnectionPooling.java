/*
 * Owns one Oracle connection cache, built from configuration or from explicit parameters, in one
 * of two implementations chosen once per class load by the db.connection.pool.impl property. By
 * default it delegates to ConnectionDataSource; the value "OracleConnectionCacheImpl" selects the
 * older cache object instead. A constructor records the URL, user, password and limit, then calls
 * open, which creates the cache and clears the closed flag. getConnect hands out connections only
 * while the pool is open. reconnect either refreshes the named cache or closes and reopens it, and
 * close or finalize releases the cache.
 */
package com.taltavia.tools.sql;

import com.taltavia.tools.AppErr;
import com.taltavia.tools.Cfg;
import com.taltavia.tools.Syslog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.StringTokenizer;

import oracle.jdbc.pool.OracleConnectionCacheImpl;

public class ConnectionPooling {

    /** Flag of state: is database connect not opened yet? */
    private volatile boolean closed = true;

    /** Database parameters:  url, user, password, connection limits.*/
    private String dbURL = null;
    private String dbUser = null;
    private String dbPasswd = null;
    /**
     * Pool size, used as the minimum, maximum and initial limit for the default cache and as the
     * maximum for the older one; getPoolSize also returns it.
     */
    private int dbMaxLimits = 1;

    /** Oracle Connection Cache - one for all connections */
    protected volatile OracleConnectionCacheImpl ds = null;
    /**
     * Built once by createDataSource and used only when ora10 is true; ds serves the other
     * implementation.
     */
    private volatile ConnectionDataSource ds10 = null;
    /**
     * Static, so every instance in the class loader uses the same implementation.
     */
    private static boolean ora10;

    static{
        ora10 = true;
        String poolImpl = Cfg.getProperty("db.connection.pool.impl", "ConnectionDataSource");
        // Only an exact, case-sensitive match selects the older cache. Any other value, including
        // a missing property, keeps the default.
        if(poolImpl.equals("OracleConnectionCacheImpl")){
            ora10 = false;
        }
    }

    /**
     * If the database connection has not yet been close()'d, this will
     * attempt to close the database connection before the object is
     * garbage collected.
     * <p/>
     * It is strongly recommended that you call the close() method explicitly
     * before the object is destroyed.
     */
    protected void finalize(){
        // Skipped when the pool is already closed, so an explicit close is not repeated here.
        // Exceptions are swallowed because finalize has no caller to report them to.
        if(!closed){
            try{
                close();
            }
            catch(Exception e){
            }
        }
    }

    public synchronized void close() throws AppErr{

        try{
            // Errors while closing are logged, and the pool is marked closed either way.
            if(ora10){
                ds10.close();
            }
            else{
                ds.close();
            }
        }
        catch(Exception e){
            Syslog.err("Can't close connection to DB."+e);
        }
        closed = true;
    }

    public ConnectionPooling(String dbURL, String dbUser, String dbPasswd, int dbMaxConnects)throws AppErr, SQLException{
        try{
            // Parameters are kept before open, as createDataSource reads them, and so that
            // reconnect() can reopen with them.
            this.dbURL = dbURL;
            this.dbUser =dbUser;
            this.dbPasswd = dbPasswd;
            this.dbMaxLimits = dbMaxConnects;
            open(dbURL, dbUser, dbPasswd, dbMaxConnects);
        } catch (Exception e) {
            // Any failure, including one from open, is rewrapped with the user and URL in the
            // message.
            throw new AppErr(e, "Can't connect to database"+dbUser+"@"+dbURL);
        }
    }

    public ConnectionPooling()throws AppErr, SQLException{
        try{
            // Credentials come from dbUID as "user/password" when it is present. Otherwise they
            // come from dbUser and dbPassword, and a missing user or password is read from
            // standard input.
            dbURL = Cfg.getProperty("dbURL");
            if(dbURL == null){
                throw new AppErr("Invalid or empty dbURL parameter in config file");
            }
            String dbUID = Cfg.getProperty("dbUID");
            if (dbUID == null)  {
                dbUser = Cfg.getProperty("dbUser");
                dbPasswd = Cfg.getProperty("dbPassword");
                if (dbUser == null) {
                    BufferedReader stdin = new BufferedReader(new InputStreamReader (System.in));
                    try {
                        System.out.print ("Enter database user-name: ");
                        dbUser =  stdin.readLine();
                        System.out.println();
                    }catch (IOException e) {
                        throw new AppErr(e, "ConnectionPooling::construct> can't read dbUser from stdin!");
                    }
                }
                if (dbPasswd == null) {
                    BufferedReader stdin = new BufferedReader(new InputStreamReader (System.in));
                    try {
                        System.out.print ("Enter password for database user "+dbUser+": ");
                        dbPasswd =  stdin.readLine();
                        System.out.println();
                    }catch (IOException e) {
                        throw new AppErr(e, "ConnectionPooling::construct> can't read dbPassword from stdin!");
                    }
                }
            }else{
                // Example: " report/pw1 " is trimmed and gives user report and password pw1. A
                // value with no slash sets only the user, and the check below then rejects it; a
                // third token is ignored.
                StringTokenizer st = new StringTokenizer(dbUID.trim(), "/");
                if (st.hasMoreTokens()) dbUser = st.nextToken();
                if (st.hasMoreTokens()) dbPasswd = st.nextToken();
            }
            // readLine returns null at end of input, so an exhausted stdin also ends up here.
            if ((dbUser == null)||(dbPasswd == null))
                throw new AppErr("Invalid value(s): dbUser/dbPassword/dbUID");

            // A non-numeric value throws NumberFormatException, which is wrapped as AppErr below.
            dbMaxLimits = Integer.parseInt( Cfg.getProperty("db.connection.pool.size", "1") );
            open(dbURL, dbUser, dbPasswd, dbMaxLimits);
        }catch (Exception e){
            throw new AppErr(e, "Can't connect to database"+dbUser+"@"+dbURL);
        }

    }


    public synchronized void open(String inURL, String inUser, String inPasswd, int inMaxConnections) throws AppErr
    {
        try{
            // Relies on closed starting as true, so open succeeds once per instance until close
            // sets the flag again.
            if(!closed)
                throw new AppErr("ConnectionPooling.open>already open!");

            if(ora10){
                // This path reads the URL, user, password and limit from the fields, not from the
                // parameters, so the fields must be set first; both constructors do this.
                createDataSource();
            }
            else{
                ds = new OracleConnectionCacheImpl();

                ds.setURL(inURL);
                ds.setUser(inUser);
                ds.setPassword(inPasswd);
                ds.setMaxLimit(inMaxConnections);
                ds.setCacheScheme(2);
            }

            // Set only after the cache was built, so a failure leaves the pool closed.
            closed = false;
        }
        catch(Exception e){
            throw new AppErr(e, "Can't connect to database "+inUser+"@"+inURL);
        }
    }

    public synchronized void reconnect()throws AppErr{

        try{
            if(ora10){
                // The default cache is refreshed in place. The older one is closed and rebuilt
                // from the stored parameters.
                ds10.reconnect();
            }
            else{
                try{
                    close();
                }
                catch(Exception ex){
                }
                open(dbURL, dbUser, dbPasswd, dbMaxLimits);
            }
        }
        catch(Exception ex){
            throw new AppErr(ex, "ConnectionPooling.reconnect>unexpected");
        }
    }

    public Connection getConnect()throws AppErr{
        try{
            // Not synchronized; it reads the volatile flag, so a pool closed on another thread
            // refuses new requests.
            if(closed)
                throw new AppErr("ConnectionPooling.getConnect>Connection not exist(not created)");
            if(ora10){
                return ds10.getConnection();
            }
            else{
                return ds.getConnection();
            }
        }
        catch(Exception e){
            throw new AppErr(e, "ConnectionPooling.getConnect>Error getConnect");
        }
    }

	private void createDataSource() throws AppErr{

        try{
            Properties prop = new Properties();

            // Example: a limit of 4 sets MinLimit, MaxLimit and InitialLimit all to "4", so the
            // cache is kept at four connections.
            String poolSize = Integer.toString(dbMaxLimits);
            prop.setProperty("MinLimit", poolSize);
            prop.setProperty("MaxLimit", poolSize);
            prop.setProperty("InitialLimit", poolSize);
            // The timeouts and statement limit come from configuration, with the defaults shown;
            // the property check interval is fixed.
            prop.setProperty("InactivityTimeout", Cfg.getProperty("db.connection.pool.inactivity.timeout", "0"));
            prop.setProperty("TimeToLiveTimeout", Cfg.getProperty("db.connection.pool.live.timeout", "0"));
            prop.setProperty("AbandonedConnectionTimeout", Cfg.getProperty("db.connection.pool.abandon.timeout", "0"));
            prop.setProperty("ConnectionWaitTimeout", Cfg.getProperty("db.connection.pool.wait.timeout", "0"));
            prop.setProperty("MaxStatementsLimit", Cfg.getProperty("db.connection.pool.max.statements", "100"));
            prop.setProperty("PropertyCheckInterval", "900");

            // Only one ConnectionDataSource is allowed per instance, so a second open on the
            // default path fails here.
            if(ds10 != null){
                throw new AppErr("ConnectionPooling.createDataSource>DataSource already created.");
            }
            
            ds10 = new ConnectionDataSource(dbURL, dbUser, dbPasswd, prop);
        }
        catch(Exception ex){
            throw new AppErr(ex, "ConnectionPooling.createDataSource>unexpected");
        }
    }

    public boolean isOpen() throws AppErr{

        try{
            return !closed;
        }
        catch(Exception e){
            throw new AppErr(e, "ConnectionPooling.isOpen> error");
        }
    }

    public int getPoolSize(){
        // Returns the limit as configured or passed in. ConnectionManager uses it as the number of
        // connections to set up.
        return dbMaxLimits;
    }
    
    public String toString(){
        if(ora10){
            // The default description comes from ConnectionDataSource, which reports the active
            // and available counts.
            return ds10.toString();
        }
        else{
            return "ConnectionPooling:"+
                       "active size="+ds.getActiveSize()+
                   ", cache size="  +ds.getCacheSize()+
                   ", max limit="   +ds.getMaxLimit()+
                   ", min limit="   +ds.getMinLimit()+
                   ", schema="    +ds.getCacheScheme();
        }
    }

    /** Local test of the pool's life. */
    public static void main(String args[]) throws Exception{

        // Builds a pool from configuration and takes three connections. It prints cache statistics
        // before and after a 100000 ms pause, then reconnects, takes one more connection and
        // closes after 150000 ms.
        ConnectionPooling pool = new ConnectionPooling();

        Connection c1 =  pool.getConnect();
        pool.getConnect();
        Connection c3 =  pool.getConnect();

        System.err.println( "ConnectionPooling:"+
                   "active size="+pool.ds.getActiveSize()+
                   ", cache size="  +pool.ds.getCacheSize()+
                   ", max limit="   +pool.ds.getMaxLimit()+
                   ", min limit="   +pool.ds.getMinLimit()+
                   ", schema="    +pool.ds.getCacheScheme() );

        System.err.println( "c3.autoCommit:"+ c3.getAutoCommit() );

        Thread.currentThread();
        Thread.sleep(100000);

        System.err.println( "ConnectionPooling:"+
                   "active size="+pool.ds.getActiveSize()+
                   ", cache size="  +pool.ds.getCacheSize()+
                   ", max limit="   +pool.ds.getMaxLimit()+
                   ", min limit="   +pool.ds.getMinLimit()+
                   ", schema="    +pool.ds.getCacheScheme() );

        c3.setAutoCommit(false);
        System.err.println( "c3.autoCommit:"+ c3.getAutoCommit() );

        pool.reconnect();
        System.err.println( "reconnected" );
        c1 = pool.getConnect();
        System.err.println( "new connect" );

        Thread.currentThread();
        Thread.sleep(150000);
        pool.close();
    }

}

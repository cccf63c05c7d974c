/*
 * Static entry point to database connections that picks between a pool and a single connection by
 * the configured pool size. init reads the configuration once, builds the pool or the single
 * connection, and queues default session statements. The connections fetched during setup then get
 * the autocommit mode and those statements. getConnect calls init first; on failure it reconnects,
 * reruns the session setup and tries once more. The flags isAlreadyInited and needConnectionInit
 * carry this state between calls, and most public methods are synchronized on the class.
 */
package com.taltavia.tools.sql;

import com.taltavia.tools.AppErr;
import com.taltavia.tools.Cfg;
import com.taltavia.tools.Syslog;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class ConnectionManager {

    /**
     * Set only when the configured size is above one; otherwise calls go to DBConnect's static
     * methods.
     */
    private static ConnectionPooling    poolMgr = null;
    private static boolean              isAlreadyInited = false;
    /**
     * True until initConnect succeeds and set again by reconnect and close, so the next init
     * reruns the session setup.
     */
    private static boolean              needConnectionInit = true;
    /**
     * Holds the configured size, replaced by the pool's own size when pooled; every branch here
     * tests whether it is above one.
     */
    private static int                  poolSize = 0;
    private static boolean              autoCommit = false;
    /**
     * Session statements, run in insertion order on each connection that initConnect sets up.
     */
    private static Vector               initStatements = new Vector();

    public static synchronized void setAutoCommit(boolean inAutoCommit){
        autoCommit = inAutoCommit;
    }

    public static synchronized void setNextInitStatement(String initStmt) throws AppErr{
        initStatements.add(initStmt);
    }

    public static synchronized void init() throws AppErr{

        try{
            if(!isAlreadyInited){
                // Example: a configured size of 4 builds a pool and takes its size from it, while
                // a missing property gives 1 and a single connection. A non-numeric value ends up
                // as an AppErr through the catch below.
                poolSize = Integer.parseInt(Cfg.getProperty("db.connection.pool.size", "1"));
                if(poolSize > 1){
                    poolMgr = new ConnectionPooling();
                    poolSize = poolMgr.getPoolSize();
                }
                else{
                    // The instance is not kept; later calls use DBConnect's static methods.
                    new DBConnect();
                }
                setDefaultStatements();
                // Set only after the default statements are queued, so a failure before this point
                // lets the next call retry the whole setup.
                isAlreadyInited = true;
            }
            if(needConnectionInit){
                initConnect();
            }
        }
        catch(Exception e){
            throw new AppErr(e, "Can't init database");
        }
    }

    private static void setDefaultStatements() throws AppErr{

        String app_info = Cfg.getProperty("db.application.info", "no");
        String trace_info = Cfg.getProperty("db.sql.trace", "false");
        
        if(! (app_info.equalsIgnoreCase("no"))){
            // Any value other than "no", ignoring case, is set as the module name of each session.
            setNextInitStatement("begin sys.dbms_application_info.set_module('"+app_info+"', null); end;");
        }
        if(trace_info.equalsIgnoreCase("true")){
            setNextInitStatement("alter session set sql_trace = true");
        }
    }

    private static void initConnect() throws AppErr{

        try{
            if(poolSize > 1){
                // All connections are held at the same time so the pool hands out poolSize of
                // them, each set up once, instead of returning one connection repeatedly. The
                // finally block returns them all, even after a failure partway.
                Connection c[] = new Connection[poolSize];
                try{
                    for(int i=0; i<poolSize; i++){
                        c[i] = poolMgr.getConnect();
                        c[i].setAutoCommit(autoCommit);
                        executeInitStatements(c[i]);
                    }
                }
                finally{
                    for(int i=0; i<poolSize; i++){
                        if(c[i] != null){
                            c[i].close();
                        }
                    }
                }
            }
            else{
                // In this branch poolSize is at most one, so at most the single connection is set
                // up, and it is not closed here.
                Connection c[] = new Connection[poolSize];
                for(int i=0; i<poolSize; i++){
                    c[i] = DBConnect.getConnect();
                    c[i].setAutoCommit(autoCommit);
                    executeInitStatements(c[i]);
                }
                for(int i=0; i<poolSize; i++){
                    if(poolSize > 1){
                        c[i].close();
                    }
                }
            }
            // Reached only when every connection was set up, so a failure leaves the flag true and
            // the next init tries again.
            needConnectionInit = false;
        }
        catch(Exception ex){
            throw new AppErr(ex, "initConnect>Cant init Connections");
        }
    }

    private static void executeInitStatements(Connection onConnect) throws AppErr{

        Statement jdbcStmt = null;
        String stmt = null;
        
        for(int i=0; i<initStatements.size(); i++){
            try{
                stmt = (String)initStatements.elementAt(i);
                jdbcStmt = onConnect.createStatement();
                Syslog.dbg(10, "executeInitStatements>"+stmt);
                jdbcStmt.execute(stmt);
            }
            catch(SQLException ex){
                // A dead connection or a discarded package state triggers a reconnect, which also
                // sets needConnectionInit. The original error is still thrown in every case.
                if(!SqlUtils.isAlive(onConnect)){
                    new AppErr("ConnectionManager::executeInitStatements> reconnecting...");
                    reconnect();
                } else if(SqlUtils.isPackageStateDiscarded(ex)){
                    new AppErr("ConnectionManager::executeInitStatements> reconnecting...");
                    reconnect();
                }
                
                throw new AppErr(ex, "unable to init connection by statement:"+stmt);
            }
            finally{
                // Errors while closing the statement are ignored so they do not hide the error
                // being thrown.
                try{ jdbcStmt.close(); }
                catch(Exception e){ }
            }
        }
    }

    public static synchronized void reconnect()throws AppErr{

        try{
            if(poolSize > 1){
                poolMgr.reconnect();
            }
            else{
                DBConnect.reconnect();
            }
            // Makes the next init, reached through getConnect, rerun the session statements on the
            // renewed connections.
            needConnectionInit = true;
        }
        catch(Exception e){
            throw new AppErr(e, "ConnectionManager.reconnect>Error reconnect");
        }
    }

    public static synchronized Connection getConnect() throws AppErr{

        // Runs the lazy setup and any pending session init before a connection is handed out.
        init();
        Connection outConnect;
        try{
            if(poolSize > 1){
                Syslog.dbg(10, poolMgr.toString());
                outConnect = poolMgr.getConnect();
            }
            else{
                outConnect = DBConnect.getConnect();
            }
        }
        catch(Exception ex){
            // A single retry: reconnect, redo the session setup, then fetch again. A second
            // failure propagates as AppErr.
            Syslog.dbg(5, "ConnectionManager.getConnect> try to get connect after reconnect");
            reconnect();
            initConnect();
            if(poolSize > 1){
                outConnect = poolMgr.getConnect();
            }
            else{
                try{
                    outConnect = DBConnect.getConnect();
                }
                catch(Exception e){
                    throw new AppErr(e, "ConnectionManager.getConnect> no connect after reconnect");
                }
            }
        }
        if(outConnect == null){
            throw new AppErr("ConnectionManager.getConnect> no connect(null)");
        }
        
        return outConnect;
    }
    
    /**
     * Not synchronized. With a single connection nothing is done and the connection stays open,
     * and close errors are not propagated.
     */
    public static void releaseConnect(Connection conn) throws AppErr{
        try{
            // Only pooled connections are closed, which hands them back to the cache.
            if(poolSize > 1){
                conn.close();
            }
        }
        catch(Exception ex){
            new AppErr(ex, "Cant release connection:"+conn);
        }
    }
    
    public static synchronized void close(){
    
        try{
            Syslog.dbg(10, "ConnectionManager.close> close DB connect");
            if(poolSize > 1){
                poolMgr.close();
            }
            else{
                DBConnect.close();
            }
        }
        catch(Exception ex){
        }
        
        // Resetting the flags makes the next init() rebuild from the configuration.
        poolMgr = null;
        isAlreadyInited = false;
        needConnectionInit = true;
    }

    /** Local test of the pool's life. */
    public static void main(String[] args) throws Exception{

        // Runs setup and takes a connection, then waits 300000 ms before fetching twice more,
        // which goes through getConnect's retry path if the connection was dropped in the
        // meantime.
        setAutoCommit(false);
        init();

        Connection c3 =  getConnect();
        System.err.println("c3.autoCommit:"+ c3.getAutoCommit() );

        Thread.currentThread();
        Thread.sleep(300000);
        
        try{
            c3 =  getConnect();
            System.err.println("restart.autoCommit:"+ c3.getAutoCommit() );
        }
        catch(Exception ex){ 
            ex.printStackTrace(); 
        }
        try{
            c3 =  getConnect();
            System.err.println("restart2.autoCommit:"+ c3.getAutoCommit() );
        }
        catch(Exception ex){ 
            ex.printStackTrace(); 
        }

        close();
    }
}

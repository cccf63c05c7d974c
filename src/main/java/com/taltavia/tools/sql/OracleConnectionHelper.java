/*
 * Runs database work for Oracle JDBC callers, adding connection failover, rollback and closing
 * after failures, and an optional per-statement execution timeout. executeWithRetry, executeOnce
 * and executeOnConnection take an OracleExecutor, fetch a connection through
 * getConnectionWithFailover, run the executor, and on error roll back, mark the connection as
 * fatal if the error calls for it, and close it. The map of fatal physical connections ties these
 * steps together: reportFatalConnection must run before closeConnection, because closeConnection
 * checks the map to choose how to close. The execute* wrappers each start an
 * ExecutionTimeoutWatchDog that reads the shared timeout field and cancels the statement when it
 * expires.
 */
package com.taltavia.tools.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleStatement;
import oracle.jdbc.pool.OracleDataSource;

import org.apache.log4j.Logger;

/**
 * Extended functionality for Oracle JDBC:
 * <ul>
 *	<li>Failover - acquires a new connection if the current is bad.</li>
 *	<li>Cleanup after failed transaction if exception occurred.</li>
 * </ul> 
 */
public class OracleConnectionHelper
{
    /**
     * Names of the system properties read once in the constructor. They set the per-attempt time
     * that is only logged and the overall deadline for getting a connection.
     */
    public static final String MAX_CONNECTION_TIME = "maxConnectionTime";
    public static final String FATAL_CONNECTION_TIME = "fatalConnectionTime";
    /**
     * Defaults in milliseconds, kept as strings so they can be passed straight to
     * System.getProperty as fallbacks and then parsed.
     */
    public static final String DEF_MAX_CONNECTION_TIME = "10000";
    public static final String DEF_FATAL_CONNECTION_TIME = "15000";

    /**
     * Error code that getConnectionWithFailover and checkStaleConnection treat as a stale pooled
     * connection, which is worth retrying.
     */
    public static final int INVALID_OR_STALE_CONNECTION_ERRORCODE = 17143; 

    /**
     * One logger per helper instance. The inner watchdog class also uses it through the enclosing
     * instance.
     */
    private final Logger log = Logger.getLogger(OracleConnectionHelper.class);
    
    // Map с "плохими" подключениями
    private final Map fatalConnections = Collections.synchronizedMap(new HashMap());
    
    /**
     * Execution timeout in ms that every ExecutionTimeoutWatchDog reads. 0 or a negative value
     * means no watchdog thread is started. The watchdog reads it again when it starts waiting, so
     * a change made in between applies.
     */
    private long timeout;
    
    /**
     * Per-attempt threshold: an attempt that takes longer is only logged as an error and is not
     * stopped.
     */
    private long maxConnectionTime;
    /**
     * Total time budget across all stale-connection retries in getConnectionWithFailover. Once it
     * is exceeded, the method throws.
     */
    private long fatalConnectionTime;
    
    
    public OracleConnectionHelper(){
        if(log.isDebugEnabled())
            log.debug("OracleConnectionHelper: <- ");
            
        // Long.parseLong throws NumberFormatException if a property is set to a non-numeric value,
        // so construction fails in that case.
        maxConnectionTime = Long.parseLong(System.getProperty(MAX_CONNECTION_TIME, DEF_MAX_CONNECTION_TIME));
        fatalConnectionTime = Long.parseLong(System.getProperty(FATAL_CONNECTION_TIME, DEF_FATAL_CONNECTION_TIME));
            
        if(log.isDebugEnabled())
            log.debug("OracleConnectionHelper: -> maxTime=" + maxConnectionTime + " ms. fatalTime=" + fatalConnectionTime + " ms.");
    }
    
    /**
     * Установка ограничения по времени (в мс) на выполнение операций. Должно быть установлено заранее.
     * 0 - нет ограничений
     */
    public void setExecutionTimeout(long timeout) { this.timeout = timeout; }
    /**
     * Read by each ExecutionTimeoutWatchDog at construction to decide whether to start a thread.
     */
    public long getExecutionTimeout() { return timeout; }
    
    
    /**
     * Get max allowable connection getting time. (in ms)
     * <p> System property "maxConnectionTime" is used as default
     */
    public long getMaxConnectionTime() {
        // Starts as the value of the maxConnectionTime property, or 10000 if it is unset.
        return maxConnectionTime;
    }
    /**
     * Set max allowable connection getting time. (in ms)
     * <p> System property "maxConnectionTime" is used as default (10 sec.)
     * @param maxConnectionTime Expected connection getting time.
     */
    public void setMaxConnectionTime(long maxConnectionTime) {
        // Takes effect for the next attempt measured in getConnectionWithFailover and does not
        // change running calls.
        this.maxConnectionTime = maxConnectionTime;
        if(log.isDebugEnabled())
            log.debug("setMaxConnectionTime: -> maxTime=" + maxConnectionTime + " ms.");
    }
    

    /**
     * Get fatal connection time. (in ms)
     *
     * @return Fatal connection time. System property value is used as default.
     */
    public long getFatalConnectionTime() {
        // Starts as the fatalConnectionTime property, or 15000.
        return fatalConnectionTime;
    }
    /**
     * Set fatal connection time. (in ms)
     * <p> Default is 15 sec. Set system property "fatalConnectionTime" to override.
     *
     * @param fatalConnectionTime Fatal connection time.
     */
    public void setFatalConnectionTime(long fatalConnectionTime) {
        // Read on every pass through the loop in getConnectionWithFailover, so a change can also
        // shorten a retry loop that is already running.
        this.fatalConnectionTime = fatalConnectionTime;
        if(log.isDebugEnabled())
            log.debug("setFatalConnectionTime: -> fatalTime=" + fatalConnectionTime + " ms.");
    }

    
    /**
     * Выполняет с повторными попытками при фатальных ошибках соединения, обновляя datasource.
     */
    public void executeWithRetry(OracleExecutor executor) throws SQLException {
        if(log.isDebugEnabled())
            log.debug("executeWithRetry: <- executor=" + executor);
        
        // attempt is declared outside the loop so the final debug message can report the attempt
        // that succeeded. If allowedAttempts() is 0 or less, the loop body never runs and the
        // executor is not called.
        int attempt = 1;
        OracleDataSource ds = executor.getDataSource();
        // allowedAttempts() is called again on every iteration and in the exhaustion check below,
        // so the executor should return a stable value.
        for(; attempt<=executor.allowedAttempts(); attempt++){
            if(log.isDebugEnabled())
                log.debug("executeWithRetry: Execution attempt - " + attempt);
            
            OracleConnection conn = null;
            try {
                // If this throws, conn stays null. The rollback, fatal report and close below all
                // accept null and do nothing for it.
                conn = getConnectionWithFailover(ds);
                // Every attempt runs inside an explicit transaction, so the rollback in the catch
                // can undo partial work.
                conn.setAutoCommit(false);
                
                executor.executeOnConnect(conn);
            }catch(SQLException sqlx){
                log.warn("executeWithRetry: Attempt " + attempt + " is failed.", sqlx);
                
                // The rollback comes before the fatal check so the transaction ends first. Its own
                // fatal failure is reported inside rollbackConnectionNoThrows.
                rollbackConnectionNoThrows(conn);
                
                // && binds tighter than ||: an executor with custom fatal detection decides by its
                // own checkFatal, and any other executor uses this helper's checkFatal(Exception),
                // which also counts the stale-connection code.
                if(executor instanceof OracleExecutorWithCustomFatalDetection
                  && ((OracleExecutorWithCustomFatalDetection)executor).checkFatal(sqlx) ||
                  !(executor instanceof OracleExecutorWithCustomFatalDetection)
                  && checkFatal(sqlx)
                ){
                    // The connection is marked before the finally block closes it, so
                    // closeConnection finds it in the map and closes it with flag 4096 instead of
                    // the plain close.
                    reportFatalConnection(conn);
                    
                    // рестартуем датасоурс вызовом коннектора с флагом
                    OracleDataSourceFactory.refreshDataSource(ds, 8192, log);
                    
                    // Повторяем попытку
                    if(attempt==executor.allowedAttempts()){
                        log.error("executeWithRetry: All execution attempts are failed.");
                        throw sqlx; // выбрасываем исключение, если попытки исчерпаны
                    }
                    // The finally block still closes the connection before the next attempt. With
                    // allowedAttempts() = 3 and fatal errors every time, attempts 1 and 2
                    // continue, and attempt 3 rethrows.
                    continue;
                }else{
                    // A non-fatal error also refreshes the data source, with flag 4096 instead of
                    // 8192, and is then rethrown without a retry.
                    OracleDataSourceFactory.refreshDataSource(ds, 4096, log);

                    throw sqlx;
                }
            }finally{
                // Runs on success, continue and throw alike, so each attempt's connection is
                // closed before the next one is opened.
                closeConnectionNoThrows(conn);
                conn = null;
            }
            // Reached only when executeOnConnect returned normally, because every catch path
            // either continues or throws.
            break; // если пришли сюда, то не было исключения и можно выйти
        }// for
        
        // attempt is still the number of the successful try, since break skips the loop increment.
        if(log.isDebugEnabled())
            log.debug("executeWithRetry: -> Execution attempt " + attempt + " succeed.");
    }
    
    /**
     * Выполняет однократно на новом соединении из datasource исполнителя.
     */
    public void executeOnce(OracleExecutor executor) throws SQLException {
        if(log.isDebugEnabled())
            log.debug("executeOnce: <- executor=" + executor);
        
        // The connection comes from the executor's own data source. This helper holds no data
        // source of its own.
        OracleDataSource ds = executor.getDataSource();
        
        OracleConnection conn = null;
        try {
            // Failover covers only the stale-connection error while getting the connection. Any
            // other error here propagates with no connection to clean up.
            conn = getConnectionWithFailover(ds);
            try{
                // If switching off auto-commit fails, the connection is closed here, because
                // executeOnConnection, which would otherwise close it, is never reached.
                conn.setAutoCommit(false);
            }catch(SQLException sqlx){
                // Closed without a rollback, since no executor work has run yet.
                closeConnectionNoThrows(conn);
                throw sqlx;
            }
            
            // From here, rollback, the fatal report and the close are handled by
            // executeOnConnection. No retry happens even if the error is fatal.
            executeOnConnection(conn, executor);
            conn = null;
        }
        finally{
            conn = null;
        }
        
        if(log.isDebugEnabled())
            log.debug("executeOnce: -> Execution succeed.");
    }
    
    /**
     * Выполняет на переданном соединении. Если исполнитель не управляет соединением сам,
     * при ошибке выполняется откат, а соединение закрывается.
     */
    public void executeOnConnection(OracleConnection conn, OracleExecutor executor) throws SQLException {
        if(log.isDebugEnabled())
            log.debug("executeOnConnection: <- ");
        
        try{
        // The executor runs on the caller's connection. Whether this method rolls back and closes
        // it depends on the ownership check below.
        executor.executeOnConnect(conn);
        }catch(SQLException sqlx){
            log.warn("executeOnConnection: Execution failed.", sqlx);
            
            // An executor that reports isOwnConnection() true keeps control of its transaction, so
            // no rollback is done for it. Every other executor gets its transaction rolled back
            // here.
            if(	!(executor instanceof OracleExecutorWithConnectionManagement) ||
            	!((OracleExecutorWithConnectionManagement)executor).isOwnConnection()
            )
            {
                if(log.isDebugEnabled())
                    log.debug("executeOnConnection: Rollback connection");
                
                // это завершение транзакции
                rollbackConnectionNoThrows(conn);
            }
            
            // Same precedence as in executeWithRetry: custom detection replaces the built-in check
            // and is not combined with it.
            if(executor instanceof OracleExecutorWithCustomFatalDetection
                  && ((OracleExecutorWithCustomFatalDetection)executor).checkFatal(sqlx) ||
              !(executor instanceof OracleExecutorWithCustomFatalDetection)
                  && checkFatal(sqlx)
            ){
                // помечаем соединение как фатальное
                reportFatalConnection(conn);
            }
            
            // The original exception is rethrown unchanged. The finally block still closes the
            // connection first, and because the fatal mark was set above, the close uses flag
            // 4096.
            throw sqlx;
        }finally{
        	// The same ownership test decides the close, so a connection owned by the executor is
        	// left open on both success and failure.
        	if(	!(executor instanceof OracleExecutorWithConnectionManagement) ||
        		!((OracleExecutorWithConnectionManagement)executor).isOwnConnection()
        	)
        	{
                if(log.isDebugEnabled())
                    log.debug("executeOnConnection: Close connection");
                
        		// это завершение сессии
        		closeConnectionNoThrows(conn);
        	}
        }
        
        if(log.isDebugEnabled())
            log.debug("executeOnConnection: -> ");
    }
    
    /**
     * Получает соединение из datasource, повторяя попытки при устаревших соединениях в кэше,
     * пока не истечет fatalConnectionTime.
     */
    public OracleConnection getConnectionWithFailover(OracleDataSource ds) throws SQLException {
    	if(log.isDebugEnabled())
    		log.debug("getConnectionWithFailover: <- ds=" + ds);
    	
    	OracleConnection conn = null;
    	// Start of the overall deadline measured against fatalConnectionTime across all attempts.
    	long startTime = System.currentTimeMillis();
    	int attempt = 0;
    	do{
    		long attemptTime = System.currentTimeMillis();
    		// Set only when a non-stale error is rethrown, so the finally block does not replace
    		// that error with the deadline exception.
    		boolean rethrown = false;
    		attempt++;
    		
    		try {
                if(log.isDebugEnabled())
                    log.debug("getConnectionWithFailover: Try to get connection " + attempt + "...");
    			
    			// A stale pooled connection fails here with the stale code. The loop then asks
    			// again at once, with no delay, expecting the pool to hand out another connection.
    			conn = (OracleConnection)ds.getConnection();
    		}catch(SQLException x){
    			// проверяем на 17143, которая возникает, если устаревшее мертвое соединение было в pooled кэше 
    			if(!checkStaleConnection(x)){
    				// Any other connection error ends the method at once. It is not retried and
    				// the deadline does not apply.
    				log.error("getConnectionWithFailover: Connection error.", x);
    				rethrown = true;
    				throw x;
    			}
    			
    			// Stale case: conn stays null, so the do-while condition sends control into
    			// another attempt.
    			log.warn("getConnectionWithFailover: Attempt " + attempt + ". Stale connection in cache.");
    		}finally{
    			// This check sits in finally but is skipped when the catch rethrows, so that
    			// error is kept as it is. The deadline is checked only between attempts. With the
    			// default 15000 ms and stale errors taking 4000 ms each, the fourth attempt ends at
    			// 16000 ms and the loop gives up.
    			if(!rethrown && conn == null && System.currentTimeMillis() - startTime > fatalConnectionTime){
    				log.error("getConnectionWithFailover: Fatal connection time exceed.");
    				
    				throw new SQLException("Fatal connection time exceed");
    			}
    			
    			// Measured for every attempt, including a successful one, and only logged. The
    			// attempt is not aborted.
    			attemptTime = System.currentTimeMillis() - attemptTime;
    			if(attemptTime > maxConnectionTime)
    				log.error("getConnectionWithFailover: Connection retrieving time=" + attemptTime);
            }
    	}while(conn==null);
    	
    	if(log.isDebugEnabled())
    		log.debug("getConnectionWithFailover: -> Got connection.");
    	
    	if(log.isDebugEnabled())
    		log.debug("getConnectionWithFailover: -> conn=" + conn);
    	
    	return conn;
    }
    
    /**
     * Prepared-statement update under the watchdog. Unlike the OracleStatement overloads below,
     * the prepared-statement methods are not synchronized.
     */
    public int executeUpdate(OraclePreparedStatement orPrStmt) throws SQLException, ExecutionTimeout
    {
        if(log.isDebugEnabled())
            log.debug("executeUpdate: <- ");
        
        int rc;
        // Constructing the watchdog starts its thread when the timeout is above 0, so the clock
        // runs from here and not from the JDBC call.
        ExecutionTimeoutWatchDog wd = new ExecutionTimeoutWatchDog(orPrStmt);
        try{
        // The inner finally stops the watchdog before the outer catch reads wasTimeout, so the
        // flag is settled when it is checked.
        try{
            rc = orPrStmt.executeUpdate();
        }finally{
            wd.stop();
        }
        }catch(SQLException sqlx){
            // Здесь возможно возникновение ошибок связанных с отменой выполнения SQL-кода.
            if(wd.wasTimeout()){
                // Only an SQLException raised after the watchdog fired counts as a timeout. If the
                // call succeeds after the timer fires, its result is still returned.
                if(log.isDebugEnabled())
                    log.debug("executeUpdate: Execution timeout.", sqlx);
                
                // The cancel may have left the connection unusable, so it is checked and marked as
                // fatal before the timeout is raised.
                checkFatal(orPrStmt, sqlx);
                
                // The cause SQLException is only logged at debug level and is not attached to
                // ExecutionTimeout.
                throw new ExecutionTimeout();
            }else
                throw sqlx;
        }
        
        if(log.isDebugEnabled())
            log.debug("executeUpdate: -> ");
        return rc;
    }
    
    /**
     * Same watchdog pattern as executeUpdate, around execute() on a prepared statement. It returns
     * whether the first result is a ResultSet.
     */
    public boolean execute(OraclePreparedStatement orPrStmt) throws SQLException, ExecutionTimeout
    {
        if(log.isDebugEnabled())
            log.debug("execute: <- ");
        
        boolean rc;
        ExecutionTimeoutWatchDog wd = new ExecutionTimeoutWatchDog(orPrStmt);
        try{
        try{
            rc = orPrStmt.execute();
        }finally{
            wd.stop();
        }
        }catch(SQLException sqlx){
            // Здесь возможно возникновение ошибок связанных с отменой выполнения SQL-кода.
            if(wd.wasTimeout()){
                if(log.isDebugEnabled())
                    log.debug("execute: Execution timeout.", sqlx);
                
                checkFatal(orPrStmt, sqlx);
                
                throw new ExecutionTimeout();
            }else
                throw sqlx;
        }
        
        if(log.isDebugEnabled())
            log.debug("execute: -> ");
        return rc;
    }
    
    /**
     * Returns the ResultSet of a prepared query. The watchdog covers only the executeQuery call
     * and not the later fetching of rows.
     */
    public ResultSet executeQuery(OraclePreparedStatement orPrStmt) throws SQLException, ExecutionTimeout
    {
        if(log.isDebugEnabled())
            log.debug("executeQuery: <- ");
        
        ResultSet rc;
        ExecutionTimeoutWatchDog wd = new ExecutionTimeoutWatchDog(orPrStmt);
        try{
        try{
            rc = orPrStmt.executeQuery();
        }finally{
            wd.stop();
        }
        }catch(SQLException sqlx){
            // Здесь возможно возникновение ошибок связанных с отменой выполнения SQL-кода.
            if(wd.wasTimeout()){
                if(log.isDebugEnabled())
                    log.debug("executeQuery: Execution timeout.", sqlx);
                
                checkFatal(orPrStmt, sqlx);
                
                throw new ExecutionTimeout();
            }else
                throw sqlx;
        }
        
        if(log.isDebugEnabled())
            log.debug("executeQuery: -> ");
        return rc;
    }
    
    /**
     * The OracleStatement overloads are synchronized on the helper, so threads that share one
     * helper run these calls one at a time.
     */
    public synchronized int executeUpdate(OracleStatement orStmt, String sql) throws SQLException, ExecutionTimeout
    {
        if(log.isDebugEnabled())
            log.debug("executeUpdate: <- ");
        
        int rc;
        ExecutionTimeoutWatchDog wd = new ExecutionTimeoutWatchDog(orStmt);
        try{
        try{
            rc = orStmt.executeUpdate(sql);
        }finally{
            wd.stop();
        }
        }catch(SQLException sqlx){
            if(wd.wasTimeout()){
                if(log.isDebugEnabled())
                    log.debug("executeUpdate: Execution timeout.", sqlx);
                
                checkFatal(orStmt, sqlx);
                
                throw new ExecutionTimeout();
            }else
                throw sqlx;
        }
        
        if(log.isDebugEnabled())
            log.debug("executeUpdate: -> ");
        return rc;
    }
    
    /**
     * Same pattern for execute(sql). A non-timeout SQLException is rethrown unchanged.
     */
    public synchronized boolean execute(OracleStatement orStmt, String sql) throws SQLException, ExecutionTimeout
    {
        if(log.isDebugEnabled())
            log.debug("execute: <- ");
        
        boolean rc;
        ExecutionTimeoutWatchDog wd = new ExecutionTimeoutWatchDog(orStmt);
        try{
        try{
            rc = orStmt.execute(sql);
        }finally{
            wd.stop();
        }
        }catch(SQLException sqlx){
            if(wd.wasTimeout()){
                if(log.isDebugEnabled())
                    log.debug("execute: Execution timeout.", sqlx);
                
                checkFatal(orStmt, sqlx);
                
                throw new ExecutionTimeout();
            }else
                throw sqlx;
        }
        
        if(log.isDebugEnabled())
            log.debug("execute: -> ");
        return rc;
    }
    
    public synchronized int executeUpdate(OracleStatement orStmt, String sql, int autoGeneratedKeys) throws SQLException, ExecutionTimeout
    {
        if(log.isDebugEnabled())
            log.debug("executeUpdate: <- ");
        
        int rc;
        ExecutionTimeoutWatchDog wd = new ExecutionTimeoutWatchDog(orStmt);
        try{
        try{
            rc = orStmt.executeUpdate(sql, autoGeneratedKeys);
        }finally{
            wd.stop();
        }
        }catch(SQLException sqlx){
            if(wd.wasTimeout()){
                if(log.isDebugEnabled())
                    log.debug("executeUpdate: Execution timeout.", sqlx);
                
                checkFatal(orStmt, sqlx);
                
                throw new ExecutionTimeout();
            }else
                throw sqlx;
        }
        
        if(log.isDebugEnabled())
            log.debug("executeUpdate: -> ");
        return rc;
    }
    
    public synchronized boolean execute(OracleStatement orStmt, String sql, int autoGeneratedKeys) throws SQLException, ExecutionTimeout
    {
        if(log.isDebugEnabled())
            log.debug("execute: <- ");
        
        boolean rc;
        ExecutionTimeoutWatchDog wd = new ExecutionTimeoutWatchDog(orStmt);
        try{
        try{
            rc = orStmt.execute(sql, autoGeneratedKeys);
        }finally{
            wd.stop();
        }
        }catch(SQLException sqlx){
            if(wd.wasTimeout()){
                if(log.isDebugEnabled())
                    log.debug("execute: Execution timeout.", sqlx);
                
                checkFatal(orStmt, sqlx);
                
                throw new ExecutionTimeout();
            }else
                throw sqlx;
        }
        
        if(log.isDebugEnabled())
            log.debug("execute: -> ");
        return rc;
    }
    
    /**
     * Update that asks for generated values from the given column indexes. Its entry debug message
     * is labeled differently from the other wrappers.
     */
    public synchronized int executeUpdate(OracleStatement orStmt, String sql, int[] columnIndexes) throws SQLException, ExecutionTimeout
    {
        if(log.isDebugEnabled())
            log.debug("executeUpdateWithTimeout: <- ");
        
        int rc;
        ExecutionTimeoutWatchDog wd = new ExecutionTimeoutWatchDog(orStmt);
        try{
        try{
            rc = orStmt.executeUpdate(sql, columnIndexes);
        }finally{
            wd.stop();
        }
        }catch(SQLException sqlx){
            if(wd.wasTimeout()){
                if(log.isDebugEnabled())
                    log.debug("executeUpdate: Execution timeout.", sqlx);
                
                checkFatal(orStmt, sqlx);
                
                throw new ExecutionTimeout();
            }else
                throw sqlx;
        }
        
        if(log.isDebugEnabled())
            log.debug("executeUpdate: -> ");
        return rc;
    }
    
    /**
     * execute variant with column indexes. It is synchronized like the other OracleStatement
     * overloads.
     */
    public synchronized boolean execute(OracleStatement orStmt, String sql, int[] columnIndexes) throws SQLException, ExecutionTimeout
    {
        if(log.isDebugEnabled())
            log.debug("execute: <- ");
        
        boolean rc;
        ExecutionTimeoutWatchDog wd = new ExecutionTimeoutWatchDog(orStmt);
        try{
        try{
            rc = orStmt.execute(sql, columnIndexes);
        }finally{
            wd.stop();
        }
        }catch(SQLException sqlx){
            if(wd.wasTimeout()){
                if(log.isDebugEnabled())
                    log.debug("execute: Execution timeout.", sqlx);
                
                checkFatal(orStmt, sqlx);
                
                throw new ExecutionTimeout();
            }else
                throw sqlx;
        }
        
        if(log.isDebugEnabled())
            log.debug("execute: -> ");
        return rc;
    }
    
    /**
     * Update that asks for generated values by column name. Timeout handling matches the other
     * wrappers.
     */
    public synchronized int executeUpdate(OracleStatement orStmt, String sql, String[] columnNames) throws SQLException, ExecutionTimeout
    {
        if(log.isDebugEnabled())
            log.debug("executeUpdate: <- ");
        
        int rc;
        ExecutionTimeoutWatchDog wd = new ExecutionTimeoutWatchDog(orStmt);
        try{
        try{
            rc = orStmt.executeUpdate(sql, columnNames);
        }finally{
            wd.stop();
        }
        }catch(SQLException sqlx){
            if(wd.wasTimeout()){
                if(log.isDebugEnabled())
                    log.debug("executeUpdate: Execution timeout.", sqlx);
                
                checkFatal(orStmt, sqlx);
                
                throw new ExecutionTimeout();
            }else
                throw sqlx;
        }
        
        if(log.isDebugEnabled())
            log.debug("executeUpdate: -> ");
        return rc;
    }
    
    /**
     * execute variant with column names. After a timeout, the statement's connection is checked
     * for fatal errors before ExecutionTimeout is thrown.
     */
    public synchronized boolean execute(OracleStatement orStmt, String sql, String[] columnNames) throws SQLException, ExecutionTimeout
    {
        if(log.isDebugEnabled())
            log.debug("execute: <- ");
        
        boolean rc;
        ExecutionTimeoutWatchDog wd = new ExecutionTimeoutWatchDog(orStmt);
        try{
        try{
            rc = orStmt.execute(sql, columnNames);
        }finally{
            wd.stop();
        }
        }catch(SQLException sqlx){
            if(wd.wasTimeout()){
                if(log.isDebugEnabled())
                    log.debug("execute: Execution timeout.", sqlx);
                
                checkFatal(orStmt, sqlx);
                
                throw new ExecutionTimeout();
            }else
                throw sqlx;
        }
        
        if(log.isDebugEnabled())
            log.debug("execute: -> ");
        return rc;
    }
    
    /**
     * Query through a plain OracleStatement. As with the prepared variant, rows fetched later are
     * not covered by the watchdog.
     */
    public synchronized ResultSet executeQuery(OracleStatement orStmt, String query) throws SQLException, ExecutionTimeout
    {
        if(log.isDebugEnabled())
            log.debug("executeQuery: <- ");
        
        ResultSet rc;
        ExecutionTimeoutWatchDog wd = new ExecutionTimeoutWatchDog(orStmt);
        try{
        try{
            rc = orStmt.executeQuery(query);
        }finally{
            wd.stop();
        }
        }catch(SQLException sqlx){
            if(wd.wasTimeout()){
                if(log.isDebugEnabled())
                    log.debug("executeQuery: Execution timeout.", sqlx);
                
                checkFatal(orStmt, sqlx);
                
                throw new ExecutionTimeout();
            }else
                throw sqlx;
        }
        
        if(log.isDebugEnabled())
            log.debug("executeQuery: -> ");
        return rc;
    }
    
    /**
     * The whole batch shares one watchdog, so the timeout applies to the batch as a whole and not
     * to each statement in it.
     */
    public synchronized int[] executeBatch(OracleStatement orStmt) throws SQLException, ExecutionTimeout
    {
        if(log.isDebugEnabled())
            log.debug("executeBatch: <- ");
        
        int[] rc;
        ExecutionTimeoutWatchDog wd = new ExecutionTimeoutWatchDog(orStmt);
        try{
        try{
            rc = orStmt.executeBatch();
        }finally{
            wd.stop();
        }
        }catch(SQLException sqlx){
            if(wd.wasTimeout()){
                if(log.isDebugEnabled())
                    log.debug("executeBatch: Execution timeout.", sqlx);
                
                checkFatal(orStmt, sqlx);
                
                throw new ExecutionTimeout();
            }else
                throw sqlx;
        }
        
        if(log.isDebugEnabled())
            log.debug("executeBatch: -> ");
        return rc;
    }
    
    /**
     * Null is accepted and only logged. A failing close() propagates to the caller.
     */
    public void closeStatement(OracleStatement orStmt) throws SQLException {
        if(log.isDebugEnabled())
            log.debug("closeStatement: <- ");
        
        if(orStmt!=null)
            orStmt.close();
        else
            if(log.isDebugEnabled())
                log.debug("closeStatement: Nothing to close");
        
        if(log.isDebugEnabled())
            log.debug("closeStatement: -> ");
    }
    
    /**
     * Wraps closeStatement so cleanup code can call it without a try block.
     */
    public void closeStatementNoThrows(OracleStatement orStmt){
        if(log.isDebugEnabled())
            log.debug("closeStatementNoThrows: <- ");
        
        try {
            closeStatement(orStmt);
        }catch(SQLException e){
            log.warn("closeStatementNoThrows: ", e);
            
            // orStmt is non-null here, because closeStatement throws only after calling close() on
            // a non-null statement.
            checkFatal(orStmt, e);
        }
        
        if(log.isDebugEnabled())
            log.debug("closeStatementNoThrows: -> ");
    }
    
    /**
     * Регистрирует соединение как фатальное
     */
    public void reportFatalConnection(OracleConnection conn) {
        // Marks a connection so that closeConnection will later close it with flag 4096 instead of
        // the plain close.
        if(log.isDebugEnabled())
            log.debug("reportFatalConnection: <- ");
        
        // Null is a normal input, for example when getting the connection failed, and is ignored.
        if(conn!=null){
            OracleConnection physConn = fullUnwrap(conn);
            // The key is the innermost physical connection, so any logical wrapper around the same
            // physical connection is matched later. The value is unused and always null.
            fatalConnections.put(physConn, null);
        }else
            if(log.isDebugEnabled())
                log.debug("reportFatalConnection: Nothing to report");
        
        if(log.isDebugEnabled())
            log.debug("reportFatalConnection: -> ");
    }
    
    /**
     * Rolls back directly with no fatal check. rollbackConnectionNoThrows adds that check.
     */
    public void rollbackConnection(OracleConnection conn) throws SQLException {
        if(log.isDebugEnabled())
            log.debug("rollbackConnection: <- ");
        
        if(conn!=null)
            conn.rollback();
        else
            if(log.isDebugEnabled())
                log.debug("rollbackConnection: Nothing to rollback");
        
        if(log.isDebugEnabled())
            log.debug("rollbackConnection: -> ");
    }
    
    /**
     * Used in failure paths where a rollback error must not hide the original exception.
     */
    public void rollbackConnectionNoThrows(OracleConnection conn) {
        if(log.isDebugEnabled())
            log.debug("rollbackConnectionNoThrows: <- ");
        
        try{
            rollbackConnection(conn);
        }catch(SQLException sqlx){
            // Исключение
            log.warn("rollbackConnectionNoThrows: ", sqlx);
            
            // Only errors that OraErrChecker.isFatal accepts mark the connection. The
            // stale-connection code alone does not count here.
            if(OraErrChecker.isFatal(sqlx)){
                //  Фатальная
                log.fatal("rollbackConnectionNoThrows: Connection fatal error detected");
                
                // conn is non-null here, because rollbackConnection throws only after calling
                // rollback() on a non-null connection.
                reportFatalConnection(fullUnwrap(conn));
            }
        }
        
        if(log.isDebugEnabled())
            log.debug("rollbackConnectionNoThrows: -> ");
    }
    
    
    /**
     * Decides how to close from the fatal map, so any fatal report must come before this call.
     */
    public void closeConnection(OracleConnection conn) throws SQLException {
        if(log.isDebugEnabled())
            log.debug("closeConnection: <- ");
        
        if(conn!=null){
            // Unwrapped the same way as in reportFatalConnection, so the map lookup matches.
            OracleConnection physConn = fullUnwrap(conn);
            
            // Each mark is used once: it is removed here, and a later connection with the same
            // physical connection would close normally unless reported again.
            if(fatalConnections.containsKey(physConn)){
                // фатальное соединение
                if(log.isDebugEnabled())
                    log.debug("closeConnection: Closing connection w/o return to cache");
                
                // снимаем из списка
                fatalConnections.remove(physConn);
                
                // клоуз без возврата в пул
                conn.close(4096);
            }else{
                // штатное отсоединение
                log.debug("closeConnection: Closing connection and return to cache");
                
                // An unmarked connection is closed the normal way.
                conn.close();
            }
        }else
            if(log.isDebugEnabled())
                log.debug("closeConnection: Nothing to close");
        
        if(log.isDebugEnabled())
            log.debug("closeConnection: -> ");
    }
    
    /**
     * Used in finally blocks, so close errors are logged and never propagated.
     */
    public void closeConnectionNoThrows(OracleConnection conn){
        if(log.isDebugEnabled())
            log.debug("closeConnectionNoThrows: <- ");
        
        try{
            closeConnection(conn);
        }catch(SQLException sqlx){
            // Исключение
            log.warn("closeConnectionNoThrows: ", sqlx);
            
            // A fatal close error is only logged here. Unlike rollbackConnectionNoThrows, it does
            // not report the connection.
            if(OraErrChecker.isFatal(sqlx)){
                //  Фатальная
                log.fatal("rollbackConnectionNoThrows: Connection fatal error detected");
            }
        }
        
        if(log.isDebugEnabled())
            log.debug("closeConnectionNoThrows: -> ");
    }
    
    /**
     * Removes every logical layer. Called only with a non-null connection in the code shown.
     */
    protected OracleConnection fullUnwrap(OracleConnection conn){
    	if(log.isDebugEnabled())
    		log.debug("fullUnwrap: <- connection=" + conn);
    	
        // Loops because a logical connection can wrap another logical connection. The loop ends at
        // the first one that reports it is not logical.
        while(conn.isLogicalConnection()){
            conn = conn.unwrap();
        }
        
    	if(log.isDebugEnabled())
    		log.debug("fullUnwrap: -> connection=" + conn);
    	
        return conn;
    }
    
    /**
     * Statement-based check, used after a cancel or a failed close. It consults only
     * OraErrChecker.isFatal, not the stale code.
     */
    protected void checkFatal(OracleStatement orStmt, SQLException sqlx){
        if(log.isDebugEnabled())
            log.debug("checkFatal: <- ");
        
        // Non-fatal errors do nothing here. The caller decides whether to rethrow.
        if(OraErrChecker.isFatal(sqlx)){
            log.fatal("checkFatal: Connection fatal error detected");
            // Фатальная
            try{
                // getConnection can itself throw. That error is only logged so the caller's own
                // exception still takes effect.
                reportFatalConnection(fullUnwrap((OracleConnection)orStmt.getConnection()));
            }catch(SQLException cloex){
                log.warn("checkFatal: ", cloex);
            }
        }
        
        if(log.isDebugEnabled())
            log.debug("checkFatal: -> ");
    }
    
    
    /**
     * Used by the executor paths: an error counts as fatal when it carries the stale-connection
     * code or OraErrChecker.isFatal accepts it.
     */
    public boolean checkFatal(Exception exception) {
    	return checkStaleConnection(exception) ||
    	       OraErrChecker.isFatal(exception);
    }
    
    /**
     * Only an SQLException with exactly the code 17143 matches. Any other exception type gives
     * false.
     */
    public boolean checkStaleConnection(Exception exception) {
    	return exception instanceof SQLException &&
    			((SQLException)exception).getErrorCode() == INVALID_OR_STALE_CONNECTION_ERRORCODE;
    }
    
    
    /**
     * Отменяет выполнение SQL-запроса по истечении тайм-аута.
     */
    class ExecutionTimeoutWatchDog implements Runnable {
        
        /**
         * Monitor shared by run() and stop(). stop() can get it only while run() is inside wait(),
         * or before or after run() holds it.
         */
        private final Object locker = new Object();
        
        /**
         * Non-null only while a watch is pending. run() checks it to skip waiting when stop() has
         * already happened.
         */
        private Thread pingerThread;
        private final OracleStatement statement;
        
        /**
         * true means the watchdog did not fire. wasTimeout() returns its inverse, so with timeout
         * 0 it is true from the start and no timeout is ever reported.
         */
        private volatile boolean normalstop;
        
        /**
         * One watchdog per statement call. It is built just before the JDBC call and stopped right
         * after it.
         */
        public ExecutionTimeoutWatchDog(OracleStatement stmt){
            if(log.isDebugEnabled())
                log.debug("ExecutionTimeoutWatchDog: <- ");
            
            statement = stmt;
            // With timeout <= 0 no thread is created and stop() has nothing to do.
            if(timeout > 0){
                // Создаем поток только при заданном тайм-ауте
                Thread parent = Thread.currentThread();
                // The thread runs in the caller's thread group and is named after the caller to
                // make logs easier to read. By Java rules, it is a daemon thread only if the
                // caller is one.
                pingerThread = new Thread(parent.getThreadGroup(), this, parent.getName() + "#TimeoutWatchDog");
                normalstop = false;
                pingerThread.start();
            }else{
                // No thread means the call can never count as timed out.
                normalstop = true;
                pingerThread = null;
            }
            
            if(log.isDebugEnabled())
                log.debug("ExecutionTimeoutWatchDog: -> ");
        }
        
        /**
         * Only logs. It holds no resources of its own to release.
         */
        protected void finalize() throws Throwable {
            if(log.isDebugEnabled())
                log.debug("finalize: <- ");
            
            if(log.isDebugEnabled())
                log.debug("finalize: -> ");
            
            super.finalize();
        }
     
        /**
         * Ждет тайм-аут, если не вышел уже, то отменяет выполнение запроса
         */
        public void run(){
            // The lock is held for the whole run. stop() called during the cancel and ping blocks
            // until they finish, so the caller sees a settled normalstop.
            synchronized(locker){
                if(log.isDebugEnabled())
                    log.debug("run: <- ");
                
                try{
                    // If stop() ran before this thread got the lock, pingerThread is already null
                    // and normalstop is true, so nothing is cancelled.
                    if(pingerThread!=null)
                        locker.wait(timeout);
                    
                    // Still false after the wait means the full timeout passed without stop()
                    // notifying. Example: timeout 5000 and a statement still running at 5000 ms.
                    if(!normalstop){
                        if(log.isDebugEnabled())
                            log.debug("run: Canceling execution");
                        
                        // Cancel makes the running JDBC call fail with an SQLException in the
                        // caller's thread. The caller then sees wasTimeout() true.
                        statement.cancel();
                        
                        // A trivial query on the same connection checks that it still works after
                        // the cancel.
                        pingConnection();
                    }
                }catch(InterruptedException ie){
                    log.warn("run: ", ie);
                }catch(SQLException sqlx){
                    log.error("run: ", sqlx);
                    
                    // A failed cancel or ping may mean the connection is broken, so it is checked
                    // for fatal errors and not rethrown from this thread.
                    checkFatal(statement, sqlx);
                }finally{
                    // Cleared so a later stop() does not set normalstop, which keeps the timeout
                    // visible to wasTimeout().
                    pingerThread = null;
                }
                
                if(log.isDebugEnabled())
                    log.debug("run: -> ");
            }
        }
     
        /**
         * Throws only for a ping error other than the cancel code that the existing comment
         * describes.
         */
        private void pingConnection() throws SQLException {
            Statement st = null;
            try {
                Connection connection = statement.getConnection();
                
                st = connection.createStatement();
             
                // Runs on the connection of the cancelled statement, so a cancel that arrives late
                // can hit this query instead.
                st.executeQuery("SELECT 'x' FROM DUAL");
             
            } catch (SQLException x) {

                // ORA-01013 User requested cancel of current operation (Cancel detected on ping Connection)
                if((x.getErrorCode() == 1013) || (x.getErrorCode() == -1013)) {
                    if(log.isInfoEnabled())
                        log.info("pingConnection: Missed cancelation request");
                    
                    // Это не реальная ошибка.
                    return;
                }
             
                // Any other error goes back to run(), which checks whether it is fatal.
                throw x;
             
            } finally {
                // The ping statement is closed on every path. An error from this close propagates
                // like a ping error.
                if(st != null)
                    st.close();
            }
        }
        
        /**
         * Отмена наблюдения после завершения выполнения.
         */
        public void stop(){
            // Waits for the lock, so it cannot return while run() is cancelling or pinging.
            synchronized(locker){
                if(log.isDebugEnabled())
                    log.debug("stop: <- ");
                
                try{
                    // Sets normalstop only if the watch is still pending. If run() already fired
                    // and cleared the field, normalstop stays false.
                    if(pingerThread!=null){
                        normalstop = true;
                        locker.notify();
                    }
                }finally{
                    // Cleared on every path, so a repeated stop() does nothing.
                    pingerThread = null;
                    
                    if(log.isDebugEnabled())
                        log.debug("stop: -> ");
                }
            }
        }
        
        /**
         * Valid only after stop(). Before that, a pending watch still shows normalstop false,
         * which would read as a timeout.
         */
        public boolean wasTimeout() {
            if(log.isDebugEnabled())
                log.debug("wasTimeout: <-> result=" + !normalstop);
            
            return !normalstop;
        }
    }
}

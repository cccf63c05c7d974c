/*
 * Keeps one Oracle JDBC connection in static fields, shared by every caller in the process, and
 * guarded by a single lock. The constructors and open() create the connection or reopen it. They
 * store the URL, user and password in static fields, which reconnect() and getExtraConnect() reuse
 * later. close() closes the shared connection and decrements an open counter. Connections are put
 * into manual-commit mode, so work stays pending until commit() or rollback() is called.
 * selectRows() and isAlive() run queries, by default over the shared connection.
 */
package com.taltavia.tools.sql;

import com.taltavia.tools.AppErr;
import com.taltavia.tools.Cfg;
import com.taltavia.tools.JDK11_unloading_fix;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;
import java.util.Vector;

public class DBConnect {

/**
 * Incremented by each successful open path and decremented by close(), so it tracks opens minus
 * closes across all callers.
 */
private static int conn_count = 0;
/**
 * A one-element array used only as the monitor that serializes creating, reopening and closing the
 * shared connection.
 */
private static int[] lock = new int[1];

/**
 * Starts true. Open paths set it to false and close() sets it back to true. open() checks it
 * together with conn.isClosed() to decide whether a session is still in use.
 */
private static boolean closed = true;
private static String dbURL = null;
private static String dbUser = null;
private static String dbPasswd = null;



/**
 * Throws if no connection was ever created. A failed physical close is still recorded as closed
 * before the error is rethrown.
 */
public static void close() throws AppErr {
  synchronized(lock) {
    if( conn == null) throw new AppErr("session not exist");
    AppErr closeErr = null;
    try {
      conn.close();
    } catch(SQLException ex) {
      closeErr = new AppErr(ex,"Can't close connection to DB.");
    }
    // Updating state before rethrowing lets open() reopen even after a failed close.
    closed = true;
    conn_count--;
    if (closeErr != null) throw closeErr;
  }
}


/*
 * Constructor
 * @throws AppErr Application-specific exception
 */
public DBConnect(String dbURL,String dbUser,String dbPasswd ) throws AppErr {
  try {
    synchronized(lock) {
        if( conn==null) {
            DriverManager.registerDriver(new oracle.jdbc.driver.OracleDriver());
            DriverManager.setLoginTimeout(20);
            conn = DriverManager.getConnection(dbURL,dbUser,dbPasswd);
            // These assignments go through this but set the static fields that every instance and
            // static method share.
            this.dbURL = dbURL;
            this.dbUser = dbUser;
            this.dbPasswd = dbPasswd;
            new JDK11_unloading_fix(Connection.class);
            
        } else {
            // Если коннект уже создан, то проверим что он не закрыт
            if (conn.isClosed()) {
                conn = DriverManager.getConnection(dbURL,dbUser,dbPasswd);
            }
        }
        conn_count++;
    }
    
    closed = false;
    // Transactions are committed explicitly
    conn.setAutoCommit(false);  

  } catch(Exception  ex ) {
    throw new AppErr(ex,
       "Can't connect to database"+dbUser+"@"+dbURL);
  }
}

/* Special case : used cfg file */
public DBConnect() throws AppErr {
  String cfg_file = null;
  try {
    // dbURL is static, so it is non-null once an earlier constructor or open() stored it. In that
    // case the stored credentials are reused and the config file is not read.
    if( this.dbURL != null) {
      synchronized(lock) {
        if( conn==null) {
                DriverManager.registerDriver(new oracle.jdbc.driver.OracleDriver());
                DriverManager.setLoginTimeout(20);
                conn = DriverManager.getConnection(DBConnect.dbURL,DBConnect.dbUser,DBConnect.dbPasswd);
        } else {
            // Если коннект уже создан, то проверим что он не закрыт
            if( conn.isClosed()) conn = DriverManager.getConnection(DBConnect.dbURL,DBConnect.dbUser,DBConnect.dbPasswd);
        }
        conn_count++;
      }
      closed = false;
      conn.setAutoCommit(false);
      return;
    }
    // Not exist valid session - create it
    // get connect data from config
    dbURL=Cfg.getProperty("dbURL");
    if( dbURL==null ) 
      throw new AppErr("Invalid or empty dbURL parameter in config file"+cfg_file);
    
    // dbUID holds user and password together. When it is absent, separate dbUser and dbPassword
    // properties are read, and any missing one is asked for on the console.
    String dbUID=Cfg.getProperty("dbUID");
    if( dbUID == null ) {
      dbUser=Cfg.getProperty("dbUser");
      dbPasswd=Cfg.getProperty("dbPassword");
      if( dbUser==null ) {
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        try {
          System.out.print("Enter database user-name: ");
          dbUser = stdin.readLine();
          System.out.println(); 
        } catch (java.io.IOException ioex ) {
          throw new AppErr(ioex,"DBConnect::construct> can't read dbUser from stdin!");
        }
      }
      if( dbPasswd==null ) {
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        try {
          System.out.print("Enter password for database user "+dbUser+": ");
          dbPasswd = stdin.readLine();
          System.out.println();
        } catch (java.io.IOException ioex ) {
          throw new AppErr(ioex,"DBConnect::construct> can't read dbPassword from stdin!");
        }
      }
    } else {
      // Splits on "/": "scott/tiger" gives user scott and password tiger. A value without "/" sets
      // only the user, so the check below rejects it if the password is still null.
      StringTokenizer st = new StringTokenizer(dbUID.trim(),"/");
      if( st.hasMoreTokens() ) dbUser=st.nextToken();
      if( st.hasMoreTokens() ) dbPasswd=st.nextToken();
    }
    // Final check for values
    if(( dbUser == null) || ( dbPasswd == null ))
      throw new AppErr("Invalid value(s): dbUser/dbPassword/dbUID");
     
    synchronized(lock) {
        if(conn == null) {
            DriverManager.registerDriver(new oracle.jdbc.driver.OracleDriver());
            DriverManager.setLoginTimeout(20);
            conn = DriverManager.getConnection(dbURL,dbUser,dbPasswd);
            new JDK11_unloading_fix(Connection.class);
        
        } else {
            if(conn.isClosed()) {
                conn = DriverManager.getConnection(dbURL,dbUser,dbPasswd);
            }
        }
        conn_count++;
        closed = false;
        
        // Transactions are committed explicitly
        conn.setAutoCommit(false);  
    }

  } catch( Exception ex ) {
    throw new AppErr(ex,
       "Can't connect to database"+dbUser+"@"+dbURL);
  }
}


/**
 * Fails if the connection is physically open and not marked closed. Otherwise it replaces conn
 * with a fresh connection, even when the old one is only marked closed.
 */
public static void open(String inURL,String inUser,String inPasswd) 
throws AppErr {
  try {
    synchronized(lock) {
        if( conn == null ) {
            DriverManager.registerDriver(new oracle.jdbc.driver.OracleDriver());
            DriverManager.setLoginTimeout(20);
            conn = DriverManager.getConnection(inURL,inUser,inPasswd);
            conn.setAutoCommit(false);
            dbURL = inURL; dbUser = inUser; dbPasswd = inPasswd;
        } else {
                // коннект уже создан
                // Если коннект уже открыт. то ошибка (сначала закрыть)
            if(!conn.isClosed() && !closed) 
                    throw new AppErr("session already open (need to be closed first)");
          
            // Если коннект уже создан, но закрыт то откроем его
            conn = DriverManager.getConnection(inURL,inUser,inPasswd);
            conn.setAutoCommit(false);
        }
        
        conn_count++;
        closed = false;
    }
  } catch(Exception  ex ) {
    throw new AppErr(ex,
       "Can't connect to database "+inUser+"@"+inURL);
  }
  
}

  
/**
 * Opens an independent connection with the last stored credentials. It is not counted or tracked
 * here, so the caller must close it.
 */
public static Connection getExtraConnect() throws AppErr {
  try {
    if( conn==null ) ;
    Connection extraConn = DriverManager.getConnection(dbURL,dbUser,dbPasswd);
    extraConn.setAutoCommit(false);
    return extraConn;
  } catch(Exception  ex ) {
    throw new AppErr(ex,"getExtraConnect> Can't create new connect to database "+dbUser+"@"+dbURL);
  }
}

  
/**
 * Holding the lock across close() and open() keeps other threads from opening in between. The
 * monitor is reentrant, so the nested synchronized blocks do not deadlock. Close errors, such as
 * "session not exist", are ignored so that open() still runs.
 */
public static void reconnect() throws AppErr {
    synchronized(lock) {
      try { close(); } catch(Exception ex) {}
      open(dbURL,dbUser,dbPasswd);
    }
}

  
  /**
   * Отработка физического commit по коннекту куда ее бросили
   * @throws AppErr
   */
  public static void commit() throws AppErr {
      // Does nothing when there is no connection or it is closed, so a commit without a session
      // succeeds silently.
      try {
          if (conn != null && !conn.isClosed()) {
              conn.commit();
          }
      }
      catch(Exception e) {
          throw new AppErr(e, "Error during commit");
      }
  }

  /**
   * Отработка физического rollback по коннекту куда ее бросили
   * @throws AppErr
   */
  public static void rollback() throws AppErr {
      try {
          if (conn != null && !conn.isClosed()) {
              conn.rollback();
          }
      }
      catch(Exception e) {
          throw new AppErr(e, "Error during rollback");
      }
  }
  
/**
 * Protected and static, so every method and any subclass works on this one shared connection.
 */
protected static Connection conn = null;
  

  /**
   * The "not created" AppErr thrown inside the try is caught below and wrapped again under "Error
   * getConnect".
   */
  public static Connection getConnect() 
  throws AppErr {
     try {
        if(conn == null) {
            throw new AppErr("Connection not exist(not created)");
        }
        
        return conn;
     }
     catch(Exception  ex ) {
        throw new AppErr(ex,"Error getConnect");
     }
  }
  



public static boolean isOpen() 
throws AppErr {
  try {
    // Reports only the physical state of the connection and ignores the closed flag.
    return (conn != null && !conn.isClosed());
  } catch(Exception  ex ) {
    throw new AppErr(ex,"Check session error");
  }
}


/**
  * Возвращает таблицу в виде вектора записей,
  * где запись-массив строк.
  */
public static Vector selectRows(String query)
throws AppErr {
  // Each row becomes a String[] of column values read with getString, and SQL NULL becomes a null
  // element. Example: 2 rows of 3 columns gives a Vector of 2 arrays of length 3. An empty result
  // gives an empty Vector.
  Vector rows = new Vector();
  try {
    if(( conn== null) || conn.isClosed()) throw new AppErr("Not connected");
    Statement statement = conn.createStatement();
    try {
      ResultSet resultSet = statement.executeQuery(query);
      ResultSetMetaData meta = resultSet.getMetaData();
      int numcols = meta.getColumnCount();
      while(resultSet.next()) {
        String [] newRow = new String[numcols];
        for(int i=1; i<=numcols; i++)
          newRow[i-1]=resultSet.getString(i);
        rows.addElement(newRow);
      }
      return rows;
    } finally {
      // Closing the statement also closes its ResultSet, on success and on failure alike.
      statement.close();
    }
  } catch(Exception ex) {    
    throw new AppErr(ex,"Query processing error:"+query);
  }
}


/**
  * Проверяет работоспособность подключения
  * (если null - текущего подключения).
  */
public static boolean isAlive(Connection inConnect)
throws AppErr {
 
  // A null argument means the shared connection. A missing or closed connection, or an
  // SQLException from the probe query, yields false. Errors from isClosed() itself are wrapped in
  // AppErr.
  String query="SELECT 1 FROM DUAL";
  try {
      if(inConnect == null) inConnect=conn; 
      if((inConnect== null) || inConnect.isClosed()) return false;
      try {
        Statement statement = inConnect.createStatement();
        try {
          statement.execute(query);
        } finally {
          statement.close();
        }
        return true;
      } catch(SQLException ex1) {
          // Не удалось выполнить запрос -> подключение неработоспособно
      }
  }catch(Exception ex) {    
    throw new AppErr(ex,"Query processing error:"+query);
  }
  
  return false;
}

}

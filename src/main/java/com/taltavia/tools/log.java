/*
 * Wraps log4j with a console echo. debug, info, warn and error take a Logger for the caller's
 * class, or for the Class passed in, and log only when that level is enabled. When the
 * logs.console property is true, they then echo the message to standard output through print. The
 * echo line is the class's short or full name, the logs.separator text and the re-encoded message.
 * dbg and err forward to Syslog.
 */
package com.taltavia.tools;

import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Обертка над log4j для совместимости с syslog.
*/
public class log {
  /**
   * Read once when the class loads, so changing these system properties later has no effect.
   */
  private static final String SEPARATOR = System.getProperty("logs.separator", " :: ");
  private static final String CONSOLE_ENCODING = System.getProperty("logs.encoding", "Cp866");
  /**
   * Only the text true, in any case, turns the echo on; a missing property counts as false.
   */
  private static final boolean CONSOLE_OUT = (System.getProperty("logs.console")!=null ? System.getProperty("logs.console"):"false" ).equalsIgnoreCase("true");
  private static final boolean PRINT_FULL_QUALIFIED_NAME = (System.getProperty("logs.fullname")!=null ? System.getProperty("logs.fullname"):"false" ).equalsIgnoreCase("true");

  public static void print(Object obj,String message)
  {
    if(!CONSOLE_OUT) return;
    if(obj instanceof Class)
      p(((Class)obj).getName(),encode(message));
    else
      p(obj.getClass().getName(),encode(message));
  }

  public static void p(Object clazz,String message)
  {
   // Names the argument's runtime class, so a Class argument prints as java.lang.Class, unlike in
   // print.
   p(clazz.getClass().getName(),encode(message));
  }

  public static void debug(Object obj,String msg)
  {
    Logger logger = getLogger(obj);
    // The echo follows the log4j check, so a disabled level prints nothing on the console either.
    if(logger.isDebugEnabled()){
      logger.debug(msg);
      print(obj,msg);
    }
  }

  public static void info(Object obj,String msg)
  {
    Logger logger;
    if(obj instanceof Class)
      logger = getLogger((Class) obj);
    else
      logger = getLogger(obj);
    if(logger.isInfoEnabled()){
      logger.info(msg);
      print(obj,msg);
    }
  }

  public static void warn(Object obj,String msg)
  {
    Logger logger = getLogger(obj);
    if(logger.isEnabledFor(Priority.WARN)){
      logger.warn(msg);
      print(obj,msg);
    }
  }

  public static void error(Object obj,String msg)
  {
    Logger logger = getLogger(obj);
    if(logger.isEnabledFor(Priority.ERROR)){
      logger.error(msg);
      print(obj,msg);
    }
  }

  public static void error(Object obj,String msg,Exception ex)
  {
    Logger logger = getLogger(obj);
    if(logger.isEnabledFor(Priority.ERROR)){
      logger.error(msg, ex);
      print(obj,msg);
      // Log4j gets the exception in any case; its stack trace reaches standard error only with
      // console output on.
      if(CONSOLE_OUT) ex.printStackTrace(System.err);
    }
  }

  public static void p(String className,String msg )  {
    String name;
    // Unless logs.fullname is true, "com.taltavia.tools.log" prints as "log"; a name without a dot is
    // kept whole.
    if (PRINT_FULL_QUALIFIED_NAME || className.indexOf(".")==-1){
      name = className;
    } else {
      name = className.substring(className.lastIndexOf(".") + 1, className.length());
    }
    // With the default separator, class Worker and message hi print as Worker :: hi.
    System.out.println(new StringBuffer(name).append(SEPARATOR).append(msg));
  }

  /**
   * A null obj reaches obj.getClass() and throws NullPointerException.
   */
  private static Logger getLogger(Object obj){
    if(obj instanceof Class) return Logger.getLogger((Class) obj);
    return Logger.getLogger(obj.getClass());
  }
  private static Logger getLogger(Class obj){
    return Logger.getLogger(obj);
  }

  /**
   * For the console echo: a null message becomes "". Bytes in CONSOLE_ENCODING are decoded back
   * with the platform default charset. With an unknown encoding, the text passes through unchanged.
   * Log4j gets the message as it is.
   */
  private static String encode(String s){
    if (s==null) return "";
    byte [] b;
    try {
     b = s.getBytes(CONSOLE_ENCODING);
    } catch (UnsupportedEncodingException e) {
      b = s.getBytes(); // default system encoding
    }
    return new String(b);
  }
//---------------------------------------------------------------------------//
//    For Syslog and better compatibility
//---------------------------------------------------------------------------//
  public static void dbg(int dbgLevel, Object dbgProducer, String dbgMessage)
  {
     // The producer argument is dropped; Syslog.dbg filters on its own static level.
     Syslog.dbg(dbgLevel, dbgMessage);
  }

  public static void err(Object dbgProducer, String dbgMessage)
  {
     Syslog.err(dbgMessage);
  }
  //тестовый класс
    static class LoggerTest {
      /**
       * Plain log4j logger for the baseline loop; newLogTest makes the same number of calls
       * through log.info.
       */
      private static Logger syslog = Logger.getLogger(LoggerTest.class);
      private static int count = 10000;

      private long sysLogTest(){
        long start = System.currentTimeMillis();
         for(int i=0;i<count;i++) {
           if(syslog.isInfoEnabled()) syslog.info("Test syslog");
         }
         return System.currentTimeMillis()-start;
      }

      private long newLogTest(){
        long start = System.currentTimeMillis();
         for(int i=0;i<count;i++) {
             // Each call also looks up the logger and may echo to the console, and the timing
             // includes both.
             log.info(this,"Test newlog");
         }
         return System.currentTimeMillis()-start;
      }

      public static void main(String[] args) {
        LoggerTest obj = new LoggerTest();
        System.out.println("Test logging "+count+" events..");
        long oldTime = obj.sysLogTest();
        long newTime = obj.newLogTest();

        System.out.println("Standart method time = " +oldTime);
        System.out.println("New version time = "+newTime);

        // Per-event difference in seconds: 500 ms more over 10000 events gives 500 / 10000000 =
        // 0.00005.
        double diff = (double)(newTime-oldTime)/(count*1000);
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(10);
        nf.setMinimumFractionDigits(2);
        System.out.println("One logging time difference (in sec) = "+nf.format(diff));
      }
    }
}

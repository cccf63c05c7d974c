package com.taltavia.tools.logging;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggerRepository;

/**
 * Polls one properties file and reconfigures the given repository whenever its modification time
 * changes. A missing file falls back to built-in defaults.
 */
public class Log4jUpdateMonitor extends Thread {

   public static Logger syslog = Logger.getLogger(Log4jUpdateMonitor.class);

   /**
    * The default delay between every file modification check, set to 60 seconds.
    */
   final static public long DEFAULT_DELAY = 60000;

   protected long delay = DEFAULT_DELAY;

   protected File file;

   private MapPatcher mapPatcher;

   private Properties defaultLoggingParams;

   /**
    * Stop the monitoring thread.
    */
   public void die() {
      // The flag is set before the interrupt so run() sees it when the sleep is woken, and
      // returns.
      interrupted = true;
      this.interrupt();
   }

   /**
    * The lastMod variable is initialized to 0 which ensures that when a file configurator monitor is created, the associated file will be considered
    * new and therefore loaded in the next execution of the run method.
    */
   long lastModif = 0;

   boolean warnedAlready = false;

   boolean interrupted = false;

   protected LoggerRepository repository;

   /**
    * Create a new log4j configuration file monitor.
    * 
    * @param file
    *           The file being monitored.
    * @param repository
    *           The logger repository to configure.
    */
   public Log4jUpdateMonitor(File file, LoggerRepository repository) {
      this.file = file;
      this.repository = repository;
      // A daemon thread, so the monitor never keeps the JVM alive.
      setDaemon(true);
   }

   /**
    * Any failure is logged and swallowed so the polling thread keeps running.
    */
   public void doOnChange() {
      try {
         Properties prop = null;
         if (file.exists()) {
            // строим свойства из файла
            prop = new Properties();
            FileInputStream fs = new FileInputStream(this.file);
            try {
               prop.load(fs);
            } finally {
               fs.close();
            }
            if (syslog.isDebugEnabled()) {
               syslog.debug("  Using " + this.file.getAbsolutePath()
                     + " log4j configuration file");
            }
         } else {
            // если файла нет
            syslog.warn(" Can't find " + this.file.getName()
                  + " file for Application ");
            if (syslog.isDebugEnabled()) {
               syslog
                     .debug("  Using default log4j configuration properties");
            }
            // Returns the cached defaults object itself, so changes the patcher makes below
            // persist across later reloads.
            prop = getDefaultLoggingParams();
         }
         // подставляем то что нужно
         getMapPatcher().patchMap(prop);
         if (syslog.isDebugEnabled()) {
            syslog.debug("getLog4jConfig:-> " + prop);
         }
         // конфигурируем Log4j
         (new PropertyConfigurator()).doConfigure(prop, this.repository);
         if (this.repository.getRootLogger() != null) {
            this.repository.getRootLogger().info(
                  "Обновлена конфигурация журналирования.");
         }
      } catch (Throwable e) {
         syslog.error("Exception is thrown " + "while processing " + "log4j "
               + "refresh." + e.getMessage() + ";", e);
      }
   }

   private Properties makeDefaultLogging() {
      this.defaultLoggingParams = new Properties();
      // prepare root rategory
      this.defaultLoggingParams.setProperty("log4j.rootCategory", "DEBUG, "
            + "Default");
      // prepare appender
      this.defaultLoggingParams.setProperty("log4j.appender.Default",
            "org.apache.log4j.DailyRollingFileAppender");
      File logDir = new File("log");
      if (!logDir.exists()) {
         logDir.mkdir();
      }
      // prepare appender parameters
      this.defaultLoggingParams.setProperty("log4j.appender.Default.File",
            new File(logDir, "default.log").getPath());
      // Rolls the file once a day, adding a dot and the date to the old file's name.
      this.defaultLoggingParams.setProperty(
            "log4j.appender.Default.DatePattern", "'.'yyyy-MM-dd");
      this.defaultLoggingParams.setProperty(
            "log4j.appender.Default.layout",
            "org.apache.log4j.PatternLayout");
      // Prints the date, thread, level padded to at least 3 characters, and the last part of the
      // category, then the message.
      this.defaultLoggingParams
            .setProperty(
                  "log4j.appender.Default.layout.ConversionPattern",
                  "%d [%t] %-3p [%c{1}] %m%n");
      this.defaultLoggingParams.setProperty("log4j.appender.Default.Append",
            "true");

      // этих параметров может не оказаться в конфиге.
      return this.defaultLoggingParams;
   }

   /**
    * Set the delay to observe between each check of the file changes.
    */
   public void setDelay(long delay) {
      // Zero means never re-check: the loop then sleeps for Long.MAX_VALUE milliseconds.
      if (delay == 0) {
         delay = Long.MAX_VALUE;
      }
      this.delay = delay;
   }

   /**
    * Reloads when the timestamp differs, not only when it is newer, so an older copy put in place
    * also reloads. A missing file is reported once until it appears again.
    */
   public void checkAndConfigure() {
      boolean fileExists;

      try {
         fileExists = this.file.exists();
      } catch (SecurityException e) {
         LogLog.warn("Was not allowed to read check file existance, file:["
               + this.file.getAbsolutePath() + "].");
         // Stops the polling loop for good.
         interrupted = true; // there is no point in continuing
         return;
      }

      if (fileExists) {
         long l = this.file.lastModified(); // this can also throw a SecurityException
         if (l != this.lastModif) {
            this.lastModif = l;
            doOnChange();
            this.warnedAlready = false;
         }
      } else {
         if (!this.warnedAlready) {
            LogLog.debug("[" + this.file.getAbsolutePath()
                  + "] does not exist.");
            this.warnedAlready = true;
         }
      }
   }

   /**
    * Sleeps first, so the first check comes only after one full delay. An interrupt not caused by
    * die() just cuts the sleep short.
    */
   public void run() {
      while (!this.interrupted) {
         try {
            Thread.sleep(this.delay);
         } catch (InterruptedException e) {
            // stop only when interrupted by die()
            if (this.interrupted) {
               return;
            }
         }
         checkAndConfigure();
      }
   }

   public MapPatcher getMapPatcher() {
      // The default patcher only logs and leaves the properties unchanged.
      if (this.mapPatcher == null) {
         this.mapPatcher = new MapPatcher() {

            public void patchMap(Map map) {
               syslog.debug("Свойства log4j остаются неизменными.");
            }
         };
      }
      return this.mapPatcher;
   }

   /**
    * Set the class that used for patching map with properties.
    * 
    * @param mapPatcher
    *           the patcher to use
    */
   public void setMapPatcher(MapPatcher mapPatcher) {
      this.mapPatcher = mapPatcher;
   }

   /**
    * @return the defaultLoggingParams
    */
   public Properties getDefaultLoggingParams() {
      if (this.defaultLoggingParams == null) {
         this.defaultLoggingParams = makeDefaultLogging();
      }
      return this.defaultLoggingParams;
   }

   /**
    * @param defaultLoggingParams
    *           the defaultLoggingParams to set
    */
   public void setDefaultLoggingParams(Properties defaultLoggingParams) {
      this.defaultLoggingParams = defaultLoggingParams;
   }
}

/*
 * Routes log4j logging per context class loader. A private selector is installed once into
 * LogManager; it looks up the calling thread's context class loader in a shared synchronized map
 * and returns that loader's own Hierarchy, or else the repository that was active before
 * installation. The init methods build a Hierarchy from Properties (console, daily-rolling file or
 * caller-supplied) and register it under a loader. initAndWatchFile registers a Hierarchy that a
 * Log4jUpdateMonitor configures from a file. deinit removes a loader's Hierarchy and shuts it
 * down, and registering a loader again replaces its earlier Hierarchy.
 */
package com.taltavia.tools.utils;

import com.taltavia.tools.logging.Log4jUpdateMonitor;
import com.taltavia.tools.logging.MapPatcher;
import com.taltavia.tools.logging.filter.FaultFilter;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.RootLogger;

/**
 * 
 * Class implements logging interfacing functionality. All that can be done here, is 
 * providing static methods to set desired behaviour, connected with logging facility. It 
 * allows to setup customized appenders for different context class loaders. Typical use - manage  
 * logging for different web-applications, deployed in one application server. 
 * Initialization must be called within each context with its own context class loader,
 * or else loggers fall back to the default repository.
 * 
 */
public class LogUtils {

	private static Properties CONSOLE_APPENDER = new Properties();
	
	static {
		CONSOLE_APPENDER.setProperty("log4j.rootCategory", "DEBUG, Default");
		CONSOLE_APPENDER.setProperty("log4j.appender.Default", "org.apache.log4j.ConsoleAppender");
		CONSOLE_APPENDER.setProperty("log4j.appender.Default.layout", "org.apache.log4j.PatternLayout");
		CONSOLE_APPENDER.setProperty("log4j.appender.Default.layout.ConversionPattern", "%d [%t] %-3p [%c{1}] %m%n");
	}
	
	/**
	 * Shared template: every initFileAppender call writes its File and Append values into this
	 * same object, so they stay there until the next call overwrites them.
	 */
	private static Properties FILE_APPENDER = new Properties();
	
	static {
		FILE_APPENDER.setProperty("log4j.rootCategory", "DEBUG, file_appender");
		FILE_APPENDER.setProperty("log4j.appender.file_appender", "org.apache.log4j.DailyRollingFileAppender");
		FILE_APPENDER.setProperty("log4j.appender.file_appender.DatePattern", "'.'yyyy-MM-dd");
		FILE_APPENDER.setProperty("log4j.appender.file_appender.layout", "org.apache.log4j.PatternLayout");
		FILE_APPENDER.setProperty("log4j.appender.file_appender.layout.ConversionPattern", "%d [%t] %-3p [%c{1}] %m%n");
	}
	
	public static void initFileAppender(File file) {
		initFileAppender(file, false);
	}
	
	public static synchronized void initFileAppender(File file, boolean append) {
		
		// For example, initFileAppender(f, true) sets File to f's absolute path and Append to
		// "true"; the one-argument overload passes false.
		FILE_APPENDER.setProperty("log4j.appender.file_appender.File", file.getAbsolutePath());
		FILE_APPENDER.setProperty("log4j.appender.file_appender.Append", append ? "true" : "false");
		// Registers under the calling thread's context class loader, so it must be called on a
		// thread of the context that will do the logging.
		RepositorySelector.init(FILE_APPENDER, Thread.currentThread().getContextClassLoader());
	}

	public static void initConsoleAppender() {
		RepositorySelector.init(CONSOLE_APPENDER, Thread.currentThread().getContextClassLoader());
	}
	
	public static void initCustomAppender(Properties properties, ClassLoader loader) {
		RepositorySelector.init(properties, loader);
	}	
		
	/**
	 * Always returns null.
	 */
	public static FaultFilter getFilter() {
		// no filter provided
		return null;
	}
	
	public static synchronized void initCustomAppender(Properties properties) {
		RepositorySelector.init(properties, Thread.currentThread().getContextClassLoader());
	}
	
	/**
	 * This methods sets up Log4j monitor to watch given file, while on any file change, event
	 * would re-init log4j repository. Log4jUpdateMonitor instance is returned to have point
	 * of control for new log4j repository.
	 * 
	 * @return {@link Log4jUpdateMonitor} object to control watch-thread
	 */
	public static synchronized Log4jUpdateMonitor initAndWatchFile(
		File file, ClassLoader classLoader, long log4jrefreshPeriod, MapPatcher patcher, Properties defaultParams) {

		if (file == null || classLoader == null) 
			throw new IllegalArgumentException("Invalid init logging arguments: File=["+file+"], loader=["+classLoader+"]");
		
		// Runs only on first use: it captures the repository active before the selector as the
		// fallback, and passes the guard that LogManager requires for any later selector
		// replacement.
		if (!RepositorySelector.initialized) {
			RepositorySelector.defaultRepository = LogManager.getLoggerRepository();
			org.apache.log4j.spi.RepositorySelector theSelector = new RepositorySelector();
			LogManager.setRepositorySelector(theSelector, RepositorySelector.guard);
			RepositorySelector.initialized = true;
		}
		
		// The hierarchy is put in the map unconfigured, with only a DEBUG root, before the monitor
		// configures it.
		Hierarchy hierarchy = new Hierarchy(new RootLogger(Level.DEBUG));
		RepositorySelector.repositories.put(classLoader, hierarchy);
		
		Log4jUpdateMonitor pdog = new Log4jUpdateMonitor(file, hierarchy);		
		// A period of 0 or less is replaced by Long.MAX_VALUE before it is passed to setDelay.
		if (log4jrefreshPeriod < 1) log4jrefreshPeriod = Long.MAX_VALUE;
		pdog.setDelay(log4jrefreshPeriod);
		pdog.setMapPatcher(patcher);
		pdog.setDefaultLoggingParams(defaultParams);
		// checkAndConfigure runs once on the calling thread before the watch thread starts.
		pdog.checkAndConfigure();
		pdog.start();
		return pdog;
	}
	
	public static void deinit(ClassLoader classLoader) {
		// An unknown loader yields null from remove and nothing else happens.
		Hierarchy hierarchy = (Hierarchy)RepositorySelector.repositories.remove(classLoader);
		if (hierarchy != null) {
			hierarchy.shutdown();
			hierarchy.clear();
		}
	}

	private static class RepositorySelector
		implements org.apache.log4j.spi.RepositorySelector {
	
		public static boolean initialized = false;
		/**
		 * The root logger of the repository active when this class loads; it serves as the
		 * selector guard.
		 */
		public static Object guard = LogManager.getRootLogger();
		/**
		 * Maps ClassLoader to Hierarchy and holds each loader strongly until deinit removes it.
		 */
		public static Map repositories = Collections.synchronizedMap(new HashMap());
		public static LoggerRepository defaultRepository;
	
		public static synchronized void init(Properties properties, 
			ClassLoader loader) throws IllegalArgumentException {
	
			if (properties == null || loader == null) 
				throw new IllegalArgumentException("Invalid init logging arguments: " +
					"ClassLoader=["+loader+"], Properties=["+properties+"]");
			
			if (!RepositorySelector.initialized) {
				RepositorySelector.defaultRepository = LogManager.getLoggerRepository();
				org.apache.log4j.spi.RepositorySelector theSelector = new RepositorySelector();
				LogManager.setRepositorySelector(theSelector, RepositorySelector.guard);
				RepositorySelector.initialized = true;
			}
			
			Hierarchy hierarchy = new Hierarchy(new RootLogger(Level.DEBUG));
			// Configuring before the put means a lookup never returns a hierarchy that has not
			// been configured from these properties.
			new PropertyConfigurator().doConfigure(properties, hierarchy);
	
			RepositorySelector.repositories.put(loader, hierarchy);
		}
	
		public LoggerRepository getLoggerRepository() {
	
			// Chooses by the context class loader of the thread asking for a logger, not by the
			// loader that loaded the logging class.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
		
			LoggerRepository repository = (LoggerRepository) RepositorySelector.repositories.get(loader);
	
			// Threads whose loader was never registered, or was removed by deinit, log to the
			// pre-installation repository.
			if (repository == null) 
				return RepositorySelector.defaultRepository;
			else 
				return repository;
		}
	}
	
	public static void main(String[] args) {
		LogUtils.initConsoleAppender();
		
		Logger l = Logger.getLogger(LogUtils.class);
		
		l.debug("test");
	
	}
	
}

/*
 * Wraps a log4j logger for each class with printf-style formatting and routes output to daily
 * rolling files in the log directory taken from SKSJMount. The static initializer builds and opens
 * the main appender when the class loads, and each instance attaches it to its class logger.
 * initialize() sets the root level, can split two groups of package loggers into their own files,
 * mutes the XML security library, passes the function-log settings on as system properties, and
 * can redirect standard streams into the main log. logInfo reports the values that initialize
 * recorded, so it belongs after that call.
 */
package cft.isd.sksj.base;

import cft.isd.security.sks.SKS;
import cft.isd.tools.logging.SystemIO;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.IllegalFormatException;

import org.apache.log4j.Appender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.varia.NullAppender;

public class SKSJLogger {

    /**
     * Root level applied at the start of initialize, so nothing is logged while the appenders are
     * wired, before the configured level replaces it.
     */
    public static final Level DEF_SKSJ_LOG_LEVEL = Level.OFF;
    public static final int DEF_FUN_LOG_LEVEL = 0;

    private static final String FUN_LOG = "FUNLog.txt";
    private static final String SKSJ_LOG = "SKSJLog.txt";
    private static final String SKS_LOG = "SKSLog.txt";
    private static final String APPMOD_LOG = "SKSJLog_appmod.txt";

    private static final String SKSJ_APPENDER_NAME = "sksj_appender";

    private static String baseDir = ".";
    /**
     * The same id is built into every layout pattern, so each log line names the process that
     * wrote it.
     */
    private static String sksjID = SKSJMount.sksjID;
    private static String sksjLogLvl;
    private static String funLogLvl;
    /**
     * Read only inside initialize, so it must be set before that call to have any effect.
     */
    private static boolean splitLogging = false;

    private static Appender appender;
    private static Appender appenderSKS;
    private static Appender appenderFaktura;

    private Logger logger;


    static {
        // Resolves to the logs folder under the product directory, for example
        // <home>/.sksj/.applet/logs.
        baseDir = SKSJMount.getLogDir();
        appender = createLog4jAppender(SKSJ_APPENDER_NAME, Paths.get(baseDir, SKSJ_LOG));
        ((DailyRollingFileAppender) appender).activateOptions();
    }

    /**
     * The appender is returned unopened; callers run activateOptions before use so the file is
     * opened. Rolled files get the day appended in yyyy-MM-dd form.
     */
    private static Appender createLog4jAppender(String name, Path logPath) {
        Layout layout = new PatternLayout("%d [" + sksjID + "] %-5p [%c{1}] %m%n");
        DailyRollingFileAppender ap = new DailyRollingFileAppender();
        ap.setLayout(layout);
        ap.setFile(logPath.toString());
        ap.setDatePattern("yyyy-MM-dd");
        ap.setName(name);
        return ap;
    }

    public SKSJLogger(Class clazz) {
        logger = Logger.getLogger(clazz);
        // log4j caches loggers by name, so a second instance for the same class would otherwise
        // attach the appender again and print every line twice.
        if (appender != null && logger.getAppender(SKSJ_APPENDER_NAME) == null) {
            logger.addAppender(appender);
        }
    }

    public static void setSplitLogging(boolean split) {
        splitLogging = split;
    }

    public static void initialize(String sks_log_level, String fun_log_level, boolean redirectSO) {

        Logger.getRootLogger().setLevel(DEF_SKSJ_LOG_LEVEL);
        if (splitLogging) {
            appenderSKS = createLog4jAppender("sks_appender", Paths.get(baseDir, SKS_LOG));
            appenderFaktura = createLog4jAppender("faktura_appender", Paths.get(baseDir, APPMOD_LOG));
            ((DailyRollingFileAppender) appenderSKS).activateOptions();
            ((DailyRollingFileAppender) appenderFaktura).activateOptions();
        }
        Appender ap;
        // In split mode the signing and application-module categories go to the appmod file,
        // otherwise to the main file.
        ap = splitLogging ? appenderFaktura : appender;
        Logger.getLogger("com.taltavia.xml.dsig").addAppender(ap);
        Logger.getLogger("com.taltavia.appmod").addAppender(ap);
        Logger.getLogger("ru.cft.web.xmlsig.safetouch").addAppender(ap);
        Logger.getLogger("com.taltavia.bankplus").addAppender(ap);
        // Security-layer, tools and resources categories go to the SKS file in split mode.
        ap = splitLogging ? appenderSKS : appender;
        Logger.getLogger("cft.isd.security.sks").addAppender(ap);
        Logger.getLogger("cft.isd.tools").addAppender(ap);
        Logger.getLogger("dalrenex.resources").addAppender(ap);
        // silence the XML security library
        ap = new NullAppender();
        Logger.getLogger("org.apache.xml.security").addAppender(ap);
        // log4j maps an unrecognised or null level string to DEBUG here.
        Level LEVEL = Level.toLevel(sks_log_level);
        Logger.getRootLogger().setLevel(LEVEL);
        // Syslog numbers grow as severity drops, so only DEBUG, TRACE or ALL (7) reach this, while
        // INFO (6) does not.
        if (LEVEL.getSyslogEquivalent() >= Level.DEBUG.getSyslogEquivalent()) {
            SKS.turnLoggingOn();
        }
        System.setProperty(SKS.PARAM_NAMES.FUN_LOG_NAME .getName(), Paths.get(baseDir, FUN_LOG).toString());
        System.setProperty(SKS.PARAM_NAMES.FUN_LOG_LEVEL.getName(), fun_log_level);
        // Redirected streams always go to the main appender, even in split mode.
        if (redirectSO) {
            SystemIO.addAppender(appender);
            SystemIO.redirect();
        }
        sksjLogLvl = LEVEL.toString();
        funLogLvl = fun_log_level;
    }

    public static void logInfo() {
        SKSJLogger sksjLogger = new SKSJLogger(SKSJLogger.class);
        if (sksjLogger.isInfoEnabled()) {
            sksjLogger.info("LOG DIR = [%s]", baseDir);
            sksjLogger.info("SPLIT = [%s]", splitLogging);
        }
        if (sksjLogger.isDebugEnabled()) {
            sksjLogger.debug("SKSJ log [level: %s, file: %s]", sksjLogLvl, Paths.get(baseDir, SKSJ_LOG));
            sksjLogger.debug("FUN log [level: %s, file: %s]", funLogLvl, Paths.get(baseDir, FUN_LOG));
        }
    }

    /**
     * The level check comes first so disabled messages skip the formatting cost.
     */
    public void info(String format, Object... args) {
        if (logger.isInfoEnabled()) {
            logger.info(formatString(format, args));
        }
    }

    public void debug(String format, Object... args) {
        if (logger.isDebugEnabled()) {
            logger.debug(formatString(format, args));
        }
    }

    public void trace(String format, Object... args) {
        if (logger.isTraceEnabled()) {
            logger.trace(formatString(format, args));
        }
    }

    /**
     * Formatted whatever the level; log4j still drops the message if WARN or ERROR is disabled.
     */
    public void warn(String format, Object... args) {
        logger.warn(formatString(format, args));
    }

    public void error(String format, Object... args) {
        logger.error(formatString(format, args));
    }

    /**
     * The text is logged as given, without formatting, together with the throwable's stack trace.
     */
    public void error(String format, Throwable args) {
        logger.error(format, args);
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    /**
     * A bad pattern falls back to the raw text: "50% done" with no args throws
     * MissingFormatArgumentException and is returned unchanged; a null format returns null.
     */
    private String formatString(String format, Object... args) {
        try {
            return String.format(format, args);
        } catch (IllegalFormatException | NullPointerException e) {
            return format;
        }
    }
}

/*
 * Exercises the logging tools through log4j: a configuration file bound to one class loader and
 * reloaded when it changes, the static log and Syslog entry points, LogStream's daily file
 * rollover, and the event evaluators and fault filter. Loggers take their set-up from the thread's
 * context class loader, so the first test swaps that loader in and restores it in a finally block,
 * before stopping the watcher and dropping the set-up. Tests that touch shared log4j loggers or
 * System.err put back the previous level, appender or stream afterwards, so later tests see the
 * defaults again.
 */
package com.taltavia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taltavia.tools.logging.INFOEvaluator;
import com.taltavia.tools.logging.Log4jUpdateMonitor;
import com.taltavia.tools.logging.WARNPeriodicalEvaluator;
import com.taltavia.tools.logging.filter.Error;
import com.taltavia.tools.logging.filter.FaultFilter;
import com.taltavia.tools.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.PatternLayout;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Logging: log4j set-up per class loader with a watched file, log and Syslog, LogStream, evaluators and filters. */
public class LoggingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A missing file reads as an empty string, so the polling loop can call contains before the
     * appender has created its file.
     */
    static String read(File f) throws Exception {
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    /**
     * The properties name a root level and one FileAppender F that prints level and message, but
     * give it no target file; the patcher passed to initAndWatchFile adds log4j.appender.F.File
     * before the set-up is applied.
     */
    void config(File cfg, String level) throws Exception {
        try (OutputStream o = new FileOutputStream(cfg)) {
            o.write(("log4j.rootCategory=" + level + ", F\nlog4j.appender.F=org.apache.log4j.FileAppender\n"
                    + "log4j.appender.F.layout=org.apache.log4j.PatternLayout\nlog4j.appender.F.layout.ConversionPattern=%p %m%n").getBytes());
        }
    }

    @Test
    public void watchedLog4jFilePerClassLoaderWithPatcher() throws Exception {
        final File cfg = new File(tmp.getRoot(), "log4j.properties"), out = new File(tmp.getRoot(), "app.log");
        config(cfg, "INFO");
        // An empty URLClassLoader that delegates to the test's loader serves only as the owner of
        // this configuration.
        ClassLoader app = new URLClassLoader(new URL[0], getClass().getClassLoader());
        Log4jUpdateMonitor monitor = LogUtils.initAndWatchFile(cfg, app, 50, map -> map.put("log4j.appender.F.File", out.getPath()), null);
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        // Loggers are looked up through the context class loader, so they write to app.log only
        // while app is current; the "elsewhere" line logged after the swap back is absent from the
        // expected text.
        Thread.currentThread().setContextClassLoader(app);
        try {
            Logger log = Logger.getLogger("pay");
            // Dropped at INFO: the expected output holds no "hidden" line.
            log.debug("hidden");
            log.info("one");
            config(cfg, "DEBUG");
            // Moving the modification time five seconds ahead lets the watcher see the change even
            // if the rewrite falls in the same timestamp tick as the first write.
            cfg.setLastModified(cfg.lastModified() + 5000);
            // Waits up to 50 × 100 ms = 5 s for the second reload notice; each applied
            // configuration writes one, so two notices mean the DEBUG level is in force.
            for (int i = 0; i < 50 && !read(out).contains("INFO Обновлена конфигурация журналирования.\nINFO Обновлена"); i++)
                Thread.sleep(100);
            log.debug("two");
        } finally {
            Thread.currentThread().setContextClassLoader(old);
            monitor.die();
            LogUtils.deinit(app);
        }
        Logger.getLogger("pay").info("elsewhere");
        // Expected order: the notice from the first load, "one", the notice from the reload, then
        // "two"; "hidden" was below INFO and "elsewhere" went to the default set-up.
        assertEquals("INFO Обновлена конфигурация журналирования.\nINFO one\nINFO Обновлена конфигурация журналирования.\nDEBUG two\n", read(out));
    }

    @Test
    public void logAndSyslogWriteThroughLog4jAndStderr() throws Exception {
        ByteArrayOutputStream events = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        Logger logger = Logger.getLogger(LoggingTest.class);
        // Captures events of the LoggingTest logger as level, short logger name and message, in
        // UTF-8 so the Cyrillic message survives.
        WriterAppender a = new WriterAppender(new PatternLayout("%p %c{1} %m%n"), new OutputStreamWriter(events, StandardCharsets.UTF_8));
        logger.addAppender(a);
        logger.setLevel(Level.INFO);
        PrintStream oldErr = System.err;
        // Both log.dbg and Syslog print to standard error, as the assertion on err shows, so
        // stderr is redirected into a buffer; autoflush keeps every write in it.
        System.setErr(new PrintStream(err, true));
        try {
            // Below the INFO level set on the logger, so no event is written.
            log.debug(this, "skipped");
            log.info(LoggingTest.class, "paid");
            log.info(LoggingTest.class, "оплачено");
            log.error(this, "failed", new Exception("x"));
            // With the Syslog level at 2, debug output of depth 2 is printed and depth 3 is not;
            // warnings always show with a WRN: prefix.
            Syslog.setLevel(2);
            log.dbg(2, this, "shown");
            Syslog.dbg(3, "too deep");
            Syslog.wrn("careful");
        } finally {
            System.setErr(oldErr);
            Syslog.setLevel(0);
            logger.removeAppender(a);
            // A null level makes the logger inherit from its parents again.
            logger.setLevel(null);
        }
        // Only a prefix is checked because the stack trace lines of the exception follow the error
        // event.
        assertTrue(events.toString("UTF-8").startsWith("INFO LoggingTest paid\nINFO LoggingTest оплачено\nERROR LoggingTest failed\njava.lang.Exception: x"));
        // CRLF is folded to LF so the check passes whatever line separator was written.
        assertEquals("DBG:shown\nWRN:careful\n", err.toString().replace("\r\n", "\n"));
    }

    @Test
    public void logStreamRollsOverToTheDaySuffix() throws Exception {
        File f = new File(tmp.getRoot(), "server.log");
        PrintStream oldErr = System.err;
        try {
            LogStream ls = new LogStream(f.getPath());
            ls.println("first");
            Date yesterday = new Date(System.currentTimeMillis() - 86400000L);
            // A second LogStream on the same path, whose next write finds a file last modified
            // yesterday.
            LogStream old = new LogStream(f.getPath());
            f.setLastModified(yesterday.getTime());
            // This write rolls the old file over: its content moves to a name ending in the old
            // file's day as yyMMdd (two digits each for year, month and day), and server.log
            // restarts with the new line only.
            old.println("second");
            assertTrue(read(new File(f.getPath() + "." + new SimpleDateFormat("yyMMdd").format(yesterday))).contains("] first\n"));
            // Each line carries two bracketed fields before the text, the second made of digits;
            // (?s) lets .* span newlines.
            assertTrue(read(f).matches("(?s)\\[.*\\] \\[\\d+\\] second\n"));
        } finally {
            System.err.close();
            System.setErr(oldErr);
        }
    }

    /**
     * Events come from logger bank.Gate, while the filter rule below names only Gate, and the
     * event still matches.
     */
    static LoggingEvent event(Level level, String msg, Throwable t) {
        return new LoggingEvent(LoggingTest.class.getName(), Logger.getLogger("bank.Gate"), level, msg, t);
    }

    @Test
    public void evaluatorsAndFaultFilter() throws Exception {
        assertTrue(new INFOEvaluator().isTriggeringEvent(event(Level.INFO, "a", null)));
        assertFalse(new INFOEvaluator().isTriggeringEvent(event(Level.DEBUG, "a", null)));
        WARNPeriodicalEvaluator warn = new WARNPeriodicalEvaluator();
        // The period is set through a static setter, so it holds for every instance.
        WARNPeriodicalEvaluator.setPerodSec(60);
        assertFalse(warn.isTriggeringEvent(event(Level.INFO, "a", null)));
        assertTrue(warn.isTriggeringEvent(event(Level.WARN, "a", null)));
        // An ERROR right after the triggering WARN, inside the 60-second period, does not trigger
        // again.
        assertFalse(warn.isTriggeringEvent(event(Level.ERROR, "same place", null)));

        Error timeouts = new Error();
        timeouts.setLoggerName("Gate");
        timeouts.setMessagePattern("*");
        // The rule matches logger Gate, any message, and a trace containing
        // SocketTimeoutException.
        timeouts.setTracePattern("SocketTimeoutException");
        FaultFilter filter = new FaultFilter();
        filter.addError(timeouts);
        assertTrue(filter.isIgnoredEvent(event(Level.ERROR, "call", new java.net.SocketTimeoutException("read"))));
        // Only a matching throwable makes the event ignored: another exception type, or no
        // throwable at all, lets it through.
        assertFalse(filter.isIgnoredEvent(event(Level.ERROR, "call", new java.io.IOException("reset"))));
        assertFalse(filter.isIgnoredEvent(event(Level.ERROR, "call", null)));
    }
}

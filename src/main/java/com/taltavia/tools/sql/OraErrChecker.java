/*
 * Decides whether an exception marks a fatal database condition, using a table of error-code keys
 * and message-fragment values that is loaded once per class. isFatal loads the table on first use.
 * It then matches an SQLException's error code against the keys, and only if none matches does it
 * look for each value inside the lowercased message. The table comes from oraerr.properties in the
 * working directory, else from the class resource of that name, else from built-in defaults. Its
 * values are then re-decoded and trimmed, and the volatile loaded flag is set last so no reader
 * sees a half-built table.
 */
package com.taltavia.tools.sql;

import com.taltavia.tools.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;

public class OraErrChecker
{

    private static Properties errors = null;
    private static volatile boolean loaded = false;

    /**
     * Delegates to the Throwable overload; the cast selects that overload instead of recursing
     * into this one.
     */
    public static boolean isFatal(Exception e)
    {
        return isFatal((Throwable)e);
    }

    public static boolean isFatal(Throwable e)
    {
        if(!loaded)
            loadProps();
        Logger log = Logger.getLogger(OraErrChecker.class);
        if(e instanceof SQLException)
        {
            // The int error code becomes its decimal string, so code 28 becomes "28" and can equal
            // the key "28".
            String code = (new StringBuffer()).append("").append(((SQLException)e).getErrorCode()).toString();
            if(log.isDebugEnabled())
                log.debug((new StringBuffer()).append("isFatal: SQLException code=").append(code).toString());
            if(errors.containsKey(code))
            {
                log.error((new StringBuffer()).append("isFatal: fatal SQLException code=").append(code).toString());
                return true;
            }
            String rawMessage = ((SQLException)e).getMessage();
            // A null message becomes empty so lowercasing cannot throw; values only match if they
            // are lowercase, because only the message is lowercased.
            String message = rawMessage == null ? "" : rawMessage.toLowerCase();
            if(log.isDebugEnabled())
                log.debug((new StringBuffer()).append("isFatal: SQLException message=").append(message).toString());
            // Returns true on the first value found as a substring; an SQLException with no code
            // or text hit, and any other throwable, gives false.
            for(Iterator it = errors.values().iterator(); it.hasNext();)
                if(message.indexOf((String)it.next()) != -1)
                {
                    log.error((new StringBuffer()).append("isFatal: fatal SQLException message=").append(message).toString());
                    return true;
                }

        } else
        if(log.isDebugEnabled())
            log.debug("isFatal: Non SQLException");
        return false;
    }

    private static void loadProps()
    {
        Logger log = Logger.getLogger(OraErrChecker.class);
        // The class object is the lock, so only one thread at a time loads and decodes the shared
        // table.
        Class lock = OraErrChecker.class;
        synchronized(lock)
        {
            // Second check under the lock, so threads that raced past the check in isFatal neither
            // reload nor re-decode the table.
            if(loaded)
                return;
            // The table is created and filled only when it does not exist yet.
            if(errors == null)
            {
                errors = new Properties();
                InputStream resource = null;
                try
                {
                    log.info("Loading oracle error codes from CWD");
                    File f = new File("oraerr.properties");
                    // A file in the working directory takes priority over the bundled resource.
                    if(f.exists())
                        resource = new FileInputStream(f);
                    if(resource == null)
                    {
                        log.info("Unable to load oracle error codes from CWD");
                        log.info("Loading oracle error codes from resources");
                        // A relative name here resolves against this class's package on the
                        // classpath.
                        resource = OraErrChecker.class.getResourceAsStream("oraerr.properties");
                    }
                    if(resource != null)
                        errors.load(resource);
                    else
                    {
                        log.info("Unable to load oracle error codes: default error codes will be used");
                        loadDefaults();
                    }
                }
                catch(Exception e)
                {
                    // Defaults are put into the same table, so any entries read before the failure
                    // stay alongside them.
                    log.error((new StringBuffer()).append("Can't load oracle error codes:").append(e.getMessage()).toString(), e);
                    log.info("default error codes will be used");
                    loadDefaults();
                }
                finally
                {
                    // Closing failures are ignored so they cannot replace the loaded or default
                    // table.
                    if(resource != null)
                        try
                        {
                            resource.close();
                        }
                        catch(Exception exception) { }
                }
            }
            // re-decode the values read as ISO-8859-1 with the configured encoding
            for(Enumeration keys = errors.keys(); keys.hasMoreElements();)
            {
                String key = (String)keys.nextElement();
                String value = errors.getProperty(key);
                String ret = null;
                try
                {
                    // Properties.load reads bytes as ISO-8859-1, so getting those bytes back and
                    // decoding them with oraerr.file.encoding, else file.encoding, else
                    // windows-1251, recovers the intended text; an unknown charset name leaves the
                    // value unchanged.
                    ret = new String(value.getBytes("ISO-8859-1"), System.getProperty("oraerr.file.encoding", System.getProperty("file.encoding", "windows-1251")));
                }
                catch(Exception e)
                {
                    ret = value;
                }
                ret = StringUtils.trim(ret);
                errors.setProperty(key, ret);
            }
            // Set only after decoding, so threads that see true skip the lock and use the finished
            // table.
            loaded = true;
        }
    }

    /**
     * Logs every entry at error level between two banner lines, in the table's hash order rather
     * than file order.
     */
    public static void printErrors()
    {
        if(!loaded)
            loadProps();
        Logger log = Logger.getLogger(OraErrChecker.class);
        Enumeration keys = errors.keys();
        log.error("printErrors: ---------------Fatal Oracle Errors---------------");
        while(keys.hasMoreElements())
        {
            String key = (String)keys.nextElement();
            String value = errors.getProperty(key);
            log.error((new StringBuffer()).append("printErrors: Code = ").append(key).append(" Message = ").append(value).toString());
        }

        log.error("printErrors: ---------------Fatal Oracle Errors---------------");
    }

    /**
     * Keys that are not numbers can never equal a decimal error code, so those entries match only
     * through their message text.
     */
    private static void loadDefaults()
    {
        errors.put("unknowncode1", "broken pipe");
        errors.put("unknowncode2", "connection reset by peer");
        errors.put("unknowncode3", "no more data");
        errors.put("unknowncode4", "closed connection");
        errors.put("unknowncode5", "the network adapter could not establish the connection");
        errors.put("28", "session has been killed");
        errors.put("1089", "shutdown in progress");
        errors.put("1012", "not logged on");
        errors.put("4061", "existing state of the name has been invalidated");
        errors.put("4068", "existing state of packages has been discarded");
        errors.put("1034", "oracle not available");
        errors.put("1041", "internal error");
        errors.put("1092", "oracle instance terminated. disconnection forced");
        errors.put("3113", "end-of-file on communication channel");
        errors.put("3114", "not connected to oracle");
        errors.put("12571", "tns:packet writer failure");
        errors.put("6508", "pl/sql: cold not find program unit being called");
    }

    /**
     * Manual check: an exception with code 28 is reported fatal when the table holds key "28", as
     * the defaults do.
     */
    public static void main(String args[])
    {
        SQLException e = new SQLException("session has been killed", null, 28);
        System.out.println((new StringBuffer()).append("contains?:").append(isFatal(e)).toString());
    }
}

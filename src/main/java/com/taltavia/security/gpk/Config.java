/*
 * Holds the provider's configuration as one lazily loaded Properties object and derives lookup
 * tables from it and from a security Provider. getString, setString and getCfg first call
 * checkLoad, which on first use loads the file named by a system property from disk or the
 * classpath. checkLoad then configures log4j from the same properties and runs log, which prints
 * the settings and groups every Alg.Alias.Signature. entry into the signatures table of signature
 * id to OIDs. initProvider copies those OIDs onto a Provider as aliases, refreshOIDs builds the
 * reverse oids table from a Provider's entries, and getString re-decodes text in a configurable
 * charset.
 */
package com.taltavia.security.gpk;

import com.taltavia.common.StringComparator;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.Provider;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

@SuppressWarnings(value = { "unchecked" })
public class Config {

        // Default configuration name, used by checkLoad when the system property
        // provider-ftc.configuration is not set; load first treats it as a file path and then as a
        // classpath resource.
        public static final String cfgFileName = "Provider.properties";
        

        // Null until the first successful load; after that the single Properties instance shared
        // by all getters, setString and the log4j configuration.
        private static Properties cfg = null;

        
        // OID or signature name mapped to signature id; filled only by refreshOIDs, so
        // getProviderByOID returns null before that.
        private static Hashtable oids = null;

        // Signature id mapped to a Vector of OIDs, built by log from Alg.Alias.Signature. keys;
        // null until a configuration with such keys has been loaded.
        private static Hashtable signatures = null;

        public static final String BICRYPT_PROVIDER = "BCR";
        
        public static final String BICRYPTSBER_SIGNATURE = "BCRSBER";
        
        public static final String CRYPTOPRO_PROVIDER = "CryptoPro";

        public static final String MESSAGEPRO_PROVIDER = "MessagePRO";

        public static final String VIPNET_PROVIDER = "ViPNet";

        public static final String CP2_HOST = "com.taltavia.x509cp.host";

        public static final String CP2_PORT = "com.taltavia.x509cp.port";

        public static final String CP2_ALIAS = "com.taltavia.x509cp.alias";

        public static final String CP4_ALGORITHM = "com.taltavia.x509cp.algorithm";

        public static final String BCR_HOST = "com.taltavia.x509bcr.host";

        public static final String BCR_PORT = "com.taltavia.x509bcr.port";
        
        public static final String BCR_ALIAS = "com.taltavia.x509bcr.alias";

        // log prints the value of this key as ******** instead of the real text.
        public static final String BCR_PASSWORD = "com.taltavia.x509bcr.password";



        public static final String CB_HOST = "com.taltavia.cryptobox.host";

        public static final String CB_PORT = "com.taltavia.cryptobox.port";

        public static final String CB_ALIAS = "com.taltavia.cryptobox.sign.alias";

        public static final String CB_VERIFYALIAS = "com.taltavia.cryptobox.verify.alias";

        public static final String CB_ENCODING = "com.taltavia.cryptobox.encoding";

        public static final String CB_KEYSTORE = "com.taltavia.cryptobox.keystore";
        
        public static final String MP_HOST = "com.taltavia.x509msgpro.host";

        public static final String MP_PORT = "com.taltavia.x509msgpro.port";

        
        public static final String B2K_HOST = "com.taltavia.x509b2k.host";

        public static final String B2K_PORT = "com.taltavia.x509b2k.port";

        

        
        
        // Prefix of alias entries both in the configuration and in a Provider; the rest of the key
        // is taken as the OID and the value as the signature id.
        public static final String ALGPROPPREFIX = "Alg.Alias.Signature.";

        // Prefix of Provider entries that name a signature directly; refreshOIDs maps the rest of
        // such a key to itself.
        public static final String SIGNPROPPREFIX = "Signature.";

        public static final String CFG_CACHECHECKPERIOD = "signers.cache.checkperiod";
        
        public static final String CFG_MIN_SIGNERS_IN_CACHE = "signers.cache.minsize";
                
        public static final String CFG_INIT_SIGNERS_IN_CACHE = "signers.cache.initialsize";
                
        public static final String CFG_MAX_SIGNERS_IN_CACHE = "signers.cache.maxsize";
                

        
        // Opens fname as a file, and only when that fails as a classpath resource at "/" + fname;
        // if neither exists it throws RuntimeException. A read error while parsing ends the JVM
        // with exit code -1. The stream is closed in every case.
        protected static void load(String fname) {
                Logger log = Logger.getLogger(Config.class);
                InputStream src = null;

                try {
                        src = new FileInputStream(fname);
                } catch (FileNotFoundException x) {
                        log.debug("load: first try to read " + fname + " cause exception " + x.toString());
                        URL url = Config.class.getResource("/" + fname);
                        if (url == null) {
                                log.error("load: file doesn't exist: " + fname);
                                throw new RuntimeException("load: file doesn't exist: " + fname);
                        }
                        try {
                                src = url.openStream();
                        } catch (IOException e) {
                                log.error("load: wrong jar", e);
                                throw new RuntimeException("load: file doesn't exist: " + fname);
                        }
                }

                // cfg is replaced only after a source was opened, so a missing file leaves it null
                // and the next checkLoad tries again.
                cfg = new Properties();

                try {
                        try {
                                cfg.load(src);
                        } catch (IOException x) {
                                log.error("load: wrong config", x);
                                System.exit(-1);
                        }
                } finally {
                        try {
                                if (src != null) {
                                        src.close();
                                }
                        } catch (IOException e) {
                                log.info("load: src.close", e);
                        }
                }

                // The same properties carry the log4j settings, so logging is configured from them
                // before log prints anything.
                PropertyConfigurator.configure(cfg);
                log();
        }

        // Each Alg.Alias.Signature. key adds its suffix to the OID list of the signature id in its
        // value; for example Alg.Alias.Signature.1.2.3=BCR adds 1.2.3 to the list under BCR. All
        // other keys are only logged at info level.
        protected static void log() {
                Logger log = Logger.getLogger(Config.class);

                int len = cfg.size();
                Vector keys = new Vector(len);
                Enumeration e = cfg.keys();

                while (e.hasMoreElements()) {
                        keys.add(e.nextElement());
                }

                // Hashtable enumeration order is unspecified, so sorting with StringComparator
                // gives a repeatable listing order.
                Collections.sort(keys, new StringComparator());

                if (log.isInfoEnabled()) {
                        log.info(new StringBuffer("log: ").append("Printing provider properties list ...").toString());
                }

                for (int i = 0; i < len; i++) {
                        String key = (String) keys.get(i);
                        Object value = cfg.getProperty(key);
                        if (key.startsWith(ALGPROPPREFIX)) {
                                String oid = key.substring(ALGPROPPREFIX.length());
                                if (signatures == null) {
                                        signatures = new Hashtable();
                                }
                                Vector sig_oids = (Vector) signatures.get(value);
                                if (sig_oids == null) {
                                        sig_oids = new Vector();
                                        signatures.put(value, sig_oids);
                                }
                                sig_oids.add(oid);
                        } else {
                                if (log.isInfoEnabled()) {
                                        log.info(new StringBuffer("log: ").append(key).append(" = ").append(BCR_PASSWORD.equals(key) ? "********" : value).toString());
                                }
                        }
                }

                if (log.isInfoEnabled()) {
                        log.info(new StringBuffer("log: ").append("Provider properties list printed").toString());
                }
        }

        // synchronized so concurrent first calls load the file once; the name comes from the
        // system property provider-ftc.configuration, defaulting to cfgFileName.
        protected static synchronized void checkLoad() {
                if (cfg == null) {
                        load(System.getProperty("provider-ftc.configuration", cfgFileName));
                }
        }

        // Returns null for a missing key or when decoding fails. Properties.load reads the stream
        // as ISO-8859-1, so turning the value back into ISO-8859-1 bytes recovers the file's raw
        // bytes, which are then decoded with cfgfile.encoding, else file.encoding, else UTF8.
        // Example: a UTF-8 file holding é is read as the two chars Ã and ©, whose bytes C3 A9
        // decode back to é.
        public static final String getString(String name) {
                checkLoad();

                Logger log = Logger.getLogger(Config.class);

                try {
                        String prop = cfg.getProperty(name);
                        if (prop == null) {
                                return null;
                        }
                        
                        return new String(prop.getBytes("ISO-8859-1"), System.getProperty("cfgfile.encoding", System.getProperty("file.encoding", "UTF8")));
                        
                } catch (Exception e) {
                        log.error("getString: " + name + " " + e.getMessage(), e);
                        return null;
                }
        }

        // Changes only the in-memory properties; nothing is written back to the file.
        public static final void setString(String name, String value) {
                checkLoad();
                cfg.setProperty(name, value);
        }

        // Returns the shared instance itself, so changes made through it are seen by every getter.
        public static final Properties getCfg() {
                checkLoad();
                return cfg;
        }

        // Reads the version parts from /META-INF/build.info on the classpath; with major 1, minor
        // 2, patch 3 and build 45 it returns "1.2.3, build: 45" when build_number is true, else
        // "1.2.3". A missing key appears as null in the text, and an I/O error becomes
        // RuntimeException.
        public static final String getVersion(boolean build_number) {
                URL urlp = Config.class.getResource("/META-INF/build.info");
                String ver = null;
                Logger log = Logger.getLogger(Config.class);
                try {
                        Properties props = new Properties();
                        InputStream in = urlp.openStream();
                        try {
                                props.load(in);
                        } finally {
                                in.close();
                        }

                        String major = props.getProperty("major.version");
                        String minor = props.getProperty("minor.version");
                        String patch = props.getProperty("patch.level");
                        String build = props.getProperty("build.number");

                        if (build_number) {
                                ver = major + "." + minor + "." + patch + ", build: " + build;
                        } else {
                                ver = major + "." + minor + "." + patch;
                        }
                        return ver;
                } catch (IOException x) {
                        log.error("getVersion: " + x, x);
                        throw new RuntimeException("io error: " + x);
                }
        }

        // Does not trigger loading: returns null until log has built the table, or when the id has
        // no aliases; the Vector returned is the stored list itself.
        public static Collection getOIDs(String signatureId) {
                return signatures == null ? null : (Collection) signatures.get(signatureId);
        }

        public static String getProviderByOID(String oid) {
                return oids == null ? null : (String) oids.get(oid);
        }

        // Registers each OID listed for signatureId as Alg.Alias.Signature.<oid> on the provider
        // pointing back to signatureId; does nothing when none are known.
        public static void initProvider(String signatureId, Provider provider) {
                Collection signs = Config.getOIDs(signatureId);
                if (signs == null) {
                        return;
                }

                for (Iterator iterator = signs.iterator(); iterator.hasNext();) {
                        String oid = (String) iterator.next();
                        provider.put(ALGPROPPREFIX + oid, signatureId);
                }
        }

        // Adds to the oids table from the provider's entries: an alias entry maps its OID to the
        // signature id in its value, a Signature. entry maps the name after the prefix to itself,
        // and other keys are skipped. Example: Alg.Alias.Signature.1.2.3=BCR gives 1.2.3 to BCR,
        // and Signature.BCR gives BCR to BCR. Existing entries are overwritten, never removed.
        public static void refreshOIDs(Provider provider) {
                Enumeration it = provider.keys();
                while (it.hasMoreElements()) {
                        String key = (String) it.nextElement();
                        Object value = provider.get(key);
                        String oid = null;
                        if (key.startsWith(ALGPROPPREFIX)) {
                                oid = key.substring(ALGPROPPREFIX.length());
                                if (oid == null) {
                                        continue;
                                }
                        } else if (key.startsWith(SIGNPROPPREFIX)) {
                                oid = key.substring(SIGNPROPPREFIX.length());
                                value = oid;
                                if (oid == null) {
                                        continue;
                                }
                        } else {
                                continue;
                        }

                        if (oids == null) {
                                oids = new Hashtable();
                        }

                        oids.put(oid, value);
                }
        }

        // Logs at debug level the part after the prefix of each alias key; other entries are not
        // logged.
        public static void logProvider(Provider provider, Logger logger) {
                for (Enumeration keys = provider.keys(); keys.hasMoreElements();) {
                        String key = (String) keys.nextElement();
                        if (key.startsWith(ALGPROPPREFIX)) {
                                key = key.substring(ALGPROPPREFIX.length());
                                if (logger.isDebugEnabled()) {
                                        logger.debug(new StringBuffer("logProvider: Registered alias - ").append(key).toString());
                                }
                        }
                }
        }

        // A missing key gives null, and Integer.parseInt(null) throws NumberFormatException, as
        // does any non-numeric value.
        public static int getInteger(String param) throws NumberFormatException {
            String value = getString(param);
            return Integer.parseInt(value);
        }
        
        // Falls back to def for missing or non-numeric values: "10s" gives def while "10" gives
        // 10.
        public static int getInteger(String param, int def) {
                int result = def;
                try {
                        result = getInteger(param);
                } catch (NumberFormatException e) {
                }
                return result;
        }

	
}

/*
 * Resolves the per-user product directory (.sksj/.applet under USERPROFILE on Windows or HOME
 * elsewhere) and derives the config, version-file, log and tmp paths from it once, at class load.
 * It also builds a per-process id from four random digits followed by the PID, which SKSJLogger
 * puts on each log line. initialize() loads the configuration, chooses the logging mode from its
 * DEBUG value, starts logging and XSL storage, and logs the environment. The session methods
 * create or recursively delete subdirectories under the product directory.
 */
package cft.isd.sksj.base;

import cft.isd.security.sks.SKSException;
import cft.isd.security.sks.engine.Mounter;
import cft.isd.sksj.config.SKSJ_CONFIG;
import cft.isd.sksj.config.Worker;
import cft.isd.sksj.xml.transform.SksjXslStorage;
import cft.isd.tools.logging.SystemIO;
import cft.isd.tools.utils.SystemUtils;
import cft.isd.ui.UIManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;

public class SKSJMount {

    /**
     * Relative to the user's home directory; Paths.get ignores the trailing slash.
     */
    private static String BASE_DIR = ".sksj/.applet/";

    private static final String LIB_DIR = "libraries/";
    private static final String LOG_SUB_DIR = "logs";
    private static final String TMP_SUB_DIR = "tmp";

    /**
     * Empty when the product directory could not be resolved, which makes every derived path
     * relative to the working directory.
     */
    private static final String baseDir;

    private static final Path CONFIG_XML;
    private static final Path VERSION_INFO;
    private static final Path logPath;
    private static final Path tmpPath;

    /**
     * Static initializers run in textual order, so these two are set before the block below;
     * neither depends on baseDir.
     */
    public static final String version = setVersion();
    public static final String sksjID = setSksjID();

    static {
        String base_dir;
        // Any failure is caught, for example Paths.get throwing when the home variable is unset.
        try {
            base_dir = getSKSJAppletDir();
        } catch (Throwable ignore) {
            base_dir = "";
        }
        baseDir = base_dir;
        CONFIG_XML = Paths.get(baseDir, "config.xml");
        VERSION_INFO = Paths.get(baseDir, "product.properties");
        logPath = Paths.get(baseDir, LOG_SUB_DIR);
        tmpPath = Paths.get(baseDir, TMP_SUB_DIR);
    }

    private SKSJMount() {
    }

    /**
     * Reads product.version from product.properties and caps it at 64 characters, so a
     * 70-character value returns its first 64.
     */
    public static String getProductVersion() throws SKSJException {
        final String PRODUCT_VERSION = "product.version";
        final int VERSION_LENGTH = 64;
        if (!Files.exists(VERSION_INFO)) {
            throw new SKSJException.IncorrectSetupException(String.format("File not found: %s", VERSION_INFO));
        } else if (Files.isDirectory(VERSION_INFO)) {
            throw new SKSJException.IncorrectSetupException(String.format("It is not a file: %s", VERSION_INFO));
        }
        try (InputStream is = new FileInputStream(VERSION_INFO.toFile())) {
            Properties prop = new Properties();
            prop.load(is);
            String version = prop.getProperty(PRODUCT_VERSION);
            if (version == null) {
                throw new SKSJException.IncorrectSetupException(String.format("Property '%s' not found", PRODUCT_VERSION));
            }
            int length = version.length();
            length = length > VERSION_LENGTH ? VERSION_LENGTH : length;
            return version.substring(0, length);
        } catch (Exception ex) {
            throw new SKSJException.IncorrectSetupException(ex);
        }
    }

    public static String getBaseDir() {
        return baseDir;
    }

    private static String setVersion() {
        // Comes from the package's manifest attribute; null when there is none, hence the
        // placeholder.
        String ver = SKSJMount.class.getPackage().getImplementationVersion();
        return ver == null ? "x.x.x" : ver;
    }

    private static String setSksjID() {
        Random rand = new Random();
        int     min = 1000;
        int     max = 9999;
        // nextInt(9000) gives 0..8999, shifted to 1000..9999; 4821 with PID 12345 yields
        // "482112345".
        int randomNum = rand.nextInt((max - min) + 1) + min;
        return "" + randomNum + "" + getPid();
    }

    private static String getPid() {
        try {
            // The runtime name usually has the form pid@host; with no "@" the whole name is
            // returned.
            return ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        } catch (Throwable t) {
            return "0";
        }
    }

    /**
     * Configuration must load first because the log levels and debug flag come from it, and the
     * logger is set up before any SKSJLogger is created here.
     */
    public static void initialize() {
        // CONFIG
        SKSJ_CONFIG.load(CONFIG_XML.toString(), "JDSE Client configuration");
        // Debug mode writes separate log files and leaves standard streams unredirected.
        if (isDebugOn()) {
            SKSJLogger.setSplitLogging(true);
        }
        SKSJLogger.initialize(
            SKSJ_CONFIG.SKS_LOG_LVL.get(),
            SKSJ_CONFIG.FUN_LOG_LVL.get(),
            !isDebugOn());
        // LOG INFO
        SKSJLogger logger = new SKSJLogger(SKSJMount.class);
        // Storage is initialized before its path is logged below.
        SksjXslStorage.initialize(baseDir);
        if (logger.isInfoEnabled()) {
            SKSJApplication.logInfo();
            logger.info("VERSION SKSJ      [%s]", version);
            logger.info("VERSION SKS-LAYER [%s]", Mounter.class.getPackage().getImplementationVersion());
            logger.info("VERSION SKS-GUI   [%s]", UIManager.class.getPackage().getImplementationVersion());
            if (Worker.isDebug()) {
                logger.info("DEBUG ON [%s]", "003");
            }
            logger.info("HOME DIR = [%s]", baseDir);
            logger.info("XSL DIR = [%s]", SksjXslStorage.getPath());
            logger.info("TMP DIR = [%s]", tmpPath.toString());
            printLoggerInfo();
            logger.info("===== **** =====");
        }
    }

    /**
     * A null, non-numeric or zero value gives false, while "2" gives true.
     */
    private static boolean isDebugOn() {
        String lvl = SKSJ_CONFIG.DEBUG.get();
        try {
            return Integer.parseInt(lvl) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Ensures the XSL and tmp subdirectories exist and maps the SKS setup exceptions to their SKSJ
     * counterparts.
     */
    public static void sessionSetup() throws SKSJException {
        try {
            sessionSetup(SksjXslStorage.getXslSubDirName(), TMP_SUB_DIR);
        } catch (SKSException.FailureSetupException ex) {
            throw new SKSJException.FailureSetupException(ex);
        } catch (SKSException.IncorrectSetupException ex) {
            throw new SKSJException.IncorrectSetupException(ex);
        }
    }

    /**
     * Failures to resolve the product directory are ignored; deletion errors are already reported
     * to stderr inside deleteDir.
     */
    public static void sessionCleanup() {
        try {
            sessionCleanup(TMP_SUB_DIR);
        } catch (SKSException.IncorrectSetupException e) {
            // not throws
        }
    }

    public static String getLogDir() {
        return logPath.toString();
    }

    public static String getTmpDir() {
        return tmpPath.toString();
    }

    private static void printLoggerInfo() {
        SKSJLogger.logInfo();
    }

    // **************************************
    //      				SUBDIRECTORIES
    // **************************************
    public static String getSKSJAppletDir() throws SKSException.IncorrectSetupException {
        final String HOME = SystemUtils.isWinOS()
            ? System.getenv("USERPROFILE")
            :         System.getenv("HOME");
        Path homePath = Paths.get(HOME);
        // Missing home and product directories are created on demand, so each call also guarantees
        // they exist.
        if (Files.notExists(homePath)) try {
            Files.createDirectories(homePath);
        } catch (IOException e) {
            throw new SKSException.IncorrectSetupException("HOME dir [" + homePath + "] no exists: " + e.getMessage());
        }
        Path basePath = Paths.get(homePath.toString(), BASE_DIR);
        if (Files.notExists(basePath)) try {
            Files.createDirectories(basePath);
        } catch (IOException e) {
            throw new SKSException.IncorrectSetupException("BASE dir [" + basePath + "] no exists: " + e.getMessage());
        }
        return basePath.toString();
    }

    /**
     * Null selects the libraries folder under the product directory; otherwise the given path is
     * used as is, relative to the working directory if not absolute.
     */
    public static String getLibDir(String libDir) throws SKSException.IncorrectSetupException {
        Path libPath = (libDir == null)
             ? Paths.get(getSKSJAppletDir(), LIB_DIR)
             : Paths.get(libDir);
        if (Files.notExists(libPath)) {
            try {
                Files.createDirectories(libPath);
            } catch (IOException e) {
                throw new SKSException.IncorrectSetupException("LIB dir [" + libPath + "] no exists");
            }
        }
        return libPath.toString();
    }

    public static void sessionSetup(String... dirs)
            throws SKSException.FailureSetupException,
                   SKSException.IncorrectSetupException {
        // ensure base product dir
        getSKSJAppletDir();
        // The product directory is ensured even when no subdirectories are passed.
        if (dirs == null || dirs.length == 0) {
            return;
        }
        SystemIO.STD.out("Session setup " + Arrays.toString(dirs));
        for (String dir : dirs) {
            checkDir(dir);
        }
    }

    public static void sessionCleanup(String... dirs)
            throws SKSException.IncorrectSetupException {
        // ensure base product dir
        getSKSJAppletDir();
        if (dirs == null || dirs.length == 0) {
            return;
        }
        SystemIO.STD.out("Session cleanup " + Arrays.toString(dirs));
        for (String dir : dirs) {
            deleteDir(dir);
        }
    }

    // **************************************
    //      					HELPERS
    // **************************************
    private static void checkDir(String subDir)
            throws SKSException.IncorrectSetupException,
                   SKSException.FailureSetupException {
        if (subDir == null) {
            return;
        }
        // An existing non-directory is thrown as IOException so it is reported with the same
        // failure message as a failed creation.
        Path dir = Paths.get(getSKSJAppletDir(), subDir);
        try {
            if (Files.exists(dir)) {
                if (!Files.isDirectory(dir)) {
                    throw new IOException(String.format("%s isn't a directory", dir));
                }
            } else {
                Files.createDirectories(dir);
            }
        } catch (IOException e) {
            throw new SKSException.FailureSetupException(String.format("Directory creation failed [%s]: %s", subDir, e));
        }
    }

    private static void deleteDir(String subDir) throws SKSException.IncorrectSetupException {
        if (subDir == null) {
            return;
        }
        Path dir = Paths.get(getSKSJAppletDir(), subDir);
        try {
            if (Files.isDirectory(dir)) {
                // Files are deleted as they are visited and each directory after its contents, so
                // the subdirectory itself is removed too; the first IOException stops the walk and
                // is printed to stderr.
                Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        Files.delete(file);
                        return FileVisitResult.CONTINUE;
                    }
                    @Override
                    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                        Files.delete(dir);
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
        } catch (IOException e) {
            SystemIO.STD.err(String.format("Directory deleting failed [%s]: %s", subDir, e));
        }
    }
}

/*
 * Logs three info lines read from system properties: Java vendor, version and home; OS name,
 * version and architecture; and the user name.
 */
package cft.isd.sksj.base;

/**
 * Facts about the running application for the log.
 */
public class SKSJApplication {

	private static SKSJLogger logger = new SKSJLogger(SKSJApplication.class);

	private SKSJApplication() {
	}

	public static void logInfo() {
		logger.info("JAVA [%s %s, %s]", System.getProperty("java.vendor"), System.getProperty("java.version"), System.getProperty("java.home"));
		logger.info("OS   [%s %s, %s]", System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"));
		logger.info("USER [%s]", System.getProperty("user.name"));
	}
}

package cft.isd.sksj.config;

/**
 * Working mode of the client.
 */
public class Worker {

	private Worker() {
	}

	/**
	 * Debug mode: the DEBUG setting is a number above zero.
	 */
	public static boolean isDebug() {
		try {
			return Integer.parseInt(SKSJ_CONFIG.DEBUG.get()) > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}

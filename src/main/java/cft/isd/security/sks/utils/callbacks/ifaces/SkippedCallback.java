package cft.isd.security.sks.utils.callbacks.ifaces;

/**
 * Implemented by callbacks whose handler may mark the operation as aborted.
 */
public interface SkippedCallback {

	/**
	 * Should return the flag indicating the operation must be aborted
	 * 
	 * @return abort flag
	 */
	boolean isSkipped();
}

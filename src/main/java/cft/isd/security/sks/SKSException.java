/*
 * Exception hierarchy for the library, in two branches. Nested classes that extend SKSException
 * are checked and report setup, dependency, internal and fatal failures, so callers of init and
 * similar methods must handle them. Those that extend ProviderException are unchecked and describe
 * operation-level outcomes: user cancellation, missing or unrecoverable keys, wrong passwords, and
 * certificate chain or expiry problems. A catch of SKSException does not catch them.
 */
package cft.isd.security.sks;

import java.security.ProviderException;

@SuppressWarnings("serial")
public class SKSException extends Exception {

	public static class IncorrectSetupException extends SKSException {

		public IncorrectSetupException(String message) {
			super(message);
		}

	}

	public static class FailureSetupException extends SKSException {

		public FailureSetupException(String message) {
			super(message);
		}

		public FailureSetupException(Throwable cause) {
			super(cause);
		}

	}

	public static class IncompatibleDllVersionException extends SKSException {

		public IncompatibleDllVersionException(String message) {
			super(message);
		}

	}

	public static class DownloadAccessDeniedException extends SKSException {

		public DownloadAccessDeniedException(Throwable cause) {
			super(cause);
		}

	}

	public static class InvalidDependenciesException extends SKSException {

		public InvalidDependenciesException(String message) {
			super(message);
		}

	}

	public static class FatalException extends SKSException {

		public FatalException(Throwable cause) {
			super(cause);
		}

	}

	public static class InternalException extends SKSException {

		public InternalException(String message) {
			super(message);
		}

	}

	/**
	 * The no-argument form supplies a fixed message, so callers need not build one.
	 */
	public static class OperationCanceledException extends ProviderException {

		public OperationCanceledException() {
			super("Operation canceled by user");
		}

		public OperationCanceledException(String message) {
			super(message);
		}

	}

	public static class NoKeyException extends ProviderException {

		public NoKeyException(String message) {
			super(message);
		}

	}

	public static class UnrecoveryKeyException extends ProviderException {

		public UnrecoveryKeyException(String message) {
			super(message);
		}

	}

	public static class InvalidPasswordException extends ProviderException {

		public InvalidPasswordException(String message) {
			super(message);
		}

	}

	public static class CertChainBuildException extends ProviderException {

		public CertChainBuildException(String message) {
			super(message);
		}

	}

	public static class CertExpiredException extends ProviderException {

		public CertExpiredException(String message) {
			super(message);
		}

	}

	/**
	 * As with Throwable, the message becomes cause.toString() when the cause is not null, so
	 * cause-only subclasses such as FatalException and DownloadAccessDeniedException still carry a
	 * readable message.
	 */
	public SKSException(Throwable cause) {
		super(cause);
	}

	public SKSException(String message, Throwable cause) {
		super(message, cause);
	}

	public SKSException(String message) {
		super(message);
	}

	public SKSException() {
		super();
	}

}

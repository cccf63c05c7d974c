/*
 * Checked API errors, each carrying a numeric code next to its message. Every nested subclass
 * fixes one code from 1000 to 1032, and no two subclasses share one. Messages are a fixed title,
 * optionally followed by ": " and a detail built by the text helpers. InitFailedAtRuntime is the
 * one unchecked exception here and carries no code.
 */
package cft.isd.sksj.base;

/**
 * Errors of the SKSJ API. Each kind has its own code, which {@link SKSJError} hands to the caller
 * with the text.
 */
@SuppressWarnings("serial")
public class SKSJException extends Exception {

	/**
	 * Fixed at construction. The constructor is protected, so the code is always chosen by a
	 * subclass.
	 */
	private final int code;

	protected SKSJException(int code, String text, Throwable cause) {
		super(text, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * A null detail leaves the title alone; any other detail is appended through its string form.
	 * For example, IncorrectProviderIDException(5) boxes the int, takes this overload and gives
	 * "Incorrect provider id: 5".
	 */
	private static String text(String title, Object detail) {
		return detail == null ? title : title + ": " + detail;
	}

	/**
	 * Calls passing a Throwable pick this overload, because it is more specific than the Object
	 * one. The cause's message is used, or its toString when the message is null. For example, a
	 * NullPointerException without a message gives "Unexpected error:
	 * java.lang.NullPointerException".
	 */
	private static String text(String title, Throwable cause) {
		return cause == null ? title : text(title, cause.getMessage() == null ? cause.toString() : cause.getMessage());
	}

	/**
	 * Thrown by the API object when a job is called after its initialization failed.
	 */
	public static class InitFailedAtRuntime extends RuntimeException {

		/**
		 * Extends RuntimeException, not SKSJException, so it has no code and cannot be passed to
		 * SKSJError.set.
		 */
		public InitFailedAtRuntime() {
			super("Initialization failed");
		}
	}

	public static class OperationCancelledException extends SKSJException {

		public OperationCancelledException() {
			super(1000, "Operation cancelled by user", null);
		}
	}

	/**
	 * All three constructors give code 1001; only the message differs.
	 */
	public static class UnexpectedErrorException extends SKSJException {

		public UnexpectedErrorException() {
			super(1001, "Unexpected error", null);
		}

		public UnexpectedErrorException(String message) {
			super(1001, text("Unexpected error", message), null);
		}

		public UnexpectedErrorException(Throwable cause) {
			super(1001, text("Unexpected error", cause), cause);
		}
	}

	public static class InitFailed extends SKSJException {

		public InitFailed() {
			super(1002, "Initialization failed", null);
		}
	}

	public static class IncorrectSetupException extends SKSJException {

		public IncorrectSetupException(String message) {
			super(1003, text("Incorrect setup", message), null);
		}

		public IncorrectSetupException(Throwable cause) {
			super(1003, text("Incorrect setup", cause), cause);
		}
	}

	public static class FailureSetupException extends SKSJException {

		public FailureSetupException(Throwable cause) {
			super(1004, text("Setup failed", cause), cause);
		}
	}

	public static class IncompatibleDllVersionException extends SKSJException {

		public IncompatibleDllVersionException(Throwable cause) {
			super(1005, text("Incompatible native library version", cause), cause);
		}
	}

	public static class SKSInitException extends SKSJException {

		public SKSInitException(Throwable cause) {
			super(1006, text("SKS initialization failed", cause), cause);
		}
	}

	public static class SKSUnexpectedException extends SKSJException {

		public SKSUnexpectedException(Throwable cause) {
			super(1007, text("SKS unexpected error", cause), cause);
		}
	}

	public static class NativeMessagingException extends SKSJException {

		public NativeMessagingException(String message, Throwable cause) {
			// The message is added first, then the cause. With message "read" and a cause whose
			// message is "EOF", the text is "Native messaging error: read: EOF"; if both are null,
			// only the title remains.
			super(1008, text(text("Native messaging error", message), cause), cause);
		}
	}

	/**
	 * Inside SKSJException, and wherever this nested class is imported, the simple name
	 * IllegalArgumentException means this checked class, not java.lang's. The same holds for
	 * FileNotFoundException, CertificateException, TransformerException and SignatureException
	 * below.
	 */
	public static class IllegalArgumentException extends SKSJException {

		public IllegalArgumentException(String format, Object... args) {
			// The detail is formatted at construction, so a null format or a format that does not
			// match args throws from this constructor instead of building the exception.
			super(1009, text("Illegal argument", String.format(format, args)), null);
		}
	}

	public static class IncorrectOptionException extends SKSJException {

		public IncorrectOptionException(String message) {
			super(1010, text("Incorrect option", message), null);
		}
	}

	public static class IncorrectProviderIDException extends SKSJException {

		public IncorrectProviderIDException(int id) {
			// The int id is boxed to Integer and goes to text(String, Object), so it is always
			// appended, even when it is 0.
			super(1011, text("Incorrect provider id", id), null);
		}
	}

	public static class UnsupportedProviderIDException extends SKSJException {

		public UnsupportedProviderIDException(int id) {
			super(1012, text("Unsupported provider id", id), null);
		}
	}

	public static class InitProviderException extends SKSJException {

		public InitProviderException(String message) {
			super(1013, text("Crypto provider is not initialized", message), null);
		}
	}

	public static class ProviderAttributeTypeException extends SKSJException {

		public ProviderAttributeTypeException() {
			super(1014, "Incorrect provider attribute type", null);
		}
	}

	public static class NoKeyException extends SKSJException {

		public NoKeyException() {
			super(1015, "No private key", null);
		}
	}

	public static class KeyNoExistException extends SKSJException {

		public KeyNoExistException(Throwable cause) {
			super(1016, text("Key does not exist", cause), cause);
		}
	}

	public static class NoCertificateException extends SKSJException {

		public NoCertificateException() {
			super(1017, "No certificate", null);
		}
	}

	public static class CertificateException extends SKSJException {

		public CertificateException(Throwable cause) {
			// Code 1018; NoCertificateException (1017) and CertificateExpiredException (1019)
			// cover the missing and expired cases without a cause.
			super(1018, text("Certificate error", cause), cause);
		}
	}

	public static class CertificateExpiredException extends SKSJException {

		public CertificateExpiredException() {
			super(1019, "Certificate expired", null);
		}
	}

	public static class CertChainValidatorException extends SKSJException {

		public CertChainValidatorException(Throwable cause) {
			super(1020, text("Certificate chain is not valid", cause), cause);
		}
	}

	public static class CardAcceptException extends SKSJException {

		public CardAcceptException(Throwable cause) {
			super(1021, text("Card error", cause), cause);
		}
	}

	public static class AccessDeniedException extends SKSJException {

		public AccessDeniedException(Throwable cause) {
			super(1022, text("Access denied", cause), cause);
		}
	}

	public static class FileNotFoundException extends SKSJException {

		public FileNotFoundException(String message) {
			super(1023, text("File not found", message), null);
		}
	}

	public static class NoDocumentException extends SKSJException {

		public NoDocumentException() {
			super(1024, "No document", null);
		}
	}

	public static class NoDocumentTypeException extends SKSJException {

		public NoDocumentTypeException() {
			super(1025, "Unknown document type", null);
		}
	}

	public static class NoSignatureException extends SKSJException {

		public NoSignatureException() {
			super(1026, "No signature", null);
		}
	}

	/**
	 * Both forms share code 1027: one takes a text detail, the other derives the detail from the
	 * cause.
	 */
	public static class XMLParseException extends SKSJException {

		public XMLParseException(String message) {
			super(1027, text("XML parse error", message), null);
		}

		public XMLParseException(Throwable cause) {
			super(1027, text("XML parse error", cause), cause);
		}
	}

	public static class TransformerException extends SKSJException {

		public TransformerException(Throwable cause) {
			super(1028, text("Transformation error", cause), cause);
		}
	}

	public static class SignatureException extends SKSJException {

		public SignatureException(Throwable cause) {
			super(1029, text("Signature error", cause), cause);
		}
	}

	public static class VerifySignatureException extends SKSJException {

		public VerifySignatureException(Throwable cause) {
			super(1030, text("Signature is not valid", cause), cause);
		}
	}

	public static class VerifyHashException extends SKSJException {

		public VerifyHashException(String message) {
			super(1031, text("Hash is not valid", message), null);
		}
	}

	public static class ManifestVerifyException extends SKSJException {

		public ManifestVerifyException() {
			super(1032, "Manifest is not valid", null);
		}
	}
}

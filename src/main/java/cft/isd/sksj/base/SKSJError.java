package cft.isd.sksj.base;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The last error of the SKSJ API, kept until it is reset. An instance is a snapshot of it, as the
 * messaging host sends it in an error reply.
 */
@XmlRootElement(name = "error")
@XmlAccessorType(XmlAccessType.FIELD)
public class SKSJError {

	private static SKSJLogger logger = new SKSJLogger(SKSJError.class);

	private static long lastCode = 0;
	private static String lastText = "";

	private long code;
	private String text;

	public SKSJError() {
		this.code = getCode();
		this.text = getText();
	}

	public static synchronized void set(SKSJException ex) {
		lastCode = ex.getCode();
		lastText = ex.getMessage();
		logger.error(String.format("error %d: %s", lastCode, lastText), ex);
	}

	public static synchronized long getCode() {
		return lastCode;
	}

	public static synchronized String getText() {
		return lastText;
	}

	public static synchronized void reset() {
		lastCode = 0;
		lastText = "";
	}
}

/*
 * Runs a native-messaging host that reads length-prefixed UTF-8 JSON requests from standard input
 * and writes JSON replies to standard output, using the same framing in both directions. main
 * calls init, then loop until input ends, then destroy. Each request is turned into an SKSJMethod,
 * invoked on the shared static sksj object, and answered with either an SKSJResult or an
 * SKSJError. Failures are reported through the global SKSJError code rather than thrown, so handle
 * reads that code after every call to choose the reply.
 */
package cft.isd.sksj.host;

import cft.isd.sksj.base.SKSJError;
import cft.isd.sksj.base.SKSJException;
import cft.isd.sksj.base.SKSJLogger;
import cft.isd.sksj.core.SKSJObject;
import cft.isd.tools.json.Converter;
import cft.isd.tools.json.SKSJMethod;
import cft.isd.tools.json.SKSJResult;
import cft.isd.tools.logging.SystemIO;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.xml.bind.JAXBException;

public class SKSJNativeMessenger {

	private static SKSJLogger log = new SKSJLogger(SKSJNativeMessenger.class);
	/**
	 * Created by init and used by handle and destroy, so those must only run after init.
	 */
	private static SKSJObject sksj;

	private static final String NATIVE_MESSAGING_ENCODING = "UTF-8";
	/**
	 * Each message is preceded by a 4-byte int in the host's native byte order that gives the
	 * payload size in bytes.
	 */
	private static final int NATIVE_MESSAGING_PRECEDED_BYTES = 4;

	public static void init() {

		SystemIO.redirect();

		sksj = new SKSJObject();
		sksj.init();

		// A non-zero code here means init failed; the error is sent once, unprompted, and the loop
		// still starts and serves requests.
		if (SKSJError.getCode() != 0) {
			sendMessage(Converter.toJSON(new SKSJError()));
		}

	}

	public static void destroy() {
		sksj.destroy();
	}

	private static void sendMessage(String json) {

		if (log.isTraceEnabled()) {
			log.trace("JSON >>> " + json);
		}

		try {
			byte[] data = json.getBytes(NATIVE_MESSAGING_ENCODING);
			// Example: the payload "{}" is 2 bytes, so on a little-endian host the prefix is 02 00
			// 00 00.
			byte[] dataLength = ByteBuffer.allocate(NATIVE_MESSAGING_PRECEDED_BYTES).order(ByteOrder.nativeOrder()).putInt(data.length).array();

			System.out.write(dataLength);
			System.out.write(data);
			// Flushing pushes the whole frame out now; the peer waits for the announced byte
			// count.
			System.out.flush();
		} catch (Throwable t) {
			// A failed write is only recorded in SKSJError; nothing is retried or rethrown, so
			// loop keeps running.
			SKSJError.set(new SKSJException.NativeMessagingException("Exception while send json message", t));
		}

	}

	private static void handle(String json) {

		if (log.isTraceEnabled()) {
			log.trace("JSON <<< " + json);
		}

		try {

			SKSJMethod sksjMethod = Converter.toSKSJMethod(json);

			Object result = sksjMethod.invoke(sksj);

			// Invoked methods signal failure by setting SKSJError rather than throwing, so the
			// code is checked after the call to pick the reply type.
			if (SKSJError.getCode() == 0) {
				sendMessage(Converter.toJSON(new SKSJResult(result)));
			} else {
				sendMessage(Converter.toJSON(new SKSJError()));
			}

		} catch (JAXBException t) {
			SKSJError.set(new SKSJException.NativeMessagingException("Exception while handle message", t));
			sendMessage(Converter.toJSON(new SKSJError()));
		} catch (NoSuchMethodException t) {
			SKSJError.set(new SKSJException.NativeMessagingException("NoSuchMethodException", t));
			sendMessage(Converter.toJSON(new SKSJError()));
		} catch (InvocationTargetException t) {
			SKSJError.set(new SKSJException.NativeMessagingException("InvocationTargetException", t));
			sendMessage(Converter.toJSON(new SKSJError()));
		} catch (IllegalAccessException t) {
			SKSJError.set(new SKSJException.NativeMessagingException("IllegalAccessException", t));
			sendMessage(Converter.toJSON(new SKSJError()));
		} catch (Throwable t) {

			// An InitFailedAtRuntime cause is reported as InitFailed; every other unexpected
			// throwable becomes UnexpectedErrorException.
			if (t.getCause() instanceof SKSJException.InitFailedAtRuntime)
				SKSJError.set(new SKSJException.InitFailed());
			else
				SKSJError.set(new SKSJException.UnexpectedErrorException(t));

			sendMessage(Converter.toJSON(new SKSJError()));
		}

	}

	private static void loop() {

		byte[] textLengthBytes = new byte[NATIVE_MESSAGING_PRECEDED_BYTES];

		while (true) {
			try {

				int bytesRead = System.in.read(textLengthBytes, 0, NATIVE_MESSAGING_PRECEDED_BYTES);

				// End of input at a frame boundary is the normal shutdown path, which lets main
				// run destroy.
				if (bytesRead == -1) {
					break;
				}

				// a single read may return only part of the prefix, so read the rest of it
				while (bytesRead < NATIVE_MESSAGING_PRECEDED_BYTES) {
					int count = System.in.read(textLengthBytes, bytesRead, NATIVE_MESSAGING_PRECEDED_BYTES - bytesRead);
					if (count == -1) {
						throw new Exception(String.format("Get %d prefix bytes, but expected %d bytes", bytesRead, NATIVE_MESSAGING_PRECEDED_BYTES));
					}
					bytesRead += count;
				}

				// Example: bytes 10 00 00 00 on a little-endian host give a length of 16.
				int textLength = ByteBuffer.wrap(textLengthBytes).order(ByteOrder.nativeOrder()).getInt();

				// A set top bit in the prefix gives a negative int, which is rejected before any
				// body is read.
				if (textLength < 0) {
					throw new Exception(String.format("Invalid message length %d", textLength));
				}

				ByteArrayOutputStream textBytes = new ByteArrayOutputStream();
				// The body is read in chunks of at most 8192 bytes; a 10000-byte message takes one
				// read of 8192 and then 1808.
				byte[] buffer = new byte[8192];

				// a single read may return only part of the message, so read until it is complete or the stream ends
				bytesRead = 0;
				while (bytesRead < textLength) {
					int count = System.in.read(buffer, 0, Math.min(buffer.length, textLength - bytesRead));
					if (count == -1) {
						break;
					}
					textBytes.write(buffer, 0, count);
					bytesRead += count;
				}

				// Reached when input ends partway through the body, so a truncated message is
				// never passed to handle.
				if (bytesRead != textLength) {
					throw new Exception(String.format("Get %d bytes, but expected %d bytes", bytesRead, textLength));
				}

				String json = new String(textBytes.toByteArray(), NATIVE_MESSAGING_ENCODING);

				handle(json);

			} catch (Throwable t) {
				// Framing errors are only recorded; no reply is sent for them and the loop goes on
				// to the next read.
				SKSJError.set(new SKSJException.NativeMessagingException("Exception while received message", t));
			}
		}

	}

	public static void main(String[] args) {

		init();
		loop();
		destroy();

		// Exits with status 0 whatever errors were recorded during the session.
		System.exit(0);
	}

}

/*
 * Drives the single in-JVM host that Host starts on first use, so these tests share one host and
 * its state: the stored error, the language and the config file under HOME. Replies are compared
 * as JSON text: {} for success with no value, {"result":...} for a value, {"code":...,"text":...}
 * for an error.
 */
package cft.isd.sksj.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

/**
 * The host's requests and replies, as the browser frames them.
 */
public class HostTest {

    @Test
    public void versionsAndErrors() throws Exception {
        assertEquals("{\"result\":{\"type\":\"string\",\"value\":\"1.0-SNAPSHOT\"}}", Host.call("getProductVersion"));
        // Only the type is checked here, not the value.
        assertTrue(Host.call("getVersion").startsWith("{\"result\":{\"type\":\"string\""));
        // a failed job leaves its error until reset; a job that succeeds starts afresh
        assertEquals("{\"code\":1010,\"text\":\"Incorrect option: sha3\"}", Host.call("setHashAlgorithm", "sha3"));
        // getErrCode answers with the same error text the failing call returned.
        assertEquals("{\"code\":1010,\"text\":\"Incorrect option: sha3\"}", Host.call("getErrCode"));
        assertEquals("{}", Host.call("resetError"));
        // Once reset, the error code is a long 0.
        assertEquals("{\"result\":{\"type\":\"long\",\"value\":0}}", Host.call("getErrCode"));
        assertEquals("{}", Host.call("setHashAlgorithm", "sha1"));
    }

    @Test
    public void methodsByNameAndArgumentTypes() throws Exception {
        assertTrue(Host.call("nope").startsWith("{\"code\":1008,\"text\":\"Native messaging error: NoSuchMethodException"));
        // The Integer argument is sent with type int, and no setHashAlgorithm takes one, so the
        // argument types take part in choosing the method.
        assertTrue(Host.call("setHashAlgorithm", 1).contains("NoSuchMethodException"));
        // the two createSignatureEx forms: the int one knows CLEAR_QUERY, the String one doesn't
        assertEquals("{}", Host.call("createSignatureEx", "clear_query", "", 0));
        assertEquals("{\"code\":1010,\"text\":\"Incorrect option: clear_query\"}", Host.call("createSignatureEx", "clear_query", "", ""));
        // This clears the 1010 error left by the line above.
        assertTrue(Host.call("resetError").equals("{}"));
    }

    @Test
    public void badFramesAreSkipped() throws Exception {
        // Four 0xFF bytes read as a length of -1 in either byte order.
        Host.send(new byte[]{-1, -1, -1, -1});
        Host.send(Host.frame("{not json"));
        // Only one reply is read for the two bad frames; getProductVersion below must get the
        // version, so the host may answer them at most once.
        assertTrue(Host.read().startsWith("{\"code\":1008,\"text\":\"Native messaging error: Exception while handle message"));
        assertEquals("{\"result\":{\"type\":\"string\",\"value\":\"1.0-SNAPSHOT\"}}", Host.call("getProductVersion"));
    }

    @Test
    public void aLengthPrefixMayArriveInParts() throws Exception {
        // a request of 256 bytes or more, its first length byte sent alone to a host that waits
        Host.call("resetError");
        // %300s adds 300 spaces, giving a body of 342 bytes, so two bytes of the length prefix are
        // nonzero.
        byte[] frame = Host.frame(String.format("{\"method\":\"getProductVersion\",%300s\"params\":[]}", ""));
        Host.send(Arrays.copyOf(frame, 1));
        // This gives the host time to read the lone byte and block waiting for the rest.
        Thread.sleep(500);
        Host.send(Arrays.copyOfRange(frame, 1, frame.length));
        // read rather than call, since the request went out through send.
        assertEquals("{\"result\":{\"type\":\"string\",\"value\":\"1.0-SNAPSHOT\"}}", Host.read());
    }

    @Test
    public void languageAndLogLevelsAreKept() throws Exception {
        assertEquals("{}", Host.call("setLanguage", "en"));
        assertEquals("{\"result\":{\"type\":\"string\",\"value\":\"en\"}}", Host.call("getLanguage"));
        assertEquals("{}", Host.call("setLogLevel4SKS", "WARN"));
        assertEquals("{}", Host.call("setLogLevel4FUN", "2"));
        // The host keeps these settings in config.xml under the test HOME.
        String config = new String(Files.readAllBytes(Paths.get(System.getenv("HOME"), ".sksj", ".applet", "config.xml")), StandardCharsets.UTF_8);
        assertTrue(config, config.contains("<entry key=\"LANGUAGE\">en</entry>") && config.contains("<entry key=\"SKS_LOG_LVL\">WARN</entry>")
                && config.contains("<entry key=\"FUN_LOG_LVL\">2</entry>"));
        // This puts the language back to ru for later tests.
        assertEquals("{}", Host.call("setLanguage", "ru"));
    }
}

/*
 * Runs the built host as its own java process, with a new HOME that holds the install's
 * product.properties, and talks to it over the process's standard streams. One whole framed
 * getVersion request is written, then only the first ten bytes of a second frame, then the input
 * is closed, so the host's input ends in the middle of a message. The test expects exactly one
 * reply, then end of stream, then exit code 0.
 */
package cft.isd.sksj.host;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The built program, started the README's way with its own HOME: it answers, and ends with 0 at
 * the end of its input, even in the middle of a message.
 */
public class HostIT {

    @Test
    public void startsAnswersAndEnds() throws Exception {
        Path home = Files.createTempDirectory("home");
        Path base = Files.createDirectories(home.resolve(".sksj/.applet"));
        // The host reads product.properties from HOME/.sksj/.applet, the same place Host.start
        // fills for the in-JVM host.
        Files.copy(Paths.get("target/install/product.properties"), base.resolve("product.properties"));
        List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
        // Each --add-exports lets classpath code reach one JDK-internal package.
        for (String p : new String[]{"java.base/sun.security.pkcs", "java.base/sun.security.util", "java.base/sun.net.www.protocol.https",
                "java.xml/com.sun.org.apache.xpath.internal"}) {
            cmd.addAll(Arrays.asList("--add-exports", p + "=ALL-UNNAMED"));
        }
        // security.jar comes first, then the dependency list from classpath.txt, trimmed of its
        // trailing newline.
        String classpath = "target/security.jar" + File.pathSeparator + new String(Files.readAllBytes(Paths.get("target/classpath.txt"))).trim();
        cmd.addAll(Arrays.asList("-cp", classpath, "cft.isd.sksj.host.SKSJNativeMessenger"));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT);
        pb.environment().put("HOME", home.toString());
        Process p = pb.start();

        OutputStream in = p.getOutputStream();
        in.write(Host.frame("{\"method\":\"getVersion\"}"));
        // The frame of {"method":"getVersion"} is 4 length bytes plus 23 body bytes; keeping 10
        // sends the whole prefix and only 6 body bytes.
        in.write(Arrays.copyOf(Host.frame("{\"method\":\"getVersion\"}"), 10));
        in.close();
        DataInputStream out = new DataInputStream(p.getInputStream());
        assertEquals("{\"result\":{\"type\":\"string\",\"value\":\"1.0-SNAPSHOT\"}}", Host.read(out));
        // -1 means the host wrote nothing for the cut-off message before closing its output.
        assertEquals(-1, out.read());
        p.waitFor(60, TimeUnit.SECONDS);
        // exitValue throws if the process is still running after the 60-second wait, which also
        // fails the test.
        assertEquals(0, p.exitValue());
    }
}

package cft.isd.sksj.host;

import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The browser's side for tests: starts the messaging host once in this JVM (HOME is the build's
 * test home, set by surefire) on piped standard input and output, frames requests and reads the
 * framed replies.
 */
public final class Host {

    private static OutputStream requests;
    private static final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

    private Host() {
    }

    private static synchronized void start() throws IOException {
        if (requests != null) {
            return;
        }
        Path home = Paths.get(System.getenv("HOME"), ".sksj", ".applet");
        Files.createDirectories(home);
        Files.copy(Paths.get("target", "install", "product.properties"), home.resolve("product.properties"), StandardCopyOption.REPLACE_EXISTING);
        PipedInputStream in = new PipedInputStream(1 << 20);
        requests = new PipedOutputStream(in);
        PipedInputStream out = new PipedInputStream(1 << 20);
        System.setIn(in);
        System.setOut(new PrintStream(new PipedOutputStream(out), true));
        Thread host = new Thread(() -> SKSJNativeMessenger.main(new String[0]), "host");
        host.setDaemon(true);
        host.start();
        // One thread reads every reply: a pipe refuses the host's write once the thread that read
        // from it last has ended, as a test's thread does, and the reply would be lost.
        Thread reader = new Thread(() -> {
            DataInputStream framed = new DataInputStream(out);
            try {
                while (true) {
                    replies.put(read(framed));
                }
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }, "replies");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Sends raw bytes as they are, framing included.
     */
    public static synchronized void send(byte[] bytes) throws IOException {
        start();
        requests.write(bytes);
        requests.flush();
    }

    public static byte[] frame(String json) {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(4 + data.length).order(ByteOrder.nativeOrder()).putInt(data.length).put(data).array();
    }

    public static synchronized String read() throws IOException {
        try {
            return replies.take();
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
    }

    /**
     * One framed message of a stream.
     */
    public static String read(DataInputStream in) throws IOException {
        byte[] length = new byte[4];
        in.readFully(length);
        byte[] data = new byte[ByteBuffer.wrap(length).order(ByteOrder.nativeOrder()).getInt()];
        in.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * One request and its reply. Arguments are typed by their Java class: String, Integer, Long,
     * Boolean.
     */
    public static synchronized String call(String method, Object... params) throws IOException {
        StringBuilder json = new StringBuilder("{\"method\":\"").append(method).append("\",\"params\":[");
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            String type = p instanceof Integer ? "int" : p instanceof Long ? "long" : p instanceof Boolean ? "boolean" : "string";
            json.append(i > 0 ? "," : "").append("{\"type\":\"").append(type).append("\",\"value\":")
                .append(p == null ? "null" : "\"" + p.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"").append('}');
        }
        send(frame(json.append("]}").toString()));
        return read();
    }

    /**
     * The text of a string result: the reply must be one.
     */
    public static String value(String reply) {
        assertTrue(reply, reply.startsWith("{\"result\":{\"type\":\"string\",\"value\":\"") && reply.endsWith("\"}}"));
        return unescape(reply.substring(36, reply.length() - 3));
    }

    /**
     * A string of a reply with its escapes undone.
     */
    public static String unescape(String json) {
        return json.replace("\\\"", "\"").replace("\\/", "/").replace("\\n", "\n");
    }

    /**
     * The reply of a result of this type and value.
     */
    public static String result(String type, Object value) {
        return "{\"result\":{\"type\":\"" + type + "\",\"value\":" + (value instanceof String ? "\"" + value + "\"" : value) + "}}";
    }
}

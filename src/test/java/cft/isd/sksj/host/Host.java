package cft.isd.sksj.host;

import java.io.DataInputStream;
import java.io.IOException;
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

/**
 * The browser's side for tests: starts the messaging host once in this JVM (HOME is the build's
 * test home, set by surefire) on piped standard input and output, frames requests and reads the
 * framed replies.
 */
public final class Host {

    private static OutputStream requests;
    private static DataInputStream replies;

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
        replies = new DataInputStream(out);
        System.setIn(in);
        System.setOut(new PrintStream(new PipedOutputStream(out), true));
        Thread host = new Thread(() -> SKSJNativeMessenger.main(new String[0]), "host");
        host.setDaemon(true);
        host.start();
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
        byte[] length = new byte[4];
        replies.readFully(length);
        byte[] data = new byte[ByteBuffer.wrap(length).order(ByteOrder.nativeOrder()).getInt()];
        replies.readFully(data);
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
}

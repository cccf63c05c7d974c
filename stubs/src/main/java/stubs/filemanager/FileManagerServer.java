/*
 * Stand-in for the attachment file manager server that FileManagerClient talks to: a small HTTP
 * server on loopback that keeps posted files in memory and serves them back. Tests and tries start
 * it and give its address to the program as the TRNMOD setting; the program never starts it.
 */
package stubs.filemanager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * POST {url}?localURI=name stores the body under a new id and replies with {url}/id?localURI=name;
 * POST {url}?recover=uri stores it under the last path segment of that uri; GET {url}/id serves a
 * stored file, or 404.
 */
public class FileManagerServer implements AutoCloseable {

    private static final String PATH = "/files";

    private final HttpServer server;

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /**
     * Port 0 takes a free port.
     */
    public FileManagerServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /**
     * The upload address: the value of the TRNMOD setting.
     */
    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + PATH;
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        byte[] reply;
        if ("POST".equals(exchange.getRequestMethod())) {
            String id = UUID.randomUUID().toString();
            String name = "";
            for (String parameter : String.valueOf(uri.getRawQuery()).split("&")) {
                if (parameter.startsWith("localURI="))
                    name = "?" + parameter;
                else if (parameter.startsWith("recover=")) {
                    String path = URI.create(URLDecoder.decode(parameter.substring(8), StandardCharsets.UTF_8)).getPath();
                    id = path.substring(path.lastIndexOf('/') + 1);
                }
            }
            files.put(id, exchange.getRequestBody().readAllBytes());
            reply = (getUrl() + "/" + id + name).getBytes(StandardCharsets.UTF_8);
        } else
            reply = files.get(uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1));
        exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null || reply.length == 0 ? -1 : reply.length);
        if (reply != null)
            exchange.getResponseBody().write(reply);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Starts the server for a try, on the port given or a free one, and prints its address.
     */
    public static void main(String[] args) throws IOException {
        System.out.println(new FileManagerServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).getUrl());
    }
}

package cft.isd.sksj.xml.signature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Client of the attachment file manager, whose address is the TRNMOD setting. A file is posted as
 * the request body, with its name in the localURI parameter encoded in windows-1251 (as
 * DseFileResolver decodes it); the reply is the URI the file is downloaded from.
 */
public class FileManagerClient {

    public URLConnection openDownloadConnection(URL url) throws IOException {
        URLConnection con = url.openConnection();
        con.setUseCaches(false);
        return con;
    }

    /**
     * Whether the URL lies on the file manager at the given address: the same protocol, host and
     * port.
     */
    public static boolean isOnFileManager(URL url, String fileManagerUrl) {
        try {
            URL fileManager = new URL(fileManagerUrl);
            return url.getProtocol().equalsIgnoreCase(fileManager.getProtocol()) && url.getHost().equalsIgnoreCase(fileManager.getHost())
                    && (url.getPort() < 0 ? url.getDefaultPort() : url.getPort()) == (fileManager.getPort() < 0 ? fileManager.getDefaultPort() : fileManager.getPort());
        } catch (MalformedURLException ex) {
            return false;
        }
    }

    /**
     * Returns the file's download URI.
     */
    public String post(File file, String url, String originalName) throws IOException {
        return send(file, url, "localURI=" + URLEncoder.encode(originalName, "windows-1251"));
    }

    /**
     * Posts the file again under the URI it had, for a file manager that has lost it.
     */
    public void recover(File file, String url, String originalUri) throws IOException {
        send(file, url, "recover=" + URLEncoder.encode(originalUri, "UTF-8"));
    }

    private String send(File file, String url, String parameter) throws IOException {
        URL target = new URL(url + (url.indexOf('?') < 0 ? '?' : '&') + parameter);
        HttpURLConnection con = (HttpURLConnection) target.openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/octet-stream");
        con.setFixedLengthStreamingMode(file.length());
        try (OutputStream os = con.getOutputStream()) {
            Files.copy(file.toPath(), os);
        }
        try (InputStream is = con.getInputStream()) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }
}

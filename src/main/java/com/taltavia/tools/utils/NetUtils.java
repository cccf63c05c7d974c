/*
 * Sends a request body over a URL connection and returns the whole response as a String.
 * handleConnection always writes the body, with UTF-8 in its three-argument form. It sets
 * Content-Length and Content-Type only for HTTP connections and decodes the reply with the same
 * encoding. handleHttpConnection picks POST or GET from the two constants and writes the body only
 * for POST. initProtocols adds URL handler packages and the SSL provider once, guarded by a static
 * flag.
 */
package com.taltavia.tools.utils;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.Security;

/**
 * Утилитный класс, предназначенный для работы с сетевыми коннекшинами
 */
public class NetUtils {
	/**
	 * The flag is set only at the end of initProtocols, so a run that throws before then is
	 * repeated on the next call.
	 */
	private static boolean initProtocols = false;

	public static final int POST_METHOD = 101;
	public static final int GET_METHOD = 102;
	
    public static String handleConnection(URL url,
					  String req,
					  String contentType) throws IOException {

	return handleConnection(url, req, contentType, "UTF-8");
    }

	public static String handleHttpConnection(URL url, 
			  String req,
			  int method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		
		// Content-Length is the character count of req and is set for GET as well as POST.
		connection.setRequestProperty(
			"Content-Length", ""+req.length());
		if (method == POST_METHOD) {
			connection.setRequestMethod("POST");			
		} else if (method == GET_METHOD) {
			connection.setRequestMethod("GET");
		} else {
			throw new UnsupportedOperationException("Undefined method");
		}
		OutputStreamWriter os = null;
		InputStream is = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
		if (method == POST_METHOD) {
			connection.setDoOutput(true);
			os = new OutputStreamWriter(
				new BufferedOutputStream(connection.getOutputStream()));

		// The writer uses the platform default charset, and a CRLF follows the body.
		os.write(req+"\r\n");
		os.flush();
		}
		
		is = connection.getInputStream();
		
		byte[] pod = new byte[4096];
	
		int i;
		while ( (i=is.read(pod)) != -1 ){
				baos.write(pod, 0, i);
		}
		} catch (IOException e) {
			// On an I/O failure the connection is disconnected before the exception is rethrown.
			// The input is closed before the output, and the output is still closed if closing the
			// input fails.
			connection.disconnect();
			throw e;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} finally {
				if (os != null) {
					os.close();
				}
			}
		}
	
		// Response bytes are decoded with the platform default charset, unlike handleConnection.
		return new String(baos.toByteArray());
	}

    public static String handleConnection(URL url,
					  String req,
					  String contentType,
					  String encoding) throws IOException {
	
	URLConnection conn = url.openConnection();
	if ( conn instanceof HttpURLConnection ){
	    ((HttpURLConnection)conn).setRequestProperty("Content-Length", ""+req.length());
	    ((HttpURLConnection)conn).setRequestProperty("Content-Type", contentType);
	}
	conn.setDoOutput( true );
	
	// The output stream is opened before the try, so a failure to connect leaves nothing to close.
	OutputStreamWriter os = new OutputStreamWriter( new BufferedOutputStream( conn.getOutputStream()), encoding );
	InputStream is = null;
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	try {

	os.write( req + "\r\n" );
	os.flush();
	
	is = conn.getInputStream();
	
	byte[] pod = new byte[4096];
	
	int i;
	while ( (i=is.read( pod )) != -1 ){
	    baos.write( pod, 0, i );
	}
	} finally {
	    try {
		if ( is != null ){
		    is.close();
		}
	    } finally {
		os.close();
	    }
	}
	
	// The reply is decoded with the same encoding used for the request, for example UTF-8 in the
	// three-argument form.
	return new String( baos.toByteArray(), encoding );
    }
    
    /**
     * Runs once per JVM. If com.taltavia.protocol is missing, the whole handler package list is
     * replaced by the two packages below.
     */
    public static void initProtocols() {
        if ( initProtocols ) {
            return;
        }
        String pkgs = System.getProperty("java.protocol.handler.pkgs", "");
        // indexOf checks for a substring, so an existing list containing com.taltavia.protocol
        // anywhere is left as it is.
        if ( pkgs.indexOf("com.taltavia.protocol") < 0 ) {
            System.setProperty("java.protocol.handler.pkgs","com.taltavia.protocol|com.sun.net.ssl.internal.www.protocol");
        }
        if (Security.getProvider("com.sun.net.ssl.internal.ssl.Provider") == null) {
            Security.addProvider(new Provider());
        }
        System.out.println("Network protocols was initialized successfully.");
        initProtocols = true;
    }

    public static String classVersion() {
	return "$Id: NetUtils.java,v 1.8 2007/06/06 09:50:40 asmith Exp $";
    }
}

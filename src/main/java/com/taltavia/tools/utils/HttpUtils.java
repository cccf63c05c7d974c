package com.taltavia.tools.utils;

import com.taltavia.tools.beans.http.AuthBean;
import com.taltavia.tools.beans.http.HttpBean;
import com.taltavia.tools.beans.http.SslBean;
import com.taltavia.tools.protocol.CustomPostMethod;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

/**
 * Class that actually provides implementaion of various HTTP interaction operations.
 * This is core() for http protocol worker, providing means to generate specific http
 * requests based on given properties and requested protocol (http/https). <br>
 * 
 * Methods handleHttp() and handleHttps() can be used for 'single-entry' interaction,
 * where everything (client, request, authentication, proxy.. etc) is given in one shout.
 * <br>
 * 
 * Operations are:
 * <ul>
 * <li> handleHttp(HttpBean) - full process for plain HTTP
 * <li> handleHttps(SslBean) - full process for SSL HTTP
 * <li> prepareClient(HttpBean) - create client configured with proxy and timeouts
 * </ul>
 */

public class HttpUtils {

	/**
	 * Method names are matched with equalsIgnoreCase in prepareMethod, so "post" or "Get" select
	 * the same branch as these constants.
	 */
	public static final String PROTOCOL_HTTPS = "https";
	public static final String METHOD_POST = "POST";
	public static final String METHOD_CUSTOM_POST = "CUSTOM_POST";
	public static final String METHOD_GET = "GET";


	/**
	 * Simplest way to get HttpContent from given bean available. If proper
	 * properties available, sending custom raw-xml POST data will be available as well.
	 * 
	 * @param httpRequest HttpBean with all properties
	 * @return trimmed response body, or null if there is none
	 * @throws IOException on any network error occurs
	 */
	public static String handleHttp(HttpBean httpRequest) throws IOException {

		// Every call builds its own client, so credentials, proxy and preemptive flags set for one
		// request do not carry over to another.
		HttpClient client = prepareClient(httpRequest);

		return processLocal(httpRequest, client);

	}


	/**
	 * Handle complete https process (GET | POST, ssl, auth, proxy, etc...) in one shout!
	 * 
	 * @param sslRequest https related properties
	 * @return trimmed response body, or null if there is none
	 * @throws IOException on any network error occurs
	 */
	public static String handleHttps(SslBean sslRequest) throws IOException {

		HttpClient client = prepareClient(sslRequest);
		
		// The socket factory depends on the bean's SSL access settings, so it is built again on
		// every call.
		ProtocolSocketFactory protocol = 
			SslUtils.getProtocolSocketFactory(sslRequest.getSslAccess());
		// 443 is only the protocol's default port, used when no port is given; the host
		// configuration below carries the bean's own port.
		Protocol httpsProtocol = new Protocol(PROTOCOL_HTTPS, protocol, 443);

		// This replaces the static "https" registration in Protocol, so it also affects other
		// clients in the same JVM that resolve "https" afterwards.
		Protocol.registerProtocol(PROTOCOL_HTTPS, httpsProtocol);

		// set client https properties
		client.getHostConfiguration().setHost(
			sslRequest.getHost(), sslRequest.getPort(), httpsProtocol);

		return processLocal(sslRequest, client);

	} // end handleHttps()


	/**
	 * Method to prepare client, configured for transmitting with http/https protocol, to
	 * perform one or more requests. 
	 * 
	 * @param httpRequest properties
	 * @return new client object
	 * @throws IOException 
	 */
	public static HttpClient prepareClient(HttpBean httpRequest) throws IOException {

		HttpClient client = new HttpClient();

		if (httpRequest.getProxyHost() != null) {

			// Preemptive auth is set here only when a proxy is used; processLocal sets it again
			// when server credentials are given.
			if ("yes".equals(httpRequest.getAuthPreemptive()))
				client.getParams().setAuthenticationPreemptive(true);

			// 3128 is used when no proxy port is given; a non-numeric port makes parseInt throw
			// NumberFormatException.
			int port = 3128;
			if (httpRequest.getProxyPort() != null) {
				port = Integer.parseInt(httpRequest.getProxyPort());
			}

			// set proxy credentials, if available
			if (httpRequest.getProxyUser() != null) {

				// The same proxy user is registered twice: as proxy credentials for any scope, and
				// as host credentials scoped to the proxy host and port.
				HttpState state = client.getState();

				// set proxy credentials
				state.setProxyCredentials(AuthScope.ANY, 
					new UsernamePasswordCredentials(
						httpRequest.getProxyUser(), httpRequest.getProxyPwd()));

				// set client auth scope
				client.getState().setCredentials(
					new AuthScope(
						httpRequest.getProxyHost(), port, AuthScope.ANY_REALM), 
					new UsernamePasswordCredentials(
						httpRequest.getProxyUser(), httpRequest.getProxyPwd()));
			}

			// set proxy address and port
			client.getHostConfiguration().setProxy(httpRequest.getProxyHost(), port);
		}

		// set connection timeouts
		client.getHttpConnectionManager().getParams().setSoTimeout(
			httpRequest.getNoDataTimeout());
		// Both timeouts are in milliseconds, and 0 means wait without limit.
		client.getHttpConnectionManager().getParams().setConnectionTimeout(
			httpRequest.getConnectionTimeout());

		return client;
	}


	/**
	 * Template method for http/https cases.
	 * 
	 * @param httpBean request properties
	 * @param client prepared client
	 * @return trimmed response body, or null if there is none
	 * @throws IOException on network error or non-200 response status
	 */
	private static String processLocal(HttpBean httpBean, HttpClient client) throws IOException {

		// Stays null if prepareMethod throws, so the finally block releases only a connection that
		// was really created.
		HttpMethod method = null;

		try {

			method = prepareMethod(httpBean);

			// This runs after prepareMethod, so it replaces any Content-Type that came from the
			// bean's header list.
			if (StringUtils.isNotBlank(httpBean.getRequestContentType()))
				method.setRequestHeader("Content-Type", httpBean.getRequestContentType());

			// set credentials, if available
			if (httpBean.getAuth() != null) {

				AuthBean authBean = httpBean.getAuth();

				Credentials cred = null;

				// Only the exact lowercase "ntlm" picks NTLM; any other value, null included,
				// falls back to username/password credentials.
				if ("ntlm".equals(authBean.getAuthType()))
					cred = new NTCredentials(
						authBean.getUserName(), 
						authBean.getPassword(), 
						authBean.getHost(),
						authBean.getDomain());
				else
					cred = new UsernamePasswordCredentials(
						authBean.getUserName(), 
						authBean.getPassword());

				client.getState().setCredentials(
					new AuthScope(
						httpBean.getUrl().getHost(), httpBean.getUrl().getPort(), AuthScope.ANY_REALM), cred);

				if ("yes".equals(httpBean.getAuthPreemptive()))
					client.getParams().setAuthenticationPreemptive(true);
			}


			// set retry handler, if tries count is given
			if (httpBean.getTries() != -1) {
				// -1 leaves the client's default retry handler; false means a request that was
				// already fully sent is not retried.
				method.getParams().setParameter(
					HttpMethodParams.RETRY_HANDLER, 
					new DefaultHttpMethodRetryHandler(httpBean.getTries(), false));
			}
		
			// execute final http servant.
			client.executeMethod(method);

			String result = null;
			
			// Any status other than 200 throws, including 201, 204 and redirects; the message is
			// the status line, a newline, then the status text.
			if (method.getStatusCode() != HttpStatus.SC_OK) {				

				String error = new StringBuffer().
					append(method.getStatusLine().toString()).append("\n").
					append(method.getStatusText()).
					toString();
				
				throw new IOException(error);
			}
			
			// Must be set before the body is read below; it is used only when the response names
			// no charset of its own.
			if (StringUtils.isNotBlank(httpBean.getResponseCharSet())) 
				method.getParams().setContentCharset(httpBean.getResponseCharSet());

			// The body is null when the response has none, and the method then returns null.
			if (method.getResponseBodyAsString() != null)
				result = method.getResponseBodyAsString().trim();

			return result;
			
		} catch(IOException ex) {
			throw ex;
		} finally {
			// Runs on success and on every exception; the body has already been read into a
			// String, so releasing here loses nothing.
			if (method != null) 
				method.releaseConnection();
		}
	
	}


	/**
	 * Prepare method according to request bean input.
	 * 
	 * @param http request properties
	 * @return method of the requested type
	 */
	private static HttpMethod prepareMethod(HttpBean http) {

		if (http.getUrl() == null)
			throw new IllegalArgumentException("'URL' may not be null");

		Properties requestParams = http.getParams();
		
		HttpMethod httpMethod;
		
		// For POST a request entity wins; when one is set, the bean's params and order are
		// ignored.
		if (http.getMethod().equalsIgnoreCase(METHOD_POST)) {
			
			httpMethod = new PostMethod(http.getUrl().toString());

			if (http.getRequestEntity() != null)
				((PostMethod)httpMethod).setRequestEntity(http.getRequestEntity());
			else
				((PostMethod)httpMethod).addParameters(prop2pair(requestParams, http.getOrder()));

		} else if (http.getMethod().equalsIgnoreCase(METHOD_CUSTOM_POST) ) {
			
			// Only the custom parameters are used here; params and order play no part.
			httpMethod = new CustomPostMethod(http.getUrl().toString());
			((CustomPostMethod)httpMethod).setCustomProperties(http.getCustomParameters());
			
		} else if (http.getMethod().equalsIgnoreCase(METHOD_GET)) {
			
			httpMethod = new GetMethod(http.getUrl().toString());
			// The string replaces any query already in the URL; with null params it is set to "".
			httpMethod.setQueryString(prop2String(requestParams, http.getOrder()));
			
		} else {

			throw new IllegalArgumentException("Unknown method: " + http.getMethod());

		}

		// set custom headers if available
		if (http.getHeaderList() != null) {
			// setRequestHeader replaces a header of the same name, so a later list entry wins;
			// every element must be a Header or the cast fails.
			Iterator i = http.getHeaderList().iterator();
			while (i.hasNext()) {
				httpMethod.setRequestHeader((Header) i.next());
			}
		}

		return httpMethod;
	}


	/**
	 * Converting properties, contained in bean parameters, to array of NameValuePair's
	 * according to given order (if set), custom (not ordered) appended to the end. 
	 * 
	 * @param prop Property object
	 * @param order parameters order list. Can be null.
	 * @return array of NameValuePair 
	 */
	public static NameValuePair[] prop2pair(Properties prop, List order) {
		
		// Null properties give an empty array, so addParameters adds nothing.
		if (prop == null) return new NameValuePair[0];
		
		List result = new ArrayList();

		// firstly form ordered pairs
		if (order != null && order.size() > 0) {
			// Names in the order list that have no property are skipped.
			for (int i = 0; i < order.size(); i++) {
				String orderElement = (String)order.get(i);
				if (prop.getProperty(orderElement) != null)
					result.add(new NameValuePair(orderElement, prop.getProperty(orderElement)));
			}
		}

		// secondly append pairs, what were not in ordered list
		Enumeration en = prop.keys();
		while(en.hasMoreElements()) {
			String key = (String)en.nextElement();
			// Keys already added in the ordered pass are skipped; NameValuePair equality compares
			// name and value, and both come from the same property.
			if (result.contains(new NameValuePair(key, prop.getProperty(key)))) continue;
			result.add(new NameValuePair(key, prop.getProperty(key)));
		}

		return (NameValuePair[]) result.toArray(new NameValuePair[result.size()]);
	}


	/**
	 * Converts properties, contained in bean parameters, to single String according
	 * to given order (if set), custom (not ordered) appended to the end. 
	 * 
	 * @param prop Properties as is
	 * @param order parameters order. Can be null.
	 * @return String representing all given (ordered) properties
	 */
	public static String prop2String(Properties prop, List order) {
		
		// An empty but non-null order list goes down the ordered path and yields all keys in
		// enumeration order.
		if (prop == null) return "";
		if (order == null) return prop2String(prop);

		StringBuffer sb = new StringBuffer();

		if (order.size() > 0) {
			for (int i = 0; i < order.size(); i++) {
				String orderElement = (String)order.get(i);
				if (prop.getProperty(orderElement) != null)
					sb.append(orderElement).append("=").append(
						encodeValue(prop.getProperty(orderElement))).append("&");
			}
		}

		Enumeration en = prop.keys();
		while (en.hasMoreElements()) {
			String key = (String)en.nextElement();	
			// The membership test runs against the order list, so every ordered key is left out of
			// this pass.
			if (order.contains(key)) continue;
			sb.append(key).append("=").append(encodeValue(prop.getProperty(key))).append("&");
		}

		// For the data in main, with order d,c,b,a, the result is "d=4&c=3&b=2&a=1&e=5"; an empty
		// buffer gives "".
		return sb.length() > 0 ? sb.substring(0, sb.length()-1) : ""; // extra-last "&" truncated.
	}


	/**
	 * Converts properties, contained in bean parameters, to single String, isomorphic to 
	 * input. 
	 * 
	 * @param prop Properties as is
	 * @return String representing all given properties
	 */
	public static String prop2String(Properties prop) {

		if (prop == null) return "";

		StringBuffer sb = new StringBuffer();

		// Pairs come in Hashtable enumeration order, not in insertion order.
		Enumeration en = prop.keys();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			sb.append(key).append("=").append(encodeValue(prop.getProperty(key)));
			if (en.hasMoreElements()) 
				sb.append("&");
		}

		return sb.toString();
	}
    
	/**
	 * For tests and demo.
	 * @param args cmd-line arguments
	 */
	public static void main(String[] args) {

		Properties p = new Properties();
		p.setProperty("a", "1");
		p.setProperty("b", "2");
		p.setProperty("c", "3");
		p.setProperty("d", "4");
		p.setProperty("e", "5");

		List order = new ArrayList();
		order.add("d");
		order.add("c");
		order.add("b");
		order.add("a");

		System.out.println(prop2String(p, order));
	}

	/**
	 * URL-encodes a query parameter value as UTF-8.
	 */
	private static String encodeValue(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return version control id of this class
	 */
	public static String classVersion() {
		return "$Id: HttpUtils.java,v 1.19 2010/04/28 05:45:00 devuser Exp $";
	}

}

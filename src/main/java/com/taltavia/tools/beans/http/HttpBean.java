/*
 * Carries everything needed for one HTTP request: target URL, method name, query parameters,
 * authentication, timeouts, proxy settings, retry count, content types, a request body and extra
 * headers, plus a slot for an error text. The constructors only assign fields, and every other
 * value is set afterward or stays at its default. getHost and getPort derive their results from
 * the URL, so it must be set before either is called or they throw NullPointerException. toString
 * delegates to toStringLocal so a subclass can reuse the same field listing inside its own text.
 */
package com.taltavia.tools.beans.http;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.methods.RequestEntity;

public class HttpBean {
    private URL url;
    private String method;
    private Properties params;
    private AuthBean auth;
    /**
     * Raw list; nothing in this class reads or fills it beyond the getter and setter.
     */
    private List order;

    private Properties customParameters;

    /**
     * Both timeouts default to 0 and are handed out unchanged; what 0 means is left to the code
     * that reads them.
     */
    private int noDataTimeout=0;
    private int connectionTimeout=0;

    private String proxyHost;
    private String proxyPort;
    private String proxyUser;
    private String proxyPwd;

    /**
     * Starts at -1 and changes only through setTries.
     */
    private int tries = -1;
    private String requestContentType = null;
    private String responseCharSet = null;
    private RequestEntity requestEntity = null; //Entity of the data that will be send to the server
    /**
     * Filled by addHeader with commons-httpclient Header objects, though setHeaderList may replace
     * it with any list.
     */
    private ArrayList headerList;

    private String error;
    private String authPreemptive;

    public HttpBean() {
    }

    public HttpBean(Properties params) {
        setParams(params);
    }

    public HttpBean(URL url, String method, Properties params, AuthBean auth) {
        setMethod(method);
        setParams(params);
        setUrl(url);
        setAuth(auth);
        // Explicitly null here; setCustomParameters can set it later.
        customParameters = null;
    }

    public HttpBean(URL url, String method, Properties params, AuthBean auth, Properties customParameters) {
        setMethod(method);
        setParams(params);
        setUrl(url);
        setAuth(auth);

        this.customParameters = customParameters;
    }

    public List getOrder() {
        return order;
    }

    public void setOrder(List order) {
        this.order = order;
    }

    public AuthBean getAuth() {
        return auth;
    }

    public String getMethod() {
        return method;
    }

    public Properties getParams() {
        return params;
    }

    public URL getUrl() {
        return url;
    }

    public String getHost(){
        return getUrl().getProtocol() + "://" + getUrl().getHost() + getUrl().getPath();
    }

    /**
     * Returns java.net.URL's port, which is -1 when the URL names no explicit port.
     */
    public int getPort(){
        return getUrl().getPort();
    }


    // overridden methods of java.lang.Object:
    public String toString() {
        return "HttpBean{" + toStringLocal() + "}";
    }

    /**
     * Lists only method, url, auth and params, so proxy password, headers and request body never
     * appear in the text.
     */
    protected String toStringLocal() {
        return "method='" + getMethod() + "'" +
                ", url=" + getUrl() +
                ", auth=" + getAuth() +
                ", params=" + getParams();
    }

    public static String classVersion() {
        return "$Id: HttpBean.java,v 1.13 2009/09/30 03:28:30 jdoe Exp $";
    }

    public Properties getCustomParameters() {
        return customParameters;
    }

    public void setCustomParameters(Properties customParameters) {
        this.customParameters = customParameters;
    }

    public int getNoDataTimeout() {
        return noDataTimeout;
    }

    public void setNoDataTimeout(int noDataTimeout) {
        this.noDataTimeout = noDataTimeout;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUser() {
        return this.proxyUser;
    }


    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getProxyPwd() {
        return this.proxyPwd;
    }


    public void setProxyPwd(String proxyPwd) {
        this.proxyPwd = proxyPwd;
    }
    
    public int getTries() {
        return tries;
    }

    public void setTries(int tries) {
        this.tries = tries;
    }

    public String getRequestContentType(){
        return this.requestContentType;
    }

    public void setRequestContentType(String requestContentType){
        this.requestContentType = requestContentType;
    }

    public String getResponseCharSet(){ return responseCharSet; }

    public void setResponseCharSet(String value){ this.responseCharSet = value; }
    
    public void setUrl(URL url) {
        this.url = url;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setParams(Properties params) {
        this.params = params;
    }

    public void setAuth(AuthBean auth) {
        this.auth = auth;
    }

    public RequestEntity getRequestEntity() {
        return requestEntity;
    }

    public void setRequestEntity(RequestEntity requestEntity) {
        this.requestEntity = requestEntity;
    }


    public ArrayList getHeaderList() {
        return headerList;
    }

    /**
     * The list is stored as given, so later addHeader calls add to the caller's own list.
     */
    public void setHeaderList(ArrayList headerList) {
        this.headerList = headerList;
    }

    /**
     * Creates the list on first use; a repeated name is appended as a second header, not replaced.
     */
    public void addHeader(String name, String value ){
        if (headerList == null )
            headerList = new ArrayList();
        headerList.add(new Header(name,value));
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getAuthPreemptive() {
        return authPreemptive;
    }

    public void setAuthPreemptive(String authPreemptive) {
        this.authPreemptive = authPreemptive;
    }
}

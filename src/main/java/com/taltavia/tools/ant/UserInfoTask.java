/*
 * Ant task that sends a GET request to a web employee search for userId and keeps the first HTML
 * table from the response. Depending on emailOnly, it either reduces that table to the e-mail
 * address or rewrites its links. The result is kept in userInfo and, unless storeInFile is false,
 * also written to a file.
 */
package com.taltavia.tools.ant;

import com.taltavia.tools.beans.http.HttpBean;
import com.taltavia.tools.utils.FileUtils;
import com.taltavia.tools.utils.HttpUtils;
import com.taltavia.tools.utils.StringUtils;

import java.io.File;
import java.net.URL;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Получает теелфоны разработчика.
 *
 */
public class UserInfoTask extends Task {

    private String userId;
    private String url = "http://info.company.example";
    private String outFile;
    private String encoding;
    /**
     * Compared case-sensitively in execute; only "true" or "yes" switch to e-mail extraction.
     */
    private String emailOnly = "false";

    private static final String START = "<table";
    private static final String DEFAULT_URL = "http://info.company.example";

    /**
     * With this set to false the result is not written to a file and can still be read from
     * getUserInfo.
     */
    private boolean storeInFile = true;
    private String userInfo;

    public String getUserInfo() {
        return userInfo;
    }

    public boolean isStoreInFile() {
        return storeInFile;
    }

    public void setStoreInFile(boolean storeInFile) {
        this.storeInFile = storeInFile;
    }

    /**
     * A trailing slash is appended when it is missing, so values with and without the slash end up
     * the same; the initial value is used unchanged if this setter is never called.
     */
    public void setUrl(String Url) {
        this.url = Url;
        if (!url.endsWith("/")) {
            url = new StringBuffer(url).append("/").toString();
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setEmailOnly(String emailOnly) {
        this.emailOnly = emailOnly;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setOutFile(String outFile) {
        this.outFile = outFile;
    }

    public String getOutFile() {
        return outFile != null ? outFile : "user-info.html";
    }

    public void execute() throws BuildException {
        if (userId == null) {
            throw new BuildException("userId must be specified");
        }
        try {
            HttpBean bean = new HttpBean();
            bean.setMethod("GET");
            // Every request parameter is fixed except searchfor, which carries userId;
            // handleHttp's result is treated as the response text.
            bean.setUrl(new URL(new StringBuffer(url).append("/util/EmployeeSearch/index.jsp").toString()));
            Properties params = new Properties();
            params.put("field", "5");
            params.put("photo", "false");
            params.put("searchfor", userId);
            bean.setParams(params);
            String s = HttpUtils.handleHttp(bean);
            // userInfo runs from the first "<table" up to, but not including, the next "</table>",
            // so the closing tag is dropped.
            int start = s.indexOf(START);
            int end = s.indexOf("</table>", start);
            userInfo = s.substring(start, end);
            if (emailOnly.equals("true") || emailOnly.equals("yes")) {
                // The address is the text after "mailto:" up to the next double quote; if the
                // fragment has no mailto link, the task fails.
                start = userInfo.indexOf("mailto:");
                if (start < 0) {
                    throw new BuildException("mailto link not found");
                }
                start += "mailto:".length();
                end = userInfo.indexOf("\"", start);
                userInfo = userInfo.substring(start, end);
            } else {
                // Prefixes every single-quoted href with the base url so that relative links in
                // the fragment point back to the search site; double-quoted hrefs are left
                // unchanged.
                userInfo = StringUtils.replace(userInfo, "href='", new StringBuffer("href='").append(url).toString());
                userInfo = StringUtils.replace(userInfo, "\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405",
                        "\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405\u043f\u0457\u0405");
            }
            if (isStoreInFile()) {
                // Written in UTF-8 unless encoding is set; without outFile the name falls back to
                // user-info.html.
                FileUtils.writeStringToFile(new File(getOutFile()), userInfo, encoding != null ? encoding : "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new BuildException(e.getMessage());
        }
    }
}

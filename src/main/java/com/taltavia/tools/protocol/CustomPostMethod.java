/*
 * Extends commons-httpclient's PostMethod so a request body can be built from a Properties object
 * instead of the standard form handling. Once custom properties exist, generateRequestEntity takes
 * the body from the $BODY$ key, or form-URL-encodes the method's parameters when that key is
 * absent. The content type comes from the "content-type" key, defaulting to text/plain. The
 * $ENCODING$ key names the charset; without it, or when the charset fails, the body is sent as
 * ASCII bytes.
 */
package com.taltavia.tools.protocol;

import com.taltavia.tools.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CustomPostMethod extends PostMethod {
    /**
     * Property keys are looked up exactly, since Properties is case-sensitive; "Content-Type"
     * would not be found under the content-type key.
     */
    public static final String BODY_PARAMETER = "$BODY$";
    public static final String TEXT_ENCODING_PARAMETER = "$ENCODING$";
    public static final String CONTENT_TYPE_PARAMETER = "content-type";
    public static final String TEXT_PLAIN_CONTENT_TYPE = "text/plain";

    private static final Log LOG = LogFactory.getLog(CustomPostMethod.class);

    private Properties customProperties;

    public CustomPostMethod() {
        super();
    }

    public CustomPostMethod(String uri) {
        super(uri);
    }

    /**
     * Any non-null properties object counts as content, even an empty one.
     */
    protected boolean hasRequestContent() {
        LOG.trace("enter CustomPostMethod.hasRequestContent()");
        return customProperties != null || super.hasRequestContent();
    }

    /**
     * Clearing empties the map but keeps the object, so hasRequestContent stays true and later
     * requests still use the custom path.
     */
    protected void clearRequestBody() {
        LOG.trace("enter CustomPostMethod.clearRequestBody()");
        if (customProperties != null) {
            customProperties.clear();
        }
        super.clearRequestBody();
    }

    protected RequestEntity generateRequestEntity() {
        LOG.trace("enter CustomPostMethod.generateRequestEntity()");
        // With no custom properties the superclass builds the entity exactly as a plain PostMethod
        // would.
        if (getCustomProperties() == null) {
            return super.generateRequestEntity();
        } else {
            byte[] data = null;
            String content = null;
            // Example: with no $BODY$ key and parameters a=1 and b=x y, the body becomes the
            // form-encoded string a=1&b=x+y in the request charset.
            if ((content = customProperties.getProperty(BODY_PARAMETER)) == null) {
                content = EncodingUtil.formUrlEncode(getParameters(),
                                                     getRequestCharSet());
            }

            String content_type = null;
            if ((content_type = customProperties.getProperty(
                    CONTENT_TYPE_PARAMETER)) == null) {
                content_type = TEXT_PLAIN_CONTENT_TYPE;
            }

            String encoding = null;
            // A missing, empty or whitespace-only encoding skips conversion, so data stays null
            // and the ASCII path below is used.
            if (StringUtils.isNotBlank(encoding = customProperties.
                                       getProperty(TEXT_ENCODING_PARAMETER))) {
                try {
                    data = content.getBytes(encoding);
                } catch (UnsupportedEncodingException e) {
                    LOG.error(
                            "в процессе преобразования содержимого запроса :" +
                            content + " к кодировке " + encoding +
                            "; было выброшено исключение: " + e.getMessage() +
                            ";", e);
                    // Reset so that a failed conversion falls back to ASCII instead of aborting
                    // the request.
                    data = null;
                }
            }

            if (data == null) {
                // ASCII conversion does not preserve non-ASCII characters, so a body containing
                // them needs $ENCODING$ set.
                data = EncodingUtil.getAsciiBytes(content);
            }

            ByteArrayRequestEntity entity = new ByteArrayRequestEntity(data,
                    content_type);
            // The whole body is written to the trace log.
            LOG.trace("RequestEntity generated: content = " + content +
                      "; content - type = " + content_type + ";");
            return entity;
        }
    }

    public static String classVersion() {
        return "$Id: CustomPostMethod.java,v 1.4 2007/04/04 14:03:57 devuser2 Exp $";
    }

    public Properties getCustomProperties() {
        LOG.trace("enter CustomPostMethod.getCustomParameters()");
        return customProperties;
    }

    /**
     * The argument must not be null, because its toString is called for the trace message before
     * it is stored.
     */
    public void setCustomProperties(Properties custom_parameters) {
        LOG.trace("enter CustomPostMethod.setCustomProperties(" +
                  custom_parameters.toString() + ");");
        this.customProperties = custom_parameters;
    }

    /**
     * Creates the properties object on first use, which by itself switches the method to the
     * custom body path.
     */
    public void addCustomProperty(String key, String value) {
        LOG.trace("enter CustomPostMethod.addCustomProperty(key = " + key +
                  "; value = " + value + ");");
        if (customProperties == null) {
            customProperties = new Properties();
        }
        customProperties.setProperty(key, value);
    }
}

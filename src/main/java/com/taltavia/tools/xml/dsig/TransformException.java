/*
 * Checked exception for transform failures; `create` turns another exception into one by copying a
 * message only.
 */
package com.taltavia.tools.xml.dsig;

import org.xml.sax.SAXException;

public class TransformException extends Exception {

    public TransformException(String mes) {
        super(mes);
    }
    public TransformException() {
        super();
    }
    
    /**
     * For a `SAXException` wrapping an inner exception, the inner message is used; with no inner
     * exception, or for any other type, the exception's own message is used. The original
     * exception is not attached as the cause.
     */
    public static TransformException create(Exception exception) {
        if (exception instanceof SAXException) {
            SAXException saxe = (SAXException) exception;
            Exception ex = saxe.getException();
            if (ex == null) return new TransformException(exception.getMessage());
            return new TransformException(ex.getMessage());
        } else {
            return new TransformException(exception.getMessage());
        }
    }
}

/*
 * Holds the transport context and a logger named after the runtime subclass. Every concrete
 * transport built on this base shares these two fields.
 */
package com.taltavia.tools.transport;

import org.apache.log4j.Logger;

public abstract class BaseTransport implements Transport {

    protected TransportContext context;
    protected Logger logger = org.apache.log4j.Logger.getLogger(getClass());

    protected BaseTransport(TransportContext context) {
        this.context = context;
    }

    public static String classVersion() {
        return "$Id: BaseTransport.java,v 1.2 2006/08/15 07:50:19 jdoe Exp $";
    }
}

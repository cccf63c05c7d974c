/*
 * Common contract: send the bytes read from in to the endpoint and write its reply into out.
 */
package com.taltavia.tools.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Transport {

    public void transfer(InputStream in, OutputStream out) throws IOException;

}

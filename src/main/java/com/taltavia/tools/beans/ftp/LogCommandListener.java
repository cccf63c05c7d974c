/*
 * Receives commons-net protocol events and writes the text of every command sent and every reply
 * received to the given log4j logger at debug level, so the exchange only shows when debug output
 * is enabled for that logger.
 */
package com.taltavia.tools.beans.ftp;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.log4j.Logger;

public class LogCommandListener implements ProtocolCommandListener {
    private Logger syslog;
    public LogCommandListener(Logger syslog) {
        this.syslog = syslog;
    }

    public void protocolCommandSent(ProtocolCommandEvent event) {
        syslog.debug(event.getMessage());
    }

    public void protocolReplyReceived(ProtocolCommandEvent event) {
        syslog.debug(event.getMessage());
    }
}

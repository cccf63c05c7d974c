/*
 * Holds an ordered list of Error rules and reports a log event as ignored as soon as any rule
 * matches it. The debug flag is passed to every rule so its trace shares one console output.
 */
package com.taltavia.tools.logging.filter;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.spi.LoggingEvent;

public class FaultFilter {
	/**
	 * Insertion order from addError is the evaluation order; the first matching rule stops the
	 * loop.
	 */
	private List errors = new ArrayList();

	private boolean debugMode;

	public boolean isDebugMode() {
		return debugMode;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	/**
	 * Returns a fresh array, so changing it does not alter the rule list.
	 */
	public Error[] getErrors() {
		return (Error[]) errors.toArray(new Error[errors.size()]);
	}

	public void addError(Error error) {
		errors.add(error);
	}

	/**
	 * With no rules the loop never runs and the event is never ignored.
	 */
	public boolean isIgnoredEvent(LoggingEvent loggingEvent) {
		boolean result = false;
		Error.print("====================================", debugMode);
		for (int i = 0; i < errors.size(); i++) {
			Error error = (Error) errors.get(i);
			if (error.isIgnoredEvent(loggingEvent, debugMode)) {
				result = true;
				break;
			}
		}
		Error.print("====================================", debugMode);
		return result;
	}

	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append("FaultFilter");
		sb.append("{debugMode=").append(debugMode);
		sb.append(", errors=").append(errors);
		sb.append('}');
		return sb.toString();
	}

}

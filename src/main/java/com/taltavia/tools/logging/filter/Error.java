/*
 * Decides whether one log4j event matches a single suppression rule. The rule has three tests and
 * all must pass: the event logger's short name must equal the configured name, the message must
 * contain a substring, and the throwable text must contain a substring. A message or trace pattern
 * of "*" passes its test unconditionally. When debug mode is on, each step of the check is printed
 * through ConsolePrinter.
 */
package com.taltavia.tools.logging.filter;

import com.taltavia.tools.print.ConsolePrinter;
import com.taltavia.tools.utils.StringUtils;

import org.apache.log4j.spi.LoggingEvent;

public class Error {
	/**
	 * Compared by equals against the segment of the event's logger name after the last dot, so a
	 * full package-qualified name here never matches; left null, the logger test always fails.
	 */
	private String loggerName = null;


	private String messagePattern;

	private String tracePattern;

	private String description;

	/**
	 * Wildcard that counts only when a message or trace pattern is exactly this string; the logger
	 * name has no wildcard.
	 */
	private static final String ANY = "*";



	public String getLoggerName() {
		return loggerName;
	}

	public void setLoggerName(String loggerName) {
		this.loggerName = loggerName;
	}

	public String getMessagePattern() {
		return messagePattern;
	}

	public void setMessagePattern(String messagePattern) {
		this.messagePattern = messagePattern;
	}


	public String getTracePattern() {
		return tracePattern;
	}

	public void setTracePattern(String tracePattern) {
		this.tracePattern = tracePattern;
	}


	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isIgnoredEvent(LoggingEvent loggingEvent, boolean isDebugMode) {
		print("==================", isDebugMode);
		print(
			new StringBuffer().
				append("Применяем фильтр: ").
				append(this).
				append(" для ошибки ").
				append(loggingEvent.getLocationInformation().fullInfo).toString(),
			isDebugMode);
		boolean result = false;

		final boolean logger;
		final boolean message;
		final boolean trace;

		// Keeps only the text after the last dot, for example "a.b.Foo" gives lastIndexOf 3, start
		// 4, and so "Foo".
		String loggerString = StringUtils.substring(loggingEvent.getLoggerName(),
			StringUtils.lastIndexOf(loggingEvent.getLoggerName(), ".") + 1);
		logger = loggerString.equals(loggerName);
		print(
			new StringBuffer().
				append("Имя логгера [").
				append(loggerString).
				append("] ").
				append((logger) ? "" : "не").
				append("подходит фильтру [").
				append(loggerName).
				append("]").toString(),
			isDebugMode);

		if (messagePattern.equals(ANY)) {
			message = true;
			print("Сообщение подходит фильтру", isDebugMode);
		} else {
			// Plain case-sensitive substring search on the message's toString, not a regular
			// expression.
			message = loggingEvent.getMessage().toString().indexOf(messagePattern) != -1;
			print(
				new StringBuffer().
					append("Сообщение [").
					append(loggingEvent.getMessage().toString()).
					append("]").
					append((message) ? "" : " не").
					append("подходит фильтру [").
					append(messagePattern).
					append("]").toString(),
				isDebugMode);
		}

		if (tracePattern.equals(ANY)) {
			print("Стек подходит фильтру", isDebugMode);
			trace = true;
		} else {
			// An event with no throwable is searched as an empty string, so any trace pattern
			// other than "*" or an empty string fails.
			String stack = loggingEvent.getThrowableInformation() == null ? ""
				: StringUtils.join(loggingEvent.getThrowableInformation().getThrowableStrRep());
			trace = stack.indexOf(tracePattern) != -1;
			// Only the first 100 characters of the stack are shown, to keep debug output short.
			print(
				new StringBuffer().
					append("Стек [").
					append(StringUtils.substring(stack, 0, 100)).
					append("...]").
					append((trace) ? "" : " не").
					append("подходит фильтру [").
					append(tracePattern).
					append("]").toString(),
				isDebugMode);
		}

		// All three flags are already computed, so the non-short-circuit & simply requires every
		// test to pass.
		result = logger & trace & message;
		if (result) {
			print(new StringBuffer().
				append("Ошибку не высылаем по причине: [").
				append(description).
				append("]").toString(),
				isDebugMode);
		}
		print("==================", isDebugMode);
		return result;
	}

	/**
	 * Shared with FaultFilter for its separator lines; prints nothing unless debug mode is on.
	 */
	protected static void print(String message, boolean isDebugMode) {
		if (isDebugMode) {
			ConsolePrinter.outln(message);
		}
	}

	/**
	 * Used in the debug header line so the output shows which rule is being applied.
	 */
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append("Error");
		sb.append("{loggerName='").append(loggerName).append('\'');
		sb.append(", messagePattern='").append(messagePattern).append('\'');
		sb.append(", tracePattern='").append(tracePattern).append('\'');
		sb.append(", description='").append(description).append('\'');
		sb.append('}');
		return sb.toString();
	}

}

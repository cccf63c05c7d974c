package cft.isd.sksj.core;

import cft.isd.security.sks.SKSException;
import cft.isd.sksj.base.SKSJError;
import cft.isd.sksj.base.SKSJException;
import cft.isd.sksj.base.SKSJLogger;
import cft.isd.tools.utils.StringUtils;

/**
 * Intermediate class for call native methods.
 *
 * @param <T> Return Type<br>
 */

abstract class Executor<T> {
	protected static SKSJLogger logger = new SKSJLogger(Executor.class);
	private static final String PRE_GIRDLE = "-> ";
	private static final String AFTER_GIRDLE = "<- ";
	private T defValue;

	/**
	 * default value is null
	 */
	public Executor() {
		this.defValue = null;
	}

	/**
	 * 
	 * @param defValue value returned when the call fails
	 */
	public Executor(T defValue) {
		this.defValue = defValue;
	}


	/**
	 * method for override
	 * @return result of the call
	 * @throws Throwable
	 */
	public abstract T run() throws Throwable;

	/**
	 * perform underlying call and format exceptions
	 * @return result or default value
	 */
	public final T execute() {
		// run() never lets an exception escape from here. Every failure is recorded through
		// SKSJError.set and defValue is returned instead, so a caller can tell a failure from a
		// real default result only by reading SKSJError.
		try {
			// The catch order matters. UnsatisfiedLinkError and OperationCanceledException must
			// stay above the Throwable clause, or they would be reported as unexpected errors.
			return run();
		} catch (UnsatisfiedLinkError ex) {
			// incorrect java interface to native library
			SKSJError.set(new SKSJException.IncorrectSetupException(ex));
		} catch (SKSException.OperationCanceledException ex) {
			SKSJError.set(new SKSJException.OperationCancelledException());
		} catch (SKSJException ex) {
			SKSJError.set(ex);
		} catch (Throwable ex) {
			// Only one level of cause is unwrapped. A wrapped SKSJException keeps its own code
			// rather than becoming UnexpectedErrorException.
			if (ex.getCause() instanceof SKSJException) {
				SKSJError.set((SKSJException) ex.getCause());
			} else {
				SKSJError.set(new SKSJException.UnexpectedErrorException(ex));
			}
		}
		return defValue;
	}
	
	/**
	 * 
	 * @param girdle name of operation
	 * @param params parameters of operation
	 * @param printResult print result to log
	 * @return result or default value
	 */
	public final T execute( 
			String girdle, 
			String params, boolean printResult ){
		// For girdle "sign", params "a" and printResult true, the log shows "-> sign (a)" and then
		// "<- sign = <result>".
		return this.execute(PRE_GIRDLE + girdle, AFTER_GIRDLE + girdle, new Option(params), printResult);
	}
	
	/**
	 * 
	 * @param girdle name of operation
	 * @param params parameters of operation
	 * @return result or default value
	 */
	public final T execute( 
			String girdle, 
			String params ){
		return this.execute(PRE_GIRDLE + girdle, AFTER_GIRDLE + girdle, new Option(params), false);
	}
	
	/**
	 * 
	 * @param girdle name of operation
	 * @param printResult print result to log
	 * @return result or default value
	 */
	public final T execute( 
			String girdle, 
			boolean printResult ){
		return this.execute(PRE_GIRDLE + girdle, AFTER_GIRDLE + girdle, null, printResult);
	}
	
	/**
	 *  
	 * @param girdle name of operation
	 * @return result or default value
	 */
	public final T execute( 
			String girdle ){
		return this.execute(PRE_GIRDLE + girdle, AFTER_GIRDLE + girdle, null, false);
	}
	

	/**
	 * 
	 * @param pre string for log before executing
	 * @param after string for log after executing
	 * @param paramsOption parameters of operation 
	 * @param printResult print result to log
	 * @return result or default value
	 */
	public final T execute( 
			String pre, String after,
			Option paramsOption,
			boolean printResult ){
		logInfoMessage(pre + 
				(paramsOption == null? "" : " (" + paramsOption.value + ")"));
		// The "before" line is logged even when the call fails. On failure the "after" line shows
		// the default value as the result.
		T result = this.execute();
		logInfoMessage(after + 
				(printResult? " = " + result : ""));
		return result;
	}

	
	/**
	 * A null Option means no parameters and prints nothing. An Option holding a null string prints
	 * " (null)".
	 */
	private class Option {
		public String value;
		public Option(String value) { 
			this.value = value;
		}
	}
	
	private void logInfoMessage(String msg) {
		// Logging problems are swallowed so that logging can never turn a finished call into an
		// exception. Empty messages are skipped.
		try {
			if(StringUtils.isNotEmpty(msg)) {
				if (logger.isInfoEnabled()) {
					logger.info( msg );
				}
			}
		} catch (Throwable e) {
			// ignore
		}
	}
}

/*
 * Checked exception holding only a message; Executor throws it when a command fails.
 */
package com.taltavia.tools.runtime;

public class ExecuteException extends Exception
{
	public ExecuteException( String message )
	{
		super( message );
	}
	
	public static String classVersion() { return "$Id: ExecuteException.java,v 1.1 2005/09/02 09:49:51 dev01 Exp $"; }
}

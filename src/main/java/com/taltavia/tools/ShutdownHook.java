/*
 * Runs the given ShutdownAble's doAtShutDown when the JVM shuts down.
 */
package com.taltavia.tools;

public class ShutdownHook extends Thread {
	private String __class 			   = "ShutdownHook::";
	private ShutdownAble  _action		   = null;

	public static String classVersion() {
		return "$Id: ShutdownHook.java,v 1.1 2002/03/28 10:29:15 asmith Exp $";
	}

	protected ShutdownHook()
	{
	}

	public ShutdownHook(ShutdownAble inActionImpl)
	{
    _action = inActionImpl;
    // Registering here means building the hook is enough to arm it; the protected constructor
    // registers nothing.
    Runtime.getRuntime().addShutdownHook(this);
	}

	public void run()
	{
    _action.doAtShutDown();
	}
}

package com.taltavia.tools;

/**
 * Implemented by objects that must be closed and freed at program shutdown.
 * */
public interface ShutdownAble
{
	public void doAtShutDown();
}

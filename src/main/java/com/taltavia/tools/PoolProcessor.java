/*
 * Callback that PooledProcessing hands to a worker with each request.
 */
package com.taltavia.tools;

public interface PoolProcessor
{
	public void process(Object request);
}

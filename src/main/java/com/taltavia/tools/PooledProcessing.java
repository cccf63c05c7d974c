package com.taltavia.tools;

import java.util.Vector;

/**
<PRE>
Pool of Worker threads that process requests in parallel.
Workers are started once and reused, so a request does not wait for a thread to be created.
If no idle Worker is left, an additional Worker is created for the request.

example use of the PooledProcessing class
...
Object threadSafeRequest; <-put whatever you want
PoolProcessor processor=new PoolProcessor() {
	public void process(Object inRequest) {
		// the code here must be re-entrant
	}
}
PooledProcessing pool =new PooledProcessing(5);
pool.process(threadSafeRequest, processor); 
...
</PRE>
*/
public class PooledProcessing
{
	public int workers=5;
	public int maxWorkers=5;
	public Vector pool;

	/**
	* Pool of Worker threads.
	* Constructor creates inPoolSize workers, every one started at once,
	* then waiting until asked to process.
	* @param inPoolSize - count of workers to be produced
	*/
	public PooledProcessing(int inPoolSize)
	{
		this(inPoolSize,inPoolSize);
	}

	public PooledProcessing(int minPoolSize, int inMaxPoolSize)
	{
		this.workers=minPoolSize;
		this.maxWorkers=inMaxPoolSize;
		pool = new Vector(minPoolSize,inMaxPoolSize-minPoolSize);
		for ( int i=0;  i<this.workers; i++ )
		{
			Worker w = new Worker(this);
			new Thread(w, ("com.taltavia.Worker #" + i)).start();
			pool.addElement(w);
		}
	}

	public void process(Object inRqst, PoolProcessor inProcessor)
	{
		Worker w = null;
		try
		{
			w = (Worker)pool.remove(0);
			w.process(inRqst,inProcessor);
		}
		catch ( ArrayIndexOutOfBoundsException ex )
		{
			// no idle worker in the pool
			w = new Worker(this);
			w.process(inRqst,inProcessor);
			new Thread(w, "additional com.taltavia.Worker").start();
		}
	}
	public static String classVersion()
	{
		return "$Id: PooledProcessing.java,v 1.2 2005/11/15 04:33:19 devuser Exp $";
	}
}

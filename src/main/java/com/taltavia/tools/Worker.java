/*
 * Runs requests for a pool held by PooledProcessing. process stores a request and processor and
 * wakes this worker; run waits for a request, processes it, clears it, then returns the worker to
 * pooler.pool unless the pool already holds maxWorkers. Exceptions from processing are printed and
 * the worker goes on.
 */
package com.taltavia.tools;

class Worker implements Runnable {
        private PooledProcessing pooler;
	private Object 		 _rqst = null;
	private PoolProcessor 	 _processor = null;

	public Worker(PooledProcessing poolCreator) {
		pooler = poolCreator;
	}

        synchronized void process(Object inRqst, PoolProcessor inProcessor) {
		_rqst = inRqst;
		_processor = inProcessor;
		notify();
	}

	public void run() {
		while (true) {
                	synchronized (this) {
                        	// Checking again after each wakeup keeps the worker waiting until a
                        	// request is actually set.
                        	while (_rqst == null) {
                                 try {
                                      wait();
                                 } catch (InterruptedException e) {
                                      e.printStackTrace();
                                 }
                         	}
                	}
                	try {
				_processor.process(_rqst);
                	} catch (Exception e) {
                     		e.printStackTrace();
                	}

                	_rqst = null;
                	// Pool is full: this worker ends instead of returning to it.
                	if (pooler.pool.size() >= pooler.maxWorkers) {
 				break;
			}
			pooler.pool.addElement(this);
		}
	}
}

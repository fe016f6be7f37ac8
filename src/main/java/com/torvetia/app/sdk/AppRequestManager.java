package com.torvetia.app.sdk;

import java.io.Closeable;
import java.util.ArrayList;

/**
 * Class to manage request execution and abstract away thread pool functionality
 */
class AppRequestManager implements Closeable {
	/**
	 * Constructor
	 * 
	 * @param maxConcurrentRequests 	Max number of connections allowed in thread pool
	 * @param logger					AppApi instance
	 */
	public AppRequestManager(int maxConcurrentRequests, AppApi logger) {
		try{
			this.logger = logger;
			closed = false;
			// A value of zero or less means activeRequests.size() is never below it. Every request
			// then stays pending and never starts.
			maxConnections = maxConcurrentRequests;
			
		} catch(Exception e){
			this.logger.logException(e, 'E', "An exception error inside AppRequestManager(maxConnections, appapi) : " + e.getMessage());
		}
		
	}
	
	private boolean closed = false;
	public static final int defaultMaxConnections = 2;
	private AppApi logger = null;
	/**
	 * Field initializers run before the constructor body, even when they are declared after it, so
	 * the constructor argument always replaces this default.
	 */
	private int maxConnections = defaultMaxConnections;
	private ArrayList<Runnable> activeRequests = new ArrayList<Runnable>();
	private ArrayList<Runnable> pendingRequests = new ArrayList<Runnable>();
	
	/**
	 * Start the first thread in the list of pending requests
	 */
	private synchronized void startNext() {
		try{
			// At most maxConnections requests run at once; others wait in arrival order.
			if (!pendingRequests.isEmpty() && activeRequests.size() < maxConnections) {
				Runnable nextRequest = pendingRequests.get(0);
				
				// The removal happens under the same lock as the check above, so two callers
				// cannot start the same request.
				pendingRequests.remove(0);
				activeRequests.add(nextRequest);
				
				// Each request gets a new thread; there is no pooling.
				new Thread(nextRequest).start();
			}
			
		} catch(Exception e){
			logger.logException(e, 'E', "An exception error inside AppRequestManager#startNext : %s ", e.getMessage());
			
		} catch (Error e) {
			logger.logException(e, 'E', "An unrecoverable error encountered inside AppRequestManager#startNext : %s ", e.getMessage());
		}
	}
	
	/**
	 * Remove from active queue
	 */
	synchronized void completeRequest(Runnable request) {
		// Called from the request's own thread when it finishes, which keeps pending requests
		// moving.
		activeRequests.remove(request);
		
		// After close, queued pending requests are never started.
		if (!closed)
			startNext();
	}

	/**
	 * Add to the pending queue
	 */
	public synchronized void addRequest(Runnable request) { 
		// After close, submitted requests are dropped without notice.
		if (!closed) {
			// The add and the start attempt share one lock. With a limit of 2, a third request
			// added while two are running waits until one completes.
			pendingRequests.add(request);
			
			startNext();
		}
	}
	
	/**
	 * Mark as closed - won't accept any more requests
	 */
	@Override
	public synchronized void close() {
		// Threads that are already running are not stopped. They still call completeRequest, but
		// no pending request starts afterwards.
		closed = true;
	}
}

package com.torvetia.app.sdk;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Abstract class to handle actions associated with the request/response with meter beacons
 */
abstract class AsyncRequest extends Thread {
	/**
	 * Constructor
	 * 
	 * @param name 			The name associated with the requesting handler
	 * @param logger 		AppApi instance
	 */
	public AsyncRequest(String name, AppApi logger) {
		// name starts as "", so the thread name is the given name plus "_" plus a fresh id,
		// for example "config_7".
		this.name = this.name + name + "_" + REQUEST_IDS.incrementAndGet();
		this.logger = logger;
		
		this.setName(this.name);
		// The queue is made here so producers can put messages before the thread starts.
		getQueue();
		handlers.put(this.name, this);
	}

	/**
	 * Shared by every subclass, so ids are unique across all request threads in the process; the
	 * first is 1.
	 */
	private static final AtomicInteger REQUEST_IDS = new AtomicInteger();

	private boolean finished = false;
	/**
	 * This map is per instance and holds only this handler, keyed by its name.
	 */
	Map<String, AsyncRequest> handlers = new LinkedHashMap<>();
	
	/**
	 * Handle actions based on message type
	 */
	@Override
	public void run() {
		try {
			try {
				// The loop runs until one ERROR or END message arrives; after that the thread ends
				// and later messages are never read.
				while (!finished) {
					// take blocks while the queue is empty. An interrupt while waiting ends the
					// loop through the InterruptedException catch below.
					RequestMessage message = queue.take();
					
					// LinkedBlockingQueue refuses null elements, so take never returns null here.
					if(message != null) {				
						HttpResponse response = null;
						long duration = 0;
						Exception error = null;
						String name = "";
						
						switch (message.getType()) {
							// A progress message calls onFinish but keeps the loop running; only
							// ERROR and END set finished.
							case RequestMessage.PROGRESS_REQUEST:
								onFinish(message.getName(), message.getTimestamp());
								break;
							case RequestMessage.START_REQUEST:
								onStart(message.getName(), message.getTimestamp());			
								break;
							case RequestMessage.ERROR_REQUEST:
								name = message.getName();
								// The message timestamp is passed as the duration argument of
								// onError, and the same holds for onStart, onFinish and
								// onSuccess.
								duration = message.getTimestamp();
								error = message.getError();
								response = message.getResponse();
								
								onError(name, duration, response, error);
								
								finished = true;
								break;
							case RequestMessage.END_REQUEST:
								onSuccess(message.getName(), message.getTimestamp(), message.getResponse());
								
								finished = true;
								break;
							default:
								break;
						}
					}
				}
			}
			catch (InterruptedException e) {
				// Interruption during take is also reported through onError, with a null response
				// and a duration of 0.
				onError("Application was suspended or terminated while waiting sending information from the caller object", 0, null, e);
			} catch (Exception e) {
				onError("Application was suspended or terminated while waiting sending information from the caller object", 0, null, e);
			} finally {
				// The field name is used here, because the local name exists only inside the loop.
				if(handlers != null && name != null) 
					handlers.remove(name);
			}
		} catch (UnsupportedOperationException e) {
			// These outer catches handle exceptions thrown by the onError calls in the inner
			// catches or by the finally block.
			onError("Application was suspended or terminated while waiting sending information from the caller object", 0, null, e);
		}  catch (Exception e) {
			onError("Application was suspended or terminated while waiting sending information from the caller object", 0, null, e);
		} catch (Error e) {
			// An Error is only logged; onError is not called for it.
			logger.logException(e, 'E', "An unrecoverable error encountered inside AppRequestManager#AppRequestHandler thread : %s ", e.getMessage());
		}
	}

	/**
	 * Abstract method - actions to take on request progress 
	 */
	public abstract void onFinish(String name, long duration);
	
	/**
	 * Abstract method - actions to take on start of request
	 */
	public abstract void onStart(String name, long duration);
	
	/**
	 * Abstract method - actions to take on request error 
	 */
	public abstract void onError(String name, long duration, HttpResponse response, Exception error);
	
	/**
	 * Abstract method - actions to take on success
	 */
	public abstract void onSuccess(String name, long duration, HttpResponse response);
	
	private String name = "";
	
	/**
	 * Get method for queue keeping track of requests/responses
	 */
	public BlockingQueue<RequestMessage> getQueue() {
		// The check is not synchronized. The constructor calls this first, so later callers get
		// the queue made then.
		if (queue == null)
			queue = new LinkedBlockingQueue<RequestMessage>();

		return queue;
	}
	
	private BlockingQueue<RequestMessage> queue = null;
	private AppApi logger = null;
}

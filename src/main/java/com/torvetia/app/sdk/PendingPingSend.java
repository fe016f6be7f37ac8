package com.torvetia.app.sdk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads one record from the pending table (table id 2). On success it deletes the record. On
 * failure it rewrites the retry fields and keeps the record for a later replay.
 */
class PendingPingSend extends AsyncRequest
{
	public static final String TASK_NAME = "AppTaskPendingUploader";
	
	public static final int CONNECT_TIMEOUT = 60000;
	public static final int READ_TIMEOUT = 60000;
	private AppApi logger2 = null;
	
	// Track the pending tasks and delete ids
	private Map<Long, PendingPingSend> pendingTasks = null;
	private List<Long> idsToDelete=null;
	private Map<Long, String> statusCodes = null;
	// Track the pending tasks and delete ids end

	/**
	 * C'tor
	 * @param manager the request manager
	 * @param payload data by which a ping event to be sent
	 * @param recordId record id using which this record can later be deleted from the pending table
	 * @param pingType the ping type of the record
	 * @param templateId the template id of the record
	 * @param timestamp the message timestamp
	 */
	public PendingPingSend(AppRequestManager manager, String payload, long recordId, int pingType, int templateId, long timestamp, int sessionTag, int requestTag, AppApi sdk, Map<Long, PendingPingSend> pendingTaskList, 
			List<Long> deleteIdList) {
		super(TASK_NAME, sdk);
		this.logger2 = sdk;
		pendingTasks = pendingTaskList;
		idsToDelete=deleteIdList;
		// Per task, so a status code recorded here is only visible to this instance.
		statusCodes = new HashMap<Long, String>();
		sender = new AppRequest(TASK_NAME,this, CONNECT_TIMEOUT, READ_TIMEOUT,false,logger2,manager);
		
		// Cache the recordId
		this.recordId = recordId;
		// Registered as in flight before any send. onError and onSuccess remove it.
		if(pendingTasks!=null)
			pendingTasks.put(this.recordId, this);
		
		// Cache records to be replayed later
		this.pingType = pingType;
		this.timestamp = timestamp;
		this.payload = payload;
		this.sessionTag = sessionTag;
		this.requestTag = requestTag;
		this.templateId = templateId;		
	}

	/**
	 * No action needed.
	 */
	@Override
	public void onFinish (String url, long contentLength) {
	}
	
	/**
	 * Callback for the event if there is an error during the transfer
	 */
	@Override
	public void onError (String url, long status, HttpResponse response, Exception e) {
		logger2.logWithCode(9, 'E', "Failed to send data ping from PENDING table", new Object[0]);

		// A null or empty payload is logged as "EMPTY".
		logger2.log('D', "Failed sending pending data ping - %s", new Object[]{(payload != null && !payload.isEmpty()) ? payload : "EMPTY"});
		if (response != null) {
			statusCodes.put(recordId, String.valueOf(response.getResponseCode()));
		}

		// A code is found only if a response arrived for this instance. A null response leaves it
		// null, and the retry-reason check below decides.
		String statusCode = statusCodes.get(recordId);
		// if a retry reason exists with iteration count AND a status code
		// or if a retry reason exists with iteration count
		if (statusCode != null) {
			payload = PingUrlUtils.incrementRetryCount(payload);
			payload = PingUrlUtils.setRetryReason(payload, statusCode);
			// Here sent means the stored record gets rewritten. It does not mean the ping was
			// delivered.
			sent = true;
		} else if (PingUrlUtils.hasValidRetryReason(payload)) {
			payload = PingUrlUtils.incrementRetryCount(payload);
			sent = true;
		} else {
			// With no status code and no valid retry reason, the stored record is left unchanged.
			sent = false;
		}
		// The record will be sent again; the pending uploader drops it once its retry count
		// passes the configured limit.
		if (sent) {
			// Update the stored record
			PingDatabase d = logger2.getPingDatabase();
			if (d != null) {
				// remove old params like c62, rnd, vtoff
				String cleanedPayload = PingUrlUtils.stripVolatileParams(payload);
				// Only the stripped copy is written to table 2. The in-memory payload keeps the
				// volatile params.
				d.updatePing(2, recordId, cleanedPayload);
			}
		}
		// This runs on every error path, so the in-flight entry is removed even when the record
		// was not updated.
		if (pendingTasks != null) {
			if (pendingTasks.containsKey(recordId)) {
				pendingTasks.remove(recordId);
			}
		}
	}
	
	/**
	 * Callback for the event that the transfer started
	 */
	@Override
	public void onStart (String url, long fileSize) {
	}

	/**
	 * Callback for the event that the transfer ended successfully
	 */
	@Override
	public void onSuccess (String url, long bytesRead, HttpResponse response) {
		logger2.log('D', "PENDING UPLOAD ended successfully", new Object[0]);
	
		logger2.log('D', "Sent pending data ping successfully - %s", new Object[]{(payload != null && !payload.isEmpty()) ? payload : "EMPTY"});
		PingDatabase d = logger2.getPingDatabase();
		if (d != null) {
			// Writability is checked before and after the delete. If either check fails, the id is
			// queued in idsToDelete so the sent ping is not replayed.
			boolean isDbWritable = d.isWritable();
			d.deleteRecord(2, recordId);
			// Both checks must pass. For example, writable before the delete but not after still
			// queues the id.
			isDbWritable = d.isWritable() && isDbWritable;
			
			if(!isDbWritable) {
				logger2.log('W',"Writable database not available. Ping was sent but it may not have been deleted from pending table. Adding the record id - %d for later "
						+ "deletion when database becomes writable.", recordId);
				// idsToDelete must be non-null whenever the database is not writable.
				idsToDelete.add(recordId);
			}
			
		}
		// This clears the code recorded by onError, so a later failure of this instance does not
		// reuse it.
		if (statusCodes.containsKey(recordId)) {
			statusCodes.remove(recordId);
		}
		if (pendingTasks != null) {
			if (pendingTasks.containsKey(recordId)) {
				pendingTasks.remove(recordId);
			}
		}
	}

	// Member variables
	AppRequest sender = null;
	int pingType = 20;
	boolean sent = false;
	int sessionTag = 0;
	int requestTag = 0;
	int templateId = 0;
	/**
	 * This stays -1 until the constructor assigns it. It is boxed because it is the key in
	 * pendingTasks and statusCodes.
	 */
	Long recordId = (long) -1;
	String payload = null;
	long timestamp = 0L;
	
	/**
	 * Sends the pending ping event
	 */
	public void send() {
		// Send pending events	
		if (sender == null || !sender.createRequest(2, payload, 22, timestamp))
		{
			logger2.logWithCode(9, 'E', "Failed sending message (for pending table): %s", new Object[]{payload});
		}
	}
}

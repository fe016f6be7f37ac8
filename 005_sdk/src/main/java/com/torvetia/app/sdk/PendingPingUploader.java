package com.torvetia.app.sdk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads one record from the pending table (table id 2). On success it deletes the record. On
 * failure it rewrites the retry fields and keeps the record for a later replay.
 */
class PendingPingUploader extends RequestHandler
{
	public static final String TASK_NAME = "AppTaskPendingUploader";
	private final static String PARAM_SEPARATOR = "&";
	private final static String KEY_VALUE_SEPARATOR = "=";
	private final static String C62_KEY = "c62";
	private final static String VTOFF_KEY = "vtoff";
	private final static String RND_KEY = "rnd";
	
	public static final int CONNECT_TIMEOUT = 60000;
	public static final int READ_TIMEOUT = 60000;
	private SdkInstance logger2 = null;
	
	// Track the pending tasks and delete ids
	private Map<Long, PendingPingUploader> pendingTasks = null;
	private List<Long> idsToDelete=null;
	private Map<Long, String> statusCodes = null;
	private Map<Long, Integer> retryCounts = null;
	// Track the pending tasks and delete ids end
	private static final int MAX_RETRY_COUNT = Integer.MAX_VALUE;

	/**
	 * C'tor
	 * @param manager the request manager
	 * @param payload data by which a ping event to be sent
	 * @param recordId record id using which this record can later be deleted from the pending table
	 * @param sendMode the send mode
	 * @param pingCount the ping count
	 * @param timestamp the message timestamp
	 */
	public PendingPingUploader(RequestManager manager, String payload, long recordId, int sendMode, int pingCount, long timestamp, String endpointUrl, String sfCode, SdkInstance sdk, Map<Long, PendingPingUploader> pendingTaskList, 
			List<Long> deleteIdList, Map<Long, Integer> retryCountMap) {
		super(TASK_NAME, sdk);
		this.logger2 = sdk;
		pendingTasks = pendingTaskList;
		this.retryCounts = retryCountMap;
		idsToDelete=deleteIdList;
		// Per task, so a status code recorded here is only visible to this instance.
		statusCodes = new HashMap<Long, String>();
		sender = new MeterRequest(TASK_NAME,this, CONNECT_TIMEOUT, READ_TIMEOUT,false,logger2,manager);
		sender.setBody(sfCode);
		sender.setMethod(endpointUrl);
		
		// Cache the recordId
		this.recordId = recordId;
		// Registered as in flight before any send. onError and onSuccess remove it.
		if(pendingTasks!=null)
			pendingTasks.put(this.recordId, this);
		
		// Cache records to be replayed later
		this.sendMode = sendMode;
		this.timestamp = timestamp;
		this.payload = payload;
		this.endpointUrl = endpointUrl;
		this.sfCode = sfCode;
		this.pingCount = pingCount;		
	}

	/**
	 * No action needed.
	 */
	@Override
	public void onOpen (String url, long contentLength) {
	}
	
	/**
	 * Callback for the event if there is an error during the transfer
	 */
	@Override
	public void onError (String url, long status, HttpResponse response, Exception e) {
		logger2.logError(9, 'E', "Failed to send data ping from PENDING table", new Object[0]);

		logger2.log('D', "Failed sending pending data ping - %s", new Object[]{(payload != null && !payload.isEmpty()) ? payload : "EMPTY"});
		// Read before incrementRetryCount updates the map, so the limit check below uses the count
		// from before this failure.
		Integer iterationCount = null;
		if (retryCounts != null) {
			iterationCount = retryCounts.get(recordId);
		}
		if (response != null) {
			statusCodes.put(recordId, String.valueOf(response.getStatusCode()));
		}

		String statusCode = statusCodes.get(recordId);
		// if a retry reason exists with iteration count AND a status code
		// or if a retry reason exists with iteration count
		if (statusCode != null) {
			payload = RetryPayloadHelper.incrementRetryCount(payload, retryCounts, recordId);
			payload = RetryPayloadHelper.replaceRetryReason(payload, statusCode);
			sent = true;
		} else if (RetryPayloadHelper.hasRetryReason(payload)) {
			payload = RetryPayloadHelper.incrementRetryCount(payload, retryCounts, recordId);
			sent = true;
		} else {
			sent = false;
		}
		// The record will be sent again
		if (sent) {
			// Update the stored record
			Database d = logger2.getDatabase();
			if (d != null) {
				// remove old params like c62, rnd, vtoff
				String cleanedPayload = RetryPayloadHelper.removeStaleParams(payload);
				// recordId is narrowed to int here. Ids beyond int range would point at a
				// different row.
				d.updateRecord(2, recordId.intValue(), pingCount, sendMode, timestamp, cleanedPayload, endpointUrl, sfCode);
			}
		}

		// Hit max count? retry is dead, delete it (including iteration count and status code)
		if (iterationCount != null && iterationCount >= MAX_RETRY_COUNT) {
			Database d = logger2.getDatabase();
			if (d != null) {
				d.deleteRecord(2, recordId);
				if (retryCounts != null) {
					retryCounts.remove(recordId);
				}
				if (statusCodes.containsKey(recordId)) {
					statusCodes.remove(recordId);
				}
			}
		}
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
		Database d = logger2.getDatabase();
		if (d != null) {
			// Writability is checked before and after the delete. If either check fails, the id is
			// queued in idsToDelete so the sent ping is not replayed.
			boolean isDbWritable = d.isWritable();
			d.deleteRecord(2, recordId);
			isDbWritable = d.isWritable() && isDbWritable;
			
			if(!isDbWritable) {
				logger2.log('W',"Writable database not available. Ping was sent but it may not have been deleted from pending table. Adding the record id - %d for later "
						+ "deletion when database becomes writable.", recordId);
				// idsToDelete must be non-null whenever the database is not writable.
				idsToDelete.add(recordId);
			}
			
			if (retryCounts != null)
				retryCounts.remove(recordId);
			
			if (statusCodes.containsKey(recordId)) {
				statusCodes.remove(recordId);
			}
			if (pendingTasks != null) {
				if (pendingTasks.containsKey(recordId)) {
					pendingTasks.remove(recordId);
				}
			}
		}
	}

	// Member variables
	MeterRequest sender = null;
	int sendMode = 20;
	boolean sent = false;
	String endpointUrl = "";
	String sfCode = "";
	int pingCount = 0;
	Long recordId = (long) -1;
	String payload = null;
	long timestamp = 0L;
	
	/**
	 * Sends the pending ping event
	 */
	public void sendPendingPing() {
		// Send pending events	
		if (sender == null || !sender.send(2, payload, sendMode, timestamp))
		{
			logger2.logError(9, 'E', "Failed sending message (for pending table): %s", new Object[]{payload});
		}
	}
}

package com.torvetia.app.sdk;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

import javax.net.ssl.SSLException;

/**
 * Internal class of the App SDK that sends a request to the backend services as an HTTP or HTTPS request.
 * <p>
 * - Creates HTTP or HTTPS requests out of the requests created before and reports the server response to the callback queue.<br>
 */
class AppRequest implements Runnable {

    //////////////////////
    //// Variables  /////
    ////////////////////

    // Http request type default (GET, POST)
    private String httpRequestType = "GET";
    // Http client
    private HttpConnection httpRequest = null;
    // Current request type (1=GET, 2=POST)
    private int requestType = 0;
    // Connection timeout
    private int timeoutConnection;
    // Data timeout
    private int timeoutData;
    // Request URL
    private String url = "";
    // Request name
    private String requestName;
    // Call back object
    private AsyncRequest callback;
    // App object
    private AppApi api;
    // User-agent string
    private String userAgent = "";
    // Request user agent override
    private boolean xDeviceUserAgentRequired = false;
    // Request object manager
    private AppRequestManager requestManager;
    // Timestamp
    private long timestamp = 0;
    // Message type of the current request
    private int messageType = 22;
    // Ping request type (config, live, pending, TSV, station id, CAT or immediate error request)
    private int pingRequestType = 0;

    // Error codes 
    public static final int HTTP_REQUEST_TIMEOUT = 408;
    public static final int HTTP_FORBIDDEN = 403;
    public static final int HTTP_NOT_FOUND = 404;
    public static final int HTTP_SERVICE_UNAVAILABLE = 503;
    public static final int INTERNAL_ERROR_CODE = 999;

    /**
     * Codes counted as errors are matched as strings, so only these exact values qualify; 3xx
     * redirects and any 4xx/5xx not listed, such as 429, fall through to the success message.
     */
    private final String[] httpErrorCodes = {
            "400", "401", "402", "403", "404", "405", "406", "407",
            "408", "409", "410", "411", "412", "413", "414", "415",
            "500", "501", "502", "503", "504", "505" };

    //////////////////////////
    //// Private methods  /////
    ////////////////////////

    /**
     * Set up the URL request and hand it to the request manager.
     * 
     * @param nPingRequestType
     *            tells if the request is an original request of a request to send pending hits, tsv calls, station id calls etc.
     * @param nRequestType
     *            GET or POST
     * @param requestUrl
     *            URL to ping
     * @param msgType
     *            message type
     * @param offset
     *            request timestamp
     * 
     * @return true if the request was handed to the request manager, false otherwise
     */
    private boolean prepareRequest(int nPingRequestType, int nRequestType, String requestUrl, int msgType,
            long offset) {
        // Stores every field before the callback check, so even a rejected request leaves its URL,
        // timestamp and types set on this object.
        boolean ret = false;
        try {
            url = requestUrl;
            timestamp = offset;
            messageType = msgType;
            requestType = nRequestType;
            pingRequestType = nPingRequestType;
            // Without a callback no request is queued, and processRequest would throw anyway on
            // the same missing callback.
            if (callback == null) {
                api.logWithCode(9, 'E', "(%s) No callback object on create", requestName);
                return ret;
            }

            // The returned queue is discarded; any exception from this call lands in the catch
            // below and makes the method return false before the manager sees the request.
            callback.getQueue();

            // From here the manager owns scheduling; run() will later read pingRequestType set
            // above, so the assignments must precede this call.
            requestManager.addRequest(this);

            return true;
        }
        catch (Exception e) {
            api.logException(e, 9, 'E', "(%s) Failed creating HTTP request (%s)", requestName, requestUrl);
            ret = false;
        }

        return ret;
    }

    /**
     * Send the request and pass the response from the backend server to the callback queue.
     */
    private void processRequest(int location) {
        // Kept outside the try so the catch blocks can tell whether an error message can still be
        // delivered; if the failure came before the queue was fetched, nothing is reported to the
        // callback.
        BlockingQueue<RequestMessage> queue = null;
        HttpResponse res = null;
        try {
            // Setup and make request                
            // Verify we have the callback object from the application
            // Get request handler
            if (this.callback != null) {
                // Get the callback message queue   
                queue = this.callback.getQueue();
                if (queue != null) {
                    // Notify request to be processed
                    this.callback.start();
                    // Message type 1 marks the start, 2 an error and 3 a success; the callback
                    // sees the start before any network activity.
                    queue.put(new RequestMessage(RequestMessage.START_REQUEST, this.requestType, this.requestName, Utils.currentTimestamp(), 0, 0,
                                    null, null, null));

                    // Setup the HTTP connection
                    this.httpRequest = new HttpConnection(this.url, this.timeoutConnection, this.timeoutData,
                                                          this.httpRequestType, this.userAgent,
                                                          this.xDeviceUserAgentRequired, this.api);

                    // Figure request type (1=GET, 2=POST)
                    if (this.requestType == RequestMessage.GET_REQUEST || this.requestType == RequestMessage.POST_REQUEST) {
                        // The location value only picks the log text; values outside 0 to 6 still
                        // send, just without a log line.
                        switch (location) {
                            case 0:
                                api.log('I', "Config request. Sending message: %s", this.httpRequest.getUrl());
                                break;
                            case 1:
                                api.log('D', "Sending message: %s", this.httpRequest.getUrl());
                                break;
                            case 2:
                                api.log('D', "Sending message (from pending table): %s", this.httpRequest.getUrl());
                                break;

                            case 3:
                                api.log('D', "Sending message (TSV request): %s", this.httpRequest.getUrl());
                                break;
                            case 4:
                                api.log('D', "Sending message (Station Id request): %s", this.httpRequest.getUrl());
                                break;
                            case 5:
                                api.log('D', "Sending message (CAT request): %s", this.httpRequest.getUrl());
                                break;
                            case 6:
                                api.log('D', "Sending message (Immediate Error request): %s", this.httpRequest.getUrl());
                                break;

                            default:
                                break;
                        }
                        // Send and wait for request 
                        res = this.httpRequest.execute(location);
                    }
                    else {
                        // Only 1 (GET) and 2 (POST) are sent; createRequest only ever produces
                        // these, so this guards direct misuse of requestType.
                        throw new IllegalStateException("Invalid HTTP request type received");
                    }

                    // Process and return response
                    if (res != null) {
                        // An error status still carries the server response; only the message type
                        // differs.
                        if (isErrorResponseCode(res.getResponseCode())) {
                            queue.put(new RequestMessage(RequestMessage.ERROR_REQUEST, this.requestType, this.requestName, Utils.currentTimestamp(), 0, 0,
                                            res, null, null));
                        }
                        else {
                            queue.put(new RequestMessage(RequestMessage.END_REQUEST, this.requestType, this.requestName, Utils.currentTimestamp(), 0, 0,
                                            res, null, null));
                        }
                    }
                    else {
                        throw new IllegalStateException("Server response shouldn't be null here but it is.");
                    }
                }
                else {
                    throw new IllegalStateException("Callback object has no queue");
                }
            }
            else {
                throw new IllegalStateException("No request callback object on execution");
            }
        }
        catch (RuntimeException ex) {
            api.log('W', "(%s) %s", this.requestName, ex.getMessage());
            // Tell the callback we had an error 
            if (queue != null) {
                try {
                    // Runtime failures, including the IllegalStateExceptions thrown above, are
                    // reported as the internal code 999 with the exception attached.
                    res = new HttpResponse(INTERNAL_ERROR_CODE, null, null);
                    queue.put(new RequestMessage(RequestMessage.ERROR_REQUEST, this.requestType, this.requestName, Utils.currentTimestamp(), 0, 0, res,
                                    null, ex));
                }
                catch (RuntimeException ex2) {
                    api.log('W', "RuntimeException occurred. (%s) Could not put request handler to ERROR state",
                          this.requestName);
                }
                catch (Exception ex2) {
                    api.log('W', "Exception occurred. (%s) Could not put request handler to ERROR state",
                          this.requestName);
                }
            }
        }
        catch (SocketTimeoutException ex) {
            api.log('W', "(%s) %s", this.requestName, ex.getMessage());
            // Tell the callback we had an error 
            if (queue != null) {
                try {
                    // A socket timeout is reported as 408 even though no server answered.
                    res = new HttpResponse(HTTP_REQUEST_TIMEOUT, null, null);
                    queue.put(new RequestMessage(RequestMessage.ERROR_REQUEST, this.requestType, this.requestName, Utils.currentTimestamp(), 0, 0, res,
                                    null, ex));
                }
                catch (RuntimeException ex2) {
                    api.log('W', "RuntimeException occurred. (%s) Could not put request handler to ERROR state",
                          this.requestName);
                }
                catch (Exception ex2) {
                    api.log('W', "Exception occurred. (%s) Could not put request handler to ERROR state",
                          this.requestName);
                }
            }
        }
        catch (SSLException ex) {
            api.log('W', "(%s) %s", this.requestName, ex.getMessage());
            // Tell the callback we had an error 
            if (queue != null) {
                try {
                    // Any TLS failure is reported as 403.
                    res = new HttpResponse(HTTP_FORBIDDEN, null, null);
                    queue.put(new RequestMessage(RequestMessage.ERROR_REQUEST, this.requestType, this.requestName, Utils.currentTimestamp(), 0, 0, res,
                                    null, ex));
                }
                catch (RuntimeException ex2) {
                    api.log('W', "RuntimeException occurred. (%s) Could not put request handler to ERROR state",
                          this.requestName);
                }
                catch (Exception ex2) {
                    api.log('W', "Exception occurred. (%s) Could not put request handler to ERROR state",
                          this.requestName);
                }
            }
        }
        catch (UnknownHostException ex) {
            api.log('W', "(%s) %s", this.requestName, ex.getMessage());
            // Tell the callback we had an error 
            if (queue != null) {
                try {
                    // A failed DNS lookup is reported as 404.
                    res = new HttpResponse(HTTP_NOT_FOUND, null, null);
                    queue.put(new RequestMessage(RequestMessage.ERROR_REQUEST, this.requestType, this.requestName, Utils.currentTimestamp(), 0, 0, res,
                                    null, ex));
                }
                catch (RuntimeException ex2) {
                    api.log('W', "RuntimeException occurred. (%s) Could not put request handler to ERROR state",
                          this.requestName);
                }
                catch (Exception ex2) {
                    api.log('W', "RuntimeException occurred. (%s) Could not put request handler to ERROR state",
                          this.requestName);
                }
            }
        }
        catch (IOException ex) {
            api.log('W', "(%s) %s", this.requestName, ex.getMessage());
            // Tell the callback we had an error 
            if (queue != null) {
                try {
                    // Remaining I/O failures are reported as 503.
                    res = new HttpResponse(HTTP_SERVICE_UNAVAILABLE, null, null);
                    queue.put(new RequestMessage(RequestMessage.ERROR_REQUEST, this.requestType, this.requestName, Utils.currentTimestamp(), 0, 0, res,
                                    null, ex));
                }
                catch (RuntimeException ex2) {
                    api.log('W', "RuntimeException occurred. (%s) Could not put request handler to ERROR state",
                          this.requestName);
                }
                catch (Exception ex2) {
                    api.log('W', "Exception occurred. (%s) Could not put request handler to ERROR state",
                          this.requestName);
                }
            }
        }
        catch (Exception ex) {
            api.log('W', "(%s) %s", this.requestName, ex.getMessage());
            // Tell the callback we had an error
            if (queue != null) {
                try {
                    // Checked exceptions not caught above, such as an interrupted queue put, are
                    // reported as 999.
                    res = new HttpResponse(INTERNAL_ERROR_CODE, null, null);
                    queue.put(new RequestMessage(RequestMessage.ERROR_REQUEST, this.requestType, this.requestName, Utils.currentTimestamp(), 0, 0, res,
                                    null, ex));
                }
                catch (RuntimeException ex2) {
                    api.log('W', "RuntimeException occurred. (%s) Could not put request handler to ERROR state",
                          this.requestName);
                }
                catch (Exception ex2) {
                    api.log('W', "Exception occurred. (%s) Could not put request handler to ERROR state",
                          this.requestName);
                }
            }
        }
        catch (Error err) {
            // Errors are logged but never reported on the queue; the finally block still releases
            // the request.
            api.log('W', "An unrecoverable error encountered inside AppRequestManager#AppRequest thread : %s ", this.requestName);
        }
        finally
        {
            try {
                // Runs on every path, including Errors, so the manager always learns this request
                // has finished; skipping it could leave the slot held.
                requestManager.completeRequest(this);
            }
            catch (Exception ex)
            {
                api.log('W', "Exception occurred. (%s) Could not complete request", this.requestName);
            }
        }
    }

    /**
     * Determine based on the given HTTP response code if this response contains an error
     * 
     * @param responseCode
     *            HTTP response code
     * @return boolean true / false based on if it is an error response code
     */
    private boolean isErrorResponseCode(int responseCode) {
        // Converts the int to text for the lookup, e.g. 404 becomes "404" and matches, while 200
        // does not.
        return Arrays.asList(this.httpErrorCodes).contains(String.valueOf(responseCode));
    }

    //////////////////////////
    //// Public methods  /////
    ////////////////////////

    /**
     * Constructor
     * 
     * @param szName
     *            name of the object
     * @param callback
     *            callback interface to respond after process
     * @param connTimeout
     *            connection timeout
     * @param dataTimeout
     *            data timeout
     * @param xDeviceUserAgentRequired
     *            set devices HTTP request user agent info on not
     * @param api
     *            app object
     * @param reqManager
     *            i.e request manager for this request
     */
    public AppRequest(String szName, AsyncRequest callback, int connTimeout, int dataTimeout,
            boolean xDeviceUserAgentRequired, AppApi api, AppRequestManager reqManager) {
        try {
            this.timeoutConnection = connTimeout;
            this.timeoutData = dataTimeout;
            this.requestName = szName;
            this.xDeviceUserAgentRequired = xDeviceUserAgentRequired;
            this.callback = callback;
            this.api = api;
            this.requestManager = reqManager;
        }
        catch (Exception ex) {
            // If api were null this logging call would itself throw, but plain field assignments
            // give little cause to reach here.
            this.api.logException(ex, 9, 'E', "Failed to instantiate the meter request object");
        }
    }

    /**
     * Setup our request type 
     * @param type HTTP request type (Ex. GET, POST, etc)
     */
    void setHttpRequestType(String type) {
        this.httpRequestType = type;
    }

    /**
     * Set the UserAgent Http request header user-agent.
     * 
     * @param userAgent
     *            new user agent http request header information
     */
    void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Get the HTTP request Url
     * @return url
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * Get request timestamp
     */
    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Get message type.
     */
    public int getMessageType() {
        return this.messageType;
    }

    /**
     * Create the request based on the HTTP request type to be created
     * 
     * @param nPingRequestType
     *            tells if the request is an original request of a GET/POST request to send pending hits, tsv calls, station id calls etc.
     * @param url
     *            http request Url
     * @param nMsgType
     *            message type
     * @param nOffset
     *            time offset
     */
    public boolean createRequest(int nPingRequestType, String url, int nMsgType, long nOffset) {
        int nReqType = RequestMessage.GET_REQUEST;

        // Any value other than "POST", case ignored, including unknown verbs, is sent as GET (type
        // 1).
        if (this.httpRequestType.equalsIgnoreCase("POST")) {
            nReqType = RequestMessage.POST_REQUEST;
        }

        // Let the utilities prepare the URL when available
        Utils utils;
        // The URL goes through prepareUrl only when both the api and its utils exist; otherwise it
        // is used as given.
        if (this.api != null && (utils = this.api.getUtils()) != null) {
            url = utils.prepareUrl(url);
        }

        // Create the request in all cases so we can put it on our queue
        return prepareRequest(nPingRequestType, nReqType, url, nMsgType, nOffset);
    }

    /**
     * Run the request and wait for the response from the backend server.
     */
    @Override
    public void run() {
        // The ping request type doubles as the location that picks the log message in
        // processRequest.
        processRequest(this.pingRequestType);
    }
}

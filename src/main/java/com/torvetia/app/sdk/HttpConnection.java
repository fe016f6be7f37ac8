/*
 * Wraps one URLConnection for a single HTTP exchange, built in the constructor and used by
 * execute. The constructor opens the connection and sets its headers and timeouts. For POST it
 * first takes the query out of the URL: Utils.splitPostParameters turns it into a body and a
 * reduced query. execute then sets the method and content type, records a request mode and writes
 * any POST body. It connects and hands off to readResponse, which needs that mode to be set and
 * clears it afterwards. Failures in the constructor are only logged, so execute throws
 * IllegalStateException when no connection object was made.
 */
package com.torvetia.app.sdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * @class HttpConnection
 */
class HttpConnection {
    private static final String HEADER_X_DEVICE_USER_AGENT = "X-Device-User-Agent";
    private static final String HEADER_ACCEPT_CHARSET = "Accept-Charset";
    private static final String HEADER_USER_AGENT = "User-Agent";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    /**
     * Each %% yields one literal percent sign, so a name such as App becomes %%%App%%%.
     */
    private static final String FORMAT_USER_AGENT = "%%%%%%%s%%%%%%";
    private static final String CONTENT_TYPE_PLAIN = "text/plain";
    private static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";

    private String url;
    private String httpMethod;
    /**
     * Starts empty and is only filled for POST, so GET requests never write a body.
     */
    private String requestBody = "";
    private AppApi api;
    private String userAgent = "";
    
    /**
     * 0 means no operation is pending; execute sets 1 for GET or 2 for POST, and readResponse
     * refuses to run while it is 0 and resets it to 0 when done.
     */
    private int requestMode = 0;
    private URLConnection connection = null;
    private String charsetName = "";

    /**
     * HttpConnection constructor
     */
    public HttpConnection(String url, int timeoutConnection, int timeoutData, String httpMethod, String appNameSDK, boolean xDeviceUserAgentRequired, AppApi appApi) {
        // Any exception is caught and logged rather than thrown, so callers must rely on execute
        // to detect a connection that was never opened.
        try {
            String _url = null;
            this.url = url;
            this.httpMethod = httpMethod;
            this.api = appApi;
            // The charset's display name in the default locale is sent as the Accept-Charset
            // value.
            this.charsetName = Charset.defaultCharset().displayName(Locale.getDefault());
            // Null when the http.agent system property is unset; used for X-Device-User-Agent and
            // as the User-Agent fallback.
            this.userAgent = System.getProperty("http.agent");
            
            // Prepare HTTP request if POST is configured for HTTP data
            if (this.httpMethod != null && this.httpMethod.equalsIgnoreCase("POST")) {
                // Parse the URL and set the body
                String[] params = url.split("\\?");
                _url = params[0];
                this.requestBody = params[1];
                
                // Generate URL and body string
                String[] urlParams = Utils.splitPostParameters(this.requestBody);
                // The first element of the split becomes the written body and the second becomes
                // the query kept in this.url.
                this.requestBody = urlParams[0];
                // The connection below is opened on the bare address without any query, while
                // this.url keeps the rebuilt one.
                url = _url;
                this.url = url + "?" + urlParams[1];
            }
    
            // Create connection
            URL tempUrl = new URL(url);
            // Opening does not contact the server yet; that happens when execute writes or
            // connects.
            this.connection = tempUrl.openConnection();
            if (this.connection != null) {
                // Check the url
                String orgUrl = tempUrl.getHost();
                String redirectUrl = "";
                URL rUrl = this.connection.getURL();
                if (rUrl != null) {
                    redirectUrl = rUrl.getHost();
                }
                
                // Only a non-empty host that differs from the original one counts. The early
                // return leaves the connection without timeouts or custom headers.
                if (redirectUrl != null && orgUrl != null && !redirectUrl.isEmpty() && !orgUrl.isEmpty() && !redirectUrl.equals(orgUrl)) {
                    // Connection was redirected to another host
                    this.api.logWithCode(9, 'E', "HTTP connection was redirected. Verify connection sign in");
                    return;
                }
                
                // Configure connection properties
                this.connection.setRequestProperty(HEADER_ACCEPT_CHARSET, charsetName);
                this.connection.setConnectTimeout(timeoutConnection);
                this.connection.setReadTimeout(timeoutData);
                
                // Set X-DEVICE-USER-AGENT
                if (xDeviceUserAgentRequired) {
                    this.connection.setRequestProperty(HEADER_X_DEVICE_USER_AGENT, this.userAgent);
                }
                
                // Override User-Agent
                String overrideUserAgent = appNameSDK;
                // A null name falls back to the http.agent value, and an empty name is sent as the
                // empty string. Any other name is wrapped by FORMAT_USER_AGENT.
                if (overrideUserAgent == null) {
                    overrideUserAgent = this.userAgent;
                } else if (!appNameSDK.isEmpty()) {
                    overrideUserAgent = String.format(FORMAT_USER_AGENT, appNameSDK);
                }
                this.connection.setRequestProperty(HEADER_USER_AGENT, overrideUserAgent);
            }
        } catch (MalformedURLException mex) {
            this.api.logException(mex, 9, 'E', "HTTP client creation failed. Malformated URL(%s)", url);
        } catch (IOException ioex) {
            this.api.logException(ioex, 9, 'E', "HTTP client creation failed");
        } catch (Exception ex) {
            this.api.logException(ex, 9, 'E', "HTTP client creation failed");
        }
    }
    
    /**
     * readResponse - reads API response and prepares an HttpResponse object
     * @throws IOException
     */
    private HttpResponse readResponse() throws IOException {
        // Must only be called from execute after connecting, because requestMode must be non-zero.
        // A body is read only for statuses below 300, and headers are kept only for 301, 302 and
        // 303. All other cases return a response with null body and null headers.
        HttpResponse response = null;
        BufferedReader resultsInputStreamReader = null;
        Map<String, List<String>> headerMap = null;
        InputStream inputStream = null;
        InputStreamReader inStreamReader = null;
        String responseStr = null;
        
        if (this.connection != null) {
            if (this.requestMode == 0) {
                throw new IllegalStateException("HTTP operation was not set yet");
            }
            
            // Get status
            int statusCode = ((HttpURLConnection) this.connection).getResponseCode();
            // getResponseCode gives -1 when the reply is not valid HTTP, which ends in the
            // IOException below.
            if (statusCode >= 0) {
                // For example 404 with message Not Found gives HTTP/1.1:404-Not Found.
                String statusLine = "HTTP/1.1:" + statusCode + "-" + ((HttpURLConnection) this.connection).getResponseMessage();

                // Look for configured status ranges for error messages
                if (statusCode < 200) {
                    this.api.log('D', "Request information - %s", statusLine);
                } else if (statusCode < 300) {
                    this.api.log('D', "Request succeeded - %s", statusLine);
                } else if (statusCode >= 300 && statusCode < 400) {
                    this.api.log('W', "Request failed due to relocation/redirect error with error code - %d and error details - %s", statusCode, statusLine);
                    
                    // Other 3xx codes such as 307 are logged but carry no header map.
                    if (statusCode == 302 || statusCode == 301 || statusCode == 303) {
                        headerMap = ((HttpURLConnection) this.connection).getHeaderFields();
                    }
                } else if (statusCode >= 400 && statusCode < 500) {
                    this.api.log('W', "Request failed due to client error with error code - %d and error details - %s", statusCode, statusLine);
                } else if (statusCode >= 500 && statusCode < 600) {
                    this.api.log('W', "Request failed due to server error with error code - %d and error details - %s", statusCode, statusLine);
                } else {
                    this.api.log('W', "Request failed due to unknown error with error code - %d and error details - %s", statusCode, statusLine);
                }
                
                try {
                    if (statusCode < 300) {
                        // Request succeeded, parse data
                        try {
                            // Prepare input stream reader
                            inputStream = this.connection.getInputStream();
                            inStreamReader = new InputStreamReader(inputStream, Charset.defaultCharset());
                            resultsInputStreamReader = new BufferedReader(inStreamReader);
                            StringBuilder strBuilder = new StringBuilder();
                            
                            // Get line separator
                            String lineSeparator = System.getProperty("line.separator");
                            if (lineSeparator == null) {
                                lineSeparator = "\n";
                            }
                            
                            // Read the input stream
                            String inputLine = null;
                            // readLine strips line terminators, so each line gets the platform
                            // separator appended again, including the last.
                            while ((inputLine = resultsInputStreamReader.readLine()) != null) {
                                strBuilder.append(inputLine).append(lineSeparator);
                            }
                            
                            // Replace HTML line breaks with the line separator
                            int i = strBuilder.indexOf("<br>");
                            while (i != -1) {
                                strBuilder.replace(i, i + 4, lineSeparator);
                                i = strBuilder.indexOf("<br>", i + lineSeparator.length());
                            }
                            
                            // Create final response string
                            responseStr = strBuilder.toString();
                        } catch (Exception ex) {
                            // responseStr is assigned only after reading finishes, so any failure
                            // here leaves the body null while the status is still returned.
                            this.api.log('W', "Exception occurred. Failed to access request response");
                        } finally {
                            try {
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                                
                                if (inStreamReader != null) {
                                    inStreamReader.close();
                                }
                                
                                if (resultsInputStreamReader != null) {
                                    resultsInputStreamReader.close();
                                }
                            } catch (Exception ex) {
                                this.api.log('W', "Exception occurred. Failed closing resources");
                            }
                        }
                    }
                } finally {
                    // Reset request mode
                    this.requestMode = 0;
                }
                
                // Build response object
                response = new HttpResponse(statusCode, responseStr, headerMap);
            } else {
                throw new IOException("Could not retrieve response code from HttpUrlConnection");
            }
        } else {
            throw new IllegalStateException("There is no HTTP connection object");
        }
       
        return response;
    }
    
    /**
     * execute - executes a HTTP request, prepares the request and returns the response
     * @param pingRequestType type of the ping request
     * @return HttpResponse 
     */
    HttpResponse execute(int pingRequestType) throws IOException {
        // Sets the method, marks the mode that readResponse checks, and sends any POST body. The
        // response is read before the connection is always disconnected in the finally block. The
        // pingRequestType argument does not affect the request.
        HttpResponse result = null;
        
        if (this.connection != null) {
            try {
                // Prepare HTTP Headers
                ((HttpURLConnection) this.connection).setRequestMethod(this.httpMethod);
                if (this.httpMethod != null && this.httpMethod.equalsIgnoreCase("GET")) {
                    this.connection.setRequestProperty(HEADER_CONTENT_TYPE, CONTENT_TYPE_PLAIN);
                    this.requestMode = 1;
                    this.connection.setDoInput(true);
                } else if (this.httpMethod != null && this.httpMethod.equalsIgnoreCase("POST")) {
                    // The JSON content type is sent for whatever body splitPostParameters
                    // produced.
                    this.connection.setRequestProperty(HEADER_CONTENT_TYPE, "application/json");
                    this.requestMode = 2;
                    this.connection.setDoOutput(true);

                    // Write body
                    OutputStreamWriter bodyWriter = new OutputStreamWriter(this.connection.getOutputStream(), Charset.defaultCharset());
                    PrintWriter bodyPrinter = new PrintWriter(bodyWriter);
                    bodyPrinter.print(this.requestBody);
                    bodyPrinter.flush();
                    // Closing the printer also closes the wrapped writer and the connection
                    // stream; the body must be complete before the response is requested.
                    bodyPrinter.close();
                    bodyWriter.close();
                }
                
                // Connect
                this.connection.connect();
                // readResponse throws if requestMode is still 0, which happens when the method is
                // neither GET nor POST.
                result = readResponse();
            } finally {
                ((HttpURLConnection) this.connection).disconnect();
            } 
        } else {
            throw new IllegalStateException("No connection object to execute HTTP GET");
        } 

        return result;
    }
    
    /**
     * get request URL
     * @return String
     */
    String getUrl() {
        // For POST this is the base address plus the second split part, not the address the
        // connection was opened on.
        return this.url;
    }
}

/*
 * Wraps one HTTP exchange over URLConnection. The constructor opens the connection and sets the
 * charset, timeout and user-agent headers. execute sets the method, sends any POST body, connects
 * and hands off to readResponse. For POST, the query string is split so that the body parameters
 * travel in the request body. Constructor failures are logged rather than thrown and leave
 * urlConnection null. httpMode carries the chosen method from execute to readResponse and is reset
 * afterwards.
 */
package com.torvetia.app.sdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class HttpConnection {

    private static final String CHARSET_HEADER = "Accept-Charset";
    private static final String AGENT_HEADER = "User-Agent";
    private static final String CONTENTTYPE_HEADER = "Content-Type";
    private static final String TEXT_PLAIN_TYPE = "text/plain";
    
    
    private static final String FORM_URLENCODED_TYPE = "application/x-www-form-urlencoded";
    private static final String DEVICE_AGENT_HEADER = "X-Device-User-Agent";
    
    
    private String m_url = "";
    private String m_method = "";
    private String m_body = "";
    private String charset = "";
    private String m_UserAgent = "";
    private URLConnection urlConnection = null;
    
    
    private AppApi api = null;
    

    private static final int HTTP_GET = 1;
    private static final int HTTP_POST = 2; 
    private int httpMode = 0; // HTTP operation mode, 0 while no operation is set.
    /**
     * Each %% is a literal percent sign, so a custom agent App becomes %%%App%%%.
     */
    private static final String USER_AGENT_FORMAT = "%%%%%%%s%%%%%%";

    public HttpConnection(String url, int conTime, int socTime, String httpMethod, String customUserAgent,
			boolean xDeviceUserAgent, AppApi api) {
    	
        try {
            this.m_url = url;
            this.m_method = httpMethod;
            this.api = api;
            // The display name of the default charset in the default locale is what Accept-Charset
            // sends.
            charset = Charset.defaultCharset().displayName(Locale.getDefault());
            // This may be null when http.agent is unset, and that null then flows into the header
            // values below.
            m_UserAgent = System.getProperty("http.agent");

            if (null != this.m_method && this.m_method.equalsIgnoreCase("POST") == true) {
                // A POST URL with no '?' makes str[1] throw. The generic catch logs it and
                // urlConnection stays null, so execute then throws IllegalStateException.
                String str[] = url.split("\\?");
                url = str[0];
                m_body = str[1];
                // First part is the request body, second part the remaining query
                String[] parts = Utils.splitPostParameters(m_body);
                m_body = parts[0];
                // m_url keeps the base plus the leftover query, while the connection below opens
                // on the bare base URL with no query.
                this.m_url = url + "?" + parts[1];
            }

            URL mUrl = new URL(url);
            if ((this.urlConnection = mUrl.openConnection()) == null)
            { return; }

            String sHost = mUrl.getHost();
            String rHost = "";
            URL ruUrl = this.urlConnection.getURL();
            if (ruUrl != null) rHost = ruUrl.getHost();
            // Compares the requested host with the host of the connection's own URL. Both must be
            // non-empty to count as a mismatch, and on a mismatch the constructor returns before
            // any header or timeout is set.
            if (null != rHost &&
                null != sHost &&
                false== rHost.isEmpty() &&
                false== sHost.isEmpty() &&
                false == rHost.equals(sHost))
            {
                this.api.logError(9,'E',"HTTP connection was redirected. Verify connection sign in");
                return;
            }

            this.urlConnection.setRequestProperty(HttpConnection.CHARSET_HEADER, this.charset);
            this.urlConnection.setConnectTimeout(conTime);
            this.urlConnection.setReadTimeout(socTime);
            
            // The system agent, not the custom one, goes in the extra device header.
            if(xDeviceUserAgent)
            this.urlConnection.setRequestProperty(HttpConnection.DEVICE_AGENT_HEADER, m_UserAgent);
            
            // null falls back to the system agent, an empty string is sent as empty, and any other
            // value is wrapped by USER_AGENT_FORMAT.
            if (null == customUserAgent) {
                customUserAgent = m_UserAgent;
            } else if (false == customUserAgent.isEmpty()) {
                customUserAgent = String.format(HttpConnection.USER_AGENT_FORMAT, customUserAgent);
            }
            this.urlConnection.setRequestProperty(HttpConnection.AGENT_HEADER, customUserAgent);          
            
        } catch(MalformedURLException e) {
            api.logException(e,9,'E', "HTTP client creation failed. Malformated URL(%s)", url);
        } catch(IOException e) {
            api.logException(e,9,'E', "HTTP client creation failed");
        } catch(Exception e) { 
            api.logException(e,9,'E', "HTTP client creation failed");
        }

    }
   
    /**
     * Execute the HTTP operation
     * 
     * @param requestType The type of request
     * @throws IOException
     */
    HttpResponse execute(int requestType) throws IOException {
        // Null here means the constructor failed or openConnection returned null.
        if (this.urlConnection == null) {
            throw new IllegalStateException("No connection object to execute HTTP GET");
        }

        try {
            
            ((HttpURLConnection)this.urlConnection).setRequestMethod(this.m_method);
            
            // A method other than GET or POST leaves httpMode at 0, so readResponse throws
            // IllegalStateException after connecting.
            if (null != this.m_method && this.m_method.equalsIgnoreCase("GET") == true) {
                this.urlConnection.setRequestProperty(HttpConnection.CONTENTTYPE_HEADER, HttpConnection.TEXT_PLAIN_TYPE);
                this.httpMode = HTTP_GET;
                this.urlConnection.setDoInput(true);
            } else if (null != this.m_method && this.m_method.equalsIgnoreCase("POST") == true) {
                this.urlConnection.setRequestProperty(HttpConnection.CONTENTTYPE_HEADER, HttpConnection.FORM_URLENCODED_TYPE);
                this.httpMode = HTTP_POST;
                this.urlConnection.setDoOutput(true);
                // Getting the output stream already connects, so the body is sent before the
                // explicit connect below, which then has nothing more to do.
                OutputStreamWriter os = new OutputStreamWriter(this.urlConnection.getOutputStream(), Charset.defaultCharset());
                PrintWriter writer = new PrintWriter(os);
                writer.print(this.m_body);
                writer.flush();
                writer.close();
                os.close();
            }

            this.urlConnection.connect();

            // Return response 
           return readResponse();
        } finally {
            ((HttpURLConnection) this.urlConnection).disconnect();
        }
    }

    /**
     * Reads the status and logs it by class. It keeps headers only for 301, 302 and 303 and reads
     * the body only below 300; otherwise headers and body stay null.
     */
    private HttpResponse readResponse() throws IOException {
        // Error check
        int responseCode = 0;
        String responseMessage = null;
        String response = null;
        
        Map<String,List<String>> responseHeader = null;

        if (this.urlConnection == null) {
            throw new IllegalStateException("There is no HTTP connection object");
        }

        if (0 == this.httpMode) {
            throw new IllegalStateException("HTTP operation was not set yet");
        }

        // getResponseCode returns -1 when the reply is not valid HTTP.
        responseCode = ((HttpURLConnection) this.urlConnection).getResponseCode();

        if (responseCode < 0) {
            throw new IOException("Could not retrieve response code from HttpUrlConnection");
        }
        
        responseMessage = ((HttpURLConnection) this.urlConnection).getResponseMessage();

        // The version is fixed text, so code 404 with message Not Found logs as HTTP/1.1:404-Not
        // Found whatever version the server used.
        responseMessage = "HTTP/" + "1.1" + ":" + responseCode + "-" + responseMessage;
        // Response status
        if (responseCode < HttpURLConnection.HTTP_OK) {
            this.api.log('D', "Request information - %s", responseMessage);
        }
        else if (responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
            this.api.log('D', "Request succeeded - %s", responseMessage);
        }
        else if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
            this.api.log('W', "Request failed due to relocation/redirect error with error code - %d and error details - %s", responseCode, responseMessage);
            // Save response headers in case of redirect response codes
            if(responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                responseHeader = ((HttpURLConnection)this.urlConnection).getHeaderFields();
            }
        }
        else if (responseCode < HttpURLConnection.HTTP_INTERNAL_ERROR) {
            this.api.log('W', "Request failed due to client error with error code - %d and error details - %s", responseCode, responseMessage);
        }
        else if (responseCode < 600) {
            this.api.log('W', "Request failed due to server error with error code - %d and error details - %s", responseCode, responseMessage);
        }
        else {
            this.api.log('W', "Request failed due to unknown error with error code - %d and error details - %s", responseCode, responseMessage);
        }

        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader r = null;
        // For codes of 300 and above the body stays null; only the code and any saved headers
        // reach the caller.
        if(responseCode < HttpURLConnection.HTTP_MULT_CHOICE){
        try{
            // read data from the response as long as the status code is below 300
            is = this.urlConnection.getInputStream();

            // Parse response
            isr = new InputStreamReader(is, Charset.defaultCharset());
            r = new BufferedReader(isr);
            StringBuilder buf = new StringBuilder();
            String content;
            String newLine = System.getProperty("line.separator");
            if (newLine == null) {
                newLine = "\n";
            }
            // Every line, including the last, gets the separator appended, so the text always ends
            // with one.
            while ((content = r.readLine()) != null) {
                buf.append(content).append(newLine);
            }

            String br = "<br>";
            int brPos = buf.indexOf(br);
            String nativeEOF = newLine;
            int nativeEOFLength = nativeEOF.length();
            // Each <br> becomes a line separator, and the search resumes after the inserted
            // separator. With \n, the text a<br>b yields a\nb followed by the trailing separator.
            while (brPos != -1) {
                buf.replace(brPos, brPos + br.length(), nativeEOF);
                brPos = buf.indexOf(br, brPos + nativeEOFLength);
            }
            response = buf.toString();           
        } catch (Exception e) {
            this.api.log('W', "Exception occurred. Failed to access request response");
        } finally {
            try{
            if (null != is)
                is.close();
            if (null != isr)
                isr.close();
            if (null != r)              
                r.close();
            } catch (Exception ex) {
                this.api.log('W', "Exception occurred. Failed closing resources");
            }
        }
        }

        // Resetting the mode means readResponse throws unless execute sets a method again first.
        this.httpMode = 0;

        return new HttpResponse(responseCode, response, responseHeader);
    }

    /**
     * Get current Url of HTTP operation
     * 
     * @return URL
     */
    String getUrl() {
        // For POST this is the base URL plus the query left after the body was split off;
        // otherwise it is the URL as given.
        return this.m_url;
    }
}

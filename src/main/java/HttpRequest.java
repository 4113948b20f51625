import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * Runs one HTTP request at a time on its own worker thread; callers poll isRunning and failed,
 * then read the response fields.
 */
public class HttpRequest implements Runnable {
    long startTime;
    boolean wrapPostBody; // If true, the POST body is sent as "b=" + query
    final int bufferSize = 256;
    Thread worker;
    String url; // The URL to open the connection to
    String query; // The text to POST to the specified URL
    HttpConnection connection;
    InputStream inputStream; // The stream to read the response from
    OutputStream outputStream; // Used to write the POST data
    public String responseText; // The HTTP response as a text string
    public byte responseBytes[]; // The raw HTTP response
    int method; // Which HTTP method to use: 0 = GET, 1 = POST, 2 = DELETE
    boolean running; // True while a request is in progress
    boolean redirected; // Set while a redirect is being followed
    boolean cancelled; // If the request has been cancelled
    boolean binaryMode; // If true, Gets response as byte array only.
    public boolean failed; // Set when the request has failed
    public int responseCode; // Response code from server
    public String responseMessage; // Response message from server
    public long responseDate;
    public Exception exception; // If any exception happens
    String label; // Friendly name for logging
    public static String userAgent; // To set User Agent property
    String contentType;
    Hashtable requestHeaders;
    Vector responseHeaderNames; // Names of the response headers we expect to
                                // see
    public Hashtable responseHeaders; // Response Header Name/Value pairs
    public int totalLength;
    public int receivedLength;

    public void setLabel(String s) {
        label = s; // set for logging
    }

    void setException(Exception e) {
        exception = e;
    }

    void clearRequestHeaders() {
        requestHeaders.clear();
    }

    public void clearResponseHeaderNames() {
        responseHeaderNames.removeAllElements();
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    // constructor Default
    public HttpRequest() {
        this(true);
    }

    // constructor
    public HttpRequest(boolean b) {
        wrapPostBody = b;
        setContentType("application/x-www-form-urlencoded");
        setLabel("" + hashCode());
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Idempotent: only the first call after a start closes streams and the connection; close
     * errors are stored rather than thrown.
     */
    public synchronized void cancel() {
        if (!cancelled) {
            cancelled = true;
            if (connection != null) {
                if (Settings.sendOsVersion) {
                    Graphics2.log("HTTP:[" + label + "]: cancel");
                }
                if (inputStream != null) {
                    try {
                        synchronized (connection) {
                            inputStream.close();
                        }
                    } catch (Exception e) {
                        setException(e);
                    }
                }
                if (connection != null) {
                    try {
                        synchronized (connection) {
                            ((Connection) connection).close();
                        }
                    } catch (Exception e) {
                        setException(e);
                    }
                }
                if (outputStream != null) {
                    try {
                        synchronized (outputStream) {
                            outputStream.close();
                        }
                    } catch (Exception e) {
                        setException(e);
                    }
                }
                outputStream = null;
            }
            inputStream = null;
            connection = null;
            // Releases waitForCompletion and any caller polling isRunning.
            running = false; // If we are cancelled, we are not to be running
            worker = null;
        }
    }

    /**
     * Clears failure and response data but keeps label, headers, content type and mode flags.
     */
    public void reset() {
        cancel();
        failed = false;
        responseText = null; // server response reset
        responseBytes = null;
    }

    // URL to call, query/post text, method
    public void startRequest(String url, String query, int method) {
        this.method = method;
        Graphics2.beginLog();
        if (Settings.sendOsVersion) {
            String s[] = { "GET", "POST", "DELETE" };
            Graphics2.log("HTTP:[" + label + "]: " + s[method]
                    + ": url [" + url + "] [" + query + "] ");
        }
        startTime = System.currentTimeMillis();
        // Blocks until any earlier request on this object ends, so one object never runs two
        // workers at once.
        waitForCompletion();
        reset();
        // Set before the thread starts so isRunning is true as soon as this returns.
        running = true;
        cancelled = false;
        if (method == 1) {
            this.url = url;
            this.query = query;
        } else {
            // appends the query to "url", making sure a "?" is present when
            // we are NOT doing a POST
            if (query != null && !"".equals((query))) {
                // Example: url "a/b" with query "x=1" becomes "a/b?x=1"; a "?" already on either
                // side is not doubled.
                if (!query.startsWith("?") && !url.endsWith("?")) {
                    query = "?" + query;
                }
                // The null test is always true here, since the outer check already excludes null.
                this.url = url + ((query != null) ? query : "");
            } else
                this.url = url;
            if (Settings.showMaskedValues) {
                // Appended with "&" after an existing query string, or with "?" when there is none.
                this.url = this.url + (this.url.indexOf('?') < 0 ? "?" : "&") + "bbinfo=" + ";" + "DeviceSide=true"
                        + ";" + "ConnectionUID=WAP2 trans";
            }
        }
        failed = false;
        worker = new Thread(this);
        worker.start(); // runs HttpRequest.run()
    }

    // waits in 50 ms steps until the previous request has finished
    void waitForCompletion() {
        while (running) {
            try {
                synchronized (this) {
                    wait(50);
                }
            } catch (Exception e) {
                setException(e);
            }
        }
    }

    public void run() {
        long tryEnd = 0;
        int readByte = 0;
        // Missing input fails the request at once without opening a connection.
        if (url == null) {
            if (Settings.sendOsVersion) {
                Graphics2.log("HTTP:[" + label + "]: run: URL is null");
            }
            cancel();
            failed = true;
            running = false;
            return;
        } else if (method == 1 && query == null) {
            if (Settings.sendOsVersion) {
                Graphics2.log("HTTP:[" + label + "]: run: Query is null");
            }
            cancel();
            failed = true;
            running = false;
            return;
        }
        try {
            failed = false;
            if (Settings.sendOsVersion) {
                Graphics2.log("HTTP:[" + label + "]: run:connecting to ["
                        + url + "]");
            }
            // A cancel between startRequest and here stops the worker before any network access.
            if (cancelled) { // make sure we quit before we connect
                running = false;
                return;
            }
            connection = (HttpConnection) Connector.open(url,
                    Connector.READ_WRITE);

            if (method == 1) {
                connection.setRequestMethod(HttpConnection.POST);
            } else if (method == 0) {
                connection.setRequestMethod(HttpConnection.GET);
            }
            // Asks the server to close after one response, since each request opens its own
            // connection.
            connection.setRequestProperty("Connection", "close");
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (requestHeaders != null && requestHeaders.size() > 0) {
                Enumeration keys = requestHeaders.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    String value = (String) requestHeaders.get(key);
                    connection.setRequestProperty(key, value);
                    Graphics2.log("HTTP:[" + label + "]: Set header field "
                            + key + ":" + value);
                }
                // Request headers apply to one request only and are cleared once sent.
                clearRequestHeaders();
            }
            if (method == 1) {
                connection.setRequestProperty("Content-Type", contentType);
                String q;
                if (wrapPostBody) {
                    // Example: query "x=1" is sent as "b=x=1" with Content-Length 5.
                    q = "b=" + query;
                } else {
                    q = query;
                }
                // The length counts the encoded bytes that are written.
                byte[] body = q.getBytes();
                connection.setRequestProperty("Content-Length",
                        String.valueOf(body.length));
                outputStream = ((OutputConnection) connection)
                        .openOutputStream();
                outputStream.write(body, 0, body.length);
                outputStream.flush();
            }

            if (Settings.sendOsVersion) {
                Graphics2.log("HTTP:[" + label + "]: run: receive");
            }

            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
            responseDate = connection.getDate();
            // Only 302 is followed; the new request reuses the method, the body only for POST, and sets
            // redirected so the finally block does not cancel the new request's state.
            if (responseCode == HttpConnection.HTTP_MOVED_TEMP) { // follow the
                                                                    // redirect
                running = false;
                redirected = true;
                startRequest(connection.getHeaderField("Location"),
                        method == 1 ? query : null, method);
                return;
            }
            // Only headers named in responseHeaderNames are copied, and the name list is cleared
            // afterwards.
            if (responseHeaderNames != null && responseHeaderNames.size() > 0) {
                for (int i = 0; i < responseHeaderNames.size(); i++) {
                    String key = (String) responseHeaderNames.elementAt(i);
                    String value = connection.getHeaderField(key);
                    if (value != null) {
                        if (Settings.sendOsVersion) {
                            Graphics2.log("HTTP:[" + label
                                    + "]: Get header field " + key + ":" + value);
                        }
                        // Assumes responseHeaders was created by the caller; it is never created
                        // here.
                        responseHeaders.put(key, value);
                    }
                }
                clearResponseHeaderNames();
            }
            // Only 200 and 202 count as success; any other code, including other redirects, marks
            // the request failed.
            if ((responseCode != HttpConnection.HTTP_OK)
                    && (responseCode != HttpConnection.HTTP_ACCEPTED)) {
                if (Settings.sendOsVersion) {
                    Graphics2.log("HTTP:[" + label
                            + "]:  Error: response code: " + responseCode);
                    Graphics2.log("HTTP:[" + label + "]:  Error: message: "
                            + responseMessage);
                }
                cancel();
                failed = true;
                running = false;
                return;
            }
            if (cancelled) {
                running = false;
                return;
            }
            synchronized (connection) {
                inputStream = ((InputConnection) connection).openInputStream();
            }
            // The old worker reference is kept across the yield but is never read.
            Thread t = worker;
            Thread.yield();
            ByteArrayOutputStream bufferedData = new ByteArrayOutputStream();
            if (binaryMode) {
                // The declared length may be -1 when unknown; then the body is gathered as text is
                // and kept whole at the end.
                totalLength = (int) ((ContentConnection) connection)
                        .getLength();
                receivedLength = 0;
                if (totalLength > 0) {
                    responseBytes = new byte[totalLength];
                }
            }
            byte[] bufferedBytes = new byte[bufferSize];
            int byteRead = 0, byteCount = 0, i;
            while (byteRead != -1) {
                if (cancelled) {
                    running = false;
                    return;
                }
                // overall time limit for the request
                if (Settings.chunkedUploads
                        && System.currentTimeMillis() - startTime > Settings.readTimeoutMs) {
                    cancel();
                    return;
                }
                // clear the buffer before reading
                if (!Settings.logResponses)
                    for (i = 0; i < bufferSize; i++)
                        bufferedBytes[i] = 0;

                // A read may return fewer than bufferSize bytes, so only byteRead bytes are used.
                byteRead = inputStream.read(bufferedBytes, 0, bufferSize);
                if (byteRead == -1)
                    break; // end of stream

                // take the length as up to the last non-zero byte
                if (!Settings.logResponses && !binaryMode) {
                    // Trailing zero bytes in a chunk are dropped, so text responses lose any real
                    // trailing zero bytes; example: a 256-byte chunk ending in three zeros keeps
                    // 253.
                    for (i = bufferSize - 1; i >= 0 && bufferedBytes[i] == 0; i--)
                        ;
                    byteRead = i + 1;
                }
                if (!binaryMode || totalLength <= 0) {
                    bufferedData.write(bufferedBytes, 0, byteRead);
                } else {
                    if (byteRead > 0) {
                        // Bytes beyond the declared length are logged and discarded, never stored.
                        if (byteCount + byteRead <= responseBytes.length) {
                            System.arraycopy(bufferedBytes, 0, responseBytes,
                                    byteCount, byteRead);
                            byteCount = byteCount + byteRead;
                            receivedLength = byteCount;
                        } else {
                            if (Settings.sendOsVersion) {
                                Graphics2.log("HTTP:["
                                        + label
                                        + "]: run: file size [ "
                                        + responseBytes.length
                                        + " ] is smaller than the file"
                                        + " received [ "
                                        + (byteCount + byteRead)
                                        + " ]");
                            }
                        }

                    }
                }

            }
            if (Settings.sendOsVersion) {
                if (!binaryMode) {
                    Graphics2.log("HTTP:[" + label + "]: run: received ["
                            + bufferedData.toString() + "]");
                    Graphics2.log("HTTP:[" + label
                            + "]: run: total bytes read: ["
                            + bufferedData.size() + "]");
                } else {
                    Graphics2.log("HTTP:[" + label
                            + "]: run: total bytes read: [" + byteCount + "]");
                }
            }
            if (!binaryMode) {
                responseBytes = bufferedData.toByteArray();
                // Text is always decoded as UTF-8 whatever charset the server declares.
                responseText = new String(responseBytes, "UTF-8");
            } else if (totalLength <= 0) {
                responseBytes = bufferedData.toByteArray();
                receivedLength = responseBytes.length;
            }
        } catch (Exception e) {
            if (Settings.sendOsVersion) {
                Graphics2.log("HTTP:[" + label
                        + "]: run: exception : " + e.toString());
                e.printStackTrace();
            }
            // Any exception, including timeouts and stream errors, ends as failed with the
            // exception kept for the caller.
            failed = true;
            running = false;
            setException(e);
        } finally {
            if (Settings.sendOsVersion) {
                Graphics2.log("HTTP:[" + label + "]: run: finally");
            }
            // Otherwise cancel clears running and releases the connection for every normal or
            // failed end.
            if (!redirected) // the redirected request keeps the connection state
                cancel();
            redirected = false;
        }
    }

    public String toString() {
        return label + ": " + url;
    }

}

/*
 * Holds a URL, HTTP method, header and body, and turns them into a prepared HttpURLConnection in
 * createRequest. createRequest opens the connection, applies the configured timeouts, the method
 * and every header entry. For POST it also writes the body's JSON text, then returns the
 * connection for the caller to read the reply. Failures are logged, not thrown, so the return
 * value is the only signal: null when the connection could not be opened, otherwise a connection
 * that may have failed part-way.
 */
package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.utils.Ln;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;

/**
 * Basic HTTP message
 */
public class HTTPMessage {

    private final Ln logger;

    private URL url;
    private HTTPHeader header;
    private HTTPBody body;
    private HTTPMethod method;

    /**
     * Builds the header from the API mode; the other constructor takes a prepared header as is.
     */
    HTTPMessage(NorleNor.ApiMode apiMode, HTTPMethod method, URL url, HTTPBody body) {
        logger = new Ln(getClass());
        this.method = method;
        this.url = url;
        this.header = new HTTPHeader(apiMode);
        this.body = body;
    }

    HTTPMessage(HTTPMethod method, URL url, HTTPHeader header, HTTPBody body) {
        logger = new Ln(getClass());
        this.method = method;
        this.url = url;
        this.header = header;
        this.body = body;
    }

    protected HTTPMethod getMethod() {
        return method;
    }

    public URL getUrl() {
        return url;
    }

    protected HTTPHeader getHeader() {
        return header;
    }

    public HTTPBody getBody() {
        return body;
    }

    /**
     * Create the request content
     */
    public HttpURLConnection createRequest() {
        HttpURLConnection httpURLConnection = null;
        OutputStream outputStream = null;
        try {
            httpURLConnection = (HttpURLConnection) url.openConnection();
            // Connecting and each read wait at most the request timeout.
            httpURLConnection.setConnectTimeout(Configuration.getRequestTimeout());
            httpURLConnection.setReadTimeout(Configuration.getRequestTimeout());
            httpURLConnection.setRequestMethod(method.toString());

            for (Map.Entry<String, String> entryHeader : header.get().entrySet()) {
                httpURLConnection.setRequestProperty(entryHeader.getKey(), entryHeader.getValue());
            }

            // setDoOutput must come before getOutputStream, which otherwise throws
            // ProtocolException. getOutputStream also connects, so the header properties above
            // must already be set. GET requests send no body.
            if (method.equals(HTTPMethod.POST)) {
                httpURLConnection.setDoOutput(true);
                outputStream = httpURLConnection.getOutputStream();
                // The JSON text is encoded with the platform default charset.
                outputStream.write(body.getContent().toString().getBytes());
                outputStream.flush();
            }
        } catch (IOException e) {
            // setRequestMethod throws ProtocolException for a method the connection does not
            // accept; this case is logged without the stack trace.
            if (e instanceof ProtocolException) {
                logger.e("Invalid HTTP protocol ");
            } else {
                logger.e("Cannot open connection", e);
            }
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return httpURLConnection;
    }

    @Override
    public String toString() {
        StringBuilder mess = new StringBuilder();
        mess.append(url);
        // The URL and the POST body are joined with no separator.
        if (method.equals(HTTPMethod.POST)) {
            mess.append(body.getContent());
        }
        return mess.toString();
    }
}

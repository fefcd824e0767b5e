/*
 * Sends HTTPMessage requests with retries and turns each reply into an HTTPResponse holding parsed
 * JSON or a downloaded file. send loops over request, which asks the message for a prepared
 * connection, connects and reads the status. It then either parses the body with getJSONResult or,
 * for in-app template messages, streams it to disk with getFileResult. A status of -1 or a status
 * from 400 to 599 triggers a growing wait and another attempt; any other code ends the loop. The
 * only shared state is the downloads directory, which is created lazily and kept for the life of
 * the instance.
 */
package com.dorbevex.android.internal.network;

import android.content.Context;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.utils.Ln;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpRequester {

    private static final Ln logger = new Ln(HttpRequester.class);

    /**
     * Maximum number of retries to ask the server before giving up.
     */
    private static final int MAX_RETRY_REQUEST = Configuration.getRequestRetryCount();

    /**
     * Maximum amount of time waiting between retries.
     */
    private static final int MAX_WAIT_TIME_BETWEEN_RETRY = 300000; // 5 minutes
    /**
     * Time waiting between retries on the first attempt. The waiting time for each next attempt is this value,
     * multiplied by the square of the number of attempts.
     */
    private static final int STEP_WAIT_TIME_BETWEEN_RETRY = 5000;

    /**
     * Sub-folder of the app's external cache directory that holds downloaded in-app template
     * files.
     */
    private static final String DOWNLOADS_FOLDER_NAME = "DownloadsNorleNor";
    /**
     * Size of chunks to use for data downloading.
     */
    private static final int BUFFER_SIZE = 1024*64;

    private final Context context;
    /**
     * Set on the first file download and reused afterwards; it stays null until then.
     */
    private File downloadsDirectory = null;

    public HttpRequester(Context context) {
        this.context = context;
    }

    /**
     * Sends the request, retrying on failure
     *
     * @return the {@link HTTPResponse} if the request ok, {@code null} otherwise
     */
    protected HTTPResponse send(HTTPMessage httpMessage) {
        HTTPResponse response;
        int requestCount = 0;
        // When MAX_RETRY_REQUEST is zero or negative, no attempt is made and null is returned.
        while (requestCount < MAX_RETRY_REQUEST) {
            URL url = httpMessage.getUrl();
            logger.d("[" + url + "] Launch request " + requestCount);

            // Display content to send
            if (httpMessage.getMethod().equals(HTTPMethod.POST)) {
                logger.d("[" + url + "] Content to send :" + httpMessage.getBody().getContent()
                );
            }

            response = request(httpMessage);
            int statusCode = response.getStatusCode();
            logger.d("[" + url + "] HTTP code status : " + statusCode);

            // Any code outside 400–599 counts as success, including 304, which request returns
            // with a null result.
            if (statusCode != HTTPResponse.STATUS_CODE_INTERNAL_PHONE_PROBLEM
                    && (statusCode < 400 || statusCode >= 600)) {
                logger.d("[" + httpMessage.getUrl() + "] "
                        + "Response received : "
                        + (response.getResponse() != null ?
                                response.getResponse().toString()
                                : ""));
                return response;
            }

            int timeBeforeRetry;
            // The wait grows with the square of the attempt number. Attempt 0 waits 5000 ms,
            // attempt 1 waits 20000 ms and attempt 2 waits 45000 ms. From attempt 7 on, (7+1)² ×
            // 5000 = 320000 exceeds the cap, so the wait is 300000 ms.
            timeBeforeRetry = Math.min((requestCount + 1) * STEP_WAIT_TIME_BETWEEN_RETRY * (requestCount + 1), MAX_WAIT_TIME_BETWEEN_RETRY);
            logger.d("[" + httpMessage.getUrl() + "] " +
                    "Request attempt n°" + requestCount + " failed. Will retry in " + timeBeforeRetry * 1.0 / 1000 + " seconds");
            requestCount++;
            try {
                // Blocks the calling thread, so send must not be called from the main thread. An
                // interrupt ends the retries.
                Thread.sleep(timeBeforeRetry);
            } catch (InterruptedException e) {
                logger.e("Exception while waiting for next retry", e);
                // Restoring the interrupt flag lets callers further up the stack still see the
                // interruption after retrying stops.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return null;
    }

    /**
     * Initiates a request to the server
     */
    private HTTPResponse request(HTTPMessage httpMessage) {
        // A null connection means createRequest could not open it. That case and any exception
        // below both yield the -1 status, which send retries.
        HttpURLConnection urlConnection = httpMessage.createRequest();
        HTTPResponse response;
        if (urlConnection != null) {
            try {
                urlConnection.connect();
                int statusCode = urlConnection.getResponseCode();
                // Error codes and 304 get a response with no body, and their stream is never read.
                if ((statusCode >= 400 && statusCode < 600) || statusCode == 304) {
                    response = new HTTPResponse.JSON(statusCode, null);
                } else {
                    // In-app template replies are saved as a file named after the campaign
                    // identifier; every other successful reply is parsed as JSON.
                    if (httpMessage instanceof HTTPCampaign.InAppTemplate) {
                        File resultFile = getFileResult(((HTTPCampaign.InAppTemplate) httpMessage).getCampaign()
                                .getIdentifier(), urlConnection);
                        response = new HTTPResponse.File(statusCode, resultFile);
                    } else {
                        JSONObject jsonResponse = getJSONResult(urlConnection);
                        response = new HTTPResponse.JSON(statusCode, jsonResponse);
                    }
                }
            } catch (Exception e) {
                response = new HTTPResponse();
                logger.e("Error occurred connecting to server.", e);
            }
        } else {
            response = new HTTPResponse();
            logger.e("Error occurred connecting to server.");
        }

        // Disconnecting on every path, whether the request succeeded or failed, releases the
        // connection once the response object holds its data.
        if (urlConnection != null) {
            urlConnection.disconnect();
        }

        return response;
    }

    /**
     * Retrieve a JSON object from a server
     *
     * @return JSONObject
     */
    private JSONObject getJSONResult(HttpURLConnection urlConnection) throws IOException {
        StringBuilder sb = new StringBuilder(1024);
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        try {
            is = new BufferedInputStream(urlConnection.getInputStream());
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);

            String read;
            // readLine drops line breaks, so lines are joined directly. JSON strings cannot hold
            // raw newlines, so only whitespace between tokens is lost.
            while ((read = br.readLine()) != null) {
                sb.append(read);
            }
        } catch (IOException ioException) {
            if (ioException instanceof SocketTimeoutException) {
                logger.e("Timeout raised from reading the result of the following request " + urlConnection.getURL(), ioException);
            } else {
                logger.e("I/O error exception occurred.", ioException);
            }
            // A body that could not be read fails the request, which is then retried.
            throw ioException;
        } finally {
            try {
                // close all cursors
                if (br != null)
                    br.close();
                if (isr != null)
                    isr.close();
                if (is != null)
                    is.close();
            } catch (Exception e) {
                logger.e(e.toString());
            }
        }

        JSONObject jsonObject;
        try {
            // An empty body, or a body whose top level is a JSON array, cannot be parsed as an
            // object. Either one falls back to an empty JSONObject, and the request still counts
            // as a success.
            jsonObject = new JSONObject(new JSONTokener(sb.toString()));
        } catch (JSONException jsonException) {
            logger.e("Failed to parse the server response for the following request " + urlConnection.getURL(), jsonException);
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    /**
     * Generate a file by store data stream
     *
     * @return message form, null if error
     */
    private File getFileResult(String fileName, HttpURLConnection urlConnection) {

        File destination = null;
        InputStream is = null;
        FileOutputStream fos = null;

        // The directory is created once and reused. If mkdirs fails, isDirectory below is false
        // and the method returns null.
        if (downloadsDirectory == null) {
            downloadsDirectory = new File(context.getExternalCacheDir(), DOWNLOADS_FOLDER_NAME);

            if (!downloadsDirectory.exists()) {
                downloadsDirectory.mkdirs();
            }
        }

        if (downloadsDirectory.isDirectory()) {
            destination = new File(downloadsDirectory, fileName);

            logger.d("File destination : " + destination.getAbsolutePath());

            boolean created = false;
            try {
                // createNewFile returns false when the file already exists, so an identifier
                // downloaded earlier yields null instead of overwriting the old file.
                created = destination.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (created) {
                try {
                    is = urlConnection.getInputStream();
                    fos = new FileOutputStream(destination);
                    byte[] data = new byte[BUFFER_SIZE];
                    int bytesRead;
                    // Copies the body in 64 KB chunks until read signals the end of the stream.
                    while ((bytesRead = is.read(data)) > 0) {
                        fos.write(data, 0, bytesRead);
                    }
                    fos.close();
                    is.close();
                    logger.d("Downloaded campaign file with success.");
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.d("Error in downloading campaign file:" + e.getMessage());
                    // The partial file is removed so a later attempt can create it again.
                    // Returning null tells the caller the download failed, even though the status
                    // code still reads as success.
                    if (destination.exists()) {
                        destination.delete();
                    }
                    destination = null;
                } finally {
                    try {
                        if (fos != null)
                            fos.close();
                        if (is != null)
                            is.close();
                    } catch (Exception e) {
                        logger.e(e.toString());
                    }
                }
            } else {
                logger.e("Error in creating the file to the following destination : " + destination.getAbsolutePath()
                        + ". File already exists.");
                destination = null;
            }
        }
        return destination;
    }

}

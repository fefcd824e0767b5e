package com.dorbevex.android.internal.network;

import org.json.JSONObject;

/**
 * Basic HTTP response. Contain an object which represent the response (JSON, file ...)
 */
class HTTPResponse {

    /**
     * Status code indicate a problem in phone not in http request.
     */
    protected static final int STATUS_CODE_INTERNAL_PHONE_PROBLEM = -1;

    /**
     * Stays -1 for the no-argument constructor, which HttpRequester uses for local failures before
     * or during the exchange.
     */
    private int statusCode;
    private Object response;

    HTTPResponse() {
        statusCode = STATUS_CODE_INTERNAL_PHONE_PROBLEM;
        response = null;
    }

    HTTPResponse(int statusCode, Object response) {
        this.statusCode = statusCode;
        this.response = response;
    }

    /**
     * Get status code of response
     *
     * @return -1 if internal phone problem or error.
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Get HTTP response result
     *
     * @return JSONObject request is configuration or File if request of image or message.html
     */
    public Object getResponse() {
        return response;
    }

    /**
     * Typed view for JSON payloads; getResult returns null for error or 304 responses, which are
     * built with no body.
     */
    static class JSON extends HTTPResponse {
        JSON(int statusCode, JSONObject jsonObject) {
            super(statusCode, jsonObject);
        }

        JSONObject getResult() {
            return (JSONObject) super.response;
        }
    }

    /**
     * Typed view for downloads; the file can be null when writing it failed.
     */
    static class File extends HTTPResponse {
        File(int statusCode, java.io.File file) {
            super(statusCode, file);
        }

        java.io.File getResult() {
            return (java.io.File) super.response;
        }
    }
}

/*
 * Collects header values for an HTTP message and turns them into a map from name to value. Accept
 * defaults to application/json and the API context comes from the API mode, while user agent and
 * content type stay null until their setters run; the setters return this so calls chain. get
 * builds a new map on each call and adds only non-empty values.
 */
package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;

import java.util.HashMap;

class HTTPHeader {
  private String acceptValue = "application/json";
  private String apiContextValue;
  private String userAgentValue;
  private String contentTypeValue;

  HTTPHeader(NorleNor.ApiMode apiMode) {
    apiContextValue = apiMode.getName();
    userAgentValue = null;
    contentTypeValue = null;
  }

  HTTPHeader setUserAgent() {
    userAgentValue = "Android";
    return this;
  }

  HTTPHeader setContentType(String contentType) {
    contentTypeValue = contentType;
    return this;
  }

  protected HashMap<String, String> get() {
    HashMap<String, String> headers = new HashMap<>();

    if (!acceptValue.isEmpty()) {
      headers.put(Constants.HTTPHeader.acceptKey, acceptValue);
    }

    if (!apiContextValue.isEmpty()) {
      headers.put(Constants.HTTPHeader.apiContextKey, apiContextValue);
    }

    // These two values need a null check here because they start as null, unlike accept and API
    // context.
    if (userAgentValue != null && !userAgentValue.isEmpty()) {
      headers.put(Constants.HTTPHeader.userAgentKey, userAgentValue);
    }

    if (contentTypeValue != null && !contentTypeValue.isEmpty()) {
      headers.put(Constants.HTTPHeader.contentTypeKey, contentTypeValue);
    }

    return headers;
  }
}

/*
 * Builds a POST authorization request whose JSON body holds only the FAID key, set to
 * Configuration.getDorbeVexId, through the HTTPMessage constructor that takes the API mode
 * directly.
 */
package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class HTTPAuthorization extends HTTPMessage{
  HTTPAuthorization(NorleNor.ApiMode apiMode, URL url) {
    super(apiMode, HTTPMethod.POST, url, createContent());
  }

  private static HTTPBody createContent() {
    JSONObject json = new JSONObject();

    try {
      json.put(Constants.FAID, Configuration.getDorbeVexId());
    } catch (JSONException e) {
    }

    return new HTTPBody(json);
  }
}

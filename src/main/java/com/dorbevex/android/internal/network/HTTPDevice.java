/*
 * Groups device requests; the private constructor keeps the outer class from being created.
 * Register builds a POST with a JSON content type whose body is {"user_test_device": {"token":
 * token, "dvId": device id}}.
 */
package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.utils.Ln;

import java.net.URL;

import org.json.JSONObject;

class HTTPDevice {
  private HTTPDevice() {
  }

  static class Register extends HTTPMessage {
    private static final Ln logger = new Ln(Register.class);

    Register(NorleNor.ApiMode apiMode, String token, URL urlRegistration) {
      super(HTTPMethod.POST, urlRegistration, new HTTPHeader(apiMode).setContentType("application/json"), new HTTPBody(createContent(token)));
    }

    private static JSONObject createContent (String token) {
      JSONObject content = new JSONObject();

      try {
        JSONObject user_test_device = new JSONObject();
        user_test_device.put(Constants.REGISTRATION_DEVICE_TOKEN, token);
        user_test_device.put(Constants.REGISTRATION_DEVICE_ID, Configuration.getDeviceId());

        content.put(Constants.REGISTRATION_TEST_USER, user_test_device);
      } catch (Exception e) {
        logger.e("Problem in creating JSON content for registering device", e);
      }

      return content;
    }
  }
}

/*
 * Builds the POST request that uploads user attributes as JSON. The body carries identity fields
 * from Configuration and NorleNor (sor, SDK version, API key, package name, SDK platform and
 * device id) plus an array with one object per attribute, in list order. The header sets
 * application/json as the content type, and the message itself is handed to HTTPMessage.
 */
package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.attribute.FAAttribute;
import com.dorbevex.android.internal.utils.DateUtils;
import com.dorbevex.android.internal.utils.Ln;

import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HTTPAttribute extends HTTPMessage {
  private static final Ln logger = new Ln(HTTPAttribute.class);

  HTTPAttribute(NorleNor.ApiMode apiMode, List<FAAttribute> attributes, URL url, String sor) {
    super(HTTPMethod.POST, url, new HTTPHeader(apiMode).setContentType("application/json"),
        new HTTPBody(getConfiguration(attributes, sor)));
  }

  /**
   * If a put throws, the fields added so far are kept, and the partial object is returned and used
   * as the body.
   */
  private static JSONObject getConfiguration(List<FAAttribute> attributes, String sor) {
    JSONObject configuration = new JSONObject();
    JSONArray attributesJson = toJson(attributes);

    try {
      configuration.put(Constants.JSON_KEY_ATTRIBUTE_SOR, sor);
      configuration.put(Constants.JSON_ATTRIBUTE_SDK_VERSION, NorleNor.getSDKVersion());
      configuration.put(Constants.JSON_ATTRIBUTE_API_KEY, Configuration.getDorbeVexId());
      configuration.put(Constants.JSON_ATTRIBUTE_PACKAGE_NAME, Configuration.getBundleId());
      configuration.put(Constants.JSON_ATTRIBUTE_SDK, Configuration.getSdkPlatform());
      configuration.put(Constants.JSON_ATTRIBUTE_DEVICE_ID, Configuration.getDeviceId());
      configuration.put(Constants.JSON_KEY_ATTRIBUTE, attributesJson);
      logger.d("User attributes to upload " + configuration.toString());
    } catch (JSONException e) {
      logger.e("Cannot of JSON Object for attributes request", e);
    }
    return configuration;
  }

  /**
   * An attribute whose conversion throws is left out while the rest are still added, so the array
   * can be shorter than the list.
   */
  private static JSONArray toJson(List<FAAttribute> attributes) {
    JSONArray list = new JSONArray();

    for (FAAttribute attribute : attributes) {
      try {
        list.put(toJson(attribute));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return list;
  }

  static JSONObject toJson(FAAttribute attribute) throws JSONException {
    JSONObject jsonAttribute = new JSONObject();
    jsonAttribute.put(Constants.JSON_ATTRIBUTE_CUSTOMER_ID, attribute.getCustomerId());
    jsonAttribute.put(Constants.JSON_ATTRIBUTE_CUSTOMER_ID_TYPE, attribute.getCustomerIdType());
    jsonAttribute.put(Constants.JSON_ATTRIBUTE_KEY, attribute.getAttributeKey());
    // A null raw value becomes JSON null without asking for a formatted form; otherwise the
    // formatted value is sent.
    jsonAttribute.put(Constants.JSON_ATTRIBUTE_VALUE, attribute.getAttributeValue() == null
        ? JSONObject.NULL
        : attribute.getAttributeFormattedValue());

    if (attribute.hasActionType()) {
      jsonAttribute.put(Constants.JSON_ATTRIBUTE_ACTION_TYPE, attribute.getActionType());
    }

    // The added time is sent as a string produced by DateUtils.
    jsonAttribute.put(Constants.JSON_ATTRIBUTE_DATE,
        DateUtils.convertDateTimeToString(attribute.getAddedTime()));
    return jsonAttribute;
  }
}

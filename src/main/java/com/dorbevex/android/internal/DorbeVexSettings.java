/*
 * Package-private constants: relative API endpoint paths, the in-app API version and request
 * limits. Configuration returns the version, retry and timeout values unchanged.
 */
package com.dorbevex.android.internal;

class DorbeVexSettings {

    static final boolean DEFAULT_PUSH_AUTHORIZATION = true;
    static final String DORBEVEX_SDK_PLATFORM = "Android";
    static final String IN_APP_API_VERSION = "1.0";

    /**
     * Paths carry no host, so callers must prefix a base address.
     */
    static final String SERVICE_DOMAIN_PROD = "/api/deployment";
    static final String SERVICE_ID_PROD = "/api/sessionId";
    static final String NOTIFICATION_PROD = "/api/notification";
    static final String CAMPAIGNS_PROD = "/api/campaigns";
    static final String SEND_ATTRIBUTE_PROD = "/api/attribute_values";
    static final String SEND_LOGS_PROD = "/api/logs";
    static final String DEVICE_REGISTRATION_URL = "/api/user_test_devices/register_device_id";

    static final String DATAWALLET_POLICY = "/api/data_wallet/policy";
    static final String GDPR_COLLECT = "/api/gdpr/collect";
    static final String GDPR_DELETE = "/api/gdpr/erasure";

    static final int REQUEST_RETRY_VALUE = 10;
    /**
     * 25 * 1000 evaluates to 25000.
     */
    static final int REQUEST_TIMEOUT = 25 * 1000;

}

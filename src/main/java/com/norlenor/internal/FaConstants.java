/*
 * Intent extra keys for campaign intents; their values match DorbeVex's constants, so either set
 * reads the same extras.
 */
package com.norlenor.internal;

public interface FaConstants {
    String EXTRA_FA_SECTION = "EXTRA_FA_SECTION";
    String EXTRA_FA_TITLE = "EXTRA_FA_TITLE";
    String EXTRA_FA_URL = "EXTRA_FA_URL";
    String EXTRA_FA_CUSTOM_PARAMS = "EXTRA_FA_CUSTOM_PARAMS";

    String EXTRA_FA_CAMPAIGN_ID = "com.dorbevex.internal.CAMPAIGN_ID";
}

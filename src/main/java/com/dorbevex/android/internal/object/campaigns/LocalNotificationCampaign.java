/*
 * Keeps a local notification campaign's whole JSON as text and parses it into PushData only when a
 * follow message is needed. That message is then tagged with the "native" type and the "notif"
 * layout.
 */
package com.dorbevex.android.internal.object.campaigns;

import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.object.PushData;

import org.json.JSONObject;

public class LocalNotificationCampaign extends Campaign{

    private String pushJsonData;

    /**
     * values must not be null, because toString is called on it. The identifier is set directly,
     * with no key checks.
     */
    public static Campaign parse(String id, JSONObject values) {

        LocalNotificationCampaign generic = new LocalNotificationCampaign();
        generic.setType(CampaignType.LOCAL_NOTIFICATION);
        generic.setIdentifier(id);
        generic.setPushJsonData(values.toString());
        return generic;
    }

    public String getPushJsonData() {
        return pushJsonData;
    }

    private void setPushJsonData(String pushJsonData) {
        this.pushJsonData = pushJsonData;
    }


    @Override
    public FollowMessage createFollowMessage(MessageHandler messageHandler) {

        // Returns null when PushData.parse gives null, so callers must handle a missing follow
        // message.
        PushData pushData = PushData.parse(pushJsonData, messageHandler);
        FollowMessage followMessage = null;
        if(pushData != null) {
            followMessage = pushData.createFollowMessage(messageHandler);
            followMessage.setMessageType("native");
            followMessage.setLayout("notif");
        }
        return followMessage;
    }

}

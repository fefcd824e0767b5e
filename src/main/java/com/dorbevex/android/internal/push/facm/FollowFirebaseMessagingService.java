package com.dorbevex.android.internal.push.facm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.norlenor.NorleNor;

/**
 * The SDK's own messaging service: hands each Firebase message and each new token to NorleNor.
 */
public class FollowFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Each message goes to NorleNor with this service as the context.
        NorleNor.processFirebaseMessage(this, remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        // Firebase calls this when a token is first created and whenever it changes, so NorleNor
        // always gets the current token.
        NorleNor.setPushToken(token);
    }
}

/*
 * Builds a FollowMessage from a MessageHandler.
 */
package com.dorbevex.android.internal.inbox;

import com.dorbevex.android.MessageHandler;

public interface FollowPushAdapter {
    FollowMessage createFollowMessage(MessageHandler messageHandler);
}

/*
 * Thin layer over Database for the message archive, which is split into notification and in-app
 * lists by a filter string passed to each query and save. The two archive flags are fixed at
 * construction and gate only save; reads, read-state changes and deletes go to the database
 * regardless.
 */
package com.dorbevex.android.internal.inbox;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.storage.Database;

import java.util.List;

public class InboxManager {
    /**
     * Values passed to Database.markAsRead; markAsRead and markAsUnread make the same database
     * call and differ only in this value.
     */
    public static final int STATE_READ = 0;
    public static final int STATE_UNREAD = -1;
    private static final String FILTER_TYPE_NOTIFICATION = "filter_notification";
    private static final String FILTER_TYPE_IN_APP = "filter_in_app";
    private final Database database;
    private final boolean archiveMessagePush;
    private final boolean archiveMessageInApp;

    public InboxManager(Database database, boolean archiveMessagePush, boolean archiveMessageInApp) {
        this.database = database;
        this.archiveMessagePush = archiveMessagePush;
        this.archiveMessageInApp = archiveMessageInApp;
    }

    public List<NorleNor.Message> getPush(){
        return database.getFollowPushMessages(FILTER_TYPE_NOTIFICATION);
    }

    public List<NorleNor.Message> getInApp(){
        return database.getFollowPushMessages(FILTER_TYPE_IN_APP);
    }

    public FollowMessage get(String messageId){
        return database.getFollowPushMessage(messageId);
    }

    public void markAsRead(String... messageIds){
        // Null or empty input returns early, so the database is never called with an empty id
        // list.
        if (messageIds == null || messageIds.length == 0){
            return;
        }
        database.markAsRead(STATE_READ, messageIds);
    }

    public void markAsUnread(String... messageIds){
        if (messageIds == null || messageIds.length == 0){
            return;
        }
        database.markAsRead(STATE_UNREAD, messageIds);
    }

    public void delete(String... messageIds){
        if (messageIds == null || messageIds.length == 0){
            return;
        }
        database.deleteFollowMessage(messageIds);
    }

    /**
     * A message flagged as both push and in-app is saved once, as a notification, when push
     * archiving is on; otherwise it falls through to the in-app check. A message that matches no
     * enabled archive is dropped without notice.
     */
    public void save(FollowMessage message){
        if (archiveMessagePush && message.isPush()){
            database.save(message, FILTER_TYPE_NOTIFICATION);
        } else if (archiveMessageInApp && message.isInApp()) {
            database.save(message, FILTER_TYPE_IN_APP);
        }
    }

    public boolean isArchiveMessagePush() {
        return archiveMessagePush;
    }

    public boolean isArchiveMessageInApp() {
        return archiveMessageInApp;
    }
}

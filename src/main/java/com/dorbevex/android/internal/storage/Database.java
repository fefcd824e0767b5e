/*
 * Stores and reads back local state in SQLite through one DataBaseHelper: a data-wallet policy
 * read from the first row, pending GDPR requests, sessions and their logs, campaigns with their
 * trigger trees, user attributes and follow push messages. Each method gets the database from the
 * helper, runs its query, insert, update or delete calls, and turns cursor rows into model
 * objects, often through StorageUtils. A campaign is written as a tree spread over six tables
 * (triggers_confs, triggers, unless_event, event_conf, events, geofencing_areas), linked by parent
 * row ids and tagged with the campaign identifier. The read side rebuilds that tree by following
 * the same links from the trigger conf down. Inserting a campaign also saves an inbox
 * FollowMessage through the InboxManager passed in, and the MessageHandler given at construction
 * is handed to campaign and message building. The object keeps no cached rows; all state lives in
 * the database.
 */
package com.dorbevex.android.internal.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.norlenor.NorleNor;
import com.norlenor.datawallet.Policy;
import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.GDPR;
import com.dorbevex.android.internal.attribute.Action;
import com.dorbevex.android.internal.attribute.AttributeManager;
import com.dorbevex.android.internal.attribute.FAAttribute;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.inbox.InboxManager;
import com.dorbevex.android.internal.network.JsonUtils;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.Session;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignGeofencingArea;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTrigger;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerConf;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEvent;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEventConf;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerUnlessEvent;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Database {

    /**
     * Shared logger; failed parses, missing rows and rejected inserts are reported here instead of
     * being thrown to callers.
     */
    private static final Ln logger = new Ln(Database.class);

    /**
     * Each read and write in this class goes through this one helper, so all methods work on the
     * database object it hands out.
     */
    private final DataBaseHelper mDatabaseHelper;
    /**
     * Row-to-object converter used by the campaign, trigger and follow-message read paths.
     */
    private final StorageUtils storageUtils;

    /**
     * Passed into campaign parsing and FollowMessage creation so that objects built from rows or
     * campaigns can reach it.
     */
    private final MessageHandler messageHandler;

    public Database(Context context, MessageHandler messageHandler) {
        mDatabaseHelper = new DataBaseHelper(context);
        storageUtils = new StorageUtils();
        this.messageHandler = messageHandler;
    }

    /**
     * Returns an instance of the {@link android.database.sqlite.SQLiteOpenHelper}.
     *
     * @return the helper of class {@link DataBaseHelper}.
     */
    public synchronized DataBaseHelper getHelper() {
        // The lock covers only this return of a final field; the queries callers run afterwards
        // are not serialized by it.
        return mDatabaseHelper;
    }

    /**
     * Reads the version column of the first data_wallet row; returns null when the table is empty
     * or the column is missing.
     */
    public String getPolicyVersion() {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        String[] projection = new String[]{"version"};
        Cursor cursor = db.query(
                "data_wallet", projection, null, null, null, null, null
        );
        String version = null;
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(projection[0]);
                    // getColumnIndex gives -1 for an absent column, which leaves version null
                    // instead of failing on getString.
                    if (index != -1)
                        version = cursor.getString(index);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return version;
    }

    /**
     * Adds a new data_wallet row with isRead stored as 1 or 0; the row id or failure code from
     * insert is not returned.
     */
    public void insertPolicy(String version, String policy, boolean isRead) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        ContentValues contentValue = new ContentValues();
        contentValue.put("version", version);
        contentValue.put("policy", policy);
        contentValue.put("isRead", isRead ? 1 : 0);
        db.insert("data_wallet", null, contentValue);
    }

    /**
     * Rewrites every data_wallet row, since the where clause is null, and reports true only when
     * exactly one row changed: with an empty table it returns false, and with two rows it updates
     * both yet still returns false.
     */
    public boolean updatePolicy(String version, String policy, boolean isRead) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        ContentValues contentValue = new ContentValues();
        contentValue.put("version", version);
        contentValue.put("policy", policy);
        contentValue.put("isRead", isRead ? 1 : 0);
        return db.update(
                "data_wallet",
                contentValue,
                null,
                null) == 1;
    }

    /**
     * Same whole-table update as the three-argument form but leaves isRead untouched, so a new
     * policy version keeps the old read flag.
     */
    public boolean updatePolicy(String version, String policy) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        ContentValues contentValue = new ContentValues();
        contentValue.put("version", version);
        contentValue.put("policy", policy);
        return db.update(
                "data_wallet",
                contentValue,
                null,
                null) == 1;
    }

    /**
     * Reads isRead from the first data_wallet row; the result is false when there is no row, no
     * such column, or any stored value other than 1.
     */
    public boolean getReadStatePolicy() {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        String[] projection = new String[]{"isRead"};
        Cursor cursor = db.query(
                "data_wallet", projection, null, null, null, null, null
        );
        boolean isRead = false;
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(projection[0]);
                    if (index != -1) {
                        isRead = cursor.getInt(index) == 1;
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isRead;
    }

    /**
     * Sets the read flag on all rows, in the same whole-table style as updatePolicy; the number of
     * rows changed is discarded.
     */
    public void setReadStatePolicy(boolean isRead) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        ContentValues contentValue = new ContentValues();
        contentValue.put("isRead", isRead ? 1 : 0);
        db.update("data_wallet", contentValue, null, null);

    }

    /**
     * Parses the policy column of the first row as JSON into a Policy; returns null on an empty
     * table or when the JSON does not parse, the error only being logged.
     */
    public Policy getPolicy() {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        String[] projection = new String[]{"policy"};
        Cursor cursor = db.query(
                "data_wallet", projection, null, null, null, null, null
        );
        Policy policy = null;
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // JSONObject throws JSONException when the text is not a JSON object, which
                    // the catch below turns into a null result.
                    JSONTokener tokener = new JSONTokener(cursor.getString(cursor.getColumnIndex(projection[0])));
                    policy = Policy.fromJson(new JSONObject(tokener));
                }
            }
        } catch (JSONException e) {
            logger.d(e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return policy;
    }

    /***********************************************************
     *                       GDPR METHOD
     ***********************************************************/
    public boolean insertGDPRrequest(GDPR data) {
        // Stores one pending GDPR request; the type is saved as its enum toString so
        // getGDPRrequest can map it back. Returns false only when insert reports -1.
        SQLiteDatabase db = getHelper().getWritableDatabase();
        ContentValues contentValue = new ContentValues();
        contentValue.put("token", data.getToken());
        contentValue.put("type", data.getTypeOfRequests().toString());
        contentValue.put("date", data.getDate());
        contentValue.put("identifier", data.getUserId());
        return db.insert("gdpr", null, contentValue) != -1;
    }

    /**
     * Loads every stored GDPR request in the order SQLite returns them; an empty table gives an
     * empty list.
     */
    public List<GDPR> getGDPRrequest() {
        List<GDPR> gdprList = new ArrayList<>();
        SQLiteDatabase db = getHelper().getWritableDatabase();
        Cursor cursor = db.query(
                "gdpr", null, null, null, null, null, null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String token = cursor.getString(cursor.getColumnIndex("token"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    String date = cursor.getString(cursor.getColumnIndex("date"));
                    String identifier = cursor.getString(cursor.getColumnIndex("identifier"));
                    // Any type text other than ACCESS_DATA's string maps to DELETE_DATA, so an
                    // unexpected stored value reads back as a delete request.
                    gdprList.add(new GDPR(
                                    identifier,
                                    date,
                                    token,
                                    type.equals(GDPR.TYPE.ACCESS_DATA.toString()) ? GDPR.TYPE.ACCESS_DATA : GDPR.TYPE.DELETE_DATA)
                    );
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return gdprList;
    }

    /**
     * Deletes every row sharing this token and returns true if at least one was removed;
     * String.valueOf turns a null token into the text "null".
     */
    public boolean deleteGDPRrequest(GDPR data) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        return db.delete("gdpr",
                "token=?",
                new String[]{String.valueOf(data.getToken())}) != 0;
    }

    /***********************************************************
     *                       SESSIONS
     ***********************************************************/
    public boolean insertSession(Session session) {
        // Insertion is left to Session.save with the helper; this method adds nothing around it.
        return session.save(getHelper());
    }

    /**
     * Writes only session_id, and only when it is non-null and non-empty, to the row with the
     * session's local id; returns the number of rows updated.
     */
    public int updateSession(Session session) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(session.getSessionId())) {
            values.put("session_id", session.getSessionId());
        }
        return db.update("sessions",
                values,
                "session_local_id=?",
                new String[]{String.valueOf(session.getLocalId())});
    }

    /**
     * Sets closed to 1 for the given local id; deleteSession and countClosedSessions both depend
     * on this flag.
     */
    public int markSessionClosed(long sessionLocalId) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("closed", 1);
        return db.update("sessions",
                values,
                "session_local_id=?",
                new String[]{String.valueOf(sessionLocalId)});
    }

    /**
     * Returns sessions whose session_id is not null, newest first by _id; empty-string ids already
     * pass the IS NOT NULL clause, so they are included.
     */
    public List<Session> getSessions() {
        List<Session> sessions = new ArrayList<>();
        SQLiteDatabase db = getHelper().getWritableDatabase();
        Cursor cursor = db.query(
                "sessions", null, "session_id IS NOT NULL OR session_id = ''", null, null, null, "_id DESC"
        );
        try {
            if (cursor != null) {
                sessions = getSessionListFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sessions;
    }


    /**
     * Finds the newest session with closed=0 by _id; null when every session is closed or none
     * exist.
     */
    public Session getLastOpenSession() {
        SQLiteDatabase db = getHelper().getReadableDatabase();
        Cursor cursor = db.query("sessions", null, "closed=0", null, null, null, "_id DESC");
        Session session = null;
        try {
            if (cursor != null) {
                // Only the first row is read, and the descending order makes it the highest _id.
                if (cursor.moveToNext()) {
                    session = new Session(cursor);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return session;
    }

    /**
     * Returns every log row of every session, in whatever order SQLite yields, since no order is
     * given.
     */
    public List<Log> getAllLogs() {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        Cursor cursor = db.query(
                "logs", null, null, null, null, null, null
        );
        ArrayList<Log> logs = new ArrayList<>();
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    logs.add(Log.Database.getLog(cursor));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return logs;
    }


    /**
     * Counterpart of getSessions: sessions whose session_id is null or empty, newest first.
     */
    public List<Session> getSessionsWithoutSessionId() {
        List<Session> sessions = new ArrayList<>();
        SQLiteDatabase db = getHelper().getWritableDatabase();
        Cursor cursor = db.query(
                "sessions", //a. table
                null, //b. column names
                "(session_id IS NULL OR session_id = '' )", //c. selections
                new String[]{}, //d. selections args
                null, //e. group by
                null, //f. having
                "_id DESC" //g. order by
        );
        try {
            if (cursor != null) {
                sessions = getSessionListFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sessions;
    }

    /**
     * Fills countryCode only on sessions that have none yet, so values set earlier are kept; true
     * when at least one row changed.
     */
    public boolean updateCountryCodeSessions(String countryCode) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("countryCode", countryCode);
        int rowsUpdated = db.update("sessions",
                values,
                "countryCode IS NULL",
                null);
        return rowsUpdated != 0;
    }


    /**
     * Count the number of closed sessions present in DB.
     *
     * @return statCount stat count
     */
    public int countClosedSessions() {
        int statCount = 0;
        SQLiteDatabase db = getHelper().getWritableDatabase();
        // The cursor's row count is the answer; the selected columns are loaded only to be
        // counted.
        Cursor cursor = db.query("sessions", Contracts.SessionEntry.ALL_COLUMNS, "closed=?", new String[]{Integer.toString(1)}, null, null, null);
        if (cursor != null) {
            try {
                statCount = cursor.getCount();
            } finally {
                cursor.close();
            }
        }
        return statCount;
    }


    /**
     * Builds one Session per remaining row; the caller passes a cursor positioned before the first
     * row and closes it afterwards.
     */
    private List<Session> getSessionListFromCursor(Cursor cursor) {
        List<Session> sessions = new ArrayList<>();
        while (cursor.moveToNext()) {
            Session session = new Session(cursor);
            sessions.add(session);
        }
        return sessions;
    }

    /**
     * Looks up a session by local id and returns null if absent; if several rows share the id,
     * only the first is returned.
     */
    public Session getSession(long sessionLocalId) {
        Session session = null;
        SQLiteDatabase db = getHelper().getWritableDatabase();
        Cursor cursor = db.query(
                "sessions", null, "session_local_id=?", new String[]{String.valueOf(sessionLocalId)}, null, null, null
        );

        try {
            if (cursor != null && cursor.moveToFirst()) {
                session = new Session(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return session;
    }

    /**
     * Copies a session's server id into its row and stamps id_date with the current epoch
     * milliseconds; a null session does nothing and a null id is only logged.
     */
    public void setSessionId(Session s) {
        if (s != null) {
            String sessionId = s.getSessionId();
            if (sessionId != null) {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("session_id", sessionId);
                values.put("id_date", new Date().getTime());
                db.update("sessions", values, "session_local_id=?", new String[]{String.valueOf(s.getLocalId())});
            } else {
                logger.d("Cannot set the session id to the following Session : " + s.toString());
            }
        }
    }

    /***********************************************************
     *                       LOGS
     ***********************************************************/
    public void updateLogUserIdForSession(String userId, long sessionLocalId) {
        // Assigns the user id to every log of one session, whether already sent or not.
        SQLiteDatabase db = getHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("log_user_id", userId);
        db.update("logs", values, "session_local_id=?", new String[]{String.valueOf(sessionLocalId)});
    }

    /**
     * Marks a log as successfully sent
     */
    public void markLogSent(Log log) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("log_sent", 1);
        // Matches the log by its _id, so the Log must carry the database id it was read with;
        // markLogSent then keeps it out of getNotSentLogsForSession.
        db.update("logs", values, "_id=?", new String[]{String.valueOf(log.getDatabaseId())});
    }

    /**
     * All logs of one session, oldest first by _id, sent ones included.
     */
    public List<Log> getLogsForSession(long sessionLocalId) {
        ArrayList<Log> logs = new ArrayList<>();
        SQLiteDatabase db = getHelper().getWritableDatabase();
        Cursor cursor = db.query(
                "logs", null, "session_local_id=?", new String[]{String.valueOf(sessionLocalId)}, null, null, "_id ASC"
        );
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    logs.add(Log.Database.getLog(cursor));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return logs;
    }

    /**
     * Selects only rows with log_sent 0 for the session, so logs already passed to markLogSent are
     * skipped on the next call.
     */
    public List<Log> getNotSentLogsForSession(long sessionLocalId, int numberLogsMax) {
        ArrayList<Log> logs = new ArrayList<>();
        SQLiteDatabase db = getHelper().getWritableDatabase();
        Cursor cursor = db.query(
                "logs", null, "log_sent=? AND session_local_id=?", new String[]{Integer.toString(0), String.valueOf(sessionLocalId)}, null, null, "_id ASC"
        );
        int countLogSend = 0;
        try {
            if (cursor != null) {
                // Up to numberLogsMax logs are returned; a limit of zero or below returns none, and
                // rows come oldest first because of "_id ASC".
                while (cursor.moveToNext() && countLogSend < numberLogsMax) {
                    logs.add(Log.Database.getLog(cursor));
                    countLogSend++;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return logs;
    }

    /**
     * Deletes a session and its associated logs.
     *
     * @param session the session to delete.
     */
    public void deleteSessionAndLogs(Session session) {
        // If the session is still open its row stays, because deleteSession requires closed=1, yet
        // its logs are removed all the same, as deleteLogs has no such check.
        deleteSession(session.getLocalId());
        deleteLogs(session.getLocalId());
    }

    /**
     * Deletes a session.
     *
     * @param sessionLocalId the local id of the session to delete.
     */
    private void deleteSession(long sessionLocalId) {
        // Removes the row only when closed=1; an open session with this id is left in place.
        getHelper().getWritableDatabase().delete("sessions", "session_local_id=? AND closed=1", new String[]{String.valueOf(sessionLocalId)});
    }

    /**
     * Deletes all the logs associated to a session.
     *
     * @param sessionLocalId the local session id of the session.
     */
    private void deleteLogs(long sessionLocalId) {
        // Removes every log of the session, sent or not.
        getHelper().getWritableDatabase().delete("logs", "session_local_id=?", new String[]{String.valueOf(sessionLocalId)});
    }

    /***********************************************************
     *                       CAMPAIGNS Helper
     ***********************************************************/

    public long insertCampaign(Campaign campaign, InboxManager inboxManager) {
        // Returns the new campaigns row id, or -1 when the insert fails or throws; trigger rows
        // and the inbox message are written only after a successful insert.
        long newId = -1;
        SQLiteDatabase db = getHelper().getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("identifier", campaign.getIdentifier());
        values.put("name", campaign.getName());
        // Booleans are stored by SQLite as 1 or 0, which is what getCurrentCampaigns(boolean)
        // matches has_trigger against.
        values.put("has_trigger", campaign.hasTrigger());
        // Dates are stored as epoch milliseconds, the same unit the current-campaign queries
        // compare against.
        values.put("start_date", campaign.getStartDate().getTime());
        values.put("end_date", campaign.getEndDate().getTime());
        values.put("type", campaign.getCampaignType().getValue());
        values.put("content", campaign.getContent());
        // New campaigns start unviewed, untriggered and not canceled, so they qualify for the
        // current-campaign queries.
        values.put("viewed", false);
        values.put("triggered", false);
        values.put("canceled", false);
        values.put("in_app_delay", campaign.getDelay());
        try {
            // With CONFLICT_ROLLBACK a constraint clash raises a SQLiteException, caught below so
            // the method returns -1.
            newId = db.insertWithOnConflict("campaigns", null, values, SQLiteDatabase.CONFLICT_ROLLBACK);
        } catch (SQLiteException sqe) {
            logger.d(sqe.getLocalizedMessage());
            newId = -1;
        }

        if (newId != -1) {
            if (campaign.getTriggerConf() != null) {
                // Trigger rows are tagged with the campaign identifier rather than newId, which is
                // how deleteCampaignTriggers and resetCampaignTriggers find them later.
                insertTriggerConf(db, campaign.getTriggerConf(), campaign.getIdentifier());
            }

            /*
             * Create a FollowMessage object based on the campaign object and save it in the inbox.
             */
            FollowMessage freshlyCreatedMessage = campaign.createFollowMessage(messageHandler);
            if (freshlyCreatedMessage != null) {
                /*
                 * message.id is the current time followed by the campaign identifier
                 */
                freshlyCreatedMessage.setId(TimeUtils.getCurrentTimeMillis() + campaign.getIdentifier());
                // The long-plus-String concatenation gives text such as "1234promo" for time 1234
                // and identifier "promo"; the message is flagged as in-app before InboxManager
                // saves it.
                freshlyCreatedMessage.setIsInApp(true);
                inboxManager.save(freshlyCreatedMessage);
            }
        }
        return newId;
    }

    /**
     * Writes the trigger conf row, then its triggers, unless event and geofencing areas, each
     * child carrying the new conf row id as trigger_conf_identifier; nothing below the conf is
     * written if its insert fails.
     */
    private void insertTriggerConf(SQLiteDatabase db, CampaignTriggerConf campaignTriggerConf, String campaignIdentifier) {
        ContentValues values = new ContentValues();
        values.put("campaign_identifier", campaignIdentifier);
        if (campaignTriggerConf.getBooleanLogic() != null) {
            // boolean_logic stays NULL when the conf has no logic set.
            values.put("boolean_logic", campaignTriggerConf.getBooleanLogic().getRepresentation());
        }
        values.put("every_time", campaignTriggerConf.isEveryTime());
        long triggerConfId = -1;
        try {
            triggerConfId = db.insertWithOnConflict("triggers_confs", null, values, SQLiteDatabase.CONFLICT_ROLLBACK);
        } catch (SQLiteException sqe) {
            logger.d(sqe.toString());
            triggerConfId = -1;
        }

        if (triggerConfId != -1) {
            if (campaignTriggerConf.getCampaignTriggers() != null) {
                for (CampaignTrigger trigger : campaignTriggerConf.getCampaignTriggers()) {
                    insertTrigger(db, trigger, triggerConfId, campaignIdentifier);
                }
            }
            CampaignTriggerUnlessEvent unlessEvent = campaignTriggerConf.getUnlessEvent();
            if (unlessEvent != null) {
                insertUnlessEvent(db, unlessEvent, triggerConfId, campaignIdentifier);
            }
            if (campaignTriggerConf.getGeofencingAreas() != null) {
                for (CampaignGeofencingArea area : campaignTriggerConf.getGeofencingAreas()) {
                    insertGeofencingArea(db, area, triggerConfId, campaignIdentifier);
                }
            }
        }
    }

    /**
     * Inserts one trigger and, if that worked, its event confs with the trigger row id as their
     * parent.
     */
    private void insertTrigger(SQLiteDatabase db, CampaignTrigger trigger, long triggerConfId, String campaignIdentifier) {
        ContentValues values = new ContentValues();
        values.put("trigger_conf_identifier", triggerConfId);
        values.put("campaign_identifier", campaignIdentifier);
        if (trigger.getBooleanLogic() != null) {
            values.put("boolean_logic", trigger.getBooleanLogic().getRepresentation());
        }
        // Plain insert returns -1 on failure rather than throwing, and that skips the children.
        long triggerId = db.insert("triggers", null, values);
        if (triggerId != -1) {
            if (trigger.getEventConfs() != null) {
                for (CampaignTriggerEventConf eventConf : trigger.getEventConfs()) {
                    insertEventConf(db, eventConf, triggerId, campaignIdentifier);
                }
            }
        }
    }

    /**
     * Stores the unless event row, then its events; those events keep this row id in
     * event_conf_identifier, the same column that event-conf events use.
     */
    private void insertUnlessEvent(SQLiteDatabase db, CampaignTriggerUnlessEvent unlessEvent, long triggerConfId, String campaignIdentifier) {
        ContentValues values = new ContentValues();
        values.put("trigger_conf_identifier", triggerConfId);
        values.put("campaign_identifier", campaignIdentifier);
        if (unlessEvent.getBooleanLogic() != null) {
            values.put("boolean_logic", unlessEvent.getBooleanLogic().getRepresentation());
        }
        long triggerId = db.insert("unless_event", null, values);
        if (triggerId != -1) {
            if (unlessEvent.getEvents() != null) {
                for (CampaignTriggerEvent event : unlessEvent.getEvents()) {
                    // Unless events reuse insertEvent, so the events table holds both kinds; the
                    // is_unless_event value written from each event is what separates them when
                    // read back.
                    insertEvent(db, event, triggerId, campaignIdentifier);
                }
            }
        }
    }

    /**
     * Leaf row: no id is kept since nothing hangs below a geofencing area.
     */
    private void insertGeofencingArea(SQLiteDatabase db, CampaignGeofencingArea area, long triggerConfId, String campaignIdentifier) {
        ContentValues values = new ContentValues();
        values.put("trigger_conf_identifier", triggerConfId);
        values.put("campaign_identifier", campaignIdentifier);
        values.put("area_id", area.getAreaId());
        values.put("longitude", area.getLongitude());
        values.put("latitude", area.getLatitude());
        values.put("radius", area.getRadius());
        db.insert("geofencing_areas", null, values);
    }

    /**
     * Stores the counter state (threshold, count, operator) of one event condition, then its
     * single event if present.
     */
    private void insertEventConf(SQLiteDatabase db, CampaignTriggerEventConf eventConf, long triggerId, String campaignIdentifier) {
        ContentValues values = new ContentValues();
        values.put("trigger_identifier", triggerId);
        values.put("campaign_identifier", campaignIdentifier);
        values.put("identifier", eventConf.getIdentifier());
        values.put("threshold", eventConf.getThreshold());
        values.put("count", eventConf.getCount());
        // The operator is read without a null check, so every event conf is expected to have one.
        values.put("operator", eventConf.getOperator().getRepresentation());
        long eventConfId = db.insert("event_conf", null, values);
        if (eventConfId != -1) {
            if (eventConf.getEvent() != null) {
                insertEvent(db, eventConf.getEvent(), eventConfId, campaignIdentifier);
            }
        }
    }

    private void insertEvent(SQLiteDatabase db, CampaignTriggerEvent event, long eventConfId, String campaignIdentifier) {
        ContentValues values = new ContentValues();
        values.put("event_conf_identifier", eventConfId);
        values.put("campaign_identifier", campaignIdentifier);
        values.put("name", event.getName());
        values.put("is_unless_event", event.isUnlessEvent());
        // Stored as the enum ordinal, so the meaning of saved rows depends on the order of that
        // enum's constants.
        values.put("type", event.getType().ordinal());
        values.put("detail_string", event.getDetail());
        values.put("detail_hash", event.getHash());
        values.put("unless_event_triggered", event.isUnlessEventTriggered());
        db.insert("events", null, values);
    }

    /***********************************************************
     *                       ATTRIBUTES
     ***********************************************************/
    public void save(FAAttribute faAttribute) {
        // Appends one attribute row stamped with the current time; any failure, duplicate or not,
        // is caught and logged as a warning, so callers never see an exception.
        try {
            logger.d("Save Attributes  : " + faAttribute);
            SQLiteDatabase db = getHelper().getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("customer_id", faAttribute.getCustomerId());
            values.put("customer_id_type", faAttribute.getCustomerIdType());

            // A null value is stored as SQL NULL; any other value goes in as its String.valueOf
            // text, so numbers and booleans read back as strings.
            if (faAttribute.getAttributeValue() == null) {
                values.put("attribute_value", (String) null);
            } else {
                values.put("attribute_value", String.valueOf(faAttribute.getAttributeValue()));
            }
            values.put("attribute_type", faAttribute.getAttributeType().name());
            values.put("attribute_key", faAttribute.getAttributeKey());
            values.put("action_type", faAttribute.getActionType());
            values.put("attribute_added_time", TimeUtils.getCurrentTimeMillis());
            // Only unset attributes first lose their earlier rows with the same key, customer id
            // and action type; set attributes are appended without any delete.
            if (!faAttribute.isSet()) {
                /*
                Remove the previous entry of an unset attribute before storing it
                 */
                deleteAttribute(faAttribute);
            }
            // insertOrThrow raises on a constraint clash, which the catch below turns into the
            // duplicate warning.
            db.insertOrThrow("user_attribute", null, values);
        } catch (Throwable throwable) {
            logger.w("Cannot save duplicate attributes" + faAttribute);
        }


    }

    /**
     * Stores one follow message as JSON under its id and type; unlike the attribute save, a
     * failing insertOrThrow reaches the caller as an exception.
     */
    public void save(FollowMessage message, String type) {

        SQLiteDatabase db = getHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", message.getId());
        values.put("type", type);
        JSONObject dataJson = JsonUtils.toJson(message);
        // If the message cannot be turned into JSON, the data column is left out of the row.
        if (dataJson != null) {
            values.put("data", dataJson.toString());
        }

        values.put("added_time", TimeUtils.getCurrentTimeMillis());
        // New messages start unread; markAsRead later overwrites it with the caller's status.
        values.put("state", InboxManager.STATE_UNREAD);

        db.insertOrThrow("fa_push_message", null, values);
    }

    /**
     * Returns at most AttributeManager.MAX_SIZE_ACCEPTED attributes, oldest first, so a caller
     * batching them gets the earliest additions first.
     */
    public List<FAAttribute> getAttributes() {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        List<FAAttribute> faAttributes = new ArrayList<>();
        Cursor cursor = db.query(
                "user_attribute",     //a. table
                Contracts.AttributeEntry.ALL_COLUMNS,   //b. column names
                null, //c. selections
                null,     //d. selections args
                null,     //e. group by
                null,     //f. having
                "attribute_added_time ASC", //g. order by
                String.valueOf(AttributeManager.MAX_SIZE_ACCEPTED));    //h. limit

        try {
            if (cursor != null) {
                //read records one by one
                while (cursor.moveToNext()) {
                    FAAttribute faAttribute = new FAAttribute();
                    faAttribute.setCustomerId(cursor.getString(cursor.getColumnIndex("customer_id")));
                    faAttribute.setCustomerIdType(cursor.getString(cursor.getColumnIndex("customer_id_type")));
                    faAttribute.setAttributeKey(cursor.getString(cursor.getColumnIndex("attribute_key")));
                    // Values come back as strings whatever type they were saved from;
                    // attribute_type holds the enum name for the setter to use.
                    faAttribute.setAttributeValue(cursor.getString(cursor.getColumnIndex("attribute_value")));
                    faAttribute.setActionType(cursor.getString(cursor.getColumnIndex("action_type")));
                    faAttribute.setAttributeType(cursor.getString(cursor.getColumnIndex("attribute_type")));
                    faAttribute.setAddedTime(cursor.getLong(cursor.getColumnIndex("attribute_added_time")));
                    faAttributes.add(faAttribute);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
        return faAttributes;
    }

    /**
     * Returns the messages of one type in the order they were added; rows StorageUtils cannot turn
     * into a FollowMessage are dropped. A null type is bound as the text "null".
     */
    public List<NorleNor.Message> getFollowPushMessages(String messageType) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        String[] selection = {String.valueOf(messageType)};
        List<NorleNor.Message> messageList = new ArrayList<>();
        Cursor cursor = db.query(
                "fa_push_message", //a. table
                Contracts.FollowPushMessageEntry.ALL_COLUMNS, //b. column names
                "type = ? ", //c. selections
                selection, //d. selections args
                null,     //e. group by
                null, //f. having
                "added_time ASC", //g. order by
                null); //h. limit
        try {
            if (cursor != null) {
                //read records one by one
                while (cursor.moveToNext()) {
                    FollowMessage message = storageUtils.getFollowPushMessage(cursor);
                    if (message != null) {
                        messageList.add(message);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messageList;
    }

    /**
     * Fetches one message by id, or null if no row matches or the row fails to parse; with
     * duplicate ids the first row returned wins.
     */
    public FollowMessage getFollowPushMessage(String id) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        String[] selection = {String.valueOf(id)};
        FollowMessage message = null;
        Cursor cursor = db.query(
                "fa_push_message", //a. table
                Contracts.FollowPushMessageEntry.ALL_COLUMNS, //b. column names
                "id = ? ", //c. selections
                selection, //d. selections args
                null,     //e. group by
                null, //f. having
                null); //g. order by
        try {
            if (cursor != null) {
                //read records one by one
                if (cursor.moveToNext()) {
                    message = storageUtils.getFollowPushMessage(cursor);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return message;
    }


    /**
     * Writes only the three status flags back by _id, so the Campaign must carry the row id it was
     * read with; returns the rows changed, 0 when the id is not found.
     */
    public int updateCampaign(Campaign campaign) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("viewed", campaign.isViewed());
        values.put("triggered", campaign.isTriggered());
        values.put("canceled", campaign.isCanceled());
        return db.update("campaigns", values, "_id=?", new String[]{String.valueOf(campaign.getDatabaseId())});
    }

    /**
     * Clears triggered and canceled on all campaigns but keeps viewed, so campaigns already marked
     * viewed stay excluded in the new session.
     */
    public void resetCampaignsForNewSession() {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("triggered", false);
        values.put("canceled", false);
        db.update("campaigns", values, null, null);
    }

    /**
     * Every-time campaigns are put back to unviewed and not canceled, and their counters are reset
     * so they can fire again; other campaigns are marked viewed, which drops them from
     * getCurrentCampaigns.
     */
    public void markCampaignAsViewed(Campaign campaign) {
        if (campaign.isEveryTime()) {
            campaign.setViewed(false);
            campaign.setCanceled(false);
            int updated = updateCampaign(campaign);
            if (updated == 0) {
                logger.e("Every time Campaign " + campaign.getIdentifier() + " cannot be reset");
            } else {
                logger.d("Every time Campaign " + campaign.getIdentifier() + " reset");
                // Counters are reset only after the campaign row was found, so a missing campaign
                // keeps its trigger state.
                resetCampaignTriggers(campaign);
            }
        } else {
            campaign.setViewed(true);
            int updated = updateCampaign(campaign);
            if (updated == 0) logger.e("Campaign " + campaign.getIdentifier() + " cannot be marked as viewed");
            else logger.d("Campaign " + campaign.getIdentifier() + " mark as viewed");
        }
    }

    /**
     * Persists the running count of one event conf, matched by its _id; returns the rows changed.
     */
    public int updateCampaignEventConf(CampaignTriggerEventConf eventConf) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("count", eventConf.getCount());
        return db.update("event_conf",
                values,
                "_id=?",
                new String[]{String.valueOf(eventConf.getDatabaseId())});
    }

    /**
     * Persists whether one unless event has fired; resetCampaignTriggers clears this flag for the
     * whole campaign.
     */
    public int updateCampaignEvent(CampaignTriggerEvent event) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("unless_event_triggered", event.isUnlessEventTriggered());
        return db.update("events",
                values,
                "_id=?",
                new String[]{String.valueOf(event.getDatabaseId())});
    }

    /**
     * Looks up a campaign by identifier, limit 1, and always tries to attach its trigger conf,
     * which stays null when no triggers_confs row exists.
     */
    public Campaign getCampaign(String name) {
        Campaign campaign = null;
        SQLiteDatabase db = getHelper().getReadableDatabase();
        Cursor cursor = db.query("campaigns", Contracts.CampaignEntry.ALL_COLUMNS,
                "identifier = ?", new String[]{name}, null, null, null, "1");
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    campaign = storageUtils.getCampaign(cursor, messageHandler);
                } else {
                    logger.d("Cannot retrieve campaign : " + name);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (campaign != null) {
            // Done after the cursor is closed, since getTriggerConfForCampaign runs its own chain
            // of queries.
            campaign.setTriggerConf(getTriggerConfForCampaign(campaign));
        }

        return campaign;
    }

    /**
     * Campaigns live now (start_date <= now <= end_date, in epoch milliseconds) and not yet
     * viewed, newest first; trigger confs are not loaded here.
     */
    public List<Campaign> getCurrentCampaigns() {
        List<Campaign> campaigns = new ArrayList<>();
        SQLiteDatabase db = getHelper().getReadableDatabase();
        String now = Long.toString(new Date().getTime());
        Cursor cursor = db.query("campaigns", Contracts.CampaignEntry.ALL_COLUMNS, "start_date <= ? AND end_date >= ? AND viewed = 0",
                new String[]{now, now}, null, null, "_id DESC");
        try {
            if (cursor != null) {
                campaigns = getCampaignListFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return campaigns;
    }

    /**
     * Same time window with has_trigger matched against 1 or 0; only the triggered set gets its
     * trigger trees loaded, one query chain per campaign.
     */
    public List<Campaign> getCurrentCampaigns(boolean hasTrigger) {
        List<Campaign> campaigns = new ArrayList<>();
        SQLiteDatabase db = getHelper().getReadableDatabase();
        String now = Long.toString(new Date().getTime());
        Cursor cursor = db.query("campaigns", Contracts.CampaignEntry.ALL_COLUMNS, "start_date <= ? AND end_date >= ? AND viewed = 0 AND has_trigger = ?",
                new String[]{now, now, hasTrigger ? "1" : "0"}, null, null, "_id DESC");
        try {
            if (cursor != null) {
                campaigns = getCampaignListFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (hasTrigger) {
            for (Campaign campaign : campaigns) {
                campaign.setTriggerConf(getTriggerConfForCampaign(campaign));
            }
        }

        return campaigns;
    }

    /**
     * Looks up by row id; the trigger conf is attached only when the campaign reports having
     * triggers.
     */
    public Campaign getCampaign(long databaseId) {
        Campaign campaign = null;
        SQLiteDatabase db = getHelper().getReadableDatabase();
        Cursor cursor = db.query("campaigns", Contracts.CampaignEntry.ALL_COLUMNS, "_id == ?",
                new String[]{Long.toString(databaseId)}, null, null, "_id DESC", "1");
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    campaign = storageUtils.getCampaign(cursor, messageHandler);
                    if (campaign != null && campaign.hasTrigger()) {
                        campaign.setTriggerConf(getTriggerConfForCampaign(campaign));
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return campaign;
    }

    /**
     * Rows StorageUtils cannot parse are skipped, so the list can be shorter than the cursor.
     */
    private List<Campaign> getCampaignListFromCursor(Cursor cursor) {
        List<Campaign> campaigns = new ArrayList<>();
        while (cursor.moveToNext()) {
            Campaign campaign = storageUtils.getCampaign(cursor, messageHandler);
            if (campaign != null) {
                campaigns.add(campaign);
            }
        }
        return campaigns;
    }

    /**
     * Rebuilds the trigger tree: the first conf row for the campaign identifier, then its triggers
     * with their event confs and events, its geofencing areas and its unless event, all located
     * through the conf's row id.
     */
    private CampaignTriggerConf getTriggerConfForCampaign(Campaign campaign) {
        CampaignTriggerConf campaignTriggerConf = null;
        SQLiteDatabase db = getHelper().getReadableDatabase();
        Cursor cursor = db.query("triggers_confs", Contracts.CampaignTriggerConfEntry.ALL_COLUMNS,
                "campaign_identifier = ?", new String[]{campaign.getIdentifier()}, null, null, null, "1");
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    campaignTriggerConf = storageUtils.getTriggerConf(cursor);
                    if (campaignTriggerConf != null) {
                        campaignTriggerConf.setCampaignTriggers(getTriggersForTriggerConf(campaign, campaignTriggerConf));
                        campaignTriggerConf.setGeofencingAreas(getGeofencingAreaForTriggerConf(campaignTriggerConf));
                        campaignTriggerConf.setUnlessEvent(getUnlessEventForTriggerConf(campaignTriggerConf));
                    }
                } else {
                    logger.d("Cannot retrieve trigger conf for campaign : " + campaign.getIdentifier());
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return campaignTriggerConf;
    }

    /**
     * Loads triggers under the conf's row id and fills each with its event confs; the campaign is
     * passed down so each event can point back to it.
     */
    private List<CampaignTrigger> getTriggersForTriggerConf(Campaign campaign, CampaignTriggerConf triggerConf) {
        List<CampaignTrigger> triggers = new ArrayList<>();
        SQLiteDatabase db = getHelper().getReadableDatabase();
        Cursor cursor = db.query("triggers", Contracts.CampaignTriggerEntry.ALL_COLUMNS,
                "trigger_conf_identifier = ?", new String[]{String.valueOf(triggerConf.getDatabaseId())}, null, null, null);
        try {
            if (cursor != null) {
                triggers = getTriggerListFromCursor(cursor);
                for (CampaignTrigger trigger : triggers) {
                    trigger.setEventConfs(getEventConfsForTrigger(campaign, trigger));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return triggers;
    }

    /**
     * Geofencing areas whose parent is the conf's row id; an empty list if none.
     */
    private List<CampaignGeofencingArea> getGeofencingAreaForTriggerConf(CampaignTriggerConf triggerConf) {
        List<CampaignGeofencingArea> areas = new ArrayList<>();
        SQLiteDatabase db = getHelper().getReadableDatabase();
        Cursor cursor = db.query("geofencing_areas", Contracts.CampaignGeofencingAreaEntry.ALL_COLUMNS,
                "trigger_conf_identifier = ?", new String[]{String.valueOf(triggerConf.getDatabaseId())}, null, null, null);
        try {
            if (cursor != null) {
                areas = getGeofencingAreaListFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return areas;
    }

    private List<CampaignGeofencingArea> getGeofencingAreaListFromCursor(Cursor cursor) {
        List<CampaignGeofencingArea> areas = new ArrayList<>();
        while (cursor.moveToNext()) {
            CampaignGeofencingArea area = storageUtils.getGeofencingArea(cursor);
            areas.add(area);
        }
        return areas;
    }

    /**
     * Reads the first unless_event row under the conf, or returns null when there is none, then
     * attaches its events.
     */
    private CampaignTriggerUnlessEvent getUnlessEventForTriggerConf(CampaignTriggerConf triggerConf) {
        CampaignTriggerUnlessEvent unlessEvent = null;
        SQLiteDatabase db = getHelper().getReadableDatabase();
        Cursor cursor = db.query("unless_event",
                Contracts.CampaignTriggerConfUnlessEventEntry.ALL_COLUMNS,
                "trigger_conf_identifier = ?",
                new String[]{String.valueOf(triggerConf.getDatabaseId())}, null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    unlessEvent = storageUtils.getUnlessEvent(cursor);
                    // The unless event's own row id keys its events, matching how
                    // insertUnlessEvent wrote them.
                    unlessEvent.setEvents(getEventsForUnlessEvent(unlessEvent));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return unlessEvent;
    }

    private List<CampaignTrigger> getTriggerListFromCursor(Cursor cursor) {
        List<CampaignTrigger> triggers = new ArrayList<>();
        while (cursor.moveToNext()) {
            CampaignTrigger trigger = storageUtils.getTrigger(cursor);
            triggers.add(trigger);
        }
        return triggers;
    }

    /**
     * Event confs under one trigger row id, each given its single event.
     */
    private List<CampaignTriggerEventConf> getEventConfsForTrigger(Campaign campaign, CampaignTrigger trigger) {
        List<CampaignTriggerEventConf> eventConfs = new ArrayList<>();
        SQLiteDatabase db = getHelper().getReadableDatabase();
        Cursor cursor = db.query("event_conf", Contracts.CampaignEventConfEntry.ALL_COLUMNS,
                "trigger_identifier = ?", new String[]{String.valueOf(trigger.getDatabaseId())}, null, null, null);
        try {
            if (cursor != null) {
                eventConfs = getEventConfListFromCursor(cursor);
                for (CampaignTriggerEventConf eventConf : eventConfs) {
                    eventConf.setEvent(getEventForEventConf(campaign, eventConf));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return eventConfs;
    }

    private List<CampaignTriggerEventConf> getEventConfListFromCursor(Cursor cursor) {
        List<CampaignTriggerEventConf> eventConfs = new ArrayList<>();
        while (cursor.moveToNext()) {
            CampaignTriggerEventConf eventConf = storageUtils.getEventConf(cursor);
            eventConfs.add(eventConf);
        }
        return eventConfs;
    }

    /**
     * Takes the first non-unless event stored under the event conf's row id; the is_unless_event =
     * 0 filter keeps out unless events whose unless_event row id happens to equal that number.
     */
    private CampaignTriggerEvent getEventForEventConf(Campaign campaign, CampaignTriggerEventConf eventConf) {
        CampaignTriggerEvent event = null;
        SQLiteDatabase db = getHelper().getReadableDatabase();
        Cursor cursor = db.query("events", Contracts.CampaignEventEntry.ALL_COLUMNS,
                "event_conf_identifier = ? AND is_unless_event = ?",
                new String[]{String.valueOf(eventConf.getDatabaseId()), String.valueOf(0)}, null, null, null, "1");
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    event = storageUtils.getEvent(cursor);
                    // Each event keeps a link to its campaign; events loaded by
                    // getEventsForUnlessEvent get no such link.
                    event.setCampaign(campaign);
                } else {
                    logger.d("Cannot retrieve event for event conf : " + eventConf.getDatabaseId());
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return event;
    }

    /**
     * Returns the name of the first event whose detail_string equals the argument, or null when
     * none does.
     */
    public String getTriggerEventName( String hash) {
        SQLiteDatabase db = getHelper().getReadableDatabase();
        Cursor cursor = db.query("events", Contracts.CampaignEventEntry.ALL_COLUMNS,
                "detail_string =  ? "  ,
                new String[]{hash}, null, null, null, "1");
        String triggerEventName = null;
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    triggerEventName = cursor.getString(cursor.getColumnIndex("name"));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return triggerEventName;

    }

    /**
     * Events flagged is_unless_event = 1 under the unless event's row id.
     */
    private List<CampaignTriggerEvent> getEventsForUnlessEvent(CampaignTriggerUnlessEvent unlessEvent) {
        List<CampaignTriggerEvent> events = new ArrayList<>();
        SQLiteDatabase db = getHelper().getReadableDatabase();
        Cursor cursor = db.query("events", Contracts.CampaignEventEntry.ALL_COLUMNS,
                "event_conf_identifier = ? AND is_unless_event = ?",
                new String[]{String.valueOf(unlessEvent.getDatabaseId()), String.valueOf(1)}, null, null, null);
        try {
            if (cursor != null) {
                events = getEventListFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return events;
    }

    private List<CampaignTriggerEvent> getEventListFromCursor(Cursor cursor) {
        List<CampaignTriggerEvent> events = new ArrayList<>();
        while (cursor.moveToNext()) {
            CampaignTriggerEvent event = storageUtils.getEvent(cursor);
            events.add(event);
        }
        return events;
    }

    /**
     * Removes campaign rows by identifier and, when the campaign has triggers, every trigger-tree
     * row with that identifier; the result reflects only the campaigns delete.
     */
    public boolean deleteCampaign(Campaign campaign) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        boolean success;

        success = (db.delete("campaigns",
                "identifier=?",
                new String[]{String.valueOf(campaign.getIdentifier())}) != 0);
        if (campaign.hasTrigger()) {
            deleteCampaignTriggers(campaign);
        }

        return success;
    }

    /**
     * Every campaign keyed by identifier with its trigger conf; if two rows share an identifier,
     * the later row replaces the earlier and this is logged.
     */
    public Map<String, Campaign> getAllCampaigns() {
        Campaign newCampaign;
        Map<String, Campaign> mapCampaigns = new HashMap<>();
        SQLiteDatabase db = getHelper().getReadableDatabase();
        // A null projection loads all columns, unlike the other campaign queries, which use
        // CampaignEntry.ALL_COLUMNS.
        Cursor cursor = db.query("campaigns", null, null, null, null, null, null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    newCampaign = storageUtils.getCampaign(cursor, messageHandler);
                    if (newCampaign != null) {
                        newCampaign.setTriggerConf(getTriggerConfForCampaign(newCampaign));
                        Campaign oldCampaign = mapCampaigns.put(newCampaign.getIdentifier(), newCampaign);
                        if (oldCampaign != null) {
                            logger.d("Found problem with adding a campaign. A previously campaign was added. It will overwrite the campaign");
                        }
                    } else {
                        logger.d("Error found, could not fetch the campaign from Database.");
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mapCampaigns;
    }

    /* Private methods */
    private boolean deleteCampaignTriggers(Campaign campaign) {
        // Clears the six trigger-tree tables by campaign identifier, one delete each; returns true
        // when any of them lost a row.
        int deletedCount = 0;
        SQLiteDatabase db = getHelper().getWritableDatabase();
        String[] campaignIdentifier = {String.valueOf(campaign.getIdentifier())};
        deletedCount += db.delete("triggers_confs",
                "campaign_identifier=?",
                campaignIdentifier);

        deletedCount += db.delete("unless_event",
                "campaign_identifier=?",
                campaignIdentifier);
        deletedCount += db.delete("triggers",
                "campaign_identifier=?",
                campaignIdentifier);
        deletedCount += db.delete("event_conf",
                "campaign_identifier=?",
                campaignIdentifier);
        deletedCount += db.delete("events",
                "campaign_identifier=?",
                campaignIdentifier);
        deletedCount += db.delete("geofencing_areas",
                "campaign_identifier=?",
                campaignIdentifier);
        return (deletedCount != 0);
    }

    /**
     * Zeroes every event conf count and every unless_event_triggered flag of the campaign, so an
     * every-time campaign starts counting from scratch while its tree is kept.
     */
    private void resetCampaignTriggers(Campaign campaign) {
        String[] campaignIdentifier = {String.valueOf(campaign.getIdentifier())};
        SQLiteDatabase db = getHelper().getWritableDatabase();
        ContentValues values;

        values = new ContentValues();
        values.put("count", 0);
        db.update("event_conf",
                values, "campaign_identifier=?",
                campaignIdentifier);

        values = new ContentValues();
        values.put("unless_event_triggered", 0);
        db.update("events",
                values, "campaign_identifier=?",
                campaignIdentifier);
    }

    /**
     * Deletes by key, customer id and action type for each attribute in turn; an empty list does
     * nothing.
     */
    public void deleteAttributes(List<FAAttribute> attributes) {
        for (FAAttribute attribute : attributes) {
            deleteAttribute(attribute);
        }
    }

    /**
     * Empties user_attribute; synchronized on this object, unlike the other deletes here.
     */
    public synchronized void clearAttributes() {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        db.delete("user_attribute", null, null);
    }

    /**
     * Removes all rows matching key, customer id and action type, whatever their value; save
     * relies on this to replace an unset attribute.
     */
    private void deleteAttribute(FAAttribute attribute) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        String selection = "attribute_key = ? and  " +
                "customer_id = ? and  " +
                "action_type =  ?   ";
        String[] selectionArgs = {attribute.getAttributeKey(), attribute.getCustomerId(), attribute.getActionType()};
        db.delete("user_attribute", selection, selectionArgs);
    }

    /**
     * Broadest attribute delete: every action and value for the key and customer.
     */
    public void deleteAttribute(String attributeKey, String customerId) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        String selection = "attribute_key = ? and  " +
                "customer_id = ?   ";
        String[] selectionArgs = {attributeKey, customerId};
        db.delete("user_attribute", selection, selectionArgs);
    }

    /**
     * Narrows the delete by action, using the text that Action.getAction returns.
     */
    public void deleteAttribute(String attributeKey, String customerId, Action attributeAction) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        String selection = "attribute_key = ? and  " +
                "customer_id = ? and  " +
                "action_type =  ?   ";
        String[] selectionArgs = {attributeKey, customerId, attributeAction.getAction()};
        db.delete("user_attribute", selection, selectionArgs);
    }

    /**
     * Narrowest delete, also matching the stored value text, so the value must be given as the
     * same String.valueOf text that save wrote.
     */
    public void deleteAttribute(String attributeKey, String customerId, Action attributeAction, String attributeValue) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        String selection = "attribute_key = ? and  " +
                "customer_id = ? and  " +
                "attribute_value = ? and  " +
                "action_type =  ?   ";
        String[] selectionArgs = {attributeKey, customerId, attributeValue, attributeAction.getAction()};
        db.delete("user_attribute", selection, selectionArgs);
    }

    /**
     * In-app template campaigns not viewed and not yet ended; unlike getCurrentCampaigns there is
     * no start_date condition, so campaigns starting later are included before
     * InAppTemplateCampaign.filter narrows the list.
     */
    public List<InAppTemplateCampaign> loadInAppTemplateCampaigns() {
        List<InAppTemplateCampaign> inAppTemplateCampaigns = new ArrayList<>();

        SQLiteDatabase db = getHelper().getReadableDatabase();

        String now = Long.toString(new Date().getTime());


        Cursor cursor = db.query(
                    "campaigns",
                    Contracts.CampaignEntry.ALL_COLUMNS,
                    "type  =  ? AND end_date >= ? AND viewed = 0",
                    new String[]{"faiatemplate", now},
                    null,
                    null,
                "_id DESC");

        try {
            if (cursor != null) {
                List<Campaign> campaigns = getCampaignListFromCursor(cursor);
                inAppTemplateCampaigns = InAppTemplateCampaign.filter(campaigns);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return inAppTemplateCampaigns;
    }
    /**
     * Sets state to the given status for each id, one update per id; unknown ids change nothing,
     * and no ids means no writes.
     */
    public void markAsRead(int status, String... messageIds) {
        SQLiteDatabase db = getHelper().getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("state", status);

        for (String mid : messageIds) {
            db.update("fa_push_message", values, "id = ? ", new String[]{String.valueOf(mid)});
        }

    }

    /**
     * Deletes each listed message by id, one delete per id; ids with no row are ignored.
     */
    public void deleteFollowMessage(String... messageIds) {
        SQLiteDatabase db = getHelper().getReadableDatabase();
        for (String mid : messageIds) {
            db.delete("fa_push_message", "id = ? ", new String[]{String.valueOf(mid)});
        }

    }
}

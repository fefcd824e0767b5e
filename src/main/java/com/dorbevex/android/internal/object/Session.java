package com.dorbevex.android.internal.object;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;
import android.os.Parcelable;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * This Class is used to store information about a session's data. It's also used to
 * store the data as parcel or to a database.
 */
public final class Session implements Parcelable {

    /**
     * Android uses this creator to rebuild Session objects and arrays when they come out of a
     * Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Session createFromParcel(Parcel parcel) {
            return new Session(parcel);
        }

        @Override
        public Session[] newArray(int i) {
            return new Session[i];
        }
    };

    /**
     * The logger is tagged with this class and is not written to the Parcel or the database.
     */
    private final Ln logger = new Ln(getClass());

    /**
     * The database internal id. This is only used to be able to get the object back from
     * the database directly.
     */
    private final long databaseId;

    /**
     * The local session id. This is used to be able to sync an object with
     * the server.
     */
    private final long localId;

    /**
     * The id received from the server when creating a session.
     */
    private String sessionId = null;

    /**
     * The session start date.
     */
    private final Date startDate;

    /**
     * the session end date.
     */
    private Date endDate;

    /**
     * Whether the session is closed.
     */
    private boolean closed = false;

    /**
     * The list of logs linked to this session like Page View or In App Detailed View.
     */
    private List<Log> logs;

    /**
     * The host app version
     */
    private final String appVersion;

    /**
     * The session timeout
     */
    private final int sessionTimeOut;

    /**
     * The build Number from the host app
     */
    private final int buildNumber;

    /**
     * The Android version
     */
    private final String osVersion;

    /**
     * The device language
     */
    private final String languageCode;

    /**
     * The device contry code
     */
    private final String countryCode;

    /**
     * The device timezone offset
     */
    private final int timeZoneOffset;

    /**
     * The timezone name
     */
    private final String timeZoneName;

    /**
     * The sdk version
     */
    private final String sdkVersion;

    /**
     * The mccCode
     */
    private final int mobileCountryCode;

    /**
     * The mccNetwork
     */
    private final int mobileNetworkCode;

    /**
     * Creates a new Session object starting now, filled with the current device and app
     * configuration.
     */
    public Session(int sessionTimeOut) {
        // New sessions carry database id 0. save() does not change this field, so this object
        // keeps 0 even after a successful insert.
        this.databaseId = 0L;
        // The local id and the start date come from the same clock reading. A session created at
        // 1700000000000 ms has that number as its id and as its start time.
        this.localId = TimeUtils.getCurrentTimeMillis();
        this.startDate = new Date(this.localId);
        this.appVersion = Configuration.getBundleVersionName();
        this.sessionTimeOut = sessionTimeOut;
        this.buildNumber = Configuration.getBuildNumber();
        this.osVersion = Configuration.getOs();
        this.languageCode = Configuration.getLang();
        this.countryCode = Configuration.getCountryCode();
        this.timeZoneOffset = Configuration.getTimezoneOffset();
        this.timeZoneName = Configuration.getTimeZoneName();
        this.sdkVersion = NorleNor.getSDKVersion();
        this.mobileCountryCode = Configuration.getMcc();
        this.mobileNetworkCode = Configuration.getMnc();
    }

    /**
     * Creates a Session from a Cursor. This is used each time we get session information from
     * the database.
     */
    public Session(Cursor cursor) {
        // The cursor must hold every column read below. The end date and logs are not read from
        // the row and stay null until they are set.
        this.databaseId = cursor.getLong(cursor.getColumnIndex("_id"));
        this.localId = cursor.getLong(cursor.getColumnIndex("session_local_id"));
        this.sessionId = cursor.getString(cursor.getColumnIndex("session_id"));
        this.startDate = new Date(cursor.getLong(cursor.getColumnIndex("start_date")));
        // Any positive stored value counts as closed, and 0 or a negative value counts as open.
        this.closed = cursor.getInt(cursor.getColumnIndex("closed")) > 0;
        this.appVersion = cursor.getString(cursor.getColumnIndex("appVersion"));
        this.sessionTimeOut = cursor.getInt(cursor.getColumnIndex("sessionTimeOut"));
        this.buildNumber = cursor.getInt(cursor.getColumnIndex("buildNumber"));
        this.osVersion = cursor.getString(cursor.getColumnIndex("osVersion"));
        this.languageCode = cursor.getString(cursor.getColumnIndex("languageCode"));
        this.countryCode = cursor.getString(cursor.getColumnIndex("countryCode"));
        this.timeZoneOffset = cursor.getInt(cursor.getColumnIndex("timeZoneOffset"));
        this.timeZoneName = cursor.getString(cursor.getColumnIndex("timeZoneName"));
        this.sdkVersion = cursor.getString(cursor.getColumnIndex("sdkVersion"));
        this.mobileCountryCode = cursor.getInt(cursor.getColumnIndex("mobileCountryCode"));
        this.mobileNetworkCode = cursor.getInt(cursor.getColumnIndex("mobileNetworkCode"));
    }

    /**
     * Creates a Session from a Parcel.
     */
    public Session(Parcel in) {
        databaseId = in.readLong();
        localId = in.readLong();
        sessionId = in.readString();
        startDate = new Date(in.readLong());
        // The flag byte is 1 when the end date is absent and 0 when one follows, the reverse of a
        // "present" flag. The long is read only when the flag is not 1, so this test must stay in
        // step with writeToParcel.
        endDate = 1 != in.readByte() ? new Date(in.readLong()) : null;
        closed = (1 == in.readInt());
        // The logs field is always replaced here, so any list the session had is not shared with
        // the Parcel source.
        logs = new ArrayList<>();
        // The list is read with the Log class loader so the Log elements can be recreated. It is
        // created empty first, so a session rebuilt from a Parcel never has null logs even if the
        // writer's list was null.
        in.readList(logs, Log.class.getClassLoader());
        appVersion = in.readString();
        sessionTimeOut = in.readInt();
        buildNumber = in.readInt();
        osVersion = in.readString();
        languageCode = in.readString();
        countryCode = in.readString();
        timeZoneOffset = in.readInt();
        timeZoneName = in.readString();
        sdkVersion = in.readString();
        mobileCountryCode = in.readInt();
        mobileNetworkCode = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in exactly the order the Parcel constructor reads them, because a
        // Parcel has no field names. Adding, removing or reordering a write without the matching
        // read shifts every later value.
        dest.writeLong(databaseId);
        dest.writeLong(localId);
        dest.writeString(sessionId);
        dest.writeLong(startDate.getTime());
        // This writes 1 for a missing end date and 0 for a present one, and adds the long only in
        // the second case. The Parcel constructor reads the same flag, so both sides must change
        // together.
        dest.writeByte((byte) (null == endDate ? 1 : 0));
        if (null != endDate) {
            dest.writeLong(endDate.getTime());
        }
        dest.writeInt(closed ? 1 : 0);
        // The logs list goes through writeList, so each Log must itself be writable to a Parcel. A
        // null list is written as such.
        dest.writeList(logs);
        dest.writeString(appVersion);
        dest.writeInt(sessionTimeOut);
        dest.writeInt(buildNumber);
        dest.writeString(osVersion);
        dest.writeString(languageCode);
        dest.writeString(countryCode);
        dest.writeInt(timeZoneOffset);
        dest.writeString(timeZoneName);
        dest.writeString(sdkVersion);
        dest.writeInt(mobileCountryCode);
        dest.writeInt(mobileNetworkCode);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    /**
     * Save an instance to the database.
     *
     * @return true if saved. False if not
     */
    public boolean save(SQLiteOpenHelper helper) {
        SQLiteDatabase db = helper.getWritableDatabase();

        // The end date, the logs and the server session id are not stored by this insert.
        ContentValues values = new ContentValues();
        values.put("start_date", startDate.getTime());
        values.put("session_local_id", localId);
        values.put("closed", closed ? 1 : 0);
        values.put("appVersion ", appVersion);
        values.put("sessionTimeOut ", sessionTimeOut);
        values.put("buildNumber ", buildNumber);
        values.put("osVersion ", osVersion);
        values.put("languageCode ", languageCode);
        values.put("countryCode ", countryCode);
        values.put("timeZoneOffset ", timeZoneOffset);
        values.put("timeZoneName ", timeZoneName);
        values.put("sdkVersion ", sdkVersion);
        values.put("mobileCountryCode ", mobileCountryCode);
        values.put("mobileNetworkCode ", mobileNetworkCode);

        // SQLiteDatabase.insert returns -1 on failure, so true means a row was added. The new row
        // id is not kept.
        return db.insert("sessions", null, values) != -1;
    }

    /**
     * Returns the database id.
     *
     * @return the database id
     */
    public long getDatabaseId() {
        return databaseId;
    }

    /**
     * Returns the country code
     *
     * @return the country code
     */
    public String getCountryCode() { return this.countryCode; }

    /**
     * Check if this session has an end session log or not.
     *
     * @return true if it's ended. False if not
     */
    public boolean hasEndSessionLog() {
        // A null log list logs an error and gives false. An empty list also gives false but logs
        // nothing.
        if (null != getLogs()) {
            for (Log log : getLogs()) {
                if (log.isEndSession()) {
                    return true;
                }
            }
        } else {
            logger.e("called hasEndSession on an empty or null session : ");
        }
        return false;
    }

    /**
     * This method will browse this session logs to update the session end data with the date from
     * the last log.
     */
    public void updateEndDate() {
        // With no start date there is nothing to fall back on, so the end date is left unchanged.
        if (getStartDate() == null) {
            logger.e("start date is null. SessionID : " + getLocalId());
            return;
        }
        // The end date starts as the start date, so a session with no logs ends when it began.
        long lastDate = getStartDate().getTime();
        if (null != logs && !logs.isEmpty()) {
            // The first end-session log decides the end date and stops the scan. Otherwise the
            // date of the last log in list order is used, not the latest date. For example, with a
            // start at 1000 and logs at 1500 and 1200, the end is 1200.
            for (Log log : logs) {
                if (log.isEndSession()) {
                    setEndDate(log.getDate());
                    return;
                }
                lastDate = log.getDate().getTime();
            }
        } else {
            logger.e("empty session found with id : " + getLocalId());
        }

        setEndDate(new Date(lastDate));
    }

    /**
     * Return the list of logs to be sent to the server. It includes logs which haven't
     * be sent yet.
     *
     * @return the list of logs to be sent to the server
     */
    public List<Log> getNotSentLogs() {
        // A fresh list is returned on each call, so callers may modify it without touching the
        // session's logs.
        List<Log> notSentLogs = new ArrayList<>();
        // A null log list yields an empty result rather than null.
        if (null == logs) {
            return notSentLogs;
        }

        for (Log log : logs) {
            if (!log.isSent()) {
                notSentLogs.add(log);
            }
        }

        return notSentLogs;
    }

    /**
     * Returns the local id.
     *
     * @return the local id
     */
    public long getLocalId() {
        return localId;
    }

    /**
     * Returns true if session is closed. False if not
     *
     * @return true if closed. False if not
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Set closed value.
     *
     * @param closed closed or not
     */
    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    /**
     * Returns the session id received from the server.
     *
     * @return the id
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Set session_id value.
     *
     * @param sessionId the remote session id
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Returns the date when the session start.
     *
     * @return the date
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * Returns the date when the session end.
     *
     * @return the date
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * Set end date value.
     *
     * @param endDate the end date
     */
    private void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Returns the logs linked to this session.
     *
     * @return the list of logs
     */
    public List<Log> getLogs() {
        return logs;
    }

    /**
     * Set the list of logs linked to this session.
     *
     * @param logs the list of logs
     */
    public void setLogs(List<Log> logs) {
        this.logs = logs;
    }

    /**
     * Returns the host app version
     *
     * @return appVersion the host app version
     */
    public String getAppVersion() {
        return appVersion;
    }

    /**
     * Returns the session timeout
     *
     * @return sessionTimeOut the session timeout
     */
    public int getSessionTimeOut() {
        return sessionTimeOut;
    }

    /**
     * Returns the build number
     *
     * @return buildNumber the build Number from the host app
     */
    public int getBuildNumber() {
        return buildNumber;
    }

    /**
     * Returns the Os version
     *
     * @return osVersion the Android version
     */
    public String getOsVersion() {
        return osVersion;
    }

    /**
     * Returns the language code
     *
     * @return languageCode the device language
     */
    public String getLanguageCode() {
        return languageCode;
    }

    /**
     * Returns the timezone Offset
     *
     * @return timeZoneOffset the device timezone offset
     */
    public int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    /**
     * Returns the timezone Name
     *
     * @return timeZoneName the timezone name
     */
    public String getTimeZoneName() {
        return timeZoneName;
    }

    /**
     * Returns the modbile SDK Version
     *
     * @return sdkVersion the sdk version
     */
    public String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * Returns the country Code
     *
     * @return mobileCountryCode the mcc code
     */
    public int getMobileCountryCode() {
        return mobileCountryCode;
    }

    /**
     * Returns the Network Code
     *
     * @return mobileNetworkCode the mcc network
     */
    public int getMobileNetworkCode() {
        return mobileNetworkCode;
    }

    @Override
    public String toString() {
        // The start date is dereferenced directly, while the end date is printed as null when
        // absent.
        return "FASession{" +
                "databaseId=" + databaseId +
                ", sessionLocalId=" + localId +
                ", sessionId='" + sessionId + '\'' +
                ", startDate=" + startDate.toString() +
                ", endDate=" + endDate +
                ", closed=" + closed +
                ", logs=" + logs +
                ", appVersion=" + appVersion +
                ", sessionTimeOut=" + sessionTimeOut +
                ", buildNumber=" + buildNumber +
                ", osVersion=" + osVersion +
                ", languageCode=" + languageCode +
                ", countryCode=" + countryCode +
                ", timeZoneOffset=" + timeZoneOffset +
                ", timeZoneName=" + timeZoneName +
                ", sdkVersion=" + sdkVersion +
                ", mobileCountryCode=" + mobileCountryCode +
                ", mobileNetworkCode=" + mobileNetworkCode +
                '}';

    }

    /**
     * return the number of characters of the JSON payload in bytes.
     *
     * @return the number of bytes for the sessionId field of the JSON payload*
     */
    public long getByteSizeForPayload() {
        // The size is measured with the platform default charset, so multibyte characters count
        // more than once. For example, "abc" gives 3. A null session id counts as 0.
        return sessionId != null ? String.valueOf(sessionId).getBytes().length : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Session session = (Session) o;

        // Start dates are compared by their millisecond value. The session id, end date, logs, app
        // version and country code are compared so that two nulls count as equal.
        return databaseId == session.databaseId
                && localId == session.localId
                && closed == session.closed
                && sessionTimeOut == session.sessionTimeOut
                && buildNumber == session.buildNumber
                && timeZoneOffset == session.timeZoneOffset
                && mobileCountryCode == session.mobileCountryCode
                && mobileNetworkCode == session.mobileNetworkCode
                && Objects.equals(sessionId, session.sessionId)
                && startDate.getTime() == session.startDate.getTime()
                && (null == endDate ? null == session.endDate : endDate.equals(session.endDate))
                && Objects.equals(logs, session.logs)
                && (null == appVersion ? null == session.appVersion : appVersion.equals(session.appVersion))
                && osVersion.equals(session.osVersion)
                && languageCode.equals(session.languageCode)
                && (null == countryCode ? null == session.countryCode :countryCode.equals(session.countryCode))
                && timeZoneName.equals(session.timeZoneName)
                && sdkVersion.equals(session.sdkVersion);
    }

}

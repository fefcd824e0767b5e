/*
 * Holds one immutable event record: its type, time, name, details, user id, session, sent flag and
 * precomputed size. Records come from the create factories for new events, from a database cursor
 * row or from a parcel. save writes valid records into the logs table, using the same column names
 * that create(Cursor) reads. toSend turns a record into the JSON object that goes out, with the
 * type as its ordinal and the date as text. The parcel reader and writer must keep the same field
 * order, and stored types depend on the enum's constant order.
 */
package com.dorbevex.android.internal.object;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.EventNameValidator;
import com.dorbevex.android.internal.utils.DateUtils;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class Log implements Parcelable {
    /**
     * Longest event name that isValid passes to the name validator.
     */
    static final int MAXIMUM_SIZE_NAME = 255;
    public static final Creator CREATOR = new Creator() {
        public Log createFromParcel(Parcel in) {
            return new Log(in);
        }

        public Log[] newArray(int size) {
            return new Log[size];
        }
    };
    private final Ln logger = new Ln(this.getClass());
    /**
     * Zero for records not read from the database; save does not store the inserted row id back
     * here.
     */
    private final long databaseId;
    private final long sessionLocalId;
    private final Type logType;
    private final Date date;
    private final String name;
    private final Details details;
    private final String userId;
    private final boolean sent;
    /**
     * Cached size estimate, restored from the byte_size column or computed once at construction.
     */
    private final long numberOfCharacters;

    public Log(Parcel in) {
        this.databaseId = in.readLong();
        this.sessionLocalId = in.readLong();
        this.logType = Type.fromOrdinal(in.readInt());
        this.date = new Date(in.readLong());
        this.name = in.readString();
        this.details = in.readParcelable(Details.class.getClassLoader());
        // The flag byte is 1 when the writer had a null user id; the string is read in every case
        // to keep the parcel position aligned with writeToParcel.
        boolean isUserIdNull = in.readByte() == 1;
        String userIdValue = in.readString();
        this.userId = isUserIdNull ? null : userIdValue;
        this.sent = in.readInt() == 1;
        this.numberOfCharacters = in.readLong();
    }

    /**
     * Null arguments select defaults: id 0, the current time, empty details, not sent, and a
     * freshly computed size. sessionLocalId is unboxed, so it must not be null.
     */
    private Log(Long databaseId, Long sessionLocalId, Type logType, Date date,
                String name, Details details, String userId, Boolean sent, Long numberOfCharacters) {
        this.databaseId = databaseId != null ? databaseId : 0L;
        this.sessionLocalId = sessionLocalId;
        this.logType = logType;
        this.date = date != null ? date : new Date();
        this.name = name;
        this.details = details != null ? details : Details.create();
        this.userId = userId;
        this.sent = sent != null ? sent : false;
        // The size must be computed last because calculateRequestSizeOfTheLog reads the type,
        // date, name, details and user id fields set above.
        this.numberOfCharacters = numberOfCharacters != null ? numberOfCharacters : this.calculateRequestSizeOfTheLog();
    }

    /**
     * Expects a cursor positioned on a row with every listed column; the stored size is reused
     * rather than recomputed, and an unknown type ordinal becomes a null type.
     */
    public static Log create(Cursor cursor) {
        long databaseId = cursor.getLong(cursor.getColumnIndex("_id"));
        long sessionLocalId = cursor.getLong(cursor.getColumnIndex("session_local_id"));
        Type logType = Type.fromOrdinal(cursor.getInt(cursor.getColumnIndex("log_type")));
        Date date = new Date(cursor.getLong(cursor.getColumnIndex("log_date")));
        String name = cursor.getString(cursor.getColumnIndex("log_name"));
        Details details = Details.unserialize(cursor.getString(cursor.getColumnIndex("log_details")));
        String userId = cursor.getString(cursor.getColumnIndex("log_user_id"));
        boolean isSent = cursor.getInt(cursor.getColumnIndex("log_sent")) == 1;
        long numberOfCharacters = cursor.getLong(cursor.getColumnIndex("byte_size"));
        return new Log(databaseId, sessionLocalId, logType, date, name, details, userId,
                isSent, numberOfCharacters);
    }

    /**
     * Builds a new, unsaved record whose details wrap a single string; date is a boxed millisecond
     * time that is unboxed for the Date, so it must be non-null.
     */
    public static Log create(Session session, Type type, Long date, String name, String value, String userID) {
        return new Log(null, session.getLocalId(), type, new Date(date), name,
                Details.create(value), userID, null, null);
    }

    /**
     * A map that fails conversion leaves the record's details empty.
     */
    public static Log create(Session session, Type type, Long date, String name, Map<String, Object> object, String userID) {
        return new Log(null, session.getLocalId(), type, new Date(date), name,
                Details.create(object), userID, null, null);
    }

    public static Log create(Session session, Type type, Long date, String name, JSONObject value, String userID) {
        return new Log(null, session.getLocalId(), type, new Date(date), name,
                Details.create(value), userID, null, null);
    }

    /**
     * Record with empty details, which toSend leaves out of the payload.
     */
    public static Log create(Session session, Type type, Long date, String name, String userID) {
        return new Log(null, session.getLocalId(), type, new Date(date), name,
                Details.create(), userID, null, null);
    }

    public long getDatabaseId() {
        return this.databaseId;
    }

    public long getSessionLocalId() {
        return this.sessionLocalId;
    }

    public Type getLogType() {
        return this.logType;
    }

    public Date getDate() {
        return this.date;
    }

    public String getName() {
        return this.name;
    }

    public Details getDetails() {
        return this.details;
    }

    public String getUserId() {
        return this.userId;
    }

    public boolean isSent() {
        return this.sent;
    }

    /**
     * End-of-session records are recognised only by their name.
     */
    boolean isEndSession() {
        return "FALogNameEndSession".equals(this.name);
    }

    String convertDateToString() {
        return DateUtils.convertDateTimeToString(this.date);
    }

    public long getNumberOfCharacters() {
        return this.numberOfCharacters;
    }

    public String toString() {
        return "FALog{databaseId=" + this.databaseId +
                ", sessionLocalId=" + this.sessionLocalId +
                ", logType=" + this.logType +
                ", date=" + this.date +
                ", name=\'" + this.name + '\'' +
                ", details=\'" + this.details + '\'' +
                ", userId=\'" + this.userId + '\'' +
                ", sent=\'" + this.sent + '\'' +
                ", numberOfCharacters=\'" + this.numberOfCharacters + '\'' +
                '}';
    }

    /**
     * Sums the byte lengths of the type's enum name, the formatted date, the name, the details
     * measure and the user id, with null parts counting 0. Example: a CUSTOM record named "open"
     * with empty details and no user id counts 6 + 4 + 0 + 0, plus the formatted date's bytes.
     */
    private long calculateRequestSizeOfTheLog() {
        long logTypeNumberOfCharacters = String.valueOf(this.logType).getBytes().length;
        String dateString = this.convertDateToString();
        long dateNumberOfCharacters = dateString != null ? dateString.getBytes().length : 0L;
        long nameNumberOfCharacters = this.name != null ? this.name.getBytes().length : 0L;
        long detailNumberOfCharacters = this.details.charactersLength();
        long userIdNumberOfCharacters = this.userId != null ? this.userId.getBytes().length : 0L;
        return logTypeNumberOfCharacters + dateNumberOfCharacters + nameNumberOfCharacters + detailNumberOfCharacters + userIdNumberOfCharacters;
    }

    public boolean isValid() {
        String nameValid = EventNameValidator.validateEventName(MAXIMUM_SIZE_NAME, this.name);
        // A null result from the validator marks the name as invalid; details are checked only
        // when the name passes.
        if(nameValid == null) {
            return false;
        } else {
            return this.details.isValid();
        }
    }

    /**
     * Invalid records are never written. Returns true only when SQLite's insert returns a row id
     * other than -1, which signals failure. The type goes in as its ordinal and the details as
     * their JSON text, matching what create(Cursor) reads back.
     */
    public boolean save(SQLiteOpenHelper desHelper) {
        boolean isInserted = false;
        if (this.isValid()) {
            SQLiteDatabase db = desHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("log_type", this.logType.ordinal());
            cv.put("log_name", this.name);
            cv.put("log_date", this.date.getTime());
            cv.put("session_local_id", this.sessionLocalId);
            cv.put("log_details", this.details.serialize());
            cv.put("log_user_id", this.userId);
            cv.put("log_sent", this.sent ? 1 : 0);
            cv.put("byte_size", this.numberOfCharacters);
            long insert = db.insert("logs", null, cv);
            isInserted = insert != -1L;
            if (isInserted) {
                this.logger.d(this.toString() + " inserted in the queue.");
            }
        }
        return isInserted;
    }

    /**
     * With the Android JSON library, putting a null value removes the key, so a missing user id or
     * empty details leave logUserId or logDetails out of the payload. A JSONException is logged,
     * and the fields added before it are still returned.
     */
    public JSONObject toSend() {
        JSONObject result = new JSONObject();

        try {
            result.put("logDate", this.convertDateToString());
            result.put("logType", this.logType.ordinal());
            result.put("logUserId", this.userId);
            result.put("logDetails", this.details.toSend());
            result.put("logName", this.name);
        } catch (JSONException exception) {
            this.logger.e("Cannot of JSON of FALog", exception);
        }

        return result;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Log(Parcel) constructor exactly; the type is written as its
        // ordinal.
        dest.writeLong(this.databaseId);
        dest.writeLong(this.sessionLocalId);
        dest.writeInt(this.logType.ordinal());
        dest.writeLong(this.date.getTime());
        dest.writeString(this.name);
        dest.writeParcelable(this.details, flags);
        // 0 means a user id follows and 1 means it was null; writeString accepts null, so the slot
        // is always written.
        dest.writeByte((byte) (this.userId != null ? 0 : 1));
        dest.writeString(this.userId);
        dest.writeInt(this.sent ? 1 : 0);
        dest.writeLong(this.numberOfCharacters);
    }

    /**
     * Every field takes part, including the database id and the cached size, so the same event
     * read from the database and a new unsaved copy with id 0 are unequal. Dates are compared by
     * their millisecond values.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            Log log = (Log) o;
            boolean isLogDatabaseIdNotEqual = this.databaseId != log.databaseId;
            boolean isLogSessionLocalIdEqual = this.sessionLocalId == log.sessionLocalId;
            boolean isLogSentEqual = this.sent == log.sent;
            boolean isLogNumberOfCharactersEqual = this.numberOfCharacters == log.numberOfCharacters;
            boolean isLogTypeEqual = this.logType == log.logType;
            boolean isLogDateEqual = this.date.getTime() == log.date.getTime();
            boolean isNameTypeEqual = this.name.equals(log.name);
            boolean isDetailsEqual = this.details.equals(log.details);
            boolean isUserIdEqual = this.userId != null ? this.userId.equals(log.userId) : log.userId == null;
            return !isLogDatabaseIdNotEqual &&
                    isLogSessionLocalIdEqual &&
                    isLogSentEqual &&
                    isLogNumberOfCharactersEqual &&
                    isLogTypeEqual &&
                    isLogDateEqual &&
                    isNameTypeEqual &&
                    isDetailsEqual &&
                    isUserIdEqual;
        } else {
            return false;
        }
    }

    /**
     * Ordinals are what the database and parcels store, so reordering or inserting constants
     * changes how existing rows and parcels decode.
     */
    public enum Type {
        SYSTEM,
        ERROR,
        CUSTOM,
        AUTOMATIC;

        /**
         * Linear search over values(); an ordinal with no constant returns null, e.g. 2 gives
         * CUSTOM and 7 gives null.
         */
        public static Type fromOrdinal(int ordinal) {
            Type[] types = values();
            int length = types.length;

            for (int index = 0; index < length; ++index) {
                Type type = types[index];
                if (type.ordinal() == ordinal) {
                    return type;
                }
            }
            return null;
        }
    }

    public static final class Database {
        public static Log getLog(Cursor cursor) {
            return create(cursor);
        }

    }
}

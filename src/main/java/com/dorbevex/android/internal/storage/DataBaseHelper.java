/*
 * Creates and upgrades the agent's SQLite database, whose schema is built from concatenated SQL
 * string constants. Android's helper calls onCreate or onUpgrade, and both hand a start and target
 * version to migrate. migrate runs, in ascending order, each versioned step whose threshold lies
 * between the two. A fresh install starts from version 0, so it runs every step, including the
 * version 14 step, which alters tables that the earlier steps have just created. The nested
 * MigrateVersion14 class owns that last step: it adds session metadata columns, rewrites each
 * log's details JSON, then adds and fills a byte_size column on logs.
 */
package com.dorbevex.android.internal.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbevex.android.internal.utils.DateUtils;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataBaseHelper extends SQLiteOpenHelper {

    private static final Ln logger = new Ln(DataBaseHelper.class);

    /*
     * IMPORTANT increase the version when creating or updating the database
     * the update do the comparison to get the appropriate update script
     */
    protected static final int CURRENT_DATABASE_VERSION = 14;

    /**
     * Name of the database file the helper opens; a different name makes the helper create a new
     * database from version 0 instead of upgrading the existing file.
     */
    private static final String DATABASE_NAME = "faagent";

    /**
     * The SQL fragments below carry their own leading spaces, so they can be appended straight
     * after a column name; COMMA_SEP pads both sides of the comma.
     */
    private static final String COMMA_SEP = " , ";
    private static final String NOT_NULL = " NOT NULL";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String TEXT_TYPE = " TEXT";
    private static final String REAL_TYPE = " REAL";
    /**
     * A duplicate value in a column with this constraint makes the inserting or updating statement
     * fail with a constraint error instead of replacing the existing row.
     */
    private static final String UNIQUE = " UNIQUE ON CONFLICT FAIL";
    private static final String PRIMARY_KEY = " PRIMARY KEY";
    private static final String CREATE_TABLE = "CREATE TABLE ";
    private static final String IF_NOT_EXISTS = "IF NOT EXISTS ";

    /**
     * sessions starts with these six columns; the version 14 step adds eleven more with ALTER
     * TABLE, so fresh installs and upgraded databases end up with the same layout.
     */
    private static final String CREATE_SESSIONS_TABLE = CREATE_TABLE + "sessions(_id" + INTEGER_TYPE + PRIMARY_KEY
            + COMMA_SEP + "session_local_id" + INTEGER_TYPE +COMMA_SEP+ "session_id" + TEXT_TYPE + COMMA_SEP
            + "start_date" + INTEGER_TYPE + NOT_NULL +COMMA_SEP+ "id_date" + INTEGER_TYPE + COMMA_SEP + "closed" + INTEGER_TYPE + ");";

    /**
     * Each log points at a session through session_local_id; byte_size is not declared here but
     * added by the version 14 step, which also rewrites log_details.
     */
    private static final String CREATE_LOGS_TABLE = CREATE_TABLE + "logs(_id" + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP
            + "session_local_id" + INTEGER_TYPE + NOT_NULL + COMMA_SEP + "log_type" + INTEGER_TYPE + NOT_NULL + COMMA_SEP
            + "log_details" + TEXT_TYPE + COMMA_SEP + "log_name" + TEXT_TYPE + NOT_NULL + COMMA_SEP + "log_user_id" + TEXT_TYPE + COMMA_SEP
            + "log_date" + INTEGER_TYPE + NOT_NULL + COMMA_SEP + "log_sent" + INTEGER_TYPE + NOT_NULL + ");";

    /**
     * identifier is unique, so storing a second campaign under the same identifier fails; viewed,
     * triggered and canceled are integer flags that StorageUtils reads as true when greater than
     * zero.
     */
    private static final String CREATE_CAMPAIGNS_TABLE = CREATE_TABLE + "campaigns(_id" + INTEGER_TYPE + PRIMARY_KEY
            + COMMA_SEP + "identifier" + TEXT_TYPE + UNIQUE + COMMA_SEP + "has_trigger" + INTEGER_TYPE + COMMA_SEP
            + "name" + TEXT_TYPE + COMMA_SEP + "start_date" + INTEGER_TYPE + COMMA_SEP + "end_date" + INTEGER_TYPE + COMMA_SEP
            + "type" + TEXT_TYPE + COMMA_SEP + "content" + TEXT_TYPE + COMMA_SEP + "viewed" + INTEGER_TYPE + NOT_NULL
            + COMMA_SEP + "triggered" + INTEGER_TYPE + NOT_NULL + COMMA_SEP + "canceled" + INTEGER_TYPE + NOT_NULL
            + COMMA_SEP + "in_app_delay" + INTEGER_TYPE + NOT_NULL + ");";

    /**
     * The unique campaign_identifier allows at most one trigger configuration row per campaign.
     */
    private static final String CREATE_TRIGGER_CONF_TABLE = CREATE_TABLE + "triggers_confs(_id" + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP
            + "campaign_identifier" + TEXT_TYPE + UNIQUE + COMMA_SEP + "every_time" + INTEGER_TYPE + COMMA_SEP
            + "boolean_logic" + TEXT_TYPE + ");";

    private static final String CREATE_TRIGGER_TABLE = CREATE_TABLE + "triggers(_id" + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP
            + "trigger_conf_identifier" + TEXT_TYPE + COMMA_SEP + "campaign_identifier" + TEXT_TYPE + COMMA_SEP
            + "boolean_logic" + TEXT_TYPE + COMMA_SEP + "app_launch_count" + INTEGER_TYPE + ");";

    private static final String CREATE_GEOFENCING_AREA_TABLE = CREATE_TABLE + "geofencing_areas(_id" + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP
            + "trigger_conf_identifier" + TEXT_TYPE + COMMA_SEP + "campaign_identifier" + TEXT_TYPE + COMMA_SEP
            + "area_id" + TEXT_TYPE + COMMA_SEP + "latitude" + REAL_TYPE + COMMA_SEP
            + "longitude" + REAL_TYPE + COMMA_SEP + "radius" + INTEGER_TYPE + ");";

    /**
     * The unique trigger_conf_identifier allows only one unless_event row per trigger
     * configuration value.
     */
    private static final String CREATE_TRIGGER_CONF_UNLESS_EVENT_TABLE = CREATE_TABLE + "unless_event(_id" + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP
            + "trigger_conf_identifier" + INTEGER_TYPE + UNIQUE + COMMA_SEP + "campaign_identifier" + TEXT_TYPE + COMMA_SEP
            + "boolean_logic" + TEXT_TYPE + ");";

    /**
     * type holds an ordinal that StorageUtils maps back with Log.Type.fromOrdinal; is_unless_event
     * and unless_event_triggered are flags stored as integers.
     */
    private static final String CREATE_EVENT_TABLE = CREATE_TABLE + "events(_id" + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP
            + "event_conf_identifier" + TEXT_TYPE + COMMA_SEP + "campaign_identifier" + TEXT_TYPE + COMMA_SEP
            + "name" + TEXT_TYPE + COMMA_SEP + "is_unless_event" + INTEGER_TYPE + COMMA_SEP + "type" + INTEGER_TYPE
            + COMMA_SEP + "detail_string" + TEXT_TYPE + COMMA_SEP + "detail_hash" + TEXT_TYPE + COMMA_SEP
            + "unless_event_triggered" + INTEGER_TYPE + ");";

    private static final String CREATE_EVENT_CONF_TABLE = CREATE_TABLE + "event_conf(_id" + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP
            + "trigger_identifier" + TEXT_TYPE + COMMA_SEP + "campaign_identifier" + TEXT_TYPE + COMMA_SEP
            + "identifier" + TEXT_TYPE + COMMA_SEP + "threshold" + INTEGER_TYPE + COMMA_SEP + "count" + INTEGER_TYPE + COMMA_SEP
            + "operator" + TEXT_TYPE + ");";

    /**
     * user_attribute has no _id column; its composite primary key rejects a second row with the
     * same customer_id, attribute_key, attribute_value and action_type.
     */
    private static final String CREATE_ATTRIBUTE_TABLE = CREATE_TABLE + "user_attribute(customer_id" + TEXT_TYPE + COMMA_SEP
            + "customer_id_type" + TEXT_TYPE + COMMA_SEP + "attribute_key" + TEXT_TYPE + COMMA_SEP + "attribute_value" + TEXT_TYPE + COMMA_SEP
            + "attribute_type" + TEXT_TYPE + COMMA_SEP + "attribute_added_time" + INTEGER_TYPE + COMMA_SEP + "action_type" + TEXT_TYPE + COMMA_SEP
            + PRIMARY_KEY + " ( customer_id" + COMMA_SEP + "attribute_key" + COMMA_SEP + "attribute_value" + COMMA_SEP + "action_type" + ") " + ");";

    /**
     * Push messages are keyed by the text id; StorageUtils reads added_time back with getLong as
     * epoch milliseconds.
     */
    private static final String CREATE_FOLLOW_PUSH_TABLE = CREATE_TABLE + "fa_push_message(id" + TEXT_TYPE + COMMA_SEP
            + "type" + TEXT_TYPE + COMMA_SEP + "data" + TEXT_TYPE + COMMA_SEP
            + "state" + INTEGER_TYPE + COMMA_SEP + "added_time" + TEXT_TYPE + COMMA_SEP
            + PRIMARY_KEY + " ( id) " + ");";

    /**
     * The CHECK constraint limits isRead to 0 or 1, and version is the non-null primary key, so
     * there is one policy row per version string.
     */
    private static final String CREATE_DATA_WALLET_TABLE = CREATE_TABLE + "data_wallet(version" + TEXT_TYPE + PRIMARY_KEY + NOT_NULL + COMMA_SEP
            + "policy" + TEXT_TYPE + NOT_NULL + COMMA_SEP + "isRead" + INTEGER_TYPE + NOT_NULL
            + " CHECK (isRead IN (0,1)));";

    /**
     * Unlike the other tables, gdpr is created with IF NOT EXISTS, so running this statement on a
     * database that already has the table leaves that table untouched.
     */
    private static final String CREATE_GDPR_TABLE = CREATE_TABLE + IF_NOT_EXISTS + "gdpr ( token" + TEXT_TYPE + PRIMARY_KEY + NOT_NULL + COMMA_SEP
            + "type" + TEXT_TYPE + NOT_NULL + COMMA_SEP + "date" + TEXT_TYPE + NOT_NULL + COMMA_SEP
            + "identifier" + TEXT_TYPE + ");";

    /**
     * Version the helper was opened with; onCreate builds the schema up to exactly this version
     * rather than to CURRENT_DATABASE_VERSION.
     */
    private final int databaseVersion;

    /**
     * Kept so that the version 14 step can read package, locale and network information from it.
     */
    private final Context context;

    protected DataBaseHelper(Context context) {
        this(context, CURRENT_DATABASE_VERSION);
    }

    /**
     * Opens the database at a chosen version; for example, 12 gives a fresh database with the
     * version 11 tables plus data_wallet, but without gdpr or the version 14 columns.
     */
    protected DataBaseHelper(Context context, int databaseVersion) {

        super(context, DATABASE_NAME, null, databaseVersion);
        this.databaseVersion = databaseVersion;
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Starting from 0 makes every step in migrate apply, so a new database goes through the
        // same statements as a full upgrade.
        migrate(db, 0, databaseVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Receives the version stored in the file and the requested one; migrate picks the steps
        // that fall in that range.
        migrate(db, oldVersion, newVersion);
    }

    /**
     * A step runs when oldVersion is below its threshold and newVersion reaches it. For example,
     * upgrading 12 to 14 skips the first two checks, creates gdpr, then runs the version 14 step,
     * while 10 to 14 runs all four. The order matters because each later step works on tables
     * created by the earlier ones.
     */
    private void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 11 && newVersion >= 11) {
            migrateVersionLessThan11(db);
        }

        if (oldVersion < 12 && newVersion >= 12) {
            migrateVersionLessThan12(db);
        }

        if (oldVersion < 13 && newVersion >= 13) {
            migrateVersionLessThan13(db);
        }

        if (oldVersion < 14 && newVersion >= 14) {
            new MigrateVersion14(context).doIt(db);
        }
    }

    /**
     * Drops the eleven core tables and recreates them empty, so any data in a database older than
     * version 11 is discarded; data_wallet and gdpr are left alone here.
     */
    private void migrateVersionLessThan11(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS sessions");
        db.execSQL("DROP TABLE IF EXISTS logs");
        db.execSQL("DROP TABLE IF EXISTS campaigns");
        db.execSQL("DROP TABLE IF EXISTS triggers_confs");
        db.execSQL("DROP TABLE IF EXISTS unless_event");
        db.execSQL("DROP TABLE IF EXISTS triggers");
        db.execSQL("DROP TABLE IF EXISTS event_conf");
        db.execSQL("DROP TABLE IF EXISTS events");
        db.execSQL("DROP TABLE IF EXISTS geofencing_areas");
        db.execSQL("DROP TABLE IF EXISTS user_attribute");
        db.execSQL("DROP TABLE IF EXISTS fa_push_message");

        db.execSQL(CREATE_SESSIONS_TABLE);
        db.execSQL(CREATE_LOGS_TABLE);
        db.execSQL(CREATE_CAMPAIGNS_TABLE);
        db.execSQL(CREATE_TRIGGER_CONF_TABLE);
        db.execSQL(CREATE_TRIGGER_CONF_UNLESS_EVENT_TABLE);
        db.execSQL(CREATE_TRIGGER_TABLE);
        db.execSQL(CREATE_EVENT_CONF_TABLE);
        db.execSQL(CREATE_EVENT_TABLE);
        db.execSQL(CREATE_GEOFENCING_AREA_TABLE);
        db.execSQL(CREATE_ATTRIBUTE_TABLE);
        db.execSQL(CREATE_FOLLOW_PUSH_TABLE);
    }

    private void migrateVersionLessThan12(SQLiteDatabase db) {
        // Has no IF NOT EXISTS, so it relies on migrate calling it only when the version range
        // crosses 12.
        db.execSQL(CREATE_DATA_WALLET_TABLE);
    }

    private void migrateVersionLessThan13(SQLiteDatabase db) {
        db.execSQL(CREATE_GDPR_TABLE);
    }

    @Override
    public synchronized void close() {
        super.close();
    }

    /**
     * Performs the version 14 migration; doIt is its public entry point and fixes the order of the
     * four sub-steps.
     */
    public static class MigrateVersion14 {
        private final Context context;

        public MigrateVersion14(Context context) {
            this.context = context;
        }

        /**
         * Keys read from the older log_details layout by transformLogDetailsContent.
         */
        static final String KEY_TYPE = "TYPE";
        static final String KEY_DETAILS = "DETAILS";

        /**
         * Sets byte_size on each log row to the sum of the text lengths of its fields: the digit
         * count of log_type, the length of log_date formatted by DateUtils, log_name, a recursive
         * size of the details JSON and log_user_id. For example, type 2, name "open", details
         * {"k":"v"} and no user give 1 + 4 + 2 + 0 plus the length of the date string. It reads
         * the rewritten details and writes into byte_size, so it must run after both of those
         * steps.
         */
        private void updateEveryRowOfByteSizeColumnInLogsTable(SQLiteDatabase db) {
            Cursor cursor = db.rawQuery("SELECT * FROM logs", null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        // logs table columns
                        int logsID = cursor.getInt(cursor.getColumnIndex("_id"));
                        // Counts the decimal digits of the type code; for example, 12 counts as 2.
                        long typeLength = String.valueOf(cursor.getLong(cursor.getColumnIndex("log_type"))).length();
                        long dateLength;
                        long nameLength;
                        long detailLength = 0;
                        int idUserLength = 0;

                        // Date column handling
                        long dateColumn = cursor.getLong(cursor.getColumnIndex("log_date"));
                        String dateString = DateUtils.convertDateTimeToString(new Date(dateColumn));
                        // A null formatted date counts as zero length.
                        dateLength = dateString != null ? dateString.length() : 0;

                        // Name column handling
                        nameLength = cursor.getString(cursor.getColumnIndex("log_name")).length();

                        //Details column handling
                        try {
                            String jsonStringFromDetails = cursor.getString(cursor.getColumnIndex("log_details"));
                            JSONObject jsonObject = new JSONObject(jsonStringFromDetails);
                            detailLength = countCharactersLengthJSONObject(jsonObject);
                        } catch (final JSONException e) {
                            // Details that fail to parse leave detailLength at 0, and the row is
                            // still updated with the other lengths.
                            logger.d(e.getLocalizedMessage());
                        }

                        // IdUser column handling
                        String idUser = cursor.getString(cursor.getColumnIndex("log_user_id"));
                        if (idUser != null) idUserLength = idUser.length();

                        // calculation
                        long byteSize = typeLength + dateLength + nameLength + detailLength + idUserLength;

                        // Both values are numbers computed in this loop, so they are concatenated
                        // into the SQL directly.
                        db.execSQL("UPDATE logs SET byte_size = " + byteSize + " WHERE _id = " + logsID + ";");
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        /**
         * Sums key lengths in characters and leaf values as the byte length of their string form,
         * recursing into objects and arrays; brackets, quotes and separators add nothing. Example:
         * {"a":"bc","n":[1,22]} gives 1 + 2 for a, plus 1 + 1 + 2 for n, which is 7 in total. A
         * null input gives 0, and entries whose lookup throws are skipped.
         */
        private long countCharactersLengthJSONObject(Object object) {

            int stringLenght = 0;

            if (object != null) {
                if (object instanceof JSONObject) {

                    JSONObject jsonObject = (JSONObject) object;

                    Iterator<String> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();

                        try {
                            stringLenght += key.length() + countCharactersLengthJSONObject(jsonObject.get(key));
                        } catch (JSONException e) {
                        }
                    }
                } else if (object instanceof JSONArray) {
                    JSONArray array = (JSONArray) object;

                    for (int i = 0, count = array.length(); i < count; i++) {
                        try {
                            stringLenght += countCharactersLengthJSONObject(array.get(i));
                        } catch (JSONException e) {
                        }
                    }
                } else {
                    String value = String.valueOf(object);
                    // Uses the platform default charset, so non-ASCII text can count more than its
                    // characters; "é" counts as 2 under UTF-8.
                    stringLenght = value.getBytes().length;


                }

            }
            return stringLenght;
        }

        /**
         * Rewrites every log_details value into the layout produced by transformLogDetailsContent.
         * When the stored text cannot be parsed, the null object is transformed into an empty
         * object, so the row then holds {}.
         */
        private void migrateLogDetailsColumnInLogTable(SQLiteDatabase db) {
            Cursor cursor = db.query("logs", new String[]{"_id", "log_details"}, null, null, null, null,
                    null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        String jsonStringFromDetails = cursor.getString(cursor.getColumnIndex("log_details"));
                        JSONObject jsonObject = null;
                        try{
                            jsonObject = new JSONObject(jsonStringFromDetails);
                         }catch (Exception e){
                            logger.d(e.toString());
                        }

                        jsonObject = transformLogDetailsContent(jsonObject);
                        ContentValues contentValues = new ContentValues(1);
                        contentValues.put("log_details", jsonObject.toString());
                        db.update("logs", contentValues, "_id=?", new String[]{String.valueOf(id)});

                    }
                } finally {
                    cursor.close();
                }
            }
        }

        /**
         * Converts an object of the form {TYPE, DETAILS}. For STRING, the DETAILS value is wrapped
         * as the single entry of a new object; for JSON, the DETAILS object is returned as it is.
         * A null input, an empty or missing TYPE, a missing DETAILS or any other TYPE yields an
         * empty object. TYPE is trimmed before the comparison, so " JSON " is accepted as well.
         */
        private JSONObject transformLogDetailsContent(JSONObject originalLogDetailsJsonObject) {
            JSONObject transformedJsonObject = new JSONObject();
            if (originalLogDetailsJsonObject != null) {

                String type = originalLogDetailsJsonObject.optString(KEY_TYPE);
                if (!"".equals(type)) {
                    Object details = originalLogDetailsJsonObject.opt(KEY_DETAILS);

                    if ("STRING".equals(type.trim())) {
                        if (details != null) {
                            try{
                                transformedJsonObject = new JSONObject().put("", details);
                            }catch (JSONException e){
                                logger.d(e.getLocalizedMessage());
                            }
                        }
                    } else if ("JSON".equals(type.trim())) {
                        if (details != null) transformedJsonObject = (JSONObject) details;
                    }
                }
            }
            return transformedJsonObject;
        }

        private void updateSessionTable(SQLiteDatabase db) {

            // Stays null if the package lookup fails, which leaves appVersion and buildNumber null
            // in every row.
            PackageInfo pInfo = null;
            try {
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                logger.d("cannot load version name " + e.toString());
            }

            //add columns to the sessions table
            db.execSQL("ALTER TABLE sessions ADD COLUMN appVersion TEXT;");
            // Adds the version 14 session columns, which the UPDATE below then fills.
            db.execSQL("ALTER TABLE sessions ADD COLUMN sessionTimeOut INTEGER;");
            db.execSQL("ALTER TABLE sessions ADD COLUMN buildNumber INTEGER;");
            db.execSQL("ALTER TABLE sessions ADD COLUMN osVersion TEXT;");
            db.execSQL("ALTER TABLE sessions ADD COLUMN languageCode TEXT;");
            db.execSQL("ALTER TABLE sessions ADD COLUMN countryCode TEXT;");
            db.execSQL("ALTER TABLE sessions ADD COLUMN timeZoneOffset INTEGER;");
            db.execSQL("ALTER TABLE sessions ADD COLUMN timeZoneName TEXT;");
            db.execSQL("ALTER TABLE sessions ADD COLUMN sdkVersion TEXT;");
            db.execSQL("ALTER TABLE sessions ADD COLUMN mobileCountryCode INTEGER;");
            db.execSQL("ALTER TABLE sessions ADD COLUMN mobileNetworkCode INTEGER;");

            // The UPDATE has no WHERE clause, so every existing session gets the same values, read
            // from the device at migration time. Placeholders are bound in order from the array,
            // so its entries must stay aligned with the column list. The locale comes from
            // getLocales() on API 24 (N) and later, and from the older locale field before that.
            // The offset is divided by 1000 to turn milliseconds into seconds, so UTC+2 gives
            // 7200. countryCode is set to null.
            db.execSQL("UPDATE sessions SET " +
                            "appVersion =?, " +
                            "sessionTimeOut=?, " +
                            "buildNumber=?, " +
                            "osVersion=?, " +
                            "languageCode=?, " +
                            "countryCode=?, " +
                            "timeZoneOffset=?, " +
                            "timeZoneName=?, " +
                            "sdkVersion=?, " +
                            "mobileCountryCode=?, " +
                            "mobileNetworkCode=?",
                    new Object[]{
                            pInfo != null? pInfo.versionName: null,
                            120,
                            pInfo!= null? pInfo.versionCode: null,
                            android.os.Build.VERSION.RELEASE,
                            android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N ?
                                    this.context.getResources().getConfiguration().locale.toString()
                                    : context.getResources().getConfiguration().getLocales().get(0).toString(),
                            null, TimeZone.getDefault().getOffset(new Date().getTime()) / 1000,
                            TimeZone.getDefault().getID(),
                            "6.2.0",
                            context.getResources().getConfiguration().mcc,
                            context.getResources().getConfiguration().mnc
                    });

        }

        /**
         * Order matters: session columns come first, then the details rewrite, then the byte_size
         * column, and only then the sizes, which are computed from the rewritten details and
         * stored in the new column.
         */
        public void doIt(SQLiteDatabase db) {
            updateSessionTable(db);
            migrateLogDetailsColumnInLogTable(db);
            db.execSQL("ALTER TABLE logs ADD COLUMN byte_size INTEGER;");
            updateEveryRowOfByteSizeColumnInLogsTable(db);
        }
    }
}

/*
 * Names the SQLite tables and columns of the storage layer as string constants, grouped in one
 * nested holder per table. Each holder implements BaseColumns and so inherits _ID ("_id"). Most
 * holders also expose an ALL_COLUMNS array for use as a query projection. Tables refer to each
 * other through shared column names such as session_local_id, campaign_identifier and
 * trigger_conf_identifier. SessionEntry and LogEntry are public, while the other holders are
 * package-private.
 */
package com.dorbevex.android.internal.storage;

import android.provider.BaseColumns;

public class Contracts {

    /**
     * The private constructor keeps the outer class from being instantiated, since it only groups
     * the nested holders.
     */
    private Contracts() {
    }

    /**
     * Describes the sessions table. The holder is abstract and is used only for its constants.
     */
    public static abstract class SessionEntry implements BaseColumns {
        public static final String TABLE_NAME = "sessions";
        /**
         * The same column name appears in LogEntry, which is how a log row names the session it
         * belongs to.
         */
        public static final String COLUMN_NAME_SESSION_LOCAL_ID = "session_local_id";
        public static final String COLUMN_NAME_SESSION_ID = "session_id";
        public static final String COLUMN_NAME_START_DATE = "start_date";

        public static final String COLUMN_NAME_ID_DATE = "id_date";
        /**
         * The closed column backs the check in the service that closes sessions, which skips any
         * session already closed.
         */
        public static final String COLUMN_NAME_CLOSED = "closed";

        /**
         * A cursor queried with this projection returns the columns in this order, so a reader
         * that indexes columns by position depends on it.
         */
        public static final String[] ALL_COLUMNS = new String[]{
                _ID,
                COLUMN_NAME_SESSION_LOCAL_ID,
                COLUMN_NAME_SESSION_ID,
                COLUMN_NAME_START_DATE,
                COLUMN_NAME_ID_DATE,
                COLUMN_NAME_CLOSED
        };
    }

    /**
     * Describes the logs table. Each row is tied to a session through session_local_id and tracks
     * its own sent state and byte size.
     */
    public static abstract class LogEntry implements BaseColumns {
        public static final String TABLE_NAME = "logs";
        public static final String COLUMN_NAME_SESSION_LOCAL_ID = "session_local_id";
        public static final String COLUMN_NAME_NAME = "log_name";
        /**
         * This user id is stored per log row rather than per session.
         */
        public static final String COLUMN_NAME_USER_ID = "log_user_id";
        public static final String COLUMN_NAME_LOG_DATE = "log_date";
        public static final String COLUMN_NAME_TYPE = "log_type";
        public static final String COLUMN_NAME_DETAILS = "log_details";
        public static final String COLUMN_NAME_SENT = "log_sent";
        public static final String COLUMN_NAME_BYTE_SIZE = "byte_size";
        /**
         * Every declared column, including _ID, appears here in declaration order.
         */
        public static final String[] ALL_COLUMNS = new String[]{
                _ID,
                COLUMN_NAME_SESSION_LOCAL_ID,
                COLUMN_NAME_NAME,
                COLUMN_NAME_USER_ID,
                COLUMN_NAME_LOG_DATE,
                COLUMN_NAME_TYPE,
                COLUMN_NAME_DETAILS,
                COLUMN_NAME_SENT,
                COLUMN_NAME_BYTE_SIZE
        };
    }

    /**
     * Describes the campaigns table. Its identifier column is the value that the trigger, event
     * and geofencing tables store as campaign_identifier.
     */
    abstract static class CampaignEntry implements BaseColumns {
        public static final String TABLE_NAME = "campaigns";
        public static final String COLUMN_NAME_IDENTIFIER = "identifier";
        public static final String COLUMN_NAME_HAS_TRIGGER = "has_trigger";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_START_DATE = "start_date";
        public static final String COLUMN_NAME_END_DATE = "end_date";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_CONTENT = "content";
        /**
         * Viewed, triggered and canceled each hold a per-campaign state that the log-handling
         * service reads and changes.
         */
        public static final String COLUMN_NAME_VIEWED = "viewed";
        public static final String COLUMN_NAME_TRIGGERED = "triggered";
        public static final String COLUMN_NAME_CANCELED = "canceled";
        public static final String COLUMN_NAME_IN_APP_DELAY = "in_app_delay";

        /**
         * Every declared column, including _ID, appears here in declaration order.
         */
        public static final String[] ALL_COLUMNS = new String[]{
                _ID,
                COLUMN_NAME_IDENTIFIER,
                COLUMN_NAME_HAS_TRIGGER,
                COLUMN_NAME_NAME,
                COLUMN_NAME_START_DATE,
                COLUMN_NAME_END_DATE,
                COLUMN_NAME_TYPE,
                COLUMN_NAME_CONTENT,
                COLUMN_NAME_VIEWED,
                COLUMN_NAME_TRIGGERED,
                COLUMN_NAME_CANCELED,
                COLUMN_NAME_IN_APP_DELAY
        };
    }

    /**
     * Describes trigger configurations, one set per campaign, each with an every_time setting and
     * its own boolean logic.
     */
    abstract static class CampaignTriggerConfEntry implements BaseColumns {
        public static final String TABLE_NAME = "triggers_confs";
        public static final String COLUMN_NAME_CAMPAIGN_IDENTIFIER = "campaign_identifier";
        /**
         * This column holds the every-time setting for a campaign's trigger configuration.
         */
        public static final String COLUMN_NAME_EVERY_TIME = "every_time";
        public static final String COLUMN_NAME_BOOLEAN_LOGIC = "boolean_logic";

        public static final String[] ALL_COLUMNS = new String[]{
                _ID,
                COLUMN_NAME_CAMPAIGN_IDENTIFIER,
                COLUMN_NAME_EVERY_TIME,
                COLUMN_NAME_BOOLEAN_LOGIC
        };
    }

    /**
     * Describes individual triggers. Each row points to a configuration through
     * trigger_conf_identifier and to its campaign through campaign_identifier.
     */
    abstract static class CampaignTriggerEntry implements BaseColumns {
        public static final String TABLE_NAME = "triggers";
        public static final String COLUMN_NAME_TRIGGER_CONF_IDENTIFIER = "trigger_conf_identifier";
        public static final String COLUMN_NAME_CAMPAIGN_IDENTIFIER = "campaign_identifier";
        public static final String COLUMN_NAME_BOOLEAN_LOGIC = "boolean_logic";
        /**
         * Each trigger row stores an app launch count.
         */
        public static final String COLUMN_NAME_APP_LAUNCH_COUNT = "app_launch_count";

        public static final String[] ALL_COLUMNS = new String[]{
                _ID,
                COLUMN_NAME_TRIGGER_CONF_IDENTIFIER,
                COLUMN_NAME_CAMPAIGN_IDENTIFIER,
                COLUMN_NAME_BOOLEAN_LOGIC,
                COLUMN_NAME_APP_LAUNCH_COUNT
        };
    }

    /**
     * Describes unless-event groups. They have the same shape as trigger rows, but without an app
     * launch count.
     */
    abstract static class CampaignTriggerConfUnlessEventEntry implements BaseColumns {
        public static final String TABLE_NAME = "unless_event";
        public static final String COLUMN_NAME_TRIGGER_CONF_IDENTIFIER = "trigger_conf_identifier";
        public static final String COLUMN_NAME_CAMPAIGN_IDENTIFIER = "campaign_identifier";
        public static final String COLUMN_NAME_BOOLEAN_LOGIC = "boolean_logic";

        public static final String[] ALL_COLUMNS = new String[]{
                _ID,
                COLUMN_NAME_TRIGGER_CONF_IDENTIFIER,
                COLUMN_NAME_CAMPAIGN_IDENTIFIER,
                COLUMN_NAME_BOOLEAN_LOGIC
        };
    }

    /**
     * Describes event conditions. Each row points to a trigger through trigger_identifier and
     * pairs a stored count with a threshold and an operator.
     */
    abstract static class CampaignEventConfEntry implements BaseColumns {
        public static final String TABLE_NAME = "event_conf";
        public static final String COLUMN_NAME_TRIGGER_IDENTIFIER = "trigger_identifier";
        public static final String COLUMN_NAME_CAMPAIGN_IDENTIFIER = "campaign_identifier";
        public static final String COLUMN_NAME_IDENTIFIER = "identifier";
        public static final String COLUMN_NAME_THRESHOLD = "threshold";
        public static final String COLUMN_NAME_COUNT = "count";
        public static final String COLUMN_NAME_OPERATOR = "operator";

        public static final String[] ALL_COLUMNS = new String[]{
                _ID,
                COLUMN_NAME_TRIGGER_IDENTIFIER,
                COLUMN_NAME_CAMPAIGN_IDENTIFIER,
                COLUMN_NAME_IDENTIFIER,
                COLUMN_NAME_THRESHOLD,
                COLUMN_NAME_COUNT,
                COLUMN_NAME_OPERATOR
        };
    }

    /**
     * Describes the events that belong to an event configuration. One table holds both normal
     * events and unless-events, told apart by is_unless_event.
     */
    abstract static class CampaignEventEntry implements BaseColumns {
        public static final String TABLE_NAME = "events";
        public static final String COLUMN_NAME_EVENT_CONF_IDENTIFIER = "event_conf_identifier";
        public static final String COLUMN_NAME_CAMPAIGN_IDENTIFIER = "campaign_identifier";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_IS_UNLESS_EVENT = "is_unless_event";
        /**
         * The event detail is stored twice, once as a hash and once as the raw string.
         */
        public static final String COLUMN_NAME_DETAIL_HASH = "detail_hash";
        public static final String COLUMN_NAME_DETAIL_STRING = "detail_string";
        public static final String COLUMN_NAME_UNLESS_EVENT_TRIGGERED = "unless_event_triggered";

        /**
         * Unlike the declaration order, is_unless_event comes before type here and detail_string
         * before detail_hash, so positional cursor reads follow this array, not the constants.
         */
        public static final String[] ALL_COLUMNS = new String[]{
                _ID,
                COLUMN_NAME_EVENT_CONF_IDENTIFIER,
                COLUMN_NAME_CAMPAIGN_IDENTIFIER,
                COLUMN_NAME_NAME,
                COLUMN_NAME_IS_UNLESS_EVENT,
                COLUMN_NAME_TYPE,
                COLUMN_NAME_DETAIL_STRING,
                COLUMN_NAME_DETAIL_HASH,
                COLUMN_NAME_UNLESS_EVENT_TRIGGERED
        };
    }

    /**
     * Describes geofencing areas for a trigger configuration as a centre latitude and longitude
     * with a radius.
     */
    abstract static class CampaignGeofencingAreaEntry implements BaseColumns {
        public static final String TABLE_NAME = "geofencing_areas";
        public static final String COLUMN_NAME_TRIGGER_CONF_IDENTIFIER = "trigger_conf_identifier";
        public static final String COLUMN_NAME_CAMPAIGN_IDENTIFIER = "campaign_identifier";
        /**
         * area_id is a separate column from the row key _ID.
         */
        public static final String COLUMN_NAME_AREA_ID = "area_id";
        public static final String COLUMN_NAME_LATITUDE = "latitude";
        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        public static final String COLUMN_NAME_RADIUS = "radius";

        public static final String[] ALL_COLUMNS = new String[]{
                _ID,
                COLUMN_NAME_TRIGGER_CONF_IDENTIFIER,
                COLUMN_NAME_CAMPAIGN_IDENTIFIER,
                COLUMN_NAME_AREA_ID,
                COLUMN_NAME_LATITUDE,
                COLUMN_NAME_LONGITUDE,
                COLUMN_NAME_RADIUS
        };
    }

    /**
     * Describes stored user attributes. Each row pairs a key and value with a customer id, an
     * action type and the time it was added.
     */
    abstract static class AttributeEntry implements BaseColumns {

        public static final String TABLE_NAME = "user_attribute";
        public static final String COLUMN_NAME_ATTRIBUTES_CUSTOMER_ID = "customer_id";
        public static final String COLUMN_NAME_ATTRIBUTES_CUSTOMER_ID_TYPE = "customer_id_type";
        public static final String COLUMN_NAME_ATTRIBUTES_KEY = "attribute_key";
        public static final String COLUMN_NAME_ATTRIBUTES_VALUE = "attribute_value";
        public static final String COLUMN_NAME_ATTRIBUTES_TYPE = "attribute_type";
        public static final String COLUMN_NAME_ATTRIBUTES_ACTION_TYPE = "action_type";
        public static final String COLUMN_NAME_ATTRIBUTES_ADDED_TIME = "attribute_added_time";

        /**
         * _ID is not in this projection, so queries using it return only the seven attribute
         * columns.
         */
        public static final String[] ALL_COLUMNS = new String[]{
                COLUMN_NAME_ATTRIBUTES_CUSTOMER_ID,
                COLUMN_NAME_ATTRIBUTES_CUSTOMER_ID_TYPE,
                COLUMN_NAME_ATTRIBUTES_KEY,
                COLUMN_NAME_ATTRIBUTES_VALUE,
                COLUMN_NAME_ATTRIBUTES_TYPE,
                COLUMN_NAME_ATTRIBUTES_ACTION_TYPE,
                COLUMN_NAME_ATTRIBUTES_ADDED_TIME
        };

    }

    /**
     * Describes stored push messages, each with a type, data, an added time and a state.
     */
    abstract static class FollowPushMessageEntry implements BaseColumns {

        public static final String TABLE_NAME = "fa_push_message";
        /**
         * This column is named "id", which is a separate column from the "_id" inherited through
         * BaseColumns.
         */
        public static final String COLUMN_NAME_FA_PUSH_MESSAGE_ID = "id";
        public static final String COLUMN_NAME_FA_PUSH_MESSAGE_TYPE = "type";
        public static final String COLUMN_NAME_FA_PUSH_MESSAGE_DATA = "data";
        public static final String COLUMN_NAME_FA_PUSH_MESSAGE_ADDED_TIME = "added_time";
        public static final String COLUMN_NAME_FA_PUSH_MESSAGE_STATE = "state";

        /**
         * As with attributes, this projection leaves out _ID.
         */
        public static final String[] ALL_COLUMNS = new String[]{
                COLUMN_NAME_FA_PUSH_MESSAGE_ID,
                COLUMN_NAME_FA_PUSH_MESSAGE_TYPE,
                COLUMN_NAME_FA_PUSH_MESSAGE_DATA,
                COLUMN_NAME_FA_PUSH_MESSAGE_ADDED_TIME,
                COLUMN_NAME_FA_PUSH_MESSAGE_STATE
        };

    }

    /**
     * Describes the data wallet table. It defines no ALL_COLUMNS, so its queries must name their
     * columns themselves.
     */
    abstract static class DataWalletEntry implements BaseColumns {
        public static final String TABLE_NAME = "data_wallet";
        /**
         * This column name is camelCase, unlike the snake_case names of the other tables.
         */
        public static final String COLUMN_NAME_IS_READ = "isRead";
        public static final String COLUMN_NAME_VERSION = "version";
        public static final String COLUMN_NAME_POLICY = "policy";
    }

    /**
     * Describes the gdpr table. Its constants are protected, so they can be read from classes in
     * this package and from subclasses, and there is no ALL_COLUMNS projection.
     */
    abstract static class GDPR implements BaseColumns {
        protected static final String TABLE_NAME = "gdpr";
        protected static final String COLUMN_TYPE = "type";
        protected static final String COLUMN_DATE = "date";
        protected static final String COLUMN_IDENTIFIER = "identifier";
        protected static final String COLUMN_TOKEN = "token";
    }
}

package com.dorbevex.android.internal.attribute;

import android.content.Context;

import com.norlenor.NorleNor;
import com.norlenor.internal.OptInAnalyticsState;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.ConvertType;
import com.dorbevex.android.internal.utils.DateUtils;
import com.dorbevex.android.internal.utils.Ln;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Set;

/**
 * Helper class to own functions and methods about FAAttribute sending.
 */
public final class AttributeManager {
    private static final Ln logger = new Ln(AttributeManager.class);

    private static final String SOR_SDK_ANDROID = "SOR-SDK_";

    private final Database database;
    private final LogManager logManager;
    private final OptInAnalyticsState optInAnalyticsState;
    private String customerId;
    private String customerIdType;
    private String sor;

    private static final String CUSTOMER_ID_TYPE_USER = "user_id";
    private static final String CUSTOMER_ID_TYPE_DEVICE = "device_id";

    public static final int MAX_SIZE_ACCEPTED = 450;

    private static final String USER_FIRST_NAME = "first_name";
    private static final String USER_LAST_NAME = "last_name";
    private static final String USER_EMAIL = "email";
    private static final String USER_CITY = "city";
    private static final String USER_DATE_OF_BIRTH = "date_of_birth";
    private static final String USER_PROFILE_PICTURE_URL = "profile_picture_url";
    private static final String USER_COUNTRY = "country";
    private static final String USER_REGION = "region";

    private static final String USER_GENDER = "gender";

    /**
     * Constructor method.
     *
     * @param context               The context to use to set SOR.
     * @param database              The database instance to create.
     * @param logManager            Log Manager.
     */
    public AttributeManager(final Context context,
                            final Database database,
                            final LogManager logManager,
                            final OptInAnalyticsState optInAnalyticsState) {
        this.database = database;
        this.logManager = logManager;
        // The SOR is fixed for each platform and package: the prefix followed by 32 lowercase hex
        // characters of MD5(platform + package name).
        sor = SOR_SDK_ANDROID + md5(NorleNor.getSDKPlatform() + context.getPackageName());
        this.customerId = Configuration.getUserId();
        // Without a distinct user id, the device id is used as the customer. An id equal to the
        // device id, ignoring case, is treated as no user.
        if (customerId == null || customerId.equalsIgnoreCase(Configuration.getDeviceId())) {
            this.customerIdType = CUSTOMER_ID_TYPE_DEVICE;
            this.customerId = Configuration.getDeviceId();
        } else {
            this.customerIdType = CUSTOMER_ID_TYPE_USER;
        }
        this.optInAnalyticsState = optInAnalyticsState;
    }


    /**
     * Sor to track the origin of broadcast commands.
     *
     * @return the sor
     */
    public String getSor() {
        return this.sor;
    }


    /**
     * Sets an userId.
     *
     * @param userId User identifier (case sensitive)
     */
    public void setUserId(final String userId) {
        // With analytics opted out, the user id is left unchanged.
        if (!optInAnalyticsState.getOptInAnalytics()) {
            logger.d(" Set userId  " + customerId + " discarded.");
            return;
        }
        // A null or blank id is ignored, and the current customer is kept.
        if (userId != null && userId.trim().length() > 0) {
            customerId = userId;
            customerIdType = CUSTOMER_ID_TYPE_USER;
            Configuration.saveUserId(customerId);
            logManager.setUserId(userId);
        }
        logger.d(" Set userId  " + customerId);
    }

    /**
     * Remove the userid.
     */
    public void unsetUserId() {
        // This does nothing if no user id is stored. Otherwise it falls back to the device id and
        // starts a new session, so later logs are not tied to the old user.
        if (Configuration.getUserId() != null && Configuration.getUserId().trim().length() != 0) {
            customerId = Configuration.getDeviceId();
            customerIdType = CUSTOMER_ID_TYPE_DEVICE;
            // Remove userid
            Configuration.saveUserId(null);
            logManager.forceNewSession();
            logger.d(" Remove userId  " + customerId);
        }
    }

    public String getUserId() {
        return Configuration.getUserId();
    }

    /**
     * Reserved attribute (no action type, just full update).
     *
     * @param lastName the user lastname
     */
    public void setLastName(final String lastName) {
        this.setString(USER_LAST_NAME, lastName);
    }

    /**
     * Reserved attribute (no action type, just full update).
     *
     * @param firstName the user firstname
     */
    public void setFirstName(final String firstName) {
        this.setString(USER_FIRST_NAME, firstName);
    }

    /**
     * Reserved attribute (no action type, just full update).
     *
     * @param email the user email
     */
    public void setEmail(final String email) {
        this.setString(USER_EMAIL, email);
    }

    /**
     * Reserved attribute (no action type, just full update).
     *
     * @param city the user city
     */
    public void setCity(final String city) {
        this.setString(USER_CITY, city);
    }

    /**
     * Reserved attribute (no action type, just full update).
     *
     * @param birth_date the user birth date
     */
    public void setBirthDate(final Date birth_date) {
        this.setDate(USER_DATE_OF_BIRTH, birth_date);
    }

    /**
     * Reserved attribute (no action type, just full update).
     *
     * @param url the user profile picture url
     */
    public void setProfilePictureUrl(final String url) {
        this.setString(USER_PROFILE_PICTURE_URL, url);
    }

    /**
     * Reserved attribute (no action type, just full update).
     *
     * @param gender the user gender
     */
    public void setGender(final NorleNor.Gender gender) {
        // A null gender is passed through as null, which putAttribute stores as a NONE action with
        // no value.
        this.setNumber(USER_GENDER, gender != null ? Integer.valueOf(gender.getNumber()) : null);
    }

    /**
     * Reserved attribute (no action type, just full update).
     *
     * @param gender the user gender
     */
    public void setGender(final Integer gender) {
        // Only 1, 2, 3 or null are accepted. Any other value is dropped with just a debug log.
        if (gender == null || gender == 1 || gender == 2 || gender == 3) {
            this.setNumber(USER_GENDER, gender);
        } else {
            logger.d("Gender value must be 1, 2, or 3");
        }
    }

    /**
     * Reserved attribute (no action type, just full update).
     *
     * @param country the user country
     */
    public void setCountry(final String country) {
        this.setString(USER_COUNTRY, country);
    }

    /**
     * Reserved attribute (no action type, just full update).
     *
     * @param region the user region
     */
    public void setRegion(final String region) {
        this.setString(USER_REGION, region);
    }

    /**
     * Remove a value from Key Set.
     *
     * @param key  key
     * @param item to remove as string
     */
    public void remove(final String key, final String item) {
        // A pending ADD for the same item is deleted before REMOVE is queued, so the two cannot
        // both be stored for one item.
        database.deleteAttribute(key, customerId, Action.SET_ADD, item);
        this.removeObject(key, item);
    }


    /**
     * Remove a Set of String from Key SET.
     *
     * @param key   key
     * @param items to remove as string
     */
    public void remove(final String key, final Set<String> items) {
        // A null set is rejected, while an empty set simply does nothing.
        if (items == null) {
            logger.d("Cannot remove empty set");
            return;
        }
        for (final String item : items) {
            this.remove(key, item);
        }
    }

    /**
     * Remove an object from the attribute with the SET_REMOVE action type.
     *
     * @param key   key
     * @param value string value
     */
    private void removeObject(final String key, final String value) {
        if (key == null || value == null) {
            logger.d("Cannot remove null or  empty from set");
            return;
        }
        this.putAttribute(key, value, Action.SET_REMOVE, AttributeType.STRING);
    }

    /**
     * Add an object to the attribute with the SET_ADD action type.
     *
     * @param key   key
     * @param value string value
     */
    private void addObject(final String key, final String value) {
        if (key == null || value == null) {
            logger.d("Cannot add null  or  empty to set");
            return;
        }
        this.putAttribute(key, value, Action.SET_ADD, AttributeType.STRING);
    }

    /**
     * Add a value to Key Set.
     *
     * @param key  key
     * @param item to add as string
     */
    public void add(final String key, final String item) {
        // This is the opposite of remove: a pending REMOVE for the item is cleared before ADD is
        // queued.
        database.deleteAttribute(key, customerId, Action.SET_REMOVE, item);
        this.addObject(key, item);
    }

    /**
     * Add a Set of String from Key SET.
     *
     * @param key   key
     * @param items to add as string
     */
    public void add(final String key, final Set<String> items) {
        if (items == null) {
            logger.d("Empty set  cannot be added");
            return;
        }
        for (final String item : items) {
            this.add(key, item);
        }
    }

    /**
     * Put a long integer value.
     *
     * @param key   key
     * @param value a long as value
     */
    public void setLong(final String key, final Long value) {
        this.setObject(key, value, AttributeType.LONG);
    }

    /**
     * Put an integer value.
     *
     * @param key   key
     * @param value an integer as value
     */
    public void setInt(final String key, final Integer value) {
        this.setObject(key, value, AttributeType.INTEGER);
    }

    /**
     * Put an Integer value.
     *
     * @param key   key
     * @param value an integer as value
     */
    public void setNumber(final String key, final Integer value) {
        this.setObject(key, value, AttributeType.INTEGER);
    }

    /**
     * Put a Long value.
     *
     * @param key   key
     * @param value a long as value
     */
    public void setNumber(final String key, final Long value) {
        this.setObject(key, value, AttributeType.LONG);
    }

    /**
     * Put a Double value.
     *
     * @param key   key
     * @param value a double as value
     */
    public void setNumber(final String key, final Double value) {
        this.setObject(key, value, AttributeType.DOUBLE);
    }


    /**
     * Put a Double value.
     *
     * @param key   key
     * @param value a double as value
     */
    public void setDouble(final String key, final Double value) {
        this.setObject(key, value, AttributeType.DOUBLE);
    }

    /**
     * Put a Boolean value.
     *
     * @param key   key
     * @param value a boolean as value
     */
    public void setBoolean(final String key, final Boolean value) {
        this.setObject(key, value, AttributeType.BOOLEAN);
    }

    /**
     * Put a String value.
     *
     * @param key   key
     * @param value a string as value
     */
    public void setString(final String key, final String value) {
        this.setObject(key, value, AttributeType.STRING);
    }


    /**
     * Put a date value, converted to a string.
     *
     * @param key   key
     * @param value a date as value
     */
    public void setDate(final String key, final Date value) {
        // Dates are stored as STRING after conversion by DateUtils. The same applies in
        // setDateTime.
        this.setObject(key, DateUtils.convertDateToString(value), AttributeType.STRING);

    }


    /**
     * Put a date time value, converted to a string.
     *
     * @param key   key
     * @param value a date as value
     */
    public void setDateTime(final String key, final Date value) {
        this.setObject(key, DateUtils.convertDateTimeToString(value), AttributeType.STRING);
    }


    /**
     * Remove corresponding value for one key, with the NONE action type and a null value.
     *
     * @param key key
     */
    public void delete(final String key) {
        // Only stored NONE-action rows for the key are removed before the null value is queued.
        database.deleteAttribute(key, customerId, Action.NONE);
        this.putAttribute(key, null, Action.NONE, null);
    }


    /**
     * Remove value for one key, with the DEL action type.
     * This method sends a del action to server.
     *
     * @param key empty for one key
     */
    public void empty(final String key) {
        // All stored rows for the key are removed, whatever their action, and then a DEL is
        // queued.
        database.deleteAttribute(key, customerId);
        this.putAttribute(key, null, Action.SET_EMPTY, null);
    }

    /**
     * Put a value with the NONE action type.
     *
     * @param key   key
     * @param value value to store
     * @param type  type of the value
     */
    private void setObject(final String key, final Object value, final AttributeType type) {
        this.putAttribute(key, value, Action.NONE, type);
    }

    /**
     * Builds an attribute for the current customer and saves it, unless analytics are opted out.
     *
     * @param key    key
     * @param value  value, may be null
     * @param action action type
     * @param type   attribute type, may be null
     */
    private void putAttribute(final String key, final Object value, Action action, final AttributeType type) {
        if (key == null || key.trim().length() == 0) {
            logger.d("attribute key cannot be empty or null");
            return;
        }
        // With analytics opted out, nothing is stored. The attempt is only logged.
        if (!optInAnalyticsState.getOptInAnalytics()) {
            logger.d("Attribute: " + key + " ,Type: " + String.valueOf(type) + " ,Value: " + ConvertType.toString(value) + " discarded.");
            return;
        }

        // The attribute is bound to the customer id and type current at call time. Later setUserId
        // or unsetUserId calls do not change attributes already saved.
        final FAAttribute attribute = new FAAttribute(customerId, customerIdType);
        attribute.setAttributeKey(key);

        // A null value keeps its action only for SET_EMPTY. A null ADD or REMOVE becomes NONE.
        if (value == null && action != Action.SET_EMPTY) {
            action = Action.NONE;
        }
        attribute.setActionType((action == null) ? Action.NONE : action);
        attribute.setAttributeType(type);
        attribute.setAttributeValue(value);

        database.save(attribute);
    }

    /**
     * Hash input string to a one-way md5.
     *
     * @param s tiny string
     * @return hashed string otherwise if a no such algorithm exception occured to replace point string
     */
    private static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // The mask makes the byte unsigned. Single digits are padded so each byte gives
                // exactly two hex characters; for example 0x0A becomes "0a".
                StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & aMessageDigest));
                while (h.length() < 2) {
                    h.insert(0, "0");
                }
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // This is reached only if MD5 is unavailable. The raw input with dots removed is returned
        // instead of a hash.
        return s.replace(".", "");
    }
}

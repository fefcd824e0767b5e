package com.dorbevex.android.webview;

import android.webkit.JavascriptInterface;

import com.norlenor.NorleNor;

import java.util.Date;

public class AttributeWebViewLogger {

    /**
     * Set the user first name.
     *
     * @param firstName User first name.
     */
    @JavascriptInterface
    public void setFirstName(String firstName) {
        NorleNor.UserAttributes.setFirstName(firstName);
    }

    /**
     * Set the user last name.
     *
     * @param lastName User last name.
     */
    @JavascriptInterface
    public void setLastName(String lastName) {
        NorleNor.UserAttributes.setLastName(lastName);
    }

    /**
     * Set the user email.
     *
     * @param email User email.
     */
    @JavascriptInterface
    public void setEmail(String email) {
        NorleNor.UserAttributes.setEmail(email);
    }

    /**
     * Set the user gender. A value of 0 clears it.
     *
     * @param gender User gender.
     */
    @JavascriptInterface
    public void setGender(Integer gender) {
        // A boxed 0 is turned into a null gender, so script passing 0 clears the attribute; any
        // other value, null included, is passed through as given.
        if (gender != null && gender.intValue() == 0) {
            // The (Integer) cast picks the Integer overload of setGender, since a bare null would
            // be ambiguous between the Integer and Gender overloads.
            NorleNor.UserAttributes.setGender((Integer) null);
        } else {
            NorleNor.UserAttributes.setGender(gender);
        }
    }

    /**
     * Set the user gender. A value of 0 clears it.
     *
     * @param gender User gender.
     */
    @JavascriptInterface
    public void setGender(int gender) {
        // Same rule as the boxed overload: 0 clears, anything else is boxed and stored.
        if (gender == 0) {
            NorleNor.UserAttributes.setGender((Integer) null);
        } else {
            NorleNor.UserAttributes.setGender(Integer.valueOf(gender));
        }
    }

    /**
     * Set the user gender.
     *
     * @param gender User gender.
     */
    @JavascriptInterface
    public void setGender(NorleNor.Gender gender) {
        // Unlike the two numeric overloads, no value here is turned into a clear; a null is handed
        // on as it is.
        NorleNor.UserAttributes.setGender(gender);
    }

    /**
     * Set the user country.
     *
     * @param country User country.
     */
    @JavascriptInterface
    public void setCountry(String country) {
        NorleNor.UserAttributes.setCountry(country);
    }

    /**
     * Set the user city.
     *
     * @param city User city.
     */
    @JavascriptInterface
    public void setCity(String city) {
        NorleNor.UserAttributes.setCity(city);
    }

    /**
     * Set the user region.
     *
     * @param region User region.
     */
    @JavascriptInterface
    public void setRegion(String region) {
        NorleNor.UserAttributes.setRegion(region);
    }

    /**
     * Set the user picture url.
     *
     * @param profilePictureUrl User picture url.
     */
    @JavascriptInterface
    public void setProfilePictureUrl(String profilePictureUrl) {
        NorleNor.UserAttributes.setProfilePictureUrl(profilePictureUrl);
    }

    /**
     * Set the number value for the counter.
     *
     * @param key   Counter key.
     * @param value Counter value.
     */
    @JavascriptInterface
    public void setNumber(String key,
                          int value) {
        // The int, long and double overloads box the value, so every setNumber call reaches a
        // boxed setNumber overload of UserAttributes.
        NorleNor.UserAttributes.setNumber(key, Integer.valueOf(value));
    }

    /**
     * Set the number value for the counter.
     *
     * @param key   Counter key.
     * @param value Counter value.
     */
    @JavascriptInterface
    public void setNumber(String key,
                          Integer value) {
        // A null value is forwarded unchanged; what a null number means is decided by
        // UserAttributes.
        NorleNor.UserAttributes.setNumber(key, value);
    }

    /**
     * Set a double value for the counter.
     *
     * @param key   Counter key.
     * @param value Counter value.
     */
    @JavascriptInterface
    public void setNumber(String key,
                          Double value) {
        NorleNor.UserAttributes.setNumber(key, value);
    }

    /**
     * Set the long value for the counter.
     *
     * @param key   Counter key.
     * @param value Counter value.
     */
    @JavascriptInterface
    public void setNumber(String key,
                          Long value) {
        NorleNor.UserAttributes.setNumber(key, value);
    }

    /**
     * Set the long value for the counter.
     *
     * @param key   Counter key.
     * @param value Counter value.
     */
    @JavascriptInterface
    public void setNumber(String key,
                          long value) {
        NorleNor.UserAttributes.setNumber(key, Long.valueOf(value));
    }

    /**
     * Set the double value for the counter.
     *
     * @param key   Counter key.
     * @param value Counter value.
     */
    @JavascriptInterface
    public void setNumber(String key,
                          double value) {
        NorleNor.UserAttributes.setNumber(key, Double.valueOf(value));
    }

    /**
     * Set the date and time value for the counter.
     *
     * @param key    Counter key.
     * @param dateMs Counter value.
     */
    @JavascriptInterface
    public void __setDateTime(String key, long dateMs) {
        // dateMs is read as milliseconds since the epoch, so for example 86400000 becomes one day
        // after 1970-01-01 UTC.
        NorleNor.UserAttributes.setDateTime(key, new Date(dateMs));
    }

    /**
     * Set the date value for the counter.
     *
     * @param key    Counter key.
     * @param dateMs Counter value.
     */
    @JavascriptInterface
    public void __setDate(String key, long dateMs) {
        // Takes the same epoch-millisecond input as __setDateTime but stores it through setDate
        // rather than setDateTime.
        NorleNor.UserAttributes.setDate(key, new Date(dateMs));
    }

    /**
     * Clear a counter value.
     *
     * @param key Counter key.
     */
    @JavascriptInterface
    public void clear(String key) {
        NorleNor.UserAttributes.clear(key);
    }

    /**
     * Set a string value to a specific key.
     *
     * @param key   Attribute key.
     * @param value String attribute value.
     */
    @JavascriptInterface
    public void setString(String key, String value) {
        NorleNor.UserAttributes.setString(key, value);
    }

    /**
     * Set a boolean value to a specific key.
     *
     * @param key   Attribute key.
     * @param value Boolean attribute value.
     */
    @JavascriptInterface
    public void setBoolean(String key, Boolean value) {
        NorleNor.UserAttributes.setBoolean(key, value);
    }

    /**
     * Set the user identifier
     *
     * @param userId User identifier
     */
    @JavascriptInterface
    public void setUserId(String userId) {
        // This is the only method here that sets data on NorleNor itself rather than on
        // UserAttributes.
        NorleNor.setUserId(userId);
    }

    /**
     * Add an element to a collection.
     *
     * @param key   Attribute key.
     * @param value String value to add to the set.
     */
    @JavascriptInterface
    public void addToSet(String key, String value) {
        NorleNor.UserAttributes.addToSet(key, value);
    }

    /**
     * Remove an element from a collection.
     *
     * @param key   Attribute key.
     * @param value String value to remove from the set.
     */
    @JavascriptInterface
    public void removeFromSet(String key, String value) {
        NorleNor.UserAttributes.removeFromSet(key, value);
    }

    /**
     * Remove all elements from a collection.
     *
     * @param key Attribute key.
     */
    @JavascriptInterface
    public void clearSet(String key) {
        NorleNor.UserAttributes.clearSet(key);
    }

}

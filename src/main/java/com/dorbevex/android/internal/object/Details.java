/*
 * Wraps a JSON object of event details that can be built from a map, a JSON object, a string or
 * any single value. The details travel through parcels, a stored text form and an outgoing
 * payload. Single values are wrapped under the empty key so they share the same JSON storage, and
 * toSend and toString unwrap them again. charactersLength measures the content recursively.
 * isValid combines that size with a check of the top-level value types, and Log.isValid relies on
 * it before a record is saved.
 */
package com.dorbevex.android.internal.object;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.internal.utils.Ln;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Details implements Parcelable {
    /**
     * Upper bound, in counted characters, that isValid accepts for the whole details content.
     */
    static final int MAXIMUM_SIZE_DETAILS_CHARACTERS = 65535;
    private static final Ln logger = new Ln(Details.class);
    public static final Creator CREATOR = new Creator() {
        public Details createFromParcel(Parcel in) {
            return new Details(in);
        }

        public Details[] newArray(int size) {
            return new Details[size];
        }
    };
    /**
     * Backing object; unserialize can leave it null when its payload does not parse, and equals
     * and hashCode still work then because they go through String.valueOf.
     */
    private final JSONObject details;

    private Details(JSONObject details) {
        this.details = details;
    }

    /**
     * Reads the single string written by writeToParcel; text that fails to parse yields empty
     * details instead of an exception.
     */
    public Details(Parcel in) {
        JSONObject e;
        try {
            e = new JSONObject(in.readString());
        } catch (JSONException exception) {
            e = new JSONObject();
        }

        this.details = e;
    }

    public static Details create(JSONObject object) {
        return new Details(object);
    }

    public static Details create(Map<String, Object> object) {
        JSONObject objectFromMap = new JSONObject();

        // Conversion failures that surface as NullPointerException, such as from a null map, are
        // logged and leave the details empty.
        try {
            objectFromMap = new JSONObject(object);
        } catch (NullPointerException exception) {
            logger.e(exception.getLocalizedMessage());
        }

        return new Details(objectFromMap);
    }

    public static Details create(String object) {
        JSONObject objectFromString = new JSONObject();

        try {
            // The string becomes the sole entry under the empty key, e.g. "hi" is stored as
            // {"":"hi"}, which isAString later recognises.
            objectFromString.put("", object);
        } catch (JSONException exception) {
            logger.d(exception.getLocalizedMessage());
        }
        return new Details(objectFromString);
    }

    public static Details create(Object object) {
        JSONObject objectFromGenerics = new JSONObject();
        try {
            // Any value is wrapped the same way as a string; if the JSON library rejects the value
            // the put throws JSONException, and the details then stay empty.
            objectFromGenerics.put("", object);
        } catch (JSONException exception) {
            logger.e("Type invalid : " + object.toString() + "\n Exception thrown : " + exception.getLocalizedMessage());
        }
        return new Details(objectFromGenerics);
    }

    public static Details create() {
        return new Details(new JSONObject());
    }

    public JSONObject getDetails() {
        return this.details;
    }

    /**
     * Fails when the measured size exceeds the limit, and also when a top-level value has a type
     * outside the accepted list. Only top-level values are type-checked, and the scan stops at the
     * first bad value; a JSONArray at the top level fails the check.
     */
    boolean isValid() {
        boolean isValid = true;
        if(this.charactersLength() > MAXIMUM_SIZE_DETAILS_CHARACTERS) {
            isValid = false;
            logger.e("Maximum size limit exceeded. NorleNor SDK limit is 65535 of characters");
        }
        Iterator iterator = this.details.keys();
        while(iterator.hasNext()) {
            String key = (String)iterator.next();
            try {
                Object value = this.details.get(key);
                if (!isTypeValid(value)) {
                    isValid = false;
                    logger.e("The value : " + value + " associated to the following key " + key +
                            " is not correctly typed\n" +
                            " NorleNor SDK only accepts those types : ");
                    break;
                }
            } catch (JSONException exception) {
                // unreadable entry is skipped
            }
        }
        return isValid;
    }

    private boolean isTypeValid(Object value) {
        return value instanceof Boolean || value instanceof Double || value instanceof Float || value instanceof Integer || value instanceof Date || value instanceof String || value instanceof Long || value instanceof JSONObject;
    }

    public int charactersLength() {
        return this.countCharactersLength(this.details);
    }

    /**
     * Sums key lengths in characters, and leaf values by the byte length of their String.valueOf
     * text in the platform default charset; arrays add only their elements and null counts 0.
     * Example: {"a":"bc","n":{"x":12}} counts 1 + 2 + 1 + (1 + 2) = 7.
     */
    private int countCharactersLength(Object object) {
        int result = 0;

        if (object != null) {
            if (object instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) object;
                Iterator iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    try {
                        Object value = jsonObject.get(key);
                        result += key.length() + this.countCharactersLength(value);
                    } catch (JSONException exception) {
                        // unreadable entry is not counted
                    }
                }
            } else if (object instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) object;
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    try {
                        Object value = jsonArray.get(i);
                        result += this.countCharactersLength(value);
                    } catch (JSONException exception) {
                        // unreadable entry is not counted
                    }
                }
            } else {
                result = String.valueOf(object).getBytes().length;
            }
        }
        return result;
    }

    public String serialize() {
        return this.details.toString();
    }

    public Object toSend() throws JSONException {
        // Returns null for empty details, the bare wrapped value when the only key is empty, and
        // the object itself otherwise, so create("hi") yields "hi" while create() yields null.
        return !"{}".equals(this.details.toString()) ? (this.isAString() ? this.details.get("") : this.details) : null;
    }

    private boolean isAString() {
        // Any object with exactly one entry under the empty key counts as wrapped, including one
        // built from a map or a JSONObject.
        if (this.details.length() != 1) {
            return false;
        }
        String firstKey = this.details.keys().next();
        return firstKey.isEmpty();
    }

    public String toString() {
        // Wrapped values print as their plain text rather than as JSON.
        return this.isAString() ? this.details.optString("") : this.details.toString();
    }

    static Details unserialize(String payload) {
        JSONObject object = null;

        try {
            object = new JSONObject(payload);
        } catch (JSONException exception) {
            logger.w("Problem with unserializing the Details string : " + payload);
        }

        return new Details(object);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashing both compare the serialized text, which keeps them consistent with
        // each other; key order therefore takes part in the comparison.
        return o instanceof Details && String.valueOf(this.details).equals(String.valueOf(((Details) o).details));
    }

    @Override
    public int hashCode() {
        return String.valueOf(this.details).hashCode();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The whole object travels as one JSON string, the format the Parcel constructor parses
        // back.
        dest.writeString(this.details.toString());
    }
}

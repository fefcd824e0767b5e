package com.dorbevex.android.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.internal.service.RequestServiceHelper;
import com.dorbevex.android.internal.utils.DateUtils;

import java.security.MessageDigest;
import java.util.Date;

/**
 * @classname: GDPR
 * @description: This class represents the data collection and data erasure requests
 */
public class GDPR implements Parcelable {

    /**
     * The user id of the customer application, may be null
     */
    private String userId;
    /**
     * The date associated to a data request
     */
    private String date;
    /**
     * The secured userId token.
     * The recipe of this token is SHA256 (deviceId + ':' + userId + ':' + date)
     * If there is no userId, it will be replaced by an empty string
     */
    private String token;


    /**
     * Set by every constructor; the parcel constructor maps any value other than ACCESS_DATA to
     * DELETE_DATA.
     */
    private TYPE typeOfRequests;

    /**
     * Builds a request for the current moment; the token depends on the date string, so userId and
     * date must be fixed before hashing.
     */
    private GDPR(TYPE requestType) {
        this.userId = Configuration.getUserId();
        this.date = DateUtils.convertDateTimeToString(new Date());
        // A null userId hashes as an empty string, so "device::date" and a user with an empty id
        // give the same token.
        this.token = sha256(Configuration.getDeviceId() + ':' + (this.userId == null ? "" : this.userId) + ':' + this.date);
        this.typeOfRequests = requestType;
    }

    /**
     * Fields are stored as given; the token is not recomputed or checked against userId and date.
     */
    public GDPR(String userId, String date, String token, TYPE typeOfRequests) {
        this.userId = userId;
        this.date = date;
        this.token = token;
        this.typeOfRequests = typeOfRequests;
    }

    /**
     * Creates a SHA256 secured token from the message
     *
     * @param message token builder
     * @return SHA256 secured token
     */
    private static String sha256(String message) {
        // Failures are rethrown unchecked, so callers see no checked exception.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(message.getBytes("UTF-8"));

            StringBuffer secureToken = new StringBuffer();

            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xff treats the byte as unsigned; without it a negative byte would
                // give an eight-digit hex string.
                String hex = Integer.toHexString(0xff & hash[i]);
                // Pads single digits so every byte is two characters, giving 64 hex characters for
                // the 32-byte digest, e.g. 0x0a becomes "0a", not "a".
                if (hex.length() == 1) secureToken.append('0');
                secureToken.append(hex);
            }

            return secureToken.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getDate() {
        return date;
    }

    public String getToken() {
        return token;
    }

    public TYPE getTypeOfRequests() {
        return typeOfRequests;
    }

    /**
     * Make a gdpr request
     *
     * @param typeOfRequests type of GDPR request; ACCESS_DATA or DELETE_DATA
     * @param requestService service helper to send GDPR request
     */
    public static void requestData(GDPR.TYPE typeOfRequests, RequestServiceHelper requestService) {
        // The date and token are taken at call time, so each call produces a new token.
        GDPR gdpr = new GDPR(typeOfRequests);
        requestService.requestGDPRData(gdpr);
    }

    /**
     * The 2 kind of request available
     */
    public enum TYPE {
        ACCESS_DATA, DELETE_DATA
    }

    /**
     * Read order must match writeToParcel: userId, date, token, type.
     */
    public GDPR(Parcel parcel) {
        this.userId = parcel.readString();
        this.date = parcel.readString();
        this.token = parcel.readString();
        // Any string other than "ACCESS_DATA" yields DELETE_DATA; a null type string throws here.
        this.typeOfRequests = parcel.readString().equals(TYPE.ACCESS_DATA.toString()) ? TYPE.ACCESS_DATA : TYPE.DELETE_DATA;
    }

    public static final Parcelable.Creator<GDPR> CREATOR = new Parcelable.Creator<GDPR>() {
        @Override
        public GDPR createFromParcel(Parcel source) {
            return new GDPR(source);
        }

        @Override
        public GDPR[] newArray(int size) {
            return new GDPR[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the read order of the parcel constructor; changing one
        // requires changing the other.
        dest.writeString(this.userId);
        dest.writeString(this.date);
        dest.writeString(this.token);
        // The enum is written by name, so renaming a constant breaks parcels read back across the
        // change.
        dest.writeString(this.typeOfRequests.toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

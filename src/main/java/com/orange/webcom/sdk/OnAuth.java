package com.orange.webcom.sdk;

import com.orange.webcom.sdk.internal.IdentityBuilder;

import java.util.Date;

import org.json.JSONObject;

/**
 * Authentication callback
 */
public interface OnAuth extends Callback {
    /**
     * Called once user is authenticated or not
     * @param authResponse An object returned that contains the identity (either anonymous or from an identity provider) and the authentication data
     */
    void onComplete(AuthResponse authResponse);

    /**
     * Redeclared here so that authentication failures get their own doc entry; the signature is
     * the same as in Callback.
     */
    @Override
    void onError(WebcomError error);

    /**
     * Only PASSWORD and ANONYMOUS are known; any other provider makes getProvider return null.
     */
    @Deprecated
    enum AuthProvider {
        PASSWORD,
        ANONYMOUS;

        @Override
        public String toString() {
            // Gives the lowercase provider string with dashes, e.g. PASSWORD becomes "password";
            // getProvider does the reverse.
            return name().toLowerCase().replaceAll("_","-");
        }

    }

    /**
     * Authentication response object
     */
    @SuppressWarnings("WeakerAccess")
    class AuthResponse {
        private final JSONObject data;
        private final Identity identity;

        /**
         * The identity is built once, here, from the same JSON that getRawData returns.
         */
        public AuthResponse(JSONObject data) {
            super();
            this.data = data;
            identity = IdentityBuilder.buildIdentity(data);
        }

        /**
         * Get the type of provider <code>"anonymous", "password", ...</code>
         * @return
         */
        @Deprecated
        public AuthProvider getProvider() {
            try {
                // A provider such as "facebook" has no constant, so valueOf throws and the method
                // returns null; a null provider string throws NullPointerException, which is not
                // caught.
                return AuthProvider.valueOf(identity.getProvider().toUpperCase().replaceAll("-","_"));
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Get the auth token
         * @return
         */
        @Deprecated
        public String getToken() {
            return identity.getWebcomAuthToken();
        }

        /**
         * Get the user ID which is unique for this identity provider, <code>github#1234</code> or <code>facebook#5678</code>...
         * @return
         */
        @Deprecated
        public String getUid() {
            return identity.getUid();
        }

        /**
         * Get the user's email
         * @return
         */
        @Deprecated
        public String getEmail() {
            return identity.getEmail();
        }

        /**
         * Get token expiration date
         * @return
         */
        @Deprecated
        public Date getExpires() {
            return identity.getExpires();
        }

        /**
         * Get identity object that contains user and provider information
         * @return
         */
        public Identity getIdentity() {
            return identity;
        }

        /**
         * Get auth response raw data
         * @return
         */
        JSONObject getRawData() {
            return data;
        }

    }

    /**
     * Object that contains user and provider information
     */
    @SuppressWarnings("WeakerAccess")
    public interface Identity {
        /**
         * Get the type of provider <code>"anonymous", "facebook", ...</code>
         * @return
         */
        String getProvider();

        /**
         * Get the user ID which is unique for this identity provider, <code>github#1234</code> or <code>twitter#5678</code>...
         * @return
         */
        String getUid();

        /**
         * Get the user ID which is unique for this identity provider, <code>1234</code> or <code>5678</code>... without provider suffix
         * @return
         */
        String getProviderUid();

        /**
         * Get the token used to identify webcom client <code>key</code>
         * @return
         */
        String getWebcomAuthToken();

        /**
         * Get the access_token or oauth_token provided by the identity provider
         * @return
         */
        String getAccessToken();

        /**
         * Get the username or alternate ID used to identify user at the identity provider without using the ID <code>foo</code>
         * @return
         */
        String getDisplayName();

        /**
         * Get the user's email
         * @return
         */
        String getEmail();

        /**
         * Get token expiration date
         * @return
         */
        Date getExpires();

        /**
         * Get the date when the identities auth tokens have been issued
         * @return
         */
        Date getCreatedAt();

        /**
         * Get provider profile object that contains provider profile information
         * @return
         */
        Object getProviderProfile();

        /**
         * Get JSON provider profile object in order to fetch all additional user information provided by it
         * @return
         */
        JSONValue getJSONProviderProfile();
    }
}

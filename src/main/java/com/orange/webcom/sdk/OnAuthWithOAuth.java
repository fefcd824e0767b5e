package com.orange.webcom.sdk;

/**
 * Adds a cancel path, so an OAuth flow ends in exactly one of onComplete, onError or onCancel.
 */
public interface OnAuthWithOAuth extends OnAuth {
    /**
     * Called if user cancelled authentication
     * @param error The error object thrown
     */
    void onCancel(WebcomError error);
}

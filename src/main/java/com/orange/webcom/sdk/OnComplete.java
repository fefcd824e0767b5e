package com.orange.webcom.sdk;

/**
 * Callback for operations that complete without a result
 */
public interface OnComplete extends Callback {
    /**
     * Called when the operation has completed
     */
    void onComplete();

    /**
     * Redeclared from Callback with the same signature, so implementations must handle failure
     * too.
     */
    @Override
    void onError(WebcomError error);
}

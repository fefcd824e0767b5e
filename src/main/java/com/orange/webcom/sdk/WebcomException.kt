package com.orange.webcom.sdk

/**
 * This error indicates a base failure, which occurred when interacting with Webcom.
 */
class WebcomException(fromError: WebcomError?) : Exception() {

    /**
     * A null error still yields a usable error with a generic code and message.
     */
    val error = fromError ?: WebcomError(
        "UNKNOWN_ERROR",
        "An unknown error occurred."
    )

    override val message: String? = error.message
}

package com.orange.webcom.sdk

/**
 * This error indicates that Webcom failed in an unexpected manner.
 */
class WebcomRuntimeException(message: String?) : RuntimeException(message)

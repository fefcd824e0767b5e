package com.orange.webcom.sdk.internal

/**
 * Connection kinds: none, cellular, Wi-Fi or other.
 */
enum class Transport {
    NONE,
    CELLULAR,

    OTHER,
    WIFI,

}

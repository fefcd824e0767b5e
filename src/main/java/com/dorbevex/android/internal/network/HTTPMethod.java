package com.dorbevex.android.internal.network;

/**
 * Method available for HTTP reqwest
 */
enum HTTPMethod {
    /**
     * Only these two methods are handled; createRequest writes a body for POST alone.
     */
    GET,
    POST
}

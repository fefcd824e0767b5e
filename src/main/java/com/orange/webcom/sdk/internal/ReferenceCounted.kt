package com.orange.webcom.sdk.internal

interface ReferenceCounted {
    /**
     * Reference Counted object (e. g. Webcom instance) has been acquired
     * @param currentRefCount current ref count
     */
    fun onReferenceAcquired(currentRefCount:Int)
    /**
     * Reference Counted object (e. g. Webcom instance) has been released
     * @param remainingRefs remaining ref count after release
     */
    fun onReferenceReleased(remainingRefs:Int)
}

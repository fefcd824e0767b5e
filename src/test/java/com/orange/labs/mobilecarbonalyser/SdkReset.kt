package com.orange.labs.mobilecarbonalyser

import com.norlenor.NorleNor
import com.norlenor.internal.NorleNorInternal

/**
 * Robolectric creates a new Application for each test while static fields live on; this lets the
 * next Application initialise the analytics SDK again, as a fresh process would.
 */
fun resetAnalyticsSdk() {
    NorleNor::class.java.getDeclaredField("hub").apply { isAccessible = true }.set(null, null)
    NorleNorInternal.setHub(null)
    AndroidSystem.work.clear()
}

/** The names of the logs that the analytics SDK has stored. */
fun storedLogNames(): List<String> {
    var names = emptyList<String>()
    // names stays empty unless componentInit runs the callback before it returns, since only the
    // callback fills it.
    NorleNorInternal.componentInit { hub -> names = hub.database.allLogs.map { it.name } }
    return names
}

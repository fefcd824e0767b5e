/*
 * Query listener: onComplete gets a snapshot and nullable prevName, while onCancel and the
 * inherited onError each get a WebcomError.
 */
package com.orange.webcom.sdk

interface OnQuery : Callback {
    fun onComplete(snapData: DataSnapshot, prevName: String?)
    fun onCancel(error: WebcomError)
}

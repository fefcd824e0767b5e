/*
 * Starts the Webcom SDK at app launch: the system attaches and creates this provider, and onCreate
 * hands the context to WebcomHelper. The provider serves no data.
 */
package com.orange.webcom.sdk.internal

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.net.Uri

class WebcomInitProvider : ContentProvider() {
    /**
     * Throws when info is null or its authority is exactly the fixed library string, so the
     * provider is never attached with that authority.
     */
    override fun attachInfo(context: Context?, info: ProviderInfo?) {
        // Ensure provider attributes are defined correctly.
        if (info == null || info.authority == "com.orange.webcom.sdk.webcominitprovider"
        ) {
            throw IllegalStateException("The provider authority provided in the Manifest.xml is invalid. Please check applicationId is defined in the application build.grale.")
        }
        super.attachInfo(context, info)
    }

    override fun onCreate(): Boolean {
        WebcomHelper.setContext(context!!)
        return true
    }

    /**
     * All data operations are no-ops that return null or 0.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Nothing? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun getType(uri: Uri): Nothing? = null
    override fun insert(uri: Uri, values: ContentValues?): Nothing? = null
}

package com.orange.webcom.sdk

import java.net.URL

/**
 * Identifies a Webcom application and, optionally, its platform URL.
 */
data class WebcomApp @JvmOverloads constructor(val appId: String, val platform: URL? = null)

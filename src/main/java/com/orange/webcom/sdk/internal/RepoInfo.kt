/*
 * Identifies a repository by host, scheme, application name and optional port. It can be built
 * from a URL, a URL string, or a WebcomApp's platform settings. The companion parses URLs by
 * finding the "base" segment: the next segment is the application, and the rest, decoded, form the
 * path. URL rebuilds the base address from the fields.
 */
package com.orange.webcom.sdk.internal

import com.orange.webcom.sdk.WebcomApp
import com.orange.webcom.sdk.WebcomRuntimeException
import java.io.Serializable
import java.net.URL
import java.net.URLDecoder

data class RepoInfo(val host: String, val secure: Boolean, val application: String, val port: UShort? = null) : Serializable {

    /**
     * URL.port is -1 when no explicit port is given, so port stays null in that case.
     */
    constructor(url : URL) : this(url.host, url.protocol == "https", getRepoFromUrl(url), if (url.port != -1) url.port.toUShort() else null) {

    }

    constructor(url : String) : this(URL(url)) {

    }

    companion object {
        private fun urlPath(url: URL): String {
            val strings = mutableListOf<String>()
            // The fragment is re-attached after '#' so that any segments inside it are searched as
            // well.
            strings += url.path
            url.ref?.let {
                strings += "#"
                strings += it
            }
            return strings.joinToString("")
        }

        private const val PARSE_ERROR = "Cannot parse Webcom url. Please check your url."

        fun getRepoFromUrl(url: URL): String {
            val strings = urlPath(url).split('/').filter { it.isNotEmpty() }
            val iter = strings.iterator()
            while (iter.hasNext()) {
                if (iter.next() == "base") {
                    if (iter.hasNext()) {
                        return iter.next()
                    } else {
                        throw WebcomRuntimeException(PARSE_ERROR)
                    }
                }
            }
            throw WebcomRuntimeException(PARSE_ERROR)
        }

        fun getPathFromUrl(url: URL): Path {
            val strings = urlPath(url).split('/').filter { it.isNotEmpty() }
            val iter = strings.iterator()
            while (iter.hasNext()) {
                if (iter.next() == "base") {
                    if(iter.hasNext()) {
                        iter.next() // repo
                        // The iterator is already past the repo segment, so only the remaining
                        // segments are decoded; for example, "a%20b" becomes "a b".
                        return Path(iter.asSequence().map { URLDecoder.decode(it, "UTF-8") }.toList())
                    }  else {
                        return Path.ROOT
                    }
                }
            }
            throw WebcomRuntimeException(PARSE_ERROR)
        }


        fun fromWebcomApp(application: WebcomApp) : RepoInfo {
            val platform = application.platform
            val host = platform?.host ?: "io.datasync.orange.com"
            val secure = platform?.protocol?.let { it == "https" } ?: true
            // With a null platform, platform?.port is null, which is not -1, so the port becomes
            // null?.toUShort(), that is null.
            val port = if (platform?.port != -1) platform?.port?.toUShort() else null
            return RepoInfo(host, secure, application.appId, port)
        }
    }



    val URL: URL
        get() {
            val schemePart = if (secure) "https://" else "http://"
            val portPart = if (port != null) ":$port" else ""
            return java.net.URL("$schemePart$host$portPart/base/$application")
        }

}

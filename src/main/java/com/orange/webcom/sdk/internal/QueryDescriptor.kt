/*
 * Describes a query against one repository location: the repo, a path under it, an optional limit,
 * start and end names, and a direction flag, with options carried along. Construction rejects
 * over-constrained queries. Equality and hashing leave options out, so queries that differ only in
 * options compare equal.
 */
package com.orange.webcom.sdk.internal

import com.orange.webcom.sdk.WebcomApp
import com.orange.webcom.sdk.WebcomOptions
import java.io.Serializable
import java.net.URL

class QueryDescriptor(
        val repo: RepoInfo,
        val path: Path,
        val limit: Int? = null,
        val startName: String? = null,
        val endName: String? = null,
        val options: WebcomOptions? = null,
        val startFromEnd:Boolean = true) : Serializable {

    constructor(application:WebcomApp,options: WebcomOptions? = null) : this(RepoInfo.fromWebcomApp(application), Path.ROOT, null, null, null,options)

    /**
     * The path is the decoded URL segments after the repo name. A URL without a "base" segment
     * throws here.
     */
    constructor(url: URL,options: WebcomOptions? = null) : this(RepoInfo(url), RepoInfo.getPathFromUrl(url), null, null, null, options)

    init {
        if (limit != null) {
            // Only 2 of the 3 params can be set
            if (startName != null || !startFromEnd) {
                if (endName != null) {
                    throw IllegalArgumentException("Maximum 2 of the 3 query constraints can be specified")
                }
            }
        }
    }

    val url: URL = repo.URL + path

    override fun hashCode(): Int {
        // 'options' is not part of the hash code
        return sequenceOf(repo, path, limit, startName, endName, startFromEnd).fold(0, { acc, obj -> 31 * acc + (obj?.hashCode() ?: 0) })
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as QueryDescriptor

        // 'options' is not part of the equality check

        if (repo != other.repo) return false
        if (path != other.path) return false
        if (limit != other.limit) return false
        if (startName != other.startName) return false
        if (endName != other.endName) return false
        if (url != other.url) return false
        if (startFromEnd != other.startFromEnd) return false

        return true
    }


}

/*
 * Models a slash-separated path as an immutable list of non-empty segments, with operators for
 * joining, indexing and walking up. A URL extension appends a Path with each segment URL-encoded.
 * Equality and hashing both follow from the segments.
 */
package com.orange.webcom.sdk.internal

import java.io.Serializable
import java.net.URL
import java.net.URLEncoder

class Path(val parts: List<String>) : Serializable {

    constructor(path: String) : this(split(path))

    companion object {
        // Empty pieces are dropped, so "/a//b/" and "a/b" both give [a, b], and "" or "/" give an
        // empty list.
        private fun split(path: String) = path.split('/').filter { it.isNotEmpty() }

        @JvmStatic
        val ROOT = Path(listOf())
    }

    /**
     * Built on first use; the root renders as "/".
     */
    private val asString by lazy { parts.joinToString(separator = "/", prefix = "/") }

    val size = parts.size

    operator fun plus(path: Path) = Path(parts + path.parts)
    operator fun plus(path: String) = Path(parts + split(path))
    operator fun get(index: Int) = parts[index]
    operator fun contains(part: String): Boolean = parts.contains(part)
    override operator fun equals(other: Any?): Boolean {
        if (other !is Path)
            return false
        return size == other.size && parts.zip(other.parts).all { it.first == it.second }
    }

    fun child(path: String) = plus(path)
    fun child(path: Path) = plus(path)
    fun isRoot() = size == 0
    /**
     * A level outside 0..size throws. A level equal to size returns ROOT, and otherwise trailing
     * segments are dropped; for example, /a/b/c with parent(2) gives /a.
     */
    fun parent(level: Int): Path {
        if (level in (size + 1)..Int.MAX_VALUE)
            throw NoSuchElementException("Cannot go up $level levels on \"$this\"")
        if (level in Int.MIN_VALUE..-1)
            throw IllegalArgumentException("the level parameter cannot be negative")
        if (level == 0) return this
        if (level == size) return ROOT
        return Path(parts.subList(0, size - level))
    }

    fun parent() = parent(1)

    fun lastPart(): String? = if (size == 0) null else parts[size - 1]
    override fun toString() = asString
    /**
     * Hashing the rendered string agrees with equals, since equal segment lists render the same
     * string.
     */
    override fun hashCode() = toString().hashCode()

}

operator fun URL.plus(path: Path): URL {
    // Each segment is encoded on its own, so a '/' inside a segment becomes %2F and a space
    // becomes '+'.
    val urlencodedParts = path.parts.joinToString(separator = "/", prefix = "/") { URLEncoder.encode(it, "UTF-8") }
    return URL(toString() + urlencodedParts)
}

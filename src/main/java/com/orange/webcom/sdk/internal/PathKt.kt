package com.orange.webcom.sdk.internal

import java.net.URL
import java.net.URLEncoder

operator fun URL.plus(path: Path): URL {
    // Each segment is encoded alone so the "/" separators stay literal; "a b" becomes "a+b".
    val urlencodedParts = path.parts.joinToString(separator = "/", prefix = "/") { URLEncoder.encode(it, "UTF-8") }
    return URL(toString() + urlencodedParts)
}

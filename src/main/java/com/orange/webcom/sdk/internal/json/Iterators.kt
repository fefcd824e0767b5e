/*
 * Lazy iterator mapping: transform runs on each element only when next pulls it from the source
 * iterator.
 */
package com.orange.webcom.sdk.internal.json

internal fun <F, T> Iterator<F>.map(transform: (F) -> T): Iterator<T> {
    return object : Iterator<T> {
        override fun hasNext(): Boolean = this@map.hasNext()
        override fun next(): T = transform(this@map.next())
    }
}

internal fun <F, T> Iterable<F>.iterMap(transform: (F) -> T): Iterator<T> {
    return this.iterator().map(transform)
}

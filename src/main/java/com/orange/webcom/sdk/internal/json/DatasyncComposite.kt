/*
 * Base for container values that can be read as a sequence of element values and converted to
 * arrays, lists or string-keyed maps. The shared deserialize helper dispatches on a DeserTypeInfo.
 * A leaf class goes to the value's own convertTo, while map, list and array descriptors require a
 * composite value and recurse with the nested element type.
 */
package com.orange.webcom.sdk.internal.json

abstract class DatasyncComposite: DatasyncValue() {
    abstract fun values(): Iterator<DatasyncValue>
    abstract fun length(): Int
    abstract fun convertToArrayOf(type: DeserTypeInfo): Any?
    abstract fun convertToListOf(type: DeserTypeInfo): List<*>
    abstract fun convertToMapOf(type: DeserTypeInfo): Map<String, *>
    companion object {
        @JvmStatic
        protected fun deserialize(value: DatasyncValue, infos: DeserTypeInfo): Any? =
                when(infos) {
                    is LeafClass -> value.convertTo(infos.clazz)
                    is MapOf -> {
                        // The Elvis throw smart-casts value to DatasyncComposite for the next
                        // line.
                        value as? DatasyncComposite ?:
                        throw IllegalArgumentException("cannot convert a ${value.javaClass.simpleName} to a Map")
                        value.convertToMapOf(infos.type)
                    }
                    is ListOf -> {
                        value as? DatasyncComposite ?:
                        throw IllegalArgumentException("cannot convert a ${value.javaClass.simpleName} to a List")
                        value.convertToListOf(infos.type)
                    }
                    is ArrayOf -> {
                        value as? DatasyncComposite ?:
                        throw IllegalArgumentException("cannot convert a ${value.javaClass.simpleName} to a List")
                        value.convertToArrayOf(infos.type)
                    }
                }

    }
}

package com.orange.webcom.sdk.internal.json

import java.lang.reflect.GenericArrayType
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONObject

/**
 * class wrapping a JSONObject
 */
internal class DatasyncObject internal constructor(private val nativeObject: JSONObject) : DatasyncComposite(), Iterable<Pair<String, DatasyncValue>> {

    /**
     * Deserialize a Datasync Object into a native Map.
     * @param extractArrays : not used by this implementation, the values are converted with their default behaviour
     *
     * @return a native Map containing this object's elements
     */
    override fun toNative(extractArrays: Boolean): Map<String, Any?> = map { Pair(it.first, it.second.toNative()) }.toMap()

    /**
     * Each pair reads the value again through get, so every iteration wraps the native values
     * anew.
     */
    override fun iterator(): Iterator<Pair<String, DatasyncValue>> = keys().map { Pair(it, this[it]) }

    override fun length() = nativeObject.length()

    override fun values(): Iterator<DatasyncValue> = keys().map(::get)

    /**
     * Utility function to access the values of the object in the order of their sorted keys (see keyCompare):
     * keys made only of digits (one to 10) come first, compared numerically, then the other keys follow in string
     * order.
     */
    fun sortedValues() = sortedKeys.map { this[it] }

    fun keys(): Iterator<String> = nativeObject.keys()

    @Suppress("unused")
    fun has(key: String) = nativeObject.has(key)

    // A missing key reads as the NULL value.
    operator fun get(key: String) = DatasyncValue.nativeJSONToDatasyncValue(nativeObject.opt(key))

    /**
     * Deserializes this object into an instance of a pojo class, by calling its setters (or the methods annotated with
     * DatasyncKeyToProperty) for each key of this object. This deserialisation method can raise an exception if reflection
     * fails to instanciate the Pojo type or if there is a type mismatch between the Pojo attributes and the fields of the Datasync object
     *
     * @param clazz a pojo class
     * @return a Pojo instance whose properties correspond to those of the Datasync object. The pojo class needs
     * a no-arg constructor
     */
    override fun <V> convertTo(clazz: Class<V>): V = toPojo(clazz)

    private fun <V> toPojo(clazz: Class<V>): V {
        val properties = getSetters(clazz)
        // Needs an accessible no-arg constructor, or reflection throws here.
        val pojo = clazz.newInstance()
        // Keys with no matching setter are ignored; setters with no matching key are never called.
        forEach { (key, value) ->
            if (properties.containsKey(key)) {
                val (setter, argType) = properties.getValue(key)
                setter.invoke(pojo, deserialize(value, argType))
            }
        }
        return pojo
    }

    /**
     * List order follows keyCompare, so numeric keys give list positions in numeric order.
     */
    override fun convertToListOf(type: DeserTypeInfo): List<Any?> = sortedValues().map { deserialize(it, type) }.toList()

    override fun convertToMapOf(type: DeserTypeInfo): Map<String, Any?> = map { (key, value) -> key to deserialize(value, type) }.toMap()

    override fun convertToArrayOf(type: DeserTypeInfo): Any {
        val clazz = type.asClass()
        // Array elements are placed in sorted key order, so an object keyed "0","1","2" fills
        // indexes 0 to 2 in that order.
        return sortedValues().foldIndexed(java.lang.reflect.Array.newInstance(clazz, length())) { i, r, v ->
            java.lang.reflect.Array.set(r, i, deserialize(v, type))
            r
        }
    }

    override fun toString() = "{${sortedKeys.joinToString(separator = ",") { "${jsEscape(it)}:${this[it]}" }}}"

    /**
     * keys sorted with keyComparator, initialized lazily
     */
    internal val sortedKeys: Array<String> by lazy {
        @Suppress("UNCHECKED_CAST")
        val k: Iterator<String> = nativeObject.keys() as Iterator<String>
        // The array is sized from length() and filled from a keys iterator taken just before, so
        // the object must not change between the two.
        Array<String>(length()) { k.next() }.apply { sortWith(keyComparator) }
    }

    companion object {
        private val DIGIT_CHAR_RANGE = '0'..'9'
        /**
         * At most 10 digits keeps toLong() in range; an empty key is not a number.
         */
        private fun isNumberish(k: String) = k.isNotEmpty() && k.length <= 10 && k.all { it in DIGIT_CHAR_RANGE }

        fun keyCompare(k1: String, k2: String): Int =
            when {
                // A digit-only key sorts before any other key; for example "7" comes before "a".
                isNumberish(k1) -> if (isNumberish(k2)) {
                        val l1 = k1.toLong()
                        val l2 = k2.toLong()
                        // Compared as longs, which hold 10 digits, so keys "10" and "9" put "9"
                        // first; equal numeric values (leading zeros): the shorter key comes first
                        if (l1 == l2) k1.length - k2.length else l1.compareTo(l2)
                    } else -1
                isNumberish(k2) -> 1
                else -> k1 compareTo k2
            }

        private val keyComparator = Comparator(::keyCompare)

        fun buildDeserTypeInfo(type: Type): DeserTypeInfo = when (type) {
            is ParameterizedType -> when (val mapOrList = type.rawType) {
                is Class<*> -> when {
                    // isAssignableFrom is tested from the raw type's side, so a declared Map or
                    // List (or a supertype of them) matches, but a concrete subtype such as
                    // HashMap does not.
                    mapOrList.isAssignableFrom(Map::class.java) -> MapOf(buildDeserTypeInfo(type.actualTypeArguments[1]))
                    mapOrList.isAssignableFrom(List::class.java) -> ListOf(buildDeserTypeInfo(type.actualTypeArguments[0]))
                    else -> throw IllegalArgumentException("cannot extract generic class informations $mapOrList from the parametrized type $type")
                }
                else -> throw IllegalArgumentException("cannot extract generic class informations $mapOrList from the parametrized type $type")
            }
            is Class<*> -> if (type.isArray) ArrayOf(buildDeserTypeInfo(type.componentType))
                             else LeafClass(type)
            is GenericArrayType -> ArrayOf(buildDeserTypeInfo(type.genericComponentType))
            else -> TODO()
        }

        /**
         * Only the first parameter type is read; getSetters filters for methods with exactly one
         * parameter.
         */
        private fun buildSetterInfos(method: Method) = SetterInfos(method, buildDeserTypeInfo(method.genericParameterTypes[0]))

        private val pojoSettersCache = ConcurrentHashMap<Class<*>, Map<String, SetterInfos>>()

        private fun getSetters(clazz: Class<*>): Map<String, SetterInfos> =
                pojoSettersCache[clazz] ?: synchronized(pojoSettersCache) {
                    pojoSettersCache[clazz] ?:
                        clazz.methods.filter { (!Modifier.isStatic(it.modifiers)) &&
                                                    it.name.length > 3 && (it.name.startsWith("set") || it.getAnnotation(DatasyncKeyToProperty::class.java) != null) &&
                                                    it.parameterTypes.size == 1 }
                                     .map { (it.getAnnotation(DatasyncKeyToProperty::class.java)?.let { annot -> annot.value } ?:
                                                            Character.toLowerCase(it.name[3]) + it.name.substring(4)) to
                                             buildSetterInfos(it) }
                                     .toMap().apply { pojoSettersCache[clazz] = this }
                }
    }
}

// Stand-in for Cloud Firestore (a server; its client library is not served): how values are stored
// (Int as Long, Date as Timestamp, enums by name, objects JavaBean-style), ordered and read back
// into objects by toObject.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.AnnotatedElement
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

/**
 * Converts caller values to their stored form and back into objects, and orders and compares
 * stored values.
 */
internal object Values {

    /** A caller's value as the store keeps it. */
    fun normalize(v: Any?): Any? = when (v) {
        // Arrays become lists here, whereas the Android library rejects arrays when serializing
        // and asks for lists instead.
        null, is String, is Boolean, is Long, is Double, is Timestamp, is FieldValue -> v
        is Int, is Short, is Byte -> (v as Number).toLong()
        is Float -> v.toDouble()
        is Date -> Timestamp(v)
        is Enum<*> -> v.name
        is Map<*, *> -> v.entries.associate { (k, x) -> k as String to normalize(x) }
        is Collection<*> -> v.map(::normalize)
        is Array<*> -> v.map(::normalize)
        else -> props(v.javaClass).filterValues { it.get != null || it.field != null }.mapValues { (_, p) ->
            val x = p.get?.invoke(v) ?: p.field?.get(v)
            if (x == null && p.serverTime) FieldValue.serverTimestamp() else normalize(x)
        }
    }

    /** The document data a set() or add() argument (a map or an object) stands for. */
    @Suppress("UNCHECKED_CAST")
    fun data(v: Any): Map<String, Any?> = normalize(v) as Map<String, Any?>

    /** [new] written over [old]: transforms resolved, nested maps merged only when [deep]. */
    fun merge(old: Map<String, Any?>?, new: Map<String, Any?>, now: Timestamp, deep: Boolean): Map<String, Any?> =
        LinkedHashMap(old.orEmpty()).apply { for ((k, v) in new) put(k, resolve(get(k), v, now, deep)) }

    @Suppress("UNCHECKED_CAST")
    private fun resolve(old: Any?, v: Any?, now: Timestamp, deep: Boolean): Any? = when (v) {
        is FieldValue -> v.transform(old, now)
        is Map<*, *> -> merge(if (deep) old as? Map<String, Any?> else null, v as Map<String, Any?>, now, deep)
        else -> v
    }

    /** Type order as the server sorts mixed values, then value order within a type. */
    private fun rank(v: Any?) = when (v) {
        // Only null, booleans, numbers, timestamps, strings, lists and maps get their server rank
        // in this stub; any other value, such as a reference, sorts after maps, while the server
        // places bytes, references and geopoints between strings and arrays.
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is Timestamp -> 3
        is String -> 4
        is List<*> -> 5
        is Map<*, *> -> 6
        else -> 7
    }

    fun sameType(a: Any?, b: Any?) = rank(a) == rank(b)

    fun compare(a: Any?, b: Any?): Int {
        val r = rank(a).compareTo(rank(b))
        if (r != 0) return r
        // A NaN sorts above every other number here through Double.compareTo, while the server
        // sorts NaN below all other numbers.
        return when (a) {
            is Boolean -> a.compareTo(b as Boolean)
            is Long -> if (b is Long) a.compareTo(b) else a.toDouble().compareTo((b as Number).toDouble())
            is Number -> a.toDouble().compareTo((b as Number).toDouble())
            is Timestamp -> a.compareTo(b as Timestamp)
            is String -> a.compareTo(b as String)
            else -> 0
        }
    }

    fun equal(a: Any?, b: Any?) = sameType(a, b) && if (rank(a) in 1..4) compare(a, b) == 0 else a == b

    /** Builds [c] with its no-arg constructor and fills the properties [data] names. */
    fun <T> toObject(data: Map<String, Any?>, c: Class<T>): T {
        val o = c.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        val ps = props(c)
        for ((k, v) in data) {
            val p = ps[k] ?: continue
            p.set?.let { it.invoke(o, convert(v, it.genericParameterTypes[0])) }
                ?: p.field?.takeUnless { Modifier.isFinal(it.modifiers) }?.let { it.set(o, convert(v, it.genericType)) }
        }
        return o
    }

    private fun raw(t: Type): Class<*> = when (t) {
        is Class<*> -> t
        is ParameterizedType -> raw(t.rawType)
        is WildcardType -> raw(t.upperBounds[0])
        else -> Any::class.java
    }

    private fun arg(t: Type, i: Int): Type = (t as? ParameterizedType)?.actualTypeArguments?.get(i) ?: Any::class.java

    private fun convert(v: Any?, t: Type): Any? {
        val c = raw(t)
        return when {
            v == null -> null
            // toInt keeps only the low 32 bits, so a stored 4294967297 reads back as 1, where the
            // library throws for a value outside the int range.
            c == Int::class.javaPrimitiveType || c == Int::class.javaObjectType -> (v as Number).toInt()
            c == Long::class.javaPrimitiveType || c == Long::class.javaObjectType -> (v as Number).toLong()
            c == Double::class.javaPrimitiveType || c == Double::class.javaObjectType -> (v as Number).toDouble()
            c == Float::class.javaPrimitiveType || c == Float::class.javaObjectType -> (v as Number).toFloat()
            c == Date::class.java -> (v as Timestamp).toDate()
            c.isEnum -> c.enumConstants.first { (it as Enum<*>).name == v }
            Collection::class.java.isAssignableFrom(c) -> (v as List<*>).map { convert(it, arg(t, 0)) }
            Map::class.java.isAssignableFrom(c) -> (v as Map<*, *>).mapValues { convert(it.value, arg(t, 1)) }
            v is Map<*, *> && c != Any::class.java -> @Suppress("UNCHECKED_CAST") toObject(v as Map<String, Any?>, c)
            else -> v
        }
    }

    private class Prop {
        var get: Method? = null
        var set: Method? = null
        var field: Field? = null
        var serverTime = false
    }

    private val cache = ConcurrentHashMap<Class<*>, Map<String, Prop>>()
    private val getter = Regex("(get|is)[A-Z].*")
    private val setter = Regex("set[A-Z].*")

    /** JavaBean properties of [c] by stored name: getX/isX, setX and public fields. */
    private fun props(c: Class<*>): Map<String, Prop> = cache.getOrPut(c) {
        val out = LinkedHashMap<String, Prop>()
        fun backing(bean: String) = generateSequence(c) { it.superclass }
            .firstNotNullOfOrNull { k -> k.declaredFields.firstOrNull { it.name == bean } }
        fun add(bean: String, el: AnnotatedElement): Prop {
            val f = backing(bean)
            val name = el.getAnnotation(PropertyName::class.java)?.value
                ?: f?.getAnnotation(PropertyName::class.java)?.value ?: bean
            return out.getOrPut(name) { Prop() }.apply {
                serverTime = serverTime || el.isAnnotationPresent(ServerTimestamp::class.java) ||
                    f?.isAnnotationPresent(ServerTimestamp::class.java) == true
            }
        }
        fun bean(s: String) = s.replaceFirstChar { it.lowercaseChar() }
        for (m in c.methods) {
            if (Modifier.isStatic(m.modifiers)) continue
            val n = m.name
            if (m.parameterCount == 0 && m.returnType != Void.TYPE && n != "getClass" && getter.matches(n)) {
                add(bean(n.removePrefix(if (n.startsWith("is")) "is" else "get")), m).get = m
            } else if (m.parameterCount == 1 && setter.matches(n)) {
                add(bean(n.drop(3)), m).set = m
            }
        }
        for (f in c.fields) if (!Modifier.isStatic(f.modifiers)) add(f.name, f).field = f
        out
    }
}

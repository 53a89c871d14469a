// Stand-in for Cloud Firestore (a server; its client library is not served): field transforms the
// store resolves at commit time against the field's current value, and SetOptions.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

sealed class FieldValue {
    internal abstract fun transform(old: Any?, now: Timestamp): Any?

    private object ServerTime : FieldValue() {
        override fun transform(old: Any?, now: Timestamp): Any? = now
    }

    private class Union(val items: List<Any?>) : FieldValue() {
        override fun transform(old: Any?, now: Timestamp): Any? =
            (old as? List<*>).orEmpty().let { list -> list + items.filter { it !in list }.distinct() }
    }

    private class Remove(val items: List<Any?>) : FieldValue() {
        override fun transform(old: Any?, now: Timestamp): Any? =
            (old as? List<*>).orEmpty().filter { it !in items }
    }

    private class Increment(val by: Number) : FieldValue() {
        override fun transform(old: Any?, now: Timestamp): Any? = when {
            old is Long && by is Long -> old + by
            old is Number -> old.toDouble() + by.toDouble()
            else -> by
        }
    }

    companion object {
        @JvmStatic fun serverTimestamp(): FieldValue = ServerTime
        @JvmStatic fun arrayUnion(vararg elements: Any): FieldValue = Union(elements.map(Values::normalize))
        @JvmStatic fun arrayRemove(vararg elements: Any): FieldValue = Remove(elements.map(Values::normalize))
        @JvmStatic fun increment(l: Long): FieldValue = Increment(l)
        @JvmStatic fun increment(d: Double): FieldValue = Increment(d)
    }
}

/** How set() treats fields it does not name: merge() keeps them. */
class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic fun merge(): SetOptions = SetOptions(true)
    }
}

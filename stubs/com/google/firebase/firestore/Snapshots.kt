// Stand-in for Cloud Firestore (a server; its client library is not served): read results and
// snapshot-listener types.
package com.google.firebase.firestore

/** One document as read; [data] is null when it does not exist. */
class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    val data: Map<String, Any?>?,
) {
    val id: String get() = reference.id

    fun exists(): Boolean = data != null

    operator fun get(field: String): Any? = data?.get(field)

    fun <T> toObject(valueType: Class<T>): T? = data?.let { Values.toObject(it, valueType) }

    override fun equals(other: Any?) =
        other is DocumentSnapshot && other.reference == reference && other.data == data

    override fun hashCode() = reference.hashCode() * 31 + data.hashCode()
}

/** The documents a query matched, in query order. */
class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()

    fun size(): Int = documents.size

    override fun equals(other: Any?) = other is QuerySnapshot && other.documents == documents

    override fun hashCode() = documents.hashCode()
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

// Stand-in for Cloud Firestore (a server; its client library is not served): writes committed
// together or not at all. Single-document writes go through a one-write batch too.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp

/** One write: the document's data after it, given the data before it and the commit time. */
internal class Write(val path: String, val apply: (Map<String, Any?>?, Timestamp) -> Map<String, Any?>?)

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = mutableListOf<Write>()

    private fun add(ref: DocumentReference, op: (Map<String, Any?>?, Timestamp) -> Map<String, Any?>?) =
        apply { writes += Write(ref.path, op) }

    fun set(documentRef: DocumentReference, data: Any): WriteBatch {
        val d = Values.data(data)
        return add(documentRef) { _, now -> Values.merge(null, d, now, deep = false) }
    }

    fun set(documentRef: DocumentReference, data: Any, options: SetOptions): WriteBatch {
        val d = Values.data(data)
        return add(documentRef) { old, now -> Values.merge(if (options.merge) old else null, d, now, deep = options.merge) }
    }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch {
        val d = Values.data(data)
        return add(documentRef) { old, now ->
            old ?: throw FirebaseFirestoreException(
                "NOT_FOUND: No document to update: ${documentRef.path}",
                FirebaseFirestoreException.Code.NOT_FOUND,
            )
            Values.merge(old, d, now, deep = false)
        }
    }

    fun update(documentRef: DocumentReference, field: String, value: Any?): WriteBatch =
        update(documentRef, mapOf(field to value))

    fun delete(documentRef: DocumentReference): WriteBatch = add(documentRef) { _, _ -> null }

    fun commit(): Task<Void> = firestore.commit(writes.toList())
}

// Stand-in for Cloud Firestore (a server; its client library is not served): documents,
// collections and queries over the in-process store of FirebaseFirestore.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(internal val firestore: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(firestore, "$path/$collectionPath")

    /**
     * Already complete when returned, read from the in-process store; Firestore's get() completes
     * asynchronously.
     */
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(firestore.snapshot(this))

    fun set(data: Any): Task<Void> = firestore.batch().set(this, data).commit()

    fun set(data: Any, options: SetOptions): Task<Void> = firestore.batch().set(this, data, options).commit()

    fun update(data: Map<String, Any?>): Task<Void> = firestore.batch().update(this, data).commit()

    fun update(field: String, value: Any?): Task<Void> = firestore.batch().update(this, field, value).commit()

    fun delete(): Task<Void> = firestore.batch().delete(this).commit()

    /**
     * The first snapshot reaches the listener synchronously, before this returns; Firestore
     * delivers snapshots later on the main thread.
     */
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.watch({ firestore.snapshot(this) }, listener)

    /**
     * Equality looks only at the path, not at which FirebaseFirestore instance the reference
     * belongs to, unlike Firestore.
     */
    override fun equals(other: Any?) = other is DocumentReference && other.path == path

    override fun hashCode() = path.hashCode()
}

/** A filtered, ordered, limited view of one collection. Each call returns a new query. */
open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val rangeField: String? = null,
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val max: Long? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun copy(
        filter: ((Map<String, Any?>) -> Boolean)? = null,
        range: String? = rangeField,
        order: Pair<String, Direction>? = null,
        limit: Long? = max,
    ) = Query(firestore, collectionPath, filters + listOfNotNull(filter), range, orders + listOfNotNull(order), limit)

    fun whereEqualTo(field: String, value: Any?): Query {
        val v = Values.normalize(value)
        return copy({ it.containsKey(field) && Values.equal(it[field], v) })
    }

    fun whereGreaterThanOrEqualTo(field: String, value: Any): Query {
        val v = Values.normalize(value)
        return copy({ it.containsKey(field) && Values.sameType(it[field], v) && Values.compare(it[field], v) >= 0 }, field)
    }

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query = copy(order = field to direction)

    /**
     * A zero limit is accepted and gives no documents, and a negative one fails only when the
     * query runs; Firestore rejects both here.
     */
    fun limit(limit: Long): Query = copy(limit = limit)

    fun get(): Task<QuerySnapshot> = Tasks.forResult(firestore.snapshot(this))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.watch({ firestore.snapshot(this) }, listener)

    /** Matching documents of [docs] (path to data): without an order field they are left out. */
    internal fun run(docs: Map<String, Map<String, Any?>>): List<Pair<String, Map<String, Any?>>> {
        val order = orders.ifEmpty { listOfNotNull(rangeField?.let { it to Direction.ASCENDING }) }
        val byId = if (order.lastOrNull()?.second == Direction.DESCENDING) -1 else 1
        return docs.entries
            .filter { (path, d) ->
                path.substringBeforeLast('/') == collectionPath &&
                    filters.all { it(d) } && order.all { d.containsKey(it.first) }
            }
            .map { it.key to it.value }
            .sortedWith { a, b ->
                order.firstNotNullOfOrNull { (f, dir) ->
                    Values.compare(a.second[f], b.second[f])
                        .let { if (dir == Direction.DESCENDING) -it else it }.takeIf { it != 0 }
                } ?: (byId * a.first.compareTo(b.first))
            }
            .take(max?.toInt() ?: Int.MAX_VALUE)
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path) {
    val id: String get() = collectionPath.substringAfterLast('/')

    val path: String get() = collectionPath

    fun document(): DocumentReference = document((1..20).map { ID_CHARS.random() }.joinToString(""))

    fun document(documentPath: String) = DocumentReference(firestore, "$collectionPath/$documentPath")

    fun add(data: Any): Task<DocumentReference> {
        val ref = document()
        val write = ref.set(data)
        return if (write.isSuccessful) Tasks.forResult(ref) else Tasks.forException(write.exception!!)
    }

    private companion object {
        val ID_CHARS = ('A'..'Z') + ('a'..'z') + ('0'..'9')
    }
}

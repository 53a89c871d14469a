// Stand-in for Cloud Firestore (a server; its client library is not served): one in-process
// document store per process. Writes commit atomically under one lock, server timestamps are the
// commit time, and snapshot listeners are told synchronously when their result changes.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.util.Date

class FirebaseFirestore private constructor() {
    private val lock = Any()
    private val docs = HashMap<String, Map<String, Any?>>()
    private val watches = mutableListOf<Watch<*>>()
    private var lastCommit = Timestamp(0, 0)

    /**
     * Test-only stand-in for server security rules: called for every write of a commit with the
     * document path and its data after the write (null for a delete). Null allows everything; a
     * false fails the whole commit with PERMISSION_DENIED.
     */
    @Volatile
    var securityRules: ((path: String, data: Map<String, Any?>?) -> Boolean)? = null

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    fun batch() = WriteBatch(this)

    /** Test-only: forgets every document and listener (the store is process-wide). */
    fun clearPersistence(): Task<Void> {
        synchronized(lock) {
            docs.clear()
            watches.clear()
        }
        return Tasks.forResult(null)
    }

    internal fun snapshot(ref: DocumentReference) = synchronized(lock) { DocumentSnapshot(ref, docs[ref.path]) }

    internal fun snapshot(query: Query) = synchronized(lock) {
        QuerySnapshot(query.run(docs).map { (path, d) -> DocumentSnapshot(DocumentReference(this, path), d) })
    }

    internal fun commit(writes: List<Write>): Task<Void> {
        synchronized(lock) {
            val now = nextCommitTime()
            val staged = LinkedHashMap<String, Map<String, Any?>?>()
            try {
                for (w in writes) {
                    val after = w.apply(if (w.path in staged) staged[w.path] else docs[w.path], now)
                    if (securityRules?.invoke(w.path, after) == false) {
                        throw FirebaseFirestoreException(
                            "PERMISSION_DENIED: Missing or insufficient permissions.",
                            FirebaseFirestoreException.Code.PERMISSION_DENIED,
                        )
                    }
                    staged[w.path] = after
                }
            } catch (e: FirebaseFirestoreException) {
                return Tasks.forException(e)
            }
            for ((path, d) in staged) if (d == null) docs.remove(path) else docs[path] = d
        }
        synchronized(lock) { watches.toList() }.forEach { it.refresh() }
        return Tasks.forResult(null)
    }

    /** The device clock, nudged so that every commit gets a later time than the one before. */
    private fun nextCommitTime(): Timestamp {
        val clock = Timestamp(Date(System.currentTimeMillis()))
        lastCommit = if (clock > lastCommit) {
            clock
        } else if (lastCommit.nanoseconds < 999_999_000) {
            Timestamp(lastCommit.seconds, lastCommit.nanoseconds + 1_000)
        } else {
            Timestamp(lastCommit.seconds + 1, 0)
        }
        return lastCommit
    }

    internal fun <T> watch(read: () -> T, listener: EventListener<T>): ListenerRegistration {
        val w = Watch(read, listener)
        synchronized(lock) { watches += w }
        w.refresh()
        return w
    }

    /** A snapshot listener: fires when [read] gives something other than what it last delivered. */
    private inner class Watch<T>(val read: () -> T, val listener: EventListener<T>) : ListenerRegistration {
        private var last: Any? = this

        fun refresh() {
            val now = synchronized(lock) {
                if (this !in watches) return
                read().takeIf { it != last } ?: return
            }
            last = now
            listener.onEvent(now, null)
        }

        override fun remove() {
            synchronized(lock) { watches.remove(this) }
        }
    }

    companion object {
        private val store by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = store
    }
}

// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore is not served): only the
// members that the app calls. Documents are kept in memory for the life of the process; every call
// answers with a real, already completed Task, so listeners run on the main thread.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.lang.reflect.Modifier
import java.util.UUID

class FirebaseFirestore private constructor() {
    /** Collection path (a subcollection's path holds its parent document's) to documents by id. */
    internal val collections = HashMap<String, LinkedHashMap<String, Map<String, Any?>>>()
    /**
     * Settings are only stored here and persistence is never used. Changing them after first use
     * does not throw, as it does in Firestore.
     */
    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    fun batch() = WriteBatch()

    companion object {
        private val default by lazy { FirebaseFirestore() }

        // The real getInstance needs an initialised FirebaseApp and throws without one; this one
        // needs none.
        @JvmStatic
        fun getInstance() = default
    }
}

class FirebaseFirestoreSettings private constructor(val isPersistenceEnabled: Boolean) {
    class Builder {
        private var persistenceEnabled = true
        fun setPersistenceEnabled(enabled: Boolean) = apply { persistenceEnabled = enabled }
        fun build() = FirebaseFirestoreSettings(persistenceEnabled)
    }
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        internal val OVERWRITE = SetOptions(false)

        @JvmStatic
        fun merge() = SetOptions(true)
    }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val order: Pair<String, Direction>? = null,
    private val limit: Long = Long.MAX_VALUE
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?) =
        Query(firestore, path, filters + (field to normalize(value)), order, limit)

    fun orderBy(field: String, direction: Direction) = Query(firestore, path, filters, field to direction, limit)

    fun limit(limit: Long) = Query(firestore, path, filters, order, limit)

    fun get(): Task<QuerySnapshot> {
        var docs = firestore.collections[path].orEmpty().entries
            .filter { (_, data) -> filters.all { (field, value) -> data.containsKey(field) && data[field] == value } }
        if (order != null) {
            val (field, direction) = order
            // A Long and a Timestamp in one field sort together, by their time in milliseconds.
            val byField = compareBy<Map.Entry<String, Map<String, Any?>>> { sortKey(it.value[field]) }
            docs = docs.filter { it.value[field] != null }
                .sortedWith(if (direction == Direction.ASCENDING) byField else byField.reversed())
        }
        val ref = CollectionReference(firestore, path)
        return Tasks.forResult(QuerySnapshot(docs.take(minOf(limit, Int.MAX_VALUE.toLong()).toInt())
            .map { DocumentSnapshot(ref.document(it.key), it.value) }))
    }

    private fun sortKey(value: Any?): Comparable<*> = when (value) {
        is Timestamp -> value.seconds * 1000.0 + value.nanoseconds / 1_000_000.0
        is Number -> value.toDouble()
        else -> value.toString()
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    fun document(documentPath: String) = DocumentReference(this, documentPath)

    fun add(data: Any): Task<DocumentReference> {
        val ref = document(UUID.randomUUID().toString().replace("-", "").take(20))
        ref.set(data)
        return Tasks.forResult(ref)
    }
}

class DocumentReference internal constructor(private val parent: CollectionReference, val id: String) {
    private val documents get() = parent.firestore.collections.getOrPut(parent.path) { LinkedHashMap() }
    val path get() = "${parent.path}/$id"

    fun collection(collectionPath: String) = CollectionReference(parent.firestore, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, documents[id]))

    fun set(data: Any, options: SetOptions = SetOptions.OVERWRITE): Task<Void> {
        val fields = toFields(data)
        documents[id] = if (options.merge) documents[id].orEmpty() + fields else fields
        return Tasks.forResult(null)
    }

    fun update(field: String, value: Any?) = update(mapOf(field to value))

    fun update(data: Map<String, Any?>): Task<Void> {
        // Real Firestore fails here with a FirebaseFirestoreException of code NOT_FOUND, not an
        // IllegalStateException.
        val old = documents[id] ?: return Tasks.forException(IllegalStateException("NOT_FOUND: No document to update: $path"))
        documents[id] = old + toFields(data)
        return Tasks.forResult(null)
    }

    fun delete(): Task<Void> {
        documents.remove(id)
        return Tasks.forResult(null)
    }
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, private val fields: Map<String, Any?>?) {
    val id get() = reference.id

    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? get() = fields?.let { HashMap(it) as Map<String, Any> }

    fun exists() = fields != null

    fun getString(field: String) = fields?.get(field) as String?

    /** Fills the class's fields of the same names through its no-argument constructor. */
    fun <T> toObject(valueType: Class<T>): T? {
        val values = fields ?: return null
        val obj = valueType.getDeclaredConstructor().newInstance()
        for (f in valueType.declaredFields) {
            val value = values[f.name]
            // Only exact type matches are set, so Long values never fill Int fields, which
            // Firestore's own mapping converts.
            if (!Modifier.isStatic(f.modifiers) && f.type.isInstance(value)) {
                f.isAccessible = true
                f.set(obj, value)
            }
        }
        return obj
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty get() = documents.isEmpty()
}

class WriteBatch internal constructor() {
    private val deletes = mutableListOf<DocumentReference>()

    fun delete(documentRef: DocumentReference) = apply { deletes += documentRef }

    fun commit(): Task<Void> {
        deletes.forEach { it.delete() }
        return Tasks.forResult(null)
    }
}

/** A map's entries, or an object's fields by name; whole numbers are stored as Long, as Firestore does. */
private fun toFields(data: Any): Map<String, Any?> =
    if (data is Map<*, *>) data.entries.associate { (k, v) -> k.toString() to normalize(v) }
    else data.javaClass.declaredFields.filter { !Modifier.isStatic(it.modifiers) }
        .associate { f -> f.isAccessible = true; f.name to normalize(f.get(data)) }

private fun normalize(value: Any?): Any? = when (value) {
    is Int, is Short, is Byte -> (value as Number).toLong()
    else -> value
}

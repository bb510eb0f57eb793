// Stand-in for dev.gitlive firebase-firestore: an in-memory document database, one per process,
// with gitlive-style references, queries, filters and snapshot flows.
package dev.gitlive.firebase.firestore

import com.google.firebase.auth.AuthAccounts
import com.google.firebase.auth.FirebaseAuth
import dev.gitlive.firebase.EncodeSettings
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.internal.decode
import dev.gitlive.firebase.internal.encode
import dev.gitlive.firebase.internal.firebaseSerializer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.serializer

private val instance = FirebaseFirestore()

val Firebase.firestore: FirebaseFirestore get() = instance

enum class ServerTimestampBehavior { ESTIMATE, NONE }

enum class Direction { ASCENDING, DESCENDING }

/**
 * Real Firestore has many more codes, such as NOT_FOUND and UNAVAILABLE; this stub raises only
 * this one.
 */
enum class FirestoreExceptionCode { PERMISSION_DENIED }

class FirebaseFirestoreException(message: String, val code: FirestoreExceptionCode) : Exception(message)

data class SnapshotMetadata(val hasPendingWrites: Boolean, val isFromCache: Boolean)

// Writes commit at once, so nothing is ever pending or served from a cache.
private val committed = SnapshotMetadata(hasPendingWrites = false, isFromCache = false)

class FirebaseFirestore internal constructor() {
    // collection path -> document id -> data
    private val docs = HashMap<String, LinkedHashMap<String, Map<String, Any?>>>()
    // document or collection path -> value of [changes] at its last write
    private val versions = HashMap<String, Long>()
    private val changes = MutableStateFlow(0L)

    /**
     * There is no segment count check; Firestore throws for a collection path with an even number
     * of segments.
     */
    fun collection(collectionPath: String) = CollectionReference(collectionPath.trim('/'))

    fun clear() = synchronized(this) {
        docs.clear()
        versions.clear()
        changes.value++
    }

    internal fun <R> read(block: () -> R): R = synchronized(this, block)

    internal fun data(path: String) = docs[path.substringBeforeLast('/')]?.get(path.substringAfterLast('/'))

    internal fun documents(collectionPath: String) =
        docs[collectionPath].orEmpty().map { (id, data) -> DocumentSnapshot(DocumentReference("$collectionPath/$id"), data) }

    /** Replaces the document at [path] by [change] of its data; null deletes it. */
    internal fun write(path: String, change: (Map<String, Any?>?) -> Map<String, Any?>?) = synchronized(this) {
        val parent = path.substringBeforeLast('/')
        val id = path.substringAfterLast('/')
        val new = change(docs[parent]?.get(id))
        if (new == null) docs[parent]?.remove(id) else docs.getOrPut(parent) { LinkedHashMap() }[id] = new
        val version = changes.value + 1
        versions[path] = version
        versions[parent] = version
        changes.value = version
    }

    /** Emits [read] now, then again after every write to [path]. */
    internal fun <R> watch(path: String, read: () -> R): Flow<R> = flow {
        var last: Long? = null
        changes.collect {
            // The server refuses the listeners of an account that was disabled.
            val uid = FirebaseAuth.getInstance().currentUser?.uid
            if (uid != null && AuthAccounts.byUid(uid)?.disabled != false) throw FirebaseFirestoreException(
                "Missing or insufficient permissions.", FirestoreExceptionCode.PERMISSION_DENIED
            )
            val (version, value) = synchronized(this@FirebaseFirestore) { (versions[path] ?: 0L) to read() }
            // A query re-emits after any write in its collection, even one that leaves its results
            // unchanged; the real listener fires only when the results change.
            if (version != last) {
                last = version
                emit(value)
            }
        }
    }
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, private val fields: Map<String, Any?>?) {
    val id get() = reference.id
    val exists get() = fields != null
    val metadata get() = committed

    // Server timestamps are resolved on write, so every behavior reads the same data.
    fun encodedData(serverTimestampBehavior: ServerTimestampBehavior = ServerTimestampBehavior.NONE): Any? = fields

    fun <T> data(
        strategy: DeserializationStrategy<T>,
        serverTimestampBehavior: ServerTimestampBehavior = ServerTimestampBehavior.NONE,
    ): T = decode(strategy, encodedData(serverTimestampBehavior))

    inline fun <reified T> data(serverTimestampBehavior: ServerTimestampBehavior = ServerTimestampBehavior.NONE): T =
        data(serializer<T>(), serverTimestampBehavior)
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val metadata get() = committed
}

class DocumentReference internal constructor(val path: String) {
    val id get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference("$path/${collectionPath.trim('/')}")

    val snapshots: Flow<DocumentSnapshot> get() = instance.watch(path, ::snapshot)

    suspend fun get() = instance.read(::snapshot)

    private fun snapshot() = DocumentSnapshot(this, instance.data(path))

    suspend fun <T> set(strategy: SerializationStrategy<T>, data: T, merge: Boolean = false) {
        val map = encode(strategy, data) {} as? Map<*, *>
            ?: throw IllegalArgumentException("Document data must be an object: $data")
        val now = Timestamp.now()
        instance.write(path) { old -> apply(if (merge) old else null, map, merge, now) }
    }

    suspend inline fun <reified T : Any> set(data: T, merge: Boolean = false) = set(data.firebaseSerializer(), data, merge)

    /**
     * Each key is one top-level field here, whereas Firestore reads dots in a field name as a path
     * into nested maps. A missing document gives IllegalStateException, where Firestore fails with
     * a NOT_FOUND FirebaseFirestoreException.
     */
    suspend fun update(vararg fieldsAndValues: Pair<String, Any?>) {
        val now = Timestamp.now()
        instance.write(path) { old ->
            apply(old ?: throw IllegalStateException("No document to update: $path"), fieldsAndValues.toMap(), false, now)
        }
    }

    suspend fun delete() = instance.write(path) { null }
}

/** Writes [new] over [base]: nested maps merge into the old ones when [deep], field values act on the old value. */
@Suppress("UNCHECKED_CAST")
private fun apply(base: Map<String, Any?>?, new: Map<*, *>, deep: Boolean, now: Timestamp): Map<String, Any?> {
    val out = LinkedHashMap(base.orEmpty())
    for ((k, v) in new) {
        val key = k as String
        val old = base?.get(key)
        out[key] = if (v is Map<*, *>) apply(if (deep) old as? Map<String, Any?> else null, v, deep, now) else resolve(old, v, now)
    }
    return out
}

/**
 * Only serverTimestamp and arrayUnion are applied; any other field value, such as Firestore's
 * increment or arrayRemove, throws here instead.
 */
private fun resolve(old: Any?, v: Any?, now: Timestamp): Any? = when (v) {
    is FieldValue -> when (v.kind) {
        "serverTimestamp" -> now
        "arrayUnion" -> (old as? List<*>).orEmpty().let { l -> l + v.elements.map { resolve(null, it, now) }.filter { e -> l.none { same(it, e) } } }
        else -> throw IllegalArgumentException("$v is not allowed here")
    }
    // Stored like Firestore does: whole numbers as Long, others as Double.
    is Int, is Short, is Byte -> (v as Number).toLong()
    is Float -> v.toDouble()
    is List<*> -> v.map { resolve(null, it, now) }
    is Map<*, *> -> apply(null, v, false, now)
    else -> v
}

class Filter internal constructor(internal val test: (Map<*, *>) -> Boolean)

class FilterBuilder : EncodeSettings.Builder {
    override var encodeDefaults = true
    override var serializersModule: SerializersModule = EmptySerializersModule()

    // The value is encoded once, when the filter is built; a document lacking the field never matches.
    private fun on(field: String, value: () -> Any?, match: (Any?, Any?) -> Boolean): Filter {
        val v = value()
        return Filter { it.containsKey(field) && match(it[field], v) }
    }

    private fun range(field: String, value: () -> Any, ok: (Int) -> Boolean) =
        on(field, value) { a, b -> rank(a) == rank(b) && ok(compareAny(a, b)) }

    fun equalTo(field: String, value: () -> Any?) = on(field, value, ::same)
    fun lessThan(field: String, value: () -> Any) = range(field, value) { it < 0 }
    fun greaterThan(field: String, value: () -> Any) = range(field, value) { it > 0 }
    fun arrayContains(field: String, value: () -> Any) = on(field, value) { a, b -> a is List<*> && a.any { same(it, b) } }

    fun all(vararg filters: Filter?): Filter? =
        filters.filterNotNull().takeIf { it.isNotEmpty() }?.let { fs -> Filter { d -> fs.all { it.test(d) } } }
}

open class Query internal constructor(
    internal val collectionPath: String,
    private val filters: List<Filter> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val max: Int? = null,
    private val after: DocumentSnapshot? = null,
) {
    private fun copy(
        filters: List<Filter> = this.filters,
        orders: List<Pair<String, Direction>> = this.orders,
        max: Int? = this.max,
        after: DocumentSnapshot? = this.after,
    ) = Query(collectionPath, filters, orders, max, after)

    fun where(builder: FilterBuilder.() -> Filter?): Query =
        FilterBuilder().builder()?.let { copy(filters = filters + it) } ?: copy()

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) = copy(orders = orders + (field to direction))

    fun limit(limit: Number) = copy(max = limit.toInt())

    fun startAfter(document: DocumentSnapshot) = copy(after = document)

    val snapshots: Flow<QuerySnapshot> get() = instance.watch(collectionPath, ::run)

    suspend fun get() = instance.read(::run)

    // Orders by the orderBy fields, then by document id in the last field's direction.
    private val order = Comparator<DocumentSnapshot> { a, b ->
        val fa = a.encodedData() as Map<*, *>
        val fb = b.encodedData() as Map<*, *>
        for ((field, direction) in orders) {
            val c = compareAny(fa[field], fb[field])
            if (c != 0) return@Comparator if (direction == Direction.ASCENDING) c else -c
        }
        if (orders.lastOrNull()?.second == Direction.DESCENDING) b.id.compareTo(a.id) else a.id.compareTo(b.id)
    }

    /**
     * Any mix of filters and orders runs here; real Firestore refuses some, such as queries that
     * need a composite index that has not been made.
     */
    private fun run(): QuerySnapshot {
        var docs = instance.documents(collectionPath).filter { d ->
            val fields = d.encodedData() as Map<*, *>
            orders.all { fields.containsKey(it.first) } && filters.all { it.test(fields) }
        }.sortedWith(order)
        after?.let { cursor -> docs = docs.filter { order.compare(it, cursor) > 0 } }
        return QuerySnapshot(max?.let { docs.take(it) } ?: docs)
    }
}

class CollectionReference internal constructor(val path: String) : Query(path) {
    fun document(documentPath: String) = DocumentReference("$path/${documentPath.trim('/')}")

    /** A new document with a random id. */
    val document: DocumentReference
        get() = document((1..20).map { ID_CHARS.random() }.joinToString(""))

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

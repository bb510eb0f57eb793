// Stand-in for the staff backend: the server behind the app's callables. It runs in-process on the
// auth and database stand-ins, and is seeded from seed.json beside it with one active admin and one store.
package staffbackend

import ca.brinevan.staff.EmployeeDoc
import ca.brinevan.staff.StoreDoc
import com.google.firebase.auth.AuthAccounts
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.FirebaseFunctionsException.Code
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.firestore.firestore
import kotlinx.coroutines.runBlocking
import matrixhome.MatrixHomeserver
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** One callable invocation: its JSON payload and the signed-in caller, if any. */
class Call(val payload: JsonObject, val callerUid: String?) {
    fun <T> decode(serializer: KSerializer<T>): T = try {
        json.decodeFromJsonElement(serializer, payload)
    } catch (e: Exception) {
        fail(Code.INVALID_ARGUMENT, "Invalid request")
    }

    fun string(name: String): String = (payload[name] as? JsonPrimitive)?.content.orEmpty()

    fun caller(): String = callerUid ?: fail(Code.UNAUTHENTICATED, "Sign in again.")

    /** The caller's employee document; an inactive employee may call nothing. */
    fun employee(): EmployeeDoc = StaffBackendServer.employee(caller())?.takeIf { it.active }
        ?: fail(Code.PERMISSION_DENIED, "Your account access changed. Please sign in again.")

    fun manager(): EmployeeDoc = employee().takeIf { it.canManage }
        ?: fail(Code.PERMISSION_DENIED, "Only managers can do this.")
}

fun fail(code: Code, message: String): Nothing = throw FirebaseFunctionsException(message, code)

internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

@Serializable
private data class Seed(val admin: SeedAdmin, val store: StoreDoc)

@Serializable
private data class SeedAdmin(
    val uid: String,
    val email: String,
    val username: String,
    val displayName: String,
    val password: String,
)

object StaffBackendServer {
    val db get() = Firebase.firestore
    private val handlers = mutableMapOf<String, (Call) -> Any?>()
    private var started = false

    /** False while the backend is down: every call then fails with UNAVAILABLE. */
    @Volatile var reachable = true

    init {
        handlers += accountCallables()
        handlers += chatCallables()
        handlers += shiftCallables()
        handlers += adminCallables()
        handlers += toolCallables()
        handlers += clockCallables()
    }

    /** Seeds the empty database and accounts once; a host calls it before the app starts. */
    @Synchronized
    fun start() {
        if (started) return
        started = true
        val seed = json.decodeFromString(
            Seed.serializer(),
            StaffBackendServer::class.java.getResource("seed.json")!!.readText(),
        )
        val admin = seed.admin
        AuthAccounts.create(admin.email, admin.password, admin.uid)
        runBlocking {
            db.collection("employees").document(admin.uid).set(
                EmployeeDoc.serializer(),
                EmployeeDoc(
                    uid = admin.uid,
                    displayName = admin.displayName,
                    email = admin.email,
                    username = admin.username,
                    role = "admin",
                    storeIds = listOf(seed.store.id),
                    active = true,
                ),
            )
            db.collection("stores").document(seed.store.id).set(StoreDoc.serializer(), seed.store)
        }
    }

    /** Forgets every account and document, then seeds again (tests start from here). */
    @Synchronized
    fun reset() {
        AuthAccounts.clear()
        db.clear()
        MatrixHomeserver.reset()
        synchronized(deviceTokens) { deviceTokens.clear() }
        reachable = true
        started = false
        start()
    }

    fun call(name: String, data: Any?, callerUid: String?): Any? {
        if (!reachable) fail(Code.UNAVAILABLE, "The service is currently unavailable.")
        val handler = handlers[name] ?: fail(Code.NOT_FOUND, "Unknown function $name")
        // A payload that is not a map reaches the handler as an empty object in this stub, unlike
        // Firebase callable functions, whose data may be any JSON value.
        val payload = data.toJson() as? JsonObject ?: JsonObject(emptyMap())
        return when (val result = handler(Call(payload, callerUid))) {
            null, is Map<*, *> -> result
            else -> json.encodeToJsonElement(serializer(result::class.java), result).toPlain()
        }
    }

    fun employee(uid: String): EmployeeDoc? = runBlocking {
        db.collection("employees").document(uid).get().takeIf { it.exists }?.data(EmployeeDoc.serializer())
    }

    fun employeeWhere(predicate: (EmployeeDoc) -> Boolean): EmployeeDoc? = runBlocking {
        db.collection("employees").get().documents.map { it.data(EmployeeDoc.serializer()) }.firstOrNull(predicate)
    }

    fun saveEmployee(doc: EmployeeDoc) = runBlocking {
        db.collection("employees").document(doc.uid).set(EmployeeDoc.serializer(), doc)
    }
}

private fun Any?.toJson(): JsonElement = when (this) {
    null -> JsonNull
    is Map<*, *> -> JsonObject(entries.associate { (k, v) -> k.toString() to v.toJson() })
    is List<*> -> JsonArray(map { it.toJson() })
    is Boolean -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    else -> JsonPrimitive(toString())
}

private fun JsonElement.toPlain(): Any? = when (this) {
    is JsonObject -> mapValues { it.value.toPlain() }
    is JsonArray -> map { it.toPlain() }
    is JsonPrimitive -> if (isString) content else booleanOrNull ?: longOrNull ?: doubleOrNull
    else -> null
}

// Stand-in for dev.gitlive firebase-firestore's value types (Timestamp, FieldValue, their serializers)
// and the value ordering the in-memory database uses for filters and orderBy.
package dev.gitlive.firebase.firestore

import dev.gitlive.firebase.internal.SpecialValueSerializer
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.floor
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException

sealed class BaseTimestamp

@Serializable(with = TimestampSerializer::class)
data class Timestamp(val seconds: Long, val nanoseconds: Int) : BaseTimestamp(), Comparable<Timestamp> {
    override fun compareTo(other: Timestamp) = compareValuesBy(this, other, { it.seconds }, { it.nanoseconds })

    /** Placeholder the database replaces with the commit time. */
    object ServerTimestamp : BaseTimestamp()

    companion object {
        private val last = AtomicLong()

        // Strictly increasing, so writes made in a row never share a time.
        fun now(): Timestamp {
            val t = Instant.now().let { it.epochSecond * 1_000_000_000 + it.nano }
            // Unlike the library's Timestamp.now(), which just reads the clock, a reading at or
            // before the last one gives the last value plus one nanosecond. Two calls that both
            // read 5_000 therefore give 5_000 and 5_001.
            val n = last.updateAndGet { maxOf(it + 1, t) }
            return Timestamp(n / 1_000_000_000, (n % 1_000_000_000).toInt())
        }

        fun fromMilliseconds(milliseconds: Double): Timestamp {
            val s = floor(milliseconds / 1000)
            return Timestamp(s.toLong(), ((milliseconds - s * 1000) * 1_000_000).toInt())
        }
    }
}

fun Timestamp.toMilliseconds(): Double = seconds * 1000.0 + nanoseconds / 1_000_000.0

object TimestampSerializer : KSerializer<Timestamp> by SpecialValueSerializer(
    "Timestamp", { it }, { it as? Timestamp ?: throw SerializationException("Not a timestamp: $it") },
)

/** Keeps a Timestamp as it is; ServerTimestamp travels as FieldValue.serverTimestamp. */
object BaseTimestampSerializer : KSerializer<BaseTimestamp> by SpecialValueSerializer(
    "Timestamp",
    { if (it is Timestamp) it else FieldValue.serverTimestamp },
    {
        when (it) {
            is Timestamp -> it
            null, FieldValue.serverTimestamp -> Timestamp.ServerTimestamp
            else -> throw SerializationException("Not a timestamp: $it")
        }
    },
)

@Serializable(with = FieldValueSerializer::class)
class FieldValue internal constructor(internal val kind: String, internal val elements: List<Any> = emptyList()) {
    override fun toString() = "FieldValue.$kind$elements"

    companion object {
        val serverTimestamp = FieldValue("serverTimestamp")
        fun arrayUnion(vararg elements: Any) = FieldValue("arrayUnion", elements.toList())
    }
}

object FieldValueSerializer : KSerializer<FieldValue> by SpecialValueSerializer(
    "FieldValue", { it }, { it as? FieldValue ?: throw SerializationException("Not a field value: $it") },
)

fun isSpecialValue(value: Any): Boolean = value is FieldValue || value is BaseTimestamp

@JvmName("isSpecialValueOf")
fun Any.isSpecialValue(): Boolean = isSpecialValue(this)

// Firestore's order of types: null, booleans, numbers, timestamps, strings, arrays, maps.
internal fun rank(v: Any?) = when (v) {
    null -> 0
    is Boolean -> 1
    is Number -> 2
    is Timestamp -> 3
    is String -> 4
    is List<*> -> 5
    is Map<*, *> -> 6
    else -> 7
}

private fun Number.integral() = this is Long || this is Int || this is Short || this is Byte

internal fun compareAny(a: Any?, b: Any?): Int {
    val r = rank(a).compareTo(rank(b))
    if (r != 0) return r
    return when (a) {
        is Boolean -> a.compareTo(b as Boolean)
        is Number -> if (a.integral() && (b as Number).integral()) a.toLong().compareTo(b.toLong())
            else a.toDouble().compareTo((b as Number).toDouble())
        is Timestamp -> a.compareTo(b as Timestamp)
        is String -> a.compareTo(b as String)
        is List<*> -> {
            val l = b as List<*>
            a.indices.firstOrNull { it < l.size && compareAny(a[it], l[it]) != 0 }
                ?.let { compareAny(a[it], l[it]) } ?: a.size.compareTo(l.size)
        }
        else -> if (a == b) 0 else a.toString().compareTo(b.toString())
    }
}

internal fun same(a: Any?, b: Any?) = compareAny(a, b) == 0

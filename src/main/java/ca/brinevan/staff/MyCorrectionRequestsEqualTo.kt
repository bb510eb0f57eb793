/*
 * Turns a value for a Firestore filter comparison into the form the library's encoder produces.
 * Encoding uses settings copied from the given FilterBuilder. The result is read back from the
 * encoder after a single encodeSerializableValue call.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.firestore.FilterBuilder
import dev.gitlive.firebase.firestore.isSpecialValue
import dev.gitlive.firebase.internal.EncodeSettingsImpl
import dev.gitlive.firebase.internal.FirebaseEncoderImpl
import dev.gitlive.firebase.internal.FirebaseListSerializer
import dev.gitlive.firebase.internal.FirebaseMapSerializer
import dev.gitlive.firebase.internal.buildEncodeSettings
import dev.gitlive.firebase.internal.copyFrom
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.serializer

class MyCorrectionRequestsEqualTo(
    private val value: Any?,
    private val builder: FilterBuilder
) : () -> Any? {
    @OptIn(InternalSerializationApi::class)
    override fun invoke(): Any? = when {
        // A null value skips encoding and yields null.
        value == null -> null
        // Values the library marks as special are returned unchanged, without going through a
        // serializer.
        isSpecialValue(value) -> value
        else -> FirebaseEncoderImpl(
            EncodeSettingsImpl.Builder().apply { copyFrom(builder) }.buildEncodeSettings()
        ).also { encoder ->
            encoder.encodeSerializableValue(
                // A String uses the String serializer; any other value takes the runtime-type lookup.
                runCatching { check(value is String); serializer<String>() as SerializationStrategy<Any?> }.getOrElse {
                    // Sets share the list serializer, so a Set is encoded like a List. Any other
                    // type must have a serializer that can be found from its runtime class.
                    when (value) {
                        is Map<*, *> -> FirebaseMapSerializer() as SerializationStrategy<Any?>
                        is List<*> -> FirebaseListSerializer() as SerializationStrategy<Any?>
                        is Set<*> -> FirebaseListSerializer() as SerializationStrategy<Any?>
                        else -> value::class.serializer() as SerializationStrategy<Any?>
                    }
                },
                value
            )
        }.value
    }
}

/*
 * Encodes a single filter value into the form a Firestore query takes, but only when invoked.
 * Special field values are returned unchanged and null stays null. Any other value goes through a
 * Firebase encoder, whose settings are copied from the given filter builder, using a serializer
 * picked by the value's runtime type.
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

class EqualToValue(
    private val value: Any?,
    private val builder: FilterBuilder,
) : () -> Any? {
    @OptIn(InternalSerializationApi::class)
    override fun invoke(): Any? {
        if (value != null && isSpecialValue(value)) {
            return value
        }
        val encodeSettings = EncodeSettingsImpl.Builder().apply {
            copyFrom(builder)
        }.buildEncodeSettings()

        return if (value != null) {
            val encoder = FirebaseEncoderImpl(encodeSettings)
            encoder.encodeSerializableValue(
                runCatching { check(value is String); serializer<String>() }.getOrElse {
                    when (value) {
                        is Map<*, *> -> FirebaseMapSerializer()
                        is List<*> -> FirebaseListSerializer()
                        is Set<*> -> FirebaseListSerializer()
                        else -> value::class.serializer()
                    }
                } as SerializationStrategy<Any>,
                value,
            )
            // The encoder keeps its output in value rather than returning it from the encode call.
            encoder.value
        } else {
            null
        }
    }
}

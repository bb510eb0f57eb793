/*
 * Encodes a single filter value into the form the Firestore equality filter takes, using encode
 * settings copied from the given FilterBuilder. Values the library flags as special pass through
 * unchanged and null stays null. Every other value goes through a FirebaseEncoderImpl with a
 * serializer chosen by its runtime type.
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

class StaffRepositoryToolsEqualTo : () -> Any? {

    @OptIn(InternalSerializationApi::class)
    override fun invoke(): Any? {
        if (value != null && value.isSpecialValue()) return value
        val settingsBuilder = EncodeSettingsImpl.Builder()
        // Copying the builder's settings makes this value encode the same way as the rest of the
        // filter.
        settingsBuilder.copyFrom(builder)
        val settings = settingsBuilder.buildEncodeSettings()
        return value?.let { nonNullValue ->
            val encoder = FirebaseEncoderImpl(settings)
            // check throws for non-Booleans, sending them to the when: true gets
            // serializer<Boolean>(), and a Map gets FirebaseMapSerializer.
            val serializer = runCatching { check(nonNullValue is Boolean); serializer<Boolean>() }.getOrElse {
                when (nonNullValue) {
                    is Map<*, *> -> FirebaseMapSerializer()
                    is List<*> -> FirebaseListSerializer()
                    is Set<*> -> FirebaseListSerializer()
                    else -> nonNullValue::class.serializer()
                }
            }
            encoder.encodeSerializableValue(
                serializer = serializer as SerializationStrategy<Any>,
                value = nonNullValue
            )
            // The encoded result is read back from the encoder after encoding.
            encoder.value
        }
    }

    private val value: Any?

    private val builder: FilterBuilder

    constructor(value: Any?, builder: FilterBuilder) {
        this.value = value
        this.builder = builder
    }
}

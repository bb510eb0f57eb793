/*
 * Produces, on each invoke, the Firestore-ready form of a less-than comparison value. Special
 * values are returned untouched, and everything else is encoded using the filter builder's encode
 * settings.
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
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.serializer

internal class LessThanValue(
    private val value: Any?,
    private val builder: FilterBuilder
) : () -> Any {
    @OptIn(InternalSerializationApi::class)
    override fun invoke(): Any {
        return if (value != null && isSpecialValue(value)) {
            value
        } else {
            // Copying from the builder means the filter's configured settings also apply when this
            // value is encoded.
            val settings = EncodeSettingsImpl.Builder().also {
                it.copyFrom(builder)
            }.buildEncodeSettings()

            // If value is null, let yields null and !! throws, so only non-null or special values
            // can be converted.
            value?.let { nonNullValue ->
                FirebaseEncoderImpl(settings).run {
                    // A failed check means the value isn't a Long. Then a Map gets the map
                    // serializer, a List or Set gets the list serializer, and other types use
                    // their class's serializer.
                    val serializer =
                        runCatching { check(nonNullValue is Long); Long.serializer() }.getOrElse {
                            when (nonNullValue) {
                                is Map<*, *> -> FirebaseMapSerializer()
                                is List<*> -> FirebaseListSerializer()
                                is Set<*> -> FirebaseListSerializer()
                                else -> nonNullValue::class.serializer()
                            }
                        } as SerializationStrategy<Any>
                    encodeSerializableValue(serializer, nonNullValue)
                    // Returns the encoder's result, which run exposes as this.value, rather than
                    // the original input.
                    this.value
                }
            }
        }!!
    }
}

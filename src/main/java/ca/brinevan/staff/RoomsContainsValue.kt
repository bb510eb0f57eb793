/*
 * Lazily turns a filter value into its encoded Firestore form. Values that isSpecialValue accepts
 * are returned as they are. Other non-null values are serialized with encode settings copied from
 * the filter builder.
 */
package ca.brinevan.staff

import dev.gitlive.firebase.EncodeSettings
import dev.gitlive.firebase.firestore.FilterBuilder
import dev.gitlive.firebase.firestore.isSpecialValue
import dev.gitlive.firebase.internal.EncodeSettingsImpl
import dev.gitlive.firebase.internal.FirebaseEncoderImpl
import dev.gitlive.firebase.internal.FirebaseListSerializer
import dev.gitlive.firebase.internal.FirebaseMapSerializer
import dev.gitlive.firebase.internal.buildEncodeSettings
import dev.gitlive.firebase.internal.copyFrom
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.serializer

class RoomsContainsValue(
    private val value: Any?,
    private val builder: FilterBuilder,
) : () -> Any {

    @OptIn(InternalSerializationApi::class)
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any {
        var encoded: Any? = value
        // Encoding runs only when the value is null or isSpecialValue rejects it; otherwise the
        // value is returned without encoding.
        if (value == null || !isSpecialValue(value)) {
            val settingsBuilder: EncodeSettings.Builder = EncodeSettingsImpl.Builder()
            // Copying from the builder makes the encoding use the same settings as the filter
            // being built.
            settingsBuilder.copyFrom(builder)
            val settings = settingsBuilder.buildEncodeSettings()
            encoded = if (value != null) {
                val encoder = FirebaseEncoderImpl(settings)
                // Falls back to a serializer resolved from the runtime type of the value
                val strategy = runCatching<SerializationStrategy<*>> { check(value is String); String.serializer() }.getOrElse {
                    // Reached when check fails because the value is not a String. Maps and lists
                    // use the library's Firebase serializers, and a Set is encoded with the list
                    // serializer. Anything else looks up the serializer generated for its runtime
                    // class.
                    val serializer: KSerializer<*> = when (value) {
                        is Map<*, *> -> FirebaseMapSerializer()
                        is List<*> -> FirebaseListSerializer()
                        is Set<*> -> FirebaseListSerializer()
                        else -> value::class.serializer()
                    }
                    serializer
                } as SerializationStrategy<Any>
                // The encoder stores its output in its value property, which is read on the next
                // line once encoding finishes.
                encoder.encodeSerializableValue(strategy, value)
                encoder.value
            } else {
                null
            }
        }
        return encoded!!
    }
}

/*
 * Produces the value for an equality filter on demand: invoke turns the stored value into its
 * encoded Firestore form, using the encode settings copied from the given filter builder.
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
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.serializer

internal class AttendanceHistoryEqualTo(
    private val value: Any?,
    private val filterBuilder: FilterBuilder
) : () -> Any? {
    @OptIn(InternalSerializationApi::class)
    override fun invoke(): Any? {
        // Values the library treats as special are returned unchanged, before any settings are
        // built.
        if (value != null && value.isSpecialValue()) return value
        // Encode with the settings configured on the filter builder
        val builder: EncodeSettings.Builder = EncodeSettingsImpl.Builder()
        builder.copyFrom(filterBuilder)
        val settings = builder.buildEncodeSettings()
        // A null value stays null; any other value is run through the encoder and the encoder's
        // resulting value is returned.
        return when(value) {
            null -> null
            else -> FirebaseEncoderImpl(settings).also { encoder ->
                @Suppress("UNCHECKED_CAST")
                val serializer = (try {
                    // A non-String value fails this check, and the thrown exception sends it to
                    // the fallback branch; strings use the String serializer, while a Set of two
                    // ids, for example, is encoded as a two-element list.
                    check(value is String)
                    String.serializer()
                } catch(t: Throwable) {
                    // Other values are chosen by type; for a class with no serializer, the class
                    // lookup throws.
                    when (value) {
                        is Map<*, *> -> FirebaseMapSerializer()
                        is List<*> -> FirebaseListSerializer()
                        is Set<*> -> FirebaseListSerializer()
                        else -> value::class.serializer()
                    }
                }) as SerializationStrategy<Any>
                encoder.encodeSerializableValue(serializer, value)
            }.value
        }
    }
}

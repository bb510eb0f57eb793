/*
 * Encodes a filter's comparison value each time this object is called as a function. Values the
 * library marks as special pass through untouched, and null stays null. Anything else is written
 * by a fresh encoder, using settings copied from the given FilterBuilder.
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

class MyShiftsEqualToFilter<T>(
    private val value: T?,
    private val builder: FilterBuilder,
) : () -> Any? {
    @OptIn(InternalSerializationApi::class)
    override fun invoke(): Any? {
        if (value != null && value.isSpecialValue()) {
            return value
        }
        val settings = EncodeSettingsImpl.Builder().apply { copyFrom(builder) }.buildEncodeSettings()
        if (value == null) {
            return null
        }
        val encoder = FirebaseEncoderImpl(settings)
        // Fall back to a serializer matching the runtime type
        val strategy = runCatching<SerializationStrategy<*>> { check(value is String); serializer<String>() }.getOrElse {
            // A value that is not a String fails the check and lands here. For example, 5L takes
            // Long::class.serializer(), listOf(1, 2) takes the list serializer, and a Set is also
            // written as a list.
            when (value) {
                is Map<*, *> -> FirebaseMapSerializer()
                is List<*> -> FirebaseListSerializer()
                is Set<*> -> FirebaseListSerializer()
                else -> value::class.serializer()
            }
        }
        @Suppress("UNCHECKED_CAST")
        encoder.encodeSerializableValue(strategy as SerializationStrategy<Any>, value)
        return encoder.value
    }
}

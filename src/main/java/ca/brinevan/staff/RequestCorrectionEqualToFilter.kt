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

class RequestCorrectionEqualToFilter<T>(
    private val value: T?,
    private val builder: FilterBuilder,
) : () -> Any? {
    @OptIn(InternalSerializationApi::class)
    override fun invoke(): Any? {
        val current = value
        if (current != null && current.isSpecialValue()) {
            return current
        }
        val settings = EncodeSettingsImpl.Builder().apply { copyFrom(builder) }.buildEncodeSettings()
        if (current == null) {
            return null
        }
        val encoder = FirebaseEncoderImpl(settings)
        // Fall back to a serializer matching the runtime type
        val strategy = runCatching<SerializationStrategy<*>> { check(current is String); serializer<String>() }.getOrElse {
            when (current) {
                is Map<*, *> -> FirebaseMapSerializer()
                is List<*> -> FirebaseListSerializer()
                is Set<*> -> FirebaseListSerializer()
                else -> current::class.serializer()
            }
        }
        @Suppress("UNCHECKED_CAST")
        encoder.encodeSerializableValue(strategy as SerializationStrategy<Any>, current)
        return encoder.value
    }
}

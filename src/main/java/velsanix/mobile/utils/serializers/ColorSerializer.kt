/*
 * Turns a Compose Color into one Int and back.
 */
package velsanix.mobile.utils.serializers

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Stores a Compose [Color] as its ARGB integer.
 */
object ColorSerializer : KSerializer<Color> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Color", PrimitiveKind.INT)

    /**
     * toArgb yields an sRGB ARGB Int; for example, opaque red, 0xFFFF0000, is stored as -65536.
     */
    override fun serialize(encoder: Encoder, value: Color) = encoder.encodeInt(value.toArgb())

    /**
     * Color(Int) reads the Int as ARGB in sRGB, so a colour from another colour space comes back
     * as its sRGB conversion.
     */
    override fun deserialize(decoder: Decoder): Color = Color(decoder.decodeInt())
}

package velsanix.mobile.utils

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * Repeated string with few colors
 *
 * Example:
 * ```
 * val t1 = annotatedStringWithColor(color = Color.Magenta, str = "Magenta")
 * val t2 = annotatedStringWithColor(color = Color.Green, str = "Green")
 * Text(text = t1 + " " + t2)
 * ```
 */
fun annotatedStringWithColor(color: Color, str: String): AnnotatedString = buildAnnotatedString {
    // Popping in finally keeps the style stack balanced even if append throws, so the style covers
    // exactly str.
    val index = pushStyle(SpanStyle(color = color))
    try {
        append(str)
    } finally {
        pop(index)
    }
}

/**
 * Attempts to decode a string into an object of type [T] using kotlinx.serialization.
 * If the decoding process encounters any exception, the function returns null instead.
 * This is particularly useful when dealing with optional decoding where the input string may not always be valid.
 *
 * @param T The type to decode the string into.
 * @return An instance of [T] if decoding was successful; null otherwise.
 *
 * Example usage:
 * ```
 * data class User(val name: String, val age: Int)
 *
 * val userJson = "{\"name\":\"John\",\"age\":30}"
 * val user: User? = userJson.decodeOrNull()
 * ```
 */
inline fun <reified T> String.decodeOrNull(): T? = try {
    // Uses the default Json configuration, so unknown keys fail decoding and give null. T must be
    // serializable.
    Json.decodeFromString(Json.serializersModule.serializer<T>(), this)
} catch (e: Exception) {
    e.error()
    null
}

/**
 * Input must carry an offset such as +02:00 or Z, or parsing throws. The system zone does not
 * change the resulting instant.
 */
fun String.toInstant(): Instant =
    ZonedDateTime.parse(
        this,
        DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneId.systemDefault()),
    ).toInstant()

fun String?.ifNullOrBlank(secondary: String?): String? {
    // Blank as well as null selects secondary, e.g. "  " returns secondary.
    return if (this.isNullOrBlank()) secondary else this
}

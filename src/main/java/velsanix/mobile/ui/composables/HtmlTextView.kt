package velsanix.mobile.ui.composables

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.unit.sp

/**
 * Text given as HTML (bold, italics, line breaks, links), drawn at [fontSize] sp with the numeric
 * [fontWeight] (400 regular, 700 bold) in [textColor].
 */
@Composable
fun HtmlTextView(
    htmlText: String,
    fontSize: Int,
    fontWeight: Int,
    textColor: Color
) {
    val text = remember(htmlText) { AnnotatedString.fromHtml(htmlText) }
    Text(
        text = text,
        style = TextStyle(
            color = textColor,
            fontSize = fontSize.sp,
            fontWeight = FontWeight(fontWeight)
        )
    )
}

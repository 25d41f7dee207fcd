package velsanix.mobile.ui.discover.itemDetails

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import velsanix.mobile.R

/**
 * Both headings share the same 18sp bold serif style in textPrimary; change them together to keep
 * the two headings alike. Text and colour are read from resources during composition, so they
 * follow the current locale and theme.
 */
internal object `ComposableSingletons$ItemDetailsKt` {
  /** "Summary" section heading. */
  var `lambda-1`: @Composable (() -> Unit) = {
          Text(
            text = stringResource(id = R.string.item_detail_heading_summary),
            style = TextStyle(
              color = colorResource(id = R.color.textPrimary),
              fontSize = 18.sp,
              fontWeight = FontWeight.Bold,
              fontFamily = FontFamily.Serif,
            ),
          )
      }

  /** "Additional details" section heading. */
  var `lambda-2`: @Composable (() -> Unit) = {
          Text(
            text = stringResource(id = R.string.item_detail_heading_additional_details),
            style = TextStyle(
              color = colorResource(id = R.color.textPrimary),
              fontSize = 18.sp,
              fontWeight = FontWeight.Bold,
              fontFamily = FontFamily.Serif,
            ),
          )
      }
}

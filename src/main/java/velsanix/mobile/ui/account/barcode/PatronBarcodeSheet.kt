/*
 * Draws a full-screen sheet from the state held by PatronBarcodeViewModel. The patron's display
 * name and barcode number appear at the top, and the barcode image is stretched across a white
 * strip below them. A close button sits near the bottom and hands control back to the view model
 * through closeSheet. The sheet keeps no state of its own: it reads the view model's patronInfo
 * and barcodePainter values, and it takes its brand colour from AppPrefs through Koin.
 */
package velsanix.mobile.ui.account.barcode

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.koin.core.context.GlobalContext
import velsanix.mobile.R
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.ui.composables.ElevatedOutlinedIconButton
import velsanix.mobile.viewmodel.account.PatronBarcodeViewModel

/**
 * Bottom sheet showing the patron's display name, barcode number and barcode image,
 * with a button to close the sheet.
 */
@Composable
fun PatronBarcodeSheet(
  patronBarcodeViewModel: PatronBarcodeViewModel
) {
  // AppPrefs is resolved from Koin's global container on every composition, so Koin must be
  // started before this sheet is shown, or the lookup throws.
  val brandColor = GlobalContext.get().get<AppPrefs>().appConfig.brandColor

  // While this value is null, the name and barcode texts fall back to empty strings, and the sheet
  // still lays out with its padding.
  val patronInfo = patronBarcodeViewModel.patronInfo
  // While this painter is null, the barcode row below stays a blank white strip 80dp high.
  val patronBarcodePainter = patronBarcodeViewModel.barcodePainter

  // fillMaxSize is needed here so that the weighted Spacer further down has leftover height to
  // take up.
  Column(
    modifier = Modifier
      .background(colorResource(id = R.color.backgroundPrimary))
      .fillMaxSize()
      .testTag("patron barcode sheet"),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally
  ) {

    /// Patron Display Name
    Text(
      text = patronInfo.value?.displayName ?: "",
      modifier = Modifier.padding(top = 60.dp),
      style = TextStyle(
        color = colorResource(id = R.color.textPrimary),
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center
      )

    )

    /// Patron Barcode Number
    Text(
      text = patronInfo.value?.barcode ?: "",
      modifier = Modifier.padding(top = 4.dp),
      style = TextStyle(
        color = colorResource(id = R.color.textPrimary),
        fontSize = 17.sp,
        fontWeight = FontWeight.Normal,
        textAlign = TextAlign.Center
      )
    )

    /// Patron Barcode Display
    Row(
      modifier = Modifier
        .padding(top = 40.dp)
        .background(Color.White)
        .fillMaxWidth()
        .padding(horizontal = 16.dp)
        .height(80.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top
    ) {
      // With FillBounds the barcode image is stretched to the row's full width and its 80dp
      // height, ignoring the image's own aspect ratio.
      patronBarcodePainter.value?.let { patronBarcode ->
        Image(
          modifier = Modifier.fillMaxSize(),
          painter = patronBarcode,
          contentDescription = null,
          contentScale = ContentScale.FillBounds
        )
      }
    }

    // weight(1f) takes all the remaining height, which pushes the close button to 120dp above the
    // bottom edge on any screen size.
    Spacer(modifier = Modifier.weight(1f))

    /**
     * Modal close button.
     */
    ElevatedOutlinedIconButton(
      onClick = { patronBarcodeViewModel.closeSheet() },
      modifier = Modifier
        .padding(bottom = 120.dp)
        .testTag("patron barcode sheet close"),
      shape = CircleShape,
      colors = IconButtonDefaults.outlinedIconButtonColors(
        containerColor = Color.White,
        contentColor = brandColor
      ),
      border = null,
      elevation = 5.dp
    ) {
      // Screen readers announce this icon with the close-drawer accessibility string.
      Icon(
        imageVector = Icons.Filled.Clear,
        contentDescription = stringResource(id = R.string.accessibility_close_drawer)
      )
    }
  }
}

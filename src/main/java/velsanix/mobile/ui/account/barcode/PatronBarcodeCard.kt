/*
 * Renders the account screen's library card from two AccountViewModel states: patronInfo, which
 * holds the card number, and barcodePainter, which holds the drawn barcode. A LaunchedEffect keyed
 * on the card number asks the view model to regenerate the painter. Until the painter is non-null,
 * the barcode area stays an empty white strip. The expand button only calls expandBarcode, and the
 * view model handles showing the sheet.
 */
package velsanix.mobile.ui.account.barcode

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import velsanix.mobile.R
import velsanix.mobile.ui.composables.Button
import velsanix.mobile.ui.composables.ButtonIcon
import velsanix.mobile.ui.composables.ButtonStyle
import velsanix.mobile.viewmodel.account.AccountViewModel

/**
 * The digital library card on the account screen: the patron's barcode and card number, with a
 * button that shows the card full size in a sheet.
 */
@Composable
fun PatronBarcodeCard(accountViewModel: AccountViewModel) {
    // Both states are read during composition, so the card recomposes when either one changes.
    val patronInfo = accountViewModel.patronInfo
    val barcodePainter = accountViewModel.barcodePainter

    // Drawn again whenever the card number changes, e.g. once patron info arrives after login.
    LaunchedEffect(patronInfo.value?.barcode) {
        accountViewModel.generateBarcodePainter()
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 16.dp)
            .testTag("patron barcode card"),
        shape = RoundedCornerShape(10.dp),
        color = colorResource(R.color.backgroundCard),
        shadowElevation = 4.dp
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The white is drawn behind the padding too. height(64.dp) applies inside the 8 dp
            // vertical padding, so the white strip is 80 dp tall and the barcode fills the inner
            // 64 dp.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .height(64.dp)
            ) {
                // FillBounds stretches the painter to the box in both directions and ignores its
                // aspect ratio. A null painter draws nothing here.
                barcodePainter.value?.let {
                    Image(
                        painter = it,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds
                    )
                }
            }
            // Shows an empty line while patron info or its barcode is null.
            Text(
                text = patronInfo.value?.barcode ?: "",
                style = TextStyle(color = colorResource(R.color.textPrimary), fontSize = 15.sp)
            )
            // Delegates to the view model; this composable holds no sheet state of its own.
            Button(
                text = stringResource(R.string.profile_button_expand_barcode),
                modifier = Modifier.testTag("patron barcode expand"),
                style = ButtonStyle.OUTLINED,
                icon = ButtonIcon.BARCODE,
                onClick = { accountViewModel.expandBarcode() }
            )
        }
    }
}

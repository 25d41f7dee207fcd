/*
 * Draws a sheet from the web view model's current data: a title row with a close button and an
 * embedded WebView below it. Closing and link handling go back to the view model, which decides
 * for each navigation whether the WebView loads it.
 */
package velsanix.mobile.ui.webView

import android.annotation.SuppressLint
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import velsanix.mobile.R
import velsanix.mobile.ui.composables.CloseButton
import velsanix.mobile.viewmodel.webView.WebViewViewModel

/**
 * A web page in a sheet: its title and a close button above it, the sheet taking the page's
 * share of the screen height. Mail and phone links leave the page for other apps.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebViewSheet(webViewViewModel: WebViewViewModel) {
    // Without data nothing is drawn at all.
    val webViewData = webViewViewModel.webViewData.value ?: return
    // heightPercent is a fraction of the available height: 0.5 gives half of it, and 1 gives all
    // of it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(webViewData.heightPercent)
            .testTag("web view sheet")
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, end = 8.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title the width the close button leaves, and a long title is
            // cut to one line with an ellipsis.
            Text(
                text = webViewData.title,
                modifier = Modifier.weight(1f).semantics { heading() },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(
                    color = colorResource(R.color.textPrimary),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            CloseButton(modifier = Modifier.testTag("web view close")) {
                webViewViewModel.closeWebView()
            }
        }
        // The factory runs only when the AndroidView first enters the composition, and there is no
        // update block, so a later change to url or title data does not reload the page.
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    webViewClient = object : WebViewClient() {
                        // Returning true stops the WebView from loading the URL itself, and false
                        // lets it load; a null request passes a null URL.
                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            request: WebResourceRequest?
                        ): Boolean = webViewViewModel.shouldOverrideUrlLoading(request?.url, false)
                    }
                    loadUrl(webViewData.url)
                }
            },
            modifier = Modifier.fillMaxWidth().weight(1f)
        )
    }
}

package velsanix.mobile.model

/**
 * A web page to show in the web view sheet: its [url], the [title] shown above it, and the part of
 * the screen height the sheet takes (1.0 is the full height).
 */
data class WebViewData(
    val url: String,
    val title: String,
    val heightPercent: Float = 1f
)

/*
 * Maps each platform to host fragments and an app package, and opens a URL either in that app or
 * in a browser. openUrl first checks whether the URL contains any of the platform's hosts. If it
 * does, openUrl targets the platform's package and falls back to openBrowser when openApp throws.
 * Otherwise it goes straight to openBrowser. Both paths take their Context from Koin.
 */
package velsanix.mobile.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import org.koin.java.KoinJavaComponent

@Suppress("MemberVisibilityCanBePrivate")
enum class SocialMediaPlatform(val baseUrls: List<String>, val packageName: String) {
    INSTAGRAM(listOf("instagram.com"), "com.instagram.android"),
    FACEBOOK(listOf("facebook.com"), "com.facebook.katana"),
    TWITTER(listOf("twitter.com", "x.com"), "com.twitter.android"),
    LINKEDIN(listOf("linkedin.com"), "com.linkedin.android"),
    YOUTUBE(listOf("youtube.com"), "com.google.android.youtube");

    /**
     * Func tries to open social media app URL via [openApp] func. if it fails it opens URL in browser.
     */
    fun openUrl(
        url: String,
        openApp: (Context, Intent) -> Unit = { context, intent -> context.startActivity(intent) },
    ) {
        when {
            baseUrls.any { url.contains(it) } -> {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    setPackage(packageName)
                    // NEW_TASK is needed because the Context taken from Koin need not be an
                    // Activity.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }

                runCatching {
                    openApp(getContext(), intent)
                }.getOrElse {
                    openBrowser(url, openApp)
                }
            }

            else -> {
                openBrowser(url, openApp)
            }
        }
    }

    /**
     * Func opens request URL in browser
     */
    private fun openBrowser(url: String, open: (Context, Intent) -> Unit) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // An exception thrown here is not caught and propagates to the caller of openUrl.
        open(getContext(), intent)
    }

    private fun getContext(): Context = KoinJavaComponent.getKoin().get()
}

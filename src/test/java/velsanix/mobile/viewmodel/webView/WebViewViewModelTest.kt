/*
 * Robolectric tests of the pages that open in a web view, plus the web view's handling of links.
 * The next helper observes a LiveData, runs an action and waits until a non-null value has been
 * posted, so each click can be matched to the WebViewData it emits. The first test puts the "main"
 * config from PatronConfigRepository into AppPrefs and checks the URL and title that each view
 * model posts. The second test feeds links to WebViewViewModel.shouldOverrideUrlLoading and checks
 * which links become ACTION_VIEW intents.
 */
package velsanix.mobile.viewmodel.webView

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.LiveData
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import velsanix.mobile.R
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.model.WebViewData
import velsanix.mobile.network.config.repository.PatronConfigRepository
import velsanix.mobile.testing.TestApp
import velsanix.mobile.viewmodel.account.AccountViewModel
import velsanix.mobile.viewmodel.account.SettingsViewModel
import velsanix.mobile.viewmodel.account.await
import velsanix.mobile.viewmodel.discover.SearchViewModel
import velsanix.mobile.viewmodel.login.LoginViewModel

/** What [action] posts to [events]. */
fun <T : Any> next(events: LiveData<out T?>, action: () -> Unit): T {
    var value: T? = null
    // The observer is added before action runs, so a value posted during the action is caught;
    // value stays null until then, and await polls for that change.
    events.observeForever { value = it }
    action()
    await { value != null }
    return value!!
}

/**
 * The web pages (create account, reset PIN, delete account, privacy policy, additional search
 * source): each opens the page the library's config names; the web view hands
 * mail and phone links to other apps.
 */
@RunWith(RobolectricTestRunner::class)
class WebViewViewModelTest {
    @get:Rule
    val app = TestApp()

    private fun string(id: Int) = app.context.getString(id)

    @Test
    fun pagesOpenTheUrlsOfTheConfig() {
        val prefs = app.get<AppPrefs>()
        // getOrThrow makes a failed config fetch fail the test at this point rather than in a
        // later assertion.
        val config = runBlocking { app.get<PatronConfigRepository>().getLatestConfig("main").getOrThrow() }
        // The view models read the config through AppPrefs; the later change to appConfig takes
        // effect on the SettingsViewModel that was already created.
        prefs.appConfig = config
        val login = app.get<LoginViewModel>()
        val settings = app.get<SettingsViewModel>()
        val site = "https://library.example.org/"
        // Create account and delete account also carry 0.85f, while reset PIN and privacy policy
        // are built with two arguments only.
        assertEquals(
            WebViewData(site + "account/register", string(R.string.common_button_create_account), 0.85f),
            next(login.openWebView) { login.onCreateAccountClick() }
        )
        assertEquals(
            WebViewData(site + "account/reset-pin", string(R.string.login_button_reset_pin)),
            next(settings.openWebView) { settings.onResetPinClick() }
        )
        assertEquals(
            WebViewData(site + "account/delete", string(R.string.settings_button_delete_account), 0.85f),
            next(settings.openWebView) { settings.deleteAccount() }
        )
        val account = app.get<AccountViewModel>()
        assertEquals(
            WebViewData(site + "privacy", string(R.string.profile_item_privacy_policy)),
            next(account.openWebView) { account.viewPrivacyPolicy() }
        )
        val search = app.get<SearchViewModel>()
        // The additional search source is not under the library site, so its URL is compared
        // whole.
        assertEquals(
            WebViewData("https://articles.example.org/riverton", string(R.string.home_button_additional_search)),
            next(search.openWebView) { search.onAdditionalSearchSourcesClick() }
        )

        // Without a delete URL there is neither the button nor a page.
        prefs.appConfig = config.copy(deleteAccountUrl = null)
        var opened = false
        // The observer is attached before deleteAccount, so any post would set opened; the button
        // must be hidden as well.
        settings.openWebView.observeForever { opened = true }
        settings.deleteAccount()
        await { true }
        assertFalse(opened || settings.showDeleteButton)
    }

    @Test
    fun mailAndPhoneLinksGoToOtherApps() {
        val vm = app.get<WebViewViewModel>()
        val page = WebViewData("https://library.example.org/privacy", "Privacy policy")
        vm.onStartup(page)
        assertEquals(page, vm.webViewData.value)
        for (link in listOf("mailto:help@library.example.org", "tel:+15035550100")) {
            // The assertion runs inside the action, so the override result is checked at the same
            // moment the intent is posted.
            val intent = next(vm.onUserIntent) { assertTrue(vm.shouldOverrideUrlLoading(Uri.parse(link), false)) }
            // Comparing a pair checks the action and the data string in one assertion, for both
            // mailto and tel.
            assertEquals(Intent.ACTION_VIEW to link, intent.action to intent.dataString)
        }
        var other = false
        vm.onUserIntent.observeForever { other = true }
        // An https link returns false, which leaves the web view to load it itself, and nothing is
        // posted to onUserIntent.
        assertFalse(vm.shouldOverrideUrlLoading(Uri.parse("https://library.example.org/hours"), false))
        await { true }
        assertFalse(other)
    }
}

package velsanix.mobile.viewmodel.discover

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import velsanix.mobile.local.AppPrefs
import velsanix.mobile.states.PatronState
import velsanix.mobile.testing.TestApp
import velsanix.mobile.viewmodel.account.await

/**
 * The criteria sheet's lists, as the app's Koin builds the view model, read from the stand-in
 * server: the default field, then the fields of every search target; the labels of all fields;
 * the limits, with the configured default one offered first.
 */
@RunWith(RobolectricTestRunner::class)
class SearchFieldsViewModelTest {

    @get:Rule
    val app = TestApp()

    private fun viewModel(): SearchFieldsViewModel =
        GlobalContext.get().get { parametersOf(app.get<PatronState>()) }

    @Test
    fun defaultFieldComesFirstThenTheFieldsOfEveryTarget() {
        val viewModel = viewModel()
        await { viewModel.searchFields.value != null && viewModel.searchFieldTranslationList.value != null }

        assertEquals(
            listOf("default", "TITLE", "AUTHOR", "SUBJECT", "SERIES", "ISBN", "UPC", "OCLC"),
            viewModel.searchFields.value!!.map { it.id }
        )
        assertEquals("Author", viewModel.searchFields.value!![2].value)
        // Every field is labelled, the hidden cover field aside.
        val labels = viewModel.searchFieldTranslationList.value!!.associate { it.id to it.value }
        assertEquals("Publication date", labels["PUBDATE"])
        assertEquals(null, labels["COVER_IMAGE_URL"])
    }

    @Test
    fun configuredDefaultLimitIsOfferedElseTheFirst() {
        val viewModel = viewModel()
        await { viewModel.searchLimits.value != null }
        assertEquals(listOf(1, 2, 3, 4), viewModel.searchLimits.value!!.map { it.key })
        assertEquals(1, viewModel.defaultSearchLimit?.key)

        val appPrefs = app.get<AppPrefs>()
        appPrefs.appConfig = appPrefs.appConfig.copy(defaultSearchLimit = 3)
        assertEquals("Movies and music", viewModel.defaultSearchLimit?.value)
    }

    @Test
    fun withoutTargetsOnlyTheDefaultFieldIsOffered() {
        // A search policy the server does not know has no targets and no limits.
        val appPrefs = app.get<AppPrefs>()
        appPrefs.appConfig = appPrefs.appConfig.copy(searchPolicyId = "unknown")
        val viewModel = viewModel()
        await { viewModel.searchFields.value != null }

        assertEquals(listOf(viewModel.defaultSearchBy), viewModel.searchFields.value)
        assertEquals(null, viewModel.defaultSearchLimit)
    }
}

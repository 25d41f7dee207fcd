package velsanix.mobile

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.AndroidComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runAndroidComposeUiTest
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import velsanix.mobile.testing.TestApp

/**
 * The start command (see README): starts the stand-in library server in-process, launches
 * MainActivity under Robolectric (the app's Android host here) and prints what the screen shows —
 * the onboarding welcome on this first run, then Home with its tabs once onboarding is done as a
 * guest (location access denied).
 */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
        }
        val result = JUnitCore.runClasses(StartAppRun::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** The run StartApp hands to Robolectric (not a test: surefire does not pick this name). */
@RunWith(RobolectricTestRunner::class)
class StartAppRun {
    @get:Rule
    val app = TestApp()

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun start() = runAndroidComposeUiTest<MainActivity> {
        waitForTag("Onboarding Page 1 Container")
        printScreen("First run: onboarding")
        onNodeWithTag("onboarding guest").performClick()
        waitForTag("Onboarding Page 2 Container")
        printScreen("Onboarding: location")
        onNodeWithText(app.context.getString(R.string.common_button_continue)).performClick()
        answerLocationRequest(granted = false)
        waitForTag("home screen")
        printScreen("Home")
    }
}

/** Waits (up to 20 s) for a node with [tag]. */
@OptIn(ExperimentalTestApi::class)
fun AndroidComposeUiTest<*>.waitForTag(tag: String) =
    waitUntil(timeoutMillis = 20_000) { onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

/** Answers the app's pending location permission request as the user would. */
@OptIn(ExperimentalTestApi::class)
fun AndroidComposeUiTest<*>.answerLocationRequest(granted: Boolean) {
    waitForIdle()
    runOnUiThread {
        val activity = activity!!
        val request = shadowOf(activity).lastRequestedPermission
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        if (granted) shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result }
        )
    }
}

/** The texts on screen, one shown compose root (screen, bottom bar) after the other. */
@OptIn(ExperimentalTestApi::class)
fun AndroidComposeUiTest<*>.screenText(): List<String> {
    val roots = onAllNodes(isRoot(), useUnmergedTree = true)
    return roots.fetchSemanticsNodes().indices
        .filter { roots[it].isDisplayed() }
        .map { texts(roots[it].fetchSemanticsNode()).joinToString(" | ") { text -> text.replace("\n", ", ") } }
        .filter { it.isNotBlank() }
}

private fun texts(node: SemanticsNode): List<String> =
    (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
        (node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[${it.text}]") } ?: emptyList()) +
        node.children.flatMap { texts(it) }

@OptIn(ExperimentalTestApi::class)
private fun AndroidComposeUiTest<*>.printScreen(title: String) {
    waitForIdle()
    println("== $title")
    screenText().forEach { println("  $it") }
}

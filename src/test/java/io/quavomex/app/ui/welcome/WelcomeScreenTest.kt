/*
 * Compose tests of the welcome pager. Continue moves through the pages, and the last page's "Start
 * scanning" finishes. Tapping a dot jumps to its page, and the skip action finishes at once.
 * Finishing records EULA acceptance through AppClient and calls the done callback, which the tests
 * count.
 */
package io.quavomex.app.ui.welcome

import androidx.activity.ComponentActivity
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.quavomex.app.AppClient
import io.quavomex.app.R
import io.quavomex.app.appContext
import io.quavomex.app.resetSingletons
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WelcomeScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Counts calls of the finish callback; each test expects exactly one.
     */
    private var done = 0

    @Before
    fun setUp() {
        resetSingletons()
        // Set in setUp, so each test starts on the first page with acceptance cleared by
        // resetSingletons.
        rule.setContent { WelcomeScreen(AppClient(appContext), rememberCoroutineScope()) { done++ } }
    }

    @Test
    fun nextPagesThroughAndTheLastFinishesRecordingTheFlag() {
        // A fresh AppClient reads the stored flag, which starts unset.
        assertFalse(AppClient(appContext).hasAcceptedEula())
        rule.onNodeWithText("Scan anything").assertExists()
        rule.onNodeWithText("Continue").performClick()
        rule.onNodeWithText("Make every page yours").assertExists()
        rule.onNodeWithText("Continue").performClick()
        rule.onNodeWithText("Start scanning").performClick()
        // Clicked twice, yet the assertion below expects a single finish.
        rule.onNodeWithText("Start scanning").performClick()
        // The flag is saved asynchronously, so the test polls a fresh AppClient until it reads
        // true.
        rule.waitUntil(5_000) { AppClient(appContext).hasAcceptedEula() }
        assertEquals(1, done)
    }

    @Test
    fun aDotOpensItsPageAndSkipFinishesAtOnce() {
        // Each dot carries its page title as content description and becomes selected when tapped.
        rule.onNodeWithContentDescription("Your documents. Your device.").performClick().assertIsSelected()
        rule.onNodeWithText("Start scanning").assertExists()
        rule.onNodeWithContentDescription("Scan anything").performClick().assertIsSelected()
        // This label is read from the app's string resources instead of being written in the test.
        rule.onNodeWithText(appContext.getString(R.string.ui_cea061279a)).performClick()
        rule.waitUntil(5_000) { AppClient(appContext).hasAcceptedEula() }
        assertEquals(1, done)
    }
}

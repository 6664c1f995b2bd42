package io.quavomex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before
    fun setUp() = resetSingletons()

    private fun shows(text: String) = rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theFirstStartWelcomesThenTheLibraryOpensAndStartsTheNext() {
        ActivityScenario.launch(MainActivity::class.java).use {
            shows("Scan anything")
            rule.onNodeWithText(appContext.getString(R.string.ui_cea061279a)).performClick()
            shows("View and manage your saved documents.")
            rule.onNodeWithText("Scan anything").assertDoesNotExist()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            shows("View and manage your saved documents.")
            rule.onNodeWithText("Scan anything").assertDoesNotExist()
        }
    }
}

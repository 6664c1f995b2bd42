package io.quavomex.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import io.quavomex.app.data.repo.LibraryRepo
import io.quavomex.app.ui.doc.makeDocument
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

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

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp")
    fun thePageEditorOpensPerspectiveCorrectionOnItsPage() {
        runBlocking { AppClient(appContext).acceptEula() }
        makeDocument(LibraryRepo(appContext), count = 1)
        ActivityScenario.launch(MainActivity::class.java).use {
            shows("Doc")
            rule.onNodeWithText("Doc").performClick()
            rule.waitUntil(30_000) { rule.onAllNodes(hasContentDescription("Page 1")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("Page 1").performClick()
            shows("Perspective crop")
            rule.onNodeWithText("Perspective crop").performClick()
            // The route's ids reach the screen, so it shows the page and can apply the correction.
            rule.waitUntil(30_000) { rule.onAllNodes(hasText("Apply correction") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}

/*
 * Checks MainActivity's first screen in two ways. With the stub running, it shows the catalog
 * heading and its entries. With asset opening shadowed to fail, it still shows the heading but no
 * Подключить buttons.
 */
package ru.obtaria.app

import android.content.res.AssetManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import java.io.FileNotFoundException
import java.io.InputStream
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowArscAssetManager14

/** The device without the catalog asset. */
@Implements(AssetManager::class)
class MissingAssets : ShadowArscAssetManager14() {
    /**
     * Throws for any file name, so each asset opened through this overload fails as if absent.
     */
    @Implementation fun open(fileName: String, accessMode: Int): InputStream = throw FileNotFoundException(fileName)
}

/** Job 1, and the README's start command: launches MainActivity with the stub server running. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsTheCatalog() {
        stub
        // Collects each node's text from the unmerged tree, so texts inside merged rows are listed
        // one by one, and prints them to the run's log.
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("First screen: " + texts.joinToString(" | "))
        rule.onNodeWithText("Доступно для подключения").assertIsDisplayed()
        rule.onNodeWithText("Новости Костромы").assertIsDisplayed()
        rule.onNodeWithText("Сайты и RSS · RSS-лента").assertIsDisplayed()
    }

    /**
     * The shadow applies to this test only.
     */
    @Config(shadows = [MissingAssets::class])
    @Test fun missingCatalogGivesAnEmptyList() {
        rule.onNodeWithText("Доступно для подключения").assertIsDisplayed()
        // With no catalog entries there are no connect buttons at all.
        rule.onAllNodesWithContentDescription("Подключить").assertCountEquals(0)
    }
}

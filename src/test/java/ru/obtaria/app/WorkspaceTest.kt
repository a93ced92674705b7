/*
 * Drives WorkspaceScreen through MainActivity and checks both the screen and what TestWorkspace
 * keeps. The helpers find nodes by text, replace the text of the n-th editable field, pick a tab
 * by position and open the city menu from the title. seed writes rows to the store and recreates
 * the activity so the screen reads them.
 */
package ru.obtaria.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 2 to 11 and 14 through MainActivity's WorkspaceScreen. */
@RunWith(RobolectricTestRunner::class)
class WorkspaceTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Uses a new TestWorkspace on each call, so the check goes by the saved rows, not by what is
     * on screen.
     */
    private fun stored(key: String) = TestWorkspace(rule.activity).rows(key)
    /**
     * unmerged finds a text inside a merged node, such as a list row's title.
     */
    private fun click(text: String, unmerged: Boolean = false) = rule.onNodeWithText(text, useUnmergedTree = unmerged).performClick()
    /**
     * index counts each node that accepts text, in tree order, and the old text is replaced whole.
     */
    private fun field(index: Int, text: String) = rule.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)
    /**
     * Returns the node, so a test can check whether saving is allowed before clicking.
     */
    private fun save() = rule.onNodeWithText("Сохранить")
    /**
     * Picks a tab by position; the tests use 1 for the assistant, 2 for drafts and 3 for news.
     */
    private fun page(index: Int) = rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))[index].performClick()
    // The title's button comes before the flow row's, which shows the same city.
    private fun titleMenu(city: String) = rule.onAllNodesWithText(city)[0].performClick()
    /**
     * Opens the menu from the current city's title, adds and names a new city, and saves.
     */
    private fun addCity(current: String, name: String) { titleMenu(current); click("Добавить"); field(0, name); save().performClick() }
    /**
     * Recreating makes the screen read the rows just saved.
     */
    private fun seed(key: String, vararg rows: JSONObject) { TestWorkspace(rule.activity).save(key, rows.toList()); rule.activityRule.scenario.recreate() }

    @Test fun cityAndTheme() {
        titleMenu("Кострома")
        click("Братск")
        rule.onAllNodesWithText("Братск").assertCountEquals(2)
        titleMenu("Братск")
        click("Темная")
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills layouts with the title's laid-out text. A style color with
        // luminance above 0.5 is light text, which the dark theme is expected to give.
        rule.onAllNodesWithText("Братск", useUnmergedTree = true)[0].fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        assertTrue(layouts[0].layoutInput.style.color.luminance() > 0.5f)
    }

    @Test fun addAndEditCity() {
        addCity("Кострома", "Тула")
        rule.onAllNodesWithText("Тула").assertCountEquals(2)
        titleMenu("Тула")
        click("Изменить")
        rule.onNode(hasSetTextAction()).assert(hasText("Тула"))
        field(0, "Тверь")
        save().performClick()
        rule.onAllNodesWithText("Тверь").assertCountEquals(2)
        // Only Тула was stored, and the edit renamed that row rather than adding one; Кострома is
        // not among the stored rows.
        assertEquals(listOf("Тверь"), stored("cities").map { it.getString("name") })
        titleMenu("Тверь")
        click("Кострома")
        titleMenu("Кострома")
        // Кострома can't be edited from its menu.
        rule.onNodeWithText("Изменить").assertIsNotEnabled()
    }

    @Test fun duplicateCityIsNotAdded() {
        click("Новый город")
        // кострома here and БРАТСК below are both refused, so a name that matches an existing city
        // in any letter case is not added.
        field(0, "кострома")
        save().performClick()
        addCity("Кострома", "БРАТСК")
        assertEquals(emptyList<JSONObject>(), stored("cities"))
        // The current city is still Кострома, shown in the title and in the flow row.
        rule.onAllNodesWithText("Кострома").assertCountEquals(2)
    }

    @Test fun connectCatalogSource() {
        click("Telegram")
        // The Telegram filter hides Новости Костромы, leaving a single Подключить button.
        rule.onNodeWithText("Новости Костромы").assertDoesNotExist()
        rule.onNodeWithContentDescription("Подключить").performClick()
        // An entry that is connected can't be connected again in the same city.
        rule.onNodeWithContentDescription("Подключить").assertIsNotEnabled()
        rule.onNodeWithText("Подключенные").assertExists()
        val row = stored("sources").single()
        // The catalog entry's name, address, type and city are copied into the stored row.
        assertEquals(listOf("Кострома онлайн", "https://t.example/kostroma_online", "telegram", "Кострома"), listOf("name", "detail", "type", "city").map(row::getString))
        // Connecting it in another city moves it there.
        titleMenu("Кострома")
        click("Братск")
        rule.onNodeWithContentDescription("Подключить").assertIsEnabled().performClick()
        rule.onNodeWithContentDescription("Подключить").assertIsNotEnabled()
        // There is still one row, and its city is now Братск.
        assertEquals(listOf("Братск"), stored("sources").map { it.getString("city") })
    }

    @Test fun ownSource() {
        click("Добавьте первый источник")
        field(0, "Городской сайт")
        field(1, "https://city.example/news")
        // Сайты и RSS opens the type choice, and picking ВКонтакте stores the type vk.
        click("Сайты и RSS")
        click("ВКонтакте")
        save().performClick()
        rule.onNodeWithText("Городской сайт").assertExists()
        click("Городской сайт", unmerged = true)
        field(0, "Городской портал")
        save().performClick()
        rule.onNodeWithText("Городской портал").assertExists()
        val row = stored("sources").single()
        // Renaming kept the address and the type as they were saved.
        assertEquals(listOf("Городской портал", "https://city.example/news", "vk"), listOf("name", "detail", "type").map(row::getString))
    }

    @Test fun sourceFormWantsANameAndAnHttpsHost() {
        click("Добавьте первый источник")
        field(0, "Городской сайт")
        // These are refused in turn: a plain http address, one with no host and one with user
        // info.
        for (address in listOf("http://city.example", "https:///news", "https://user@city.example")) {
            field(1, address)
            save().assertIsNotEnabled()
        }
        field(1, "https://city.example")
        save().assertIsEnabled()
        // A name made of only a space counts as empty.
        field(0, " ")
        save().assertIsNotEnabled()
    }

    @Test fun drafts() {
        page(2)
        click("Создайте первый черновик")
        field(0, "Открытие парка")
        // A title alone is not enough; the draft's text must be filled in too.
        save().assertIsNotEnabled()
        field(1, "Парк откроют в субботу")
        save().performClick()
        // A new draft starts with the status На проверке.
        rule.onNodeWithText("На проверке").assertExists()
        click("Открытие парка", unmerged = true)
        field(0, "Открытие сквера")
        save().performClick()
        click("Опубликовать")
        rule.onNodeWithText("Открытие сквера").assertExists()
        rule.onNodeWithText("Опубликовано (тест)").assertExists()
        // Publishing also stores the attention value Нет событий.
        assertEquals("Нет событий", stored("drafts").single().getString("attention"))
    }

    @Test fun news() {
        // Two rows: one for Кострома with a source and a type, and one for Братск that the
        // Кострома news page must not show.
        seed(
            "news",
            JSONObject().put("id", "n1").put("title", "Ремонт набережной").put("status", "Опубликовано").put("source", "Кострома онлайн").put("type", "Новость").put("city", "Кострома"),
            JSONObject().put("id", "n2").put("title", "Новости Братска").put("city", "Братск"),
        )
        page(3)
        rule.onNodeWithText("Ремонт набережной").assertExists()
        // The source and the type are joined with " · ".
        rule.onNodeWithText("Кострома онлайн · Новость").assertExists()
        rule.onNodeWithText("Новости Братска").assertDoesNotExist()
    }

    @Test fun assistantOpensHttpsLinksOnly() {
        // Saved without recreating; the seed below recreates once for both keys.
        TestWorkspace(rule.activity).save("drafts", listOf(JSONObject().put("id", "d1").put("name", "Открытие парка").put("status", "Опубликовано (тест)").put("attention", "Нет событий")))
        seed(
            "sources",
            JSONObject().put("id", "s1").put("name", "Сайт").put("detail", "https://city.example/news"),
            JSONObject().put("id", "s2").put("name", "Старый сайт").put("detail", "http://old.example"),
        )
        page(1)
        rule.onNodeWithText("Опубликовано (тест) · Нет событий").assertExists()
        val started = shadowOf(RuntimeEnvironment.getApplication())
        click("http://old.example")
        // The http link starts no activity.
        assertNull(started.nextStartedActivity)
        click("https://city.example/news")
        val intent = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://city.example/news"), intent.action to intent.data)
    }

    @Test fun editorModePerCity() {
        click("Ручной")
        // Picking Полуавтоматический in Кострома stores assisted for that city, as the last line
        // checks.
        click("Полуавтоматический")
        rule.onNodeWithText("Полуавтоматический").assertExists()
        titleMenu("Кострома")
        click("Братск")
        // Братск still shows Ручной, so the mode is kept per city.
        rule.onNodeWithText("Ручной").assertExists()
        assertEquals("assisted", TestWorkspace(rule.activity).mode("Кострома"))
    }

    @Test fun storedDataSurvivesARestart() {
        addCity("Кострома", "Тула")
        click("Ручной")
        click("Автоматический · тест")
        page(2)
        click("Создайте первый черновик")
        field(0, "Открытие парка")
        field(1, "Парк откроют в субботу")
        save().performClick()
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Открытие парка").assertExists()
        rule.onNodeWithText("Автоматический · тест").assertExists()
        titleMenu("Тула")
        // With the menu open there are three matches: the title, the flow row and the menu's own
        // entry.
        rule.onAllNodesWithText("Тула").assertCountEquals(3)
    }
}

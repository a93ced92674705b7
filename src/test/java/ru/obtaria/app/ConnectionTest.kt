/*
 * Drives the settings dialog from MainActivity's settings button, and also calls MobileConnection
 * directly. The UI tests pair, wait for the snapshot's records and log out. connectionRules reads
 * and sets the private token field by reflection to see when it is kept or dropped.
 */
package ru.obtaria.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 12: the settings dialog and MobileConnection against stubs/StubServer.java. */
@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Reading stub starts the shared server on first use in this JVM and returns the same one
     * after that.
     */
    @Before fun server() { stub }

    /**
     * Opens settings and checks that pairing is off while the code is empty, then types the code.
     * onNode fails unless exactly one node accepts text.
     */
    private fun pair(code: String) {
        rule.onNodeWithContentDescription("Настройки").performClick()
        rule.onNodeWithText("Привязать").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput(code)
        rule.onNodeWithText("Привязать").performClick()
    }

    /**
     * Polls for up to ten seconds, since the dialog's calls finish on another thread.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun pairSyncAndLogOut() {
        pair("482913")
        waitFor("Открыт новый мост через Волгу")
        rule.onNodeWithText("Ярмарка на Сусанинской площади").assertExists()
        rule.onNodeWithText("Закрыть").performClick()
        // Reopened, the dialog finds the session still paired.
        rule.onNodeWithContentDescription("Настройки").performClick()
        // The reopened dialog shows Выйти only after its own snapshot answers.
        waitFor("Выйти")
        rule.onNodeWithText("Выйти").performClick()
        waitFor("Привязать")
        rule.onNodeWithText("Открыт новый мост через Волгу").assertDoesNotExist()
    }

    @Test fun wrongCodeStaysUnpaired() {
        pair("000000")
        waitFor("Не удалось привязать телефон")
        rule.onNodeWithText("Привязать").assertExists()
    }

    @Test fun connectionRules() {
        val connection = MobileConnection()
        val token = MobileConnection::class.java.getDeclaredField("token").apply { isAccessible = true }
        // A non-2xx answer throws.
        assertThrows(IllegalStateException::class.java) { connection.pair("000000") }
        connection.pair("482913")
        assertNotNull(token.get(connection))
        // A 401 drops the token, so the next request goes out without Authorization.
        token.set(connection, "ended")
        assertThrows(IllegalStateException::class.java) { connection.snapshot() }
        assertNull(token.get(connection))
        // Logging out clears the token even when the server call fails.
        connection.pair("482913")
        // The longer context path takes the session request away from the stub's /mobile/api/v1/
        // route until overriding removes it.
        overriding("/mobile/api/v1/session", 500, "{}".toByteArray()) {
            assertThrows(IllegalStateException::class.java) { connection.logout() }
        }
        assertNull(token.get(connection))
    }
}

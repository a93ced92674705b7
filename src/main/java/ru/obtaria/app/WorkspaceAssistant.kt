/*
 * Shows the assistant page from a TestWorkspace's drafts and sources rows, read again whenever its
 * revision changes.
 */
package ru.obtaria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The assistant page: every stored draft with its status and "attention" value, and every stored
 * source with its address, which opens through [open].
 */
@Composable
internal fun WorkspaceAssistant(store: TestWorkspace, open: (String) -> Unit) {
    // Keyed on revision, so the rows are reread only when store.revision changes.
    val drafts = remember(store.revision) { store.rows("drafts") }
    val sources = remember(store.revision) { store.rows("sources") }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxSize()) {
        item { Text("Черновики", style = MaterialTheme.typography.labelLarge) }
        // Prefixed keys keep a draft and a source with the same id distinct in the one LazyColumn,
        // which needs unique keys, and getString throws for a row with no id. The headline is the
        // title, or the name when the title is blank or absent. The supporting line joins the
        // nonblank values of status and attention with " · ", as in "Опубликовано (тест) · Нет
        // событий".
        items(drafts, key = { "draft-${it.getString("id")}" }) { row ->
            ListItem(
                headlineContent = { Text(row.optString("title").ifBlank { row.getString("name") }) },
                supportingContent = { Text(listOf(row.optString("status"), row.optString("attention")).filter { it.isNotBlank() }.joinToString(" · ")) },
            )
        }
        item { Text("Источники", style = MaterialTheme.typography.labelLarge) }
        // The button passes detail unchanged to open, or an empty string when the row has none.
        items(sources, key = { "source-${it.getString("id")}" }) { row ->
            ListItem(
                headlineContent = { Text(row.getString("name")) },
                supportingContent = { TextButton({ open(row.optString("detail")) }) { Text(row.optString("detail")) } },
            )
        }
    }
}

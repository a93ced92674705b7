/*
 * Keeps a test workspace of JSON rows in SharedPreferences and renders a Compose screen for
 * browsing and editing them per city. TestWorkspace holds one JSONObject in memory, rewrites it
 * whole on every save and bumps revision, so composables keyed on revision reread their rows.
 * WorkspaceScreen keeps the selected city, page, platform filter, theme and open form in state,
 * and lists the current page's rows for the current city. It opens WorkspaceForm to create or edit
 * a row and merges the returned row back into its list by id; catalog sources can also be
 * connected with one tap.
 */
package ru.obtaria.app

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.ViewList
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.net.URI
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Rows live under top-level keys such as "cities", "sources" and "drafts", each an array of
 * objects that carry an "id".
 */
class TestWorkspace(context: Context) {
    private val storage = context.getSharedPreferences("test_workspace", Context.MODE_PRIVATE)
    /**
     * Compose state that changes on every save; readers pass it to remember as a key so cached row
     * lists are rebuilt.
     */
    var revision by mutableIntStateOf(0)
        private set
    /**
     * Storage is read once at construction; from then on the in-memory object is the state, and
     * each save writes it back whole.
     */
    private val data = JSONObject(storage.getString("workspace", "{}") ?: "{}")
    /**
     * A missing key or a non-array value yields an empty list; each element is read as an object.
     */
    fun rows(key: String) = data.optJSONArray(key)?.let { array -> List(array.length()) { array.getJSONObject(it) } }.orEmpty()
    /**
     * Replaces the whole array under key; apply() writes in the background, and revision is bumped
     * right away.
     */
    fun save(key: String, rows: List<JSONObject>) {
        data.put(key, JSONArray(rows))
        storage.edit().putString("workspace", data.toString()).apply()
        revision++
    }
    /**
     * Falls back to "manual" when the modes object or the city entry is absent.
     */
    fun mode(city: String) = data.optJSONObject("modes")?.optString(city, "manual") ?: "manual"
    /**
     * Creates the modes object on first use, sets one city's mode, then persists and bumps
     * revision the same way save does.
     */
    fun mode(city: String, mode: String) {
        data.put("modes", (data.optJSONObject("modes") ?: JSONObject()).put(city, mode))
        storage.edit().putString("workspace", data.toString()).apply()
        revision++
    }
}

/**
 * linkedMapOf keeps insertion order, so the type dropdown lists entries in this order; the keys
 * are the values stored in a row's "type".
 */
internal val sourceTypes = linkedMapOf(
    "web" to "Сайты и RSS",
    "max" to "Открытые каналы MAX",
    "max_private" to "Закрытые каналы MAX",
    "telegram" to "Telegram",
    "vk" to "ВКонтакте",
)

/**
 * Ordered map from mode ids to display labels.
 */
internal val editorModes = linkedMapOf(
    "manual" to "Ручной",
    "assisted" to "Полуавтоматический",
    "automatic" to "Автоматический · тест",
)

/**
 * Dialog for three kinds: "source" and "draft" get a second field, and any other kind is the city
 * form with only a name. Field values come from current only when the dialog first composes, and
 * rememberSaveable keeps them across configuration changes.
 */
@Composable
internal fun WorkspaceForm(
    kind: String,
    current: JSONObject? = null,
    close: () -> Unit,
    save: (JSONObject) -> Unit,
) {
    val name = rememberSaveable { mutableStateOf(current?.optString("name").orEmpty()) }
    val detail =
        rememberSaveable { mutableStateOf(current?.optString("detail").orEmpty()) }
    // optString returns an empty string for a missing key, so "web" applies only when current is
    // null; editing a row with no type starts with an empty type.
    val type = rememberSaveable { mutableStateOf(current?.optString("type") ?: "web") }
    val menu = remember { mutableStateOf(false) }
    val source = kind == "source"
    val draft = kind == "draft"
    // A source address must be an https URL with a host and no embedded credentials.
    val address =
        runCatching {
            // Parsing failures count as invalid; for example an http scheme, a missing host or a
            // user part before the host all give false.
            URI(detail.value.trim()).run { scheme == "https" && host != null && userInfo == null }
        }.getOrDefault(false)
    AlertDialog(
        onDismissRequest = close,
        title =
            {
                Text(
                    when (kind) {
                        "source" -> "Источник"
                        "draft" -> "Черновик"
                        else -> "Новый город"
                    },
                )
            },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // An edit that would exceed 160 characters is dropped, so the field simply stops
                // growing.
                OutlinedTextField(
                    name.value,
                    { if (it.length <= 160) name.value = it },
                    label = { Text(if (draft) "Заголовок" else "Название") },
                    singleLine = true,
                )
                // The city form has no second field, so its saved detail is whatever current held,
                // or empty.
                if (source || draft) {
                    OutlinedTextField(
                        detail.value,
                        { if (it.length <= 4000) detail.value = it },
                        label = { Text(if (source) "Адрес" else "Краткое описание") },
                        singleLine = source,
                        maxLines = if (source) 1 else 5,
                    )
                }
                if (source) {
                    Box {
                        // A type that is not a key of sourceTypes, such as the empty type above,
                        // shows the generic label.
                        TextButton({ menu.value = true }) { Text(sourceTypes[type.value] ?: "Источник") }
                        DropdownMenu(menu.value, { menu.value = false }) {
                            sourceTypes.forEach { (id, label) ->
                                DropdownMenuItem(text = { Text(label) }, onClick = { type.value = id; menu.value = false })
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                {
                    // Editing keeps the row's id, while a new row gets a random UUID; text is
                    // trimmed, and type is written for every kind, "web" by default.
                    save(
                        JSONObject()
                            .put("id", current?.optString("id") ?: UUID.randomUUID().toString())
                            .put("name", name.value.trim())
                            .put("detail", detail.value.trim())
                            .put("type", type.value),
                    )
                },
                enabled = name.value.isNotBlank() && (!source || address) && (!draft || detail.value.isNotBlank()),
            ) { Text("Сохранить") }
        },
        dismissButton = { TextButton(close) { Text("Отмена") } },
    )
}

/**
 * Main workspace screen: a top bar with city and theme menu, a bottom page bar, and a list whose
 * contents depend on the page.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
internal fun WorkspaceScreen(
    store: TestWorkspace,
    catalog: List<Source>,
    openSettings: () -> Unit,
    open: (String) -> Unit,
) {
    // Starts on the first built-in city; city, theme, platform and page survive configuration
    // changes.
    val city = rememberSaveable { mutableStateOf("Кострома") }
    val theme = rememberSaveable { mutableStateOf("system") }
    // Empty string means no menu is open; "city" opens the city menu.
    val menu = remember { mutableStateOf("") }
    val platform = rememberSaveable { mutableStateOf("all") }
    val page = rememberSaveable { mutableStateOf("sources") }
    // editId is empty for a new row; form is empty when no dialog is shown and otherwise holds the
    // form kind.
    val editId = rememberSaveable { mutableStateOf("") }
    val form = rememberSaveable { mutableStateOf("") }
    val cities =
        remember(store.revision) {
            // The two built-in cities always come first, followed by stored city names; the list
            // is rebuilt only when revision changes.
            listOf("Кострома", "Братск") + store.rows("cities").map { it.getString("name") }
        }
    val rows =
        remember(city.value, page.value, store.revision) {
            // The page id doubles as the storage key, so "sources", "drafts" and "news" each read
            // their own array, limited to rows saved under the current city.
            store.rows(page.value).filter { it.optString("city") == city.value }
        }
    val visibleRows =
        rows.filter {
            // Only the sources page narrows rows by platform; on drafts and news every row of the
            // city is shown, even though drafts also shows the platform buttons.
            page.value != "sources" || platform.value == "all" || it.optString("type") == platform.value
        }
    val visibleSources =
        catalog
            .filter { platform.value == "all" || it.platform == platform.value }
    // The city form edits a stored city; the other forms search the current page's rows for the
    // current city.
    val selected = (if (form.value == "city") store.rows("cities") else rows).firstOrNull { it.getString("id") == editId.value }
    // "system" follows the phone setting; any other value is dark only when it equals "dark".
    val dark = if (theme.value == "system") isSystemInDarkTheme() else theme.value == "dark"

    MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
        if (form.value.isNotEmpty()) {
            WorkspaceForm(
                form.value,
                selected,
                { form.value = ""; editId.value = "" },
            ) { row ->
                val key = if (form.value == "city") "cities" else if (form.value == "source") "sources" else "drafts"
                if (form.value == "city") {
                    // A city whose name already exists (ignoring case) is not saved; an edited city
                    // replaces its stored row by id and stays current under its new name.
                    if (cities.none { it.equals(row.getString("name"), ignoreCase = true) }) {
                        // Removing by id and appending moves an edited city to the end of the
                        // stored list.
                        store.save(key, store.rows(key).filterNot { it.getString("id") == row.getString("id") } + row)
                        city.value = row.getString("name")
                    }
                } else {
                    // The current city is stamped on each saved row, which is what the city filter
                    // above matches on.
                    row.put("city", city.value)
                    // Every draft save, new or edited, sets the status to the review label.
                    if (form.value == "draft") row.put("status", "На проверке")
                    store.save(key, store.rows(key).filterNot { it.getString("id") == row.getString("id") } + row)
                }
                // The dialog closes after confirm in every case, including when a duplicate city
                // name was not saved.
                form.value = ""; editId.value = ""
            }
        }
        val navigation: @Composable () -> Unit = {
            TopAppBar(
                title = {
                    Box {
                        TextButton({ menu.value = "city" }) {
                            Text(city.value, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 240.dp))
                        }
                        DropdownMenu(menu.value == "city", { menu.value = "" }) {
                            // The city items come from cities and the shared city and menu state.
                            citiesMenuItems(cities, city, menu)
                            HorizontalDivider()
                            // Editing is disabled while a built-in city (index 0 or 1) is
                            // selected; otherwise it opens the stored city with that exact name,
                            // or a blank form if none is found.
                            DropdownMenuItem(text = { Text("Изменить") }, enabled = !cities.withIndex().any { (i, value) -> i < 2 && value == city.value }, onClick = { editId.value = store.rows("cities").firstOrNull { it.getString("name") == city.value }?.getString("id").orEmpty(); form.value = "city"; menu.value = "" })
                            DropdownMenuItem(text = { Text("Добавить") }, onClick = { editId.value = ""; form.value = "city"; menu.value = "" })
                            HorizontalDivider()
                            // Theme choices write the theme id, and a check icon marks the current
                            // one.
                            listOf("system" to "Как на телефоне", "light" to "Светлая", "dark" to "Темная").forEach { (id, label) ->
                                DropdownMenuItem(text = { Text(label) }, leadingIcon = { if (theme.value == id) Icon(Icons.Rounded.Check, null) }, onClick = { theme.value = id; menu.value = "" })
                            }
                        }
                    }
                },
                actions = { IconButton(openSettings) { Icon(Icons.Rounded.Settings, "Настройки") } },
            )
            FlowRow { with(NavigationFlowRow(editId, form, menu, city, cities, store)) { Content() } }
            NavigationBar {
                // The ids are the page keys used for storage and branching; only the selected item
                // shows its id as a label.
                listOf(
                    Icons.Rounded.Link to "sources",
                    Icons.Rounded.AutoAwesome to "assistant",
                    Icons.Rounded.Description to "drafts",
                    Icons.Rounded.ViewList to "news",
                ).forEach { (icon, id) ->
                    NavigationBarItem(selected = page.value == id, onClick = { page.value = id }, icon = { Icon(icon, null) }, label = { if (id == page.value) Text(id) })
                }
            }
        }
        val content: @Composable (PaddingValues) -> Unit = { padding ->
            Box(Modifier.padding(padding).fillMaxSize().padding(16.dp)) {
                // The assistant page replaces the list entirely.
                if (page.value == "assistant")
                    WorkspaceAssistant(store, open)
                else
                    LazyColumn(
                        contentPadding = PaddingValues(bottom = 96.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        item {
                            when (page.value) {
                                "sources", "drafts" -> {
                                    // itemShape is told there are five buttons, matching the five
                                    // platform options listed.
                                    SingleChoiceSegmentedButtonRow(Modifier.padding(vertical = 12.dp)) {
                                        listOf("all" to "Все", "web" to "Интернет", "max" to "MAX", "telegram" to "Telegram", "vk" to "ВК").forEachIndexed { i, (id, label) ->
                                            SegmentedButton(platform.value == id, { platform.value = id }, SegmentedButtonDefaults.itemShape(i, 5)) { Text(label) }
                                        }
                                    }
                                }
                                else -> Spacer(Modifier.height(4.dp))
                            }
                        }
                        // Sources show a "connected" section only when some rows pass the filter,
                        // followed by the catalog section in every case.
                        if (page.value == "sources") {
                            if (visibleRows.isNotEmpty()) {
                                stickyHeader { Text("Подключенные", Modifier.background(MaterialTheme.colorScheme.background).padding(vertical = 4.dp), style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold) }
                                // Keys are prefixed so a connected row and a catalog entry with
                                // the same id stay distinct, since LazyColumn keys must be unique.
                                items(visibleRows, key = { "connected-${it.getString("id")}" }) { row ->
                                    Card(onClick = { editId.value = row.getString("id"); form.value = "source" }, Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp)) { Text(row.getString("name"), style = MaterialTheme.typography.titleSmall); Text(sourceTypes[row.optString("type")] ?: "Источник", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) } }
                                }
                            }
                            stickyHeader {
                                Text(
                                    "Доступно для подключения",
                                    Modifier.background(MaterialTheme.colorScheme.background).padding(top = 12.dp, bottom = 4.dp),
                                    style = MaterialTheme.typography.labelLarge,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                            // Connecting writes the catalog entry as a row under the current city;
                            // it drops any stored row with the same id from every city, and the
                            // button is disabled once this city already has that id.
                            items(visibleSources, key = { "available-${it.id}" }) { source ->
                                ListItem(
                                    headlineContent = { Text(source.name, style = MaterialTheme.typography.titleSmall) },
                                    supportingContent = {
                                        Text(
                                            "${sourceTypes[source.platform] ?: source.platform} · ${source.mode}",
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    },
                                    trailingContent = {
                                        FilledTonalIconButton(
                                            onClick = {
                                                store.save(
                                                    "sources",
                                                    store.rows("sources")
                                                        .filterNot { it.getString("id") == source.id } + JSONObject()
                                                        .put("id", source.id)
                                                        .put("name", source.name)
                                                        .put("detail", source.url)
                                                        .put("type", source.platform)
                                                        .put("city", city.value),
                                                )
                                            },
                                            enabled = rows.none { it.getString("id") == source.id },
                                        ) {
                                            Icon(Icons.Rounded.Add, "Подключить")
                                        }
                                    },
                                )
                            }
                        } else {
                            // Only drafts and news reach this branch; tapping a draft opens the
                            // draft form ("drafts" minus its last letter), and news cards do
                            // nothing.
                            items(visibleRows, key = { it.getString("id") }) { row ->
                                Card(onClick = { if (page.value != "news") { editId.value = row.getString("id"); form.value = page.value.dropLast(1) } }, modifier = Modifier.fillMaxWidth()) {
                                    Column(Modifier.padding(14.dp)) {
                                        // Rows without a title show their name; status, source and
                                        // type fall back to fixed labels when blank.
                                        Text(row.optString("title").ifBlank { row.getString("name") }, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                        Text(row.optString("status").ifBlank { "Без отметки" }, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                        Text("${row.optString("source").ifBlank { "Редакция" }} · ${row.optString("type").ifBlank { "Новость" }}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                                        if (page.value != "news") {
                                            TextButton(
                                                {
                                                    if (page.value == "sources") {
                                                        open("scan")
                                                    } else {
                                                        // put changes the listed row object itself, which
                                                        // then replaces the stored draft with the same id.
                                                        row.put(
                                                            "status",
                                                            "Опубликовано (тест)",
                                                        ).put("attention", "Нет событий")
                                                        store.save(
                                                            "drafts",
                                                            store.rows("drafts")
                                                                .filterNot {
                                                                    it.getString("id") == row.getString(
                                                                        "id",
                                                                    )
                                                                } + row,
                                                        )
                                                    }
                                                },
                                            ) {
                                                Text(if (page.value == "sources") "Проверить" else "Опубликовать")
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The add card appears on drafts always, on sources only when no connected
                        // row passes the filter, and never on news.
                        if (page.value != "news" && !(page.value == "sources" && visibleRows.isNotEmpty())) {
                            item {
                                Card(
                                    onClick = { editId.value = ""; form.value = page.value.dropLast(1) },
                                    modifier = Modifier.fillMaxWidth(),
                                ) {
                                    Column(Modifier.padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
                                        Icon(
                                            when (page.value) { "sources" -> Icons.Rounded.Link; "drafts" -> Icons.Rounded.Description; else -> Icons.Rounded.ViewList },
                                            null,
                                            Modifier.size(56.dp),
                                        )
                                        Text(when (page.value) { "sources" -> "Добавьте первый источник"; "drafts" -> "Создайте первый черновик"; else -> "Новая новость" }, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
                                    }
                                }
                            }
                        }
                    }
            }
        }
        // The Scaffold padding goes on the outer column, so the content gets zero padding and only
        // its own 16 dp inset.
        Scaffold { padding ->
            Column(Modifier.padding(padding)) {
                navigation()
                content(PaddingValues(0.dp))
            }
        }
    }
}

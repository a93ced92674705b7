package ru.obtaria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Settings: pairs the phone with the account server, lists the sync snapshot while paired, logs
 * out, and checks for a signed update. Network calls run off the main thread; a failure shows a
 * short message and the dialog stays open.
 */
@Composable
internal fun ConnectionDialog(connection: MobileConnection, close: () -> Unit) {
    val context = LocalContext.current
    val updater = remember { SignedUpdater(context) }
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    // Null while unpaired; the snapshot's records once paired.
    val records = remember { mutableStateOf<List<JSONObject>?>(null) }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // The connection's calls take turns: a 401 drops the token, so a first snapshot still under
    // way without a token must answer before a pairing sets one.
    val turns = remember { Mutex() }
    fun run(failure: String, work: suspend () -> Unit) {
        busy.value = true
        message.value = ""
        scope.launch {
            try { work() } catch (error: Exception) { message.value = failure } finally { busy.value = false }
        }
    }
    // The connection keeps its session while the dialog is closed: a snapshot that answers means
    // it is still paired. A failure here only leaves the dialog unpaired.
    LaunchedEffect(connection) { runCatching { turns.withLock { withContext(Dispatchers.IO) { connection.snapshot() } } }.onSuccess { records.value = it } }
    // Read here rather than in the dialog's own window, whose first composition can miss a snapshot
    // that arrives while it is being composed.
    val list = records.value
    AlertDialog(
        onDismissRequest = close,
        title = { Text("Подключение") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (list == null) {
                    OutlinedTextField(code.value, { code.value = it }, label = { Text("Код привязки") }, singleLine = true)
                    TextButton(
                        {
                            run("Не удалось привязать телефон") {
                                records.value = turns.withLock { withContext(Dispatchers.IO) { connection.pair(code.value.trim()); connection.snapshot() } }
                            }
                        },
                        enabled = code.value.isNotBlank() && !busy.value,
                    ) { Text("Привязать") }
                } else {
                    if (list.isEmpty()) Text("Записей нет")
                    list.forEach { Text(it.optString("title").ifBlank { it.optString("name") }) }
                    TextButton(
                        { run("Сервер не ответил, сеанс завершен на телефоне") { try { turns.withLock { withContext(Dispatchers.IO) { connection.logout() } } } finally { records.value = null } } },
                        enabled = !busy.value,
                    ) { Text("Выйти") }
                }
                if (updater.enabled) {
                    TextButton(
                        {
                            run("Не удалось загрузить обновление") {
                                val file = withContext(Dispatchers.IO) { updater.download() }
                                if (file == null) message.value = "Установлена последняя версия" else context.startActivity(updater.installer(file))
                            }
                        },
                        enabled = !busy.value,
                    ) { Text("Проверить обновление") }
                }
                if (message.value.isNotEmpty()) Text(message.value, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = { TextButton(close) { Text("Закрыть") } },
    )
}

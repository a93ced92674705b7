/*
 * Loads a source catalog from a bundled JSON asset, builds the workspace and connection objects,
 * and hands them to the Compose UI along with a link opener. A catalog that cannot be read or
 * parsed gives an empty source list instead of a crash. The connection dialog shows only while a
 * remembered flag is set: the screen's callback sets it and the dialog's dismiss callback clears
 * it.
 */
package ru.obtaria.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // runCatching wraps the asset read and every JSON lookup. A missing file, malformed text
        // or any entry that lacks one of the five fields fails the whole result, so there is never
        // a partial list.
        val sources = runCatching {
            assets.open("kostroma-source-catalog.v1.json").bufferedReader().use { it.readText() }.let { text ->
                val array = JSONObject(text).getJSONArray("sources")
                List(array.length()) { index ->
                    val source = array.getJSONObject(index)
                    // getString throws on a missing key, and fields are passed to Source by
                    // position in this order.
                    Source(source.getString("id"), source.getString("name"), source.getString("platform"), source.getString("url"), source.getString("monitoring_mode"))
                }
            }
        }
        val workspace = TestWorkspace(this)
        val connection = MobileConnection()
        setContent {
            // remember keeps the flag across recompositions only; it is not saved when the
            // activity is recreated.
            var showConnection by remember { mutableStateOf(false) }
            if (showConnection) ConnectionDialog(connection) { showConnection = false }
            // getOrDefault turns a failed catalog load into an empty list. The link lambda is
            // remembered with the activity as key, so recompositions reuse the same instance.
            WorkspaceScreen(workspace, sources.getOrDefault(emptyList()), { showConnection = true }, remember(this@MainActivity) {
                { value: String ->
                    // Only https links with a non-blank host are opened; failures are ignored
                    val uri = Uri.parse(value)
                    if (uri.scheme == "https" && !uri.host.isNullOrBlank()) runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                }
            })
        }
    }
}

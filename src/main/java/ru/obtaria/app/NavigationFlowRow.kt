/*
 * Renders a navigation bar inside a flow row: a city picker, a button that opens a blank city
 * form, and an editor-mode picker for the selected city. Both dropdowns share one menu state whose
 * value names the open menu, so opening one closes the other, and any pick or dismiss sets it back
 * to empty. Choosing a mode writes it through the workspace for the current city.
 */
package ru.obtaria.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

@OptIn(ExperimentalLayoutApi::class)
internal class NavigationFlowRow(
    private val editId: MutableState<String>,
    private val form: MutableState<String>,
    private val menu: MutableState<String>,
    private val city: MutableState<String>,
    private val cities: List<String>,
    private val workspace: TestWorkspace,
) {
    /**
     * As a FlowRowScope extension, this can only be called from inside a FlowRow content block.
     */
    @Composable
    fun FlowRowScope.Content() {
        Box(contentAlignment = Alignment.TopStart) {
            TextButton(onClick = { menu.value = "cities" }) { citiesLabel(city) }
            DropdownMenu(expanded = menu.value == "cities", onDismissRequest = { menu.value = "" }) {
                citiesMenuItems(cities, city, menu)
            }
        }
        // The new-city button empties editId before it sets form to "city".
        TextButton(
            onClick = {
                editId.value = ""
                form.value = "city"
            },
            content = newCityLabel,
        )
        Box(contentAlignment = Alignment.TopStart) {
            TextButton(onClick = { menu.value = "mode" }) { modeLabel(workspace, city) }
            DropdownMenu(expanded = menu.value == "mode", onDismissRequest = { menu.value = "" }) {
                // Each editorModes entry sends its key to the workspace and shows its value as the
                // item text.
                editorModes.forEach { (key, value) ->
                    DropdownMenuItem(
                        text = modeItemLabel(value),
                        onClick = {
                            workspace.mode(city.value, key)
                            menu.value = ""
                        },
                    )
                }
            }
        }
    }

}

private val newCityLabel: @Composable RowScope.() -> Unit = { Text("Новый город") }

@Composable
private fun citiesLabel(city: MutableState<String>) = Text(city.value)

/**
 * Each pick stores that city and closes the menu in the same click.
 */
@Composable
internal fun citiesMenuItems(cities: List<String>, city: MutableState<String>, menu: MutableState<String>) =
    cities.forEach { DropdownMenuItem(text = { Text(it) }, onClick = { city.value = it; menu.value = "" }) }

// mode() reads plain JSON, so the label reads revision to follow every change.
@Composable
private fun modeLabel(workspace: TestWorkspace, city: MutableState<String>) =
    Text(remember(workspace.revision, city.value) { workspace.mode(city.value) }.let { editorModes[it] ?: it })

/**
 * Returns a lambda because DropdownMenuItem takes its text as a composable slot.
 */
private fun modeItemLabel(value: String): @Composable () -> Unit = { Text(value) }

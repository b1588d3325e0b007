/*
 * Shared building blocks for the settings pages, written as Compose functions. SettingsSection
 * stacks rows in a column with 8 dp between them. SettingSwitch, SettingValue and SettingChoice
 * each place a label that takes the leftover width beside a control. SettingChoice hands
 * ChoiceMenu a button that shows the label of the selected value. ChoiceMenu keeps only whether
 * its menu is open; the chosen value stays with the caller, who passes it in as selected and is
 * told of picks through onSelect, so the button and the check change only once the caller updates
 * selected.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A group of settings under an optional heading. */
@Composable
fun SettingsSection(title: String?, content: @Composable ColumnScope.() -> Unit) {
    // The 8 dp spacing also applies between the heading and the first row, so a titled and an
    // untitled section put the same gap between their rows.
    Column(Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        title?.let { Text(it, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary) }
        content()
    }
}

/** A setting that is on or off. */
@Composable
fun SettingSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // With weight(1f) the label gets whatever width the switch leaves, so a long label wraps
        // rather than pushing the switch out of the row.
        Text(label, Modifier.weight(1f).padding(end = 12.dp))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/** A setting shown with its current value, which is read, not changed, here. */
@Composable
fun SettingValue(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f).padding(end = 12.dp))
        Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** A setting with one of [options]; the current one opens the menu of the others. */
@Composable
fun <T> SettingChoice(
    title: String,
    options: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    label: (T) -> String,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f).padding(end = 12.dp))
        // The button shows label(selected) even when selected is not in options; in that case no
        // menu item carries the check.
        ChoiceMenu(
            items = options,
            selected = selected,
            onSelect = onSelect,
            label = label,
            trigger = { open ->
                TextButton(open) {
                    Text(label(selected))
                    Icon(Icons.Filled.ArrowDropDown, null)
                }
            },
        )
    }
}

/** A menu of [items] opened by [trigger]; the [selected] one is checked. */
@Composable
fun <T> ChoiceMenu(
    items: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    label: (T) -> String,
    trigger: @Composable (open: () -> Unit) -> Unit,
) {
    // The open state belongs to this menu instance and survives recomposition; a change to items
    // or selected does not close an open menu.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // The trigger receives the opener, and wrapping it in the Box anchors the DropdownMenu to
        // the trigger's position.
        trigger { expanded = true }
        // Dismissing, by clicking outside or pressing Escape, only closes the menu and never calls
        // onSelect.
        DropdownMenu(expanded, { expanded = false }) {
            // The menu closes before onSelect runs, and picking the item that is already selected
            // still calls onSelect. The check compares items with ==, so equal duplicates in items
            // are all checked.
            items.forEach { item ->
                DropdownMenuItem(
                    text = { Text(label(item)) },
                    onClick = {
                        expanded = false
                        onSelect(item)
                    },
                    trailingIcon = if (item == selected) {
                        { Icon(Icons.Filled.Check, null) }
                    } else {
                        null
                    },
                )
            }
        }
    }
}

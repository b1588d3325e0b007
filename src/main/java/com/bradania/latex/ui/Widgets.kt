package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A small grey note under a setting or a field. */
@Composable
fun Footer(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** The problem of the last attempt in the error colour; nothing while there is none. */
@Composable
fun ProblemText(problem: String?) {
    if (problem == null) return
    Text(problem, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
}

/** One line of status; [Color.Unspecified] keeps the surrounding text colour. */
@Composable
fun StatusLine(text: String, color: Color) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = color)
}

/** A spinner the size of a line of text, for work that runs in place. */
@Composable
fun SmallSpinner() {
    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
}

/** A button's label, with a spinner in front of it while [busy]. */
@Composable
fun BusyLabel(busy: Boolean, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (busy) SmallSpinner()
        Text(text)
    }
}

/** A one-line label for fields and buttons. */
@Composable
fun Lbl(text: String) {
    Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * Keeps [text] left to right inside any surrounding text (paths, addresses), so a right-to-left
 * language does not reorder its parts.
 */
fun ltr(text: String): String = "\u2066$text\u2069"

/**
 * Runs [block] in this scope. A failure goes to [onError]; [onDone] runs afterwards either way.
 * Cancellation (the view leaving) is no failure and is not reported.
 */
fun CoroutineScope.launchAction(
    onError: (Exception) -> Unit,
    onDone: () -> Unit,
    block: suspend () -> Unit,
) {
    launch {
        try {
            block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            onError(e)
        } finally {
            onDone()
        }
    }
}

/** [CoroutineScope.launchAction] with the scope passed first. */
@JvmName("launchActionIn")
fun launchAction(
    scope: CoroutineScope,
    onError: (Exception) -> Unit,
    onDone: () -> Unit,
    block: suspend () -> Unit,
) = scope.launchAction(onError, onDone, block)
